package certstub;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the maker's certificate server, on 127.0.0.1: GET /wpcert.dat over HTTPS answers a TLS server
 * keystore (JKS, passphrase KEYSTORE_PASSWORD, a self-signed certificate for 127.0.0.1) that keytool makes on
 * this machine when the stand-in starts; the server's own certificate is that one. The keystore stays in its
 * file, which the phone takes as its trust store to trust the stand-in:
 * java -Djavax.net.ssl.trustStore=file -Djavax.net.ssl.trustStorePassword=KEYSTORE_PASSWORD -jar ...
 * Run: java -cp target/quarivia.jar certstub.CertServer port file
 */
public class CertServer {
    public static HttpsServer start(int port, File ks) throws Exception {
        ks.delete();
        makeKeyStore(ks, "KEYSTORE_PASSWORD");
        byte[] b = Files.readAllBytes(ks.toPath());
        HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(context(ks, "KEYSTORE_PASSWORD")));
        s.createContext("/wpcert.dat", x -> {
            System.out.println("keystore asked by " + x.getRemoteAddress());
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        s.start();
        return s;
    }

    /** A JKS keystore in the file with a self-signed RSA certificate for 127.0.0.1, made by keytool. */
    public static void makeKeyStore(File file, String pass) throws Exception {
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-alias", "quarivia",
            "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "3650", "-storetype", "JKS",
            "-keystore", file.getPath(), "-storepass", pass, "-keypass", pass).redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0 || !file.isFile()) throw new IllegalStateException("keytool failed");
    }

    /** A TLS server socket on 127.0.0.1:port with the certificate of a keystore that makeKeyStore makes. */
    public static ServerSocket tlsServerSocket(int port) throws Exception {
        File ks = File.createTempFile("stubtls", ".jks");
        ks.delete();
        makeKeyStore(ks, "stubtlspw");
        SSLContext sc = context(ks, "stubtlspw");
        ks.delete();
        return sc.getServerSocketFactory().createServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
    }

    /** A TLS server context with the key of the keystore file ks. */
    static SSLContext context(File ks, String pass) throws Exception {
        KeyStore store = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(ks)) { store.load(in, pass.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, pass.toCharArray());
        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(kmf.getKeyManagers(), null, null);
        return sc;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("certificate server on https://127.0.0.1:" + args[0] + "/, its certificate in " + args[1]);
    }
}
