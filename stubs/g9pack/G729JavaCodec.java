package g9pack;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import quarivia.PhoneCore;

/**
 * Stand-in: no Java G.729 codec is served, so this class hands the work to the system's
 * libbcg729 (Debian libbcg729-0) through JNA. One instance is one direction, as g9main uses it.
 */
public class G729JavaCodec {
    interface Bcg729 extends Library {
        Pointer initBcg729EncoderChannel(byte enableVAD);
        void closeBcg729EncoderChannel(Pointer ctx);
        void bcg729Encoder(Pointer ctx, short[] inputFrame, byte[] bitStream, byte[] bitStreamLength);
        Pointer initBcg729DecoderChannel();
        void closeBcg729DecoderChannel(Pointer ctx);
        void bcg729Decoder(Pointer ctx, byte[] bitStream, byte bitStreamLength, byte frameErasureFlag, byte sidFrameFlag, byte rfc3389PayloadFlag, short[] signal);
    }

    static Bcg729 lib = null;
    PhoneCore common;
    Pointer context = null;
    boolean encoder = false;
    short[] samples = new short[80];
    byte[] frame = new byte[10];
    byte[] frameLength = new byte[1];

    public G729JavaCodec(PhoneCore common) {
        this.common = common;
    }

    static synchronized Bcg729 library() {
        if (lib == null) {
            try {
                lib = Native.load("bcg729", Bcg729.class);
            } catch (Throwable e) {
                lib = Native.load("libbcg729.so.0", Bcg729.class);
            }
        }
        return lib;
    }

    public synchronized boolean initialize(boolean encoder) {
        try {
            close();
            this.encoder = encoder;
            context = encoder ? library().initBcg729EncoderChannel((byte) 0) : library().initBcg729DecoderChannel();
            return context != null;
        } catch (Throwable e) {
            common.logError(3, "g729 bcg729 init", e);
            return false;
        }
    }

    /** Encodes whole 80-sample frames of 16-bit little-endian PCM; returns the G.729 bytes written. */
    public synchronized int encode(byte[] pcm, int len, byte[] g729) {
        if (context == null || !encoder) {
            return 0;
        }
        int out = 0;
        for (int off = 0; off + 160 <= len && out + 10 <= g729.length; off += 160) {
            for (int i = 0; i < 80; i++) {
                samples[i] = (short) ((pcm[off + 2 * i] & 0xff) | (pcm[off + 2 * i + 1] << 8));
            }
            frameLength[0] = 0;
            library().bcg729Encoder(context, samples, frame, frameLength);
            int n = frameLength[0] & 0xff;
            System.arraycopy(frame, 0, g729, out, n);
            out += n;
        }
        return out;
    }

    /** Decodes 10-byte frames (and a trailing 2-byte SID frame); returns the PCM bytes written. */
    public synchronized int decode(byte[] g729, int len, byte[] pcm) {
        if (context == null || encoder) {
            return 0;
        }
        int out = 0;
        int off = 0;
        while (off < len && out + 160 <= pcm.length) {
            int n = (len - off >= 10) ? 10 : 2;
            if (len - off < n) {
                break;
            }
            System.arraycopy(g729, off, frame, 0, n);
            library().bcg729Decoder(context, frame, (byte) n, (byte) 0, (byte) (n == 2 ? 1 : 0), (byte) 0, samples);
            for (int i = 0; i < 80; i++) {
                pcm[out + 2 * i] = (byte) samples[i];
                pcm[out + 2 * i + 1] = (byte) (samples[i] >> 8);
            }
            out += 160;
            off += n;
        }
        return out;
    }

    public synchronized void close() {
        try {
            if (context != null) {
                if (encoder) {
                    library().closeBcg729EncoderChannel(context);
                } else {
                    library().closeBcg729DecoderChannel(context);
                }
            }
        } catch (Throwable e) {
        }
        context = null;
    }
}
