package quarivia;

import java.io.*;
import java.net.*;
import java.security.KeyStore;
import java.util.*;

public class Endpoint {
    public int authCount;
    public String authName = "";
    public String authRealm3 = "";
    public String authRealm4 = "";
    public String authUser = "";
    public String boundAddress = "";
    public String buildSipUri() { return ""; }
    public String buildUri() { return ""; }
    public String callId = "";
    public CallManager callManager;
    public int callState;
    public String camera = "";
    public int cameraOverride;
    public String contactHost = "";
    public int destPort;
    public VideoModule dialog2;
    public String displayName2 = "";
    public boolean isActive() { return false; }
    public Endpoint(int kind, int role, quarivia_2 settings, CallManager mgr, String server, String user, String password, int acctType) { }
    public int endpointKind;
    public PhoneCore engine;
    public VideoModule ensureDialog(int from) { return null; }
    public String errorTitle = "";
    public long expiresSeconds2;
    public int forcedTransport;
    public String getCameraName() { return ""; }
    public int getConnectionType() { return -1; }
    public VideoModule getDialog() { return null; }
    public String getHost() { return ""; }
    public String getLocalFullName(boolean flag) { return ""; }
    public String getLocalUsername(boolean fallback) { return ""; }
    public String getMediaInfo() { return ""; }
    public String getOtherFullName() { return ""; }
    public String getOtherUsername() { return ""; }
    public int getPeerPort(boolean flag) { return -1; }
    public String getPlaybackAddress() { return ""; }
    public String getPublicAddress() { return ""; }
    public String getRemoteAddress() { return ""; }
    public String getRemoteHost() { return ""; }
    public int getRemotePort() { return -1; }
    public String getSdpUserName(int from) { return ""; }
    public int getSendState() { return -1; }
    public String getVideoAddress() { return ""; }
    public int getVideoCodec() { return -1; }
    public int getVideoCount() { return -1; }
    public String getVideoFmtp(int codecId, int payloadType, boolean lowLatency) { return ""; }
    public boolean handlePacket(String addr, int port, byte[] data, int len, int x, Object y, boolean flag) { return false; }
    public int holdState;
    public String identity = "";
    public int index;
    public boolean isIncoming;
    public String localHost = "";
    public int localPort;
    public void log(int level, String msg) {}
    public boolean lowDelay;
    public SipMessage message;
    public String outboundHost = "";
    public String password = "";
    public String proxyHost = "";
    public String publicHost = "";
    public boolean register(String reason) { return false; }
    public int regState;
    public String remoteName = "";
    public SipMessage remoteSdp;
    public String resolvedHost = "";
    public int role;
    public String serverHost = "";
    public int serverPort;
    public MediaSession session;
    public int sessionId;
    public String sessionId2 = "";
    public int sessionId3;
    public void setServerAddress(String hostPort) {}
    public int startMedia(int mode, String param) { return -1; }
    public int state;
    public void stopVideo() {}
    public String upperProxy = "";
    public String viaHost = "";
    public int videoAccepted;
    public String videoCrypto = "";
    public String videoKey = "";
    public int videoPort;
    public MediaStream videoReceiver;
    public int videoRxCount;
    public int videoTxCount;
}
