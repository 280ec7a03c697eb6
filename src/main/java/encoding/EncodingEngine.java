package encoding;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class EncodingEngine {

    private final Map<Class<?>, c9.d_2<?>> encoders;
    private final Map<Class<?>, c9.f_2<?>> valueEncoders;
    private final c9.d_2<Object> fallbackEncoder;

    EncodingEngine(
            Map<Class<?>, c9.d_2<?>> encoders,
            Map<Class<?>, c9.f_2<?>> valueEncoders,
            c9.d_2<Object> fallbackEncoder
    ) {
        this.encoders = encoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
    }

    /**
     * Each call builds a fresh TriggerAdapter over the same maps, so no per-call state carries
     * over between encodes.
     */
    public void encode(Object object, OutputStream output) throws IOException {
        final TriggerAdapter adapter = new TriggerAdapter(output, encoders, valueEncoders, fallbackEncoder);
        adapter.encode(object);
    }

    /**
     * Any IOException is ignored, so the returned array holds only the bytes written before it was
     * thrown.
     */
    public byte[] encodeToBytes(Object object) {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            encode(object, output);
        } catch (IOException ignored) {}
        return output.toByteArray();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder implements d9.b_2<Builder> {
        /**
         * Stays the fallback unless replaced, so encoding a type with no registered encoder throws
         * c9.b_2 naming that class.
         */
        private static final c9.d_2<Object> DEFAULT_FALLBACK_ENCODER = (o, ctx) -> {
            throw new c9.b_2("Couldn't find encoder for type " + o.getClass().getCanonicalName());
        };

        private final Map<Class<?>, c9.d_2<?>> encoders = new HashMap<>();
        private final Map<Class<?>, c9.f_2<?>> valueEncoders = new HashMap<>();
        private c9.d_2<Object> fallbackEncoder = DEFAULT_FALLBACK_ENCODER;

        @Override
        public <U> Builder a(Class<U> encodedClass, c9.d_2<? super U> encoder) {
            // Registering here drops any value encoder for the same class, so a class maps to at
            // most one kind.
            encoders.put(encodedClass, encoder);
            valueEncoders.remove(encodedClass);
            return this;
        }

        public EncodingEngine build() {
            // The maps are copied, so later builder calls do not affect an engine already built.
            return new EncodingEngine(new HashMap<>(encoders), new HashMap<>(valueEncoders), fallbackEncoder);
        }

        public Builder configure(d9.a_2 configurationModule) {
            configurationModule.a(this);
            return this;
        }
    }
}
