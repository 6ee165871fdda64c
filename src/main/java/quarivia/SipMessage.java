package quarivia;

import java.io.*;
import java.net.*;
import java.security.KeyStore;
import java.util.*;

public class SipMessage {
    public int cameraCount;
    public String cameraFor(int payloadType) { return ""; }
    public String cameraName = "";
    public String getFmtpParam(String name, int codec) { return ""; }
    public int getMediaPort() { return -1; }
    public String keyNumber = "";
    public String sessionId = "";
    public String text = "";
}
