/*
 * Tests start-up and shutdown. runProgram runs main in a child JVM without DISPLAY, polls its log
 * for "EVENT,after start", then kills it and returns its stdout followed by its log. Two runs on
 * one folder check that a setting given once is read back later; the SDK test compares the live
 * threads before start and after stop; the single-instance test starts two programs on one folder;
 * the idle test drives the shared stack controller.
 */
package quarivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Job 1: start, configuration, log, stored settings, clean exit. */
public class StartStopTest extends PhoneTestBase {

    /** Runs the program's main headless in dir with the given key=value arguments until its log says it started. */
    static String runProgram(File dir, String... args) throws Exception {
        ProcessBuilder pb = PhoneTestBase.command(dir, "stdout.txt", PhoneTestBase.mainCommand(new File(System.getProperty("java.home"), "bin/java").getPath(), args));
        // Without DISPLAY the child finds no X display, which keeps the run headless on X11
        // systems.
        pb.environment().remove("DISPLAY");
        File out = new File(dir, "stdout.txt");
        Process p = pb.start();
        File log = new File(dir, "quarivia_log.txt");
        try {
            // Polls at most 200 times every 100 ms, about 20 s. A timeout does not fail here; the
            // caller's assertions then show what was logged.
            for (int i = 0; i < 200 && !(log.isFile() && read(log).contains("EVENT,after start")); i++) Thread.sleep(100);
        } finally {
            // Destroying and awaiting the child in finally ensures that it has ended before a
            // later run on the same folder starts and reads its stored settings.
            p.destroy();
            p.waitFor();
        }
        return read(out) + read(log);
    }

    static String read(File f) throws Exception {
        // A missing file reads as "", so polling before the log exists does not throw.
        return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test(timeout = 60000)
    public void startsHeadlessLogsItsConfigurationAndKeepsSettingsAcrossRuns() throws Exception {
        // Both runs share this folder, so the second run can find what the first one stored.
        File dir = Files.createTempDirectory(new File(".").toPath(), "start").toFile();
        String first = runProgram(dir, "loglevel=5", "serveraddress=127.0.0.1", "username=alice");
        assertTrue(first, first.contains("EVENT,setting serveraddress=127.0.0.1"));
        assertTrue(first, first.contains("EVENT,username (callerid) is alice"));
        assertTrue(first, first.contains("EVENT,main thread started"));
        // No username argument here: alice can only come from the settings the first run stored.
        String second = runProgram(dir, "loglevel=5");
        assertTrue("the stored username is read back by the next run", second.contains("EVENT,username (callerid) is alice"));
    }

    @Test(timeout = 60000)
    public void sdkStartSetGetParameterAndExitLeaveNoThread() throws Exception {
        // A copied snapshot, so only threads started after this point count as left over.
        Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        StackController sc = new StackController();
        assertTrue(sc.initAndStart());
        assertTrue(sc.setParameter("mytestkey", "myvalue"));
        assertEquals("myvalue", sc.getParameter("mytestkey"));
        assertTrue(sc.stop(true));
        sc.waitForStackMs(5000);
        List<String> left = new ArrayList<String>();
        // Threads may end shortly after stop returns, so the check is retried up to 50 times every
        // 100 ms, about 5 s.
        for (int i = 0; i < 50; i++) {
            left.clear();
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // the JDK's own Swing timer and AWT helper threads are not the program's
                if (!before.contains(t) && t.isAlive() && !t.getName().startsWith("TimerQueue") && !t.getName().startsWith("Java2D") && !t.getName().startsWith("AWT-")) left.add(t.getName());
            }
            if (left.isEmpty()) break;
            Thread.sleep(100);
        }
        assertTrue("threads left: " + left, left.isEmpty());
    }

    @Test(timeout = 60000)
    public void withSingleInstanceASecondProgramOnTheSameFolderExits() throws Exception {
        File dir = Files.createTempDirectory(new File(".").toPath(), "single").toFile();
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        ProcessBuilder pb = command(dir, "first.txt", mainCommand(java, "loglevel=5", "singleinstance=1", "signalingport=5503"));
        pb.environment().remove("DISPLAY");
        Process first = pb.start();
        processes.add(first);
        // The first program must have started and hold the folder before the second starts; the
        // two signaling ports differ, so a port clash is not why the second one exits.
        for (int i = 0; i < 200 && !read(new File(dir, "quarivia_log.txt")).contains("EVENT,after start"); i++) Thread.sleep(100);
        pb = command(dir, "second.txt", mainCommand(java, "loglevel=5", "singleinstance=1", "signalingport=5504"));
        pb.environment().remove("DISPLAY");
        Process second = pb.start();
        processes.add(second);
        assertTrue("the second program ends by itself", second.waitFor(20, TimeUnit.SECONDS));
        assertTrue(read(new File(dir, "second.txt")).contains("ERROR,another instance runs on this user folder"));
        assertTrue("the first one keeps running", first.isAlive());
    }

    @Test(timeout = 60000)
    public void idleModeUnregistersWithUnregOnIdle() throws Exception {
        startPhone(5505, "bob", "bobpw", "unregonidle", "1");
        // Registration is confirmed first, so the later Unregistered report follows the idle
        // switch.
        await("REGISTER,0,1,Registered", 5000);
        assertTrue(sc.setIdle(false));
        assertTrue(sc.isIdle());
        await("REGISTER,0,3,Unregistered", 5000);
    }
}
