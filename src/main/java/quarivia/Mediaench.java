/*
 * Loads a native media library and exposes it through guarded instance wrappers around static
 * native methods. The constructor may start this object as a thread whose run calls loadLibrary.
 * loadLibrary tries the system library path, local folders and a web download with cached copies,
 * then calls GInit and GetVersion, moving state through 1, 3, 4 and 5. Each wrapper checks the
 * instance state, and often a minimum library version, before calling native code, catches any
 * Throwable, logs it through core and returns a sentinel. Record and playback results adjust the
 * shared core.audioGain and core.volumeLevel counters, which canLoadAudio reads. Static fields
 * such as maxState, cachedVersion, upnpStatus and headsetState are shared by all instances, and
 * shutdown sets stopRequested and destroys the library under core.mediaLock.
 */
package quarivia;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Runs as a thread only when the constructor starts it. Its run method performs one loadLibrary
 * and then idles until shutdown sets stopRequested.
 */
public class Mediaench extends Thread {

    /**
     * Shared owner of logging, settings and the audioGain/volumeLevel counters. Every wrapper
     * dereferences it, so it must be set before any of them is called; only the private log helper
     * checks it for null.
     */
    PhoneCore core = null;
    /**
     * Volatile because shutdown writes it on the caller's thread while run's idle loop and
     * loadFromWeb read it on the loader thread.
     */
    volatile boolean stopRequested = false;
    /**
     * Only setState assigns it in this class, and only upward, so it records the furthest any
     * instance has got. A value of 2 therefore means no instance ever passed the failed stage.
     */
    public static int maxState = 0; // highest state reached by any instance
    /**
     * The wrappers gate on this value: the speex calls need at least 3, and nearly every other
     * native call needs at least 4.
     */
    int state = 0; // 0: nothing, 1: loading, 2: failed, 3: lib loaded, 4: version found, 5: upnp checked
    /**
     * Set by the record wrappers and also by the playback init and open wrappers, so it reflects
     * whichever of these ran last on this instance.
     */
    boolean recordFailed = false;
    /**
     * Clamped to zero or more by the constructor. It tags log lines and becomes part of the
     * per-instance cache file name in loadFromWeb.
     */
    int index = 0;
    public Object lock = null;
    /**
     * Library version from GetVersion, or from cachedVersion. Features are gated on thresholds
     * from 5 up to 31; it stays 0 until a load succeeds, which blocks every version-gated call.
     */
    public int version = 0;
    /**
     * Static so that an instance loading after the first one reuses the number instead of calling
     * GetVersion again.
     */
    public static int cachedVersion = 0;
    /**
     * Static timestamp shared by every instance. The record wrappers set it only while it is 0 and
     * reset it to 0 once the native call returns; audioRecRead uses it to log how long the read
     * took.
     */
    public static long operationStart = 0;
    /**
     * Same pattern as operationStart, but for the playback wrappers.
     */
    public static long playStart = 0;
    /**
     * Static. checkUpnp sets it to 0 before mapping, so UPnP work runs at most once per process
     * even when the mapping fails.
     */
    public static int upnpStatus = -1; // -1: unknown, 0: ongoing, 1: succ
    /**
     * Arms the "audio out is full" warning. The first full result logs and clears it, and the next
     * successful write sets it again, so one warning is logged per run of full results.
     */
    boolean outFull = true;
    long lastAttempt = 0;
    /**
     * Holds whether the previous read failed, so a successful read right after a failure gets one
     * recovery log line.
     */
    boolean readOk = true;
    /**
     * Set when loadLibrary enters state 1. isNativeAllowed and canLoadAudio treat state 1 as stuck
     * once more than 10000 ms have passed since then.
     */
    static long loadStart = 0;
    /**
     * Static, so checkVolume performs its one-time check once per process rather than once per
     * instance.
     */
    static boolean volumeChecked = false;
    /**
     * Static cache for getHeadsetDevice; -2 means the native query has not run yet.
     */
    static int headsetState = -2;
    /**
     * Static guard so that the comm-device disable and the UPnP check after a load happen for the
     * first loaded instance only.
     */
    static boolean upnpInitDone = false;


    /**
     * Raw entry points into the loaded library. Each takes an instance number first: the wrappers
     * pass 0 for global operations and the caller's value for device and codec calls. Across the
     * wrappers, a result of 0 or below is treated as failure.
     */
    public static native int GInit(int ins, int logLevel); // init with logLevel
    public static native int GDestroy(int ins); // destroy

    public static native int GetVersion(int ins);

    public static native int GDisableCommDevice(int ins);
    public static native int GUPNP(int ins, int port, int isToRemove);
    public static native int GSetLoglevel(int ins, int logLevel);
    public static native int GSetJittersize(int ins, int mode);
    public static native int GSetSpeedup(int ins, int speedup);
    public static native int GGetUPNPExtIp(int ins, byte[] outData);
    
    // speex
    public static native int GMizuSpeexInit(int ins, int iIdx, int iSampleRate, int iFrameSize, int iBitRate, int iMaxBitRate, float fQuality, int iComplexity, int iBufMS);
    public static native int GMizuSpeexDestroy(int ins);
    public static native int GMizuSpeexProcess(int ins, byte[] enc, int inputSize, byte[] outData, int maxOutSize);

    // audio record
    public static native int GAudioCheckVolume(int ins);
    public static native int GAudioRecInit(int ins, byte[] device, int deviceSize, int sampleRate, int channels);
    public static native int GAudioRecOpen(int ins);
    public static native int GAudioRecClose(int ins);
    public static native int GAudioRecRead(int ins, byte[] outputBuffer, int maxSizeOut, int channelIndex);
    public static native int GAudioRecDevList(int ins, byte[] outData, int maxOutSize);

    // audio play
    public static native int GAudioPlayInit(int ins, byte[] device, int deviceSize, int sampleRate, int channels);
    public static native int GAudioPlayOpen(int ins);
    public static native int GAudioPlayClose(int ins);
    public static native int GAudioPlayWrite(int ins, byte[] inputBuffer, int channelIndex);
    public static native int GAudioPlayGetQueue(int ins);
    public static native int GAudioPlayGetSpeedup(int ins);
    public static native int GAudioPlayDevList(int ins, byte[] outData, int maxOutSize);
    
    public static native int GDefDevIsHeadset(int ins);
    public static native int GGetIfIdle(int ins, int minutesIn);
    public static native int GUTFTest(int ins, byte[] outBuf);
    public static native long GFindWindow(int ins, byte[] winName, int winNameSize); 
    public static native int GShowWindow(int ins, byte[] winNameBytes, int winNameSize, int showCmd);
    public static native int GSetParent(int ins, byte[] winName, int winNameSize, byte[] parentName, int parentNameSize);
    public static native int GSetWindowLong(int ins, byte[] winName, int winNameSize, int param1, int param2);
    public static native int GSetWindowPos(int ins, byte[] winName, int winNameSize, int x, int y, int w, int h, int mode);
    public static native int GMoveWindow(int ins, byte[] winName, int winNameSize, int x, int y, int w, int h);
    public static native int GProcessExists(int ins, byte[] exe, int exeSize); 
  


    /**
     * Returns 0 both when gated (state below 4 or version below 5) and when the native call
     * throws, so 0 cannot tell "not available" from a native result of 0. loadLibrary calls it
     * once when core reports no comm device.
     */
    public int disableCommDevice(int ins) {
        int result = 0;
        try {
            if((state < 4) || (version < 5))return 0;
            if(state < 4)return 0;
            result = GDisableCommDevice(ins);
        }
        catch(Throwable e) {
            core.logError(3, "mediaench.DisableCommDevice", e);
            return 0;
        }
        return result;
    }



    /**
     * Pushes the current core.logLevel into the library. It needs version 8, and loadLibrary calls
     * it as soon as state 4 is reached so native logging starts at the right level.
     */
    public void setLoglevel() {
        try {
            if((state < 4) || (version < 8))return;
            GSetLoglevel(0, core.logLevel);
        }
        catch(Throwable e) {
            core.logError(4, "mediaench.SetLoglevel", e);
        }
    }



    /**
     * Ignored without any log when state is below 4 or version is below 24; the level value is
     * passed through unchanged.
     */
    public void setJitter(int level) {
        try {
            if((state < 4) || (version < 24))return;
            GSetJittersize(0, level);
        }
        catch(Throwable e) {
            core.logError(4, "mediaench.SetJittersize", e);
        }
    }


    
    /**
     * Ignored without any log when state is below 4 or version is below 26.
     */
    public void setSpeedup(int speedup) {
        try {
            if((state < 4) || (version < 26))return;
            GSetSpeedup(0, speedup);
        }
        catch(Throwable e) {
            core.logError(4, "mediaench.SetSpeedup", e);
        }
    }



    /**
     * Maps the configured UPnP port and reads the router's external address, once per process. It
     * returns -1 on the early exit (already attempted, sdState below 1, library not ready, version
     * below 5, or port below 7), 0 when the base mapping failed and 1 when it succeeded. For
     * example, port 5060 maps 5060 and then 5062, 5064 and 5066.
     */
    public int checkUpnp() {
        try {
            if(upnpStatus >= 0
                || PhoneCore.sdState < 1
                || state < 4
                || version < 5)return -1;
            
            int upnpPort = core.getUpnpPort(0);
            // Port values below 7 are treated as no configured UPnP port.
            if(upnpPort < 7)return -1;
            // Set before the mapping attempt, so a later call returns -1 at the first check even
            // if this attempt fails.
            upnpStatus = 0;            
            int upnpMapResult = upnpPortMap(0, upnpPort, 0);
            if(upnpMapResult > 0) {
                upnpStatus = 1;
                if(core.logLevel >= 4)core.writeLog(4, "EVENT,upnp port assigment succeed " + PhoneCore.intToStr(upnpMapResult));

                // map the neighbouring ports too
                int udpEncDiff = 2;
                int webEncDiff = 4;
                int dotNetDiff = 6;

                upnpMapResult = upnpPortMap(0, upnpPort + udpEncDiff, 0);
                upnpMapResult = upnpPortMap(0, upnpPort + webEncDiff, 0);
                upnpMapResult = upnpPortMap(0, upnpPort + dotNetDiff, 0);
            }
            else {
                if(core.logLevel >= 4)core.writeLog(4, "EVENT,upnp port assigment failed " + PhoneCore.intToStr(upnpMapResult));
            }
            
            // Runs whether or not the mapping succeeded. getUpnpExternalIp returns "" rather than
            // null on failure, and the length check below also rejects very short replies.
            String upnpIp = getUpnpExternalIp(0);
            if(upnpIp != null && upnpIp.length() > 3) {
                // Accepted only if core classifies it as public and as neither private nor local.
                // It is saved in every such case, but it replaces core.upnpExternalIp only when
                // core does not already know it.
                if(core.isPublicIp(upnpIp) && core.isPrivateIp(upnpIp) == false && core.isLocalIp(upnpIp) == false) {                    
                    if(core.isKnownIp(upnpIp) == false) {
                        core.upnpExternalIp = upnpIp;
                    }
                    core.saveUpnpIp(upnpIp);
                }
            }
            
        }
        catch(Throwable e) {
            core.logError(3, "mediaench.CheckUPNP", e);
        }
        
        return upnpStatus;
    }


    /**
     * Passes isToRemove through to GUPNP; checkUpnp passes 0. It returns 0 when gated or when the
     * native call throws, and otherwise returns the native result, which checkUpnp treats as
     * success when it is above 0.
     */
    public int upnpPortMap(int ins, int portNum, int isToRemove) {
        int result = 0;
        try {
            if((state < 4) || (version < 5))return result;
            if(state < 4)return 0;
            result = GUPNP(ins, portNum, isToRemove);
        }
        catch(Throwable e) {
            core.logError(3, "mediaench.GUPNP", e);
            return 0;
        }
        return result;
    }
    
    
    
    /**
     * The native call fills a 90-byte buffer and returns how many bytes it wrote. Those bytes are
     * converted with PhoneCore.toStr, and every failure path returns "" instead of null so callers
     * can test the length directly.
     */
    public String getUpnpExternalIp(int ins) {
        String result = "";
        try {
            if((state < 4) || (version < 5))return "";
            byte[] ipBuff = new byte[90];
            if(state < 4)return "";
            int iFilled = GGetUPNPExtIp(ins, ipBuff);
            if(iFilled <= 0)return "";
            result = PhoneCore.toStr(ipBuff, 0, iFilled);
            if(result == null)return "";
        }
        catch(Throwable e) {
            core.logError(3, "mediaench.GetUPNPExtIp", e);
            return "";
        }
        return result;
    }
    
    
    
    /**
     * Needs only state 3 (library loaded and GInit called), not state 4 or a version, so the codec
     * can be set up even when GetVersion reported below 2. It returns 0 when gated or when the
     * native call throws.
     */
    public int speexInit(int ins, int iIdx, int iSampleRate, int iFrameSize, int iBitRate, int iMaxBitRate, float fQuality, int iComplexity, int iBufMS) {
        int result = 0;
        try {
            if(state < 3)return 0;
            result = GMizuSpeexInit(ins, iIdx, iSampleRate, iFrameSize, iBitRate, iMaxBitRate, fQuality, iComplexity, iBufMS);
        }
        catch(Throwable e) {
            core.logError(3, "mediaench.SpeexInit", e);
            return 0;
        }
        return result;
    }


    /**
     * Has no try/catch, unlike most wrappers, so a Throwable from the native call reaches the
     * caller. It returns 0 below state 3.
     */
    public int speexDestroy(int ins) {
        if(state < 3)return 0;
        return GMizuSpeexDestroy(ins);
    }


    /**
     * Also has no try/catch; it passes buffers and sizes straight through and returns 0 below
     * state 3.
     */
    public int speexProcess(int ins, byte[] enc, int inputSize, byte[] outData, int maxOutSize) {
        if(state < 3)return 0;
        return GMizuSpeexProcess(ins, enc, inputSize, outData, maxOutSize);
    }
    
    
    
    /**
     * Returns -7 when the library is not ready and -277 on a Throwable, and otherwise returns the
     * native result. tick records the last step reached, and the error log shows it through
     * PhoneCore.codeToString.
     */
    public int audioRecInit(int ins, String device, int sampleRate, int channels) {
        int result = 0;
        int tick = 0;
        try {
            tick = 1;
            if(state < 4)return -7;
            tick = 2;
            byte[] deviceInUTF8 = null;
            // A null device name becomes "". If byte conversion still yields null, a single zero
            // byte (length 1) is sent instead, so the native call never receives a null array.
            if(device == null)device = "";
            tick = 3;
            deviceInUTF8 = PhoneCore.toBytes(device);
            tick = 33;
            if(deviceInUTF8 == null) {
                deviceInUTF8 = new byte[1];
                deviceInUTF8[0] = 0;
            }
            tick = 4;
            tick = 5;
            
            if(state < 4)return -7;
            tick = 6;
            // Stamped only when no other record operation has already set it, so the earliest
            // start stays until the reset after the call.
            if(operationStart == 0) {
                operationStart = PhoneCore.nowMillis();
            }
            tick = 7;
            result = GAudioRecInit(ins, deviceInUTF8, deviceInUTF8.length, sampleRate, channels);
            tick = 8;
            
            // Right after a successful init, and only when core reports no comm device, the
            // library's comm device is disabled through the raw native call. This repeats
            // disableCommDevice's state and version checks inline.
            if(core.hasCommDevice() == false && result > 0) {
                if(version >= 5) {
                    if(state >= 4) {            
                        tick = 9;
                        GDisableCommDevice(ins);
                        tick = 10;
                    }
                }
            }
            operationStart = 0;
            tick = 11;
            // A failed init raises audioGain by 100 while it is below 500, so 450 becomes 550 and
            // then stops. Starting from -3, one failure gives 97, and canLoadAudio rejects that
            // (above 30) while core.nativeState is below 2.
            if(result <= 0) { // failure
                tick = 12;
                recordFailed = true;
                if(core.audioGain < 500) {
                    core.audioGain += 100;
                }
            }
            else {
                recordFailed = false;
            }
        }
        catch(Throwable e) {
            core.logError(3, "mediaench.AudioRec_Init (" + PhoneCore.codeToString(tick) + ")", e);
            return -277;
        }
        return result;
    }



    /**
     * Returns -391 when the library is not ready and -392 on a Throwable, and otherwise returns
     * the native result. A result of 2 counts as success, with its own "failback" log line; 0 or
     * below counts as failure and raises audioGain by 100 while it is below 500.
     */
    public int audioRecOpen(int ins) {
        int result = 0;
        try {
            if(state < 4)return -391;

            if(core.logLevel >= 5)log(5, "EVENT, mediaench open record " + PhoneCore.intToStr(ins));
            if(state < 4)return 0;

            if(operationStart == 0) {
                operationStart = PhoneCore.nowMillis();
            }
            result = GAudioRecOpen(ins);

            operationStart = 0;
            if(core.logLevel >= 5)log(5, "EVENT, mediaench open record done " + PhoneCore.intToStr(ins));
            
            if(result <= 0) {
                recordFailed = true;
                if(core.audioGain < 500) {
                    core.audioGain += 100;
                }
                if(core.logLevel >= 5) {
                    core.writeLog(5, "WARNING,audiorec open error: " + PhoneCore.intToStr(result));
                }
            }
            else if(result == 2) {
                recordFailed = false;
                if(core.logLevel >= 5) {
                    core.writeLog(5, "EVENT,audiorec opened with failback");                    
                }
            }
            else {
                recordFailed = false;
            }
        }
        catch(Throwable e) {
            core.logError(3, "mediaench.AudioRec_Open", e);
            return -392;
        }
        return result;
    }



    /**
     * Returns 0 when the library is not ready or the call throws. After the native close,
     * core.audioRecOwner is cleared only when both this instance and this ins are the recorded
     * owner, so closing any other stream leaves ownership as it is.
     */
    public int audioRecClose(int ins) {
        int result = 0;
        try {
            if(state < 4)return 0;

            if(state < 4)return 0;
            if(core.logLevel >= 9)log(9, "EVENT, close winaudio rec " + PhoneCore.intToStr(ins));

            if(operationStart == 0) {
                operationStart = PhoneCore.nowMillis();
            }
            result = GAudioRecClose(ins);
            operationStart = 0;
            if(this == core.audioRecOwner && ins == core.audioRecIndex) {
                core.audioRecOwner = null;
            }
        }
        catch(Throwable e) {
            core.logError(3, "mediaench.AudioRec_Close", e);
            return 0;
        }
        return result;
    }



    /**
     * Sentinels: -301 not ready, -302 null buffer, -303 not ready at the second check, -304 on a
     * Throwable. Otherwise it returns the native result, where a value above 0 counts as a
     * successful read that drives the audioGain adjustment below.
     */
    public int audioRecRead(int ins, byte[] outputBuffer, int maxSizeOut, int channelIndex) {
        int result = 0;
        try {
            if(state < 4)return -301;
            if(outputBuffer == null)return -302;
            if(state < 4)return -303;

            if(operationStart == 0) {
                operationStart = PhoneCore.nowMillis();
            }

            result = GAudioRecRead(ins, outputBuffer, maxSizeOut, channelIndex);

            // On success, audioGain drops to -3 if it is above that, and otherwise falls by 6 with
            // no floor in this method. For example, 97 goes to -3, then -9, then -15.
            if(result > 0) {
                if(core.audioGain > -3) {
                    core.audioGain = -3;
                }
                else {
                    core.audioGain -= 6;
                }
                if(core.logLevel > 8) {
                    // The success line is written only on the first success after a failure, and
                    // only when logLevel is above 8.
                    if(readOk == false) {
                        core.writeLog(9,
                            "EVENT, winaudio read succ " + PhoneCore.intToStr(result)
                            + " " + PhoneCore.intToStr(core.audioGain)
                            + " " + PhoneCore.intToStr(maxSizeOut)
                            + " " + PhoneCore.intToStr(channelIndex)
                            + " " + PhoneCore.formatDuration(PhoneCore.nowMillis() - operationStart));
                    }
                }
                readOk = true;
            }
            else {
                // On failure, a value below -3 snaps back up to -3, and otherwise climbs by 1. So
                // -15 goes to -3, then -2, -1 and 0, and repeated failures keep raising it toward
                // canLoadAudio's limit of 30.
                if(core.audioGain < -3) {
                    core.audioGain = -3;
                }
                else {
                    core.audioGain++;
                }
                if(core.logLevel > 8)core.writeLog(9, "WARNING, winaudio read failed " + PhoneCore.intToStr(result)
                            + " " + PhoneCore.intToStr(core.audioGain)
                            + " " + PhoneCore.intToStr(maxSizeOut)
                            + " " + PhoneCore.intToStr(channelIndex)
                            + " " + PhoneCore.formatDuration(PhoneCore.nowMillis() - operationStart));
                readOk = false;
            }

            operationStart = 0;
        }
        catch(Throwable e) {
            core.logError(3, "mediaench.AudioRec_Read", e);
            return -304;
        }
        return result;
    }
    
    
    
    /**
     * Allocates 9000 bytes but tells the native call at most 8192. The filled length goes to
     * core.bytesToDevList, and an empty string stands for "not available" as well as for any
     * failure.
     */
    public String audioRecDevList(int ins) {
        String result = "";
        try {
            if((state < 4) || (version < 5))return "";
            byte[] outRecDevList = new byte[9000];
            if(state < 4)return "";
            int sizeRec = GAudioRecDevList(ins, outRecDevList, 8192);
            if(sizeRec <= 0)return "";
            result = core.bytesToDevList(outRecDevList, 0, sizeRec);
            if(result == null)return "";
        }
        catch(Throwable e) {
            core.logError(3, "mediaench.AudioRecDevList", e);
            return "";
        }
        return result;
    }
    

    
    /**
     * Builds a string from the first ten entries of a fixed char array; the zero entries at index
     * 10 and beyond are not included. No native call is involved, so it does not depend on state
     * or version.
     */
    public String makeLabel() {
        String result = "";
        char[] enc = new char[128];
        enc[0] = 120;
        enc[1] = 225;
        enc[2] = 243;
        enc[3] = 233;
        enc[4] = 237;
        enc[5] = 243;
        enc[6] = 250;
        enc[7] = 209;
        enc[8] = 191;
        enc[9] = 186;
        enc[10] = 0;
        enc[11] = 0;
        enc[12] = 0;
        
        String resultPrep = new String(enc, 0, 10);
        if(resultPrep != null) {
            result = resultPrep;
        }
        return result;
    }
    
    
    
    /**
     * Decodes the native 128-byte buffer as ISO-8859-1, which maps each byte to exactly one char,
     * so the caller sees the raw byte values the library produced. An encoding exception would be
     * caught and turned into "".
     */
    public String utfTest() {
        String result = "";
        try {
            if((state < 4) || (version < 5))return "";
            byte[] outData = new byte[128];
            if(state < 4)return "";
            int iFilled = GUTFTest(0, outData);
            if(iFilled <= 0)return "";
            result = new String(outData, 0, iFilled, "ISO_8859_1");
            if(result == null)return "";
        }
        catch(Throwable e) {
            core.logError(3, "mediaench.UTFTest", e);
            return "";
        }
        return result;
    }
    
    
    
    /**
     * Returns -11 when state is below 4 or version is below 31, and 0 for a null or empty name, an
     * encoded name over 1026 bytes, or a Throwable. A null result from PhoneCore.toBytes throws at
     * .length and ends in the catch, which also returns 0.
     */
    public int processExists(String exe) {
        int result = 0;
        try {
            if((state < 4) || (version < 31))return -11;
            if(exe == null)return 0;
            if(exe.length() < 1)return 0;
            
            byte[] exeBytes = PhoneCore.toBytes(exe);
            int exeSize = exeBytes.length;
            if(exeSize < 0 || exeSize > 1026)return 0;
            
            result = GProcessExists(0, exeBytes, exeSize);
        }
        catch(Throwable e) {
            core.logError(3, "mediaench.ProcessExists", e);
            return 0;
        }
        return result;
    }



    /**
     * Returns the native long result as it is, or 0 when gated (state below 4 or version below
     * 30), for a null or empty name, for an encoded name over 1026 bytes, or on any Throwable. A
     * native result of 0 cannot be told apart from these cases.
     */
    public long findWindow(String winName) {
        long result = 0;
        try {
            if((state < 4) || (version < 30))return 0;
            if(winName == null)return 0;
            if(winName.length() < 1)return 0;
            
            byte[] winNameBytes = PhoneCore.toBytes(winName);
            int winNameSize = winNameBytes.length;
            if(winNameSize < 0 || winNameSize > 1026)return 0;
            
            result = GFindWindow(0, winNameBytes, winNameSize);
        }
        catch(Throwable e) {
            core.logError(3, "mediaench.FindWindow", e);
            return 0;
        }
        return result;
    }




    /**
     * Converts the window name the same way findWindow does. showCmd is passed through unchanged,
     * and the method returns true only when the native result is above 0.
     */
    public boolean showWindow(String winName, int showCmd) {
        boolean result = false;
        try {
            if((state < 4) || (version < 30))return false;
            if(winName == null)return false;
            if(winName.length() < 1)return false;

            byte[] winNameBytes = PhoneCore.toBytes(winName);
            int winNameSize = winNameBytes.length;
            if(winNameSize < 0 || winNameSize > 1026)return false;

            int result2 = GShowWindow(0, winNameBytes, winNameSize, showCmd);
            if(result2 <= 0)return false;
            result = true;
        }
        catch(Throwable e) {
            core.logError(3, "mediaench.ShowWindow", e);
            return false;
        }
        return result;
    }
    
    
    
    
    /**
     * Only the child name must be non-empty. A null parent name becomes "", and the parent's
     * encoded size is limited only to 1026 bytes. Both byte arrays and their sizes go to the
     * native call, and the method returns true only when the native result is above 0.
     */
    public boolean setParent(String winName, String parentName) {
        boolean result = false;
        try {
            if((state < 4) || (version < 30))return false;
            if(winName == null)return false;
            if(winName.length() < 1)return false;
            byte[] winNameBytes = PhoneCore.toBytes(winName);
            int winNameSize = winNameBytes.length;
            if(winNameSize < 0 || winNameSize > 1026)return false;

            if(parentName == null)parentName = "";
            byte[] parentNameBytes = PhoneCore.toBytes(parentName);
            int parentNameSize = parentNameBytes.length;
            if(parentNameSize > 1026)return false;
   
            int result2 = GSetParent(0, winNameBytes, winNameSize, parentNameBytes, parentNameSize);
            if(result2 <= 0)return false;
            result = true;
        }
        catch(Throwable e) {
            core.logError(3, "mediaench.SetParent", e);
            return false;
        }
        return result;
    }




    /**
     * param1 and param2 are passed through unchanged. The method needs version 30 and returns true
     * only when the native result is above 0.
     */
    public boolean setWindowLong(String winName, int param1, int param2) {
        boolean result = false;
        try {
            if((state < 4) || (version < 30))return false;
            if(winName == null)return false;
            if(winName.length() < 1)return false;
            byte[] winNameBytes = PhoneCore.toBytes(winName);
            int winNameSize = winNameBytes.length;
            if(winNameSize < 0 || winNameSize > 1026)return false;
            int result2 = GSetWindowLong(0, winNameBytes, winNameSize, param1, param2);
            if(result2 <= 0)return false;
            result = true;
        }
        catch(Throwable e) {
            core.logError(3, "mediaench.SetWindowLong", e);
            return false;
        }
        return result;
    }



    /**
     * Coordinates, size and mode are passed through without any range checks here. The method
     * returns true only when the native result is above 0.
     */
    public boolean setWindowPos(String winName, int x, int y, int w, int h, int mode) {
        boolean result = false;
        try {
            if((state < 4) || (version < 30))return false;
            if(winName == null)return false;
            if(winName.length() < 1)return false;
            byte[] winNameBytes = PhoneCore.toBytes(winName);
            int winNameSize = winNameBytes.length;
            if(winNameSize < 0 || winNameSize > 1026)return false;
            int result2 = GSetWindowPos(0, winNameBytes, winNameSize, x, y, w, h, mode);
            if(result2 <= 0)return false;
            result = true;
        }
        catch(Throwable e) {
            core.logError(3, "mediaench.SetWindowPos", e);
            return false;
        }
        return result;
    }




    /**
     * Same checks as setWindowPos, but with no mode argument. It returns false for every rejected
     * input and for any Throwable.
     */
    public boolean moveWindow(String winName, int x, int y, int w, int h) {
        boolean result = false;
        try {
            if((state < 4) || (version < 30))return false;
            if(winName == null)return false;
            if(winName.length() < 1)return false;
            byte[] winNameBytes = PhoneCore.toBytes(winName);
            int winNameSize = winNameBytes.length;
            if(winNameSize < 0 || winNameSize > 1026)return false;
            int result2 = GMoveWindow(0, winNameBytes, winNameSize, x, y, w, h);
            if(result2 <= 0)return false;
            result = true;
        }
        catch(Throwable e) {
            core.logError(3, "mediaench.MoveWindow", e);
            return false;
        }
        return result;
    }
    
    
    
    /**
     * Returns -211 or -213 when the library is not ready and -214 on a Throwable. Failure raises
     * core.volumeLevel by 100 while it is below 500, which mirrors the audioGain step in
     * audioRecInit and feeds canLoadAudio's limit of 5. It sets the same recordFailed flag that
     * the record wrappers use.
     */
    public int audioPlayInit(int ins, String device, int sampleRate, int channels) {
        int result = 0;
        try {
            if(state < 4)return -211;
            if(device == null)device = "";
            byte[] deviceInUTF8 = PhoneCore.toBytes(device);
            if(deviceInUTF8 == null) {
                deviceInUTF8 = new byte[1];
                deviceInUTF8[0] = 0;
            }

            if(state < 4)return -213;

            if(playStart == 0) {
                playStart = PhoneCore.nowMillis();
            }
            result = GAudioPlayInit(ins, deviceInUTF8, deviceInUTF8.length, sampleRate, channels);
            playStart = 0;
            if(result <= 0) { // failure
                if(core.volumeLevel < 500) {
                    core.volumeLevel += 100;
                }
                recordFailed = true;
            }
            else {
                recordFailed = false;
            }
        }
        catch(Throwable e) {
            core.logError(3, "mediaench.AudioPlay_Init", e);
            return -214;
        }
        return result;
    }



    /**
     * Returns -813 when the library is not ready, 0 if the second check fails, and -814 on a
     * Throwable. Otherwise it returns the native result, and a value of 0 or below raises
     * volumeLevel by 100 while it is below 500.
     */
    public int audioPlayOpen(int ins) {
        int result = 0;
        try {
            if(state < 4)return -813;
            if(core.logLevel >= 5)log(5, "EVENT, mediaench open playback " + PhoneCore.intToStr(ins));
            if(state < 4)return 0;

            if(playStart == 0) {
                playStart = PhoneCore.nowMillis();
            }

            result = GAudioPlayOpen(ins);
            playStart = 0;
            if(core.logLevel >= 5)log(5, "EVENT, mediaench open playback done " + PhoneCore.intToStr(ins) + " " + PhoneCore.intToStr(result));
            
            if(result <= 0) {
                if(core.volumeLevel < 500) {
                    core.volumeLevel += 100;
                }
                recordFailed = true;
            }
            else {
                recordFailed = false;
            }
        }
        catch(Throwable e) {
            core.logError(3, "mediaench.AudioPlay_Open", e);
            return -814;
        }
        return result;
    }



    /**
     * Returns 0 when the library is not ready or the call throws. core.audioPlayOwner is cleared
     * only when this instance and this ins are the recorded owner.
     */
    public int audioPlayClose(int ins) {
        int result = 0;
        try {
            if(state < 4)return 0;
            if(state < 4)return 0;
            if(core.logLevel >= 9)log(9, "EVENT, close winaudio playback " + PhoneCore.intToStr(ins));

            if(playStart == 0) {
                playStart = PhoneCore.nowMillis();
            }
            result = GAudioPlayClose(ins);
            playStart = 0;
            if(this == core.audioPlayOwner && ins == core.audioPlayIndex) {
                core.audioPlayOwner = null;
            }            
        }
        catch(Throwable e) {
            core.logError(3, "mediaench.AudioPlay_Close", e);
            return 0;
        }
        return result;
    }



    /**
     * channelIndex is checked as a size: it must be between 1 and 3840, and values from 3000 up
     * also need version 10. For example, 3200 with version 9 is logged and returns 0 without any
     * native call.
     */
    public int audioPlayWrite(int ins, byte[] inputBuffer, int channelIndex) {
        int result = 0;
        try {
            if(state < 4)return 0;
            if(channelIndex < 1 || channelIndex > 3840 || (channelIndex >= 3000 && version < 10)) {
                if(core.logLevel >= 5)log(5, "ERROR, audio write buffer size is " + PhoneCore.intToStr(channelIndex));
                return 0;
            }
            if(state < 4)return 0;
            if(playStart == 0) {
                playStart = PhoneCore.nowMillis();
            }
            result = GAudioPlayWrite(ins, inputBuffer, channelIndex);
            playStart = 0;
            // -105 means the output queue is full. It leaves volumeLevel unchanged, so a full
            // queue counts as neither success nor failure.
            if(result == -105) { // out is full
                if(outFull) {
                    outFull = false;
                    if(core.logLevel >= 5)core.writeLog(5, "EVENT,(warn) audio out is full");
                }
            }
            else if(result > 0) { // success
                outFull = true;
                
                // On success, volumeLevel drops to -3 if it is above that, and otherwise falls by
                // 6 while it is still above -500. So -499 becomes -505 and then stays there.
                if(core.volumeLevel > -3) {
                    core.volumeLevel = -3;
                }
                else {
                    if(core.volumeLevel > -500) {
                        core.volumeLevel -= 6;
                    }
                }
            }
            else { // failure
                // On failure, a value below -3 snaps to -3, and otherwise rises by 1 while it is
                // below 500.
                if(core.volumeLevel < -3) {
                    core.volumeLevel = -3;
                }
                else {
                    if(core.volumeLevel < 500) {
                        core.volumeLevel += 1;
                    }
                }

                if(core.logLevel > 8)core.writeLog(9, "WARNING, winaudio write failed " + PhoneCore.intToStr(result));
            }
        }
        catch(Throwable e) {
            core.logError(3, "mediaench.AudioPlay_Write", e);
            return 0;
        }
        return result;
    }



    /**
     * Returns -1 both when the library is not ready and when the call throws. Otherwise it passes
     * the native queue value through.
     */
    public int audioPlayGetQueue(int ins) {
        int result = -1;
        try {
            if(state < 4)return -1;

            if(state < 4)return -1;
            result = GAudioPlayGetQueue(ins);
        }
        catch(Throwable e) {
            core.logError(3, "mediaench.AudioPlay_GetQueue", e);
            return -1;
        }
        return result;
    }


    
    /**
     * Sentinels: -3 not ready, -2 version below 27, -4 on a Throwable. Otherwise it returns the
     * native value; speedupName maps -1 to "notsupported" and 0 and 1 to modes.
     */
    public int audioPlayGetSpeedup(int ins) {
        int result = -1;
        try {
            if(state < 4)return -3;
            if(version < 27)return -2; // library version too old
            if(state < 4)return -3;
            result = GAudioPlayGetSpeedup(ins);
        }
        catch(Throwable e) {
            core.logError(3, "mediaench.AudioPlayGetSpeedup", e);
            return -4;
        }
        return result;
    }
    
    
    
    /**
     * Any value outside -4 to 1 is labelled "unknown" followed by the number. For example, a
     * native 2 gives "unknown2".
     */
    public String speedupName(int ins) {
        int speedup = audioPlayGetSpeedup(ins);
        switch(speedup) {
            case -4:
                return "err";
            case -3:
                return "noinit";
            case -2:
                return "novers";
            case -1:
                return "notsupported";
            case 0:
                return "normal";
            case 1:
                return "fast";
        }
        return ("unknown" + PhoneCore.intToStr(speedup));
    }
    
    
    
    public String audioPlayDevList(int ins) {
        String result = "";
        try {
            if((state < 4) || (version < 5))return "";
            byte[] outPlayDevList = new byte[9000];
            if(state < 4)return "";
            int sizePlay = GAudioPlayDevList(ins, outPlayDevList, 8192);
            if(sizePlay <= 0)return "";
            result = core.bytesToDevList(outPlayDevList, 0, sizePlay);
            if(result == null)return "";
        }
        catch(Throwable e) {
            core.logError(3, "mediaench.AudioPlayDevList", e);
            return "";
        }
        return result;
    }
    
    
    
    /**
     * Writes a message when severity is 1 or less, or when it is no higher than core.logVerbosity.
     * The instance tag is added when severity is 2 or more, or when verbosity is above 5. For
     * example, severity 1 at verbosity 3 is written without the tag.
     */
    private void log(int severity, String msg) {
        if(core == null)return;
        if(severity <= 1 || severity <= core.logVerbosity) {
            if(severity >= 2 || core.logVerbosity > 5) {
                core.writeLog(severity, msg + " [mediaench " + PhoneCore.intToStr(index) + "]");
            }
            else {
                core.writeLog(severity, msg);
            }
        }
    }

    
    /**
     * A negative index is stored as 0. The loader thread starts only when launchThread is true and
     * no instance has reached state 1 yet. A later instance stays at state 0 and reports its
     * wrappers as not ready until something calls loadLibrary on it.
     */
    public Mediaench(PhoneCore core, int index, boolean launchThread) {
        try {
            this.core = core;
            this.index = index;
            if(this.index < 0)this.index = 0;
            lock = new Object();
            
            if(maxState < 1) {
                if(launchThread) {
                    start();
                }
            }
        }
        catch(Throwable e) {
            this.core.logError(3, "mediaench.ctor", e);
        }
    }


    /**
     * Sets this instance's state, which may go down, and raises the shared maxState if needed.
     * Every state change in this class goes through here.
     */
    void setState(int toState) {
        this.state = toState;
        if(this.state > maxState)maxState = this.state;
    }
    

    /**
     * Returns false when native code is unsupported or the best state reached is 2, and true once
     * any instance has reached 3. While the best is 1, it returns true until 10000 ms after
     * loadStart and false after that. A best state of 0 returns true.
     */
    static boolean isNativeAllowed() {
        if(PhoneCore.nativeSupported == 0)return false;
        if(maxState >= 3)return true;
        if(maxState == 2)return false; // loading failed
        if(maxState == 1) {
            if(loadStart != 0) {
                if((PhoneCore.nowMillis() - loadStart) > 10000) {
                    return false; // still loading after 10 seconds
                }
            }
        }
        return true;
    }


    /**
     * Checked in order. Before core.nativeState reaches 2, any recorded failure, audioGain above
     * 30 or volumeLevel above 5 blocks loading. After that it needs nativeState 1 or more and
     * Windows. It returns true for nativeState above 2 or a best state of 4 or more, false for a
     * best state of 2 or 3, and at 1 applies the 10000 ms timeout. For example, nativeState 1 with
     * audioGain 97 returns false.
     */
    static boolean canLoadAudio(PhoneCore core) {
        if(PhoneCore.nativeSupported == 0)return false;
        if(core.nativeState < 2) {
            if(core.nativeFailures > 0 || core.audioGain > 30 || core.volumeLevel > 5) {
                return false;
            }
        }
        if(core.nativeState < 1)return false;
        if(PhoneCore.isWindows() == false)return false;
        if(core.nativeState > 2)return true;
        if(maxState >= 4)return true;
        if(maxState == 2)return false;
        if(maxState == 3)return false;
        if(maxState == 1)
        {
            if(loadStart != 0)
            {
                if((PhoneCore.nowMillis() - loadStart) > 10000)
                {
                    return false; // still loading after 10 seconds
                }
            }
        }
        return true;
    }



    /**
     * Runs the native volume check once per process, or on every call when nativeAudioLevel is 2
     * or more. volumeChecked is set before the nativeAudioLevel check, so a first call at level 0
     * uses up the one check without running it. Throwables are swallowed without logging.
     */
    public void checkVolume() {
        try {
            if(volumeChecked && PhoneCore.nativeAudioLevel < 2)return;
            if((core.nativeAllowed == false) && (core.nativeAllowed2 == false))return;
            if(state < 4)return;
            volumeChecked = true;
            if(PhoneCore.nativeAudioLevel < 1)return;
            GAudioCheckVolume(0);
        }
        catch(Throwable e) {}
    }
    
    
    
    /**
     * Returns -1 when version is below 7, state is below 4, or native use is not allowed.
     * Otherwise it queries once and caches the result in the static headsetState, so later calls
     * from any instance return the cached value.
     */
    public int getHeadsetDevice() {
        try {
            if((version < 7)
                || (state < 4)
                )return -1;
            
            if(headsetState > -2)return headsetState;

            if((core.nativeAllowed == false) && (core.nativeAllowed2 == false))return -1;
            headsetState = GDefDevIsHeadset(0);
        } catch (Throwable e) {}
        return headsetState;
    }
    
    
    
    /**
     * Returns the native result for minutesIn, or -1 when gated or on a Throwable, so -1 cannot be
     * told apart from a native -1.
     */
    public int getIfIdle(int minutesIn) {
        try {
            if(version < 7)return -1;
            if(state < 4)return -1;
            return GGetIfIdle(0, minutesIn);
        }
        catch(Throwable e) {}
        return -1;
    }

    
    /**
     * System.loadLibrary looks up the platform-decorated name on java.library.path, for example a
     * .dll on Windows. Any Throwable, including UnsatisfiedLinkError, is logged when verbosity is
     * above 3 and turned into false.
     */
    boolean loadFromSystem(String libName) {
        try {
            System.loadLibrary(libName);
            return true;
        }
        catch (Throwable eInit) {
            if(core.logVerbosity > 3)core.logFailure(3, "loadlib from local m", eInit);
        }
        return false;
    }
    
    
    
    /**
     * Tries these locations in order and returns true at the first successful System.load: the
     * code-base folder, its native subfolder, core's local library folder, the working directory,
     * and the bare file name. A failed load at one location moves on to the next, and anything
     * thrown outside those inner catches returns false.
     */
    boolean loadFromLocalPath(String libName) {
        try {
            String localLibPath = "";

            // try the folder of the code base
                
            localLibPath = core.getCodeBase();
            if(localLibPath.length() > 1) {
                if(localLibPath.indexOf("file:") == 0) { // run from local
                    
                    localLibPath = localLibPath.substring(6);
                    int toSkipPos = 0;
                    int toSkip = 6;                    
                    while(toSkipPos < toSkip) {
                        toSkipPos++;
                        if(localLibPath.length() <= 0)break;
                        if(localLibPath.charAt(0) == '/' || localLibPath.charAt(0) == '\\') {
                            localLibPath = localLibPath.substring(1);
                            continue;
                        }
                        break;
                    }                
                }
                else if(localLibPath.indexOf("http") == 0) { // run from web
                    // An http or https code base is not a local folder, so the code-base steps are
                    // skipped.
                    localLibPath = "";
                }
                else if(localLibPath.charAt(1) != ':' && PhoneCore.isWindows() == true) {
                    localLibPath = "";
                }
            }
            else {
                localLibPath = "";
            }
            
            if(localLibPath.length() > 0) {
                
                localLibPath = core.replaceSeparators(localLibPath, "/", core.fileSep, true);
                if(core.logLevel >= 5)log(5, "EVENT,checking exact file path " + localLibPath);

                // The library name is appended directly, so the code-base path must already end in
                // a separator for this to name a file inside that folder.
                String filePath = (localLibPath) + (libName) + "." + core.getLibExt();

                if(core.fileReady(filePath, 50000)) {
                    
                    try {
                        System.load(filePath);
                        if(core.logLevel >= 5)log(5, "EVENT,mediaench loaded from file b5 " + libName);
                        return true;
                    }
                    catch(Throwable e) {}
                }


                // Tries a "native" subfolder of the same code-base folder.
                localLibPath = (localLibPath) + ("native" + core.fileSep + libName + "." + core.getLibExt());
                if(core.fileReady(localLibPath, 50000)) {
                    
                    try {
                        System.load(localLibPath);
                        if(core.logLevel >= 5)log(5, "EVENT,mediaench loaded from file b6 " + libName);
                        return true;
                    }
                    catch(Throwable e) {}
                }
            }

            
            
            // try the local library folder

            String libInExe = core.getLocalLibDir();
            if(libInExe.length() > 0) {
                String libDir = core.normalizeDir(libInExe);
                String libPath = libDir + libName + "." + core.getLibExt();
                if(libDir.length() > 0 && core.fileReady(libPath, 50000)) {
                    if(core.logLevel >= 6)log(6, "EVENT,checking exact file path bb "  + libPath);
                    try {
                        System.load(libPath);
                        if(core.logLevel >= 5)log(5, "EVENT,mediaench loaded from file b7b " + libPath);
                        return true;
                    }
                    catch(Throwable e) {}
                }
            }

            // try the current working directory

            String workDir = PhoneCore.getSystemProperty("user.dir");
            if(workDir.length() > 0) {
                workDir = core.normalizeDir(workDir);
                localLibPath = workDir + libName + "." + core.getLibExt();

                if(workDir.length() > 0) {
                            
                    if(core.fileReady(localLibPath, 50000)) {
                        if(core.logLevel >= 6)log(6, "EVENT,checking exact file path b " + localLibPath);
                                        
                        try {
                            System.load(localLibPath);
                            if(core.logLevel >= 5)log(5, "EVENT,mediaench loaded from file b7 " + localLibPath);
                            return true;
                        }
                        catch(Throwable e) {}
                    }
                }               
            }       
            

            
            
            // try the bare file name

            if(core.logLevel >= 6) {
                log(6, "EVENT,checking exact system file path b");
            }
            try {
                // A relative File resolves against user.dir, so this is a last try in the working
                // directory without normalizeDir.
                System.load(new File(libName + "." + core.getLibExt()).getAbsolutePath());
                if(core.logLevel >= 5)log(5, "EVENT,mediaench loaded from file b8 " + libName);
                return true;            
            }
            catch(Throwable e) {}
        }
        catch (Throwable eInit) {
            if(core.logVerbosity > 3)core.logFailure(3, "loadlib from local exact path m", eInit);
        }
        return false;
    }
    
    
    
    /**
     * Returns -11 when native code is unsupported, 1 when already loaded, -1 when this instance
     * has already started or failed, -2 when core says it cannot be loaded, 2 when loaded (state
     * above 2), and -3 otherwise. Source order depends on whether the web URL is allowed, and only
     * the first successful load leads on to GInit and the version checks.
     */
    public int loadLibrary() {
        
        int tick = 0;           
        try {

            tick = 1;
            
            if(PhoneCore.nativeSupported == 0) {
                setState(2);
                return -11;
            }
            
            if(state >= 3)return 1;
            // State 1 and state 2 both return -1, so calling again on an instance that already
            // failed does not retry.
            if(state >= 1)return -1;
            
            // Set before waiting on the lock, so the 10000 ms stuck-load timeout also counts time
            // spent blocked on core.mediaLock.
            loadStart = PhoneCore.nowMillis();
            setState(1);
            
            // Created here if absent, so this method and shutdown synchronize on the same object
            // and a load cannot overlap a destroy.
            if (core.mediaLock == null)core.mediaLock = new Object();            
            synchronized (core.mediaLock)
            {
                
                
                if(core.isNativeLoadable() == false)
                {
                    tick = 2;
                    setState(2);
                    // Only the first reason is recorded and persisted as a setting: 5 for not
                    // loadable, 6 for no source found, 7 for an exception. After that,
                    // nativeOffCode is non-zero and later failures leave it alone.
                    if(core.nativeOffCode == 0) {
                        core.nativeOffCode = 5;
                        core.putSetting("usenativeaudioturnedoffat", core.nativeOffCode);
                    }
                    core.nativeState = 0;
                    return -2;
                }
                tick = 3;
                String libName = "mediaench";
                if(PhoneCore.is64Bit() == true) {
                    libName = "mediaench2x64";
                }

                // Records which source succeeded (10 to 14). Only whether it is above 0 matters
                // later.
                int aecLibLoaded = 0;
                // When the web URL is allowed, the web is tried first and the system path second,
                // and local folders are not tried. Otherwise the order is system, local folders,
                // then web.
                if(core.isWebUrlAllowed(core.webUrl)) {

                    tick = 4;
                    if(core.logLevel >= 5)log(5, "EVENT,mediaench and aec load from web " + core.webUrl);
                    if(loadFromWeb(libName) == false) {
                        if(core.logLevel >= 5)log(5, "EVENT,mediaench and aec load from web failed. load from local...");
                        if(loadFromSystem(libName) == false) {
                            if(core.logLevel >= 5)log(5, "EVENT,mediaench and aec load from local failed");
                            setState(2);
                        }
                        else {
                            aecLibLoaded = 10;
                        }
                    }
                    else {
                        aecLibLoaded = 11;
                    }
                }            
                else {
                    tick = 5;
                    if(core.logLevel >= 5)log(5, "EVENT,mediaench and aec load from system " + libName);
                    if(loadFromSystem(libName) == false) {
                        if(core.logLevel >= 5)log(5, "EVENT,mediaench and aec load from system failed. load from local path...");
                        if(loadFromLocalPath(libName) == false) {
                            if(core.logLevel >= 5)log(5, "EVENT,mediaench and aec load from local failed. load from web...");
                            if(loadFromWeb(libName) == false) {
                                if(core.logLevel >= 5)log(5, "EVENT,mediaench and aec load from web failed");
                                setState(2);
                            }
                            else {
                                aecLibLoaded = 12;
                            }
                        }
                        else {
                            aecLibLoaded = 13;
                        }
                    }
                    else {
                        aecLibLoaded = 14;
                        if(core.logLevel >= 5)log(5, "EVENT,mediaench and aec load from system finished");
                    }
                }
                
                tick = 6;
                if(aecLibLoaded > 0) {
                    
                    try {        
                        
                        
                        tick = 7;
                        GInit(0, core.logVerbosity);
                        
                        setState(3);
                        tick = 8;
                        
                        // A version cached by an earlier instance is reused, so GetVersion runs
                        // once per process.
                        if(cachedVersion > 0) {
                            version = cachedVersion;
                        }
                        else {
                            version = GetVersion(0);
                            cachedVersion = version;
                        }

                        // A version below 2 leaves state at 3. The speex wrappers then work, but
                        // every state-4 wrapper returns its sentinel, and this method still
                        // returns 2.
                        if(version >= 2) {
                            tick = 9;
                            setState(4);
                            if(core.logLevel >= 5)log(5, "EVENT,mediaench vx found " + PhoneCore.intToStr(version));
                            if(version >= 8) {
                                tick = 999;
                                setLoglevel();
                            }
                            // The static guard means only the first instance to reach state 4
                            // disables the comm device and runs the UPnP check.
                            if(upnpInitDone == false) {
                                upnpInitDone = true;
                                tick = 97;
                                if(core.hasCommDevice() == false) {
                                    tick = 98;
                                    disableCommDevice(0);
                                }

                                if(version >= 5) {
                                    tick = 99;
                                    checkUpnp();
                                    // State 5 is set once checkUpnp returns, whatever its result.
                                    setState(5);
                                }
                            }
                        }
                    }
                    catch(Throwable eX) {
                        // A Throwable after GInit keeps whatever state was already reached, and
                        // the logged tick shows the last step that began.
                        core.logAt(3, "mediaench.initlib " + PhoneCore.intToStr(tick), eX);
                    }
                }
                
                else {

                    if(core.nativeOffCode == 0) {
                        core.nativeOffCode = 6; // library not loaded
                        core.putSetting("usenativeaudioturnedoffat", core.nativeOffCode);
                    }
                    core.nativeState = 0;
                }
                
                if(state > 2)return 2;
            }     
        }
        catch (Throwable e) {

            core.logError(3, "mediaench.loadlib " + PhoneCore.intToStr(tick), e);
            setState(2);

            if(core.nativeOffCode == 0) {
                core.nativeOffCode = 7; // exception
                core.putSetting("usenativeaudioturnedoffat", core.nativeOffCode);
            }
            core.nativeState = 0;
       }
        return -3;
    }


    /**
     * Derives three names: the download name (libName plus core.fileExt, or the library
     * extension), a shared cache name (libName, "x32" unless "64" appears after position 0, the
     * library extension), and a per-instance copy (libName, optional "x32", cacheId, index,
     * extension). It loads an existing per-instance copy first. Next it copies and loads the
     * shared cache, then downloads into the shared cache name, copies it and loads it. Each copy
     * step falls back to loading the shared file directly.
     */
    private boolean loadFromWeb(String libName) {
        
        int tick = 0;
        
        String localTmpDir = "";
        String webUrl = "";
        try {
            if(core.logLevel >= 5)log(5, "EVENT,mediaench load from web starting...");

            tick = 1;
            String libNameWrite = libName;
            String fileNameRead = null;
            if(core.fileExt.length() > 0) {
                fileNameRead = libName + "." + core.fileExt;
            }
            else {
                fileNameRead = libName + "." + core.getLibExt();
            }

            String fileNameReadPrev = libName;
            // For "mediaench2x64" the first "64" is well past position 0, so no "x32" is added.
            // For "mediaench", indexOf returns -1, so "x32" is added.
            if(fileNameRead.indexOf("64") < 1 ) {
                fileNameReadPrev += "x32";
            }
            fileNameReadPrev += "." + core.getLibExt();
            
            localTmpDir = core.nativeDir;
            // Uses the JVM temporary folder when core.nativeDir is empty, then normalizeDir is
            // applied to whichever folder was chosen.
            if(localTmpDir.length() < 1)localTmpDir = System.getProperty("java.io.tmpdir");
            localTmpDir = core.normalizeDir(localTmpDir);

            String randSafeExt = "";
            if(fileNameRead.indexOf("64") < 1 ) {
                randSafeExt += "x32";
            }            
            randSafeExt = (randSafeExt) + (PhoneCore.intToStr(core.cacheId)) + (PhoneCore.intToStr(index)) + ".";
            randSafeExt += core.getLibExt();
            String fileNameTotalRand = libNameWrite + randSafeExt;

            if(core.logLevel >= 5)log(5, "EVENT,mediaench load from web checking file cache1 " + localTmpDir + fileNameTotalRand);

            // A per-instance copy is used only if core reports it ready and not blocked. A failed
            // load is logged and falls through to the shared cache.
            if(
            core.fileReady((localTmpDir) + (fileNameTotalRand), 50000) && 
            core.isBlocked((localTmpDir) + (fileNameTotalRand)) == false
            )
            {
                
                try {
                    log(5, "EVENT,mediaench load from web load from file cache1 " + localTmpDir + fileNameTotalRand);
                    System.load((localTmpDir) + (fileNameTotalRand));
                    log(5, "EVENT,mediaench loaded1 from " + localTmpDir + fileNameTotalRand);
                    return true;
                }
                catch(Throwable e0) {
                    core.logFailure(3, "loadlib0 from " + localTmpDir + fileNameTotalRand, e0);
                }
            }


            if(core.logLevel >= 5)log(5, "EVENT,mediaench load from web checking file cache2 " + localTmpDir + fileNameReadPrev);
            if(
            core.fileReady((localTmpDir) + (fileNameReadPrev), 50000) && 
            core.isBlocked((localTmpDir) + (fileNameReadPrev)) == false
            )
            {
                
                if(core.logLevel >= 5)log(5, "EVENT,mediaench load from web copy file cache2 " + localTmpDir + fileNameReadPrev);
                // The shared file is copied to the per-instance name and loaded from there. If the
                // copy or that load fails, the shared file itself is loaded.
                if(core.copyFile((localTmpDir) + (fileNameReadPrev), (localTmpDir) + (fileNameTotalRand)) == true) {
                
                    try {
                        if(core.logLevel >= 5)log(5, "EVENT,mediaench load from web load file cache2 " + localTmpDir + fileNameReadPrev);
                        System.load((localTmpDir) + (fileNameTotalRand));
                        if(core.logLevel >= 5)log(5, "EVENT,mediaench loaded2 from " + localTmpDir + fileNameTotalRand);
                        return true;
                    }
                    catch(Throwable e0) {
                        core.logFailure(3, "loadlib1 from " + localTmpDir + fileNameTotalRand, e0);
                    }
                }
                
                try {
                    if(core.logLevel >= 5)log(5, "EVENT,mediaench load from web load file cache3 " + localTmpDir + fileNameReadPrev);
                    System.load((localTmpDir) + (fileNameReadPrev));
                    if(core.logLevel >= 5)log(5, "EVENT,mediaench loaded3 from " + localTmpDir + fileNameReadPrev);
                    return true;
                }
                catch(Throwable e0) {
                    core.logFailure(3, "loadlib2 from " + localTmpDir + fileNameReadPrev, e0);
                }
            }

            // Checked before any network work, so a shutdown during cache handling skips the
            // download.
            if(stopRequested)return false;

            tick = 2;
            
            if(core.logLevel >= 5)log(5, "EVENT,mediaench load from web 3");
            
            tick = 510;
            webUrl = core.getCodeBase();
            if(core.logLevel >= 5)log(5, "EVENT,mediaench load from web4  " + webUrl + " (" + fileNameRead + ")");
            // A code base that is very short, a file URL or a drive-letter path cannot serve the
            // download, so core.webBase is used instead.
            if((webUrl.length() < 3) || ( webUrl.indexOf("file") == 0) || (webUrl.charAt(1) == ':')) {
                webUrl = (core.webBase) + "/";
            }
            
            if(webUrl.length() > 0) {
                if(webUrl.charAt(webUrl.length() - 1) != '/') {
                    // A backslash is appended only when the URL has no '/' and has a backslash
                    // after position 0; every other case gets '/'.
                    if(webUrl.indexOf('/') >= 0 || webUrl.indexOf('\\') <= 0) {
                        webUrl = (webUrl) + "/";
                    }
                    else {
                        webUrl = (webUrl) + "\\";
                    }
                }
            }
            webUrl = (webUrl) + (fileNameRead);
            tick = 511;
            // core.enableTls is called only for https or HTTPS URLs, and again below for the
            // fallback URL.
            if(webUrl.indexOf("https") == 0 || webUrl.indexOf("HTTPS") == 0) {
                core.enableTls();
            }
            
            InputStream inputStream = null;
            
            URL url = core.toUrl(webUrl);
            
            URLConnection urlConnection = null;
            if(url != null) {
                urlConnection = url.openConnection();
                tick = 512;
            }
            
            if(urlConnection != null) {
                
                urlConnection.setAllowUserInteraction(false);
                // The 6000 ms connect and 14000 ms read timeouts limit how long a stalled server
                // can block the loader thread.
                urlConnection.setConnectTimeout(6000);
                urlConnection.setReadTimeout(14000);

                tick = 513;
                if(core.logLevel >= 5)log(5, "EVENT,mediaench load from web5 " + webUrl);
                try {
                    tick = 514;
                    inputStream = urlConnection.getInputStream();
                }
                catch(Throwable e0) {
                    core.logFailure(3, "loadlib from d " + webUrl, e0);
                }
             
                
            }
            
            
            tick = 515;
            // The fallback to core.webBase runs only when the first attempt gave no stream,
            // retries are allowed, no stop was requested, and the first URL was not already on
            // webBase. Exceptions here are not caught locally and end up in the outer catch, which
            // returns false.
            if((inputStream == null) && (core.webRetries > 0) && (stopRequested == false) && (webUrl.contains(core.webBase) == false)) {
                if(core.logLevel >= 5)log(5, "EVENT,mediaench load from web61");
                
                tick = 516;
                
                URLConnection connection2 = null;
                webUrl = core.webBase;
                webUrl = webUrl + "/" + fileNameRead;
                if(webUrl.indexOf("https") == 0 || webUrl.indexOf("HTTPS") == 0) {
                    core.enableTls();
                }
                URL url2 = new URL(webUrl);
                tick = 517;
                connection2 = url2.openConnection();
                connection2.setConnectTimeout(6000);
                connection2.setReadTimeout(14000);
                tick = 518;
                inputStream = connection2.getInputStream();
            }
            

            tick = 519;
            if(inputStream == null) {
                if(core.logLevel >= 3)log(3, "WARNING,cannot download " + webUrl);
                return false;
            }

            if(core.logLevel >= 5)log(5, "EVENT,mediaench download from " + webUrl);
            
            tick = 520;
            
            DataInputStream dataIn = new DataInputStream(new BufferedInputStream(inputStream));            
            if(core.logLevel >= 5)log(5, "EVENT,mediaench load from web62");

            tick = 3;
            // The download overwrites the shared cache name, so later runs find it at the cache-2
            // step without downloading again.
            File fileOut = new File(localTmpDir + fileNameReadPrev);
            tick = 4;
            OutputStream fos = new FileOutputStream(fileOut);
            tick = 5;
            int byteRead = 0;
            byte[] buffer = new byte[1024]; 
            try {
                // DataInputStream.read returns -1 at end of stream, which ends the loop. A return
                // of 0 would also end it.
                while ((byteRead = dataIn.read(buffer)) > 0) {                    
                    fos.write(buffer, 0, byteRead);
                }
            }
            finally {
                try {
                    tick = 6;
                    dataIn.close();
                    inputStream.close();
                    tick = 66;
                }
                catch(Throwable e) {}
                try {
                    fos.close();
                }
                catch(Throwable e) {}
            }

            tick = 7;
            if(core.logLevel >= 5)log(5, "EVENT,mediaench load from web7 from " + localTmpDir + fileNameReadPrev + " to " + localTmpDir + fileNameTotalRand);
            // The fresh download is copied to the per-instance name and loaded from there. If the
            // copy or that load fails, the downloaded shared file is loaded directly.
            if(
            core.copyFile((localTmpDir) + (fileNameReadPrev), (localTmpDir) + (fileNameTotalRand)) == true
            ) {
                try {                
                    if(core.logLevel >= 5)log(5, "EVENT,mediaench load from web8");
                    System.load((localTmpDir) + (fileNameTotalRand));
                    if(core.logLevel >= 5)log(5, "EVENT,mediaench loaded5 from " + localTmpDir + fileNameTotalRand);
                    return true;
                }
                catch(Throwable e0) {
                    core.logFailure(3, "loadlib5 from " + localTmpDir + fileNameTotalRand, e0);
                }
            }
            
            try {
                
                if(core.logLevel >= 5)log(5, "EVENT,mediaench load from web9");
                System.load((localTmpDir) + (fileNameReadPrev));
                if(core.logLevel >= 5)log(5, "EVENT,mediaench loaded6 from " + localTmpDir + fileNameReadPrev);
                return true;
            }
            catch(Throwable e0) {
                core.logFailure(3, "loadlib6 from " + localTmpDir + fileNameReadPrev, e0);
            }

            if(core.logLevel >= 5)log(5, "EVENT,mediaench load from web ready");
            tick = 77;
            return false;
        }
        catch(Throwable e) {    
            if(core.logVerbosity > 3)core.logAt(3, "loadlib from e " + localTmpDir + " (" + PhoneCore.intToStr(tick) + ") " + webUrl, e);
        }
        return false;
    }

    

    /**
     * Loads once, logging success or failure, then marks the thread done and sleeps in 100 ms
     * steps until shutdown sets stopRequested. Exceptions from the load and from the idle loop are
     * caught separately, so a failed load still reaches the idle loop.
     */
    @Override
    public void run() {
        try {

            try {
                core.registerThread("mediaench");
                core.markThread("mediaench1");

                if(core.logLevel >= 5)log(5, "EVENT,mediaench thread start");

                int loadResult = loadLibrary();

                if(loadResult > 0) {
                    if(core.logLevel >= 5)log(5, "EVENT,mediaench thread stop with succ " + PhoneCore.intToStr(version));
                }
                else {
                    if(core.logLevel >= 5)log(5, "EVENT,mediaench thread stop with fail " + PhoneCore.intToStr(loadResult));
                }
            } catch (Throwable e) {
                core.logError(3, "mediaench.run", e);
            }


            try {
                core.markThreadDone("mediaench122");

            while(stopRequested == false) {
                sleep(100);
            }

            }
            catch(Throwable e) {}
        }
        catch(Throwable e) {
            PhoneCore.fatalError("FATALCATCH: gf45t44");
        }
    }



    /**
     * Sets stopRequested first so run's loop and any download check can end, then takes
     * core.mediaLock so it cannot overlap a load in progress. Moving to state 1 makes every
     * wrapper return its sentinel and makes loadLibrary return -1. GDestroy runs only if any
     * instance ever reached state 3 and core.globalDestroyState is 0 or below.
     */
    public void shutdown()
    {
        try {
            this.stopRequested = true;

            if (core.mediaLock == null)core.mediaLock = new Object();            
            synchronized (core.mediaLock)
            {

                setState(1);
                

            if(maxState >= 3) {
                if(PhoneCore.globalDestroyState <= 0) {
                    if(core.logLevel >= 5)log(5, "EVENT,mediaench global destroy " + PhoneCore.codeToString(PhoneCore.globalDestroyState));
                    GDestroy(0);
                }                
            }
            
        }
        }
        catch(Throwable e) {
        }
    }
    

}
