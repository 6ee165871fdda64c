package quarivia;

public class Packet {
    public boolean isOpen() { return false; }
    public boolean send(String text) { return false; }
}
