package quarivia;

public class AudioUtil {
    public static void processSamples(byte[] buf, int offset, int sampleCount) {}
    public static int readSample(byte[] buf, int off, boolean bigEndian) { return -1; }
    public static short readShort(byte[] buf, int off, boolean bigEndian) { return -1; }
    public static void writeSample(short v, byte[] buf, int off, boolean bigEndian) {}
    public static void writeShort(short v, byte[] buf, int off, boolean bigEndian) {}
}
