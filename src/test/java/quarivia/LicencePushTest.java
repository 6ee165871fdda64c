/*
 * Runs the licence check against the licstub server, which refuses every key and records each
 * request body in LicenceServer.asked. One test starts the full program headless and drives it
 * over its HTTP API; another uses a stack started in this JVM. The push test registers with the
 * pushstub gateway, then reads the Contact header from the phone's log and the gateway's received
 * list. Each test clears the static lists in finally, because they persist across tests.
 */
package quarivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The licence flow against the licence stand-in, which refuses every key, and the push registration of an account. */
public class LicencePushTest extends PhoneTestBase {

    /** The phone's log once it holds the text count times (or after 15 s). */
    String waitLog(String text, int count) throws Exception {
        // Polls every 100 ms and returns the log either way after about 150 tries (15 s); callers
        // must assert on the result themselves.
        for (int i = 0; ; i++) {
            String s = log();
            // With limit -1, split keeps trailing empty parts, so the part count is occurrences +
            // 1: two occurrences give 3 parts, which is more than 2. A count of 0 returns at once.
            if (s.split(java.util.regex.Pattern.quote(text), -1).length > count || i > 150) return s;
            Thread.sleep(100);
        }
    }

    @Test(timeout = 60000)
    public void aKeyGivenAtStartAndOneEnteredReachTheLicenceServerAreRefusedAndTheProgramStaysInDemo() throws Exception {
        HttpServer lic = licstub.LicenceServer.start(18761);
        try {
            // The program's main runs in its own process under this JVM's java binary, with a
            // start key, the stub as licence server, and its API on 18762.
            ProcessBuilder pb = command(tmp, "out.txt", mainCommand(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "lickey=START-KEY", "licenseserver=127.0.0.1:18761", "wpapilistenport=18762", "signalingport=5761", "loglevel=5"));
            // Without DISPLAY the program runs headless, which the last two checks depend on.
            pb.environment().remove("DISPLAY");
            processes.add(pb.start());
            assertTrue(waitLog("EVENT,status: License key invalid", 1).contains("EVENT,licence key refused: 10 invalid"));
            assertTrue(get(18762, "function=API_EnterLicKey&lickey=ENTERED-KEY").startsWith("OK"));
            // The second refusal shows the entered key was checked as well; asked records the two
            // in order.
            waitLog("EVENT,status: License key invalid", 2);
            assertTrue(licstub.LicenceServer.asked.get(0).startsWith("key=START-KEY&"));
            assertTrue(licstub.LicenceServer.asked.get(1).startsWith("key=ENTERED-KEY&"));
            // the demo state and what the licence gates stay
            assertTrue(get(18762, "function=API_HasLicenseLimit").startsWith("OK"));
            assertTrue(get(18762, "function=API_VoiceRecord&startstop=1").startsWith("ERROR"));
            // headless no dialog can ask for a key
            assertTrue(get(18762, "function=API_CanShowLicKeyUserInput").startsWith("ERROR"));
            // Without a key parameter, and with no dialog available, the entry is refused.
            assertTrue(get(18762, "function=API_EnterLicKey").startsWith("ERROR"));
        } finally {
            licstub.LicenceServer.asked.clear();
            lic.stop(0);
        }
    }

    @Test(timeout = 60000)
    public void aRefusalIsToldApartAndLeavesTheLicenceValues() throws Exception {
        HttpServer lic = licstub.LicenceServer.start(18763);
        try {
            startPhone(5763, "grace", "gracepw", "licenseserver", "127.0.0.1:18763");
            assertTrue(sc.getStack().API_EnterLicKey("SDK-KEY"));
            // the LICKEY rejection reads as the server's code: not found
            await("LICKEY,7", 5000);
            // A status of 10 is the same refusal value the first test's log reports as invalid.
            assertEquals(10, ((SIPNotification.LicenseKey) sc.getStack().API_ParseNotification("LICKEY,7")).getStatus2());
            assertEquals(0, PhoneCore.licenseFeatureLevel);
            assertEquals(0, PhoneCore.voiceRecordingLicense);
            assertEquals("", PhoneCore.licenseServerKey);
            // Only the one key was sent, and none of the licence statics changed.
            assertEquals(1, licstub.LicenceServer.asked.size());
        } finally {
            licstub.LicenceServer.asked.clear();
            lic.stop(0);
        }
    }

    @Test(timeout = 60000)
    public void pushWithATokenGoesIntoTheNextRegistrationAndToTheGatewayAndOffRemovesIt() throws Exception {
        HttpServer gw = pushstub.PushGateway.start(18764);
        try {
            startStack(5764);
            // Mode 1 with a token, gateway address and package.
            assertTrue(sc.setPushNotifications(1, "tok-1", "127.0.0.1:18764", "org.example.app"));
            assertTrue(sc.register("grace", "gracepw", "127.0.0.1", "", "", false));
            await("REGISTER,0,1,Registered", 5000);
            // Count 0 returns the log immediately; registration has already been awaited above.
            assertTrue(waitLog("Contact:", 0).contains(";pn-provider=fcm;pn-prid=tok-1;pn-param=org.example.app>;expires=3"));
            assertTrue(sc.setPushNotifications(0, "", "", ""));
            assertTrue(sc.register("grace", "gracepw", "127.0.0.1", "", "", false));
            await("REGISTER,0,1,Registered", 5000);
            String last = "";
            // The re-register may not be logged yet, so the last Contact is read again until it
            // has no push parameters.
            for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(100)) {
                String log = waitLog("Contact:", 0);
                last = log.substring(log.lastIndexOf("Contact:"));
                if (!last.contains(":5764;pn-")) break;
            }
            assertFalse("the registrar keeps no push binding", last.contains(":5764;pn-"));
            // Gives the gateway time to receive the mode-0 request before the list is compared.
            Thread.sleep(300);
            // The gateway saw one enable and one disable for the same token and package, in that
            // order.
            assertEquals("[user=grace&token=tok-1&mode=1&package=org.example.app, user=grace&token=tok-1&mode=0&package=org.example.app]",
                pushstub.PushGateway.received.toString());
            // getPushNotifications reports the mode
            for (int mode = 3; mode >= 0; mode--) {
                assertTrue(sc.setPushNotificationsEx(mode, "", "", "", 6));
                assertEquals(mode, sc.getPushNotifications());
            }
        } finally {
            pushstub.PushGateway.received.clear();
            gw.stop(0);
        }
    }
}
