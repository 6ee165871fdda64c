package quarivia;

/** The reply path of one RTSP connection (its TcpServerClient). */
public class Packet {
    TcpServerClient client;
    public Packet(TcpServerClient client) { this.client = client; }
    public boolean isOpen() { return client != null && client.isAvailable(); }
    public boolean send(String text) { byte[] b = PhoneCore.toBytes(text); return client != null && client.send(b, b.length, null); }
}
