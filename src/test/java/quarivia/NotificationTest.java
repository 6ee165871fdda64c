package quarivia;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Notifications of the Java SDK: the SIPNotificationListener, polling (API_GetNotification, API_Poll,
 * API_PollSync) and API_ParseNotification, against kamailio on 127.0.0.1:5060 (alice/alicepw) and a sipp UAS.
 */
public class NotificationTest extends PhoneTestBase {

    /** The README's example: a Java program that hands a listener to the SDK and prints what it gets. */
    public static class ReadmeExample implements SIPNotificationListener {
        public void onAll(SIPNotification n) {
            // every notification arrives parsed; toString() is its line, e.g. "STATUS,1,Speaking,..."
            System.out.println(n.getNotificationTypeText() + ": " + n);
            if (n instanceof SIPNotification.Status) {
                SIPNotification.Status st = (SIPNotification.Status) n;
                if (st.getStatus() == SIPNotification.Status.STATUS_CALL_SPEAKING) System.out.println("call connected on line " + st.getLine());
            }
        }

        /** Arguments: server user password destination (a number or a SIP URI). */
        public static void main(String[] args) throws Exception {
            StackController phone = new StackController();
            phone.initStack();
            phone.setNotificationListener(new ReadmeExample());
            phone.initAndStart();
            phone.register(args[1], args[2], args[0], "", "", false);
            Thread.sleep(3000);
            phone.callNumber(-1, args[3]);
            Thread.sleep(4000);
            phone.hangup();
            Thread.sleep(1000);
            phone.stopWithTimeout(true, 3000);
            System.exit(0);
        }
    }

    @Test(timeout = 40000)
    public void readmeExamplePrintsTheRegistrationAndCallNotifications() throws Exception {
        Process uas = startSipp("sipp.out", "uas_hold.xml", 5090, "-mp", "5094");
        Process example = start(tmp, "example.out", "java", "-cp", System.getProperty("java.class.path"), "quarivia.NotificationTest$ReadmeExample",
            "127.0.0.1", "alice", "alicepw", "sip:t5@127.0.0.1:5090");
        assertTrue("example did not end", example.waitFor(30, TimeUnit.SECONDS));
        String out = new String(Files.readAllBytes(new File(tmp, "example.out").toPath()), "UTF-8");
        assertTrue(out, out.contains("REGISTER: REGISTER,0,1,Registered,true,0,alice,,200"));
        // STATUS fields: line, text, peer, local user, direction, display, call-id, online, registered 2 (yes), in call 2 (connected)
        assertTrue(out, out.contains("STATUS: STATUS,-1,Registered,,alice,0,,,1,2,0,"));
        assertTrue(out, out.contains("STATUS: STATUS,1,Ringing,t5,alice,1,,"));
        assertTrue(out, out.matches("(?s).*STATUS: STATUS,1,Speaking,t5,alice,1,,[^,]+,1,2,2,.*"));
        assertTrue(out, out.contains("call connected on line 1"));
        assertTrue(out, out.contains("STATUS: STATUS,1,Call Finished,"));
        assertTrue(out, out.matches("(?s).*CDR: CDR,1,t5,alice,t5,127.0.0.1:5090,\\d+,\\d+,1,Hangup,.*"));
        assertEquals(0, finish(uas, 5000));
    }

    @Test(timeout = 30000)
    public void pollingReturnsTheLinesTheListenerGotAndParsesThem() throws Exception {
        startPhone(5180, "alice", "alicepw");
        String registered = await("STATUS,-1,Registered,", 5000, false);

        // the same lines as parsed objects (notifications of concurrent threads may interleave differently)
        List<String> polled = new ArrayList<String>();
        for (SIPNotification n = sc.getNotification(); n != null; n = sc.getNotification()) polled.add(n.toString());
        List<String> heard;
        synchronized (notes) { heard = new ArrayList<String>(notes.subList(0, polled.size())); }
        java.util.Collections.sort(heard);
        List<String> sorted = new ArrayList<String>(polled);
        java.util.Collections.sort(sorted);
        assertEquals(heard, sorted);
        assertTrue(polled.contains(registered));
        assertEquals("", sc.poll());

        SIPNotification n = sc.parseNotification(registered);
        assertTrue(n instanceof SIPNotification.Status);
        SIPNotification.Status st = (SIPNotification.Status) n;
        assertEquals(-1, st.getLine());
        assertEquals(SIPNotification.Status.STATUS_REGISTERED, st.getStatus());
        assertEquals(SIPNotification.Status.REGISTER_STATE_YES, st.getRegistered());
        assertEquals(SIPNotification.NOTIFICATION_STATUS, st.getNotificationType());

        // PollSync waits for the next line; with none it returns empty after a bounded wait
        long t0 = System.currentTimeMillis();
        assertEquals("", sc.pollSync());
        assertTrue(System.currentTimeMillis() - t0 >= 1500);
        new Thread(() -> { PhoneCore.sleep(300); sc.stack.API_RequestStatus(); }).start();
        assertTrue(sc.pollSync().startsWith("STATUS,-1,Registered,"));
    }

    @Test
    public void parseNotificationPicksTheTypeAndReadsPaddedFields() throws Exception {
        sc = new StackController();
        assertTrue(sc.initStack());
        // a short line is padded: the missing fields read as their defaults
        SIPNotification.Status st = (SIPNotification.Status) sc.parseNotification("STATUS,2,Speaking");
        assertEquals(2, st.getLine());
        assertEquals(SIPNotification.Status.STATUS_CALL_SPEAKING, st.getStatus());
        // a line as the API server pushes it
        SIPNotification.Register reg = (SIPNotification.Register) sc.parseNotification("WPNOTIFICATION,REGISTER,0,2,Register Failed,true,0,alice,401 Unauthorized,401,NEOL \r\n");
        assertEquals(SIPNotification.Register.STATUS_FAILED, reg.getStatus());
        assertEquals("alice", reg.getUser());
        assertEquals(401, reg.getReasonCode());
        assertEquals("REGISTER,0,2,Register Failed,true,0,alice,401 Unauthorized,401", reg.toString());
        SIPNotification.CDR cdr = (SIPNotification.CDR) sc.parseNotification("CDR,1,t5,alice,t5,127.0.0.1:5090,1797513481112,3027,1,Hangup,abc@127.0.0.1,1,200,");
        assertEquals(3027, cdr.getDuration());
        assertEquals("abc@127.0.0.1", cdr.getCallID());
        assertEquals(SIPNotification.CDR.class, cdr.getClass());
        SIPNotification.DTMF dtmf = (SIPNotification.DTMF) sc.parseNotification("DTMF,1,5,abc@127.0.0.1");
        assertEquals("5", dtmf.getMsg());
        // the optional type word of an EVENT; the text keeps its commas
        SIPNotification.Event ev = (SIPNotification.Event) sc.parseNotification("EVENT,WARNING,one, two");
        assertEquals("one, two", ev.getText());
        assertEquals(SIPNotification.NOTIFICATION_ANSWER, sc.parseNotification("ANSWER,RESULT:ok, REQUEST:x,EOFANSWER").getNotificationType());
        assertEquals(SIPNotification.NOTIFICATION_ACCOUNT, sc.parseNotification("ACCOUNT,1,1,alice@127.0.0.1,3").getNotificationType());
        assertEquals(SIPNotification.NOTIFICATION_INVALID, sc.parseNotification("NOSUCHTYPE,1").getNotificationType());
        assertNull(sc.parseNotification(""));
    }
}
