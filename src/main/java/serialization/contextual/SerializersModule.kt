/*
 * Declares lookups of contextual serializers by class and type-argument serializers, and of
 * polymorphic deserializers by base class and serialized class name.
 */
package serialization.contextual

import kotlinx.serialization.KSerializer
import kotlin.reflect.KClass

sealed class SerializersModule {
    abstract fun <T : Any> getContextual(
        kClass: KClass<T>,
        typeArgumentsSerializers: List<KSerializer<*>> = emptyList(),
    ): KSerializer<T>?

    abstract fun include(builder: SerializersModuleBuilder)
    abstract fun <T : Any> getPolymorphic(
        baseClass: KClass<in T>,
        serializedClassName: String,
    ): kotlinx.serialization.DeserializationStrategy<out T>?
}
