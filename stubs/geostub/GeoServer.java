package geostub;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the maker's geo server, on 127.0.0.1: GET /geo?type=country|gps answers, as
 * "key=value" lines, the address it saw the request from and that address's country and position,
 * looked up in the table it is started with ("prefix=country:latitude:longitude" entries, the
 * longest address prefix wins). An address outside the table has no country: "ZZ" at 0.0,0.0.
 * Run: java -cp target/classes geostub.GeoServer port [prefix=country:latitude:longitude ...]
 */
public class GeoServer {
    public static HttpServer start(int port, String... table) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        s.createContext("/geo", x -> {
            String ip = x.getRemoteAddress().getAddress().getHostAddress();
            String prefix = "", found = "ZZ:0.0:0.0";
            for (String t : table) {
                String p = t.substring(0, t.indexOf('='));
                if (ip.startsWith(p) && p.length() >= prefix.length()) { prefix = p; found = t.substring(t.indexOf('=') + 1); }
            }
            String[] f = found.split(":");
            byte[] b = ("ip=" + ip + "\ncountry=" + f[0] + "\nlat=" + f[1] + "\nlon=" + f[2] + "\n").getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        s.start();
        return s;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), java.util.Arrays.copyOfRange(args, 1, args.length));
    }
}
