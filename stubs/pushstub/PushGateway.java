package pushstub;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the maker's push gateway, on 127.0.0.1: it records each registration it receives
 * (POST /register, "user=...&token=...&mode=...&package=...", mode 0 removes it), prints it and keeps
 * it in received; GET /registrations lists them, one a line.
 * Run: java -cp target/quarivia.jar pushstub.PushGateway port
 */
public class PushGateway {
    public static final List<String> received = new ArrayList<String>();

    public static HttpServer start(int port) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        s.createContext("/register", x -> {
            String r = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (received) { received.add(r); }
            System.out.println("registration: " + r);
            reply(x, "OK\n");
        });
        s.createContext("/registrations", x -> {
            synchronized (received) { reply(x, String.join("\n", received) + "\n"); }
        });
        s.start();
        return s;
    }

    static void reply(com.sun.net.httpserver.HttpExchange x, String text) throws java.io.IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(200, b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]));
    }
}
