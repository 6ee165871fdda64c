/*
 * Wraps one quarivia_2 stack handle behind a public facade whose methods mostly check that the
 * handle exists, and often its PhoneCore reached as common, then forward to the matching API_
 * call. When the handle is missing they return a fixed fallback such as false, "", -1, 0 or null.
 * Lifecycle methods attach a PhoneCore and start the stack. Stop paths go through markStopped,
 * which clears the static instance, raises the static and per-stack stop markers, and then either
 * queues an AsyncTask or calls requestStop inline. The static instance and lastInstance fields let
 * a new controller stop its predecessor first when PhoneCore.stopPreviousOnCreate is set. Many
 * wrappers catch Throwable and pass it to reportError, which logs through the attached PhoneCore
 * or a static fallback.
 */
package quarivia;

import java.io.InputStream;

import javax.net.ssl.SSLContext;

/**
 * API facade for controlling the QuariVia SIP stack.
 * Create the controller, then call initAndStart() to begin operation.
 */
public class StackController
{

    // ---- Internal state ----
    protected quarivia_2 stack = null;      // underlying SIP stack handle
    /**
     * Current controller. The constructor and getInstance set it. markStopped and releaseInstances
     * clear it, but only when it still refers to the controller doing the clearing, so a newer
     * controller is never unset by an older one.
     */
    protected static StackController instance = null;     // singleton
    /**
     * Most recently constructed controller, read by shutdownPrevious. Only one predecessor is
     * tracked: each constructor overwrites it with itself after consuming the old value.
     */
    protected static StackController lastInstance = null; // previous, during cleanup
    /**
     * Built lazily on the first drainLogs call that finds entries, then reset with setLength(0) on
     * each later call, so one builder serves every drain of this controller.
     */
    private StringBuilder logBuffer = null; // re-used for drainLogs()

    // ---- Ctor ----
    public StackController()
    {
        // stop a previous instance first, if one is still around
        shutdownPrevious();
        instance = this;
        // After these two assignments both statics point at this controller, so the next
        // controller constructed will treat this one as its predecessor.
        lastInstance = instance;
        // Clears the static flag that shutdownNow sets, so a controller created after a
        // terminating shutdown starts out not terminated.
        PhoneCore.apiTerminated = false;
    }

    // ========= Singleton helpers =========

    public static StackController getInstance()
    {
        // When no controller is current, one is constructed. The constructor already stores itself
        // in instance, so the assignment that follows stores the same object again.
        if (instance != null) return instance;
        instance = new StackController();
        return instance;
    }

    /**
     * Stops the controller recorded in lastInstance, if any, as a side step of construction. It
     * does nothing unless PhoneCore.stopPreviousOnCreate is true.
     */
    private void shutdownPrevious()
    {
        if (PhoneCore.stopPreviousOnCreate == false) return;
        if (lastInstance == null) return;

        try {
            // The field is cleared before any stop work, so the predecessor is handled once even
            // if stopping it throws part way.
            StackController prev = lastInstance;
            lastInstance = null;
            // markStopped raises modulestatus to at least 7, so a predecessor that already went
            // through a stop path is not stopped again. The call stopAndWait(true, false, 0) runs
            // requestStop inline with mode 0 and does not wait inside stopAndWait.
            if (prev.stack != null && prev.stack.modulestatus < 7) {
                prev.stopAndWait(true, false, 0);
            }
            if (prev.stack != null) {
                // Waits up to 3000 ms for the predecessor's stack whether or not a stop was issued
                // just above, so construction can block for that long.
                prev.stack.API_WaitFor(3000);
            }
        } catch (Throwable ignored) { }
    }

    // ========= Lifecycle =========

    /**
     * Create/attach the underlying quarivia instance.
     * @return true if created successfully; false otherwise.
     */
    public boolean initStack()
    {
        // Creates the stack and its PhoneCore only when they are missing, so repeated calls reuse
        // what exists. It does not start anything; startStack or initAndStart does that. Failures
        // are reported at severity 1 and give false.
        try
        {
            if(stack == null) stack = new quarivia_2();
            if(stack.common == null)
            {
                stack.common = new PhoneCore();
                stack.common.attach(stack);
            }
            // Recorded on every call, so the thread that last called initStack becomes the stack's
            // API thread.
            stack.common.apiThreadId = Thread.currentThread().getId();
            return true;
        }
        catch (Throwable t)
        {
            reportError(1, "SIPStack Init",t);
            return false;
        }
    }

    /**
     * Create and start the quarivia instance.
     * @return true on success
     */
    public boolean initAndStart()
    {
        // Runs the same attach steps as initStack and then API_Start, whose result becomes the
        // return value. A thrown error is reported at severity 1 under a start label.
        try
        {
            if(stack == null) stack = new quarivia_2();
            if(stack.common == null)
            {
                stack.common = new PhoneCore();
                stack.common.attach(stack);
            }
            stack.common.apiThreadId = Thread.currentThread().getId();
            return stack.API_Start();
        }
        catch (Throwable t)
        {
            reportError(1, "SIPStack Start",t);
            return false;
        }
    }

    /**
     * Never creates the stack. Call initStack first or this returns false.
     */
    public boolean startStack()
    {
        if (stack == null) return false;
        return stack.API_StartStack();
    }

    /**
     * Restart the QuariVia instance.
     * @return true on success
     */
    public boolean restart()
    {
        // checkReady goes to notReady, which returns false for every call. Its result is discarded
        // here and the restart is forwarded whenever a stack exists.
        checkReady();
        if (stack == null) return false;
        return stack.API_ReStart();
    }

    // ========= Lifecycle stop/shutdown =========

    private void markStopped() {
        // Shared first step of every stop and pause path. It drops the static instance if it is
        // this controller, raises quarivia_2.stopfromapi to at least 1, raises modulestatus to at
        // least 7, sets both request flags on common, then calls API_MightStop. Any throwable is
        // swallowed, so callers continue with their own checks.
        try {
            if (instance == this) instance = null;
            // Only raises the value. For example, 0 becomes 1 while 2 stays 2, so a stronger stop
            // request already recorded is kept.
            if (quarivia_2.stopfromapi < 1) quarivia_2.stopfromapi = 1;
            if (stack != null) {
                if (stack.modulestatus < 7) stack.modulestatus = 7;
                if (stack.common != null) {
                    stack.common.stopRequested = true;
                    stack.common.exitRequested = true;
                }
                // Called even when common is null, as long as the stack exists.
                stack.API_MightStop();
            }
        } catch (Throwable ignore) { }
    }

    /** Stops the stack and terminates. */
    public boolean shutdownNow() {
        // apiTerminated is set before anything else and stays set until a new controller is
        // constructed. markStopped runs even when there is no stack, so instance is cleared in
        // that case too before false is returned.
        try {
            PhoneCore.apiTerminated = true;
            markStopped();
            if (stack == null || stack.common == null) return false;

            // The AsyncTask is not kept. True means the task was created, not that the stop
            // finished. shutdownDeferred builds the same task with 0 instead of 1 in the third
            // argument and leaves apiTerminated untouched.
            new AsyncTask(getCommonOrNull(), 10, 1, -1, this);
            return true;
        } catch (Throwable t) { return false; }
    }

    /** Stops the stack without terminating. */
    public boolean shutdownDeferred() {
        try {
            markStopped();
            if (stack == null || stack.common == null) return false;

            new AsyncTask(getCommonOrNull(), 10, 0, -1, this);
            return true;
        } catch (Throwable t) { return false; }
    }

    /** Stop the stack without waiting. */
    public boolean stop(boolean stopAll) {
        // A timeout of 0 skips the wait, so this returns as soon as the stop task exists.
        return stopWithTimeout(stopAll, 0);
    }

    /** Stop the stack, optionally waiting up to timeoutMs for the stop task; 0 = no wait. */
    public boolean stopWithTimeout(boolean stopAll, long timeoutMs) {
        // Maps stopAll to the fourth AsyncTask argument: true gives 0 and false gives 1. With
        // timeoutMs 2000 it blocks in waitFor for up to two seconds. waitFor's outcome is not
        // checked, so the method still returns true when the time runs out.
        try {
            markStopped();
            if (stack == null || stack.common == null) return false;

            AsyncTask at = new AsyncTask(stack.common, 10, -1, stopAll ? 0 : 1, this);

            if (timeoutMs > 0) {
                at.waitFor(timeoutMs, false);
            }
            return true;
        } catch (Throwable t) { return false; }
    }

    /**
     * @param doStop            selects the stop mode passed on (true => 0, false => 1)
     * @param waitForCompletion if true, the stop runs on a background task; otherwise it runs inline
     * @param waitTime          if positive, waits for the stack afterwards
     */
    public boolean stopAndWait(boolean doStop, boolean waitForCompletion, int waitTime) {
        // doStop maps to the same 0 or 1 mode as stopAll in stopWithTimeout. With
        // waitForCompletion true the stop is queued as an AsyncTask; otherwise requestStop runs on
        // the calling thread.
        try {
            markStopped();

            if (stack == null || stack.common == null) return false;

            if (waitForCompletion) {
                // getCommonOrNull cannot return null here because common was checked just above.
                new AsyncTask(getCommonOrNull(), 10, -1, doStop ? 0 : 1, this);
            } else {
                stack.common.requestStop(this, -1, doStop ? 0 : 1, 0);
            }

            // Any positive waitTime triggers the untimed API_WaitFor(), so the call blocks until
            // the stack reports it has stopped. stack is checked again because the inline stop
            // above runs first.
            if (waitTime > 0 && stack != null) {
                stack.API_WaitFor();
            }

            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Pause goes through markStopped first, so it also clears instance and raises the stop markers
     * before queueing AsyncTask code 12 with argument 0. Failure in any step gives false.
     */
    public boolean requestPause()
    {
        try
        {
            markStopped();
            if (stack == null || stack.common == null) return false;
            new AsyncTask(getCommonOrNull(), 12, this, 0);
            return true;
        }
        catch (Throwable t) {}
        return false;
    }

    /**
     * Queues the same code 12 task with argument 1. Unlike requestPause it does not call
     * markStopped, so the markers that the pause raised are not lowered here.
     */
    public boolean requestResume()
    {
        try
        {
            if (stack == null || stack.common == null) return false;
            new AsyncTask(getCommonOrNull(), 12, this, 1);
            return true;
        }
        catch (Throwable t)
        {
            return false;
        }
    }


    /** Wait until the stack has stopped. */
    public boolean waitForStack() {
        // Blocks with no time limit until API_WaitFor returns. Errors are reported at severity 2
        // and give false.
        try {
            if (stack == null) return false;
            return stack.API_WaitFor();
        } catch (Throwable t) { reportError(2, "SIPStack WaitFor", t); return false; }
    }

    /**
     * Bounded form of waitForStack. The millisecond count is passed through unchanged.
     */
    public boolean waitForStackMs(int milliseconds) {
        try {
            if (stack == null) return false;
            return stack.API_WaitFor(milliseconds);
        } catch (Throwable t) { reportError(2, "SIPStack WaitFor", t); return false; }
    }

    /**
     * Forwards the same API_MightStop call that markStopped makes, but without any of the flag
     * changes.
     */
    public void mightStop() {
        try {
            if (stack == null) return;
            stack.API_MightStop();
        } catch (Throwable t) {
            reportError(2, "SIPStack API_MightStop", t);
        }
    }

    /**
     * Nothing is saved before initStack. Thrown errors are reported, not rethrown.
     */
    public void saveSettings()
    {
        try
        {
            if (stack == null) return;
            stack.SaveAllSettings();
        }
        catch (Throwable t)
        {
            reportError(2, "SIPStack SaveSettings", t);
        }
    }

    /**
     * Deletes settings
     * @param flags settings group
     */
    public boolean deleteSettingsById(int flags)
    {
        // Has no try block, so an exception from API_DelSettings reaches the caller. The group
        // number is forwarded as given.
        if (stack == null) return false;
        return stack.API_DelSettings(flags);
    }

    /**
     * Deletes settings (default group).
     */
    public boolean deleteSettings() {
        if (stack == null) return false;
        return stack.API_DelSettings();
    }

    /**
     * Deletes settings (default group), ignoring the result.
     */
    public void clearSettings()
    {
        // Same call as deleteSettings, but the boolean result is dropped, so callers cannot tell
        // whether anything was deleted.
        if (stack == null)
        {
            return;
        }

        stack.API_DelSettings();
    }

    // ========= Settings & query =========

    public String getVersion() {
        // Returns the literal "Unknown" before initialization instead of an empty string.
        if (stack == null) return "Unknown";
        return stack.API_GetVersion();
    }

    public String getStatusText(int notificationtype)
    {
        // Before initialization the text "Not Initialized" is returned in place of a status
        // string.
        if (stack == null) return "Not Initialized";
        return stack.API_GetStatus(notificationtype);
    }

    /**
     * Returns null before initialization, so callers must check the result before using it.
     */
    public SIPNotification.Status getStatusEx(int notificationtype) {
        if (stack == null) return null;
        return stack.API_GetStatusEx(notificationtype);
    }

    public int getStatusId(int notificationtype) {
        if (stack == null) return 0;
        return stack.API_GetStatusId(notificationtype);
    }

    /**
     * Same fallback text as getStatusText. The flags value selects the two-argument API_GetStatus
     * overload.
     */
    public String getStatusTextFor(int notificationtype, int flags)
    {
        if (stack == null) return "Not Initialized";
        return stack.API_GetStatus(notificationtype, flags);
    }

    // ========= Voice recording =========

    public boolean startRecording(int line, int mode, String filename)
    {
        // Forwards with flags 0. Note the reordering: mode comes first and line goes last in the
        // stack call.
        if (stack == null) return false;
        return stack.API_VoiceRecord(mode, 0, filename, line);
    }

    /**
     * Same reordering as startRecording, with the caller's flags in the second slot.
     */
    public boolean startRecordingWithFlags(int line, int mode, String filename, int flags)
    {
        if (stack == null) return false;
        return stack.API_VoiceRecord(mode, flags, filename, line);
    }

    /**
     * Passes an empty filename along with flags 0, leaving the file choice to the stack.
     */
    public boolean recordVoice(int line, int mode) {
        if (stack == null) return false;
        return stack.API_VoiceRecord(mode, 0, "", line);
    }

    /**
     * These three single-argument forms map to separate API_VoiceRecord overloads: one by line,
     * one by file name, and one with no arguments.
     */
    public boolean recordVoiceLine(int line) {
        if (stack == null) return false;
        return stack.API_VoiceRecord(line);
    }

    public boolean recordVoiceFile(String filename) {
        if (stack == null) return false;
        return stack.API_VoiceRecord(filename);
    }

    public boolean recordVoiceDefault() {
        if (stack == null) return false;
        return stack.API_VoiceRecord();
    }

    // ========= Credentials & login =========

    public boolean setCredentialsMd5(String username, String md5password, String hex, String host) {
        // The stack call takes host first, then username, the MD5 password and the hex value, so
        // the order differs from this method's parameters.
        if (stack == null) return false;
        return stack.API_SetCredentialsMD5(host, username, md5password, hex);
    }

    public boolean setCredentials(String username, String password, String host) {
        if (stack == null) return false;
        return stack.API_SetCredentials(username, password, host);
    }

    public boolean setCredentialsFull(String username, String password, String host, String displayname, String moreparams) {
        if (stack == null) return false;
        // Reorders to host, username, password, then null in the fourth slot and displayname in
        // the fifth. This is a different overload from the three-argument one used by
        // setCredentials.
        return stack.API_SetCredentials(host, username, password, null, displayname);
    }

    public boolean setCredentialsFromConfig() {
        if (stack == null) return false;
        // Calls the no-argument overload, so the credentials come from whatever the stack already
        // holds.
        return stack.API_SetCredentials();
    }

    public boolean registerEx(String addressandparams) {
        if (stack == null) return false;
        return stack.API_RegisterEx(addressandparams);
    }

    public boolean registerSimple(String username, String password, String host, boolean usetls) {
        if (stack == null) return false;
        // Fills displayname and moreparams with empty strings and forwards usetls unchanged.
        return stack.API_Register(username, password, host, "", "", usetls);
    }

    public boolean register(String username, String password, String host, String displayname, String moreparams, boolean usetls) {
        if (stack == null) return false;
        return stack.API_Register(username, password, host, displayname, moreparams, usetls);
    }

    public boolean registerDefault() {
        if (stack == null) return false;
        return stack.API_Register();
    }

    public boolean unregisterAll() {
        try
        {
            if (stack == null) return false;
            return stack.API_Unregister("", "", 0, -1, -1);
        }
        catch (Throwable t)
        {
            reportError(2, "SIPStack Unregister", t);
            return false;
        }
    }

    public boolean unregisterLine(int line) {
        try
        {
            if (stack == null) return false;
            return stack.API_Unregister("", "", line, -1, -1);
        }
        catch (Throwable t)
        {
            reportError(2, "SIPStack Unregister", t);
            return false;
        }
    }

    public boolean unregisterAddress(String address) {
        try
        {
            if (stack == null) return false;
            return stack.API_Unregister(address, "", -1, -1, -1);
        }
        catch (Throwable t)
        {
            reportError(2, "SIPStack Unregister", t);
            return false;
        }
    }

    public boolean unregisterAddressLine(String address, int line) {
        try
        {
            if (stack == null) return false;
            return stack.API_Unregister(address, "", line, -1, -1);
        }
        catch (Throwable t)
        {
            reportError(2, "SIPStack Unregister", t);
            return false;
        }
    }

    public boolean unregister(String address, String account, int line) {
        try
        {
            if (stack == null) return false;
            return stack.API_Unregister(address, account, line, -1, -1);
        }
        catch (Throwable t)
        {
            reportError(2, "SIPStack Unregister", t);
            return false;
        }
    }

    /**
     * Only this variant forwards flags, in the fourth slot. Every other unregister variant passes
     * -1 there, and all of them pass -1 in the fifth slot.
     */
    public boolean unregisterEx(String address, String account, int line, int flags) {
        try
        {
            if (stack == null) return false;
            return stack.API_Unregister(address, account, line, flags, -1);
        }
        catch (Throwable t)
        {
            reportError(2, "SIPStack Unregister", t);
            return false;
        }
    }

    /**
     * Returns nothing, so callers learn the outcome only through whatever the stack reports later.
     */
    public void checkConnection() {
        try {
            if (stack == null) return;
            stack.API_CheckConnection();
        }
        catch (Throwable t)
        {
            reportError(2, "SIPStack API_CheckConnection", t);
        }
    }

    /**
     * Errors are reported at severity 2 and result in false.
     */
    public boolean keepAliveHttp() {
        try
        {
            if (stack == null) return false;
            return stack.API_HTTPKeepAlive();
        }
        catch (Throwable t)
        {
            reportError(2, "SIPStack HTTPKeepAlive", t);
            return false;
        }
    }

    /**
     * Like most call-control wrappers below, this has no try block, so exceptions from the stack
     * propagate.
     */
    public boolean stopRing(int line) {
        if (stack == null) return false;
        return stack.API_StopRing(line);
    }

    public boolean startRing(int line) {
        if (stack == null) return false;
        return stack.API_StartRing(line);
    }

    public boolean natKeepAlive(String address)
    {
        if (stack == null) return false;
        return stack.API_NATKeepAlive(address);
    }

    public boolean requestCapability(String type, String data)
    {
        if (stack == null) return false;
        return stack.API_CapabilityRequest(type, data);
    }

    public boolean requestCapabilityDefault()
    {
        if (stack == null) return false;
        return stack.API_CapabilityRequest();
    }

    // ========= Call control =========

    public String LineToCallID(int line) {
        // Returns "" both when there is no stack and when the lookup throws, so an empty string
        // does not show which case occurred.
        try
        {
            if (stack == null) return "";
            return stack.LineToCallID(line);
        }
        catch (Throwable t)
        {
            reportError(2, "API_LineToCallID", t);
            return "";
        }
    }

    /**
     * Uses -1 as the not-found and error value, matching getLine's fallback.
     */
    public int CallIDToLine(String callid) {
        try
        {
            if (stack == null) return -1;
            return stack.CallIDToLine(callid);
        }
        catch (Throwable t)
        {
            reportError(2, "API_CallIDToLine", t);
            return -1;
        }
    }

    /**
     * Forwards the caller's previous call ID unchanged and returns "" before initialization or on
     * error.
     */
    public String API_NextCallID(String in_prev_nullstart) {
        try
        {
            if (stack == null) return "";
            return stack.API_NextCallID(in_prev_nullstart);
        }
        catch (Throwable t)
        {
            reportError(2, "API_NextCallID", t);
            return "";
        }
    }

    public boolean setLine(int line) {
        try
        {
            if (stack == null) return false;
            return stack.API_SetLine(line);
        }
        catch (Throwable t)
        {
            reportError(2, "SIPStack SetLine", t);
            return false;
        }
    }

    public boolean setLineEx(String callid) {
        try
        {
            if (stack == null) return false;
            return stack.API_SetLineEx(callid);
        }
        catch (Throwable t)
        {
            reportError(2, "SIPStack SetLineEx", t);
            return false;
        }
    }

    /**
     * Requires common as well as the stack, unlike setLine and setLineEx, which need only the
     * stack.
     */
    public int getLine()
    {
        if (stack == null || stack.common == null) return -1;
        return stack.API_GetLine();
    }

    public boolean callNumber(int line, String destination) {
        try
        {
            if (stack == null) return false;
            return stack.API_Call(line, destination);
        }
        catch (Throwable t)
        {
            reportError(2, "SIPStack Call", t);
            return false;
        }
    }

    /**
     * Forwards increment_duplicate to the three-argument API_Call, whereas callWithFlag uses the
     * two-argument overload.
     */
    public boolean callWithLine(int line, String destination, int increment_duplicate) {
        try
        {
            if (stack == null) return false;
            return stack.API_Call(line, destination, increment_duplicate);
        }
        catch (Throwable t)
        {
            reportError(2, "SIPStack Call", t);
            return false;
        }
    }

    /** The flag is not used. */
    public boolean callWithFlag(int line, String to, boolean increment_duplicate) {
        try
        {
            if (stack == null) return false;
            return stack.API_Call(line, to);
        }
        catch (Throwable t)
        {
            reportError(2, "SIPStack Call", t);
            return false;
        }
    }

    /**
     * No try block here, unlike the other call variants, so exceptions reach the caller.
     */
    public boolean callEx(int line, String destination, int flags) {
        if (stack == null) return false;
        return stack.API_CallEx(line, destination, flags);
    }

    /**
     * stubCall returns false for any input, so callStub does too.
     */
    private boolean callStub(String message) {
        return stubCall(message, "");
    }

    private boolean stubCall(String to, String message) {
        return false;
    }

    /**
     * notReady returns false for every call, so checkReady returns false whether or not a stack
     * exists.
     */
    public boolean checkReady() {
        return notReady();
    }

    private boolean notReady() {
        return false;
    }

    // ========= Video =========

    public boolean addVideo(int line, int flags, int payloadType) {
        // This and the private video helpers below check only the stack, not common.
        if (stack == null) return false;
        return stack.API_AddVideo(line, flags, payloadType);
    }

    private void acceptVideo(int flags, int payloadType, boolean accept) {
        if (stack == null) {
            return;
        }

        stack.API_VideoAccept(flags, payloadType, accept);
    }

    private boolean isVideoDisplayAccepted() {
        if (stack == null) {
            return false;
        }

        return stack.API_VideoDisplayAccept();
    }

    private String getVideoCodec() {
        if (stack == null) {
            return "";
        }

        return stack.API_VideoGetCodec();
    }

    private String getVideoContainer() {
        if (stack == null) {
            return "";
        }

        return stack.API_VideoGetCointainer();
    }

    /**
     * Reads videoState straight from common rather than through an API_ call, and returns 0 when
     * either object is missing.
     */
    private int getVideoState() {
        if (stack == null
                || stack.common == null) {
            return 0;
        }

        return stack.common.videoState;
    }

    private int getVideoPayload() {
        if (stack == null) {
            // Falls back to payload type 126 rather than to an error value such as -1.
            return 126;
        }

        return stack.API_VideoGetPayload();
    }

    private boolean stopVideo(int line, int payloadType) {
        if (stack == null) {
            return false;
        }

        return stack.API_StopVideo(line, payloadType);
    }

    private String getVideoRtpAddress() {
        if (stack == null) {
            return "";
        }

        return stack.API_GetVideoRTPAddrForPlayback();
    }

    private boolean sendVideoRtp(int payloadType, byte[] message, int flags) {
        if (stack == null) {
            return false;
        }

        return stack.API_SendVideoRTP(payloadType, message, flags);
    }

    public byte[] getMedia(int flags) {
        // Returns null when not initialized. getDefaultMedia is the same call with flags fixed at
        // 0.
        if (stack == null || stack.common == null) return null;
        return stack.API_GetMedia(flags);
    }

    /**
     * Same as getMedia(0).
     */
    public byte[] getDefaultMedia() {
        if (stack == null || stack.common == null) return null;
        return stack.API_GetMedia(0);
    }

    // ─── Call control ───

    public boolean handleCall(int flags) {
        // Flags are forwarded unchanged, and false is returned before initialization.
        if (stack == null) {
            return false;
        }

        return stack.API_HandleCall(flags);
    }

    /** Accept incoming call on line. */
    public boolean acceptCall(int line) {
        // requestId stays 0, so the expression reduces to accepted and the result is exactly
        // API_Accept's value. The same holds for the strict, reject and rejectEx forms below.
        if (stack == null) return false;
        boolean accepted = stack.API_Accept(line);
        int requestId = 0;
        return requestId != 0 || accepted;
    }

    /**
     * Calls API_AcceptStrict instead of API_Accept, with the same result handling.
     */
    public boolean acceptCallStrict(int line) {
        if (stack == null) {
            return false;
        }

        boolean accepted = stack.API_AcceptStrict(line);
        int requestId = 0;

        return requestId != 0 || accepted;
    }

    /** Reject incoming call on line. */
    public boolean rejectCall(int line) {
        if (stack == null) return false;
        boolean rejected = stack.API_Reject(line);
        int requestId = 0;
        return requestId != 0 || rejected;
    }

    /** Reject with custom status line. */
    public boolean rejectCallEx(int line, String statusline) {
        if (stack == null) return false;
        boolean rejected = stack.API_RejectEx(line, statusline);
        int requestId = 0;
        return requestId != 0 || rejected;
    }

    /**
     * The no-argument overload leaves the choice of line to the stack. Errors are reported under
     * the same label as the line variants.
     */
    public boolean hangup() {
        try
        {
            if (stack == null) return false;
            return stack.API_Hangup();
        }
        catch (Throwable t)
        {
            reportError(2, "SIPStack Hangup", t);
            return false;
        }
    }

    public boolean hangupLine(int line) {
        try
        {
            if (stack == null) return false;
            return stack.API_Hangup(line);
        }
        catch (Throwable t)
        {
            reportError(2, "SIPStack Hangup", t);
            return false;
        }
    }

    /**
     * The reason string is forwarded as given to the two-argument API_Hangup.
     */
    public boolean hangupWithReason(int line, String reason) {
        try
        {
            if (stack == null) return false;
            return stack.API_Hangup(line, reason);
        }
        catch (Throwable t)
        {
            reportError(2, "SIPStack Hangup", t);
            return false;
        }
    }

    // ========= Transfer / conference / holds =========

    public boolean transferTo(int line, String target) {
        // The three transfer forms map to separate API_Transfer overloads: line plus target, a
        // line ID alone, and no arguments.
        if (stack == null) return false;
        return stack.API_Transfer(line, target);
    }

    public boolean transferLine(int transferlineid) {
        if (stack == null) return false;
        return stack.API_Transfer(transferlineid);
    }

    public boolean transfer() {
        if (stack == null) return false;
        return stack.API_Transfer();
    }

    public boolean conference(String address) {
        if (stack == null) return false;
        return stack.API_Conf(address);
    }

    /**
     * Passes flag true and delay -1. conferenceCall is the same call with an empty destination.
     */
    public boolean conferenceLine(int lineid, String dest) {
        if (stack == null) return false;
        return stack.API_ConfEx(lineid, dest, true, -1);
    }

    public boolean conferenceCall(int line) {
        if (stack == null) return false;
        return stack.API_ConfEx(line, "", true, -1);
    }

    public boolean conferenceEx(int lineid, String dest, boolean flag) {
        if (stack == null) return false;
        return stack.API_ConfEx(lineid, dest, flag, -1);
    }

    /**
     * The only conference form that forwards a caller-chosen delay. The others fix it at -1.
     */
    public boolean conferenceExDelay(int line, String toaddress, boolean flag, int delay)
    {
        if (stack == null) return false;
        return stack.API_ConfEx(line, toaddress, flag, delay);
    }

    public boolean muteEx(int lineaddress, boolean setstate, int flags) {
        if (stack == null) return false;
        return stack.API_MuteEx(lineaddress, setstate, flags);
    }

    public boolean mute(int line, boolean setstate) {
        if (stack == null) return false;
        return stack.API_Mute(line, setstate);
    }

    /**
     * Makes the same API_MuteEx call as muteEx, with onlywithvalue in the third slot that muteEx
     * fills with flags.
     */
    public boolean muteWithTimeout(int lineaddress, boolean setstate, int onlywithvalue)
    {
        if (stack == null) return false;
        return stack.API_MuteEx(lineaddress, setstate, onlywithvalue);
    }

    /**
     * Returns an int, with -1 before initialization so it can be told apart from the stack's own
     * values. isOnHold follows the same pattern.
     */
    public int isMuted(int line) {
        if (stack == null) return -1;
        return stack.API_IsMuted(line);
    }

    public int isOnHold(int line)
    {
        if (stack == null) return -1;
        return stack.API_IsOnHold(line);
    }

    public boolean ignoreCall(int line) {
        if (stack == null) return false;
        return stack.API_Ignore(line);
    }

    public boolean forwardCall(int line, String dest) {
        if (stack == null) return false;
        return stack.API_Forward(line, dest);
    }

    public boolean holdCall(int line, boolean sendhold) {
        if (stack == null) return false;
        return stack.API_Hold(line, sendhold);
    }

    /**
     * Forwards the holdlines value as a single int to API_HoldChange.
     */
    public boolean holdChange(int holdlines) {
        if (stack == null) return false;
        return stack.API_HoldChange(holdlines);
    }

    public boolean sendDtmf(int lineid, String digits) {
        if (stack == null) return false;
        return stack.API_Dtmf(lineid, digits);
    }

    public boolean sendInfo(int lineid, String keyvals) {
        if (stack == null) return false;
        return stack.API_Info(lineid, keyvals);
    }

    /**
     * The method and final value strings are forwarded unchanged, after the line.
     */
    public boolean sendUssd(int line, String method, String finalvalue) {
        if (stack == null) return false;
        return stack.API_SendUSSD(line, method, finalvalue);
    }

    // Chat is sent only when the chat mode is neither 0 nor 2.
    public boolean sendChat(String dest, String text)
    {
        // lastChatTime is reset before the mode check, so it is cleared even when the send is then
        // refused.
        if (stack == null)
        {
            return false;
        }

        if (stack.common != null)
        {
            stack.common.lastChatTime = 0;
        }

        // For example, textMessaging 1 sends and returns the stack's result, while 0 or 2 returns
        // false without contacting the stack.
        if(PhoneCore.textMessaging != 0 && PhoneCore.textMessaging != 2) return stack.API_SendChat(dest, text);
        return false;
    }

    public boolean sendChatLine(int lines, String dest, String text)
    {
        if (stack == null)
        {
            return false;
        }

        if (stack.common != null)
        {
            stack.common.lastChatTime = 0;
        }

        // Same gate as sendChat, using the overload that also takes a line.
        if(PhoneCore.textMessaging != 0 && PhoneCore.textMessaging != 2) return stack.API_SendChat(lines, dest, text);
        return false;
    }

    public boolean sendChatEx(int lines, String dest, String text, String logintext, int flags)
    {
        if (stack == null)
        {
            return false;
        }

        if (stack.common != null)
        {
            stack.common.lastChatTime = 0;
        }

        // The forwarded order is lines, dest, logintext, text, flags, so logintext moves ahead of
        // text relative to this method's parameters.
        if(PhoneCore.textMessaging != 0 && PhoneCore.textMessaging != 2) return stack.API_SendChat(lines, dest, logintext, text, flags);
        return false;
    }

    public boolean sendChatWithType(int lineid, String message, String text, String logintext) {
        if (stack == null) return false;
        if (stack.common != null)
        {
            stack.common.lastChatTime = 0;
        }

        // Forwards message, text and logintext in that order to the four-argument API_SendChat,
        // after the same reset and mode gate.
        if(PhoneCore.textMessaging != 0 && PhoneCore.textMessaging != 2) return stack.API_SendChat(lineid, message, text, logintext);
        return false;
    }

    /**
     * SMS sending has no textMessaging gate and does not reset lastChatTime.
     */
    public boolean sendSms(int lineid, String to, String text) {
        if (stack == null) return false;
        return stack.API_SendSMS(lineid, to, text);
    }

    public boolean sendSmsEx(int lineid, String to, String text, String logintext, int flags)
    {
        if (stack == null) return false;
        return stack.API_SendSMS(lineid, to, text, logintext,flags);
    }

    public boolean sendChatComposing(int lineid, String dest)
    {
        if (stack == null) return false;
        // Only a line and a destination are sent, with no message body.
        return stack.API_SendChatIsComposing(lineid, dest);
    }

    // ========= Volume =========

    public boolean setVolumeIn(int volume) {
        if (stack == null) return false;
        return stack.API_SetVolumeIn(volume);
    }

    public boolean setVolumeOut(int volume)
    {
        if (stack == null) return false;
        return stack.API_SetVolumeOut(volume);
    }

    public boolean setVolume(int volumein, int volumeout) {
        if (stack == null) return false;
        return stack.API_SetVolume(volumein, volumeout);
    }

    public boolean setVolumeEx(int volumein, int volumeout, int line) {
        if (stack == null) return false;
        // Uses & rather than &&, so the output volume is set even when setting the input volume
        // fails. The result is true only if both calls succeed: false then true gives false, but
        // the output level is still applied.
        return stack.API_SetVolume(0, volumein, line) & stack.API_SetVolume(1, volumeout, line);
    }

    public int getVolume(int inout) {
        if (stack == null) return -1;
        // -1 means there is no stack. The inout selector is passed through unchanged.
        return stack.API_GetVolume(inout);
    }

    public int getVolumeEx(int inout, int flags) {
        if (stack == null) return -1;
        return stack.API_GetVolume(inout, flags);
    }

    /**
     * Set new log level.
     */
    public boolean setLogLevel(int loglevel) {
        // Checks only the stack before writing through common. The level is stored before
        // applyLogLevel is called, and the result is true whenever a stack exists.
        if(stack==null) return false;
        stack.common.logLevel = loglevel;
        stack.common.applyLogLevel();
        return true;
    }

    // ========= Call state queries =========

    public boolean hasCallInProgress() {
        try {
            // Needs the stack's mainthread object and queries it directly rather than through an
            // API_ method. Returns false when that thread object is absent.
            if (stack == null || stack.mainthread == null) return false;
            return stack.mainthread.hasCallInProgress();
        } catch (Throwable t) { reportError(2, "SIPStack HasCallInProgress", t); return false; }
    }

    public boolean hasCallInSpeaking() {
        try {
            if (stack == null || stack.mainthread == null) return false;
            return stack.mainthread.hasCallInSpeaking();
        } catch (Throwable t) { reportError(2, "SIPStack HasCallInSpeaking", t); return false; }
    }

    public int isInCall() {
        try {
            // Guards on mainthread but answers through API_IsInCall. Returns 0 when not
            // initialized and when the call throws.
            if (stack == null || stack.mainthread == null) return 0;
            return stack.API_IsInCall();
        } catch (Throwable t) { reportError(2, "SIPStack IsInCall", t); return 0; }
    }

    public boolean isSpeaking() {
        if (stack == null || stack.common == null)
        {
            return false;
        }
        return stack.API_IsSpeaking();
    }

    /**
     * Returns 0 before initialization and on error, so zero does not prove that no calls exist.
     */
    public int getConnectedCallCount() {
        try {
            if (stack == null || stack.mainthread == null) return 0;
            return stack.mainthread.getConnectedCallCount();
        } catch (Throwable t) { reportError(2, "SIPStack GetCurrentConnectedCallCount", t); return 0; }
    }

    // ========= Misc =========

    public boolean setIdle(boolean fullgetstatus) {
        try {
            if (stack == null || stack.common == null) return false;
            // The 10 and true arguments are fixed here. Only fullgetstatus comes from the caller.
            return stack.common.setIdle(fullgetstatus, 10, true);
        } catch (Throwable t) { reportError(2, "SIPStack SetIdle", t); return false; }
    }

    public boolean isIdle() {
        try {
            if (stack == null || stack.common == null) return false;
            return stack.common.isIdle();
        } catch (Throwable t) { reportError(2, "SIPStack IsIdle", t); return false; }
    }

    /**
     * Returns false when not initialized but true when the check throws, so an error counts as
     * online.
     */
    public boolean isOnline() {
        try {
            if (stack == null || stack.common == null) return false;
            return stack.API_IsOnline();
        } catch (Throwable t) { reportError(2, "SIPStack IsOnline", t); return true; }
    }

    public int getOnlineState() {
        try {
            // Returns 1 both before initialization and on error.
            if (stack == null || stack.common == null) return 1;
            return stack.common.getOnlineState();
        } catch (Throwable t) { reportError(2, "SIPStack IsOnline", t); return 1; }
    }

    public boolean needRatingRequest() {
        try {
            // Returns true before initialization and on error, so callers see a rating request as
            // needed in both cases.
            if (stack == null) return true;
            return stack.API_NeedRatingRequest();
        } catch (Throwable t) { reportError(2, "SIPStack NeedRatingRequest", t); return true; }
    }

    public String getRegFailReason(boolean dumpHistory) {
        if (stack == null || stack.common == null) return "";
        return stack.API_GetRegFailReason(dumpHistory);
    }

    public int getAccountRegState(String account, String username, String password, String server) {
        if (stack == null) return -1;
        // Reorders to account, server, username, then an empty string and false, false. The Ex
        // form forwards the two booleans instead of false.
        return stack.API_GetAccountRegState(account, server, username, "", false, false);
    }

    public int getAccountRegStateEx(String account, String username, String password, String server,
                                       boolean getauthkey, boolean allowauthentication) {
        if (stack == null) return -1;
        return stack.API_GetAccountRegState(account, server, username, "", getauthkey, allowauthentication);
    }

    public String getAccountRegStateString(String account, String username, String password, String server) {
        // Before initialization a readable message is returned in place of the state string.
        if (stack == null) return "SIP stack not initialized";
        return stack.API_GetAccountRegStateString(account, server, username, "", false, false);
    }

    public String getAccountRegStateStringEx(String account, String username, String password, String server, boolean getauthkey, boolean allowauthentication) {
        if (stack == null) return "SIP stack not initialized";
        return stack.API_GetAccountRegStateString(account, server, username, "", getauthkey, allowauthentication);
    }

    public String getGlobalStatus()
    {
        if (stack == null) return "SIP stack not initialized";
        return stack.API_GetGlobalStatus();
    }

    public boolean isPeerMizu(int line)
    {
        // The line is forwarded as given. false is returned before initialization.
        if (stack == null) return false;
        return stack.API_PeerIsMizu(line);
    }

    public boolean isServerMizu() {
        if (stack == null) return false;
        return stack.API_ServerIsMizu();
    }

    public String getDiscReasonText(String reasoncode) {
        if (stack == null || stack.common == null) return "";
        return stack.API_GetDiscReasonText(reasoncode);
    }

    /**
     * Returns 0 when there is no stack or the call throws.
     */
    public int shouldReset() {
        try {
            if (stack == null) return 0;
            return stack.API_ShouldReset();
        } catch (Throwable t) { reportError(2, "SIPStack ShouldReset", t); return 0; }
    }

    public boolean shouldResetBeforeCall(){

        try
        {
            // Returns true when there is no stack but false when the call throws, so the two
            // fallbacks disagree.
            if (stack == null) return true;
            return stack.API_ShouldResetBeforeCall();
        }
        catch (Throwable t)
        {
            reportError(2, "SIPStack ShouldResetBeforeCall", t);
            return false;
        }
    }


    public boolean isBluetoothActive() {
        if (stack == null || stack.common == null) {
            return false;
        }

        // Any audioDeviceMode of 8 or more counts. For example, 4 gives false while 8 and 10 give
        // true. isBluetoothMode applies the same test.
        if (stack.common.audioDeviceMode >= 8) {
            return true;
        }

        return false;
    }

    public boolean isBluetoothMode() {
        if (stack == null || stack.common == null) {
            return false;
        }

        if (stack.common.audioDeviceMode >= 8) {
            return true;
        }

        return false;
    }

    // ========= Audio / sounds =========

    public boolean playSound(int line, String src, boolean loop, boolean useSpeaker, int stopPlayOnCallEnd) {
        // loop becomes 1 or 0. useSpeaker and its negation fill two adjacent flag slots, so
        // exactly one of them is true in every call. The leading 1 and the trailing "", false are
        // fixed.
        if (stack == null) return false;
        // useSpeaker plays it locally, else it goes into the call on line (and ends with that call).
        return stack.API_PlaySound(1, src, loop ? 1 : 0, true, useSpeaker, !useSpeaker, line, "", false);
    }

    public boolean streamSoundStream(int line, int source, InputStream stream) {
        if (stack == null || stack.common == null) return false;
        // Note the order: source comes before line in the stack call, the reverse of this method's
        // parameters.
        return stack.API_StreamSoundStream(source, line, stream);
    }

    public boolean streamSoundBuffer(int line, int source, byte[] buffer, int length) {
        if (stack == null || stack.common == null) return false;
        // The length is forwarded with the buffer, so only that many bytes are meant to be
        // streamed.
        return stack.API_StreamSoundBuff(source, line, buffer, length);
    }

    // Not supported; always returns false.
    public boolean playStubInt(int line, int flags, int filename) {
        if (stack == null) return false;
        return false;
    }

    // Not supported; always returns false.
    public boolean playStubString(String mediaip) {
        if (stack == null) return false;
        return false;
    }

    // Not supported; always returns false.
    public boolean stopVoice(String name, boolean enable) {
        if (stack == null)
        {
            return false;
        }

        return false;
    }

    public boolean playTone(int tonetype) {
        if (stack == null) return false;
        // The tone type is forwarded unchanged. false is returned before initialization.
        return stack.API_PlayTone(tonetype);
    }

    public void setBluetooth(boolean enabled) {
        try {
            if (stack == null || stack.common == null) return;
            // Logs the request at level 5 before changing anything.
            stack.common.log(5, "EVENT,apicall SetBluetooth " + (enabled ? "true" : "false"));
            if (enabled) {
                // Enabling sets mode 8 unless the mode is already 10, which is kept. Disabling
                // changes only modes of 8 or more, setting them to 4. For example, 9 becomes 4 and
                // 2 stays 2.
                if (stack.common.audioDeviceMode != 10) {
                    stack.common.audioDeviceMode = 8;
                }
            } else if (stack.common.audioDeviceMode >= 8) {
                stack.common.audioDeviceMode = 4;
            }
        } catch (Throwable t) { reportError(2, "SIPStack SetBluetooth", t); }
    }

    public boolean isSpeakerModeActive() {
        if (stack == null || stack.common == null) {
            return false;
        }

        // speakerState values of 2 or more count as active, while 0 and 1 do not.
        if (stack.common.speakerState > 1) {
            return true;
        }

        return false;
    }

    public boolean setSpeakerMode(boolean enabled) {
        try {
            if (stack == null || stack.common == null) return false;
            // Errors are reported at severity 2 and give false.
            return stack.API_SetSpeakerMode(enabled);
        } catch (Throwable t) { reportError(2, "SIPStack SetSpeakerMode", t); return false; }
    }

    public String getIncomingDisplay(int flags) {
        try {
            if (stack == null)
            {
                return "";
            }

            // Forwards flags unchanged. Returns "" before initialization and on error.
            return stack.API_GetIncomingDisplay(flags);
        }
        catch (Throwable t)
        {
            reportError(2, "SIPStack GetIncomingDisplay", t);
            return "";
        }
    }

    public boolean setSslContext(SSLContext ctx_key_cert) {
        try {
            if (stack == null) return false;
            // The context is handed to the stack as given. Errors are reported and give false.
            return stack.API_SetSSLContext(ctx_key_cert);
        } catch (Throwable t) { reportError(2, "SIPStack API_SetSSLContext", t); return false; }
    }

    // Returns the collected log lines and clears them.
    public String drainLogs() {
        try {
            // Returns "" when collection is off (logCollectLevel below 1), when the list is null,
            // or when it is empty, so no StringBuilder is created in those cases.
            if (stack == null || stack.common == null || stack.common.logCollectLevel < 1 || stack.common.collectedLogs == null) return "";
            if (stack.common.collectedLogs.size() <= 0) return "";
            if (logBuffer == null) logBuffer = new StringBuilder();
            logBuffer.setLength(0);
            // The copy and the clear happen under the list's monitor, so entries appended by code
            // that locks the same list are neither lost between the two steps nor cleared without
            // being returned.
            synchronized (stack.common.collectedLogs) {
                for (int i = 0; i < stack.common.collectedLogs.size(); i++) {
                    // Each entry is cast to String and followed by a newline. For example, entries
                    // "a" and "b" produce "a\nb\n".
                    logBuffer.append((String) stack.common.collectedLogs.get(i)).append('\n');
                }
                stack.common.collectedLogs.clear();
            }
            return logBuffer.toString();
        } catch (Throwable t) { reportError(2, "SIPStack GetLogs", t); return ""; }
    }

    // ========= Internal helpers =========

    private void reportError(int sev, String what, Throwable t) {
        // A null label becomes "unknownnull". Without an attached PhoneCore the static logger is
        // used, and it does not receive the severity. Any throwable from logging is swallowed, so
        // the catch blocks that call this cannot throw again.
        try {
            if (what == null) what="unknownnull";
            if (stack == null || stack.common == null) {
                PhoneCore.logExceptionStatic(what, t);
            } else {
                stack.common.logException(sev, what, t);
            }
        } catch (Throwable ignore) { }
    }

    // ========= Notifications ==========

    public boolean setNotificationListener(SIPNotificationListener listener) {
        // The listener is forwarded to the stack. Returns false before initialization.
        if (stack == null || stack.common == null) return false;
        return stack.API_SetNotificationListener(listener);
    }

    public SIPNotification getNotification() {
        // null means not initialized.
        if (stack == null || stack.common == null) return null;
        return stack.API_GetNotification();
    }

    public String pollSync() {
        if (stack == null || stack.common == null) return "";
        // pollSync and pollSyncDefault make the identical call API_PollSync(true).
        return stack.API_PollSync(true);
    }


    public String pollSyncDefault() {
        if (stack == null || stack.common == null) return "";
        return stack.API_PollSync(true);
    }


    public String poll() {
        if (stack == null || stack.common == null) return "";
        // poll, pollDefault and pollNow all make the same call API_Poll(true) with the same ""
        // fallback.
        return stack.API_Poll(true);
    }

    public String pollDefault() {
        if (stack == null || stack.common == null) return "";
        return stack.API_Poll(true);
    }

    public String pollNow() {
        if (stack == null || stack.common == null) return "";
        return stack.API_Poll(true);
    }

    public SIPNotification parseNotification(String notification) {
        if (stack == null || stack.common == null) return null;
        // Returns null before initialization instead of a parsed notification.
        return stack.API_ParseNotification(notification);
    }

    public String getAddress() {
        if (stack == null || stack.common == null) return "";
        return stack.API_GetAddress();
    }

    public String getLastRecFileName() {
        if (stack == null || stack.common == null) return "";
        return stack.API_GetLastRecFileName();
    }

    public boolean test() {
        if (stack == null || stack.common == null) return false;
        return stack.API_Test();
    }

    public String testEcho(String echostring) {
        // Returns "Not started" instead of an echo before initialization.
        if (stack == null || stack.common == null) return "Not started";
        return stack.API_TestEcho(echostring);
    }

    public boolean setParameters(String parameters)
    {
        // Requires common, while the single-parameter setters below need only the stack.
        if (stack == null || stack.common == null)
        {
            return false;
        }
        return stack.API_SetParameters(parameters);
    }

    public boolean setParameter(String paramName,String paramValue){
        if (stack == null) return false;
        return stack.API_SetParameter(paramName,paramValue);
    }

    public boolean setParameterInt(String paramName,int paramValue){
        if (stack == null) return false;
        // These typed setters pick the API_SetParameter overload by Java argument type: String,
        // int, long or boolean.
        return stack.API_SetParameter(paramName,paramValue);
    }

    public boolean setParameterLong(String paramName,long paramValue){
        if (stack == null) return false;
        return stack.API_SetParameter(paramName,paramValue);
    }

    public boolean setParameterBool(String paramName,boolean paramValue){
        if (stack == null) return false;
        return stack.API_SetParameter(paramName,paramValue);
    }

    public boolean setLineParameter(int Line,String paramName,String paramValue,int paramType){
        if (stack == null || stack.common == null) return false;
        // paramType is forwarded alongside the value, and the same overload-by-type pattern
        // applies in the variants below.
        return stack.API_SetLineParameter(Line,paramName,paramValue,paramType);
    }

    public boolean setLineParameterInt(int Line,String paramName,int paramValue,int paramType){
        if (stack == null || stack.common == null) return false;
        return stack.API_SetLineParameter(Line,paramName,paramValue,paramType);
    }

    public boolean setLineParameterLong(int Line,String paramName,long paramValue,int paramType){
        if (stack == null || stack.common == null) return false;
        return stack.API_SetLineParameter(Line,paramName,paramValue,paramType);
    }

    public boolean setLineParameterBool(int Line,String paramName,boolean paramValue,int paramType){
        if (stack == null || stack.common == null) return false;
        return stack.API_SetLineParameter(Line,paramName,paramValue,paramType);
    }

    public String getLineParameter(int Line, String paramName){
        if (stack == null || stack.common == null) return "";
        // Returns "" before initialization.
        return stack.API_GetLineParameter(Line,paramName);
    }

    public String getParameter(String paramName)
    {
        if (stack == null || stack.common == null) return "";
        return stack.API_GetParameter(paramName);
    }

    public boolean setSsid(String ssid)
    {
        if (stack == null || stack.common == null) return false;
        return stack.API_SetSSID(ssid);
    }

    public String getConfigHash()
    {
        if (stack == null || stack.common == null) return "";
        return stack.API_GetConfigHash();
    }

    public int isEncrypted()
    {
        if (stack == null || stack.common == null) return -1;
        // -1 before initialization, separate from whatever values the stack returns.
        return stack.API_IsEncrypted();
    }

    public String getBinDir()
    {
        if (stack == null || stack.common == null) return "";
        // The directory getters below all return "" before initialization.
        return stack.API_GetBindir();
    }

    public String getWorkDir()
    {
        if (stack == null || stack.common == null) return "";
        return stack.API_GetWorkdir();
    }

    public String getAltWorkDir()
    {
        if (stack == null || stack.common == null) return "";
        return stack.API_GetAltWorkdir();
    }

    public String getLogPath()
    {
        if (stack == null || stack.common == null) return "";
        return stack.API_GetLogPath();
    }


    public boolean deleteRecFiles()
    {
        if (stack == null || stack.common == null) return false;
        // The three recording-file actions, delete, clear and upload, map to separate
        // API_RecFiles_ calls.
        return stack.API_RecFiles_Del();
    }

    public boolean clearRecFiles()
    {
        if (stack == null || stack.common == null) return false;
        return stack.API_RecFiles_Clear();
    }

    public boolean uploadRecFiles()
    {
        if (stack == null || stack.common == null) return false;
        return stack.API_RecFiles_Upload();
    }

    public String getVad()
    {
        if (stack == null || stack.common == null) return "";
        // getVad and getVadLine use separate API_VAD overloads: one without a line and one with
        // it.
        return stack.API_VAD();
    }

    public String getVadLine(int line)
    {
        if (stack == null || stack.common == null) return "";
        return stack.API_VAD(line);
    }

    public String getRtpStat(int line)
    {
        if (stack == null || stack.common == null) return "";
        return stack.API_RTPStat(line);
    }

    public String getRtpStatAll()
    {
        if (stack == null || stack.common == null) return "";
        // Same as getRtpStat with line -1.
        return stack.API_RTPStat(-1);
    }

    public boolean isRegistered()
    {
        if (stack == null || stack.common == null) return false;
        // isRegistered and isRegisteredState call different stack methods, API_IsRegistered and
        // API_Registered, and may not agree.
        return stack.API_IsRegistered();
    }

    public boolean isRegisteredState()
    {
        if (stack == null || stack.common == null) return false;
        return stack.API_Registered();
    }

    public int getRegisteredCount()
    {
        if (stack == null || stack.common == null) return 0;
        // Returns the int from API_IsRegisteredEx, with 0 before initialization.
        return stack.API_IsRegisteredEx();
    }

    public boolean saveFile(String fileName, String finameorbuff)
    {
        if (stack == null || stack.common == null) return false;
        // The second argument is forwarded unchanged. The raw and remote variants below use
        // separate stack calls.
        return stack.API_SaveFile(fileName,finameorbuff);
    }

    public boolean saveFileRaw(String fileName, String finameorbuff)
    {
        if (stack == null || stack.common == null) return false;
        return stack.API_SaveFileRaw(fileName,finameorbuff);
    }

    public boolean saveFileRemote(String fileName,String finameorbuff)
    {
        if (stack == null || stack.common == null) return false;
        return stack.API_SaveFileRemote(fileName,finameorbuff);
    }

    public String loadFile(String fileName)
    {
        if (stack == null || stack.common == null) return "";
        // Returns "" before initialization. loadFileRemote gives only a boolean, while the Sync
        // form returns the content.
        return stack.API_LoadFile(fileName);
    }

    public boolean loadFileRemote(String fileName)
    {
        if (stack == null || stack.common == null) return false;
        return stack.API_LoadFileRemote(fileName);
    }

    public String loadFileRemoteSync(String fileName)
    {
        if (stack == null || stack.common == null) return "";
        return stack.API_LoadFileRemoteSync(fileName);
    }

    public String httpGet(String fileName)
    {
        if (stack == null || stack.common == null) return "";
        // Returns "" before initialization.
        return stack.API_HTTPGet(fileName);
    }

    public boolean httpPost(String urlpart, String fileName)
    {
        if (stack == null || stack.common == null) return false;
        return stack.API_HTTPPost(urlpart,fileName);
    }

    public String httpRequest(String urlpart,String req)
    {
        if (stack == null || stack.common == null) return "";
        return stack.API_HTTPReq(urlpart,req);
    }

    public boolean httpRequestAsync(String urlpart,String req)
    {
        if (stack == null || stack.common == null) return false;
        // Returns only whether the request was accepted. No response body is returned here, unlike
        // httpRequest.
        return stack.API_HTTPReqAsync(urlpart,req);
    }

    public boolean clearCredentials()
    {
        if (stack == null) return false;
        // Checks only the stack, not common.
        return stack.API_ClearCredentials();
    }

    public boolean sendSipMessage(int line, String sipuri,String content,
                                    String contenttype, String events)
    {
        if (stack == null || stack.common == null) return false;
        return stack.API_SendSIPMessage(line, sipuri, content,contenttype,events);
    }

    public boolean sendSipMessageHeaders(int line, String sipuri,String content,
                                           String contenttype)
    {
        if (stack == null || stack.common == null) return false;
        // These shorter forms fill the missing content type, events or content with empty strings
        // before calling the same five-argument API_SendSIPMessage.
        return stack.API_SendSIPMessage(line, sipuri, content,contenttype,"");
    }

    public boolean sendSipMessageSimple(int line, String sipuri,String content)
    {
        if (stack == null || stack.common == null) return false;
        return stack.API_SendSIPMessage(line, sipuri, content,"","");
    }

    public boolean sendSipMessageMinimal(int line, String sipuri)
    {
        if (stack == null || stack.common == null) return false;
        return stack.API_SendSIPMessage(line, sipuri, "","","");
    }

    public boolean sendSip(String buf)
    {
        if (stack == null || stack.common == null) return false;
        // Hands the caller's buffer to API_SendSIP as one string.
        return stack.API_SendSIP(buf);
    }

    public String getSipHeader(int line,String headername){
        if (stack == null || stack.common == null) return "";
        return stack.API_GetSIPHeader(line,headername);
    }

    public String getSdpField(int line,String type){
        if (stack == null || stack.common == null) return "";
        return stack.API_GetSDPField(line,type);
    }

    public String getSipMessage(int line,int scope,int style){
        if (stack == null || stack.common == null) return "";
        // scope and style are forwarded unchanged.
        return stack.API_GetSIPMessage(line,scope,style);
    }

    public boolean setSipHeader(int line,String sipcontent){
        if (stack == null || stack.common == null) return false;
        return stack.API_SetSIPHeader(line,sipcontent);
    }

    public boolean setSdpField(int line,String payloadgroup,int codec){
        if (stack == null || stack.common == null) return false;
        return stack.API_SetSDPField(line,payloadgroup,codec);
    }

    public boolean setRtpHeaderExtension(int line,int extensionId,int extensionData){
        if (stack == null || stack.common == null) return false;
        // The int and String overloads differ only in the type of extensionData.
        return stack.API_RTPHeaderExtension(line,extensionId,extensionData);
    }

    public boolean setRtpHeaderExtensionStr(int line,int extensionId,String extensionData){
        if (stack == null || stack.common == null) return false;
        return stack.API_RTPHeaderExtension(line,extensionId,extensionData);
    }

    public boolean setEd137Ptt(int line,int newstate,int destline){
        if (stack == null || stack.common == null) return false;
        return stack.API_ED137PTT(line,newstate,destline);
    }

    public boolean setEd137PttDefault(int line,int newstate)
    {
        if (stack == null || stack.common == null) return false;
        // Same as setEd137Ptt with destline -1.
        return stack.API_ED137PTT(line,newstate,-1);
    }

    public boolean setUui(int line,String uuidata, int encoding)
    {
        if (stack == null || stack.common == null) return false;
        // The encoding value is passed after the data.
        return stack.API_SetUUI(line, uuidata ,encoding);
    }

    public int getLineStatus(int line)
    {
        if (stack == null || stack.common == null) return -1;
        // -1 before initialization.
        return stack.API_GetLineStatus(line);
    }

    public String getLineStatusText(int line)
    {
        if (stack == null || stack.common == null) return "";
        return stack.API_GetLineStatusText(line);
    }

    public String getLastCallDetails()
    {
        if (stack == null || stack.common == null) return "";
        return stack.API_GetLastCallDetails();
    }

    public String getMySipUri(boolean getCodec)
    {
        if (stack == null || stack.common == null) return "";
        return stack.API_GetMySIPURI(getCodec);
    }

    public String getProfileStatusText(String modename)
    {
        if (stack == null || stack.common == null) return "";
        return stack.API_GetProfileStatusText(modename);
    }

    public boolean isIncomingVideo()
    {
        if (stack == null || stack.common == null) return false;
        return stack.API_IsIncomingVideo();
    }

    public String getLastRecInvite()
    {
        if (stack == null || stack.common == null) return "";
        return stack.API_GetLastRecInvite();
    }

    public String getLastSentInvite()
    {
        if (stack == null || stack.common == null) return "";
        return stack.API_GetLastSentInvite();
    }

    public String getLastRecSipMessage(String line)
    {
        if (stack == null || stack.common == null) return "";
        // The line is taken as a String here and forwarded in that form.
        return stack.API_GetLastRecSIPMessage(line);
    }

    public boolean addLog(String entry)
    {
        if (stack == null || stack.common == null) return false;
        // The one-argument form lets the stack choose the level. addLogLine forwards the caller's
        // level.
        return stack.API_AddLog(entry);
    }

    public boolean addLogLine(int level,String entry)
    {
        if (stack == null || stack.common == null) return false;
        return stack.API_AddLog(level,entry);
    }

    public boolean pushContactList(String newlist)
    {
        if (stack == null || stack.common == null) return false;
        // The new list string is forwarded unchanged.
        return stack.API_PushContactlist(newlist);
    }

    public String getPresenceStatus()
    {
        if (stack == null || stack.common == null) return "";
        return stack.API_GetPresenceStatus();
    }

    public boolean setPresenceStatus(String newstatus)
    {
        if (stack == null || stack.common == null) return false;
        return stack.API_SetPresenceStatus(newstatus);
    }

    public boolean checkPresence(String sipid)
    {
        if (stack == null || stack.common == null) return false;
        // Presence and BLF queries take a SIP ID string and return false before initialization.
        return stack.API_CheckPresence(sipid);
    }

    public boolean checkBlf(String sipid)
    {
        if (stack == null || stack.common == null) return false;
        return stack.API_CheckBLF(sipid);
    }

    public boolean disableBlf(String sipid)
    {
        if (stack == null || stack.common == null) return false;
        return stack.API_DisableBLF(sipid);
    }

    public boolean unsubscribe()
    {
        if (stack == null || stack.common == null) return false;
        return stack.API_Unsubscribe();
    }

    public boolean newUser(String addressline)
    {
        if (stack == null || stack.common == null) return false;
        return stack.API_NewUser(addressline);
    }

    public boolean setBlacklist(String addressline)
    {
        if (stack == null || stack.common == null) return false;
        // Set replaces the list and Add appends, through separate stack calls. The whitelist
        // follows the same pattern.
        return stack.API_SetBlacklist(addressline);
    }

    public boolean addToBlacklist(String addressline)
    {
        if (stack == null || stack.common == null) return false;
        return stack.API_AddToBlacklist(addressline);
    }

    public String getBlacklist()
    {
        if (stack == null || stack.common == null) return "";
        return stack.API_GetBlacklist();
    }

    public boolean setWhitelist(String addressline)
    {
        if (stack == null || stack.common == null) return false;
        return stack.API_SetWhitelist(addressline);
    }

    public boolean addToWhitelist(String addressline)
    {
        if (stack == null || stack.common == null) return false;
        return stack.API_AddToWhitelist(addressline);
    }

    public String getWhitelist()
    {
        if (stack == null || stack.common == null) return "";
        return stack.API_GetWhitelist();
    }

    public boolean numExists()
    {
        if (stack == null || stack.common == null) return false;
        return stack.API_NumExists();
    }

    public boolean setContact(String addressline, String data)
    {
        if (stack == null || stack.common == null) return false;
        // The contact setters below share this shape: an address line plus a data string, with
        // false before initialization.
        return stack.API_SetContact(addressline, data);
    }

    public boolean setContactPhone(String addressline, String data)
    {
        if (stack == null || stack.common == null) return false;
        return stack.API_SetContactPhone(addressline, data);
    }

    public boolean setContactSip(String addressline, String data)
    {
        if (stack == null || stack.common == null) return false;
        return stack.API_SetContactSIP(addressline, data);
    }

    public boolean setContactName(String addressline, String data)
    {
        if (stack == null || stack.common == null) return false;
        return stack.API_SetContactName(addressline, data);
    }

    public boolean setContactSpeedDial(String addressline, String data)
    {
        if (stack == null || stack.common == null) return false;
        return stack.API_SetContactSpeedDial(addressline, data);
    }

    public boolean setContactStatus(String addressline, String data)
    {
        if (stack == null || stack.common == null) return false;
        return stack.API_SetContactStatus(addressline, data);
    }

    public String getContactPhone(String addressline)
    {
        if (stack == null || stack.common == null) return "";
        // The contact getters return "" before initialization, so an empty result does not prove
        // the contact is missing.
        return stack.API_GetContactPhone(addressline);
    }

    public String getContactSip(String addressline)
    {
        if (stack == null || stack.common == null) return "";
        return stack.API_GetContactSIP(addressline);
    }


    public String getContactName(String addressline)
    {
        if (stack == null || stack.common == null) return "";
        return stack.API_GetContactName(addressline);
    }

    public String getContactSpeedDial(String addressline)
    {
        if (stack == null || stack.common == null) return "";
        return stack.API_GetContactSpeedDial(addressline);
    }

    public boolean addContact(String addressline)
    {
        if (stack == null || stack.common == null) return false;
        return stack.API_AddContact(addressline);
    }

    public boolean delContact(String addressline)
    {
        if (stack == null || stack.common == null) return false;
        return stack.API_DelContact(addressline);
    }

    public String getContact(String addressline)
    {
        if (stack == null || stack.common == null) return "";
        return stack.API_GetContact(addressline);
    }

    public String getContactPresence(String addressline)
    {
        if (stack == null || stack.common == null) return "";
        return stack.API_GetContactPresence(addressline);
    }

    public String getContactPresenceStr(String addressline)
    {
        if (stack == null || stack.common == null) return "";
        return stack.API_GetContactPresenceStr(addressline);
    }

    public boolean setContacts(String addressline)
    {
        if (stack == null || stack.common == null) return false;
        // setContacts and getContacts work on the whole list as one string.
        return stack.API_SetContacts(addressline);
    }

    public String getContacts()
    {
        if (stack == null || stack.common == null) return "";
        return stack.API_GetContacts();
    }

    public boolean checkVoicemail(int line){
        if (stack == null || stack.common == null) return false;
        // The no-argument form uses the other API_CheckVoicemail overload.
        return stack.API_CheckVoicemail(line);
    }

    public boolean checkVoicemailDefault(){
        if (stack == null || stack.common == null) return false;
        return stack.API_CheckVoicemail();
    }

    public boolean record(int line){
        if (stack == null || stack.common == null) return false;
        return stack.API_Record(line);
    }

    public String getMac(){
        if (stack == null || stack.common == null) return "";
        return stack.API_GetMAC();
    }

    public String getAudioDeviceList(int line){
        if (stack == null || stack.common == null) return "";
        // The audio-device calls take a line. setAudioDeviceEx also forwards waittill.
        return stack.API_GetAudioDeviceList(line);
    }

    public boolean setAudioDevice(int line,String devicename){
        if (stack == null || stack.common == null) return false;
        return stack.API_SetAudioDevice(line,devicename);
    }

    public String getAudioDevice(int line){
        if (stack == null || stack.common == null) return "";
        return stack.API_GetAudioDevice(line);
    }

    public boolean setAudioDeviceEx(int line,String devicename,int waittill){
        if (stack == null || stack.common == null) return false;
        return stack.API_SetAudioDevice(line,devicename,waittill);
    }

    public String getCallerId(){
        if (stack == null || stack.common == null) return "";
        // The three caller-ID forms map to API_GetCallerID overloads with zero, one or two
        // arguments.
        return stack.API_GetCallerID();
    }

    public String getCallerIdLine(int line){
        if (stack == null || stack.common == null) return "";
        return stack.API_GetCallerID(line);
    }

    public String getCallerIdEx(int line, int flags)
    {
        if (stack == null || stack.common == null) return "";
        return stack.API_GetCallerID(line, flags);
    }

    public String getLineDetails(int line) {
        if (stack == null || stack.common == null) return "";
        return stack.API_GetLineDetails(line);
    }

    public int getHiddenLine() {
        if (stack == null || stack.common == null) return -1;
        // -1 before initialization.
        return stack.API_HiddenLine();
    }

    public boolean credentialsChanged(String username, String password)
    {
        if (stack == null || stack.common == null) return false;
        // Both strings are forwarded unchanged. Returns false before initialization.
        return stack.API_CredentialsChanged(username,password);
    }

    public void noUnregister() {
        if (stack == null || stack.common == null) return;
        // Does nothing before initialization.
        stack.API_NoUnregister();
    }

    public String getDeviceId() {
        if (stack == null || stack.common == null) return "";
        return stack.API_GetDeviceID();
    }

    public String getUDeviceId() {
        if (stack == null || stack.common == null) return "";
        return stack.API_GetUDeviceID();
    }

    public int canShowLicKeyInput() {
        if (stack == null || stack.common == null) return -1;
        // -1 before initialization.
        return stack.API_CanShowLicKeyUserInputEx();
    }

    /**
     * Check if stack is terminated; true if not created.
     */
    public boolean isTerminated() {
        // Returns true when not initialized and also when the call throws.
        try {
            if (stack == null || stack.common == null) return true;
            return stack.API_IsTerminated();
        } catch (Throwable t) { return true; }
    }

    // ========= Account administration =========

    public boolean addAccount(String addr) {
        if (stack == null) return false;
        return stack.API_AddAccount(addr);
    }

    public boolean addAccountEx(String name, String username, String password, String server, String proxy, String options, int transport, long expires, int flags) {
        if (stack == null) return false;
        // Reorders to server, proxy, username, "", name, password, transport, then expires
        // narrowed to int, then flags. 3600 stays 3600, but 2147483648 wraps to -2147483648.
        return stack.API_AddAccount(server, proxy, username, "", name, password, transport, (int) expires, flags);
    }

    public boolean addAccountBool(String name, String username, String password, String server, String proxy, String options, int transport, long expires, boolean enabled) {
        if (stack == null) return false;
        // Passes -1 in the flags slot, as addAccountSimple does, with the same narrowing of
        // expires.
        return stack.API_AddAccount(server, proxy, username, "", name, password, transport, (int) expires, -1);
    }

    public boolean addAccountSimple(String name, String username, String password, String server, String proxy, String options, int transport, long expires)
    {
        if (stack == null) return false;

        return stack.API_AddAccount(server, proxy, username, "", name, password, transport, (int) expires, -1);
    }

    public boolean setAccount(String addr) {
        if (stack == null) return false;
        return stack.API_SetAccount(addr);
    }

    public boolean setAccountEx(String name, String username, String password, String server, String proxy, String options, int transport, long expires, int flags) {
        if (stack == null) return false;
        // Uses the same argument order and int narrowing as addAccountEx, but calls
        // API_SetAccount.
        return stack.API_SetAccount(server, proxy, username, "", name, password, transport, (int) expires, flags);
    }

    public boolean setAccountBool(String name, String username, String password, String server, String proxy, String options, int transport, long expires, boolean enabled) {
        if (stack == null) return false;
        // setAccountBool and setAccountSimple both pass -1 for flags.
        return stack.API_SetAccount(server, proxy, username, "", name, password, transport, (int) expires, -1);
    }

    public boolean setAccountSimple(String name, String username, String password, String server, String proxy, String options, int transport, long expires) {
        if (stack == null) return false;
        return stack.API_SetAccount(server, proxy, username, "", name, password, transport, (int) expires, -1);
    }

    public String getAccount(String pth) {
        if (stack == null)
        {
            return "";
        }
        // Returns "" before initialization. getAccountFlag adds a boolean to the same call.
        return stack.API_GetAccount(pth);
    }

    public String getAccountFlag(String pth, boolean t) {
        if (stack == null)
        {
            return "";
        }
        return stack.API_GetAccount(pth, t);
    }

    public String getAccountForLine(int mainAddr) {
        if (stack == null)
        {
            return "";
        }
        // The getAccountForLine variants choose among four API_GetAccountForLine overloads by
        // which of forEncrypt and flags are supplied.
        return stack.API_GetAccountForLine(mainAddr);
    }

    public String getAccountForLineEx(int mainAddr, boolean forEncrypt, int flags) {
        if (stack == null)
        {
            return "";
        }
        return stack.API_GetAccountForLine(mainAddr, forEncrypt, flags);
    }

    public String getAccountForLineFlag(int mainAddr, boolean forEncrypt) {
        if (stack == null)
        {
            return "";
        }
        return stack.API_GetAccountForLine(mainAddr, forEncrypt);
    }

    public String getAccountForLineWithFlags(int mainAddr, int flags) {
        if (stack == null)
        {
            return "";
        }
        return stack.API_GetAccountForLine(mainAddr, flags);
    }

    public boolean deleteAccount(String account) {
        if (stack == null) return false;
        // Two overloads, with and without a boolean, each returning false before initialization.
        return stack.API_DelAccount(account);
    }

    public boolean deleteAccount(String account, boolean flag) {
        if (stack == null) return false;
        return stack.API_DelAccount(account, flag);
    }

    public String listAccounts() {
        if (stack == null)
        {
            return "";
        }
        // The four-argument form forwards flags, selection, a boolean and the separator unchanged.
        return stack.API_ListAccounts();
    }

    public String listAccounts(int flags, String selection, boolean flag, String separator) {
        if (stack == null)
        {
            return "";
        }
        return stack.API_ListAccounts(flags, selection, flag, separator);
    }

    public String getMainAccount() {
        if (stack == null)
        {
            return "";
        }

        // The getMainAccount variants map to overloads taking nothing, a boolean and flags, a
        // boolean, or a line.
        return stack.API_GetMainAccount();
    }

    public String getMainAccountEx(boolean flag, int flags) {
        if (stack == null)
        {
            return "";
        }
        return stack.API_GetMainAccount(flag, flags);
    }

    public String getMainAccountFlag(boolean flag) {
        if (stack == null)
        {
            return "";
        }
        return stack.API_GetMainAccount(flag);
    }

    public String getMainAccountLine(int line) {
        if (stack == null)
        {
            return "";
        }
        return stack.API_GetMainAccount(line);
    }

    public boolean setMainAccount(String account) {
        if (stack == null)
        {
            return false;
        }
        // Returns false before initialization.
        return stack.API_SetMainAccount(account);
    }

    // Maps the pending push request type to a simple push mode.
    public int getPushNotifications() {
        try {
            if (stack == null || stack.common == null) return 1;
            // Collapses the raw request type: 0 gives 0, 23 gives 3, 12 or 13 gives 2, and any
            // other value gives 1. For example, 7 gives 1. Before initialization or on error it
            // also returns 1.
            int req = stack.common.getPushRequestType(true);
            // The raw value is logged only when logLevel is 5 or more.
            if (stack.common.logLevel >= 5) stack.common.logVerbose("apireq2 " + PhoneCore.intToString(req));
            if (req == 0) return 0;
            if (req == 23) return 3;
            if (req == 12 || req == 13) return 2;
            return 1;
        } catch (Throwable t) { reportError(2, "SIPStack API_GetPushNotifications", t); return 1; }
    }

    public int getPushNotificationsEx(boolean finalDefaultProvider) {
        try {
            if (stack == null || stack.common == null) return -1;
            // Returns the unmapped request type, or -1 before initialization or on error. The
            // boolean is passed through instead of the fixed true used above.
            int req = stack.common.getPushRequestType(finalDefaultProvider);
            if (stack.common.logLevel >= 5) stack.common.logVerbose("apireq1 " + PhoneCore.boolToString(finalDefaultProvider) + " " + PhoneCore.intToString(req));
            return req;
        } catch (Throwable t) { reportError(2, "SIPStack API_GetPushNotificationsEx", t); return -1; }
    }

    public boolean setPushNotifications(int mode, String token, String server, String extra) {
        try {
            if (stack == null) return false;
            // Uses a fixed flags value of 6. setPushNotificationsEx lets the caller choose it.
            return stack.API_SetPushNotifications(mode, token, server, extra, 6);
        } catch (Throwable t) { reportError(2, "SIPStack API_SetPushNotifications", t); return false; }
    }

    public boolean setPushNotificationsEx(int mode, String token, String server, String extra, int flags) {
        try {
            if (stack == null) return false;
            return stack.API_SetPushNotifications(mode, token, server, extra, flags);
        } catch (Throwable t) { reportError(2, "SIPStack API_SetPushNotifications", t); return false; }
    }

    public PhoneCore getOrCreateCommon() {
        // When a stack exists but has no PhoneCore, one is made through PhoneCore.create rather
        // than through construction followed by attach, and the calling thread is recorded as the
        // API thread.
        if (stack != null) {
            if (stack.common != null) return stack.common;
            stack.common = PhoneCore.create(stack);
            stack.common.apiThreadId = Thread.currentThread().getId();
            return stack.common;
        }
        // Without a stack this returns PhoneCore's default instance and does not create a stack.
        return PhoneCore.getDefaultInstance();
    }

    public PhoneCore getCommonOrNull() {
        // Never creates anything. Callers such as the stop paths check for null or run after their
        // own checks.
        if (stack != null && stack.common != null) return stack.common;
        return null;
    }

    public void releaseInstances() {
        try {
            // Each static is cleared only if it refers to this controller, so a newer controller
            // stays registered.
            if (this == instance) instance = null;
            if (this == lastInstance) lastInstance = null;
        } catch (Throwable ignore) { }
    }

    public static quarivia_2 getActiveStack() {
        try {
            // Works on the static instance, not on any particular controller. Returns null when no
            // controller exists or when creation throws.
            if (instance == null) return null;
            if (instance.stack != null) return instance.stack;
            // Builds the stack and PhoneCore the same way initStack does, but does not record
            // apiThreadId.
            instance.stack = new quarivia_2();
            if (instance.stack.common == null) {
                instance.stack.common = new PhoneCore();
                instance.stack.common.attach(instance.stack);
            }
            return instance.stack;
        } catch (Throwable t) { return null; }
    }

    /**
     * Returns the raw handle, which is null until initStack, initAndStart or getActiveStack
     * creates it.
     */
    public quarivia_2 getStack() { return stack; }

}
