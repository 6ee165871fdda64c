package quarivia;

import java.io.*;
import java.net.*;
import java.security.KeyStore;
import java.util.*;

public class MediaStream {
    public int bind(int port) { return -1; }
    public void close() {}
    public MediaStream(PhoneCore core) { }
    public int mode;
    public int open(int protocolOrPort) { return -1; }
    public int port;
    public void send(String ip, int port, String payload) {}
    public int type;
}
