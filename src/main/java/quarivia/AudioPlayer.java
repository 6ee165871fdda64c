/*
 * Plays one audio stream. addRtp feeds coded payloads to a decode stage, decode turns them into
 * 16-bit PCM and queues them for the play stage, and play applies the volume and writes to the
 * output line, or sleeps for the audio's duration when there is none. addPcm skips decoding and
 * queues local PCM directly. start must run before any packet is accepted, since both queues are
 * created there. close stops both stages, releases the line and the Opus decoder, and leaves the
 * player refusing all further audio.
 */
package quarivia;

import java.io.*;
import java.net.*;
import java.security.KeyStore;
import java.util.*;
import javax.sound.sampled.*;
import org.jitsi.impl.neomedia.codec.audio.opus.Opus;

/**
 * Playback through javax.sound.sampled: received RTP payloads go through the AudioQueue stages
 * PlayDecode (decode) and PlayIO (play). Without a call (call == null) it plays local PCM (sound
 * files, ring tones, buffers) given to addPcm.
 */
public class AudioPlayer {
    public MediaSession call;
    /**
     * The closed flag is set before anything is torn down, so decode and play return at once. With
     * flag true the line is flushed first, which drops audio still buffered instead of letting it
     * finish. A failure is only logged, and the line and codec references are cleared either way.
     */
    public void close(boolean flag) {
        this.closed = true;
        try {
            if (this.decodeQueue != null) this.decodeQueue.shutdown();
            if (this.playQueue != null) this.playQueue.shutdown();
            if (this.line != null) {
                if (flag) this.line.flush();
                this.line.stop();
                this.line.close();
            }
            if (this.opus != null) this.opus.Destroy();
        } catch (Throwable e) {
            this.core.logError(4, "AudioPlayer close", e);
        }
        this.line = null;
        this.opus = null;
        this.g729 = null;
    }
    public PhoneCore core;
    public boolean decode(byte[] data, int len, int codec, boolean valid, boolean marker, int channel, boolean muted, long timestamp) {
        try {
            // A false return means the frame was not queued: the player is closed, the payload is
            // invalid or empty, the codec is not handled, or the decoder produced nothing.
            if (this.closed || !valid || len < 1) return false;
            int n;
            if (codec == 0 || codec == 8) {
                // G.711 yields two PCM bytes per payload byte, so 160 payload bytes give n = 320.
                n = AudioUtil.g711Decode(data, len, this.pcm, codec == 8);
            }
            else if (codec == 18) {
                // The G.729 and Opus decoders are made on the first packet that needs them and
                // kept until close. A failed G.729 init is only logged, and decoding is still
                // attempted.
                if (this.g729 == null) {
                    this.g729 = new g9main(this.core);
                    if (!this.g729.init(false)) this.log(3, "WARNING,g729 decoder init failed");
                }
                n = this.g729.decode(data, len, this.pcm);
            }
            else if (codec == -109 || codec == -1011 || codec == -1012 || codec == -1013) {
                if (this.opus == null) {
                    this.opus = new Opus();
                    this.opus.Init(this.core, false, codec);
                }
                n = this.opus.decode(data, len, this.pcm, 0);
            }
            else {
                return false;
            }
            if (n < 1) return false;
            if (this.call != null) this.call.recordRemote(this.pcm, n);
            // Only whole 160-byte blocks go to the voice detector: n = 330 passes 320, and the
            // last 10 bytes are skipped.
            if (this.stats != null) this.stats.processFrame(this.pcm, n - n % 160);
            if (this.call != null && this.core.detectDtmf > 0) detectTone(this.pcm, n);
            // The next decode overwrites the shared pcm buffer, so the packet takes its own copy;
            // codec -1 marks the payload as PCM.
            AudioPacket p = new AudioPacket(this.pcm, n, -1, channel);
            p.muted = muted;
            p.timestamp = timestamp;
            return this.playQueue.addPacket(p);
        } catch (Throwable e) {
            this.core.logError(3, "AudioPlayer decode", e);
            return false;
        }
    }
    public void log(int level, String msg) {
        if (this.call != null && this.call.endpoint != null) this.call.endpoint.log(level, msg + " [player]");
        else this.core.log(level, msg + " [player]");
    }
    public void play(byte[] pcm, int len, int channel) {
        try {
            // Under two bytes there is not even one sample to play.
            if (this.closed || len < 2) return;
            this.lastPlay = System.currentTimeMillis();
            float gain = this.gain;
            // When a volume source is set, it overrides the gain field. Without a call it is asked
            // for the level of this player's device; during a call it is asked for level 1 of the
            // call's endpoint.
            if (this.call == null && this.volumeSource != null) gain = this.volumeSource.getGain(this.device, null);
            else if (this.volumeSource != null) gain = this.volumeSource.getGain(1, this.call.endpoint);
            AudioUtil.applyGain(pcm, 0, len, gain);
            SourceDataLine l = this.line;
            if (l != null) {
                // An odd trailing byte is not written, since the line takes whole 16-bit samples.
                l.write(pcm, 0, len - len % 2);
                this.playedBytes += len;
            }
            else {
                // With no line the audio is dropped, but its playing time is still spent, which
                // keeps the stage at real-time pace: 320 bytes at 8000 Hz sleep 320 × 500 / 8000 =
                // 20 ms.
                Thread.sleep(len * 500L / this.sampleRate);
            }
        } catch (Throwable e) {
            this.core.logError(4, "AudioPlayer play", e);
        }
    }
    public VoiceActivityDetector stats;

    /** In-band DTMF: a key heard in two frames running is reported once, until a frame without it. */
    void detectTone(byte[] pcm, int len) {
        String key = AudioUtil.detectDtmfKey(pcm, 0, len, this.sampleRate);
        if (key.length() > 0 && key.equals(this.toneKey)) {
            // Reporting only when the count reaches exactly 2 keeps a held key from firing again.
            // Frames "5", "5", "5", "", "5" report once at the second frame, reset on the empty
            // one, and start counting anew at the last.
            if (++this.toneFrames == 2) this.call.onDtmf(key);
        }
        else {
            this.toneKey = key;
            this.toneFrames = key.length() > 0 ? 1 : 0;
        }
    }

    /**
     * The key heard in the previous frame and how many frames in a row have carried it.
     */
    String toneKey = "";
    int toneFrames = 0;

    AudioQueue decodeQueue;
    AudioQueue playQueue;
    SourceDataLine line;
    public int codec;
    public int sampleRate;
    public String deviceName = "";
    /** 1 speaker, 2 ringer: the volume and device used without a call. */
    public int device = 1;
    float gain = 1.0f;
    quarivia_2 volumeSource = null;
    /**
     * Decode output buffer, reused for every frame.
     */
    byte[] pcm = new byte[8192];
    g9main g729;
    Opus opus;
    /**
     * Volatile because close runs on a different thread from the stages that check it.
     */
    volatile boolean closed = false;
    long playedBytes = 0L;
    /**
     * Time of the latest play call; drain and isActive treat the player as busy for a short while
     * after it.
     */
    long lastPlay = 0L;

    public AudioPlayer(PhoneCore core, MediaSession call, int codec, int sampleRate, String deviceName) {
        this.core = core;
        this.call = call;
        this.codec = codec;
        this.sampleRate = sampleRate > 0 ? sampleRate : 8000;
        this.deviceName = deviceName == null ? "" : deviceName;
        this.volumeSource = core.api;
        // The incoming-audio voice detector exists only with a call, so decode skips it when
        // playing local sound.
        if (call != null) this.stats = new VoiceActivityDetector(false, core, core.alwaysVad > 0 ? core.alwaysVad : 1, "in", "incoming audio");
    }

    /** Opens the output line (missing device: the audio is paced and dropped) and starts the stages. */
    public boolean start() {
        // The queues are started even when no line opened, so audio is still consumed; the return
        // value only reports whether a line exists.
        this.line = openOutput(this.core, this.deviceName, this.sampleRate);
        if (this.line == null) this.log(3, "WARNING,no audio output line; playback is discarded");
        this.decodeQueue = new AudioQueue(this, null, AudioQueue.TYPE_PLAY_DECODE);
        this.playQueue = new AudioQueue(this, null, AudioQueue.TYPE_PLAY_IO);
        // Daemon threads do not keep the JVM running once the rest of the program ends.
        this.decodeQueue.setDaemon(true);
        this.playQueue.setDaemon(true);
        this.decodeQueue.start();
        this.playQueue.start();
        return this.line != null;
    }

    /** Received RTP payload (codec set) into the decode stage. */
    public boolean addRtp(AudioPacket p) {
        // Returns false before start as well as after close.
        return !this.closed && this.decodeQueue != null && this.decodeQueue.addPacket(p);
    }

    /** Local 16-bit LE PCM at sampleRate into the play stage, cut in 20 ms packets. */
    public boolean addPcm(byte[] data, int off, int len) {
        if (this.closed || this.playQueue == null) return false;
        // Each chunk is 20 ms of 16-bit mono: 8000 Hz gives 8000 / 50 × 2 = 320 bytes, so 700
        // bytes go out as 320, 320 and 60. A rejected packet stops the loop and returns false, and
        // the earlier chunks stay queued.
        int chunk = this.sampleRate / 50 * 2;
        for (int i = off; i < off + len; i += chunk) {
            AudioPacket p = new AudioPacket(Arrays.copyOfRange(data, i, Math.min(i + chunk, off + len)), Math.min(chunk, off + len - i), -1, 0);
            if (!this.playQueue.addPacket(p)) return false;
        }
        return true;
    }

    /** Waits until everything queued has been played (or close). */
    public void drain() {
        try {
            // An empty queue is not enough, because a packet may still be inside play. The loop
            // therefore also waits until 30 ms have passed since the last play call, and
            // line.drain then waits for the device buffer to empty. Exceptions are swallowed.
            while (!this.closed && this.playQueue != null && (this.playQueue.packetCount() > 0 || System.currentTimeMillis() - this.lastPlay < 30L)) {
                Thread.sleep(10L);
            }
            if (!this.closed && this.line != null) this.line.drain();
        } catch (Throwable e) {
        }
    }

    public boolean isActive() {
        // Uses the same test as drain with a longer 200 ms tail, so short gaps between packets
        // still count as active.
        return !this.closed && this.playQueue != null && (this.playQueue.packetCount() > 0 || System.currentTimeMillis() - this.lastPlay < 200L);
    }

    static AudioFormat pcmFormat(int rate) {
        // Signed 16-bit, one channel, little-endian, matching how AudioUtil reads and writes
        // samples.
        return new AudioFormat(rate, 16, 1, true, false);
    }

    /** The mixer whose name contains deviceName and offers the line; null for the default. */
    static Mixer.Info findMixer(String deviceName, Line.Info info) {
        // Empty, null or "default" selects the system default line. Otherwise the winner is the
        // first mixer, in AudioSystem's order, whose name contains the text ignoring case and that
        // supports the line.
        if (deviceName == null || deviceName.length() < 1 || deviceName.equalsIgnoreCase("default")) return null;
        for (Mixer.Info mi : AudioSystem.getMixerInfo()) {
            if (mi.getName().toLowerCase().contains(deviceName.toLowerCase()) && AudioSystem.getMixer(mi).isLineSupported(info)) return mi;
        }
        return null;
    }

    /** Names of the mixers that offer output (out true) or capture lines. */
    static List<String> deviceNames(boolean out) {
        List<String> r = new ArrayList<String>();
        Line.Info info = new Line.Info(out ? SourceDataLine.class : TargetDataLine.class);
        for (Mixer.Info mi : AudioSystem.getMixerInfo()) {
            try {
                // A mixer that throws while being queried is left out of the list.
                if (AudioSystem.getMixer(mi).isLineSupported(info)) r.add(mi.getName());
            } catch (Throwable e) {
            }
        }
        return r;
    }

    static SourceDataLine openOutput(PhoneCore core, String deviceName, int rate) {
        try {
            AudioFormat f = pcmFormat(rate);
            DataLine.Info info = new DataLine.Info(SourceDataLine.class, f);
            Mixer.Info mi = findMixer(deviceName, info);
            SourceDataLine l = (SourceDataLine) (mi != null ? AudioSystem.getMixer(mi).getLine(info) : AudioSystem.getLine(info));
            // A buffer of rate / 5 × 2 bytes holds 200 ms of 16-bit mono: 3200 bytes at 8000 Hz.
            l.open(f, rate / 5 * 2);
            l.start();
            return l;
        } catch (Throwable e) {
            // Any failure, such as an unsupported format or a busy device, is logged and returns
            // null, which callers treat as no device.
            core.logError(4, "AudioPlayer open output " + deviceName, e);
            return null;
        }
    }
}
