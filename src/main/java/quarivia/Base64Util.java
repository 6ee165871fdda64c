package quarivia;

public class Base64Util {
    public static String decode(String b64) { return ""; }
    public static String encode(byte[] data) { return ""; }
    public static String encode(String s) { return ""; }
    public static String encodeBytes(byte[] data, int len) { return ""; }
}
