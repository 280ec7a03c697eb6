/*
 * Turns objects into bytes using encoders looked up by class. An engine holds one map of
 * ObjectEncoders, one of ValueEncoders and a fallback, and each encode call hands them, with the
 * output stream, to a fresh TriggerAdapter. Engines come only from the Builder, since the
 * constructor is package-private. The Builder keeps each class in at most one of the two maps and
 * copies both maps into every engine it builds.
 */
package encoding;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.config.Configurator;
import com.google.firebase.encoders.config.EncoderConfig;

public class EncodingEngine {

    private final Map<Class<?>, ObjectEncoder<?>> encoders;
    private final Map<Class<?>, ValueEncoder<?>> valueEncoders;
    private final ObjectEncoder<Object> fallbackEncoder;

    EncodingEngine(
            Map<Class<?>, ObjectEncoder<?>> encoders,
            Map<Class<?>, ValueEncoder<?>> valueEncoders,
            ObjectEncoder<Object> fallbackEncoder
    ) {
        this.encoders = encoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
    }

    public void encode(Object object, OutputStream output) throws IOException {
        // A new adapter per call means nothing from one encode call is carried into the next; any
        // IOException from the stream reaches the caller.
        final TriggerAdapter adapter = new TriggerAdapter(output, encoders, valueEncoders, fallbackEncoder);
        adapter.encode(object);
    }

    public byte[] encodeToBytes(Object object) {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Any IOException is discarded here, and the bytes written up to that point are still
        // returned.
        try {
            encode(object, output);
        } catch (IOException ignored) {}
        return output.toByteArray();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder implements EncoderConfig<Builder> {
        /**
         * Stays the fallback unless replaced, so encoding a type with no registered encoder throws
         * EncodingException naming that class.
         */
        private static final ObjectEncoder<Object> DEFAULT_FALLBACK_ENCODER = (o, ctx) -> {
            throw new EncodingException("Couldn't find encoder for type " + o.getClass().getCanonicalName());
        };

        private final Map<Class<?>, ObjectEncoder<?>> encoders = new HashMap<>();
        private final Map<Class<?>, ValueEncoder<?>> valueEncoders = new HashMap<>();
        private ObjectEncoder<Object> fallbackEncoder = DEFAULT_FALLBACK_ENCODER;

        @Override
        public <U> Builder registerEncoder(Class<U> encodedClass, ObjectEncoder<? super U> encoder) {
            encoders.put(encodedClass, encoder);
            // Dropping the value encoder for the same class makes the latest registration win:
            // registering a ValueEncoder for a class and then an ObjectEncoder for it leaves only
            // the ObjectEncoder.
            valueEncoders.remove(encodedClass);
            return this;
        }

        /** Required by EncoderConfig: the same rule the other way round. */
        @Override
        public <U> Builder registerEncoder(Class<U> encodedClass, ValueEncoder<? super U> encoder) {
            valueEncoders.put(encodedClass, encoder);
            encoders.remove(encodedClass);
            return this;
        }

        public EncodingEngine build() {
            // Copying the maps keeps later registrations on this builder out of engines already
            // built.
            return new EncodingEngine(new HashMap<>(encoders), new HashMap<>(valueEncoders), fallbackEncoder);
        }

        public Builder configure(Configurator configurationModule) {
            // The module registers straight into this builder, so its registrations follow the
            // same rule that one kind replaces the other.
            configurationModule.configure(this);
            return this;
        }
    }
}
