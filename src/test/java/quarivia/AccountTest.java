package quarivia;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Several SIP accounts against kamailio on 127.0.0.1:5060: the phone registered as carol adds dave as a second
 * account; sipp peers call dave and take the phone's calls.
 */
public class AccountTest extends PhoneTestBase {

    @Test(timeout = 40000)
    public void secondAccountRegistersRingsWithItsAccountAndCallsOutWhenMain() throws Exception {
        startPhone(5650, "carol", "carolpw");
        await("REGISTER,0,1,Registered", 5000);
        assertTrue(sc.addAccountSimple("Dave", "dave", "davepw", "127.0.0.1", "", "", 0, 3600));
        assertTrue(await("REGISTER,1,1,Registered", 5000).contains(",dave,"));
        assertEquals("dave@127.0.0.1 [Connected]", sc.listAccounts(2, "", true, ";"));

        // a call to dave rings and reports dave's account
        Process refused = startSipp("refused.out", "uac_refused.xml", 5651, "-s", "dave", "127.0.0.1:5060");
        await("STATUS,1,Ringing,uas,dave,2,", 5000);
        assertEquals("dave@127.0.0.1", sc.getAccountForLine(1));
        assertTrue(sc.rejectCall(-1));
        assertEquals(0, finish(refused, 5000));

        // dave made the main account: the call goes out from dave with dave's name
        Process ring = startSipp("ring.out", "uas_ring.xml", 5652, "-trace_msg", "-message_file", new File(tmp, "ring.msg").getAbsolutePath());
        Thread.sleep(300);
        assertTrue(sc.setMainAccount("dave@127.0.0.1"));
        assertTrue(sc.callNumber(2, "sip:t@127.0.0.1:5652"));
        await("STATUS,2,Ringing,t,dave,1,", 5000);
        assertTrue(new String(Files.readAllBytes(new File(tmp, "ring.msg").toPath()), "UTF-8").contains("From: \"Dave\" <sip:dave@127.0.0.1>"));
        assertTrue(sc.hangupLine(2));
        finish(ring, 5000);
        // deleting dave, the main account, ends his registration only
        assertTrue(sc.deleteAccount("dave@127.0.0.1"));
        await("REGISTER,1,3,Unregistered", 5000);
        Thread.sleep(1000);
        synchronized (notes) { for (String n : notes) assertFalse(n, n.startsWith("REGISTER,0,3")); }
        assertTrue(sc.isRegistered());
    }

    @Test(timeout = 20000)
    public void anAccountWithItsOwnAuthUserAuthenticatesUnderIt() throws Exception {
        Process registrar = startSipp("auth.out", "uas_register_auth.xml", 5655);
        startPhone(5656, "carol", "carolpw");
        await("REGISTER,0,1,Registered", 5000);
        // a second account: its REGISTER is built from the account
        assertTrue(sc.getStack().API_AddAccount("127.0.0.1:5655", "", "erin", "erinauth", "", "erinpw", -1, 3600, -1));
        assertTrue(await("REGISTER,1,1,Registered", 5000).contains(",erin,"));
        assertEquals(0, finish(registrar, 5000));
    }

    @Test(timeout = 40000)
    public void deletedAccountUnregistersAndStoredAccountsComeBackAfterRestart() throws Exception {
        startPhone(5653, "carol", "carolpw");
        await("REGISTER,0,1,Registered", 5000);
        assertTrue(sc.addAccountSimple("", "dave", "davepw", "127.0.0.1", "", "", 0, 3600));
        await("REGISTER,1,1,Registered", 5000);
        sc.stopWithTimeout(true, 3000);
        notes.clear();

        startPhone(5654, "carol", "carolpw");
        assertTrue(await("REGISTER,1,1,Registered", 5000).contains(",dave,"));
        assertTrue(sc.deleteAccount("dave@127.0.0.1"));
        await("REGISTER,1,3,Unregistered", 5000);
        assertEquals("", sc.listAccounts(2, "", false, ";"));
    }
}
