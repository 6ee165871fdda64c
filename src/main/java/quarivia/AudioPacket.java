package quarivia;

/**
 * One unit of audio travelling through the AudioQueue stages: PCM on the capture side and
 * after decoding, codec payload from RTP before decoding and after encoding.
 */
public class AudioPacket {
    public int channel;
    public int codec;
    public byte[] data;
    public String describe() { return "audiopacket len: " + length + " codec: " + codec + " ch: " + channel + (valid ? "" : " invalid") + (marker ? " marker" : "") + (muted ? " muted" : "") + " ts: " + timestamp; }
    public int length;
    public boolean marker;
    public boolean muted;
    public long timestamp;
    public boolean valid = true;

    public AudioPacket() {
    }

    /** Copies len bytes of data, so the caller may reuse its buffer. */
    public AudioPacket(byte[] data, int len, int codec, int channel) {
        this.data = new byte[Math.max(len, 0)];
        if (len > 0) {
            System.arraycopy(data, 0, this.data, 0, len);
        }
        this.length = Math.max(len, 0);
        this.codec = codec;
        this.channel = channel;
    }
}
