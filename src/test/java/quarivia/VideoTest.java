package quarivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * Job 17, video calls and RTSP playback: programs started from their main with video on and ffmpeg's test
 * source as the camera, driven through their API servers; each receiving side's player writes what it gets.
 */
public class VideoTest extends PhoneTestBase {
    static final String VIDEO = "has_video=true", CAMERA = "video_device=lavfi:testsrc=size=320x240:rate=15";
    static final int A = 18850, B = 18852;
    final HttpClient http = HttpClient.newHttpClient();

    @Override
    public void tearDown() throws Exception {
        for (Process p : processes) p.descendants().forEach(ProcessHandle::destroyForcibly);
        super.tearDown();
    }

    /** The program named name on the SIP port with its API server on apiPort; waits until the API listens. */
    Process program(String name, int sipPort, int apiPort, String... settings) throws Exception {
        File dir = folder(name);
        List<String> args = new ArrayList<String>(Arrays.asList("username=" + name, "signalingport=" + sipPort,
            "wpapiudplistenport=" + (apiPort + 1), "rtpport=" + (25000 + (sipPort - 5850) * 50), "video_sdpfilename=" + name + "_play.sdp"));
        args.addAll(Arrays.asList(settings));
        return startProgram(dir, apiPort, args.toArray(new String[0]));
    }

    /** The player setting that makes the program write the first frames it receives into the file. */
    static String player(File f) {
        return "cmd_video_play=ffmpeg -loglevel LOGLEVEL -protocol_whitelist file,rtp,udp -i SDPFILE -frames:v 3 -y " + f.getPath();
    }

    String get(int port, String query) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/?function=" + query)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /** The program's child processes of the program name (ffmpeg, ffplay). */
    static List<ProcessHandle> children(Process p, String name) {
        List<ProcessHandle> r = new ArrayList<ProcessHandle>();
        p.descendants().forEach(h -> { if (h.info().command().orElse("").endsWith("/" + name)) r.add(h); });
        return r;
    }

    static boolean waitFor(long ms, BooleanSupplier cond) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(200)) if (cond.getAsBoolean()) return true;
        return cond.getAsBoolean();
    }

    /** "codec,width" of the file's video stream, "" while there is none. */
    static String probe(File f) {
        try {
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=codec_name,width", "-of", "csv=p=0", f.getPath()).start();
            String out = new String(p.getInputStream().readAllBytes()).trim();
            return p.waitFor() == 0 ? out : "";
        } catch (Exception e) { return ""; }
    }

    /** Waits until the program has an incoming call. */
    void ringing(int apiPort) throws Exception {
        assertTrue("no incoming call", waitFor(8000, () -> { try { return get(apiPort, "API_GetIncomingDisplay").contains("vt_alice"); } catch (Exception e) { return false; } }));
    }

    /**
     * The rules under the call: the offer carries H.264 video with the video module's fmtp (sipp checks it), ffmpeg's
     * RTP reaches the video port of the answer, the peer's profile-level-id sets the encoder, hang-up ends the processes.
     */
    @Test
    public void videoOfferRtpToThePeerAndHangup() throws Exception {
        try (DatagramSocket peerVideo = new DatagramSocket(25600, InetAddress.getByName("127.0.0.1"))) {
            Process sipp = startSipp("sipp.txt", "uas_video.xml", 5860, "-key", "mport", "25610", "-key", "vport", "25600",
                "-key", "fmtp", "profile-level-id=42e01f;packetization-mode=1");
            Process a = program("vt_alice", 5850, A, VIDEO, CAMERA);
            assertTrue(get(A, "API_SoftphoneVideoCall&peer=sip:uas@127.0.0.1:5860").startsWith("OK"));
            peerVideo.setSoTimeout(15000);
            DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
            peerVideo.receive(p);
            assertEquals(109, p.getData()[1] & 0x7f);
            String args = String.join(" ", children(a, "ffmpeg").get(0).info().arguments().get());
            assertTrue(args, args.contains("-profile:v baseline") && args.contains("-level:v 3.1") && args.contains("-f lavfi -i testsrc"));
            get(A, "API_Hangup&line=-1");
            assertTrue("ffmpeg/ffplay left after hang-up", waitFor(8000, () -> children(a, "ffmpeg").size() + children(a, "ffplay").size() == 0));
            assertEquals(0, finish(sipp, 5000));
        }
    }

    /** alice calls bob with video, both players get frames, an RTSP client plays bob's stream; stopping the video keeps the call. */
    @Test
    public void videoCallBothWaysRtspAndStop() throws Exception {
        File aRecv = new File(tmp, "a_recv.mkv"), bRecv = new File(tmp, "b_recv.mkv"), rtspRecv = new File(tmp, "rtsp.mkv");
        Process a = program("vt_alice", 5850, A, VIDEO, CAMERA, player(aRecv));
        Process b = program("vt_bob", 5852, B, VIDEO, CAMERA, player(bRecv), "video_player_port=25700");
        assertTrue(get(A, "API_SoftphoneVideoCall&peer=sip:vt_bob@127.0.0.1:5852").startsWith("OK"));
        ringing(B);
        assertTrue(get(B, "API_IsIncomingVideo").startsWith("OK"));
        get(B, "API_VideoAccept&accept=1");
        get(B, "API_Accept&line=-1");
        assertTrue(probe(aRecv) + " / " + probe(bRecv), waitFor(20000, () -> probe(aRecv).equals("h264,320") && probe(bRecv).equals("h264,320")));
        Process rtsp = start(tmp, "rtsp.txt", "ffmpeg", "-rtsp_transport", "udp", "-i", "rtsp://127.0.0.1:25700/", "-frames:v", "3", "-y", rtspRecv.getPath());
        assertTrue(rtsp.waitFor(20, TimeUnit.SECONDS));
        assertEquals("h264,320", probe(rtspRecv));
        get(A, "API_StopVideo&line=-1");
        assertTrue("video processes left", waitFor(8000, () -> children(a, "ffmpeg").size() + children(b, "ffmpeg").size() + children(a, "ffplay").size() + children(b, "ffplay").size() == 0));
        assertEquals("1", get(A, "API_GetCurrentConnectedCallCount"));
    }

    /** alice shares her screen in an audio call with bob: bob's player gets the display (Xvfb, 1024 wide). */
    @Test
    public void screenShareSendsTheDisplay() throws Exception {
        File bRecv = new File(tmp, "b_recv.mkv");
        program("vt_alice", 5850, A, VIDEO, CAMERA);
        program("vt_bob", 5852, B, VIDEO, CAMERA, player(bRecv));
        get(A, "API_Call&peer=sip:vt_bob@127.0.0.1:5852");
        ringing(B);
        get(B, "API_Accept&line=-1");
        assertTrue(waitFor(5000, () -> { try { return get(A, "API_GetCurrentConnectedCallCount").equals("1"); } catch (Exception e) { return false; } }));
        assertTrue(get(A, "API_ScreenShare&peer=vt_bob").startsWith("OK"));
        Thread.sleep(1500);
        get(B, "API_VideoAccept&accept=1");
        assertTrue(probe(bRecv), waitFor(20000, () -> probe(bRecv).equals("h264,1024")));
    }

    /**
     * bob's camera preview is ffplay of the camera input until he stops it; in the call he takes alice's screen by her name
     * (API_ScreenShareAccept: his player gets the display) and then refuses it (API_ScreenShareReject: the video ends, the call goes on).
     */
    @Test
    public void previewAndScreenShareAcceptReject() throws Exception {
        File bRecv = new File(tmp, "b_recv.mkv");
        program("vt_alice", 5850, A, VIDEO, CAMERA);
        Process b = program("vt_bob", 5852, B, VIDEO, CAMERA, player(bRecv));
        assertTrue(get(B, "API_VideoPreview").startsWith("OK"));
        assertTrue(waitFor(8000, () -> children(b, "ffplay").size() == 1 && String.join(" ", children(b, "ffplay").get(0).info().arguments().get()).contains("-f lavfi -i testsrc")));
        // a stop while the player is still starting is not taken (VideoModule's state): it is asked again until the player ends
        assertTrue("preview left", waitFor(8000, () -> { try { get(B, "API_VideoPreview&type=0"); } catch (Exception e) { } return children(b, "ffplay").isEmpty(); }));
        get(A, "API_Call&peer=sip:vt_bob@127.0.0.1:5852");
        ringing(B);
        get(B, "API_Accept&line=-1");
        assertTrue(waitFor(5000, () -> { try { return get(A, "API_GetCurrentConnectedCallCount").equals("1"); } catch (Exception e) { return false; } }));
        get(A, "API_ScreenShare&peer=vt_bob");
        Thread.sleep(1500);
        assertTrue(get(B, "API_ScreenShareAccept&peer=vt_alice").startsWith("OK"));
        assertTrue(probe(bRecv), waitFor(20000, () -> probe(bRecv).equals("h264,1024")));
        assertTrue(get(B, "API_ScreenShareReject&peer=vt_alice").startsWith("OK"));
        assertTrue("video processes left", waitFor(8000, () -> children(b, "ffmpeg").size() == 0));
        assertEquals("1", get(B, "API_GetCurrentConnectedCallCount"));
    }

    /** A video call to a phone without video goes on with audio only: the answer refuses the video, no process starts. */
    @Test
    public void peerWithoutVideoKeepsAudio() throws Exception {
        Process a = program("vt_alice", 5850, A, VIDEO, CAMERA);
        program("vt_bob", 5852, B);
        get(A, "API_SoftphoneVideoCall&peer=sip:vt_bob@127.0.0.1:5852");
        ringing(B);
        get(B, "API_Accept&line=-1");
        assertTrue(waitFor(5000, () -> { try { return get(A, "API_GetCurrentConnectedCallCount").equals("1"); } catch (Exception e) { return false; } }));
        Thread.sleep(2000);
        assertEquals(0, children(a, "ffmpeg").size() + children(a, "ffplay").size());
    }
}
