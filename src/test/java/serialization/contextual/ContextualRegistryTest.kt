package serialization.contextual

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Test
import kotlin.reflect.KClass

class ContextualRegistryTest {
    private val providers = mutableMapOf<KClass<*>, ContextualProvider>()

    private val builder = object : SerializersModuleBuilder {
        override fun <T : Any> registerContextualProvider(
            kClass: KClass<T>,
            provider: (typeArgumentsSerializers: List<KSerializer<*>>) -> KSerializer<*>,
        ) {
            providers[kClass] = ContextualProvider.Parameterized(provider)
        }

        override fun <Base : Any> registerPolymorphicDefault(
            baseClass: KClass<Base>,
            defaultDeserializer: (String) -> DeserializationStrategy<out Base>?
        ) = Unit

        override fun <Base : Any, Sub : Base> registerPolymorphicSubclass(
            baseClass: KClass<Base>, subclass: KClass<Sub>, serializer: KSerializer<Sub>
        ) = Unit
    }

    @Test
    fun aFixedSerializerIgnoresTypeArguments() {
        builder.registerContextual(String::class, String.serializer())
        val provider = providers.getValue(String::class)
        assertSame(String.serializer(), provider.create(emptyList()))
        assertSame(String.serializer(), provider.create(listOf(Int.serializer())))

        builder.registerContextualProvider(List::class) { args -> ListSerializer(args[0]) }
        assertEquals(ListSerializer(Int.serializer()).descriptor, providers.getValue(List::class).create(listOf(Int.serializer())).descriptor)

        assertEquals(ContextualProvider.Argless(Int.serializer()), ContextualProvider.Argless(Int.serializer()))
        assertNotEquals(ContextualProvider.Argless(Int.serializer()), ContextualProvider.Argless(String.serializer()))
    }
}
