package quarivia;

public class VadTimer {
    public boolean expired() { return false; }
    public void reset() {}
    public VadTimer(PhoneCore core, long periodMs, String name) { }
}
