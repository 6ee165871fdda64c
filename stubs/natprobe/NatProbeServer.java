package natprobe;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the maker's NAT probe servers, on 127.0.0.1: each UDP port it listens on answers every probe
 * with "ok is <address>:<port>;", the address and port it saw the probe come from. A probe on this machine
 * comes from the loopback address, which the phone does not take as a public address; so the stand-in can be
 * given the address a NAT in front of the phone would show (its public side), which it then reports in place
 * of the address it saw (the port stays the one it saw).
 * Run: java -cp target/quarivia.jar natprobe.NatProbeServer port [port2] [--as public-address]
 */
public class NatProbeServer {
    public static DatagramSocket[] start(String reportAs, int... ports) throws Exception {
        DatagramSocket[] sockets = new DatagramSocket[ports.length];
        for (int i = 0; i < ports.length; i++) {
            DatagramSocket s = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), ports[i]));
            sockets[i] = s;
            Thread t = new Thread(() -> {
                byte[] buf = new byte[1600];
                while (!s.isClosed()) {
                    try {
                        DatagramPacket in = new DatagramPacket(buf, buf.length);
                        s.receive(in);
                        String ip = reportAs != null ? reportAs : in.getAddress().getHostAddress();
                        byte[] b = ("ok is " + ip + ":" + in.getPort() + ";").getBytes(StandardCharsets.US_ASCII);
                        s.send(new DatagramPacket(b, b.length, in.getSocketAddress()));
                    } catch (Exception e) { }
                }
            }, "natprobe-" + ports[i]);
            t.setDaemon(true);
            t.start();
        }
        return sockets;
    }

    public static void main(String[] args) throws Exception {
        String as = null;
        int[] ports = new int[args.length];
        int n = 0;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--as") && i + 1 < args.length) as = args[++i];
            else ports[n++] = Integer.parseInt(args[i]);
        }
        start(as, java.util.Arrays.copyOf(ports, n));
        Thread.currentThread().join();
    }
}
