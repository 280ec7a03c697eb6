package serialization.contextual

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class ContextualRegistryTest {
    @Test
    fun aBuiltModuleAnswersWhatWasRegisteredAndPassesItOn() {
        val builder = ContextualModuleBuilder()
        builder.registerContextual(String::class, String.serializer())
        builder.registerContextualProvider(List::class) { args -> ListSerializer(args[0]) }
        builder.registerPolymorphicSubclass(Number::class, Int::class, Int.serializer())
        builder.registerPolymorphicDefault(Number::class) { name -> if (name == "square") Int.serializer() else null }
        val module = builder.build()

        // a fixed serializer ignores type arguments; a provider builds from them
        assertSame(String.serializer(), module.getContextual(String::class, listOf(Int.serializer())))
        assertEquals(ListSerializer(Int.serializer()).descriptor, module.getContextual(List::class, listOf(Int.serializer()))!!.descriptor)
        assertNull(module.getContextual(Int::class))
        // a subclass by its serial name, else the default for the name
        assertSame(Int.serializer(), module.getPolymorphic(Number::class, Int.serializer().descriptor.serialName))
        assertSame(Int.serializer(), module.getPolymorphic(Number::class, "square"))
        assertNull(module.getPolymorphic(Number::class, "triangle"))

        // included into another builder, the same answers
        val copy = ContextualModuleBuilder().also { module.include(it) }.build()
        assertSame(String.serializer(), copy.getContextual(String::class))
        assertSame(Int.serializer(), copy.getPolymorphic(Number::class, "square"))
    }
}
