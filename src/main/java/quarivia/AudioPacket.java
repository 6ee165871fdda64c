package quarivia;

public class AudioPacket {
    public int channel;
    public int codec;
    public byte[] data;
    public String describe() { return ""; }
    public int length;
    public boolean marker;
    public boolean muted;
    public long timestamp;
    public boolean valid;
}
