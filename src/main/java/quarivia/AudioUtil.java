/*
 * Byte-level helpers for 16-bit PCM used by the player and recorder: reading and writing samples
 * in either byte order, saturating gain and mixing, a Goertzel-based DTMF key detector, and G.711
 * mu-law and A-law conversion of single samples and whole buffers. All of them work in place on
 * arrays the caller supplies.
 */
package quarivia;

/**
 * Static PCM helpers: 16-bit sample access, G.711 (PCMU/PCMA) coding, gain and mixing.
 */
public class AudioUtil {
    /** No echo canceller runs in this build: the samples pass unchanged. */
    public static void processSamples(byte[] buf, int offset, int sampleCount) {}
    public static int readSample(byte[] buf, int off, boolean bigEndian) {
        if (bigEndian) {
            // The high byte keeps its sign through the shift and the low byte is masked.
            // Little-endian 0x34, 0x12 reads as 0x1234 = 4660, and 0x00, 0x80 reads as -32768.
            return (short) ((buf[off] << 8) | (buf[off + 1] & 0xff));
        }
        return (short) ((buf[off + 1] << 8) | (buf[off] & 0xff));
    }
    public static short readShort(byte[] buf, int off, boolean bigEndian) { return (short) readSample(buf, off, bigEndian); }
    public static void writeSample(short v, byte[] buf, int off, boolean bigEndian) {
        if (bigEndian) {
            buf[off] = (byte) (v >> 8);
            buf[off + 1] = (byte) v;
        }
        else {
            buf[off] = (byte) v;
            buf[off + 1] = (byte) (v >> 8);
        }
    }
    public static void writeShort(short v, byte[] buf, int off, boolean bigEndian) { writeSample(v, buf, off, bigEndian); }

    /** Saturates to the 16-bit range. */
    public static short clip(int v) {
        // For example, 40000 becomes 32767 and -40000 becomes -32768.
        return (short) (v > 32767 ? 32767 : (v < -32768 ? -32768 : v));
    }

    /** Multiplies len bytes of 16-bit LE PCM by gain in place (1.0 leaves it as is). */
    public static void applyGain(byte[] pcm, int off, int len, float gain) {
        if (gain == 1.0f) {
            return;
        }
        // Results are rounded and clipped, so 20000 with gain 2.0 becomes 32767. An odd last byte
        // is left untouched.
        for (int i = off; i + 1 < off + len; i += 2) {
            writeSample(clip(Math.round(readSample(pcm, i, false) * gain)), pcm, i, false);
        }
    }

    /** Adds len bytes of src into dst (16-bit LE PCM), saturating. */
    public static void mix(byte[] dst, int dstOff, byte[] src, int srcOff, int len) {
        for (int i = 0; i + 1 < len; i += 2) {
            writeSample(clip(readSample(dst, dstOff + i, false) + readSample(src, srcOff + i, false)), dst, dstOff + i, false);
        }
    }

    static final double[] DTMF_LOW = { 697, 770, 852, 941 };
    static final double[] DTMF_HIGH = { 1209, 1336, 1477, 1633 };
    static final String[] DTMF_KEYS = { "123A", "456B", "789C", "*0#D" };

    /** The DTMF key sounding in len bytes of 16-bit LE PCM at rate (Goertzel), or "" if none. */
    public static String detectDtmfKey(byte[] pcm, int off, int len, int rate) {
        int n = len / 2;
        // Detection needs at least 80 samples (160 bytes) and a rate of 4000 Hz or more. The
        // frame's mean square must also exceed 100², an RMS of 100.
        if (pcm == null || n < 80 || rate < 4000) return "";
        double energy = 0;
        for (int i = 0; i < n; i++) {
            double v = readSample(pcm, off + 2 * i, false);
            energy += v * v;
        }
        if (energy / n < 100 * 100) return "";
        int lo = -1, hi = -1;
        double loP = 0, hiP = 0;
        for (int f = 0; f < 8; f++) {
            double freq = f < 4 ? DTMF_LOW[f] : DTMF_HIGH[f - 4];
            // The Goertzel recurrence keeps only the last two states, which are enough to get the
            // power at freq.
            double coeff = 2 * Math.cos(2 * Math.PI * freq / rate);
            double s1 = 0, s2 = 0;
            for (int i = 0; i < n; i++) {
                double s0 = readSample(pcm, off + 2 * i, false) + coeff * s1 - s2;
                s2 = s1;
                s1 = s0;
            }
            double power = (s1 * s1 + s2 * s2 - coeff * s1 * s2) * 2 / n;
            if (f < 4 && power > loP) { loP = power; lo = f; }
            if (f >= 4 && power > hiP) { hiP = power; hi = f - 4; }
        }
        // The strongest low and high tones must each hold at least 20% of the frame's energy and
        // together at least 60%, so a single tone gives no key.
        if (loP < energy * 0.2 || hiP < energy * 0.2 || loP + hiP < energy * 0.6) return "";
        // The low tone picks the row and the high tone the column: 770 Hz and 1477 Hz select row 1
        // and column 2, and "456B".substring(2, 3) gives "6".
        return DTMF_KEYS[lo].substring(hi, hi + 1);
    }

    /** Encodes len bytes of 16-bit LE PCM to G.711 (alaw: PCMA, else PCMU); returns bytes written. */
    public static int g711Encode(byte[] pcm, int len, byte[] out, boolean alaw) {
        // One output byte per sample, so out must hold len / 2 bytes.
        int n = len / 2;
        for (int i = 0; i < n; i++) {
            int s = readSample(pcm, 2 * i, false);
            out[i] = alaw ? linearToAlaw(s) : linearToUlaw(s);
        }
        return n;
    }

    /** Decodes len G.711 bytes to 16-bit LE PCM; returns bytes written. */
    public static int g711Decode(byte[] data, int len, byte[] pcm, boolean alaw) {
        for (int i = 0; i < len; i++) {
            writeSample(alaw ? alawToLinear(data[i]) : ulawToLinear(data[i]), pcm, 2 * i, false);
        }
        // pcm must hold 2 × len bytes.
        return len * 2;
    }

    public static byte linearToUlaw(int sample) {
        // The sign comes from bit 15; the magnitude is then clipped to 32635 and biased by 0x84.
        // Example: 0 becomes 132, whose highest set bit is 7, so exponent 0 and mantissa (132 >>
        // 3) & 15 = 0, and the inverted result is 0xFF; ulawToLinear maps 0xFF back to 0.
        int sign = (sample >> 8) & 0x80;
        if (sign != 0) {
            sample = -sample;
        }
        if (sample > 32635) {
            sample = 32635;
        }
        sample += 0x84;
        int exponent = 7;
        for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1) {
            exponent--;
        }
        int mantissa = (sample >> (exponent + 3)) & 0x0f;
        return (byte) ~(sign | (exponent << 4) | mantissa);
    }

    public static short ulawToLinear(byte b) {
        int u = ~b & 0xff;
        int t = ((u & 0x0f) << 3) + 0x84;
        t <<= (u & 0x70) >> 4;
        return (short) ((u & 0x80) != 0 ? (0x84 - t) : (t - 0x84));
    }

    public static byte linearToAlaw(int sample) {
        // The sign choice also applies the XOR mask, and negative values are shifted by one so -1
        // encodes like 0. Example: 0 gives v = 0 and byte 0xD5, which alawToLinear reads back as
        // +8, the middle of the lowest step.
        int sign = (sample >= 0) ? 0xd5 : 0x55;
        if (sample < 0) {
            sample = -sample - 1;
        }
        if (sample > 32767) {
            sample = 32767;
        }
        int v;
        if (sample < 256) {
            v = sample >> 4;
        }
        else {
            int exponent = 1;
            for (int s = sample >> 8; s > 1; s >>= 1) {
                exponent++;
            }
            v = (exponent << 4) | ((sample >> (exponent + 3)) & 0x0f);
        }
        return (byte) (v ^ sign);
    }

    public static short alawToLinear(byte b) {
        int a = (b ^ 0x55) & 0xff;
        int t = (a & 0x0f) << 4;
        int seg = (a & 0x70) >> 4;
        if (seg == 0) {
            t += 8;
        }
        else {
            t = (t + 0x108) << (seg - 1);
        }
        return (short) ((a & 0x80) != 0 ? t : -t);
    }
}
