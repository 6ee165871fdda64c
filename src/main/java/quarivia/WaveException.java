/*
 * Defines a Throwable for wave-file errors whose four constructors also log a warning through the
 * given PhoneCore, but only when it is non-null and its logLevel is at least 3.
 */
package quarivia;

/**
 * Extends Throwable directly, so it is checked but not an Exception; catch (Exception e) does not
 * catch it.
 */
class WaveException extends Throwable {
    public WaveException(PhoneCore parent) {
        if (parent!=null && parent.logLevel >= 3) {
            parent.logLine(3,"WARNING, wave file X1: err");
        }
    }
    public WaveException(PhoneCore parent, String info) {
        super(info);
        if (parent!=null && parent.logLevel >= 3) {
            if (info==null) { info = ""; }
            parent.logLine(3,"WARNING, wave file X2: "+info);
        }
    }
    public WaveException(PhoneCore parent, String info, Throwable cause) {
        super(info,cause);
        if (parent!=null && parent.logLevel >= 3) {
            if (info==null) { info = ""; }
            parent.logError(3,"wave file X3: "+info,cause);
        }
    }
    public WaveException(PhoneCore parent,Throwable cause) {
        super(cause);
        if (parent!=null && parent.logLevel >= 3) {
            parent.logError(3,"wave file X4",cause);
        }
    }    
}
