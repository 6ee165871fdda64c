package quarivia;

import java.io.*;
import java.net.*;
import java.security.KeyStore;
import java.util.*;

/**
 * One connection accepted by a TcpServer: on the local TCP/TLS listener it reads the SIP messages for the
 * CallManager and sends the answers back on it; on an RTSP server (type 4) it hands the requests to the
 * connection's RtspSession, and replies go out through send.
 */
public class TcpServerClient extends Thread {
    public void close(boolean notify) {
        requestStop();
        if (server.type == TcpServer.TYPE_RTSP_VIDEO) server.phone.getSlot(108).peerPort = 0; // the player is gone: no more RTP to it
        if (notify) server.removeClient(this, false);
    }
    public boolean closeNotified = false;
    public boolean isAvailable() { return !stopped && socket != null && !socket.isClosed(); }
    public String remoteHost = "";
    public int remotePort;
    public void requestStop() {
        stopped = true;
        try { socket.close(); } catch (Throwable e) { }
    }
    public synchronized boolean send(byte[] data, int len, Endpoint ep) {
        try {
            if (!isAvailable()) return false;
            OutputStream out = socket.getOutputStream();
            out.write(data, 0, len);
            out.flush();
            return true;
        } catch (Throwable e) {
            server.phone.logError(4, "(TCPServer) client send", e);
            close(true);
            return false;
        }
    }
    public boolean startClient() {
        try {
            if (server.type == TcpServer.TYPE_RTSP_VIDEO) {
                rtsp = new RtspSession(server.phone, server.sink);
                rtsp.socket = new Packet(this);
                server.phone.getSlot(109).peerHost = remoteHost;
            }
            setDaemon(true);
            start();
            return true;
        } catch (Throwable e) {
            server.phone.logError(4, "(TCPServer) client start", e);
            return false;
        }
    }
    public TcpServerClient(TcpServer server, java.net.Socket socket) {
        setName("TCPServerClient");
        this.server = server;
        this.socket = socket;
        remoteHost = socket.getInetAddress().getHostAddress();
        remotePort = socket.getPort();
    }
    TcpServer server;
    Socket socket;
    RtspSession rtsp;
    volatile boolean stopped;

    @Override
    public void run() {
        byte[] buf = new byte[65536];
        int len = 0;
        int transport = socket instanceof javax.net.ssl.SSLSocket ? 2 : 1;
        try {
            if (rtsp != null) readRtsp();
            else while (!stopped && (len = TcpTransport.readMessages(socket.getInputStream(), buf, len, server.phone.listener, remoteHost, remotePort, server.port, transport)) >= 0) { }
        } catch (Throwable e) {
            if (!stopped) server.phone.logError(4, "(TCPServer) client read", e);
        }
        if (!closeNotified) close(true);
    }

    /** Reads until the peer closes; each request (up to its empty line) goes to the RTSP session. */
    void readRtsp() throws IOException {
        InputStream in = socket.getInputStream();
        byte[] buf = new byte[8192];
        String pending = "";
        for (int n = in.read(buf); n > 0; n = in.read(buf)) {
            pending += PhoneCore.bytesToText(buf, 0, n);
            for (int end = pending.indexOf("\r\n\r\n"); end >= 0; end = pending.indexOf("\r\n\r\n")) {
                String request = pending.substring(0, end + 4);
                pending = pending.substring(end + 4);
                rtsp.sendOnConnection(server, request);
            }
        }
    }
}
