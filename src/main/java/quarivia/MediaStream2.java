package quarivia;

import java.io.*;
import java.net.*;
import java.security.KeyStore;
import java.util.*;

public class MediaStream2 {
    public String body = "";
    public byte[] buffer;
    public int bufferLength;
    PhoneCore core;
    DatagramSocket socket;
    public String peerHost = "";
    /** The RTSP playback stream: its SDP (H.264 video, as the calls carry it) and the UDP port RTP goes out from to the player. */
    public void configure(Endpoint ep, int mode, String a, String tag) {
        try {
            if (socket == null) {
                socket = new DatagramSocket(core.allocatePort(null, 0, false));
                rtpPort = socket.getLocalPort();
            }
            int pt = core.getPayloadType(-1020);
            if (ep == null) ep = core.activeEndpoint();
            body = "v=0\r\no=- " + rtpPort + " 1 IN IP4 " + core.getLocalIp() + "\r\ns=" + core.appTitle() + "\r\nc=IN IP4 0.0.0.0\r\nt=0 0\r\n"
                + "m=video 0 RTP/AVP " + pt + "\r\na=rtpmap:" + pt + " H264/90000\r\n" + (ep != null ? ep.getVideoFmtp(-1020, pt, false) : "") + "a=control:streamid=0\r\n";
            streamId = tag;
        } catch (Throwable e) { core.logError(3, "rtsp stream " + tag, e); }
    }
    /** The call's video RTP to the player once it has set up its port. */
    public void send(byte[] data, int off, int len) {
        try {
            if (socket != null && peerPort > 0 && peerHost.length() > 0) socket.send(new DatagramPacket(data, off, len, InetAddress.getByName(peerHost), peerPort));
        } catch (Throwable e) { core.logError(4, "rtsp stream send", e); }
    }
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
