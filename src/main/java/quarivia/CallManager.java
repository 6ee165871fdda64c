package quarivia;

import java.io.*;
import java.net.*;
import java.security.KeyStore;
import java.util.*;

public class CallManager {
    public void addEndpoint(Endpoint ep) {}
    public void attach(Object a, TcpTransport b, TlsClient c, TcpServer d) {}
    public void attachTransport(Object a, TcpTransport b, TlsClient tls, Object d) {}
    public int callCount;
    public Endpoint endpointForLine(int line, boolean nonTempOnly) { return null; }
    public java.util.List endpoints;
    public Endpoint findCallEndpoint(boolean flag) { return null; }
    public Endpoint findEndpoint(int a, int b, int c, Endpoint exclude, Object filter) { return null; }
    public Endpoint getIncomingEndpoint() { return null; }
    public boolean handleIncoming(String addr, int port, byte[] data, int len, int localPort, int transport, Object a, Object b, TlsClient tls, Object c) { return false; }
    public boolean hasEndpoint(int kind, int flag, Object filter) { return false; }
    public PhoneCore phoneCore;
    public void preInit() {}
    public void refreshStatus() {}
    public void requestReset(int reason) {}
    public void restart(boolean keepCalls, int from) {}
    public void restart() { restart(true, 0); }
    public boolean sendMessage(int type, Object ep, int line, String a, String b) { return false; }
    public void start() {}
}
