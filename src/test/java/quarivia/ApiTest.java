package quarivia;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The local API server of the program: started by the program when its ports are set, commands over HTTP GET,
 * WebSocket, TCP and UDP, notifications pushed to the connected clients, API_Exit. The program runs from its
 * own main (as the jar starts it; the jar is built after the tests), a sipp UAS takes the calls.
 */
public class ApiTest extends PhoneTestBase {
    final HttpClient http = HttpClient.newHttpClient();

    /** Starts the program with its API server on the TCP port (and UDP port + 1) and waits until it listens. */
    Process startProgram(int apiPort, int sipPort) throws Exception {
        return startProgram(tmp, apiPort, "signalingport=" + sipPort, "wpapiudplistenport=" + (apiPort + 1));
    }

    static String await(LinkedBlockingQueue<String> q, String part, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        List<String> seen = new ArrayList<String>();
        while (System.currentTimeMillis() < end) {
            String s = q.poll(100, TimeUnit.MILLISECONDS);
            if (s == null) continue;
            seen.add(s);
            if (s.contains(part)) return s;
        }
        fail("no " + part + " in " + seen);
        return null;
    }

    @Test(timeout = 40000)
    public void httpRunsCallAndHangupAndWebSocketClientGetsTheStatusLines() throws Exception {
        Process uas = startSipp("sipp.out", "uas_hold.xml", 5091, "-mp", "5096");
        startProgram(18432, 5182);
        assertEquals("1.0", get(18432, "function=API_GetVersion"));

        LinkedBlockingQueue<String> got = new LinkedBlockingQueue<String>();
        // a connection of its own, as a browser opens it (the server tells a WebSocket by the first request of a connection)
        WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:18432/"), new WebSocket.Listener() {
            final StringBuilder sb = new StringBuilder();
            public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
                sb.append(data);
                if (last) { got.add(sb.toString()); sb.setLength(0); }
                w.request(1);
                return null;
            }
        }).get(5, TimeUnit.SECONDS);
        try {
            ws.sendText("API_GetVersion\r\n", true);
            assertEquals("1.0", await(got, "1.0", 3000));
            // the peer as a browser sends it: URL-encoded
            String ok = get(18432, "function=API_Call&line=-1&peer=sip%3At5%40127.0.0.1%3A5091");
            assertTrue(ok, ok.startsWith("OK: API_Call succeed (-1,sip"));
            await(got, "WPNOTIFICATION,STATUS,1,Ringing,t5,", 5000);
            await(got, "WPNOTIFICATION,STATUS,1,Speaking,t5,", 5000);
            assertEquals("OK: API_Hangup succeed (-1)", get(18432, "function=API_Hangup&line=-1"));
            await(got, "WPNOTIFICATION,STATUS,1,Call Finished,t5,", 5000);
            assertTrue(await(got, "WPNOTIFICATION,CDR,1,", 3000).contains(",1,Hangup,"));
            assertEquals("ERROR: API_Hangup failed (-1)", get(18432, "function=API_Hangup&line=-1"));
        } finally {
            ws.abort();
        }
        assertEquals(0, finish(uas, 5000));
    }

    @Test(timeout = 30000)
    public void tcpUdpAndHttpCommandsAnswerAndApiExitClosesTheListeners() throws Exception {
        Process program = startProgram(18434, 5183);
        try (Socket s = new Socket("127.0.0.1", 18434)) {
            s.setSoTimeout(3000);
            OutputStream out = s.getOutputStream();
            InputStream in = s.getInputStream();
            out.write("API_GetVersion\r\n".getBytes("UTF-8"));
            read(in, "1.0\r\n");
            out.write("function=API_NoSuchFunction&line=1\r\n".getBytes("UTF-8"));
            read(in, "ERROR: no such function API_NoSuchFunction");
            // a notification made while the client is connected reaches it
            out.write("API_RequestStatus\r\n".getBytes("UTF-8"));
            read(in, "WPNOTIFICATION,STATUS,-1,");
        }
        try (DatagramSocket u = new DatagramSocket()) {
            u.setSoTimeout(3000);
            byte[] cmd = "API_GetVersion\r\n".getBytes("UTF-8");
            u.send(new DatagramPacket(cmd, cmd.length, InetAddress.getByName("127.0.0.1"), 18435));
            // the sender became the peer: it also gets what goes to all clients, so skip other datagrams
            String answer = "";
            while (!answer.equals("1.0\r\n")) {
                DatagramPacket p = new DatagramPacket(new byte[2000], 2000);
                u.receive(p);
                answer = new String(p.getData(), 0, p.getLength(), "UTF-8");
            }
        }
        // URL-encoded UTF-8 in, UTF-8 out with its length in bytes
        assertTrue(get(18434, "function=API_SetParameter&param=displayname&value=Ren%C3%A9").startsWith("OK: API_SetParameter succeed"));
        assertEquals("Ren\u00e9", get(18434, "function=API_GetParameter&param=displayname"));
        // a parameter given empty stays empty: the ones after it do not stand in for it
        assertTrue(get(18434, "function=API_SetParameter&param=displayname&value=&line=1").startsWith("OK: API_SetParameter succeed"));
        assertEquals("", get(18434, "function=API_GetParameter&param=displayname"));
        // an account given by its uri alone
        assertTrue(get(18434, "function=API_SetAccount&password=ivypw&uri=sip%3Aivy%40127.0.0.1%3A5999").startsWith("OK: API_SetAccount succeed"));
        assertEquals("ivy@127.0.0.1:5999", get(18434, "function=API_ListAccounts"));
        try {
            get(18434, "function=API_Exit");
        } catch (java.io.IOException e) {
            // the program may close before it answers
        }
        assertTrue("program did not exit", program.waitFor(10, TimeUnit.SECONDS));
        try (Socket s = new Socket("127.0.0.1", 18434)) {
            fail("still listening");
        } catch (java.io.IOException expected) { }
    }

    /** Reads until the text holds the part (the socket's timeout ends the wait). */
    static String read(InputStream in, String part) throws Exception {
        StringBuilder sb = new StringBuilder();
        byte[] b = new byte[4000];
        while (sb.indexOf(part) < 0) {
            int n = in.read(b);
            assertTrue("no " + part + " in " + sb, n > 0);
            sb.append(new String(b, 0, n, "UTF-8"));
        }
        return sb.toString();
    }
}
