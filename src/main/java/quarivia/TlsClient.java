package quarivia;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class TlsClient extends Thread { // TLS / websocket connection thread

    /**
     * Local port of the connected socket; canSend and sendBuffer take a value above 0 to mean
     * connected. connectLoop uses 8888 when the socket reports none and sets -1 after a failed
     * domain validation or session check. destroy resets it to 0, and together with active and
     * state it lets destroy skip teardown when nothing was opened.
     */
    public int localPort = 0;
    URL serverUrl = null;
    SSLSocket sslSocket = null;
    Socket proxySocket = null; // the plain connection to the HTTP proxy (mode 7) that carries the TLS session after CONNECT
    /**
     * Rebuilt by every initTlsSocket call. connectLoop reuses the last one to wrap proxySocket in
     * TLS after a successful CONNECT, so it must stay set between those two steps.
     */
    SSLSocketFactory socketFactory = null;
    InetAddress inetAddress = null;
    /**
     * Cached result of app.getAddressKey for the current server. resolveAddressKey returns it
     * directly only when it is 1 or 2; any other value makes it look the key up again from the
     * addresses.
     */
    int sessionKey = 0;
    /**
     * Most recent endpoint that sent through this connection, kept up to date by setLastEndpoint.
     */
    Endpoint lastEndpoint = null;
    /**
     * Endpoint that receives tunnelled media parts, the ones marked with a leading 'g';
     * setLastEndpoint decides when it is replaced.
     */
    Endpoint lastRtpEndpoint = null;
    CallManager owner = null;
    quarivia_2 config = null;
    boolean initialized = false;
    volatile boolean stopRequested = false; // must be volatile! or will not stop...
    /**
     * True for the endpoint and PhoneCore constructors and false for the CallManager one;
     * connectLoop passes it on as pendingFlag when it hands the connect to the thread.
     */
    boolean subConnection = false;
    PhoneCore app = null;
    InputStream input = null;
    OutputStream output = null;

    /**
     * Byte XORed into every outgoing byte in modes 6 and 7 when PhoneCore.tunnelEncryption is on.
     * 0 means not chosen yet, and sendBuffer or dispatchData then take app.xorKey. connectLoop
     * resets both keys on every connect.
     */
    byte sendXorKey = 0;
    /**
     * Byte XORed out of incoming data in modes 6 and 7, derived by dispatchData from the first
     * byte of the first packet app.detectMaskedPacket recognises; it stays 0 until then.
     */
    byte recvXorKey = 0;
    /**
     * Makes sendBuffer write the app.encodeFirstPacket preamble exactly once per connection,
     * before the first masked payload.
     */
    boolean firstSend = true;

    /**
     * Set by any write and by any successful read. While it is false, connectLoop may swap the
     * address for app.bestIp, and send or read errors mark the server as failed, since nothing was
     * ever exchanged with it.
     */
    boolean wroteData = false;
    /**
     * Address and port of the current target, written by connectLoop and used as the default
     * wherever an empty address or a port below 1 is passed.
     */
    String serverAddress = "";
    int serverPort = 1;
    /**
     * Fallback target, captured by connectLoop only while fallbackPort is below 9. With its
     * starting value of 1 the first connect copies its target, for example port 5061, and later
     * connects leave it alone because 5061 is not below 9.
     */
    String fallbackAddress = "";
    int fallbackPort = 1;
    /**
     * connectLoop stores its timeout here after zeroing it, so the value run hands back to
     * connectLoop is 0.
     */
    int retryCount = 0;
    /**
     * Largest payload sendBuffer accepts and the chunk size run reads; the receive, parse and
     * packet buffers add 350 bytes to it.
     */
    int bufferSize = 16000;
    static int instanceCounter = 0;

    /**
     * Times of the last successful read and the last write, from PhoneCore.now().
     */
    long lastReadTime = 0;
    long lastWriteTime = 0;

    /**
     * Destination the run loop should reconnect to. A connectPort above 0 whose port or address
     * differs from serverPort or serverAddress makes run reconnect; a successful connectLoop sets
     * connectPort back to 0.
     */
    String connectAddress = "";
    int connectPort = 0;
    int pendingPort = 0;

    /**
     * Set by initConfig only when a server and a distinct proxy are configured.
     */
    String domainAndPort = "";

    /**
     * Connect variant the current attempt used: 0 direct without proxy, 1 through
     * connectWithRetry, 2 straight to the resolved server address, and -1 while none is chosen. A
     * successful attempt copies it into proxyType.
     */
    int proxyMode = -1;
    /**
     * -1 until a connect succeeds. After that connectLoop skips its rotation and uses the variant
     * that worked: PROXY_NONE is Proxy.NO_PROXY, PROXY_SYSTEM is connectWithRetry, and 2 is
     * connectToRetry.
     */
    int proxyType = -1;

    public final static int PROXY_NONE = 0;
    public final static int PROXY_SYSTEM = 1;

    /**
     * 0 marks the main signalling connection, which updates app-wide state such as failure
     * reports, best-IP choice, resets and SockData framing. 1 hands raw received bytes to the
     * listener and counts as an HTTP transport. transportMode reports 2 for any nonzero variant
     * unless transport overrides it.
     */
    int variant = 0;

    public final static int PROXY_AUTO = 0;
    public final static int PROXY_MANUAL = 1;
    public final static int PROXY_HTTP = 2;
    public final static int PROXY_SOCKS = 3;
    public final static int PROXY_DIRECT = 4;
    public final static int PROXY_UNKNOWN = 5;

    // 0: init, 1: connecting, 2: socket connected, 3: connected, 4: closed
    int state = 0;
    /**
     * Time of the last state change; canSendNow and run give up on a connection still in state 1
     * or 2 after 12000 ms.
     */
    long stateChangeTime = 0;

    /**
     * Optional callbacks: onConnected when state 3 is entered, onClosed when state 4 is entered,
     * and onData with received bytes.
     */
    private TlsListener listener = null;

    /**
     * -1 until the first connect, then 1 for threaded use and 0 for blocking use.
     * scheduleReconnect sets a reconnect reason only when this is above 0; otherwise it terminates
     * the client.
     */
    int maxReconnects = -1;

    /**
     * Protocol name handed to SSLContext.getInstance. connectLoop flips it between "TLS" and
     * "TLSv1.2" on every third retry unless a version has already worked.
     */
    String tlsVersion = "";

    /**
     * Version that last produced a working connection. Once it is set, initTlsSocket uses it first
     * and connectLoop stops alternating versions.
     */
    String preferredTlsVersion = "";

    /**
     * Overrides app.transportType when it is 2 or more, with 3 reported as 4. initAsWebsocket sets
     * 4, a websocket failure resets it to -1, and connectLoop or parseNextPacket may switch it to
     * 6 or 5.
     */
    int transport = -1; // -1: unknown, 4: websocket

    // websocket
    WebSocketConnection webSocket = null;
    /**
     * Websocket URL last used; initAsWebsocket falls back to it, then to PhoneCore.defaultWssUrl,
     * when it is called without an address.
     */
    String wssUrl = "";
    /**
     * Extra handshake header text handed to WebSocketConnection.setExtraHeaders. It survives
     * reconnects because empty arguments do not overwrite it.
     */
    String subprotocol = "";
    /**
     * Host name for SNI and certificate checks. It is set only from names app.isDomainName
     * accepts, or explicitly through connectHostAlt.
     */
    String sniHost = "";

    /**
     * True from the start of a blocking connectLoop until destroy; canSendNow requires it.
     */
    boolean active = false;
    /**
     * True when the current connect was triggered by a positive reconnectReason; setState reads it
     * on reaching state 3 to decide about an app reset.
     */
    boolean wasReconnecting = false;
    /**
     * Shared by all instances. It stays false until the first connection in the process reaches
     * state 3, so that first connect never triggers the reset in setState.
     */
    static boolean anyConnected = false;
    /**
     * Limits the connect warnings in sendBuffer to one per 5000 ms.
     */
    long lastWarnTime = 0;
    /**
     * Counts destination switches sendBuffer has asked for; at 5 it stops asking.
     */
    int extraRetries = 0;

    // for thread init tracking
    String sendAddress = "";
    /**
     * sendAddress, sendPort and this path carry a threaded connect to run. initFromThread passes
     * this path to connectHostAlt as the SNI host name, and startAndSend fills it from its last
     * argument.
     */
    String sendPath = "";
    int sendPort = 0;
    /**
     * Copy of the data startAndSend was given; initFromThread sends it once the thread has
     * connected.
     */
    byte[] pendingData = null;
    int pendingLength = 0;
    Endpoint pendingEndpoint = null;
    /**
     * Flag handed to sendBuffer along with pendingData; connectLoop sets it from subConnection.
     */
    boolean pendingFlag = false;
    int pendingTimeout = 0;

    // for send cache
    byte[] cache = null;
    int cacheCapacity = 0; // use -1 for no cache
    /**
     * Number of bytes held in cache. The cache fields change only inside the synchronized methods
     * cacheSend, clearCache and flushCache.
     */
    int cacheLength = 0;
    int cacheDirection = -1; // -1 while nothing is cached
    /**
     * Time the current cache was started. Data older than 4000 ms is discarded instead of sent, or
     * 4500 ms when flushing.
     */
    long cacheStartTime = 0;

    boolean sentSinceSwitch = false;
    /**
     * Set after a successful sendString and after incoming data reaches the owner; run uses it for
     * its idle and down network transitions.
     */
    boolean receivedData = false;

    /**
     * Positive values make run tear down and reconnect: 1 end of stream, 2 read timeouts, 3 read
     * error, 5 send error, 6 socket gone, 7 websocket error, 8 connect over 12000 ms.
     * scheduleReconnect passes its callers' codes. setState(3) resets it to 0.
     */
    int reconnectReason = -1;

    /**
     * Consecutive read timeouts. With the 60000 ms socket timeout, the sixth one in a row, about
     * six minutes without data, forces a reconnect.
     */
    int timeoutCount = 0;

    /**
     * Tells whether run is active or about to start; startThread refuses a second start while this
     * or isAlive() is true.
     */
    boolean threadStarted = false;
    /**
     * Reconnect attempts made by run. It sets the back-off at 100 ms per attempt, capped at 50
     * attempts, and drops to 0 once data is parsed on a fully connected link.
     */
    int attempts = 0;

    /**
     * Received bytes still waiting to be split into packets, allocated by dispatchData at
     * bufferSize + 350; parseLength says how many are valid.
     */
    byte[] parseBuffer = null;
    int parseLength = 0;

    /**
     * One message extracted by parseNextPacket, handed to the owner or to the media endpoint.
     */
    byte[] packetBuffer = null;
    int packetLength = 0;

    /**
     * Holds one tunnel part for handleTunnelPacket. 3200 bytes are enough because parseReceived
     * forwards only parts under 3000 bytes.
     */
    byte[] scanBuffer = null;

    int idleCount = 0;
    /**
     * Time of the last parse; a partial message older than 8000 ms is dropped before new bytes are
     * added.
     */
    long lastParseTime = 0;

    /**
     * Scratch buffer for decoded data. Field initialisers run in order, so bufferSize is already
     * 16000 here and this buffer holds 16350 bytes.
     */
    byte[] rtpBuffer = new byte[bufferSize + 350];



    /**
     * Maps a state number to its name. 5 stands for the current state, so stateName(5) gives the
     * current state's name and returns "Unknown" only when state itself is 5; any other unlisted
     * value gives "Invalid" plus its id.
     */
    String stateName(int iState) { // convert state id to string

        if (iState == 5) {
            iState = state;
        }

        switch (iState) {
            case 0:
                return "Init";
            case 1:
                return "Connecting";
            case 2:
                return "SockConnected";
            case 3:
                return "Connected";
            case 4:
                return "Closed";
            case 5:
                return "Unknown";
        }
        return "Invalid" + PhoneCore.idToString(iState);
    }


    /**
     * Records a state change and its time and ignores repeats, so the listener hears each
     * transition once; src only goes into the log.
     */
    void setState(int iState, int src) { // set state of TLS connection


        if (iState != state) {

            if (app.logLevel >= 9) {
                app.log(9, "EVENT, (TLS) switch state from " + stateName(state) + " to " + stateName(iState) + " by " + PhoneCore.idToString(src));
            }

            state = iState;
            stateChangeTime = PhoneCore.now();

            // Entering state 3 clears the pending reconnect and sends whatever sendBuffer cached
            // while connecting, before the listener is told.
            if (iState == 3) {

                reconnectReason = 0;

                flushCache();

                // only after a reconnect
                if (wasReconnecting && owner != null && variant == 0) {

                    // After a reconnect of the main connection, an app reset is requested only
                    // when every guard holds: an earlier connection existed, resets are enabled,
                    // the last reset is over 6000 ms old, there is no SIP proxy error, fewer than
                    // 40 resets have happened, and a registration or call is active. For example,
                    // resetCount 40 or a reset 5000 ms ago skips it.
                    if (anyConnected && app.resetOnConnError &&
                            PhoneCore.now() - app.lastResetTime > 6000 && // need to wait for this
                            app.proxyErrorCount < 1 && // last error should not be over sip proxy
                            app.resetCount < 40 && // not more than 40 resets
                            (app.registrationState != 0 || app.callState != 0)) {

                        app.resetCount++;
                        owner.requestReset(46);
                    }
                }

                anyConnected = true;
            }

            // Listener exceptions are logged and swallowed, so a faulty callback cannot break the
            // state change; only states 3 and 4 are reported.
            if (listener != null) {
                try {
                    if (iState == 4) {
                        listener.onClosed(this);
                    } else if (iState == 3) {
                        listener.onConnected(this);
                    }
                } catch (Throwable e2) {
                    app.logError(3, "tls listener a", e2);
                }
            }
        }
    }


    public void setListener(TlsListener listener) {
        this.listener = listener;
    }


    /**
     * Builds a connection for one endpoint, taking call manager and engine from it; the endpoint
     * also becomes the first media endpoint.
     */
    public TlsClient(Endpoint endpoint) { // connection created from an endpoint, just init

        setName("TTLSep");

        localPort = 0;
        setLastEndpoint(endpoint);
        owner = endpoint.callManager;
        initialized = false;
        stopRequested = false;
        subConnection = true;
        app = endpoint.engine;
        config = app.config;
        initConfig();
    }


    /**
     * Builds the main connection for a call manager; this is the only constructor that leaves
     * subConnection false.
     */
    public TlsClient(CallManager cm) { // Main connection

        setName("TTLSmain");

        localPort = 0;
        owner = cm;
        initialized = false;
        stopRequested = false;
        subConnection = false;
        this.app = cm.phoneCore;
        this.config = app.config;
        initConfig();
    }

    /**
     * Builds a connection without owner or config. initConfig then does nothing, and received
     * packets reach neither an owner nor, outside variant 1, the listener.
     */
    public TlsClient(PhoneCore app) { // just init

        setName("TTLComm");

        localPort = 0;
        initialized = false;
        stopRequested = false;
        subConnection = true;
        this.app = app;
        initConfig();
    }


    /**
     * Copies the server domain and port into domainAndPort only when server, domain and proxy are
     * all set and the proxy differs from the server by address or port. Server and proxy on the
     * same host and port, for example, leave it empty.
     */
    public void initConfig() { // parse config

        try {

            if (config != null) {

                if (config.serverdomainandport.length() > 0 && config.serveraddr.length() > 0 && config.proxyaddr.length() > 0 && (!config.serveraddr.equalsIgnoreCase(config.proxyaddr) || config.serverport != config.proxyport)) {
                    domainAndPort = config.serverdomainandport;
                }
            }

        } catch (Throwable tt3) {
            app.logError(3, "tls Init0", tt3);
        }

    }


    /**
     * Asks run to reconnect by setting reconnectReason when reconnects are allowed: maxReconnects
     * above 0, attempts under 100, and no stop requested. Otherwise it shuts the client down. A
     * blocking client has maxReconnects 0, so a failure there terminates it.
     */
    public void scheduleReconnect(int reason) { // if not, terminate

        if (maxReconnects > 0 && attempts < 100 && !stopRequested) {

            if (app.logLevel >= 11) {
                app.log(11, "EVENT, (TCP) schedule reconnect from " + PhoneCore.intToString(reason));
            }

            reconnectReason = reason; // this will automatically cause reconnect later

        } else {

            if (app.logLevel >= 11) {
                app.log(11, "EVENT, (TCP) terminate from " + PhoneCore.intToString(reason));
            }

            terminate();

        }
    }


    /**
     * stopRequested is set before destroy, so the read loop, woken by the closed socket, exits
     * instead of reconnecting.
     */
    public void terminate() { // shutdown and exit

        stopRequested = true;

        destroy();
    }


    /**
     * Tears the connection down: state 4, websocket close, streams, cache and flags. Errors are
     * only logged.
     */
    public void destroy() { // shutdown TLS


        try {

            // Nothing to tear down: no local port was ever set, the client is not active, and
            // state is init, connecting or closed.
            if (localPort <= 0 && !active && (state <= 1 || state >= 4)) {
                // have not tried to init
                return;
            }

            if (app.logLevel >= 9) {
                app.log(9, "EVENT, (TLS) destroy");
            }

            // State 4 comes first, so listener.onClosed runs while the streams are still open.
            setState(4, 1);
            active = false;

            localPort = 0;

            if (webSocket != null) {

                try {
                    // A websocket still connecting or open (states 1 and 2) is marked closing (3),
                    // and 0x88, the header byte of a final close frame, is written before the
                    // websocket object is closed.
                    if ((webSocket.state == 1) || (webSocket.state == 2)) {
                        if (output != null) {

                            if (webSocket.state < 3) {
                                webSocket.state = 3;
                            }

                            // websocket close frame
                            byte[] send = new byte[1];
                            send[0] = (byte) 0x88;
                            output.write(send, 0, 1);
                        }
                    }
                    webSocket.close(true);
                } catch (Throwable wsd) {
                }
                webSocket = null;
            }

            // Close socket and streams, drop unsent cached data, and clear initialized so a still
            // running loop reconnects.
            closeStreams();
            clearCache(1);
            threadStarted = false;
            initialized = false;
            serverUrl = null;

        } catch (Throwable t) {
            app.logError(3, "tls destroy", t);
        }

    }


    /**
     * Each close has its own try, so one failure does not leave the others open. Nulling the
     * fields makes isSocketOpen report false afterwards, and closing both sockets covers the
     * direct and the tunnelled case.
     */
    void closeStreams() { // close streams, sockets and reset variables quietly

        try {

            // close streams and current socket
            if (input != null) {
                try {
                    input.close();
                } catch (Throwable t1) {
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (Throwable t2) {
                }
            }
            if (sslSocket != null) {
                try {
                    sslSocket.close();
                } catch (Throwable t3) {
                }
            }

            if (proxySocket != null) {
                try {
                    proxySocket.close();
                } catch (Throwable t4) {
                }
            }

            input = null;
            output = null;
            sslSocket = null;
            proxySocket = null;

        } catch (Throwable t) {
        }
    }


    /**
     * Sends one request and collects the reply as a string, reusing open streams if there are any.
     * In mode 7 with nothing open it connects a plain socket to url:port; otherwise it builds a
     * TLS socket through initTlsSocket and connects it to url:port, using timeout for both connect
     * and read. Any failure returns an empty string. Streams stay open afterwards unless the reply
     * asked to close, so proxyConnect can go on using proxySocket as the tunnel.
     */
    String exchangeHttp(String url, int port, String request, int timeout) { // send a full request over TLS and read the answer

        String response = "";

        try {

            byte[] reqBuff = PhoneCore.stringToBytes(request);

            boolean closeAfterRequest = false;

            try {
                // send the request and receive the answer
                if (app.debugLevel > 3) {
                    app.log(4, "EVENT, tls tls req " + PhoneCore.itos(request.length()) + " bytes");
                }

                byte[] rcvBuff = new byte[9000];
                int readResult = 0;

                // No socket yet and proxy mode 7: the CONNECT exchange runs in plain text on
                // proxySocket.
                if (!isSocketOpen() && transportMode() == 7) {
                    // the HTTP proxy speaks plain HTTP: the CONNECT goes on a plain connection to it
                    proxySocket = new Socket();
                    proxySocket.connect(new InetSocketAddress(url, port), timeout);
                    input = proxySocket.getInputStream();
                    output = proxySocket.getOutputStream();
                } else if (!isSocketOpen()) {

                    // Ports below 7 count as unset and become 443 in websocket mode 4, 5061
                    // otherwise; port 0 in mode 4, for example, becomes 443.
                    if (port < 7) {
                        if (transportMode() == 4) {
                            port = 443;
                        } else {
                            port = 5061;
                        }
                    }

                    // initTlsSocket sets a 60000 ms read timeout; the caller's timeout replaces it
                    // right after.
                    connectThroughProxy(Proxy.NO_PROXY);

                    if (timeout > 0) {
                        try {
                            sslSocket.setSoTimeout(timeout);
                        } catch (Throwable tto4) {
                        }
                    }

                    if (app.debugLevel >= 5) {
                        app.log(5, "EVENT,tls connecting to " + app.formatAddress(url, port) + " " + sniHost + " (allowmultiple: " + PhoneCore.itos(app.allowMultiple) + ")");
                    }
                    // The SNI path may already have connected the socket to the SNI host, so
                    // connect only when it has not.
                    if (!sslSocket.isConnected()) {
                        sslSocket.connect(new InetSocketAddress(url, port), timeout);
                    }

                    input = sslSocket.getInputStream();
                    output = sslSocket.getOutputStream();


                    if (app.debugLevel >= 5) {
                        app.log(5, "EVENT,tls connected");
                    }

                    // Same socket tuning as in initTlsSocket: HTTP settings for modes 5 and up,
                    // skipped when randomizeSocket is on and app.randomInt(0, 100) returns 15 or
                    // less; TLS settings for variant 0; HTTP settings for other HTTP transports.
                    if (transportMode() >= 5) {
                        if (!app.randomizeSocket || app.randomInt(0, 100) > 15) {
                            app.applySocketSettings(sslSocket, true); // reuse same settings as HTTP
                        }
                    } else if (variant == 0) {
                        app.applySocketSettings(sslSocket, false);
                    } else if (isHttpTransport()) {
                        app.applySocketSettings(sslSocket, true);
                    }
                    if (app.tcpNoDelay != 0) {
                        sslSocket.setTcpNoDelay(true);
                    }
                    int tpd = 1; // for TLS
                    if (isHttpTransport()) {
                        tpd = 3; // for HTTP
                    }
                    if (app.socketBufferSize(false, 1, tpd) > 0) {
                        sslSocket.setReceiveBufferSize(app.socketBufferSize(false, 1, tpd));
                        sslSocket.setSendBufferSize(app.socketBufferSize(true, 1, tpd));
                    }

                }

                // Both connect paths must have produced streams; otherwise the main connection
                // reports a server failure and an empty reply is returned.
                if (input == null || output == null) {
                    app.log(4, "WARNING, tls tls no input/output");
                    if (variant == 0) {
                        app.reportServerFailure();
                    }
                    closeStreams();
                    return "";
                }

                output.write(reqBuff, 0, reqBuff.length);
                wroteData = true;

                // Remember the address key of the first server this connection talked to.
                if (sessionKey == 0) {
                    sessionKey = app.getAddressKey(url, sessionKey);
                }

                lastWriteTime = PhoneCore.now();
                if (!app.isExcludedAddress(url) && variant == 0) {
                    app.lastSendTime = PhoneCore.now();
                }

                readResult = 0;

                long startTime = PhoneCore.now();

                // Reads until end of stream, until no bytes are available after a 100 ms pause,
                // until the overall timeout, or one read after a reply containing "Connection:
                // close", with at most 100 reads. With timeout 7000 the loop stops at the first
                // check past 7 s.
                for (int j = 0; j < 100 && !stopRequested; j++) { // loop to read all response

                    readResult = input.read(rcvBuff, 0, rcvBuff.length - 3); // keep room for the zero terminator

                    if (readResult == -1) {

                        app.log(4, "EVENT, tls read eof j");
                        break;
                    }

                    if (readResult <= 0) {
                        if (response.length() < 1) {
                            app.log(4, "EVENT, tls tls read eof");
                        }
                        break;
                    }

                    rcvBuff[readResult] = 0; // append zero for easy string parsing

                    lastReadTime = PhoneCore.now();
                    app.lastActivityTime = lastReadTime; // last action update

                    // Any received data clears the app's no-network marker.
                    app.noNetworkState = 0;

                    response += PhoneCore.bytesToString(rcvBuff, 0, readResult);

                    if (closeAfterRequest) {
                        app.log(4, "EVENT, tls tls close request2");
                        break;
                    }

                    // The header follows the status line, so a match at position 0 is not counted.
                    if (response.indexOf("Connection: close") > 0) {
                        closeAfterRequest = true;
                    }

                    PhoneCore.pause(100); // wait a bit so streams can keep up

                    // An empty input after the pause is taken as the end of the reply.
                    if (input.available() < 1) {
                        app.log(4, "EVENT, tls tls close request1");
                        break;
                    }

                    if (PhoneCore.now() - startTime > timeout) {
                        if (response.length() < 1) {
                            app.log(4, "EVENT, tls tls read timeout");
                        }
                        break; // an overall timeout on reading
                    }


                }

            } catch (Throwable t2) {
                app.logThrowable(4, "TTLSTLSRequest1", t2);
            }

            // An empty reply on the main connection counts as a server failure.
            if (response.length() < 1 && variant == 0) {
                app.reportServerFailure();
            }

            // The peer announced it closes the connection, so the streams are dropped instead of
            // reused.
            if (closeAfterRequest) {
                closeStreams();
            }

            if (app.debugLevel > 3) {
                if (response.length() < 1) {
                    app.log(4, "EVENT, tls tls nothing received");
                } else {
                    app.log(4, "EVENT, tls tls rec " + PhoneCore.itos(response.length()) + " bytes\r\n"
                            + response);
                }
            }

        } catch (Throwable t) {
            app.logThrowable(3, "TLSTLSRequest2", t);
        }

        return response;
    }


    /**
     * Opens an HTTP CONNECT tunnel to serverAddress on app.httpProxyPort through the configured
     * proxy, returning true when the proxy answers 200 or 202. On success the plain proxy
     * connection stays open in proxySocket, with input and output on it, ready for connectLoop to
     * start TLS inside it. An authentication challenge is answered with Digest or Basic
     * credentials for up to three rounds, asking the UI for them when needed.
     */
    boolean proxyConnect() { // try and detect CONNECT support and needed auth

        try {
            int timeout = 7000;

            // find proxy
            String domainPort = app.formatAddress(serverAddress, app.httpProxyPort);
            String req = "";

            // The empty and 0 defaults come back when no proxy is known; a port below 1 or an
            // address shorter than 2 characters ends the attempt.
            String proxyAddr = app.getProxyAddress("", domainPort);
            int proxyPort = app.getProxyPort(0, domainPort);

            if (proxyPort < 1 || proxyAddr.length() < 2) {
                app.log(5, "EVENT,tls proxyconnect no proxy address found");
                return false;
            }

            req = "";
            // initial

            req += "CONNECT " + domainPort + " HTTP/1.0" + "\r\n";
            // A header saved by an earlier successful authentication is sent up front, which saves
            // a challenge round.
            if (app.proxyAuthHeader.length() > 0) {
                req += app.proxyAuthHeader + "\r\n";
            }
            req += "User-agent: httpswebphone\r\n";

            req += "\r\n";

            boolean proxySuccess = false;

            String ret = exchangeHttp(proxyAddr, proxyPort, req, timeout);

            // A success status must start within the first six characters of the reply. "HTTP/1.1
            // 200 Connection established" at position 0 passes, while the same text at position 40
            // does not.
            int ll = ret.indexOf("HTTP/1.0 200");
            if (ll < 0 || ll > 5) {
                ll = ret.indexOf("HTTP/1.1 200");
            }
            if (ll < 0 || ll > 5) {
                ll = ret.indexOf("HTTP/1.0 202"); // handle 202
            }
            if (ll < 0 || ll > 5) {
                ll = ret.indexOf("HTTP/1.1 202"); // handle 202
            }
            if (ll < 0 || ll > 5) {
                ll = ret.indexOf("HTTP/1.0 200");
            }
            if (ll >= 0 && ll <= 5) {
                proxySuccess = true;
                // Once the proxy accepts the tunnel, app.connectTtl is lowered to at most 10.
                if (app.connectTtl > 10) {
                    app.connectTtl = 10;
                }
                app.log(3, "WARNING,tls proxyconnect connect capability succeeed without auth");
            }

            // need auth detection

            boolean haveDoneAuth = false;

            if (!proxySuccess) {

                // Each round reads the challenge from the latest reply, computes credentials and
                // sends a fresh CONNECT on a new connection.
                for (int i = 0; i < 3 && !stopRequested; i++) {

                    // Header names are matched case-insensitively after a newline, so a real match
                    // has an index of at least 1; Proxy-Authenticate is tried before
                    // WWW-Authenticate.
                    int pauth = ret.toLowerCase(PhoneCore.locale).indexOf("\nproxy-authenticate:");

                    if (pauth < 1) {
                        pauth = ret.toLowerCase(PhoneCore.locale).indexOf("\nwww-authenticate:");
                    }

                    if (pauth < 1) {
                        app.log(3, "WARNING,tls proxyconnect no ok and no auth request");
                        break;
                    }

                    app.log(3, "WARNING,tls proxyconnect auth try");

                    // ask the front end for credentials if needed

                    if ((haveDoneAuth || app.proxyPassword.length() < 1 || app.proxyUser.length() < 1) && app.canShowProxyAuthUi()) {

                        if (app.connectTtl > 18) {
                            app.connectTtl = 18; // let it timeout
                        }

                        // The UI is signalled by setting config.asyncneedproxyauthui to 1 and is
                        // then polled every 100 ms, at most 2800 times (about 280 s), until it
                        // reports 0 (error), 3 (done) or 4 (canceled).
                        if (config != null) {
                            config.asyncneedproxyauthui = 1;

                            for (int id = 0; id < 2800; id++) {
                                PhoneCore.pause(100);
                                if (config.asyncneedproxyauthui == 0) {
                                    app.log(3, "WARNING,tls proxyconnect auth ui err");
                                    break;
                                }

                                if (config.asyncneedproxyauthui == 3) {
                                    app.log(3, "WARNING,tls proxyconnect auth done");
                                    break;
                                }

                                if (config.asyncneedproxyauthui == 4) {
                                    app.log(3, "WARNING,tls proxyconnect auth canceled");
                                    break;
                                }

                            }
                        }

                    }

                    // Still no user or password after asking: give up on authentication.
                    if (app.proxyPassword.length() < 1 || app.proxyUser.length() < 1) {
                        app.log(3, "WARNING,tls proxyconnect auth done but no result");
                        break;
                    }

                    // Keep only the challenge line, from just after the newline up to the carriage
                    // return (13) searched from 10 characters past the match.
                    ret = ret.substring(pauth + 1, ret.indexOf(13, pauth + 10));

                    ret = ret.trim();

                    String auth = "";

                    // Digest is chosen when the challenge mentions it anywhere, ignoring case;
                    // everything else gets Basic.
                    if (ret.toLowerCase(PhoneCore.locale).indexOf("digest") >= 0) {

                        auth = app.digestAuth(ret, "", "CONNECT", app.proxyUser, app.proxyPassword);

                    } else {

                        auth = app.basicAuth(ret, app.proxyUser, app.proxyPassword);

                    }

                    if (auth.length() <= 0) {
                        app.log(3, "WARNING,tls proxyconnect auth alg ret null");
                        break;
                    }

                    req = "";
                    // initial

                    req += "CONNECT " + domainPort + " HTTP/1.0" + "\r\n";
                    req += auth + "\r\n";
                    req += "User-agent: httpswebphone\r\n";

                    req += "\r\n";

                    // Start over on a new connection for the authenticated CONNECT.
                    closeStreams();

                    ret = exchangeHttp(proxyAddr, proxyPort, req, timeout);

                    ll = ret.indexOf("HTTP/1.0 200");
                    if (ll < 0 || ll > 5) {
                        ll = ret.indexOf("HTTP/1.1 200");
                    }
                    if (ll < 0 || ll > 5) {
                        ll = ret.indexOf("HTTP/1.0 202"); // handle 202
                    }
                    if (ll < 0 || ll > 5) {
                        ll = ret.indexOf("HTTP/1.1 202"); // handle 202
                    }
                    if (ll < 0 || ll > 5) {
                        ll = ret.indexOf("HTTP/1.0 200");
                    }
                    if (ll >= 0 && ll <= 5) {
                        app.proxyAuthHeader = auth; // save RESULT auth header
                        if (app.connectTtl > 10) {
                            app.connectTtl = 10;
                        }
                        app.log(3, "WARNING,tls proxyconnect connect capability succeeed with auth");
                        proxySuccess = true;
                        break;
                    }

                    app.log(3, "WARNING,tls proxyconnect auth failed " + PhoneCore.itos(i));
                    // Records that credentials were tried, so the next round asks the UI again.
                    haveDoneAuth = true;
                }
            }

            // No tunnel: drop whatever connection is left.
            if (!proxySuccess) {

                closeStreams();

                app.log(3, "WARNING,tls proxyconnect connect not connected");
                return false;
            }

            app.log(3, "EVENT,tls proxyconnect connect succeed");

            return true;
        } catch (Throwable t) {
            app.logThrowable(3, "TCPProxyConnectDetect", t);
            closeStreams();
            return false;
        }
    }


    /**
     * Each connect helper below forwards to initTlsSocket. An empty address or port 0 means
     * serverAddress and serverPort, and a null proxy behaves like Proxy.NO_PROXY.
     */
    boolean connect() { // connect socket and streams, plain
        return initTlsSocket(null, "", 0, 0);
    }

    boolean connectWithRetry(int retry) { // connect socket and streams, plain
        return initTlsSocket(null, "", 0, retry);
    }


    boolean connectThroughProxy(Proxy proxy) { // connect socket and streams, plain
        return initTlsSocket(proxy, "", 0, 0);
    }


    boolean connectProxyRetry(Proxy proxy, int retry) { // connect socket and streams, plain
        return initTlsSocket(proxy, "", 0, retry);
    }


    boolean connectTo(String serverAddress, int serverPort) { // connect socket and streams, plain
        return initTlsSocket(null, serverAddress, serverPort, 0);
    }

    boolean connectToRetry(String serverAddress, int serverPort, int retry) { // connect socket and streams, plain
        return initTlsSocket(null, serverAddress, serverPort, retry);
    }

    /**
     * Creates sslSocket for the target and returns true once it is set up, which need not mean
     * connected: without a proxy and below verify level 4 the socket may be left unconnected for
     * connectLoop to connect. It closes the previous socket, resolves the target, loads an
     * optional client certificate, picks a socket factory, creates the socket, applies domain
     * validation from level 4, tunes the socket and starts the handshake if connected. oop records
     * the last step reached, for the error log.
     */
    boolean initTlsSocket(Proxy proxy, String reqServerAddr, int reqServerPort, int retry) {

        int oop = 0;

        try {

            oop = 1;

            try {
                if (sslSocket != null) {
                    sslSocket.close();
                }
            } catch (Throwable tc) {
            }
            sslSocket = null;

            socketFactory = null;

            oop = 2;

            if (reqServerAddr == null) {
                reqServerAddr = "";
            }

            // Strip IPv6 brackets: "[2001:db8::1]" becomes "2001:db8::1".
            if (reqServerAddr.length() > 1) {
                if (reqServerAddr.charAt(0) == '[') {
                    reqServerAddr = app.between(reqServerAddr, "[", "]");
                }
            }


            // If either part is missing, both come from serverAddress and serverPort, so a port is
            // never paired with another server's address.
            if (reqServerAddr.length() < 1 || reqServerPort < 1) {
                oop = 3;
                reqServerAddr = serverAddress;
                reqServerPort = serverPort;
            }

            if (app.debugLevel >= 5) {
                app.log(5, "EVENT, TLS connect to " + app.formatAddress(reqServerAddr, reqServerPort) + " " + sniHost);
            }

            int maxTry = 4;

            oop = 5;

            TrustManager[] imTrust = null;

            KeyStore ks = null;
            KeyManager[] kmf2 = null;

            // Client certificate: load the key store from clientCertPath with clientCertPassword,
            // using the platform default type, or pkcs12 when that is empty, and turn it into key
            // managers. On failure kmf2 stays null and the connection goes ahead without a client
            // key.
            if (app.clientCertPath.length() > 0) { // support personal identification certificates

                oop = 410;

                try {

                    oop = 411;

                    if (app.keyStoreType.length() < 1) {
                        oop = 4111;
                        app.keyStoreType = KeyStore.getDefaultType(); // default type
                        if (app.keyStoreType.length() < 1) {
                            app.keyStoreType = "pkcs12";
                        }
                    }

                    oop = 4112;

                    ks = KeyStore.getInstance(app.keyStoreType); // can be pkcs12 or jks

                    oop = 412;

                    // The finally closes the file even when loading fails.
                    FileInputStream certIn = new FileInputStream(app.clientCertPath);
                    try {
                        ks.load(certIn, app.clientCertPassword.toCharArray());
                    } finally {
                        certIn.close();
                    }

                    oop = 413;

                    // Get the JSSE KeyManagerFactory

                    KeyManagerFactory kmfx = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

                    oop = 414;

                    kmfx.init(ks, app.clientCertPassword.toCharArray());

                    oop = 415;

                    kmf2 = kmfx.getKeyManagers();

                } catch (Throwable ty2) {
                    app.logThrowable(5, "Cannot load specified TLS client certificate (" + PhoneCore.itos(oop) + ")", ty2);
                    socketFactory = null;
                }
            }

            // now proceed with creating new SSL socket

            oop = 416;

            // The app's shared SSL context is preferred; below verify level 2,
            // app.installTrustAll() runs first.
            if (app.sslContext != null) {

                // try and get from cache
                try {

                    if (app.tlsVerifyLevel < 2) {
                        app.installTrustAll();
                    }

                    oop = 417;
                    socketFactory = app.sslContext.getSocketFactory();
                } catch (Throwable t) {
                    app.logThrowable(5, "SSLInstallTrustedCert0", t);
                    socketFactory = null;
                }

            }

            oop = 418;

            // No shared context: build a new one, but only below verify level 3.
            if (socketFactory == null && app.tlsVerifyLevel < 3) { // create it new, but only if not paranoia

                oop = 419;

                try {

                    app.installTrustAll();

                    try {
                        imTrust = new TrustManager[]{
                                new X509TrustManager() {
                                    public X509Certificate[] getAcceptedIssuers() {
                                        return null;
                                    }

                                    public void checkClientTrusted(
                                            X509Certificate[] certs, String authType) {
                                    }

                                    public void checkServerTrusted(
                                            X509Certificate[] certs, String authType) {
                                    }
                                }
                        };
                    } catch (Throwable t6h) {
                        app.logThrowable(5, "GettrustAllCerts", t6h);
                    }

                    oop = 420;

                    try {

                        // The saved setting defaults to "-". Its length of 1 fails the later check
                        // for more than 1 character, so it is ignored until a real version has
                        // been stored.
                        if (app.successfulTlsVersion.length() < 1) {
                            app.successfulTlsVersion = app.getSetting("succtlsversion", "-");
                        }

                        // Version order: this connection's proven version, then the configured
                        // one, then the app's last successful one, else the current tlsVersion, or
                        // "TLS" when that is empty. The current value matters because connectLoop
                        // flips it between retries.
                        if (preferredTlsVersion.length() > 0) {
                            tlsVersion = preferredTlsVersion;
                        } else if (app.tlsVersionSetting.length() > 0) {
                            tlsVersion = app.tlsVersionSetting;
                        } else if (app.successfulTlsVersion.length() > 1) {
                            tlsVersion = app.successfulTlsVersion;
                        } else if (tlsVersion.length() < 1) {
                            tlsVersion = "TLS";
                        }

                        SSLContext sc = SSLContext.getInstance(tlsVersion);
                        sc.init(kmf2, imTrust, new SecureRandom());

                        socketFactory = sc.getSocketFactory();

                    } catch (Throwable t) {
                        app.logThrowable(5, "SSLInstallTrustedCert1", t);
                        socketFactory = null;
                    }

                    // If the chosen version cannot be set up, try the other one of "TLSv1.2" and
                    // "TLS"; a failing "TLSv1.2", for example, is retried as "TLS".
                    if (socketFactory == null && (app.tlsVerifyLevel < 3 || app.tlsVersionSetting.length() < 1)) {

                        // check reverse if failed

                        try {

                            // alternate version

                            if (tlsVersion.equalsIgnoreCase("TLSv1.2")) {
                                tlsVersion = "TLS";
                            } else {
                                tlsVersion = "TLSv1.2";
                            }

                            SSLContext sc = SSLContext.getInstance(tlsVersion);
                            // A null SecureRandom lets the context use its default source.
                            sc.init(kmf2, imTrust, (SecureRandom) null);

                            socketFactory = sc.getSocketFactory();

                        } catch (Throwable t) {
                            app.logThrowable(5, "SSLInstallTrustedCert1b", t);
                            socketFactory = null;
                        }

                    }

                } catch (Throwable t) {
                    app.logThrowable(5, "SSLInstallTrustedCert2", t);
                }

            }

            oop = 10;

            // Still no factory. With a configured version and below level 3, try a context with
            // the default trust managers (null) in that version, then in the alternate version,
            // then, if a client key was loaded, plain "TLS" without it. The last resort is the
            // platform default factory.
            if (socketFactory == null) {

                if (app.tlsVersionSetting.length() > 0 && app.tlsVerifyLevel < 3) { // only use if not paranoia

                    // allow custom trusted certs

                    try {
                        if (app.successfulTlsVersion.length() < 1) {
                            app.successfulTlsVersion = app.getSetting("succtlsversion", "-");
                        }

                        if (preferredTlsVersion.length() > 0) {
                            tlsVersion = preferredTlsVersion;
                        } else if (app.tlsVersionSetting.length() > 0) {
                            tlsVersion = app.tlsVersionSetting;
                        } else if (app.successfulTlsVersion.length() > 1) {
                            tlsVersion = app.successfulTlsVersion;
                        } else if (tlsVersion.length() < 1) {
                            tlsVersion = "TLS";
                        }

                        SSLContext sc = SSLContext.getInstance(tlsVersion);
                        sc.init(kmf2, null, new SecureRandom());

                        socketFactory = sc.getSocketFactory();
                    } catch (Throwable tcx2) {
                        socketFactory = null;
                        app.logThrowable(5, "SSLInstallTrustedCert2x1", tcx2);
                    }

                    if (socketFactory == null) {
                        try {

                            // alternate version

                            if (tlsVersion.equalsIgnoreCase("TLSv1.2")) {
                                tlsVersion = "TLS";
                            } else {
                                tlsVersion = "TLSv1.2";
                            }

                            SSLContext sc = SSLContext.getInstance(tlsVersion);
                            sc.init(kmf2, null, null);

                            socketFactory = sc.getSocketFactory();

                        } catch (Throwable tcx2) {
                            socketFactory = null;
                            app.logThrowable(5, "SSLInstallTrustedCert2x2", tcx2);
                        }
                    }

                    if (socketFactory == null && kmf2 != null && app.tlsVerifyLevel < 3) { // only use if not paranoia

                        try {
                            SSLContext sc = SSLContext.getInstance("TLS");
                            sc.init(null, null, null);

                            socketFactory = sc.getSocketFactory();

                        } catch (Throwable tcx2) {
                            socketFactory = null;
                            app.logThrowable(5, "SSLInstallTrustedCert2x3", tcx2);
                        }
                    }

                }

                if (socketFactory == null) {
                    socketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                }

            }

            oop = 11;

            Socket s = null;

            // Below verify level 4 with no proxy, the factory makes the socket itself. Otherwise a
            // plain socket is connected first and TLS is layered on top, which is what allows a
            // proxy or an explicit validation host name.
            if (app.tlsVerifyLevel < 4 && (proxy == null || proxy == Proxy.NO_PROXY)) { // not if domain validation must be done

                // try and support SNI

                oop = 1111;

                if (sniHost.length() > 0) {

                    try {
                        // createSocket(host, port) resolves and connects at once to the SNI host
                        // name rather than to reqServerAddr; if that fails, an unconnected socket
                        // is made and connectLoop connects it to the address.
                        sslSocket = (SSLSocket) socketFactory.createSocket(sniHost, reqServerPort);
                    } catch (Throwable tsn) {
                        app.logThrowable(3, "tlssocketconnect B (" + PhoneCore.itos(oop) + ")", tsn);
                    }
                }

                oop = 2804;

                if (sslSocket == null) {
                    sslSocket = (SSLSocket) socketFactory.createSocket();
                }

            } else {

                oop = 1112;

                // Host and port the TLS layer is told about, used for SNI and certificate checks;
                // the TCP connection still goes to reqServerAddr.
                String theHost = reqServerAddr;
                int thePort = reqServerPort;

                // if we have a proxy set, we use THAT to create the socket

                if (proxy != null && proxy != Proxy.NO_PROXY) {

                    app.log(5, "EVENT, TLS using proxy for " + app.formatAddress(reqServerAddr, reqServerPort));

                    oop = 1113;

                    // Socket(Proxy) routes the TCP connection through the proxy. The proxy's own
                    // host and port then become the TLS host, unless that address is missing or
                    // incomplete.
                    s = new Socket(proxy);

                    oop = 1114;

                    InetSocketAddress addr = (InetSocketAddress) proxy.address();

                    oop = 1115;

                    if (addr != null) {

                        oop = 1116;

                        theHost = app.hostOf(addr);
                        thePort = addr.getPort();

                        if (thePort < 1 || theHost.length() < 1) {
                            theHost = reqServerAddr;
                            thePort = reqServerPort;
                        }
                    }
                } else {

                    app.log(5, "EVENT, TLS using domain validation for " + app.formatAddress(reqServerAddr, reqServerPort) + " (" + sniHost + ")");

                    s = new Socket();

                    // the host name for validation should not be a plain IP

                    if (app.isIpAddress(theHost)) {

                        // A plain IP cannot be matched against a certificate name. The SNI host is
                        // used instead; failing that, for the main connection with an IP that is
                        // not a known host, the server configured for port 443 is used, and
                        // otherwise the IP is kept.
                        String orgHost = theHost;

                        if (sniHost.length() > 0) {
                            theHost = sniHost;
                        }

                        if (app.isIpAddress(theHost) && !app.isKnownHost(theHost) && variant == 0) {
                            theHost = app.getServerForPort(443);
                            if (app.isIpAddress(theHost)) {
                                theHost = orgHost;
                            }
                        }

                    }

                }

                // Connect timeout: app.connectTimeout when it is 100 or more. Otherwise, for
                // variant 0, it follows app.dnsState: 12000 ms for 2, 8000 for negative values,
                // 6000 for 0 or 1, and 9000 for anything else. Other variants keep 9000.
                int timeout = 9000;


                if (app.connectTimeout >= 100) {
                    timeout = app.connectTimeout;
                } else if (variant == 0) {

                    if (app.dnsState == 2) {
                        timeout = 12000;
                    } else if (app.dnsState < 0) {
                        timeout = 8000;
                    } else if (app.dnsState >= 0 && app.dnsState <= 2 && app.dnsState != 2) {
                        timeout = 6000;
                    }

                    // && binds tighter than ||, so the UI thread alone, or a retry above 1 with
                    // calls on the main thread, cuts the timeout to a third. Other retries, the
                    // main or UI thread, or a non-fallback server while fallbacks exist halve it.
                    // With dnsState 1 and retry 1 on a worker thread: 6000 / 2 = 3000 ms.
                    if (retry > 1 && owner != null && owner.callCount > 0 &&
                            PhoneCore.mainThreadId == Thread.currentThread().getId() && PhoneCore.mainThreadId != 0 ||
                            app.uiThreadId == Thread.currentThread().getId() && app.uiThreadId != 0) {
                        timeout = timeout / 3;
                    } else if (retry > 0) {
                        timeout = timeout / 2;
                    } else if (PhoneCore.mainThreadId == Thread.currentThread().getId() && PhoneCore.mainThreadId != 0 ||
                            app.uiThreadId == Thread.currentThread().getId() && app.uiThreadId != 0) {
                        timeout = timeout / 2;
                    } else if (app.hasFallbackServers() && !app.isFallbackServer(reqServerAddr)) {
                        timeout = timeout / 2;
                    }
                }

                oop = 2801;

                // The TCP connection targets reqServerAddr:reqServerPort, through the proxy as
                // well.
                s.connect(new InetSocketAddress(reqServerAddr, reqServerPort), timeout);

                oop = 2802;

                // When the SNI host differs from the validation host, TLS is layered with the SNI
                // name. autoClose true makes closing the TLS socket also close the plain one.
                if (sniHost.length() > 0 && !sniHost.equalsIgnoreCase(theHost)) { // if diff

                    try {
                        sslSocket = (SSLSocket) socketFactory.createSocket(s, sniHost, thePort, true);
                    } catch (Throwable tsn) {
                        app.logThrowable(3, "tlssocketconnect A (" + PhoneCore.itos(oop) + ")", tsn);
                    }

                }

                oop = 2803;

                if (sslSocket == null) {
                    sslSocket = (SSLSocket) socketFactory.createSocket(s, theHost, thePort, true);
                }

            }

            oop = 2805;

            // From level 4, HTTPS host name checking is enabled by calling
            // SSLParameters.setEndpointIdentificationAlgorithm("HTTPS") and
            // SSLSocket.setSSLParameters through reflection. If any step fails, both sockets are
            // closed and false is returned, which connectLoop treats as final at this level.
            if (app.tlsVerifyLevel >= 4) {

                // domain validation, set through reflection

                try {

                    app.log(5, "EVENT, domain validation init");


                    oop = 3410;
                    Class clazz = Class.forName("javax.net.ssl.SSLParameters");

                    oop = 3411;
                    Object sslParam = clazz.newInstance();

                    oop = 3412;
                    Class[] cParams = {new String().getClass()};

                    oop = 3413;
                    Method m = clazz.getDeclaredMethod("setEndpointIdentificationAlgorithm", cParams);

                    oop = 3414;
                    Object[] oParams = {"HTTPS"};

                    oop = 3415;
                    m.invoke(sslParam, oParams);

                    // now set to ssl socket

                    oop = 3416;
                    Class clazz2 = Class.forName("javax.net.ssl.SSLSocket");

                    oop = 3417;
                    Class[] cParams2 = {clazz};

                    oop = 3418;
                    Method m2 = clazz2.getDeclaredMethod("setSSLParameters", cParams2);

                    oop = 3419;
                    Object[] oParams2 = {sslParam};

                    oop = 3420;
                    m2.invoke(sslSocket, oParams2);

                    oop = 3421;
                    app.log(5, "EVENT, domain validation successfully set");

                } catch (Throwable th) {
                    oop = 3427;
                    app.logThrowable(3, "tlssetdomainverify (" + PhoneCore.itos(oop) + ")", th);

                    oop = 3428;
                    try {
                        sslSocket.close();
                    } catch (Throwable tryc) {
                    }
                    try {
                        if (s != null) {
                            s.close();
                        }
                    } catch (Throwable tryc) {
                    }
                    return false;
                }

            }

            // finish setup

            try {

                oop = 51141;
                // Client mode, without requests for client authentication;
                // setEnableSessionCreation(true) permits a full handshake when no session can be
                // resumed.
                sslSocket.setUseClientMode(true);

                oop = 51142;
                sslSocket.setNeedClientAuth(false);

                oop = 51143;
                sslSocket.setWantClientAuth(false);


                oop = 51144;
                sslSocket.setEnableSessionCreation(true); // allow full handshake

                oop = 51145;

                if (transportMode() >= 5) {
                    if (!app.randomizeSocket || app.randomInt(0, 100) > 15) {
                        app.applySocketSettings(sslSocket, true); // reuse same settings as HTTP
                    }
                } else if (variant == 0) {
                    app.applySocketSettings(sslSocket, false);
                } else if (isHttpTransport()) {
                    app.applySocketSettings(sslSocket, true);
                }

                oop = 51148;

                if (app.tcpNoDelay != 0) {
                    oop = 51149;
                    sslSocket.setTcpNoDelay(true);
                }

                oop = 51150;
                // Reads block for at most 60000 ms; run counts the resulting timeouts.
                sslSocket.setSoTimeout(60000);


                oop = 51151;
                int tpd = 1; // for TLS
                if (isHttpTransport()) {
                    tpd = 3; // for HTTP
                }

                if (app.socketBufferSize(false, 1, tpd) > 0) {
                    sslSocket.setReceiveBufferSize(app.socketBufferSize(false, 1, tpd));
                    sslSocket.setSendBufferSize(app.socketBufferSize(true, 1, tpd));
                }

                oop = 51153;

            } catch (Throwable cto) {
                app.logThrowable(3, "tlssetparams (" + PhoneCore.itos(oop) + ")", cto);
            }

            oop = 51190;

            // The handshake starts now only when the socket is already connected. An unconnected
            // socket gets its handshake later, from connectLoop's getSession or from the first
            // read or write.
            if (sslSocket.isConnected()) {
                oop = 51191;
                sslSocket.startHandshake();
                oop = 51192;
            }

            oop = 12;

            sessionKey = app.getAddressKey(reqServerAddr, sessionKey);

            // true means a socket exists, not that it is connected; connectLoop checks
            // isConnected.
            return true;

        } catch (Throwable t) {
            app.logThrowable(3, "InitTLSSocket (" + PhoneCore.itos(oop) + ")", t);
            return false;
        }

    }



    /**
     * Effective transport number: transport itself when it is 2 or more, with 3 reported as 4; 2
     * for any variant other than 0; otherwise app.transportType, with 0 mapped to 4 and 1, 3 and
     * negatives mapped to 2. Transport -1, variant 0 and app.transportType 0 give 4, the websocket
     * mode. Callers treat 4 as websocket, 5 to 7 as HTTP-framed, 6 and 7 as using
     * app.httpProxyPort, and 7 as tunnelling through a CONNECT proxy.
     */
    int transportMode() {

        if (transport >= 2) {
            if (transport == 3) {
                return 4;
            }
            return transport;
        }

        if (variant != 0) {
            return 2;
        }

        switch (app.transportType) {
            case 0:
                return 4;
            case 1:
                return 2;
            case 2:
                return app.transportType;
            case 3:
                return 2;
            case 4:
                return app.transportType;
            default:
                if (app.transportType < 0) {
                    return 2;
                }
                return app.transportType;
        }
    }


    /**
     * HTTP framing applies to variant 1 and to modes 5 to 7; it selects the HTTP socket settings
     * and buffer sizes (tpd 3).
     */
    boolean isHttpTransport() {

        if (variant == 1) {
            return true;
        }

        if (transportMode() >= 5 && transportMode() < 8) {
            return true;
        }

        return false;
    }


    /**
     * 1 when a websocket exists and reports readiness above 0; -1 when one is needed (mode 4
     * without an object) or is not ready yet; 0 for non-websocket use. Callers take any nonzero
     * value to mean the websocket path.
     */
    public int websocketStatus() {

        if (webSocket == null) {
            if (transportMode() == 4) {
                return -1; // init is required...
            }
            return 0;
        } else if (webSocket.getReadiness() > 0) {
            return 1;
        } else {
            return -1;
        }

    }


    /**
     * The wrappers below call initAsWebsocket with a handshake wait for blocking calls;
     * connectWebsocket always runs threaded with origin 1.
     */
    public int connectWebsocket(String reqServerAddress) {
        return initAsWebsocket(true, reqServerAddress, "", 1, true);
    }


    public int connectWebsocketMode(boolean useThread, String reqServerAddress) {
        return initAsWebsocket(useThread, reqServerAddress, "", 1, true);
    }


    public int connectWebsocketSub(boolean useThread, String reqServerAddress, String willSubProto) {
        return initAsWebsocket(useThread, reqServerAddress, willSubProto, 1, true);
    }


    public int connectWebsocketPort(boolean useThread, String reqServerAddress, String willSubProto, int origin) {
        return initAsWebsocket(useThread, reqServerAddress, willSubProto, origin, true);
    }


    /**
     * Connects to a wss URL: resolves host and port, sets SNI, marks transport 4, and lets
     * connectLoop open TLS and send the handshake. Returns -1 on failure, 0 for an invalid host or
     * when the work went to the thread, and the local port otherwise. A blocking call with connect
     * true may then wait up to PhoneCore.websocketWaitMs for the handshake.
     */
    public int initAsWebsocket(boolean useThread, String reqServerAddress, String willSubProto, int origin, boolean connect) {

        try {
            if (reqServerAddress == null || reqServerAddress.length() < 1) {
                reqServerAddress = wssUrl;
                if (reqServerAddress == null || reqServerAddress.length() < 1) {
                    reqServerAddress = PhoneCore.defaultWssUrl;
                    if (reqServerAddress == null || reqServerAddress.length() < 1) {
                        return -1; // nothing to do here
                    }
                }

            }

            if (maxReconnects < 0) {
                if (useThread) {
                    maxReconnects = 1;
                } else {
                    maxReconnects = 0;
                }
            }

            // Enter state 1, so sends from now on are cached until the connection is up.
            setState(1, 2);

            this.wssUrl = reqServerAddress;

            if (willSubProto != null && willSubProto.length() > 0) {
                subprotocol = willSubProto;
            }

            if (app.debugLevel >= 3) {
                app.log(3, "EVENT,websocket wss connect to " + reqServerAddress);
            }

            String host = app.hostFromUrl(reqServerAddress);

            // A port in the URL host wins when it lies between 6 and 70000: "example.org:8443"
            // gives 8443, while "example.org:3" falls back to 443.
            int reqServerPort = 443;

            if (app.hasPort(host)) {
                reqServerPort = app.portOf(host, reqServerPort);
                if (reqServerPort < 6 || reqServerPort > 70000) {
                    reqServerPort = 443;
                }
                host = app.stripPort(host);
            }

            if (host.length() > 0) {
                if (app.isDomainName(host)) {
                    sniHost = host;
                }
            }

            // An invalid host returns 0, which initFromThread treats as fatal without counting it
            // as a connect failure.
            if (!PhoneCore.isValidHost(host)) {
                return 0; // invalid host - fatal
            }

            // transport 4 must be set before connectLoop runs, so that transportMode reports
            // websocket and connectLoop sends the handshake after TLS; a failure resets it.
            transport = 4;

            int sesul = connectLoop(useThread, host, reqServerPort, 0, origin);

            if (sesul < 0) {
                transport = -1;
                return sesul;
            }

            if (useThread) {
                return sesul; // continue in background
            } else if (state >= 1 && state < 4 && webSocket != null && webSocket.state < 3 && webSocket.state > 0) {

                // wait for the handshake to complete

                if (connect) {

                    if (PhoneCore.websocketWaitMs != 0) { // only if wait time has been set

                        // Poll every 60 ms, at most websocketWaitMs / 60 times (50 polls for
                        // 3000), until the websocket reaches state 2 or stops connecting. run does
                        // the reading meanwhile, so the state changes come from that thread.
                        long startTime2 = PhoneCore.now();

                        for (int il = 0; il < (PhoneCore.websocketWaitMs / 60); il++) {

                            if (stopRequested) {
                                break;
                            }

                            if (PhoneCore.now() - startTime2 >= PhoneCore.websocketWaitMs) {
                                break;
                            }

                            PhoneCore.pause(60);

                            if (state < 1 || state >= 4 || webSocket == null || (webSocket.state >= 2)) {
                                break;
                            }
                        }

                        // A websocket still in state 1 after the wait counts as success; only a
                        // closing, closed or missing one fails.
                        if (state >= 1 && state < 4 && webSocket != null && webSocket.state < 3 && webSocket.state > 0) {

                            if (app.debugLevel >= 3) {
                                if (webSocket.state == 2) {
                                    app.log(3, "EVENT,tls websocket fully connected " + webSocket.stateName(webSocket.state));
                                } else {
                                    app.log(3, "EVENT,(warn) tls websocket still connecting " + webSocket.stateName(webSocket.state));
                                }
                            }

                            return sesul;
                        } else {
                            if (app.debugLevel >= 3) {
                                if (webSocket != null) {
                                    app.log(3, "WARNING,tls websocket failed on connect " + stateName(state) + " " + webSocket.stateName(webSocket.state));
                                } else {
                                    app.log(3, "WARNING,tls websocket missing on connect " + stateName(state));
                                }
                            }

                            // Drop the websocket and let scheduleReconnect choose between retrying
                            // and terminating.
                            webSocket = null;
                            scheduleReconnect(22);

                            return -1;
                        }
                    } else {

                        return sesul; // use wait setting 0
                    }
                } else {
                    return sesul;
                }

            } else {

                // connectLoop returned, but the client state or the websocket is not in a usable
                // connecting state.
                if (app.debugLevel >= 3) {
                    if (webSocket != null) {
                        app.log(3, "WARNING,tls websocket failed at connect " + stateName(state) + " " + webSocket.stateName(webSocket.state));
                    } else {
                        app.log(3, "WARNING,tls websocket missing at connect " + stateName(state));
                    }
                }

                webSocket = null;

                scheduleReconnect(21);

                return -1;
            }

        } catch (Throwable t) {
            app.logThrowable(3, "InitAsWebsocket", t);
            webSocket = null;
            transport = -1;
            terminate();
            return -1;
        }

    }

    /**
     * Takes the address as SNI host when none is set and it is a domain name, then connects.
     */
    public int connectHost(boolean useThread, String reqServerAddress, int reqServerPort, int timeout) {

        // put SNI

        if (sniHost.length() < 1) {
            if (app.isDomainName(reqServerAddress)) {
                sniHost = reqServerAddress;
            }
        }

        return connectLoop(useThread, reqServerAddress, reqServerPort, timeout, 0);
    }


    /**
     * Like connectHost, but a non-empty sniHostName replaces the SNI host outright.
     */
    public int connectHostAlt(boolean useThread, String reqServerAddress, int reqServerPort, int timeout, String sniHostName) { // alternate SNI host

        if (sniHostName.length() > 0) {
            sniHost = sniHostName;

        } else if (sniHost.length() < 1) {
            if (app.isDomainName(reqServerAddress)) {
                sniHost = reqServerAddress;
            }
        }

        return connectLoop(useThread, reqServerAddress, reqServerPort, timeout, 0);
    }


    /**
     * Connects to a TLS server in up to 30 attempts. Threaded callers only store the target and
     * start the thread, getting 0 back. A blocking call resolves the target; each attempt then
     * picks a connect variant, connects, checks the session, tunnels through a CONNECT proxy in
     * mode 7, attaches to the owner and starts the read thread. Returns the local port on success
     * and -1 on failure, after which scheduleReconnect decides whether run tries again later.
     */
    public int connectLoop(boolean useThread, String reqServerAddress, int reqServerPort, int timeout, int origin) { // timeout is optional, set to 0 if not available

        int phase = 0;

        try {

            phase = 11001;

            if (maxReconnects < 0) {
                if (useThread) {
                    maxReconnects = 1;
                } else {
                    maxReconnects = 0;
                }
            }

            // Close any previous connection first, which reports state 4, then report connecting.
            destroy();
            phase = 11021;
            setState(1, 3);

            // Threaded: run calls connectHostAlt, which comes back here with useThread false on
            // the reading thread.
            if (useThread) {

                phase = 11003;

                // the thread will connect
                this.sendAddress = reqServerAddress;
                this.sendPort = reqServerPort;
                pendingFlag = subConnection;
                pendingTimeout = timeout;

                phase = 11004;

                startThread();

                return 0;
            }

            int SOtimeout = 100;

            // set directly to proxy server port if anything
            if (app.httpProxyPort > 0) {
                // HTTP modes 6 and 7 always talk to the proxy port.
                if (transportMode() == 6 || transportMode() == 7) {
                    reqServerPort = app.httpProxyPort;
                }
            }

            if (app.firstConnectTime == 0 && variant == 0) {
                app.firstConnectTime = PhoneCore.now();
            }

            // timeout is zeroed here, so the attempt loop runs i = 0, 2 and so on up to 58: 30
            // attempts, with retry going from 1 to 30.
            timeout = 0;

            if (reqServerAddress == null) {
                reqServerAddress = "";
            }

            if (sniHost.length() < 1) {
                if (app.isDomainName(reqServerAddress)) {
                    sniHost = reqServerAddress;
                }
            }

            if (reqServerAddress.length() > 1) {
                if (reqServerAddress.charAt(0) == '[') {
                    reqServerAddress = app.between(reqServerAddress, "[", "]");
                }
            }


            // Fill the target from the current server, then from the fallback, taking address and
            // port separately.
            if (reqServerPort < 1) {
                reqServerPort = serverPort;
            }

            if (reqServerAddress.length() < 1) {
                reqServerAddress = serverAddress;
            }


            if (reqServerPort < 1) {
                reqServerPort = fallbackPort;
            }

            if (reqServerAddress.length() < 1) {
                reqServerAddress = fallbackAddress;
            }

            String oldServer = reqServerAddress;

            // apply if set from forced DNS request...
            String mustIp = app.forcedIp(reqServerAddress, 8177);
            if (mustIp.length() > 0) {
                reqServerAddress = mustIp;
            }

            // choose best IP..

            if (!wroteData && initialized && variant == 0) {
                // On a reconnect that has exchanged no data yet, let app.bestIp suggest a better
                // address.
                oldServer = app.bestIp(reqServerAddress);
                if (oldServer.length() > 0) {
                    app.log(3, "EVENT,change connect ip from " + reqServerAddress + " to " + oldServer);
                    reqServerAddress = oldServer;
                }
            }

            serverAddress = reqServerAddress;
            serverPort = reqServerPort;

            if (fallbackPort < 9) {
                fallbackAddress = reqServerAddress;
                fallbackPort = reqServerPort;
            }

            retryCount = timeout;
            connectPort = 0;

            int retry = 0;

            sendXorKey = 0;
            recvXorKey = 0;
            firstSend = true;

            active = true;

            // Remember whether this connect is a reconnect, then clear the reason so run does not
            // reconnect again at once.
            if (reconnectReason > 0) {
                wasReconnecting = true;
            } else {
                wasReconnecting = false;
            }

            reconnectReason = 0;

            int oop = 101;

            String realServer = serverAddress;
            int realPort = serverPort;

            // Mode 7: the TCP target is the proxy, using the default proxy settings when none
            // matches, and falls back to the server when no proxy is known.
            if (transportMode() == 7) {

                oop = 102;

                realServer = app.getProxyAddress(app.defaultProxyAddress, serverAddress);
                realPort = app.getProxyPort(app.defaultProxyPort, serverAddress);

                if (realPort < 1 || realServer.length() < 1) {
                    realServer = serverAddress;
                    realPort = serverPort;
                }
            }

            oop = 103;

            int behaviour = 0; // which connect variant was used, for logging

            for (int i = timeout; i < timeout + 60; i += 2) {

                try {

                    oop = 104;

                    retry++;

                    if (stopRequested) {
                        break;
                    }

                    // choose best IP..
                    if (!wroteData && retry > 1 && retry % 2 == 0 && variant == 0) {
                        // Every even retry before any data has been exchanged, ask again for a
                        // better IP.
                        oldServer = app.bestIp(realServer);
                        if (oldServer.length() > 0) {
                            realServer = oldServer;
                        }
                    }

                    // Unless a version has already worked, flip between "TLSv1.2" and "TLS" on
                    // retries 3, 6, 9 and so on, within the same limits as initTlsSocket.
                    if (preferredTlsVersion.length() < 1) {
                        if (retry > 1 && retry % 3 == 0) {
                            if (app.tlsVerifyLevel < 3 || app.tlsVersionSetting.length() < 1) {
                                if (tlsVersion.equalsIgnoreCase("TLSv1.2")) {
                                    tlsVersion = "TLS";
                                } else {
                                    tlsVersion = "TLSv1.2";
                                }
                            }
                        }
                    }

                    // The third attempt through the proxy gives it up: the whole app switches to
                    // mode 6 and targets the server directly.
                    if (transportMode() == 7 && retry == 3) {
                        oop = 105;
                        app.log(3, "EVENT,tls proxy switch to direct tls");
                        app.transportType = 6;
                        transport = 6;

                        realServer = serverAddress;
                        realPort = serverPort;
                    }

                    oop = 106;

                    // Each attempt starts from closed streams and no socket.
                    closeStreams();

                    if (realPort < 7) {
                        if (app.debugLevel >= 5) {
                            app.log(5, "EVENT,auto set tls port to def");
                        }

                        if (transportMode() == 4) {
                            realPort = 443;
                        } else {
                            realPort = 5061;
                        }

                    }

                    if (app.debugLevel >= 5) {
                        app.log(3, "EVENT,tls connecting to " + app.formatAddress(realServer, realPort) + " " + sniHost + " from " + PhoneCore.itos(timeout) + " (retry: " + PhoneCore.itos(retry) + ", allowmultiple: " + PhoneCore.itos(app.allowMultiple) + ")");
                    }

                    oop = 107;
                    // choose proxy...
                    proxyMode = -1;

                    boolean init = false;

                    // Choosing how to connect: a pinned proxyType wins, and mode 7 connects
                    // directly on even retries. With no proxy configured and proxyFirst off, the
                    // order is: retries 1 and 3 direct, 2 and 4 connectWithRetry, 5 to 10 straight
                    // to the address, 11 and 12 connectWithRetry, 13 to 20 the address, and from
                    // 21 on direct for multiples of 5, connectWithRetry for other multiples of 3,
                    // and the address otherwise.
                    if (proxyType == PROXY_NONE) {
                        behaviour = 51;
                        init = connectProxyRetry(Proxy.NO_PROXY, retry);
                    } else if (proxyType == PROXY_SYSTEM) {
                        behaviour = 52;
                        init = connectWithRetry(retry);
                    } else if (proxyType == 2) {
                        behaviour = 53;
                        init = connectToRetry(realServer, realPort, retry);
                    } else if (transportMode() == 7 && retry % 2 == 0) {
                        behaviour = 1;
                        init = connectProxyRetry(Proxy.NO_PROXY, retry);
                        proxyMode = 0; // remember direct
                    } else if (timeout > 0) {

                        if (!app.proxyFirst && retry < 2) {
                            behaviour = 2;
                            init = connectProxyRetry(Proxy.NO_PROXY, retry);
                            proxyMode = 0; // remember direct
                        } else if (retry == 3) {
                            behaviour = 3;
                            init = connectProxyRetry(Proxy.NO_PROXY, retry);
                            proxyMode = 0; // remember direct
                        } else if (((retry >= 5 && retry <= 10) || retry >= 13)) {

                            if (retry > 13 && retry < 16) {
                                behaviour = 5;
                                init = connectToRetry(realServer, realPort, retry);
                                proxyMode = 2; // remember tcp simple
                            } else if (retry > 30 && retry % 7 == 0) {
                                behaviour = 27;
                                init = connectToRetry(realServer, realPort, retry);
                                proxyMode = 2; // remember tcp simple
                            } else if (retry > 20 && retry % 5 == 0) {
                                behaviour = 25;
                                init = connectProxyRetry(Proxy.NO_PROXY, retry);
                                proxyMode = 0; // remember direct
                            } else if (retry > 20 && retry % 4 == 0) {
                                behaviour = 26;
                                init = connectWithRetry(retry);
                                proxyMode = 1; // remember proxy
                            } else {
                                behaviour = 6;
                                init = connectWithRetry(retry);
                                proxyMode = 1; // remember proxy
                            }

                        } else {
                            behaviour = 4;
                            init = connectToRetry(realServer, realPort, retry);
                            proxyMode = 2; // remember tcp simple
                        }
                    } else if (!app.systemProxyEnabled && app.proxySetting.length() <= 0 && app.javaProxy == null) {

                        if (!app.proxyFirst && retry < 2) {
                            behaviour = 14;
                            init = connectProxyRetry(Proxy.NO_PROXY, retry);
                            proxyMode = 0; // remember direct
                        } else if (retry == 3) {
                            behaviour = 15;
                            init = connectProxyRetry(Proxy.NO_PROXY, retry);
                            proxyMode = 0; // remember direct
                        } else if (((retry >= 5 && retry <= 10) || retry >= 13)) {

                            if (retry > 14 && retry < 17) {
                                behaviour = 17;
                                init = connectToRetry(realServer, realPort, retry);
                                proxyMode = 2; // remember tcp simple
                            } else if (retry > 30 && retry % 7 == 0) {
                                behaviour = 41;
                                init = connectToRetry(realServer, realPort, retry);
                                proxyMode = 2; // remember tcp simple
                            } else if (retry > 20 && retry % 5 == 0) {
                                behaviour = 21;
                                init = connectProxyRetry(Proxy.NO_PROXY, retry);
                                proxyMode = 0; // remember direct
                            } else if (retry > 20 && retry % 3 == 0) {
                                behaviour = 20;
                                init = connectWithRetry(retry);
                                proxyMode = 1; // remember proxy
                            } else {
                                behaviour = 18;
                                init = connectToRetry(realServer, realPort, retry);
                                proxyMode = 2; // remember tcp simple
                            }

                        } else {
                            behaviour = 16;
                            init = connectWithRetry(retry);
                            proxyMode = 1; // remember proxy
                        }
                    } else if (retry < 2) {

                        // a proxy is configured

                        if (app.javaProxy != null) {
                            // A proxy is configured: retry 1 uses the explicit Java proxy when
                            // there is one, else the proxy-setting path through connectWithRetry.
                            behaviour = 7;
                            init = connectProxyRetry(app.javaProxy, retry);
                        } else if (app.proxySetting.length() > 0) {
                            behaviour = 8;
                            init = connectWithRetry(retry);
                            proxyMode = 1; // remember proxy
                        } else {
                            // No Java proxy and no proxy setting: nothing is attempted, sslSocket
                            // stays null and the attempt is skipped.
                            behaviour = 9;
                        }
                    } else if (retry == 3) {
                        behaviour = 10;
                        init = connectProxyRetry(Proxy.NO_PROXY, retry);
                        proxyMode = 0; // remember direct
                    } else if (((retry >= 5 && retry <= 10) || retry >= 13)) {

                        if (retry > 13 && retry < 16) {
                            behaviour = 12;
                            init = connectToRetry(realServer, realPort, retry);
                            proxyMode = 2; // remember tcp simple
                        } else if (retry > 25 && retry % 5 == 0) {
                            behaviour = 30;
                            init = connectToRetry(realServer, realPort, retry);
                            proxyMode = 2; // remember tcp simple
                        } else if (retry > 20 && retry % 5 == 0) {
                            behaviour = 23;
                            init = connectProxyRetry(Proxy.NO_PROXY, retry);
                            proxyMode = 0; // remember direct
                        } else if (retry > 20 && retry % 4 == 0) {
                            behaviour = 24;
                            init = connectWithRetry(retry);
                            proxyMode = 1; // remember proxy
                        } else {
                            behaviour = 13;
                            init = connectToRetry(realServer, realPort, retry);
                            proxyMode = 2; // remember tcp simple
                        }

                    } else {
                        behaviour = 11;
                        init = connectWithRetry(retry);
                        proxyMode = 1; // remember proxy
                    } // end proxy selection

                    oop = 108;

                    // A null socket means initTlsSocket failed before creating one; the loop just
                    // moves on to the next attempt.
                    if (sslSocket != null) {

                        // With domain validation required, a failed setup is final: the server is
                        // marked failed, the client terminates and -1 is returned.
                        if (!init && app.tlsVerifyLevel >= 4) {
                            app.log(1, "ERROR,tls failed to init with domain validation to " + app.formatAddress(realServer, realPort) + " (" + PhoneCore.itos(proxyType) + " " + PhoneCore.itos(behaviour) + ")");

                            localPort = -1;
                            if (!stopRequested && variant == 0) {
                                app.markServerFailed(realServer);
                            }
                            terminate();
                            return -1;
                        } else if (sslSocket.isConnected()) {

                            if (!init) {
                                app.log(4, "EVENT,tls socket connected with noinit to " + app.formatAddress(realServer, realPort) + " (" + PhoneCore.itos(proxyType) + ")");
                            }

                        } else {

                            // not connected, than we just try to connect ourself...

                            if (app.tlsVerifyLevel >= 4) {
                                app.log(1, "ERROR,tls failed to connect with domain validation to " + app.formatAddress(realServer, realPort) + " (" + PhoneCore.itos(proxyType) + " " + PhoneCore.itos(behaviour) + ")");

                                localPort = -1;
                                if (!stopRequested && variant == 0) {
                                    app.markServerFailed(realServer);
                                }
                                terminate();
                                return -1;
                            }

                            oop = 109;

                            // Connect the unconnected socket now, with the same timeout rules as
                            // initTlsSocket except the cut to a third.
                            int timeout2 = 9000;


                            if (app.connectTimeout >= 100) {
                                timeout2 = app.connectTimeout;
                            } else if (variant == 0) {
                                if (app.dnsState == 2) {
                                    timeout2 = 12000;
                                } else if (app.dnsState < 0) {
                                    timeout2 = 8000;
                                } else if (app.dnsState >= 0 && app.dnsState <= 2 && app.dnsState != 2) {
                                    timeout2 = 6000;
                                }

                                if (retry > 0) {
                                    timeout2 = timeout2 / 2;
                                } else if ((PhoneCore.mainThreadId == Thread.currentThread().getId() && PhoneCore.mainThreadId != 0 ||
                                        app.uiThreadId == Thread.currentThread().getId() && app.uiThreadId != 0)) {
                                    timeout2 = timeout2 / 2;
                                } else if (app.hasFallbackServers() && !app.isFallbackServer(realServer)) {
                                    timeout2 = timeout2 / 2;
                                }
                            }

                            app.log(4, "EVENT,tls socket connecting to " + app.formatAddress(realServer, realPort) + " " + PhoneCore.boolToString(init) + " " + PhoneCore.itos(timeout2) + "...");

                            // A failed connect normally throws and lands in the catch below with
                            // its back-off; a false isConnected afterwards just skips to the next
                            // attempt.
                            sslSocket.connect(new InetSocketAddress(realServer, realPort), timeout2);

                            oop = 110;

                            if (!sslSocket.isConnected()) {
                                app.log(5, "WARNING,tls failed to connect to " + app.formatAddress(realServer, realPort) + " (" + PhoneCore.itos(proxyType) + " " + PhoneCore.itos(behaviour) + ")");
                                if (variant == 0) {
                                    app.reportServerFailure();
                                }
                                continue;
                            }
                        }

                        oop = 104520;

                        app.log(4, "EVENT,tls socket connected to " + app.formatAddress(realServer, realPort) + " (proxy: " + PhoneCore.itos(behaviour) + " " + PhoneCore.itos(proxyType) + " " + PhoneCore.itos(proxyMode) + " " + PhoneCore.itos(transportMode()) + ")");

                        // Above level 1 the session is fetched, which completes the handshake if
                        // needed; at these levels an invalid session ends the connect for good.
                        if (app.tlsVerifyLevel > 1) {

                            oop = 104521;

                            SSLSession sslS = sslSocket.getSession();

                            oop = 104522;

                            if (!sslS.isValid()) {
                                if (app.tlsVerifyLevel < 2) {
                                    app.log(4, "WARNING,TLS session securing failed");
                                } else {
                                    app.log(2, "ERROR,TLS session securing failed");
                                    oop = 104523;
                                    localPort = -1;
                                    if (!stopRequested && variant == 0) {
                                        app.markServerFailed(realServer);
                                    }
                                    terminate();
                                    return -1;
                                }
                            } else {
                                app.log(4, "EVENT,tls session is secured");
                            }

                        }

                        oop = 111;

                        input = sslSocket.getInputStream();

                        oop = 1111;

                        output = sslSocket.getOutputStream();

                        oop = 112;

                        // Mode 7: throw away the TLS socket to the proxy, open the CONNECT tunnel
                        // on a plain socket, then run TLS inside it with serverAddress and
                        // serverPort as the TLS host. autoClose true makes closing sslSocket also
                        // close proxySocket.
                        if (transportMode() == 7) { // pre connect first

                            oop = 113;

                            closeStreams(); // CONNECT first, then TLS to the server inside the proxy's tunnel

                            if (!proxyConnect() || proxySocket == null) {
                                if (variant == 0) {
                                    app.markServerFailed(realServer);
                                }
                                continue; // retry fully...
                            }

                            sslSocket = (SSLSocket) socketFactory.createSocket(proxySocket, serverAddress, serverPort, true);
                            input = sslSocket.getInputStream();
                            output = sslSocket.getOutputStream();
                        }

                        // Success: record the local port, attach to the owner, cache the address
                        // key, remember the TLS version that worked, mark the client initialized
                        // and pin the connect variant.
                        if (input != null && output != null) {

                            oop = 114;

                            localPort = sslSocket.getLocalPort();

                            if (owner != null && variant == 0) {
                                owner.attachTransport(null, null, this, null);
                            }

                            // A reported port below 1 becomes 8888, so checks for a port above 0
                            // still pass.
                            if (localPort < 1) {
                                localPort = 8888;
                            }

                            sessionKey = app.getAddressKey(reqServerAddress, sessionKey);

                            sendXorKey = 0;
                            recvXorKey = 0;

                            // Persist the working version in the app setting "succtlsversion", so
                            // later connects start with it.
                            if (tlsVersion.length() > 0) {
                                preferredTlsVersion = tlsVersion;
                                app.successfulTlsVersion = preferredTlsVersion;
                                app.setSetting("succtlsversion", preferredTlsVersion);
                            }

                            firstSend = true;

                            initialized = true;
                            // Clear any pending switch request, so run does not reconnect straight
                            // away.
                            connectPort = 0;

                            oop = 11435;

                            if (app.debugLevel >= 5) {
                                app.log(5, "EVENT,tls connected and initialized ok");
                            }

                            if (proxyMode >= 0) {
                                proxyType = proxyMode; // set working type
                            }

                            oop = 11436;

                            // Starts the reading thread, or does nothing when this code is already
                            // running on it.
                            startThread();
                            oop = 12001;

                            // Websocket: stay in state 2 until run sees the handshake reply. The
                            // request goes out through sendBuffer, which in state 2 writes only
                            // data beginning with "GET " and caches everything else until state 3.
                            if (transport == 4) {

                                oop = 12002;

                                setState(2, 4);

                                webSocket = new WebSocketConnection(app);
                                if (variant == 1) { // increase buffer max
                                    webSocket.maxBufferSize = 64000;
                                }
                                webSocket.startClient();
                                if (subprotocol.length() > 0) {
                                    webSocket.setExtraHeaders(subprotocol);
                                }

                                oop = 12003;

                                String signaling = "";
                                // The main connection asks for the "sip" signalling name in the
                                // handshake; other variants pass none.
                                if (variant == 0) {
                                    signaling = "sip";
                                }

                                // send the websocket handshake request
                                if (!sendString(realServer, realPort, webSocket.buildHandshakeRequest(wssUrl, signaling), null, false) || webSocket.state >= 3) {
                                    // The handshake send failed or the websocket is already
                                    // closing: the server is marked failed and a reconnect is
                                    // scheduled.
                                    webSocket = null;
                                    if (!stopRequested && variant == 0) {
                                        app.markServerFailed(realServer);
                                    }
                                    transport = -1;
                                    scheduleReconnect((12));
                                    return -1;
                                }

                            } else {

                                // Plain TLS is ready at once; state 3 flushes the cache.
                                setState(3, 15);
                            }

                            oop = 12004;

                            anyConnected = true;

                            oop = 115;

                            return localPort;
                        } else {
                            if (variant == 0) {
                                app.markServerFailed(realServer);
                            }
                        }
                    }

                } catch (Throwable t) {
                    app.logThrowable(3, "tls init (proxy: " + PhoneCore.itos(behaviour) + " " + PhoneCore.itos(proxyType) + " " + PhoneCore.itos(proxyMode) + " " + PhoneCore.itos(transportMode()) + " oop: " + PhoneCore.itos(oop) + " rtry: " + PhoneCore.itos(retry) + ")", t);

                    // Any exception ends this attempt. The server is marked failed, a failure is
                    // reported on retry 1 and every fifth retry, and the back-off grows: 12000 ms
                    // above retry 30, retry × 100 ms from 16 to 30 (2000 ms at retry 20), a 1 ns
                    // pause from 8 to 15, and none before.
                    if (variant == 0) {
                        app.markServerFailed(realServer);
                    }

                    try {

                        oop = 116;

                        if (stopRequested) {
                            break;
                        }
                        if (retry < 2 || retry % 5 == 0) {
                            if (variant == 0) {
                                app.reportServerFailure();
                            }
                        }
                        if (retry > 30) {
                            sleepMs(12000);
                        } else if (retry > 15) {
                            sleepMs(retry * 100);
                        } else if (retry > 7) {
                            sleep(0, 1);
                        }
                    } catch (Throwable t4) {
                        app.logThrowable(3, "tls init sleep (" + PhoneCore.itos(oop) + ")", t4);
                    }

                }
            } //end for loop

            // All attempts failed or a stop was requested; only a real failure is logged and marks
            // the server.
            if (!stopRequested) {
                if (variant == 0) {
                    app.markServerFailed(realServer);
                }
                app.log(1, "ERROR,TLS cannot connect to " + app.formatAddress(reqServerAddress, reqServerPort));
                app.log(5, "ERROR,TLS cannot connect to " + app.formatAddress(reqServerAddress, reqServerPort) + " from " + PhoneCore.itos(timeout));

            }

            connectPort = 0;

            // scheduleReconnect lets run try again later when threaded, and terminates otherwise.
            scheduleReconnect((14));

            return -1;

        } catch (Throwable t5) {

            if (app != null) {
                app.logError(3, "tls init ext " + PhoneCore.boolToString(useThread) + " " + reqServerAddress + " " + PhoneCore.itos(reqServerPort) + " " + PhoneCore.itos(timeout) + " " + PhoneCore.itos(origin), t5);
            }
        }

        return -1;

    }


    /**
     * Encodes text and sends it: flag true uses PhoneCore.stringToBytes, false uses
     * PhoneCore.encodeString. In modes 5 and up, the main connection first wraps the bytes in a
     * SockData frame addressed to remoteAddr. A failed send on the main connection moves
     * connectionStatus from 1 to 2 at once.
     */
    public boolean sendString(String remoteAddr, int remotePort, String text, Endpoint endpart, boolean flag) { // send string over the tls connection

        try {

            if (app.httpProxyPort > 0) {
                if (transportMode() == 6 || transportMode() == 7) {
                    remotePort = app.httpProxyPort;
                }
            }

            byte[] binText = null;

            if (flag) {
                binText = PhoneCore.stringToBytes(text);
            } else {
                binText = PhoneCore.encodeString(text);
            }

            int length = binText.length;
            if (transportMode() >= 5 && variant == 0) { // a tunnel packet in its frame
                SockData block = new SockData(app, remoteAddr, remotePort, binText, length, "", endpart, false, true, transportMode(), localPort, null, null, this, null, null);
                binText = block.buffer;
                length = block.length;
            }
            boolean ret = sendBuffer(remoteAddr, remotePort, binText, length, endpart, flag);

            if (!ret && app.debugLevel > 4) {
                app.log(5, "WARNING,tls send failed");
            }

            // Success sets receivedData, which run uses for its network state.
            if (ret) {
                receivedData = true;
            } else {
                if (app.connectionStatus == 1 && variant == 0) {
                    app.connectionStatus = 2; // set down fast
                }
            }

            return ret;
        } catch (Throwable t2) {
            if (app.connectionStatus == 1 && variant == 0) {
                app.connectionStatus = 2; // set down fast
            }
            app.logError(3, "tls send string", t2);
            return false;
        }

    }


    /**
     * Always tracks the latest endpoint. The media endpoint changes only when it is unset or when
     * the new endpoint's state is 7 to 14, so endpoints in other states cannot take over tunnelled
     * media.
     */
    void setLastEndpoint(Endpoint endpart) {

        if (endpart == null) {
            return;
        }

        if (lastEndpoint != endpart) {
            lastEndpoint = endpart;
        }

        if (lastRtpEndpoint == null ||
                (lastRtpEndpoint != endpart &&
                        endpart.state >= 7 &&
                        endpart.state < 15)) {
            lastRtpEndpoint = endpart;
        }
    }


    /**
     * Queues a connect-and-send for the thread: state 1, the target, the SNI path and a copy of
     * the data with 256 spare bytes are stored, then run's initFromThread connects and sends.
     * Returns true once the thread start was attempted, not once the data was sent.
     */
    public boolean startAndSend(String useServerAddress, int reqServerPort, byte[] sendBinText, int length, Endpoint endpart, boolean flag, int timeout, String malPath) { // connect and send from the connection thread

        try {
            setState(1, 5);

            if (useServerAddress != null) {
                if (useServerAddress.length() > 1) {
                    if (useServerAddress.charAt(0) == '[') {
                        useServerAddress = app.between(useServerAddress, "[", "]");
                    }
                }
            }

            this.sendAddress = useServerAddress;
            this.sendPort = reqServerPort;
            this.sendPath = malPath;

            if (length > 0) {
                pendingData = new byte[length + 256];
                System.arraycopy(sendBinText, 0, pendingData, 0, length);
                pendingLength = length;
            }

            pendingEndpoint = endpart;
            pendingFlag = flag;
            pendingTimeout = timeout;

            startThread();
            return true;
        } catch (Throwable t) {
            app.logError(2, "tls InitStartAndSend", t);
        }
        return false;
    }


    /**
     * Performs the first connect from run: the websocket path when one is needed, else
     * connectHostAlt with sendPath as SNI host, then sends pendingData if there is any.
     * app.connectFailScore rises by 1 for each failed connect (but not for the fatal 0) and for
     * each failed send, falls by 1 when there is nothing to send and by 3 after a successful send.
     * Returns false on failure and leaves the reconnect to run.
     */
    private boolean initFromThread() {

        try {

            if (stopRequested) {
                return false;
            }

            if (app.debugLevel > 5) {
                app.log(5, "EVENT, tls init from thread");
            }


            // Nothing to connect to unless startAndSend or a threaded connectLoop stored a target.
            if (sendPort > 0 || sendAddress.length() > 0) {

                int momRetry = 0;

                if (websocketStatus() != 0) {
                    momRetry = initAsWebsocket(false, "", "", 1, false);
                } else {
                    momRetry = connectHostAlt(false, sendAddress, sendPort, pendingTimeout, sendPath);
                }

                if (momRetry <= 0) {

                    if (momRetry == 0) { // 0 means fatal error
                    } else {
                        // on every error increase by 1
                        app.connectFailScore++;
                    }

                    return false;
                }

                if (stopRequested) {
                    return false;
                }

                if (pendingLength < 1) {
                    app.connectFailScore--;
                    return true;
                }

                if (!sendBuffer(sendAddress, sendPort, pendingData, pendingLength, pendingEndpoint, pendingFlag)) {
                    app.connectFailScore++;
                    return false;
                }

                app.connectFailScore -= 3; // speedup on every good connect

            } else {
                return false;
            }

            return true;

        } catch (Throwable t2) {
            app.logError(2, "tls CheckThreadedInit", t2);
        }
        return false;

    }


    /**
     * True only with a socket, both streams, no stop request, and a socket that is connected and
     * not closed.
     */
    boolean isSocketOpen() {
        if (sslSocket == null || input == null || output == null || stopRequested) {
            return false;
        }
        if (!sslSocket.isConnected() || sslSocket.isClosed()) {
            return false;
        }
        return true;
    }


    /**
     * A direct write is possible: local port, initialized, state 3, open socket, and no websocket
     * that is closing.
     */
    public boolean canSend() { // able to send immediate

        if (localPort > 0 && initialized && state == 3 && isSocketOpen()) {

            if (webSocket != null && webSocket.state >= 3) {
                return false;
            }

            return true;

        } else {
            return false;
        }
    }

    /**
     * Also true while a fresh connect (state 1 or 2, under 12000 ms old) can still buffer the
     * data.
     */
    public boolean canSendNow() { // able to send cached / direct

        if (active && !stopRequested && state >= 1 && state < 4) {

            if (webSocket != null && webSocket.state >= 3) {
                return false;
            }

            if (state == 1 || state == 2) { // still connecting

                if (PhoneCore.now() - stateChangeTime > 12000) {
                    return false;
                }
            }

            if (canSend()) {
                return true;
            }

            return canBuffer();
        }

        return false;
    }


    /**
     * Caching is refused while stopping or closing, during a flush (cacheCapacity -1), when
     * app.sendCacheMax is 0, or when the cache has held data for over 4000 ms, which also drops
     * it.
     */
    boolean canBuffer() {

        if (stopRequested || app.isClosing || cacheCapacity == -1) {
            return false;
        }

        if (app.sendCacheMax == 0) {
            return false;
        }

        if (cacheStartTime != 0 && cacheLength > 0 && PhoneCore.now() - cacheStartTime > 4000) {
            clearCache(15);
            return false;
        }

        return true;
    }


    /**
     * Appends data to the send cache and returns false, often clearing the cache, when it cannot.
     * A sendCacheMax below 2 defaults to 320000. Growth starts with bufferSize (16000) or the data
     * size if larger, then triples up to sendCacheMax: 16000, 48000, 144000, 320000, after which
     * further overflow drops the cache.
     */
    synchronized boolean cacheSend(byte[] buffer, int length, boolean flag) { // cache data if needed

        if (!canBuffer()) {
            return false;
        }

        if (length < 1 || buffer == null) {
            return false;
        }

        if (app.sendCacheMax < 2) {
            app.sendCacheMax = 320000;
        }


        if (length >= app.sendCacheMax) {
            clearCache(2);
            return false;
        }

        // Data with a different flag from what is cached clears the whole cache, so one flush
        // sends a single kind.
        if (((flag && cacheDirection == 0)) || ((!flag && cacheDirection == 1))) {
            clearCache(18);
            return false;
        }

        if (flag) {
            cacheDirection = 1;
        } else {
            cacheDirection = 0;
        }

        if (cache == null || cacheCapacity < 0) {

            int size = bufferSize;

            if (size < length) {
                size = length;
            }

            cache = new byte[size];
            cacheCapacity = size;
            cacheLength = 0;
            cacheStartTime = PhoneCore.now();
        } else {

            if (PhoneCore.now() - cacheStartTime > 4000) {
                clearCache(3);
                return false;
            }

            if (cacheLength + length >= cacheCapacity) {

                int sz3 = cacheCapacity * 3;

                if (sz3 > app.sendCacheMax) {
                    sz3 = app.sendCacheMax;
                }

                if (cacheLength + length >= sz3) {
                    clearCache(4);
                    return false;
                }

                byte[] tmpH = new byte[cacheLength];

                System.arraycopy(cache, 0, tmpH, 0, cacheLength);

                cache = new byte[sz3];
                cacheCapacity = sz3;

                System.arraycopy(tmpH, 0, cache, 0, cacheLength);

            }
        }

        System.arraycopy(buffer, 0, cache, cacheLength, length);
        cacheLength += length;

        if (app.debugLevel >= 5) {
            app.log(5, "EVENT,tls sendcache cache " + PhoneCore.intToString(length) + " " + PhoneCore.intToString(cacheLength));
        }

        return true;
    }


    /**
     * Drops cached bytes and resets capacity and direction; src only appears in the log.
     */
    synchronized void clearCache(int src) { // clear without sending cached stuff

        if (cacheLength > 0) {
            if (app.debugLevel >= 5) {
                app.log(5, "EVENT,tls sendcache clear " + PhoneCore.intToString(src) + " " + PhoneCore.intToString(cacheLength) + " " + PhoneCore.intToString(cacheCapacity));
            }
        }


        cacheLength = 0;
        cacheCapacity = 0;
        cache = null;
        cacheDirection = -1;
    }


    /**
     * Called from setState(3): sends the cache in one sendBuffer call with the cached flag, unless
     * it is over 4500 ms old. cacheCapacity -1 keeps canBuffer false during that call, so the data
     * cannot be cached again.
     */
    synchronized void flushCache() { // send stuff which is cached

        if (cacheLength > 0 && cache != null) {

            if (PhoneCore.now() - cacheStartTime > 4500) {
                clearCache(14);
                return;
            }

            if (app.debugLevel >= 5) {
                app.log(5, "EVENT,tls sendcache send " + PhoneCore.intToString(cacheLength) + " " + PhoneCore.intToString(cacheCapacity));
            }

            cacheCapacity = -1;
            sendBuffer("", 0, cache, cacheLength, null, (cacheDirection > 0));
            clearCache(16);

        }
    }


    /**
     * Sends to the current server with flag false, after encoding with PhoneCore.encodeString.
     */
    public boolean sendText(String text) {

        byte[] tmpb = PhoneCore.encodeString(text);
        return sendBuffer("", 0, tmpb, tmpb.length, null, false);
    }

    public boolean sendBytes(byte[] data, int length) {

        return sendBuffer("", 0, data, length, null, false);
    }


    /**
     * Central send path. Rejects bad lengths, drops everything when app.blockNetwork is 2 or more,
     * caches while connecting, asks run to connect when not connected or when another destination
     * is wanted, masks bytes in modes 6 and 7, and writes either a websocket frame or the raw
     * bytes. Returns true when the data was written or cached; on an exception it sets
     * reconnectReason 5 and points run back at the current server.
     */
    public boolean sendBuffer(String alternateRemoteAddr, int alternatePort, byte[] binData, int length, Endpoint endpart, boolean flag) { // send data, caches it while not connected

        int phase = 0;

        try {

            phase = 1;

            if (app.httpProxyPort > 0) {
                // set directly to proxy server port if anything
                if (transportMode() == 6 || transportMode() == 7) {
                    alternatePort = app.httpProxyPort;
                }
            }

            // Each chunk must fit in bufferSize (16000 bytes); an oversized one also drops the
            // cache.
            if (length < 1 || length > bufferSize || binData == null) {
                app.log(3, "WARNING,invalid tls packet on send " + PhoneCore.intToString(length));
                if (length > bufferSize) {
                    clearCache(5);
                }
                return false;
            }

            if (app.blockNetwork >= 2) { // drop all packets
                if (app.debugLevel >= 5) {
                    app.log(5, "EVENT,dropp outgoing packet because blocknetwork");
                }

                clearCache(6);

                return true; // faking ok to not re-use cache
            }

            // State 1 caches everything. State 2, where the websocket handshake is pending, caches
            // everything except data of at least 10 bytes that starts with "GET ".
            if (state == 1 || (state == 2 && (length < 10 ||
                    binData[0] != 'G' ||
                    binData[1] != 'E' ||
                    binData[2] != 'T' ||
                    binData[3] != ' '))) {

                // just put into cache until fully connected

                if (app.logLevel >= 5) {
                    app.log(5, "EVENT,(warn) ignore send before full connected " + PhoneCore.intToString(length));
                }

                return cacheSend(binData, length, flag);
            }

            if (alternateRemoteAddr == null) {
                alternateRemoteAddr = "";
            }

            if (alternateRemoteAddr.length() > 1) {
                if (alternateRemoteAddr.charAt(0) == '[') {
                    alternateRemoteAddr = app.between(alternateRemoteAddr, "[", "]");
                }
            }

            // Not connected: cache the data and point run at the requested destination, turning a
            // port below 7 into 443 or 5061 when flag is false. Without an address and port
            // nothing is cached and false is returned.
            if (localPort < 1 || !initialized || sslSocket == null) {

                phase = 2888;

                if (app.isClosing) {
                    clearCache(7);
                    return false;
                }

                if (lastWarnTime == 0 || PhoneCore.now() - lastWarnTime > 5000) {
                    lastWarnTime = PhoneCore.now();
                    app.log(3, "WARNING,tls need first connect from " + app.formatAddress(serverAddress, serverPort) + " to " + app.formatAddress(alternateRemoteAddr, alternatePort) + " because " + PhoneCore.intToString(localPort) + " " + PhoneCore.boolText(initialized));
                }

                if (alternatePort < 7 && !flag) {

                    if (transportMode() == 4) {
                        alternatePort = 443;
                    } else {
                        alternatePort = 5061;
                    }
                }

                boolean retCache = false;

                if (alternatePort > 0 && alternateRemoteAddr != null && alternateRemoteAddr.length() > 0) {
                    retCache = cacheSend(binData, length, flag);
                    connectAddress = alternateRemoteAddr;
                    connectPort = alternatePort;
                }

                pendingPort = localPort;

                if (!retCache) {
                    clearCache(8);
                }

                return retCache;

            }

            if (alternatePort > 0 && alternateRemoteAddr != null && alternateRemoteAddr.length() > 0) {

                // A destination other than the current server: reconnect there through run, but
                // not after 5 logged switches, not with a fixed server, not in mode 7, not on a
                // websocket, and not in mode 5 for same-address data with flag false. extraRetries
                // rises only when the warning is logged, at most once per 5000 ms.
                if (extraRetries < 5 && !app.fixedServer && (alternatePort != serverPort || !alternateRemoteAddr.equals(serverAddress))
                        && (transportMode() != 5 || flag || !alternateRemoteAddr.equals(serverAddress))
                        && transportMode() != 7 && websocketStatus() == 0) {

                    // another destination requested, reconnect from the thread

                    phase = 2;

                    if (app.isClosing) {
                        clearCache(17);
                        return false;
                    }

                    if (lastWarnTime == 0 || PhoneCore.now() - lastWarnTime > 5000) {
                        extraRetries++;
                        lastWarnTime = PhoneCore.now();
                        app.log(3, "WARNING,tls need to connect from " + app.formatAddress(serverAddress, serverPort) + " to " + app.formatAddress(alternateRemoteAddr, alternatePort) + "(old addr: " + alternateRemoteAddr + ", old port: " + PhoneCore.itos(alternatePort));
                    }

                    boolean retCache = cacheSend(binData, length, flag);
                    connectAddress = alternateRemoteAddr;
                    connectPort = alternatePort;

                    pendingPort = localPort;

                    if (!retCache) {
                        clearCache(9);
                    }

                    return retCache;
                }

                if (app.debugLevel >= 10 && transportMode() != 5 && transportMode() != 7 && websocketStatus() == 0 && !flag && (alternatePort != serverPort || !alternateRemoteAddr.equals(serverAddress))) {
                    app.log(10, "EVENT,(warn) tls should connect from " + app.formatAddress(serverAddress, serverPort) + " to " + app.formatAddress(alternateRemoteAddr, alternatePort) + " old addr: " + alternateRemoteAddr + ", old port: " + PhoneCore.itos(alternatePort) + " " + PhoneCore.itos(extraRetries) + " " + PhoneCore.boolToString(app.fixedServer));
                }
            }

            phase = 3;

            setLastEndpoint(endpart);

            // Modes 6 and 7 with tunnelEncryption: the first send writes the app.encodeFirstPacket
            // preamble, then every payload byte is XORed with sendXorKey in place, which changes
            // the caller's array.
            if ((transportMode() == 6 || transportMode() == 7) && PhoneCore.tunnelEncryption >= 1) {

                // do encrypt

                if (sendXorKey < 1) {
                    sendXorKey = app.xorKey;
                    app.log(5, "EVENT,sendk0 " + PhoneCore.itos(sendXorKey));
                }

                if (firstSend) {

                    firstSend = false;

                    // send the first packet

                    byte[] tbd = new byte[1024];

                    int rett = app.encodeFirstPacket(tbd, app.xorKey, false, false, true);

                    app.log(5, "EVENT,tls send first packet " + PhoneCore.itos(rett));

                    output.write(tbd, 0, rett);
                    wroteData = true;
                    output.flush();

                    lastWriteTime = PhoneCore.now();
                    if (!app.isExcludedAddress(alternateRemoteAddr) && variant == 0) {
                        app.lastSendTime = PhoneCore.now();
                    }

                    PhoneCore.pause(0);
                    PhoneCore.pause(1);
                }

                for (int i = 0; i < length; i++) {
                    binData[i] = (byte) (Byte.valueOf(binData[i]) ^ sendXorKey); // do xor to make harder to detect
                }

            }


            // Websocket: copy the payload into the reused pendingBuffer, grown to length + 256
            // when too small, let encodeFrame build the frame and write the length it returns. A
            // result of 0 or less drops the cache and fails.
            if (webSocket != null) {

                phase = 9;

                if (app.logLevel >= 11) {
                    app.log(11, "EVENT, tls send on websocket a " + PhoneCore.itos(length));
                }

                if (webSocket.pendingBuffer == null || webSocket.pendingBuffer.length < length + 256) {
                    webSocket.pendingBuffer = new byte[length + 256];
                }

                phase = 10;
                System.arraycopy(binData, 0, webSocket.pendingBuffer, 0, length);

                phase = 11;

                int ret = webSocket.encodeFrame(webSocket.pendingBuffer, length, 0);

                phase = 12;

                if (ret > 0) {
                    phase = 13;
                    if (app.logLevel >= 11) {
                        app.log(11, "EVENT, tls send on websocket b " + PhoneCore.itos(length) + " " + PhoneCore.itos(ret));
                    }

                    phase = 208;

                    output.write(webSocket.pendingBuffer, 0, ret);

                    return true;

                } else {
                    if (app.logLevel >= 5) {
                        app.log(5, "WARNING, (websocket) tls sent size ret " + PhoneCore.itos(ret));
                    }
                }

                clearCache(11);
                return false;
            }

            phase = 14;

            output.write(binData, 0, length);

            phase = 15;

            wroteData = true;

            if (sessionKey == 0) {
                sessionKey = app.getAddressKey(alternateRemoteAddr, sessionKey);
            }

            lastWriteTime = PhoneCore.now();
            if (!app.isExcludedAddress(alternateRemoteAddr) && variant == 0) {
                app.lastSendTime = PhoneCore.now();
            }

            if (app.debugLevel > 7) {
                app.log(8, "EVENT,tls write " + PhoneCore.itos(length));
            }

            return true;

        } catch (Throwable t) {

            app.logError(2, "tls send buff (" + PhoneCore.itos(length) + ") to " + app.formatAddress(alternateRemoteAddr, alternatePort) + "  " + PhoneCore.itos(phase), t);
            // A write failure asks run to reconnect with reason 5 and drops the cached data.
            reconnectReason = 5;

            clearCache(12);

            // For the main connection: record the error time, mark the server failed if nothing
            // was ever exchanged, and classify the message. Network unreachable sets
            // noNetworkState to 1; operation not permitted with sdkVersion 26 or later sets
            // networkNotPermitted, unless app.networkType() is 2 or the app is restricted.
            if (variant == 0) {

                app.lastErrorTime = PhoneCore.now();

                if (!wroteData && alternateRemoteAddr.equalsIgnoreCase(serverAddress)) {
                    app.markServerFailed(serverAddress);
                }

                if (app.connectionStatus == 1) {
                    app.connectionStatus = 2; // set down fast
                }

                String msg = "";
                if (t != null && t.getMessage() != null) {
                    msg = t.getMessage();
                }

                if (msg.contains("etwork is unreachable") ||
                        msg.contains("ENETUNREACH")) {

                    if (app.noNetworkState < 1) {
                        app.noNetworkState = 1;
                    }

                } else if (!PhoneCore.networkNotPermitted && PhoneCore.sdkVersion >= 26 &&
                        (msg.contains("peration not permitte") || msg.contains("EPERM"))) {

                    if (app.networkType() != 2 && !app.isRestricted()) {
                        PhoneCore.networkNotPermitted = true;
                    }
                }


            }

            try {
                if (!app.isClosing) {
                    app.log(4, "WARNING, tls need reconnect because cannot send");

                    if (variant == 0) {
                        app.reportServerFailure();
                    }

                    // the thread will reconnect
                    connectAddress = serverAddress;
                    connectPort = serverPort;
                    pendingPort = app.defaultLocalPort;
                }
            } catch (Throwable t2) {
                app.logError(2, "tls reconnect", t2);
            }

            return false;
        }

    }



    void startThread() { // start asynchronous mode

        if (threadStarted || isAlive()) { // a reconnect from the running thread keeps it
            threadStarted = true;
            return;
        }

        try {

            threadStarted = true; // first set to true, to make sure it will really start

            if (app.logLevel >= 4) {
                app.log(4, "EVENT, tls start");
            }

            start(); // start thread

        } catch (Throwable t) {
            app.logThrowable(3, "tls Start", t);
        }

    }


    /**
     * Sleeps in 16 ms slices so that a stop request ends the wait early, returning false then or
     * on interruption; below 32 ms a single plain sleep is used. The loop runs at most sleepTime /
     * 16 slices, so sleepMs(100) makes up to 6 slices, about 96 ms.
     */
    boolean sleepMs(int sleepTime) {


        try {

            if (stopRequested) {
                return false;
            }


            long startTime = PhoneCore.now();

            if (sleepTime < 32) {
                sleep(sleepTime);
                return true;
            }

            for (int ie = 0; ie < (sleepTime / 16); ie++) {
                sleep(16);

                if (stopRequested) {
                    return false;
                }

                if (PhoneCore.now() - startTime >= sleepTime) {
                    return true;
                }
            }

            return true;

        } catch (Throwable vv) {
            return false;
        }
    }


    /**
     * Read loop of the connection thread. After the first connect through initFromThread it reads
     * until stopped, reconnecting whenever initialized is false, reconnectReason is positive,
     * another destination is requested or the socket is gone. Data passes through websocket
     * decoding when that is active, then dispatchData. Errors only set reconnectReason, so the
     * next pass reconnects; on exit the client is terminated.
     */
    @Override
    public void run() { // main read loop

        try {
            if (stopRequested) { // we exited early
                return;
            }

            threadStarted = true;

            if (variant == 1) {
                app.registerThread("TTLS_AI");
            } else {
                app.registerThread("TTLS");
            }

            // Receive buffer of bufferSize + 350 bytes; a variant 1 websocket may swap it for a
            // larger one.
            byte[] rcvBuff = new byte[bufferSize + 350];

            int netState = 0;

            // The network counts as down until a connection is up.
            app.setNetworkDown("tcp333");

            // The result is not needed: a failed first connect leaves initialized false, which the
            // loop treats as a reason to reconnect.
            if (!initFromThread()) {
            }

            while (!stopRequested) { // read loop

                try {

                    // State 1 with no reconnect reason means a connect is in progress elsewhere;
                    // just poll every 40 ms.
                    if (state == 1 && reconnectReason <= 0) {

                        sleepMs(40);

                        continue;
                    }


                    // reconnect if needed

                    if (!initialized || reconnectReason > 0 || (connectPort > 0 && (connectPort != serverPort || !connectAddress.equals(serverAddress))) || !isSocketOpen()) {

                        // notOkMsg only explains the reconnect in the log; the missing-socket case
                        // is the only one that also records a reason (6).
                        String notOkMsg = "";

                        if (!initialized) {
                            notOkMsg = "not initialized";
                        } else if (reconnectReason > 0) {
                            notOkMsg = "reconnect required " + PhoneCore.intToString(reconnectReason);
                        } else if (connectPort > 0 && (connectPort != serverPort || !connectAddress.equals(serverAddress))) {
                            notOkMsg = "reconnect requested";
                        } else if (!isSocketOpen()) {
                            notOkMsg = "no socket";
                            reconnectReason = 6;
                        } else {
                            notOkMsg = "unknown reason";
                        }

                        app.log(4, "WARNING, tls need (re)reconnect to " + app.formatAddress(connectAddress, connectPort) + " from " + app.formatAddress(serverAddress, serverPort) + " (" + PhoneCore.itos(attempts) + ") because " + notOkMsg);

                        // The app may request a fresh back-off count for the main connection.
                        if (app.resetAttempts && variant == 0) {
                            app.resetAttempts = false;
                            attempts = 0;
                        }

                        // Back-off grows by 100 ms per attempt from the second one on, capped at
                        // 5000 ms (attempts 50); the third attempt, for example, waits 300 ms.
                        attempts++;
                        if (attempts > 1) {
                            if (attempts > 50) {
                                attempts = 50;
                            }

                            sleepMs(attempts * 100);
                        }

                        if (stopRequested || app.isClosing) {
                            break;
                        }

                        int sesul = 0;
                        // Reconnect on the websocket path or to the requested destination; an
                        // empty connectAddress or port 0 makes connectLoop fall back to the
                        // current server.
                        if (websocketStatus() != 0) {
                            sesul = initAsWebsocket(false, "", "", 10, false);
                        } else {
                            sesul = connectLoop(false, connectAddress, connectPort, retryCount, 10);
                        }

                        if (sesul < 1) {
                            sleepMs(100);
                        }

                        continue;
                    }

                    // Network state reporting: 1 (active) when the app sees an active network; 3
                    // (idle) for a fixed-server HTTP transport that has received data and is an
                    // idle candidate; 2 (down) when the network turns inactive after data was
                    // received.
                    if (netState != 1 && app.isNetworkActive()) {
                        netState = 1;
                        app.setNetworkActive("tcp1");
                        receivedData = false;
                    } else if (netState != 3 && app.isIdleCandidate() && receivedData && app.fixedServer && isHttpTransport()) {
                        netState = 3;
                        app.setNetworkIdle("tcp2");
                    } else if (netState == 1 && receivedData && !app.isNetworkActive()) {
                        netState = 2;
                        app.setNetworkDown("tcp3");
                    }

                    int readResult = input.read(rcvBuff, 0, bufferSize);

                    // End of stream: reconnect on the next pass.
                    if (readResult == -1) {

                        reconnectReason = 1;
                        app.log(4, "EVENT, tls read eof c");

                        continue;
                    }

                    // Zero bytes: yield briefly and read again.
                    if (readResult < 1) {

                        if (app.logLevel >= 7) {
                            app.log(7, "EVENT, (warn) tls read nothing " + PhoneCore.intToString(readResult));
                        }

                        sleep(0, 1);

                        continue;
                    }

                    if (app.logLevel >= 12) {
                        app.log(12, "EVENT, tls read " + PhoneCore.intToString(readResult) + ": " + PhoneCore.bytesToString(rcvBuff, 0, readResult));
                    }

                    // Receiving counts as data exchanged, so later errors no longer mark the
                    // server failed.
                    wroteData = true;

                    lastReadTime = PhoneCore.now();
                    app.lastActivityTime = lastReadTime; // last action update
                    app.noNetworkState = 0; // reset current no-network state

                    if (readResult > bufferSize) {

                        if (app.logLevel >= 7) {
                            app.log(7, "EVENT, (warn) tls read too much " + PhoneCore.intToString(readResult) + " " + PhoneCore.intToString(bufferSize));
                        }

                        sleep(0, 1);

                        continue;
                    }

                    timeoutCount = 0;

                    if (websocketStatus() != 0) {


                        // Variant 1 websockets may carry frames larger than the receive buffer.
                        // When the cached partial frame plus these bytes do not fit, the buffer
                        // grows to maxBufferSize + 350 (64350 bytes for 64000), keeping the bytes
                        // just read.
                        if (webSocket.cacheLength + readResult > rcvBuff.length && rcvBuff.length < webSocket.maxBufferSize && variant == 1) {

                            // enlarge

                            byte[] wsNeu = new byte[readResult];
                            System.arraycopy(rcvBuff, 0, wsNeu, 0, readResult);

                            rcvBuff = new byte[webSocket.maxBufferSize + 350];
                            System.arraycopy(wsNeu, 0, rcvBuff, 0, readResult);
                        }


                        // The first pass feeds the new bytes; later passes feed none (length 0)
                        // and only drain frames the websocket still holds, stopping when
                        // hasPendingFrame is false or after 1001 passes. parseReceived returns 0
                        // when it needs more data, a negative value on error (-2 or less forces a
                        // reconnect), and otherwise a payload length, with the payload then read
                        // from the start of rcvBuff.
                        for (int iws2 = 0; iws2 <= 1000; iws2++) { // read all frames in the buffer

                            if (iws2 > 0) {
                                if (!webSocket.hasPendingFrame()) { // no data, just stop
                                    break;
                                }
                            }

                            if (iws2 == 1) {
                                readResult = 0;
                            }

                            if (iws2 == 1000) {
                                if (app.logLevel >= 5) {
                                    webSocket.log(5, "WARNING, too many websocket packets");
                                }
                            }

                            int wsi = webSocket.parseReceived(rcvBuff, readResult);

                            // Replies produced by the websocket layer are written straight to the
                            // socket, bypassing sendBuffer and its cache.
                            if (webSocket.getHasOutput()) {

                                String outp = webSocket.getOutput();
                                webSocket.clearOutput();

                                byte[] bhe = PhoneCore.encodeString(outp);

                                if (app.logLevel >= 5) {
                                    if (app.logLevel >= 7) {
                                        webSocket.log(7, "EVENT, websocket send quick answer " + outp);
                                    } else {
                                        webSocket.log(5, "EVENT, websocket send quick answer " + PhoneCore.itos(outp.length()));
                                    }
                                }

                                output.write(bhe, 0, bhe.length);
                            }

                            // The handshake is complete: state 3 flushes the cache and notifies
                            // the listener.
                            if (state == 2 && webSocket.state == 2 && wsi >= 0) {
                                setState(3, 6);
                            }

                            if (wsi == 0) { // done or waiting for more data

                                if (app.logLevel >= 7) {
                                    webSocket.log(7, "EVENT, websocket no more or waiting for more data " + PhoneCore.itos(readResult) + " " + PhoneCore.itos(wsi));
                                }

                            } else if (wsi < 0) {
                                if (app.logLevel >= 5) {
                                    webSocket.log(5, "EVENT, websocket err " + PhoneCore.itos(readResult) + " " + PhoneCore.itos(wsi));
                                }

                                if (wsi <= -2) {
                                    if (app.logLevel >= 5) {
                                        webSocket.log(5, "WARNING, websocket need reconnect " + PhoneCore.itos(readResult) + " " + PhoneCore.itos(wsi));
                                    }
                                    reconnectReason = 7;
                                }

                                break;
                            } else {

                                parseStreamOrDispatch(rcvBuff, wsi);

                            }

                        }

                    } else {

                        parseStreamOrDispatch(rcvBuff, readResult);
                    }

                    // Still connecting after 12000 ms: force a reconnect.
                    if ((state == 1 || state == 2) && PhoneCore.now() - stateChangeTime > 12000) { // still connecting

                        if (app.logLevel >= 5) {
                            webSocket.log(5, "WARNING, websocket connect timeout " + PhoneCore.itos(readResult));
                        }

                        reconnectReason = 8;
                    }


                } catch (SocketTimeoutException e) {

                    // Each read timeout takes the 60000 ms socket timeout. The sixth in a row, or
                    // any timeout while a connect has taken longer than 12000 ms, forces a
                    // reconnect.
                    timeoutCount++;

                    if (timeoutCount > 5 || (state == 1 || state == 2) && PhoneCore.now() - stateChangeTime > 12000) {

                        app.log(5, "WARNING, tls read timeout");

                        reconnectReason = 2;
                        timeoutCount = 0;

                        if (variant == 0) {
                            app.lastErrorTime = PhoneCore.now();
                        }
                    }

                } catch (Throwable t) {

                    // Any other read error forces a reconnect. For the main connection, an
                    // unreachable network is recorded; otherwise a server that never exchanged
                    // data is marked failed.
                    reconnectReason = 3;

                    if (!app.quietErrors) {
                        app.logNetworkError(5, "tls rec ", t);
                    }

                    if (variant == 0) {

                        app.lastErrorTime = PhoneCore.now();

                        if (t != null && t.getMessage() != null && t.getMessage().indexOf("etwork is unreachable") > 0) {

                            if (app.noNetworkState < 1) {
                                app.noNetworkState = 1;
                            }

                        } else if (!wroteData) {
                            app.markServerFailed(serverAddress);
                        }

                    }
                }

                try {
                    if (!stopRequested) {
                        sleep(0, 1); // never loop without sleep
                    }
                } catch (Throwable en) {
                    app.logError(2, "tls sleep", en);
                }

            } //end while loop

            // The loop ended through a stop request or the app closing: shut everything down.
            terminate();

        } catch (Throwable t) {
            PhoneCore.fatal("FATALCATCH: jredffdsd");
        }

        try {
            // Lets startThread know the thread is gone.
            threadStarted = false;

            if (app != null) {
                app.log(3, "EVENT, tls terminated");
            }

        } catch (Throwable t5) {
        }
    }


    /**
     * Dispatches one chunk. Once data arrives on a fully connected link it resets the reconnect
     * counter, so the next outage starts with a short back-off.
     */
    private void parseStreamOrDispatch(byte[] data, int length) throws Throwable {

        dispatchData(data, length);
        if (attempts > 0 && state == 3) {
            attempts = 0;
        }
    }


    /**
     * Routes received bytes. Variant 1 hands them raw to the listener. Otherwise the first masked
     * packet detected fixes recvXorKey in modes 6 and 7 and is answered with the
     * app.encodeFirstPacket preamble instead of being parsed, and later data is unmasked with
     * recvXorKey. The rest is either a small probe or keep-alive that gets a fixed reply, or a
     * message for parseStream (modes below 5) or parseReceived (the HTTP modes).
     */
    public void dispatchData(byte[] data, int length) throws Throwable { // received data


        if (variant == 1) {
            if (listener != null) {
                listener.onData(this, data, length);
            }
        } else {

            // Allocated on first use at bufferSize + 350 bytes, the same size for both parsers.
            if (parseBuffer == null) {
                parseBuffer = new byte[bufferSize + 350];
            }

            if (length > 6 && recvXorKey < 1 && app.detectMaskedPacket(data, length) > 0) {

                // The key comes from the packet's first byte: plus PhoneCore.recvKeyOffset when
                // the detector returns 3 and that offset is above 1, plus 7 when it returns 3
                // otherwise, and unchanged for other results.
                if (transportMode() == 6 || transportMode() == 7) {
                    if (app.detectMaskedPacket(data, length) == 3) {
                        if (PhoneCore.recvKeyOffset <= 1) {
                            recvXorKey = (byte) (data[0] + 7);
                        } else {
                            recvXorKey = (byte) (data[0] + PhoneCore.recvKeyOffset);
                        }
                    } else {
                        recvXorKey = data[0];
                    }

                    app.log(5, "EVENT,reckk = " + PhoneCore.itos(recvXorKey));
                }

                int senLen = 0;
                if (sendXorKey < 1) {
                    sendXorKey = app.xorKey;
                    app.log(5, "EVENT,sendk2 " + PhoneCore.itos(sendXorKey));
                }

                // The reply is encoded into the received buffer itself, overwriting its content,
                // and written back; the packet is not parsed further.
                senLen = app.encodeFirstPacket(data, app.xorKey, false, false, true);

                output.write(data, 0, senLen);
                lastWriteTime = PhoneCore.now();
                if (!app.isExcludedAddress(serverAddress)) {
                    app.lastSendTime = PhoneCore.now();
                }

                return;
            } else if (recvXorKey > 0 && (transportMode() == 6 || transportMode() == 7)) {
                for (int i = 0; i < length; i++) {
                    data[i] ^= recvXorKey; // undo the xor
                }
            }

            // Three leading zero bytes are a keep-alive and are ignored.
            if (data[0] == 0 && data[1] == 0 && data[2] == 0) {
                // dont even parse, just keep alive
            } else if (length > 6 && recvXorKey < 1 && app.detectMaskedPacket(data, length) > 0) { // detect

                if (transportMode() == 6 || transportMode() == 7) {
                    if (app.detectMaskedPacket(data, length) == 3) {
                        if (PhoneCore.recvKeyOffset <= 1) {
                            recvXorKey = (byte) (data[0] + 7);
                        } else {
                            recvXorKey = (byte) (data[0] + PhoneCore.recvKeyOffset);
                        }
                    } else {
                        recvXorKey = data[0];
                    }
                    app.log(5, "EVENT,reckk2 = " + PhoneCore.itos(recvXorKey));
                }

                int senLen = 0;
                if (sendXorKey < 1) {
                    sendXorKey = app.xorKey;
                    app.log(5, "EVENT,sendk3 " + PhoneCore.itos(sendXorKey));
                }

                senLen = app.encodeFirstPacket(data, app.xorKey, false, false, true);

                output.write(data, 0, senLen);
                lastWriteTime = PhoneCore.now();
                if (!app.isExcludedAddress(serverAddress)) {
                    app.lastSendTime = PhoneCore.now();
                }

            } else if (length == 11 && data[4] == ' ' &&
                    data[5] == '\r' &&
                    data[6] == '\n' &&
                    data[0] == 'D' &&
                    data[1] == 'a' &&
                    data[2] == '6' &&
                    data[3] == 'A' &&
                    data[7] == 'D' &&
                    data[8] == 'a' &&
                    data[9] == '6' &&
                    data[10] == 'A') {

                // answer the detection packet
                String r = "  \r\n";

                // An 11-byte probe made of "Da6A", a space, CR LF and "Da6A" again gets the 4-byte
                // reply of two spaces and CR LF.
                byte[] tmpB = PhoneCore.stringToBytes(r);
                output.write(tmpB, 0, tmpB.length);

                lastWriteTime = PhoneCore.now();
                if (!app.isExcludedAddress(serverAddress)) {
                    app.lastSendTime = PhoneCore.now();
                }
            } else if (length == 3 && (transportMode() == 6 || transportMode() == 7) && data[0] == ' ' &&
                    data[1] == '\r' &&
                    data[2] == '\n') {

                // answer the keep-alive packet
                String r = "  \r\n";

                // In modes 6 and 7, a 3-byte space CR LF gets two spaces and CR LF back.
                byte[] tmpB = PhoneCore.stringToBytes(r);
                output.write(tmpB, 0, tmpB.length);

                lastWriteTime = PhoneCore.now();
                if (!app.isExcludedAddress(serverAddress)) {
                    app.lastSendTime = PhoneCore.now();
                }
            } else if (length == 4 && (transportMode() == 6 || transportMode() == 7) && data[0] == '\r' &&
                    data[1] == '\n' &&
                    data[2] == '\r' &&
                    data[3] == '\n') {

                // answer the keep-alive packet
                String r = "\r\n";

                // In modes 6 and 7, a bare blank line (CR LF CR LF) gets a single CR LF back.
                byte[] tmpB = PhoneCore.stringToBytes(r);
                output.write(tmpB, 0, tmpB.length);

                lastWriteTime = PhoneCore.now();
                if (!app.isExcludedAddress(serverAddress)) {
                    app.lastSendTime = PhoneCore.now();
                }

            } else if (length > 0) {

                // Messages: header-framed parsing for modes below 5, marker-separated tunnel parts
                // for the HTTP modes.
                if (transportMode() < 5) {
                    parseStream(data, length);
                } else {
                    // HTTP tunnelled incoming data
                    parseReceived(data, length);
                }

            }
        }
    }


    /**
     * Splits HTTP-tunnelled data into parts. Each chunk is decoded with app.decodeInto and
     * appended to parseBuffer, which is then scanned for boundaries: the literal "Da6A" (4 bytes),
     * or, when PhoneCore.encVersion is 1 or more, a 6-byte keyed boundary whose first byte is 46
     * or app.boundaryStart and whose bytes 3 to 6 equal byte 2 XORed with app.boundaryKey1 to
     * boundaryKey4. Each part between boundaries goes to handleTunnelPacket, and bytes after the
     * last boundary are kept for the next call.
     */
    public boolean parseReceived(byte[] buffer, int length) {

        int phase = 0;

        try {

            phase = 1;

            // A lone 'T' is a keep-alive.
            if (length == 1 && buffer[0] == 'T') {
                // keepalive
                return true;
            }

            if (app.debugLevel > 5) {
                String dData = PhoneCore.bytesToText(buffer, 0, length);
                app.log(6, "EVENT, tls rec " + PhoneCore.itos(length) + " (" + PhoneCore.itos(parseLength) + ") bytes\r\n" + dData);
            }

            if (length < 1 || length >= bufferSize) {
                app.log(4, "WARNING, tls dropping 10 " + PhoneCore.itos(length));
                return false;
            }

            // A partial part older than 8000 ms is discarded.
            if (PhoneCore.now() - lastParseTime > 8000 && lastParseTime != 0) {
                parseLength = 0;
            }

            lastParseTime = PhoneCore.now();

            // If the new data would overflow, the held bytes are dropped to make room.
            if (length + parseLength >= bufferSize) {
                app.log(4, "WARNING, tls dropping 110 " + PhoneCore.itos(length) + " " + PhoneCore.itos(parseLength));
                parseLength = 0;
            }

            // decodeInto writes the decoded chunk after the held bytes and returns the new total
            // length.
            parseLength = app.decodeInto(parseBuffer, parseLength, buffer, length);

            if (parseLength < 1) {
                return false;
            }

            int pot = 0; // start of the current part

            boolean found2 = true;

            if (scanBuffer == null || scanBuffer.length < parseLength) {

                int minSz = 3200;

                if (parseLength < minSz) {
                    minSz = 3200;
                }

                scanBuffer = new byte[3200];
            }

            for (int ik = 0; ik <= parseLength; ik++) {

                // look for a part boundary
                if ((parseBuffer[ik] == 'D' &&
                        parseBuffer[ik + 1] == 'a' &&
                        parseBuffer[ik + 2] == '6' &&
                        parseBuffer[ik + 3] == 'A') ||
                        (PhoneCore.encVersion >= 1 && // the keyed boundary of enc mode 1, as SockData writes it
                                (parseBuffer[ik + 0] == 46 || parseBuffer[ik + 0] == app.boundaryStart) &&
                                parseBuffer[ik + 2] == (parseBuffer[ik + 1] ^ app.boundaryKey1) &&
                                parseBuffer[ik + 3] == (parseBuffer[ik + 1] ^ app.boundaryKey2) &&
                                parseBuffer[ik + 4] == (parseBuffer[ik + 1] ^ app.boundaryKey3) &&
                                parseBuffer[ik + 5] == (parseBuffer[ik + 1] ^ app.boundaryKey4))
                ) {

                    int sq2 = 0;


                    if (parseBuffer[ik] == 'D') {
                        sq2 = 0;
                    } else {
                        sq2 = 1;
                    }

                    // Parts of 2 to 2999 bytes are forwarded, and a leading 'g' marks media,
                    // passed on without that byte. Example: held bytes "gXYZ" followed by "Da6A"
                    // put the boundary at index 4; the 4-byte part starts with 'g', so the 3 bytes
                    // "XYZ" go to handleTunnelPacket as media.
                    if (ik - pot < 3000 && ik - pot > 1) {

                        if (parseBuffer[pot] == 'g') {
                            System.arraycopy(parseBuffer, pot + 1, scanBuffer, 0, (ik - pot) - 1);
                            handleTunnelPacket(scanBuffer, (ik - pot) - 1, true);
                        } else {
                            System.arraycopy(parseBuffer, pot, scanBuffer, 0, ik - pot);
                            handleTunnelPacket(scanBuffer, ik - pot, false);
                        }
                    }

                    // Skip the boundary. The loop's own increment adds the last step, so the scan
                    // resumes at the byte right after it (index 8 in the example above).
                    if (sq2 != 0) {
                        pot = ik + 6;
                        ik += 5;
                    } else {
                        pot = ik + 4;
                        ik += 3;
                    }

                }

            }

            // keep the unhandled rest

            if (pot > 0 && parseLength >= pot) {
                // Move the bytes after the last boundary to the front; in the example, everything
                // from index 8 on.
                System.arraycopy(parseBuffer, pot, parseBuffer, 0, parseLength - pot);
                parseLength -= pot;
            } else {
                parseLength = 0;
            }

            return true;

        } catch (Throwable t) {
            app.logError(2, "tls parse received " + PhoneCore.itos(phase), t);
            return false;
        }

    }


    /**
     * Decodes one tunnel part and delivers it: media parts to lastRtpEndpoint, others to the
     * owner's handleIncoming and then to the listener. Returns 1 when incoming traffic is blocked,
     * 2 when nothing accepted the part or decoding yielded nothing, 3 when it was handled or
     * deliberately ignored, and 0 on an exception.
     */
    public int handleTunnelPacket(byte[] binText, int length, boolean isRtp) { // one part of a tunnelled stream

        int phase = 0;

        try {

            phase = 13;

            boolean retVal = false;

            int setCode = 0;

            // app.blockNetwork 1, or 3 and above, drops incoming data; 2 blocks only sending.
            if (app.blockNetwork > 0 && app.blockNetwork != 2) {
                if (app.debugLevel >= 5) {
                    app.log(5, "EVENT,dropp incoming TLS packet (blockincoming / test) " + PhoneCore.intToString(length));
                }
                return 1;
            }

            // Decode into rtpBuffer and copy back, so binText holds the decoded bytes from here
            // on.
            setCode = app.decodeInto(rtpBuffer, 0, binText, length);

            System.arraycopy(rtpBuffer, 0, binText, 0, setCode);

            if (setCode < 1) {
                return 2;
            }

            if (isRtp) {

                phase = 14;

                if (lastRtpEndpoint != null) {

                    // publish through last connected outgoing EP

                    if (binText[0] == 'C' &&
                            binText[1] == 'C' &&
                            binText[2] == ':') {

                        // Media parts starting with "CC:" are ignored.
                        return 3;
                    } else if (binText[0] == 'J' &&
                            binText[1] == 'U') {

                        // strip the leading part up to the first comma
                        boolean revTrim = false;

                        // Parts starting with "JU" carry a prefix up to the first comma; the rest
                        // is decoded again and delivered unless it starts with "CC:", and a part
                        // without a comma is ignored. For "JUab,payload" the comma sits at index
                        // 4, so we2 = length - 5 bytes are decoded from index 5 on.
                        for (int iy = 2; iy < setCode; iy++) {

                            if (binText[iy] == ',') {

                                if (app.debugLevel > 5) {
                                    app.log(6, "EVENT, tls rtp rec8 " + PhoneCore.itos(setCode) + " bytes");
                                }

                                revTrim = true;

                                int we2 = setCode - iy - 1;
                                System.arraycopy(binText, iy + 1, rtpBuffer, 0, we2);

                                setCode = app.decodeInto(binText, 0, rtpBuffer, we2);

                                if (binText[0] == 'C' &&
                                        binText[1] == 'C' &&
                                        binText[2] == ':') {

                                    return 3;
                                }

                                if (lastRtpEndpoint.handlePacket(serverAddress, serverPort, binText, setCode, -1, null, false)) {
                                    return 3;
                                } else {
                                    return 2;
                                }
                            }

                        }

                        if (!revTrim) {
                            return 3;
                        }

                    } else {

                        phase = 15;

                        if (app.debugLevel > 5) {
                            app.log(6, "EVENT, tls rtp rec3 " + PhoneCore.itos(setCode) + " bytes");
                        }

                        retVal = lastRtpEndpoint.handlePacket(serverAddress, serverPort, binText, setCode, -1, null, false);
                    }

                } else {
                    phase = 16;
                    if (app.debugLevel >= 4) {
                        app.log(4, "ERROR, no lastrtpep found5");
                    }
                }

            } else {

                if (owner != null) {

                    phase = 17;

                    app.firstConnectTime = 1;

                    // The owner sees the current server as the sender and this client as the
                    // transport.
                    retVal = owner.handleIncoming(serverAddress, serverPort, binText, setCode, localPort, transportMode(), null, null, this, null);

                    phase = 18;

                    if (listener != null) {
                        listener.onData(this, binText, setCode);
                    }

                    receivedData = true;
                }
            }


            if (retVal) {
                return 3;
            } else {
                return 2;
            }

        } catch (Throwable t) {
            app.logError(2, "tls parse received innerseconf " + PhoneCore.itos(phase), t);
            return 0;
        }
    }


    /**
     * Header-framed parsing for modes below 5. Raw bytes are appended to parseBuffer and
     * zero-terminated; once 20 or more bytes are held, parseNextPacket is called up to 60 times
     * while it keeps finding packets (result 2 or 3). A result of 0 empties the buffer, while 1
     * leaves it waiting for more data.
     */
    public boolean parseStream(byte[] buffer, int length) { // inbound packet parsing

        int phase = 0;

        try {

            phase = 1;

            if (length < 1 || length >= bufferSize) {
                return false;
            }

            if (PhoneCore.now() - lastParseTime > 8000) {
                parseLength = 0;
            }

            lastParseTime = PhoneCore.now();

            // Overflow drops the held bytes rather than the new ones.
            if (length + parseLength >= bufferSize) {
                parseLength = 0;
            }

            System.arraycopy(buffer, 0, parseBuffer, parseLength, length);
            parseLength += length;
            // The zero byte after the data fits because parseLength stays below bufferSize and the
            // buffer has 350 spare bytes.
            parseBuffer[parseLength] = 0;

            if (parseLength < 20) {
                return true; // way too small to check
            }

            long st = 0;

            if (app.debugLevel > 4) {
                st = PhoneCore.now();
            }

            int ret = 0;
            int cnt = 0;

            phase = 6;

            for (int i = 0; i < 60; i++) {

                cnt++;
                if (cnt > 80) {
                    break;
                }

                ret = parseNextPacket();

                if (ret == 0) {
                    parseLength = 0;
                }

                if (ret < 2) {
                    break;
                }

            }

            // More than 50 packets in one call is treated as runaway input, and the buffer is
            // cleared.
            if (cnt > 50) {
                app.log(4, "WARNING, (tls) recv too many loops");
                parseLength = 0;
            }

            if (app.debugLevel > 4) {
                if (PhoneCore.now() - st > 180) {
                    app.log(4, "WARNING, (tls) parsing time was " + PhoneCore.longToString(PhoneCore.now() - st) + " msec for " + PhoneCore.intToString(length) + " bytes in " + PhoneCore.intToString(cnt) + " loops, ret: " + PhoneCore.intToString(ret));
                }
            }

            return false;

        } catch (Throwable t) {
            app.logError(2, "tls parse received" + PhoneCore.itos(phase), t);

            return false;
        }
    }


    /**
     * Extracts one message from parseBuffer using its length header and the blank line after the
     * headers, then delivers it. Returns 3 if the receiver handled it, 2 if it did not, 1 when
     * more data is needed or input is blocked, and 0 when the buffer was unusable and has been
     * cleared.
     */
    public int parseNextPacket() { // parse one packet from the receive buffer

        int phase = 0;

        try {

            packetLength = 0;

            phase = 1;

            if (packetBuffer == null) {
                packetBuffer = new byte[bufferSize + 350];
            }

            // Modes 6 and 7 switch this client and the app to mode 5 before anything else, so from
            // the first parsed packet on the body-only rules below apply.
            if ((transportMode() == 0 && app.isHttpMode()) || transportMode() == 6 || transportMode() == 7) {
                app.log(3, "EVENT,tls transport set to http from " + PhoneCore.intToString(transportMode()));
                app.transportType = 5;
                transport = 5;
            }

            if (app.blockNetwork > 0 && app.blockNetwork != 2) { // don't parse and do not clear cache
                if (app.debugLevel >= 5) {
                    app.log(5, "EVENT,dropp incoming TLS packet (blockincoming / test)");
                }
                return 1;
            }

            phase = 3;

            int pos2 = -1;
            int len2 = -1;

            // find the "l:" or "Content-Length:" header
            for (int i3 = 1; i3 < parseLength - 4; i3++) {

                // Looks for the compact header "l:" at a line start or for "Content-Length:" in
                // any letter case. The value runs up to CR or LF, at most 6 characters, and a
                // missing, negative or too large value (bufferSize or more) clears the buffer.
                if ((parseBuffer[i3] == 'l' &&
                        parseBuffer[i3 - 1] == '\n' &&
                        parseBuffer[i3 + 1] == ':') ||
                        ((i3 < parseLength - 17) &&
                                (parseBuffer[i3] == 'c' || parseBuffer[i3] == 'C') &&
                                ((parseBuffer[i3 + 1] == 'o' || parseBuffer[i3 + 1] == 'O') &&
                                        (parseBuffer[i3 + 2] == 'n' || parseBuffer[i3 + 2] == 'N') &&
                                        (parseBuffer[i3 + 3] == 't' || parseBuffer[i3 + 3] == 'T') &&
                                        (parseBuffer[i3 + 4] == 'e' || parseBuffer[i3 + 4] == 'E') &&
                                        (parseBuffer[i3 + 5] == 'n' || parseBuffer[i3 + 5] == 'N') &&
                                        (parseBuffer[i3 + 6] == 't' || parseBuffer[i3 + 6] == 'T') &&
                                        (parseBuffer[i3 + 7] == '-') &&
                                        (parseBuffer[i3 + 8] == 'l' || parseBuffer[i3 + 8] == 'L') &&
                                        (parseBuffer[i3 + 9] == 'e' || parseBuffer[i3 + 9] == 'E') &&
                                        (parseBuffer[i3 + 10] == 'n' || parseBuffer[i3 + 10] == 'N') &&
                                        (parseBuffer[i3 + 11] == 'g' || parseBuffer[i3 + 11] == 'G') &&
                                        (parseBuffer[i3 + 12] == 't' || parseBuffer[i3 + 12] == 'T') &&
                                        (parseBuffer[i3 + 13] == 'h' || parseBuffer[i3 + 13] == 'H') &&
                                        (parseBuffer[i3 + 14] == ':')))) {

                    phase = 4;

                    int offs = 0;

                    int size = 15;

                    if (parseBuffer[i3] == 'l') {
                        size = 2;
                    }

                    for (int i4 = i3 + size; i4 < parseLength; i4++) {

                        offs++;

                        if (parseBuffer[i4] == '\r' || parseBuffer[i4] == '\n' || offs > 6) { // end of value

                            phase = 5;

                            String lenStr2 = PhoneCore.bytesToText(parseBuffer, i3 + size, i4 - (i3 + size));
                            lenStr2 = lenStr2.trim();

                            if (lenStr2.length() > 0) {
                                len2 = PhoneCore.toInt(lenStr2, -1);
                            }

                            if (len2 < 0 || len2 >= bufferSize) {
                                parseLength = 0;
                                len2 = -1;
                            }

                            pos2 = i4;
                            break;


                        }
                    }

                    break;
                }

            }

            // With a length found, or a zero length outside the HTTP modes, look for the blank
            // line after it, scanning at most bufferSize / 2 bytes (8000).
            if (len2 > 0 || (len2 == 0 && transportMode() < 5)) { // only if header got

                phase = 6;

                if (pos2 < 0) {
                    pos2 = 0;
                }

                int cu3 = 0;

                for (int i18 = pos2; i18 < parseLength - 3; i18++) {

                    cu3++;
                    if (cu3 > (bufferSize / 2)) {
                        break;
                    }

                    if (parseBuffer[i18] == '\r' &&
                            parseBuffer[i18 + 1] == '\n' &&
                            parseBuffer[i18 + 2] == '\r' &&
                            parseBuffer[i18 + 3] == '\n') {

                        phase = 7;

                        int toRead2 = len2;
                        int totalRead = i18 + 4;

                        if (parseLength - totalRead < toRead2) {

                            break; // wait for more data
                        }

                        int inmin = parseLength - (totalRead + toRead2);

                        // Mode 5 keeps only the body; other modes keep headers and body. Example:
                        // headers ending at index 96 make totalRead 100; with Content-Length 20
                        // and 130 bytes held, the packet is 120 bytes (20 in mode 5), and the
                        // remaining 10 move to the front.
                        if (transportMode() == 5) { // body only
                            System.arraycopy(parseBuffer, totalRead, packetBuffer, 0, len2);
                            packetLength = len2;
                        } else {
                            System.arraycopy(parseBuffer, 0, packetBuffer, 0, totalRead + len2);
                            packetLength = totalRead + len2;
                        }

                        if (inmin < 0) {
                            app.log(3, "ERROR, tls minus remainings (" + PhoneCore.itos(inmin) + ")");
                            inmin = 0;
                        }

                        if (inmin > 0) {
                            // copy out ...
                            System.arraycopy(parseBuffer, totalRead + toRead2, parseBuffer, 0, inmin);
                        }

                        parseLength = inmin;

                        break;
                    }
                }
            }


            if (packetLength < 1) {

                // No complete packet: wait when at most bufferSize / 2 bytes are held and either
                // no more than 1000 bytes are held or app.isPartialMessage calls the text
                // incomplete; otherwise discard the buffer.
                if (parseLength <= (bufferSize / 2) && (parseLength <= 1000 || app.isPartialMessage(PhoneCore.bytesToString(parseBuffer, 0, parseLength), false))) {

                    if (app.debugLevel >= 9) {
                        app.log(9, "EVENT,tls wait for more data (" + PhoneCore.itos(parseLength) + " " + PhoneCore.itos(packetLength) + " " + PhoneCore.itos(len2) + " " + PhoneCore.itos(transportMode()) + ")");
                    }

                    return 1;
                } else {
                    if (app.debugLevel >= 11) {
                        app.log(11, "ERROR, tls no valid packet found (" + PhoneCore.itos(parseLength) + " " + PhoneCore.itos(packetLength) + " " + PhoneCore.itos(len2) + " " + PhoneCore.itos(transportMode()) + ") " + PhoneCore.bytesToString(parseBuffer, 0, parseLength));
                    } else if (app.debugLevel >= 3) {
                        app.log(3, "ERROR, tls no valid packet found (" + PhoneCore.itos(parseLength) + " " + PhoneCore.itos(packetLength) + " " + PhoneCore.itos(len2) + " " + PhoneCore.itos(transportMode()) + ")");
                    }
                }

                parseLength = 0;

                return 0;
            }

            // Mode 5 bodies are decoded before delivery; an empty result is skipped.
            if (transportMode() == 5) {
                phase = 9;
                packetLength = app.decodeInto(rtpBuffer, 0, packetBuffer, packetLength);
                System.arraycopy(rtpBuffer, 0, packetBuffer, 0, packetLength);

                if (packetLength < 1) {
                    return 2;
                }
            }


            phase = 11;

            if (packetLength < 1) {
                parseLength = 0;
                app.log(3, "ERROR, tls no currbufflen");
                return 0;
            }

            boolean retVal = false;

            boolean unmasked = false;

            // In mode 5 a leading 'g' marks media, which goes without that byte to
            // lastRtpEndpoint; everything else goes to the owner and then to the listener.
            if (transportMode() == 5 && packetBuffer[0] == 'g') { // tunneled RTP
                phase = 12;
                unmasked = true;

                System.arraycopy(packetBuffer, 1, packetBuffer, 0, packetLength - 1);

                packetLength--;
            }

            phase = 13;

            if (unmasked) {

                if (lastRtpEndpoint != null) {

                    // publish through last connected outgoing EP
                    retVal = lastRtpEndpoint.handlePacket(serverAddress, serverPort, packetBuffer, packetLength, -1, null, false);

                }

            } else {

                if (owner != null) {

                    app.firstConnectTime = 1;

                    phase = 17;

                    retVal = owner.handleIncoming(serverAddress, serverPort, packetBuffer, packetLength, localPort, transportMode(), null, null, this, null);

                    phase = 18;

                    if (listener != null) {
                        listener.onData(this, packetBuffer, packetLength);
                    }

                    receivedData = true;
                }
            }


            if (retVal) {
                return 3;
            } else {
                return 2;
            }

        } catch (Throwable t) {
            app.logError(2, "tls parse received inner" + PhoneCore.itos(phase), t);
            return 0;
        }
    }


    /**
     * Address key with default 0, trying every source.
     */
    int addressKey() {
        return resolveAddressKey(0, false);
    }


    /**
     * Returns sessionKey when it is 1 or 2. Otherwise it looks up app.getAddressKey for the first
     * non-empty of connectAddress and serverAddress, and, unless strict, fallbackAddress and
     * app.lastServerAddress, returning def when none is set.
     */
    int resolveAddressKey(int def, boolean strict) {

        if (sessionKey != 1 && sessionKey != 2) {

            if (connectAddress.length() > 0) {
                return app.getAddressKey(connectAddress, def);
            }

            if (serverAddress.length() > 0) {
                return app.getAddressKey(serverAddress, def);
            }

            if (!strict && fallbackAddress.length() > 0) {
                return app.getAddressKey(fallbackAddress, def);
            }

            if (!strict && app.lastServerAddress.length() > 0) {
                return app.getAddressKey(app.lastServerAddress, def);
            }

            return def;
        }

        return sessionKey;
    }


    /**
     * No-op base class; override the callbacks needed. onConnected and onClosed run on whichever
     * thread changes state, and their exceptions are logged. For variant 1 an exception from
     * onData reaches run and forces a reconnect; inside the parsers it only drops the current
     * data.
     */
    public static class TlsListener {

        public void onConnected(TlsClient client) {
        }

        public void onClosed(TlsClient client) {
        }

        public void onData(TlsClient client, byte[] data, int length) {
        }
    }

    /**
     * Returns -1, 0 or the local port, as initAsWebsocket does.
     */
    public int open(boolean useThread, String wssUrl, String extraHeaders) { return connectWebsocketSub(useThread, wssUrl, extraHeaders); } // the subprotocol field carries the handshake's extra headers
}
