package quarivia;

import java.io.*;
import java.net.*;
import java.security.KeyStore;
import java.util.*;

public class WavWriter {
    public void close() {}
    public static WavWriter create(PhoneCore core, File f, int channels, long frames, int bitsPerSample, long sampleRate, boolean flag) { return null; }
    public void writeSamples(int[] samples, int frames) {}
}
