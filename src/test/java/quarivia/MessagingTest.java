package quarivia;

import static org.junit.Assert.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.Test;

/**
 * Chat, presence, BLF, block lists and voicemail between two phones on kamailio (also the presence server):
 * alice runs from the program's main and is driven through its API server, bob through StackController.
 * The voicemail server is a sipp scenario.
 */
public class MessagingTest extends PhoneTestBase {
    final HttpClient http = HttpClient.newHttpClient();
    final StringBuilder aliceNotes = new StringBuilder();

    /** alice: the program with its API server on the port, registered; her presence publications last 20 s. */
    void startAlice(int apiPort, int sipPort) throws Exception {
        startProgram(tmp, apiPort, "serveraddress=127.0.0.1", "username=alice", "password=alicepw", "signalingport=" + sipPort, "presenceexpire=20");
        awaitAlice(apiPort, "REGISTER,0,1,", 5000);
    }

    String alice(int apiPort, String query) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + apiPort + "/?function=" + query.replace(" ", "%20"))).build(),
            HttpResponse.BodyHandlers.ofString()).body();
    }

    /** Waits until alice's notifications (polled through her API) hold the text. */
    void awaitAlice(int apiPort, String part, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (aliceNotes.indexOf(part) < 0) {
            assertTrue("alice got no " + part + " in " + aliceNotes, System.currentTimeMillis() < end);
            Thread.sleep(100);
            aliceNotes.append(alice(apiPort, "API_GetNotifications"));
        }
    }

    @Test(timeout = 60000)
    public void chatGoesBothWaysFailsForUnknownUserAndObeysBlockList() throws Exception {
        startAlice(18610, 5610);
        startPhone(5611, "bob", "bobpw");
        await("REGISTER,0,1,", 5000);
        assertTrue(sc.sendChat("alice", "hello alice"));
        await("CHATREPORT,-1,alice,2,Sent,", 5000);
        awaitAlice(18610, "CHAT,-1,bob,hello alice", 5000);
        assertTrue(sc.sendChatComposing(-1, "alice"));
        awaitAlice(18610, "CHATCOMPOSING,-1,bob,1", 5000);
        assertTrue(alice(18610, "API_SendSMS&line=-1&peer=bob&message=hi, bob&msgid=5").contains("succeed"));
        SIPNotification.Chat chat = (SIPNotification.Chat) sc.parseNotification(await("CHAT,-1,alice,", 5000));
        assertEquals("hi, bob", chat.getMsg());
        assertTrue(sc.sendChat("nobody", "anyone?"));
        assertTrue(await("CHATREPORT,-1,nobody,3,", 5000).contains(",404 Not Found,"));

        // a blocked peer's message and call are refused, the allow list lets it through again
        assertTrue(sc.addToBlacklist("alice"));
        alice(18610, "API_SendSMS&line=-1&peer=bob&message=blocked&msgid=6");
        awaitAlice(18610, "CHATREPORT,-1,bob,3,403 Forbidden", 5000);
        alice(18610, "API_Call&line=1&peer=bob");
        awaitAlice(18610, "CDR,1,bob,alice,bob,", 5000);
        assertTrue(aliceNotes.toString(), aliceNotes.toString().contains(",403 Forbidden,"));
        await("BLOCK,1,alice", 1000);
        assertTrue(sc.addToWhitelist("alice"));
        alice(18610, "API_SendSMS&line=-1&peer=bob&message=allowed&msgid=7");
        await("CHAT,-1,alice,allowed", 5000);
    }

    @Test(timeout = 60000)
    public void presenceAndBlfOfAliceReachBobRefreshedUntilEndedWithExpires0() throws Exception {
        startAlice(18612, 5612);
        startPhone(5613, "bob", "bobpw", "presenceexpire", "10", "serverapiurl", "http://127.0.0.1:18614/api");
        await("REGISTER,0,1,", 5000);
        assertTrue(sc.checkPresence("alice"));
        await("PRESENCE,alice,", 5000);
        alice(18612, "API_SetPresenceStatus&status=Away");
        await("PRESENCE,alice,open,Away,", 5000);
        assertTrue(sc.addContact("Alice,123,alice,7"));
        assertEquals("3", sc.getContactPresence("Alice"));
        // the server API (a stand-in) tells which contacts have an account
        com.sun.net.httpserver.HttpServer api = apistub.ServerApi.start(18614, "alice");
        try {
            assertTrue(sc.pushContactList("alice,nobody"));
            assertEquals("SERVERCONTACTS,alice:1", await("SERVERCONTACTS,", 5000));
        } finally { api.stop(0); }

        assertTrue(sc.checkBlf("alice"));
        await("BLF,alice,", 5000);
        alice(18612, "API_Call&line=1&peer=bob");
        await("BLF,alice,initiator,early,", 5000);
        await("STATUS,1,Ringing,alice,", 5000);
        assertTrue(sc.acceptCall(-1));
        await("BLF,alice,initiator,confirmed,", 5000);
        alice(18612, "API_Hangup&line=1");
        await("BLF,alice,initiator,terminated,", 5000);

        // the subscriptions of 10 s are refreshed: alice's change still reaches bob after them
        Thread.sleep(11000);
        alice(18612, "API_SetPresenceStatus&status=DND");
        await("PRESENCE,alice,open,DND,", 5000);
        // Expires 0 ends them: no more PRESENCE
        assertTrue(sc.unsubscribe());
        Thread.sleep(1000);
        synchronized (notes) { notes.clear(); }
        alice(18612, "API_SetPresenceStatus&status=Online");
        Thread.sleep(2000);
        synchronized (notes) { for (String n : notes) assertFalse(n, n.startsWith("PRESENCE,")); }
        // alice's stop ends her publication (the program may close the connection before it answers)
        try { alice(18612, "API_Exit"); } catch (java.io.IOException e) { }
    }

    @Test(timeout = 60000)
    public void everyPresenceChangeReachesTheWatcherAndAnOpenDeviceOfTwoCounts() throws Exception {
        startProgram(folder("alice1"), 19413, "serveraddress=127.0.0.1", "username=alice", "password=alicepw", "signalingport=6105", "presenceexpire=20");
        startPhone(6106, "bob", "bobpw");
        await("REGISTER,0,1,", 5000);
        awaitAlice(19413, "REGISTER,0,1,", 5000);
        assertTrue(sc.checkPresence("alice"));
        for (String st : new String[] { "Away", "DND", "Busy", "Lunch" }) {
            alice(19413, "API_SetPresenceStatus&status=" + st);
            await("PRESENCE,alice,open," + st + ",", 5000);
        }
        // a second device of alice goes offline: its tuple comes first, the open one counts
        startProgram(folder("alice2"), 19414, "serveraddress=127.0.0.1", "username=alice", "password=alicepw", "signalingport=6107", "presenceexpire=20");
        synchronized (notes) { notes.clear(); }
        alice(19414, "API_SetPresenceStatus&status=Offline");
        await("PRESENCE,", 5000);
        synchronized (notes) { notes.clear(); }
        alice(19413, "API_SetPresenceStatus&status=Back");
        assertEquals("PRESENCE,alice,open,Back,,", await("PRESENCE,", 5000));
        try { alice(19413, "API_Exit"); alice(19414, "API_Exit"); } catch (java.io.IOException e) { }
    }

    @Test(timeout = 30000)
    public void presenceChangedTwiceAtOnceIsPublishedInTurnUnderItsEntityTag() throws Exception {
        startPhone(6108, "carol", "carolpw");
        await("REGISTER,0,1,", 5000);
        assertTrue(sc.setPresenceStatus("Away"));
        for (long end = System.currentTimeMillis() + 5000; !log().contains("EVENT,published presence"); Thread.sleep(100)) assertTrue(System.currentTimeMillis() < end);
        // the second PUBLISH waits for the first's answer and names the entity tag it brought (not the one before: 412)
        assertTrue(sc.setPresenceStatus("DND") && sc.setPresenceStatus("Busy"));
        for (long end = System.currentTimeMillis() + 5000; log().split("EVENT,published presence", -1).length < 4; Thread.sleep(100)) assertTrue(log(), System.currentTimeMillis() < end);
        assertFalse(log().contains("publish failed"));
    }

    @Test(timeout = 30000)
    public void voicemailNotifyGivesMwi() throws Exception {
        Process vm = startSipp("vm.out", "uas_mwi.xml", 5620);
        startStack(5621, "register", "0", "serveraddress", "127.0.0.1:5620", "username", "bob");
        Thread.sleep(300);
        assertTrue(sc.checkVoicemailDefault());
        assertEquals("MWI,true,*97,bob,2,2/8 (0/2)", await("MWI,", 5000));
        assertEquals(0, finish(vm, 5000));
    }
}
