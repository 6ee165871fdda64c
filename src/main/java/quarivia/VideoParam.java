/*
 * Holds one named video parameter as text; the int constructor stores the number in decimal form.
 */
package quarivia;

public class VideoParam {
    public String name = "";
    public String value = "";
    public VideoParam(String name, int value) { this.name = name; this.value = String.valueOf(value); }
    public VideoParam(String name, String value) { this.name = name; this.value = value; }
}
