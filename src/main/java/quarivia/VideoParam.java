package quarivia;

public class VideoParam {
    public String name = "";
    public String value = "";
    public VideoParam(String name, int value) { }
    public VideoParam(String name, String value) { }
}
