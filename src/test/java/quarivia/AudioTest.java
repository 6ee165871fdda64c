/*
 * Drives the phone end to end over loopback: sipp processes answer or place calls, a plain UDP
 * socket stands in as an RTP peer, and what is played locally is read back through a capture line.
 * Each test starts the phone with startPhone, whose listener collects every notification into
 * heard, and then polls that list with waitFor; callSipp empties it first so only the current
 * call's notifications can match. Audio is judged by toneShare, a Goertzel measure of how much of
 * a PCM buffer's power lies at one frequency, applied to media taken from the call or to pieces
 * read by listen. stopAudio runs after every test: it ends sipp, the capture line and the phone,
 * and puts back the codec list saved by keepCodecList.
 */
package quarivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.TargetDataLine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 3, 5, 10 and 11 on the audio path: calls from the SDK to a sipp UAS on 127.0.0.1 that echoes
 * RTP (src/test/resources/sip/uas_echo.xml), and sounds on the PulseAudio null sink, heard on its
 * monitor. Tones are told apart by their frequency, since the sink is shared.
 */
public class AudioTest extends PhoneTestBase {
    static final int SIP_PORT = 5173;
    /**
     * SIPP_PORT is where sipp listens for the phone's calls and SIPP_MEDIA_PORT is its media port;
     * RTP_PEER_PORT is where the header test's own UDP socket listens, and sipp's answer can
     * advertise it in place of the media port.
     */
    static final int SIPP_PORT = 5080;
    static final int SIPP_MEDIA_PORT = 5082;
    static final int RTP_PEER_PORT = 5088;
    /**
     * Frequency of the test's own tones, looked for by toneShare both in call media and on the
     * monitor.
     */
    static final int TONE = 1300;

    /**
     * The one sipp process owned by startSipp: each new call to startSipp ends it first, and
     * stopAudio ends it last.
     */
    Process sipp;
    /**
     * Opened on first use by listen and closed in stopAudio, so a test that never listens never
     * opens a capture line.
     */
    TargetDataLine monitor;
    String codecs;
    /**
     * Written on the phone's notification thread and read on the test thread, so every access
     * locks the list.
     */
    final List<SIPNotification> heard = new ArrayList<SIPNotification>();

    @Before
    public void keepCodecList() throws Exception {
        // Saved before each test so stopAudio can put the process-wide value back whatever the
        // test's settings did to it.
        codecs = PhoneCore.codecList;
    }

    @After
    public void stopAudio() throws Exception {
        // sipp is ended and waited for first, so its ports are free before the next test starts
        // its own.
        if (sipp != null) {
            sipp.destroy();
            sipp.waitFor();
        }
        if (monitor != null) monitor.close();
        if (sc != null) stopPhone();
        // the codec list is process-wide: later tests start from the one found
        PhoneCore.codecList = codecs;
    }

    /** Starts the phone (no registration) on SIP_PORT as startStack does; its notifications as objects in heard. */
    quarivia_2 startPhone(String... keyValues) throws Exception {
        // The phone runs on SIP_PORT unless keyValues carry their own signalingport.
        startStack(SIP_PORT, keyValues);
        sc.setNotificationListener(new SIPNotificationListener() {
            // Keeps every notification in arrival order; nothing is ever removed except by
            // callSipp's clear.
            public void onAll(SIPNotification n) {
                synchronized (heard) {
                    heard.add(n);
                }
            }
        });
        return sc.getStack();
    }

    /** sipp answering with one codec (payload type, rtpmap) and telephone-event dtmfPt, echoing RTP. */
    void startSipp(int pt, String rtpmap, int dtmfPt) throws Exception {
        startSipp(pt, rtpmap, dtmfPt, SIPP_MEDIA_PORT);
    }

    /** The same, with the answer's RTP port set to rtpPort. */
    void startSipp(int pt, String rtpmap, int dtmfPt, int rtpPort) throws Exception {
        // Each sipp listens on the same SIPP_PORT, so a running one must exit before the next can
        // bind.
        if (sipp != null) {
            sipp.destroy();
            sipp.waitFor();
        }
        // The -key values fill the scenario's answer: payload type, rtpmap, telephone-event type
        // and the RTP port it advertises, which may differ from the -mp port sipp echoes on.
        sipp = startSipp("sipp.txt", "uas_echo.xml", SIPP_PORT, "-key", "pt", String.valueOf(pt), "-key", "map", rtpmap, "-key", "dtmf", String.valueOf(dtmfPt), "-key", "mport", String.valueOf(rtpPort),
            "-mp", String.valueOf(SIPP_MEDIA_PORT), "-rtp_echo");
        // Gives sipp a moment to start before a call is placed to it.
        Thread.sleep(300);
    }

    /** Places a call to sipp and waits until it is connected. */
    void callSipp(quarivia_2 phone) throws Exception {
        // Notifications left by an earlier call would otherwise satisfy the waits below at once.
        heard.clear();
        assertTrue(phone.API_Call(-1, "sip:echo@127.0.0.1:" + SIPP_PORT));
        assertNotNull("call connected", waitFor(SIPNotification.Status.class, "Speaking", 5000));
        Thread.sleep(300);
    }

    /** The first notification of type whose text contains part, waiting up to ms. */
    <T extends SIPNotification> T waitFor(Class<T> type, String part, long ms) throws Exception {
        // The do-while scans the list at least once, so a ms of 0 still finds a notification
        // already there.
        long end = System.currentTimeMillis() + ms;
        do {
            synchronized (heard) {
                for (SIPNotification n : heard) {
                    // Returns the earliest matching notification; an empty part matches any
                    // notification of the type.
                    if (type.isInstance(n) && n.toString().contains(part)) return type.cast(n);
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** Share of the signal's power at frequency f (Goertzel): about 1 for a pure tone, 0 for silence. */
    static double toneShare(byte[] pcm, double f, int rate) {
        // A missing buffer counts as silence.
        if (pcm == null) return 0;
        // n counts 16-bit samples; an odd trailing byte is ignored.
        int n = pcm.length / 2;
        // c is the Goertzel coefficient for f; s1 and s2 hold the last two filter outputs and
        // energy the sum of squared samples.
        double c = 2 * Math.cos(2 * Math.PI * f / rate), s1 = 0, s2 = 0, energy = 0;
        for (int i = 0; i < n; i++) {
            int v = AudioUtil.readSample(pcm, 2 * i, false);
            energy += (double) v * v;
            // The Goertzel recurrence; after the loop, s1 and s2 give the power at f without a
            // full transform.
            double s0 = v + c * s1 - s2;
            s2 = s1;
            s1 = s0;
        }
        // Normalised so a pure sine reads about 1: for amplitude 10000 over 4000 samples the power
        // at f is about (10000·4000/2)² = 4e14, and energy·n/2 is about (4000·1e8/2)·2000 = 4e14.
        return energy > 0 ? (s1 * s1 + s2 * s2 - c * s1 * s2) / (energy * n / 2) : 0;
    }

    /** A WAV file of seconds of a sine tone at frequency f, 8 kHz mono. */
    File toneWav(double f, int seconds) throws Exception {
        // 8000 samples a second at 2 bytes each: 3 seconds make 48000 bytes, 24000 samples.
        byte[] pcm = new byte[8000 * 2 * seconds];
        // Amplitude 10000 keeps the sine well inside the 16-bit range.
        for (int i = 0; i < pcm.length / 2; i++) AudioUtil.writeSample((short) (Math.sin(2 * Math.PI * f * i / 8000) * 10000), pcm, 2 * i, false);
        File wav = new File(tmp, "tone" + (int) f + ".wav");
        // The frame count is the sample count, since a mono 16-bit frame is 2 bytes.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(8000, 16, 1, true, false), pcm.length / 2), AudioFileFormat.Type.WAVE, wav);
        return wav;
    }

    @Test(timeout = 90000)
    public void callsCarryAWavBothWaysWithEachCodecAndCountRtpInTheStatusLine() throws Exception {
        // The codec setting's order decides the order of the offer checked below.
        quarivia_2 phone = startPhone("codec", "g729,opus,pcma,pcmu");
        // the microphone (the sink's monitor) is silenced: what comes back is only what was played in
        phone.API_SetVolume(0, 0, -1);
        // Three seconds of the tone, long enough to still be playing while the echoed audio is
        // read.
        File wav = toneWav(TONE, 3);
        // payload type, rtpmap, sample rate of the decoded audio; opus on another dynamic type than offered
        Object[][] cases = { { 0, "PCMU/8000", 8000 }, { 8, "PCMA/8000", 8000 }, { 18, "G729/8000", 8000 }, { 111, "opus/48000/2", 16000 } };
        for (Object[] c : cases) {
            // Each case gets a fresh sipp answering with only that case's codec; telephone-event
            // stays on 101.
            startSipp((Integer) c[0], (String) c[1], 101);
            callSipp(phone);
            // g729 is 18, opus is offered on 106, pcma is 8, pcmu is 0, then telephone-event 101;
            // checked once, on the first case.
            if ((Integer) c[0] == 0) assertTrue("offer in the order of the codec setting", phone.API_GetLastSentInvite().contains("RTP/AVP 18 106 8 0 101"));
            String name = (String) c[1];
            // 400 ms of received media before anything is played is the baseline: audio must
            // arrive, without the tone.
            byte[] before = phone.API_GetMedia(400);
            assertTrue(name + ": audio received", before != null && before.length > 0);
            // The third case value is the sample rate of the decoded media, so toneShare looks at
            // the right frequency; for opus that is 16000 although the rtpmap says 48000.
            assertTrue(name + ": no tone before the sound", toneShare(before, TONE, (Integer) c[2]) < 0.2);
            assertTrue(phone.API_PlaySound(1, wav.getPath(), 0, true, false, true, -1, "", false));
            // The sound is played into the call and echoed back; after 800 ms two 600 ms pieces,
            // 400 ms apart, are read and joined.
            Thread.sleep(800);
            phone.API_GetMedia(0);
            byte[] during = phone.API_GetMedia(600);
            Thread.sleep(400);
            during = concat(during, phone.API_GetMedia(600));
            // Only the PCMU case checks voice activity and buffer streaming, so those run once per
            // test.
            if ((Integer) c[0] == 0) {
                assertTrue("the sound sent is speech: " + phone.API_VAD(-1), phone.API_IsSpeaking());
                // 2.5 s more takes the 3 s sound past its end, so the activity check must then
                // report no speech.
                Thread.sleep(2500);
                assertFalse("after the sound, silence: " + phone.API_VAD(-1), phone.API_IsSpeaking());
                // a PCM buffer at 16 kHz streamed through the SDK into the call comes back too
                byte[] buf = new byte[16000 * 2];
                // One second of 1700 Hz at 16 kHz: 16000 samples, 32000 bytes, a frequency apart
                // from TONE.
                for (int i = 0; i < 16000; i++) AudioUtil.writeSample((short) (Math.sin(2 * Math.PI * 1700 * i / 16000) * 10000), buf, 2 * i, false);
                phone.API_GetMedia(0);
                assertTrue(phone.API_StreamSoundBuff(1, -1, buf, buf.length, true, 16000));
                Thread.sleep(300);
                // Looked for at 8000 because the media of a PCMU call is read back at that rate,
                // whatever rate the buffer was streamed at.
                assertTrue("streamed buffer came back", toneShare(phone.API_GetMedia(500), 1700, 8000) > 0.5);
                // A call with a null buffer and length 0 is followed by the check that the 1700 Hz
                // tone is gone.
                assertTrue(sc.streamSoundBuffer(-1, 0, null, 0));
                Thread.sleep(200);
                phone.API_GetMedia(0);
                assertTrue("stream stopped", toneShare(phone.API_GetMedia(300), 1700, 8000) < 0.2);
            }
            // Checked after the PCMU extras, on the audio read while the WAV was playing.
            assertTrue(name + ": the sound came back from the peer", toneShare(during, TONE, (Integer) c[2]) > 0.5);
            assertTrue(phone.API_Hangup());
            // The Status notification for the hang-up carries the call's RTP packet counts.
            SIPNotification.Status st = waitFor(SIPNotification.Status.class, ",Hangup,", 3000);
            assertNotNull(st);
            // More than 50 packets each way shows media flowed both ways for the whole call, not
            // only at its start.
            assertTrue(name + ": rtp sent " + st.getRtpsent(), st.getRtpsent() > 50);
            assertTrue(name + ": rtp received " + st.getRtprec(), st.getRtprec() > 50);
            assertNotNull(waitFor(SIPNotification.CDR.class, "", 3000));
            // sipp exits by itself once its scenario sees the call end; exit value 0 means the
            // scenario ran through.
            assertTrue(name + ": sipp saw the call end", sipp.waitFor(5, java.util.concurrent.TimeUnit.SECONDS) && sipp.exitValue() == 0);
        }
    }

    void stopPhone() throws Exception {
        // Clearing the field afterwards lets stopAudio skip a second stop and lets a test start
        // another phone.
        sc.stop(true);
        sc.waitForStackMs(5000);
        sc = null;
    }

    /** sipp on port answering PCMU and echoing RTP on mport; the phone's call to it on line, connected. */
    void callEcho(quarivia_2 phone, int line, int port, int mport) throws Exception {
        // Each echo call uses its own sipp port and media port, so two can run side by side on
        // different lines.
        startSipp("echo" + port + ".txt", "uas_echo.xml", port, "-key", "pt", "0", "-key", "map", "PCMU/8000", "-key", "dtmf", "101", "-key", "mport", String.valueOf(mport), "-mp", String.valueOf(mport), "-rtp_echo");
        Thread.sleep(300);
        assertTrue(phone.API_Call(line, "sip:echo@127.0.0.1:" + port));
        assertNotNull("call connected", waitFor(SIPNotification.Status.class, "STATUS," + line + ",Speaking", 5000));
        // Waits up to 3 s, failing the test on timeout, until the line's media session exists with
        // a recorder set.
        for (long end = System.currentTimeMillis() + 3000; phone.mediaOf(line) == null || phone.mediaOf(line).recorder == null; Thread.sleep(20)) assertTrue("media started", System.currentTimeMillis() < end);
    }

    /** 3 s of a sine at f Hz, 8 kHz. */
    static byte[] tone(double f) {
        // 24000 samples at 8 kHz make 3 seconds, 2 bytes each.
        byte[] b = new byte[48000];
        for (int i = 0; i < 24000; i++) AudioUtil.writeSample((short) (Math.sin(2 * Math.PI * f * i / 8000) * 10000), b, 2 * i, false);
        return b;
    }

    @Test(timeout = 60000)
    public void eachCallKeepsTheVolumeSetForItsLine() throws Exception {
        // Its own signaling port, apart from the other tests' phones.
        quarivia_2 phone = startPhone("signalingport", "6122");
        phone.API_SetVolume(0, 0, -1);
        callEcho(phone, 1, 6140, 6142);
        callEcho(phone, 2, 6141, 6146);
        assertTrue(phone.API_SetVolume(1, 20, 1));
        assertTrue(sc.setVolumeEx(30, 80, 2));
        assertEquals(20, phone.API_GetVolume(1, 1));
        assertEquals(80, phone.API_GetVolume(1, 2));
        assertEquals(30, phone.API_GetVolume(0, 2));
        // Per-line volumes leave the device's own speaker volume at 50.
        assertEquals("the device's volume stays", 50, phone.API_GetVolume(1));
        // the echo of line 2 silenced, that of line 1 heard
        assertTrue(phone.API_SetVolume(1, 0, 2));
        assertTrue(phone.API_SetVolume(0, 0, 2));
        assertTrue(phone.API_SetVolume(1, 50, 1));
        byte[] a = tone(1000), b = tone(1700);
        assertTrue(phone.API_StreamSoundBuff(1, 1, a, a.length, true, 8000));
        assertTrue(phone.API_StreamSoundBuff(1, 2, b, b.length, true, 8000));
        assertTrue("line 1 heard, line 2 not", hears(2500, x -> toneShare(x, 1000, 8000) > 0.5 && toneShare(x, 1700, 8000) < 0.05));
        assertTrue(phone.API_Hangup(-2, ""));
    }

    @Test(timeout = 60000)
    public void vadAndRtpstatNotificationsReportTheCall() throws Exception {
        // Turns on VAD notifications every 1000 ms and RTP statistics.
        quarivia_2 phone = startPhone("signalingport", "6123", "vadstat", "1", "vadstat_ival", "1000", "rtpstat", "1");
        phone.API_SetVolume(0, 0, -1);
        callEcho(phone, 1, 6140, 6142);
        byte[] a = tone(1000);
        assertTrue(phone.API_StreamSoundBuff(1, 1, a, a.length, true, 8000));
        // the tone sent and heard back: both sides speak, at a level
        SIPNotification.VAD v = waitFor(SIPNotification.VAD.class, "local_speaking: true remote_vad: true", 5000);
        assertNotNull(v);
        assertEquals(1, v.getLine());
        // Peak remote level must be at least the average, and both sides must report speech while
        // the tone is echoed.
        assertTrue(v.toString(), v.getLocalValid() && v.getRemoteSpeaking() && v.getRemoteAvg() > 0 && v.getRemoteMax() >= v.getRemoteAvg());
        SIPNotification.RTPStat r = waitFor(SIPNotification.RTPStat.class, "", 3000);
        assertNotNull(r);
        MediaSession ms = phone.mediaOf(1);
        // A report taken earlier can't count more packets than the media session has counted by
        // now, and must count some.
        assertTrue(r.toString(), r.getSent() > 0 && r.getSent() <= ms.sentCount && r.getRec() > 0 && r.getRec() <= ms.packetCount);
        assertEquals("no loss on the loopback", SIPNotification.RTPStat.QUALITY_HIGHEST, r.getQuality());
        assertEquals(0, r.getLoss());
        // Poll hands back the same notifications as text; the VAD and RTPSTAT lines must both be
        // in it.
        String polled = phone.API_Poll(false);
        assertTrue(polled, polled.contains("VAD,line: 1 local_vad: ") && polled.contains("RTPSTAT,5,"));
        assertTrue(phone.API_Hangup());
    }

    @Test(timeout = 60000)
    public void dtmfReachesThePeerAsRfc2833EventsOnTheAnsweredPayloadTypeOrInBand() throws Exception {
        // Default DTMF settings: digits go as RFC 2833 events.
        quarivia_2 phone = startPhone();
        phone.API_SetVolume(0, 0, -1);
        // the answer moves telephone-event to 96: events go out and are recognised on it
        startSipp(0, "PCMU/8000", 96);
        callSipp(phone);
        // Both digits of 7# must come back, each as its own DTMF notification.
        assertTrue(phone.API_Dtmf(-1, "7#"));
        SIPNotification.DTMF d = waitFor(SIPNotification.DTMF.class, ",7,", 4000);
        assertNotNull("the event came back from the peer", d);
        assertEquals("7", d.getMsg());
        assertNotNull(waitFor(SIPNotification.DTMF.class, ",#,", 4000));
        assertTrue(phone.API_Hangup());
        assertNotNull(waitFor(SIPNotification.CDR.class, "", 3000));
        // The second phone needs other settings, so the first is stopped before it starts.
        stopPhone();

        // dtmfmode 4: the digit is a tone in the audio, found again in the echoed audio (detectdtmf)
        phone = startPhone("dtmfmode", "4", "detectdtmf", "1");
        phone.API_SetVolume(0, 0, -1);
        startSipp(8, "PCMA/8000", 101);
        callSipp(phone);
        // Only log text written after this point is checked, so the earlier call's events can't
        // count.
        int mark = log().length();
        assertTrue(phone.API_Dtmf(-1, "5"));
        assertNotNull("the tone came back from the peer", waitFor(SIPNotification.DTMF.class, ",5,", 4000));
        // In mode 4 the log must hold no event-sent entry; the digit found came back as a tone in
        // the audio.
        assertFalse("no RFC 2833 event in in-band mode", log().substring(mark).contains("EVENT,rtp dtmf sent"));
        assertTrue(phone.API_Hangup());
    }

    @Test(timeout = 60000)
    public void callRecordingIsRefusedWithoutTheLicence() throws Exception {
        // the setting that records every call is turned off at start, the API refuses, no file is made
        quarivia_2 phone = startPhone("voicerecording", "1");
        startSipp(0, "PCMU/8000", 101);
        callSipp(phone);
        File wav = new File(tmp, "call.wav");
        assertFalse(phone.API_VoiceRecord(1, 1, wav.getPath(), -1));
        assertEquals("", phone.API_GetLastRecFileName());
        assertTrue(phone.API_Hangup());
        assertNotNull(waitFor(SIPNotification.CDR.class, "", 3000));
        assertFalse(wav.exists());
        // No WAV of any name may appear in tmp, not only the one asked for.
        for (String f : tmp.list()) assertFalse("recorded: " + f, f.endsWith(".wav"));
        assertTrue(log().contains("WARNING,voice record"));
    }

    /** True when within ms a piece of 250 ms on the monitor is heard as the test asks (a sound that starts or stops late is waited for). */
    boolean hears(long ms, java.util.function.Predicate<byte[]> heard) throws Exception {
        // A piece is always listened to before the deadline is checked, so a check can run up to
        // 250 ms past ms.
        long end = System.currentTimeMillis() + ms;
        while (!heard.test(listen(250))) if (System.currentTimeMillis() > end) return false;
        return true;
    }
    /**
     * ringing wants TONE over half of a piece's power; silent wants it under a fifth, so other
     * sounds on the sink don't matter.
     */
    boolean ringing(long ms) throws Exception { return hears(ms, b -> toneShare(b, TONE, 8000) > 0.5); }
    boolean silent(long ms) throws Exception { return hears(ms, b -> toneShare(b, TONE, 8000) < 0.2); }

    /** Sound on the null sink as heard on its monitor during ms. */
    byte[] listen(int ms) throws Exception {
        // 8 kHz mono 16-bit signed little-endian, the same format toneShare reads.
        if (monitor == null) {
            AudioFormat f = new AudioFormat(8000, 16, 1, true, false);
            monitor = AudioSystem.getTargetDataLine(f);
            // A 3200-byte buffer holds 200 ms.
            monitor.open(f, 3200);
            monitor.start();
        }
        // Drops what was buffered before this call, so the bytes returned start now.
        monitor.flush();
        // 16 bytes per ms: 8000 samples a second at 2 bytes; 250 ms make 4000 bytes.
        byte[] b = new byte[16 * ms];
        // read may return fewer bytes than asked, so reading goes on until the buffer is full.
        for (int n = 0; n < b.length;) n += monitor.read(b, n, b.length - n);
        return b;
    }

    @Test(timeout = 60000)
    public void soundsPlayLocallyAtTheSetVolumeAndRingTonesStartAndStop() throws Exception {
        // the ring tone file has the test's own frequency: other programs may ring on the shared sink
        File wav = toneWav(TONE, 1);
        // The one-second tone WAV becomes the ring tone.
        quarivia_2 phone = startPhone("ringtone", wav.getPath());
        assertTrue(phone.API_GetAudioDeviceList(0).toLowerCase().contains("default"));
        assertTrue(phone.API_GetAudioDeviceList(1).toLowerCase().contains("default"));
        // An unknown device name is refused, the "default" device is accepted.
        assertFalse("an unknown device is refused", phone.API_SetAudioDevice(1, "nosuchdevice", 1));
        assertTrue(phone.API_SetAudioDevice(1, "default", 1));
        // through the SDK: on the speaker, not into a call
        assertTrue(sc.playSound(-1, wav.getPath(), false, true, 0));
        assertTrue("played locally", ringing(3000));
        // An empty file name here is followed by the check that the tone stopped.
        assertTrue(phone.API_PlaySound(0, "", 0, true, true, false, -1, "", false));
        assertTrue("stopped", silent(3000));
        assertTrue(phone.API_SetVolume(1, 0, -1));
        assertEquals(0, phone.API_GetVolume(1));
        // Played with the speaker at 0, the tone must not show on the monitor.
        assertTrue(phone.API_PlaySound(1, wav.getPath(), 0, true, true, false, -1, "", false));
        Thread.sleep(300);
        assertTrue("speaker volume 0", toneShare(listen(500), TONE, 8000) < 0.2);
        phone.API_PlaySound(0, "", 0, true, true, false, -1, "", false);
        // 101 is refused; 50 is accepted and restores the volume.
        assertFalse(phone.API_SetVolume(1, 101, -1));
        assertTrue(phone.API_SetVolume(1, 50, -1));
        // the ring tone repeats until stopped
        assertTrue(phone.API_StartRing(-1));
        assertTrue("ringing", ringing(3000));
        // The file lasts one second, so still ringing after another second's sleep shows it is
        // repeated.
        Thread.sleep(1000);
        assertTrue("ringing again", ringing(3000));
        assertTrue(phone.API_StopRing(-1));
        assertTrue("ring stopped", silent(3000));
    }

    /** The next RTP packet from the phone (the socket's timeout applies). */
    static java.net.DatagramPacket receive(java.net.DatagramSocket s) throws Exception {
        // 1500 bytes holds any packet on the loopback; getData returns the whole buffer, so header
        // offsets stay valid.
        java.net.DatagramPacket p = new java.net.DatagramPacket(new byte[1500], 1500);
        s.receive(p);
        return p;
    }

    /**
     * Big-endian, as RTP headers are: two bytes into an unsigned 16-bit value.
     */
    static int u16(byte[] b, int off) {
        return ((b[off] & 0xff) << 8) | (b[off + 1] & 0xff);
    }

    static long u32(byte[] b, int off) {
        // Built as long so values over 2^31, such as timestamps, stay positive.
        return ((long) u16(b, off) << 16) | u16(b, off + 2);
    }

    /** An RFC 2833 packet: event, end flag, duration, on payload type pt. */
    static byte[] event(int pt, int seq, long ts, int ev, boolean end, int duration) {
        // 12-byte RTP header (version 2, no marker, SSRC bytes 1,2,3,4) then the 4-byte event:
        // code, end bit 0x80 with volume 10, 16-bit duration.
        byte[] p = { (byte) 0x80, (byte) pt, (byte) (seq >> 8), (byte) seq, (byte) (ts >> 24), (byte) (ts >> 16), (byte) (ts >> 8), (byte) ts, 1, 2, 3, 4,
            (byte) ev, (byte) (end ? 0x8a : 0x0a), (byte) (duration >> 8), (byte) duration };
        return p;
    }

    @Test(timeout = 60000)
    public void rtpHeadersFollowTheAnsweredSdpAndReceivedEventsAreReportedOnce() throws Exception {
        quarivia_2 phone = startPhone();
        // The test's own RTP peer, bound where sipp's answer sends the phone's media.
        java.net.DatagramSocket peer = new java.net.DatagramSocket(RTP_PEER_PORT, java.net.InetAddress.getByName("127.0.0.1"));
        try {
            peer.setSoTimeout(2000);
            // opus: a 48 kHz RTP clock on the answered payload type, whatever the coding rate
            Object[][] cases = { { 0, "PCMU/8000", 160 }, { 111, "opus/48000/2", 960 } };
            for (Object[] c : cases) {
                int pt = (Integer) c[0];
                // The answer advertises RTP_PEER_PORT and telephone-event 96, so the phone's
                // packets reach this socket.
                startSipp(pt, (String) c[1], 96, RTP_PEER_PORT);
                callSipp(phone);
                // what the call before left in the socket
                peer.setSoTimeout(50);
                try {
                    while (true) receive(peer);
                } catch (java.net.SocketTimeoutException e) {
                }
                peer.setSoTimeout(2000);
                java.net.DatagramPacket first = receive(peer);
                // The source port of the phone's RTP must be the one its offer advertised.
                assertTrue("sent from the port of the offer", phone.API_GetLastSentInvite().contains("m=audio " + first.getPort() + " "));
                // SSRC at offset 8, sequence at 2, timestamp at 4 of the first packet are the
                // reference for the next 20.
                long ssrc = u32(first.getData(), 8);
                int seq = u16(first.getData(), 2);
                long ts = u32(first.getData(), 4);
                for (int i = 0; i < 20; i++) {
                    byte[] p = receive(peer).getData();
                    assertEquals(0x80, p[0] & 0xff);
                    assertEquals(pt, p[1] & 0x7f);
                    assertEquals(ssrc, u32(p, 8));
                    // Sequence grows by 1 and the timestamp by the case step, both wrapping: 160
                    // for 20 ms at 8 kHz, 960 for opus on its 48 kHz clock.
                    assertEquals("sequence", (seq + 1) & 0xffff, u16(p, 2));
                    assertEquals("timestamp step", (ts + (Integer) c[2]) & 0xffffffffL, u32(p, 4));
                    seq = u16(p, 2);
                    ts = u32(p, 4);
                }
                // The opus case ends after the header checks; only PCMU goes on to DTMF.
                if (pt != 0) {
                    assertTrue(phone.API_Hangup());
                    break;
                }
                // a digit: events on the answered type 96, one timestamp, growing duration, three end packets
                assertTrue(phone.API_Dtmf(-1, "4"));
                java.net.DatagramPacket d = receive(peer);
                // Up to 50 audio packets are skipped until the first packet on type 96 arrives.
                for (int i = 0; i < 50 && (d.getData()[1] & 0x7f) != 96; i++) d = receive(peer);
                assertEquals("event on the answered payload type", 96, d.getData()[1] & 0x7f);
                long evTs = u32(d.getData(), 4);
                // The marker bit (0x80 of byte 1) is set on the first event packet.
                assertTrue("marker on the first event packet", (d.getData()[1] & 0x80) != 0);
                int ends = 0, duration = 0;
                // Until three end packets: every event packet has code 4 and the same timestamp,
                // and its duration never shrinks.
                while (ends < 3) {
                    byte[] p = d.getData();
                    if ((p[1] & 0x7f) == 96) {
                        assertEquals(4, p[12]);
                        assertEquals(evTs, u32(p, 4));
                        assertTrue(u16(p, 14) >= duration);
                        duration = u16(p, 14);
                        if ((p[13] & 0x80) != 0) ends++;
                    }
                    if (ends < 3) d = receive(peer);
                }
                // The next audio packet's timestamp lies at least the event's last duration past
                // the event's start.
                byte[] after = receive(peer).getData();
                assertEquals("audio again after the event", pt, after[1] & 0x7f);
                assertTrue("audio timestamps move past the event", u32(after, 4) - evTs >= duration);

                // events from the peer: a digit sent as 2 progress and 3 end packets is reported once
                java.net.SocketAddress phoneRtp = first.getSocketAddress();
                // Sequences run 100 to 104 for the first digit and 105 to 109 for the second.
                int s = 100;
                for (long t : new long[] { 8000, 16000 }) {
                    // Two digits with timestamps 8000 and 16000: for each, packets 0 and 1 are
                    // progress and 2 to 4 carry the end bit, durations 160 to 800.
                    for (int i = 0; i < 5; i++) peer.send(new java.net.DatagramPacket(event(96, s, t, 9, i >= 2, 160 * (i + 1)), 16, phoneRtp));
                    s += 5;
                }
                // Gives the phone time to report both digits before heard is counted.
                Thread.sleep(500);
                int nines = 0;
                synchronized (heard) {
                    for (SIPNotification n : heard) if (n instanceof SIPNotification.DTMF && "9".equals(((SIPNotification.DTMF) n).getMsg())) nines++;
                }
                // Repeated end packets of one timestamp must not add reports: two timestamps, two
                // digits.
                assertEquals("two digits sent, two reported", 2, nines);
                assertTrue(phone.API_Hangup());
                assertNotNull(waitFor(SIPNotification.CDR.class, "", 3000));
            }
        } finally {
            peer.close();
        }
    }

    /** sipp calling the phone on LINE_PORT from sippPort (5371, 5373, 5375) with the scenario, its media ports apart. */
    Process callPhone(String scenario, int sippPort, String... more) throws Exception {
        // sipp places the call from sippPort with a media port 3 apart for each caller: 5371 gives
        // 5380, 5373 gives 5386, 5375 gives 5392.
        java.util.List<String> a = new ArrayList<String>(java.util.Arrays.asList("-s", "alice", "-mp", String.valueOf(5380 + (sippPort - 5371) * 3), "127.0.0.1:" + LINE_PORT));
        java.util.Collections.addAll(a, more);
        return startSipp("sipp" + sippPort + ".txt", scenario, sippPort, a.toArray(new String[0]));
    }

    /**
     * The phone's signaling port in the tests that take calls from sipp.
     */
    static final int LINE_PORT = 5301;

    /** Waits up to ms until the phone's call on the line (-1: any) is in the state (5 ringing, 7 talking); returns its line. */
    int awaitCall(quarivia_2 phone, int state, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // Only endpoints with role 0 count; the first in the wanted state gives its sessionId3
            // as the line.
            for (Object o : phone.common.stack.endpoints) {
                Endpoint ep = (Endpoint) o;
                if (ep.role == 0 && ep.state == state) return ep.sessionId3;
            }
            Thread.sleep(50);
        }
        // On timeout, the message lists every endpoint's role and state and the last 600
        // characters of the log, whitespace collapsed.
        StringBuilder d = new StringBuilder();
        for (Object o : phone.common.stack.endpoints) d.append(" " + ((Endpoint) o).role + "/" + ((Endpoint) o).state);
        String l = log().replaceAll("\\s+", " ");
        throw new AssertionError("no call in state " + state + "; role/state:" + d + "; log: " + l.substring(Math.max(0, l.length() - 600)));
    }

    @Test(timeout = 60000)
    public void incomingCallsRingUntilAnsweredOrCancelledAndTheActiveLineMovesOnWhenItsCallEnds() throws Exception {
        File wav = toneWav(TONE, 1);
        // Incoming calls ring with the test's own tone, so ringing and silent can tell the phone's
        // ring apart.
        quarivia_2 phone = startPhone("signalingport", String.valueOf(LINE_PORT), "ringtone", wav.getPath());
        // a call rings until answered
        Process a = callPhone("uac_call.xml", 5371, "-d", "8000");
        awaitCall(phone, 5, 5000);
        assertTrue("ringing", ringing(3000));
        assertTrue(phone.API_Accept(-1));
        // The first call's line is kept to check that the active line returns to it.
        int lineA = awaitCall(phone, 7, 10000);
        assertTrue("ring stopped on answer", silent(3000));
        // a second call rings until its caller cancels
        Process c = callPhone("uac_cancel.xml", 5373);
        awaitCall(phone, 5, 5000);
        assertTrue("second call rings", ringing(3000));
        // The cancelling caller ends by itself; its sipp must exit with 0.
        assertEquals(0, finish(c, 5000));
        assertTrue("ring stopped on the caller's hang-up", silent(3000));
        // a third call answered becomes the active line; when its caller hangs up, the line of the first call is active again
        Process b = callPhone("uac_call.xml", 5375, "-d", "1000");
        awaitCall(phone, 5, 5000);
        assertTrue(phone.API_Accept(-1));
        Thread.sleep(300);
        // Answering the third call makes its line active, not the first one's.
        assertTrue(phone.activeline != lineA);
        assertEquals(0, finish(b, 5000));
        long end = System.currentTimeMillis() + 3000;
        while (phone.activeline != lineA && System.currentTimeMillis() < end) Thread.sleep(50);
        assertEquals("switched back after the disconnect", lineA, phone.activeline);
        assertEquals(0, finish(a, 10000));
    }

    @Test(timeout = 30000)
    public void anOutgoingCallRefusedBusyPlaysTheBusyTone() throws Exception {
        // With playtone_busy set, a busy answer plays a tone locally.
        quarivia_2 phone = startPhone("signalingport", String.valueOf(LINE_PORT), "playtone_busy", "1");
        Process busy = startSipp("busy.txt", "uas_busy.xml", 5377);
        Thread.sleep(300);
        // Opens and starts the capture line before the call, so it is already running when the
        // tone begins.
        listen(200);
        assertTrue(phone.API_Call(-1, "sip:busy@127.0.0.1:5377", 0, 0, 0, ""));
        assertEquals(0, finish(busy, 5000));
        // Both frequencies must show, each above 0.2, as the power is split between the two.
        assertTrue("busy tone 480+620 Hz", hears(3000, b -> toneShare(b, 480, 8000) > 0.2 && toneShare(b, 620, 8000) > 0.2));
    }

    @Test(timeout = 60000)
    public void theGeoCheckAtStartAsksTheGeoServerForTheCountryOrWithPermissionThePosition() throws Exception {
        com.sun.net.httpserver.HttpServer geo = geostub.GeoServer.start(18349, "127.=DE:52.52:13.40", "10.=FR:48.85:2.35");
        try {
            String[] on = { "signalingport", String.valueOf(LINE_PORT), "geolocation", "1", "geolocation_server", "127.0.0.1:18349" };
            // Per case: geolocation type, permission, expected country, expected position; type 2
            // without permission gets neither.
            String[][] cases = { { "1", "0", "DE", "" }, { "2", "1", "", "52.52,13.40" }, { "2", "0", "", "" } };
            for (String[] c : cases) {
                quarivia_2 phone = startPhone(concat(on, new String[] { "geolocation_type", c[0], "geolocation_permission", c[1] }));
                long end = System.currentTimeMillis() + 3000;
                while ((phone.common.geoCountry + phone.common.geoPosition).length() < 1 && System.currentTimeMillis() < end) Thread.sleep(50);
                assertEquals(c[2], phone.common.geoCountry);
                assertEquals(c[3], phone.common.geoPosition);
                // Without permission the log is checked: a warning for type 2, the country event
                // for type 1.
                if (c[1].equals("0")) assertTrue(log().contains(c[0].equals("2") ? "WARNING,geo position not checked" : "EVENT,geo country: DE"));
                stopPhone();
            }
        } finally {
            geo.stop(0);
        }
    }

    static String[] concat(String[] a, String[] b) {
        // The result keeps a's order followed by b's.
        String[] r = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    static byte[] concat(byte[] a, byte[] b) {
        // A null side returns the other array itself, not a copy, so joining a missing first read
        // gives the second.
        if (a == null) return b;
        if (b == null) return a;
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
