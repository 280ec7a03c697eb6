package serialization.contextual

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import kotlin.reflect.KClass

/**
 * Collects what is registered with it into a [SerializersModule]: a fixed serializer as an
 * [ContextualProvider.Argless] provider, a factory as a [ContextualProvider.Parameterized] one.
 */
class ContextualModuleBuilder : SerializersModuleBuilder {
    private val contextual = LinkedHashMap<KClass<*>, ContextualProvider>()
    private val subclasses = LinkedHashMap<KClass<*>, LinkedHashMap<KClass<*>, KSerializer<*>>>()
    private val defaults = LinkedHashMap<KClass<*>, (String) -> DeserializationStrategy<*>?>()

    override fun <T : Any> registerContextual(kClass: KClass<T>, serializer: KSerializer<T>) {
        contextual[kClass] = ContextualProvider.Argless(serializer)
    }

    override fun <T : Any> registerContextualProvider(
        kClass: KClass<T>,
        provider: (typeArgumentsSerializers: List<KSerializer<*>>) -> KSerializer<*>,
    ) {
        contextual[kClass] = ContextualProvider.Parameterized(provider)
    }

    override fun <Base : Any> registerPolymorphicDefault(
        baseClass: KClass<Base>,
        defaultDeserializer: (String) -> DeserializationStrategy<out Base>?
    ) {
        defaults[baseClass] = defaultDeserializer
    }

    override fun <Base : Any, Sub : Base> registerPolymorphicSubclass(
        baseClass: KClass<Base>,
        subclass: KClass<Sub>,
        serializer: KSerializer<Sub>
    ) {
        subclasses.getOrPut(baseClass) { LinkedHashMap() }[subclass] = serializer
    }

    fun build(): SerializersModule = ContextualModule(LinkedHashMap(contextual), LinkedHashMap(subclasses), LinkedHashMap(defaults))
}

/** The module that [ContextualModuleBuilder] builds. */
@Suppress("UNCHECKED_CAST")
internal class ContextualModule(
    private val contextual: Map<KClass<*>, ContextualProvider>,
    private val subclasses: Map<KClass<*>, Map<KClass<*>, KSerializer<*>>>,
    private val defaults: Map<KClass<*>, (String) -> DeserializationStrategy<*>?>,
) : SerializersModule() {
    override fun <T : Any> getContextual(kClass: KClass<T>, typeArgumentsSerializers: List<KSerializer<*>>): KSerializer<T>? =
        contextual[kClass]?.create(typeArgumentsSerializers) as KSerializer<T>?

    /** Registers everything that this module holds with the builder. */
    override fun include(builder: SerializersModuleBuilder) {
        contextual.forEach { (kClass, provider) ->
            when (provider) {
                is ContextualProvider.Argless ->
                    builder.registerContextual(kClass as KClass<Any>, provider.serializer as KSerializer<Any>)
                is ContextualProvider.Parameterized -> builder.registerContextualProvider(kClass as KClass<Any>, provider.factory)
            }
        }
        subclasses.forEach { (base, subs) ->
            subs.forEach { (sub, serializer) ->
                builder.registerPolymorphicSubclass(base as KClass<Any>, sub as KClass<Any>, serializer as KSerializer<Any>)
            }
        }
        defaults.forEach { (base, default) ->
            builder.registerPolymorphicDefault(base as KClass<Any>, default as (String) -> DeserializationStrategy<Any>?)
        }
    }

    /** The subclass serializer registered under the serial name, else the base class's default for that name. */
    override fun <T : Any> getPolymorphic(baseClass: KClass<in T>, serializedClassName: String): DeserializationStrategy<out T>? =
        (subclasses[baseClass]?.values?.firstOrNull { it.descriptor.serialName == serializedClassName }
            ?: defaults[baseClass]?.invoke(serializedClassName)) as DeserializationStrategy<out T>?
}
