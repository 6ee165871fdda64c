package quarivia;

import java.io.*;
import java.net.*;
import java.security.KeyStore;
import java.util.*;

/**
 * A plain UDP socket for media helpers: the shared video port (type 15) and the port knocker
 * (mode 14). bind/open give the bound port, or -1 on failure.
 */
public class MediaStream {
    PhoneCore core;
    DatagramSocket socket;

    public int bind(int port) {
        try {
            close();
            this.socket = new DatagramSocket(null);
            this.socket.setReuseAddress(true);
            this.socket.bind(new InetSocketAddress(port > 0 ? port : 0));
            this.port = this.socket.getLocalPort();
            if (this.core != null && this.core.logLevel >= 5) this.core.log(5, "EVENT,media stream bound to port " + this.port + " type " + this.type + " mode " + this.mode);
            return this.port;
        } catch (Throwable e) {
            if (this.core != null) this.core.logError(3, "MediaStream bind " + port, e);
            this.port = -1;
            return -1;
        }
    }
    public void close() {
        try {
            if (this.socket != null) this.socket.close();
        } catch (Throwable e) {
        }
        this.socket = null;
    }
    public MediaStream(PhoneCore core) { this.core = core; }
    public int mode;
    /** protocolOrPort above 6 is the local port to bind, else any free port. */
    public int open(int protocolOrPort) { return bind(protocolOrPort > 6 ? protocolOrPort : 0); }
    public int port;
    public void send(String ip, int port, String payload) {
        try {
            if (this.socket == null && open(0) < 0) return;
            byte[] data = payload.getBytes("UTF-8");
            this.socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(ip), port));
        } catch (Throwable e) {
            if (this.core != null) this.core.logError(3, "MediaStream send", e);
        }
    }
    public int type;
    int seq = new Random().nextInt(0x10000), ssrc = new Random().nextInt();
    /** Sends payload as one RTP packet (90 kHz clock) from this stream's port to ip:port. */
    public synchronized boolean sendRtp(String ip, int port, int pt, byte[] payload, boolean marker) {
        try {
            byte[] p = new byte[12 + payload.length];
            java.nio.ByteBuffer.wrap(p).put((byte) 0x80).put((byte) ((marker ? 0x80 : 0) | (pt & 0x7f))).putShort((short) seq++).putInt((int) (System.nanoTime() / 100000 * 9)).putInt(ssrc).put(payload);
            this.socket.send(new DatagramPacket(p, p.length, InetAddress.getByName(ip), port));
            return true;
        } catch (Throwable e) {
            if (this.core != null) this.core.logError(3, "MediaStream sendRtp", e);
            return false;
        }
    }
    /** Relays the call's video: RTP from the peer's video address goes to the local player's port, the rest (the local ffmpeg) to the peer. */
    public void relay(Endpoint ep) {
        final DatagramSocket s = this.socket;
        Thread t = new Thread(() -> {
            byte[] buf = new byte[65536];
            while (!s.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    s.receive(p);
                    String peer = ep.getVideoAddress();
                    if (peer.length() < 1) continue;
                    InetAddress peerHost = InetAddress.getByName(core.getHost(peer));
                    int peerPort = core.getPort(peer, -1);
                    if (p.getPort() == peerPort && p.getAddress().equals(peerHost)) {
                        VideoModule vm = ep.dialog2;
                        if (vm == null || vm.playPort < 1) continue;
                        if (core.rtspStream != null) core.rtspStream.send(p.getData(), p.getOffset(), p.getLength());
                        p.setAddress(InetAddress.getLoopbackAddress());
                        p.setPort(vm.playPort);
                        ep.videoRxCount++;
                    } else {
                        p.setAddress(peerHost);
                        p.setPort(peerPort);
                        ep.videoTxCount++;
                    }
                    s.send(p);
                } catch (Throwable e) {
                    if (!s.isClosed()) core.logError(4, "video relay", e);
                }
            }
        }, "videorelay");
        t.setDaemon(true);
        t.start();
    }
}
