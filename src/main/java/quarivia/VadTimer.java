package quarivia;

/**
 * Period timer for the voice activity detector: expired() once periodMs have passed since the
 * last reset (or creation).
 */
public class VadTimer {
    PhoneCore core;
    long periodMs;
    String name;
    long start;

    public boolean expired() { return System.currentTimeMillis() - this.start >= this.periodMs; }
    public void reset() { this.start = System.currentTimeMillis(); }
    public VadTimer(PhoneCore core, long periodMs, String name) {
        this.core = core;
        this.periodMs = periodMs;
        this.name = name;
        this.start = System.currentTimeMillis();
    }
}
