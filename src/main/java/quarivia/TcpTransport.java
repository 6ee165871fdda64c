package quarivia;

public class TcpTransport {
}
