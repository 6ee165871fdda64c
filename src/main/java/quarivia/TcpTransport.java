package quarivia;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * SIP over plain TCP to the server (transport TCP): the connection is made on the first send (and made again
 * after it broke), its read thread cuts the stream into SIP messages and hands them to the CallManager.
 */
public class TcpTransport extends Thread {
    CallManager owner;
    PhoneCore app;
    volatile Socket socket;
    OutputStream output;
    String serverAddress = "";
    int serverPort;
    public int localPort;
    volatile boolean stopRequested;

    public TcpTransport(CallManager cm) {
        setName("TTCP");
        setDaemon(true);
        owner = cm;
        app = cm.phoneCore;
    }

    /** Connects to host:port unless already connected there; starts the read thread once. */
    synchronized boolean connect(String host, int port) {
        try {
            Socket s = socket;
            if (s != null && !s.isClosed() && host.equals(serverAddress) && port == serverPort) return true;
            close();
            s = new Socket();
            s.connect(new InetSocketAddress(host, port), app.connectTimeout >= 100 ? app.connectTimeout : 9000);
            s.setTcpNoDelay(true);
            output = s.getOutputStream();
            serverAddress = host;
            serverPort = port;
            localPort = s.getLocalPort();
            socket = s;
            app.log(3, "EVENT,tcp connected to " + host + ":" + port + " from " + localPort);
            if (!isAlive()) start();
            return true;
        } catch (Throwable e) {
            app.logError(3, "tcp connect " + host + ":" + port, e);
            return false;
        }
    }

    /** Sends the bytes to host:port, connecting (again) when needed. */
    public synchronized boolean send(String host, int port, byte[] data, int len) {
        for (int i = 0; i < 2; i++) {
            try {
                if (!connect(host, port)) return false;
                output.write(data, 0, len);
                output.flush();
                return true;
            } catch (Throwable e) {
                app.logError(3, "tcp send", e);
                close();
            }
        }
        return false;
    }

    synchronized void close() {
        try { if (socket != null) socket.close(); } catch (Throwable e) { }
        socket = null;
    }

    public void terminate() {
        stopRequested = true;
        close();
    }

    /** The length of the first whole SIP message in buf (or of the CR/LF keep-alives before it), 0 while it has not fully arrived. */
    static int messageLength(byte[] buf, int len) {
        int start = 0;
        while (start < len && (buf[start] == '\r' || buf[start] == '\n')) start++;
        if (start > 0) return start;
        for (int i = start; i + 3 < len; i++) {
            if (buf[i] == '\r' && buf[i + 1] == '\n' && buf[i + 2] == '\r' && buf[i + 3] == '\n') {
                int total = i + 4 + Math.max(SipMessage.contentLength(new String(buf, start, i - start, java.nio.charset.StandardCharsets.ISO_8859_1)), 0);
                return total <= len ? total : 0;
            }
        }
        return 0;
    }

    /** Reads the stream into buf from len on and hands each whole message to the CallManager; returns the bytes kept, -1 at the end of the stream. */
    static int readMessages(InputStream in, byte[] buf, int len, CallManager cm, String addr, int port, int localPort, int transport) throws java.io.IOException {
        int n = in.read(buf, len, buf.length - len);
        if (n < 0) return -1;
        len += n;
        int used;
        while (len > 0 && (used = messageLength(buf, len)) > 0) {
            cm.handleIncoming(addr, port, buf, used, localPort, transport, null, null, null, null);
            System.arraycopy(buf, used, buf, 0, len - used);
            len -= used;
        }
        if (len == buf.length) len = 0; // a message larger than the buffer is dropped
        return len;
    }

    @Override
    public void run() {
        byte[] buf = new byte[65536];
        int len = 0;
        while (!stopRequested) {
            try {
                Socket s = socket;
                if (s == null || s.isClosed()) {
                    len = 0;
                    Thread.sleep(100);
                    continue;
                }
                len = readMessages(s.getInputStream(), buf, len, owner, serverAddress, serverPort, localPort, 1);
                if (len < 0) {
                    // the server closed the connection: connect again, and register again from the new port
                    len = 0;
                    app.log(3, "WARNING,tcp connection closed by " + serverAddress + ":" + serverPort);
                    close();
                    if (!stopRequested && connect(serverAddress, serverPort)) owner.requestReset(46);
                }
            } catch (Throwable e) {
                if (stopRequested) break;
                app.logError(4, "tcp read", e);
                close();
            }
        }
    }
}
