/*
 * Collects registrations of contextual providers, polymorphic subclasses and polymorphic default
 * deserializers. registerContextual is the only member with a body: it wraps a fixed serializer in
 * a provider that ignores the type arguments and passes it to registerContextualProvider.
 */
package serialization.contextual

import kotlinx.serialization.KSerializer
import kotlin.reflect.KClass

interface SerializersModuleBuilder {
    fun <Base : Any> registerPolymorphicDefault(
        baseClass: KClass<Base>,
        defaultDeserializer: (String) -> kotlinx.serialization.DeserializationStrategy<out Base>?
    )

    fun <T : Any> registerContextual(
        kClass: KClass<T>,
        serializer: KSerializer<T>,
    ) {
        registerContextualProvider(kClass) { serializer }
    }

    fun <T : Any> registerContextualProvider(
        kClass: KClass<T>,
        provider: (typeArgumentsSerializers: List<KSerializer<*>>) -> KSerializer<*>,
    )

    fun <Base : Any, Sub : Base> registerPolymorphicSubclass(
        baseClass: KClass<Base>,
        subclass: KClass<Sub>,
        serializer: KSerializer<Sub>
    )
}
