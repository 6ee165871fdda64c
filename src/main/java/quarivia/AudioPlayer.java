package quarivia;

import java.io.*;
import java.net.*;
import java.security.KeyStore;
import java.util.*;

public class AudioPlayer {
    public MediaSession call;
    public void close(boolean flag) {}
    public PhoneCore core;
    public boolean decode(byte[] data, int len, int codec, boolean valid, boolean marker, int channel, boolean muted, long timestamp) { return false; }
    public void log(int level, String msg) {}
    public void play(byte[] pcm, int len, int channel) {}
    public VoiceActivityDetector stats;
}
