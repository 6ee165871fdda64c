/*
 * Listens for TCP or TLS connections on its own thread, wraps each accepted socket in a
 * TcpServerClient kept in a shared synchronized list, and routes outgoing bytes to one of those
 * clients. listen() must be called first. It settles the TLS mode, builds an SSLContext for modes
 * 2 and 4 with keys from a configured keystore or from a chain of fallback sources, binds the
 * socket with address fallbacks, and then starts run(), which accepts connections until the server
 * is stopped or the port is cleared. The send methods try the most recently accepted client first
 * and then scan a snapshot of the list, or match clients by remote host and port. close() releases
 * the socket and asks every listed client to stop, while shutdown() only flags the loop to end.
 */
package quarivia;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class TcpServer extends Thread {

    /**
     * Shared core that supplies settings, certificate paths, logging and address helpers; almost
     * every method dereferences it, so it must be non-null.
     */
    PhoneCore phone = null;
    ServerSocket serverSocket = null;
    /**
     * Most recently accepted client, written by the accept thread and tried first by sendBytes
     * before the list is scanned.
     */
    TcpServerClient currentClient = null;
    /**
     * Port actually bound, or 0 when nothing is listening; the send methods, canSend and the
     * accept loop all treat a value below 1 as closed, and shutdown() and close() reset it.
     */
    int port = 0;
    /**
     * Volatile because shutdown() sets it from another thread while run() polls it between
     * accepts.
     */
    volatile boolean stopped = false;
    /**
     * Created by listen() as a synchronized LinkedList and set to null by close(); addClient and
     * removeClient return early when it is null.
     */
    public List clients = null;
    public long receivedBytes = 0;
    public long sentBytes = 0;
    Endpoint sink = null;
    /**
     * Type codes choose the label used in logs and change how listen() behaves: only
     * TYPE_RTSP_VIDEO gets 60 port attempts in plain mode, and only TYPE_SIGNALING attaches itself
     * to phone.listener.
     */
    public static final int TYPE_SIGNALING = 0;
    public static final int TYPE_RTSP_VIDEO = 4;
    public static final int TYPE_TEST = 5;
    public static final int TYPE_OTHER = 15;
    public static final int TYPE_UNKNOWN = 16;
    /**
     * Stays TYPE_UNKNOWN (16) until the constructor sets it.
     */
    int type = 16;
    /**
     * listen() keeps values 1 to 4 and replaces anything else with the core default, or with 1 if
     * that default is also outside 1 to 4; modes 2 and 4 open a TLS socket and modes 1 and 3 a
     * plain one.
     */
    int tlsMode = 1;
    int retries = 0;
    /**
     * Protocol name that last produced a working SSLContext in this instance; it takes priority
     * over every setting on the next listen() call.
     */
    String preferredTlsVersion = "";
    String tlsVersion = "";

    /**
     * Only stores its arguments; nothing is bound and no thread starts until listen() is called.
     */
    public TcpServer(int type, PhoneCore phone, int tlsMode, Endpoint sink) {
        this.type = type;
        this.phone = phone;
        this.tlsMode = tlsMode;
        this.sink=sink;
    }

    /**
     * Codes outside 0..15 are replaced by this server's own type before the switch, so 16 reaches
     * "unknown" only through the field. For example, with type 4, typeName(-1) gives "rtspvideo",
     * and typeName(7) gives "unrecognized" followed by 7 as formatted by intToString.
     */
    String typeName(int ttype) {
        if (ttype < 0 || ttype >= 16) {
            ttype = type;
        }
        switch (ttype) {
            case 0:
                return "signaling";
            case 4:
                return "rtspvideo";
            case 5:
                return "test";
            case 15:
                return "other";
            case 16:
                return "unknown";
            default:
                return "unrecognized" + PhoneCore.intToString(ttype);
        }
    }

    void logEvent(int ttype, String info) {
        phone.log(ttype, info);
    }

    /**
     * Returns the port actually bound, or 0 on failure, in which case no thread is started. In
     * plain mode an RTSP video server may bind a higher port than requested, so callers must use
     * the return value. dinr records the last step reached and appears in the error logs.
     */
    public int listen(int port) {
        int dinr = 0;
        try {
            // Cleared first so that, if every bind attempt fails, the check after binding sees 0
            // and reports the failure.
            this.port = 0;

            int mode = 0;
            switch (tlsMode) {
                case 1:
                case 2:
                case 3:
                case 4:
                    mode = tlsMode;
                    break;
                default:
                    // The core default is used only when the constructor was given a mode outside
                    // 1 to 4; the result is written back to tlsMode.
                    mode = phone.getDefaultTlsMode();
                    if (mode != 1 && mode != 2 && mode != 3 && mode != 4) {
                        mode = 1;
                    }
                    break;
            }
            tlsMode = mode;
            if (mode == 2 || mode == 4) {
                dinr = 3;
                KeyManager[] keyManagers = null;
                int dinrfrom = 0;
                // An empty configured path falls back to defaultCertPath; if that is empty too,
                // this keystore step is skipped and keyManagers stays null.
                if (phone.certPath.length() < 1) {
                    phone.certPath = phone.defaultCertPath;
                }
                if (phone.certPath.length() > 0) {
                    dinr = 410;
                    try {
                        dinr = 411;
                        // Keystore type order is the configured type, then the core default, then
                        // KeyStore.getDefaultType(), then "pkcs12". The choice is written back to
                        // phone so later calls reuse it.
                        if (phone.keyStoreType.length() < 1) {
                            dinr = 4111;
                            phone.keyStoreType = phone.defaultKeyStoreType;
                            if (phone.keyStoreType.length() < 1) {
                                phone.keyStoreType = KeyStore.getDefaultType();
                                if (phone.keyStoreType.length() < 1) {
                                    phone.keyStoreType = "pkcs12";
                                }
                            }
                        }
                        dinr = 4112;
                        KeyStore ks = KeyStore.getInstance(phone.keyStoreType);
                        dinr = 412;
                        FileInputStream certStream = new FileInputStream(phone.certPath);
                        try {
                            // The same certPassword unlocks the store here and its private keys in
                            // kmf.init below.
                            ks.load(certStream, phone.certPassword.toCharArray());
                        } finally {
                            certStream.close();
                        }
                        dinr = 413;
                        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                        dinr = 414;
                        kmf.init(ks, phone.certPassword.toCharArray());
                        dinr = 415;
                        keyManagers = kmf.getKeyManagers();
                        dinrfrom = 1;
                    } catch (Throwable tc) {
                        phone.logError(5, "Cannot load specified TLS server certificate (" + PhoneCore.formatInt(dinr) + ")", tc);
                    }
                }
                // Each fallback source is tried only while dinrfrom is still below 1, so the first
                // one that loads wins and the rest are skipped. dinrfrom then names the source in
                // the final log line: the third attempt gives 30 plus phone.certIndexBase, and the
                // class-loader and network attempts give 201 to 204.
                if (keyManagers == null) {
                    phone.log(4, "EVENT, starting TLS server with no TLS certificate");
                    boolean certok = false;
                    KeyManagerFactory kmf = null;
                    int certType = 0;
                    char[] passphrase = "KEYSTORE_PASSWORD".toCharArray();
                    dinr = 11;
                    KeyStore ks = KeyStore.getInstance("JKS");
                    dinr = 12;
                    // try the known certificate locations in order until one loads
                    if (dinrfrom < 1) {
                        // The first three names are tried with the flag true and then, in the same
                        // order, with false, before the fixed file names.
                        if (phone.tryLoadCert(ks, phone.certNameA, true)) {
                            dinrfrom = 10+phone.certIndexBase;
                            certType = 4;
                        }
                    }
                    if (dinrfrom < 1) {
                        if (phone.tryLoadCert(ks, "mwphonedata", true)) {
                            dinrfrom = 20+phone.certIndexBase;
                            certType = 4;
                        }
                    }
                    if (dinrfrom < 1) {
                        if (phone.tryLoadCert(ks, phone.certNameB, true)) {
                            dinrfrom = 30+phone.certIndexBase;
                            certType = 2;
                        }
                    }
                    if (dinrfrom < 1) {
                        if (phone.tryLoadCert(ks, phone.certNameA, false)) {
                            dinrfrom = 40+phone.certIndexBase;
                            certType = 4;
                        }
                    }
                    if (dinrfrom < 1) {
                        if (phone.tryLoadCert(ks, "mwphonedata", false)) {
                            dinrfrom = 50+phone.certIndexBase;
                            certType = 4;
                        }
                    }
                    if (dinrfrom < 1) {
                        if (phone.tryLoadCert(ks, phone.certNameB, false)) {
                            dinrfrom = 60+phone.certIndexBase;
                            certType = 2;
                        }
                    }
                    if (dinrfrom < 1) {
                        if (phone.tryLoadCert(ks, "wpcert.dat", false)) {
                            dinrfrom = 70+phone.certIndexBase;
                            certType = 2;
                        }
                    }
                    if (dinrfrom < 1) {
                        if (phone.tryLoadCert(ks, "/wpcert.dat", false)) {
                            dinrfrom = 80+phone.certIndexBase;
                            certType = 2;
                        }
                    }
                    if (dinrfrom < 1) {
                        if (phone.tryLoadCert(ks, "quarivia/wpcert.properties", false)) {
                            dinrfrom = 90+phone.certIndexBase;
                            certType = 1;
                        }
                    }
                    if (dinrfrom < 1) {
                        if (phone.tryLoadCert(ks, "wpcert.properties", false)) {
                            dinrfrom = 100+phone.certIndexBase;
                            certType = 1;
                        }
                    }
                    // Loads the resource through this class's own loader. A missing resource is
                    // turned into FileNotFoundException so the catch logs it as a classloader
                    // error.
                    if (dinrfrom < 1) {
                        try {
                            dinr = 1201;
                            String datafile = "quarivia/wpcert.properties";
                            ClassLoader cl = getClass().getClassLoader();
                            InputStream f = cl.getResourceAsStream(datafile);
                            if (f == null) {
                                throw new FileNotFoundException(datafile);
                            }
                            dinr = 13;
                            try {
                                ks.load(f, passphrase);
                            } finally {
                                f.close();
                            }
                            dinr = 4013;
                            dinrfrom=201;
                            certType=1;
                        } catch (Throwable te) {
                            dinr = 4014;
                            if (te != null && te.getMessage() != null) {
                                logEvent(4, "EVENT, classloader err " + te.getMessage());
                            } else {
                                logEvent(4, "EVENT, classloader err");
                            }
                        }
                    }
                    // Same resource through the thread's context class loader, which can differ
                    // from the class's loader; a null stream here is skipped without logging.
                    if (dinrfrom < 1) {
                        try {
                            dinr = 4015;
                            String datafile = "quarivia/wpcert.properties";
                            ClassLoader cl = Thread.currentThread().getContextClassLoader();
                            InputStream is = cl.getResourceAsStream(datafile);
                            if (is != null) {
                                dinr = 4016;
                                try {
                                    ks.load(is, passphrase);
                                } finally {
                                    is.close();
                                }
                                dinrfrom=202;
                                certType=1;
                            }
                        } catch (Throwable e) {
                        }
                    }
                    // Fetches the keystore over HTTPS from PhoneCore.certServer; any failure is
                    // silent and leaves dinrfrom below 1.
                    if (dinrfrom < 1) {
                        try {
                            URI docUri = URI.create("https://"+PhoneCore.certServer+"wpcert.dat");
                            URL docURL = docUri.toURL();
                            InputStream is = docURL.openStream();
                            if (is!=null) {
                                try {
                                    ks.load(is, passphrase);
                                } finally {
                                    is.close();
                                }
                                dinrfrom = 203;
                                certType = 3;
                            }
                        } catch (Throwable c) {
                        }
                    }
                    if (dinrfrom < 1) {
                        try {
                            URI docUri = URI.create("https://"+PhoneCore.certServer+"wpcert.dat");
                            URL docURL = docUri.toURL();
                            InputStream is = docURL.openStream();
                            if (is!=null) {
                                try {
                                    ks.load(is, passphrase);
                                } finally {
                                    is.close();
                                }
                                dinrfrom = 204;
                                certType = 3;
                            }
                        } catch (Throwable c) {
                        }
                    }
                    // When no source loaded, the socket is closed and 0 is returned before any
                    // thread starts.
                    if (dinrfrom < 1) {
                        logEvent(4, "EVENT, failed to load self-signed TLS cert");
                        close();
                        return 0;
                    }
                    // Uses the SunX509 factory by name here, whereas the configured keystore uses
                    // KeyManagerFactory.getDefaultAlgorithm().
                    kmf = KeyManagerFactory.getInstance("SunX509");
                    dinr = 15;
                    kmf.init(ks, passphrase);
                    dinr = 16;
                    keyManagers = kmf.getKeyManagers();
                    dinr = 18;
                }
                // When trustMode is 3 or more, trustManagers stays null, and SSLContext.init then
                // uses the platform's default trust managers.
                TrustManager[] trustManagers = null;
                try {
                    if (phone.trustMode < 3) {
                        trustManagers = new TrustManager[]{
                            new X509TrustManager() {
                                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                                    return null;
                                }

                                public void checkClientTrusted(X509Certificate[] certs, String authType) {
                                }

                                public void checkServerTrusted(X509Certificate[] certs, String authType) {
                                }
                            }
                        };
                    }
                } catch (Throwable e) {
                    phone.logError(5, "GettrustAllCerts", e);
                }
                // Loads the last working protocol from the "succtlsversion" setting once per core,
                // defaulting to "-". The length check of more than 1 below skips that
                // one-character default.
                if (phone.savedTlsVersion.length() < 1) {
                    phone.savedTlsVersion = phone.getSetting("succtlsversion", "-");
                }
                // Priority order is this instance's preferred version, then the configured
                // setting, then the saved one, then any version already in tlsVersion, and finally
                // "TLSv1.2".
                if (preferredTlsVersion.length() > 0) {
                    tlsVersion = preferredTlsVersion;
                } else if (phone.tlsVersionSetting.length() > 0) {
                    tlsVersion = phone.tlsVersionSetting;
                } else if (phone.savedTlsVersion.length() > 1) {
                    tlsVersion = phone.savedTlsVersion;
                } else if (tlsVersion.length() < 1) {
                    tlsVersion = "TLSv1.2";
				}
                SSLContext sc = null;
                boolean ok = false;
                try {
                    sc = SSLContext.getInstance(tlsVersion);
                    dinr = 161;
                    sc.init(keyManagers, trustManagers, new SecureRandom());
                    ok = true;
                } catch (Throwable tc) {
                }
                // First retry uses "TLSv1.2" if the failed name was empty, "TLS", "TLSv1.0" or
                // "TLSv1.1", and otherwise the generic "TLS". For example, a saved "TLSv1.3" that
                // fails is retried as "TLS".
                if (!ok) {
                    try {
                        if (tlsVersion.length() < 1 || tlsVersion.equalsIgnoreCase("TLS") || tlsVersion.equalsIgnoreCase("TLSv1.0") || tlsVersion.equalsIgnoreCase("TLSv1.1")) {
                            tlsVersion = "TLSv1.2";
                        } else {
                            tlsVersion = "TLS";
                        }
                        sc = SSLContext.getInstance(tlsVersion);
                        sc.init(keyManagers, trustManagers, null);
                        ok = true;
                    } catch (Throwable tc) {
                    }
                    // Second retry uses "TLSv1.1" after "TLS" or "TLSv1.2", and otherwise "TLS".
                    // It has no catch of its own, so a failure here reaches the outer catch, which
                    // closes and returns 0.
                    if (!ok) {
                        if (tlsVersion.length() < 1 || tlsVersion.equalsIgnoreCase("TLS") || tlsVersion.equalsIgnoreCase("TLSv1.0") || tlsVersion.equalsIgnoreCase("TLSv1.2")) {
                            tlsVersion = "TLSv1.1";
                        } else {
                            tlsVersion = "TLS";
                        }
                        sc = SSLContext.getInstance(tlsVersion);
                        sc.init(keyManagers, trustManagers, null);
                        ok = true;
                    }
                }
                dinr = 19;
                SSLServerSocketFactory ssf = sc.getServerSocketFactory();
                dinr = 20;
                String where = "";
                // Bind order: for "all" or "*", the wildcard address and then the local host
                // address; for a named address, that address with backlog 10, then the wildcard,
                // then the local host; with no address, the wildcard and then the local host. Each
                // attempt runs only while serverSocket is still null.
                if (phone.bindAddress.length() > 0) {
                    if (phone.bindAddress.equalsIgnoreCase("all") || phone.bindAddress.equals("*")) {
                        if (serverSocket == null) {
                            try {
                                // where is filled only at log level 5 or above, so at lower levels
                                // the final log line shows an empty host.
                                if (phone.logLevel>=5) {
                                    where = "*";
                                }
                                serverSocket = ssf.createServerSocket(port);
                            } catch (Throwable tc) {
                                serverSocket = null;
                                logEvent(5, "EVENT,(warn) tls cannot bind A");
                            }
                        }
                        if (serverSocket == null) {
                            try {
                                if (phone.logLevel>=5) {
                                    where = phone.localHostAddress();
                                }
                                // A backlog of 0 lets ServerSocket use its implementation default.
                                serverSocket = ssf.createServerSocket(port, 0, InetAddress.getByName(phone.localHostAddress()));
                            } catch (Throwable tc) {
                                serverSocket = null;
                                logEvent(5, "EVENT,(warn) tls cannot bind B");
                            }
                        }
                    } else {
                        if (serverSocket == null) {
                            try {
                                if (phone.logLevel>=5) {
                                    where = phone.bindAddress;
                                }
                                serverSocket = ssf.createServerSocket(port, 10, InetAddress.getByName(phone.bindAddress));
                            } catch (Throwable tc) {
                                serverSocket = null;
                                logEvent(5, "EVENT,(warn) tls cannot bind C");
                            }
                        }
                        if (serverSocket == null) {
                            try {
                                if (phone.logLevel>=5) {
                                    where = "*";
                                }
                                serverSocket = ssf.createServerSocket(port);
                            } catch (Throwable tc) {
                                serverSocket = null;
                                logEvent(5, "EVENT,(warn) tls cannot bind E");
                            }
                        }
                        if (serverSocket == null) {
                            try {
                                if (phone.logLevel>=5) {
                                    where = phone.localHostAddress();
                                }
                                serverSocket = ssf.createServerSocket(port, 0, InetAddress.getByName(phone.localHostAddress()));
                            } catch (Throwable tc) {
                                serverSocket = null;
                                logEvent(5, "EVENT,(warn) tls cannot bind D");
                            }
                        }
                    }
                } else {
                    if (serverSocket == null) {
                        try {
                            if (phone.logLevel>=5) {
                                where = "*";
                            }
                            serverSocket = ssf.createServerSocket(port);
                        } catch (Throwable tc) {
                            serverSocket = null;
                            logEvent(5, "EVENT,(warn) tls cannot bind G");
                        }
                    }
                    if (serverSocket == null) {
                        try {
                            if (phone.logLevel>=5) {
                                where = phone.localHostAddress();
                            }
                            serverSocket = ssf.createServerSocket(port, 0, InetAddress.getByName(phone.localHostAddress()));
                        } catch (Throwable tc) {
                            serverSocket = null;
                            logEvent(5, "EVENT,(warn) tls cannot bind F");
                        }
                    }
                }
                // port is set only when a socket exists; otherwise the check after this branch
                // sees 0 and returns failure.
                if (serverSocket != null) {
                    this.port = port;
                }
                // Runs whether or not a socket was bound, so the protocol that built the
                // SSLContext is stored in this instance, in phone and in the "succtlsversion"
                // setting, and is tried first next time.
                if (tlsVersion.length() > 0) {
                    preferredTlsVersion = tlsVersion;
                    phone.savedTlsVersion = preferredTlsVersion;
                    phone.setSetting("succtlsversion", preferredTlsVersion);
                }
                logEvent(5, "EVENT,(TCPServer) tls init on " + where + ":" + PhoneCore.formatInt(port) + " with " + tlsVersion + " loaded from " + PhoneCore.formatInt(dinrfrom));
            } else {
                // This local count shadows the retries field. An RTSP video server tries 60
                // consecutive ports: if 5000 to 5003 are busy it binds 5004 and listen returns
                // 5004. Every other type tries only the exact port.
                int retries = 1;
                if (type == TYPE_RTSP_VIDEO) {
                    retries = 60;
                }
                int tryPort = port;
                for (int i = 0; i < retries; i++) {
                    try {
                        if (phone.bindAddress.length() > 0 && !phone.bindAddress.equalsIgnoreCase("all") && !phone.bindAddress.equals("*")) {
                            // A named address other than "all" or "*" is resolved through
                            // phone.resolveAddress; otherwise the socket listens on every address.
                            serverSocket = new ServerSocket(tryPort, 0, phone.resolveAddress(phone.bindAddress));
                        } else {
                            serverSocket = new ServerSocket(tryPort);
                        }
                        this.port = tryPort;
                        break;
                    } catch (Throwable te) {
                        phone.logError(4, "(TCPServer) listen", te);
                    }
                    tryPort++;
                }
                // fall back to all addresses when the configured address could not be bound
                if (this.port < 1 && phone.bindAddress.length() > 0 && !phone.bindAddress.equalsIgnoreCase("all") && !phone.bindAddress.equals("*")) {
                    // Restarts from the originally requested port with the same number of
                    // attempts, but this time without an address.
                    tryPort = port;
                    for (int i = 0; i < retries; i++) {
                        try {
                            serverSocket = new ServerSocket(tryPort);
                            this.port = tryPort;
                            phone.log(3,"WARNING, (TCPServer) failed to bind but listening on all address");
                            break;
                        } catch (Throwable te) {
                            phone.logError(4, "(TCPServer) listen", te);
                        }
                        tryPort++;
                    }
                }

            }
            // this.port stays 0 only if both the TLS and the plain paths failed to bind.
            if (this.port < 1) {
                phone.log(1, "ERROR: (TCPServer) failed to listen on " + PhoneCore.intToString(port) + " for " + typeName(type));
                return 0;
            }
            // Only the signaling server registers itself with the core listener, and only after
            // binding has succeeded.
            if (phone.listener!=null && type == TYPE_SIGNALING) {
                phone.listener.attach(null, null, null, this);
            }
            // A new list is created on each successful listen, because close() sets it to null. It
            // is created before start() so it exists when the accept thread begins adding clients.
            clients = Collections.synchronizedList(new LinkedList());
            // Cleared in case an earlier shutdown() left it set; otherwise run() would return at
            // once.
            stopped = false;
            start();
            phone.log(2, "EVENT,(TCPServer) listen on " + PhoneCore.formatInt(this.port) + " for " + typeName(type));
            return this.port;
        } catch (Throwable te) {
            phone.logError(4, "(TCPServer) init (" + PhoneCore.intToString(dinr) + ")", te);
            this.close();
            return 0;
        }
    }

    /**
     * Clients that arrive after close() has set the list to null are silently not recorded.
     */
    void addClient(TcpServerClient tcpClient) {
        try {
            if (clients == null) {
                return;
            }
            synchronized (clients) {
                clients.add(tcpClient);
            }
        } catch (Throwable te) {
            phone.logWarn(2,"TCPServer.AddToClientList", te);
        }
    }

    /**
     * Matches by identity and removes only the first match. When close is true, the client's
     * close(false) runs before it leaves the list.
     */
    void removeClient(TcpServerClient tcpClient, boolean close) {
        try {
            if (clients == null || tcpClient==null) {
                return;
            }
            Iterator it = clients.iterator();
            while (it.hasNext()) {
                TcpServerClient sc = (TcpServerClient)it.next();
                if (sc == tcpClient) {
                    if (close) {
                        sc.close(false);
                    }
                    it.remove();
                    break;
                }
            }
        } catch (Throwable te) {
            phone.logWarn(2,"TCPServer.RemoveFromClientList", te);
        }
    }

    /**
     * Only sets flags: a thread blocked in accept keeps waiting until a connection arrives or
     * close() runs, and then the loop sees stopped or port 0, exits and calls close().
     */
    public void shutdown() {
        stopped = true;
        port = 0;
    }

    /**
     * Closing the socket makes a blocked accept() in run() throw. That loop then sees port 0,
     * breaks and calls close() again, and the second call finds the socket and list already null,
     * so it only logs.
     */
    public void close() {
        phone.log(5, "EVENT,(TCPServer) close " + PhoneCore.intToString(port));
        try {
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (Throwable ce) {
                }
            }
        } catch (Throwable te) {
        }
        try {
            serverSocket = null;
            port = 0;
        } catch (Throwable te) {
        }
        if (clients != null) {
            try {
                Iterator it = clients.iterator();
                while (it.hasNext()) {
                    TcpServerClient sc = (TcpServerClient)it.next();
					if (sc != null) {
                        // closeNotified is set before requestStop, so each client is marked as
                        // closed by the server before it is asked to stop.
                        sc.closeNotified = true;
                        sc.requestStop();
                    }
                }
            } catch (Throwable te) {
                phone.logWarn(2,"TCPServer.ClearClientList", te);
            }
            clients = null;
        }
    }

    /**
     * Sends to whichever client accepts first, with no endpoint; the guard also rejects text after
     * shutdown() or close().
     */
    public boolean sendText(String text) {
        try {
            if (stopped || port < 1) {
                return false;
            }
            byte[] bytes = PhoneCore.toBytes(text);
            return sendBytes(bytes, bytes.length, null);
        } catch (Throwable te) {
            phone.logError(4, "(TCPServer) sendA0", te);
            return false;
        }
    }

    /**
     * Same as sendText but passes remoteEp through to the client's send.
     */
    public boolean sendTextTo(String text, Endpoint remoteEp) {
        try {
            if (stopped || port < 1) {
                return false;
            }
            byte[] bytes = PhoneCore.toBytes(text);
            return sendBytes(bytes, bytes.length, remoteEp);
        } catch (Throwable te) {
            phone.logError(4, "(TCPServer) sendA", te);
            return false;
        }
    }

    /**
     * Returns true as soon as one client's send succeeds, and false when none does, when stopped
     * or closed, or on an exception.
     */
    public boolean sendBytes(byte[] sendBytes, int len, Endpoint remoteEp) {
        try {
            if (stopped || port < 1) {
                return false;
            }
            boolean res = false;
            // The latest accepted client is tried first; if its send returns false, every
            // available listed client is tried in list order.
            if (currentClient != null) {
                res = currentClient.send(sendBytes, len, remoteEp);
            }
            if (!res) {
                // over a copy: the accept thread adds clients, and a client whose send fails removes itself
                Iterator it = Arrays.asList(clients.toArray()).iterator();
                while (it.hasNext()) {
                    TcpServerClient sc = (TcpServerClient)it.next();
                    if (sc != null && sc.isAvailable()) {
                        res = sc.send(sendBytes, len, remoteEp);
                        if (res) {
                            break;
                        }
                    }
                }
            }
            return res;
        } catch (Throwable te) {
            phone.logError(4, "(TCPServer) sendB", te);
            return false;
        }
    }
	
    /**
     * The host must be non-empty and the port positive; otherwise nothing is sent.
     */
    public boolean sendToClientText(String remoteHost, int remotePort, String text, Endpoint remoteEp) {
        try {
            if (stopped || port < 1 || remotePort<1 || remoteHost.length()<1) {
                return false;
            }
            byte[] bytes = PhoneCore.toBytes(text);
            return sendToClientBytes(remoteHost, remotePort, bytes, bytes.length, remoteEp);
        } catch (Throwable te) {
            phone.logError(4, "(TCPServer) sendC", te);
            return false;
        }
    }

    /**
     * Two passes over snapshots of the list: first a client whose host and port both match, then
     * any available client from the same host on another port. For example, a request for host h
     * on port 5060 can go to a client connected from h on port 40112 when no client uses 5060.
     */
    public boolean sendToClientBytes(String remoteHost, int remotePort, byte[] sendBytes, int len, Endpoint remoteEp) {
        try {
            if (stopped || port < 1 || remotePort<1 || remoteHost.length()<1) {
                return false;
            }
            Iterator it = Arrays.asList(clients.toArray()).iterator();
            while (it.hasNext()) {
                TcpServerClient sc = (TcpServerClient)it.next();
                if (sc != null && sc.remotePort==remotePort && sc.remoteHost.equals(remoteHost) && sc.isAvailable()) {
                    if (sc.send(sendBytes, len, remoteEp)) {
                        return true;
                    }
                }
            }
            // The second snapshot is taken again, so clients added during the first pass are
            // included.
            it = Arrays.asList(clients.toArray()).iterator();
            while (it.hasNext()) {
                TcpServerClient sc = (TcpServerClient)it.next();
                if (sc != null && sc.remoteHost.equals(remoteHost) && sc.isAvailable()) {
                    if (sc.send(sendBytes, len, remoteEp)) {
                        return true;
                    }
                }
            }
        } catch (Throwable te) {
            phone.logError(4, "(TCPServer) sendD", te);
            return false;
        }
        return false;
    }

	/**
	 * Applies the same matching as sendToClientBytes without sending. With requirePort false, any
	 * available client from the host counts; with it true, the port must match too.
	 */
	boolean canSend(String remoteHost, int remotePort, boolean requirePort) {
        try {
            if (stopped || port < 1 || remotePort<1 || remoteHost.length()<1) {
                return false;
            }
            Iterator it = Arrays.asList(clients.toArray()).iterator();
            while (it.hasNext()) {
                TcpServerClient sc = (TcpServerClient)it.next();
                if (sc != null) {
					if (!requirePort || sc.remotePort==remotePort) {
						if (sc.remoteHost.equals(remoteHost) && sc.isAvailable()) {
							return true;
						}
					}
                }
            }
        } catch (Throwable te) {
            phone.logError(4, "(TCPServer) CanSend", te);
            return false;
        }
        return false;
	}
	
    @Override
    public void run() {
        try {
            try {
                if (stopped) {
                    return;
                }
                phone.registerThread("TCPServer");
                while (true) {
                    if (stopped) break;
                    try {

                        if (port < 1) {
                            break;
                        }
                        // Blocks until a connection arrives; close() from another thread makes it
                        // throw, and that exception is handled below.
                        Socket socket = serverSocket.accept();
                        if (socket == null) {
                            if (!stopped) {
                                PhoneCore.sleepMillis(1);
                            }
                            continue;
                        }
                        // The new client is listed and made current before startClient runs; when
                        // startClient returns false, the loop pauses 1 ms and accepts again.
                        currentClient = new TcpServerClient(this, socket);
                        addClient(currentClient);
                        if (!currentClient.startClient()) {
                            if (!stopped) {
                                PhoneCore.sleepMillis(1);
                            }
                            continue;
                        } else {
                            phone.log(5, "EVENT,(TCPServer) client connected from " + socket.getRemoteSocketAddress().toString() + " clientcount: " + PhoneCore.intToString(clients.size()));
                        }
                    } catch (Throwable e) {
                        // Errors from a single connection do not end the loop; the 1 ms pause
                        // keeps a repeating failure from spinning the thread.
                        phone.logError(4,"(TCPServer) runInner", e);
                        if (!stopped) {
                            PhoneCore.sleepMillis(1);
                        }
                    }
                }
            } catch (Throwable te) {
                phone.logError(4,"(TCPServer) runExtern", te);
            }
            // Runs however the loop ended, so the socket is closed and the clients are told to
            // stop.
            close();
        } catch (Throwable te) {
            // Last resort, used if even logging or close() throws.
            PhoneCore.reportFatal("FATALCATCH: TCPServer.runex");
        }
    }

}
