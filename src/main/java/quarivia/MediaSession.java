package quarivia;

import java.io.*;
import java.net.*;
import java.security.KeyStore;
import java.util.*;

/**
 * The RTP audio of one call: a UDP socket on the local RTP port, sending to the remote ip:port
 * from the SDP and receiving from it, with the capture side (AudioRecorder) and the playback side
 * (AudioPlayer) joined through their AudioQueue stages. RFC 2833 telephone events are sent and
 * received here; received events become DTMF notifications. The call can be recorded to WAV.
 *
 * Use: new MediaSession(core, endpoint); bind(localPort) (optional, before the SDP is sent);
 * start(localPort, remoteIp, remotePort, payloadType, codecName, dtmfPayloadType); close().
 */
public class MediaSession {
    public PhoneCore core;
    public Endpoint endpoint;
    /** RTP packets received. */
    public int packetCount;
    /** Call status as AudioQueue reads it: 11..14 = media active; set to 12 by start, 0 by close. */
    public int status;
    public DatagramSocket socket;
    public int localPort = -1;
    public String remoteIp = "";
    public int remotePort = -1;
    public int payloadType = 0;
    public int codec = 0;
    public String codecName = "PCMU";
    public int dtmfPayloadType = 101;
    public int sampleRate = 8000;
    public int clockRate = 8000;
    public int ptime = 20;
    public AudioRecorder recorder;
    public AudioPlayer player;
    /** Outgoing audio is replaced by silence while set (hold/mute). */
    public boolean muted = false;
    /** No RTP is sent while set (sendonly/inactive hold from the other side). */
    public boolean sendPaused = false;
    public int sentCount = 0;
    public long bytesSent = 0L;
    public long bytesReceived = 0L;
    /** When a packet was last sent and received (the call's port mapping notes them). */
    volatile long sentAt, receivedAt;
    public int lostCount = 0;
    public int dtmfReceived = 0;
    public String lastDtmf = "";
    volatile boolean dtmfSending = false;
    /** Held by the thread sending telephone events, so that the digits of two sendDtmf calls do not interleave. */
    final Object dtmfLock = new Object();
    volatile boolean closed = false;
    Thread receiver = null;
    int ssrc = new Random().nextInt();
    int seq = new Random().nextInt(0x10000);
    long rtpTimestamp = new Random().nextInt() & 0xffffffffL;
    int lastSeqIn = -1;
    long lastDtmfTimestamp = -1L;
    WavWriter wav = null;
    String recordFile = "";
    ByteArrayOutputStream recLocal = new ByteArrayOutputStream();
    ByteArrayOutputStream recRemote = new ByteArrayOutputStream();
    LinkedList<byte[]> mediaTap = null;
    /** The RTP header extension sent in every packet (null: none) and its profile id. */
    byte[] headerExtension = null;
    int headerExtensionProfile = 0;
    String lastExtensionIn = "";

    public MediaSession(PhoneCore core, Endpoint endpoint) {
        this.core = core;
        this.endpoint = endpoint;
    }

    /** Opens the RTP socket on localPort (0 = any free port); returns the bound port or -1. */
    public synchronized int bind(int localPort) {
        try {
            if (this.socket != null && !this.socket.isClosed()) {
                if (localPort < 1 || localPort == this.localPort) return this.localPort;
                this.socket.close();
            }
            this.socket = new DatagramSocket(null);
            this.socket.setReuseAddress(true);
            String bindIp = this.core.bindIp != null && this.core.bindIp.length() > 0 ? this.core.bindIp : "0.0.0.0";
            this.socket.bind(new InetSocketAddress(bindIp, localPort > 0 ? localPort : 0));
            this.localPort = this.socket.getLocalPort();
            this.closed = false;
            return this.localPort;
        } catch (Throwable e) {
            this.core.logError(3, "MediaSession bind " + localPort, e);
            return -1;
        }
    }

    /**
     * Starts the call's audio: binds localPort (if not yet bound), sends to remoteIp:remotePort with
     * payloadType coded as codecName (rtpmap name: PCMU, PCMA, G729, opus), and runs capture,
     * playback and the RTP receiver. Returns false if the socket or the codec is not usable.
     */
    public synchronized boolean start(int localPort, String remoteIp, int remotePort, int payloadType, String codecName, int dtmfPayloadType) {
        try {
            if (this.socket == null || this.socket.isClosed()) {
                if (bind(localPort) < 0) return false;
            }
            setRemote(remoteIp, remotePort);
            if (dtmfPayloadType > 0) this.dtmfPayloadType = dtmfPayloadType;
            if (!setCodec(payloadType, codecName)) return false;
            if (this.core.ptime >= 10 && this.core.ptime <= 60) this.ptime = this.core.ptime;
            // the rtpextraheader setting goes into the RTP of every call
            if (this.headerExtension == null && this.core.rtpExtraHeader != null) setHeaderExtension(this.core.rtpExtraHeaderProfile, this.core.rtpExtraHeader);
            this.status = 12;
            this.closed = false;
            if (this.core.logLevel >= 5) log(5, "EVENT,media start local port " + this.localPort + " remote " + this.remoteIp + ":" + this.remotePort + " codec " + this.codecName + "/" + this.payloadType + " dtmf pt " + this.dtmfPayloadType);
            startAudio();
            // the voicerecording setting records every call (API_VoiceRecord checks the licence)
            if (this.core.voiceRecording > 0 && this.wav == null && this.endpoint != null && this.core.api != null) this.core.api.API_VoiceRecord(1, 1, "", this.endpoint.sessionId3);
            if (this.receiver == null) {
                this.receiver = new Thread() {
                    public void run() {
                        receiveLoop();
                    }
                };
                this.receiver.setDaemon(true);
                this.receiver.setName("rtp receiver " + this.localPort);
                this.receiver.start();
            }
            return true;
        } catch (Throwable e) {
            this.core.logError(3, "MediaSession start", e);
            return false;
        }
    }

    public void setRemote(String ip, int port) {
        if (ip != null && ip.length() > 0) this.remoteIp = ip;
        if (port > 0) this.remotePort = port;
    }

    /** Chooses the send/receive codec; a change while running restarts capture and playback. */
    public synchronized boolean setCodec(int payloadType, String name) {
        int id = this.core.getCodecId(name == null || name.length() < 1 ? this.core.codecName(payloadType) : name);
        if (id != 0 && id != 8 && id != 18 && id != -109 && id != -1011 && id != -1012 && id != -1013) {
            log(3, "WARNING,media codec not supported: " + name + "/" + payloadType);
            return false;
        }
        boolean changed = id != this.codec || payloadType != this.payloadType;
        this.codec = id;
        this.payloadType = payloadType;
        this.codecName = this.core.getCodecName(this.core.codecName(id));
        this.sampleRate = id == -109 || id >= 0 ? 8000 : (id == -1012 ? 24000 : (id == -1013 ? 48000 : 16000));
        this.clockRate = id < 0 ? 48000 : 8000;
        if (changed && (this.recorder != null || this.player != null)) {
            stopAudio();
            startAudio();
        }
        return true;
    }

    void startAudio() {
        if (this.player == null) {
            this.player = new AudioPlayer(this.core, this, this.codec, this.sampleRate, this.core.speakerMode > 0 && this.core.audioDeviceRing.length() > 0 ? this.core.audioDeviceRing : this.core.audioDeviceOut);
            this.player.start();
        }
        if (this.recorder == null) {
            this.recorder = new AudioRecorder(this.core, this, this.codec, this.sampleRate, this.ptime, this.core.audioDeviceIn);
            this.recorder.start();
        }
        if (this.recorder.vad != null) this.recorder.vad.peer = this.player;
    }

    void stopAudio() {
        if (this.recorder != null) new AsyncTask(this.core, AsyncTask.TASK_AUDIO_CLOSE_RECORDER, this.recorder, true, 0, "");
        if (this.player != null) new AsyncTask(this.core, AsyncTask.TASK_AUDIO_CLOSE_PLAYER, this.player, true, 0, "");
        this.recorder = null;
        this.player = null;
    }

    public void close() {
        try {
            this.closed = true;
            this.status = 0;
            stopAudio();
            // a recording that ends with its call is uploaded as API_VoiceRecord(0) does
            if (stopRecording() && this.core.api != null) this.core.api.uploadRecording(this);
            if (this.socket != null) this.socket.close();
            if (this.receiver != null && this.receiver != Thread.currentThread()) this.receiver.join(500L);
            this.receiver = null;
            if (this.core.logLevel >= 5) log(5, "EVENT,media closed local port " + this.localPort + " sent " + this.sentCount + " received " + this.packetCount);
        } catch (Throwable e) {
            this.core.logError(3, "MediaSession close", e);
        }
    }

    /** Sends a text payload (e.g. an RTSP reply) to target "ip:port" (empty: the RTP peer). */
    public boolean sendTo(String payload, int seq, String target) {
        try {
            String ip = this.remoteIp;
            int port = this.remotePort;
            if (target != null && target.lastIndexOf(':') > 0) {
                ip = target.substring(0, target.lastIndexOf(':'));
                port = Integer.parseInt(target.substring(target.lastIndexOf(':') + 1).trim());
            }
            byte[] data = payload.getBytes("UTF-8");
            return sendPacket(data, data.length, ip, port);
        } catch (Throwable e) {
            this.core.logError(3, "MediaSession sendTo " + seq, e);
            return false;
        }
    }

    boolean sendPacket(byte[] data, int len, String ip, int port) {
        try {
            if (this.socket == null || this.socket.isClosed() || ip == null || ip.length() < 1 || port < 1) return false;
            TlsClient tunnel = this.endpoint != null && this.endpoint.callManager != null && this.core.transportType >= 5 ? this.endpoint.callManager.tlsTransport : null;
            if (tunnel != null) {
                // through the tunnel: an RTP packet in its frame
                SockData block = new SockData(this.core, ip, port, data, len, "", this.endpoint, true, true, this.core.transportType, tunnel.localPort, null, null, tunnel, null, null);
                if (!tunnel.sendBuffer(tunnel.serverAddress, tunnel.serverPort, block.buffer, block.length, this.endpoint, true)) return false;
            } else this.socket.send(new DatagramPacket(data, len, InetAddress.getByName(ip), port));
            this.bytesSent += len;
            this.sentAt = System.currentTimeMillis();
            return true;
        } catch (Throwable e) {
            if (!this.closed) this.core.logError(4, "MediaSession send", e);
            return false;
        }
    }

    /** Sets the header extension (data padded to 32-bit words) that the RTP sent from now on carries; null ends it. */
    public synchronized void setHeaderExtension(int profile, byte[] data) {
        this.headerExtensionProfile = profile;
        this.headerExtension = data == null || data.length < 1 ? null : Arrays.copyOf(data, (data.length + 3) / 4 * 4);
    }

    /** Sends one RTP packet with the given payload type; samples advances the timestamp afterwards. */
    synchronized boolean sendRtp(int pt, byte[] payload, int len, boolean marker, long timestamp) {
        byte[] x = this.headerExtension;
        int xl = x == null ? 0 : 4 + x.length;
        byte[] p = new byte[12 + xl + len];
        p[0] = (byte) (x == null ? 0x80 : 0x90);
        p[1] = (byte) ((marker ? 0x80 : 0) | (pt & 0x7f));
        p[2] = (byte) (this.seq >> 8);
        p[3] = (byte) this.seq;
        p[4] = (byte) (timestamp >> 24);
        p[5] = (byte) (timestamp >> 16);
        p[6] = (byte) (timestamp >> 8);
        p[7] = (byte) timestamp;
        p[8] = (byte) (this.ssrc >> 24);
        p[9] = (byte) (this.ssrc >> 16);
        p[10] = (byte) (this.ssrc >> 8);
        p[11] = (byte) this.ssrc;
        if (x != null) {
            p[12] = (byte) (this.headerExtensionProfile >> 8);
            p[13] = (byte) this.headerExtensionProfile;
            p[14] = (byte) (x.length / 4 >> 8);
            p[15] = (byte) (x.length / 4);
            System.arraycopy(x, 0, p, 16, x.length);
        }
        System.arraycopy(payload, 0, p, 12 + xl, len);
        this.seq = (this.seq + 1) & 0xffff;
        this.sentCount++;
        fork(p, p.length, 0);
        return sendPacket(p, p.length, this.remoteIp, this.remotePort);
    }

    /** SIPREC (SRC): a copy of each RTP packet the call sends goes to the recording server's first stream, of each it receives to the second. */
    void fork(byte[] p, int len, int stream) {
        Endpoint rc = this.endpoint != null ? this.endpoint.recordingCall : null;
        if (rc != null && rc.state == 7 && rc.forkPorts.length > stream) sendPacket(p, len, rc.remoteMediaHost, rc.forkPorts[stream]);
    }

    /** Sends one encoded audio frame of ptime ms (called by AudioRecorder's send stage). */
    public boolean sendAudio(byte[] data, int len) {
        long ts = this.rtpTimestamp;
        this.rtpTimestamp = (this.rtpTimestamp + (long) this.clockRate * this.ptime / 1000) & 0xffffffffL;
        if (this.dtmfSending || this.sendPaused || this.closed) return false;
        return sendRtp(this.payloadType, data, len, this.sentCount == 0, ts);
    }

    /**
     * Sends digits as RFC 2833 telephone events (inband false) or as in-band tones mixed into the
     * outgoing audio (inband true). Runs on its own thread; returns false when no media runs.
     */
    public boolean sendDtmf(final String digits, final boolean inband) {
        if (this.closed || this.socket == null || digits == null || digits.length() < 1) return false;
        if (inband) {
            if (this.recorder == null) return false;
            for (int i = 0; i < digits.length(); i++) {
                this.recorder.addTone(new DtmfTone(this.core, digits.substring(i, i + 1)));
            }
            return true;
        }
        Thread t = new Thread() {
            public void run() {
                synchronized (dtmfLock) {
                    for (int i = 0; i < digits.length(); i++) {
                        sendDtmfEvent(digits.charAt(i));
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
        return true;
    }

    static int dtmfEventCode(char c) {
        if (c >= '0' && c <= '9') return c - '0';
        switch (Character.toUpperCase(c)) {
            case '*': return 10;
            case '#': return 11;
            case 'A': return 12;
            case 'B': return 13;
            case 'C': return 14;
            case 'D': return 15;
            case 'F': return 16;
            default: return -1;
        }
    }

    static String dtmfEventKey(int event) {
        if (event >= 0 && event <= 9) return String.valueOf((char) ('0' + event));
        switch (event) {
            case 10: return "*";
            case 11: return "#";
            case 12: return "A";
            case 13: return "B";
            case 14: return "C";
            case 15: return "D";
            case 16: return "F";
            default: return "";
        }
    }

    /** One RFC 2833 event: a packet per 20 ms for the tone duration, then 3 end packets. */
    void sendDtmfEvent(char digit) {
        int event = dtmfEventCode(digit);
        if (event < 0) return;
        try {
            int durationMs = this.core.dtmfDuration >= 40 && this.core.dtmfDuration <= 2000 ? this.core.dtmfDuration : 160;
            this.dtmfSending = true;
            long ts;
            synchronized (this) {
                ts = this.rtpTimestamp;
            }
            byte[] p = new byte[4];
            p[0] = (byte) event;
            p[1] = (byte) 10;
            int step = this.clockRate * 20 / 1000;
            int total = this.clockRate * durationMs / 1000;
            boolean first = true;
            for (int d = step; d < total && !this.closed; d += step) {
                p[2] = (byte) (d >> 8);
                p[3] = (byte) d;
                sendRtp(this.dtmfPayloadType, p, 4, first, ts);
                first = false;
                Thread.sleep(20L);
            }
            p[1] = (byte) (0x80 | 10);
            p[2] = (byte) (total >> 8);
            p[3] = (byte) total;
            for (int i = 0; i < 3; i++) sendRtp(this.dtmfPayloadType, p, 4, false, ts);
            synchronized (this) {
                this.rtpTimestamp = (ts + total) & 0xffffffffL;
            }
            if (this.core.logLevel >= 5) log(5, "EVENT,rtp dtmf sent " + digit);
            this.dtmfSending = false;
            Thread.sleep(this.core.dtmfWait > 0 && this.core.dtmfWait < 2000 ? this.core.dtmfWait : 60);
        } catch (Throwable e) {
            this.core.logError(3, "MediaSession dtmf", e);
        }
        this.dtmfSending = false;
    }

    void receiveLoop() {
        byte[] buf = new byte[4096];
        DatagramPacket dp = new DatagramPacket(buf, buf.length);
        while (!this.closed) {
            try {
                DatagramSocket s = this.socket;
                if (s == null || s.isClosed()) break;
                dp.setLength(buf.length);
                s.receive(dp);
                this.bytesReceived += dp.getLength();
                this.receivedAt = System.currentTimeMillis();
                handleRtp(buf, dp.getLength(), dp.getAddress().getHostAddress(), dp.getPort());
            } catch (Throwable e) {
                if (!this.closed) this.core.logError(4, "MediaSession receive", e);
            }
        }
    }

    /** Parses one RTP packet: telephone events become DTMF notifications, audio goes to the player. */
    void handleRtp(byte[] buf, int len, String ip, int port) {
        if (len < 12 || (buf[0] & 0xc0) != 0x80) return;
        fork(buf, len, 1);
        int cc = buf[0] & 0x0f;
        int off = 12 + 4 * cc;
        if ((buf[0] & 0x10) != 0 && off + 4 <= len) {
            int xstart = off + 4;
            off += 4 + 4 * (((buf[off + 2] & 0xff) << 8) | (buf[off + 3] & 0xff));
            if (off <= len) onHeaderExtension(buf, xstart, off);
        }
        if ((buf[0] & 0x20) != 0 && len > 0) len -= buf[len - 1] & 0xff;
        if (off > len) return;
        boolean marker = (buf[1] & 0x80) != 0;
        int pt = buf[1] & 0x7f;
        if (pt >= 72 && pt <= 76) return;
        int sq = ((buf[2] & 0xff) << 8) | (buf[3] & 0xff);
        long ts = ((buf[4] & 0xffL) << 24) | ((buf[5] & 0xffL) << 16) | ((buf[6] & 0xffL) << 8) | (buf[7] & 0xffL);
        this.packetCount++;
        if (this.lastSeqIn >= 0) {
            int gap = (sq - this.lastSeqIn) & 0xffff;
            if (gap > 1 && gap < 1000) this.lostCount += gap - 1;
        }
        this.lastSeqIn = sq;
        if (pt == this.dtmfPayloadType) {
            if (len - off >= 4 && ts != this.lastDtmfTimestamp) {
                this.lastDtmfTimestamp = ts;
                onDtmf(dtmfEventKey(buf[off] & 0xff));
            }
            return;
        }
        if (pt == 13) return;
        if (this.player != null && len > off) {
            AudioPacket a = new AudioPacket(Arrays.copyOfRange(buf, off, len), len - off, pt == this.payloadType ? this.codec : pt, 0);
            a.marker = marker;
            a.timestamp = ts;
            this.player.addRtp(a);
        }
    }

    /**
     * A received header extension that differs from the last one becomes an RTPT notification (with the
     * rtpextraheadernotify or ed137 setting): its first word read as the ED-137 radio word (PTT type,
     * SQU, PTT id, SCT, VF), then the whole extension data as hex.
     */
    void onHeaderExtension(byte[] buf, int from, int to) {
        if (this.core.rtpExtraHeaderNotify < 1 && this.core.ed137 < 1) return;
        StringBuilder hex = new StringBuilder();
        for (int i = from; i < to; i++) hex.append(String.format("%02x", buf[i] & 0xff));
        if (hex.toString().equals(this.lastExtensionIn)) return;
        this.lastExtensionIn = hex.toString();
        int w = to - from >= 4 ? ((buf[from] & 0xff) << 24) | ((buf[from + 1] & 0xff) << 16) | ((buf[from + 2] & 0xff) << 8) | (buf[from + 3] & 0xff) : 0;
        int line = this.endpoint != null ? this.endpoint.index : -1;
        this.core.sendNotification("RTPT," + line + "," + (w >>> 29) + "," + ((w >> 28) & 1) + "," + ((w >> 22) & 0x3f) + "," + ((w >> 19) & 1) + "," + ((w >> 16) & 1) + "," + hex, 2834);
    }

    void onDtmf(String key) {
        if (key.length() < 1) return;
        this.dtmfReceived++;
        this.lastDtmf = key;
        int line = this.endpoint != null ? this.endpoint.index : -1;
        String callId = this.endpoint != null ? this.endpoint.callId : "";
        if (this.core.logLevel >= 5) log(5, "EVENT,rtp dtmf received " + key);
        this.core.sendNotification("DTMF," + line + "," + key + "," + callId, 2833);
    }

    /** Starts recording both directions of the call, mixed, to a mono 16-bit WAV file. */
    public synchronized boolean startRecording(String file) {
        stopRecording();
        int rate = this.core.voiceRecSampleRate >= 8000 ? this.core.voiceRecSampleRate : this.sampleRate;
        this.recordRate = rate;
        this.wav = WavWriter.create(this.core, new File(file), 1, 0L, 16, rate, false);
        if (this.wav == null) return false;
        this.recordFile = file;
        this.recLocal.reset();
        this.recRemote.reset();
        if (this.core.logLevel >= 5) log(5, "EVENT,voice record started " + file);
        return true;
    }

    int recordRate = 8000;

    public synchronized boolean stopRecording() {
        if (this.wav == null) return false;
        flushRecording(true);
        this.wav.close();
        this.wav = null;
        if (this.core.logLevel >= 5) log(5, "EVENT,voice record stopped " + this.recordFile);
        return true;
    }

    public boolean isRecording() {
        return this.wav != null;
    }

    /** Captured PCM at sampleRate (from the recorder) for the recording. */
    public synchronized void recordLocal(byte[] pcm, int len) {
        if (this.wav == null) return;
        appendRecord(this.recLocal, pcm, len);
        flushRecording(false);
    }

    /** Decoded remote PCM at sampleRate (from the player): to the call's AI agent, and on a SIPREC recording server into the mix first. */
    public void recordRemote(byte[] pcm, int len) {
        Endpoint ep = this.endpoint;
        if (ep != null && ep.ai != null) ep.ai.sendAudio(pcm, len, this.ptime, this.sampleRate);
        if (ep != null && ep.siprec != null) ep.siprecAudio(this, pcm, len);
        else recordHeard(pcm, len);
    }

    /** What the call hears (on a SIPREC recording server, the mix) for the recording and the media tap. */
    public synchronized void recordHeard(byte[] pcm, int len) {
        if (this.mediaTap != null) {
            if (this.mediaTap.size() > 250) this.mediaTap.removeFirst();
            this.mediaTap.add(Arrays.copyOf(pcm, len));
            notifyAll();
        }
        // a conference (API_Conf): what this peer says goes, mixed, to the other calls of the conference
        if (this.endpoint != null && this.endpoint.conference && this.endpoint.callManager != null) {
            for (Object o : this.endpoint.callManager.endpoints) {
                Endpoint x = (Endpoint) o;
                MediaSession ms = x.session;
                if (x != this.endpoint && x.conference && x.state == 7 && ms != null && ms.recorder != null && ms.sampleRate == this.sampleRate) ms.recorder.addStream(pcm, 0, len, false);
            }
        }
        if (this.wav == null) return;
        appendRecord(this.recRemote, pcm, len);
        flushRecording(false);
    }

    void appendRecord(ByteArrayOutputStream to, byte[] pcm, int len) {
        if (this.recordRate == this.sampleRate) {
            to.write(pcm, 0, len);
            return;
        }
        byte[] r = new byte[PhoneCore.resampledLength(len, this.sampleRate, this.recordRate)];
        int n = PhoneCore.resample(pcm, 0, len, r, 0, this.sampleRate, this.recordRate);
        if (n > 0) to.write(r, 0, n);
    }

    /** Writes the part both sides have, mixed; a side more than 1 s ahead is written against silence. */
    void flushRecording(boolean all) {
        byte[] a = this.recLocal.toByteArray();
        byte[] b = this.recRemote.toByteArray();
        int n = Math.min(a.length, b.length) & ~1;
        int limit = this.recordRate * 2;
        int m = Math.max(a.length, b.length) & ~1;
        if (all || m - n > limit) n = all ? m : m - limit;
        if (n <= 0) return;
        byte[] out = new byte[n];
        System.arraycopy(a, 0, out, 0, Math.min(n, a.length));
        if (b.length > 0) AudioUtil.mix(out, 0, b, 0, Math.min(n, b.length) & ~1);
        this.wav.write(out, 0, n);
        this.recLocal.reset();
        if (a.length > n) this.recLocal.write(a, n, a.length - n);
        this.recRemote.reset();
        if (b.length > n) this.recRemote.write(b, n, b.length - n);
    }

    /** Received audio (PCM) gathered since the last call, waiting up to timeoutMs for some; null if none. */
    public synchronized byte[] takeMedia(int timeoutMs) {
        if (this.mediaTap == null) this.mediaTap = new LinkedList<byte[]>();
        try {
            if (this.mediaTap.isEmpty() && timeoutMs > 0) wait(timeoutMs);
        } catch (InterruptedException e) {
        }
        if (this.mediaTap.isEmpty()) return null;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] f : this.mediaTap) o.write(f, 0, f.length);
        this.mediaTap.clear();
        return o.toByteArray();
    }

    long vadStatAt = 0L, rtpStatAt = 0L;
    int rtpStatCount = 0;
    /** Levels of the local (0) and remote (1) audio since the last VAD line: sum, count, max. */
    long[][] levels = new long[2][3];

    /**
     * Called with the call's tick (about every 100 ms): with vadstat, a VAD line every vadstat_ival ms (3000 without
     * one) from the voice activity state that API_VAD reports; with rtpstat, an RTPSTAT line every rtpstat seconds.
     */
    void sendStats(long now) {
        if (this.vadStatAt == 0L) this.vadStatAt = this.rtpStatAt = now;
        if (this.core.vadStat > 0) {
            VoiceActivityDetector[] v = { this.recorder != null ? this.recorder.vad : null, this.player != null ? this.player.stats : null };
            for (int i = 0; i < 2; i++) {
                if (v[i] == null) continue;
                this.levels[i][0] += v[i].lastLevel;
                this.levels[i][1]++;
                this.levels[i][2] = Math.max(this.levels[i][2], v[i].lastLevel);
            }
            if (now - this.vadStatAt >= (this.core.vadStatInterval > 0 ? this.core.vadStatInterval : 3000L)) {
                this.vadStatAt = now;
                StringBuilder s = new StringBuilder("VAD,line: " + (this.endpoint != null ? this.endpoint.index : -1));
                for (int i = 0; i < 2; i++) {
                    String side = i == 0 ? " local_" : " remote_";
                    long n = this.levels[i][1];
                    s.append(side + "vad: " + (n > 0) + side + "avg: " + (n > 0 ? this.levels[i][0] / n : -1) + side + "max: " + (n > 0 ? this.levels[i][2] : -1) + side + "speaking: " + (v[i] != null && v[i].currentState() > 0));
                    this.levels[i] = new long[3];
                }
                this.core.sendNotification(s.toString(), 2835);
            }
        }
        if (this.core.rtpStat > 0 && now - this.rtpStatAt >= this.core.rtpStat * 1000L) {
            this.rtpStatAt = now;
            // quality from the share of packets lost: 0 when nothing came since the last line, 5 under 1 %
            int loss = (int) (this.lostCount * 100L / Math.max(1, this.packetCount + this.lostCount));
            int quality = this.packetCount == this.rtpStatCount ? 0 : loss < 1 ? 5 : loss < 3 ? 4 : loss < 6 ? 3 : loss < 12 ? 2 : 1;
            this.rtpStatCount = this.packetCount;
            this.core.sendNotification("RTPSTAT," + quality + "," + this.sentCount + "," + this.packetCount + "," + this.lostCount + "," + loss, 2836);
        }
    }

    public String getStats() {
        return "local: " + this.localPort + ", remote: " + this.remoteIp + ":" + this.remotePort + ", codec: " + this.codecName + ", sent: " + this.sentCount + ", received: " + this.packetCount + ", lost: " + this.lostCount + ", bytes sent: " + this.bytesSent + ", bytes received: " + this.bytesReceived + ", dtmf received: " + this.dtmfReceived;
    }

    void log(int level, String msg) {
        if (this.endpoint != null) this.endpoint.log(level, msg);
        else this.core.log(level, msg);
    }
}
