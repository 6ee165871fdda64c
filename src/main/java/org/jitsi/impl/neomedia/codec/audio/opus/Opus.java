package org.jitsi.impl.neomedia.codec.audio.opus;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import quarivia.PhoneCore;

public class Opus extends Thread {

    public static final int BANDWIDTH_NARROWBAND    = 1101; /**< 4 kHz bandpass */
    public static final int BANDWIDTH_MEDIUMBAND    = 1102; /**< 6 kHz bandpass */
    public static final int BANDWIDTH_WIDEBAND      = 1103; /**< 8 kHz bandpass */
    public static final int BANDWIDTH_SUPERWIDEBAND = 1104; /**<12 kHz bandpass */
    public static final int BANDWIDTH_FULLBAND      = 1105; /**<20 kHz bandpass */
    public static final int OPUS_OK = 0;
    public static final int OPUS_AUTO               = -1000;/**<Auto/default setting */
    public static final int INVALID_PACKET = -4; // The compressed data passed is corrupted
    public static final int MAX_PACKET = 1276;

    private long decoderHandle = 0;
    public int channels = 1;
    private long unusedLong;
    private boolean unusedFlag = false;
    private byte[] scratchBuffer = null;
    private int unusedCounter = 0;
    private long encoderHandle = 0;
    private double frameDurationMs = 20.0;
    private int unusedLevel = 1;
    private int targetBitrate;
    private boolean unusedEnabled;
    private boolean unusedActive;
    private int encoderBandwidth;

    PhoneCore common = null;
    int complexity = 10;
    int FEC = 0;
    volatile boolean terminated = false;
    public boolean autoterminate = false;
    private int state = 0;
    public boolean isencoder = false;
    public int sampleRate = 48000;
    public int bandwidth = -1;
    public int bitrate = 32;
    public int DTX = 0;
    public int VBR = -1;
    public int packetloss = 0;
    volatile boolean needreinit = false;
    int reinitcount = 0;
    int subserrors = 0;  

    //native methods
    
    //just if we need the size
    //returns size of opus encoder in bytes
    public static native int encoder_get_size(int channels); 

    //Create a new OPUS encoder state
    public static native long encoder_create(int Fs, int channels);

    //Frees occupied space by an Opus encoder state
    public static native void encoder_destroy(long st);

    // set bitrate in bit/s (500..512000)
    public static native int encoder_set_bitrate(long st, int bitrate);
    
    // get current bitrate 
    public static native int encoder_get_bitrate(long st);

    // Configures the encoders max pass band based on the upto parameter. Defaults to Opus.OPUS_AUTO
    public static native int encoder_set_bandwidth(long st, int bandwith);
    public static native int encoder_get_bandwidth(long st);

    public static native int encoder_set_vbr(long st, int flag);
    public static native int encoder_get_vbr(long st);

    //VBR Constraint
    public static native int encoder_set_vbr_constraint(long st, int flag);
    public static native int encoder_get_vbr_constraint(long st);

    //encoder complexity 1-10
    public static native int encoder_set_complexity(long st, int complexity);

    //Configures the encoder's use of inband Forward Error Correction (FEC). Defaults to disabled (0)
    public static native int encoder_set_inband_fec(long st, int flag);
    //enable stereo
    public static native int encoder_set_force_channels(long st, int channels);
    //Enables Discontinuous Transmission (DTX). Defaults to disabled (0)
    public static native int encoder_set_dtx(long st, int dtx);
    public static native int encoder_get_dtx(long st);
    //Configures the encoder's expected percentage of packet loss. Defaults to 0%
    public static native int encoder_set_packet_loss_perc(long st, int percent);
    //Configures the encoders max pass band based on the upto parameter. Defaults to Opus.OPUS_AUTO
    public static native int encoder_set_max_bandwidth(long st, int bandwidth);

    /*
     * Encodes opus data
     *
     * @param javaEncoder  The encoder pointer you get by opus.encoder_create().
     * @param samples      Audio data to encode encoded as 16 bit short little endian encoded as byte array.
     * @param offset       The index of the first byte to read from samples.
     * @param sampleCount  Number of samples per channel in the input signal. This must be an Opus frame size. 
     *                     Passed samples * 2 is the size in bytes of the input buffer.
     * @param encodedBuffer The buffer where the compressed data is stored.
     * @param maxBytes     Maximum size of output buffer.
     * @return             The length of the encoded packet (in bytes) on success or a negative error code (see Error codes) on failure.
     */
    public static native int encode(long javaEncoder, byte[] samples, int offset, int sampleCount, byte[] encodedBuffer, int maxBytes);
    
    //decoder:
    
    //returns size of opus decoder in bytes
    public static native int decoder_get_size(int channels);

    //create an opus decoder
    public static native long decoder_create(int Fs, int channels);

    //frees occupied space by an Opus decoder state
    public static native void decoder_destroy(long st);
    
    /*
    * Decode opus data
    *
     * @param javaDecoder   The decoder pointer you get by opus.decoder_create().
     * @param encodedSpeech The encoded speech data to decode encoded as byte array.
     * @param encodedOffset         The index of the first byte to read from encodedSpeech.
     * @param encodedSize   The size in bytes of speech.
     * @param outputBuffer  The buffer where the raw PCM data is stored encoded as 16 bit short little endian encoded as byte array.
     * @param frameSize     Size of the output.
     * @return              The number of samples per channel decoded or a negative error code (see Error codes) on failure.
    */
    public static native int decode(long javaDecoder, byte[] encodedSpeech, int encodedOffset, int encodedSize, byte[] outputBuffer, int frameSize, int decodeFec);
    
    /*
    * Gets the number of samples of an Opus frame from a frame encoded as a byte array.
    *
    * @param decoderHandle            The decoder pointer you get by opus.decoder_create().
     * @param frameToCheck           The frame to check to get the samples from encoded as a byte array.
     * @param offset       The index of the first byte to read from frameToCheck.
     * @param frameToCheckEncodedSize The size in bytes of frameToCheck.
     * @return                       The number of samples per channel of a frame or a negative error code (see Error codes) on failure.
    */
    public static native int decoder_get_nb_samples(long decoderHandle, byte[] frameToCheck, int offset, int frameToCheckEncodedSize);

    
    
    //extract the bandwidth from an Opus packet.
    public static native int packet_get_bandwidth(byte[] data, int offset);

    //Gets the number of  channels from an Opus packet
    public static native int packet_get_nb_channels(byte[] data, int offset);
    
    //Gets the number of frames in an Opus packet
    public static native int packet_get_nb_frames(byte[] data, int offset, int inputLength);

    
    //version
    public static native int get_version();

    
    
    
    public Opus() {
        state = 1;
    }

    /**
     * load needed shared library, init the standard opus encoder with the most basic of parameters
     * @return success
     */
    private boolean initialize() {
        try {
            try {
                state = 2;
                common.log(5, "EVENT,opus thread started");
                if (common.initFailed) {
                    common.log(5, "WARNING,skip opus because init failed before");
                } else {
                    if (common.loadState == 0) {
                        common.loadState = PhoneCore.nowMillis();
                    }
                    synchronized (common.loadLock) {
                        if (Load()) {
                            state = 3;
                            common.nativeState = 2;
                            if (InitInner()) {
                                state = 4;
                            } else {
                                state = -1;
                            }
                        } else {
                            state = -1;
                        }
                    }
                    if (common.loadState != 0 && common.loadState != 1) {
                        common.loadState = 0;
                    }

                }
                if (state != 4) {
                    common.log(5, "WARNING,opus init failed");
                    common.initFailed = true;
                }
                common.log(5, "EVENT,opus thread init finished");
                if (state != 4) {
                    return false;
                }

                return true;

            } catch (Throwable t) {
                common.initFailed = true;
                common.logError(3, "opus.run", t);
                return false;
            }
        } catch (Throwable t1) {
            PhoneCore.fatal("FATALCATCH: ggcr");
            return false;
        }
    }

    /**
     * init the codec on weird errors
     */
    private void reinitialize() {
        reinitcount++;
        if (reinitcount > 10) {
            return;
        }
        synchronized (this) { // encode and decode hold this lock while they use the handles
            state = 2;
            if (encoderHandle != 0) {
                long enc = encoderHandle;
                encoderHandle = 0;
                encoder_destroy(enc);
            }
            if (decoderHandle != 0) {
                long dec = decoderHandle;
                decoderHandle = 0;
                decoder_destroy(dec);
            }
        }
        initialize();

        subserrors = 0;
        needreinit = false;
    }

    /**
     * thread main routine we mostly wait here for things to happen
     */
    @Override
    public void run() {
        try {
            try {
                common.registerThread("opus");
                initialize();
                try {
                    setPriority(MIN_PRIORITY);
                } catch (Throwable t) {
                }

                if (autoterminate) {
                    common.log(5, "EVENT,opus thread autoterminated");
                    Destroy();
                    terminated = true;
                }

                while (!terminated) {
                    if (needreinit) {
                        needreinit = false;
                        try {
                            setPriority(Thread.NORM_PRIORITY);
                        } catch (Throwable t) {
                        }
                        reinitialize();
                        try {
                            setPriority(MIN_PRIORITY);
                        } catch (Throwable t) {
                        }
                    }
                    PhoneCore.sleep(200L);
                }   //while(!terminated)

            } catch (Throwable t) {
                common.initFailed = true;
                common.logError(3, "opus.run", t);
            }

            //cleanup threadstuff
            try {
                common.log(5, "EVENT,opus thread terminated");
                Destroy();
                terminated = true;
            } catch (Throwable t) {
            }
        } catch (Throwable t1) {
            PhoneCore.fatal("FATALCATCH: ggcr");
        }

    }

    
    /**
     * Try to load the opus library from web
     * @param libname lib name e.g. opx64
     * @return successful load
     */
    boolean loadLibFromWeb(String libname) {
        int step = 0;
        String destpath = "";
        try {

            URL srcfile = null;
            common.log(5, "EVENT,opus load from web starting...");
            step = 1;
            String filename = libname;
            String webfile;
            if (common.customExtension.length() > 0) {
                webfile = libname + "." + common.customExtension;
            } else {
                webfile = libname + "." + common.getLibExtension();
            }
            String fileA = filename + "." + common.getLibExtension();
            destpath = common.tempDir;
            if (destpath.length() < 1) { // the program's own folder: a library in the shared temp folder may be anyone's
                destpath = common.dataPath.length() > 0 ? common.dataPath : System.getProperty("user.dir");
            }
            destpath = common.normalizeDirPath(destpath);

            common.cacheIndex++;
            if (common.cacheIndex > 8) {
                common.cacheIndex = 1;
            }
            String fileB = filename + PhoneCore.intToString(common.cacheIndex) + "." + common.getLibExtension();

            common.log(5, "EVENT,opus load from web checking file cache1 " + destpath + fileB);
            if (common.isCacheFileValid(destpath + fileB, 50000) && !common.isCacheFileLocked(destpath + fileB)) {
                try {
                    common.log(5, "EVENT,opus load from web load from file cache1 " + destpath + fileB);
                    System.load(destpath + fileB);
                    common.log(5, "EVENT,opus loaded1 from " + destpath + fileB);
                    return true;
                } catch (Throwable t) {
                    common.reportError(3, "opusloadlib0 from " + destpath + fileB, t);
                }
            }

            common.log(5, "EVENT,opus load from web checking file cache2 " + destpath + fileA);
            if (common.isCacheFileValid(destpath + fileA, 50000) && !common.isCacheFileLocked(destpath + fileA)) {
                common.log(5, "EVENT,opus load from web copy file cache2 " + destpath + fileA);
                if (common.copyFile(destpath + fileA, destpath + fileB)) {
                    try {
                        common.log(5, "EVENT,opus load from web load file cache2 " + destpath + fileA);
                        System.load(destpath + fileB);
                        common.log(5, "EVENT,opus loaded2 from " + destpath + fileB);
                        return true;
                    } catch (Throwable t) {
                        common.reportError(3, "loadlib1 from " + destpath + fileB, t);
                    }
                }

                try {
                    common.log(5, "EVENT,opus load from web load file cache3 " + destpath + fileA);
                    System.load(destpath + fileA);
                    common.log(5, "EVENT,opus loaded3 from " + destpath + fileA);
                    return true;
                } catch (Throwable t) {
                    common.reportError(3, "loadlib2 from " + destpath + fileA, t);

                }

            }
            step = 2;
            common.log(5, "EVENT,opus load from web 3");

            step = 510;
            String webBaseName = common.getWebBaseUrl();
            common.log(5, "EVENT,opus load from web4  " + webBaseName);
            if (webBaseName.length() < 3 || webBaseName.indexOf("file") == 0 || webBaseName.charAt(1) == ':') {
                webBaseName = common.installDir + "/";
            }
            if (webBaseName.length() > 0) { //make sure we have a path separator at end:
                if (webBaseName.charAt(webBaseName.length() - 1) != '/') {
                    if (webBaseName.indexOf("/") < 0 && webBaseName.indexOf("\\") > 0) {
                        webBaseName = webBaseName + "\\";
                    } else {
                        webBaseName = webBaseName + "/";
                    }
                }
            }
            webBaseName = webBaseName + webfile;
            step = 511;
            srcfile = common.toUrl(webBaseName);
            URLConnection srcURLConnection = srcfile.openConnection();
            step = 512;
            srcURLConnection.setAllowUserInteraction(false);
            srcURLConnection.setConnectTimeout(6 * 1000);
            srcURLConnection.setReadTimeout(14 * 1000);
            step = 513;

            common.log(5, "EVENT,opus load from web5");
            InputStream src = null;
            try {
                step = 514;
                src = srcURLConnection.getInputStream();
            } catch (Throwable t1) {
                common.logException(3, "loadlib from f " + webBaseName, t1);
            }
            step = 515;
            if (src == null && webBaseName.indexOf("phone-mirror.example") < 1) { //try the install dir mirror

                common.log(5, "EVENT,opus load from web6");
                step = 516;
                webBaseName = common.installDir + "/" + webfile;
                srcfile = common.toUrl(webBaseName);
                step = 517;
                srcURLConnection = srcfile.openConnection();
                srcURLConnection.setConnectTimeout(6 * 1000);
                srcURLConnection.setReadTimeout(14 * 1000);

                step = 518;
                src = srcURLConnection.getInputStream();
            }
            step = 519;
            if (src == null) {
                common.log(3, "WARNING,opus cannot download " + webBaseName);
                return false;
            }
            common.log(5, "EVENT,opus download from " + webBaseName);

            step = 520;
            DataInputStream downloadis = new DataInputStream(new BufferedInputStream(src));
            common.log(5, "EVENT,opus load from web6");
            step = 3;

            //ok, try download:
            byte[] buffer = new byte[1024];
            int readbytes = 0;
            File destfile = new File(destpath + fileA); //download to cache1
            step = 4;
            OutputStream dest = null;
            try {
                dest = new FileOutputStream(destfile);

                step = 5;
                while ((readbytes = downloadis.read(buffer)) > 0) { //download
                    dest.write(buffer, 0, readbytes);
                }
                step = 6;
            } finally {
                try {
                    downloadis.close();
                    src.close();
                } catch (Throwable t2) {
                }
                try {
                    if (dest != null) {
                        dest.close();
                    }
                } catch (Throwable t2) {
                }
            }
            step = 66;

            //copy to unique file:
            step = 7;
            common.log(5, "EVENT,opus load from web7 from " + destpath + fileA + " to " + destpath + fileB);
            if (common.copyFile(destpath + fileA, destpath + fileB)) {
                try {
                    common.log(5, "EVENT,opus load from web8");
                    System.load(destpath + fileB);
                    common.log(5, "EVENT,opus loaded5 from " + destpath + fileB);
                    return true;
                } catch (Throwable t1) {
                    common.logException(3, "loadlib5 from " + destpath + fileB, t1);
                }

            }
            try {
                common.log(5, "EVENT,opus load from web9");
                System.load(destpath + fileA);
                common.log(5, "EVENT,opus loaded6 from " + destpath + fileA);
                return true;
            } catch (Throwable t1) {
                common.logException(3, "opusloadlib6 from " + destpath + fileA, t1);
                common.log(5, "EVENT,opus load from web ready");
            }

            step = 77;
        } catch (Throwable t1) {
            if (common.debugLevel > 3) {
                common.reportError(3, "loadlib from g " + destpath + " (" + PhoneCore.intToString(step) + ")", t1);
            }
        }
        return false;
    }

    
    
    /**
     * Load the native library
     * @return success
     */
    boolean Load() {
        int step = 0;
        try {
            common.log(5, "EVENT,opus instance initx");

            step = 1;
            if (common.initFailed) { //stop trying after fail
                return false;
            }
            String libname = "op";
            if (common.debugEnabled) {
                if (common.isMac()) {
                    common.log(5, "EVENT,ismac: yes");
                } else {
                    common.log(5, "EVENT,ismac: no");
                }
                if (common.use32BitJnlib) {
                    common.log(5, "EVENT,use32bitjnlib: yes");
                } else {
                    common.log(5, "EVENT,use32bitjnlib: no");
                }
            }

            if (PhoneCore.isX64Jvm() && (!common.isMac() || !common.use32BitJnlib)) {
                libname += "x64";
            } else {
                libname += "x32";
            }
            step = 2;

            long loadStart = PhoneCore.nowMillis();

            if (common.isWebLoadEnabled(common.webLoadSetting)) {
                common.log(5, "EVENT,opus load from web " + common.webLoadSetting);
                if (loadLibFromWeb(libname) || common.loadSystemLibrary(libname) || common.loadLibrary(libname)) { //MUST be called BEFORE InitInner
                    //success
                } else {
                    common.log(5, "EVENT,opus  load from web failed");
                    return false;
                }
            } else {
                //not from web
                common.log(5, "EVENT,opus load from system " + libname);
                if (common.loadSystemLibrary(libname)) { //MUST be called BEFORE InitInner
                    //success
                } //else try jvm load:
                else if ((!PhoneCore.forceSystemLoad && !PhoneCore.systemLoadAllowed) || common.loadLibrary(libname) == false) {
                    if (loadLibFromWeb(libname) || common.loadLibrary(libname)) { //MUST be called BEFORE InitInner
                        //success
                    } else {
                        common.log(5, "EVENT,opus load from system finished");
                        return false;
                    }
                }
            }



            if (PhoneCore.nowMillis() - loadStart > 10000) { //never use native lib that took too much time to load
                step = 3456;
                common.log(5, "WARNING,opus download took too much time to complete " + PhoneCore.formatDuration(PhoneCore.nowMillis() - loadStart));
                return false;
            }

            step = 3;
            common.log(5, "EVENT,opus load ready");
            return true;

        } catch (Throwable t1) {
            if (common.debugLevel > 3) {
                common.logError(3, "opus Load " + PhoneCore.intToString(step), t1);
            }
            return false;
        }

    }
    
    public void Init(PhoneCore common, boolean isencoder, int application) {
        try {
            this.common = common;
            this.isencoder = isencoder;

            if (isencoder) {
                common.log(5, "EVENT,opus encoder preinit " + PhoneCore.intToString(application));
            } else {
                common.log(5, "EVENT,opus decorder preinit " + PhoneCore.intToString(application));
            }

            //setup parameters:
            switch (application) {
                case -109:
                    sampleRate = 8000;
                    complexity = 6;
                    bitrate = 10;
                    FEC = 0;
                    bandwidth = BANDWIDTH_NARROWBAND;
                    break;
                case -1012:
                    sampleRate = 24000;
                    complexity = 10;
                    bitrate = 20;
                    FEC = 1;
                    bandwidth = BANDWIDTH_SUPERWIDEBAND;
                    break;
                case -1013:
                    sampleRate = 48000;
                    complexity = 10;
                    bitrate = 40;
                    FEC = 1;
                    bandwidth = BANDWIDTH_FULLBAND;
                    break;

                default:
                    sampleRate = 16000;
                    complexity = 8;
                    bitrate = 20;
                    FEC = 1;
                    bandwidth = BANDWIDTH_WIDEBAND;
                    break;
            }

            if (common.getCpuScore() < 4000) {
                complexity -= 2; //reduce complexity with low power cpu
            }

            if (common.bandwidthMode > 0) {
                bandwidth = OPUS_AUTO;
            }
            if (common.fecOverride >= 0) {
                FEC = common.fecOverride;
            }
            if (common.dtxOverride >= 0) {
                DTX = common.dtxOverride;
            }
            if (common.dtxOverride != 0 && common.dtxThreshold > 0) {
                DTX = 1;
            }
            if (common.vbrOverride >= 0) {
                VBR = common.vbrOverride;
            }
            if (common.sampleRateOverride >= 0) {
                sampleRate = common.sampleRateOverride;
            }
            if (common.bitrateOverride >= 0) {
                bitrate = common.bitrateOverride;
            }
            if (common.bandwidthOverride >= 0) {
                bandwidth = common.bandwidthOverride;
            }
            if (common.packetlossOverride >= 0) {
                packetloss = common.packetlossOverride;
            }
            if (common.complexityOverride >= 0) {
                complexity = common.complexityOverride;
            }

            //start thread:
            start();

        } catch (Throwable t1) {
            common.initFailed = true;
            common.logError(3, "opus.init", t1);
        }

    }

    /**
     * Init the opus encoder/decoder
     * @return success
     */
    boolean InitInner() {
        try {
            if (common.verbosity >= 5) {
                common.log(5, "EVENT, opus initialising");
            }
            if (isencoder) {
                encoderHandle = encoder_create(sampleRate, channels);
                if (encoderHandle == 0) {
                    return false;
                }
                //----------------------
                //---setp bandwidth:
                String bandwidthStr = "auto";
                encoderBandwidth = OPUS_AUTO;
                switch (bandwidth) {
                    case 0:
                    case BANDWIDTH_NARROWBAND:
                        encoderBandwidth = BANDWIDTH_NARROWBAND;
                        bandwidthStr = "NARROWBAND";
                        break;
                    case 1:
                    case BANDWIDTH_MEDIUMBAND:
                        encoderBandwidth = BANDWIDTH_MEDIUMBAND;
                        bandwidthStr = "MEDIUMBAND";
                        break;
                    case 2:
                    case BANDWIDTH_WIDEBAND:
                        encoderBandwidth = BANDWIDTH_WIDEBAND;
                        bandwidthStr = "WIDEBAND";
                        break;
                    case 3:
                    case BANDWIDTH_SUPERWIDEBAND:
                        encoderBandwidth = BANDWIDTH_SUPERWIDEBAND;
                        bandwidthStr = "SUPERWIDEBAND";
                        break;
                    case 4:
                    case BANDWIDTH_FULLBAND:
                        encoderBandwidth = BANDWIDTH_FULLBAND;
                        bandwidthStr = "FULLBAND";
                        break;

                    default:
                        break;
                }

                encoder_set_bandwidth(encoderHandle, encoderBandwidth);
                //----------------------
                //----bitrate
                targetBitrate = bitrate;

                if (targetBitrate < 1000) {
                    targetBitrate *= 1000;
                }
                if (targetBitrate < 500) {
                    targetBitrate = 500;
                }
                if (targetBitrate > 512000) {
                    targetBitrate = 512000;
                }
                int displaybitrate = targetBitrate;

                if (common.bandwidthMode >= 2 && common.bitrateOverride <= 0) {  //only if no bitrate override
                    displaybitrate = -9;
                } else {
                    encoder_set_bitrate(encoderHandle, targetBitrate);
                }

                encoder_set_complexity(encoderHandle, complexity);
                encoder_set_inband_fec(encoderHandle, FEC);
                encoder_set_packet_loss_perc(encoderHandle, packetloss);
                encoder_set_dtx(encoderHandle, DTX);
                if (VBR >= 0) {
                    encoder_set_vbr(encoderHandle, VBR);
                }
               

                //------------------------------
                //----show current audio data:
                int setBandwidth = encoder_get_bandwidth(encoderHandle);
                String setBandwidthStr = "AUTO";
                switch (setBandwidth) {
                    case BANDWIDTH_NARROWBAND:
                        setBandwidthStr = "NARROWBAND";
                        break;
                    case BANDWIDTH_MEDIUMBAND:
                        setBandwidthStr = "MEDIUMBAND";
                        break;
                    case BANDWIDTH_WIDEBAND:
                        setBandwidthStr = "WIDEBAND";
                        break;
                    case BANDWIDTH_SUPERWIDEBAND:
                        setBandwidthStr = "SUPERWIDEBAND";
                        break;
                    case BANDWIDTH_FULLBAND:
                        setBandwidthStr = "FULLBAND";
                        break;

                    default:
                        break;
                }


                String infostuff = "";
                if (common.debugEnabled) {
                    infostuff += ", VBR: " + PhoneCore.intToString(VBR) + ", DTX: " + PhoneCore.intToString(DTX)
                            + ", FEC: " + PhoneCore.intToString(FEC) + ", packetloss: " + PhoneCore.intToString(packetloss)
                            + ", complexity: " + PhoneCore.intToString(complexity) + ", bitrate: " + PhoneCore.intToString(displaybitrate);
                }
                if (common.verbosity >= 5) {
                    common.log(5, "EVENT, opus encoder init with samplerate: " + PhoneCore.intToString(sampleRate) + ",bandwidth: " + bandwidthStr + " " + setBandwidthStr
                            + ", kbits: " + PhoneCore.intToString(bitrate) + infostuff);
                }

                return true;
            } else { //decoder:
                decoderHandle = decoder_create(sampleRate, channels);
                if (decoderHandle == 0) {
                    return false;
                }
                if (common.verbosity >= 5) {
                    common.log(5, "EVENT, opus decoder init with samplerate: " + PhoneCore.intToString(sampleRate) + ", channels: " + PhoneCore.intToString(channels));
                }

                return true;
            }
        } catch (Throwable t1) {
            common.logError(3, "opus.InitInner", t1);
        }
        return false;
    }

    /**
     * Encode java byte pcmbuf and it is available in encoded_audio_data.
     * @param pcmbuf Input buffer containing a raw PCM16 LittleEndian stream of bytes.
     * @param count Amount of bytes to encode.
     * @param encoded_audio_data The byte array to store the encoded audio data in.
     * @return Number of bytes written to encoded_audio_data, 0 on error.
     */
    public synchronized int encode(byte[] pcmbuf, int count, byte[] encoded_audio_data) {
        try {
            if (state != 4) {
                return 0;
            }
            if (count < 1) {
                common.log(3, "ERROR,invalid opus packet length on encode " + PhoneCore.intToString(count));
                return 0;
            }

            if (encoderHandle == 0) {
                return 0;
            }

            int encodedTotal = encode(encoderHandle, pcmbuf, 0, count / 2, encoded_audio_data, 1276);
            if (encodedTotal < 1) {
                subserrors++;
                if (subserrors > 10) {
                    needreinit = true;
                }
                common.log(5, "ERROR, opus encode error " + PhoneCore.intToString(encodedTotal) + " for " + PhoneCore.intToString(count) + " bytes");
                return 0;
            } else {
                subserrors = 0;
            }
            return encodedTotal;

        } catch (Throwable t1) {
            common.logError(3, "opusencode", t1);
            subserrors++;
            if (subserrors > 10) {
                needreinit = true;
            }
        }
        return 0;
    }

    
    /**
     * Decode byte of count "in" and it is available in "out".
     * @param in Input buffer containing an encoded opus packet.
     * @param count Amount of bytes to decode.
     * @param out The byte array to store the decoded PCM16 audio data in.
     * @param fec passed to the native decoder as its FEC flag; values above 0 are counted as compensated packets
     * @return Number of bytes written to out.
     */
    public synchronized int decode(byte[] in, int count, byte[] out, int fec) {
        try {
            if (state != 4) {
                return 0;
            }
            int decodedTotal = 0;
            if (count < 1) {
                common.log(3, "ERROR,invalid opus packet length on decode " + PhoneCore.intToString(count));
                return 0;
            }
            if (decoderHandle == 0) {
                return 0;
            }
            int opusFrameSize = decoder_get_nb_samples(decoderHandle, in, 0, count); //get frame size of the packet

            int nativeRes = decode(decoderHandle, in, 0, count, out, opusFrameSize * 2, fec); //data, offset, length, pcmBytes, framesize, FEC
            if (nativeRes > 0) {
                decodedTotal = nativeRes * 2;
                if (fec > 0) {
                    common.compensatedPackets++;    //compensated packet
                }
                subserrors = 0;
            } else {
                subserrors++;
                if (subserrors > 15) {
                    needreinit = true;
                }
            }

            return decodedTotal;
        } catch (Throwable t1) {
            common.logError(3, "opusdecode " + PhoneCore.intToString(count), t1);
            subserrors++;
            if (subserrors > 10) {
                needreinit = true;
            }
        }
        return 0;
    }

    
    /**
     * close down the codec
     */
    public void Destroy() {
        try {
            if (common.verbosity >= 5) {
                common.log(5, "EVENT,opus destroy");
            }
            state = 5;
            if (decoderHandle != 0) {
                long dec;
                dec = decoderHandle;
                decoderHandle = 0;
                decoder_destroy(dec);
            }
            if (encoderHandle != 0) {
                long enc;
                enc = encoderHandle;
                encoderHandle = 0;
                encoder_destroy(enc);
            }
            if (common.verbosity >= 5) {
                common.log(5, "EVENT,opus destroy finished");
            }
            terminated = true;
        } catch (Throwable t20) {
            common.logError(5, "opus.Destroy", t20);
        }
    }
}
