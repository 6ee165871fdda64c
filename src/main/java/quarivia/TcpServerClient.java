package quarivia;

import java.io.*;
import java.net.*;
import java.security.KeyStore;
import java.util.*;

/**
 * One connection a TcpServer accepted: its reader hands the requests of an RTSP server (type 4) to the
 * connection's RtspSession, and replies go out through send.
 */
public class TcpServerClient {
    TcpServer server;
    java.net.Socket socket;
    RtspSession rtsp;
    public void close(boolean notify) {
        try { if (socket != null) socket.close(); } catch (Throwable e) { }
        if (server.type == TcpServer.TYPE_RTSP_VIDEO) server.phone.getSlot(108).peerPort = 0; // the player is gone: no more RTP to it
    }
    public boolean closeNotified = false;
    public boolean isAvailable() { return socket != null && socket.isConnected() && !socket.isClosed(); }
    public String remoteHost = "";
    public int remotePort;
    public void requestStop() { close(false); }
    public boolean send(byte[] data, int len, Endpoint ep) {
        try {
            if (!isAvailable()) return false;
            OutputStream out = socket.getOutputStream();
            out.write(data, 0, len);
            out.flush();
            return true;
        } catch (Throwable e) { server.phone.logError(4, "(TCPServer) client send", e); return false; }
    }
    public boolean startClient() {
        try {
            remoteHost = socket.getInetAddress().getHostAddress();
            remotePort = socket.getPort();
            if (server.type == TcpServer.TYPE_RTSP_VIDEO) {
                rtsp = new RtspSession(server.phone, server.sink);
                rtsp.socket = new Packet(this);
                server.phone.getSlot(109).peerHost = remoteHost;
            }
            Thread t = new Thread(this::readLoop, "TCPServerClient");
            t.setDaemon(true);
            t.start();
            return true;
        } catch (Throwable e) { server.phone.logError(4, "(TCPServer) client start", e); return false; }
    }
    /** Reads until the peer closes; each request (up to its empty line) goes to the RTSP session. */
    void readLoop() {
        try {
            InputStream in = socket.getInputStream();
            byte[] buf = new byte[8192];
            String pending = "";
            for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                pending += PhoneCore.bytesToText(buf, 0, n);
                for (int end = pending.indexOf("\r\n\r\n"); end >= 0; end = pending.indexOf("\r\n\r\n")) {
                    String request = pending.substring(0, end + 4);
                    pending = pending.substring(end + 4);
                    if (rtsp != null) rtsp.sendOnConnection(server, request);
                }
            }
        } catch (Throwable e) {
            if (isAvailable()) server.phone.logError(4, "(TCPServer) client read", e);
        }
        server.removeClient(this, true);
    }
    public TcpServerClient(TcpServer server, java.net.Socket socket) { this.server = server; this.socket = socket; }
}
