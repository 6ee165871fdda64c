/*
 * A plain holder for one log entry: level, message and detail, both strings starting empty.
 */
package quarivia;

public class LogRecord {
    public String detail = "";
    public int level;
    public LogRecord() { }
    public String message = "";
}
