package quarivia;

import java.io.*;
import java.net.*;
import java.security.KeyStore;
import java.util.*;

/** One connection accepted by the local TCP/TLS listener (TcpServer): reads its SIP messages for the CallManager and sends the answers back on it. */
public class TcpServerClient extends Thread {
    public void close(boolean notify) {
        requestStop();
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
    volatile boolean stopped;

    @Override
    public void run() {
        byte[] buf = new byte[65536];
        int len = 0;
        int transport = socket instanceof javax.net.ssl.SSLSocket ? 2 : 1;
        try {
            while (!stopped && (len = TcpTransport.readMessages(socket.getInputStream(), buf, len, server.phone.listener, remoteHost, remotePort, server.port, transport)) >= 0) { }
        } catch (Throwable e) {
            if (!stopped) server.phone.logError(4, "(TCPServer) client read", e);
        }
        if (!closeNotified) close(true);
    }
}
