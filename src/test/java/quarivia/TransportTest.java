package quarivia;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

/**
 * SIP over TCP, TLS and WebSocket (WSS) through kamailio (TCP 5060, TLS 5061, WSS 5067), the local TLS
 * listener, the tunnel stand-in, and the rules they rest on. alice is driven through StackController,
 * bob runs from the program's main and answers by himself.
 */
public class TransportTest extends PhoneTestBase {
    static final String HOST = "127.0.0.1";
    static final int TCP = 5060, TLS = 5061, WSS = 5067, PROXY = 19103;

    /** bob from the program's main with the settings, answering calls himself. */
    void startBob(String... settings) throws Exception {
        File dir = new File(tmp, "bob");
        assertTrue(dir.mkdir());
        String[] args = new String[settings.length + 3];
        args[0] = "username=bob";
        args[1] = "password=bobpw";
        args[2] = "autoanswer_forward=1";
        System.arraycopy(settings, 0, args, 3, settings.length);
        Process p = start(dir, "out.txt", mainCommand("java", args));
        if (!String.join(" ", settings).contains("serveraddress=")) return;
        // registered before he is called (kamailio may still hold bindings of earlier runs that never answer)
        File log = new File(dir, "quarivia_log.txt");
        long end = System.currentTimeMillis() + 20000;
        while (!log.isFile() || !new String(java.nio.file.Files.readAllBytes(log.toPath()), "UTF-8").contains("EVENT,registered for")) {
            assertTrue("bob did not register", System.currentTimeMillis() < end && p.isAlive());
            Thread.sleep(200);
        }
    }

    /** alice through StackController on the SIP port with the settings, registered at the server. */
    void startAlice(int port, String server, String... settings) throws Exception {
        startStack(port, settings);
        assertTrue(sc.register("alice", "alicepw", server, "", "", false));
        await("REGISTER,0,1,", 8000);
    }

    /** alice calls the number until it answers (bob registers meanwhile), talks 2 s with sound both ways and hangs up; returns the CDR. */
    String callAndHangUp(String number) throws Exception {
        for (int i = 0; i < 30 && !sc.hasCallInSpeaking(); i++) {
            Thread.sleep(500);
            assertTrue(sc.callNumber(1, number));
            awaitAny(new String[] { "STATUS,1,Speaking,", "CDR,1," }, 8000);
        }
        assertTrue("no answer from " + number, sc.hasCallInSpeaking());
        Thread.sleep(2000);
        assertTrue(sc.hangupLine(1));
        String[] st = await("STATUS,1,Hangup,", 5000).split(",");
        assertTrue("rtp sent " + st[16] + ", received " + st[17], Integer.parseInt(st[16]) > 50 && Integer.parseInt(st[17]) > 50);
        return await("CDR,1,", 5000);
    }

    /** bob and alice register over the transport, alice calls bob, the call carries sound both ways and hangs up. */
    void callOver(String transport, int port, int alicePort, int bobPort) throws Exception {
        startBob("serveraddress=" + HOST + ":" + port, "transport=" + transport, "signalingport=" + bobPort, "loglevel=5");
        startAlice(alicePort, HOST + ":" + port, "transport", transport);
        String cdr = callAndHangUp("bob");
        // bob's binding is his connection's port, not his UDP port
        assertTrue(cdr, cdr.startsWith("CDR,1,bob,alice,bob,127.0.0.1:") && !cdr.contains(":" + bobPort + ",") && cdr.contains(",Hangup,"));
    }

    @Test(timeout = 60000)
    public void tcpCall() throws Exception {
        callOver("tcp", TCP, 6002, 6003);
    }

    @Test(timeout = 60000)
    public void tlsCall() throws Exception {
        callOver("tls", TLS, 6004, 6005);
    }

    @Test(timeout = 60000)
    public void wssCall() throws Exception {
        callOver("wss", WSS, 6006, 6007);
    }

    /** Waits until something listens on the TCP port. */
    static void awaitListening(int port) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            try (java.net.Socket s = new java.net.Socket(HOST, port)) { return; } catch (java.io.IOException e) { }
            assertTrue("nothing listens on " + port, System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
    }

    @Test(timeout = 60000)
    public void aCallToTheTlsListenerIsAnsweredOnIt() throws Exception {
        // bob (not registered) listens for TLS with the server keystore of his settings; alice only speaks TLS
        File ks = new File(tmp, "server.jks");
        certstub.CertServer.makeKeyStore(ks, "serverpw");
        startBob("signalingport=6009", "listenontls=1", "tlsservercertfile=" + ks.getAbsolutePath(), "tlsservercertpass=serverpw", "loglevel=5");
        awaitListening(6009);
        startStack(6008, "transport", "tls");
        String cdr = callAndHangUp("sip:bob@127.0.0.1:6009");
        assertTrue(cdr, cdr.contains(",Hangup,"));
    }

    /** heidi (from the jar, API on 18161) calls grace's TCP listener, talks and hangs up: sound both ways and a CDR. */
    void heidiCallsGraceOverTcp() throws Exception {
        get(18161, "function=API_Call&line=1&number=sip:grace@127.0.0.1:6150");
        String polled = "";
        for (int i = 0; i < 50 && !polled.contains("STATUS,1,Speaking,"); i++) { Thread.sleep(200); polled += get(18161, "function=API_Poll"); }
        Thread.sleep(2000);
        get(18161, "function=API_Hangup&line=1");
        for (int i = 0; i < 25 && !polled.contains("CDR,"); i++) { Thread.sleep(200); polled += get(18161, "function=API_Poll"); }
        assertTrue(polled, polled.matches("(?s).*STATUS,1,Call Finished,(?:[^,]*,){13}[1-9]\\d+,[1-9]\\d+,.*CDR,1,grace,heidi,[^\n]*,Hangup,.*"));
    }

    @Test(timeout = 90000)
    public void aDialogTakenOnTheTlsListenerAboveTheTcpOneNamesItsPortAndTransportInItsContact() throws Exception {
        // grace listens for TCP on 6150 and TLS on 6151; frank's ACK and BYE go to her Contact
        File ks = new File(tmp, "server.jks");
        certstub.CertServer.makeKeyStore(ks, "serverpw");
        File dir = folder("grace");
        startProgram(dir, 18160, "username=grace", "autoanswer_forward=1", "signalingport=6150", "listenontcp=1", "listenontls=1",
            "tlsservercertfile=" + ks.getAbsolutePath(), "tlsservercertpass=serverpw");
        awaitListening(6151);
        // heidi's TCP connection from this host stays open: grace answers frank on his TLS one all the same, and heidi again on hers
        startProgram(folder("heidi"), 18161, "username=heidi", "transport=tcp", "signalingport=6155");
        heidiCallsGraceOverTcp();
        startStack(6152, "transport", "tls", "username", "frank");
        assertTrue(callAndHangUp("sip:grace@127.0.0.1:6151").contains(",Hangup,"));
        heidiCallsGraceOverTcp();
        String graceNotes = get(18160, "function=API_Poll");
        assertEquals(graceNotes, 3, graceNotes.lines().filter(l -> l.startsWith("CDR,1,") && l.contains(",Remote hangup,")).count());
        assertTrue(log().contains("Contact: <sip:grace@127.0.0.1:6151;transport=tls>"));
        java.nio.file.Path graceLog = new File(dir, "quarivia_log.txt").toPath();
        for (int i = 0; i < 25 && !java.nio.file.Files.readString(graceLog).contains("BYE sip:grace@127.0.0.1:6151;transport=tls SIP/2.0"); i++) Thread.sleep(200);
        assertTrue("grace got no BYE", java.nio.file.Files.readString(graceLog).contains("BYE sip:grace@127.0.0.1:6151;transport=tls SIP/2.0"));
    }

    @Test(timeout = 60000)
    public void aTlsCallIsTakenWithTheShippedKeystore() throws Exception {
        // grace listens for TLS with no keystore of her own: the jar's quarivia/wpcert.properties serves
        start(folder("grace"), "out.txt", mainCommand("java", "username=grace", "autoanswer_forward=1", "signalingport=6153", "listenontls=1", "loglevel=5"));
        awaitListening(6153);
        startStack(6154, "transport", "tls", "username", "frank");
        assertTrue(callAndHangUp("sip:grace@127.0.0.1:6153").contains(",Hangup,"));
    }

    /** A client context that takes any certificate, to see the one a listener presents. */
    static javax.net.ssl.SSLContext trustAll() throws Exception {
        javax.net.ssl.SSLContext trustAll = javax.net.ssl.SSLContext.getInstance("TLS");
        trustAll.init(null, new javax.net.ssl.TrustManager[] { new javax.net.ssl.X509TrustManager() {
            public java.security.cert.X509Certificate[] getAcceptedIssuers() { return new java.security.cert.X509Certificate[0]; }
            public void checkClientTrusted(java.security.cert.X509Certificate[] c, String a) { }
            public void checkServerTrusted(java.security.cert.X509Certificate[] c, String a) { }
        } }, null);
        return trustAll;
    }

    /** The certificate that the TLS listener on 127.0.0.1:port presents, once it listens. */
    static java.security.cert.Certificate servedCertificate(int port) throws Exception {
        for (int i = 0; ; i++) {
            try (javax.net.ssl.SSLSocket s = (javax.net.ssl.SSLSocket) trustAll().getSocketFactory().createSocket("127.0.0.1", port)) {
                s.startHandshake();
                return s.getSession().getPeerCertificates()[0];
            } catch (java.io.IOException e) {
                if (i > 75) throw e;
                Thread.sleep(200);
            }
        }
    }

    /** The certificate of the keystore that the certificate server's stand-in made into the file ks. */
    static java.security.cert.Certificate certificateOf(File ks) throws Exception {
        java.security.KeyStore k = java.security.KeyStore.getInstance("JKS");
        try (java.io.InputStream in = new java.io.FileInputStream(ks)) { k.load(in, "KEYSTORE_PASSWORD".toCharArray()); }
        return k.getCertificate("quarivia");
    }

    @Test(timeout = 60000)
    public void apiServerAnswersOverHttpsAndWssWithTheKeystoreOfTheCertificateServer() throws Exception {
        File ks = new File(tmp, "wpcert-server.jks");
        com.sun.net.httpserver.HttpsServer certs = certstub.CertServer.start(19101, ks);
        try {
            // the phone trusts the stand-in: the stand-in's keystore file is its trust store
            java.util.List<String> cmd = new java.util.ArrayList<String>(java.util.Arrays.asList(mainCommand("java", "loglevel=5", "signalingport=6010", "wpapilistenporttls=19051", "certserver=127.0.0.1:19101/")));
            cmd.addAll(1, java.util.Arrays.asList("-Djavax.net.ssl.trustStore=" + ks, "-Djavax.net.ssl.trustStorePassword=KEYSTORE_PASSWORD"));
            start(tmp, "program.out", cmd.toArray(new String[0]));
            assertEquals(certificateOf(ks), servedCertificate(19051));
            javax.net.ssl.SSLContext trustAll = trustAll();
            java.net.http.HttpClient http = java.net.http.HttpClient.newBuilder().sslContext(trustAll).build();
            String version = null;
            for (int i = 0; i < 75 && version == null; i++) {
                try {
                    version = http.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create("https://127.0.0.1:19051/?function=API_GetVersion")).build(),
                        java.net.http.HttpResponse.BodyHandlers.ofString()).body();
                } catch (java.io.IOException e) { Thread.sleep(200); }
            }
            assertEquals("1.0", version);
            java.util.concurrent.LinkedBlockingQueue<String> got = new java.util.concurrent.LinkedBlockingQueue<String>();
            // a connection of its own (the server tells a WebSocket by the first request of a connection)
            java.net.http.WebSocket ws = java.net.http.HttpClient.newBuilder().sslContext(trustAll).build().newWebSocketBuilder().buildAsync(java.net.URI.create("wss://127.0.0.1:19051/"), new java.net.http.WebSocket.Listener() {
                public java.util.concurrent.CompletionStage<?> onText(java.net.http.WebSocket w, CharSequence data, boolean last) {
                    got.add(data.toString());
                    w.request(1);
                    return null;
                }
            }).get(5, java.util.concurrent.TimeUnit.SECONDS);
            ws.sendText("API_GetVersion\r\n", true);
            // the notifications of the starting program come to the socket too
            String answer = got.poll(5, java.util.concurrent.TimeUnit.SECONDS);
            while (answer != null && answer.startsWith("WPNOTIFICATION,")) answer = got.poll(5, java.util.concurrent.TimeUnit.SECONDS);
            assertEquals("1.0", answer);
            ws.abort();
        } finally {
            certs.stop(0);
        }
    }

    @Test(timeout = 60000)
    public void theKeystoreIsTakenOnlyOverHttpsFromATrustedServer() throws Exception {
        File ks = new File(tmp, "wpcert-server.jks");
        com.sun.net.httpserver.HttpsServer certs = certstub.CertServer.start(19101, ks);
        // the same keystore from a server that speaks plain HTTP: it answers whatever it is sent at once
        byte[] b = java.nio.file.Files.readAllBytes(ks.toPath());
        java.net.ServerSocket plain = new java.net.ServerSocket(19104, 10, java.net.InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            while (true) try (java.net.Socket c = plain.accept()) {
                c.getInputStream().read(new byte[4096]);
                c.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Length: " + b.length + "\r\n\r\n").getBytes());
                c.getOutputStream().write(b);
            } catch (java.io.IOException e) { if (plain.isClosed()) return; }
        }).start();
        try {
            // a phone not told to trust the stand-in, and one whose certificate server speaks plain HTTP: both keep the jar's keystore
            start(folder("untrusted"), "out.txt", mainCommand("java", "loglevel=5", "signalingport=6019", "wpapilistenporttls=19052", "certserver=127.0.0.1:19101/"));
            start(folder("plain"), "out.txt", mainCommand("java", "loglevel=5", "signalingport=6020", "wpapilistenporttls=19053", "certserver=127.0.0.1:19104/"));
            assertNotEquals(certificateOf(ks), servedCertificate(19052));
            assertNotEquals(certificateOf(ks), servedCertificate(19053));
        } finally {
            certs.stop(0);
            plain.close();
        }
    }

    @Test(timeout = 60000)
    public void tlsReconnectsInItsOwnThreadAndSendsWhatWasCachedMeanwhile() throws Exception {
        startAlice(6012, HOST + ":" + TLS, "transport", "tls", "tcpsendcache", "1");
        CallManager cm = sc.getStack().common.stack;
        TlsClient c = cm.tlsTransport;
        int first = c.localPort;
        // the connection breaks: the client's thread connects again
        c.sslSocket.close();
        long end = System.currentTimeMillis() + 10000;
        while (!(c.canSend() && c.localPort != first)) {
            assertTrue("no reconnect", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        assertTrue(c.isAlive());
        assertSame(c, cm.tlsTransport);
        // while it connects (again), what is sent is kept, and goes out once it is connected
        c.setState(1, 0);
        assertTrue(sc.register("alice", "alicepw", HOST + ":" + TLS, "", "", false));
        Thread.sleep(200);
        assertTrue(c.cacheLength > 0);
        c.setState(3, 0);
        assertEquals(0, c.cacheLength);
        await("REGISTER,0,1,", 5000);
        // a connect that failed in full asks for a reconnect while the state still says connecting: it is made
        first = c.localPort;
        c.setState(1, 0);
        c.scheduleReconnect(14);
        c.sslSocket.close();
        end = System.currentTimeMillis() + 10000;
        while (!(c.canSend() && c.localPort != first)) {
            assertTrue("no reconnect after a failed connect", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    @Test(timeout = 60000)
    public void aCallPassesThroughTheTunnel() throws Exception {
        // the tunnel stand-in relays alice's framed SIP and RTP to kamailio over UDP, where bob is
        java.net.ServerSocket tunnel = tunnelstub.TunnelServer.start(19102, HOST + ":" + TCP);
        try {
            startBob("serveraddress=" + HOST + ":" + TCP, "signalingport=6014", "loglevel=5");
            startAlice(6013, HOST + ":" + TCP, "transport", "6", "tunnelserveraddress", HOST + ":19102");
            // a framed RTP part whose SSRC ends in 0 and whose payload is silence stays one part: no tail taken as SIP
            byte[] part = ("Da6Ag\u0080\0\0\1\0\0\0\1\1\2\3\0" + "\u00ff".repeat(160) + "Da6A").getBytes("ISO-8859-1");
            sc.getStack().common.stack.tlsTransport.parseReceived(part, part.length);
            assertFalse(log().contains("invalid SIP message"));
            String cdr = callAndHangUp("bob");
            assertTrue(cdr, cdr.contains(",Hangup,"));
        } finally {
            tunnel.close();
        }
    }

    @Test(timeout = 90000)
    public void aCallPassesThroughTheProxyWithItsPasswordAndAWrongPasswordIsReported() throws Exception {
        // tinyproxy (127.0.0.1:19103, quarivia/quariviapw) is the system's HTTPS proxy; the tunnel is reached through its CONNECT
        java.net.ServerSocket tunnel = tunnelstub.TunnelServer.start(19105, HOST + ":" + TCP);
        System.setProperty("https.proxyHost", HOST);
        System.setProperty("https.proxyPort", String.valueOf(PROXY));
        System.setProperty("http.nonProxyHosts", "");
        try {
            startBob("serveraddress=" + HOST + ":" + TCP, "signalingport=6016", "loglevel=5");
            startAlice(6015, HOST + ":" + TCP, "transport", "7", "tunnelserveraddress", HOST + ":19105", "proxyusername", "quarivia", "proxypassword", "quariviapw");
            assertTrue(callAndHangUp("bob").contains(",Hangup,"));
            assertEquals(7, sc.getStack().common.transportType);
            sc.stopWithTimeout(true, 3000);
            notes.clear();
            assertFalse(log().contains("WARNING,tls proxyconnect auth failed"));
            startAlice(6017, HOST + ":" + TCP, "transport", "7", "tunnelserveraddress", HOST + ":19105", "proxyusername", "quarivia", "proxypassword", "wrong");
            assertTrue(log().contains("WARNING,tls proxyconnect auth failed"));
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
            System.clearProperty("http.nonProxyHosts");
            tunnel.close();
        }
    }

    /** The header lines of a SIP message with the name. */
    static String headers(String msg, String name) {
        StringBuilder b = new StringBuilder();
        for (String l : msg.split("\r\n")) if (l.regionMatches(true, 0, name + ":", 0, name.length() + 1)) b.append(l).append("\r\n");
        return b.toString();
    }

    @Test(timeout = 30000)
    public void theTcpStreamIsCutIntoMessagesByTheirLength() throws Exception {
        // a server on a socket of the test: its answer comes split, after a keep-alive, with a request in the same write
        try (java.net.ServerSocket server = new java.net.ServerSocket(19106, 1, java.net.InetAddress.getByName(HOST))) {
            startStack(6018, "transport", "tcp");
            assertTrue(sc.register("alice", "alicepw", HOST + ":19106", "", "", false));
            try (java.net.Socket s = server.accept()) {
                java.io.InputStream in = s.getInputStream();
                java.io.OutputStream out = s.getOutputStream();
                byte[] b = new byte[8192];
                String reg = new String(b, 0, in.read(b), "UTF-8");
                assertTrue(reg, reg.startsWith("REGISTER ") && reg.contains("Via: SIP/2.0/TCP "));
                String ok = "SIP/2.0 200 OK\r\n" + headers(reg, "Via") + headers(reg, "From") + headers(reg, "To").replace("\r\n", ";tag=t1\r\n")
                    + headers(reg, "Call-ID") + headers(reg, "CSeq") + headers(reg, "Contact").replace(">\r\n", ">;expires=3600\r\n") + "Content-Length: 0\r\n\r\n";
                String options = "OPTIONS sip:alice@127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/TCP 127.0.0.1:19106;branch=z9hG4bKopt1\r\nFrom: <sip:srv@127.0.0.1>;tag=o1\r\n"
                    + "To: <sip:alice@127.0.0.1>\r\nCall-ID: opt1\r\nCSeq: 1 OPTIONS\r\nContent-Type: text/plain\r\nContent-Length: 5\r\n\r\nhello";
                out.write(("\r\n\r\n" + ok.substring(0, 40)).getBytes("UTF-8"));
                out.flush();
                Thread.sleep(300);
                out.write((ok.substring(40) + options).getBytes("UTF-8"));
                out.flush();
                await("REGISTER,0,1,", 5000);
                // the request is answered on the connection it came on
                s.setSoTimeout(5000);
                String answer = "";
                while (!answer.contains("Call-ID: opt1")) answer += new String(b, 0, in.read(b), "UTF-8");
                assertTrue(answer, answer.contains("SIP/2.0 200 OK\r\n"));
            }
        }
    }
}
