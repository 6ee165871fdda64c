package quarivia;

import java.io.*;
import java.net.*;
import java.security.KeyStore;
import java.util.*;

public class AudioRecorder {
    public MediaSession call;
    public void close(boolean flag) {}
    public PhoneCore core;
    public void encode(byte[] pcm, int len) {}
    public void log(int level, String msg) {}
    public void preprocess(byte[] pcm, int len) {}
    public void send(byte[] data, int len) {}
}
