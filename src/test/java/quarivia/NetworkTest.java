package quarivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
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
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            if (x.getRequestMethod().equals("POST")) files.put(path, new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String body = x.getRequestMethod().equals("POST") ? "stored " + path : files.get(path);
            byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        http.start();
    }

    @After
    public void stopServers() {
        if (http != null) http.stop(0);
        for (java.net.DatagramSocket d : probes) d.close();
        // process-wide: later phones of this JVM run without the public address check
        PhoneCore.useStun = 0;
        PhoneCore.autoProvisioning = 0;
    }

    java.net.DatagramSocket[] probes = new java.net.DatagramSocket[0];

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
        startStack(5700, "http_addr", "http://127.0.0.1:18750/files/");
        // GET and POST answer the server's text; a URL that does not answer gives the failure
        assertEquals("hello from http", sc.httpGet("http://127.0.0.1:18750/hello.txt"));
        assertTrue(sc.httpPost("http://127.0.0.1:18750/posted", "a=1"));
        assertEquals("a=1", files.get("/posted"));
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
        long mark = smtpLog.length();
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

    @Test(timeout = 30000)
    public void callMediaGetsItsPortMapping() throws Exception {
        startSipp("sipp.out", "uas_hold.xml", 5710, "-mp", "5712");
        startStack(5711);
        assertTrue(sc.register("frank", "frankpw", "127.0.0.1", "", "", false));
        assertTrue(sc.callNumber(1, "sip:pm@127.0.0.1:5710"));
        await("STATUS,1,Speaking,", 10000);
        assertTrue(awaitLog("EVENT,port mapping client: 127.0.0.1:5712 line 1 ", 5000).length() > 0);
    }
}
