package encoding;

import static org.junit.Assert.assertArrayEquals;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.proto.AtProtobuf;

import org.junit.Test;

public class EncodingEngineTest {
    static final class Lamp {
        final String name;
        final int level;

        Lamp(String name, int level) {
            this.name = name;
            this.level = level;
        }
    }

    private static final FieldDescriptor NAME = FieldDescriptor.builder("name").withProperty(new AtProtobuf().tag(1).build()).build();
    private static final FieldDescriptor LEVEL = FieldDescriptor.builder("level").withProperty(new AtProtobuf().tag(2).build()).build();
    private static final ObjectEncoder<Lamp> LAMP = (lamp, context) -> context.add(NAME, lamp.name).add(LEVEL, lamp.level);

    @Test
    public void encodesARegisteredObject() {
        EncodingEngine engine = EncodingEngine.builder().configure(config -> config.registerEncoder(Lamp.class, LAMP)).build();
        byte[] expected = {0x0A, 4, 'l', 'a', 'm', 'p', 0x10, 42};
        assertArrayEquals(expected, engine.encodeToBytes(new Lamp("lamp", 42)));
    }

    @Test(expected = EncodingException.class)
    public void aTypeWithNoEncoderIsRefused() {
        EncodingEngine.builder().build().encodeToBytes(new Lamp("lamp", 1));
    }
}
