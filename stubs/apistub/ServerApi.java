package apistub;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the maker's server API (setting serverapiurl), on 127.0.0.1: GET /api?numexists=id1,id2,...
 * answers "id:1" for each asked id that is one of the users it is started with, joined by ',' ("" when none).
 * Run: java -cp target/classes apistub.ServerApi port [user ...]
 */
public class ServerApi {
    public static HttpServer start(int port, String... users) throws Exception {
        List<String> known = Arrays.asList(users);
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        s.createContext("/api", x -> {
            String q = x.getRequestURI().getQuery();
            StringBuilder a = new StringBuilder();
            for (String p : (q == null ? "" : q).split("&")) {
                if (!p.startsWith("numexists=")) continue;
                for (String id : p.substring(10).split(",")) if (known.contains(id)) a.append(a.length() > 0 ? "," : "").append(id).append(":1");
            }
            byte[] b = a.toString().getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length > 0 ? b.length : -1);
            if (b.length > 0) x.getResponseBody().write(b);
            x.close();
        });
        s.start();
        return s;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
    }
}
