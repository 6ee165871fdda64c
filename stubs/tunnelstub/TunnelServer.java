package tunnelstub;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


/**
 * Stand-in for the maker's tunnel server, on 127.0.0.1: a TLS listener (a self-signed keystore made by keytool
 * when it starts) that takes the phone's framed packets ("Da6A" part "Da6A", an RTP part starting with 'g'),
 * relays the SIP parts over UDP to the SIP server and the RTP parts to the peer's media address, and frames
 * what comes back the same way. Each connection gets a UDP port for its SIP and one for its RTP: the SIP
 * parts' Contact and SDP addresses are rewritten to them, and the peer's media address is taken from the
 * SDP that comes back.
 * Run: java -cp target/quarivia.jar tunnelstub.TunnelServer port sipHost:sipPort
 */
public class TunnelServer {
    static final byte[] MARK = "Da6A".getBytes(StandardCharsets.ISO_8859_1);

    public static ServerSocket start(int port, String sipServer) throws Exception {
        ServerSocket server = certstub.CertServer.tlsServerSocket(port);
        InetSocketAddress sip = new InetSocketAddress(sipServer.substring(0, sipServer.lastIndexOf(':')), Integer.parseInt(sipServer.substring(sipServer.lastIndexOf(':') + 1)));
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> serve(s, sip)).start();
                } catch (Throwable e) { }
            }
        });
        t.setDaemon(true);
        t.start();
        return server;
    }

    static void serve(Socket s, InetSocketAddress sip) {
        try (Socket client = s; DatagramSocket sipUdp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
             DatagramSocket rtpUdp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            OutputStream out = client.getOutputStream();
            InetSocketAddress[] peer = new InetSocketAddress[1];
            // what comes back over UDP goes to the phone in its frame
            relay(sipUdp, out, false, peer);
            relay(rtpUdp, out, true, peer);
            System.out.println("tunnel from " + client.getRemoteSocketAddress() + ": sip " + sipUdp.getLocalPort() + ", rtp " + rtpUdp.getLocalPort());
            InputStream in = client.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[65536];
            int n;
            while ((n = in.read(b)) > 0) {
                buf.write(b, 0, n);
                byte[] d = buf.toByteArray();
                int done = 0;
                while (true) {
                    int start = find(d, done);
                    int end = start < 0 ? -1 : find(d, start + 4);
                    if (end < 0) break;
                    if (end > start + 4) {
                        if (d[start + 4] == 'g') {
                            if (peer[0] != null) rtpUdp.send(new DatagramPacket(d, start + 5, end - start - 5, peer[0]));
                        } else {
                            String msg = new String(d, start + 4, end - start - 4, StandardCharsets.ISO_8859_1);
                            byte[] m = rewrite(msg, sipUdp.getLocalPort(), rtpUdp.getLocalPort()).getBytes(StandardCharsets.ISO_8859_1);
                            sipUdp.send(new DatagramPacket(m, m.length, sip));
                        }
                    }
                    done = end + 4;
                }
                buf.reset();
                buf.write(d, done, d.length - done);
            }
        } catch (Throwable e) { }
    }

    /** Frames what the UDP socket receives back to the phone; SDP in SIP tells the peer's media address. */
    static void relay(DatagramSocket u, OutputStream out, boolean rtp, InetSocketAddress[] peer) {
        Thread t = new Thread(() -> {
            byte[] b = new byte[65536];
            while (!u.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(b, b.length);
                    u.receive(p);
                    if (!rtp) {
                        String msg = new String(b, 0, p.getLength(), StandardCharsets.ISO_8859_1);
                        Matcher c = Pattern.compile("\r\nc=IN IP4 ([0-9.]+)").matcher(msg), m = Pattern.compile("\r\nm=audio (\\d+)").matcher(msg);
                        if (c.find() && m.find()) peer[0] = new InetSocketAddress(c.group(1), Integer.parseInt(m.group(1)));
                    }
                    // one write for the whole frame: the phone takes a part only with its markers in the same read
                    ByteArrayOutputStream f = new ByteArrayOutputStream();
                    f.write(MARK);
                    if (rtp) f.write('g');
                    f.write(b, 0, p.getLength());
                    f.write(MARK);
                    synchronized (out) {
                        out.write(f.toByteArray());
                        out.flush();
                    }
                } catch (Throwable e) { }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    static int find(byte[] d, int from) {
        for (int i = from; i + 4 <= d.length; i++) if (d[i] == 'D' && d[i + 1] == 'a' && d[i + 2] == '6' && d[i + 3] == 'A') return i;
        return -1;
    }

    /** The phone's Contact and media address become the tunnel's UDP ports; Content-Length follows the body. */
    static String rewrite(String msg, int sipPort, int rtpPort) {
        msg = msg.replaceAll("(?m)^(Contact: *<sip:[^@>]*@)[^;>]+", "$1127.0.0.1:" + sipPort);
        int he = msg.indexOf("\r\n\r\n");
        if (he < 0) return msg;
        String body = msg.substring(he + 4);
        if (body.length() < 1) return msg;
        body = body.replaceAll("(?m)^c=IN IP4 [0-9.]+", "c=IN IP4 127.0.0.1").replaceAll("(?m)^m=audio \\d+", "m=audio " + rtpPort);
        String head = msg.substring(0, he).replaceAll("(?mi)^Content-Length: *\\d+", "Content-Length: " + body.getBytes(StandardCharsets.ISO_8859_1).length);
        return head + "\r\n\r\n" + body;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1]);
        System.out.println("tunnel server on 127.0.0.1:" + args[0] + " for " + args[1]);
        Thread.sleep(Long.MAX_VALUE);
    }
}
