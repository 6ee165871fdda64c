package quarivia;

import java.io.*;
import java.net.*;
import java.security.KeyStore;
import java.util.*;

public class MediaSession {
    public void close() {}
    public Endpoint endpoint;
    public int packetCount;
    public boolean sendTo(String payload, int seq, String target) { return false; }
    public int status;
}
