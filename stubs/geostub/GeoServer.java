package geostub;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the maker's geo server, on 127.0.0.1: GET /geo?type=country|gps answers, as
 * "key=value" lines, the address it saw the request from and that address's country and position.
 * It holds no address table: reserved addresses (loopback, private, link-local) have no country,
 * which it answers as "ZZ" at 0.0,0.0, and so does every other address.
 * Run: java -cp target/classes geostub.GeoServer port
 */
public class GeoServer {
    public static HttpServer start(int port) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        s.createContext("/geo", x -> {
            String ip = x.getRemoteAddress().getAddress().getHostAddress();
            byte[] b = ("ip=" + ip + "\ncountry=ZZ\nlat=0.0\nlon=0.0\n").getBytes(StandardCharsets.UTF_8);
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
