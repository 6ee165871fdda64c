/*
 * Keeps one SIP line's state (a registration, a call dialog, or a subscription or presence
 * publication) and drives it with SIP messages. Outgoing requests pass through sendRequest, which
 * runs one client transaction at a time and queues the rest. tick, called about every 100 ms,
 * retransmits, times out after 32 s, refreshes registrations and subscriptions and auto-accepts
 * calls. onResponse matches answers to the running transaction by top branch, retries digest
 * challenges and dispatches to per-method handlers before starting the next queued request, while
 * onRequest handles the peer's requests. Media, video, SIPREC recording and the AI agent start
 * when a call connects, and endCall tears them all down.
 */
package quarivia;

import java.io.*;
import java.net.*;
import java.security.KeyStore;
import java.util.*;

/**
 * One SIP line: a registration (role 1, endpointKind 4) or a call dialog (role 0, endpointKind 2).
 * Call states: 0 new, 2 setup, 3 calling, 4 ringing (outgoing), 5 ringing (incoming), 6 accepted,
 * 7 in call, 10 transfer, 12 finishing, 15 finished.
 */
public class Endpoint {
    /**
     * Below 2, and only on a line that is not incoming, the REGISTER notification carries true in
     * its fifth field.
     */
    public int authCount;
    public String authName = "";
    public String authRealm3 = "";
    public String authRealm4 = "";
    public String authUser = "";
    public String boundAddress = "";
    public String buildSipUri() { return localUri; }
    public String buildUri() { return remoteUri; }
    public String callId = "";
    public CallManager callManager;
    /**
     * Transfer progress as this class sets it: 0 none, 2 after sending REFER, 3 after accepting a
     * peer's REFER, 4 once the target accepted. endCall turns any nonzero value into 4.
     */
    public int callState;
    public String camera = "";
    public int cameraOverride;
    public String contactHost = "";
    public int destPort;
    public VideoModule dialog2;
    public String displayName2 = "";
    /**
     * True for states 2 through 12, which covers setup, ringing, in call and finishing; new (0)
     * and finished (15) are inactive.
     */
    public boolean isActive() { return state >= 2 && state < 15; }
    public Endpoint(int kind, int role, quarivia_2 settings, CallManager mgr, String server, String user, String password, int acctType) {
        // the callers pass (role, kind): Account creates registrations with (1, 4) and finds them by endpointKind 4 and role 1
        this.role = kind;
        this.endpointKind = role;
        this.settings = settings;
        this.callManager = mgr;
        this.engine = mgr != null ? mgr.phoneCore : (settings != null ? settings.common : null);
        if (server != null && server.length() > 0) setServerAddress(server);
        if (user != null) this.remoteName = user;
        if (password != null) this.password = password;
        this.callId = CallManager.newId() + "@" + (engine != null ? engine.getLocalIp() : "127.0.0.1");
        this.localTag = CallManager.newId().substring(0, 10);
        this.createTime = System.currentTimeMillis();
    }
    quarivia_2 settings;
    /**
     * An empty remoteTag means no confirmed dialog. Many branches test it to tell initial requests
     * from in-dialog ones, and nextHop only uses the global proxy or the registrar while it is
     * empty.
     */
    String localTag = "", remoteTag = "", localUri = "", remoteUri = "", remoteTarget = "", remoteFromHdr = "";
    String localDisplay = "", remoteDisplay = "";
    ArrayList<String> routeSet = new ArrayList<String>();
    /**
     * cseq starts at a random 1..1000, and sendRequest pre-increments it, so the first request
     * carries 2..1001. remoteCseq -1 means no request has been seen yet, which turns off
     * retransmission detection in onRequest.
     */
    int cseq = (int) (Math.random() * 1000) + 1, remoteCseq = -1;
    boolean outgoing, ignored, conference;
    SipMessage lastReceived, lastSent, inviteReceived, inviteSentMsg;
    String inviteSent = "";
    String sentRequest = "";
    long createTime, connectTime, endTime;
    String discReason = "";
    int discParty, discCode;
    // client transaction (one at a time, the rest queued)
    String txText = "", txMethod = "", txBranch = "", txHost = "";
    int txPort, txCseq;
    long txStart, txNext, txInterval;
    boolean txActive, txProvisional;
    /**
     * Each entry is {method, extra, ctype, body}. nextQueued replays them in order once txActive
     * clears.
     */
    ArrayList<Object[]> txQueue = new ArrayList<Object[]>();
    int authTries;
    /**
     * The full Authorization or Proxy-Authorization line of the last answered challenge.
     * authHeader adds it to later REGISTER, INVITE, 2xx ACK and resent requests, so one challenge
     * also serves the requests after it.
     */
    String lastAuthHeader = "";
    // server INVITE transaction: final response retransmitted until ACK
    String inviteResponse = "";
    String respHost = "";
    int respPort;
    /**
     * respInterval starts at 500 ms when a final INVITE response is sent and tick doubles it up to
     * 4000 ms. respStart bounds the retransmission to 32 s.
     */
    long respNext, respInterval, respStart;
    TlsClient tls;
    // registration
    long regRefreshAt, regStartedAt;
    /**
     * Never below 10 after register, and reused for each refresh and for the auth retry of a
     * REGISTER.
     */
    int regExpires;
    boolean unregistering;
    // media
    public int rtpPort;
    public String remoteMediaHost = "";
    public int remoteMediaPort;
    public int payloadType = -1;
    public String codecName = "";
    public int dtmfPayloadType = 101;
    /**
     * 3 and 4 count as muted: startMedia sets session.muted from them and getSendState reports 0.
     */
    public int muteState;
    String extraHeaders = "";
    String extraSdp = "";
    String transferTarget = "";
    // role 2: a subscription (subEvent) or the own presence publication, kept beside the calls
    String subEvent = "", sipEtag = "", chatGroup = "";
    int subExpires, chatId;
    long subRefreshAt;
    boolean isComposing, ussd;
    Endpoint referOrigin;
    long autoAcceptAt;
    public int endpointKind;
    public PhoneCore engine;
    /**
     * Creates the endpoint's VideoModule on first use only. The from value counts only at
     * creation; later calls return the same module whatever they pass.
     */
    public VideoModule ensureDialog(int from) {
        if (dialog2 == null) dialog2 = new VideoModule(engine, this, from);
        return dialog2;
    }
    public String errorTitle = "";
    public long expiresSeconds2;
    public int forcedTransport;
    public String getCameraName() { return remoteSdp != null ? remoteSdp.cameraFor(-1) : ""; }
    /**
     * 2 when the dialog runs over TLS, 0 when the call manager has a socket, otherwise -1.
     */
    public int getConnectionType() { return tls != null ? 2 : (callManager != null && callManager.socket != null ? 0 : -1); }
    public VideoModule getDialog() { return ensureDialog(1403); }
    public String getHost() { return serverHost; }
    public String getLocalFullName(boolean flag) { return localDisplay.length() > 0 ? localDisplay : getLocalUsername(flag); }
    /**
     * The user part of localUri. When that is empty, the account user name (remoteName) takes its
     * place.
     */
    public String getLocalUsername(boolean fallback) {
        String u = SipMessage.userOf(localUri);
        if (u.length() < 1 || fallback) { if (remoteName.length() > 0 && u.length() < 1) u = remoteName; }
        return u;
    }
    public String getMediaInfo() { return codecName.length() > 0 ? codecName + " " + remoteMediaHost + ":" + remoteMediaPort + " local " + rtpPort : ""; }
    public String getOtherFullName() { return remoteDisplay.length() > 0 ? remoteDisplay : getOtherUsername(); }
    /**
     * The user part of the remote URI, or its host and port part when the URI has no user.
     */
    public String getOtherUsername() { String u = SipMessage.userOf(remoteUri); return u.length() > 0 ? u : SipMessage.hostPortOf(remoteUri); }
    public int getPeerPort(boolean flag) {
        // SIPREC reads this as the call's audio sample rate
        if (codecName.equalsIgnoreCase("opus")) return 48000;
        return 8000;
    }
    /** Where the peer's video arrives: this call's video port on the local address. */
    public String getPlaybackAddress() { return videoPort > 0 ? engine.getLocalIp() + ":" + videoPort : ""; }
    public String getPublicAddress() { return publicHost; }
    public String getRemoteAddress() { return remoteMediaHost.length() > 0 ? remoteMediaHost + ":" + remoteMediaPort : ""; }
    /**
     * The outbound host overrides the registrar host, and destPort overrides serverPort when it is
     * above 0.
     */
    public String getRemoteHost() { return outboundHost.length() > 0 ? outboundHost : serverHost; }
    public int getRemotePort() { return destPort > 0 ? destPort : serverPort; }
    /**
     * SDP's o= line needs a non-empty username, so "-" stands in when no local user name is known.
     */
    public String getSdpUserName(int from) { String u = getLocalUsername(true); return u.length() > 0 ? u : "-"; }
    /**
     * 0 (not sending) while held locally (2), made inactive by the peer (4), or muted (3 or 4);
     * otherwise 1. A peer's sendonly (holdState 3) still lets this side send.
     */
    public int getSendState() { return holdState == 2 || holdState == 4 || muteState == 3 || muteState == 4 ? 0 : 1; }
    /**
     * Pairs the remote SDP's connection address with its m=video port. It is empty when there is
     * no video line or the port is 0.
     */
    public String getVideoAddress() { int p = remoteVideoPort(); return p > 0 ? remoteSdp.sdpAddress() + ":" + p : ""; }
    /** H.264 (the codec the video module sends and plays) when the remote SDP carries it on a video port, else -1. */
    public int getVideoCodec() { return remoteVideoPort() > 0 && remoteSdp.sdpText().toUpperCase().contains(" H264/90000") ? -1020 : -1; }
    /** The port of the remote m=video line: 0 refused, -1 none. */
    int remoteVideoPort() { return remoteSdp == null ? -1 : remoteSdp.getMediaPort("video"); }
    public int getVideoCount() { return remoteSdp != null ? remoteSdp.cameraCount : 0; }
    public String getVideoFmtp(int codecId, int payloadType, boolean lowLatency) {
        // the H.264 a=fmtp line from the video module's profile-level-id, packetization mode and parameter sets
        if (codecId != -1020) return "";
        VideoModule vm = engine.defaultVideoModule(1404);
        String f = "profile-level-id=" + vm.fmtp(null, payloadType, true);
        String pm = vm.packetizationMode(null, payloadType);
        if (pm.length() > 0) f += ";packetization-mode=" + pm;
        String sp = vm.spropParams(null, payloadType);
        // A value that already starts with in-band-parameter-sets is used as it is; any other
        // non-empty value becomes sprop-parameter-sets=value.
        if (sp.length() > 0) f += ";" + (sp.startsWith("in-band-parameter-sets") ? sp : "sprop-parameter-sets=" + sp);
        return "a=fmtp:" + payloadType + " " + f + "\r\n";
    }
    public boolean handlePacket(String addr, int port, byte[] data, int len, int x, Object y, boolean flag) {
        // RTP of this call that came through the tunnel
        MediaSession m = session;
        // false tells the caller the packet was not taken, either because no media session exists
        // or because it was already closed.
        if (m == null || m.closed) return false;
        m.bytesReceived += len;
        m.handleRtp(data, len, addr, port);
        return true;
    }
    public int holdState;
    /** The call's own microphone and speaker volume (API_SetVolume with its line); -1: the device's. */
    int[] volume = { -1, -1 };
    public String identity = "";
    public int index;
    public boolean isIncoming;
    public String localHost = "";
    public int localPort, localTransport;
    /**
     * Tags each message with the line and Call-ID, and swallows any error so that logging can
     * never break SIP handling.
     */
    public void log(int level, String msg) {
        try {
            if (engine != null) engine.log(level, msg + " [line " + sessionId3 + " " + callId + "]");
        } catch (Throwable e) { }
    }
    public boolean lowDelay;
    public SipMessage message;
    public String outboundHost = "";
    public String password = "";
    public String proxyHost = "";
    public String publicHost = "";
    public boolean register(String reason) {
        try {
            if (callManager == null) return false;
            engine.sendPushRegistration(user());
            log(3, "EVENT,register (" + reason + ") to " + serverHost + ":" + serverPort);
            unregistering = false;
            // Each fresh registration may answer up to two new digest challenges, and regState 0
            // marks it as in progress until the response arrives.
            authTries = 0;
            regState = 0;
            regStartedAt = System.currentTimeMillis();
            // Expiry precedence: this line's expiresSeconds2, then the engine's registerInterval,
            // then 3600. For example, both at 0 gives 3600, and a configured 5 is raised to 10 on
            // the next line.
            regExpires = (int) (expiresSeconds2 > 0 ? expiresSeconds2 : (engine.registerInterval > 0 ? engine.registerInterval : 3600));
            if (regExpires < 10) regExpires = 10;
            notifyRegister(0, "Registering", "", 0);
            notifyStatus("Registering...");
            sendRegister(regExpires);
            return true;
        } catch (Throwable e) { engine.logError(3, "register", e); return false; }
    }
    /**
     * -1 never started, 0 registering, 1 registered, 2 failed (retried by tick after 60 s), 3
     * unregistered.
     */
    public int regState = -1;
    String regPushParams = ""; // the push parameters of the registered binding
    public String remoteName = "";
    public SipMessage remoteSdp;
    public String resolvedHost = "";
    public int role;
    public String serverHost = "";
    public int serverPort;
    public MediaSession session;
    public int sessionId;
    public String sessionId2 = "";
    public int sessionId3;
    public void setServerAddress(String hostPort) {
        String hp = hostPort == null ? "" : hostPort.trim();
        if (hp.startsWith("sip:")) hp = hp.substring(4);
        int sl = hp.indexOf('/');
        if (sl > 0) hp = hp.substring(0, sl);
        serverHost = SipMessage.hostOf(hp);
        serverPort = SipMessage.portOf(hp, 5060);
    }
    public synchronized int startMedia(int mode, String param) {
        // hands the negotiated RTP parameters to the audio path (MediaSession)
        try {
            // Both a remote port and a chosen payload type are needed, so an SDP with no common
            // codec never starts audio.
            if (remoteMediaPort < 1 || payloadType < 0 || state >= 12) return -1; // the call may have ended before this task ran
            log(3, "EVENT,start media " + getMediaInfo() + " mode " + mode);
            if (session == null) session = new MediaSession(engine, this);
            // The pause and mute flags are set before start, so a call that is on hold or muted
            // starts without sending.
            session.sendPaused = holdState >= 2;
            session.muted = muteState == 3 || muteState == 4;
            boolean ok = session.start(rtpPort, remoteMediaHost, remoteMediaPort, payloadType, codecName, dtmfPayloadType);
            // Once audio runs, an endpoint with a SIPREC session adds its second recorded stream
            // through startRecordingStreams.
            if (ok && siprec != null) startRecordingStreams();
            syncVideo();
            return ok ? 1 : -1;
        } catch (Throwable e) { engine.logError(3, "startMedia", e); return -1; }
    }

    /** Starts the call's video when both sides carry it (the relay on the video port, ffplay, ffmpeg), else ends it. */
    void syncVideo() {
        try {
            // Video needs an accepted video mode, H.264 in the remote SDP, a local video port and
            // video enabled globally. If any of these is missing, running video is torn down
            // instead.
            if (videoAccepted < 1 || getVideoCodec() != -1020 || videoPort < 1 || !PhoneCore.isVideoEnabled()) { closeVideo(); return; }
            // Already relaying: the video is left running as it is.
            if (videoReceiver != null) return;
            log(3, "EVENT,start video " + getVideoAddress() + " local " + videoPort + " type " + videoAccepted);
            videoReceiver = new MediaStream(engine);
            videoReceiver.type = 15;
            if (videoReceiver.bind(videoPort) < 0) return;
            videoReceiver.relay(this);
            VideoModule vm = ensureDialog(1402);
            vm.remoteName = getOtherFullName();
            // The module is prepared and started twice: first as the player for the received
            // stream, then in the negotiated videoAccepted mode for the sent stream.
            vm.prepareVideo(this, VideoModule.MODE_PLAYER, "", "call");
            vm.startVideoApplet(this);
            vm.prepareVideo(this, videoAccepted, "", "call");
            vm.startVideoApplet(this);
        } catch (Throwable e) { engine.logError(3, "syncVideo", e); }
    }

    /** Ends the call's video: ffplay and ffmpeg, then the relay. */
    void closeVideo() {
        // The player and sender are stopped only while a relay exists. The relay itself is then
        // closed by stopVideo.
        if (dialog2 != null && videoReceiver != null) dialog2.stopVideoApplet(this);
        stopVideo();
    }

    /** A re-INVITE with the call's current SDP (video added or removed). */
    boolean reoffer() {
        // Allowed only in an established dialog. It reuses the negotiated payload type when there
        // is one, otherwise the full codec list, and offers sendonly while locally held.
        if (state != 7 || remoteTag.length() < 1) return false;
        authTries = 0;
        reinvite = true;
        sendInvite(buildSdp(payloadType >= 0 ? new int[] { payloadType } : codecs(), holdState == 2 ? "sendonly" : "sendrecv"));
        return true;
    }
    public int state;
    public void stopVideo() {
        if (videoReceiver != null) videoReceiver.close();
        videoReceiver = null;
    }
    public String upperProxy = "";
    public String viaHost = "";
    public int videoAccepted;
    public String videoCrypto = "";
    public String videoKey = "";
    public int videoPort;
    public MediaStream videoReceiver;
    public int videoRxCount;
    public int videoTxCount;

    // ------------------------------------------------------------------ identities and addresses

    String user() {
        // remoteName holds the account user name here. The settings username is the fallback, and
        // null becomes "".
        String u = remoteName;
        if (u.length() < 1 && settings != null) u = settings.GetFieldUsername();
        return u == null ? "" : u;
    }

    /**
     * Precedence: the line's authName, then (for registrations only, role 1) the settings' auth
     * user name, then the plain user name.
     */
    String authUsername() {
        String a = authName;
        if (a.length() < 1 && settings != null && role == 1) a = settings.GetFieldAuthusername();
        if (a == null || a.length() < 1) a = user();
        return a;
    }

    /**
     * Precedence: the line's password, then the settings password, then the engine password. The
     * result is never null.
     */
    String secret() {
        String p = password;
        if (p.length() < 1 && settings != null) p = settings.GetFieldPwd();
        if ((p == null || p.length() < 1) && engine != null) p = engine.password;
        return p == null ? "" : p;
    }

    /**
     * The port is kept only when it is set and not 5060. For example, serverHost pbx with port
     * 5080 gives "pbx:5080", while port 5060 or 0 gives "pbx". Without a server the local IP is
     * used.
     */
    String domain() {
        if (serverHost.length() > 0) return serverPort > 0 && serverPort != 5060 ? serverHost + ":" + serverPort : serverHost;
        return engine != null ? engine.getLocalIp() : "127.0.0.1";
    }

    /** The UAC route set: the Record-Route list of the answer in reverse order. */
    void takeRouteSet(SipMessage m) {
        // Splits only at commas followed by '<', so commas inside URI parameters stay intact.
        // "<sip:a;lr>, <sip:b;lr>" becomes two entries, and reversing puts b first. Entries are
        // appended, so callers clear routeSet beforehand.
        for (String rr : m.getHeaders("Record-Route")) for (String one : rr.split(",(?=\\s*<)")) routeSet.add(one.trim());
        Collections.reverse(routeSet);
    }

    /**
     * For example, user 100 with domain pbx:5080 gives sip:100@pbx:5080; this serves as both From
     * and To of a REGISTER.
     */
    String aor() { return "sip:" + user() + "@" + domain(); }

    String localIp() { return callManager.localIpFor(nextHopHost()); }

    String contact() { return contact(localIp(), callManager.localPort(), engine.pushContactParams()); }
    /** The Contact URI in brackets: this user at ip:port over the transport of the settings (of the local listener a dialog was taken on), then the params. */
    String contact(String ip, int port, String params) {
        // A dialog bound to a local listener (localPort set) uses that port and its own transport
        // name. Otherwise the given port is used with the call manager's transport suffix. An
        // empty user leaves out the "user@" part.
        String u = user();
        return "<sip:" + (u.length() > 0 ? u + "@" : "") + hostPort(ip, localPort > 0 ? localPort : port) + (localPort < 1 ? callManager.contactTransport() : ";transport=" + PhoneCore.transportName(localTransport).toLowerCase()) + params + ">";
    }

    /** True when the request URI names a host or port other than the registrar's. */
    boolean otherHost(String ruri) {
        String hp = SipMessage.hostPortOf(ruri);
        // A missing port counts as 5060 on both sides, so sip:100@pbx and a registrar pbx with
        // port 0 count as the same host.
        return !SipMessage.hostOf(hp).equalsIgnoreCase(serverHost) || SipMessage.portOf(hp, 5060) != (serverPort > 0 ? serverPort : 5060);
    }

    static String hostPort(String h, int p) { return (h.indexOf(':') >= 0 ? "[" + h + "]" : h) + ":" + p; }

    /** Where a request goes: the first route, the outbound proxy, the registrar unless the request URI names another host or port, else the request URI's host. */
    String[] nextHop(String ruri) {
        String hp;
        if (routeSet.size() > 0) hp = SipMessage.hostPortOf(SipMessage.uriOf(routeSet.get(0)));
        else if (outboundHost.length() > 0) hp = outboundHost + ":" + (destPort > 0 ? destPort : 5060);
        else if (PhoneCore.proxyAddress.length() > 0 && remoteTag.length() < 1) hp = PhoneCore.proxyAddress;
        else if (remoteTag.length() < 1 && serverHost.length() > 0 && !otherHost(ruri)) hp = serverHost + ":" + serverPort;
        else hp = SipMessage.hostPortOf(ruri);
        String host = SipMessage.hostOf(hp);
        int port = SipMessage.portOf(hp, 5060);
        String ip = engine.resolveHost(host);
        // Returns {address, port as text}: the IP that resolveHost finds, else the host name
        // unchanged.
        return new String[] { ip.length() > 0 ? ip : host, String.valueOf(port) };
    }

    /** The host the requests of this endpoint go to (nextHop): its local address is the one Contact and SDP name. */
    String nextHopHost() { return nextHop(requestUri(role == 1 ? "REGISTER" : ""))[0]; }

    /**
     * REGISTER goes to sip:domain. Inside a dialog the peer's Contact (remoteTarget) is used, and
     * before one the remote URI.
     */
    String requestUri(String method) { return method.equals("REGISTER") ? "sip:" + domain() : remoteTarget.length() > 0 && remoteTag.length() > 0 ? remoteTarget : remoteUri; }

    // ------------------------------------------------------------------ building and sending

    String newBranch() { return "z9hG4bK" + CallManager.newId().substring(0, 16); }

    /** Builds a request of this dialog; body may be "". */
    String buildRequest(String method, String ruri, int num, String branch, String extra, String ctype, String body) {
        StringBuilder b = new StringBuilder();
        String[] hop = nextHop(ruri);
        String lip = callManager.localIpFor(hop[0]);
        // The Via and Contact address and port are chosen for this hop, so a request leaving
        // through another interface names that interface.
        int lport = callManager.localPort(hop[0], Integer.parseInt(hop[1]));
        b.append(method).append(' ').append(ruri).append(" SIP/2.0\r\n");
        b.append("Via: SIP/2.0/").append(callManager.viaTransport()).append(' ').append(hostPort(lip, lport)).append(";branch=").append(branch).append(";rport\r\n");
        b.append("Max-Forwards: 70\r\n");
        for (String r : routeSet) b.append("Route: ").append(r).append("\r\n");
        String fromName = localDisplay.length() > 0 ? "\"" + localDisplay + "\" " : "";
        b.append("From: ").append(fromName).append('<').append(localUri).append(">;tag=").append(localTag).append("\r\n");
        // The remote display name appears in To only on outgoing dialogs. The remote tag is
        // appended once the dialog is confirmed.
        b.append("To: ").append(remoteDisplay.length() > 0 && outgoing ? "\"" + remoteDisplay + "\" " : "").append('<').append(remoteUri).append('>');
        if (remoteTag.length() > 0) b.append(";tag=").append(remoteTag);
        b.append("\r\n");
        b.append("Call-ID: ").append(callId).append("\r\n");
        b.append("CSeq: ").append(num).append(' ').append(method).append("\r\n");
        // CANCEL, ACK and BYE carry no Contact. A REGISTER's Contact also carries the current push
        // parameters.
        if (!method.equals("CANCEL") && !method.equals("ACK") && !method.equals("BYE"))
            b.append("Contact: ").append(contact(lip, lport, method.equals("REGISTER") ? engine.pushContactParams() : "")).append("\r\n");
        // a binding registered with other push parameters (push turned off, another token) is removed
        if (method.equals("REGISTER") && regPushParams.length() > 0 && !regPushParams.equals(engine.pushContactParams()))
            b.append("Contact: ").append(contact(lip, lport, regPushParams)).append(";expires=0\r\n");
        if (PhoneCore.userAgent.length() > 0) b.append("User-Agent: ").append(PhoneCore.userAgent).append("\r\n");
        if (method.equals("INVITE") || method.equals("REGISTER") || method.equals("OPTIONS"))
            b.append("Allow: INVITE, ACK, CANCEL, BYE, OPTIONS, INFO, REFER, NOTIFY, MESSAGE, UPDATE\r\n");
        if (extra != null && extra.length() > 0) b.append(extra);
        // Per-line extra headers, such as a transfer's Replaces or SIPREC's Require, go on every
        // request except ACK and CANCEL.
        if (extraHeaders.length() > 0 && !method.equals("ACK") && !method.equals("CANCEL")) b.append(extraHeaders);
        if (body != null && body.length() > 0) b.append("Content-Type: ").append(ctype).append("\r\n");
        byte[] bb = bytes(body == null ? "" : body);
        // Content-Length counts UTF-8 bytes, not characters: a body "é" has length 1 but
        // Content-Length 2.
        b.append("Content-Length: ").append(bb.length).append("\r\n\r\n");
        if (body != null) b.append(body);
        return b.toString();
    }

    /**
     * Falls back to the platform charset if UTF-8 encoding throws.
     */
    static byte[] bytes(String s) { try { return s.getBytes("UTF-8"); } catch (Throwable e) { return s.getBytes(); } }

    /** Starts a client transaction, or queues it while one runs. */
    synchronized void sendRequest(String method, String extra, String ctype, String body) {
        // CANCEL and ACK bypass the queue because they belong to, or answer, the INVITE
        // transaction that is running.
        if (txActive && !method.equals("CANCEL") && !method.equals("ACK")) {
            txQueue.add(new Object[] { method, extra, ctype, body });
            return;
        }
        String ruri = requestUri(method);
        int num;
        String branch;
        // A CANCEL reuses the pending request's CSeq number and branch, and takes its Request-URI
        // from the pending text through SipMessage.isRequestUriOf.
        if (method.equals("CANCEL")) { num = txCseq; branch = txBranch; ruri = SipMessage.isRequestUriOf(txText, ruri); }
        else { num = ++cseq; branch = newBranch(); }
        String text = buildRequest(method, ruri, num, branch, extra, ctype, body);
        String[] hop = nextHop(ruri);
        // An ACK is sent once and creates no transaction state.
        if (method.equals("ACK")) { send(text, hop[0], Integer.parseInt(hop[1])); return; }
        if (method.equals("CANCEL")) {
            // a CANCEL is its own transaction but it is not retransmitted here; the INVITE transaction ends with 487
            send(text, hop[0], Integer.parseInt(hop[1]));
            return;
        }
        txText = text; txMethod = method; txBranch = branch; txCseq = num; txHost = hop[0]; txPort = Integer.parseInt(hop[1]);
        // The retransmission timer starts at 500 ms; tick doubles it from there.
        txStart = System.currentTimeMillis(); txInterval = 500; txNext = txStart + txInterval; txActive = true; txProvisional = false;
        sentRequest = text;
        // The INVITE text is kept on the endpoint and on the call manager; CANCEL and auth retries
        // read txText instead.
        if (method.equals("INVITE")) { inviteSent = text; callManager.lastSentInvite = text; }
        send(text, txHost, txPort);
    }

    void send(String text, String host, int port) {
        // lastSent is recorded before sending, for requests and responses alike. A dialog taken
        // over TLS keeps using its TLS client.
        lastSent = new SipMessage(text);
        if (tls != null) tls.sendString(host, port, text, this, false);
        else callManager.sendText(text, host, port);
    }

    /** Called by CallManager about every 100 ms: retransmissions, timeouts, re-registration, auto answer. */
    synchronized void tick(long now) {
        try {
            if (txActive && now >= txNext) {
                // 32 s (64 × 500 ms) after the first send, the transaction is given up and
                // onTimeout acts on it.
                if (now - txStart >= 32000) {
                    txActive = false;
                    onTimeout();
                } else if (!(txMethod.equals("INVITE") && txProvisional)) {
                    // Over TLS nothing is resent, but the timer still advances toward the timeout.
                    if (tls == null) callManager.sendText(txText, txHost, txPort);
                    // INVITE doubles without a cap (500, 1000, 2000, 4000, 8000, 16000 ms), while
                    // other methods cap at 4000 (500, 1000, 2000, 4000, 4000...).
                    txInterval = txMethod.equals("INVITE") ? txInterval * 2 : Math.min(txInterval * 2, 4000);
                    txNext = now + txInterval;
                } else txNext = now + 1000;
            }
            // The final INVITE response is repeated until an ACK clears inviteResponse.
            if (inviteResponse.length() > 0 && now >= respNext) {
                if (now - respStart >= 32000) {
                    inviteResponse = "";
                    // Only an accepted call (state 6) ends after 32 s without ACK, as party 3 with
                    // code 408.
                    if (state == 6) { discReason = "ACK timeout"; endCall(3, 408); }
                } else {
                    callManager.sendText(inviteResponse, respHost, respPort);
                    respInterval = Math.min(respInterval * 2, 4000);
                    respNext = now + respInterval;
                }
            }
            // Refreshes both registered (1) and failed (2) lines; regFailed sets the retry time 60
            // s ahead. It waits while a transaction runs, so the refresh is not queued behind
            // another request.
            if (role == 1 && (regState == 1 || regState == 2) && !unregistering && regRefreshAt > 0 && now >= regRefreshAt && !txActive) {
                regRefreshAt = 0;
                authTries = 0;
                log(4, "EVENT,re-register before expiry");
                sendRegister(regExpires);
            }
            // An empty subEvent means this endpoint is the presence publication, which is
            // refreshed by republishing the last document.
            if (subRefreshAt > 0 && now >= subRefreshAt && !txActive) {
                subRefreshAt = 0;
                authTries = 0;
                log(4, "EVENT,refresh " + (subEvent.length() > 0 ? "subscription " + subEvent : "publication") + " before expiry");
                if (subEvent.length() > 0) subscribe(subExpires);
                else publish("");
            }
            if (state == 7 && session != null) session.sendStats(now);
            // Auto-accept fires once at its set time and only while the call still rings incoming;
            // ignore clears autoAcceptAt.
            if (state == 5 && autoAcceptAt > 0 && now >= autoAcceptAt) {
                autoAcceptAt = 0;
                accept();
            }
        } catch (Throwable e) { engine.logError(3, "endpoint tick", e); }
    }

    void onTimeout() {
        log(2, "WARNING,transaction timeout " + txMethod);
        if (txMethod.equals("REGISTER")) {
            regFailed("Timeout", 408);
        } else if (txMethod.equals("INVITE") && state < 7) {
            discReason = "Timeout";
            endCall(3, 408);
        } else if (txMethod.equals("BYE")) {
            // A BYE without an answer still ends the call, keeping the party that hangup recorded.
            endCall(discParty > 0 ? discParty : 1, discCode);
        } else if (txMethod.equals("MESSAGE")) {
            onMessageResponse(408, "Timeout");
        }
        // The next queued request starts even after a timeout.
        nextQueued();
    }

    void nextQueued() {
        // Does nothing while a transaction runs; onResponse and onTimeout call it again once
        // txActive clears.
        if (txActive || txQueue.size() < 1) return;
        Object[] q = txQueue.remove(0);
        // a PUBLISH that waited names the entity tag that the answer to the one before it brought
        if (q[0].equals("PUBLISH")) publish((String) q[3]);
        else sendRequest((String) q[0], (String) q[1], (String) q[2], (String) q[3]);
    }

    // ------------------------------------------------------------------ registration

    void sendRegister(int expires) {
        // A REGISTER uses the AOR as both From and To. The remote tag is cleared so that it goes
        // out as an out-of-dialog request.
        localUri = aor();
        remoteUri = aor();
        localDisplay = settings != null && settings.GetFieldDisplayname() != null ? settings.GetFieldDisplayname() : displayName2;
        // displayName2 wins over the settings display name when both are set.
        if (displayName2.length() > 0) localDisplay = displayName2;
        remoteTag = "";
        sendRequest("REGISTER", "Expires: " + expires + "\r\n" + authHeader(), "", "");
    }

    String authHeader() { return lastAuthHeader.length() > 0 ? lastAuthHeader + "\r\n" : ""; }

    public boolean unregister() {
        try {
            if (regState == 2) regRefreshAt = 0; // a failed registration that the user ends is not retried
            // Only a registered or registering line can unregister; failed or never-started lines
            // return false.
            if (regState != 1 && regState != 0) return false;
            unregistering = true;
            authTries = 0;
            notifyStatus("Unregistering...");
            sendRegister(0);
            return true;
        } catch (Throwable e) { engine.logError(3, "unregister", e); return false; }
    }

    void regFailed(String reason, int code) {
        regState = 2;
        errorTitle = reason;
        if (this == callManager.mainRegistration) callManager.regFailReason = reason;
        log(2, "WARNING,register failed: " + code + " " + reason);
        notifyRegister(2, "Register Failed", reason, code);
        notifyStatus("Register Failed");
        // tick retries 60 s later, since it refreshes failed lines as well.
        regRefreshAt = System.currentTimeMillis() + 60000;
        regState = 2;
    }

    void notifyRegister(int status, String text, String reason, int code) {
        // Sent with notification code 700. The fields are line, status, text, the authCount flag,
        // 0, user, reason and code.
        engine.sendNotification("REGISTER," + sessionId3 + "," + status + "," + text + "," + (authCount < 2 && !isIncoming ? "true" : "false") + ",0," + user() + "," + reason + "," + code, 700);
    }

    // ------------------------------------------------------------------ notifications

    void notifyStatus(String text) {
        try {
            boolean call = role == 0;
            String peer = call ? getOtherUsername() : "";
            // registered as SIPNotification.Status reads it: 1 not needed, 2 yes, 4 working, 6 unregistered, 7 failed
            Endpoint r = callManager.mainRegistration;
            int reg = r == null ? 1 : r.regState == 1 ? 2 : r.regState == 0 ? 4 : r.regState == 2 ? 7 : r.regState == 3 ? 6 : 0;
            // 2 while connected or finishing (7 to 14), 1 during setup and ringing (2 to 6),
            // otherwise 0. Registrations always report 0 and line -1.
            int incall = call && state >= 7 && state < 15 ? 2 : call && state >= 2 && state < 7 ? 1 : 0;
            String line = call ? String.valueOf(sessionId3) : "-1";
            // Direction is 1 for outgoing and 2 for incoming calls, 0 for registrations. Commas in
            // the remote display name become spaces because commas separate the fields.
            engine.sendNotification("STATUS," + line + "," + text + "," + peer + "," + (call ? getLocalUsername(true) : user()) + "," + (call ? (outgoing ? 1 : 2) : 0) + ","
                + (call ? remoteDisplay.replace(",", " ") : "") + "," + (call ? callId : "") + ",1," + reg + "," + incall + "," + muteState + "," + holdState + ",0,0" + (call ? rtpFields() : ""), 701);
        } catch (Throwable e) { engine.logError(3, "notifyStatus", e); }
    }

    /** The STATUS line's group and RTP fields: ,group,sent,received,lost,loss %,video hold,video sent,video received. */
    String rtpFields() {
        // After the call, the session kept by mediaStop still supplies the final counts.
        MediaSession s = session != null ? session : lastSession;
        if (s == null) return ",,0,0,0,0,0," + videoTxCount + "," + videoRxCount;
        // Loss uses integer division: 950 received and 50 lost gives expected 1000 and 5 %.
        int expected = s.packetCount + s.lostCount;
        return ",," + s.sentCount + "," + s.packetCount + "," + s.lostCount + "," + (expected > 0 ? s.lostCount * 100 / expected : 0) + ",0," + videoTxCount + "," + videoRxCount;
    }
    /**
     * The last closed media session, set by mediaStop so that statistics survive the end of the
     * call.
     */
    MediaSession lastSession;

    void notifyCdr() {
        // Duration is in milliseconds and is 0 for a call that never connected. Caller and callee
        // fields follow the call's direction.
        long dur = connectTime > 0 ? (endTime - connectTime) : 0;
        String peer = getOtherUsername();
        String me = getLocalUsername(true);
        engine.sendNotification("CDR," + sessionId3 + "," + peer + "," + (outgoing ? me : peer) + "," + (outgoing ? peer : me) + "," + SipMessage.hostPortOf(remoteTarget.length() > 0 ? remoteTarget : remoteUri) + ","
            + (connectTime > 0 ? connectTime : 0) + "," + dur + "," + discParty + "," + discReason.replace(",", " ") + "," + callId + "," + (outgoing ? 1 : 2) + "," + discCode + "," + remoteDisplay.replace(",", " "), 702);
    }

    // ------------------------------------------------------------------ calls

    /** Starts an outgoing call to a number or SIP URI. */
    public boolean call(String dest) {
        try {
            outgoing = true;
            String d = dest.trim();
            // a URI's headers (a transfer's Replaces) go into the INVITE
            int q = d.indexOf('?');
            // Each name=value after '?' becomes a header: "?Replaces=a%40h%3Bto-tag%3D1" adds
            // "Replaces: a@h;to-tag=1". Headers accumulate in extraHeaders and go on later
            // requests too.
            if (q > 0) for (String h : d.substring(q + 1).split("&")) if (h.indexOf('=') > 0) extraHeaders += h.substring(0, h.indexOf('=')) + ": " + java.net.URLDecoder.decode(h.substring(h.indexOf('=') + 1), "UTF-8") + "\r\n";
            if (q > 0) d = d.substring(0, q);
            // sip: and sips: URIs are kept, "200@h" becomes sip:200@h, and a bare "200" gets the
            // registrar domain.
            if (d.startsWith("sip:") || d.startsWith("sips:")) remoteUri = d;
            else if (d.contains("@")) remoteUri = "sip:" + d;
            else remoteUri = "sip:" + d + "@" + domain();
            localUri = aor();
            String dn = settings != null ? settings.GetFieldDisplayname() : "";
            localDisplay = dn == null ? "" : dn;
            if (displayName2.length() > 0) localDisplay = displayName2;
            remoteTarget = remoteUri;
            // The RTP port is allocated only once per endpoint; retries and re-INVITEs reuse it.
            if (rtpPort < 1) rtpPort = engine.allocatePort(this, engine.rtpPort, false);
            state = 2;
            authTries = 0;
            notifyStatus("Call Setup");
            sendInvite(sdpOffer("sendrecv"));
            return true;
        } catch (Throwable e) { engine.logError(3, "call", e); return false; }
    }

    void sendInvite(String sdp) {
        // Kept so that auth retries, redirects and SDP-less re-INVITE answers resend the same
        // offer.
        lastLocalSdp = sdp;
        sendRequest("INVITE", authHeader(), inviteType, sdp);
    }
    /**
     * A recording call replaces this with multipart/mixed, so its INVITE carries SDP and metadata
     * together.
     */
    String inviteType = "application/sdp";
    String lastLocalSdp = "";
    /**
     * Raised by each buildSdp, so every new local SDP has a higher o= version.
     */
    int sdpVersion = 1;

    /** Audio codecs offered and accepted: those of the configured list first, then the others of PCMU, PCMA, G729 and opus; one turned off (use_pcmu, use_pcma, use_g729, use_opus 0) is left out. */
    int[] codecs() {
        ArrayList<Integer> r = new ArrayList<Integer>();
        // The fixed list follows the configured one, so unlisted codecs come last. For example,
        // "opus,pcma" gives 106, 8, 0, 18 after duplicates are dropped, each kept only while its
        // use flag is above 0.
        String list = (PhoneCore.codecList == null ? "" : PhoneCore.codecList.toUpperCase()) + ",PCMU,PCMA,G729,OPUS";
        for (String c : list.split("[,; ]")) {
            int pt = payloadOf(c.trim());
            // Any type other than 0, 8 and 18 is gated by useOpus, the only other type payloadOf
            // returns.
            if (pt >= 0 && !r.contains(pt) && (pt == 0 ? engine.usePcmu : pt == 8 ? engine.usePcma : pt == 18 ? engine.useG729 : engine.useOpus) > 0) r.add(pt);
        }
        int[] a = new int[r.size()];
        for (int i = 0; i < a.length; i++) a[i] = r.get(i);
        return a;
    }

    static int opusPt() { return 106; }

    static int payloadOf(String name) {
        // Names and numbers are both accepted, but uppercase only: callers uppercase first.
        if (name.equals("PCMU") || name.equals("G711U") || name.equals("0")) return 0;
        if (name.equals("PCMA") || name.equals("G711A") || name.equals("8")) return 8;
        if (name.equals("G729") || name.equals("18")) return 18;
        // Prefix match, so "OPUS/48000/2" also maps to 106.
        if (name.startsWith("OPUS")) return opusPt();
        return -1;
    }

    static String rtpmap(int pt) {
        if (pt == 0) return "PCMU/8000";
        if (pt == 8) return "PCMA/8000";
        if (pt == 18) return "G729/8000";
        if (pt >= 96) return "opus/48000/2"; // on opusPt(), or in an answer on the type of the peer's offer
        return "";
    }

    String sdpOffer(String dir) { return buildSdp(codecs(), dir); }

    String buildSdp(int[] pts, String dir) {
        String ip = localIp();
        StringBuilder s = new StringBuilder();
        // The session id is set once from the current seconds, masked to stay positive. The
        // version grows with each build.
        if (sessionId == 0) sessionId = (int) (System.currentTimeMillis() / 1000 & 0x7fffffff);
        // The DTMF type comes from the engine only before a remote SDP exists; afterwards the
        // peer's telephone-event type set in takeRemoteSdp stays.
        if (remoteSdp == null) dtmfPayloadType = engine.dtmfPayload > 0 ? engine.dtmfPayload : 101;
        s.append("v=0\r\n");
        s.append("o=").append(getSdpUserName(0)).append(' ').append(sessionId).append(' ').append(sdpVersion++).append(" IN IP4 ").append(ip).append("\r\n");
        s.append("s=-\r\n");
        s.append("c=IN IP4 ").append(ip).append("\r\n");
        s.append("t=0 0\r\n");
        s.append("m=audio ").append(rtpPort).append(" RTP/AVP");
        for (int pt : pts) s.append(' ').append(pt);
        // The DTMF type follows the codecs on the m line: types {0, 8}, DTMF 101 and port 4000
        // give "m=audio 4000 RTP/AVP 0 8 101".
        s.append(' ').append(dtmfPayloadType).append("\r\n");
        for (int pt : pts) s.append("a=rtpmap:").append(pt).append(' ').append(rtpmap(pt)).append("\r\n");
        for (int pt : pts) if (pt == 18) s.append("a=fmtp:18 annexb=no\r\n");
        s.append("a=rtpmap:").append(dtmfPayloadType).append(" telephone-event/8000\r\n");
        s.append("a=fmtp:").append(dtmfPayloadType).append(" 0-15\r\n");
        s.append("a=ptime:20\r\n");
        if (extraSdp.length() > 0) s.append(extraSdp);
        s.append("a=").append(dir).append("\r\n");
        s.append(videoSdp(dir));
        return s.toString();
    }

    /** The m=video section: H.264 with the video module's parameters while the call carries video; port 0 for a refused remote video stream. */
    String videoSdp(String dir) {
        int pt = engine.getPayloadType(-1020);
        // With video off, no m=video is written when the remote SDP had none (-1). Otherwise the
        // line is written with port 0, so the answer keeps the peer's video line but refuses it.
        if (videoAccepted < 1 || !PhoneCore.isVideoEnabled()) return remoteVideoPort() < 0 ? "" : "m=video 0 RTP/AVP " + pt + "\r\n";
        // The video port is allocated from rtpPort + 2 on first use and kept for the rest of the
        // call.
        if (videoPort < 1) videoPort = engine.allocatePort(this, rtpPort + 2, false);
        VideoModule vm = engine.defaultVideoModule(1401);
        int bw = vm.bandwidth(null, pt), fps = vm.frameRate(null, pt);
        StringBuilder s = new StringBuilder();
        s.append("m=video ").append(videoPort).append(" RTP/AVP ").append(pt).append("\r\n");
        if (bw > 0) s.append("b=AS:").append(bw).append("\r\n");
        s.append("a=rtpmap:").append(pt).append(" H264/90000\r\n");
        s.append(getVideoFmtp(-1020, pt, engine.lowLatency));
        if (fps > 0) s.append("a=framerate:").append(fps).append("\r\n");
        s.append("a=").append(dir).append("\r\n");
        return s.toString();
    }

    /** Takes the remote SDP: address, port, the first common codec. Returns false when nothing fits. */
    boolean takeRemoteSdp(SipMessage m, boolean isOffer) {
        // Only a body whose Content-Type mentions sdp is read; anything else leaves the previous
        // remote SDP in place.
        if (m.body.length() < 1 || !m.getHeader("Content-Type").toLowerCase().contains("sdp")) return false;
        remoteSdp = SipMessage.fromSdp(m.body);
        if (isOffer && remoteVideoPort() >= 0 && getVideoCodec() != -1020) videoAccepted = 0; // video stopped by the peer or not H.264: audio goes on
        remoteMediaHost = remoteSdp.sdpAddress();
        remoteMediaPort = remoteSdp.getMediaPort();
        int[] mine = codecs();
        int chosen = -1;
        for (int pt : remoteSdp.sdpPayloads()) {
            String name = remoteSdp.sdpRtpmap(pt);
            // Static types below 96 match directly, while dynamic types match through their rtpmap
            // name, so opus offered as 111 matches the local 106.
            int mapped = pt < 96 ? pt : payloadOf(name);
            if (name.equals("TELEPHONE-EVENT")) { dtmfPayloadType = pt; continue; }
            // The first payload, in the peer's order, that the local list also has wins. The
            // peer's number is kept, so the answer and RTP use the peer's type.
            for (int x : mine) if (chosen < 0 && x == mapped) { chosen = pt; codecName = x == 0 ? "PCMU" : x == 8 ? "PCMA" : x == 18 ? "G729" : "opus"; break; }
        }
        if (chosen < 0) return false;
        payloadType = chosen;
        String dir = remoteSdp.sdpDirection();
        // holdState 3 means held by the peer (sendonly) and 4 means inactive. A sendrecv offer
        // clears only these two, so a local hold (2) survives the peer's SDP.
        if (dir.equals("sendonly")) holdState = 3;
        else if (dir.equals("inactive")) holdState = 4;
        else if (holdState == 3 || holdState == 4) holdState = 0;
        return true;
    }

    /** The SDP answer for the current remote offer. */
    String sdpAnswer() {
        if (rtpPort < 1) rtpPort = engine.allocatePort(this, engine.rtpPort, false);
        int[] pts = new int[] { payloadType };
        String dir = "sendrecv";
        String rd = remoteSdp != null ? remoteSdp.sdpDirection() : "sendrecv";
        // The answer mirrors the offer: sendonly becomes recvonly, recvonly becomes sendonly, and
        // inactive stays inactive.
        if (rd.equals("sendonly")) dir = "recvonly";
        else if (rd.equals("inactive")) dir = "inactive";
        else if (rd.equals("recvonly")) dir = "sendonly";
        // Under local hold the answer sends at most: sendonly, or inactive when the peer also does
        // not send.
        if (holdState == 2) dir = rd.equals("sendonly") || rd.equals("inactive") ? "inactive" : "sendonly";
        return buildSdp(pts, dir);
    }

    /** Hands the media start to the background task (AsyncTask 17 calls startMedia). */
    void mediaStart() {
        // Nothing starts without a chosen codec and a remote port; startMedia checks again when
        // the task runs.
        if (payloadType < 0 || remoteMediaPort < 1) return;
        new AsyncTask(engine, AsyncTask.TASK_START_MEDIA, this, state);
    }

    synchronized void mediaStop() {
        // Video goes first, then both audio sessions; a failure is logged, and the sessions and
        // ports are still released below.
        try {
            closeVideo();
            if (videoPort > 0) engine.releasePort(videoPort);
            if (session != null) session.close();
            if (session2 != null) session2.close();
        } catch (Throwable e) { engine.logError(3, "media stop", e); }
        session2 = null;
        if (rtpPort2 > 0) engine.releasePort(rtpPort2);
        // The closed session is kept as lastSession, so rtpFields can still report its counts.
        if (session != null) lastSession = session;
        session = null;
        if (rtpPort > 0) engine.releasePort(rtpPort);
    }

    void ring(boolean start) {
        if (settings == null) return;
        // Ringtone on or off runs as a background task; outgoing calls ask for the outgoing ring.
        new AsyncTask(engine, AsyncTask.TASK_PLAY_RINGTONE, null, start, sessionId3, outgoing ? "outgoingcall" : "");
    }

    public boolean accept() {
        try {
            // Only a ringing incoming call can be accepted.
            if (state != 5 || inviteReceived == null) return false;
            ring(false);
            // An INVITE without SDP leaves payloadType at -1 (onInvite lets it ring), so accepting
            // it answers 488 instead.
            if (payloadType < 0) { reject(488, "Not Acceptable Here"); return false; }
            // State 6 lasts until the ACK, when onRequest calls connected.
            state = 6;
            String sdp = siprec != null ? recordingAnswer() : sdpAnswer();
            lastLocalSdp = sdp;
            respond(inviteReceived, 200, "OK", "", "application/sdp", sdp);
            notifyStatus("CallConnect");
            return true;
        } catch (Throwable e) { engine.logError(3, "accept", e); return false; }
    }

    public boolean reject(int code, String reason) {
        try {
            if (state != 5 || inviteReceived == null) return false;
            ring(false);
            // The final response is sent before endCall, which clears inviteResponse, so a
            // rejection is not retransmitted.
            respond(inviteReceived, code, reason, "", "", "");
            discReason = "Rejected";
            endCall(1, code);
            return true;
        } catch (Throwable e) { engine.logError(3, "reject", e); return false; }
    }

    public boolean forward(String target) {
        try {
            if (state != 5 || inviteReceived == null) return false;
            String t = target.trim();
            // "200" becomes sip:200@domain, "200@h" becomes sip:200@h, and sip: URIs stay as
            // given.
            String uri = t.startsWith("sip:") ? t : "sip:" + t + (t.contains("@") ? "" : "@" + domain());
            ring(false);
            respond(inviteReceived, 302, "Moved Temporarily", "Contact: <" + uri + ">\r\n", "", "");
            discReason = "Forwarded";
            endCall(1, 302);
            return true;
        } catch (Throwable e) { engine.logError(3, "forward", e); return false; }
    }

    public boolean ignore() {
        // The call stays ringing in state 5 without an answer. Only the ringtone and a pending
        // auto-accept stop.
        if (state != 5) return false;
        ignored = true;
        autoAcceptAt = 0;
        ring(false);
        notifyStatus("Incoming");
        return true;
    }

    public synchronized boolean hangup(String reason) {
        try {
            discReason = reason == null || reason.length() < 1 ? "Hangup" : reason;
            engine.lastDisconnectTime = PhoneCore.now();
            // A ringing incoming call is refused with 486 instead of being cancelled.
            if (state == 5) return reject(486, "Busy Here");
            if (state >= 2 && state <= 4) {
                state = 12;
                ring(false);
                notifyStatus("Hangup");
                discParty = 1;
                // A CANCEL may go out only after a provisional response; before one, cancelPending
                // makes onResponse send it with the first provisional.
                if (txProvisional) sendRequest("CANCEL", "", "", "");
                else cancelPending = true;
                return true;
            }
            if (state >= 6 && state < 12) {
                state = 12;
                discParty = 1;
                notifyStatus("Hangup");
                mediaStop();
                // The queue and running transaction are dropped, so the BYE goes out at once
                // instead of waiting behind another request.
                txQueue.clear();
                txActive = false;
                // Double quotes are removed from the reason so the quoted text in the Reason
                // header stays well formed.
                sendRequest("BYE", "Reason: SIP;cause=200;text=\"" + discReason.replace("\"", "") + "\"\r\n", "", "");
                return true;
            }
            return false;
        } catch (Throwable e) { engine.logError(3, "hangup", e); return false; }
    }
    boolean cancelPending;

    public boolean hold(boolean on) {
        try {
            if (state != 7 || remoteTag.length() < 1) return false;
            holdState = on ? 2 : 0;
            authTries = 0;
            int[] pts = payloadType >= 0 ? new int[] { payloadType } : codecs();
            // Hold offers sendonly, or inactive when the peer already sends only. Resume offers
            // sendrecv with the negotiated codec.
            String sdp = buildSdp(pts, on ? (remoteSdp != null && remoteSdp.sdpDirection().equals("sendonly") ? "inactive" : "sendonly") : "sendrecv");
            // reinvite tells onInviteResponse to treat the 2xx as a media update rather than a new
            // connection.
            reinvite = true;
            sendInvite(sdp);
            notifyStatus(on ? "Hold" : "In Call");
            return true;
        } catch (Throwable e) { engine.logError(3, "hold", e); return false; }
    }
    boolean reinvite;

    public boolean sendDtmfInfo(String digits) {
        try {
            if (state != 7) return false;
            int dur = engine.dtmfDuration > 0 ? engine.dtmfDuration : 160;
            for (char c : digits.toCharArray()) {
                // Characters outside 0-9, *, # and A-D are skipped, so "12x#" sends three INFOs.
                // Each INFO is its own transaction, queued behind the one before it.
                if ("0123456789*#ABCDabcd".indexOf(c) < 0) continue;
                sendRequest("INFO", "", "application/dtmf-relay", "Signal=" + Character.toUpperCase(c) + "\r\nDuration=" + dur + "\r\n");
            }
            return true;
        } catch (Throwable e) { engine.logError(3, "dtmf", e); return false; }
    }

    public boolean transfer(String target) {
        try {
            if (state != 7) return false;
            String t = target.trim();
            String uri = t.startsWith("sip:") ? t : "sip:" + t + (t.contains("@") ? "" : "@" + domain());
            transferTarget = uri;
            callState = 2;
            notifyStatus("Transfer");
            // A blind transfer; the target's answer arrives as a refer NOTIFY, which onRequest
            // turns into hangup or back to Speaking.
            sendRequest("REFER", "Refer-To: <" + uri + ">\r\nReferred-By: <" + localUri + ">\r\n", "", "");
            return true;
        } catch (Throwable e) { engine.logError(3, "transfer", e); return false; }
    }

    /** The end of a call: media off, CDR, state 15. */
    void endCall(int party, int code) {
        // Runs once per call; later calls return at once.
        if (state >= 15) return;
        ring(false);
        mediaStop();
        state = 15;
        callState = callState > 0 ? 4 : 0;
        endTime = System.currentTimeMillis();
        // The first recorded party is kept: hangup sets 1 before the BYE answer ends the call.
        if (discParty == 0) discParty = party;
        discCode = code;
        // Without an earlier reason, the code is used as text, for example "486", or "Hangup" for
        // code 0.
        if (discReason.length() < 1) discReason = code > 0 ? String.valueOf(code) : "Hangup";
        callManager.lastDiscReason = discReason;
        if (recordingCall != null) recordingCall.hangup("Recorded call ended");
        if (ai != null) ai.disconnect();
        ai = null;
        callManager.lastCallDetails = "line:" + sessionId3 + ",peer:" + getOtherUsername() + ",duration:" + (connectTime > 0 ? (endTime - connectTime) / 1000 : 0) + ",reason:" + discReason + ",callid:" + callId;
        txActive = false;
        txQueue.clear();
        inviteResponse = "";
        notifyStatus("Call Finished");
        notifyCdr();
        // the caller hears the tone of a rejected call; a connected call's end has its own codes
        int tone = engine.callEndTone(code, connectTime == 0);
        if (tone > 0 && (outgoing || connectTime > 0)) new AsyncTask(engine, AsyncTask.TASK_PLAY_TONE, tone, -1);
        log(3, "EVENT,call finished (" + discReason + ")");
        // The call that handed over this one through REFER gets the final result as sipfrag: 200
        // OK for 2xx, otherwise the code as failed (500 when 0).
        if (referOrigin != null && referOrigin.state == 7) referOrigin.notifyRefer(code >= 200 && code < 300 ? "SIP/2.0 200 OK" : "SIP/2.0 " + (code > 0 ? code : 500) + " Failed", true);
        // the active line's call ended while another line holds one: switch to it
        if (settings != null && sessionId3 > 0 && sessionId3 == settings.activeline && callManager.findCallEndpoint(false) != null) new AsyncTask(engine, AsyncTask.TASK_SWITCH_LINE_ON_DISC);
    }

    synchronized void connected() {
        // the ACK and an early in-dialog request may both find the call answered: it connects once
        if (state == 7) return;
        state = 7;
        if (connectTime == 0) connectTime = System.currentTimeMillis();
        ring(false);
        notifyStatus("Speaking");
        // A SIPREC recording call only records the state and the server's ports; it does not start
        // media, tones or recording of its own.
        if (recordedCall != null) {
            // the recording call sends no audio of its own: the recorded call's RTP is forked to these ports
            forkPorts = mediaPorts(remoteSdp != null ? remoteSdp.body : "");
            log(3, "EVENT,siprec recording to " + remoteMediaHost + " ports " + Arrays.toString(forkPorts));
            return;
        }
        if (engine.playToneConnect > 0) new AsyncTask(engine, AsyncTask.TASK_PLAY_BEEP, 1);
        mediaStart();
        // A recording call to the SIPREC server starts once, and never for a call that is itself a
        // recording.
        if (engine.siprecSrc > 1 && engine.siprecSrsUri.length() > 0 && siprec == null && recordingCall == null) startRecordingCall();
        if ((engine.aiEnable > 0 || engine.aiUrl.length() > 0) && siprec == null && ai == null) startAi();
        if (referOrigin != null && referOrigin.state == 7) referOrigin.notifyRefer("SIP/2.0 200 OK", true);
    }

    void notifyRefer(String frag, boolean done) {
        // A sipfrag NOTIFY for the refer subscription: active for 60 s while in progress,
        // terminated on the final result.
        sendRequest("NOTIFY", "Event: refer\r\nSubscription-State: " + (done ? "terminated;reason=noresource" : "active;expires=60") + "\r\n", "message/sipfrag;version=2.0", frag + "\r\n");
    }

    // ------------------------------------------------------------------ incoming

    /** Sends a response to a received request (final INVITE responses are retransmitted until ACK). */
    void respond(SipMessage req, int code, String reason, String extra, String ctype, String body) {
        StringBuilder b = new StringBuilder();
        b.append("SIP/2.0 ").append(code).append(' ').append(reason).append("\r\n");
        for (String v : req.getHeaders("Via")) {
            String via = v;
            if (via.contains(";rport") && !via.contains(";rport=")) via = via.replace(";rport", ";rport=" + req.sourcePort + ";received=" + req.sourceAddr);
            b.append("Via: ").append(via).append("\r\n");
        }
        b.append("From: ").append(req.getHeader("From")).append("\r\n");
        String to = req.getHeader("To");
        // Every response except 100 gets this endpoint's local tag when the request's To has none.
        if (SipMessage.param(to, "tag").length() < 1 && code > 100) to = to + ";tag=" + localTag;
        b.append("To: ").append(to).append("\r\n");
        b.append("Call-ID: ").append(req.callId()).append("\r\n");
        b.append("CSeq: ").append(req.getHeader("CSeq")).append("\r\n");
        // 1xx and 2xx responses to INVITE echo the Record-Route headers, so the peer learns the
        // same route set.
        if (req.method.equals("INVITE") && code > 100 && code < 300) for (String rr : req.getHeaders("Record-Route")) b.append("Record-Route: ").append(rr).append("\r\n");
        if ((req.method.equals("INVITE") && code >= 180 && code < 300) || req.method.equals("SUBSCRIBE") || req.method.equals("REFER"))
            b.append("Contact: ").append(contact(callManager.localIpFor(req.sourceAddr), callManager.localPort(), "")).append("\r\n");
        if (PhoneCore.userAgent.length() > 0) b.append("Server: ").append(PhoneCore.userAgent).append("\r\n");
        if (extra != null) b.append(extra);
        if (body != null && body.length() > 0) b.append("Content-Type: ").append(ctype).append("\r\n");
        b.append("Content-Length: ").append(bytes(body == null ? "" : body).length).append("\r\n\r\n");
        if (body != null) b.append(body);
        String text = b.toString();
        if (tls != null) tls.sendString(req.sourceAddr, req.sourcePort, text, this, false);
        else callManager.sendText(text, req.sourceAddr, req.sourcePort);
        lastSent = new SipMessage(text);
        if (req.method.equals("INVITE")) {
            lastInviteResponse = text;
            if (code >= 200) {
                // Only a 2xx is retransmitted until ACK; a non-2xx clears any pending
                // retransmission.
                inviteResponse = code < 300 ? text : "";
                respHost = req.sourceAddr; respPort = req.sourcePort;
                respStart = System.currentTimeMillis(); respInterval = 500; respNext = respStart + respInterval;
            }
        }
    }
    String lastInviteResponse = "";

    /** A request for this endpoint's Call-ID. */
    void onRequest(SipMessage m) {
        lastReceived = m;
        message = m;
        String meth = m.method;
        if (meth.equals("ACK")) {
            // Any ACK stops the 2xx retransmission; only an accepted call (state 6) becomes
            // connected by it.
            inviteResponse = "";
            if (state == 6) connected();
            return;
        }
        // A CSeq at or below the last one seen is a retransmission. CANCEL is excluded because it
        // carries its INVITE's number.
        if (!meth.equals("CANCEL") && m.cseqNum() <= remoteCseq && remoteCseq >= 0) {
            // a retransmission: repeat the last answer to an INVITE
            if (meth.equals("INVITE") && lastInviteResponse.length() > 0) callManager.sendText(lastInviteResponse, m.sourceAddr, m.sourcePort);
            return;
        }
        if (!meth.equals("CANCEL")) remoteCseq = m.cseqNum();
        if (meth.equals("INVITE")) { onInvite(m); return; }
        if (meth.equals("CANCEL")) {
            respond(m, 200, "OK", "", "", "");
            // The CANCEL itself is always answered 200; only a ringing incoming call also gets 487
            // and ends.
            if (state == 5 && inviteReceived != null) {
                respond(inviteReceived, 487, "Request Terminated", "", "", "");
                inviteResponse = "";
                discReason = "Cancelled";
                endCall(2, 487);
            }
            return;
        }
        if (meth.equals("BYE")) {
            respond(m, 200, "OK", "", "", "");
            discReason = "Remote hangup";
            endCall(2, 200);
            return;
        }
        if (meth.equals("INFO")) {
            respond(m, 200, "OK", "", "", "");
            String ct = m.getHeader("Content-Type").toLowerCase();
            String digit = "";
            if (ct.contains("dtmf-relay")) {
                // "Signal=5" in a dtmf-relay body gives "5"; an application/dtmf body is the digit
                // itself.
                for (String l : m.body.split("\r?\n")) if (l.trim().toLowerCase().startsWith("signal=")) digit = l.trim().substring(7).trim();
            } else if (ct.contains("application/dtmf")) digit = m.body.trim();
            if (digit.length() > 0) engine.sendNotification("DTMF," + sessionId3 + "," + digit + "," + callId, 703);
            return;
        }
        if (meth.equals("REFER")) { onRefer(m); return; }
        if (meth.equals("NOTIFY")) {
            respond(m, 200, "OK", "", "", "");
            onNotify(m);
            if (m.getHeader("Event").toLowerCase().startsWith("refer") && transferTarget.length() > 0) {
                String frag = m.body.trim();
                int sp = frag.indexOf(' ');
                int code = 0;
                // "SIP/2.0 200 OK" has its first space at 7, so the code is read from 8 to 11 as
                // 200. A malformed fragment leaves code 0, which changes nothing.
                try { code = Integer.parseInt(frag.substring(sp + 1, sp + 4)); } catch (Throwable e) { }
                if (code >= 200 && code < 300) {
                    log(3, "EVENT,transfer accepted by target");
                    callState = 4;
                    hangup("Transferred");
                } else if (code >= 300) {
                    log(2, "WARNING,transfer failed: " + frag);
                    callState = 0;
                    transferTarget = "";
                    notifyStatus("Speaking");
                }
            }
            return;
        }
        if (meth.equals("OPTIONS")) { respond(m, 200, "OK", "Allow: INVITE, ACK, CANCEL, BYE, OPTIONS, INFO, REFER, NOTIFY, MESSAGE, UPDATE\r\nAccept: application/sdp\r\n", "", ""); return; }
        if (meth.equals("MESSAGE")) { onMessage(m); return; }
        if (meth.equals("UPDATE")) {
            // An UPDATE with a usable SDP is answered with a new local SDP and restarts media; any
            // other UPDATE gets a plain 200.
            if (takeRemoteSdp(m, true)) { respond(m, 200, "OK", "", "application/sdp", sdpAnswer()); mediaStart(); }
            else respond(m, 200, "OK", "", "", "");
            return;
        }
        respond(m, 501, "Not Implemented", "", "", "");
    }

    void onInvite(SipMessage m) {
        // An INVITE in a confirmed call is a re-INVITE: the target refreshes and the SDP is
        // renegotiated.
        if (state == 7 && remoteTag.length() > 0) {
            // re-INVITE: hold/resume by the peer or a media change
            inviteReceived = m;
            String ct = m.getHeader("Contact");
            if (ct.length() > 0) remoteTarget = SipMessage.uriOf(ct);
            if (m.body.length() > 0 && !takeRemoteSdp(m, true)) { respond(m, 488, "Not Acceptable Here", "", "", ""); return; }
            // A re-INVITE without SDP is answered with the last local SDP as the offer.
            String sdp = m.body.length() > 0 ? sdpAnswer() : lastLocalSdp;
            respond(m, 200, "OK", "", "application/sdp", sdp);
            notifyStatus(holdState == 3 || holdState == 4 ? "Hold" : "Speaking");
            mediaStart();
            return;
        }
        // An INVITE on an endpoint past state 0 that is not a re-INVITE gets 491.
        if (state != 0) { respond(m, 491, "Request Pending", "", "", ""); return; }
        // a new incoming call
        outgoing = false;
        isIncoming = true;
        inviteReceived = m;
        message = m;
        callManager.lastRecInvite = m.text;
        remoteFromHdr = m.getHeader("From");
        remoteUri = SipMessage.uriOf(remoteFromHdr);
        remoteDisplay = SipMessage.displayNameOf(remoteFromHdr);
        remoteTag = m.fromTag();
        localUri = SipMessage.uriOf(m.getHeader("To"));
        remoteTarget = SipMessage.uriOf(m.getHeader("Contact"));
        routeSet.clear();
        // As UAS, the route set keeps the Record-Route order as received, unlike takeRouteSet,
        // which reverses for the UAC side.
        routeSet.addAll(m.getHeaders("Record-Route"));
        callId = m.callId();
        tls = m.tls;
        respond(m, 100, "Trying", "", "", "");
        if (engine.siprecSrs > 1 && m.getHeader("Content-Type").toLowerCase().startsWith("multipart/") && m.body.contains("rs-metadata")) takeRecordingOffer(m);
        // An SDP with no common codec is refused with 488. A body-less INVITE passes and is
        // refused later by accept.
        if (!takeRemoteSdp(m, true) && m.body.length() > 0) {
            respond(m, 488, "Not Acceptable Here", "", "", "");
            discReason = "No common codec";
            state = 5;
            endCall(1, 488);
            return;
        }
        // The line number is taken once from the free lines; 0 or below means all are busy and the
        // call is refused with 486.
        if (sessionId3 < 1) sessionId3 = callManager.freeLine();
        index = sessionId3;
        if (sessionId3 < 1) {
            respond(m, 486, "Busy Here", "", "", "");
            state = 5;
            discReason = "No free line";
            endCall(1, 486);
            return;
        }
        state = 5;
        log(3, "EVENT,incoming call from " + remoteUri);
        // Replaces (an attended transfer): the named call ends, this one is answered without ringing
        String rep = m.getHeader("Replaces") + ";";
        // The added ';' makes rep at least 1 long, so a length above 1 means a Replaces header
        // exists. "a@h;to-tag=7;from-tag=9;" names Call-ID a@h, and both tags must match the old
        // call's local and remote tags.
        if (rep.length() > 1) {
            Endpoint old = callManager.byCallId(rep.substring(0, rep.indexOf(';')).trim());
            if (old == null || old.state != 7 || !rep.contains(";to-tag=" + old.localTag + ";") || !rep.contains(";from-tag=" + old.remoteTag + ";")) { reject(481, "Call/Transaction Does Not Exist"); return; }
            old.hangup("Replaced");
            accept();
            return;
        }
        if (engine.isBlockedPeer(getOtherUsername())) {
            respond(m, 403, "Forbidden", "", "", "");
            discReason = "Blocked";
            endCall(1, 403);
            return;
        }
        // Order of decisions: blocked peer (403), forward-always (302), autoIgnore 2 (486),
        // autoIgnore 1 (silent 180 with no ringtone), then normal ringing.
        String fwd = engine.callForwardAlways == null ? "" : engine.callForwardAlways.trim();
        if (fwd.length() > 0) { forward(fwd); return; }
        if (engine.autoIgnore == 2) { reject(486, "Busy Here"); return; }
        if (engine.autoIgnore == 1) {
            respond(m, 180, "Ringing", "", "", "");
            ignored = true;
            notifyStatus("Ringing");
            return;
        }
        respond(m, 180, "Ringing", "", "", "");
        notifyStatus("Ringing");
        // Auto-answer, enableAutoAccept 3 or a SIPREC offer schedule acceptance after the delay
        // (negative counts as 0) instead of ringing.
        if (engine.autoAnswer || PhoneCore.enableAutoAccept == 3 || siprec != null) autoAcceptAt = System.currentTimeMillis() + Math.max(engine.autoAcceptDelay, 0);
        else ring(true);
    }

    void onRefer(SipMessage m) {
        String to = SipMessage.uriOf(m.getHeader("Refer-To"));
        if (state == 6) connected(); // the caller sent it after our 2xx; its ACK may come later
        // Only a connected call with a Refer-To URI is transferred; otherwise 400.
        if (state != 7 || to.length() < 1) { respond(m, 400, "Bad Request", "", "", ""); return; }
        respond(m, 202, "Accepted", "", "", "");
        notifyRefer("SIP/2.0 100 Trying", false);
        callState = 3;
        notifyStatus("Transfer");
        // The new call carries referOrigin, so its connected and endCall report progress back
        // through NOTIFY.
        Endpoint ep = callManager.newCall(-1);
        if (ep == null) { notifyRefer("SIP/2.0 486 Busy Here", true); return; }
        ep.referOrigin = this;
        ep.call(to);
    }

    // ------------------------------------------------------------------ SIPREC and the AI agent

    SiprecSession siprec;
    /** SRC: the recording call of this call; on that recording call, the call it records. */
    Endpoint recordingCall, recordedCall;
    /** The recording server's ports of the two streams (what the call sends, what it receives). */
    int[] forkPorts = new int[0];
    /**
     * The second local RTP port and its session, used only for a recording's second stream.
     */
    int rtpPort2;
    MediaSession session2;
    /**
     * The recording metadata taken from the offer, passed to the SRS notification.
     */
    String siprecXml = "";
    AiRealtimeSession ai;

    /** The ports of the SDP's audio streams in their order. */
    static int[] mediaPorts(String sdp) {
        ArrayList<Integer> r = new ArrayList<Integer>();
        // "m=audio 4000 RTP/AVP 0" adds 4000; a port that does not parse adds 0.
        for (String l : sdp.split("\r?\n")) if (l.startsWith("m=audio ")) r.add(PhoneCore.parseInt(l.split(" ")[1], 0));
        int[] a = new int[r.size()];
        for (int i = 0; i < a.length; i++) a[i] = r.get(i);
        return a;
    }

    /** SRC: a recording call to siprec_srs_uri offering this call's two streams (sent, received) with the recording metadata. */
    void startRecordingCall() {
        try {
            // Called with (0, 2), so the swapped constructor makes it a call (role 0) with
            // endpointKind 2, using this call's server and credentials.
            Endpoint rc = new Endpoint(0, 2, settings, callManager, serverHost.length() > 0 ? serverHost + ":" + serverPort : "", remoteName, password, 0);
            rc.recordedCall = this;
            rc.siprec = new SiprecSession(SiprecSession.TYPE_SRC, this); // the metadata names the recorded call
            rc.siprec.peerCall = this;
            String xml = rc.siprec.buildXml();
            String uri = engine.siprecSrsUri.trim();
            rc.outgoing = true;
            rc.remoteUri = uri.startsWith("sip:") ? uri : "sip:" + uri;
            rc.remoteTarget = rc.remoteUri;
            rc.localUri = rc.aor();
            rc.rtpPort = engine.allocatePort(rc, engine.rtpPort, false);
            rc.rtpPort2 = engine.allocatePort(rc, rc.rtpPort + 2, false);
            // The offer carries only this call's codec and is sendonly, because the recorder only
            // receives.
            String sdp = rc.buildSdp(new int[] { payloadType }, "sendonly");
            // Stream 2 is a copy of stream 1 on rtpPort2; labels 1 and 2 name the two streams.
            sdp += "a=label:1\r\n" + secondStream(sdp, rc.rtpPort, rc.rtpPort2) + "a=label:2\r\n";
            String b = "siprec" + CallManager.newId().substring(0, 8);
            rc.inviteType = "multipart/mixed;boundary=" + b;
            rc.extraHeaders = "Require: siprec\r\n";
            rc.state = 2;
            recordingCall = rc;
            callManager.addEndpoint(rc);
            log(3, "EVENT,siprec recording call to " + rc.remoteUri);
            rc.sendInvite("--" + b + "\r\nContent-Type: application/sdp\r\n\r\n" + sdp + "\r\n--" + b + "\r\nContent-Type: application/rs-metadata+xml\r\nContent-Disposition: recording-session\r\n\r\n" + xml + "\r\n--" + b + "--\r\n");
        } catch (Throwable e) { engine.logError(3, "siprec recording call", e); }
    }

    /** SRS: a recording INVITE; its SDP part is the offer, its metadata is kept for the SRS notification. */
    void takeRecordingOffer(SipMessage m) {
        String b = SipMessage.param(m.getHeader("Content-Type"), "boundary").replace("\"", "");
        String sdp = "";
        // The body is split on "--boundary". A part counts only if it has a header block, and its
        // Content-Type decides whether it is SDP or metadata.
        for (String part : m.body.split("--" + java.util.regex.Pattern.quote(b))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0) continue;
            String h = part.substring(0, end).toLowerCase();
            if (h.contains("application/sdp")) sdp = part.substring(end + 4);
            else if (h.contains("rs-metadata")) siprecXml = part.substring(end + 4);
        }
        // The message is reduced to its SDP part with an SDP Content-Type, so takeRemoteSdp and
        // the normal call path treat it like a plain INVITE.
        m.body = sdp;
        for (String[] h : m.headers) if (h[0].equalsIgnoreCase("Content-Type")) h[1] = "application/sdp";
        siprec = new SiprecSession(SiprecSession.TYPE_SRS, this);
        log(3, "EVENT,siprec recording offer from " + remoteUri);
    }

    /** SRS: the answer has a receiving stream for each of the two offered. */
    String recordingAnswer() {
        String a = sdpAnswer();
        // A single offered stream gets the plain answer; two streams add a second receiving port.
        if (mediaPorts(remoteSdp.body).length < 2) return a;
        if (rtpPort2 < 1) rtpPort2 = engine.allocatePort(this, rtpPort + 2, false);
        return a + secondStream(a, rtpPort, rtpPort2);
    }

    /** The SDP's audio stream again, on port2 instead of port1: the second stream of a recording call. */
    static String secondStream(String sdp, int port1, int port2) {
        // Copies from the first m=audio line to the end, moving it to port2: "m=audio 4000 RTP/AVP
        // 0" becomes "m=audio 4002 RTP/AVP 0" for ports 4000 and 4002.
        return sdp.substring(sdp.indexOf("m=audio")).replace("m=audio " + port1 + " ", "m=audio " + port2 + " ");
    }

    /** SRS: the second stream on its own port, both streams taken into the SIPREC session, then the SRS notification. */
    void startRecordingStreams() {
        int[] ports = mediaPorts(remoteSdp.body);
        // Runs once (no streams yet), and only with two offered ports and a second local port.
        if (siprec.streams.size() > 0 || ports.length < 2 || rtpPort2 < 1) return;
        session2 = new MediaSession(engine, this);
        session2.sendPaused = session.sendPaused;
        // Stream 2 sends to the offer's second port, keeping the pause state of stream 1.
        session2.start(rtpPort2, remoteMediaHost, ports[1], payloadType, codecName, dtmfPayloadType);
        MediaSession[] ss = { session, session2 };
        for (int i = 0; i < 2; i++) {
            MediaStream2 s = new MediaStream2();
            s.session = ss[i];
            s.streamId = String.valueOf(i + 1);
            s.streamType = 1;
            s.sdpPort = ports[i];
            s.rtpPort = i == 0 ? rtpPort : rtpPort2;
            siprec.streams.add(s);
        }
        siprec.notifySrs(siprecXml, false);
    }

    /** SRS: a stream's decoded audio goes into the mix; the mix is what the call hears (its media tap and its recording). */
    void siprecAudio(MediaSession from, byte[] pcm, int len) {
        byte[] mix = null;
        int n = 0;
        // Appending and mixing happen under the SIPREC session lock; the mixed audio is handed on
        // after the lock is released.
        synchronized (siprec) {
            MediaStream2 s = siprec.findStreamByEndpoint(from, true);
            if (s == null) return;
            siprec.appendAudio(s, pcm, len);
            if (siprec.isReadyToMix(s)) {
                // A fresh 20000-byte buffer for each mix; mixAudio returns how many bytes it
                // filled.
                mix = new byte[20000];
                n = siprec.mixAudio(mix);
            }
        }
        MediaSession ms = session;
        if (n > 0 && ms != null) ms.recordHeard(mix, n);
    }

    /** The AI agent of this call (ai_* settings): connects, then hears the call and speaks into it. */
    void startAi() {
        ai = new AiRealtimeSession(this);
        // A failed connect leaves ai null, so connected tries again only on a later connection.
        if (!ai.connect()) {
            log(2, "WARNING,AI agent not connected (" + engine.aiUrl + ")");
            ai = null;
        }
    }

    /** A response for this endpoint's Call-ID. */
    synchronized void onResponse(SipMessage m) {
        lastReceived = m;
        int code = m.statusCode;
        String meth = m.cseqMethod();
        // A 2xx to INVITE that does not match the running INVITE transaction is a retransmission
        // or comes late.
        if (meth.equals("INVITE") && code >= 200 && code < 300 && !(txActive && txMethod.equals("INVITE") && m.cseqNum() == txCseq)) {
            // a retransmitted 200 to an INVITE already answered: ACK it again
            if (m.cseqNum() == lastAckedCseq) sendAck(m.cseqNum());
            return;
        }
        // A response counts only if it matches the running transaction by top Via branch and
        // method.
        if (!txActive || !m.topBranch().equals(txBranch) || !meth.equals(txMethod)) return;
        if (code < 200) {
            txProvisional = true;
            if (meth.equals("INVITE")) {
                if (m.toTag().length() > 0 && remoteTag.length() < 1 && code > 100) earlyTag = m.toTag();
                // A hangup during setup waited for this provisional response: the CANCEL goes out
                // now.
                if (cancelPending && state == 12) { cancelPending = false; sendRequest("CANCEL", "", "", ""); return; }
                // 100 moves setup to calling. 180 and above mean ringing, and an SDP in them
                // starts early media.
                if (code == 100 && state == 2) { state = 3; notifyStatus("Calling"); }
                else if (code >= 180 && state >= 2 && state <= 4) {
                    state = 4;
                    notifyStatus("Ringing");
                    if (m.body.length() > 0 && takeRemoteSdp(m, false)) mediaStart();
                }
            }
            return;
        }
        txActive = false;
        // At most two digest retries per request. An INVITE already cancelled is not retried.
        if ((code == 401 || code == 407) && authTries < 2 && !(meth.equals("INVITE") && state == 12)) {
            authTries++;
            String ch = m.getHeader(code == 401 ? "WWW-Authenticate" : "Proxy-Authenticate");
            String ruri = SipMessage.isRequestUriOf(txText, remoteUri);
            String val = engine.digestAuth(ch, ruri, meth, authUsername(), secret());
            // A challenged INVITE is ACKed within its transaction before it is resent.
            if (meth.equals("INVITE")) sendAck(m, txCseq, txBranch);
            if (val.length() > 0) {
                lastAuthHeader = (code == 401 ? "Authorization: " : "Proxy-Authorization: ") + val;
                // The retry keeps the request's purpose: REGISTER with expiry 0 while
                // unregistering, INVITE with the same SDP, others through resend.
                if (meth.equals("REGISTER")) sendRegister(unregistering ? 0 : regExpires);
                else if (meth.equals("INVITE")) sendInvite(lastLocalSdp);
                else resend(meth);
                return;
            }
        }
        if (meth.equals("REGISTER")) onRegisterResponse(m);
        else if (meth.equals("INVITE")) onInviteResponse(m);
        else if (meth.equals("BYE")) endCall(1, code);
        else if (meth.equals("REFER") && code >= 300) { transferTarget = ""; callState = 0; notifyStatus("Speaking"); }
        else if (meth.equals("MESSAGE")) onMessageResponse(code, m.reason);
        else if (meth.equals("SUBSCRIBE") || meth.equals("PUBLISH")) onSubscribeResponse(m);
        // Runs after each final response, starting the next queued request.
        nextQueued();
    }
    String earlyTag = "";
    /**
     * CSeq of the last 2xx-answered INVITE; its retransmitted 2xx gets a new ACK.
     */
    int lastAckedCseq = -1;

    void resend(String meth) {
        // Rebuilds the failed request: only the listed method-specific headers and the body are
        // copied. The Via, tags and CSeq are rebuilt by sendRequest with a new branch, and the
        // auth line is added.
        SipMessage old = new SipMessage(txText);
        StringBuilder extra = new StringBuilder();
        for (String[] h : old.headers) {
            String n = h[0];
            if (n.equalsIgnoreCase("Refer-To") || n.equalsIgnoreCase("Referred-By") || n.equalsIgnoreCase("Event") || n.equalsIgnoreCase("Subscription-State") || n.equalsIgnoreCase("Expires") || n.equalsIgnoreCase("Accept") || n.equalsIgnoreCase("SIP-If-Match"))
                extra.append(n).append(": ").append(h[1]).append("\r\n");
        }
        extra.append(authHeader());
        sendRequest(meth, extra.toString(), old.getHeader("Content-Type"), old.body);
    }

    void onRegisterResponse(SipMessage m) {
        int code = m.statusCode;
        if (code >= 200 && code < 300) {
            if (unregistering) {
                regState = 3;
                unregistering = false;
                notifyRegister(3, "Unregistered", "", code);
                notifyStatus("Unregistered");
                return;
            }
            int exp = regExpires;
            String myContact = contact();
            // one Contact header may list the bindings of every device of the user
            ArrayList<String> bindings = new ArrayList<String>();
            // One Contact header may hold several bindings; splitting before each '<' separates
            // them.
            for (String h : m.getHeaders("Contact")) for (String one : h.split(",(?=\\s*<)")) bindings.add(one.trim());
            for (String c : bindings) {
                String e = SipMessage.param(c, "expires");
                // Only the expires of this device's binding counts, or of the only binding when
                // there is just one.
                if (e.length() > 0 && (bindings.size() == 1 || SipMessage.uriOf(c).equals(SipMessage.uriOf(myContact)))) {
                    exp = PhoneCore.parseInt(e, exp);
                }
            }
            // The Expires header applies only when no binding gave a value; 0 or less falls back
            // to the requested expiry.
            if (exp == regExpires && m.getHeader("Expires").length() > 0) exp = PhoneCore.parseInt(m.getHeader("Expires"), exp);
            if (exp < 1) exp = regExpires;
            // the subscriptions the settings ask for start with the first registration
            if (regState != 1 && this == callManager.mainRegistration) callManager.subscribeConfigured();
            regState = 1;
            regPushParams = engine.pushContactParams();
            errorTitle = "";
            if (this == callManager.mainRegistration) callManager.regFailReason = "";
            // Refresh ahead of expiry: 3600 s gives 3600 − 360 = 3240 s and 120 s gives 120 − 30 =
            // 90 s. 60 s or less uses 80 %, so 60 gives 48 s.
            regRefreshAt = System.currentTimeMillis() + (exp > 60 ? (exp - Math.max(exp / 10, 30)) : exp * 800L / 1000) * 1000L;
            log(3, "EVENT,registered for " + exp + " s");
            notifyRegister(1, "Registered", "", code);
            notifyStatus("Registered");
        } else {
            String r = code + " " + m.reason;
            // A failed unregister still ends as unregistered, without a retry.
            if (unregistering) { unregistering = false; regState = 3; notifyRegister(3, "Unregistered", r, code); return; }
            regFailed(r, code);
        }
    }

    void onInviteResponse(SipMessage m) {
        int code = m.statusCode;
        // a queued re-INVITE (hold/resume) may be sent after the flag of an earlier one was cleared
        if (state == 7 && remoteTag.length() > 0) reinvite = true;
        if (code >= 200 && code < 300) {
            remoteTag = m.toTag();
            String ct = m.getHeader("Contact");
            if (ct.length() > 0) remoteTarget = SipMessage.uriOf(ct);
            // The route set is taken only from the 2xx of the initial INVITE; re-INVITEs keep the
            // dialog's routes.
            if (!reinvite) {
                routeSet.clear();
                takeRouteSet(m);
            }
            message = m;
            // The ACK's CSeq is recorded so a retransmitted 2xx can be ACKed again.
            lastAckedCseq = m.cseqNum();
            sendAck(m.cseqNum());
            boolean sdpOk = m.body.length() < 1 || takeRemoteSdp(m, false);
            // Hung up while the 2xx was on its way: the dialog is confirmed, then hangup sends BYE
            // from state 7.
            if (state == 12) { state = 7; hangup(discReason); return; }
            // An answer with no common codec ends a new call with BYE; for a re-INVITE it keeps
            // the earlier media.
            if (!sdpOk && !reinvite) { discReason = "No common codec"; state = 7; hangup(discReason); return; }
            if (reinvite) {
                reinvite = false;
                notifyStatus(holdState == 2 ? "Hold" : "Speaking");
                mediaStart();
                return;
            }
            connected();
            return;
        }
        // Every non-2xx final response is ACKed within the INVITE transaction.
        sendAck(m, txCseq, txBranch);
        if (reinvite) {
            reinvite = false;
            log(2, "WARNING,re-INVITE failed: " + code + " " + m.reason);
            // A refused re-INVITE drops the requested hold and reports the call as speaking again.
            holdState = 0;
            notifyStatus("Speaking");
            return;
        }
        // Up to three redirects follow the 3xx Contact. The stored auth line is cleared because it
        // belonged to the old target.
        if (code >= 300 && code < 400 && m.getHeader("Contact").length() > 0 && redirects < 3) {
            redirects++;
            remoteUri = SipMessage.uriOf(m.getHeader("Contact"));
            remoteTarget = remoteUri;
            lastAuthHeader = "";
            sendInvite(lastLocalSdp);
            return;
        }
        discReason = code == 487 ? "Cancelled" : code + " " + m.reason;
        // Party 1 when this side cancelled (state 12), otherwise 2; a 487 is reported as
        // Cancelled.
        endCall(state == 12 ? 1 : 2, code);
    }
    int redirects;

    /** ACK for a 2xx: a new transaction along the dialog route. */
    void sendAck(int num) {
        // A 2xx ACK has its own branch and goes to the remote target along the dialog route.
        String ruri = remoteTarget.length() > 0 ? remoteTarget : remoteUri;
        String text = buildRequest("ACK", ruri, num, newBranch(), authHeader(), "", "");
        String[] hop = nextHop(ruri);
        send(text, hop[0], Integer.parseInt(hop[1]));
    }

    /** ACK for a non-2xx final response: part of the INVITE transaction (same branch, same hop). */
    void sendAck(SipMessage resp, int num, String branch) {
        String ruri = SipMessage.isRequestUriOf(txText, remoteUri);
        String savedTag = remoteTag;
        // The To tag of the failed response is used for the ACK only. remoteTag and routeSet are
        // restored afterwards, so the failed attempt leaves the dialog unchanged.
        remoteTag = resp.toTag();
        ArrayList<String> savedRoutes = new ArrayList<String>(routeSet);
        String text = buildRequest("ACK", ruri, num, branch, "", "", "");
        remoteTag = savedTag;
        routeSet = savedRoutes;
        // Sent to the INVITE's own hop, not along the dialog route.
        send(text, txHost, txPort);
    }

    // ------------------------------------------------------------------ chat, subscriptions, publication

    /** The result of a sent MESSAGE: CHATREPORT (USSD for a USSD; none for is-composing). */
    void onMessageResponse(int code, String reason) {
        boolean ok = code >= 200 && code < 300;
        int line = sessionId3 > 0 ? sessionId3 : -1;
        if (!ok) log(2, "WARNING,message to " + getOtherUsername() + " failed: " + code + " " + reason);
        // USSD reports 1 or 0; a chat message reports 2 sent or 3 failed; is-composing messages
        // report nothing.
        if (ussd) engine.sendNotification("USSD," + line + "," + (ok ? 1 : 0) + "," + (ok ? "Sent" : code + " " + reason), 711);
        else if (!isComposing) engine.sendNotification("CHATREPORT," + line + "," + getOtherUsername() + "," + (ok ? 2 : 3) + "," + (ok ? "Sent" : code + " " + reason) + "," + chatGroup + ",," + chatId, 710);
    }

    /** An incoming MESSAGE: answered 200 (403 from a blocked peer) and reported with CHAT or CHATCOMPOSING. */
    void onMessage(SipMessage m) {
        String peer = getOtherUsername();
        if (engine.isBlockedPeer(peer)) { respond(m, 403, "Forbidden", "", "", ""); return; }
        respond(m, 200, "OK", "", "", "");
        int line = sessionId3 > 0 ? sessionId3 : -1;
        if (m.getHeader("Content-Type").toLowerCase().contains("im-iscomposing")) {
            // is-composing state "active" gives 1, anything else 2.
            engine.sendNotification("CHATCOMPOSING," + line + "," + peer + "," + (xmlValue(m.body, "state").equalsIgnoreCase("active") ? 1 : 2), 712);
            return;
        }
        String text = m.body;
        // Text containing commas or line breaks is sent as _BASE64_ followed by its Base64, since
        // the notification is comma-separated.
        if (text.contains(",") || text.contains("\n") || text.contains("\r")) text = "_BASE64_" + Base64Util.encode(text);
        String id = String.valueOf(m.cseqNum());
        int v = PhoneCore.chatFormatVersion;
        // chatFormatVersion 0 sends line, peer, text; version 1 adds the CSeq as message id;
        // version 2 and up also adds the Call-ID.
        engine.sendNotification("CHAT," + line + "," + (v >= 1 ? id + "," : "") + (v >= 2 ? m.callId() + "," : "") + peer + "," + text, 713);
    }

    /** Sends the SUBSCRIBE of subEvent (expires 0 ends the subscription). */
    void subscribe(int expires) {
        subExpires = expires;
        if (expires == 0) endTime = System.currentTimeMillis();
        // presence asks for PIDF and dialog for dialog-info; any other event gets message-summary.
        String accept = subEvent.equals("presence") ? "application/pidf+xml" : subEvent.equals("dialog") ? "application/dialog-info+xml" : "application/simple-message-summary";
        sendRequest("SUBSCRIBE", "Event: " + subEvent + "\r\nAccept: " + accept + "\r\nExpires: " + expires + "\r\n", "", "");
    }

    /** PUBLISHes the own presence document (body ""; a refresh of the last one); under the lock of the answers, which bring the entity tag. */
    synchronized void publish(String body) {
        authTries = 0;
        // After the first answer, SIP-If-Match names the stored entity tag, so the PUBLISH
        // refreshes or changes that publication.
        sendRequest("PUBLISH", "Event: presence\r\nExpires: " + subExpires + "\r\n" + (sipEtag.length() > 0 ? "SIP-If-Match: " + sipEtag + "\r\n" : ""), "application/pidf+xml", body);
    }

    void onSubscribeResponse(SipMessage m) {
        int code = m.statusCode;
        boolean pub = m.cseqMethod().equals("PUBLISH");
        if (code >= 200 && code < 300) {
            // A PUBLISH keeps the server's new entity tag; a first SUBSCRIBE answer sets the
            // dialog's remote tag and routes.
            if (pub) sipEtag = m.getHeader("SIP-ETag");
            else if (remoteTag.length() < 1) {
                remoteTag = m.toTag();
                takeRouteSet(m);
            }
            String ct = m.getHeader("Contact");
            if (!pub && ct.length() > 0) remoteTarget = SipMessage.uriOf(ct);
            int exp = PhoneCore.parseInt(m.getHeader("Expires"), subExpires);
            // Refreshes before expiry by at most half of it: 3600 s gives 3600 − 360 = 3240 s, and
            // 40 s gives 40 − 20 = 20 s. A zero answer or requested expiry stops refreshing.
            subRefreshAt = exp > 0 && subExpires > 0 ? System.currentTimeMillis() + (exp - Math.min(exp / 2, Math.max(exp / 10, 30))) * 1000L : 0;
            log(3, "EVENT," + (pub ? "published presence" : "subscribed to " + subEvent + " of " + getOtherUsername()) + " for " + exp + " s");
            return;
        }
        subRefreshAt = 0;
        log(2, "WARNING," + (pub ? "publish" : "subscribe " + subEvent + " of " + getOtherUsername()) + " failed: " + code + " " + m.reason);
        // A 412 means the entity tag is no longer known: it is dropped and the last presence
        // document is published anew.
        if (pub && code == 412 && sipEtag.length() > 0) { sipEtag = ""; callManager.publishPresence(engine.lastPresence); return; }
        // A refused subscription is taken out of the call manager's subscription map.
        if (!pub) callManager.subscriptions.values().remove(this);
    }

    /** The state a NOTIFY brings: PRESENCE, BLF or MWI; a terminated subscription ends here. */
    void onNotify(SipMessage m) {
        String ev = m.getHeader("Event").toLowerCase();
        String peer = SipMessage.userOf(SipMessage.uriOf(m.getHeader("From")));
        // A NOTIFY may arrive before the SUBSCRIBE's 2xx; its From tag then fixes the dialog's
        // remote tag.
        if (subEvent.length() > 0 && remoteTag.length() < 1) remoteTag = m.fromTag();
        if (subEvent.length() > 0 && m.getHeader("Subscription-State").toLowerCase().startsWith("terminated")) {
            subRefreshAt = 0;
            callManager.subscriptions.values().remove(this);
            log(3, "EVENT,subscription " + subEvent + " of " + peer + " ended");
        }
        String b = m.body;
        if (ev.startsWith("presence")) {
            // An empty body means closed, and a missing note becomes Online or Offline from the
            // basic state.
            String basic = b.length() > 0 ? xmlValue(b, "basic") : "closed";
            String note = xmlValue(b, "note");
            // several tuples (devices of the user): the last open one (the server lists the latest change last) tells the state
            for (String t : b.split("<(?:[\\w-]+:)?tuple[\\s>]")) if (xmlValue(t, "basic").equalsIgnoreCase("open")) { basic = "open"; note = xmlValue(t, "note"); }
            if (note.length() < 1) note = basic.equalsIgnoreCase("open") ? "Online" : "Offline";
            callManager.presence.put(peer, basic + "," + note);
            engine.sendNotification("PRESENCE," + peer + "," + basic + "," + note.replace(",", " ") + ",,", 714);
        } else if (ev.startsWith("dialog")) {
            String dir = xmlAttr(b, "direction"), st = xmlValue(b, "state");
            // Missing direction reports undefined, and a missing state reports terminated.
            engine.sendNotification("BLF," + peer + "," + (dir.length() > 0 ? dir : "undefined") + "," + (st.length() > 0 ? st : "terminated") + "," + xmlAttr(b, "call-id"), 715);
        } else if (ev.startsWith("message-summary")) {
            String waiting = "", account = "", voice = "";
            for (String l : b.split("\r?\n")) {
                int c = l.indexOf(':');
                if (c < 0) continue;
                String k = l.substring(0, c).trim().toLowerCase(), v = l.substring(c + 1).trim();
                if (k.equals("messages-waiting")) waiting = v;
                else if (k.equals("message-account")) account = v;
                else if (k.equals("voice-message")) voice = v;
            }
            // The configured voicemail number wins over the user part of Message-Account.
            String vm = PhoneCore.voicemailNum.length() > 0 ? PhoneCore.voicemailNum : SipMessage.userOf(account);
            int sl = voice.indexOf('/');
            // "Voice-Message: 2/8 (0/1)" gives 2 new messages; a value without '/' gives 0.
            engine.sendNotification("MWI," + waiting.equalsIgnoreCase("yes") + "," + vm + "," + SipMessage.userOf(SipMessage.uriOf(m.getHeader("To"))) + "," + PhoneCore.parseInt(sl > 0 ? voice.substring(0, sl).trim() : "0", 0) + "," + voice, 716);
        }
    }

    /** The text of the first element of the name (any namespace prefix) in an XML body, "" if none. */
    static String xmlValue(String xml, String name) {
        // With any prefix, "<dm:note>Busy</dm:note>" and note give "Busy". An element whose first
        // content is another element gives "".
        java.util.regex.Matcher mt = java.util.regex.Pattern.compile("<(?:[\\w-]+:)?" + name + "(?:\\s[^>]*)?>([^<]*)<").matcher(xml);
        return mt.find() ? mt.group(1).trim() : "";
    }

    /** The value of the first attribute of the name in an XML body, "" if none. */
    static String xmlAttr(String xml, String name) {
        // Whitespace must precede the name, so direction="initiator" in <dialog id="1"
        // direction="initiator"> matches, while x-call-id does not match call-id.
        java.util.regex.Matcher mt = java.util.regex.Pattern.compile("\\s" + name + "=\"([^\"]*)\"").matcher(xml);
        return mt.find() ? mt.group(1) : "";
    }
}
