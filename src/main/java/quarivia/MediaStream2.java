package quarivia;

import java.io.*;
import java.net.*;
import java.security.KeyStore;
import java.util.*;

public class MediaStream2 {
    public String body = "";
    public byte[] buffer;
    public int bufferLength;
    public void configure(Endpoint ep, int mode, String a, String tag) {}
    public String describe() { return "stream " + streamId + " type " + streamType + " sdpport " + sdpPort + " rtpport " + rtpPort + " buffered " + bufferLength + " read " + readPos; }
    public int getPort() { return rtpPort > 0 ? rtpPort : sdpPort; }
    public int getSampleRate() { return session != null && session.sampleRate > 0 ? session.sampleRate : 8000; }
    public long lastAppendTime;
    public int peerPort;
    public int readPos;
    public int rtpPort;
    public int sdpPort;
    public MediaSession session;
    public String streamId = "";
    public int streamType;
}
