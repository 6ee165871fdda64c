package quarivia;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.Socket;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

/**
 * SIPREC (job 18): the program as recording client forks a call to a program configured as recording server, which
 * reports the recording metadata and mixes the two streams; the recording file itself is licensed and refused in the
 * demo state. The AI voice agent (job 19): a call's audio goes to the AI service (the stand-in stubs/aistub), its
 * answer is played into the call, its text and transcripts are reported, and it moves the call on request.
 */
public class SiprecAiTest extends PhoneTestBase {
    static final int TONE = 1300;

    /** A WAV file of seconds of a sine tone at frequency f, 8 kHz mono. */
    File toneWav(double f, int seconds) throws Exception {
        byte[] pcm = new byte[8000 * 2 * seconds];
        for (int i = 0; i < pcm.length / 2; i++) AudioUtil.writeSample((short) (Math.sin(2 * Math.PI * f * i / 8000) * 10000), pcm, 2 * i, false);
        File wav = new File(tmp, "tone.wav");
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(8000, 16, 1, true, false), pcm.length / 2), AudioFileFormat.Type.WAVE, wav);
        return wav;
    }

    @Test(timeout = 60000)
    public void callRecordedBySiprecIsReportedAndMixedByTheRecordingServer() throws Exception {
        // the peer plays speech (sipp's g711a.pcap); the recording client sends a tone; the recording server is this process
        startSipp("sipp.out", "uas_play.xml", 5952, "-mp", "26100");
        quarivia_2 srs = startStack(5951, "siprec_srs", "2", "rtpport", "26200", "voicerecording", "1");
        startProgram(folder("src"), 18950, "signalingport=5950", "rtpport=26300", "siprec_src=2", "siprec_srs_uri=sip:srs@127.0.0.1:5951");
        // the client's microphone (the shared sink's monitor) is silenced: it sends only the tone
        assertTrue(get(18950, "function=API_SetVolume&dev=0&volume=0&line=-1").startsWith("OK"));
        assertTrue(get(18950, "function=API_Call&line=-1&peer=sip%3Auas%40127.0.0.1%3A5952").startsWith("OK"));
        String srsNote = await("SRS,", 10000);
        assertTrue(srsNote, srsNote.contains(",sip:uas@127.0.0.1:5952,uas,Sending,false"));
        srs.API_GetMedia(0);
        Thread.sleep(1000);
        byte[] speech = srs.API_GetMedia(500);
        assertTrue("the peer's speech is recorded", speech != null && speech.length > 8000 && AudioTest.toneShare(speech, TONE, 8000) < 0.2);
        assertTrue(get(18950, "function=API_PlaySound&file=" + toneWav(TONE, 4).getPath() + "&islocal=false&toremotepeer=true").startsWith("OK"));
        Thread.sleep(500);
        srs.API_GetMedia(0);
        Thread.sleep(1000);
        double share = AudioTest.toneShare(srs.API_GetMedia(500), TONE, 8000);
        assertTrue("the mix holds the tone and the speech: " + share, share > 0.2 && share < 0.95);
        // writing the mix to a file is the call recording: refused without the licence
        File[] wavs = tmp.listFiles((d, n) -> n.startsWith("rec_"));
        assertEquals(0, wavs.length);
        assertTrue(get(18950, "function=API_Hangup&line=-1").startsWith("OK"));
        await("STATUS,1,Call Finished", 5000);
    }

    /** A call endpoint of the phone with the addresses and names of a call. */
    static Endpoint call(quarivia_2 phone, String local, String localName, String remote, String remoteName) {
        Endpoint ep = new Endpoint(0, 2, phone, null, "", "", "", 0);
        ep.localUri = local;
        ep.localDisplay = localName;
        ep.remoteUri = remote;
        ep.remoteDisplay = remoteName;
        ep.message = new SipMessage();
        ep.sessionId3 = 1;
        return ep;
    }

    @Test(timeout = 30000)
    public void recordingServerReadsTheMetadataOfTheClientOnce() throws Exception {
        quarivia_2 phone = startStack(5953);
        Endpoint recorded = call(phone, "sip:alice@127.0.0.1", "Alice", "sip:bob@127.0.0.1", "Bob");
        SiprecSession src = new SiprecSession(SiprecSession.TYPE_SRC, recorded);
        src.peerCall = recorded;
        String xml = src.buildXml();
        SiprecSession srs = new SiprecSession(SiprecSession.TYPE_SRS, call(phone, "sip:srs@127.0.0.1", "", "sip:src@127.0.0.1", ""));
        srs.notifySrs(xml, false);
        assertEquals("SRS,1," + src.sessionId + "," + recorded.callId + "," + src.sipSessionId + "," + src.participantId + ",sip:alice@127.0.0.1,Alice,,"
            + src.remoteParticipantId + ",sip:bob@127.0.0.1,Bob,Sending,false", await("SRS,", 2000));
        srs.notifySrs(xml, false);
        Thread.sleep(300);
        synchronized (notes) { for (String n : notes) assertFalse("the same metadata is reported once", n.startsWith("SRS,")); }
        // a comma in a name does not shift the fields after it
        SiprecSession named = new SiprecSession(SiprecSession.TYPE_SRC, call(phone, "sip:alice@127.0.0.1", "Alice", "sip:bob@127.0.0.1", "Doe,Bob"));
        named.peerCall = named.call;
        srs.notifySrs(named.buildXml(), false);
        String note = await("SRS,", 2000);
        assertTrue(note, note.endsWith(",sip:bob@127.0.0.1,Doe Bob,Sending,false") && note.split(",").length == 14);
    }

    @Test(timeout = 30000)
    public void recordingServerMixesTwoStreamsToTheirAverageWithTheMixGain() throws Exception {
        quarivia_2 phone = startStack(5954);
        SiprecSession s = new SiprecSession(SiprecSession.TYPE_SRS, call(phone, "sip:srs@127.0.0.1", "", "sip:src@127.0.0.1", ""));
        MediaStream2 a = new MediaStream2(), b = new MediaStream2();
        s.streams.add(a);
        s.streams.add(b);
        byte[] pa = new byte[320], pb = new byte[320];
        for (int i = 0; i < 160; i++) {
            AudioUtil.writeSample((short) 1000, pa, 2 * i, false);
            AudioUtil.writeSample((short) 3000, pb, 2 * i, false);
        }
        s.appendAudio(a, pa, 160);
        s.appendAudio(b, pb, 320);
        assertTrue(s.isReadyToMix(a));
        byte[] out = new byte[20000];
        // the part both streams hold: (1000 + 3000) / 2 times the gain of two streams (sqrt 2)
        assertEquals(160, s.mixAudio(out));
        assertEquals(2828, AudioUtil.readSample(out, 0, false));
        assertEquals(2828, AudioUtil.readSample(out, 158, false));
        // the rest of the second stream stays for the next mix
        assertEquals(160, b.bufferLength);
    }

    /** Starts the AI stand-in on 127.0.0.1:port and waits until it listens. */
    void startAiStandIn(int port) throws Exception {
        Process p = start(tmp, "ai.out", "java", "-cp", System.getProperty("java.class.path"), "aistub.AiServer", String.valueOf(port));
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", port)) { return; } catch (java.io.IOException e) { }
            assertTrue("AI stand-in not listening", System.currentTimeMillis() < end && p.isAlive());
            Thread.sleep(200);
        }
    }

    @Test(timeout = 60000)
    public void aiAgentHearsTheCallerAnswersIntoTheCallReportsItsTextAndTransfersOnRequest() throws Exception {
        startAiStandIn(19000);
        startSipp("sipp.out", "uas_play.xml", 5962, "-mp", "26600");
        quarivia_2 agent = startStack(5960, "rtpport", "26400", "enableautoaccept", "3", "ai_url", "wss://127.0.0.1:19000/", "ai_api_key", "test",
            "ai_transcriptions", "1", "ai_transfer_num", "sip:uas@127.0.0.1:5962", "ai_start_cmd", "{\"type\":\"response.create\",\"response\":{\"instructions\":\"transfer me to an operator\"}}");
        // the microphones (the shared sink's monitor) are silenced: the caller hears only what the agent's phone plays into the call
        agent.API_SetVolume(0, 0, -1);
        startProgram(folder("caller"), 18960, "signalingport=5961", "rtpport=26500");
        assertTrue(get(18960, "function=API_SetVolume&dev=0&volume=0&line=-1").startsWith("OK"));
        assertTrue(get(18960, "function=API_Call&line=-1&peer=sip%3Abob%40127.0.0.1%3A5960").startsWith("OK"));
        await("STATUS,1,Speaking", 5000);
        Thread.sleep(500);
        assertTrue(get(18960, "function=API_PlaySound&file=" + toneWav(TONE, 4).getPath() + "&islocal=false&toremotepeer=true").startsWith("OK"));
        // what the caller hears until the agent moves the call: its own tone, returned by the AI as its answer
        java.io.ByteArrayOutputStream heard = new java.io.ByteArrayOutputStream();
        long end = System.currentTimeMillis() + 4000;
        while (System.currentTimeMillis() < end && !String.valueOf(notes).contains("STATUS,1,Transfer")) heard.write(java.util.Base64.getDecoder().decode(get(18960, "function=API_GetMedia&timeout=200").trim()));
        // the best quarter second: silence before the answer and after the transfer does not count
        byte[] all = heard.toByteArray();
        double share = 0;
        for (int i = 0; i + 4000 <= all.length; i += 4000) share = Math.max(share, AudioTest.toneShare(java.util.Arrays.copyOfRange(all, i, i + 4000), TONE, 8000));
        assertTrue("the answer played into the call: " + share + " in " + all.length + " " + notes, share > 0.3);
        await("CHAT,1,AI,you asked: transfer me to an operator", 2000);
        assertTrue(await("CHAT,1,TRANSCRIPTION_IN,1.0 s of audio at level ", 2000).length() > 0);
        assertTrue(await("CHAT,1,AI,I heard 1.0 s of audio at level ", 2000).length() > 0);
        // the transfer: the caller is referred to ai_transfer_num and talks to it, the agent's call ends
        assertTrue(await("CDR,1,", 5000).contains(",Transferred,"));
        end = System.currentTimeMillis() + 5000;
        while (!get(18960, "function=API_GetNotifications").contains("Speaking,uas,")) assertTrue("the caller talks to the transfer target", System.currentTimeMillis() < end);
    }

    @Test
    public void aiSetupCommandIsWellFormedForEachProviderAndOutput() {
        PhoneCore core = new PhoneCore();
        core.aiApiKey = "test";
        for (int provider = AiRealtimeSession.PROVIDER_OPENAI; provider <= AiRealtimeSession.PROVIDER_GEMINI; provider++) {
            for (int out = 1; out <= 3; out++) {
                core.aiProvider = provider;
                core.aiMediaTypeOut = out;
                AiRealtimeSession ai = new AiRealtimeSession(core);
                assertTrue(ai.configure(""));
                String cmd = ai.getSetupCmd();
                assertFalse(cmd, cmd.contains(",}") || cmd.contains(",]"));
                // the caller's audio is described for every output, the answer's audio where the answer speaks
                if (provider == AiRealtimeSession.PROVIDER_OPENAI) assertTrue(cmd, cmd.contains("\"input\":{\"format\"") && cmd.contains("\"output\":{\"format\"") == (out != 2));
            }
        }
    }

    @Test(timeout = 60000)
    public void wrongAiUrlIsReportedAndTheCallGoesOn() throws Exception {
        startStack(5963, "rtpport", "26700", "loglevel", "5", "enableautoaccept", "3", "ai_url", "wss://127.0.0.1:19049/", "ai_api_key", "test");
        Process sipp = startSipp("sipp.out", "uac_call.xml", 5964, "-s", "bob", "-mp", "26800", "-d", "3000", "127.0.0.1:5963");
        await("STATUS,1,Speaking", 5000);
        assertEquals("the caller hung up after talking", 0, finish(sipp, 15000));
        assertTrue(await("CDR,1,", 3000).contains(",Remote hangup,"));
        String log = log();
        assertTrue(log.contains("(AI) connecting to (1) wss://127.0.0.1:19049/") && log.contains("Connection refused"));
    }
}
