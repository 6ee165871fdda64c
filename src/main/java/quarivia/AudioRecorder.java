/*
 * Captures one stream of outgoing audio. The capture thread cuts ptime-long frames from the input
 * line, or makes silence frames on a clock, and queues them. preprocess applies volume, mute,
 * streamed sound, queued DTMF tones, voice detection and recording, then queues the frame for
 * encode, whose payload goes to the send queue and from send to the call. start creates the three
 * queues and the thread and must run first; close stops the thread before the queues. The
 * streamed-sound buffer and the tone list each have their own monitor, since addStream and addTone
 * can run on other threads than the stages.
 */
package quarivia;

import java.io.*;
import java.net.*;
import java.security.KeyStore;
import java.util.*;
import javax.sound.sampled.*;
import org.jitsi.impl.neomedia.codec.audio.opus.Opus;

/**
 * Capture through javax.sound.sampled for one call: frames of ptime ms go through the AudioQueue
 * stages RecPreprocess (gain, mute, streamed sound, in-band DTMF, VAD, recording), RecEncode
 * (codec) and RecSend (RTP). Without a capture line, silence frames keep the RTP stream going.
 */
public class AudioRecorder {
    public MediaSession call;
    public void close(boolean flag) {
        // closed is set first so the capture loop and the stages stop taking work. Closing the
        // line also ends a read the capture thread may be blocked in.
        this.closed = true;
        try {
            if (this.line != null) {
                this.line.stop();
                this.line.close();
            }
            // The join is skipped when close runs on the capture thread itself, which cannot wait
            // for its own end; at most 300 ms are waited.
            if (this.capture != null && this.capture != Thread.currentThread()) this.capture.join(300L);
            if (this.preQueue != null) this.preQueue.shutdown();
            if (this.encQueue != null) this.encQueue.shutdown();
            if (this.sendQueue != null) this.sendQueue.shutdown();
            if (this.opus != null) this.opus.Destroy();
        } catch (Throwable e) {
            this.core.logError(4, "AudioRecorder close", e);
        }
        this.line = null;
        this.opus = null;
        this.g729 = null;
    }
    public PhoneCore core;
    public void encode(byte[] pcm, int len) {
        try {
            if (this.closed) return;
            int n;
            // G.711 gives one byte per sample, so 320 PCM bytes become 160.
            if (this.codec == 0 || this.codec == 8) {
                n = AudioUtil.g711Encode(pcm, len, this.encoded, this.codec == 8);
            }
            else if (this.codec == 18) {
                if (this.g729 == null) {
                    this.g729 = new g9main(this.core);
                    if (!this.g729.init(true)) this.log(3, "WARNING,g729 encoder init failed");
                }
                n = this.g729.encode(pcm, len, this.encoded);
            }
            else {
                // Every codec value other than 0, 8 and 18 goes to the Opus encoder, which is
                // created on first use with the recorder's codec value.
                if (this.opus == null) {
                    this.opus = new Opus();
                    this.opus.Init(this.core, true, this.codec);
                }
                n = this.opus.encode(pcm, len, this.encoded);
            }
            // The packet copies the bytes, so the encoded buffer is free for the next frame; an
            // empty result sends nothing.
            if (n > 0) this.sendQueue.addPacket(new AudioPacket(this.encoded, n, this.codec, 0));
        } catch (Throwable e) {
            this.core.logError(3, "AudioRecorder encode", e);
        }
    }
    public void log(int level, String msg) {
        if (this.call != null && this.call.endpoint != null) this.call.endpoint.log(level, msg + " [recorder]");
        else this.core.log(level, msg + " [recorder]");
    }
    public void preprocess(byte[] pcm, int len) {
        try {
            if (this.closed) return;
            // The microphone level is asked for as level 0, of the call's endpoint when there is
            // one.
            if (this.volumeSource != null) AudioUtil.applyGain(pcm, 0, len, this.volumeSource.getGain(0, this.call != null ? this.call.endpoint : null));
            boolean muted = this.call != null && this.call.muted;
            // Muting clears only the microphone signal. Streamed sound and DTMF tones are added
            // afterwards and still go out, while the packet carries the muted flag.
            if (muted) Arrays.fill(pcm, 0, len, (byte) 0);
            synchronized (this.streamed) {
                if (this.streamed.size() > 0) {
                    byte[] s = this.streamed.toByteArray();
                    // Only whole samples are taken: with 181 bytes waiting and a 320-byte frame, n
                    // is 180 and one byte stays.
                    int n = Math.min(len, s.length) & ~1;
                    if (this.streamReplace) System.arraycopy(s, 0, pcm, 0, n);
                    else AudioUtil.mix(pcm, 0, s, 0, n);
                    // The unused tail is written back, so long sounds are spread over successive
                    // frames: 500 waiting bytes and a 320-byte frame leave 180 for the next frame.
                    this.streamed.reset();
                    this.streamed.write(s, n, s.length - n);
                }
            }
            DtmfTone tone = null;
            synchronized (this.tones) {
                // A tone starts only when no earlier tone is still playing. Its samples are
                // rendered once, and tonePos carries the position across frames.
                if (this.toneSamples == null && !this.tones.isEmpty()) {
                    tone = this.tones.removeFirst();
                    this.toneSamples = tone.generateTone(this.sampleRate, 16);
                    this.tonePos = 0;
                }
                if (this.toneSamples != null) {
                    // Tone samples replace the whole frame. Once they run out, the rest of the
                    // frame is zero and the tone is cleared, so the next one can start in the
                    // following frame.
                    for (int i = 0; i + 1 < len; i += 2) {
                        short v = this.tonePos < this.toneSamples.length ? this.toneSamples[this.tonePos++] : 0;
                        AudioUtil.writeSample(v, pcm, i, false);
                    }
                    if (this.tonePos >= this.toneSamples.length) this.toneSamples = null;
                }
            }
            // Only whole 160-byte blocks reach the voice detector; the recording gets the frame as
            // it will be sent.
            if (this.vad != null) this.vad.processFrame(pcm, len - len % 160);
            if (this.call != null) this.call.recordLocal(pcm, len);
            AudioPacket p = new AudioPacket(pcm, len, -1, 0);
            p.muted = muted;
            this.encQueue.addPacket(p);
        } catch (Throwable e) {
            this.core.logError(3, "AudioRecorder preprocess", e);
        }
    }
    public void send(byte[] data, int len) {
        // The data is dropped without error when there is no call or after close.
        if (this.call != null && !this.closed) this.call.sendAudio(data, len);
    }

    AudioQueue preQueue;
    AudioQueue encQueue;
    AudioQueue sendQueue;
    TargetDataLine line;
    Thread capture;
    public int codec;
    public int sampleRate;
    public int ptime;
    public String deviceName = "";
    public VoiceActivityDetector vad;
    quarivia_2 volumeSource;
    /**
     * Encoder output buffer, reused for each frame.
     */
    byte[] encoded = new byte[4000];
    g9main g729;
    Opus opus;
    volatile boolean closed = false;
    /**
     * Sound waiting to be sent. streamReplace applies to all of it and is set by the latest
     * addStream call.
     */
    ByteArrayOutputStream streamed = new ByteArrayOutputStream();
    boolean streamReplace = true;
    LinkedList<DtmfTone> tones = new LinkedList<DtmfTone>();
    /**
     * The tone being played and the index of its next sample; both change only while the tones
     * monitor is held.
     */
    short[] toneSamples = null;
    int tonePos = 0;

    public AudioRecorder(PhoneCore core, MediaSession call, int codec, int sampleRate, int ptime, String deviceName) {
        this.core = core;
        this.call = call;
        this.codec = codec;
        this.sampleRate = sampleRate > 0 ? sampleRate : 8000;
        // Packet times under 10 ms fall back to 20.
        this.ptime = ptime >= 10 ? ptime : 20;
        this.deviceName = deviceName == null ? "" : deviceName;
        this.volumeSource = core.api;
        this.vad = new VoiceActivityDetector(true, core, core.isAgcEnabled() ? 5 : 2, "out", "outgoing audio");
    }

    /** Opens the capture line and starts the stages and the capture thread. */
    public boolean start() {
        this.line = openInput(this.core, this.deviceName, this.sampleRate);
        if (this.line == null) this.log(3, "WARNING,no audio capture line; sending silence");
        this.preQueue = new AudioQueue(null, this, AudioQueue.TYPE_REC_PREPROCESS);
        this.encQueue = new AudioQueue(null, this, AudioQueue.TYPE_REC_ENCODE);
        this.sendQueue = new AudioQueue(null, this, AudioQueue.TYPE_REC_SEND);
        this.preQueue.setDaemon(true);
        this.encQueue.setDaemon(true);
        this.sendQueue.setDaemon(true);
        this.preQueue.start();
        this.encQueue.start();
        this.sendQueue.start();
        this.capture = new Thread() {
            public void run() {
                captureLoop();
            }
        };
        this.capture.setDaemon(true);
        this.capture.setName("audio capture");
        this.capture.start();
        // As with the player, everything starts even without a line, and the result only says
        // whether one was opened.
        return this.line != null;
    }

    void captureLoop() {
        // Bytes per frame of 16-bit mono, with the multiplication done before the division: 8000
        // Hz and 20 ms give 8000 × 20 / 1000 × 2 = 320 bytes.
        int frame = this.sampleRate * this.ptime / 1000 * 2;
        byte[] buf = new byte[frame];
        long next = System.currentTimeMillis();
        // Until the device delivers its first frame (it can take a second or two), silence is
        // sent in its place, paced by the clock.
        boolean flowing = false;
        while (!this.closed) {
            try {
                TargetDataLine l = this.line;
                // The switch to reading happens once, when a full frame is buffered, and never
                // goes back.
                if (l != null && !flowing && l.available() >= frame) flowing = true;
                int n;
                if (l != null && flowing) {
                    n = 0;
                    while (n < frame && !this.closed) {
                        int r = l.read(buf, n, frame - n);
                        // A read that returns nothing ends the frame early, and a short frame is
                        // not queued.
                        if (r <= 0) break;
                        n += r;
                    }
                }
                else {
                    // Silence is paced on an absolute schedule of ptime steps, so sleep errors do
                    // not add up. When the loop falls behind, frames go out without waiting until
                    // it catches up. After falling more than a second behind, the schedule
                    // restarts from now instead of bursting.
                    next += this.ptime;
                    long wait = next - System.currentTimeMillis();
                    if (wait > 0) Thread.sleep(wait);
                    else if (wait < -1000) next = System.currentTimeMillis();
                    Arrays.fill(buf, (byte) 0);
                    n = frame;
                }
                // The next iteration reuses buf, so the packet copies it.
                if (n == frame && !this.closed) this.preQueue.addPacket(new AudioPacket(buf, n, -1, 0));
            } catch (Throwable e) {
                // An error ends only this iteration; the loop keeps running until close.
                if (!this.closed) this.core.logError(4, "AudioRecorder capture", e);
            }
        }
    }

    /** PCM (16-bit LE at sampleRate) to send in the call in place of (replace) or mixed with the microphone. */
    public void addStream(byte[] pcm, int off, int len, boolean replace) {
        synchronized (this.streamed) {
            this.streamReplace = replace;
            // The cap is 60 s of 16-bit mono (960000 bytes at 8000 Hz) and is tested before
            // writing. A call made below the cap is stored whole; one made at or above it is
            // dropped whole.
            if (this.streamed.size() < this.sampleRate * 2 * 60) this.streamed.write(pcm, off, len);
        }
    }

    /** Queues an in-band DTMF tone (45 ms silence, 150 ms tone, 45 ms silence) into the outgoing audio. */
    public void addTone(DtmfTone tone) {
        synchronized (this.tones) {
            // Tones play in the order added, each starting at the first frame after the previous
            // one ends.
            this.tones.add(tone);
        }
    }

    static TargetDataLine openInput(PhoneCore core, String deviceName, int rate) {
        try {
            AudioFormat f = AudioPlayer.pcmFormat(rate);
            DataLine.Info info = new DataLine.Info(TargetDataLine.class, f);
            Mixer.Info mi = AudioPlayer.findMixer(deviceName, info);
            TargetDataLine l = (TargetDataLine) (mi != null ? AudioSystem.getMixer(mi).getLine(info) : AudioSystem.getLine(info));
            // Uses the same 200 ms buffer and default-device rules as the player's output.
            l.open(f, rate / 5 * 2);
            l.start();
            return l;
        } catch (Throwable e) {
            core.logError(4, "AudioRecorder open input " + deviceName, e);
            return null;
        }
    }
}
