package g9pack;

import quarivia.PhoneCore;

public class G729JavaCodec {
    public G729JavaCodec(PhoneCore common) { }
    public boolean initialize(boolean encoder) { return false; }
    public int encode(byte[] pcm, int len, byte[] g729) { return -1; }
    public int decode(byte[] g729, int len, byte[] pcm) { return -1; }
}
