package licstub;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the maker's licence server, on 127.0.0.1: it refuses every key. GET /licence?key=...
 * answers "result=10" (invalid) and "text=invalid"; each query it got is printed and kept in asked.
 * Run: java -cp target/quarivia.jar licstub.LicenceServer port
 */
public class LicenceServer {
    public static final List<String> asked = new ArrayList<String>();

    public static HttpServer start(int port) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        s.createContext("/licence", x -> {
            String q = x.getRequestURI().getRawQuery();
            synchronized (asked) { asked.add(q); }
            System.out.println("asked: " + q);
            byte[] b = "result=10\ntext=invalid\n".getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        s.start();
        return s;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]));
    }
}
