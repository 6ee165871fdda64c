/*
 * Checks the phone's network helpers against local servers: an in-process HTTP server backed by
 * the files map, NAT probe servers, plain UDP SIP peers, sipp, and a mail server that writes its
 * log to a file. The peer method answers REGISTER and INVITE with 200 OK and records every packet;
 * count then collapses retransmissions by Call-ID and CSeq. Many checks poll the phone's log with
 * awaitLog. The @After method closes every socket and resets the static STUN and provisioning
 * flags, because other phones in the same JVM would inherit them.
 */
package quarivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The network helpers of the phone: HTTP requests, files kept in the working folder and on an HTTP server,
 * the public address from the probe servers, auto-provisioning and e-mail.
 */
public class NetworkTest extends PhoneTestBase {
    HttpServer http;
    /** The HTTP server's files: a POST stores its body under the path, a GET answers it (404 when none). */
    final Map<String, String> files = new ConcurrentHashMap<String, String>();

    void startHttp(int port) throws Exception {
        // Backlog 0 lets the system choose its default queue length.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            // The POST body is stored before the reply is chosen, so a later GET of the same path
            // returns it.
            if (x.getRequestMethod().equals("POST")) files.put(path, new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String body = x.getRequestMethod().equals("POST") ? "stored " + path : files.get(path);
            byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends no body with the 404.
            x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        http.start();
    }

    @After
    public void stopServers() {
        if (http != null) http.stop(0);
        // Starts as an empty array, so this loop does nothing when a test never started probe
        // servers.
        for (java.net.DatagramSocket d : probes) d.close();
        for (DatagramSocket d : peers) d.close();
        // process-wide: later phones of this JVM run without the public address check
        PhoneCore.useStun = 0;
        // Both flags are process-wide, like the codec statics in other tests.
        PhoneCore.autoProvisioning = 0;
    }

    java.net.DatagramSocket[] probes = new java.net.DatagramSocket[0];

    /**
     * Fails with an assertion once ms pass without the text, and returns the whole log so callers
     * can inspect more of it.
     */
    String awaitLog(String part, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!log().contains(part)) {
            assertTrue("no " + part + " in the log", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
        return log();
    }

    @Test(timeout = 30000)
    public void httpRequestsReachTheServerAndFilesRoundTrip() throws Exception {
        startHttp(18750);
        files.put("/hello.txt", "hello from http");
        // http_addr is the base that saveFileRemote and loadFileRemoteSync resolve names against.
        startStack(5700, "http_addr", "http://127.0.0.1:18750/files/");
        // GET and POST answer the server's text; a URL that does not answer gives the failure
        assertEquals("hello from http", sc.httpGet("http://127.0.0.1:18750/hello.txt"));
        assertTrue(sc.httpPost("http://127.0.0.1:18750/posted", "a=1"));
        assertEquals("a=1", files.get("/posted"));
        // Nothing listens on 18751, so GET returns an empty string and POST returns false.
        assertEquals("", sc.httpGet("http://127.0.0.1:18751/none"));
        assertFalse(sc.httpPost("http://127.0.0.1:18751/none", "a=1"));
        // the asynchronous request answers with its notification
        assertTrue(sc.httpRequestAsync("http://127.0.0.1:18750/hello.txt", ""));
        assertTrue(await("ANSWER,RESULT:hello from http, REQUEST:http://127.0.0.1:18750/hello.txt,EOFANSWER", 5000, true).length() > 0);

        // a file saved in the working folder loads back; a remote one goes through the HTTP address of the settings
        String name = "networktest-" + System.nanoTime() + ".txt";
        try {
            assertTrue(sc.saveFile(name, "line one\nline two"));
            assertEquals("line one\nline two", sc.loadFile(name));
        } finally {
            new java.io.File(name).delete();
        }
        // Stored under http_addr's path, so the server holds it at /files/remote.txt.
        assertTrue(sc.saveFileRemote("remote.txt", "kept remotely"));
        assertEquals("kept remotely", files.get("/files/remote.txt"));
        assertEquals("kept remotely", sc.loadFileRemoteSync("remote.txt"));
    }

    @Test(timeout = 30000)
    public void publicAddressComesFromTheProbeServers() throws Exception {
        // the probe servers see the phone as a NAT's public side would show it
        probes = natprobe.NatProbeServer.start("203.0.113.7", 18752, 18753);
        startStack(5702, "usestun", "1", "stunserver", "127.0.0.1:18752", "stunserver2", "127.0.0.1:18753");
        assertTrue(awaitLog("EVENT,public address recorded: 203.0.113.7", 10000).contains("as extern: 203.0.113.7:"));
    }

    @Test(timeout = 30000)
    public void serverNameIsLookedUpAgainAndLocalAddressComesFromTheProbeAddress() throws Exception {
        startStack(5703, "serveraddress", "localhost", "localipprobe", "127.0.0.1:18754");
        assertTrue(awaitLog("async task MATASK_LOCALIPFROMGOO finished", 5000).matches("(?s).*MATASK_LOCALIPFROMGOO finished in \\d+ msec with 0 127\\.0\\.0\\.1 .*"));
        // a connection check looks the server's name up again, SRV then A record, through the lookup tasks
        sc.checkConnection();
        String log = awaitLog("async task MATASK_DNSLOOKUP_G finished", 10000);
        assertTrue(log, log.contains("EVENT,async task dns a finished for localhost: 127.0.0.1"));
        assertTrue(log.contains("EVENT,async task dns srv finished for localhost: -"));
    }

    @Test(timeout = 30000)
    public void programTakesServerAndAccountFromTheProvisioningUrlAndRegisters() throws Exception {
        startHttp(18756);
        // The provisioning file holds CRLF-separated key=value settings, served at the URL passed
        // below.
        files.put("/prov.txt", "serveraddress=127.0.0.1\r\nusername=frank\r\npassword=frankpw\r\n");
        start(tmp, "program.out", mainCommand("java", "loglevel=5", "signalingport=5705", "autoprovisioning=3",
            "ftp_autoprovisioning=http://127.0.0.1:18756/prov.txt"));
        awaitLog("EVENT, upperserver after autoprovisioning a is: 127.0.0.1", 10000);
        String log = awaitLog("SIP/2.0 200 OK", 10000);
        assertTrue(log, log.contains("REGISTER sip:127.0.0.1 SIP/2.0") && log.contains("From: <sip:frank@127.0.0.1>"));
    }

    @Test(timeout = 30000)
    public void fatalErrorIsReportedByMail() throws Exception {
        // the mail server of .ci/hosts prints the mails it takes in its log
        java.io.File smtpLog = new java.io.File("/tmp/quarivia-smtp.log");
        // The mail log may already hold earlier mails, so only bytes after this mark are searched.
        long mark = smtpLog.length();
        // The nanoTime suffix makes this run's mail distinguishable from earlier ones.
        String body = "FATALCATCH: networktest " + System.nanoTime();
        startStack(5706, "smtpserver", "127.0.0.1:2025", "email", "frank@127.0.0.1");
        PhoneCore.logFatal(body);
        long end = System.currentTimeMillis() + 10000;
        String got = "";
        while (!got.contains(body)) {
            assertTrue("no mail in " + got, System.currentTimeMillis() < end);
            Thread.sleep(100);
            got = new String(java.nio.file.Files.readAllBytes(smtpLog.toPath()), StandardCharsets.UTF_8).substring((int) mark);
        }
        assertTrue(got, got.contains("Subject:fatal error report") && got.contains("To:frank@127.0.0.1"));
    }

    final List<DatagramSocket> peers = new ArrayList<DatagramSocket>();

    /** A SIP peer of the test on 127.0.0.1:port: REGISTER and INVITE answered with 200 OK (the INVITE's with an inactive SDP of port+1); every packet it takes in got. */
    DatagramSocket peer(int port, List<String> got) throws Exception {
        DatagramSocket d = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
        peers.add(d);
        new Thread(() -> {
            byte[] b = new byte[65536];
            // Any error, including the throw on close, is swallowed, and the loop continues while
            // the socket is open.
            while (!d.isClosed()) try {
                DatagramPacket p = new DatagramPacket(b, b.length);
                d.receive(p);
                String m = new String(b, 0, p.getLength(), StandardCharsets.UTF_8);
                got.add(m);
                boolean inv = m.startsWith("INVITE ");
                if (!inv && !m.startsWith("REGISTER ")) continue;
                // The answer's SDP names port + 1 and is inactive, so the phone should send no
                // audio to it.
                String sdp = inv ? "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio " + (port + 1) + " RTP/AVP 0\r\na=inactive\r\n" : "";
                StringBuilder r = new StringBuilder("SIP/2.0 200 OK\r\n");
                // Via, From, To, Call-ID, CSeq and Contact are echoed back; To gets a tag and
                // Contact an expiry of 60 s.
                for (String h : m.split("\r\n")) if (h.matches("(Via|From|To|Call-ID|CSeq|Contact): .*")) r.append(h).append(h.startsWith("To:") ? ";tag=peer" : h.startsWith("Contact:") ? ";expires=60" : "").append("\r\n");
                // The message is ASCII, so character counts match byte counts in Content-Length
                // and in the packet length.
                r.append(inv ? "Content-Type: application/sdp\r\n" : "").append("Content-Length: ").append(sdp.length()).append("\r\n\r\n").append(sdp);
                d.send(new DatagramPacket(r.toString().getBytes(StandardCharsets.UTF_8), r.length(), p.getSocketAddress()));
            } catch (Exception e) { }
        }).start();
        return d;
    }

    /** The requests in got that start so, each once (retransmissions have its Call-ID and CSeq). */
    static int count(List<String> got, String start) {
        // Each message is reduced to its Call-ID and CSeq, so retransmissions count once; the
        // stream runs under the list's lock, as synchronizedList requires for iteration.
        synchronized (got) { return (int) got.stream().filter(m -> m.startsWith(start)).map(m -> m.replaceAll("(?s).*(Call-ID: [^\r]*).*(CSeq: [^\r]*).*", "$1$2")).distinct().count(); }
    }

    @Test(timeout = 30000)
    public void registeredPhoneSendsSipKeepAlivesAndReconnectsWhenUnanswered() throws Exception {
        List<String> got = Collections.synchronizedList(new ArrayList<String>());
        peer(6190, got);
        // OPTIONS keep-alives every 2 s, with reconnection after two that go unanswered.
        startStack(6170, "natkeepalive", "true", "keepaliveival", "2000", "keepalivetype", "1", "reconnectonnokeepalive", "2");
        assertTrue(sc.register("erin", "erinpw", "127.0.0.1:6190", "", "", false));
        await("REGISTER,0,1,Registered", 5000);
        // the registrar answers no OPTIONS: one every 2 s, and after the second unanswered one the phone connects and registers again
        long start = System.currentTimeMillis();
        while (count(got, "REGISTER ") < 2 && System.currentTimeMillis() - start < 9000) Thread.sleep(20);
        long took = System.currentTimeMillis() - start;
        assertTrue("registered again after " + took + " ms", count(got, "REGISTER ") == 2 && took > 5000 && took < 7500);
        assertEquals(2, count(got, "OPTIONS "));
        await("REGISTER,0,1,Registered", 5000);
        // 2.5 s after the new registration one more OPTIONS is due, making 3.
        Thread.sleep(2500);
        assertEquals(3, count(got, "OPTIONS "));
    }

    @Test(timeout = 60000)
    public void natKeepAliveAloneSendsOneEveryThirtySecondsAndNoneWithSipKeepAliveOff() throws Exception {
        List<String> got = Collections.synchronizedList(new ArrayList<String>()), quiet = Collections.synchronizedList(new ArrayList<String>());
        peer(6195, got);
        peer(6196, quiet);
        startProgram(folder("quiet"), 18170, "username=erin", "password=erinpw", "serveraddress=127.0.0.1:6196", "natkeepalive=true", "sipkeepalive=false", "signalingport=6177");
        startStack(6176, "natkeepalive", "true");
        assertTrue(sc.register("erin", "erinpw", "127.0.0.1:6195", "", "", false));
        await("REGISTER,0,1,Registered", 5000);
        long start = System.currentTimeMillis();
        while (!got.contains("\r\n\r\n") && System.currentTimeMillis() - start < 35000) Thread.sleep(50);
        long took = System.currentTimeMillis() - start;
        // A window of 28–33 s around the 30 s interval.
        assertTrue("keep-alive after " + took + " ms", took > 28000 && took < 33000);
        // The program with SIP keep-alive off registers once and sends no CRLF packet within the
        // same period.
        assertTrue(quiet.toString(), count(quiet, "REGISTER ") == 1 && !quiet.contains("\r\n\r\n"));
    }

    @Test(timeout = 40000)
    public void portMappingOfACallThatOnlyReceivesIsRenewedAndKeptAlive() throws Exception {
        List<String> got = Collections.synchronizedList(new ArrayList<String>());
        peer(6192, got);
        // Keep-alives every 2 s, with the renewal multiplier at 2.
        startStack(6172, "rtpkeepaliveival", "2000", "rtpkeepalivemultiplier", "2");
        assertTrue(sc.callNumber(1, "sip:pm@127.0.0.1:6192"));
        while (count(got, "INVITE ") < 1) Thread.sleep(20);
        // The phone's RTP port is taken from its INVITE's SDP.
        int port = Integer.parseInt(got.get(0).replaceAll("(?s).*m=audio (\\d+) .*", "$1"));
        // the peer answered inactive but sends audio for 6 s: the phone sends nothing but its keep-alives, every 2 s while audio comes
        DatagramSocket rtp = new DatagramSocket(6193, InetAddress.getByName("127.0.0.1"));
        peers.add(rtp);
        // The 20 ms timeout paces the loop, sending about one audio packet per pass during the
        // first 6 s.
        rtp.setSoTimeout(20);
        byte[] audio = new byte[172];
        // 0x80 sets RTP version 2; the rest of the header and the payload are zeros.
        audio[0] = (byte) 0x80;
        int during = 0, after = 0;
        for (long start = System.currentTimeMillis(), t = 0; t < 15000; t = System.currentTimeMillis() - start) {
            if (t < 6000) rtp.send(new DatagramPacket(audio, audio.length, InetAddress.getByName("127.0.0.1"), port));
            try {
                rtp.receive(new DatagramPacket(new byte[2048], 2048));
                // Packets are counted while audio flows and again after 12.5 s; the 6–12.5 s
                // interval is ignored.
                if (t < 6000) during++;
                else if (t > 12500) after++;
            } catch (java.net.SocketTimeoutException e) { }
        }
        // Over 6 s at one keep-alive per 2 s, between 2 and 4 are accepted.
        assertTrue("keep-alives while audio came: " + during, during >= 2 && during <= 4);
        assertEquals("keep-alives 5 s after the audio stopped", 0, after);
        // More than 3 parts means at least 3 renewals for this client and line.
        assertTrue(log().split("EVENT,port mapping renewed client: 127.0.0.1:6193 line 1 ", -1).length > 3);
    }

    @Test(timeout = 30000)
    public void inviteToAPublicHostNamesThePublicAddressInContactAndSdp() throws Exception {
        probes = natprobe.NatProbeServer.start("203.0.113.7", 19450, 19451);
        peer(6194, Collections.synchronizedList(new ArrayList<String>()));
        startStack(6174, "usestun", "1", "stunserver", "127.0.0.1:19450", "stunserver2", "127.0.0.1:19451");
        awaitLog("EVENT,public address recorded: 203.0.113.7", 10000);
        assertTrue(sc.register("erin", "erinpw", "127.0.0.1:6194", "", "", false));
        await("REGISTER,0,1,Registered", 5000);
        // the INVITE is read from the log: no packet goes to the documentation address
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(java.security.Permission p) { }
            @Override public void checkConnect(String host, int port) { if (host.startsWith("198.51.100.")) throw new SecurityException(host); }
        });
        try {
            assertTrue(sc.callNumber(1, "sip:pub@198.51.100.7"));
            String inv = awaitLog("INVITE sip:pub@198.51.100.7 SIP/2.0", 5000);
            inv = inv.substring(inv.indexOf("INVITE sip:pub@198.51.100.7 SIP/2.0"));
            // Cut at a=sendrecv, so the checks cover only this INVITE's headers and the start of
            // its SDP.
            inv = inv.substring(0, inv.indexOf("a=sendrecv"));
            assertTrue(inv, inv.contains("Contact: <sip:erin@203.0.113.7:6174>") && inv.contains("c=IN IP4 203.0.113.7") && inv.matches("(?s).*o=\\S+ \\d+ \\d+ IN IP4 203\\.0\\.113\\.7.*"));
        } finally {
            // The stack is stopped while the security manager is still installed, before the
            // process-wide setting is reset.
            sc.stopWithTimeout(true, 3000);
            sc = null;
            System.setSecurityManager(null);
        }
    }

    @Test(timeout = 30000)
    public void callMediaGetsItsPortMapping() throws Exception {
        // sipp answers on 5710 with media on 5712, and the mapping check below names that port.
        startSipp("sipp.out", "uas_hold.xml", 5710, "-mp", "5712");
        startStack(5711);
        assertTrue(sc.register("frank", "frankpw", "127.0.0.1", "", "", false));
        assertTrue(sc.callNumber(1, "sip:pm@127.0.0.1:5710"));
        await("STATUS,1,Speaking,", 10000);
        assertTrue(awaitLog("EVENT,port mapping client: 127.0.0.1:5712 line 1 ", 5000).length() > 0);
    }
}
