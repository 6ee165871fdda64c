/*
 * create writes a 44-byte header through a buffered stream over a RandomAccessFile. writeSamples
 * and write then append data and add to dataBytes. close flushes, then seeks back to patch the
 * RIFF and data sizes. A null from create means the file could not be set up, and later calls on a
 * closed writer only log.
 */
package quarivia;

import java.io.*;
import java.net.*;
import java.security.KeyStore;
import java.util.*;

/**
 * Writes a PCM WAV file (RIFF/WAVE, format 1). The header is written at create and its sizes
 * are set at close from what was written, so frames given at create is only a first guess.
 */
public class WavWriter {
    PhoneCore core;
    RandomAccessFile file;
    BufferedOutputStream out;
    int channels;
    int bitsPerSample;
    long sampleRate;
    long dataBytes = 0L;
    String path = "";

    public void close() {
        try {
            if (this.out == null) {
                return;
            }
            this.out.flush();
            // Example: 1000 data bytes give a RIFF size of 1036, the 36 header bytes after the
            // size field plus the data.
            long riff = 36L + this.dataBytes;
            // The buffered stream is flushed first so that every sample lands before the file
            // pointer is moved to bytes 4 and 40.
            this.file.seek(4L);
            this.file.write(le32(riff));
            this.file.seek(40L);
            this.file.write(le32(this.dataBytes));
            this.file.close();
            // Clearing out makes a second close return at once.
            this.out = null;
        } catch (Throwable e) {
            if (this.core != null) this.core.logError(3, "WavWriter close", e);
        }
    }
    public static WavWriter create(PhoneCore core, File f, int channels, long frames, int bitsPerSample, long sampleRate, boolean flag) {
        WavWriter w = new WavWriter();
        try {
            w.core = core;
            // Fewer than one channel becomes one, and a sample size other than 8, 24 or 32 becomes
            // 16.
            w.channels = channels < 1 ? 1 : channels;
            w.bitsPerSample = (bitsPerSample == 8 || bitsPerSample == 24 || bitsPerSample == 32) ? bitsPerSample : 16;
            w.sampleRate = sampleRate;
            w.path = f.getPath();
            w.file = new RandomAccessFile(f, "rw");
            // Truncates any existing file so no old bytes remain past the new data.
            w.file.setLength(0L);
            w.out = new BufferedOutputStream(new FileOutputStream(w.file.getFD()), 65536);
            // Example: 2 channels of 16 bits give a block align of 4, so 8000 Hz gives 32000 bytes
            // per second.
            int blockAlign = w.channels * w.bitsPerSample / 8;
            long dataSize = frames * blockAlign;
            ByteArrayOutputStream h = new ByteArrayOutputStream(44);
            h.write("RIFF".getBytes("US-ASCII"));
            h.write(le32(36L + dataSize));
            h.write("WAVEfmt ".getBytes("US-ASCII"));
            h.write(le32(16L));
            h.write(le16(1));
            h.write(le16(w.channels));
            h.write(le32(sampleRate));
            h.write(le32(sampleRate * blockAlign));
            h.write(le16(blockAlign));
            h.write(le16(w.bitsPerSample));
            h.write("data".getBytes("US-ASCII"));
            h.write(le32(dataSize));
            w.out.write(h.toByteArray());
            return w;
        } catch (Throwable e) {
            if (core != null) core.logError(3, "WavWriter create", e);
            return null;
        }
    }
    public void writeSamples(int[] samples, int frames) {
        try {
            int n = frames * this.channels;
            int bytes = this.bitsPerSample / 8;
            // Stops at the end of samples when frames times channels is larger than the array.
            for (int i = 0; i < n && i < samples.length; i++) {
                int v = samples[i];
                // 8-bit WAV data is unsigned, so -128 becomes 0 and 0 becomes 128. Wider samples
                // are the low bytes of the int, least significant first: -2 at 16 bits gives FE
                // FF.
                if (bytes == 1) {
                    this.out.write((v + 128) & 0xff);
                }
                else {
                    for (int b = 0; b < bytes; b++) {
                        this.out.write((v >> (8 * b)) & 0xff);
                    }
                }
                this.dataBytes += bytes;
            }
        } catch (Throwable e) {
            if (this.core != null) this.core.logError(3, "WavWriter write", e);
        }
    }

    /** Appends len bytes of PCM already in the file's sample format (16-bit LE for 16 bits). */
    public void write(byte[] pcm, int off, int len) {
        try {
            this.out.write(pcm, off, len);
            this.dataBytes += len;
        } catch (Throwable e) {
            if (this.core != null) this.core.logError(3, "WavWriter write", e);
        }
    }

    /**
     * Little-endian, lowest byte first; only the low 32 bits of v are kept, so 36 gives 24 00 00
     * 00 in hex.
     */
    static byte[] le32(long v) {
        return new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) };
    }

    static byte[] le16(int v) {
        return new byte[] { (byte) v, (byte) (v >> 8) };
    }
}
