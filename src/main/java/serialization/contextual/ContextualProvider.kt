/*
 * Builds a contextual serializer from a list of type-argument serializers. Argless returns its
 * fixed serializer whatever the arguments, and Parameterized hands them to its factory.
 */
package serialization.contextual

import kotlinx.serialization.KSerializer

sealed class ContextualProvider {

    class Argless(val serializer: KSerializer<*>) : ContextualProvider() {
        override fun create(typeArgumentsSerializers: List<KSerializer<*>>): KSerializer<*> = serializer

        /**
         * Two Argless instances are equal when their serializers are equal; Parameterized keeps
         * identity equality.
         */
        override fun equals(other: Any?): Boolean {
            return other is Argless && other.serializer == serializer
        }

        override fun hashCode(): Int {
            return serializer.hashCode()
        }
    }

    class Parameterized(val factory: (typeArgumentsSerializers: List<KSerializer<*>>) -> KSerializer<*>) :
        ContextualProvider() {
        override fun create(typeArgumentsSerializers: List<KSerializer<*>>): KSerializer<*> =
            factory(typeArgumentsSerializers)
    }

    abstract fun create(typeArgumentsSerializers: List<KSerializer<*>>): KSerializer<*>
}
