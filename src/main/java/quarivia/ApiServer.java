package quarivia;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * Only sendToClients, addClient and removeClients lock the instance; every other method reads and
 * writes the shared fields from whichever worker thread calls it. On a restart the whole instance
 * is replaced in app.quariVia.wpapi rather than reset, so state never carries over between
 * instances except through the static tlsFailureReported and the settings saved in the core.
 */
public class ApiServer
{
    /**
     * Core object that supplies settings, logging, file access and the quarivia_2 command target;
     * log returns quietly while it is null, but most other methods use it without a check.
     */
    PhoneCore app = null;

    /**
     * Listening sockets for plain TCP and for TLS. start creates them, closeConnections closes
     * them and sets them back to null, and runTcpServer leaves its accept loop once the socket it
     * uses is null or its state is 0 or below.
     */
    ServerSocket tcpServer = null;
    ServerSocket tlsServer = null;
    /**
     * Socket of the outgoing connection opened in runTcpClient; closeClients with the outgoing
     * mode, and removeClients when it closes a matching session, close it and clear this
     * reference.
     */
    Socket tcpClient = null;
    /**
     * Bound in start, read by runUdp and written by sendToClients; closeUdpSocket and
     * closeConnections close it and set it to null, so any code using it must check it first.
     */
    DatagramSocket udpSocket = null;
    /**
     * Output stream of the client that most recently connected or sent data. sendToClients writes
     * to it as a last resort when the given client did not get the message, and removeClients
     * clears it when it closes that stream.
     */
    OutputStream lastStream = null;
    /**
     * Connection object of the latest websocket upgrade; sendToClients frames through it when it
     * falls back to lastStream, and closing a session that owns it sets it to null.
     */
    WebSocketConnection activeWebSocket = null;

    /**
     * Set by terminate and cleared by start. Every loop and send path checks it first; volatile
     * makes a change from one thread visible to the workers without a lock.
     */
    volatile boolean terminated = false;
    int serverState = 0; //0: stopped, 1: tcp client, 2: tcp/tls listening, 3: udp
    int tcpServerState = 0; //0: off, 1: listening, 2: client active
    /**
     * tlsServerState, tcpClientState and udpState use the same scale as tcpServerState: start sets
     * 1 once the socket is ready, handleTcpClient or runUdp set 2 when data arrives, and the close
     * methods drop 2 back to 1 or set 0 when the socket itself goes.
     */
    int tlsServerState = 0;
    int tcpClientState = 0;
    int udpState = 0;
    int httpMode = -1; //-1: unknown, 0: raw, 1: http, 2: http 1.0
    int wsState = -1; //-1: unknown, 0: tcp, 1: websocket handshake, 2: websocket
    int bofMode = -1; //-1: unknown, 0: plain commands, 1: BOFCOMMAND framed commands
    /**
     * Reply format of the command in progress. With 0 and bofMode not 1 the format methods return
     * bare text; any other value gives the APIREQUEST envelope. processCommand copies it to and
     * from ClientSession.format.
     */
    int cacheType = -1;
    /**
     * Session made on first need for input that comes without a ClientSession, such as UDP
     * datagrams, so that partial text still has a pending buffer. Its socket type is -1, which
     * keeps sendToClients from using lastStream for its replies.
     */
    ClientSession fallbackSession = null;
    /**
     * Key and value pairs of the current command, keys lowercased. processCommand clears and
     * refills it for each command and getParam looks here first. It is a raw ConcurrentHashMap, so
     * reads cast the value to String.
     */
    ConcurrentHashMap params = null;
    /**
     * Function name of the current command; processCommand clears it, the parse loops set it from
     * the first field, and executeCommand sets it again through getParam with its current value as
     * the default.
     */
    String functionName = "";

    /**
     * First and second argument values of the current command. The parse loops and getParamEx fill
     * them; the format methods echo them as RPARAM1 and RPARAM2, and getParam returns them as a
     * last fallback when positions 1 or 2 are not found.
     */
    String param1 = "";
    String param2 = "";
    /**
     * Position of the argument being read. getParam resets it to 0 for "function" and adds one for
     * any other name, so the n-th argument read can also be found under the key paramN; the order
     * of getParam calls therefore matters.
     */
    int paramIndex = 0;
    /**
     * Set once, to 1 when the input contains "function=", to 0 for other API_ input or for more
     * than 250 chars of text; it stays -1 until one of those is seen.
     */
    int cachedTypeFlag = -1;
    /**
     * Time of the last start or startListeners call. sendToClients treats the first 5000 ms after
     * it as startup when logging, and startListeners sets it to 0 once its tasks are started,
     * which ends that window.
     */
    long startTime = 0;
    boolean started = false;

    /**
     * UDP peer that sendToClients sends datagrams to. start fills it from the connect address or
     * falls back to the local address, and runUdp replaces it with the sender of any valid
     * datagram that comes from another address or port.
     */
    String remoteAddress = "";
    /**
     * Port of the UDP peer. The constructor copies the core's connect port, runUdp takes the port
     * of a new sender, and values below 3 count as unset in start and sendToClients.
     */
    int remotePort = 19421;
    public static final int defaultPort = 20000;
    /**
     * handleTcpClient moves 0 to 1 on the first connection of the instance and sets 2 for any
     * later one. executeCommand turns 1 or 2 into 10, 11 or 12, and processCommand, after the
     * reply, runs onNewBrowserSession for 10 or replays the cache for 11, then sets 20.
     */
    int retryState = 0; //0: new, 1: first client, 2: further client, 10: new browser session pending, 11: resend pending, 12: none, 20: handled

    /**
     * Protocol name start tries first for TLS. After a TLS listener is bound it holds the protocol
     * that worked, so a second start of the same instance picks it before the core's settings.
     */
    String tlsVersionOverride = "";
    String tlsVersion = "";
    /**
     * Progress of TLS and plain connections, saved in settings: 1 after the first connection, 2
     * after the first reply that is not empty and does not begin with ERROR. The Flag pair records
     * the same steps for this instance only; handleTcpClient reads the flags to decide whether a
     * TLS failure may ask for a restart.
     */
    int tlsConnectState = 0;
    int nonTlsConnectState = 0;
    int tlsConnectFlag = 0;
    int nonTlsConnectFlag = 0;
    /**
     * Counts of sent messages, received blocks and executed commands. They reset when the first
     * client connects, when every client is closed and when a send finds no receiver;
     * resendCachedNotifications reads them to judge whether a peer has exchanged anything yet.
     */
    int sentCount = 0;
    int receivedCount = 0;
    int commandCount = 0;
    /**
     * Set by closeConnections for the parts it closes and cleared by start; no shown method reads
     * them, so they only record what was asked.
     */
    boolean stopAllClients = false;
    boolean stopTcpServer = false;
    boolean stopTlsServer = false;
    /**
     * The first "no client" and "not sending" events log at level 5 and clear these flags. After
     * that, text containing "LOG," is no longer logged for those events, and "no client" events
     * log only at level 8.
     */
    boolean warnNoClient = true;
    boolean warnNotSending = true;
    /**
     * Reusable scratch list that sendToClients fills with the sessions it is about to write to, so
     * the loop does not walk clientList itself.
     */
    List clients = null;
    /**
     * True while cached notifications still wait to be replayed; sendText calls
     * resendCachedNotifications after a successful send while it is set, and the close methods and
     * failed sends set it again.
     */
    private boolean firstResend = true;
    /**
     * Becomes true once a command block of at least 10 chars, or a datagram from a new UDP peer,
     * has been received.
     */
    public boolean connectedFlag = false;
    /**
     * Synchronized list of live sessions. addClient creates it on first use and removeClients sets
     * it back to null when every session is removed, so readers must check it for null.
     */
    public List clientList = null;
    /**
     * Static, so it survives the restart that handleTcpClient may trigger: only the first TLS
     * handling failure in the process can ask checkTlsState for a restart.
     */
    static boolean tlsFailureReported = false;

    /**
     * Receive buffer for runUdp, which reads at most 19800 bytes into it per datagram and reuses
     * it for every packet.
     */
    byte receiveBuffer[] = new byte[21024];
    int unused = 0;
    /**
     * Worker tasks started by startListeners and aborted by terminate and closeConnections:
     * srvWebSocket is started when UDP is ready, tcpServerThread and tlsServerThread for the
     * listeners, udpThread for the outgoing connection, and tcpClientHandlerThread holds only the
     * newest task made for an accepted client.
     */
    AsyncTask srvWebSocket = null;
    AsyncTask tcpServerThread = null;
    AsyncTask tlsServerThread = null;
    AsyncTask udpThread = null;
    AsyncTask tcpClientHandlerThread = null;

    /**
     * Set by executeCommand when the command could not run (no core object, no function name,
     * unknown name or an exception); processCommand then answers HTTP with 404 "Not found" unless
     * an earlier branch chose another status.
     */
    boolean errorFlag = false;

    void log(int level, String str)
    {
        // Levels 0 and 1 go out without a suffix while apiLogLevel is 5 or less; every other
        // logged line gets " [wpapi]". Example: level 5 with apiLogLevel 6 is logged with the
        // suffix, level 7 with apiLogLevel 6 is dropped.
        if (app == null)
        {
            return;
        }
        else if (level <= app.apiLogLevel)
        {
            if (level < 2 && app.apiLogLevel <= 5)
            {
                app.log(level, str, true);
            }
            else
            {
                app.log(level, str + " [wpapi]", true);
            }
        }
    }

    //internal
    public ApiServer(PhoneCore app_)
    {
        // Registers the new instance in app.quariVia.wpapi right away, so the core reaches this
        // object even before start; the remote UDP port begins as the configured connect port and
        // start may change it.
        app = app_;
        startTime = PhoneCore.now();
        remotePort = app.wpapiConnectPort;
        app.quariVia.wpapi = this;
        log(5, "EVENT, wpapiconnectport set to g0 " + PhoneCore.toStr(app.wpapiConnectPort) + " " + PhoneCore.toStr(remotePort));
    }

    //internal
    String getBindAddress()
    {
        // Returns "" for "all" or "*", meaning every interface; returns the configured address
        // when the core accepts it as valid; in every other case, including an empty or invalid
        // setting, returns the core's local address.
        if (app.wpapiBindAddress.length() > 0)
        {
            if (app.wpapiBindAddress.equalsIgnoreCase("all") || app.wpapiBindAddress.equals("*"))
            {
                return "";
            }
            else if (app.isValidAddress(app.wpapiBindAddress))
            {
                return app.wpapiBindAddress;
            }
        }

        return app.getLocalAddress();
    }

    //internal
    String getFallbackAddress()
    {
        // A second address is only needed after a wildcard bind: then the local address is
        // returned, otherwise "" because the bind already names a single address.
        if (getBindAddress().length() < 1)
        {
            return app.getLocalAddress();
        }
        else
        {
            return "";
        }
    }

    //internal
    InetAddress resolveAddress(String addr)
    {
        InetAddress ia = null;

        if (addr.length() < 1 || addr.equalsIgnoreCase("all") || addr.equals("*") || app.isAnyAddress(addr))
        {
            try
            {
                ia = InetAddress.getByName("0.0.0.0");
            }
            catch (Throwable e)
            {
            }
            ;
        }

        else
        {
            try
            {
                ia = InetAddress.getByName(addr);
            }
            catch (Throwable e)
            {
            }
            ;

        }

        if (ia == null)
        {
            try
            {
                ia = InetAddress.getByName(app.getLocalAddress());
            }
            catch (Throwable e)
            {
            }

            ;

            if (ia == null)
            {
                try
                {
                    ia = InetAddress.getByName("0.0.0.0");
                }
                catch (Throwable e)
                {
                }
                ;
            }
        }

        return ia;
    }

    /**
     * Start API listeners
     * @return success
     */
    public boolean start()
    {
        // step records how far start got; the outer catch logs it in its message, so a failure
        // names the stage where it happened.
        int step = 0;
        try
        {
            step = 1;
            // Clears the stop flags and every transport state so a start on a reused instance
            // begins from a known state; tlsServerState is not reset here.
            terminated = false;
            stopAllClients = false;
            stopTcpServer = false;
            stopTlsServer = false;
            serverState = 0;
            tcpServerState = 0;
            tcpClientState = 0;
            udpState = 0;
            startTime = PhoneCore.now();
            log(5, "EVENT, wpapi init listenport: " + PhoneCore.toStr(app.wpapiTcpPort) + " udplistenport: " + PhoneCore.toStr(app.wpapiUdpPort) + " tlslistenport: " + PhoneCore.toStr(app.wpapiTlsPort) + " forcetls: " + PhoneCore.toStr(PhoneCore.forceTls) + " connectport: " + PhoneCore.toStr(app.wpapiConnectPort));

            step = 2;

            // UDP is opened only when its port is above 1, so 0 or 1 turns it off.
            if (app.wpapiUdpPort > 1)
            {
                try
                {
                    step = 3;
                    boolean udpok = false;
                    boolean first = true;

                    String str = "";
                    // Tries up to 15 ports, 20 apart, from the configured one: for 20000 it tries
                    // 20000, 20020 and so on up to 20280. Only the first two tries use an unbound
                    // socket with an explicit bind address; later tries bind on every interface.
                    // The loop stops at the first socket that binds.
                    for (int i = app.wpapiUdpPort; i < app.wpapiUdpPort + 300; i += 20)
                    {
                        try
                        {
                            if (i < app.wpapiUdpPort + 30)
                            {
                                // The socket is made without an address so options can be set
                                // before bind; address reuse is turned on only for the base port.
                                udpSocket = new DatagramSocket(null);
                                if (i == app.wpapiUdpPort)
                                {
                                    udpSocket.setReuseAddress(true);
                                }

                                // A bind address is honoured only on the base port; the second try
                                // always binds to the local address in the else branch below.
                                if (i < app.wpapiUdpPort + 20 && app.wpapiBindAddress.length() > 0 )
                                {
                                    // With "all" or "*" the unbound socket is dropped and a socket
                                    // bound to the port on every interface takes its place; if
                                    // that fails on the base port, binding to the local address is
                                    // tried next.
                                    if ( app.wpapiBindAddress.equalsIgnoreCase("all") || app.wpapiBindAddress.equals("*"))
                                    {
                                        try
                                        {
                                            // str only records the address used, for the log line
                                            // after a bind, and is filled only when logLevel is 5
                                            // or more; the same pattern repeats in every bind
                                            // attempt.
                                            if (app.logLevel >= 5)
                                            {
                                                str = "*";
                                            }
                                            closeUdpSocket();
                                            udpSocket = new DatagramSocket(i);
                                        }
                                        catch (Throwable e)
                                        {
                                            udpSocket = null;
                                            app.logError(3, "wpapi udp bind A", e);
                                        }

                                        if (udpSocket == null && i == app.wpapiUdpPort)
                                        {
                                            try
                                            {
                                                if (app.logLevel >= 5)
                                                {
                                                    str = app.getLocalAddress();
                                                }
                                                udpSocket = new DatagramSocket(null);
                                                udpSocket.bind(new InetSocketAddress(app.getLocalAddress(), i));
                                            }
                                            catch (Throwable e)
                                            {
                                                closeUdpSocket();
                                                app.logError(3, "wpapi udp bind B", e);
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // A named bind address is tried first; on failure for the
                                        // base port the local address is tried, and then every
                                        // interface, each only while udpSocket is still null.
                                        try
                                        {
                                            if (app.logLevel >= 5)
                                            {
                                                str = app.wpapiBindAddress;
                                            }
                                            udpSocket.bind(new InetSocketAddress(app.wpapiBindAddress, i));
                                        }
                                        catch (Throwable e)
                                        {
                                            closeUdpSocket();
                                            app.logError(3, "wpapi udp bind C", e);
                                        }

                                        if (udpSocket == null && i == app.wpapiUdpPort)
                                        {
                                            try
                                            {
                                                if (app.logLevel >= 5)
                                                {
                                                    str = app.getLocalAddress();
                                                }
                                                udpSocket = new DatagramSocket(null);
                                                udpSocket.bind(new InetSocketAddress(app.getLocalAddress(), i));
                                            }
                                            catch (Throwable e)
                                            {
                                                closeUdpSocket();
                                                app.logError(3, "wpapi udp bind D", e);
                                            }
                                        }
                                        if (udpSocket == null && i == app.wpapiUdpPort)
                                        {
                                            try
                                            {

                                                if (app.logLevel >= 5)
                                                {
                                                    str = "*";
                                                }
                                                udpSocket = new DatagramSocket(i);
                                            }
                                            catch (Throwable e)
                                            {
                                                udpSocket = null;
                                                app.logError(3, "wpapi udp bind E", e);
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    // Without a bind address, and for the second port, the socket
                                    // binds to the local address only; a failure closes it so the
                                    // null check below moves on.
                                    try
                                    {
                                        if (app.logLevel >= 5)
                                        {
                                            str = app.getLocalAddress();
                                        }
                                        udpSocket.bind(new InetSocketAddress(app.getLocalAddress(), i));
                                    }
                                    catch (Throwable e)
                                    {
                                        closeUdpSocket();
                                        app.logError(3, "wpapi udp bind F", e);
                                    }
                                }

                            }
                            else if (first)
                            {
                                first = false;
                                try
                                {
                                    if (app.logLevel >= 5)
                                    {
                                        str = "*";
                                    }
                                    udpSocket = new DatagramSocket(app.wpapiUdpPort);
                                }
                                catch (Throwable e)
                                {
                                    udpSocket = null;
                                    app.logError(3, "wpapi udp bind G", e);
                                }
                            }
                            else
                            {
                                try
                                {
                                    if (app.logLevel >= 5)
                                    {
                                        str = "*";
                                    }
                                    udpSocket = new DatagramSocket(i);
                                }
                                catch (Throwable e)
                                {
                                    udpSocket = null;
                                    app.logError(3, "wpapi udp bind H", e);
                                }
                            }
                            // A null socket means every attempt for this port failed, so the next
                            // port is tried; otherwise the port number i is written back to the
                            // core and the loop ends.
                            if (udpSocket == null)
                            {
                                continue;
                            }
                            app.wpapiUdpPort = i;
                            udpok = true;
                            break;
                        }
                        catch (Throwable e)
                        {
                            closeUdpSocket();
                            app.logError(3, "wpapi udp bind", e);
                            // A failure after terminate stops the search instead of trying further
                            // ports.
                            if (terminated)
                            {
                                break;
                            }
                        }
                    }

                    // After a successful bind the UDP peer is worked out: from the connect address
                    // when one is set, else the local address, with the configured connect port
                    // when no usable port is found.
                    if (udpok)
                    {
                        serverState = 3;
                        udpState = 1;
                        log(5, "EVENT,wpapi udp listen on " + str + ":" + PhoneCore.toStr(app.wpapiUdpPort));
                        log(5, "EVENT, wpapiconnectport get at gx " + PhoneCore.toStr(app.wpapiConnectPort) + " " + PhoneCore.toStr(remotePort));

                        step = 5;
                        if (app.wpapiConnectAddress.length() > 0)
                        {
                            step = 6;
                            // getHost and getPort split the configured connect address; getPort is
                            // given the core's connect port as its default.
                            remoteAddress = app.getHost(app.stripAddress(app.wpapiConnectAddress), 8445);
                            remotePort = app.getPort(app.wpapiConnectAddress, app.wpapiConnectPort);
                            log(5, "EVENT, wpapiconnectport set to g1 " + PhoneCore.toStr(app.wpapiConnectPort) + " " + PhoneCore.toStr(remotePort));
                        }
                        step = 7;
                        // An empty or invalid peer address falls back to the local address, and a
                        // port below 3 to the configured connect port; the chosen port is then
                        // written back to the core.
                        if (remoteAddress.length() < 1 || !app.isValidAddress(remoteAddress))
                        {
                            remoteAddress = app.getLocalAddress();
                        }
                        if (remotePort < 3)
                        {
                            remotePort = app.wpapiConnectPort;
                            log(5, "EVENT, wpapiconnectport set to g2 " + PhoneCore.toStr(app.wpapiConnectPort) + " " + PhoneCore.toStr(remotePort));
                        }
                        step = 8;
                        app.wpapiConnectPort = remotePort;
                        log(5, "EVENT, wpapiconnectport set to g4 " + PhoneCore.toStr(app.wpapiConnectPort) + " " + PhoneCore.toStr(remotePort));

                        // Buffer sizes are set only when the core reports a positive size; the
                        // receive size comes from getSocketBufferSize with false and the send size
                        // with true.
                        if (app.getSocketBufferSize(false, 0, 0) > 0)
                        {
                            udpSocket.setReceiveBufferSize(app.getSocketBufferSize(false, 0, 0));
                            udpSocket.setSendBufferSize(app.getSocketBufferSize(true, 0, 0));
                        }


                    }
                    else
                    {
                        log(3, "WARNING, wpapi udp failed to listen");
                    }
                }
                catch (Throwable e)
                {
                    closeUdpSocket();
                    app.logError(4, "(wpapi) udp listen (" + PhoneCore.toStr(step) + ")", e);
                }
                ;
            }

            step = 9;
            // forceTls turns TLS on even without a configured TLS port, using 19433 in that case.
            if (app.wpapiTlsPort < 1 && PhoneCore.forceTls > 0)
            {
                app.wpapiTlsPort = 19433;
            }

            if (app.wpapiTlsPort > 1)
            {
                // checkTlsState(1) and initSsl prepare the core's TLS handling first; an initSsl
                // failure is only logged at level 5 and the listener setup goes on.
                app.checkTlsState(1);
                try
                {
                    app.initSsl();
                }
                catch (Throwable e)
                {
                    app.logError(5, "GettrustAllCerts", e);
                }

                try
                {
                    step = 10;

                    // The same char array opens the key store and later unlocks its keys in
                    // kmf.init, so both must match.
                    char[] passStore = "KEYSTORE_PASSWORD".toCharArray();

                    step = 11;
                    KeyStore ks = KeyStore.getInstance("JKS");
                    step = 12;
                    InputStream in = null;
                    // certloaded records where the key store came from and is non-zero once one
                    // loads; every later source is tried only while it is below 1. secondtrychance
                    // rates the source for the tlscert_version setting: 4 for the data path and
                    // mwphonedata, 3 for downloads, 2 or 1 for the rest, 0 when nothing loaded.
                    int certloaded = 0;
                    int secondtrychance = 0;

                    // When the core's download level is above 1, the certificate file is fetched
                    // over HTTPS before any local source, with two attempts; failures are ignored
                    // and the chain goes on.
                    if (app.getCertDownloadLevel(0) > 1)
                    {
                        log(3, "EVENT, wpapi tls cert input from url because " + app.certReason);
                        if (certloaded < 1)
                        {
                            try
                            {
                                // Any stream left from an earlier attempt is closed before a new
                                // one is opened, and in is reassigned each time.
                                closeStream(in);
                                in = URI.create("https://" + PhoneCore.certServer + "wpcert.dat").toURL().openStream();
                                if (in != null)
                                {
                                    ks.load(in, passStore);
                                    certloaded = 201;
                                    secondtrychance = 3;
                                }
                            }
                            catch (Throwable e)
                            {
                            }
                        }
                        if (certloaded < 1)
                        {
                            try
                            {
                                closeStream(in);
                                in = URI.create("https://" + PhoneCore.certServer + "wpcert.dat").toURL().openStream();
                                if (in != null)
                                {
                                    ks.load(in, passStore);
                                    certloaded = 202;
                                    secondtrychance = 3;
                                }
                            }
                            catch (Throwable e)
                            {
                            }
                        }
                    }
                    else if (app.logLevel >= 6)
                    {
                        log(6, "EVENT, wpapi tls cert no need in hurry because " + app.certReason);
                    }

                    // Local sources follow in fixed order: data path, mwphonedata and app path
                    // with true, then the same three with false, then two file names and two
                    // resource names. Each load adds the core's certSourceOffset to a base of 10
                    // to 100, so the logged value shows both.
                    if (certloaded < 1)
                    {
                        if (app.loadKeyStore(ks, app.dataPath, true))
                        {
                            certloaded = 10 + app.certSourceOffset;
                            secondtrychance = 4;
                        }
                    }
                    if (certloaded < 1)
                    {
                        if (app.loadKeyStore(ks, "mwphonedata", true))
                        {
                            certloaded = 20 + app.certSourceOffset;
                            secondtrychance = 4;
                        }
                    }
                    if (certloaded < 1)
                    {
                        if (app.loadKeyStore(ks, app.appPath, true))
                        {
                            certloaded = 30 + app.certSourceOffset;
                            secondtrychance = 2;
                        }
                    }

                    if (certloaded < 1)
                    {
                        if (app.loadKeyStore(ks, app.dataPath, false))
                        {
                            certloaded = 40 + app.certSourceOffset;
                            secondtrychance = 4;
                        }
                    }
                    if (certloaded < 1)
                    {
                        if (app.loadKeyStore(ks, "mwphonedata", false))
                        {
                            certloaded = 50 + app.certSourceOffset;
                            secondtrychance = 4;
                        }
                    }
                    if (certloaded < 1)
                    {
                        if (app.loadKeyStore(ks, app.appPath, false))
                        {
                            certloaded = 60 + app.certSourceOffset;
                            secondtrychance = 2;
                        }
                    }
                    if (certloaded < 1)
                    {
                        if (app.loadKeyStore(ks, "wpcert.dat", false))
                        {
                            certloaded = 70 + app.certSourceOffset;
                            secondtrychance = 2;
                        }
                    }
                    if (certloaded < 1)
                    {
                        if (app.loadKeyStore(ks, "/wpcert.dat", false))
                        {
                            certloaded = 80 + app.certSourceOffset;
                            secondtrychance = 2;
                        }
                    }
                    if (certloaded < 1)
                    {
                        if (app.loadKeyStore(ks, "quarivia/wpcert.properties", false))
                        {
                            certloaded = 90 + app.certSourceOffset;
                            secondtrychance = 1;
                        }
                    }

                    if (certloaded < 1)
                    {
                        if (app.loadKeyStore(ks, "wpcert.properties", false))
                        {
                            certloaded = 100 + app.certSourceOffset;
                            secondtrychance = 1;
                        }
                    }

                    if (certloaded < 1)
                    {
                        // The class loader resource is opened next; a missing resource throws on
                        // purpose so the catch logs a class loader message at level 4.
                        try
                        {
                            step = 1201;
                            closeStream(in);
                            in = this.getClass().getClassLoader().getResourceAsStream("quarivia/wpcert.properties");
                            if (in == null) throw new IOException("quarivia/wpcert.properties");
                            step = 13;
                            ks.load(in, passStore);
                            step = 4013;
                            certloaded = 201;
                            secondtrychance = 1;
                        }
                        catch (Throwable e)
                        {
                            step = 4014;

                            if (e != null && e.getMessage() != null)
                            {
                                app.logText(4, "EVENT, classloader err " + e.getMessage());
                            }
                            else
                            {
                                app.logText(4, "EVENT, classloader err");
                            }
                        }
                    }

                    if (certloaded < 1)
                    {
                        // The thread's context class loader is tried when the class's own loader
                        // found nothing; a null stream simply leaves certloaded at 0.
                        try
                        {
                            step = 4015;
                            closeStream(in);
                            in = Thread.currentThread().getContextClassLoader().getResourceAsStream("quarivia/wpcert.properties");
                            if (in != null)
                            {
                                step = 4016;
                                ks.load(in, passStore);
                                certloaded = 202;
                                secondtrychance = 1;
                            }
                        }
                        catch (Throwable e)
                        {
                        }
                    }

                    // Two more HTTPS downloads close the chain, whatever the download level was,
                    // with sources 203 and 204.
                    if (certloaded < 1)
                    {
                        try
                        {
                            closeStream(in);
                            in = URI.create("https://" + PhoneCore.certServer + "wpcert.dat").toURL().openStream();
                            if (in != null)
                            {
                                ks.load(in, passStore);
                                certloaded = 203;
                                secondtrychance = 3;
                            }
                        }
                        catch (Throwable e)
                        {
                        }
                    }
                    if (certloaded < 1)
                    {
                        try
                        {
                            closeStream(in);
                            in = URI.create("https://" + PhoneCore.certServer + "wpcert.dat").toURL().openStream();
                            if (in != null)
                            {
                                ks.load(in, passStore);
                                certloaded = 204;
                                secondtrychance = 3;
                            }
                        }
                        catch (Throwable e)
                        {
                        }
                    }
                    // The last stream opened, whether or not it loaded, is closed here; earlier
                    // ones were closed by closeStream before each reassignment.
                    try
                    {
                        if (in != null)
                        {
                            in.close();
                        }
                    }
                    catch (Throwable e)
                    {
                    }

                    // tlscert_version becomes 1 when the key store came from a source rated 4 or
                    // more, and goes back to 0 for any lower rating, including no key store at
                    // all.
                    int certver = app.getSettingInt("tlscert_version", 0);
                    if (certver < 1 && secondtrychance >= 4)
                    {
                        app.setSettingInt("tlscert_version", 1);
                    }
                    else if (certver > 0 && secondtrychance < 4)
                    {
                        app.setSettingInt("tlscert_version", 0);
                    }

                    // The warning does not stop the method; the rest of the TLS setup still runs
                    // and any exception it raises goes to the outer catch with its step.
                    if (certloaded < 1)
                    {
                        app.logText(4, "WARNING, failed to load TLS cert");
                    }
                    // The last protocol that worked is read from the succtlsversion setting, which
                    // defaults to "-". Order of choice: this instance's override, the core's
                    // configured version, that remembered version when longer than one char (so
                    // "-" is skipped), then TLSv1.2 if nothing was set before.
                    if (app.successTlsVersion.length() < 1)
                    {
                        app.successTlsVersion = app.getSettingString("succtlsversion", "-");
                    }
                    if (tlsVersionOverride.length() > 0)
                    {
                        tlsVersion = tlsVersionOverride;
                    }
                    else if (app.tlsVersionSetting.length() > 0)
                    {
                        tlsVersion = app.tlsVersionSetting;
                    }
                    else if (app.successTlsVersion.length() > 1)
                    {
                        tlsVersion = app.successTlsVersion;
                    }
                    else if (tlsVersion.length() < 1)
                    {
                        tlsVersion = "TLSv1.2";
                    }

                    step = 14;
                    // SunX509 is the key manager algorithm of the Java runtime; it builds key
                    // managers from the key store using the same password.
                    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
                    step = 15;
                    kmf.init(ks, passStore);
                    step = 16;
                    KeyManager[] km = kmf.getKeyManagers();
                    step = 18;
                    SSLContext sslContext = null;
                    boolean contextOk = false;
                    // null trust managers: the platform default trust is used
                    try
                    {
                        sslContext = SSLContext.getInstance(tlsVersion);
                        step = 161;
                        sslContext.init(km, null, new SecureRandom());
                        contextOk = true;
                    }
                    catch (Throwable e2)
                    {
                    }
                    ;

                    // If the first protocol fails, a second is tried: any name other than TLS,
                    // TLSv1.0 or TLSv1.1 becomes the generic TLS, while those three become
                    // TLSv1.2. Example: an unsupported TLSv1.3 turns into TLS; a failing TLS turns
                    // into TLSv1.2.
                    if (contextOk == false)
                    {
                        try
                        {
                            if (tlsVersion.length() >= 1 && !tlsVersion.equalsIgnoreCase("TLS") && !tlsVersion.equalsIgnoreCase("TLSv1.0") && !tlsVersion.equalsIgnoreCase("TLSv1.1"))
                            {
                                tlsVersion = "TLS";
                            }
                            else
                            {
                                tlsVersion = "TLSv1.2";
                            }

                            sslContext = SSLContext.getInstance(tlsVersion);
                            // Later attempts pass null as the random source, which lets the
                            // provider pick its own.
                            sslContext.init(km, null, null);
                            contextOk = true;
                        }
                        catch (Throwable e2)
                        {
                        }

                        // A third try follows the same pattern with TLSv1.1 as the fallback: a
                        // failing TLS or TLSv1.2 becomes TLSv1.1, anything else becomes TLS. This
                        // attempt has no catch of its own, so its failure ends the TLS setup in
                        // the outer catch.
                        if (contextOk == false)
                        {
                            if (tlsVersion.length() >= 1 && !tlsVersion.equalsIgnoreCase("TLS") && !tlsVersion.equalsIgnoreCase("TLSv1.0") && !tlsVersion.equalsIgnoreCase("TLSv1.2"))
                            {
                                tlsVersion = "TLS";
                            }
                            else
                            {
                                tlsVersion = "TLSv1.1";
                            }

                            sslContext = SSLContext.getInstance(tlsVersion);
                            sslContext.init(km, null, null);
                        }
                    }

                    step = 17;
                    // The server socket factory of the chosen context creates the TLS listener in
                    // every bind attempt below.
                    SSLServerSocketFactory egyenesssl = sslContext.getServerSocketFactory();

                    step = 20;

                    String str = "";
                    // Bind order matches the TCP listener: a named address, then the local
                    // address, then every interface; with "all" or "*", every interface first and
                    // then the local address; with no setting, the local address first and then
                    // every interface. Each listener gets a backlog of 10.
                    if (app.wpapiBindAddress.length() > 0)
                    {
                        if (!app.wpapiBindAddress.equalsIgnoreCase("all") && !app.wpapiBindAddress.equals("*"))
                        {
                            try
                            {
                                if (app.logLevel >= 5)
                                {
                                    str = app.wpapiBindAddress;
                                }
                                tlsServer = egyenesssl.createServerSocket(app.wpapiTlsPort, 10, InetAddress.getByName(app.wpapiBindAddress));
                            }
                            catch (Throwable e)
                            {
                                tlsServer = null;
                                log(5, "EVENT,(warn) tls cannot bind C");
                            }
                            if (tlsServer == null)
                            {
                                try
                                {
                                    if (app.logLevel >= 5)
                                    {
                                        str = app.getLocalAddress();
                                    }
                                    tlsServer = egyenesssl.createServerSocket(
                                        app.wpapiTlsPort, 10, InetAddress.getByName(app.getLocalAddress()));
                                }
                                catch (Throwable e)
                                {
                                    tlsServer = null;
                                    log(5, "EVENT,(warn) tls cannot bind D");
                                }

                            }
                            if (tlsServer == null)
                            {
                                try
                                {
                                    if (app.logLevel >= 5)
                                    {
                                        str = "*";
                                    }
                                    tlsServer = egyenesssl.createServerSocket(app.wpapiTlsPort);
                                }
                                catch (Throwable e)
                                {
                                    tlsServer = null;
                                    log(5, "EVENT,(warn) tls cannot bind E");
                                }

                            }
                        }
                        else
                        {
                            try
                            {
                                if (app.logLevel >= 5)
                                {
                                    str = "*";
                                }
                                tlsServer = egyenesssl.createServerSocket(app.wpapiTlsPort);
                            }
                            catch (Throwable e)
                            {
                                tlsServer = null;
                                log(5, "EVENT,(warn) tls cannot bind A");
                            }
                            if (tlsServer == null)
                            {
                                try
                                {
                                    if (app.logLevel >= 5)
                                    {
                                        str = app.getLocalAddress();
                                    }
                                    tlsServer = egyenesssl.createServerSocket(
                                        app.wpapiTlsPort, 10, InetAddress.getByName(app.getLocalAddress()));
                                }
                                catch (Throwable e)
                                {
                                    tlsServer = null;
                                    log(5, "EVENT,(warn) tls cannot bind B");
                                }
                            }
                        }
                    }
                    else
                    {
                        try
                        {
                            if (app.logLevel >= 5)
                            {
                                str = app.getLocalAddress();
                            }
                            tlsServer = egyenesssl.createServerSocket(app.wpapiTlsPort, 10, InetAddress.getByName(app.getLocalAddress()));
                        }
                        catch (Throwable e)
                        {
                            tlsServer = null;
                            log(5, "EVENT,(warn) tls cannot bind F");
                        }
                        if (tlsServer == null)
                        {
                            try
                            {
                                if (app.logLevel >= 5)
                                {
                                    str = "*";
                                }
                                tlsServer = egyenesssl.createServerSocket(app.wpapiTlsPort);
                            }
                            catch (Throwable e)
                            {
                                tlsServer = null;
                                log(5, "EVENT,(warn) tls cannot bind G");
                            }
                        }
                    }
                    step = 21;
                    // On success the protocol that worked is stored in tlsVersionOverride, in the
                    // core and in the succtlsversion setting, so later starts try it first.
                    if (tlsServer != null)
                    {
                        if (tlsVersion.length() > 0)
                        {
                            tlsVersionOverride = tlsVersion;
                            app.successTlsVersion = tlsVersionOverride;
                            app.setSettingString("succtlsversion", tlsVersionOverride);
                        }

                        // serverState 2 marks a listening server; the TCP block may set it again,
                        // and a connect address below replaces it with 1.
                        serverState = 2;
                        tlsServerState = 1;
                        log(5, "EVENT,wpapi tls listen on " + str + ":" + PhoneCore.toStr(app.wpapiTlsPort) + " with " + tlsVersion + " loaded from " + PhoneCore.toStr(certloaded));
                    }
                    else
                    {
                        log(5, "WARNING,wpapi tls failed to listen on " + str + ":" + PhoneCore.toStr(app.wpapiTlsPort) + " with " + tlsVersion + " loaded from " + PhoneCore.toStr(certloaded));
                    }
                }
                catch (Throwable e)
                {
                    tlsServer = null;
                    app.logError(4, "(wpapi) tls listen (" + PhoneCore.toStr(step) + ")", e);
                }
            }

            step = 23;
            // Plain TCP runs when its port is above 1, unless a TLS listener is already up on the
            // same port number.
            if (app.wpapiTcpPort > 1 && (tlsServerState < 1 || app.wpapiTcpPort != app.wpapiTlsPort))
            {
                String str = "";
                if (app.wpapiBindAddress.length() > 0)
                {
                    if (!app.wpapiBindAddress.equalsIgnoreCase("all") && !app.wpapiBindAddress.equals("*"))
                    {
                        try
                        {
                            if (app.logLevel >= 5)
                            {
                                str = app.wpapiBindAddress;
                            }
                            tcpServer = new ServerSocket(app.wpapiTcpPort, 10, InetAddress.getByName(app.wpapiBindAddress));
                        }
                        catch (Throwable e)
                        {
                            tcpServer = null;
                            log(5, "EVENT,(warn) tcp cannot bind C");
                        }

                        if (tcpServer == null)
                        {
                            try
                            {
                                if (app.logLevel >= 5)
                                {
                                    str = app.getLocalAddress();
                                }
                                tcpServer = new ServerSocket(
                                    app.wpapiTcpPort, 10, InetAddress.getByName(app.getLocalAddress()));
                            }
                            catch (Throwable e)
                            {
                                tcpServer = null;
                                log(5, "EVENT,(warn) tcp cannot bind D");
                            }

                        }
                        if (tcpServer == null)
                        {
                            try
                            {
                                if (app.logLevel >= 5)
                                {
                                    str = "*";
                                }
                                tcpServer = new ServerSocket(app.wpapiTcpPort);
                            }
                            catch (Throwable e)
                            {
                                tcpServer = null;
                                log(5, "EVENT,(warn) tcp cannot bind E");
                            }

                        }
                    }
                    else
                    {
                        try
                        {
                            if (app.logLevel >= 5)
                            {
                                str = "*";
                            }
                            tcpServer = new ServerSocket(app.wpapiTcpPort);
                        }
                        catch (Throwable e)
                        {
                            tcpServer = null;
                            log(5, "EVENT,(warn) tcp cannot bind A");
                        }
                        if (tcpServer == null)
                        {
                            try
                            {
                                if (app.logLevel >= 5)
                                {
                                    str = app.getLocalAddress();
                                }
                                tcpServer = new ServerSocket(app.wpapiTcpPort, 10, InetAddress.getByName(app.getLocalAddress()));
                            }
                            catch (Throwable e)
                            {
                                tcpServer = null;
                                log(5, "EVENT,(warn) tcp cannot bind B");
                            }
                        }
                    }
                }
                else
                {
                    try
                    {
                        if (app.logLevel >= 5)
                        {
                            str = app.getLocalAddress();
                        }
                        tcpServer = new ServerSocket(app.wpapiTcpPort, 10, InetAddress.getByName(app.getLocalAddress()));
                    }
                    catch (Throwable e)
                    {
                        tcpServer = null;
                        log(5, "EVENT,(warn) tcp cannot bind F");
                    }
                    if (tcpServer == null)
                    {
                        try
                        {
                            if (app.logLevel >= 5)
                            {
                                str = "*";
                            }
                            tcpServer = new ServerSocket(app.wpapiTcpPort);
                        }
                        catch (Throwable e)
                        {
                            tcpServer = null;
                            log(5, "EVENT,(warn) tcp cannot bind G");
                        }
                    }
                }

                // A failed TCP bind only logs a warning; start still succeeds when any other
                // transport is ready.
                if (tcpServer != null)
                {
                    serverState = 2;
                    tcpServerState = 1;
                    log(5, "EVENT,wpapi tcp listen on " + str + ":" + PhoneCore.toStr(app.wpapiTcpPort));
                }
                else
                {
                    log(5, "WARNING,wpapi tcp failed to listen on " + str + ":" + PhoneCore.toStr(app.wpapiTcpPort));
                }
            }

            step = 26;
            // No socket is opened here. A connect address longer than two chars only sets
            // tcpClientState to 1, which makes startListeners start a task for the outgoing
            // connection.
            if (app.wpapiConnectAddress.length() > 2)
            {
                try
                {
                    step = 27;
                    serverState = 1;
                    tcpClientState = 1;
                    log(5, "EVENT,wpapi will connect to  " + app.wpapiConnectAddress);
                }
                catch (Throwable e)
                {
                    app.logError(4, "(wpapi) connect (" + PhoneCore.toStr(step) + ") " + app.wpapiConnectAddress, e);
                }
                ;
            }

            // start reports success when at least one transport is ready, and sends the START,api
            // notification through the core.
            if (tcpServerState > 0 || tlsServerState > 0 || tcpClientState > 0 || udpState > 0)
            {
                step = 31;
                log(3, "EVENT, wpapi started successfully " + PhoneCore.toStr(serverState));
                terminated = false;

                app.sendNotification("START,api", 270);
                return true;
            }
            else
            {
                log(2, "WARNING, failed to start wpapi at " + app.wpapiBindAddress + " tcp: " + PhoneCore.toStr(app.wpapiTcpPort) + " tls: " + PhoneCore.toStr(app.wpapiTlsPort) + " udp: " + PhoneCore.toStr(app.wpapiUdpPort) + " " + app.wpapiConnectAddress + " " + PhoneCore.toStr(PhoneCore.forceTls));
            }
        }
        catch (Throwable e)
        {
            app.logError(4, "wpapi init (" + PhoneCore.toStr(step) + ") ", e);
        }

        // Every failure path reaches this point and closes whatever was opened; mode 0 closes all,
        // and 1 only marks the caller in the log line.
        closeConnections(0, 1);
        return false;
    }

    /**
     * Abort all runners, listeners
     */
    public void terminate()
    {
        // terminated is set first so worker loops see it at their next check, then each task is
        // asked to abort, everything is closed, the states are cleared and the instance is removed
        // from the core. Each stage has its own catch so a failure in one does not skip the rest.
        try
        {
            if (app != null && app.logLevel >= 8)
            {
                log(8, "EVENT, wpapi terminate");
            }
            terminated = true;
            stopAllClients = true;
            if (tcpClientHandlerThread != null)
            {
                tcpClientHandlerThread.requestAbort();
            }

            tcpClientHandlerThread = null;
            if (srvWebSocket != null)
            {
                srvWebSocket.requestAbort();
            }

            srvWebSocket = null;
            if (tcpServerThread != null)
            {
                tcpServerThread.requestAbort();
            }

            tcpServerThread = null;
            if (tlsServerThread != null)
            {
                tlsServerThread.requestAbort();
            }

            tlsServerThread = null;
            if (udpThread != null)
            {
                udpThread.requestAbort();
            }

            udpThread = null;
        }
        catch (Throwable e)
        {
        }
        ;

        try
        {
            // Runs after terminated is set, so closeConnections treats the call as closing all,
            // whatever mode it is given.
            closeConnections(0, 42);
        }
        catch (Throwable e)
        {
        }

        try
        {
            serverState = 0;
            tcpServerState = 0;
            tlsServerState = 0;
            tcpClientState = 0;
            udpState = 0;
            terminated = true;
        }
        catch (Throwable e)
        {
        }

        try
        {
            // Removes the core's reference so notifications no longer reach this instance;
            // handleTcpClient's restart path then installs a new one.
            if (app != null && app.quariVia != null)
            {
                app.quariVia.wpapi = null;
            }
        }
        catch (Throwable e)
        {
        }
    }

    /**
     * Sends a close frame only for a websocket in state 1 or 2 with a stream; errors are swallowed
     * because the connection is usually closing anyway.
     */
    public void closeWebSocket(OutputStream ostr, WebSocketConnection socket)
    {
        try
        {
            if (socket != null && (socket.state == 1 || socket.state == 2) && ostr != null)
            {
                if (app.logLevel >= 8)
                {
                    log(8, "EVENT, wpapi close websocket");
                }

                // The state moves to 3 before writing, so a second call for the same socket skips
                // the write.
                if (socket.state < 3)
                {
                    socket.state = 3;
                }

                // Two bytes form a close frame header with a zero payload length; the second byte
                // stays 0 from array initialisation.
                byte abClose[] = new byte[2];
                abClose[0] = (byte)136;
                ostr.write(abClose, 0, 2);
            }
        }
        catch (Throwable e)
        {
        }
    }

    /**
     * Close connections
     * @param mode 0,-2: all, 3: udp, 1: tcp client, 2: tcp server, 4: tls server
     * @param from internal debug source marker
     */
    public void closeConnections(int mode, int from)
    {
        // mode picks the transport and from only marks the caller in the log. All exceptions are
        // swallowed, so callers can use this in shutdown paths without checks.
        try
        {
            boolean tcpclient = false;
            boolean udp = false;
            boolean tcpserver = false;
            boolean tlsserver = false;
            boolean all = false;

            // A single-transport mode widens to all when that transport had data (state 2) or when
            // no other transport had any. Example: mode 2 with tcpServerState 1 and udpState 2
            // closes only the TCP listener, while mode 2 with tcpServerState 2 closes everything.
            if (mode == 0 || mode == -2)
            {
                all = true;
            }
            else if (mode == 3)
            {
                udp = true;
                if (udpState >= 2 || (tcpServerState < 2 && tlsServerState < 2 && tcpClientState < 2))
                {
                    all = true;
                }
            }
            else if (mode == 2)
            {
                tcpserver = true;
                if (tcpServerState >= 2 || (tlsServerState < 2 && udpState < 2 && tcpClientState < 2))
                {
                    all = true;
                }
            }
            else if (mode == 4)
            {
                tlsserver = true;
                if (tlsServerState >= 2 || (tcpServerState < 2 && udpState < 2 && tcpClientState < 2))
                {
                    all = true;
                }
            }
            else if (mode == 1)
            {
                tcpclient = true;
                if (tcpClientState >= 2 || (tcpServerState < 2 && tlsServerState < 2 && udpState < 2))
                {
                    all = true;
                }
            }

            // Any close during shutdown, or without a core, closes everything.
            if (terminated || app == null || app.terminating)
            {
                all = true;
            }

            if (all)
            {
                udp = true;
                tcpserver = true;
                tlsserver = true;
                tcpclient = true;
            }

            log(3, "EVENT wpapi closing from " + PhoneCore.toStr(from) + ". all: " + PhoneCore.boolToStr(all) + ", all: " + PhoneCore.boolToStr(all) + ", udp: " + PhoneCore.boolToStr(udp) + ", tcpsrv: " + PhoneCore.boolToStr(tcpserver) + ", tcpsrv: " + PhoneCore.boolToStr(tlsserver) + ", tcpclient: " + PhoneCore.boolToStr(
                tcpclient));

            if (all)
            {
                stopAllClients = true;
            }
            if (tcpserver)
            {
                stopTcpServer = true;
            }
            if (tlsserver)
            {
                stopTlsServer = true;
            }

            // The active websocket is dropped when both listeners close, or when one closes and
            // the other has no client with data. Example: mode 4 with tcpServerState 1 drops it;
            // mode 4 with tcpServerState 2 keeps it.
            boolean closewebsocket = false;
            if (tcpserver && tlsserver)
            {
                closewebsocket = true;
            }
            else if (!tcpserver && !tlsserver)
            {
                closewebsocket = false;
            }
            else if (mode == 2 && tlsServerState < 2)
            {
                closewebsocket = true;
            }
            else if (mode == 4 && tcpServerState < 2)
            {
                closewebsocket = true;
            }

            // Client sessions are closed before the listener sockets, with the same mode, so each
            // session's close frame is written while its stream is still usable.
            closeClients(mode, 2);

            if (closewebsocket && activeWebSocket != null)
            {
                try
                {
                    activeWebSocket.close(true);
                    activeWebSocket = null;
                }
                catch (Throwable e)
                {
                }
                ;
            }

            // The handler task of the newest accepted client is aborted only when everything
            // closes.
            if (all)
            {
                if (tcpClientHandlerThread != null)
                {
                    tcpClientHandlerThread.requestAbort();
                }

                tcpClientHandlerThread = null;
            }

            // Closing a listener makes a blocked accept in runTcpServer throw; with the state at 0
            // that loop then ends.
            if (tcpserver)
            {
                if (tcpServer != null)
                {
                    try
                    {
                        tcpServer.close();
                    }
                    catch (Throwable e)
                    {
                    }
                    ;
                }
                tcpServer = null;
                tcpServerState = 0;
                if (tcpServerThread != null)
                {
                    tcpServerThread.requestAbort();
                }

                tcpServerThread = null;
            }

            if (tlsserver)
            {
                if (tlsServer != null)
                {
                    try
                    {
                        tlsServer.close();
                    }
                    catch (Throwable e)
                    {
                    }
                    ;
                }

                tlsServer = null;
                tlsServerState = 0;
                if (tlsServerThread != null)
                {
                    tlsServerThread.requestAbort();
                }

                tlsServerThread = null;
            }

            // Closing UDP also aborts the task started for UDP; a blocked receive in runUdp throws
            // once the socket is closed.
            if (udp)
            {
                if (udpSocket != null)
                {
                    try
                    {
                        udpSocket.close();
                    }
                    catch (Throwable e)
                    {
                    }
                    ;
                }
                udpSocket = null;
                udpState = 0;
                if (srvWebSocket != null)
                {
                    srvWebSocket.requestAbort();
                }

                srvWebSocket = null;
            }

            // The outgoing connection has no socket of its own here; closeClients already closed
            // tcpClient, so only the state and the task remain.
            if (tcpclient)
            {
                tcpClientState = 0;
                if (udpThread != null)
                {
                    udpThread.requestAbort();
                }

                udpThread = null;
            }

            // The counters reset and firstResend is set so that the next successful send replays
            // any cached notifications.
            if (all)
            {
                serverState = 0;
                firstResend = true;
                receivedCount = 0;
                sentCount = 0;
                commandCount = 0;
            }

            if (all)
            {
                if (tcpServerState > 1)
                {
                    tcpServerState = 1;
                }

                if (tlsServerState > 1)
                {
                    tlsServerState = 1;
                }

                if (tcpClientState > 1)
                {
                    tcpClientState = 1;
                }

                if (udpState > 1)
                {
                    udpState = 1;
                }

            }
            else if (tcpserver)
            {
                if (tcpServerState > 1 && (tlsServerState > 1 || tcpClientState > 1 || udpState > 1))
                {
                    tcpServerState = 1;
                }

            }
            else if (tlsserver)
            {
                if (tlsServerState > 1 && (tcpServerState > 1 || tcpClientState > 1 || udpState > 1))
                {
                    tlsServerState = 1;
                }

            }
            else if (tcpclient)
            {
                if (tcpClientState > 1 && (tlsServerState > 1 || tcpServerState > 1 || udpState > 1))
                {
                    tcpClientState = 1;
                }

            }
            else if (udp)
            {
                if (udpState > 1 && (tlsServerState > 1 || tcpClientState > 1 || tcpServerState > 1))
                {
                    udpState = 1;
                }

            }
        }
        catch (Throwable e)
        {
        }
    }

    /**
     * Close all clients from socket list
     * @param mode 0,-2: all, 3: udp, 1: tcp client, 2: tcp server, 4: tls server
     * @param from internal debug source marker
     */
    public void closeClients(int mode, int from)
    {
        // Same mode rules as closeConnections, but only sessions and the outgoing socket are
        // closed; the listener and UDP sockets stay open.
        try
        {
            boolean tcpclient = false;
            boolean udp = false;
            boolean tcpserver = false;
            boolean tlsserver = false;
            boolean all = false;

            if (mode == 0 || mode == -2)
            {
                all = true;
            }
            else if (mode == 3)
            {
                udp = true;
                if (udpState >= 2 || (tcpServerState < 2 && tlsServerState < 2 && tcpClientState < 2))
                {
                    all = true;
                }
            }
            else if (mode == 2)
            {
                tcpserver = true;
                if (tcpServerState >= 2 || (tlsServerState < 2 && udpState < 2 && tcpClientState < 2))
                {
                    all = true;
                }
            }
            else if (mode == 4)
            {
                tlsserver = true;
                if (tlsServerState >= 2 || (tcpServerState < 2 && udpState < 2 && tcpClientState < 2))
                {
                    all = true;
                }
            }
            else if (mode == 1)
            {
                tcpclient = true;
                if (tcpClientState >= 2 || (tcpServerState < 2 && tlsServerState < 2 && udpState < 2))
                {
                    all = true;
                }
            }

            // During shutdown, or without a core, every session is closed regardless of mode.
            if (terminated || app == null || app.terminating)
            {
                all = true;
            }

            if (all)
            {
                udp = true;
                tcpserver = true;
                tlsserver = true;
                tcpclient = true;
            }

            if (app.logLevel >= 8)
            {
                log(8, "EVENT, wpapi close clients from " + PhoneCore.toStr(from) + ". all: " + PhoneCore.boolToStr(all) + ", all: " + PhoneCore.boolToStr(all) + ", udp: " + PhoneCore.boolToStr(udp) + ", tcpsrv: " + PhoneCore.boolToStr(tcpserver) + ", tcpsrv: " + PhoneCore.boolToStr(tlsserver) + ", tcpclient: " + PhoneCore.boolToStr(
                    tcpclient));
            }

            // Same websocket rule as closeConnections: both listeners, or one listener while the
            // other has no client with data.
            boolean closewebsocket = false;
            if (tcpserver && tlsserver)
            {
                closewebsocket = true;
            }
            else if (!tcpserver && !tlsserver)
            {
                closewebsocket = false;
            }
            else if (mode == 2 && tlsServerState < 2)
            {
                closewebsocket = true;
            }
            else if (mode == 4 && tcpServerState < 2)
            {
                closewebsocket = true;
            }

            // removeClients matches sessions by socket type: 2 for plain TCP, 4 for TLS, 1 for the
            // outgoing connection; code 0 then removes the rest and drops the list.
            if (tcpserver)
            {
                removeClients(null, true, 2);
            }

            if (tlsserver)
            {
                removeClients(null, true, 4);
            }

            if (tcpclient)
            {
                removeClients(null, true, 1);
                if (tcpClient != null)
                {
                    try
                    {
                        tcpClient.close();
                    }
                    catch (Throwable e)
                    {
                    }
                }
                tcpClient = null;
            }

            if (all)
            {
                removeClients(null, true, 0);
            }

            // Forgetting the detected protocol makes the next connection detect websocket, HTTP
            // and reply format anew in handleTcpClient and processCommand.
            if (closewebsocket)
            {
                wsState = -1;
                cacheType = -1;
                httpMode = -1;
                activeWebSocket = null;
            }

            // The listeners stay open here, so a transport that had data (2) returns to ready (1)
            // and waits for a new client.
            if (all)
            {
                lastStream = null;
                activeWebSocket = null;
                firstResend = true;
                sentCount = 0;
                receivedCount = 0;
                commandCount = 0;
                if (tcpServerState > 1)
                {
                    tcpServerState = 1;
                }

                if (tlsServerState > 1)
                {
                    tlsServerState = 1;
                }

                if (tcpClientState > 1)
                {
                    tcpClientState = 1;
                }

                if (udpState > 1)
                {
                    udpState = 1;
                }

            }
            else if (tcpserver)
            {
                if (tcpServerState > 1 && (tlsServerState > 1 || tcpClientState > 1 || udpState > 1))
                {
                    tcpServerState = 1;
                }

            }
            else if (tlsserver)
            {
                if (tlsServerState > 1 && (tcpServerState > 1 || tcpClientState > 1 || udpState > 1))
                {
                    tlsServerState = 1;
                }

            }
            else if (tcpclient)
            {
                if (tcpClientState > 1 && (tlsServerState > 1 || tcpServerState > 1 || udpState > 1))
                {
                    tcpClientState = 1;
                }

            }
            else if (udp)
            {
                if (udpState > 1 && (tlsServerState > 1 || tcpClientState > 1 || tcpServerState > 1))
                {
                    udpState = 1;
                }

            }
        }
        catch (Throwable e)
        {
        }
    }

    /**
     * Send raw payload on a stream, framed when a websocket is given
     * @param ostr Stream
     * @param socket WebSocket or NULL
     * @param abResponse Payload to send
     * @param len Payload size
     * @return success
     */
    public boolean sendRaw(OutputStream ostr, WebSocketConnection socket, byte abResponse[], int len)
    {
        int step = 0;
        try
        {
            step = 1;
            // Nothing is sent for an empty payload, a null array or stream, or after terminate;
            // the caller then sees false.
            if (len < 1 || abResponse == null || ostr == null || terminated)
            {
                return false;
            }
            // With a websocket the payload is copied into the session's pending buffer, which
            // grows to len plus 256 bytes when too small. encodeFrame is given the payload length
            // and returns the total size, and the frame is written from that same buffer.
            if (socket != null)
            {
                step = 9;

                if (app.logLevel >= 8)
                {
                    log(8, "EVENT, wpapi send on websocket a " + PhoneCore.toStr(len) + " " + PhoneCore.bytesToString(abResponse, 0, len));
                }

                if (socket.pendingBuffer == null || socket.pendingBuffer.length < (len + 256))
                {
                    socket.pendingBuffer = new byte[len + 256];
                }

                step = 10;
                System.arraycopy(abResponse, 0, socket.pendingBuffer, 0, len);

                step = 11;
                int dsz = socket.encodeFrame(socket.pendingBuffer, len, 0);
                step = 12;
                if (dsz > 0)
                {
                    step = 13;

                    if (app.logLevel >= 8)
                    {
                        log(8, "EVENT, wpapi send on websocket b " + PhoneCore.toStr(len) + " " + PhoneCore.toStr(dsz));
                    }
                    step = 208;
                    ostr.write(socket.pendingBuffer, 0, dsz);
                    return true;
                }
                // A frame size of 0 or less only logs a warning and falls through, so the payload
                // then goes out unframed on the plain stream.
                if (app.logLevel >= 5)
                {
                    log(5, "WARNING, (websocket) send size ret " + PhoneCore.toStr(dsz));
                }
            }

            step = 14;

            if (app.logLevel >= 8)
            {
                log(8, "EVENT, wpapi send on tcp " + PhoneCore.toStr(len) + " " + PhoneCore.bytesToString(abResponse, 0, len));
            }

            step = 15;
            ostr.write(abResponse, 0, len);
            return true;
        }
        catch (Throwable e)
        {
            // Send errors are logged only while running and at logLevel 5 or more, and the method
            // returns false instead of throwing.
            if (!terminated && !app.terminating && app != null && app.logLevel >= 5)
            {
                if (e == null)
                {
                    log(5, "ERROR on wpapi send tcp b (" + PhoneCore.toStr(step) + " " + PhoneCore.toStr(len) + ")");
                }
                else
                {
                    String msg = e.toString();
                    if (msg != null)
                    {
                        log(5, "ERROR on wpapi send tcp b (" + PhoneCore.toStr(step) + " " + PhoneCore.toStr(len) + ") " + msg);
                    }
                    else
                    {
                        log(5, "ERROR on wpapi send tcp b (" + PhoneCore.toStr(step) + " " + PhoneCore.toStr(len) + ")");
                    }
                }

            }
            return false;
        }
    }

    /**
     * Send payload to all clients
     * @param abResponse Payload to send
     * @param len Payload size
     * @return success
     */
    public boolean send(byte abResponse[], int len)
    {
        // Mode 0 with no client sends to UDP and to every listed session without the readiness
        // check that mode -2 applies.
        return sendToClients(null, 0, abResponse, len);
    }

    /**
     * Send payload to selected / all clients
     * @param client null, as broadcast
     * @param mode -2: only to clients ready to receive, 3: udp
     * @param abResponse Payload to send
     * @param len Payload size
     * @return success
     */
    @SuppressWarnings({"unchecked"})
    public synchronized boolean sendToClients(ClientSession client, int mode, byte abResponse[], int len)
    {
        // Synchronized so only one thread writes to the sockets at a time. Order: a UDP datagram
        // when UDP is ready and the peer port is above 2, and mode 3 returns right after it; then
        // the given client, or every listed session; finally lastStream as a fallback. ok is true
        // when any of these writes succeeded.
        int step = 0;
        boolean ok = false;

        try
        {

            step = 1;
            if (len < 1 || abResponse == null)
            {
                step = 2;
                if (app.logLevel >= 6)
                {
                    log(6, "WARNING, wpapi invalid send " + PhoneCore.toStr(len) + " " + PhoneCore.bytesToString(abResponse, 0, len));
                }
                return false;
            }

            // With no ready transport nothing is sent and false is returned, so sendText may cache
            // the text for later.
            if (terminated || (tcpServerState < 1 && tlsServerState < 1 && tcpClientState < 1 && udpState < 1))
            {
                if (app.logLevel >= 5 && (warnNotSending || !PhoneCore.bytesToString(abResponse, 0, len).contains("LOG,")))
                {
                    warnNotSending = false;
                    if (terminated)
                    {
                        log(5, "EVENT, wpapi not sending on terminated " + PhoneCore.toStr(len) + " " + PhoneCore.bytesToString(abResponse, 0, len));
                    }
                    else if (startTime != 0 && PhoneCore.now() - startTime < 5000)
                    {
                        log(5, "EVENT, wpapi not sending on startup " + PhoneCore.toStr(len) + " " + PhoneCore.toStr(serverState) + " " + PhoneCore.bytesToString(abResponse, 0, len));
                    }
                    else
                    {
                        log(5, "EVENT, wpapi not sending on not running " + PhoneCore.toStr(len) + " " + PhoneCore.toStr(serverState) + " " + PhoneCore.bytesToString(abResponse, 0, len));
                    }
                }
                return false;
            }

            step = 6;
            if (udpState > 0 && udpSocket != null && remotePort > 2)
            {
                try
                {
                    if (app.logLevel >= 8)
                    {
                        log(8, "EVENT, wpapi send on udp " + PhoneCore.toStr(len) + " " + PhoneCore.bytesToString(abResponse, 0, len));
                    }
                    // The datagram goes to the peer that start or runUdp chose; a send failure is
                    // logged and the TCP paths are still tried.
                    DatagramPacket packet = new DatagramPacket(abResponse, abResponse.length, InetAddress.getByName(remoteAddress), remotePort);
                    udpSocket.send(packet);
                    ok = true;
                    if (mode == 3)
                    {
                        return true;
                    }
                }
                catch (Throwable e)
                {
                    if (!terminated && !app.terminating)
                    {
                        log(3, "ERROR on wpapi send c " + e.toString());
                    }
                }
            }

            step = 7;
            boolean gotoutgoing = false;
            // With a given client, mode -2 sends only if canSend allows it; other modes send as
            // long as the session has an output. gotoutgoing is also set when that output is
            // lastStream, so the fallback below does not write it twice.
            if (client != null && client.output != null && (mode != -2 || canSend(client, mode)))
            {
                step = 713;
                boolean wpapi = sendRaw(client.output, client.webSocket, abResponse, len);
                if (wpapi)
                {
                    ok = true;
                    sentCount++;
                    client.sent++;
                }
                if (wpapi || client.output == lastStream)
                {
                    gotoutgoing = true;
                }
            }
            else if (clientList != null)
            {
                step = 8;

                // Sessions with an output stream are first copied into the reusable clients list,
                // and sending walks that copy rather than clientList.
                if (clients == null)
                {
                    clients = Collections.synchronizedList(new LinkedList());
                }
                else
                {
                    clients.clear();
                }

                ClientSession cc = null;
                Iterator i = clientList.iterator();
                step = 91;

                for (; i.hasNext(); )
                {
                    cc = (ClientSession)i.next();
                    if (cc == null)
                    {
                        continue;
                    }
                    if (cc.output != null)
                    {
                        clients.add(cc);
                    }
                }
                step = 92;

                i = clients.iterator();
                step = 81;
                try
                {
                    for (; i.hasNext(); )
                    {
                        cc = (ClientSession)i.next();
                        if (cc == null)
                        {
                            continue;
                        }
                        step = 9;
                        // A listed session gets the message only while its socket reports
                        // connected, and for mode -2 only when canSend allows it.
                        if (cc.output != null && cc.socket.isConnected() && (mode != -2 || canSend(cc, mode)))
                        {
                            step = 10;
                            boolean wpapi = sendRaw(cc.output, cc.webSocket, abResponse, len);
                            if (wpapi)
                            {
                                ok = true;
                                sentCount++;
                                cc.sent++;
                            }
                            step = 820001;
                            if (cc.output == lastStream)
                            {
                                gotoutgoing = true;
                            }
                            step = 82;
                        }
                    }

                }
                catch (Throwable e)
                {
                    if ((terminated == false) && (app.terminating == false))
                    {
                        if (app != null && app.logLevel >= 5 && !ok)
                        {
                            if (e == null)
                            {
                                log(3, "WARNING on wpapi send b inner (" + PhoneCore.toStr(step) + " " + PhoneCore.toStr(len) + ")");
                            }
                            else
                            {
                                String msg = e.toString();
                                if (msg != null)
                                {
                                    log(3, "WARNING on wpapi send b inner (" + PhoneCore.toStr(step) + " " + PhoneCore.toStr(len) + ") " + msg);
                                }
                                else
                                {
                                    log(3, "WARNING on wpapi send b inner (" + PhoneCore.toStr(step) + " " + PhoneCore.toStr(len) + ")");
                                }
                            }
                        }
                    }
                }
            }

            step = 11;
            // The fallback needs a given client with a real socket type; the fallback session has
            // -1, so UDP replies never go to lastStream. It uses activeWebSocket for framing,
            // since lastStream may be a different connection than the client's.
            if (lastStream != null && !gotoutgoing && client != null && client.socketType != -1 && (mode != -2 || canSend(client, mode)))
            {
                step = 712;
                boolean wpapi = sendRaw(lastStream, activeWebSocket, abResponse, len);
                if (wpapi)
                {
                    ok = true;
                    sentCount++;
                    if (client != null)
                    {
                        client.sent++;
                    }
                }
            }

            step = 13;

            // Logging of an undelivered message follows the warnNoClient rule: the first one at
            // level 5, later ones without "LOG," only at level 8.
            if (!ok && app.logLevel >= 5 && (warnNoClient || PhoneCore.bytesToString(abResponse, 0, len).contains("LOG,") == false))
            {
                step = 14;
                if (warnNoClient)
                {
                    log(5, "EVENT, wpapi (warn) no client socket (yet) " + PhoneCore.toStr(len) + " " + PhoneCore.bytesToString(abResponse, 0, len));
                }
                else if (app.logLevel >= 8)
                {
                    log(8, "EVENT, wpapi (warn) no client socket (yet) " + PhoneCore.toStr(len) + " " + PhoneCore.bytesToString(abResponse, 0, len));
                }
                warnNoClient = false;
            }
            return ok;
        }
        catch (Throwable e)
        {
            if (terminated == false && app.terminating == false)
            {
                if (app != null && app.logLevel >= 5 && !ok)
                {
                    if (e == null)
                    {
                        log(3, "ERROR on wpapi send b (" + PhoneCore.toStr(step) + " " + PhoneCore.toStr(len) + ")");
                    }
                    else
                    {
                        String msg = e.toString();
                        if (msg != null)
                        {
                            log(3, "ERROR on wpapi send b (" + PhoneCore.toStr(step) + " " + PhoneCore.toStr(len) + ") " + msg);
                        }
                        else
                        {
                            log(3, "ERROR on wpapi send b (" + PhoneCore.toStr(step) + " " + PhoneCore.toStr(len) + ")");
                        }
                    }
                }
            }
        }

        return ok;
    }

    /**
     * Replays the text cached while nobody could receive. from is the mode or source (3 for UDP)
     * and src only marks the caller in the log. Returns true when anything was delivered.
     */
    boolean resendCachedNotifications(ClientSession client, int from, int src)
    {
        try
        {
            if (terminated)
            {
                return false;
            }

            // Caching is off when the core's cacheNotifications is below 1, and nothing is
            // replayed then.
            if (app.cacheNotifications < 1)
            {
                return false;
            }

            if (!canSend(client, from))
            {
                return false;
            }

            // Over TCP (not from UDP and UDP not ready) a given client must be a finished
            // websocket or a plain TCP session, not HTTP, and must have run a command; a websocket
            // also needs traffic. Without a client, a websocket must have seen traffic.
            if (from != 3 && udpState <= 0)
            {
                if (client != null)
                {
                    if (wsState < 0)
                    {
                        return false;
                    }

                    if (wsState == 1)
                    {
                        return false;
                    }

                    if (client.webSocket != null && client.webSocket.state != 2)
                    {
                        return false;
                    }

                    if (client.webSocket != null && wsState > 1 && client.received < 1 && client.sent < 1)
                    {
                        return false;
                    }

                    if (client.httpMode > 0 && client.webSocket == null)
                    {
                        return false;
                    }

                    if (client.commands < 1)
                    {
                        return false;
                    }
                }
                else
                {
                    if (wsState > 1 && receivedCount < 1 && sentCount < 1)
                    {
                        return false;
                    }
                }
            }


            // The log line reports the cache length, -1 when there is no cache.
            if (app.apiLogLevel >= 5)
            {
                int len = -1;
                if (app.cachedNotifications != null)
                {
                    len = app.cachedNotifications.length();
                }
                if (client != null)
                {
                    log(5, "EVENT,resending cached notifications " + (client.webSocket == null ? "tcp" : "websocket") + " len " + PhoneCore.toStr(len) + " from: " + PhoneCore.toStr(from) + " code: " + PhoneCore.toStr(src) + " rec: " + PhoneCore.toStr(receivedCount) + " sent: " + PhoneCore.toStr(
                        sentCount));
                }
                else
                {
                    log(5, "EVENT,resending cached notifications len " + PhoneCore.toStr(len) + " from: " + PhoneCore.toStr(from) + " code: " + PhoneCore.toStr(src) + " rec: " + PhoneCore.toStr(receivedCount) + " sent: " + PhoneCore.toStr(sentCount));
                }
            }
            // The START lines are rebuilt from current state rather than taken from the cache, so
            // a client that missed them learns that the API and SIP are up.
            StringBuilder sb = new StringBuilder();

            if (app != null && app.quariVia != null && app.quariVia.afterstartdone == true)
            {
                sb.append("WPNOTIFICATION,START,api,NEOL \r\n");
            }

            if (app != null && app.quariVia != null && app.sipStartState >= 2)
            {
                sb.append("WPNOTIFICATION,START,sip,NEOL \r\n");
            }

            boolean ok = false;
            if (sb.length() > 0)
            {
                byte[] aa = PhoneCore.toBytes(sb.toString());
                // Mode -2 sends only to sessions that canSend allows, which keeps replayed text
                // away from HTTP clients.
                if (sendToClients(null, -2, aa, aa.length))
                {
                    ok = true;
                    firstResend = false;
                }

            }
            if (app.cachedNotifications != null && app.cachedNotifications.length() > 0)
            {
                if (app.apiLogLevel >= 5)
                {
                    log(5, "EVENT,resending cached notifications inner " + PhoneCore.toStr(app.cachedNotifications.length()));
                }
                byte aa[] = PhoneCore.toBytes(app.cachedNotifications.toString());
                if (sendToClients(null, -2, aa, aa.length))
                {
                    ok = true;
                }

                // The cache is dropped after one attempt whether or not it was delivered.
                app.cachedNotifications = null;
            }

            // Line status is refreshed after a replay when there was activity in the last 11000 ms
            // or a call is active or pending.
            if (ok && app != null && app.lineManager != null && (PhoneCore.now() - app.lastActivityTime < 11000 || app.hasActiveCall() || app.hasPendingCall()))
            {
                app.lineManager.refreshStatus();
            }

            if (ok)
            {
                firstResend = false;
            }

            return ok;
        }
        catch (Throwable e)
        {
            log(3, "ERROR on wpapi FirstResend " + e.toString());
            firstResend = false;
            return false;
        }
    }

    /**
     * Send text to all clients
     * @param tosend Text to send
     * @return success
     */
    public boolean broadcastText(String tosend)
    {
        // Broadcast with mode 0 that caches the text if nobody could take it.
        return sendText(null, 0, tosend, false);
    }

    /**
     * Send text
     * @param client null broadcast
     * @param mode -2: only to clients ready to receive
     * @param tosend Text to send
     * @param noCache true: do not cache the text when sending fails
     * @return success
     */
    public boolean sendText(ClientSession client, int mode, String tosend, boolean noCache)
    {
        // Returns whether any receiver got the text. On failure the text may be cached; on success
        // the first send also triggers the cache replay.
        boolean ok = false;
        try
        {
            if (terminated)
            {
                return false;
            }

            if (tosend == null || tosend.length() < 1)
            {
                return false;
            }

            byte aa[] = PhoneCore.toBytes(tosend);

            ok = sendToClients(client, mode, aa, aa.length);

            // Caching needs a send that failed while canSend still allows this receiver; with a
            // null client that means canSendAny, which is false only after terminate or for HTTP
            // without a websocket or UDP.
            if (!ok && terminated == false && canSend(client, mode))
            {
                if (noCache == false)
                {
                    if (app.cachedNotifications == null)
                    {
                        app.cachedNotifications = new StringBuilder();
                    }
                    // The cache is emptied before appending once it exceeds 90000 chars. Example:
                    // at 90001 chars the old text is discarded and only the new text is kept.
                    if (app.cachedNotifications.length() > 90000)
                    {
                        app.cachedNotifications.setLength(0);
                    }

                    app.cachedNotifications.append(tosend);
                    // tosend is not empty here, so the last char exists; a missing line end is
                    // added as CR LF.
                    if (tosend.charAt(tosend.length() - 1) != '\n')
                    {
                        app.cachedNotifications.append('\r');
                        app.cachedNotifications.append('\n');
                    }
                }
                // Counters reset and firstResend is set, so the next successful send replays the
                // cache.
                firstResend = true;
                sentCount = 0;
                receivedCount = 0;
                commandCount = 0;
            }
            else if (ok)
            {
                sentCount++;
                if (client != null)
                {
                    client.sent++;
                }
                // resendCachedNotifications calls sendToClients, not sendText, so this replay does
                // not recurse.
                if (firstResend && resendCachedNotifications(client, mode, 1))
                {
                    firstResend = false;
                }
            }
        }
        catch (Throwable e)
        {
            if (terminated == false && app.terminating == false)
            {
                log(3, "ERROR on wpapi send a " + e.toString());
            }

        }

        return ok;
    }

    /**
     * Add client socket to list
     * @param client
     */
    synchronized void addClient(ClientSession client)
    {
        try
        {
            if (client == null)
            {
                return;
            }

            // The list is created on first use because removeClients sets it to null when every
            // session is removed.
            if (clientList == null)
            {
                clientList = Collections.synchronizedList(new LinkedList());
            }
            clientList.add(client);
        }
        catch (Throwable e)
        {
        }
    }

    /**
     * Remove client sockets from list
     * @param client null: remove by socket type
     * @param close close if client<>null
     * @param code socket type, 0 or -2: all
     */
    synchronized void removeClients(ClientSession client, boolean close, int code)
    {
        // A given client matches only itself and the scan stops after it; with null, sessions
        // match by socket type, or all of them for code 0 or -2. close also closes everything the
        // session holds; without it the session is only unlisted.
        try
        {
            if (clientList == null)
            {
                return;
            }

            for (Iterator i = clientList.iterator(); i.hasNext(); )
            {
                ClientSession cc = (ClientSession)i.next();
                // Null entries are removed whenever they are met, even when they match nothing.
                if (cc == null)
                {
                    i.remove();
                    continue;
                }

                if (client != null && cc == client || client == null && (cc.socketType == code || code == 0 || code == -2))
                {

                    // Close order: close frame, websocket object, task abort, input, output,
                    // socket. References in lastStream, activeWebSocket and tcpClient are cleared
                    // when they point at what was closed.
                    if (close)
                    {
                        if (cc.output != null)
                        {
                            try
                            {
                                closeWebSocket(cc.output, cc.webSocket);
                            }
                            catch (Throwable e)
                            {
                            }
                        }

                        if (cc.webSocket != null)
                        {
                            try
                            {
                                cc.webSocket.close(true);
                                if (cc.webSocket == activeWebSocket)
                                {
                                    activeWebSocket = null;
                                }
                            }
                            catch (Throwable e)
                            {
                            }
                        }

                        if (cc.task != null)
                        {
                            try
                            {
                                cc.task.requestAbort();
                            }
                            catch (Throwable e)
                            {
                            }
                        }
                        if (cc.input != null)
                        {
                            try
                            {
                                cc.input.close();
                            }
                            catch (Throwable e)
                            {
                            }
                        }

                        if (cc.output != null)
                        {
                            try
                            {
                                cc.output.close();
                                if (cc.output == lastStream)
                                {
                                    lastStream = null;
                                }
                            }
                            catch (Throwable e)
                            {
                            }
                        }
                        if (cc.socket != null)
                        {
                            try
                            {
                                cc.socket.close();
                                if (cc.socket == tcpClient)
                                {
                                    tcpClient = null;
                                }
                            }
                            catch (Throwable e)
                            {
                            }
                        }

                    }

                    // Removal goes through the iterator so the scan can continue over the
                    // remaining sessions.
                    try
                    {
                        i.remove();
                    }
                    catch (Throwable e)
                    {
                    }
                    ;
                    if (client == null)
                    {
                        continue;
                    }
                    break;
                }

            }

        }
        catch (Throwable e)
        {
        }

        // Removing all without a client also clears and drops the list, so addClient creates a new
        // one for the next connection.
        if (client == null && (code == 0 || code == -2))
        {
            try
            {
                clientList.clear();
            }
            catch (Throwable e)
            {
            }
            ;
            clientList = null;
        }
    }

    /**
     * Handle single TCP client
     * @param processthr task running this client
     * @param serverSocket Socket type: 1:TCP-C, 2:TCP, 3: UDP, 4: TLS
     * @param socket TCP socket
     * @return data was received
     */
    public boolean handleTcpClient(AsyncTask processthr, int serverSocket, Socket socket)
    {
        // Serves one connection until it ends. It registers a ClientSession, reads into a buffer,
        // detects a websocket upgrade on inbound connections, and passes complete text to
        // processReceived; then it unlists the session and closes the streams. serverSocket is the
        // socket type. Returns true when any data was received, which runTcpClient uses to reset
        // its backoff.
        ClientSession client = null;
        int step = 0;
        InputStream istr = null;
        OutputStream ostr = null;
        WebSocketConnection wsConnection = null;
        int wsdata = -1; //-1: unknown, 0: no websocket, 1: handshake, 2: websocket
        boolean done = false;
        try
        {
            step = 13;
            // The first connection of each kind in this instance is recorded in the settings,
            // moving the saved state from 0 to 1.
            if (serverSocket == 4 && tlsConnectFlag < 1)
            {
                tlsConnectFlag = 1;
                if (tlsConnectState < 1)
                {
                    tlsConnectState = 1;
                    app.setSettingInt("tlscert_wsapitlsconnect", tlsConnectState);
                }
            }
            else if (serverSocket != 4 && nonTlsConnectFlag < 1)
            {
                nonTlsConnectFlag = 1;
                if (nonTlsConnectState < 1)
                {
                    nonTlsConnectState = 1;
                    app.setSettingInt("tlscert_wsapinontlsconnect", nonTlsConnectState);
                }
            }

            if (socket == null)
            {
                step = 12;
                if (app.logLevel >= 7)
                {
                    log(7, "EVENT,wpapi no tcp client was connected");
                }
                return false;
            }

            step = 131;
            if (socket.isConnected() == false)
            {
                step = 14;
                if (app.logLevel >= 7)
                {
                    log(7, "EVENT,wpapi new tcp client is already disconnected");
                }
                return false;
            }

            // TCP_NODELAY is set when the core's tcpNoDelay is non-zero; errors are ignored.
            try
            {
                if (app.tcpNoDelay != 0)
                {
                    socket.setTcpNoDelay(true);
                }
            }
            catch (Throwable e)
            {
            }

            step = 15;
            istr = socket.getInputStream();
            step = 16;
            ostr = socket.getOutputStream();
            step = 17;
            // Without both streams, whatever was opened is closed and false is returned before a
            // session exists.
            if (istr == null || ostr == null)
            {
                if (app.logLevel >= 7)
                {
                    log(7, "EVENT,wpapi cannot get stream for new tcp client");
                }
                if (istr != null)
                {
                    try
                    {
                        istr.close();
                        istr = null;
                    }
                    catch (Throwable e)
                    {
                    }
                }

                if (ostr != null)
                {
                    try
                    {
                        ostr.close();
                        ostr = null;
                    }
                    catch (Throwable e)
                    {
                    }
                }

                if (socket != null)
                {
                    try
                    {
                        socket.close();
                        socket = null;
                    }
                    catch (Throwable e)
                    {
                    }
                }

                return false;
            }

            step = 18;

            if (app.logLevel >= 5)
            {
                log(5, "EVENT,wpapi tcp client connected from " + socket.getRemoteSocketAddress().toString() + " to sock " + PhoneCore.toStr(serverSocket));
            }

            // The new session becomes the most recent stream at once, so replies meant for the
            // fallback go to it.
            client = new ClientSession(serverSocket, processthr, socket, istr, ostr);
            lastStream = ostr;
            // The first connection after the list emptied starts the counters at 0.
            if (clientList == null || clientList.size() < 1)
            {
                sentCount = 0;
                receivedCount = 0;
                commandCount = 0;
            }
            addClient(client);

            if (retryState == 0)
            {
                retryState = 1;
                sentCount = 0;
                receivedCount = 0;
                commandCount = 0;
                step = 19;
            }
            else
            {
                retryState = 2;
            }

            int rpos = 0;
            // Reads use at most the first 19980 bytes of the buffer; the extra room is not filled
            // by reads.
            byte[] rdbuff = new byte[21024];
            step = 300;

            for (; ; )
            {
                if (terminated || app == null || app.terminating)
                {
                    break;
                }

                step = 301;
                if (istr == null || ostr == null)
                {
                    step = 233;
                    if (app.logLevel >= 5)
                    {
                        log(5, "EVENT,wpapi no sock input output");
                    }
                    break;
                }

                step = 302;
                if (socket.isConnected() == false)
                {
                    if (app.logLevel >= 5)
                    {
                        log(7, "EVENT,wpapi tcp client disconnect detected");
                    }
                    break;
                }

                step = 303;
                // Fewer than 20 bytes of room left resets the position to 0, dropping the partial
                // data. Example: at position 19965 only 15 bytes are free, so the read starts over
                // at 0.
                if (19980 - rpos < 20)
                {
                    rpos = 0;
                }

                step = 304;
                int rb = istr.read(rdbuff, rpos, 19980 - rpos);
                // End of stream ends the loop and moves on to cleanup.
                if (rb == -1)
                {
                    step = 23;
                    log(5, "EVENT,wpapi disconnect detected: eof read");
                    break;
                }

                // A read result from 20001 to 20399 is cut to 19980 and one outside 1..20000 is
                // logged and discarded; the total position gets the same checks.
                if (rb > 20000 && rb < 20400)
                {
                    rb = 19980;
                }

                if (rb < 1 || rb > 20000)
                {
                    log(5, "EVENT,readlen problem a " + PhoneCore.toStr(rb) + " " + PhoneCore.toStr(rpos));
                    rpos = 0;
                }
                else
                {
                    rpos += rb;

                    if (rpos > 20000 && rpos < 20400)
                    {
                        rpos = 19980;
                    }

                    if (rpos < 1 || rpos > 20000)
                    {
                        log(5, "EVENT,readlen problem b " + PhoneCore.toStr(rb) + " " + PhoneCore.toStr(rpos));
                        rpos = 0;
                    }
                    else
                    {
                        // str2 is everything buffered since the position was last reset, not just
                        // this read, so text waiting for a complete HTTP header is seen whole.
                        String str2 = PhoneCore.bytesToString(rdbuff, 0, rpos);
                        // done becomes true on the first data, so the method reports that the
                        // connection carried traffic.
                        done = true;
                        lastStream = ostr;


                        // Data on a transport raises its state to 2, which the close methods read
                        // to decide how much to close.
                        if (serverSocket == 2)
                        {
                            tcpServerState = 2;
                        }
                        else if (serverSocket == 4)
                        {
                            tlsServerState = 2;
                        }
                        else if (serverSocket == 1)
                        {
                            tcpClientState = 2;
                        }

                        // Websocket detection runs once per inbound connection (wsdata -1); the
                        // outgoing connection and connections found to be plain skip it.
                        if (wsdata != 0 && serverSocket != 1)
                        {
                            if (wsdata < 0)
                            {
                                // Text the session still holds is put in front of the new bytes,
                                // so a request split across earlier calls is checked whole.
                                String str = client.pending + str2;

                                if (PhoneCore.forceTls > 0 && app.logLevel >= 7)
                                {
                                    log(7, "EVENT, check websocket " + PhoneCore.toStr(wsdata) + " " + PhoneCore.toStr(serverState) + ":\r\n" + str);
                                }

                                if (str.indexOf("GET ") == 0)
                                {
                                    // keep reading into the buffer until the whole http header arrived
                                    if (str.indexOf("\r\n\r\n") < 0)
                                    {
                                        if (app.logLevel >= 5)
                                        {
                                            log(5, "EVENT, waiting for http header eof " + PhoneCore.toStr(rpos));
                                        }
                                        continue;
                                    }

                                    // A GET whose header contains "Upgrade: websocket" starts the
                                    // handshake; the new connection object becomes both the
                                    // session's and the active websocket.
                                    if (str.indexOf("Upgrade: websocket") > 0)
                                    {
                                        log(5, "EVENT, websocket detected");
                                        wsdata = 1;
                                        wsState = 1;
                                        wsConnection = new WebSocketConnection(app);
                                        client.webSocket = wsConnection;
                                        activeWebSocket = wsConnection;
                                    }
                                    else
                                    {
                                        wsdata = 0;
                                        if (wsState < 0)
                                        {
                                            wsState = 0;
                                        }
                                    }
                                }
                                else if (str.length() >= 4)
                                {
                                    wsdata = 0;
                                    if (wsState < 0)
                                    {
                                        wsState = 0;
                                    }
                                }
                            }

                            if (wsdata > 0)
                            {
                                // Another connection may have taken over activeWebSocket; this one
                                // takes it back before handling its data.
                                if (wsConnection != null && activeWebSocket != wsConnection)
                                {
                                    activeWebSocket = wsConnection;
                                }

                                if (wsdata == 1)
                                {
                                    // During the handshake the whole text, held part included, is
                                    // encoded as UTF-8 and the held part is cleared, because the
                                    // connection object now has it.
                                    byte abResponse[] = PhoneCore.encodeString(client.pending + str2, "UTF-8");

                                    client.pending = "";

                                    rpos = wsConnection.parseReceived(abResponse, abResponse.length);
                                }
                                else
                                {
                                    // parseReceived returns the length of decoded payload, which
                                    // the code reads back from rdbuff; 0 means none yet and a
                                    // negative value an error.
                                    rpos = wsConnection.parseReceived(rdbuff, rpos);
                                }

                                // Output produced by parsing, such as the handshake answer, is
                                // written straight to this stream rather than through
                                // sendToClients.
                                if (wsConnection.getHasOutput())
                                {
                                    String instresp = wsConnection.getOutput();
                                    wsConnection.clearOutput();

                                    byte abResponse[] = PhoneCore.stringToBytes(instresp);
                                    if (app.logLevel >= 5)
                                    {
                                        if (app.logLevel >= 7)
                                        {
                                            log(7, "EVENT, websocket send quick answer " + instresp);
                                        }
                                        else
                                        {
                                            log(5, "EVENT, websocket send quick answer " + PhoneCore.toStr(instresp.length()));
                                        }
                                    }
                                    ostr.write(abResponse, 0, abResponse.length);
                                    // Once the handshake answer is written, the connection counts
                                    // as an open websocket and connect() is called on its object.
                                    if (wsdata == 1)
                                    {
                                        wsdata = 2;
                                        wsState = 2;
                                        wsConnection.connect();
                                    }
                                }

                                // No complete payload yet: the loop reads again, starting at
                                // buffer position 0.
                                if (rpos == 0)
                                {
                                    if (app.logLevel >= 7)
                                    {
                                        log(7, "EVENT, websocket waiting for more data " + PhoneCore.toStr(rpos));
                                    }
                                    continue;
                                }

                                // A negative result ends the connection.
                                if (rpos < 0)
                                {
                                    if (app.logLevel >= 5)
                                    {
                                        log(5, "EVENT, websocket err " + PhoneCore.toStr(rpos));
                                    }
                                    break;
                                }

                                processReceived(client, serverSocket, PhoneCore.bytesToString(rdbuff, 0, rpos));
                                // frames that came in the same read wait in the websocket cache
                                while (wsConnection.hasPendingFrame() && (rpos = wsConnection.parseReceived(rdbuff, 0)) > 0)
                                {
                                    processReceived(client, serverSocket, PhoneCore.bytesToString(rdbuff, 0, rpos));
                                }
                                // After the payloads are handled the buffer starts over at 0 for
                                // the next read.
                                rpos = 0;
                            }
                            else
                            {
                                // Plain text goes to processReceived, which keeps any incomplete
                                // command in the session.
                                processReceived(client, serverSocket, str2);
                                rpos = 0;
                            }

                        }
                        else
                        {
                            if (PhoneCore.forceTls > 0 && app.logLevel >= 7)
                            {
                                log(7, "EVENT, not check websocket " + PhoneCore.toStr(wsdata) + " " + PhoneCore.toStr(serverState));
                            }

                            processReceived(client, serverSocket, str2);
                            rpos = 0;
                        }
                    }
                }
            }

        }
        catch (Throwable e)
        {
            // Errors are logged only while running. A TLS connection that fails before any
            // connection of either kind got a good reply may ask checkTlsState(2) for a restart,
            // at most once per process.
            if (terminated == false && app.terminating == false)
            {
                app.logError(3, "wpapi TCPProcess (" + PhoneCore.toStr(step) + ")", e);
                if (serverSocket == 4 && tlsConnectFlag < 2 && nonTlsConnectFlag < 2 && !tlsFailureReported)
                {
                    tlsFailureReported = true;
                    if (app.checkTlsState(2))
                    {
                        app.wpapiRestart = true;
                    }

                }
            }
        }
        // Cleanup runs after normal end and after errors: close frame, unlist without closing (the
        // streams are closed right here), then streams and socket.
        try
        {
            if (app != null && app.logLevel >= 7)
            {
                log(7, "EVENT,wpapi srv client socket terminated");
            }
            closeWebSocket(ostr, wsConnection);
            removeClients(client, false, -1);

            if (istr != null)
            {
                try
                {
                    istr.close();
                }
                catch (Throwable e)
                {
                }
            }

            if (ostr != null)
            {
                try
                {
                    ostr.close();
                }
                catch (Throwable e)
                {
                }
            }

            if (socket != null)
            {
                try
                {
                    socket.close();
                }
                catch (Throwable e)
                {
                }
            }
        }
        catch (Throwable e)
        {
        }

        try
        {
            // A restart replaces this instance in the core with a new ApiServer and starts its
            // listeners; it runs only while the core is not exiting, and clears the request first
            // so it happens once.
            if (app.wpapiRestart && app.exitTime == 0 && terminated == false && app.terminating == false && app != null && app.quariVia != null)
            {
                log(5, "EVENT,restarting wpapi from wpapi");
                app.countEvent("wpapirestart");
                app.wpapiRestart = false;
                if (app.quariVia.wpapi != null)
                {
                    app.quariVia.wpapi.terminate();
                    app.quariVia.wpapi = null;
                }

                app.quariVia.wpapi = new ApiServer(app);
                app.quariVia.wpapi.startListeners();
            }

        }
        catch (Throwable e)
        {
        }
        return done;
    }

    /**
     * TCP traffic engine
     * @param serverSocket 2: tcp-s, 4: tcp-s-tls
     */
    public void runTcpServer(int serverSocket)
    {
        // Accept loop for one listener; each accepted socket is handed to a new task of type 26,
        // so clients are served in parallel. serverSocket is 2 for plain TCP and 4 for TLS.
        int step = 0;
        try
        {
            Socket newclient = null;

            for (; ; )
            {
                // The loop ends on terminate, shutdown, or when the listener of this type is
                // closed or its state is 0 or below.
                if (terminated || app == null || app.terminating || (serverSocket == 2 && (tcpServer == null || tcpServerState <= 0)) || (serverSocket == 4 && (tlsServer == null || tlsServerState <= 0)))
                {
                    break;
                }

                try
                {
                    newclient = null;

                    if (serverSocket == 2)
                    {
                        newclient = tcpServer.accept();
                    }
                    else
                    {
                        newclient = tlsServer.accept();
                    }

                    // The checks run again after accept because closeConnections may have closed
                    // the listener while accept was blocked.
                    if (newclient != null && terminated == false && app != null && app.terminating == false && (serverSocket != 2 || (tcpServer != null && tcpServerState > 0)) && (serverSocket != 4 || (tlsServer != null && tlsServerState > 0)))
                    {
                        tcpClientHandlerThread = new AsyncTask(app, 26, newclient, serverSocket);
                    }
                }
                catch (Throwable e)
                {
                    // After an accept error the clients of this listener are closed and the loop
                    // sleeps before it checks the exit conditions again.
                    if (terminated == false && app != null && app.terminating == false && tcpServerState >= 0)
                    {
                        if (app.logLevel >= 3)
                        {
                            if (app.exceptionLogMode < 3)
                            {
                                app.logError(4, "(wpapi) RunTCPServer (" + PhoneCore.toStr(step) + ")", e);
                            }
                            else
                            {
                                app.logText(5, "EVENT,ctch on (wpapi) RunTCPServer (" + PhoneCore.toStr(step) + ")");
                            }
                        }
                        closeClients(serverSocket, 9);
                        PhoneCore.sleep(4);
                    }
                }
            }
        }
        catch (Throwable e)
        {
            app.logError(4, "(wpapi) RunTCPServerExtern (" + PhoneCore.toStr(step) + ")", e);
        }

        // On exit everything for this listener type is closed; mode 2 or 4 may widen to all.
        closeConnections(serverSocket, 2);
    }

    /**
     * Keeps one outgoing connection to the configured address, reconnecting after each end until
     * terminate, shutdown or a negative state.
     */
    public void runTcpClient()
    {
        int step = 0;
        try
        {
            int err = 0;

            for (; ; )
            {

                if (terminated || app == null || app.terminating || tcpClientState < 0)
                {
                    break;
                }

                try
                {
                    step = 21;
                    if (app.logLevel >= 5)
                    {
                        log(5, "EVENT,wpapi client reconnecting to " + app.wpapiConnectAddress);
                    }
                    // Any previous outgoing session is closed before connecting again.
                    closeClients(1, 13);
                    String contact = app.wpapiConnectAddress;
                    String baseip = app.getHost(app.stripAddress(contact), 8445);
                    int port = app.getPort(app.wpapiConnectAddress, app.wpapiConnectPort);

                    // connect blocks without a timeout until the peer answers or refuses; a
                    // refusal throws into the catch.
                    tcpClient = new Socket();
                    tcpClient.connect(new InetSocketAddress(baseip, port));

                    if (tcpClient == null || !tcpClient.isConnected())
                    {
                        if (app.logLevel >= 5)
                        {
                            log(5, "EVENT,wpapi client not connected to " + app.wpapiConnectAddress);
                        }
                        if (terminated == false)
                        {

                            // Waits grow with the error count, 10 times err, with err capped at
                            // 10. The first failure waits 0, the next 10, then 20, up to 100.
                            PhoneCore.sleep(10 * err);
                        }

                        if (++err > 10)
                        {
                            err = 10;
                        }
                        closeClients(1, 14);
                    }
                    else
                    {
                        // A connection that carried data resets the backoff; one that ended
                        // without data counts as an error.
                        if (handleTcpClient(null, 1, tcpClient))
                        {
                            err = 0;
                        }
                        else
                        {
                            if (terminated == false)
                            {
                                PhoneCore.sleep(10 * err);
                            }
                            if (++err > 10)
                            {
                                err = 10;
                            }
                        }
                    }
                }
                catch (Throwable e)
                {
                    if (terminated == false && app != null && app.terminating == false && tcpClientState >= 0)
                    {
                        if (app.logLevel >= 3)
                        {
                            if (app.exceptionLogMode < 3)
                            {
                                app.logError(4, "(wpapi) RunTCPClient (" + PhoneCore.toStr(step) + ")", e);
                            }
                            else
                            {
                                app.logText(5, "EVENT,ctch on (wpapi) RunTCPClient (" + PhoneCore.toStr(step) + ")");
                            }
                        }
                        closeClients(1, 15);
                        if (terminated == false)
                        {
                            PhoneCore.sleep(10 * err);
                        }
                        if (++err > 10)
                        {
                            err = 10;
                        }
                    }
                }
            }
        }
        catch (Throwable e)
        {
            app.logError(4, "(wpapi) RunTCPClientExtern (" + PhoneCore.toStr(step) + ")", e);
        }

        closeConnections(1, 4);
    }

    /**
     * Receive loop for the UDP socket; each datagram is processed as a whole command source with
     * from 3.
     */
    public void runUdp()
    {
        int step = 0;
        try
        {
            long lastcompletion = PhoneCore.now();
            DatagramPacket p = null;
            int err = 0;

            for (; ; )
            {

                if (terminated || app == null || app.terminating || udpState < 0)
                {
                    break;
                }

                try
                {
                    step = 2;

                    // If no datagram arrived 30000 ms after the loop started, and the core is
                    // neither paused nor suspended, a stall is reported once; lastcompletion
                    // becomes 0 so it is not reported again.
                    if (udpState < 2 && lastcompletion != 0 && !PhoneCore.paused && !PhoneCore.suspended && PhoneCore.now() - lastcompletion > 30000)
                    {
                        step = 201;
                        lastcompletion = 0;
                        app.reportStall("wpapi_udp");
                    }

                    // The packet object is reused; its length must be reset to 19800 each time,
                    // since receive shrinks it to the size of the last datagram.
                    if (p == null)
                    {
                        step = 202;
                        p = new DatagramPacket(receiveBuffer, 19800);
                    }
                    else
                    {
                        step = 203;
                        p.setData(receiveBuffer, 0, 19800);
                        p.setLength(19800);
                    }

                    step = 3;
                    udpSocket.receive(p);

                    step = 4;
                    // A datagram arriving after terminate is dropped without processing.
                    if (terminated)
                    {
                        break;
                    }

                    // Empty datagrams sleep with a count that grows to 10 and resets after a good
                    // packet.
                    if (p == null)
                    {
                        step = 5;
                        PhoneCore.sleep(err);
                        if (++err > 10)
                        {
                            err = 10;
                        }
                    }
                    else if (p.getLength() > 40002)
                    {
                        step = 6;
                        PhoneCore.sleep(err);
                        if (++err > 10)
                        {
                            err = 10;
                        }
                    }
                    else if (p.getLength() < 1)
                    {
                        step = 7;
                        PhoneCore.sleep(err);
                        if (++err > 10)
                        {
                            err = 10;
                        }
                    }
                    else
                    {
                        step = 8;
                        String laddr = app.addressToString(p.getAddress());
                        int addrport = p.getPort();

                        // A datagram raises the UDP state to 2, which ends the stall check and
                        // marks UDP as having traffic.
                        udpState = 2;


                        // A sender that differs from the current peer in address or port becomes
                        // the new peer when its address is valid, the core's connect port follows,
                        // and cached notifications are replayed to it.
                        if (addrport > 2 && laddr.length() > 0 && (addrport != remotePort || laddr.equals(remoteAddress) == false))
                        {
                            if (app.isValidAddress(laddr))
                            {
                                step = 9;
                                remoteAddress = laddr;
                                remotePort = addrport;
                                app.wpapiConnectPort = remotePort;
                                log(5, "EVENT, wpapiconnectport set to f " + PhoneCore.toStr(app.wpapiConnectPort));

                                log(5, "EVENT,wpapi remote address set to " + app.formatAddress(remoteAddress, remotePort));
                                connectedFlag = true;
                                resendCachedNotifications(null, 3, 2);
                            }

                        }

                        processReceived(null, 3, PhoneCore.bytesToString(p.getData(), 0, p.getLength()));
                        err = 0;
                    }
                }
                catch (Throwable e)
                {
                    // After an error the UDP sessions are closed and the loop sleeps briefly; when
                    // the socket was closed, the state check ends the loop next time round.
                    if (terminated == false && app != null && app.terminating == false && udpState >= 0)
                    {
                        if (app.logLevel >= 3)
                        {
                            if (app.exceptionLogMode < 3)
                            {
                                app.logError(4, "(wpapi) RunUDP (" + PhoneCore.toStr(step) + ")", e);
                            }
                            else
                            {
                                app.logText(5, "EVENT,ctch on (wpapi) RunUDP (" + PhoneCore.toStr(step) + ")");
                            }
                        }
                        closeClients(3, 16);
                        PhoneCore.sleep(1);
                    }
                }
            }
        }
        catch (Throwable e)
        {
            app.logError(4, "(wpapi) RunUDPExtern (" + PhoneCore.toStr(step) + ")", e);
        }

        // On exit the UDP side is closed, which may widen to all when no other transport had data.
        closeConnections(3, 5);
    }

    /**
     * Starts the worker tasks; runs start first when no transport is ready yet, so it can be
     * called alone.
     */
    public void startListeners()
    {
        try
        {
            if (terminated)
            {
                return;
            }

            startTime = PhoneCore.now();
            if (tcpServerState < 1 && tlsServerState < 1 && tcpClientState < 1 && udpState < 1)
            {
                start();
            }

            // The saved connect states are loaded before tasks start, so handleTcpClient compares
            // against the stored values.
            tlsConnectState = app.getSettingInt("tlscert_wsapitlsconnect", tlsConnectState);
            nonTlsConnectState = app.getSettingInt("tlscert_wsapinontlsconnect", nonTlsConnectState);

            // One task per ready transport, each marked by its task type: 25 when UDP is ready, 22
            // for TCP, 23 for TLS, 24 for the outgoing connection.
            if (udpState > 0)
            {
                srvWebSocket = new AsyncTask(app);
                srvWebSocket.taskType = 25;
                srvWebSocket.start();
            }

            if (tcpServerState > 0)
            {
                tcpServerThread = new AsyncTask(app);
                tcpServerThread.taskType = 22;
                tcpServerThread.start();
            }

            if (tlsServerState > 0)
            {
                tlsServerThread = new AsyncTask(app);
                tlsServerThread.taskType = 23;
                tlsServerThread.start();
            }

            if (tcpClientState > 0)
            {
                udpThread = new AsyncTask(app);
                udpThread.taskType = 24;
                udpThread.start();
            }

            // startTime 0 ends the startup window that sendToClients uses to word its log line.
            startTime = 0;
            started = true;
        }
        catch (Throwable e)
        {
            app.logError(4, "(wpapi) runExExtern", e);
        }
    }

    /**
     * Decides whether a reply may be pushed. Mode 3 (UDP) may always send. A session needs a
     * detected protocol, an open websocket if it has one, not plain HTTP, and some traffic.
     * Example: plain TCP with wsState 0, httpMode 0 and one received block gets true; an HTTP
     * session without a websocket gets false.
     */
    boolean canSend(ClientSession client, int mode)
    {
        if (terminated)
        {
            return false;
        }
        else if (mode == 3)
        {
            return true;
        }
        else if (client != null)
        {
            if (wsState < 0)
            {
                return false;
            }
            else if (client.webSocket != null && client.webSocket.state != 2)
            {
                return false;
            }
            else if (client.webSocket != null && wsState > 1)
            {
                return true;
            }
            else if (client.httpMode > 0)
            {
                return false;
            }
            else if (client.received < 1 && client.sent < 1)
            {
                return false;
            }
            else
            {
                return true;
            }
        }
        else
        {
            return canSendAny();
        }
    }

    /**
     * Without a session: any ready UDP or an upgraded websocket allows sending, HTTP without those
     * does not, and anything else does.
     */
    boolean canSendAny()
    {
        if (terminated)
        {
            return false;
        }
        else if (udpState > 0)
        {
            return true;
        }
        else if (wsState > 1)
        {
            return true;
        }
        else if (httpMode > 0)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    //internal
    void processReceived(ClientSession client, int from, String str)
    {
        // Adds text to the session's pending buffer and runs commands from it. client may be null,
        // for UDP, and then the shared fallback session is used.
        int step = 0;
        try
        {
            step = 1;
            if (str.length() < 1)
            {
                return;
            }

            if (client == null)
            {
                step = 2;
                if (fallbackSession == null)
                {
                    fallbackSession = new ClientSession(-1, null, null, null, null);
                }

                client = fallbackSession;
            }

            step = 3;
            client.pending += str;

            if (app.logLevel >= 5 && (app.logLevel >= 6 || (client.pending.indexOf("API_Poll") < 0 && client.pending.indexOf("API_GetNotifications") < 0 && client.pending.indexOf("API_HTTPKeepAlive") < 0)))
            {
                step = 4;
                log(6, "EVENT,wpapi receivedin (" + PhoneCore.toStr(client.pending.length()) + ") " + client.pending);
            }

            // Fewer than 10 chars wait for more, except over UDP where every datagram is taken as
            // complete.
            if (client.pending.length() < 10 && from != 3) // 3: udp
            {
                if (app.logLevel >= 5)
                {
                    log(5, "EVENT,wpapi wait for more " + PhoneCore.toStr(client.pending.length()) + ": " + client.pending);
                }
                return;
            }

            if (connectedFlag == false)
            {
                connectedFlag = true;
            }

            // Counts once per block of at least 10 chars, not per command.
            if (client != null)
            {
                receivedCount++;
                client.received++;
            }

            // The core's API connect state moves from 1 to 2 on the first block.
            if (app.apiConnectState == 1)
            {
                app.apiConnectState = 2;
            }

            step = 5;
            // On first contact, when no console is selected and clearConsoleOnConnect is set, the
            // console buffer is emptied under its own lock.
            if (app.consoleIndex < 0 && PhoneCore.clearConsoleOnConnect)
            {
                if (app.exceptionLogMode != 4)
                {
                    app.exceptionLogMode = 0;
                }

                step = 6;
                synchronized (app.consoleBuffer)
                {
                    step = 7;
                    app.consoleBuffer.setLength(0);
                }
            }

            step = 8;

            // Up to 99 commands per block: processCommand returns true when more text follows, and
            // the loop stops when it returns false or the buffer is empty.
            for (int lu = 0; lu < 99; lu++)
            {
                if (processCommand(client, from) == false)
                {
                    break;
                }

                if (client.pending.length() >= 1)
                {
                    continue;
                }
                break;
            }

        }
        catch (Throwable e)
        {
            app.logError(4, "(wpapi) ProcessReceived (" + PhoneCore.toStr(step) + ")", e);
        }
    }

    //internal
    String getParamEx(String str, String param)
    {
        // Searches raw command text for the value of one parameter, trying many syntaxes in turn,
        // then cleans the result. The first two argument values found are also kept in param1 and
        // param2 by position.
        String value = "";
        try
        {
            param = param.trim().toLowerCase(PhoneCore.locale);
            // In framed text everything up to the first BOFLINE is skipped; for a parameter other
            // than "function" the function line is skipped too.
            if (str.contains("BOFLINE"))
            {
                str = app.substringAfter(str, "BOFLINE", true);
                if (param.equalsIgnoreCase("function") == false)
                {

                    if (str.indexOf("function=") == 0 && str.contains("BOFLINE"))
                    {
                        str = app.substringAfter(str, "BOFLINE", true);
                    }
                }
            }
            if (param.length() < 1)
            {
                return value;
            }

            if (value.length() < 1)
            {
                // Patterns in order: XML element, tag close to next tag, JSON string pair, query
                // forms with & / or ?, form name and value, then name=, name: and space-ended
                // forms. Example: "<line>2</line>" gives "2" for "line".
                value = app.substringBetween(str, "<" + param + ">", "</" + param + ">", false);
            }

            if (value.length() < 1)
            {
                value = app.substringBetween(str, param + ">", "<", false);
            }

            if (value.length() < 1)
            {
                value = app.substringBetween(str, "\"" + param + "\":\"", "\"", false);
            }

            if (value.length() < 1)
            {
                value = app.substringBetween(str, "&" + param + "=", "&", false);
            }

            if (value.length() < 1)
            {
                value = app.substringBetween(str, "/" + param + "=", "&", false);
            }

            if (value.length() < 1)
            {
                value = app.substringBetween(str, "?" + param + "=", "&", false);
            }

            if (value.length() < 1)
            {
                value = app.substringBetween(str, "&" + param + "=", " ", false);
            }

            if (value.length() < 1)
            {
                value = app.substringBetween(str, "name=\"" + param + "\" value=\"", "\"", false);
            }

            if (value.length() < 1)
            {
                value = app.substringBetween(str, param + "=", "&", false);
            }

            if (value.length() < 1)
            {
                value = app.substringBetween(str, param + "=", "\r", false);
            }

            if (value.length() < 1)
            {
                value = app.substringBetween(str, param + ":", "\r", false);
            }

            if (value.length() < 1)
            {
                value = app.substringBetween(str, "?" + param + "=", " ", false);
            }

            if (value.length() < 1)
            {
                value = app.substringBetween(str, "/" + param + "=", " ", false);
            }

            if (value.length() < 1)
            {
                value = app.substringBetween(str, param + "=", " ", false);
            }

            if (value.length() < 1)
            {
                value = app.substringBetween(str, param + ":", " ", false);
            }

            // A query value that ran into the HTTP version is cut before " HTTP/".
            if (value.indexOf(" HTTP/") >= 0)
            {
                value = value.substring(0, value.indexOf(" HTTP/"));
            }
            // The literal CRLF in a value stands for a line break.
            if (value.indexOf("CRLF") >= 0)
            {
                value = app.replaceText(value, "CRLF", "\r\n", true);
            }

            // One pair of surrounding double or single quotes and one trailing semicolon are
            // removed, then the core's unescape runs.
            value = value.trim();
            if (value.length() > 1)
            {
                if (value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"')
                {
                    value = value.substring(1, value.length() - 1);
                    value = value.trim();
                }
            }
            if (value.length() > 1)
            {
                if (value.charAt(0) == '\'' && value.charAt(value.length() - 1) == '\'')
                {
                    value = value.substring(1, value.length() - 1);
                    value = value.trim();
                }
            }

            if (value.length() > 0)
            {
                if (value.charAt(value.length() - 1) == ';')
                {
                    value = value.substring(0, value.length() - 1);
                    value = value.trim();
                }
            }
            value = app.unescape(value);

            // A found value for argument position 1 or 2 is also kept, so later lookups of that
            // position can fall back to it.
            if (value.length() > 0 && !param.equalsIgnoreCase("function"))
            {
                if (paramIndex == 1 && param1.length() < 1)
                {
                    param1 = value;
                }

                if (paramIndex == 2 && param2.length() < 1)
                {
                    param2 = value;
                }

                return value;
            }

            // Nothing found: "function" falls back to the current function name, positions 1 and 2
            // to their kept values.
            if (value.length() < 1)
            {
                if (param.equalsIgnoreCase("function"))
                {
                    return functionName;
                }

                if (paramIndex == 1 && param1.length() > 0)
                {
                    return param1;
                }

                if (paramIndex == 2 && param2.length() > 0)
                {
                    return param2;
                }

                return value;
            }

            // A function name in the text that differs from the one already parsed is only logged.
            if (value.length() > 0 && param.equalsIgnoreCase("function") && app.logLevel >= 5)
            {
                if (functionName.length() > 0 && value.equalsIgnoreCase(functionName) == false)
                {
                    log(5, "EVENT,cached function does not match: " + value + " / " + functionName);
                }
            }
            return value;
        }
        catch (Throwable e)
        {
            app.logError(4, "(wpapi) GetParamEx", e);
        }
        return value;
    }

    //internal
    String getParam(String str, String paramName, String def)
    {
        // Resolves one argument: params by name, params by position, text search by name, the
        // extcmd_ form for the function, text search by position, kept values for positions 1 and
        // 2, then def. Example: framed lines "API_Call", "1", "bob" give param1=1 and param2=bob,
        // so getParam("line") as the first argument returns "1".
        String v = "";
        if (paramName == null)
        {
            paramName = "";
        }

        String param = paramName.trim().toLowerCase(PhoneCore.locale);
        // Each non-function read advances the position, so call order defines which paramN a name
        // falls back to.
        if (param.equalsIgnoreCase("function"))
        {
            paramIndex = 0;
        }
        else
        {
            paramIndex++;
        }

        if (param.length() > 0)
        {
            if (params != null && !params.isEmpty())
            {
                v = (String)params.get(param);
                // a parameter given empty stays empty: the text of the others does not stand in for it
                if (v != null && v.length() < 1) return def;
            }
        }

        if (v == null || v.length() < 1)
        {
            if (params != null && !params.isEmpty())
            {
                v = (String)params.get("param" + PhoneCore.toStr(paramIndex));
            }
        }

        if (v == null || v.length() < 1)
        {
            if (param.length() > 0)
            {
                v = getParamEx(str, param);
            }
        }

        if (v == null || v.length() < 1)
        {
            if (param.length() > 0)
            {
                // A request such as "extcmd_poll=..." has no function field; the name is built
                // from the text between extcmd_ and the first "=".
                if (param.equals("function") && str.contains("extcmd_"))
                {
                    v = app.substringBetween(str, "extcmd_", "=", false).trim();
                    if (v.length() > 0)
                    {
                        v = "extcmd_" + v;
                    }
                }
            }
        }

        if (v == null || v.length() < 1)
        {
            v = getParamEx(str, "param" + PhoneCore.toStr(paramIndex));
        }

        if (v == null || v.length() < 1)
        {
            if (paramIndex == 1 && param1.length() > 0)
            {
                return param1;
            }

            if (paramIndex == 2 && param2.length() > 0)
            {
                return param2;
            }
        }

        if (v == null || v.length() < 1)
        {
            return def;
        }

        // Quotes are stripped once more, then the core's decodeValue runs; a value of "undefined"
        // becomes "".
        v = v.trim();
        if (v.length() > 1)
        {
            if (v.charAt(0) == '"' && v.charAt(v.length() - 1) == '"')
            {
                v = v.substring(1, v.length() - 1).trim();
            }
        }
        if (v.length() > 1)
        {
            if (v.charAt(0) == '\'' && v.charAt(v.length() - 1) == '\'')
            {
                v = v.substring(1, v.length() - 1).trim();
            }
        }
        if (v == null || v.length() < 1)
        {
            return def;
        }
        String ret = app.decodeValue(v, v);

        if (ret.equalsIgnoreCase("undefined"))
        {
            ret = "";
        }

        return ret;
    }

    //internal
    int getIntParam(String str, String param, int def)
    {
        // Empty text gives def; unparsable text gives def through parseInt.
        String v = getParam(str, param, "");
        if (v.length() < 1)
        {
            return def;
        }

        int result = PhoneCore.parseInt(v, def);
        if ((result < -3 || result > app.maxLine + 1) && result != def && param.equalsIgnoreCase("line"))
        {
            result = def;
        }

        return result;
    }

    //internal
    boolean getBoolParam(String str, String param, boolean def)
    {
        return PhoneCore.parseBoolean(getParam(str, param, ""), def);
    }

    //internal
    byte[] getBytesParam(String str, String param)
    {
        String v = getParam(str, param, "");
        if (v.length() < 1)
        {
            return null;
        }

        // Null for an empty value; otherwise the core's decodeBytes turns the text into bytes.
        return app.decodeBytes(v);
    }

    //internal
    String formatResult(String name, String v)
    {
        // Bare value for unframed text mode; otherwise the value is wrapped with the request name
        // and the first two arguments, each cut to 100 chars and to its first line. Example:
        // "APIREQUEST:API_GetLineRPARAM1:RPARAM2:APIRESULT:1".
        if (cacheType == 0 && bofMode != 1)
        {
            return v;
        }

        String PARAM1 = "";
        String PARAM2 = "";
        PARAM1 = param1;
        if (PARAM1.length() > 100)
        {
            PARAM1 = param1.substring(0, 100);
        }

        if (PARAM1.indexOf('\r') >= 0)
        {
            PARAM1 = PARAM1.substring(0, PARAM1.indexOf('\r'));
        }

        PARAM2 = param2;
        if (PARAM2.length() > 100)
        {
            PARAM2 = param2.substring(0, 100);
        }

        if (PARAM2.indexOf('\r') >= 0)
        {
            PARAM2 = PARAM2.substring(0, PARAM2.indexOf('\r'));
        }

        return "APIREQUEST:" + name + "RPARAM1:" + PARAM1 + "RPARAM2:" + PARAM2 + "APIRESULT:" + v;
    }

    //internal
    String formatBoolResult(String name, boolean v)
    {
        String PARAM1 = "";
        String PARAM2 = "";
        PARAM1 = param1;
        // param1 longer than 140 chars is cut to its first 120.
        if (PARAM1.length() > 140)
        {
            PARAM1 = param1.substring(0, 120);
        }

        if (PARAM1.indexOf('\r') >= 0)
        {
            PARAM1 = PARAM1.substring(0, PARAM1.indexOf('\r'));
        }

        PARAM2 = param2;
        if (PARAM2.length() > 100)
        {
            PARAM2 = param2.substring(0, 100);
        }

        if (PARAM2.indexOf('\r') >= 0)
        {
            PARAM2 = PARAM2.substring(0, PARAM2.indexOf('\r'));
        }

        // Text mode answers "OK: name succeed (p1,p2)" or "ERROR: name failed (p1,p2)", with p1
        // cut at its first comma. Example: API_Hold with params "1" and "true" gives "OK: API_Hold
        // succeed (1,true)".
        if (cacheType == 0 && bofMode != 1)
        {
            String par = "";
            if (PARAM1.length() > 0)
            {
                par = " (" + PARAM1;
                if (par.indexOf(',') >= 0)
                {
                    par = par.substring(0, par.indexOf(','));
                }

                if (PARAM2.length() > 0)
                {
                    par += "," + PARAM2;
                }

                par += ")";
            }
            if (v)
            {
                return "OK: " + name + " succeed" + par;
            }
            else
            {
                return "ERROR: " + name + " failed" + par;
            }

        }
        else
        {
            // The envelope form carries false or true after APIRESULT:.
            if (v == false)
            {
                return "APIREQUEST:" + name + "RPARAM1:" + PARAM1 + "RPARAM2:" + PARAM2 + "APIRESULT:false";
            }
            return "APIREQUEST:" + name + "RPARAM1:" + PARAM1 + "RPARAM2:" + PARAM2 + "APIRESULT:true";
        }
    }

    //internal
    String formatIntResult(String name, int v)
    {
        // Same format choice as formatResult, with the number as text.
        if (cacheType == 0 && bofMode != 1)
        {
            return PhoneCore.toStr(v);
        }
        else
        {
            String PARAM1 = "";
            String PARAM2 = "";
            PARAM1 = param1;
            if (PARAM1.length() > 140)
            {
                PARAM1 = param1.substring(0, 120);
            }

            if (PARAM1.indexOf('\r') >= 0)
            {
                PARAM1 = PARAM1.substring(0, PARAM1.indexOf('\r'));
            }

            PARAM2 = param2;
            if (PARAM2.length() > 100)
            {
                PARAM2 = param2.substring(0, 100);
            }

            if (PARAM2.indexOf('\r') >= 0)
            {
                PARAM2 = PARAM2.substring(0, PARAM2.indexOf('\r'));
            }

            return "APIREQUEST:" + name + "RPARAM1:" + PARAM1 + "RPARAM2:" + PARAM2 + "APIRESULT:" + PhoneCore.toStr(v);
        }
    }

    //internal
    boolean processCommand(ClientSession client, int from)
    {
        // Takes one command off the session's pending text, runs it and writes the reply. Returns
        // true when more commands wait in pending text, which is what processReceived loops on.
        int step = 0;
        boolean more = false;
        try
        {
            step = 1;
            if (client == null)
            {
                if (fallbackSession == null)
                {
                    fallbackSession = new ClientSession(-1, null, null, null, null);
                }

                client = fallbackSession;
            }

            step = 101;
            if (client.pending.length() < 10)
            {
                step = 102;
                if (app.logLevel >= 5)
                {
                    log(5, "EVENT,wpapi wait for moreb " + PhoneCore.toStr(client.pending.length()) + ": " + client.pending);
                }
                return false;
            }

            // The session decides the reply framing: a websocket object means framed replies, and
            // a known format or HTTP mode on the session overrides the shared fields.
            int wsMode = wsState;
            int httpType = httpMode;
            if (client != null)
            {
                step = 103;
                if (client.webSocket == null)
                {
                    wsMode = 0;
                }
                else
                {
                    wsMode = 2;
                }
                if (client.format >= 0)
                {
                    cacheType = client.format;
                }

                if (client.httpMode >= 0)
                {
                    httpType = client.httpMode;
                    httpMode = client.httpMode;
                }
            }

            // Framing is detected once: BOFCOMMAND or API_ with BOFLINE means framed, other API_
            // text means plain, and long text without markers (over 1250 chars, or over 250
            // without API_SetParameters) means plain; otherwise it stays unknown.
            if (bofMode < 0)
            {
                step = 2;
                if (client.pending.indexOf("BOFCOMMAND") >= 0)
                {
                    bofMode = 1;
                    cacheType = bofMode;
                }
                else if (client.pending.indexOf("API_") >= 0)
                {
                    if (client.pending.indexOf("BOFLINE") >= 0)
                    {
                        bofMode = 1;
                    }
                    else
                    {
                        bofMode = 0;
                    }

                    cacheType = bofMode;
                }
                else if (client.pending.length() > 1250)
                {
                    bofMode = 0;
                    cacheType = bofMode;
                }
                else if (client.pending.length() > 250)
                {
                    if (!client.pending.contains("API_SetParameters"))
                    {
                        bofMode = 0;
                        cacheType = bofMode;
                    }
                }
            }
            else
            {
                // After the first detection the framing is checked again for each command that
                // carries markers, so a client may switch.
                if (client.pending.indexOf("BOFCOMMAND") >= 0)
                {
                    bofMode = 1;
                    cacheType = bofMode;
                }
                else if (client.pending.indexOf("API_") >= 0)
                {
                    if (client.pending.indexOf("BOFLINE") >= 0)
                    {
                        bofMode = 1;
                    }
                    else
                    {
                        bofMode = 0;
                    }

                    cacheType = bofMode;
                }
            }

            if (cachedTypeFlag < 0)
            {
                step = 3;
                if (client.pending.indexOf("function=") >= 0)
                {
                    cachedTypeFlag = 1;
                }
                else if (client.pending.indexOf("API_") >= 0)
                {
                    if (client.pending.indexOf("function=") >= 0)
                    {
                        cachedTypeFlag = 1;
                    }
                    else
                    {
                        cachedTypeFlag = 0;
                    }

                }
                else if (client.pending.length() > 250)
                {
                    cachedTypeFlag = 0;
                }
            }

            step = 4;
            // UDP is always raw. Text starting with GET, POST or PUT marks HTTP; HTTP/1.0 without
            // HTTP/1.1 marks 1.0, which changes the status line of the reply.
            if (from == 3)
            {
                httpType = 0;
            }
            else if (from != 3)
            {
                if (client.pending.indexOf("GET ") == 0)
                {
                    httpMode = 1;
                    httpType = 1;
                }
                else if (client.pending.indexOf("POST ") == 0)
                {
                    httpMode = 1;
                    httpType = 1;
                }
                else if (client.pending.indexOf("PUT ") == 0)
                {
                    httpMode = 1;
                    httpType = 1;
                }
                else if (httpMode < 0)
                {
                    httpMode = 0;
                }

                if (httpType < 0)
                {
                    httpType = 0;
                }

                if (httpMode > 0)
                {
                    if (client.pending.indexOf("HTTP/1.0") >= 0 && client.pending.indexOf("HTTP/1.1") < 0)
                    {
                        httpMode = 2;
                        httpType = 2;
                    }
                }
            }

            // The detected format and HTTP mode are stored on the session; UDP sessions are always
            // forced to raw text.
            if (client != null)
            {
                if (from == 3)
                {
                    client.format = 0;
                    client.httpMode = 0;
                    httpType = 0;
                }
                else
                {
                    if (cacheType >= 0)
                    {
                        client.format = cacheType;
                    }
                    if (httpType >= 0)
                    {
                        client.httpMode = httpType;
                    }
                }
            }

            String instresp = "";
            step = 5;
            // Without EOFCOMMAND: framed mode waits for the end marker unless the text has
            // extcmd_; plain text needs a line end (except UDP or websocket), and HTTP a blank
            // line; then the whole buffer is one command.
            int eocpos = client.pending.indexOf("EOFCOMMAND");
            if (eocpos < 0)
            {
                step = 6;
                if (bofMode > 0)
                {
                    // extcmd_poll on an unframed, non-websocket connection switches back to clear
                    // text for this and later commands.
                    if (cacheType < 1 && wsMode < 1 && client.pending.contains("extcmd_"))
                    {
                        if (client.pending.contains("extcmd_poll"))
                        {
                            bofMode = -1;
                            cacheType = 0;
                            if (client != null)
                            {
                                client.format = 0;
                            }
                            if (app.logLevel >= 5)
                            {
                                log(5, "EVENT,wpapi switch to clear on poll");
                            }
                        }
                        else
                        {
                            if (app.logLevel >= 5)
                            {
                                log(5, "EVENT,wpapi processing extcms without EOFCOMMAND");
                            }
                        }
                    }
                    else
                    {
                        if (app.logLevel >= 5)
                        {
                            log(5, "EVENT,wpapi wait for EOFCOMMAND " + client.pending);
                        }
                    }

                    if (client.pending.contains("extcmd_") == false)
                    {
                        return false;
                    }
                }

                if (client.pending.indexOf("\r\n") < 0 && from != 3 && wsMode < 1)
                {
                    if (app.logLevel >= 5)
                    {
                        log(5, "EVENT,wpapi wait for eol " + client.pending);
                    }
                    return false;
                }

                if (httpType > 0 && client.pending.indexOf("\r\n\r\n") < 0 && wsMode < 1)
                {
                    if (app.logLevel >= 5)
                    {
                        log(5, "EVENT,wpapi wait for http eol " + client.pending);
                    }
                    return false;
                }

                instresp = client.pending + "\r\n";
                client.pending = "";
            }
            else
            {
                step = 7;

                // 10 is the length of "EOFCOMMAND". If more than one char follows the marker, the
                // command ends after it and the rest stays pending. Example: with the marker at 30
                // in 43 chars, the command is chars 0 to 39 and three chars remain.
                bofMode = 1;
                if (eocpos < client.pending.length() - 11)
                {
                    // more commands are waiting after this one
                    instresp = client.pending.substring(0, eocpos + 10);
                    client.pending = client.pending.substring(eocpos + 10);
                    more = true;
                }
                else
                {
                    instresp = client.pending + "\r\n";
                    client.pending = "";
                }
            }

            step = 8;

            // functionName is cleared so the parse loops can take the first field of this command
            // as its name.
            functionName = "";
            if (app.logLevel >= 5 && (app.logLevel >= 6 || (instresp.contains("API_Poll") == false && instresp.contains("API_GetNotifications") == false && instresp.contains("extcmd_poll") == false)))
            {
                log(6, "EVENT,wpapi process ext (" + PhoneCore.toStr(instresp.length()) + ") " + instresp);
            }

            String param = "";
            int httpcode = 0;
            int httperror = 0;
            String str = "";
            boolean xmlml = false;

            step = 9;
            // Some requests are answered directly without parsing: favicon, test, version, poll,
            // reset and the cross-domain policy, each only in unframed text.
            if (instresp.indexOf("/favicon.ico") > 0 && instresp.indexOf("BOFCOMMAND") < 0)
            {
                httpcode = 404;
                httperror = 404;
                param = "No favicon here";
                str += "No favicon here\r\n";
            }
            else if (instresp.contains("extcmd_test") && instresp.contains("BOFCOMMAND") == false)
            {
                str += "OK: extcmd_test version: " + PhoneCore.toStr(PhoneCore.version) + " eov from jv\r\n";
            }
            else if (instresp.contains("extcmd_version") && instresp.contains("BOFCOMMAND") == false)
            {
                str += "OK: version: " + PhoneCore.toStr(PhoneCore.version) + " eov fron jv\r\n";
            }
            else if (instresp.contains("extcmd_poll") && instresp.contains("BOFCOMMAND") == false && app.quariVia != null)
            {
                str += app.quariVia.API_Poll();
            }
            else if (instresp.contains("extcmd_reset") && instresp.contains("BOFCOMMAND") == false && app.quariVia != null)
            {
                if (app.quariVia.API_ReStart())
                {
                    str += "OK: extcmd_reset initiated from jv\r\n";
                }
                else
                {
                    str += "ERROR: extcmd_reset failed from jv\r\n";
                }
            }
            else if (instresp.indexOf("crossdomain.xml") > 0 && instresp.contains("BOFCOMMAND") == false)
            {
                step = 10;
                xmlml = true;
                str += "<?xml version=\"1.0\"?>\r\n";
                str += "<!DOCTYPE cross-domain-policy SYSTEM \"http://www.adobe.com/xml/dtds/cross-domain-policy.dtd\">\r\n";
                str += "<cross-domain-policy>\r\n";
                str += "<site-control permitted-cross-domain-policies=\"all\"/>\r\n";
                str += "<allow-access-from domain=\"*\" secure=\"false\"/>\r\n";
                str += "<allow-http-request-headers-from domain=\"*\" headers=\"*\" secure=\"false\"/>\r\n";
                str += "</cross-domain-policy>\r\n";
                str += "\r\n";
            }

            if (str.length() < 1)
            {
                step = 11;
                // Text starting with encrypted__ is decrypted by the core before parsing.
                if (instresp.indexOf("encrypted__") == 0)
                {
                    instresp = app.decrypt(instresp) + "\r\n";
                }

                if (instresp.contains("BOFCOMMAND") && instresp.indexOf("EOFCOMMAND") > 0)
                {
                    step = 12;
                    // Framed text is cut to what lies between BOFCOMMAND and EOFCOMMAND; an empty
                    // command returns false without a reply.
                    instresp = app.substringBetween(instresp, "BOFCOMMAND", "EOFCOMMAND", false);
                    if (instresp.length() < 1)
                    {
                        if (app.logLevel >= 5)
                        {
                            log(5, "EVENT,wpapi no command content " + instresp);
                        }
                        return false;
                    }
                    else
                    {
                        if (instresp.indexOf("encrypted__") == 0)
                        {
                            instresp = app.decrypt(instresp);
                        }

                        if (params == null)
                        {
                            params = new ConcurrentHashMap();
                        }

                        // The map is cleared for each command, so values from earlier commands
                        // never leak in.
                        params.clear();

                        int index = 0;
                        param1 = "";
                        param2 = "";

                        step = 13;
                        // The extra EOFLINE closes the last line. The loop takes at most 100
                        // lines, each between BOFLINE and the next EOFLINE or BOFLINE.
                        String rest = instresp + "EOFLINE";
                        for (int loop = 0; loop < 100; loop++)
                        {
                            int bofpos = rest.indexOf("BOFLINE");
                            int eofpos = rest.indexOf("EOFLINE");

                            if (eofpos >= 0 && eofpos < bofpos)
                            {
                                rest = app.substringAfter(rest, "EOFLINE", false);
                            }
                            else
                            {
                                rest = app.substringAfter(rest, "BOFLINE", false);
                            }

                            if (rest.length() < 1)
                            {
                                break;
                            }

                            eofpos = rest.indexOf("EOFLINE");
                            bofpos = rest.indexOf("BOFLINE");

                            String line = "";
                            if (bofpos >= 0 && bofpos < eofpos)
                            {
                                line = app.substringBeforeAt(rest, "BOFLINE", false, -1);
                            }
                            else
                            {
                                line = app.substringBeforeAt(rest, "EOFLINE", false, -1);
                            }

                            if (line.length() > 0)
                            {
                                String k = "";
                                String v = "";
                                // A line without "=" is positional: the first becomes the function
                                // when none is set, later ones paramN. A named line is also stored
                                // under its positional name. Example: "BOFLINEline=1EOFLINE" as
                                // the second line gives line=1 and param1=1.
                                if (line.indexOf('=') < 0)
                                {
                                    if (index == 0 && functionName.length() < 1)
                                    {
                                        k = "function";
                                    }
                                    else
                                    {
                                        k = "param" + PhoneCore.toStr(index);
                                    }

                                    v = line.trim();
                                }
                                else
                                {
                                    k = app.substringBefore(line, "=", false).trim();
                                    v = app.substringAfter(line, "=", false).trim();
                                }

                                // requestid is skipped but still counts as a position.
                                if (k.length() > 0 && k.equalsIgnoreCase("requestid") == false)
                                {
                                    params.put(k.trim().toLowerCase(PhoneCore.locale), v);
                                    String l = k;
                                    if (l.indexOf("param") != 0 && l.indexOf("function") != 0)
                                    {
                                        if (index == 0 && functionName.length() < 1)
                                        {
                                            l = "function";
                                        }
                                        else
                                        {
                                            l = "param" + PhoneCore.toStr(index);
                                        }

                                        params.put(l.trim().toLowerCase(PhoneCore.locale), v);
                                    }

                                    if (index == 0)
                                    {
                                        functionName = v;
                                    }

                                    if (index == 1)
                                    {
                                        param1 = v;
                                    }
                                    else if (index == 2)
                                    {
                                        param2 = v;
                                    }
                                }

                                index++;
                            }
                        }

                        if (params.isEmpty() && app.logLevel >= 5)
                        {
                            log(5, "EVENT,wpapi no command content b " + instresp);
                        }

                    }
                }
                else if (bofMode == 0)
                {
                    step = 14;

                    // For a GET only the path part is kept, between "GET " and " HTTP/".
                    if (instresp.indexOf("GET ") == 0)
                    {
                        instresp = app.substringBetween(instresp, "GET ", " HTTP/", true) + "\r\n";
                    }

                    if (instresp.indexOf("encrypted__") == 0)
                    {
                        instresp = app.decrypt(instresp) + "\r\n";
                    }

                    // Leading "/?&", "/&", "?&", "/?", "/", "?" or "&" is removed so the first
                    // field is the function.
                    if (instresp.indexOf("/?&") == 0)
                    {
                        instresp = instresp.substring(3);
                    }
                    else if (instresp.indexOf("/&") == 0)
                    {
                        instresp = instresp.substring(2);
                    }
                    else if (instresp.indexOf("?&") == 0)
                    {
                        instresp = instresp.substring(2);
                    }
                    else if (instresp.indexOf("/?") == 0)
                    {
                        instresp = instresp.substring(2);
                    }
                    else if (instresp.indexOf("/") == 0)
                    {
                        instresp = instresp.substring(1);
                    }
                    else if (instresp.indexOf("?") == 0)
                    {
                        instresp = instresp.substring(1);
                    }
                    else
                    {
                        if (instresp.indexOf("&") == 0)
                        {
                            instresp = instresp.substring(1);
                        }
                    }

                    if (params == null)
                    {
                        params = new ConcurrentHashMap();
                    }

                    params.clear();

                    int index = 0;
                    param1 = "";
                    param2 = "";

                    // HTTP uses & when the text has & or no comma; raw text uses & only when it
                    // has & and no comma. Example: "API_Call,1,bob" uses commas,
                    // "function=API_Call&line=1" uses &.
                    String separator = ",";
                    if (httpType > 0 && (instresp.contains("&") || !instresp.contains(","))
                        || httpType <= 0 && instresp.contains("&") && !instresp.contains(","))
                    {
                        separator = "&";
                    }
                    String rest = instresp + separator;

                    for (int loop = 0; loop < 100 && rest.length() >= 1; loop++)
                    {
                        String line = app.substringBefore(rest, separator, false);
                        rest = app.substringAfter(rest, separator, false);

                        if (line.length() > 0)
                        {
                            String k = "";
                            String v = "";

                            // For API_SetParameter(s) a field with "=" stays a positional value
                            // unless it names parameters, param or value. Example:
                            // "API_SetParameters,loglevel=5" gives param1 "loglevel=5".
                            if (line.indexOf('=') >= 0 && (!functionName.equalsIgnoreCase("API_SetParameters") && !functionName.equalsIgnoreCase("API_SetParameter") || (line.contains("parameters=") || line.contains("param=") || line.contains("value="))))
                            {
                                k = app.substringBefore(line, "=", false).trim();
                                v = app.substringAfter(line, "=", false).trim();
                            }
                            else
                            {
                                if (index == 0 && functionName.length() < 1)
                                {
                                    k = "function";
                                }
                                else
                                {
                                    k = "param" + PhoneCore.toStr(index);
                                }

                                v = line.trim();
                            }
                            if (k.length() > 0 && k.equalsIgnoreCase("requestid") == false)
                            {
                                if (v.indexOf("CRLF") >= 0)
                                {
                                    v = app.replaceText(v, "CRLF", "\r\n", true);
                                }

                                params.put(k.trim().toLowerCase(PhoneCore.locale), v);
                                String l = k;
                                if (l.indexOf("param") != 0 && l.indexOf("function") != 0)
                                {
                                    if (index == 0 && functionName.length() < 1)
                                    {
                                        l = "function";
                                    }
                                    else
                                    {
                                        l = "param" + PhoneCore.toStr(index);
                                    }

                                    params.put(l.trim().toLowerCase(PhoneCore.locale), v);
                                }

                                if (index == 0)
                                {
                                    functionName = v;
                                }
                                else if (index == 1)
                                {
                                    param1 = v;
                                }
                                else if (index == 2)
                                {
                                    param2 = v;
                                }
                            }

                            index++;
                        }
                    }
                    if (params.isEmpty() && app.logLevel >= 5)
                    {
                        log(5, "EVENT,wpapi no command content b " + instresp);
                    }

                }

                // The parsed params map and the cleaned text both go to executeCommand, which
                // reads arguments from either.
                str = executeCommand(instresp, client);

            }

            step = 15;
            if (str == null)
            {
                str = "";
            }

            // A first non-error reply marks the connection kind as fully working in the settings,
            // moving the saved state to 2.
            if (from == 4 && tlsConnectFlag < 2 && str.length() > 0 && str.indexOf("ERROR") != 0)
            {
                tlsConnectFlag = 2;
                if (tlsConnectState < 2)
                {
                    tlsConnectState = 2;
                    app.setSettingInt("tlscert_wsapitlsconnect", tlsConnectState);
                }
            }
            else if (from != 4 && nonTlsConnectFlag < 2 && str.length() > 0 && str.indexOf("ERROR") != 0)
            {
                nonTlsConnectFlag = 2;
                if (nonTlsConnectState < 2)
                {
                    nonTlsConnectState = 2;
                    app.setSettingInt("tlscert_wsapinontlsconnect", nonTlsConnectState);
                }
            }

            String inst = instresp.toLowerCase(PhoneCore.locale);

            String body = str;
            // A non-empty reply not starting with ERROR is status 200, anything else 499; a code
            // set earlier, such as favicon 404, is kept.
            if (httpcode < 1)
            {
                if (body.length() >= 1 && body.indexOf("ERROR") != 0)
                {
                    httpcode = 200;
                }
                else
                {
                    httpcode = 499;
                }

            }

            String type = "text/plain";

            if (httpcode != 200 && errorFlag)
            {
                if (httperror < 1)
                {
                    httperror = 404;
                }

                if (param.length() < 1)
                {
                    param = "Not found";
                }
            }

            // httperror is the status number placed in the HTTP status line and param its reason
            // text; they default to 200 and OK.
            if (param.length() < 1)
            {
                param = "OK";
            }

            if (httperror < 1)
            {
                httperror = 200;
            }

            step = 16;
            // The reply body copies the request's format: SOAP, XML or RDF, or JSON when the
            // request looks that way, else plain text. The checks use the lowercased request text.
            if (xmlml)
            {
                type = "text/xml";
            }
            else if ((inst.indexOf("/soap+xml") >= 0 || inst.indexOf("soapaction") >= 0) && (inst.indexOf("</") >= 0) && (inst.indexOf('>') >= 0))
            {
                body = "";
                body += "<?xml version=\"1.0\"?>\r\n";
                body += "<soap:Envelope\r\n";
                body += "xmlns:soap=\"http://www.w3.org/2001/12/soap-envelope\"\r\n";
                body += "soap:encodingStyle=\"http://www.w3.org/2001/12/soap-encoding\">\r\n";
                body += "<soap:Body xmlns:m=\"http://www." + app.brandDomain + "/mvapi\">\r\n";
                body += "  <m:mvapianswer>\r\n";
                body += "\t<m:code>" + PhoneCore.toStr(httpcode) + "</m:code>\r\n";
                body += "\t<m:text>" + str + "</m:text>\r\n";
                body += "\t<m:frequest>" + functionName + "</m:frequest>\r\n";
                body += "  </m:mvapianswer>\r\n";
                body += "</soap:Body>\r\n";
                body += "</soap:Envelope>\r\n";
                type = "application/soap+xml";
            }
            else if (inst.indexOf("/xml") >= 0 && (inst.indexOf("</") >= 0) && (inst.indexOf('>') >= 0) || inst.indexOf("</rdf:") >= 0 && inst.indexOf('>') >= 0)
            {
                body = "";
                body += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";
                body += "<mvapianswer>\r\n";
                body += "  <code>" + PhoneCore.toStr(httpcode) + "</code>\r\n";
                body += "  <text>" + str + "</text>\r\n";
                body += "  <frequest>" + functionName + "</frequest>\r\n";
                body += "</mvapianswer>\r\n";
                type = "text/xml";
            }
            else if (inst.indexOf("/json") >= 0 && inst.indexOf("{") >= 0 && inst.indexOf(':') >= 0 && inst.indexOf("\"") >= 0)
            {
                body = "";
                body += "{\r\n";
                body += "  \"code\": " + PhoneCore.toStr(httpcode) + ",\r\n";
                body += "  \"text\": \"" + str + "\",\r\n";
                body += "  \"frequest\": \"" + functionName + "\"\r\n";
                body += "}\r\n";
                type = "application/json";
            }

            step = 17;

            // A websocket reply goes out as UTF-8 bytes through sendToClients; a failed conversion
            // falls back to sendText.
            if (wsMode > 0)
            {
                byte abResponse[] = PhoneCore.encodeString(body, "UTF-8");

                if (abResponse == null || abResponse.length <= 0)
                {
                    if (app.logLevel >= 5)
                    {
                        log(5, "WARNING, (websocket) cannot convert send buff");
                    }
                    sendText(client, from, body + "\r\n", false);
                }
                else
                {
                    sendToClients(client, from, abResponse, abResponse.length);
                }
            }
            else if (httpType > 0)
            {
                step = 18;
                String header = "";
                // The HTTP header carries the status, server name, current GMT date and an open
                // CORS header; the date is skipped if formatting fails.
                if (httpType == 2)
                {
                    header += "HTTP/1.0 " + PhoneCore.toStr(httperror) + " " + param + "\r\n";
                }
                else
                {
                    header += "HTTP/1.1 " + PhoneCore.toStr(httperror) + " " + param + "\r\n";
                }
                header += "Server: Examplesoft\r\n";

                try
                {
                    Calendar cal;
                    SimpleDateFormat sdf;
                    cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                    sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                    String time = sdf.format(cal.getTime());
                    header += "Date: " + time + " GMT\r\n";
                }
                catch (Throwable e)
                {
                }

                header += "Access-Control-Allow-Origin: *\r\n";
                // A 404 answer has no body: only the header with zero length is sent.
                if (httperror == 404)
                {
                    header += "Content-Length: 0\r\n";
                    header += "\r\n";
                    body = header;
                    if (app.logLevel >= 6)
                    {
                        log(5, "EVENT,wpapi answer http: \r\n" + body);
                    }
                }
                else
                {
                    header += "Content-Type: " + type + "\r\n";
                    // Content-Length counts the body's bytes, not chars, so non-ASCII text is
                    // sized correctly.
                    header += "Content-Length: " + PhoneCore.toStr(PhoneCore.toBytes(body).length) + "\r\n";
                    header += "\r\n";
                    body = header + body;

                    if (app.logLevel >= 6)
                    {
                        log(5, "EVENT,wpapi answer http: \r\n" + body);
                    }
                }

                step = 19;
                sendText(client, from, body, false);
            }
            else
            {
                step = 20;
                if (app.logLevel >= 6)
                {
                    log(5, "EVENT,wpapi answer raw: " + str);
                }

                // Raw replies end with CR LF so line-based clients see the end.
                sendText(client, from, body + "\r\n", false);
            }

            // retryState 10 runs new-session handling and 11 replays the cache, both after the
            // reply; 20 then stops either from running again.
            if (retryState == 10)
            {
                retryState = 20;
                onNewBrowserSession();
            }
            else if (retryState == 11)
            {
                retryState = 20;
                resendCachedNotifications(null, 0, 3);
            }
            return more;

        }
        catch (Throwable e)
        {
            // On error the pending text is dropped so the same input is not retried forever, and
            // false stops processReceived's loop.
            try
            {
                if (client != null)
                {
                    client.pending = "";
                }

            }
            catch (Throwable e2)
            {
            }

            app.logError(4, "(wpapi) ProcessCommandExtern (" + PhoneCore.toStr(step) + ")", e);
        }

        return false;
    }

    //internal
    String executeCommand(String inst, ClientSession client)
    {
        // Runs one command and returns its reply text. errorFlag starts false and is set on any
        // failure path.
        int step = 0;
        errorFlag = false;
        String value = "ERROR: failed to exec";
        try
        {
            step = 1;
            quarivia_2 fullo = app.quariVia;
            if (fullo == null)
            {
                errorFlag = true;
                if (app.logLevel >= 5)
                {
                    log(5, "WARNING,wpapi wp not initialized on " + inst);
                }
                return "ERROR: not initialized";
            }

            step = 2;
            paramIndex = 0;
            // The function name comes from the text or params, defaulting to the name the parser
            // found; the position counter is reset afterwards so arguments count from 1.
            functionName = getParam(inst, "function", functionName);
            if (functionName.length() < 1)
            {
                errorFlag = true;
                if (app.logLevel >= 5)
                {
                    log(5, "WARNING,wpapi no function name in " + inst);
                }
                return "ERROR: no function name parameter";
            }

            step = 3;
            paramIndex = 0;
            if (app.logLevel >= 5)
            {

                if (inst.length() < 1)
                {
                    log(5, "EVENT,wpapi process command (" + PhoneCore.toStr(inst.length()) + ") " + functionName);
                }
                else if (inst.length() < 150)
                {
                    log(5, "EVENT,wpapi process command (" + PhoneCore.toStr(inst.length()) + ") " + functionName + " (" + inst.trim() + ")");
                }
                else
                {
                    log(5, "EVENT,wpapi process command (" + PhoneCore.toStr(inst.length()) + ") " + functionName);
                }
            }

            step = 4;
            // Each command refreshes the core's activity time, calls onApiCommand and counts the
            // command.
            app.lastApiCommandTime = PhoneCore.now();
            app.onApiCommand();
            commandCount++;
            if (client != null)
            {
                client.commands++;
            }

            // The first command of the first connection, or API_Start, API_SetParameters or
            // extcmd_version on a later one, clears the core's stop flags and plans new-session
            // handling. Otherwise an idle core (11000 ms without activity and no call) gets 12,
            // else 11 for a cache replay.
            if (retryState == 1 || retryState == 2)
            {
                boolean firstcmd = false;
                if (retryState == 1)
                {
                    firstcmd = true;
                }
                else if (retryState == 2)
                {
                    if (functionName.equalsIgnoreCase("API_Start") || functionName.equalsIgnoreCase("API_SetParameters") || functionName.equalsIgnoreCase("extcmd_version"))
                    {
                        firstcmd = true;
                    }
                    else
                    {
                        firstcmd = false;
                    }
                }

                if (firstcmd)
                {
                    app.stopRequested = false;
                    if (app.guiState == 2)
                    {
                        app.guiState = 1;
                    }
                    app.stopping = false;
                    app.terminating = false;
                    app.exiting = false;
                    PhoneCore.exitRequested = false;
                }

                if (firstcmd)
                {
                    retryState = 10;
                }
                else if (PhoneCore.now() - app.lastActivityTime >= 11000 && app.hasActiveCall() == false && app.hasPendingCall() == false)
                {
                    retryState = 12;
                }
                else
                {
                    retryState = 11;
                }
            }

            // Names compare without case. Each branch reads its arguments through getParam, whose
            // positional fallback counts calls, so arguments are read in the order the call lists
            // them.
            if (functionName.equalsIgnoreCase("API_PollSync") || functionName.equalsIgnoreCase("API_GetNotificationsSync"))
            {
                value = formatResult(functionName, fullo.API_PollSync());
            }
            else if (functionName.equalsIgnoreCase("API_Poll") || functionName.equalsIgnoreCase("API_GetNotifications"))
            {
                value = formatResult(functionName, fullo.API_Poll());
            }
            else if (functionName.equalsIgnoreCase("API_TestEcho"))
            {
                value = formatResult(functionName, fullo.API_TestEcho(getParam(inst, "echo", "")));
            }
            else if (functionName.equalsIgnoreCase("API_TestEx"))
            {
                value = formatBoolResult(functionName, fullo.API_TestEx());
            }
            else if (functionName.equalsIgnoreCase("API_TestPrint"))
            {
                // A few commands answer with an empty value; processCommand then treats the reply
                // as 499 for HTTP.
                value = "";
                fullo.API_TestPrint();
            }
            else if (functionName.equalsIgnoreCase("API_TestEncoded"))
            {
                value = formatResult(functionName, fullo.API_TestEncoded());
            }
            else if (functionName.equalsIgnoreCase("API_Test"))
            {
                value = formatBoolResult(functionName, fullo.API_Test());
            }
            else if (functionName.equalsIgnoreCase("API_GetStatus"))
            {
                // getIntParam checks "line" against the core's line range, so an out-of-range line
                // becomes -1.
                value = formatResult(functionName, fullo.API_GetStatus(getIntParam(inst, "line", -1), getIntParam(inst, "strict", 0)));
            }
            else if (functionName.equalsIgnoreCase("API_GetLineDetails"))
            {
                value = formatResult(functionName, fullo.API_GetLineDetails(getIntParam(inst, "line", -1)));
            }
            else if (functionName.equalsIgnoreCase("API_HTTPKeepAlive"))
            {
                value = formatBoolResult(functionName, fullo.API_HTTPKeepAlive());
            }

            else if (functionName.equalsIgnoreCase("API_HasLicenseLimit"))
            {
                value = formatBoolResult(functionName, fullo.API_HasLicenseLimit());
            }
            else if (functionName.equalsIgnoreCase("API_LcExpired"))
            {
                value = formatResult(functionName, fullo.API_LcExpired());
            }
            else if (functionName.equalsIgnoreCase("API_EnterLicKey"))
            {
                value = formatBoolResult(functionName, fullo.API_EnterLicKey(getParam(inst, "lickey", "")));
            }
            else if (functionName.equalsIgnoreCase("API_CanShowLicKeyUserInputEx"))
            {
                value = formatBoolResult(functionName, fullo.API_CanShowLicKeyUserInputEx() > 0);
            }
            else if (functionName.equalsIgnoreCase("API_CanShowLicKeyUserInput"))
            {
                value = formatBoolResult(functionName, fullo.API_CanShowLicKeyUserInput());
            }
            else if (functionName.equalsIgnoreCase("API_SetDIDChange"))
            {
                value = formatBoolResult(functionName, fullo.API_SetDIDChange(getParam(inst, "did1", ""), getParam(inst, "did2", ""), getParam(inst, "fromcode", "")));
            }
            else if (functionName.equalsIgnoreCase("API_IsNewBrowserConnection"))
            {
                value = "";
                fullo.API_IsNewBrowserConnection();
            }
            else if (functionName.equalsIgnoreCase("API_RequestStatus"))
            {
                value = "";
                fullo.API_RequestStatus();
            }
            else if (functionName.equalsIgnoreCase("API_SetParameters"))
            {
                value = formatBoolResult(functionName, fullo.API_SetParameters(getParam(inst, "parameters", "")));
            }
            else if (functionName.equalsIgnoreCase("API_SetLineParameter"))
            {
                value = formatBoolResult(functionName, fullo.API_SetLineParameter(getIntParam(inst, "line", -1), getParam(inst, "param", ""), getParam(inst, "value", ""), getIntParam(inst, "permanent", 0)));
            }
            else if (functionName.equalsIgnoreCase("API_GetLineParameter"))
            {
                value = formatResult(functionName, fullo.API_GetLineParameter(getIntParam(inst, "line", -1), getParam(inst, "param", "")));
            }
            else if (functionName.equalsIgnoreCase("API_SetParameter"))
            {
                value = formatBoolResult(functionName, fullo.API_SetParameter(getParam(inst, "param", ""), getParam(inst, "value", "")));
            }
            else if (functionName.equalsIgnoreCase("API_GetParameter"))
            {
                value = formatResult(functionName, fullo.API_GetParameter(getParam(inst, "param", "")));
            }
            else if (functionName.equalsIgnoreCase("API_SetCredentialsMD5"))
            {
                value = formatBoolResult(functionName, fullo.API_SetCredentialsMD5(getParam(inst, "server", ""), getParam(
                    inst, "username", ""), getParam(inst, "md5", ""), getParam(inst, "realm", "")));
            }
            else if (functionName.equalsIgnoreCase("API_SetCredentials"))
            {
                value = formatBoolResult(functionName, fullo.API_SetCredentials(getParam(inst, "server", ""), getParam(inst, "username", ""), getParam(inst, "password", ""), getParam(inst, "authname", ""), getParam(
                    inst, "displayname", "")));
            }
            else if (functionName.equalsIgnoreCase("API_StartStack"))
            {
                value = formatBoolResult(functionName, fullo.API_StartStack());
            }
            else if (functionName.equalsIgnoreCase("API_Start2"))
            {
                value = formatBoolResult(functionName, fullo.API_Start2());
            }
            else if (functionName.equalsIgnoreCase("API_Start"))
            {
                value = formatBoolResult(functionName, fullo.API_Start());
            }
            else if (functionName.equalsIgnoreCase("API_ReStart"))
            {
                value = formatBoolResult(functionName, fullo.API_ReStart());
            }
            else if (functionName.equalsIgnoreCase("API_RegisterNoParam"))
            {
                value = formatBoolResult(functionName, fullo.API_RegisterNoParam());
            }
            else if (functionName.equalsIgnoreCase("API_RegisterEx"))
            {
                value = formatBoolResult(functionName, fullo.API_RegisterEx(getParam(inst, "accounts", "")));
            }
            else if (functionName.equalsIgnoreCase("API_Register"))
            {
                value = formatBoolResult(functionName, fullo.API_Register(getParam(inst, "server", ""), getParam(inst, "username", ""), getParam(inst, "password", ""), getParam(inst, "authname", ""), getParam(
                    inst, "displayname", "")));
            }
            else if (functionName.equalsIgnoreCase("API_Unregister"))
            {
                int waitForStatus = getIntParam(inst, "waitfor", -2);
                // waitfor between -1 and 1 selects the short form; any other value reads the long
                // form with account and options.
                if (waitForStatus >= -1 && waitForStatus <= 1)
                {
                    value = formatBoolResult(functionName, fullo.API_Unregister(waitForStatus));
                }
                else
                {
                    // The position counter is reset so "account" is read as the first argument
                    // again, after waitfor used that position.
                    paramIndex = 0;
                    value = formatBoolResult(functionName, fullo.API_Unregister(getParam(inst, "account", ""), "", getIntParam(inst, "waitfor", 0), getIntParam(inst, "stopallsessions", -1), getIntParam(inst, "delaccount", -1)));
                }
            }
            else if (functionName.equalsIgnoreCase("API_CheckVoicemail"))
            {
                value = formatBoolResult(functionName, fullo.API_CheckVoicemail(getIntParam(inst, "line", -1)));
            }
            else if (functionName.equalsIgnoreCase("API_SetLineEx"))
            {
                value = formatBoolResult(functionName, fullo.API_SetLineEx(getParam(inst, "line", "")));
            }
            else if (functionName.equalsIgnoreCase("API_SetLine"))
            {
                value = formatBoolResult(functionName, fullo.API_SetLine(getIntParam(inst, "line", -1)));
            }
            else if (functionName.equalsIgnoreCase("API_GetLine"))
            {
                value = formatIntResult(functionName, fullo.API_GetLine());
            }
            else if (functionName.equalsIgnoreCase("API_GetLineStatus"))
            {
                value = formatIntResult(functionName, fullo.API_GetLineStatus(getIntParam(inst, "line", -1)));
            }
            else if (functionName.equalsIgnoreCase("API_GetLineStatusText"))
            {
                value = formatResult(functionName, fullo.API_GetLineStatusText(getIntParam(inst, "line", -1)));
            }
            else if (functionName.equalsIgnoreCase("API_LineToCallID"))
            {
                value = formatResult(functionName, fullo.LineToCallID(getIntParam(inst, "line", -1)));
            }
            else if (functionName.equalsIgnoreCase("API_CallIDToLine"))
            {
                value = formatIntResult(functionName, fullo.CallIDToLine(getParam(inst, "callid", "")));
            }
            else if (functionName.equalsIgnoreCase("API_NextCallID"))
            {
                value = formatResult(functionName, fullo.API_NextCallID(getParam(inst, "callid", "")));
            }
            else if (functionName.equalsIgnoreCase("API_CallEx"))
            {
                value = formatBoolResult(functionName, fullo.API_CallEx(getIntParam(inst, "line", -1), getParam(inst, "peer", ""), getIntParam(inst, "calltype", -1), getParam(
                    inst, "callparameters", "")));
            }
            else if (functionName.equalsIgnoreCase("API_Call"))
            {
                value = formatBoolResult(functionName, fullo.API_Call(getIntParam(inst, "line", -1), getParam(inst, "peer", ""), getIntParam(inst, "calltype", -1), getIntParam(inst, "audiodirection", 2), getIntParam(
                    inst, "videodirection", 2), getParam(inst, "callparameters", "")));
            }
            else if (functionName.equalsIgnoreCase("API_Hangup"))
            {
                value = formatBoolResult(functionName, fullo.API_Hangup(getIntParam(inst, "line", -1), getParam(inst, "reasontext", "")));
            }
            else if (functionName.equalsIgnoreCase("API_Accept"))
            {
                value = formatBoolResult(functionName, fullo.API_Accept(getIntParam(inst, "line", -1), getIntParam(inst, "calltype", -1), getIntParam(inst, "strict", 0), getIntParam(inst, "audiodirection", -2), getIntParam(
                    inst, "videodirection", -2)));
            }
            else if (functionName.equalsIgnoreCase("API_RejectEx"))
            {
                value = formatBoolResult(functionName, fullo.API_RejectEx(getIntParam(inst, "line", -1), getParam(inst, "reasontext", "")));
            }
            else if (functionName.equalsIgnoreCase("API_SoftphoneVideoCall"))
            {
                value = formatBoolResult(functionName, fullo.API_SoftphoneVideoCall(getParam(inst, "peer", "")));
            }
            else if (functionName.equalsIgnoreCase("API_SoftphoneScreenshare"))
            {
                value = formatBoolResult(functionName, fullo.API_SoftphoneScreenshare(getParam(inst, "peer", "")));
            }
            else if (functionName.equalsIgnoreCase("API_Reject"))
            {
                value = formatBoolResult(functionName, fullo.API_Reject(getIntParam(inst, "line", -1)));
            }
            else if (functionName.equalsIgnoreCase("API_Ignore"))
            {
                value = formatBoolResult(functionName, fullo.API_Ignore(getIntParam(inst, "line", -1)));
            }
            else if (functionName.equalsIgnoreCase("API_Forward"))
            {
                value = formatBoolResult(functionName, fullo.API_Forward(getIntParam(inst, "line", -1), getParam(inst, "peer", "")));
            }

            else if (functionName.equalsIgnoreCase("API_TransferDialog"))
            {
                value = formatBoolResult(functionName, fullo.API_TransferDialog());
            }
            else if (functionName.equalsIgnoreCase("API_Transfer"))
            {
                value = formatBoolResult(functionName, fullo.API_Transfer(getIntParam(inst, "line", -1), getParam(inst, "peer", ""), getIntParam(inst, "calltype", -2)));
            }

            else if (functionName.equalsIgnoreCase("API_ScreenShareAccept"))
            {
                value = formatBoolResult(functionName, fullo.API_ScreenShareAccept(getParam(inst, "peer", "")));
            }
            else if (functionName.equalsIgnoreCase("API_ScreenShareReject"))
            {
                value = formatBoolResult(functionName, fullo.API_ScreenShareReject(getParam(inst, "peer", "")));
            }
            else if (functionName.equalsIgnoreCase("API_ScreenShare"))
            {
                value = formatBoolResult(functionName, fullo.API_ScreenShare(getParam(inst, "peer", "")));
            }
            else if (functionName.equalsIgnoreCase("API_VideoAccept"))
            {
                value = formatBoolResult(functionName, fullo.API_VideoAccept(getIntParam(inst, "accept", 2), getIntParam(inst, "direction", 2), getBoolParam(inst, "remember", false)));
            }
            else if (functionName.equalsIgnoreCase("API_VideoPreview"))
            {
                value = formatBoolResult(functionName, fullo.API_VideoPreview(getIntParam(inst, "line", -1), getIntParam(inst, "type", -2)));
            }
            else if (functionName.equalsIgnoreCase("API_AddVideo"))
            {
                value = formatBoolResult(functionName, fullo.API_AddVideo(getIntParam(inst, "line", -1), getIntParam(inst, "calltype", 1), getIntParam(inst, "direction", 2)));
            }
            else if (functionName.equalsIgnoreCase("API_StopVideo"))
            {
                value = formatBoolResult(functionName, fullo.API_StopVideo(getIntParam(inst, "line", -1), getIntParam(inst, "direction", 2)));
            }
            else if (functionName.equalsIgnoreCase("API_Stop"))
            {
                value = "";
                // With unregisterOnExit set the core unregisters instead of stopping; otherwise
                // stopfromapi marks that the stop came from the API before API_Stop runs.
                if (PhoneCore.unregisterOnExit)
                {
                    fullo.API_Unregister(0);
                }
                else
                {
                    if (quarivia_2.stopfromapi < 1)
                    {
                        quarivia_2.stopfromapi = 1;
                    }
                    fullo.API_Stop(getIntParam(inst, "fast", -1));
                }
            }
            else if (functionName.equalsIgnoreCase("API_MuteEx"))
            {
                value = formatBoolResult(functionName, fullo.API_MuteEx(
                    getIntParam(inst, "line", -1), getBoolParam(inst, "mute", true), getIntParam(inst, "direction", 4)));
            }
            else if (functionName.equalsIgnoreCase("API_Mute"))
            {
                value = formatBoolResult(functionName, fullo.API_Mute(
                    getIntParam(inst, "line", -1), getBoolParam(inst, "mute", true), getIntParam(inst, "direction", -1)));
            }
            else if (functionName.equalsIgnoreCase("API_IsMuted"))
            {
                value = formatBoolResult(functionName, fullo.API_IsMuted(getIntParam(inst, "line", -1)) > 0);
            }
            else if (functionName.equalsIgnoreCase("API_IsOnHold"))
            {
                value = formatBoolResult(functionName, fullo.API_IsOnHold(getIntParam(inst, "line", -1)) > 0);
            }
            else if (functionName.equalsIgnoreCase("API_HoldChange"))
            {
                value = formatBoolResult(functionName, fullo.API_HoldChange(getIntParam(inst, "line", -1)));
            }
            else if (functionName.equalsIgnoreCase("API_Hold"))
            {
                int line = getIntParam(inst, "line", -1);
                // hold may be true or false, or a number that then serves as the default
                // direction.
                String holdStr = getParam(inst, "hold", "");
                boolean hold = PhoneCore.parseBoolean(holdStr, true);
                int holdDir = -3;
                if (holdStr.equalsIgnoreCase("false") == false && holdStr.equalsIgnoreCase("true") == false)
                {
                    holdDir = PhoneCore.parseInt(holdStr, -3);
                }
                int typ = getIntParam(inst, "media", -2);
                int dir = getIntParam(inst, "direction", holdDir);
                // Media or direction values above 9 count as unset.
                if (typ > 9)
                {
                    typ = -2;
                }

                if (dir > 9)
                {
                    dir = -3;
                }

                // With neither media nor direction the two-argument form runs; otherwise direction
                // defaults to -1 and media to 2. Example: hold=2 gives direction 2 and media 2.
                if (typ < -1 && dir < -2)
                {
                    value = formatBoolResult(functionName, fullo.API_Hold(line, hold));
                }
                else
                {
                    if (dir < -2)
                    {
                        dir = -1;
                    }

                    if (typ < -1)
                    {
                        typ = 2;
                    }

                    value = formatBoolResult(functionName, fullo.API_Hold(line, dir, typ));
                }
            }
            else if (functionName.equalsIgnoreCase("API_ConfEx"))
            {
                value = formatBoolResult(functionName, fullo.API_ConfEx(
                    getIntParam(inst, "line", -1), getParam(inst, "peer", ""), getBoolParam(inst, "add", true), getIntParam(inst, "confline", -1)));
            }
            else if (functionName.equalsIgnoreCase("API_Conf"))
            {
                value = formatBoolResult(functionName, fullo.API_Conf(getParam(inst, "peer", "")));
            }
            else if (functionName.equalsIgnoreCase("API_Chat"))
            {
                value = formatBoolResult(functionName, fullo.API_Chat(getParam(inst, "peer", "")));
            }
            else if (functionName.equalsIgnoreCase("API_Dtmf"))
            {
                value = formatBoolResult(functionName, fullo.API_Dtmf(getIntParam(inst, "line", -1), getParam(inst, "dtmf", "")));
            }
            else if (functionName.equalsIgnoreCase("API_Info"))
            {
                value = formatBoolResult(functionName, fullo.API_Info(
                    getIntParam(inst, "line", -1), getParam(inst, "msg", "")));
            }
            else if (functionName.equalsIgnoreCase("API_SendUSSD"))
            {
                value = formatBoolResult(functionName, fullo.API_SendUSSD(getIntParam(inst, "line", -1), getParam(inst, "method", ""), getParam(inst, "ussd", "")));
            }
            else if (functionName.equalsIgnoreCase("API_SendChat"))
            {
                value = formatBoolResult(functionName, fullo.API_SendChat(
                    getIntParam(inst, "line", -1), getParam(inst, "peer", ""), getParam(inst, "group", ""),
                    getParam(inst, "message", ""), getIntParam(inst, "msgid", 0)));
            }
            else if (functionName.equalsIgnoreCase("API_SendSMS"))
            {
                value = formatBoolResult(functionName, fullo.API_SendSMS(
                    getIntParam(inst, "line", -1), getParam(inst, "peer", ""), getParam(inst, "message", ""),
                    getIntParam(inst, "msgid", 0)));
            }
            else if (functionName.equalsIgnoreCase("API_SendChatIsComposing"))
            {
                value = formatBoolResult(functionName, fullo.API_SendChatIsComposing(
                    getIntParam(inst, "line", -1), getParam(inst, "peer", "")));
            }
            else if (functionName.equalsIgnoreCase("API_VoiceRecord"))
            {
                value = formatBoolResult(functionName, fullo.API_VoiceRecord(
                    getIntParam(inst, "startstop", 3), getIntParam(inst, "now", 0), getParam(inst, "filename", ""),
                    getIntParam(inst, "line", -2)));
            }
            else if (functionName.equalsIgnoreCase("API_PlaySound"))
            {
                value = formatBoolResult(functionName, fullo.API_PlaySound(getIntParam(inst, "start", 1), getParam(inst, "file", ""), getIntParam(inst, "looping", 0), getBoolParam(inst, "async", true), getBoolParam(
                    inst, "islocal", true), getBoolParam(inst, "toremotepeer", false), getIntParam(inst, "line", -1), getParam(inst, "audiodevice", ""), getBoolParam(inst, "isring", false)));
            }
            else if (functionName.equalsIgnoreCase("API_AudioDevice"))
            {
                value = formatBoolResult(functionName, fullo.API_AudioDevice());
            }
            else if (functionName.equalsIgnoreCase("API_GetAudioDeviceList"))
            {
                value = formatResult(functionName, fullo.API_GetAudioDeviceList(getIntParam(inst, "dev", -1)));
            }
            else if (functionName.equalsIgnoreCase("API_GetAudioDevice"))
            {
                value = formatResult(functionName, fullo.API_GetAudioDevice(getIntParam(inst, "dev", -1)));
            }
            else if (functionName.equalsIgnoreCase("API_SetAudioDevice"))
            {
                value = formatBoolResult(functionName, fullo.API_SetAudioDevice(
                    getIntParam(inst, "dev", -1), getParam(inst, "devicename", ""), getIntParam(inst, "immediate", 0)));
            }
            else if (functionName.equalsIgnoreCase("API_SetVolume"))
            {
                value = formatBoolResult(functionName, fullo.API_SetVolume(
                    getIntParam(inst, "dev", 1), getIntParam(inst, "volume", 50), getIntParam(inst, "line", -2)));
            }
            else if (functionName.equalsIgnoreCase("API_GetVolume"))
            {
                value = formatIntResult(functionName, fullo.API_GetVolume(getIntParam(inst, "dev", -1), getIntParam(inst, "line", -2)));
            }
            else if (functionName.equalsIgnoreCase("API_GetVersion"))
            {
                value = formatResult(functionName, fullo.API_GetVersion());
            }
            else if (functionName.equalsIgnoreCase("API_GetDeviceID"))
            {
                value = formatResult(functionName, fullo.API_GetDeviceID());
            }
            else if (functionName.equalsIgnoreCase("API_NoUnregister"))
            {
                value = formatBoolResult(functionName, fullo.API_NoUnregister());
            }
            else if (functionName.equalsIgnoreCase("API_GetExeVersion"))
            {
                value = formatIntResult(functionName, fullo.API_GetExeVersion());
            }
            else if (functionName.equalsIgnoreCase("API_GetBuildNumber"))
            {
                value = formatIntResult(functionName, fullo.API_GetBuildNumber());
            }

            else if (functionName.equalsIgnoreCase("API_TestService"))
            {
                value = formatResult(functionName, fullo.API_TestService());
            }
            else if (functionName.equalsIgnoreCase("API_GuiStarted"))
            {
                value = formatResult(functionName, fullo.API_GuiStarted());
            }
            else if (functionName.equalsIgnoreCase("API_NumExists"))
            {
                value = formatBoolResult(functionName, fullo.API_NumExists());
            }
            else if (functionName.equalsIgnoreCase("API_SetSSID"))
            {
                value = formatBoolResult(functionName, fullo.API_SetSSID(getParam(inst, "ssidval", "")));
            }
            else if (functionName.equalsIgnoreCase("API_SetPresenceStatus"))
            {
                value = formatBoolResult(functionName, fullo.API_SetPresenceStatus(getParam(
                    inst, "status", "")));
            }
            else if (functionName.equalsIgnoreCase("API_GetPresenceStatus"))
            {
                value = formatResult(functionName, fullo.API_GetPresenceStatus());
            }
            else if (functionName.equalsIgnoreCase("API_NewUser"))
            {
                value = formatBoolResult(functionName, fullo.API_NewUser(getParam(inst, "user", "")));
            }
            else if (functionName.equalsIgnoreCase("API_CheckPresence"))
            {
                value = formatBoolResult(functionName, fullo.API_CheckPresence(getParam(inst, "userlist", "")));
            }
            else if (functionName.equalsIgnoreCase("API_CheckBLF"))
            {
                value = formatBoolResult(functionName, fullo.API_CheckBLF(getParam(
                    inst, "userlist", "")));
            }
            else if (functionName.equalsIgnoreCase("API_DisableBLF"))
            {
                value = formatBoolResult(functionName, fullo.API_DisableBLF(getParam(inst, "userlist", "")));
            }
            else if (functionName.equalsIgnoreCase("API_Unsubscribe"))
            {
                value = formatBoolResult(functionName, fullo.API_Unsubscribe());
            }

            else if (functionName.equalsIgnoreCase("API_SetContactName"))
            {
                value = formatBoolResult(functionName, fullo.API_SetContactName(getParam(
                    inst, "name", ""), getParam(inst, "param", "")));
            }
            else if (functionName.equalsIgnoreCase("API_SetContactSIP"))
            {
                value = formatBoolResult(functionName, fullo.API_SetContactSIP(getParam(
                    inst, "name", ""), getParam(inst, "param", "")));
            }
            else if (functionName.equalsIgnoreCase("API_SetContactPhone"))
            {
                value = formatBoolResult(functionName, fullo.API_SetContactPhone(getParam(inst, "name", ""), getParam(inst, "param", "")));
            }
            else if (functionName.equalsIgnoreCase("API_SetContactSpeedDial"))
            {
                value = formatBoolResult(functionName, fullo.API_SetContactSpeedDial(getParam(inst, "name", ""), getParam(inst, "param", "")));
            }

            else if (functionName.equalsIgnoreCase("API_GetContactName"))
            {
                value = formatResult(functionName, fullo.API_GetContactName(getParam(inst, "name", "")));
            }
            else if (functionName.equalsIgnoreCase("API_GetContactSIP"))
            {
                value = formatResult(functionName, fullo.API_GetContactSIP(getParam(inst, "name", "")));
            }
            else if (functionName.equalsIgnoreCase("API_GetContactPhone"))
            {
                value = formatResult(functionName, fullo.API_GetContactPhone(getParam(inst, "name", "")));
            }
            else if (functionName.equalsIgnoreCase("API_GetContactSpeedDial"))
            {
                value = formatResult(functionName, fullo.API_GetContactSpeedDial(getParam(
                    inst, "name", "")));
            }
            else if (functionName.equalsIgnoreCase("API_GetContactPresenceStr"))
            {
                value = formatResult(functionName, fullo.API_GetContactPresenceStr(getParam(inst, "name", "")));
            }
            else if (functionName.equalsIgnoreCase("API_GetContactPresence"))
            {
                value = formatResult(functionName, fullo.API_GetContactPresence(getParam(inst, "name", "")));
            }

            else if (functionName.equalsIgnoreCase("API_SetContacts"))
            {
                value = formatBoolResult(functionName, fullo.API_SetContacts(getParam(inst, "contacts", "")));
            }
            else if (functionName.equalsIgnoreCase("API_GetContacts"))
            {
                value = formatResult(functionName, fullo.API_GetContacts());
            }
            else if (functionName.equalsIgnoreCase("API_DelContact"))
            {
                value = formatBoolResult(functionName, fullo.API_DelContact(getParam(inst, "name", "")));
            }
            else if (functionName.equalsIgnoreCase("API_AddContact"))
            {
                value = formatBoolResult(functionName, fullo.API_AddContact(getParam(inst, "params", "")));
            }
            else if (functionName.equalsIgnoreCase("API_SetContact"))
            {
                value = formatBoolResult(functionName, fullo.API_SetContact(getParam(
                    inst, "name", ""), getParam(inst, "params", "")));
            }
            else if (functionName.equalsIgnoreCase("API_GetContact"))
            {
                value = formatResult(functionName, fullo.API_GetContact(getParam(inst, "name", "")));
            }
            else if (functionName.equalsIgnoreCase("API_GetContact"))
            {
                value = formatResult(functionName, fullo.API_GetContact(getParam(inst, "name", "")));
            }
            else if (functionName.equalsIgnoreCase("API_ServerInit"))
            {
                value = formatBoolResult(functionName, fullo.API_ServerInit(getParam(inst, "address", "")));
            }

            else if (functionName.equalsIgnoreCase("API_CapabilityRequest"))
            {
                value = formatBoolResult(functionName, fullo.API_CapabilityRequest(
                    getParam(inst, "server", ""), getParam(inst, "username", "")));
            }
            else if (functionName.equalsIgnoreCase("API_SetUUI"))
            {
                value = formatBoolResult(functionName, fullo.API_SetUUI(getIntParam(inst, "line", -1), getParam(inst, "value", ""), getIntParam(inst, "fortarget", 2)));
            }
            else if (functionName.equalsIgnoreCase("API_SetSIPHeader"))
            {
                value = formatBoolResult(functionName, fullo.API_SetSIPHeader(getIntParam(inst, "line", -1), getParam(inst, "hdr", "")));
            }
            else if (functionName.equalsIgnoreCase("API_SetSDPField"))
            {
                value = formatBoolResult(functionName, fullo.API_SetSDPField(getIntParam(inst, "line", -1), getParam(inst, "field", ""), getIntParam(inst, "type", 0)));
            }

            else if (functionName.equalsIgnoreCase("API_GetSIPHeaderInternal"))
            {
                value = formatResult(functionName, fullo.API_GetSIPHeaderInternal(getIntParam(inst, "line", -1), getParam(inst, "hdr", "")));
            }
            else if (functionName.equalsIgnoreCase("API_GetSIPHeader"))
            {
                value = formatResult(functionName, fullo.API_GetSIPHeader(getIntParam(inst, "line", -1), getParam(inst, "hdr", "")));
            }
            else if (functionName.equalsIgnoreCase("API_GetSDPField"))
            {
                value = formatResult(functionName, fullo.API_GetSDPField(getIntParam(inst, "line", -1), getParam(inst, "field", "")));
            }
            else if (functionName.equalsIgnoreCase("API_GetSIPMessage"))
            {
                value = formatResult(functionName, fullo.API_GetSIPMessage(getIntParam(inst, "line", -1), getIntParam(inst, "dir", 0), getIntParam(inst, "type", 0)));
            }

            else if (functionName.equalsIgnoreCase("API_SendSIPMessage"))
            {
                value = formatBoolResult(functionName, fullo.API_SendSIPMessage(getIntParam(inst, "line", -1), getParam(inst, "msg", ""), getParam(inst, "body", ""), getParam(inst, "account", ""), getParam(
                    inst, "target", "")));
            }
            else if (functionName.equalsIgnoreCase("API_SendSIP"))
            {
                value = formatBoolResult(functionName, fullo.API_SendSIP(getParam(inst, "msg", "")));
            }
            else if (functionName.equalsIgnoreCase("API_RTPHeaderExtension"))
            {
                value = formatBoolResult(functionName, fullo.API_RTPHeaderExtension(getIntParam(inst, "line", -1), getIntParam(inst, "profile", 0), getParam(
                    inst, "extension", "")));
            }
            else if (functionName.equalsIgnoreCase("API_GetRegFailReason"))
            {
                // The extended flag is passed on to API_GetRegFailReason as it is.
                boolean asyncFastEnabled = getBoolParam(inst, "extended", false);
                value = formatResult(functionName, fullo.API_GetRegFailReason(asyncFastEnabled));
            }
            else if (functionName.equalsIgnoreCase("API_GetDiscReasonText"))
            {
                value = formatResult(functionName, fullo.API_GetDiscReasonText(getParam(
                    inst, "line", "")));
            }
            else if (functionName.equalsIgnoreCase("API_HTTPGet"))
            {
                value = formatResult(functionName, fullo.API_HTTPGet(getParam(inst, "url", "")));
            }
            else if (functionName.equalsIgnoreCase("API_HTTPPost"))
            {
                value = formatBoolResult(functionName, fullo.API_HTTPPost(getParam(inst, "url", ""), getParam(inst, "data", "")));
            }
            else if (functionName.equalsIgnoreCase("API_HTTPReqAsyncFavafone"))
            {
                value = formatBoolResult(functionName, fullo.API_HTTPReqAsyncFavafone(getParam(inst, "url", ""), getParam(
                    inst, "data", "")));
            }
            else if (functionName.equalsIgnoreCase("API_HTTPReqAsync"))
            {
                value = formatBoolResult(functionName, fullo.API_HTTPReqAsync(getParam(inst, "url", ""), getParam(inst, "data", "")));
            }
            else if (functionName.equalsIgnoreCase("API_HTTPReq"))
            {
                value = formatResult(functionName, fullo.API_HTTPReq(getParam(inst, "url", ""), getParam(inst, "data", "")));
            }

            else if (functionName.equalsIgnoreCase("API_GetLastRecSIPMessage"))
            {
                value = formatResult(functionName, fullo.API_GetLastRecSIPMessage(getParam(
                    inst, "line", "")));
            }
            else if (functionName.equalsIgnoreCase("API_GetCallerID"))
            {
                value = formatResult(functionName, fullo.API_GetCallerID(getIntParam(inst, "line", -1)));
            }
            else if (functionName.equalsIgnoreCase("API_GetIncomingDisplay"))
            {
                value = formatResult(functionName, fullo.API_GetIncomingDisplay(getIntParam(inst, "line", -1)));
            }
            else if (functionName.equalsIgnoreCase("API_Exit"))
            {
                value = "";
                if (PhoneCore.unregisterOnExit)
                {
                    fullo.API_Unregister(0);
                }
                else
                {
                    if (quarivia_2.stopfromapi < 1)
                    {
                        quarivia_2.stopfromapi = 1;
                    }
                    fullo.API_Exit();
                }
            }
            else if (functionName.equalsIgnoreCase("API_ExitEx"))
            {
                value = "";
                if (PhoneCore.unregisterOnExit)
                {
                    fullo.API_Unregister(0);
                }
                else
                {
                    if (quarivia_2.stopfromapi < 1)
                    {
                        quarivia_2.stopfromapi = 1;
                    }
                    fullo.API_ExitEx();
                }
            }

            else if (functionName.equalsIgnoreCase("API_CheckConnection"))
            {
                value = "";
                fullo.API_CheckConnection();
            }
            else if (functionName.equalsIgnoreCase("API_GetConfigHash"))
            {
                value = formatResult(functionName, fullo.API_GetConfigHash());
            }
            else if (functionName.equalsIgnoreCase("API_DelSettings"))
            {
                value = "";
                fullo.API_DelSettings(getIntParam(inst, "level", -1));
            }
            else if (functionName.equalsIgnoreCase("API_ClearCredentials"))
            {
                value = formatBoolResult(functionName, fullo.API_ClearCredentials());
            }
            else if (functionName.equalsIgnoreCase("API_IsOnline"))
            {
                value = formatBoolResult(functionName, fullo.API_IsOnline());
            }
            else if (functionName.equalsIgnoreCase("API_IsEncrypted"))
            {
                value = formatBoolResult(functionName, fullo.API_IsEncrypted() > 0);
            }
            else if (functionName.equalsIgnoreCase("API_IsRegisteredEx"))
            {
                value = formatBoolResult(functionName, fullo.API_IsRegisteredEx() > 0);
            }
            else if (functionName.equalsIgnoreCase("API_IsRegistered"))
            {
                value = formatBoolResult(functionName, fullo.API_IsRegistered());
            }
            else if (functionName.equalsIgnoreCase("API_NeedRatingRequest"))
            {
                value = formatBoolResult(functionName, fullo.API_NeedRatingRequest());
            }

            else if (functionName.equalsIgnoreCase("API_IsInCall"))
            {
                value = formatBoolResult(functionName, fullo.API_IsInCall() > 0);
            }
            else if (functionName.equalsIgnoreCase("API_IsSpeaking"))
            {
                value = formatBoolResult(functionName, fullo.API_IsSpeaking());
            }
            else if (functionName.equalsIgnoreCase("API_VAD"))
            {
                value = formatResult(functionName, fullo.API_VAD(getIntParam(inst, "line", -1)));

            }
            else if (functionName.equalsIgnoreCase("API_SetBChange"))
            {
                value = "";
                fullo.API_SetBChange();
            }
            else if (functionName.equalsIgnoreCase("API_SetAChange"))
            {
                value = "";
                fullo.API_SetAChange();
            }
            else if (functionName.equalsIgnoreCase("API_SetXChange"))
            {
                value = "";
                fullo.API_SetXChange(getIntParam(inst, "code", -1));

            }
            else if (functionName.equalsIgnoreCase("API_GetCurrentConnectedCallCount"))
            {
                value = formatIntResult(functionName, fullo.API_GetCurrentConnectedCallCount());
            }
            else if (functionName.equalsIgnoreCase("API_GetLastCallDetails"))
            {
                value = formatResult(functionName, fullo.API_GetLastCallDetails());
            }
            else if (functionName.equalsIgnoreCase("API_GetMySIPURI"))
            {
                value = formatResult(functionName, fullo.API_GetMySIPURI(getBoolParam(inst, "all", false)));
            }
            else if (functionName.equalsIgnoreCase("API_ShowLog"))
            {
                value = formatBoolResult(functionName, fullo.API_ShowLog());
            }
            else if (functionName.equalsIgnoreCase("API_SaveFileRemote"))
            {
                value = formatBoolResult(functionName, fullo.API_SaveFileRemote(getParam(inst, "filename", ""), getParam(
                    inst, "content", "")));
            }
            else if (functionName.equalsIgnoreCase("API_LoadFileRemote"))
            {
                value = formatBoolResult(functionName, fullo.API_LoadFileRemote(
                    getParam(inst, "filename", "")));
            }
            else if (functionName.equalsIgnoreCase("API_LoadFileRemoteSync"))
            {
                value = formatResult(functionName, fullo.API_LoadFileRemoteSync(getParam(inst, "filename", "")));
            }
            else if (functionName.equalsIgnoreCase("API_SaveFile"))
            {
                value = formatBoolResult(functionName, fullo.API_SaveFile(getParam(inst, "filename", ""), getParam(inst, "content", "")));
            }
            else if (functionName.equalsIgnoreCase("API_LoadFile"))
            {
                value = formatResult(functionName, fullo.API_LoadFile(getParam(inst, "filename", "")));
            }
            else if (functionName.equalsIgnoreCase("API_PushContactlist"))
            {
                value = formatBoolResult(functionName, fullo.API_PushContactlist(getParam(inst, "userlist", "")));
            }
            else if (functionName.equalsIgnoreCase("API_AddLog"))
            {
                value = formatBoolResult(functionName, fullo.API_AddLog(getIntParam(inst, "level", 1), getParam(
                    inst, "text", "")));
            }
            else if (functionName.equalsIgnoreCase("API_GetBindir"))
            {
                value = formatResult(functionName, fullo.API_GetBindir());
            }
            else if (functionName.equalsIgnoreCase("API_GetWorkdir"))
            {
                value = formatResult(functionName, fullo.API_GetWorkdir());
            }
            else if (functionName.equalsIgnoreCase("API_GetAltWorkdir"))
            {
                value = formatResult(functionName, fullo.API_GetAltWorkdir());
            }
            else if (functionName.equalsIgnoreCase("API_GetLogPath"))
            {
                value = formatResult(functionName, fullo.API_GetLogPath());
            }
            else if (functionName.equalsIgnoreCase("API_GetLastRecInvite"))
            {
                value = formatResult(functionName, fullo.API_GetLastRecInvite());
            }
            else if (functionName.equalsIgnoreCase("API_GetLastSentInvite"))
            {
                value = formatResult(functionName, fullo.API_GetLastSentInvite());
            }
            else if (functionName.equalsIgnoreCase("API_IsIncomingVideo"))
            {
                value = formatBoolResult(functionName, fullo.API_IsIncomingVideo());
            }
            else if (functionName.equalsIgnoreCase("API_GetIncomingVideoEndpoint"))
            {
                value = formatIntResult(functionName, fullo.API_GetIncomingVideoEndpoint(getIntParam(inst, "line", -1)));
            }
            else if (functionName.equalsIgnoreCase("API_GetVideoEndpoint"))
            {
                value = formatIntResult(functionName, fullo.API_GetVideoEndpoint(getIntParam(inst, "line", -1)));
            }

            else if (functionName.equalsIgnoreCase("API_GetVideoDeviceList"))
            {
                value = formatResult(functionName, fullo.API_GetVideoDeviceList(getIntParam(inst, "async", 1), getBoolParam(inst, "strict", false)));
            }
            else if (functionName.equalsIgnoreCase("API_GetVideoDevice"))
            {
                value = formatResult(functionName, fullo.API_GetVideoDevice());
            }
            else if (functionName.equalsIgnoreCase("API_SetVideoDevice"))
            {
                value = formatBoolResult(functionName, fullo.API_SetVideoDevice(getParam(inst, "devicename", "")));
            }

            else if (functionName.equalsIgnoreCase("API_SetBlacklist"))
            {
                value = formatBoolResult(functionName, fullo.API_SetBlacklist(getParam(inst, "str", "")));
            }
            else if (functionName.equalsIgnoreCase("API_GetBlacklist"))
            {
                value = formatResult(functionName, fullo.API_GetBlacklist());
            }
            else if (functionName.equalsIgnoreCase("API_AddToBlacklist"))
            {
                value = formatBoolResult(functionName, fullo.API_AddToBlacklist(getParam(inst, "str", "")));
            }
            else if (functionName.equalsIgnoreCase("API_SetWhitelist"))
            {
                value = formatBoolResult(functionName, fullo.API_SetWhitelist(getParam(inst, "str", "")));
            }
            else if (functionName.equalsIgnoreCase("API_GetWhitelist"))
            {
                value = formatResult(functionName, fullo.API_GetWhitelist());
            }
            else if (functionName.equalsIgnoreCase("API_AddToWhitelist"))
            {
                value = formatBoolResult(functionName, fullo.API_AddToWhitelist(getParam(inst, "str", "")));
            }
            else if (functionName.equalsIgnoreCase("API_RecFiles_UploadEx"))
            {
                value = formatBoolResult(functionName, fullo.API_RecFiles_UploadEx(getParam(
                    inst, "filelist", ""), getParam(inst, "ftp", "")));
            }
            else if (functionName.equalsIgnoreCase("API_RecFiles_Upload"))
            {
                value = formatBoolResult(functionName, fullo.API_RecFiles_Upload());
            }
            else if (functionName.equalsIgnoreCase("API_RecFiles_Clear"))
            {
                value = formatBoolResult(functionName, fullo.API_RecFiles_Clear());
            }
            else if (functionName.equalsIgnoreCase("API_RecFiles_Del"))
            {
                value = formatBoolResult(functionName, fullo.API_RecFiles_Del());
            }

            else if (functionName.equalsIgnoreCase("API_GetGlobalStatus"))
            {
                value = formatResult(functionName, fullo.API_GetGlobalStatus());
            }
            else if (functionName.equalsIgnoreCase("API_ShouldReset"))
            {
                value = formatBoolResult(functionName, fullo.API_ShouldReset() > 0);
            }
            else if (functionName.equalsIgnoreCase("API_MightStop"))
            {
                value = formatBoolResult(functionName, fullo.API_MightStop());
            }
            else if (functionName.equalsIgnoreCase("API_JSSendTest"))
            {
                value = formatBoolResult(functionName, fullo.API_JSSendTest(
                    getIntParam(inst, "count", 1000)));
            }
            else if (functionName.equalsIgnoreCase("API_ShouldResetBeforeCall"))
            {
                value = formatBoolResult(functionName, fullo.API_ShouldResetBeforeCall());
            }
            else if (functionName.equalsIgnoreCase("API_NATKeepAlive"))
            {
                value = formatBoolResult(functionName, fullo.API_NATKeepAlive(getParam(
                    inst, "server", "")));
            }
            else if (functionName.equalsIgnoreCase("API_Record"))
            {
                value = formatBoolResult(functionName, fullo.API_Record(getIntParam(inst, "record", 1)));
            }

            else if (functionName.equalsIgnoreCase("API_ED137PTT"))
            {
                value = formatBoolResult(functionName, fullo.API_ED137PTT(
                    getIntParam(inst, "line", -1), getIntParam(inst, "ptt", 1), getIntParam(inst, "pttid", -1)));
            }
            else if (functionName.equalsIgnoreCase("API_GetProfileStatusText"))
            {
                value = formatResult(functionName, fullo.API_GetProfileStatusText(getParam(inst, "username", "")));
            }
            else if (functionName.equalsIgnoreCase("API_StreamSoundBuff"))
            {
                value = formatBoolResult(functionName, fullo.API_StreamSoundBuff(getIntParam(inst, "start", 1), getIntParam(inst, "line", -1), getBytesParam(inst, "buff"), getIntParam(inst, "len", -1)));
            }
            else if (functionName.equalsIgnoreCase("API_GetMedia"))
            {
                // The media result is turned into text by the core before it is formatted.
                value = formatResult(functionName, app.mediaToString(fullo.API_GetMedia(getIntParam(inst, "timeout", 0))));
            }
            else if (functionName.equalsIgnoreCase("API_GetMAC"))
            {
                value = formatResult(functionName, fullo.API_GetMAC());
            }

            else if (functionName.equalsIgnoreCase("API_GetAccountRegState"))
            {
                // The check looks at the whole request text: "uri" without "proxy" passes the uri
                // parameter, else the domain parameter takes that place.
                if (inst.toLowerCase().contains("uri") && !inst.toLowerCase().contains("proxy"))
                {
                    value = formatIntResult(functionName, fullo.API_GetAccountRegState(getParam(inst, "uri", ""), getParam(inst, "proxy", ""), getParam(inst, "username", ""), getParam(inst, "sipusername", ""), getBoolParam(inst, "pushnotify", false), getBoolParam(
                        inst, "strict", false)));
                }
                else
                {
                    value = formatIntResult(functionName, fullo.API_GetAccountRegState(getParam(inst, "domain", ""), getParam(inst, "proxy", ""), getParam(inst, "username", ""), getParam(inst, "sipusername", ""), getBoolParam(inst, "pushnotify", false), getBoolParam(
                        inst, "strict", false)));
                }
            }
            else if (functionName.equalsIgnoreCase("API_GetAccountRegStateString"))
            {
                if (inst.toLowerCase().contains("uri") && !inst.toLowerCase().contains("proxy"))
                {
                    value = formatResult(functionName, fullo.API_GetAccountRegStateString(getParam(inst, "uri", ""), getParam(inst, "proxy", ""), getParam(inst, "username", ""), getParam(inst, "sipusername", ""), getBoolParam(inst, "pushnotify", false), getBoolParam(
                        inst, "strict", false)));
                }
                else
                {
                    value = formatResult(functionName, fullo.API_GetAccountRegStateString(getParam(inst, "domain", ""), getParam(inst, "proxy", ""), getParam(inst, "username", ""), getParam(inst, "sipusername", ""), getBoolParam(inst, "pushnotify", false), getBoolParam(
                        inst, "strict", false)));
                }
            }
            else if (functionName.equalsIgnoreCase("API_AddAccount"))
            {
                if (inst.toLowerCase().contains("uri") && !inst.toLowerCase().contains("proxy"))
                {
                    value = formatBoolResult(functionName, fullo.API_AddAccount(getParam(
                        inst, "uri", ""), getParam(inst, "proxy", ""), getParam(inst, "username", ""), getParam(inst, "sipusername", ""), getParam(inst, "displayname", ""), getParam(inst, "password", ""), getIntParam(inst, "transport", -1), getIntParam(inst, "registerinterval", -1), getIntParam(inst, "ismain", -1)));
                }
                else
                {
                    value = formatBoolResult(functionName, fullo.API_AddAccount(getParam(
                        inst, "server", ""), getParam(inst, "proxy", ""), getParam(inst, "username", ""), getParam(inst, "sipusername", ""), getParam(inst, "displayname", ""), getParam(inst, "password", ""), getIntParam(inst, "transport", -1), getIntParam(inst, "registerinterval", -1), getIntParam(inst, "ismain", -1)));
                }
            }
            else if (functionName.equalsIgnoreCase("API_SetAccount"))
            {
                if (inst.toLowerCase().contains("uri") && !inst.toLowerCase().contains("proxy"))
                {
                    value = formatBoolResult(functionName, fullo.API_SetAccount(getParam(inst, "uri", ""), getParam(inst, "proxy", ""), getParam(inst, "username", ""), getParam(inst, "sipusername", ""), getParam(inst, "displayname", ""), getParam(inst, "password", ""), getIntParam(inst, "transport", -1), getIntParam(inst, "registerinterval", -1), getIntParam(inst, "ismain", -1)));
                }
                else
                {
                    value = formatBoolResult(functionName, fullo.API_SetAccount(getParam(inst, "server", ""), getParam(inst, "proxy", ""), getParam(inst, "username", ""), getParam(inst, "sipusername", ""), getParam(inst, "displayname", ""), getParam(inst, "password", ""), getIntParam(inst, "transport", -1), getIntParam(inst, "registerinterval", -1), getIntParam(inst, "ismain", -1)));
                }
            }
            else if (functionName.equalsIgnoreCase("API_GetAccount"))
            {
                value = formatResult(functionName, fullo.API_GetAccount(getParam(inst, "uri", ""), getBoolParam(inst, "strict", false)));
            }
            else if (functionName.equalsIgnoreCase("API_DelAccount"))
            {
                value = formatBoolResult(functionName, fullo.API_DelAccount(getParam(inst, "uri", ""), getBoolParam(inst, "unregister", true)));
            }
            else if (functionName.equalsIgnoreCase("API_ListAccounts"))
            {
                value = formatResult(functionName, fullo.API_ListAccounts(getIntParam(
                    inst, "format", 2), getParam(inst, "markmain", ""), getBoolParam(inst, "withstatus", false), getParam(inst, "separator", ";")));
            }
            else if (functionName.equalsIgnoreCase("API_GetMainAccount"))
            {
                value = formatResult(functionName, fullo.API_GetMainAccount(getBoolParam(inst, "strict", true), getIntParam(inst, "format", 2)));
            }
            else if (functionName.equalsIgnoreCase("API_SetMainAccount"))
            {
                value = formatBoolResult(functionName, fullo.API_SetMainAccount(getParam(inst, "uri", "")));
            }
            else if (functionName.equalsIgnoreCase("API_GetAccountForLine"))
            {
                value = formatResult(functionName, fullo.API_GetAccountForLine(getIntParam(inst, "line", -1), getBoolParam(inst, "strict", false), getIntParam(inst, "format", 2)));
            }
            else if (functionName.equalsIgnoreCase("extcmd_version"))
            {
                value = formatResult(functionName, "OK: version: " + PhoneCore.toStr(PhoneCore.version) + " eov");
            }
            else if (functionName.equalsIgnoreCase("extcmd_exit"))
            {
                value = formatBoolResult(functionName, fullo.API_Unregister(0));
            }
            else if (functionName.equalsIgnoreCase("extcmd_test"))
            {
                value = formatResult(functionName, "OK: extcmd_test version: " + PhoneCore.toStr(PhoneCore.version) + " eov");
            }
            else if (functionName.equalsIgnoreCase("extcmd_reset"))
            {
                value = formatBoolResult(functionName, fullo.API_ReStart());
            }
            else if (functionName.equalsIgnoreCase("extcmd_popup"))
            {
                // popupRequested is set only while an incoming call exists, and that call is
                // handed to the core object for the popup.
                boolean ok = false;
                if (app.lineManager != null)
                {
                    Endpoint temp = app.lineManager.getIncomingEndpoint();
                    if (temp != null)
                    {
                        app.popupRequested = 1;
                        fullo.asyncrec_call = temp;
                        value = formatResult(functionName, "OK: extcmd_popup from jv");
                        ok = true;
                    }

                }
                if (ok == false)
                {
                    value = formatResult(functionName, "ERROR: extcmd_popup from jv no incoming call");
                }

            }
            else if (functionName.equalsIgnoreCase("extcmd_poll"))
            {
                value = formatResult(functionName, fullo.API_Poll());
            }
            else if (functionName.equalsIgnoreCase("extcmd_savedata") && inst.contains("extcmd_savedata="))
            {
                // The file name is the text after "extcmd_savedata=" up to a line end, " HTTP",
                // "&" or a space; it defaults to "nofilename" and gets .wpd when that is missing.
                String fn = app.substringAfterFirst(inst, "extcmd_savedata=");
                fn = app.substringBefore(fn, "\r", true).trim();
                fn = app.substringBefore(fn, "\n", true).trim();
                fn = app.substringBefore(fn, " HTTP", true).trim();
                fn = app.substringBefore(fn, "&", true).trim();
                fn = app.substringBefore(fn, " ", true).trim();
                if (fn.length() < 1)
                {
                    fn = "nofilename";
                }

                if (fn.contains(".wpd") == false)
                {
                    fn += ".wpd";
                }
                String leiro = fn;
                // A name not already containing the data path and not starting with the path
                // separator is put under the data path.
                if (app.dataPath.length() > 0 && !fn.contains(app.dataPath))
                {
                    if (app.pathSeparator.length() < 1 || fn.charAt(0) != app.pathSeparator.charAt(0))
                    {
                        fn = app.dataPath + fn;
                    }
                }

                // The canonical path must lie under the data path; anything else is refused before
                // writing.
                if (!isUnderDataPath(fn))
                {
                    return "ERROR: invalid file name: " + leiro;
                }

                String s = inst;
                // Content between BOFFILE and EOFFILE is saved; without markers the whole text is
                // saved, and EOFFILE without BOFFILE is an error.
                if (s.contains("BOFFILE") && s.contains("EOFFILE"))
                {
                    s = app.substringBetween(inst, "BOFFILE", "EOFFILE", false);
                }

                else if (s.contains("EOFFILE"))
                {
                    return "ERROR: no bof file";
                }

                app.saveFile(s, fn);
                value = "OK: file save as " + leiro;
            }
            else if (functionName.equalsIgnoreCase("extcmd_loaddata") && inst.contains("extcmd_loaddata="))
            {
                // Same name handling as savedata, including the data path check.
                String fn = app.substringAfterFirst(inst, "extcmd_loaddata=");
                fn = app.substringBefore(fn, "\r", true).trim();
                fn = app.substringBefore(fn, "\n", true).trim();
                fn = app.substringBefore(fn, " HTTP", true).trim();
                fn = app.substringBefore(fn, "&", true).trim();
                fn = app.substringBefore(fn, " ", true).trim();
                if (fn.length() < 1)
                {
                    fn = "nofilename";
                }

                if (fn.contains(".wpd") == false)
                {
                    fn += ".wpd";
                }
                String leiro = fn;
                if (app.dataPath.length() > 0 && !fn.contains(app.dataPath))
                {
                    if (app.pathSeparator.length() < 1 || fn.charAt(0) != app.pathSeparator.charAt(0))
                    {
                        fn = app.dataPath + fn;
                    }
                }

                if (!isUnderDataPath(fn))
                {
                    return "ERROR: invalid file name: " + leiro;
                }

                if (app.fileExists(fn) == false)
                {
                    return "ERROR: file not found: " + leiro;
                }

                // The file content is returned as it is, without formatResult, and an empty file
                // is an error.
                String ret = app.loadFile(fn, false);
                if (ret.length() < 1)
                {
                    return "ERROR: empty file: " + leiro;
                }
                else
                {
                    return ret;
                }
            }
            else
            {
                // An unknown name sets errorFlag, so HTTP answers 404.
                errorFlag = true;
                if (app.logLevel >= 5)
                {
                    log(5, "WARNING,wpapi invalid command: " + functionName);
                }
                value = "ERROR: no such function " + functionName;
            }

            // With sendApiResults on, every non-empty reply is also sent as an APIRESULT
            // notification with the request id, which defaults to -1.
            if (PhoneCore.sendApiResults > 0 && value.length() > 0)
            {
                step = 11;
                int reqid = getIntParam(inst, "requestid", -1);
                step = 12;
                app.sendNotification("APIRESULT," + PhoneCore.toStr(reqid) + "," +
                    functionName + "," + value, 345);
            }

            return value;
        }
        catch (Throwable e)
        {
            // Any exception while running a command is reported as one error string rather than
            // thrown.
            errorFlag = true;
            value = "ERROR: exception occured";
            app.logError(4, "(wpapi) ProcessCommand (" + PhoneCore.toStr(step) + ")",
                e);
            return value;
        }

    }

    //internal
    private boolean isUnderDataPath(String fn)
    {
        // Canonical paths resolve ".." and links before the prefix test, and the trailing
        // separator stops a sibling such as /data2 from passing as under /data. Without a data
        // path the current directory is the base.
        try
        {
            File base = new File(app.dataPath.length() > 0 ? app.dataPath : ".").getCanonicalFile();
            File target = new File(fn).getCanonicalFile();
            String basePath = base.getPath();
            if (!basePath.endsWith(File.separator))
            {
                basePath += File.separator;
            }
            return target.getPath().startsWith(basePath);
        }
        catch (Throwable e)
        {
            // A path that cannot be resolved counts as outside.
            return false;
        }
    }

    //internal
    private void closeUdpSocket()
    {
        // Errors on close are ignored; the field is always null afterwards, which the bind loop
        // checks.
        if (udpSocket != null)
        {
            try
            {
                udpSocket.close();
            }
            catch (Throwable e)
            {
            }
        }
        udpSocket = null;
    }

    //internal
    private static void closeStream(InputStream s)
    {
        // Closes quietly, so the certificate chain can close a stream before reusing the variable.
        if (s != null)
        {
            try
            {
                s.close();
            }
            catch (Throwable e)
            {
            }
        }
    }

    //internal
    void onNewBrowserSession()
    {
        // Handles a new client session; a second call within 7000 ms of the last is ignored.
        try
        {
            if (app == null)
            {
                return;
            }

            if (app.lastBrowserSessionTime != 0 && PhoneCore.now() - app.lastBrowserSessionTime < 7000)
            {
                return;
            }

            if (app.logLevel >= 5)
            {
                log(5, "EVENT, new browser session detectedX");
            }

            // Stop flags and the status resend counter are reset, and the status is marked changed
            // with the old text cleared so it is sent again.
            app.browserSessionTime = PhoneCore.now();
            app.lastBrowserSessionTime = PhoneCore.now();
            boolean force = true;
            if (force)
            {
                app.stopRequested = false;
                app.statusResendCount = 0;
                if (app.guiState == 2)
                {
                    app.guiState = 1;
                }

                if (app.quariVia != null)
                {
                    app.quariVia.oldstatustext = "";
                    app.quariVia.asyncrec_statuschanged = true;
                }

            }

            // The cache is replayed only after activity in the last 11000 ms or when a call is
            // active or pending.
            if (PhoneCore.now() - app.lastActivityTime < 11000 || app.hasActiveCall() || app.hasPendingCall())
            {
                resendCachedNotifications(null, 0, 4);
            }

            // The core's environment is logged at logLevel 5 or more.
            if (app.logLevel >= 5 && app.quariVia != null && force)
            {
                app.quariVia.LogEnvironment();
            }

        }
        catch (Throwable e)
        {
            app.logError(4, "wpapi OnNewBrowserSession", e);

        }
    }

    /**
     * Public entry points that simply forward to handleTcpClient and the three run loops.
     */
    public boolean handleServerClient(AsyncTask t, int sockType, Socket s) { return handleTcpClient(t, sockType, s); }
    public void startServer(int sockType) { runTcpServer(sockType); }
    public void startTcpClient() { runTcpClient(); }
    public void startTcpUdp() { runUdp(); }
}
