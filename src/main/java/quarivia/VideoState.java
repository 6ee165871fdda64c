/*
 * Holds the state of one video stream. It keeps the negotiated codec settings, which reset clears
 * before the next start, together with start flags and fields for an external process and its
 * output readers.
 */
package quarivia;

import java.io.*;
import java.net.*;
import java.security.KeyStore;
import java.util.*;

public class VideoState {
    public int bitrate = -2;
    public boolean cached;
    public String codec = "";
    public String config = "";
    public int fps;
    public Object handle;
    public int line;
    public String packetizationMode = "";
    public int port;
    public Process process;
    public int profile = -1;
    public String profileLevelId = "";
    // the negotiated values cached for the next start are dropped
    public void reset() { cached = false; bitrate = -2; fps = 0; profile = -1; codec = ""; config = ""; packetizationMode = ""; profileLevelId = ""; spropParams = ""; }
    public String spropParams = "";
    public boolean started = false;
    public int state = 0;
    public java.io.BufferedReader stderr;
    public java.io.BufferedReader stdout;
    public VideoState() { }
}
