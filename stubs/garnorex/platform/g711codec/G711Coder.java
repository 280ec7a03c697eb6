// Stand-in for the camera vendor's G.711 codec library (not served here): encodes 16-bit
// little-endian PCM to G.711 A-law, one byte a sample, as the intercom sends it.
package garnorex.platform.g711codec;

public final class G711Coder {
    /** The encoded bytes (a) and their count (b). */
    public static class CoderResult {
        public byte[] a = new byte[0];
        public int b;
    }

    private G711Coder() {}

    public static void init() {}

    public static void g711aEncode(byte[] pcm, int length, CoderResult result) {
        int samples = length / 2;
        if (result.a.length < samples) result.a = new byte[samples];
        for (int i = 0; i < samples; i++) {
            short sample = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
            result.a[i] = linearToALaw(sample);
        }
        result.b = samples;
    }

    static byte linearToALaw(short pcm) {
        int sign = (pcm & 0x8000) >> 8;
        int magnitude = sign != 0 ? -pcm - 1 : pcm;
        magnitude = Math.min(magnitude >> 3, 0xfff);
        int exponent = 7;
        for (int mask = 0x800; exponent > 0 && (magnitude & mask) == 0; mask >>= 1) exponent--;
        int mantissa = exponent == 0 ? (magnitude >> 1) & 0x0f : (magnitude >> exponent) & 0x0f;
        return (byte) ((sign | (exponent << 4) | mantissa) ^ 0xd5);
    }
}
