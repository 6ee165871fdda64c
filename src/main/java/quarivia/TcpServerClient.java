package quarivia;

import java.io.*;
import java.net.*;
import java.security.KeyStore;
import java.util.*;

public class TcpServerClient {
    public void close(boolean notify) {}
    public boolean closeNotified = false;
    public boolean isAvailable() { return false; }
    public String remoteHost = "";
    public int remotePort;
    public void requestStop() {}
    public boolean send(byte[] data, int len, Endpoint ep) { return false; }
    public boolean startClient() { return false; }
    public TcpServerClient(TcpServer server, java.net.Socket socket) { }
}
