package quarivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;

/**
 * What the tests that run the phone share: a temp folder, the phone's notifications as lines, the processes
 * they start (sipp, the program) and the clean-up after each test.
 */
public abstract class PhoneTestBase {
    static final String SIP = "src/test/resources/sip/";
    final List<String> notes = new ArrayList<String>();
    final List<Process> processes = new ArrayList<Process>();
    StackController sc;
    File tmp;

    @Before
    public void setUp() throws Exception {
        // settings set through the API are stored in the working folder: every test starts without them
        new File("wpcfgex.ini").delete();
        tmp = Files.createTempDirectory(getClass().getSimpleName().toLowerCase()).toFile();
    }

    @After
    public void tearDown() throws Exception {
        try {
            if (sc != null) sc.stopWithTimeout(true, 3000);
        } finally {
            for (Process p : processes) { p.destroyForcibly(); p.waitFor(5, TimeUnit.SECONDS); }
            new File("wpcfgex.ini").delete();
        }
    }

    /** The log of the phone that runs in the test's folder ("" before it writes one). */
    String log() throws Exception {
        File f = new File(tmp, "quarivia_log.txt");
        return f.isFile() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
    }

    /** Starts the phone (no registration) on the SIP port in the test's folder, loglevel 5, then the settings; its notifications in notes. */
    quarivia_2 startStack(int port, String... settings) throws Exception {
        sc = new StackController();
        assertTrue(sc.initStack());
        sc.getStack().common.setUserDirectory(tmp.getPath());
        sc.setParameter("loglevel", "5");
        sc.setParameter("signalingport", String.valueOf(port));
        for (int i = 0; i + 1 < settings.length; i += 2) sc.setParameter(settings[i], settings[i + 1]);
        sc.setNotificationListener(n -> { synchronized (notes) { notes.add(n.toString()); notes.notifyAll(); } });
        awaitStack(sc.initAndStart());
        return sc.getStack();
    }

    /** After a start that returned started: the start goes on in the phone's main thread, and calls reach it once its SIP stack runs. */
    void awaitStack(boolean started) throws Exception {
        assertTrue(started);
        PhoneCore core = sc.getStack().common;
        for (long end = System.currentTimeMillis() + 10000; (core.stack == null || !core.stack.running) && System.currentTimeMillis() < end; ) Thread.sleep(20);
        assertTrue("sip stack running", core.stack != null && core.stack.running);
    }

    /** A folder of its own in tmp for a program, so that it does not read the stored settings of another. */
    File folder(String name) {
        File f = new File(tmp, name);
        f.mkdirs();
        return f;
    }

    /** Starts the program's main in dir with loglevel 5, its API server on apiPort and the key=value settings; waits until the API listens. */
    Process startProgram(File dir, int apiPort, String... settings) throws Exception {
        List<String> args = new ArrayList<String>(Arrays.asList("loglevel=5", "wpapilistenport=" + apiPort));
        Collections.addAll(args, settings);
        Process p = start(dir, "program" + apiPort + ".out", mainCommand("java", args.toArray(new String[0])));
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            try (java.net.Socket s = new java.net.Socket("127.0.0.1", apiPort)) { return p; } catch (java.io.IOException e) { }
            assertTrue("API server not listening", System.currentTimeMillis() < end && p.isAlive());
            Thread.sleep(200);
        }
    }

    /** The answer of the API server on the port to the HTTP query (function=...&...). */
    String get(int port, String query) throws Exception {
        java.net.http.HttpResponse<String> r = java.net.http.HttpClient.newHttpClient().send(java.net.http.HttpRequest.newBuilder(java.net.URI.create("http://127.0.0.1:" + port + "/?" + query))
            .timeout(java.time.Duration.ofSeconds(5)).build(), java.net.http.HttpResponse.BodyHandlers.ofString());
        assertEquals(200, r.statusCode());
        return r.body();
    }

    /** Starts the phone as startStack does and registers the user at the server on 127.0.0.1. */
    void startPhone(int port, String user, String password, String... settings) throws Exception {
        startStack(port, settings);
        assertTrue(sc.register(user, password, "127.0.0.1", "", "", false));
    }

    /** Waits for a notification that starts with the prefix and returns it, taken out of notes. */
    String await(String prefix, long ms) throws InterruptedException {
        return await(prefix, ms, true);
    }

    /** Waits for a notification that starts with the prefix and returns it, taken out of notes if take. */
    String await(String prefix, long ms, boolean take) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        synchronized (notes) {
            while (true) {
                for (String n : notes) if (n.startsWith(prefix)) { if (take) notes.remove(n); return n; }
                long left = end - System.currentTimeMillis();
                if (left <= 0) fail("no notification " + prefix + " in " + notes);
                notes.wait(left);
            }
        }
    }

    /** Waits for a notification that starts with one of the prefixes and returns it, taken out of notes. */
    String awaitAny(String[] prefixes, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        synchronized (notes) {
            while (true) {
                for (String n : notes) for (String p : prefixes) if (n.startsWith(p)) { notes.remove(n); return n; }
                long left = end - System.currentTimeMillis();
                if (left <= 0) fail("none of the notifications in " + notes);
                notes.wait(left);
            }
        }
    }

    /** A builder of the command in dir, its output and errors in the file out there. */
    static ProcessBuilder command(File dir, String out, String... cmd) {
        return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, out));
    }

    /** Starts the command in dir, its output in the file out there; it is killed after the test. */
    Process start(File dir, String out, String... cmd) throws Exception {
        Process p = command(dir, out, cmd).start();
        processes.add(p);
        return p;
    }

    /** The command that runs the program's main with the java launcher and the key=value arguments. */
    static String[] mainCommand(String java, String... args) {
        List<String> cmd = new ArrayList<String>(Arrays.asList(java, "-cp", System.getProperty("java.class.path"), "quarivia.quarivia_2"));
        Collections.addAll(cmd, args);
        return cmd.toArray(new String[0]);
    }

    /** sipp playing the scenario of src/test/resources/sip once on 127.0.0.1:port, its output in the file out of tmp. */
    Process startSipp(String out, String scenario, int port, String... more) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList("sipp", "-sf", new File(System.getProperty("basedir", "../.."), SIP + scenario).getAbsolutePath(),
            "-p", String.valueOf(port), "-i", "127.0.0.1", "-m", "1", "-nostdin"));
        Collections.addAll(cmd, more);
        return start(tmp, out, cmd.toArray(new String[0]));
    }

    /** The exit value of the process, which must end within ms. */
    static int finish(Process p, long ms) throws Exception {
        assertTrue("sipp did not end", p.waitFor(ms, TimeUnit.MILLISECONDS));
        return p.exitValue();
    }
}
