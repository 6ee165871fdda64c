/*
 * Checks the phone's audio codecs, DTMF handling and WAV output by running known signals through
 * them and measuring what comes back. The sine helper produces 16-bit little-endian PCM frames
 * whose phase continues from frame to frame. The output is scored either with snr or with
 * AudioTest.toneShare after the first half second, which gives the codec time to settle. The offer
 * and incoming helpers place or take real calls so the SDP codec lists can be checked. Codec
 * settings are static on PhoneCore, so the @After method clears them after every test.
 */
package quarivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.jitsi.impl.neomedia.codec.audio.opus.Opus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Round trips through the codecs of the audio path (G.711, G.729, Opus), DTMF tones and WavWriter; the codecs a call offers and answers. */
public class CodecTest extends PhoneTestBase {
    /**
     * A fresh core for each test; every codec, tone and WAV object in the tests is built on it.
     */
    PhoneCore core;
    /**
     * A private folder per test that serves as the core's user directory and holds the WAV file.
     */
    File dir;

    @Before
    public void setUp() throws Exception {
        super.setUp();
        // A unique name under the working folder, so tests never share stored codec settings.
        dir = Files.createTempDirectory(new File(".").toPath(), "codec").toFile();
        core = new PhoneCore();
        // g9main keeps what it learnt about the codec in the stored settings
        core.setUserDirectory(dir.getPath());
    }

    @After
    public void keepCodecSettings() {
        // process-wide: the next test starts without them
        PhoneCore.codecList = "";
        PhoneCore.prefCodec = "";
    }

    /** The audio part of the INVITE the phone sends for a call to a closed port (the call is then hung up). */
    String offer(quarivia_2 phone) throws Exception {
        // Line -1 and a port where nothing answers: the INVITE is still built and recorded, which
        // is all this helper needs.
        assertTrue(phone.API_Call(-1, "sip:x@127.0.0.1:6149"));
        String invite = phone.API_GetLastSentInvite();
        assertTrue(phone.API_Hangup());
        // If the INVITE had no media line, indexOf returns -1 and substring throws, so the test
        // fails at this point.
        return invite.substring(invite.indexOf("m=audio"));
    }

    /** sipp on 6140 calls the phone on 6120 offering one codec; returns the phone's log from then on once sipp ended. */
    String incoming(quarivia_2 phone, String pt, String map) throws Exception {
        // Only log text written after this mark is returned, so earlier calls cannot satisfy the
        // caller's checks.
        int mark = log().length();
        // The pt and map keys fill the payload type and rtpmap of the scenario's single offered
        // codec; -mp sets sipp's media port and -d its default pause in ms.
        Process uac = startSipp("uac.out", "uac_offer.xml", 6140, "-key", "pt", pt, "-key", "map", map, "-s", "heidi", "-mp", "6142", "-d", "500", "127.0.0.1:6120");
        // The call arrives at an unknown moment, so accepting is retried every 50 ms until sipp
        // exits or 5 s pass.
        for (long end = System.currentTimeMillis() + 5000; uac.isAlive() && System.currentTimeMillis() < end; Thread.sleep(50)) phone.API_Accept(-1);
        // Exit code 0 from sipp means the whole scenario, including the expected answer, passed.
        assertEquals(0, finish(uac, 5000));
        return log().substring(mark);
    }

    @Test(timeout = 40000)
    public void aCodecTurnedOffIsNeitherOfferedNorAcceptedAndTheOpusAnswerNamesThePeersType() throws Exception {
        // Both G.729 and PCMU are disabled, so only PCMA and Opus remain to offer.
        quarivia_2 phone = startStack(6120, "use_g729", "0", "use_pcmu", "0");
        String offered = offer(phone);
        // Static types 0 (PCMU) and 18 (G.729) are absent, and 8 (PCMA) leads the list.
        assertTrue(offered, offered.contains(" RTP/AVP 8 106 101\r\n"));
        // 488 Not Acceptable Here is the refusal when no offered codec is enabled.
        assertTrue("G.729 alone refused", incoming(phone, "18", "G729/8000").contains("SIP/2.0 488 "));
        // Opus offered on 111 (the phone offers it on 106) is answered on 111
        String answered = incoming(phone, "111", "opus/48000/2");
        assertTrue(answered, answered.contains("RTP/AVP 111 101\r\na=rtpmap:111 opus/48000/2\r\n"));
    }

    @Test(timeout = 20000)
    public void prefcodecGoesFirstAndTheOtherCodecsStay() throws Exception {
        // G.729's type 18 moves to the front while 0, 8 and 106 keep their default order.
        assertTrue(offer(startStack(6121, "prefcodec", "g729")).contains(" RTP/AVP 18 0 8 106 101\r\n"));
    }

    /** samples of a sine at f Hz, amplitude 8000, as 16-bit LE PCM. */
    static byte[] sine(double f, int rate, int samples, int phase) {
        // Two bytes per sample, so 160 samples fill 320 bytes.
        byte[] pcm = new byte[samples * 2];
        // The phase offset continues the wave across frames; for example, 1000 Hz at 8000 Hz has 8
        // samples per period, and sample 2 reads sin(π/2)·8000 = 8000.
        for (int i = 0; i < samples; i++) AudioUtil.writeSample((short) (Math.sin(2 * Math.PI * f * (i + phase) / rate) * 8000), pcm, 2 * i, false);
        return pcm;
    }

    /** Signal-to-noise ratio in dB of b against a (same length). */
    static double snr(byte[] a, byte[] b, int len) {
        double s = 0, n = 0;
        // The step of 2 walks one sample at a time, and i + 1 < len drops a trailing odd byte.
        for (int i = 0; i + 1 < len; i += 2) {
            double x = AudioUtil.readSample(a, i, false), y = AudioUtil.readSample(b, i, false);
            s += x * x;
            n += (x - y) * (x - y);
        }
        // The floor of 1e-9 keeps an exact copy from dividing by zero; an error power 1/1000 of
        // the signal gives 30 dB.
        return 10 * Math.log10(s / Math.max(n, 1e-9));
    }

    @Test
    public void g711KeepsTheSignalAndUsesTheStandardCodes() {
        // 20 ms at 8 kHz: 160 samples in 320 bytes.
        byte[] pcm = sine(1000, 8000, 160, 0);
        for (boolean alaw : new boolean[] { false, true }) {
            byte[] coded = new byte[160];
            byte[] back = new byte[320];
            // G.711 uses one byte per sample, so 320 PCM bytes become 160 coded bytes.
            assertEquals(160, AudioUtil.g711Encode(pcm, 320, coded, alaw));
            assertEquals(320, AudioUtil.g711Decode(coded, 160, back, alaw));
            assertTrue((alaw ? "A" : "u") + "-law snr " + snr(pcm, back, 320), snr(pcm, back, 320) > 30);
        }
        // silence and full scale as G.711 writes them on the wire
        assertEquals((byte) 0xFF, AudioUtil.linearToUlaw(0));
        assertEquals((byte) 0xD5, AudioUtil.linearToAlaw(0));
        assertEquals((byte) 0x80, AudioUtil.linearToUlaw(32767));
        assertEquals((byte) 0xAA, AudioUtil.linearToAlaw(32767));
        assertEquals(0, AudioUtil.ulawToLinear((byte) 0xFF));
        // A-law has no exact zero step, so decoded silence is allowed a small offset.
        assertTrue(Math.abs(AudioUtil.alawToLinear((byte) 0xD5)) <= 8);
    }

    @Test(timeout = 20000)
    public void g729EncodesTenBytesPerTenMillisecondsAndDecodesTheTone() {
        // Separate instances keep the encoder and decoder states apart; init(true) sets up
        // encoding and init(false) decoding.
        g9main enc = new g9main(core), dec = new g9main(core);
        assertTrue(enc.init(true));
        assertTrue(dec.init(false));
        // A 20 ms frame codes to 20 bytes, which is 10 bytes per 10 ms.
        byte[] coded = new byte[20];
        byte[] back = new byte[320];
        byte[] all = new byte[320 * 50];
        for (int f = 0; f < 50; f++) {
            // 50 frames give one second of continuous tone, with the phase advancing 160 samples
            // per frame.
            assertEquals(20, enc.encode(sine(1000, 8000, 160, 160 * f), 320, coded));
            assertEquals(320, dec.decode(coded, 20, back));
            System.arraycopy(back, 0, all, 320 * f, 320);
        }
        // after the codec settled, the tone is what comes out
        byte[] tail = java.util.Arrays.copyOfRange(all, 320 * 25, all.length);
        assertTrue(AudioTest.toneShare(tail, 1000, 8000) > 0.8);
        // wrong direction or size gives nothing
        assertEquals(0, dec.encode(new byte[320], 320, coded));
        assertEquals(0, enc.encode(new byte[100], 100, coded));
    }

    @Test(timeout = 20000)
    public void opusRoundTripKeepsTheTone() throws Exception {
        Opus enc = new Opus(), dec = new Opus();
        // Both ends work at 16 kHz: 320 samples per 20 ms, or 640 bytes.
        enc.Init(core, true, -1011);
        dec.Init(core, false, -1011);
        try {
            byte[] coded = new byte[1500];
            byte[] back = new byte[4000];
            byte[] all = new byte[640 * 50];
            int n = 0;
            // the codec loads on its own thread; until then it encodes nothing
            for (int i = 0; i < 250 && n < 1; i++) {
                n = enc.encode(sine(1000, 16000, 320, 0), 640, coded);
                if (n < 1) Thread.sleep(20);
            }
            assertTrue("opus encoder ready", n > 0);
            for (int f = 0; f < 50; f++) {
                n = enc.encode(sine(1000, 16000, 320, 320 * f), 640, coded);
                // A coded packet must be non-empty and smaller than the 640 PCM bytes it came
                // from.
                assertTrue(n > 0 && n < 640);
                int m = 0;
                // The decoder loads on its own thread too, so each frame's decode is retried in
                // the same way.
                for (int i = 0; i < 250 && m < 1; i++) {
                    m = dec.decode(coded, n, back, 0);
                    if (m < 1) Thread.sleep(20);
                }
                assertEquals("20 ms at 16 kHz", 640, m);
                System.arraycopy(back, 0, all, 640 * f, 640);
            }
            byte[] tail = java.util.Arrays.copyOfRange(all, 640 * 25, all.length);
            assertTrue(AudioTest.toneShare(tail, 1000, 16000) > 0.8);
        } finally {
            // Both codecs are destroyed in the finally block, so they are released even when an
            // assertion fails.
            enc.Destroy();
            dec.Destroy();
        }
    }

    @Test
    public void everyDtmfKeyIsFoundAgainInItsToneAndInItsRfc2833Code() {
        // All 16 DTMF keys, including A to D.
        for (char k : "0123456789*#ABCD".toCharArray()) {
            String key = String.valueOf(k);
            short[] s = new DtmfTone(core, key).generateTone(8000, 16);
            byte[] pcm = new byte[s.length * 2];
            for (int i = 0; i < s.length; i++) AudioUtil.writeSample(s[i], pcm, 2 * i, false);
            // the middle of the tone (45 ms silence, 150 ms tone, 45 ms silence)
            assertEquals(key, AudioUtil.detectDtmfKey(pcm, 2 * 8000 * 80 / 1000, 320, 8000));
            // Mapping a key to its RFC 2833 event code and back must give the same key.
            assertEquals(key, MediaSession.dtmfEventKey(MediaSession.dtmfEventCode(k)));
        }
        // A single 1000 Hz tone is not a DTMF pair, so no key is found.
        assertEquals("", AudioUtil.detectDtmfKey(sine(1000, 8000, 160, 0), 0, 320, 8000));
        assertEquals(-1, MediaSession.dtmfEventCode('x'));
    }

    @Test
    public void wavWriterWritesAFileJavaSoundReadsBack() throws Exception {
        File f = new File(dir, "w.wav");
        // The values read back below show the file as mono, 16-bit, 8000 Hz.
        WavWriter w = WavWriter.create(core, f, 1, 0L, 16, 8000, false);
        byte[] pcm = sine(1000, 8000, 8000, 0);
        // Two writes of 8000 bytes give 16000 bytes, or 8000 samples (1 s).
        w.write(pcm, 0, 8000);
        w.write(pcm, 8000, 8000);
        // Two more samples bring the total to 8002 frames and 16004 bytes.
        w.writeSamples(new int[] { 1, -1 }, 2);
        w.close();
        AudioInputStream in = AudioSystem.getAudioInputStream(f);
        AudioFormat fmt = in.getFormat();
        assertEquals(8000f, fmt.getSampleRate(), 0.1f);
        assertEquals(16, fmt.getSampleSizeInBits());
        assertEquals(1, fmt.getChannels());
        assertEquals(8002, in.getFrameLength());
        byte[] back = new byte[16004];
        int n = 0;
        // read may return fewer bytes than asked, so the loop continues until the buffer is full
        // or the stream ends.
        for (int r; n < back.length && (r = in.read(back, n, back.length - n)) > 0;) n += r;
        in.close();
        assertEquals(16004, n);
        // The two extra samples sit right after the tone, little-endian, at bytes 16000 and 16002.
        assertEquals(1, AudioUtil.readSample(back, 16000, false));
        assertEquals(-1, AudioUtil.readSample(back, 16002, false));
        // Above 90 dB means the tone came back essentially bit-exact.
        assertTrue(snr(pcm, back, 16000) > 90);
    }
}
