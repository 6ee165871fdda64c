package quarivia;

import java.io.*;
import java.net.*;
import java.security.KeyStore;
import java.util.*;

/**
 * The SIP transport hub: the UDP signalling socket, the attached TLS/TCP transports, and the
 * Endpoint registry. Every received message is parsed and handed to the Endpoint with its Call-ID;
 * a new INVITE, MESSAGE, OPTIONS, NOTIFY or REFER gets a new Endpoint.
 */
public class CallManager {
    public void addEndpoint(Endpoint ep) {
        if (ep == null || endpoints.contains(ep)) return;
        if (ep.callManager == null) ep.callManager = this;
        if (ep.engine == null) ep.engine = phoneCore;
        endpoints.add(ep);
    }
    public void attach(Object a, TcpTransport b, TlsClient c, TcpServer d) { attachTransport(a, b, c, d); }
    public void attachTransport(Object a, TcpTransport b, TlsClient tls, Object d) {
        if (tls != null) tlsTransport = tls;
        if (b != null) tcpTransport = b;
        if (d instanceof TcpServer) { tcpServer = (TcpServer) d; if (!listeners.contains(d)) listeners.add(tcpServer); }
    }
    java.util.List<TcpServer> listeners = new java.util.concurrent.CopyOnWriteArrayList<TcpServer>();
    TlsClient tlsTransport;
    TcpTransport tcpTransport;
    TcpServer tcpServer;
    public int callCount;
    public Endpoint endpointForLine(int line, boolean nonTempOnly) {
        for (Object o : endpoints) {
            Endpoint ep = (Endpoint) o;
            if (ep.role == 0 && ep.sessionId3 == line && ep.state < 15 && (!nonTempOnly || ep.state > 0)) return ep;
        }
        return null;
    }
    public java.util.List endpoints = new java.util.concurrent.CopyOnWriteArrayList();
    public Endpoint findCallEndpoint(boolean flag) {
        // flag: only calls in conversation (7..14); else any live call
        for (Object o : endpoints) {
            Endpoint ep = (Endpoint) o;
            if (ep.role != 0) continue;
            if (flag ? (ep.state >= 7 && ep.state < 15) : (ep.state >= 2 && ep.state < 15)) return ep;
        }
        return null;
    }
    public Endpoint findEndpoint(int a, int b, int c, Endpoint exclude, Object filter) {
        // a: line (-1 any), b: role, c: lowest state; only live endpoints
        for (Object o : endpoints) {
            Endpoint ep = (Endpoint) o;
            if (ep == exclude || ep.role != b || ep.state >= 15 || ep.state < c) continue;
            if (a >= 0 && ep.sessionId3 != a) continue;
            return ep;
        }
        return null;
    }
    public Endpoint getIncomingEndpoint() {
        for (Object o : endpoints) {
            Endpoint ep = (Endpoint) o;
            if (ep.role == 0 && ep.state == 5 && !ep.ignored) return ep;
        }
        return null;
    }
    public boolean handleIncoming(String addr, int port, byte[] data, int len, int localPort, int transport, Object a, Object b, TlsClient tls, Object c) {
        try {
            if (data == null || len < 1) return false;
            lastReceiveAt = System.currentTimeMillis();
            String text = new String(data, 0, len, "UTF-8");
            if (text.trim().length() < 1) return true; // keep-alive
            SipMessage m = new SipMessage(text);
            if (!m.isValid()) {
                phoneCore.log(3, "WARNING,invalid SIP message from " + addr + ":" + port);
                return false;
            }
            m.sourceAddr = addr;
            m.sourcePort = port;
            m.transport = transport;
            m.tls = tls;
            if (phoneCore.logLevel >= 5) phoneCore.log(5, "EVENT,SIP received from " + addr + ":" + port + "\r\n" + text);
            lastReceived = m;
            Endpoint ep = byCallId(m.callId());
            if (!m.isRequest) {
                if (ep == null) return false;
                ep.onResponse(m);
                return true;
            }
            if (m.method.equals("INVITE") && ep == null) lastRecInvite = text;
            if (ep == null) {
                if (m.method.equals("INVITE") || m.method.equals("MESSAGE") || m.method.equals("OPTIONS") || m.method.equals("NOTIFY") || m.method.equals("REFER") || m.method.equals("INFO")) {
                    Endpoint reg = registrationFor(SipMessage.userOf(m.requestUri));
                    ep = new Endpoint(0, 2, phoneCore.api, this, reg != null ? reg.serverHost + ":" + reg.serverPort : "", reg != null ? reg.remoteName : "", reg != null ? reg.password : "", 0);
                    if (reg != null) ep.authName = reg.authName;
                    ep.callId = m.callId();
                    ep.tls = tls;
                    for (TcpServer ts : listeners) if (tls == null && transport > 0 && ts.port == localPort) { ep.localPort = localPort; ep.localTransport = transport; } // taken on a local listener
                    if (!m.method.equals("INVITE")) {
                        // an out-of-dialog request: answered by a short-lived endpoint
                        ep.remoteUri = SipMessage.uriOf(m.getHeader("From"));
                        ep.state = 15;
                    }
                    addEndpoint(ep);
                } else {
                    if (!m.method.equals("ACK")) {
                        Endpoint tmp = new Endpoint(0, 2, phoneCore.api, this, "", "", "", 0);
                        tmp.tls = tls;
                        tmp.respond(m, 481, "Call/Transaction Does Not Exist", "", "", "");
                    }
                    return true;
                }
            }
            ep.onRequest(m);
            return true;
        } catch (Throwable e) {
            phoneCore.logError(3, "handleIncoming", e);
            return false;
        }
    }
    public boolean hasEndpoint(int kind, int flag, Object filter) {
        // kind 2: calls with video; flag 1: connected (7..14), flag 0: any live one
        for (Object o : endpoints) {
            Endpoint ep = (Endpoint) o;
            if (ep.role != 0 || ep.state >= 15 || ep.state < 1) continue;
            if (kind == 2 && ep.getVideoCount() < 1) continue;
            if (flag == 1 && ep.state < 7) continue;
            return true;
        }
        return false;
    }
    public PhoneCore phoneCore;
    public void preInit() {
        try {
            if (phoneCore.logLevel >= 5) phoneCore.log(5, "EVENT,sip stack preinit");
            phoneCore.getLocalIp();
        } catch (Throwable e) { phoneCore.logError(3, "preInit", e); }
    }
    public void refreshStatus() {
        try {
            if (mainRegistration != null) mainRegistration.notifyStatus(mainRegistration.regState == 1 ? "Registered" : mainRegistration.regState == 2 ? "Register Failed" : mainRegistration.regState == 0 ? "Registering..." : "Ready");
            else phoneCore.sendNotification("STATUS,-1," + (running ? "Ready" : "Not started"), 704);
            for (Object o : endpoints) {
                Endpoint ep = (Endpoint) o;
                if (ep.role == 0 && ep.state > 0 && ep.state < 15) ep.notifyStatus(statusText(ep));
            }
        } catch (Throwable e) { phoneCore.logError(3, "refreshStatus", e); }
    }
    public void requestReset(int reason) {
        phoneCore.log(3, "EVENT,sip stack reset requested (" + reason + ")");
        resetRequested = reason;
    }
    public void restart(boolean keepCalls, int from) {
        try {
            phoneCore.log(3, "EVENT,restart sip stack (from " + from + ")");
            if (!keepCalls) for (Object o : endpoints) { Endpoint ep = (Endpoint) o; if (ep.role == 0 && ep.state > 0 && ep.state < 15) ep.hangup("Restart"); }
            DatagramSocket old = socket;
            int port = old != null ? old.getLocalPort() : 0;
            socket = null;
            if (old != null) old.close();
            if (receiver != null) receiver.join(1000); // the port is free once its receiver has left the socket
            bind(port);
            if (mainRegistration != null && mainRegistration.regState >= 0) mainRegistration.register("restart");
        } catch (Throwable e) { phoneCore.logError(3, "restart", e); }
    }
    public void restart() { restart(true, 0); }
    /** Connects to the server anew (the TCP/TLS connection made again, the UDP socket bound again) and registers again. */
    void reconnect(int reason) {
        if (tcpTransport != null) tcpTransport.close();
        if (tlsTransport != null) tlsTransport.scheduleReconnect(reason);
        requestReset(reason);
    }
    public boolean sendMessage(int type, Object ep, int line, String a, String b) { return false; }
    public synchronized void start() {
        try {
            if (running) return;
            if (phoneCore == null && quarivia_2Owner() != null) phoneCore = quarivia_2Owner().common;
            running = true;
            int port = phoneCore.signalingPort > 0 ? phoneCore.signalingPort : (phoneCore.sipPort > 0 ? phoneCore.sipPort : 0);
            bind(port);
            listen(socket.getLocalPort());
            phoneCore.stackStartedFlag = 1;
            phoneCore.stackRunning = true;
            timer = new Thread(new Runnable() { public void run() { timerLoop(); } }, "siptimer");
            timer.setDaemon(true);
            timer.start();
            phoneCore.sendNotification("START,sip", 705);
            phoneCore.log(3, "EVENT,sip stack started on " + phoneCore.getLocalIp() + ":" + localPort());
            if (PhoneCore.registerMode >= 1) registerMain("start");
            else phoneCore.sendNotification("STATUS,-1,Ready", 704);
        } catch (Throwable e) {
            running = false;
            phoneCore.logError(3, "sip stack start", e);
        }
    }

    public CallManager(PhoneCore core) {
        phoneCore = core;
    }

    public CallManager() { }

    quarivia_2 quarivia_2Owner() { return phoneCore != null ? phoneCore.api : null; }

    DatagramSocket socket;
    Thread receiver, timer;
    volatile boolean running;
    volatile int resetRequested;
    volatile long lastReceiveAt;
    Endpoint mainRegistration;
    String regFailReason = "";
    String lastRecInvite = "", lastSentInvite = "", lastDiscReason = "", lastCallDetails = "";
    SipMessage lastReceived;
    static final java.security.SecureRandom random = new java.security.SecureRandom();

    static String newId() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 24; i++) s.append(Character.forDigit(random.nextInt(16), 16));
        return s.toString();
    }

    int localPort() {
        if (phoneCore.transportType == 1 && tcpTransport != null && tcpTransport.localPort > 0) return tcpTransport.localPort;
        if (phoneCore.transportType >= 2 && tlsTransport != null && tlsTransport.localPort > 0) return tlsTransport.localPort;
        return socket != null ? socket.getLocalPort() : 0;
    }

    /** The local port of the path to host:port: over TCP, TLS, WS/WSS and the tunnel the connection to the server is made first. */
    int localPort(String host, int port) {
        try {
            int t = phoneCore.transportType;
            if (t == 1) {
                if (tcpTransport == null) tcpTransport = new TcpTransport(this);
                tcpTransport.connect(host, port);
            } else if (t >= 2 && tlsTransport == null) {
                TlsClient c = new TlsClient(this);
                c.maxReconnects = 1; // its thread reconnects
                tlsTransport = c;
                int r;
                if (t >= 5 && PhoneCore.tunnelServerAddress.length() > 0) { // the tunnel server carries the SIP and RTP
                    host = phoneCore.stripPort(PhoneCore.tunnelServerAddress);
                    port = phoneCore.portOf(PhoneCore.tunnelServerAddress, 443);
                    phoneCore.httpProxyPort = port; // the port a proxy CONNECT (mode 7) asks for
                }
                if (t == 3 || t == 4) r = c.connectWebsocketMode(false, PhoneCore.defaultWssUrl.length() > 0 ? PhoneCore.defaultWssUrl : "wss://" + Endpoint.hostPort(host, port) + "/");
                else r = c.connectHost(false, host, port, 0);
                if (r < 1) c.startAndSend(host, port, null, 0, null, false, 0, "");
            }
        } catch (Throwable e) { phoneCore.logError(3, "transport connect", e); }
        return localPort();
    }

    /** The transport name of Via headers, and the Contact parameter that names it. */
    String viaTransport() {
        int t = phoneCore.transportType;
        return t == 1 ? "TCP" : t == 2 ? "TLS" : t == 3 || t == 4 ? "WSS" : "UDP";
    }
    String contactTransport() {
        int t = phoneCore.transportType;
        return t == 1 ? ";transport=tcp" : t == 2 ? ";transport=tls" : t == 3 || t == 4 ? ";transport=ws" : "";
    }

    /** The local SIP listeners: TCP (listenontcp) and TLS (listenontls) on the signalling port, or on the port they give (TLS one above TCP when both use it). */
    void listen(int port) {
        try {
            int tcp = phoneCore.listenOnTcp > 1 ? phoneCore.listenOnTcp : port;
            int tls = phoneCore.listenOnTls > 1 ? phoneCore.listenOnTls : (phoneCore.listenOnTcp > 0 && tcp == port ? port + 1 : port);
            if (phoneCore.listenOnTcp > 0) new TcpServer(TcpServer.TYPE_SIGNALING, phoneCore, 1, null).listen(tcp);
            if (phoneCore.listenOnTls > 0) new TcpServer(TcpServer.TYPE_SIGNALING, phoneCore, 2, null).listen(tls);
        } catch (Throwable e) { phoneCore.logError(3, "sip listen", e); }
    }

    /** Binds the UDP signalling socket on the port (0: any) and starts its receiver. */
    void bind(int port) throws IOException {
        DatagramSocket s = new DatagramSocket(null);
        try {
            s.setReuseAddress(false);
            String bindIp = phoneCore.bindIp != null && phoneCore.bindIp.length() > 0 ? phoneCore.bindIp : null;
            s.bind(bindIp != null ? new InetSocketAddress(bindIp, port) : new InetSocketAddress(port));
        } catch (BindException e) {
            s.close();
            phoneCore.log(2, "WARNING,sip port " + port + " busy, using another");
            s = new DatagramSocket(0);
        }
        socket = s;
        phoneCore.sipPort = s.getLocalPort();
        phoneCore.boundPort = s.getLocalPort();
        final DatagramSocket rs = s;
        receiver = new Thread(new Runnable() { public void run() { receiveLoop(rs); } }, "sipreceiver");
        receiver.setDaemon(true);
        receiver.start();
    }

    void receiveLoop(DatagramSocket s) {
        byte[] buf = new byte[65536];
        while (running && socket == s && !s.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                s.receive(p);
                handleIncoming(p.getAddress().getHostAddress(), p.getPort(), p.getData(), p.getLength(), s.getLocalPort(), 0, null, null, null, null);
            } catch (Throwable e) {
                if (running && socket == s) phoneCore.logError(3, "sip receive", e);
            }
        }
    }

    void timerLoop() {
        while (running) {
            try {
                Thread.sleep(100);
                long now = System.currentTimeMillis();
                if (resetRequested != 0) { int r = resetRequested; resetRequested = 0; restart(true, r); }
                int calls = 0;
                for (Object o : endpoints) {
                    Endpoint ep = (Endpoint) o;
                    ep.tick(now);
                    if (ep.role == 0 && ep.state >= 2 && ep.state < 15) calls++;
                    // finished calls and ended subscriptions are dropped after a while (the call details stay in lastCallDetails)
                    if ((ep.role == 0 || (ep.role == 2 && ep != publisher && !subscriptions.containsValue(ep))) && ep.state >= 15 && !ep.txActive && ep.inviteResponse.length() < 1 && now - Math.max(ep.endTime, ep.createTime) > 30000) endpoints.remove(ep);
                }
                callCount = calls;
            } catch (Throwable e) {
                if (running) phoneCore.logError(3, "sip timer", e);
            }
        }
    }

    /** Sends a SIP text on the connection of a local listener it answers, over the transport of the setting (TCP, TLS, WS/WSS, tunnel), else over UDP. */
    boolean sendText(String text, String host, int port) {
        try {
            if (phoneCore.logLevel >= 5) phoneCore.log(5, "EVENT,SIP send to " + host + ":" + port + "\r\n" + text);
            byte[] b = text.getBytes("UTF-8");
            // an answer to a request that came in on a local listener goes back on its connection: the listener holding that very host and port first
            for (TcpServer ts : listeners) if (ts.canSend(host, port, true) && ts.sendToClientBytes(host, port, b, b.length, null)) return true;
            for (TcpServer ts : listeners) if (ts.sendToClientBytes(host, port, b, b.length, null)) return true;
            if (phoneCore.transportType == 1 && tcpTransport != null) return tcpTransport.send(host, port, b, b.length);
            if (phoneCore.transportType >= 5 && tlsTransport != null) return tlsTransport.sendString(tlsTransport.serverAddress, tlsTransport.serverPort, text, null, false);
            if (phoneCore.transportType >= 2 && tlsTransport != null) return tlsTransport.sendString(host, port, text, null, false);
            if (socket == null) {
                if (tlsTransport != null) return tlsTransport.sendString(host, port, text, null, false);
                return false;
            }
            InetAddress ia = phoneCore.resolveAddress(host);
            if (ia == null) ia = InetAddress.getByName(host);
            socket.send(new DatagramPacket(b, b.length, ia, port));
            return true;
        } catch (Throwable e) {
            phoneCore.logError(3, "sip send", e);
            return false;
        }
    }

    /** The local address used to reach a host (no packet is sent). */
    String localIpFor(String host) {
        try {
            if (phoneCore.bindIp != null && phoneCore.bindIp.length() > 0) return phoneCore.bindIp;
            String h = host == null || host.length() < 1 ? "127.0.0.1" : host;
            // toward a public host the public address that the NAT check found (use_stun) goes into Contact and SDP
            String pub = phoneCore.changedAddr.length() > 0 ? phoneCore.changedAddr : phoneCore.stunAddr;
            if (PhoneCore.useStun > 0 && pub.length() > 0 && phoneCore.isPublicIp(phoneCore.resolveHost(h))) return pub;
            DatagramSocket d = new DatagramSocket();
            try {
                d.connect(InetAddress.getByName(h), 5060);
                InetAddress la = d.getLocalAddress();
                if (la != null && !la.isAnyLocalAddress()) return la.getHostAddress();
            } finally { d.close(); }
        } catch (Throwable e) { }
        return phoneCore.getLocalIp();
    }

    Endpoint byCallId(String cid) {
        for (Object o : endpoints) {
            Endpoint ep = (Endpoint) o;
            if (ep.callId.equals(cid)) return ep;
        }
        return null;
    }

    /** The first line with no live call, -1 when all are busy. */
    int freeLine() {
        int max = phoneCore.maxLine;
        quarivia_2 phone = quarivia_2Owner();
        int active = phone != null ? phone.activeline : 0;
        if (active >= 1 && active <= max && endpointForLine(active, false) == null) return active;
        for (int i = 1; i <= max; i++) if (endpointForLine(i, false) == null) return i;
        return -1;
    }

    /** A new call endpoint on the line (line < 1: a free one), with the main account's server and credentials. */
    Endpoint newCall(int line) {
        int l = line >= 1 ? line : freeLine();
        if (l < 1) return null;
        Endpoint busy = endpointForLine(l, false);
        if (busy != null && busy.state > 0) return null;
        // the main account's registration (an extra account made main), else the main registration
        Account main = phoneCore.accountManager != null ? phoneCore.accountManager.getMainAccount() : null;
        Endpoint reg = main != null && main.getRegisterEndpoint() != null ? main.getRegisterEndpoint() : mainRegistration;
        quarivia_2 phone = quarivia_2Owner();
        String server = reg != null ? reg.serverHost + ":" + reg.serverPort : serverSetting();
        Endpoint ep = new Endpoint(0, 2, phone, this, server, reg != null ? reg.remoteName : "", reg != null ? reg.password : "", 0);
        if (reg != null) { ep.authName = reg.authName; ep.displayName2 = reg.displayName2; }
        ep.sessionId3 = l;
        ep.index = l;
        addEndpoint(ep);
        return ep;
    }

    String serverSetting() {
        quarivia_2 phone = quarivia_2Owner();
        String s = phone != null ? phone.GetFieldServer() : "";
        if (s == null || s.length() < 1) s = PhoneCore.serverAddress;
        return s == null ? "" : s.trim();
    }

    /** Registers the main account with the credentials of the settings. */
    boolean registerMain(String reason) {
        quarivia_2 phone = quarivia_2Owner();
        String pwd = phone != null ? phone.GetFieldPwd() : "";
        return registerAccount(serverSetting(), phone != null ? phone.GetFieldUsername() : "", pwd != null && pwd.length() > 0 ? pwd : phoneCore.password,
            phone != null ? phone.GetFieldAuthusername() : "", phone != null ? phone.GetFieldDisplayname() : "", reason);
    }

    /** Creates (or updates) the main account's registration and registers it. */
    boolean registerAccount(String server, String user, String pwd, String auth, String dn, String reason) {
        if (!running) start();
        if (server == null || server.length() < 1 || user == null || user.length() < 1) {
            regFailReason = server == null || server.length() < 1 ? "Missing server address" : "Missing username";
            phoneCore.log(2, "WARNING,cannot register: " + regFailReason);
            return false;
        }
        Endpoint reg = mainRegistration;
        if (reg == null) {
            reg = new Endpoint(1, 4, quarivia_2Owner(), this, server, user, "", 0);
            reg.sessionId3 = 0;
            mainRegistration = reg;
            addEndpoint(reg);
        } else {
            reg.setServerAddress(server);
            reg.remoteName = user;
        }
        reg.authName = auth == null ? "" : auth;
        reg.displayName2 = dn == null ? "" : dn;
        reg.password = pwd == null ? "" : pwd;
        reg.lastAuthHeader = "";
        boolean ok = reg.register(reason);
        // the extra accounts register with the main one
        registerAccounts(reason);
        return ok;
    }

    /** The live registration of the user a request is addressed to, else the main registration. */
    Endpoint registrationFor(String user) {
        for (Object o : endpoints) {
            Endpoint ep = (Endpoint) o;
            if (ep.role == 1 && ep.regState == 1 && ep.remoteName.equalsIgnoreCase(user)) return ep;
        }
        return mainRegistration;
    }

    /** Registers each enabled account of the account store that has no live registration; its REGISTER lines carry its index (from 1, the main registration is 0). */
    void registerAccounts(String reason) {
        try {
            AccountManager am = phoneCore.accountManager;
            if (am == null || am.accounts == null || !running) return;
            for (int i = 0; i < am.accounts.size(); i++) {
                Account a = (Account) am.accounts.get(i);
                if (!a.enabled || a.fcm) continue;
                Endpoint ep = a.getRegisterEndpoint();
                if (ep != null && (ep.regState == 0 || ep.regState == 1)) continue;
                ep = ep == null ? a.getEndpoint() : a.getEndpoint(ep);
                ep.sessionId3 = i + 1;
                ep.register(reason);
            }
        } catch (Throwable e) { phoneCore.logError(3, "registerAccounts", e); }
    }
    String extraHeaders = "", extraSdp = "";
    java.util.Map<String, String> lineParameters = new java.util.concurrent.ConcurrentHashMap<String, String>();
    boolean noUnregister;

    /** The subscriptions by "event user" (presence, dialog, message-summary), the presence last seen by user, the own publication. */
    final java.util.Map<String, Endpoint> subscriptions = new java.util.concurrent.ConcurrentHashMap<String, Endpoint>();
    final java.util.Map<String, String> presence = new java.util.concurrent.ConcurrentHashMap<String, String>();
    Endpoint publisher;

    /** An endpoint for requests out of dialog (role 0: a MESSAGE, dropped after a while; role 2: a subscription or publication). */
    Endpoint outOfDialog(String target, int role) {
        Endpoint reg = mainRegistration;
        Endpoint ep = new Endpoint(role, 2, quarivia_2Owner(), this, reg != null ? reg.serverHost + ":" + reg.serverPort : serverSetting(), reg != null ? reg.remoteName : "", reg != null ? reg.password : "", 0);
        if (reg != null) { ep.authName = reg.authName; ep.displayName2 = reg.displayName2; }
        String t = target.trim();
        ep.remoteUri = t.startsWith("sip:") ? t : "sip:" + t + (t.contains("@") ? "" : "@" + ep.domain());
        ep.remoteTarget = ep.remoteUri;
        ep.localUri = ep.aor();
        ep.outgoing = true;
        ep.state = 15;
        ep.endTime = System.currentTimeMillis();
        addEndpoint(ep);
        return ep;
    }

    /** Sends a chat message (or an is-composing state, or a USSD) to the peer: in the line's dialog when it has a call, else out of dialog. */
    boolean sendChat(int line, String peer, String group, String text, int msgid, boolean composing, boolean ussd) {
        if (!running) start();
        Endpoint call = line > 0 ? endpointForLine(line, true) : null;
        Endpoint ep = call != null && call.remoteTag.length() > 0 && (peer == null || peer.length() < 1 || ussd || peer.equals(call.getOtherUsername())) ? call : null;
        if (ep == null) {
            if (peer == null || peer.trim().length() < 1) return false;
            ep = outOfDialog(peer, 0);
            ep.sessionId3 = line > 0 ? line : 0;
        }
        ep.chatGroup = group == null ? "" : group;
        ep.chatId = msgid;
        ep.isComposing = composing;
        ep.ussd = ussd;
        if (composing) ep.sendRequest("MESSAGE", "", "application/im-iscomposing+xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<isComposing xmlns=\"urn:ietf:params:xml:ns:im-iscomposing\"><state>active</state><contenttype>text/plain</contenttype><refresh>60</refresh></isComposing>\r\n");
        else ep.sendRequest("MESSAGE", "", "text/plain", (ep.chatGroup.length() > 0 ? "GROUP:" + ep.chatGroup + ":" : "") + text);
        return true;
    }

    /** Subscribes to (expires > 0) or ends (expires 0) the event of each user of the list. */
    boolean subscribe(String event, String userlist, int expires) {
        if (!running) start();
        boolean any = false;
        for (String u : (userlist == null ? "" : userlist).split("[,;\\s]+")) {
            if (u.length() < 1) continue;
            String key = event + " " + u;
            Endpoint ep = subscriptions.get(key);
            if (ep == null && expires == 0) continue;
            if (ep == null) {
                ep = outOfDialog(u, 2);
                ep.subEvent = event;
                subscriptions.put(key, ep);
            }
            if (expires == 0) subscriptions.remove(key);
            ep.subscribe(expires);
            any = true;
        }
        phoneCore.subsActive = subscriptions.size() > 0;
        return any;
    }

    /** The subscriptions of the settings: presenceuserlist, blfuserlist, and the own message-summary when voicemail is on. */
    void subscribeConfigured() {
        quarivia_2 phone = quarivia_2Owner();
        if (phone == null) return;
        if (phoneCore.presenceUserList.length() > 0) phone.API_CheckPresence(phoneCore.presenceUserList);
        if (phoneCore.blfUserList.length() > 0) phone.API_CheckBLF(phoneCore.blfUserList);
        if (phoneCore.voicemail > 0) phone.API_CheckVoicemail(-1);
    }

    /** Ends every subscription (Expires 0). */
    boolean unsubscribeAll() {
        boolean any = false;
        for (String key : subscriptions.keySet()) { Endpoint ep = subscriptions.remove(key); ep.subscribe(0); any = true; }
        phoneCore.subsActive = false;
        return any;
    }

    /** The own SIP user: the main registration's, else the username field. */
    String ownUser() { return mainRegistration != null ? mainRegistration.user() : quarivia_2Owner().GetFieldUsername(); }
    /** The expiry of subscriptions and publications: presenceexpire, else an hour. */
    int presenceExpires() { return phoneCore.presenceExpire > 0 ? (int) phoneCore.presenceExpire : 3600; }

    /** PUBLISHes the own presence: open with the status as note, closed for Offline/Invisible. */
    boolean publishPresence(String status) {
        if (!running) start();
        Endpoint ep = publisher;
        if (ep == null) {
            ep = outOfDialog(ownUser(), 2);
            publisher = ep;
        }
        String st = status == null ? "" : status.trim();
        boolean open = !(st.equalsIgnoreCase("offline") || st.equalsIgnoreCase("invisible"));
        ep.subExpires = presenceExpires();
        ep.publish("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\"" + ep.remoteUri + "\"><tuple id=\"" + ep.localTag + "\"><status><basic>" + (open ? "open" : "closed") + "</basic></status><note>" + st.replace("<", "").replace("&", "") + "</note></tuple></presence>\r\n");
        return true;
    }

    boolean unregisterMain() {
        return mainRegistration != null && mainRegistration.unregister();
    }

    String statusText(Endpoint ep) {
        switch (ep.state) {
            case 2: return "Call Setup";
            case 3: return "Calling";
            case 4: case 5: return "Ringing";
            case 6: return "CallConnect";
            case 7: return ep.holdState == 2 || ep.holdState == 3 || ep.holdState == 4 ? "Hold" : "Speaking";
            case 10: return "Transfer";
            case 12: return "Hangup";
            default: return ep.state >= 15 ? "Call Finished" : "Ready";
        }
    }

    /** Stops the stack: unregisters, ends calls, closes the socket. */
    void stop() {
        try {
            for (Object o : endpoints) { Endpoint ep = (Endpoint) o; if (ep.role == 0 && ep.state > 0 && ep.state < 15) ep.hangup("Exit"); }
            // the subscriptions and the own publication end with the stack
            unsubscribeAll();
            if (publisher != null && publisher.sipEtag.length() > 0) { publisher.subExpires = 0; publisher.publish(""); }
            for (Object o : endpoints) { Endpoint ep = (Endpoint) o; if (ep.role == 1 && ep.regState == 1 && !noUnregister) ep.unregister(); }
            Thread.sleep(300);
        } catch (Throwable e) { }
        running = false;
        if (tcpTransport != null) tcpTransport.terminate();
        if (tlsTransport != null) tlsTransport.terminate();
        for (TcpServer ts : listeners) ts.close();
        tcpTransport = null;
        tlsTransport = null;
        listeners.clear();
        if (socket != null) socket.close();
        socket = null;
        phoneCore.stackRunning = false;
    }
}
