package quarivia;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The SIP engine against the test hosts: kamailio on 127.0.0.1:5060 (carol/carolpw, dave/davepw, user "uas"
 * routed to a sipp UAS on 5070) and sipp peers. The phone is driven through StackController, a second
 * phone runs from the jar.
 */
public class SipTest extends PhoneTestBase {

    /** sipp with the scenario on the port, the messages it saw kept in tmp, then more arguments. */
    Process sipp(String scenario, int port, String... more) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList("-trace_msg", "-message_file", new File(tmp, scenario + ".msg").getAbsolutePath()));
        Collections.addAll(cmd, more);
        Process p = startSipp(scenario + ".out", scenario, port, cmd.toArray(new String[0]));
        Thread.sleep(300);
        return p;
    }

    String sippMessages(String scenario) throws Exception {
        return new String(Files.readAllBytes(new File(tmp, scenario + ".msg").toPath()), "UTF-8");
    }

    @Test(timeout = 40000)
    public void registersRefreshesUnregistersAndReportsFailure() throws Exception {
        // another device of the user holds a binding of 60 s: the server's answer lists both
        Process other = sipp("reg_other_device.xml", 5074, "-s", "carol", "-au", "carol", "-ap", "carolpw", "127.0.0.1:5060");
        Thread.sleep(500);
        startPhone(5161, "carol", "carolpw", "registerinterval", "10");
        assertTrue(await("REGISTER,0,1,Registered", 5000).endsWith(",200"));
        await("STATUS,-1,Registered", 1000);
        // the server grants this phone 10 s: a new REGISTER goes out before they run out
        await("REGISTER,0,1,Registered", 12000);
        assertEquals(0, finish(other, 8000));
        assertTrue(sc.unregisterAll());
        await("REGISTER,0,3,Unregistered", 5000);

        // credentials taken first (the wrapper passes user, password, host), then registered with them
        assertTrue(sc.setCredentialsFull("carol", "wrongpw", "127.0.0.1", "Carol", ""));
        assertTrue(sc.registerDefault());
        String failed = await("REGISTER,0,2,", 5000);
        assertTrue(failed, failed.endsWith(",401 Unauthorized,401"));
        assertEquals("401 Unauthorized", sc.getRegFailReason(false));
    }

    @Test
    public void aVideoSectionBeforeTheAudioLeavesTheAudioDirectionAlone() {
        String sdp = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=video 5000 RTP/AVP 109\r\na=sendonly\r\nm=audio 4000 RTP/AVP 0\r\n";
        assertEquals("sendrecv", new SipMessage("SIP/2.0 200 OK\r\nContent-Type: application/sdp\r\nContent-Length: " + sdp.length() + "\r\n\r\n" + sdp).sdpDirection());
    }

    @Test(timeout = 90000)
    public void aFailedRegistrationIsTriedAgainAMinuteLater() throws Exception {
        Process registrar = sipp("uas_register_retry.xml", 5078);
        startStack(5168);
        assertTrue(sc.register("carol", "carolpw", "127.0.0.1:5078", "", "", false));
        assertTrue(await("REGISTER,0,2,", 5000).endsWith(",503"));
        assertTrue(await("REGISTER,0,1,Registered", 70000).endsWith(",200"));
        assertEquals(0, finish(registrar, 5000));
    }

    @Test(timeout = 40000)
    public void outgoingCallRingsHoldsSendsInfoDtmfAndHangsUpOrCancels() throws Exception {
        Process uas = sipp("uas_hold.xml", 5070);
        startPhone(5162, "carol", "carolpw", "dtmfmode", "1");
        await("REGISTER,0,1,", 5000);
        assertTrue(sc.callNumber(2, "uas"));
        await("LINE,2", 1000);
        assertEquals(2, sc.getLine());
        await("STATUS,2,Ringing,uas,carol,1,", 5000);
        await("STATUS,2,Speaking,", 5000);
        assertTrue(sc.holdCall(-1, true));
        await("STATUS,2,Hold,", 3000);
        assertEquals(2, sc.isOnHold(2));
        assertTrue(sc.holdCall(2, false));
        await("STATUS,2,Speaking,", 3000);
        assertEquals(0, sc.isOnHold(2));
        // the proxy may pass the re-INVITE's ACK on after an INFO sent at once, which sipp cannot take while it answers
        Thread.sleep(300);
        assertTrue(sc.sendDtmf(2, "7"));
        Thread.sleep(500);
        assertTrue(sc.mute(2, true));
        assertEquals(4, sc.isMuted(2));
        assertTrue(sc.hangupLine(2));
        String cdr = await("CDR,2,uas,carol,uas,", 5000);
        assertTrue(cdr, cdr.contains(",1,Hangup,"));
        assertEquals(0, finish(uas, 5000));
        String seen = sippMessages("uas_hold.xml");
        assertTrue(seen, seen.contains("From: <sip:carol@127.0.0.1>"));
        assertTrue(seen, seen.contains("a=sendonly"));
        assertTrue(seen, seen.contains("Signal=7"));

        // hung up while ringing: CANCEL, the server's 487 ends the call
        Process ringing = sipp("uas_ring.xml", 5070);
        assertTrue(sc.callNumber(1, "uas"));
        await("STATUS,1,Ringing,", 5000);
        assertTrue(sc.hangupLine(1));
        cdr = await("CDR,1,", 5000);
        assertTrue(cdr, cdr.contains(",487,"));
        assertEquals(0, finish(ringing, 5000));
    }

    @Test(timeout = 40000)
    public void incomingCallRingsWithCallerIdIsAcceptedOrRejected() throws Exception {
        startPhone(5163, "carol", "carolpw");
        await("REGISTER,0,1,", 5000);
        Process uac = sipp("uac_to_alice.xml", 5071, "-s", "carol", "127.0.0.1:5060");
        String ring = await("STATUS,1,Ringing,", 5000);
        assertTrue(ring, ring.startsWith("STATUS,1,Ringing,uas,carol,2,Sipp Caller,"));
        assertTrue(sc.acceptCall(-1));
        await("STATUS,1,Speaking,", 5000);
        assertTrue(await("DTMF,1,5,", 5000).length() > 0);
        String cdr = await("CDR,1,", 8000);
        assertTrue(cdr, cdr.contains(",2,Remote hangup,"));
        assertEquals(0, finish(uac, 5000));

        Process refused = sipp("uac_refused.xml", 5072, "-s", "carol", "127.0.0.1:5060");
        await("STATUS,1,Ringing,", 5000);
        assertTrue(sc.rejectCall(-1));
        assertTrue(await("CDR,1,", 3000).contains(",486,"));
        assertEquals(0, finish(refused, 5000));

        Process forwarded = sipp("uac_refused.xml", 5073, "-s", "carol", "127.0.0.1:5060");
        await("STATUS,1,Ringing,", 5000);
        assertTrue(sc.forwardCall(-1, "dave"));
        assertTrue(await("CDR,1,", 3000).contains(",Forwarded,"));
        assertEquals(0, finish(forwarded, 5000));
        assertTrue(sippMessages("uac_refused.xml").contains("Contact: <sip:dave@127.0.0.1>"));

        // ignored: it stops ringing here, the caller's CANCEL ends it
        Process cancelled = sipp("uac_cancel.xml", 5076, "-s", "carol", "127.0.0.1:5060");
        await("STATUS,1,Ringing,", 5000);
        assertTrue(sc.ignoreCall(-1));
        await("STATUS,1,Incoming,", 1000);
        assertTrue(await("CDR,1,", 5000).contains(",Cancelled,"));
        assertEquals(0, finish(cancelled, 5000));
    }

    /** The loudest sample of the PCMA packets that reach the socket in ms. */
    static int loudest(java.net.DatagramSocket s, long ms) throws Exception {
        int max = 0;
        long end = System.currentTimeMillis() + ms;
        byte[] b = new byte[2048];
        while (System.currentTimeMillis() < end) {
            java.net.DatagramPacket p = new java.net.DatagramPacket(b, b.length);
            try { s.receive(p); } catch (java.net.SocketTimeoutException e) { continue; }
            for (int i = 12; i < p.getLength(); i++) {
                // G.711 A-law: segment bits 4..6 after the even-bit inversion
                int a = (b[i] ^ 0x55) & 0x7f;
                int seg = a >> 4, v = ((a & 0x0f) << 4) + 8;
                if (seg > 0) v = (v + 0x100) << (seg - 1);
                max = Math.max(max, v);
            }
        }
        return max;
    }

    @Test(timeout = 40000)
    public void conferenceSendsEachPeerTheOther() throws Exception {
        Process speaker = sipp("uas_play.xml", 5070);
        Process listener = sipp("uas_media_7078.xml", 5077, "-mp", "6100");
        java.net.DatagramSocket rtp = new java.net.DatagramSocket(7078, java.net.InetAddress.getByName("127.0.0.1"));
        try {
            rtp.setSoTimeout(200);
            startPhone(5167, "carol", "carolpw");
            await("REGISTER,0,1,", 5000);
            assertTrue(sc.callNumber(1, "uas"));
            await("STATUS,1,Speaking,", 5000);
            assertTrue(sc.callNumber(2, "sip:conf@127.0.0.1:5077"));
            await("STATUS,2,Speaking,", 5000);
            // line 2 sends no microphone: silence until the conference joins line 1's speech in
            assertTrue(sc.mute(2, true));
            Thread.sleep(300);
            int before = loudest(rtp, 1000);
            assertTrue(sc.conferenceCall(-1));
            int after = loudest(rtp, 1500);
            assertTrue("before " + before + " after " + after, before < 64 && after > 1000);
            assertTrue(sc.hangupLine(1));
            assertTrue(sc.hangupLine(2));
            assertEquals(0, finish(speaker, 5000));
            assertEquals(0, finish(listener, 5000));
        } finally {
            rtp.close();
        }
    }

    @Test(timeout = 30000)
    public void incomingCallIsForwardedAsConfigured() throws Exception {
        startPhone(5166, "carol", "carolpw", "callforwardalways", "dave");
        await("REGISTER,0,1,", 5000);
        Process uac = sipp("uac_refused.xml", 5075, "-s", "carol", "127.0.0.1:5060");
        assertTrue(await("CDR,", 5000).contains(",Forwarded,"));
        assertEquals(0, finish(uac, 5000));
        assertTrue(sippMessages("uac_refused.xml").contains("SIP/2.0 302 "));
    }

    @Test(timeout = 60000)
    public void callBetweenTwoPhonesConnectsAndIsTransferred() throws Exception {
        Process uas = sipp("uas_hold.xml", 5070);
        File daveDir = new File(tmp, "dave");
        assertTrue(daveDir.mkdir());
        // the program's own main, as the jar starts it (the jar is built after the tests)
        start(daveDir, "out.txt", mainCommand("java", "serveraddress=127.0.0.1", "username=dave", "password=davepw",
            "signalingport=5165", "autoanswer_forward=1", "loglevel=5"));
        startPhone(5164, "carol", "carolpw");
        await("REGISTER,0,1,", 5000);
        // dave registers from the program; the call fails with 404 until then
        String cdr = null;
        for (int i = 0; i < 20; i++) {
            Thread.sleep(500);
            assertTrue(sc.callNumber(1, "dave"));
            String n = awaitAny(new String[] { "STATUS,1,Speaking,dave,", "CDR,1," }, 8000);
            if (n.startsWith("STATUS")) break;
            cdr = n;
        }
        assertTrue("dave never answered: " + cdr, sc.hasCallInSpeaking());
        assertTrue(sc.transferTo(1, "uas"));
        // dave calls the transfer target, his NOTIFY tells carol, who leaves the call
        cdr = await("CDR,1,dave,", 10000);
        assertTrue(cdr, cdr.contains(",Transferred,"));
        long end = System.currentTimeMillis() + 5000;
        while (!new File(tmp, "uas_hold.xml.msg").exists() || !sippMessages("uas_hold.xml").contains("ACK sip:")) {
            assertTrue("no call from dave to uas", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
        assertTrue(sippMessages("uas_hold.xml").contains("From: <sip:dave@127.0.0.1>"));
    }

    /** Waits until the program with its API server on the port is registered. */
    void awaitRegistered(int apiPort) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !get(apiPort, "function=API_IsRegistered").startsWith("OK"); Thread.sleep(200)) assertTrue("not registered", System.currentTimeMillis() < end);
    }

    /** The RTP packets the line of the phone has sent. */
    long sent(int line) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("sent: (\\d+)").matcher(sc.getRtpStat(line));
        return m.find() ? Long.parseLong(m.group(1)) : -1;
    }

    @Test(timeout = 60000)
    public void linesAboveOneOverTheApiAndTheHeldSideSendsNoRtp() throws Exception {
        startProgram(folder("alice"), 19410, "serveraddress=127.0.0.1", "username=alice", "password=alicepw", "signalingport=6100", "autoaccept=true");
        startPhone(6101, "bob", "bobpw");
        await("REGISTER,0,1,", 5000);
        awaitRegistered(19410);
        assertTrue(sc.callNumber(1, "alice"));
        await("STATUS,1,Speaking,", 8000);
        assertTrue(sc.callNumber(2, "alice"));
        await("STATUS,2,Speaking,", 8000);
        // alice's API acts on line 2, not on the selected line
        assertTrue(get(19410, "function=API_SetLine&line=1").startsWith("OK"));
        assertTrue(get(19410, "function=API_GetLineDetails&line=2").contains("line:2,"));
        assertTrue(get(19410, "function=API_Mute&line=2").startsWith("OK"));
        assertTrue(get(19410, "function=API_IsMuted&line=1").startsWith("ERROR"));
        assertTrue(get(19410, "function=API_SetLine&line=2").startsWith("OK"));
        // alice holds line 2: bob answers recvonly and sends no RTP there
        assertTrue(get(19410, "function=API_Hold&line=2").startsWith("OK"));
        await("STATUS,2,Hold,", 3000);
        Thread.sleep(300);
        long held = sent(2);
        Thread.sleep(1000);
        assertEquals(held, sent(2));
        assertTrue(held > 0);
    }

    @Test(timeout = 60000)
    public void attendedTransferReplacesTheTargetsCall() throws Exception {
        startProgram(folder("bob"), 19411, "serveraddress=127.0.0.1", "username=bob", "password=bobpw", "signalingport=6102", "autoaccept=true");
        startProgram(folder("carol"), 19412, "serveraddress=127.0.0.1", "username=carol", "password=carolpw", "signalingport=6103", "autoaccept=true");
        startPhone(6104, "alice", "alicepw");
        await("REGISTER,0,1,", 5000);
        awaitRegistered(19411);
        awaitRegistered(19412);
        assertTrue(sc.callNumber(1, "bob"));
        await("STATUS,1,Speaking,", 8000);
        assertTrue(sc.callNumber(2, "carol"));
        await("STATUS,2,Speaking,", 8000);
        assertTrue(sc.setLine(1));
        assertTrue(sc.transferLine(2));
        // bob's INVITE replaces carol's call with alice: carol ends it, bob's NOTIFY ends alice's call with him
        assertTrue(await("CDR,1,bob,", 10000).contains(",Transferred,"));
        await("CDR,2,carol,", 5000);
        String carol = get(19412, "function=API_GetLineDetails&line=2");
        assertTrue(carol, carol.contains("peer:bob"));
    }

    @Test(timeout = 30000)
    public void registersWithMd5HashAndAsksCapabilitiesWithOptions() throws Exception {
        Process uas = sipp("uas_options.xml", 5070);
        startStack(5200);
        // the hash MD5(user:realm:password) stands for the password, at the REGISTER and at the OPTIONS' proxy challenge
        byte[] d = java.security.MessageDigest.getInstance("MD5").digest("carol:127.0.0.1:carolpw".getBytes("UTF-8"));
        assertTrue(sc.setCredentialsMd5("carol", String.format("%032x", new java.math.BigInteger(1, d)), "127.0.0.1", "127.0.0.1"));
        assertTrue(await("REGISTER,0,1,Registered", 5000).endsWith(",200"));
        assertTrue(sc.requestCapability("127.0.0.1", "uas"));
        assertEquals(0, finish(uas, 5000));
        String seen = sippMessages("uas_options.xml");
        assertTrue(seen, seen.contains("OPTIONS sip:uas@127.0.0.1 SIP/2.0") && seen.contains("From: <sip:carol@127.0.0.1>"));
    }

    @Test(timeout = 30000)
    public void infoIsSentInTheCallsDialog() throws Exception {
        Process uas = sipp("uas_hold.xml", 5070);
        startPhone(5201, "carol", "carolpw");
        await("REGISTER,0,1,", 5000);
        assertFalse(sc.sendInfo(1, "volume=5"));
        assertTrue(sc.callNumber(1, "uas"));
        await("STATUS,1,Speaking,", 5000);
        Thread.sleep(300);
        assertTrue(sc.sendInfo(1, "volume=5"));
        Thread.sleep(500);
        assertTrue(sc.hangupLine(1));
        assertEquals(0, finish(uas, 5000));
        String seen = sippMessages("uas_hold.xml");
        int info = seen.indexOf("INFO sip:");
        assertTrue(seen, info > 0 && seen.indexOf("Content-Type: text/plain", info) > 0 && seen.indexOf("volume=5", info) > 0);
    }

    @Test(timeout = 30000)
    public void rtpHeaderExtensionReachesThePeerAndComesBackAsRtpt() throws Exception {
        // the sipp UAS sends every RTP packet back: the phone reads the extension of what it sent
        Process echo = sipp("uas_echo.xml", 5202, "-key", "pt", "8", "-key", "map", "PCMA/8000", "-key", "dtmf", "101", "-key", "mport", "5203", "-mp", "5203", "-rtp_echo");
        startPhone(5204, "dave", "davepw", "rtpextraheadernotify", "1");
        await("REGISTER,0,1,", 5000);
        assertTrue(sc.callNumber(1, "sip:echo@127.0.0.1:5202"));
        await("STATUS,1,Speaking,", 5000);
        Thread.sleep(500);
        assertTrue(sc.setEd137Ptt(1, 1, 5));
        assertTrue(await("RTPT,", 3000).startsWith("RTPT,1,1,0,5,0,0,21400000"));
        assertTrue(sc.setRtpHeaderExtension(1, 0x0167, 0x10080000));
        assertEquals("RTPT,1,0,1,0,1,0,10080000", await("RTPT,", 3000));
        assertTrue(sc.hangupLine(1));
        assertEquals(0, finish(echo, 5000));
    }
}
