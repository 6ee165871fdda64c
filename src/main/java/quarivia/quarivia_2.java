/*
 * Implements a SIP softphone's control API on one Swing panel that is also its window content.
 * Most API_ methods check their arguments, find the call they concern through sipStack, callOnLine
 * or findEndpoint, and pass the work to the shared PhoneCore (common) and its CallManager,
 * Endpoint and MediaSession objects; on failure they return false, "" or -1 instead of throwing.
 * sipStack creates the CallManager lazily and stores it in six fields of common, so every later
 * method reaches the same stack. The lifecycle is init, then start, which launches the main
 * thread; ThreadRun starts the stack and ticks QuariviaTick until API_Stop sets the stop flags and
 * wakes it through tickLock. Sounds play on daemon threads that end when stopSounds raises
 * soundGeneration, and the widgets built in createWidgets and laid out in jbInit call the same API
 * methods, with network work moved off the event thread by runAction.
 */
package quarivia;

import java.io.*;
import java.net.*;
import java.security.KeyStore;
import java.util.*;

/**
 * The panel is both the GUI and the API object: init hands it to PhoneCore.create or
 * common.attach, and the core then reads and writes its public fields and calls its methods.
 */
public class quarivia_2 extends javax.swing.JPanel {
    /**
     * The line treated as selected: callOnLine falls back to it for line < 1, API_HiddenLine skips
     * it, and the GUI sends chat and DTMF on it.
     */
    public int activeline;
    /**
     * Records that the post-start step has run and logs it at level 5.
     */
    public void AfterStart(boolean flag) {
        try {
            // The flag is set before logging, so it is true even if logging throws.
            afterstartdone = true;
            PutToDebugLog(5, "EVENT,after start");
        } catch (Throwable e) { if (common != null) common.logError(3, "AfterStart", e); }
    }
    /**
     * True once AfterStart has run.
     */
    public boolean afterstartdone;
    /**
     * Answers a ringing call. With line > 0 it takes that line's endpoint, otherwise the stack's
     * incoming endpoint. When strict is below 1, a given line with no endpoint falls back to the
     * incoming call, so API_Accept(3) still answers a call ringing elsewhere while
     * API_AcceptStrict(3) returns false.
     */
    public boolean API_Accept(int line, int calltype, int strict, int audiodirection, int videodirection) {
        try {
            CallManager cm = sipStack(false);
            // With no stack no call can exist, so sipStack(false) is used and nothing is started
            // just to answer.
            if (cm == null) return false;
            Endpoint ep = line > 0 ? cm.endpointForLine(line, true) : cm.getIncomingEndpoint();
            if (ep == null && strict < 1 && line > 0) ep = cm.getIncomingEndpoint();
            if (ep == null) return false;
            // The answered call's line becomes the selected line before the answer goes out, so
            // later line-less calls (callOnLine(-1)) reach this call. Reason 10 is passed as it
            // stands.
            if (ep.sessionId3 > 0) common.switchToLine(ep.sessionId3, 10, false);
            return ep.accept();
        } catch (Throwable e) { common.logError(3, "API_Accept", e); return false; }
    }
    /** The SIP stack; created and started on first use when start is true. */
    synchronized CallManager sipStack(boolean start) {
        // The method is synchronized, so two threads asking at once cannot build two CallManagers.
        // With start false it never creates or starts anything and may return null, which most
        // callers treat as nothing to do.
        if (common == null) return null;
        if (common.stack == null && start) {
            CallManager cm = new CallManager(common);
            // One object is the stack, endpoint manager, endpoint list, listener, line manager and
            // subscription handler. All six fields of common are set together so that no part of
            // the core sees a missing stack.
            common.stack = cm;
            common.endpointManager = cm;
            common.endpoints = cm;
            common.listener = cm;
            common.lineManager = cm;
            common.subsHandler = cm;
        }
        // An existing stack that is not running is started again whenever start is true; a running
        // stack is returned unchanged.
        if (common.stack != null && start && !common.stack.running) common.stack.start();
        return common.stack;
    }
    /** The call on a line; line < 1: the selected line's call, else any live call. */
    Endpoint callOnLine(int line) {
        CallManager cm = sipStack(false);
        if (cm == null) return null;
        if (line > 0) return cm.endpointForLine(line, true);
        Endpoint ep = cm.endpointForLine(activeline, true);
        return ep != null ? ep : cm.findCallEndpoint(false);
    }
    /**
     * Non-strict: a line without a call falls back to the ringing call.
     */
    public boolean API_Accept(int line) { return API_Accept(line, 0, 0, 0, 0); }
    /**
     * Strict: only the given line's call is answered.
     */
    public boolean API_AcceptStrict(int line) { return API_Accept(line, 0, 1, 0, 0); }
    /**
     * The account is stored first. Registration of all accounts runs afterwards, and only when the
     * stack already exists; before the stack is created, nothing is registered here.
     */
    public boolean API_AddAccount(String uri, String proxy, String username, String sipusername, String displayname, String password, int transport, int registerinterval, int ismain) {
        // uri: the server, or user@server; an unset ismain adds a second account beside the main registration
        try {
            if (common == null || common.accountManager == null || uri == null) return false;
            // Example: uri "alice@host" with no username takes the user part from
            // SipMessage.userOf; uri "host" keeps the empty username. indexOf > 0 means a leading
            // '@' is not read as user@server.
            if (uri.indexOf('@') > 0 && (username == null || username.length() < 1)) username = SipMessage.userOf(uri);
            String server = SipMessage.hostPortOf(uri);
            CallManager cm = sipStack(false);
            // A negative ismain means the choice is open: with a main registration already present
            // the account is added as non-main (0), otherwise the negative value goes to
            // addAccountFromParts as it is.
            if (ismain < 0 && cm != null && cm.mainRegistration != null) ismain = 0;
            // A null result means the store refused the account; registration is then not
            // triggered and false is returned.
            if (common.accountManager.addAccountFromParts(server, proxy, username, sipusername, displayname, password, transport, registerinterval, ismain, true) == null) return false;
            if (cm != null) cm.registerAccounts("account add");
            return true;
        } catch (Throwable e) { common.logError(3, "API_AddAccount", e); return false; }
    }
    public boolean API_AddAccount(String accountParams) {
        // one account as Account.loadFromString reads it (CSV, URI or [MAIN]...)
        if (common == null || common.accountManager == null || common.accountManager.addAccountFromString(accountParams) == null) return false;
        // The stack is not started for this; an existing stack registers the new account at once.
        CallManager cm = sipStack(false);
        if (cm != null) cm.registerAccounts("account add");
        return true;
    }
    public boolean API_AddContact(String params) {
        // A null param becomes "", so contactOf yields five empty fields and the call returns
        // false. The first field is both the contact's name and its key in the list.
        String[] f = contactOf(params == null ? "" : params);
        return f[0].length() > 0 && putContact(f[0], f);
    }
    /** A contact entry of the contact list (excontactlist): name,phone,sip,speeddial,status; entries are separated by ';'. */
    static String[] contactOf(String entry) {
        // Always returns five non-null strings. Example: "Ann, 123 ,,7" splits, with limit -1
        // keeping empty fields, into Ann, 123, "", 7 and the fifth stays "", giving [Ann, 123, "",
        // 7, ""]. Fields after the fifth are dropped.
        String[] f = new String[] { "", "", "", "", "" };
        String[] p = entry.split(",", -1);
        for (int i = 0; i < p.length && i < f.length; i++) f[i] = p[i].trim();
        return f;
    }
    String[] findContact(String name) {
        // A linear scan of the stored list that compares the trimmed name without regard to case;
        // the first match wins, entries with an empty name are skipped, and a null name gives
        // null.
        for (String e : common.exContactList.split(";")) { String[] f = contactOf(e); if (f[0].length() > 0 && name != null && f[0].equalsIgnoreCase(name.trim())) return f; }
        return null;
    }
    /** Replaces the contact of the name with f (f null: deletes it) or adds f; the list is kept across runs. */
    boolean putContact(String name, String[] f) {
        // Rebuilds the whole list. Entries with other names are copied, the first entry with this
        // name is replaced by f, later duplicates are dropped, and with f null every entry of the
        // name is dropped. Example: "Ann,1,,,;Bob,2,,," with putContact("ann", [Ann,9,"","",""])
        // gives "Ann,9,,,;Bob,2,,,". The result is stored through API_SetContacts.
        StringBuilder sb = new StringBuilder();
        boolean found = false;
        for (String e : common.exContactList.split(";")) {
            String[] c = contactOf(e);
            if (c[0].length() < 1) continue;
            // found already true means a duplicate entry of the same name; skipping it leaves at
            // most one entry per name.
            if (c[0].equalsIgnoreCase(name.trim())) { if (found || f == null) { found = true; continue; } found = true; c = f; }
            sb.append(sb.length() > 0 ? ";" : "").append(String.join(",", c));
        }
        // Deleting a name that is not present reports false and leaves the stored list as it was.
        if (!found && f == null) return false;
        // A name not yet present is appended at the end of the list.
        if (!found) sb.append(sb.length() > 0 ? ";" : "").append(String.join(",", f));
        return API_SetContacts(sb.toString());
    }
    boolean setContactField(String name, int i, String value) {
        // Index i must be 0 to 4, the five positions contactOf returns.
        if (name == null || name.trim().length() < 1) return false;
        String[] f = findContact(name);
        // An unknown name creates a new contact. contactOf splits the name itself, so a name
        // containing commas spreads its parts over the following fields.
        if (f == null) f = contactOf(name);
        // Commas and semicolons become spaces because they separate fields and entries in the
        // stored list.
        f[i] = value == null ? "" : value.replace(",", " ").replace(";", " ").trim();
        return putContact(name, f);
    }
    String contactField(String name, int i) { String[] f = findContact(name); return f != null ? f[i] : ""; }
    /** The presence last seen for the contact's SIP user as basic,note, else its status field. */
    String contactPresence(String name) {
        // Returns "" only when the contact does not exist.
        String[] f = findContact(name);
        if (f == null) return "";
        // Example: a SIP field "bob@host" looks presence up under "bob", a SIP field "bob" under
        // "bob", and an empty SIP field under the contact's name.
        String user = f[2].length() > 0 ? (f[2].contains("@") ? SipMessage.userOf(f[2]) : f[2]) : f[0];
        CallManager cm = sipStack(false);
        // The presence map is read only when the stack exists; without it the stored status is
        // used.
        String p = cm != null ? cm.presence.get(user) : null;
        // The fallback puts an empty basic part before the comma, so callers that split at the
        // first comma get the status field as the note.
        return p != null ? p : "," + f[4];
    }
    public boolean API_AddLog(int level, String text) {
        // A null text is refused; the level goes to the core unchanged.
        if (common == null || text == null) return false;
        common.log(level, text);
        return true;
    }
    /**
     * Logs at level 1.
     */
    public boolean API_AddLog(String entry) { return API_AddLog(1, entry); }
    /**
     * Appends the trimmed entry with a comma and stores the whole list through API_SetBlacklist.
     * Example: list "a" and " b " give "a,b". Entries already listed are not checked for.
     */
    public boolean API_AddToBlacklist(String str) { return str != null && str.trim().length() > 0 && API_SetBlacklist(common.blacklist.length() > 0 ? common.blacklist + "," + str.trim() : str.trim()); }
    /**
     * Same as API_AddToBlacklist for the allow list.
     */
    public boolean API_AddToWhitelist(String str) { return str != null && str.trim().length() > 0 && API_SetWhitelist(common.whitelist.length() > 0 ? common.whitelist + "," + str.trim() : str.trim()); }
    public boolean API_AddVideo(int line, int calltype, int direction) {
        // video (calltype 1) or the screen (calltype 2) into the call on the line: a re-INVITE with m=video
        try {
            // The call comes from callOnLine, so line < 1 means the selected call.
            Endpoint ep = callOnLine(line);
            // Without video support nothing changes and false is returned.
            if (ep == null || !PhoneCore.isVideoEnabled()) return false;
            // calltype 2 picks the screen mode and any other value the camera mode.
            ep.videoAccepted = calltype == 2 ? VideoModule.MODE_RECORDER_SCREEN : VideoModule.MODE_RECORDER;
            // The new offer goes out through reoffer, whose result is returned.
            return ep.reoffer();
        } catch (Throwable e) { common.logError(3, "API_AddVideo", e); return false; }
    }
    public boolean API_AudioDevice() {
        // No settings dialog here: the device lists are read again and logged; false without any device.
        if (common == null) return false;
        // The constructor starts the mixer refresh task; waitDone blocks the caller until it has
        // finished.
        AsyncTask t = new AsyncTask(common, AsyncTask.TASK_REFRESH_MIXERS);
        t.waitDone();
        return t.result > 0;
    }
    /**
     * Steps: the stack is started if needed, a free line is taken from newCall, a pending Call-ID
     * and the default extra headers and SDP are copied onto the endpoint, the line is selected,
     * the video mode is set, and ep.call sends the request.
     */
    public boolean API_Call(int line, String peer, int calltype, int audiodirection, int videodirection, String callparameters) {
        try {
            // An empty peer is refused before the stack is started.
            if (peer == null || peer.trim().length() < 1) return false;
            CallManager cm = sipStack(true);
            if (cm == null) return false;
            Endpoint ep = cm.newCall(line);
            // newCall returns null when no line is free; this is logged as a warning at level 2.
            if (ep == null) { common.log(2, "WARNING,no free line for call to " + peer); return false; }
            // nextCallId is used once: it is cleared at once so the next call gets its own
            // Call-ID.
            if (nextCallId.length() > 0) { ep.callId = nextCallId; nextCallId = ""; }
            // Only non-empty defaults are copied, so an endpoint keeps whatever newCall gave it
            // when none are set.
            if (cm.extraHeaders.length() > 0) ep.extraHeaders = cm.extraHeaders;
            if (cm.extraSdp.length() > 0) ep.extraSdp = cm.extraSdp;
            // The line is selected before dialling, so status updates and later line-less API
            // calls refer to this call.
            common.switchToLine(ep.sessionId3, 11, true);
            // Video is asked for only with calltype 1 or 2 and video enabled; otherwise the call
            // goes out audio-only without an error.
            if ((calltype == 1 || calltype == 2) && PhoneCore.isVideoEnabled()) ep.videoAccepted = calltype == 2 ? VideoModule.MODE_RECORDER_SCREEN : VideoModule.MODE_RECORDER;
            return ep.call(peer);
        } catch (Throwable e) { common.logError(3, "API_Call", e); return false; }
    }
    /**
     * A Call-ID for the next outgoing call only; "" lets the endpoint choose its own.
     */
    String nextCallId = "";
    public boolean API_Call(int line, String destination) { return API_Call(line, destination, 0, 0, 0, ""); }
    /**
     * callTypeOrFlag is used as the call type: 1 video, 2 screen, any other value audio.
     */
    public boolean API_Call(int line, String destination, int callTypeOrFlag) { return API_Call(line, destination, callTypeOrFlag, 0, 0, ""); }
    public boolean API_CallEx(int line, String peer, int calltype, String callparameters) { return API_Call(line, peer, calltype, 0, 0, callparameters); }
    /**
     * flags is passed as the call type, as in the three-argument API_Call.
     */
    public boolean API_CallEx(int line, String destination, int flags) { return API_Call(line, destination, flags, 0, 0, ""); }
    public boolean API_CanShowLicKeyUserInput() { return API_CanShowLicKeyUserInputEx() > 0; }
    /**
     * 1 when the core reports that dialogs can be shown, else 0; a missing core counts as 0.
     */
    public int API_CanShowLicKeyUserInputEx() { return common != null && common.canShowDialogs() ? 1 : 0; }
    public boolean API_CapabilityRequest(String server, String username) {
        // a SIP OPTIONS out of dialog to the user at the server (no user: to the server; no server: the SIP server)
        CallManager cm = sipStack(true);
        if (cm == null) return false;
        // Example: server "sip:host:5061" with username "bob" gives sv "host:5061" and the target
        // "bob@host:5061"; with no username the target is "sip:host:5061".
        String sv = server != null && server.trim().length() > 0 ? server.trim() : cm.serverSetting();
        // Only a lowercase "sip:" prefix is removed.
        if (sv.startsWith("sip:")) sv = sv.substring(4);
        if (sv.length() < 1) return false;
        // Line -1 and an empty body make API_SendSIPMessage send the OPTIONS out of dialog on a
        // one-off endpoint.
        return API_SendSIPMessage(-1, "OPTIONS", "", "", username != null && username.trim().length() > 0 ? username.trim() + "@" + sv : "sip:" + sv);
    }
    public boolean API_CapabilityRequest() { return API_CapabilityRequest("", ""); }
    public boolean API_Chat(String peer) {
        // opens the chat with the peer: it goes into the call-to field, and the chat window (PhoneCore.chatForm) opens under a display
        if (peer == null || peer.trim().length() < 1) return false;
        // The call-to field is set even without a window, so a headless caller still gets true.
        SetFieldCallto(peer.trim(), true);
        try {
            if (common == null || java.awt.GraphicsEnvironment.isHeadless()) return true;
            // The chat window is created once and reused for later chats.
            if (common.chatForm == null) common.chatForm = new LogFrame(common);
            common.chatForm.openChat(this, peer.trim());
            return true;
        } catch (Throwable e) {
            if (common != null) common.logError(3, "API_Chat", e);
            return false;
        }
    }
    /**
     * Subscribes to the dialog event package for the list with the core's presence expiry;
     * API_DisableBLF sends the same subscription with expiry 0.
     */
    public boolean API_CheckBLF(String userlist) {
        try {
            CallManager cm = sipStack(true);
            return cm != null && cm.subscribe("dialog", userlist, cm.presenceExpires());
        } catch (Throwable e) { common.logError(3, "API_CheckBLF", e); return false; }
    }
    public void API_CheckConnection() {
        // the network may have changed: the server's name is looked up again (task 45 takes a new address into use)
        String host = SipMessage.hostOf(common.stack != null ? common.stack.serverSetting() : PhoneCore.serverAddress);
        // Nothing is done for an empty host, a literal IP (nothing to resolve) or a lookup already
        // pending. The ",host," markers keep "ab" from matching inside ",cab,".
        if (host.length() < 1 || common.isIp(host) || common.pendingLookups.contains("," + host + ",")) return;
        // The marker is added before the task starts, so a second call during the lookup does not
        // start another one.
        common.pendingLookups = common.pendingLookups + "," + host + ",";
        // The "0" and 1 arguments are passed to the lookup task as they stand.
        new AsyncTask(common, AsyncTask.TASK_DNS_LOOKUP_G, host, "0", 1);
    }
    /**
     * Same as API_CheckBLF with the presence event package.
     */
    public boolean API_CheckPresence(String userlist) {
        try {
            CallManager cm = sipStack(true);
            return cm != null && cm.subscribe("presence", userlist, cm.presenceExpires());
        } catch (Throwable e) { common.logError(3, "API_CheckPresence", e); return false; }
    }
    public boolean API_CheckVoicemail(int line) {
        // subscribes to the own message-summary (the voicemail server answers with MWI NOTIFYs)
        try {
            // The stack is started if needed, since a subscription needs it.
            CallManager cm = sipStack(true);
            if (cm == null) return false;
            // Without an own user name nothing is sent and false is returned.
            String user = cm.ownUser();
            return user != null && user.length() > 0 && cm.subscribe("message-summary", user, cm.presenceExpires());
        } catch (Throwable e) { common.logError(3, "API_CheckVoicemail", e); return false; }
    }
    public boolean API_CheckVoicemail() { return API_CheckVoicemail(-1); }
    public boolean API_ClearCredentials() {
        // The main account is unregistered first (when a stack exists), then the fields and the
        // core's password are emptied; this method stores no setting.
        try {
            CallManager cm = sipStack(false);
            if (cm != null) cm.unregisterMain();
            SetFieldUsername("");
            SetFieldPwd("");
            SetFieldAuthusername("");
            SetFieldDisplayname("");
            common.password = "";
            return true;
        } catch (Throwable e) { common.logError(3, "API_ClearCredentials", e); return false; }
    }
    /**
     * Adds the current calls to a conference and calls the peer into it.
     */
    public boolean API_Conf(String peer) { return API_ConfEx(-1, peer, true, -1); }
    public boolean API_ConfEx(int line, String peer, boolean add, int confline) {
        // marks the calls as one conference (the audio path mixes the marked calls); a peer is called into it
        try {
            CallManager cm = sipStack(true);
            if (cm == null) return false;
            // Removal path: the call is found by line, else by peer user name among the conference
            // calls.
            if (!add) {
                Endpoint ep = line > 0 ? cm.endpointForLine(line, true) : null;
                // There is no break, so when several calls match the last one in list order is
                // taken.
                if (ep == null && peer != null) for (Object o : cm.endpoints) { Endpoint x = (Endpoint) o; if (x.role == 0 && x.conference && x.getOtherUsername().equals(peer)) ep = x; }
                if (ep == null) return false;
                // The conference mark is cleared before the hang-up.
                ep.conference = false;
                return ep.hangup("Removed from conference");
            }
            boolean any = false;
            for (Object o : cm.endpoints) {
                Endpoint x = (Endpoint) o;
                // Only role-0 endpoints in states 7 through 14 join; others are left as they are.
                if (x.role != 0 || x.state < 7 || x.state >= 15) continue;
                x.conference = true;
                any = true;
                // A call with holdState 2 is resumed as it joins.
                if (x.holdState == 2) x.hold(false);
            }
            if (peer != null && peer.trim().length() > 0) {
                // A new line is taken for the peer; with none free the method returns false even
                // though the existing calls were already marked.
                Endpoint ep = cm.newCall(line);
                if (ep == null) return false;
                ep.conference = true;
                return ep.call(peer);
            }
            // With no peer given, the result is true only when at least one call was marked.
            return any;
        } catch (Throwable e) { common.logError(3, "API_ConfEx", e); return false; }
    }
    public boolean API_CredentialsChanged(String username, String password) {
        // true when the given credentials differ from the current ones; they are then taken and registered again
        String u = GetFieldUsername(), p = GetFieldPwd();
        // A null argument means keep the current value. Example: (null, the current password)
        // returns false and registers nothing.
        if ((username == null || username.equals(u)) && (password == null || password.equals(p))) return false;
        if (username != null) SetFieldUsername(username);
        // The password goes both into the field and into common.password.
        if (password != null) { SetFieldPwd(password); common.password = password; }
        CallManager cm = sipStack(false);
        // A new registration runs only while the stack is running; field values fill in null
        // arguments. True is returned even when no registration runs.
        if (cm != null && cm.running) cm.registerAccount(cm.serverSetting(), username != null ? username : u, password != null ? password : p, GetFieldAuthusername(), GetFieldDisplayname(), "credentials changed");
        return true;
    }
    public boolean API_DelAccount(String uri, boolean unregister) {
        try {
            // The lookup is strict, so a domain alone never selects an account to delete.
            Account a = findAccount(uri, "", true);
            if (a == null) return false;
            Endpoint ep = a.getRegisterEndpoint();
            // The main registration is never unregistered here, even with unregister set.
            if (unregister && ep != null && ep != common.stack.mainRegistration) ep.unregister();
            // an extra account made main leaves as a second one: the settings' account and its registration stay
            if (ep != null && ep != common.stack.mainRegistration) a.mainFlag = 0;
            // The store's result decides the return value.
            return common.accountManager.deleteAccount(a);
        } catch (Throwable e) { common.logError(3, "API_DelAccount", e); return false; }
    }
    /**
     * Deletes and unregisters the account.
     */
    public boolean API_DelAccount(String account) { return API_DelAccount(account, true); }
    /** The stored account for a URI (user@server), or for a server and a user name; strict: no domain-only match. */
    Account findAccount(String uri, String username, boolean strict) {
        // Example: uri "host" with username "bob" becomes "bob@host"; a uri that already contains
        // '@' ignores the username. strict is passed inverted, as the store's flag allowing a
        // domain-only match.
        if (common == null || common.accountManager == null || uri == null) return null;
        if (uri.indexOf('@') < 0 && username != null && username.length() > 0) uri = username + "@" + uri;
        return common.accountManager.findAccount(uri, !strict);
    }
    /**
     * Deletes every entry of the name; false when the name is empty or not listed.
     */
    public boolean API_DelContact(String name) { return name != null && name.trim().length() > 0 && putContact(name, null); }
    public boolean API_DelSettings(int level) {
        try {
            // The level and the second argument 1 go to resetSettings as they stand.
            return common.resetSettings(level, 1);
        } catch (Throwable e) {
            common.logException(3, "API_DelSettings", e);
            return false;
        }
    }
    /**
     * Level 0.
     */
    public boolean API_DelSettings() { return API_DelSettings(0); }
    public boolean API_DisableBLF(String userlist) {
        // Without a stack there is nothing to unsubscribe, so it is not started for this.
        CallManager cm = sipStack(false);
        return cm != null && cm.subscribe("dialog", userlist, 0);
    }
    public boolean API_Dtmf(int line, String dtmf) {
        // SIP INFO (dtmfmode 1 or 3, or when the call has no media session), else RFC 2833 or in-band (dtmfmode 4) by the media path
        try {
            // The call comes from callOnLine, so line < 1 means the selected call.
            Endpoint ep = callOnLine(line);
            if (ep == null || dtmf == null || dtmf.length() < 1) return false;
            // SIP INFO is used for modes 1 and 3 and for any call without a media session.
            if (common.dtmfMode == 1 || common.dtmfMode == 3 || ep.session == null) return ep.sendDtmfInfo(dtmf);
            // Otherwise the media path sends the digits; its second argument is true only in mode
            // 4.
            return ep.session.sendDtmf(dtmf, common.dtmfMode == 4);
        } catch (Throwable e) { common.logError(3, "API_Dtmf", e); return false; }
    }
    public boolean API_ED137PTT(int line, int ptt, int pttid) {
        // the ED-137 radio header word: PTT-type (3 bits), SQU, PTT-id (6 bits), PM, PTTS, SCT, 2 reserved, VF, 16 bits of features
        int id = pttid >= 0 ? pttid : common.pttId;
        // Example: ptt 1 and id 5 give (1<<29)|(5<<22) = 0x21400000, sent as "21400000". Only the
        // low 3 bits of ptt and 6 bits of the id are kept, so larger values wrap.
        int word = ((ptt & 7) << 29) | ((id & 0x3f) << 22);
        // The configured extension profile is used when above 0, otherwise the literal default
        // shown here.
        return API_RTPHeaderExtension(line, common.rtpExtraHeaderProfile > 0 ? common.rtpExtraHeaderProfile : 0x0167, String.format("%08x", word));
    }
    public boolean API_EnterLicKey(String lickey) {
        // a key goes to the licence check (task 2); without one the user is asked for it (task 6) where dialogs can be shown
        if (common == null) return false;
        // The check runs as a task, so true means it was started, not that the key was accepted.
        if (lickey != null && lickey.trim().length() > 0) new AsyncTask(common, AsyncTask.TASK_CHECK_LICENSE, lickey.trim());
        else if (API_CanShowLicKeyUserInputEx() > 0) new AsyncTask(common, AsyncTask.TASK_USER_LICENSE_KEY_INPUT, "Enter your " + PhoneCore.licenseKeyLabel);
        else return false;
        return true;
    }
    public void API_Exit() {
        try {
            if (common != null) common.log(3, "EVENT,exit");
            // Stopping comes first, so the stack, threads and log are handled before the window
            // goes or the VM exits.
            API_Stop(0);
            if (frame != null) {
                frame.dispose();
                frame = null;
            }
        } catch (Throwable e) { if (common != null) common.logError(2, "API_Exit", e); }
        // a program run from main ends here; an embedded phone (StackController) only stops its threads
        if (programMode) System.exit(0);
    }
    /**
     * Same as API_Exit.
     */
    public void API_ExitEx() { API_Exit(); }
    public boolean API_Forward(int line, String peer) {
        CallManager cm = sipStack(false);
        if (cm == null || peer == null || peer.trim().length() < 1) return false;
        // line > 0 selects that line's call, anything else the ringing call.
        Endpoint ep = line > 0 ? cm.endpointForLine(line, true) : cm.getIncomingEndpoint();
        return ep != null && ep.forward(peer);
    }
    public String API_GetAccount(String uri, boolean strict) {
        // the stored account in the form API_AddAccount(String) takes
        Account a = findAccount(uri, "", strict);
        // "" when no stored account matches.
        return a != null ? a.toCsv() : "";
    }
    /**
     * The lookup is not strict: a domain alone may match.
     */
    public String API_GetAccount(String account) { return API_GetAccount(account, false); }
    public String API_GetAccountForLine(int line, boolean strict, int format) {
        // the account the line's call came to or went out from; not strict: else the main account
        try {
            // The call comes from callOnLine, so line < 1 means the selected call.
            Endpoint ep = callOnLine(line);
            // The account is the stored one whose registration the endpoint belongs to.
            Account a = ep != null && common.accountManager != null ? common.accountManager.findAccountForRegistration(ep) : null;
            if (a != null) return a.getIdentity(format);
            if (ep != null) return ep.getLocalUsername(true) + "@" + ep.domain(); // the main account of the settings (not stored)
            // No call: strict gives "", otherwise the main account.
            return strict ? "" : API_GetMainAccount(false, format);
        } catch (Throwable e) { common.logError(3, "API_GetAccountForLine", e); return ""; }
    }
    /**
     * Not strict, format 2.
     */
    public String API_GetAccountForLine(int line) { return API_GetAccountForLine(line, false, 2); }
    public String API_GetAccountForLine(int line, boolean strict) { return API_GetAccountForLine(line, strict, 2); }
    public String API_GetAccountForLine(int line, int format) { return API_GetAccountForLine(line, false, format); }
    public int API_GetAccountRegState(String uri, String proxy, String username, String sipusername, boolean pushnotify, boolean strict) {
        // -1 not registering, 0 in progress, 1 registered, 2 failed, 3 unregistered
        Account a = findAccount(uri, username, strict);
        // pushnotify picks the registration endpoint of kind 1 instead of 0; an account with no
        // such endpoint gives -1.
        Endpoint ep = a != null ? a.findRegisterEndpoint(pushnotify ? 1 : 0) : null;
        return ep != null ? ep.regState : -1;
    }
    public String API_GetAccountRegStateString(String uri, String proxy, String username, String sipusername, boolean pushnotify, boolean strict) {
        // Before the account store exists the text is "Not started".
        if (common == null || common.accountManager == null) return "Not started";
        return common.accountManager.getRegStateString(findAccount(uri, username, strict));
    }
    public String API_GetAddress() {
        // the local address the SIP stack is reached on (ip:port), the local ip before it runs
        CallManager cm = sipStack(false);
        // A port below 1 means the stack is not bound yet, so only the local IP is known.
        if (cm == null || cm.localPort() < 1) return common.getLocalIp();
        // The local address is chosen toward the SIP server's host, so on a machine with several
        // interfaces the one facing the server is reported.
        return Endpoint.hostPort(cm.localIpFor(SipMessage.hostOf(cm.serverSetting())), cm.localPort());
    }
    public String API_GetAltWorkdir() { return common == null ? "" : common.userDirectory; }
    public String API_GetAudioDevice(int dev) {
        if (common == null) return "";
        // dev 0 is the microphone, 2 the ringer, any other value the speaker.
        return dev == 0 ? common.audioDeviceIn : (dev == 2 ? common.audioDeviceRing : common.audioDeviceOut);
    }
    /**
     * dev 0 lists capture devices (kind 0); every other value lists kind 2.
     */
    public String API_GetAudioDeviceList(int dev) { return common == null ? "" : common.listDevices(dev == 0 ? 0 : 2, true, "api"); }
    public String API_GetBindir() { return common == null ? "" : common.appDirectory; }
    public String API_GetBlacklist() { return common.blacklist; }
    /**
     * API_GetExeVersion returns the same number.
     */
    public int API_GetBuildNumber() { return PhoneCore.version; }
    public String API_GetCallerID(int line) { return API_GetCallerID(line, 0); }
    /**
     * Line -1 with flags 0: the ringing call's caller, else the selected call's peer.
     */
    public String API_GetCallerID() { return API_GetCallerID(-1, 0); }
    public String API_GetCallerID(int line, int flags) {
        // the peer's user (flags 1: its display name when it has one)
        CallManager cm = sipStack(false);
        if (cm == null) return "";
        // line > 0 selects that line's call, otherwise the ringing call.
        Endpoint ep = line > 0 ? cm.endpointForLine(line, true) : cm.getIncomingEndpoint();
        // Falls back to callOnLine, so an outgoing or answered call also gives a caller ID.
        if (ep == null) ep = callOnLine(line);
        if (ep == null) return "";
        // flags 1 gives the full name; any other value gives the user name.
        return flags == 1 ? ep.getOtherFullName() : ep.getOtherUsername();
    }
    public String API_GetConfigHash() {
        try {
            // The empty key is only used to load the stored settings before they are read.
            common.getStoredSetting("");  // loads the stored settings if not yet loaded
            // Layers are copied in order, so later ones win. Example: key "a" set to 1 in the
            // profile and to 2 in extraSettings gives "a=2".
            TreeMap<String, String> all = new TreeMap<String, String>(common.profileSettings);
            // The saved settings are copied while holding their own lock.
            synchronized (common.savedSettings) {
                all.putAll(common.savedSettings);
            }
            all.putAll(common.sessionSettings);
            all.putAll(common.extraSettings);
            StringBuilder sb = new StringBuilder();
            // A TreeMap orders the keys, so the same settings always give the same text and the
            // same hash.
            for (Map.Entry<String, String> e : all.entrySet()) sb.append(e.getKey()).append('=').append(e.getValue()).append("\r\n");
            return common.hash(sb.toString());
        } catch (Throwable e) {
            common.logException(3, "API_GetConfigHash", e);
            return "";
        }
    }
    /**
     * The five fields joined by commas, or "" when the name is unknown.
     */
    public String API_GetContact(String name) { String[] f = findContact(name); return f != null ? String.join(",", f) : ""; }
    public String API_GetContactName(String name) { return contactField(name, 0); }
    public String API_GetContactPhone(String name) { return contactField(name, 1); }
    public String API_GetContactPresence(String name) {
        // the presence number of SIPNotification.Presence (0 unknown .. 8 disabled)
        String p = contactPresence(name);
        // Example: presence "open,Busy" gives StringToPresence("open", "Busy"); the stored-status
        // fallback ",away" gives StringToPresence("", "away").
        return p.length() > 0 ? String.valueOf(SIPNotification.Presence.StringToPresence(p.substring(0, p.indexOf(',')), p.substring(p.indexOf(',') + 1))) : "";
    }
    /**
     * Only the note part after the first comma.
     */
    public String API_GetContactPresenceStr(String name) { String p = contactPresence(name); return p.length() > 0 ? p.substring(p.indexOf(',') + 1) : ""; }
    public String API_GetContacts() { return common.exContactList; }
    public String API_GetContactSIP(String name) { return contactField(name, 2); }
    public String API_GetContactSpeedDial(String name) { return contactField(name, 3); }
    /**
     * Counts role-0 endpoints in states 7 through 14.
     */
    public int API_GetCurrentConnectedCallCount() {
        CallManager cm = sipStack(false);
        if (cm == null) return 0;
        int n = 0;
        for (Object o : cm.endpoints) { Endpoint ep = (Endpoint) o; if (ep.role == 0 && ep.state >= 7 && ep.state < 15) n++; }
        return n;
    }
    public String API_GetDeviceID() {
        // the rdeviceid setting, else an id derived from this machine's MAC address
        if (common.rDeviceId.length() > 0) return common.rDeviceId;
        String mac = API_GetMAC();
        // No MAC address found gives "".
        return mac.length() > 0 ? common.hash(mac) : "";
    }
    public String API_GetDiscReasonText(String line) {
        CallManager cm = sipStack(false);
        if (cm == null) return "";
        int l = -1;
        // A non-numeric line leaves l at -1, so only the Call-ID comparison can match.
        try { l = Integer.parseInt(line.trim()); } catch (Throwable e) { }
        // The first role-0 endpoint with that line or Call-ID and a non-empty reason wins.
        for (Object o : cm.endpoints) { Endpoint ep = (Endpoint) o; if (ep.role == 0 && (ep.sessionId3 == l || ep.callId.equals(line)) && ep.discReason.length() > 0) return ep.discReason; }
        // Falls back to the stack's last reason when no endpoint matches.
        return cm.lastDiscReason;
    }
    public int API_GetExeVersion() { return API_GetBuildNumber(); }
    /**
     * Not running gives "Not started"; running without a main registration gives "Ready"; regState
     * 1, 0, 2 and 3 map to their texts and any other value to "Ready".
     */
    public String API_GetGlobalStatus() {
        CallManager cm = sipStack(false);
        if (cm == null || !cm.running) return "Not started";
        Endpoint r = cm.mainRegistration;
        if (r == null) return "Ready";
        return r.regState == 1 ? "Registered" : r.regState == 0 ? "Registering..." : r.regState == 2 ? "Register Failed" : r.regState == 3 ? "Unregistered" : "Ready";
    }
    public String API_GetIncomingDisplay(int line) {
        CallManager cm = sipStack(false);
        if (cm == null) return "";
        // line > 0 selects that line's call, otherwise the ringing call.
        Endpoint ep = line > 0 ? cm.endpointForLine(line, true) : cm.getIncomingEndpoint();
        // An outgoing call gives "" even on its own line.
        return ep != null && !ep.outgoing ? ep.getOtherFullName() : "";
    }
    public int API_GetIncomingVideoEndpoint(int line) {
        // the video port the incoming call's offer names (0 refused, -1 none)
        CallManager cm = sipStack(false);
        // line > 0 selects that line's call, otherwise the ringing call.
        Endpoint ep = cm == null ? null : line > 0 ? cm.endpointForLine(line, true) : cm.getIncomingEndpoint();
        // An outgoing call gives -1, like no call.
        return ep != null && !ep.outgoing ? ep.remoteVideoPort() : -1;
    }
    public String API_GetLastCallDetails() { return common != null && common.stack != null ? common.stack.lastCallDetails : ""; }
    public String API_GetLastRecFileName() { return common == null ? "" : common.lastRecording; }
    public String API_GetLastRecInvite() { return common != null && common.stack != null ? common.stack.lastRecInvite : ""; }
    public String API_GetLastRecSIPMessage(String line) {
        CallManager cm = sipStack(false);
        if (cm == null) return "";
        int l = -1;
        // A non-numeric line leaves l at -1.
        try { l = Integer.parseInt(line.trim()); } catch (Throwable e) { }
        // A negative line gives the stack's last received message.
        if (l < 0) return cm.lastReceived != null ? cm.lastReceived.text : "";
        Endpoint ep = l == 0 ? cm.mainRegistration : cm.endpointForLine(l, false);
        return ep != null && ep.lastReceived != null ? ep.lastReceived.text : "";
    }
    public String API_GetLastSentInvite() { return common != null && common.stack != null ? common.stack.lastSentInvite : ""; }
    public int API_GetLine() { return activeline; }
    public String API_GetLineDetails(int line) {
        // Example of the text: "line:2,state:<state
        // text>,peer:bob,direction:out,callid:<id>,media:<media info>".
        Endpoint ep = callOnLine(line);
        if (ep == null) return "";
        return "line:" + ep.sessionId3 + ",state:" + common.stateToString(ep.state) + ",peer:" + ep.getOtherUsername() + ",direction:" + (ep.outgoing ? "out" : "in") + ",callid:" + ep.callId + ",media:" + ep.getMediaInfo();
    }
    public String API_GetLineParameter(int line, String param) {
        CallManager cm = sipStack(false);
        if (cm == null || param == null) return "";
        String v = cm.lineParameters.get(line + ":" + param.toLowerCase());
        return v != null ? v : "";
    }
    public int API_GetLineStatus(int line) {
        Endpoint ep = callOnLine(line);
        // 0 when there is no call.
        return ep != null ? ep.state : 0;
    }
    public String API_GetLineStatusText(int line) {
        Endpoint ep = callOnLine(line);
        // "Ready" when there is no call.
        return ep != null ? common.stack.statusText(ep) : "Ready";
    }
    public String API_GetLogPath() { return common == null ? "" : common.logPath; }
    public String API_GetMAC() {
        // the hardware address of the first network interface that is up and not the loopback
        try {
            // Interfaces come in the order the platform lists them; the first usable one wins.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Interfaces that are down or loopback are skipped, as are those without a
                // hardware address.
                byte[] a = ni.isUp() && !ni.isLoopback() ? ni.getHardwareAddress() : null;
                if (a == null || a.length < 1) continue;
                StringBuilder sb = new StringBuilder();
                // Each byte is masked to 0..255 and printed as two uppercase hex digits. Example:
                // bytes 0x0A and 0xFF give "0A:FF".
                for (byte b : a) sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02X", b & 0xff));
                return sb.toString();
            }
        } catch (Throwable e) { common.logError(3, "API_GetMAC", e); }
        return "";
    }
    public String API_GetMainAccount(boolean strict, int format) {
        // the stored main account; else (the main registration of the settings) user@server
        String v = common != null && common.accountManager != null ? common.accountManager.getMainAccountValue(true, format) : "";
        // The main registration serves as a fallback when the store has no main account.
        Endpoint reg = common != null && common.stack != null ? common.stack.mainRegistration : null;
        // Fallback text: the registration's remote name, '@' and its domain.
        if (v.length() < 1 && reg != null) v = reg.remoteName + "@" + reg.domain();
        return v;
    }
    public String API_GetMainAccount() { return API_GetMainAccount(true, 2); }
    public String API_GetMainAccount(boolean strict) { return API_GetMainAccount(strict, 2); }
    /**
     * The account of the line's call, else the main account.
     */
    public String API_GetMainAccount(int line) { return API_GetAccountForLine(line, false, 2); }
    public byte[] API_GetMedia(int timeout) {
        // Line -1 means the active call.
        MediaSession ms = mediaOf(-1);
        // Null without a call; otherwise takeMedia with the given timeout.
        return ms == null ? null : ms.takeMedia(timeout);
    }
    public String API_GetMySIPURI(boolean all) {
        CallManager cm = sipStack(false);
        // The main registration's address of record wins; without it the text is built from the
        // username field and the server setting.
        if (cm != null && cm.mainRegistration != null) return cm.mainRegistration.aor();
        String u = GetFieldUsername(), sv = common != null && common.stack != null ? common.stack.serverSetting() : PhoneCore.serverAddress;
        // "" when the username or server is empty.
        return u.length() > 0 && sv.length() > 0 ? "sip:" + u + "@" + sv : "";
    }
    public SIPNotification API_GetNotification() {
        try {
            String line;
            synchronized (common.notificationQueue) {
                // pollFirst removes the oldest line while holding the queue's lock, so API_Poll
                // cannot read or clear the queue at the same time.
                line = common.notificationQueue.pollFirst();
            }
            // Null when the queue is empty.
            if (line != null) return API_ParseNotification(line);
        } catch (Throwable e) { common.logError(3, "API_GetNotification", e); }
        return null;
    }
    public String API_GetParameter(String param) {
        try {
            return common.getParam(param, "");
        } catch (Throwable e) {
            common.logException(3, "API_GetParameter", e);
            return "";
        }
    }
    public String API_GetPresenceStatus() { return common.lastPresence; }
    public String API_GetProfileStatusText(String username) {
        // the own profile text, or the status text last seen in the user's presence
        if (username == null || username.length() < 1 || username.equals(GetFieldUsername())) return common.profileStatusText;
        CallManager cm = sipStack(false);
        String p = cm != null ? cm.presence.get(username) : null;
        // The first token (the basic part) is dropped, leaving the status text.
        return p != null ? common.removeFirstToken(p, ",", false) : "";
    }
    public String API_GetRegFailReason(boolean extended) {
        CallManager cm = sipStack(false);
        if (cm == null) return "";
        // extended appends the main registration's host and port in parentheses, but only when
        // there is a reason.
        if (extended && cm.mainRegistration != null && cm.regFailReason.length() > 0) return cm.regFailReason + " (" + cm.mainRegistration.serverHost + ":" + cm.mainRegistration.serverPort + ")";
        return cm.regFailReason;
    }
    public String API_GetSDPField(int line, String field) {
        // the first line of the peer's SDP that starts with field (e.g. "a=rtpmap:0"), without the field
        Endpoint ep = callOnLine(line);
        // No call, no peer SDP or an empty field name gives "".
        if (ep == null || ep.remoteSdp == null || field == null || field.length() < 1) return "";
        // Lines are split on LF with an optional CR. Example: field "a=rtpmap:0" on the line
        // "a=rtpmap:0 PCMU/8000" gives "PCMU/8000".
        for (String l : ep.remoteSdp.text.split("\r?\n")) if (l.startsWith(field)) return l.substring(field.length()).trim();
        return "";
    }
    public String API_GetSIPHeader(int line, String hdr) {
        // a header of the last message received on the line (line < 0: of the last received message)
        CallManager cm = sipStack(false);
        // The stack is not started just to read a header.
        if (cm == null || hdr == null) return "";
        SipMessage m = cm.lastReceived;
        if (line >= 0) { Endpoint ep = line == 0 ? cm.mainRegistration : cm.endpointForLine(line, false); m = ep != null ? ep.lastReceived : null; }
        return m != null ? m.getHeader(hdr.trim()) : "";
    }
    public String API_GetSIPHeaderInternal(int line, String hdr) { return API_GetSIPHeader(line, hdr); }
    public String API_GetSIPMessage(int line, int dir, int type) {
        // dir 0: received, 1: sent; type 1: the INVITE, else the last message
        CallManager cm = sipStack(false);
        if (cm == null) return "";
        Endpoint ep = line == 0 ? cm.mainRegistration : (line > 0 ? cm.endpointForLine(line, false) : callOnLine(-1));
        // With no endpoint the stack-level copies are used; a sent non-INVITE then gives ""
        // because only the last sent INVITE is kept there.
        if (ep == null) return dir == 1 ? (type == 1 ? cm.lastSentInvite : "") : (type == 1 ? cm.lastRecInvite : (cm.lastReceived != null ? cm.lastReceived.text : ""));
        // For type 1 the INVITE kept on the endpoint is returned; otherwise the last message in
        // the chosen direction.
        if (type == 1) return dir == 1 ? ep.inviteSent : (ep.inviteReceived != null ? ep.inviteReceived.text : "");
        SipMessage m = dir == 1 ? ep.lastSent : ep.lastReceived;
        return m != null ? m.text : "";
    }
    public String API_GetStatus(int line, int strict) {
        // the status text of a line (line < 1: of the selected call, else the global status)
        Endpoint ep = callOnLine(line);
        // A call on the line gives the stack's status text for it.
        if (ep != null) return common.stack.statusText(ep);
        // With no call, line > 0 and strict > 0 give "Ready"; everything else gives the global
        // status.
        return line > 0 && strict > 0 ? "Ready" : API_GetGlobalStatus();
    }
    /**
     * Not strict.
     */
    public String API_GetStatus(int lineOrType) { return API_GetStatus(lineOrType, 0); }
    public SIPNotification.Status API_GetStatusEx(int lineOrType) {
        Endpoint ep = callOnLine(lineOrType);
        // Fields: STATUS, line, status text, peer, local user, 1 for outgoing or 2 for incoming,
        // an empty field, Call-ID; without a call line -1 and the global status. The line goes
        // through the same parser as queued notifications, so callers get the same object type.
        String line = ep != null ? "STATUS," + ep.sessionId3 + "," + common.stack.statusText(ep) + "," + ep.getOtherUsername() + "," + ep.getLocalUsername(true) + "," + (ep.outgoing ? 1 : 2) + ",," + ep.callId
            : "STATUS,-1," + API_GetGlobalStatus();
        SIPNotification n = API_ParseNotification(line);
        return n instanceof SIPNotification.Status ? (SIPNotification.Status) n : null;
    }
    public int API_GetStatusId(int lineOrType) {
        SIPNotification.Status st = API_GetStatusEx(lineOrType);
        // 0 when no Status object could be built.
        return st != null ? st.getStatus() : 0;
    }
    public String API_GetUDeviceID() {
        // the device id of this user of the machine: the MAC address with the system user name
        String mac = API_GetMAC();
        // The user name defaults to "", so a missing property hashes "MAC:".
        return mac.length() > 0 ? common.hash(mac + ":" + System.getProperty("user.name", "")) : "";
    }
    public String API_GetVersion() { return common == null ? "" : common.productVersion; }
    public String API_GetVideoDevice() { return common.videoDevice; }
    public String API_GetVideoDeviceList(int async, boolean strict) {
        // async: the list read again in the background (task 41), the one known so far returned
        if (async > 0) { common.refreshVideoDevices(1); return common.videoDeviceList != null ? common.videoDeviceList : ""; }
        return common.listDevices(1, true, "API_GetVideoDeviceList");
    }
    public int API_GetVideoEndpoint(int line) { Endpoint ep = callOnLine(line); return ep != null ? ep.remoteVideoPort() : -1; } // the peer's video port of the call
    /**
     * An RTSP URL is returned only while the RTSP server has a port above 0.
     */
    public String API_GetVideoRTPAddrForPlayback() { return common.rtspServer != null && common.rtspServer.port > 0 ? "rtsp://" + common.getLocalIp() + ":" + common.rtspServer.port : ""; }
    /**
     * line > 0 uses that call's own volume when set; any other line uses the global one.
     */
    public int API_GetVolume(int dev, int line) { return volumeOf(dev, line > 0 ? callOnLine(line) : null); }
    /**
     * Line -2: the global volume.
     */
    public int API_GetVolume(int dev) { return API_GetVolume(dev, -2); }
    public String API_GetWhitelist() { return common.whitelist; }
    public String API_GetWorkdir() { return common == null ? "" : common.workingDirectory; }
    /**
     * A string, not a boolean: "true" only when the frame exists and is visible.
     */
    public String API_GuiStarted() { return (frame != null && frame.isVisible()) ? "true" : "false"; }
    public boolean API_HandleCall(int flags) {
        // one button: accept a ringing call, else hang up the current one
        CallManager cm = sipStack(false);
        // The stack is not started for this.
        if (cm == null) return false;
        Endpoint in = cm.getIncomingEndpoint();
        // A ringing call always takes priority over hanging up.
        if (in != null) return in.accept();
        // With nothing ringing the selected call is hung up.
        return API_Hangup(-1, "");
    }
    public boolean API_Hangup(int line, String reasontext) {
        // line -2: all calls; line < 1: the selected line's call
        try {
            CallManager cm = sipStack(false);
            if (cm == null) return false;
            // Line -2 hangs up every call.
            if (line == -2) {
                boolean r = false;
                // Role-0 endpoints in states 1 through 14 are hung up; the loop goes on after a
                // failure and the result is true when any hang-up returned true.
                for (Object o : cm.endpoints) { Endpoint x = (Endpoint) o; if (x.role == 0 && x.state > 0 && x.state < 15) r |= x.hangup(reasontext); }
                return r;
            }
            Endpoint ep = callOnLine(line);
            // Other lines go through callOnLine, so -1 is the selected call.
            return ep != null && ep.hangup(reasontext);
        } catch (Throwable e) { common.logError(3, "API_Hangup", e); return false; }
    }
    public boolean API_Hangup() { return API_Hangup(-1, ""); }
    public boolean API_Hangup(int line) { return API_Hangup(line, ""); }
    public boolean API_HasLicenseLimit() { return PhoneCore.licenseServerKey == null || PhoneCore.licenseServerKey.length() < 3; } // no key the licence server gave: demo limits
    public int API_HiddenLine() {
        // a line with a live call that is not the selected line, -1 when there is none
        CallManager cm = sipStack(false);
        if (cm == null) return -1;
        for (Object o : cm.endpoints) { Endpoint ep = (Endpoint) o; if (ep.role == 0 && ep.sessionId3 > 0 && ep.sessionId3 != activeline && ep.state >= 2 && ep.state < 15) return ep.sessionId3; }
        return -1;
    }
    public boolean API_Hold(int line, boolean hold) {
        Endpoint ep = callOnLine(line);
        return ep != null && ep.hold(hold);
    }
    /**
     * direction > 0 puts the call on hold, anything else resumes it.
     */
    public boolean API_Hold(int line, int direction, int media) { return API_Hold(line, direction > 0); }
    public boolean API_HoldChange(int line) {
        Endpoint ep = callOnLine(line);
        // Toggle: holdState 2 resumes the call, any other state puts it on hold.
        return ep != null && ep.hold(ep.holdState != 2);
    }
    public String API_HTTPGet(String url) { return common.httpRequest(url, ""); }
    public boolean API_HTTPKeepAlive() { return true; } // a page's keep-alive poll of the API server: it only needs an answer
    /**
     * Success means a non-empty answer.
     */
    public boolean API_HTTPPost(String url, String data) { return common.httpRequest(url, data).length() > 0; }
    public String API_HTTPReq(String url, String data) { return common.httpRequest(url, data); }
    public boolean API_HTTPReqAsync(String url, String data) {
        // the answer comes as the notification "ANSWER,RESULT:...,REQUEST:url,EOFANSWER"
        new AsyncTask(common, AsyncTask.TASK_HTTP_REQ, url, data == null ? "" : data);
        // Returns whether url is non-empty.
        return url != null && url.length() > 0;
    }
    public boolean API_HTTPReqAsyncFavafone(String url, String data) {
        // the request only: its answer is logged, no notification
        new AsyncTask(common, AsyncTask.TASK_HTTP_REQ_SCURL, url, data == null ? "" : data);
        // Returns whether url is non-empty.
        return url != null && url.length() > 0;
    }
    public boolean API_Ignore(int line) {
        CallManager cm = sipStack(false);
        if (cm == null) return false;
        // line > 0 selects that line's call, otherwise the ringing call.
        Endpoint ep = line > 0 ? cm.endpointForLine(line, true) : cm.getIncomingEndpoint();
        return ep != null && ep.ignore();
    }
    public boolean API_Info(int line, String msg) {
        // a SIP INFO with the text as its body in the call's dialog
        try {
            Endpoint ep = callOnLine(line);
            // Only a call in state 7 gets the INFO.
            if (ep == null || ep.state != 7 || msg == null) return false;
            // The message goes in the call's dialog as text/plain.
            ep.sendRequest("INFO", "", "text/plain", msg);
            return true;
        } catch (Throwable e) { common.logError(3, "API_Info", e); return false; }
    }
    public int API_IsEncrypted() { return common.transportType >= 2 || PhoneCore.useEncryption ? 1 : 0; } // signalling over TLS, WSS or the encrypted tunnel
    /**
     * 0 also when the core is missing.
     */
    public int API_IsInCall() { return common != null && common.isInCall() ? 1 : 0; }
    public boolean API_IsIncomingVideo() {
        CallManager cm = sipStack(false);
        Endpoint ep = cm != null ? cm.getIncomingEndpoint() : null;
        // Compares the ringing call's video codec ID with -1020 as it stands.
        return ep != null && ep.getVideoCodec() == -1020;
    }
    public int API_IsMuted(int line) {
        Endpoint ep = callOnLine(line);
        // -1 without a call; otherwise the muteState API_Mute sets (0, 2, 3 or 4).
        return ep != null ? ep.muteState : -1;
    }
    public void API_IsNewBrowserConnection() {
        try {
            // Only an API server that exists is told about the new browser session.
            if (wpapi != null) wpapi.onNewBrowserSession();
        } catch (Throwable e) { common.logError(3, "API_IsNewBrowserConnection", e); }
    }
    public int API_IsOnHold(int line) {
        Endpoint ep = callOnLine(line);
        // -1 without a call; otherwise the call's holdState.
        return ep != null ? ep.holdState : -1;
    }
    public boolean API_IsOnline() { return common.getOnlineState() == 1; }
    public boolean API_IsRegistered() { return API_IsRegisteredEx() == 1; }
    public int API_IsRegisteredEx() {
        // the main registration's state: -1 none, 0 registering, 1 registered, 2 failed, 3 unregistered
        CallManager cm = sipStack(false);
        // A missing stack or main registration gives -1.
        return cm != null && cm.mainRegistration != null ? cm.mainRegistration.regState : -1;
    }
    public boolean API_IsSpeaking() {
        MediaSession ms = mediaOf(-1);
        AudioRecorder r = ms == null ? null : ms.recorder;
        // True when the active call's recorder has a voice detector whose current state is above
        // 0.
        return r != null && r.vad != null && r.vad.currentState() > 0;
    }
    /**
     * True when any of these holds: the API was terminated, or there is no core, no stack, or a
     * stack that is not running.
     */
    public boolean API_IsTerminated() { return PhoneCore.apiTerminated || common == null || common.stack == null || !common.stack.running; }
    public boolean API_JSSendTest(int count) {
        try {
            // test lines go the way of every notification: poll queue, API clients, page script, listener
            for (int i = 1; i <= count; i++) {
                // Lines are numbered from 1; 360 is passed to sendEvent as it stands.
                common.sendEvent("EVENT,EVENT,jssendtest " + PhoneCore.intToString(i) + " of " + PhoneCore.intToString(count), 360);
            }
            // A count of 0 or less sends nothing and returns false.
            return count > 0;
        } catch (Throwable e) { common.logError(3, "API_JSSendTest", e); }
        return false;
    }
    /**
     * Only licenseResult 2 gives text.
     */
    public String API_LcExpired() { return common != null && common.licenseResult == 2 ? common.licenseStateText : ""; } // the state text of an expired key, "" otherwise
    public String API_ListAccounts(int format, String markmain, boolean withstatus, String separator) {
        // markmain defaults to "" and the separator to ";".
        return common != null && common.accountManager != null ? common.accountManager.toDisplayString(format, markmain == null ? "" : markmain, withstatus, separator == null ? ";" : separator) : "";
    }
    public String API_ListAccounts() { return API_ListAccounts(2, "", false, ";"); }
    public String API_LoadFile(String filename) {
        // a write of the same file still running (API_SaveFile) is waited for, up to 5 s
        String path = common.workingDirectory + filename;
        // Up to 50 checks 100 ms apart, about 5 seconds; after that the file is read as it is.
        for (int i = 0; i < 50 && common.pendingFiles.contains("," + path + ","); i++) PhoneCore.sleepMs(100);
        // A missing file gives "".
        return new File(path).isFile() ? common.readTextFile(path, false) : "";
    }
    public boolean API_LoadFileRemote(String filename) {
        // from the HTTP address of the settings (http_addr); the content comes as the ANSWER notification
        if (common.httpAddr.length() < 1) return false;
        // The file name is appended to the HTTP address as it stands.
        new AsyncTask(common, AsyncTask.TASK_HTTP_REQ, common.httpAddr + filename, "");
        return true;
    }
    /**
     * Blocks for the answer; "" without an HTTP address.
     */
    public String API_LoadFileRemoteSync(String filename) { return common.httpAddr.length() < 1 ? "" : common.httpRequest(common.httpAddr + filename, ""); }
    public boolean API_MightStop() {
        if (common == null) return false;
        PutToDebugLog(3, "EVENT,might stop");
        // The log is flushed so its entries are on disk before the process may stop.
        common.flushLog();
        return true;
    }
    public boolean API_Mute(int line, boolean mute, int direction) {
        // direction 0: both, 1: microphone (sending), 2: speaker (playing); the media path reads Endpoint.muteState
        Endpoint ep = callOnLine(line);
        if (ep == null) return false;
        // Unmute gives 0; direction 1 gives 3, direction 2 gives 2, any other value (0) gives 4.
        ep.muteState = !mute ? 0 : direction == 1 ? 3 : direction == 2 ? 2 : 4;
        // The session's muted flag is set only for states 3 and 4, the ones including direction 1.
        if (ep.session != null) ep.session.muted = ep.muteState == 3 || ep.muteState == 4;
        // The status text changes to Muted or Speaking.
        ep.notifyStatus(mute ? "Muted" : "Speaking");
        return true;
    }
    public boolean API_Mute(int line, boolean mute) { return API_Mute(line, mute, 0); }
    public boolean API_MuteEx(int line, boolean mute, int direction) { return API_Mute(line, mute, direction); }
    public boolean API_NATKeepAlive(String server) {
        // a CRLF keep-alive to the server (or the SIP server)
        CallManager cm = sipStack(false);
        if (cm == null) return false;
        String hp = server != null && server.trim().length() > 0 ? server.trim() : cm.serverSetting();
        if (hp.length() < 1) return false;
        // resolveHost gives "" when the name cannot be resolved, and then nothing is sent.
        String ip = common.resolveHost(SipMessage.hostOf(hp));
        // Port 5060 is used when the address names none.
        return ip.length() > 0 && cm.sendText("\r\n\r\n", ip, SipMessage.portOf(hp, 5060));
    }
    public boolean API_NeedRatingRequest() { return false; } // no rating service in this build: the user is never asked
    public boolean API_NewUser(String user) { return false; } // signing up a user is a service of the maker's server; this build has none
    public String API_NextCallID(String callid) {
        // iterates the Call-IDs of the live calls: "" gives the first, a Call-ID the one after it, "" at the end
        CallManager cm = sipStack(false);
        if (cm == null) return "";
        // Example: live calls with IDs A, B and C give A for "", B for "A", "" for "C", and "" for
        // an unknown ID.
        boolean take = callid == null || callid.length() < 1;
        for (Object o : cm.endpoints) {
            Endpoint ep = (Endpoint) o;
            // Only role-0 endpoints in states 1 through 14 are listed.
            if (ep.role != 0 || ep.state < 1 || ep.state >= 15) continue;
            if (take) return ep.callId;
            if (ep.callId.equals(callid)) take = true;
        }
        return "";
    }
    public boolean API_NoUnregister() {
        CallManager cm = sipStack(false);
        if (cm == null) return false;
        // Only sets the stack's flag; nothing is sent here.
        cm.noUnregister = true;
        return true;
    }
    public boolean API_NumExists() {
        // asks the server API (serverapiurl) which of the contact ids have an account: task 5 reports SERVERCONTACTS
        // and sorts them into existingContacts / missingContacts; without ids, those of the contact list
        if (common.contactIds.length() < 1) {
            // The ID list is built from the contacts only when no IDs are set; it then stays
            // cached in contactIds.
            StringBuilder ids = new StringBuilder();
            // The SIP field is used, or the name when the SIP field is empty.
            for (String e : common.exContactList.split(";")) { String[] f = contactOf(e); String id = f[2].length() > 0 ? f[2] : f[0]; if (id.length() > 0) ids.append(ids.length() > 0 ? "," : "").append(id); }
            common.contactIds = ids.toString();
        }
        // Without a server API address or any IDs nothing is asked.
        if (common.serverApiUrl.length() < 1 || common.contactIds.length() < 1) return false;
        // Spaces are removed from the ID list before it goes into the request.
        new AsyncTask(common, AsyncTask.TASK_API_REQ, "numexists=" + common.contactIds.replace(" ", ""));
        return true;
    }
    public SIPNotification API_ParseNotification(String text) {
        try {
            if (text == null) return null;
            // Surrounding whitespace is trimmed before any prefix test.
            String line = text.trim();
            // also takes a line as the API server pushes it: WPNOTIFICATION,<line>,NEOL
            if (line.startsWith("WPNOTIFICATION,")) line = line.substring(15);
            // Example: "WPNOTIFICATION,STATUS,1,Ringing,NEOL" becomes "STATUS,1,Ringing".
            if (line.endsWith(",NEOL")) line = line.substring(0, line.length() - 5);
            if (line.length() < 1) return null;
            // Limit -1 keeps empty trailing fields.
            String[] f = line.split(",", -1);
            // each parser reads fixed positions, so missing trailing fields are padded with ""
            switch (f[0].trim().toUpperCase(Locale.ROOT)) {
            // The type word is trimmed and upper-cased with Locale.ROOT, so "status" is matched in
            // any locale.
            case "STATUS": { SIPNotification.Status n = new SIPNotification.Status(common); n.Parse(line, notificationParts(f, 23)); return n; }
            case "CDR": { SIPNotification.CDR n = new SIPNotification.CDR(common); n.Parse(line, notificationParts(f, 14)); return n; }
            case "LOG": { SIPNotification.Log n = new SIPNotification.Log(common); n.Parse(line, notificationParts(f, 2)); return n; }
            case "EVENT": { SIPNotification.Event n = new SIPNotification.Event(common); n.Parse(line, notificationParts(f, 2)); return n; }
            case "POPUP": { SIPNotification.Popup n = new SIPNotification.Popup(common); n.Parse(line, notificationParts(f, 2)); return n; }
            case "LINE": { SIPNotification.Line n = new SIPNotification.Line(common); n.Parse(line, notificationParts(f, 2)); return n; }
            case "REGISTER": { SIPNotification.Register n = new SIPNotification.Register(common); n.Parse(line, notificationParts(f, 9)); return n; }
            case "PRESENCE": { SIPNotification.Presence n = new SIPNotification.Presence(common); n.Parse(line, notificationParts(f, 6)); return n; }
            case "BLF": { SIPNotification.BLF n = new SIPNotification.BLF(common); n.Parse(line, notificationParts(f, 5)); return n; }
            case "DTMF": { SIPNotification.DTMF n = new SIPNotification.DTMF(common); n.Parse(line, notificationParts(f, 4)); return n; }
            case "INFO": { SIPNotification.INFO n = new SIPNotification.INFO(common); n.Parse(line, notificationParts(f, 4)); return n; }
            case "USSD": { SIPNotification.USSD n = new SIPNotification.USSD(common); n.Parse(line, notificationParts(f, 3)); return n; }
            case "CHAT": { SIPNotification.Chat n = new SIPNotification.Chat(common); n.Parse(line, notificationParts(f, 6)); return n; }
            case "CHATREPORT": { SIPNotification.ChatReport n = new SIPNotification.ChatReport(common); n.Parse(line, notificationParts(f, 8)); return n; }
            case "CHATCOMPOSING": { SIPNotification.ChatComposing n = new SIPNotification.ChatComposing(common); n.Parse(line, notificationParts(f, 4)); return n; }
            case "START": { SIPNotification.Start n = new SIPNotification.Start(common); n.Parse(line, notificationParts(f, 2)); return n; }
            case "STOP": { SIPNotification.Stop n = new SIPNotification.Stop(common); n.Parse(line, notificationParts(f, 2)); return n; }
            case "SHOULDRESET": { SIPNotification.ShouldReset n = new SIPNotification.ShouldReset(common); n.Parse(line, notificationParts(f, 2)); return n; }
            case "GROUP": { SIPNotification.Group n = new SIPNotification.Group(common); n.Parse(line, notificationParts(f, 3)); return n; }
            case "VREC": { SIPNotification.Vrec n = new SIPNotification.Vrec(common); n.Parse(line, notificationParts(f, 8)); return n; }
            case "PLAYREADY": { SIPNotification.PlayReady n = new SIPNotification.PlayReady(common); n.Parse(line, notificationParts(f, 4)); return n; }
            case "SIP": { SIPNotification.SIP n = new SIPNotification.SIP(common); n.Parse(line, notificationParts(f, 3)); return n; }
            case "BLOCK": { SIPNotification.Block n = new SIPNotification.Block(common); n.Parse(line, notificationParts(f, 2)); return n; }
            case "VAD": { SIPNotification.VAD n = new SIPNotification.VAD(common); n.Parse(line, notificationParts(f, 2)); return n; }
            case "RTPE": { SIPNotification.RTPE n = new SIPNotification.RTPE(common); n.Parse(line, notificationParts(f, 3)); return n; }
            case "RTPT": { SIPNotification.RTPT n = new SIPNotification.RTPT(common); n.Parse(line, notificationParts(f, 7)); return n; }
            case "RTPSTAT": { SIPNotification.RTPStat n = new SIPNotification.RTPStat(common); n.Parse(line, notificationParts(f, 6)); return n; }
            // CREDIT, RATING, SERVERCONTACTS and ANSWER get the unpadded fields, so their parsers
            // see exactly as many fields as the line has.
            case "CREDIT": { SIPNotification.Credit n = new SIPNotification.Credit(common); n.Parse(line, f); return n; }
            case "RATING": { SIPNotification.Rating n = new SIPNotification.Rating(common); n.Parse(line, f); return n; }
            case "MWI": { SIPNotification.MWI n = new SIPNotification.MWI(common); n.Parse(line, notificationParts(f, 5)); return n; }
            case "SERVERCONTACTS": { SIPNotification.ServerContacts n = new SIPNotification.ServerContacts(common); n.Parse(line, f); return n; }
            case "NEWUSER": { SIPNotification.NewContact n = new SIPNotification.NewContact(common); n.Parse(line, notificationParts(f, 2)); return n; }
            case "ANSWER": { SIPNotification.Answer n = new SIPNotification.Answer(common); n.Parse(line, f); return n; }
            case "VIDEO": { SIPNotification.Video n = new SIPNotification.Video(common); n.Parse(line, notificationParts(f, 27)); return n; }
            case "SRS": { SIPNotification.SRS n = new SIPNotification.SRS(common); n.Parse(line, notificationParts(f, 14)); return n; }
            case "LICKEY": { SIPNotification.LicenseKey n = new SIPNotification.LicenseKey(common); n.parse(line, notificationParts(f, 2)); return n; }
            case "APIRESULT": { SIPNotification.APIResult n = new SIPNotification.APIResult(common); n.parse(line, notificationParts(f, 3)); return n; }
            }
            // ACCOUNT and MEDIA lines have no parser, other words are no notification type
            SIPNotification n = new SIPNotification(common);
            // The fallback keeps the whole line, so a caller can still read an unknown type's
            // text.
            n.notification_string = line;
            // ACCOUNT and MEDIA get their type constants; any other word keeps the plain object's
            // default type.
            if (f[0].trim().equalsIgnoreCase("ACCOUNT")) n.notification_type = SIPNotification.NOTIFICATION_ACCOUNT;
            else if (f[0].trim().equalsIgnoreCase("MEDIA")) n.notification_type = SIPNotification.NOTIFICATION_MEDIA;
            return n;
        } catch (Throwable e) { common.logError(3, "API_ParseNotification", e); }
        return null;
    }
    private static String[] notificationParts(String[] fields, int count) {
        // Enough fields: the same array is returned, not a copy.
        if (fields.length >= count) return fields;
        // Example: 3 fields and count 23 give 23 entries, the last 20 set to "" instead of the
        // nulls Arrays.copyOf leaves.
        String[] parts = Arrays.copyOf(fields, count);
        Arrays.fill(parts, fields.length, count, "");
        return parts;
    }
    public boolean API_PeerIsMizu(int line) {
        // the peer of the call names this product in its User-Agent (or Server) header
        Endpoint ep = callOnLine(line);
        // The received INVITE is preferred; otherwise the last message received on the call.
        SipMessage m = ep == null ? null : ep.inviteReceived != null ? ep.inviteReceived : ep.lastReceived;
        if (m == null) return false;
        // User-Agent is used, or Server when User-Agent is empty.
        String ua = m.getHeader("User-Agent").length() > 0 ? m.getHeader("User-Agent") : m.getHeader("Server");
        // Case-insensitive prefix test against the product name.
        return ua.toLowerCase().startsWith(PhoneCore.productName.toLowerCase());
    }
    public boolean API_PlayBuff(boolean pcm, byte[] buf, int len, boolean loop, String name, int sampleRate, int flags) {
        // pcm: 16-bit LE mono at sampleRate; else the bytes of a sound file (WAV, AU, AIFF).
        try {
            // A null buffer or a length below 1 is refused.
            if (common == null || buf == null || len < 1) return false;
            if (pcm) {
                // Copying keeps later writes to the caller's buffer out of the sound; a len larger
                // than the buffer is cut to its length.
                byte[] data = Arrays.copyOf(buf, Math.min(len, buf.length));
                if (!loop) {
                    // Not looped: played once through the core's playAudio.
                    common.playAudio(1, null, true, data, data.length, null, sampleRate, 0);
                    return true;
                }
                // Looped: played on a sound thread, at 8000 Hz when no rate is given, until
                // stopSounds.
                return startSound(data, sampleRate > 0 ? sampleRate : 8000, true, true, false, null, "", false, true);
            }
            // Non-PCM data is parsed as a sound file from the first len bytes.
            javax.sound.sampled.AudioInputStream in = javax.sound.sampled.AudioSystem.getAudioInputStream(new ByteArrayInputStream(buf, 0, len));
            int rate = (int) in.getFormat().getSampleRate();
            // Played at the file's own rate, without a call.
            return startSound(readPcm(in, rate), rate, loop, true, false, null, "", false, true);
        } catch (Throwable e) {
            common.logError(3, "API_PlayBuff " + name, e);
            return false;
        }
    }
    public boolean API_PlaySound(int start, String file, int looping, boolean async, boolean islocal, boolean toremotepeer, int line, String audiodevice, boolean isring) {
        // start 0 stops the sounds; else file (path or URL of a WAV/AU/AIFF) is played locally
        // (islocal) and/or into the call on line (toremotepeer); looping > 0 repeats until stopped.
        try {
            if (common == null) return false;
            if (start == 0) {
                // start 0 stops every running sound, not only the one started with this file.
                stopSounds();
                return true;
            }
            if (file == null || file.trim().length() < 1) return false;
            // The call's media is looked up only for toremotepeer.
            MediaSession ms = toremotepeer ? mediaOf(line) : null;
            // No call to play into and no local playback leaves nothing to do.
            if (toremotepeer && ms == null && !islocal) return false;
            String f = file.trim();
            // URLs with http, https or file prefixes are opened as URLs; anything else as a path.
            javax.sound.sampled.AudioInputStream in = f.toLowerCase().startsWith("http://") || f.toLowerCase().startsWith("https://") || f.toLowerCase().startsWith("file:")
                ? javax.sound.sampled.AudioSystem.getAudioInputStream(new URL(f))
                : javax.sound.sampled.AudioSystem.getAudioInputStream(new File(f));
            // Resampling to the call's rate lets the sound be mixed into the call; without a call
            // the file's rate is kept.
            int rate = ms != null ? ms.sampleRate : (int) in.getFormat().getSampleRate();
            byte[] pcm;
            // The stream is closed even when decoding fails.
            try { pcm = readPcm(in, rate); } finally { in.close(); }
            if (common.logLevel >= 5) common.log(5, "EVENT,play sound " + f + " (" + pcm.length + " bytes at " + rate + ")");
            // Playback is local when islocal is set or there is no call; it is made async when
            // looping, because joining a looping thread would block until stopSounds.
            return startSound(pcm, rate, looping > 0, islocal || ms == null, ms != null, ms, audiodevice, isring, async || looping > 0);
        } catch (Throwable e) {
            common.logError(3, "API_PlaySound " + file, e);
            return false;
        }
    }

    // Audio state of the phone: volumes 0..100 (50 = unchanged level), the running sounds.
    public int volumeIn = 50;
    /**
     * Global speaker volume.
     */
    public int volumeOut = 50;
    /**
     * Global ringer volume.
     */
    public int volumeRing = 50;
    /**
     * Sound threads add themselves on start and remove themselves when done; the list is
     * synchronized because those threads change it.
     */
    final java.util.List<Thread> soundThreads = Collections.synchronizedList(new ArrayList<Thread>());
    /**
     * Raising this number stops every sound started before the change; each sound thread compares
     * it with the value it started with.
     */
    volatile int soundGeneration = 0;

    /** The media of the call on line (-1, or no such line: the active call); null without one. */
    MediaSession mediaOf(int line) {
        Endpoint ep = line >= 0 ? findEndpoint(line, false) : null;
        if (ep == null) ep = common.activeEndpoint();
        return ep == null ? null : ep.session;
    }

    /** The volume of a device (0 mic, 1 speaker, 2 ringer): in a call (ep), the call's own where one was set for its line. */
    int volumeOf(int dev, Endpoint ep) {
        // A per-call entry below 0 counts as unset, so the global value is used; the ringer (dev
        // 2) always uses the global one.
        if (ep != null && dev != 2 && ep.volume[dev == 0 ? 0 : 1] >= 0) return ep.volume[dev == 0 ? 0 : 1];
        return dev == 0 ? volumeIn : (dev == 2 ? volumeRing : volumeOut);
    }

    /** Gain for a device from its volume (volumeOf). */
    public float getGain(int dev, Endpoint ep) {
        // 50 gives gain 1.0, 100 gives 2.0 and 25 gives 0.5; a negative volume gives 1.0.
        int v = volumeOf(dev, ep);
        return v < 0 ? 1.0f : v / 50.0f;
    }

    /** Reads a sound stream as 16-bit LE mono PCM at rate. */
    static byte[] readPcm(javax.sound.sampled.AudioInputStream in, int rate) throws IOException {
        // Steps: convert to 16-bit signed little-endian at the source rate and channel count,
        // average the channels to mono, then resample to rate.
        javax.sound.sampled.AudioFormat src = in.getFormat();
        javax.sound.sampled.AudioFormat lin = new javax.sound.sampled.AudioFormat(src.getSampleRate(), 16, src.getChannels(), true, false);
        javax.sound.sampled.AudioInputStream s = javax.sound.sampled.AudioSystem.getAudioInputStream(lin, in);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        // Reads until read returns 0 or less.
        for (int n = s.read(b); n > 0; n = s.read(b)) o.write(b, 0, n);
        s.close();
        byte[] pcm = o.toByteArray();
        int ch = src.getChannels();
        // Multichannel audio is averaged; the mono array is 1/ch of the length.
        if (ch > 1) {
            byte[] mono = new byte[pcm.length / ch];
            // i walks mono bytes; mono frame i/2 starts at source byte i*ch. Example with stereo:
            // mono byte 4 (frame 2) reads the samples at source bytes 8 and 10.
            for (int i = 0; i + 1 < mono.length; i += 2) {
                int sum = 0;
                for (int c = 0; c < ch; c++) sum += AudioUtil.readSample(pcm, i * ch + 2 * c, false);
                AudioUtil.writeSample((short) (sum / ch), mono, i, false);
            }
            pcm = mono;
        }
        int from = (int) src.getSampleRate();
        // No resampling when the rates match or the source rate is unknown (0 or less).
        if (from != rate && from > 0) {
            // The buffer is sized by resampledLength and trimmed to the number of bytes written.
            byte[] r = new byte[PhoneCore.resampledLength(pcm.length, from, rate)];
            int n = PhoneCore.resample(pcm, 0, pcm.length, r, 0, from, rate);
            pcm = Arrays.copyOf(r, n);
        }
        return pcm;
    }

    /**
     * Plays pcm (16-bit LE mono at rate) on its own thread: locally on device (or the ring device),
     * into the call ms (mixed with the microphone), or both; loop repeats until stopSounds.
     * Without async the call returns when the sound has played.
     */
    boolean startSound(final byte[] pcm, final int rate, final boolean loop, final boolean local, final boolean remote, final MediaSession ms, final String device, final boolean ring, boolean async) {
        // Under 2 bytes there is not one 16-bit sample.
        if (pcm == null || pcm.length < 2) return false;
        // The generation at the start; stopSounds changes the field, and every check below then
        // fails.
        final int generation = soundGeneration;
        Thread t = new Thread() {
            public void run() {
                AudioPlayer p = null;
                try {
                    if (local) {
                        // An explicit device wins; otherwise the ringer device for ring sounds
                        // when one is set, else the output device.
                        String dev = device != null && device.length() > 0 ? device : (ring && common.audioDeviceRing.length() > 0 ? common.audioDeviceRing : common.audioDeviceOut);
                        p = new AudioPlayer(common, null, -1, rate, dev);
                        // Device 2 marks ringer playback and 1 the speaker, which decides the
                        // volume the player uses.
                        p.device = ring ? 2 : 1;
                        p.start();
                        // The running local player is published in the core.
                        common.localPlayer = p;
                    }
                    // 100 ms of samples per step. Example: rate 8000 gives 8000/50 = 160 samples
                    // per 20 ms, times 2 bytes and 5 steps, 1600 bytes.
                    int chunk = rate / 50 * 2 * 5;
                    // Repeats while looping, not stopped and, for call playback, while the call's
                    // media is open.
                    do {
                        for (int i = 0; i < pcm.length && generation == soundGeneration; i += chunk) {
                            int n = Math.min(chunk, pcm.length - i);
                            // Throttle: waits while more than 10 packets are queued locally or the
                            // call's stream holds more than rate*2/5 bytes (3200 bytes, 200 ms, at
                            // 8000 Hz); each wait is 10 ms and stops on stopSounds.
                            while (generation == soundGeneration && ((p != null && p.playQueue.packetCount() > 10) || (remote && ms.recorder != null && ms.recorder.streamed.size() > rate * 2 / 5))) {
                                Thread.sleep(10L);
                            }
                            if (p != null) p.addPcm(pcm, i, n);
                            // The call's recorder mixes the samples with the microphone (last
                            // argument false).
                            if (remote && ms.recorder != null) ms.recorder.addStream(pcm, i, n, false);
                        }
                    } while (loop && generation == soundGeneration && !ms_closed(ms, remote));
                    // Queued audio is drained only after a normal end; a stopped sound ends at
                    // once.
                    if (p != null && generation == soundGeneration) p.drain();
                } catch (Throwable e) {
                    common.logError(3, "sound", e);
                }
                // The player is closed on a task; the flag tells it whether the sound was stopped.
                if (p != null) new AsyncTask(common, AsyncTask.TASK_AUDIO_CLOSE_PLAYER, p, generation != soundGeneration, 0, "");
                // Cleared only when it is still this sound's player, so a newer sound's player is
                // not lost.
                if (common.localPlayer == p) common.localPlayer = null;
                soundThreads.remove(this);
            }
        };
        // Daemon, so a looping sound never keeps the VM alive.
        t.setDaemon(true);
        t.setName("sound");
        soundThreads.add(t);
        t.start();
        // Without async the caller waits for the end; an interrupt returns early and the sound
        // goes on.
        if (!async) {
            try {
                t.join();
            } catch (InterruptedException e) {
            }
        }
        return true;
    }

    static boolean ms_closed(MediaSession ms, boolean remote) {
        // Only call playback can end this way; local playback is never closed by it.
        return remote && (ms == null || ms.closed);
    }

    /** Stops every sound started by API_PlaySound/API_PlayBuff/ring tones. */
    void stopSounds() {
        // Threads are not interrupted; each one sees the new number at its next check, within one
        // 10 ms wait or one 100 ms chunk.
        soundGeneration++;
    }
    public boolean API_PlayTone(int toneType) {
        if (common == null) return false;
        // -1 is passed to the tone task as it stands.
        new AsyncTask(common, AsyncTask.TASK_PLAY_TONE, toneType, -1);
        return true;
    }

    static byte[] toneBuffer(int rate, double f1, double f2, int onMs, int offMs, int count) {
        // Example: rate 8000, 1000 ms on, 4000 ms off, count 1 give on 8000 and off 32000 samples,
        // 80000 bytes; the off part stays zero.
        int on = rate * onMs / 1000, off = rate * offMs / 1000;
        byte[] pcm = new byte[(on + off) * count * 2];
        for (int c = 0; c < count; c++) {
            for (int i = 0; i < on; i++) {
                // Two sines at amplitude 5000 sum to at most 10000, inside the 16-bit range; f2 of
                // 0 gives a single tone.
                double v = Math.sin(2 * Math.PI * f1 * i / rate) + (f2 > 0 ? Math.sin(2 * Math.PI * f2 * i / rate) : 0);
                AudioUtil.writeSample((short) (v * 5000), pcm, 2 * (c * (on + off) + i), false);
            }
        }
        return pcm;
    }
    /**
     * Clears the queue.
     */
    public String API_Poll() { return API_Poll(true); }
    public String API_Poll(boolean flag) {
        try {
            // every queued notification line, each ended by CRLF; flag false leaves them queued
            StringBuilder sb = new StringBuilder();
            synchronized (common.notificationQueue) {
                // Reading and clearing happen under one lock, so no line added in between is lost.
                for (String line : common.notificationQueue) sb.append(line).append("\r\n");
                if (flag) common.notificationQueue.clear();
            }
            return sb.toString();
        } catch (Throwable e) { common.logError(3, "API_Poll", e); }
        return "";
    }
    public String API_PollSync() { return API_PollSync(true); }
    public String API_PollSync(boolean flag) {
        try {
            // waits up to 2 seconds for a notification when none is queued yet
            synchronized (common.notificationQueue) {
                // wait releases the lock while waiting; a notify on the queue or the 2-second
                // timeout ends it, and an empty queue then gives "".
                if (common.notificationQueue.isEmpty()) common.notificationQueue.wait(2000);
            }
            return API_Poll(flag);
        } catch (Throwable e) { common.logError(3, "API_PollSync", e); }
        return "";
    }
    public boolean API_PushContactlist(String userlist) {
        // the users (comma separated) that the server API is asked about
        if (userlist == null || userlist.trim().length() < 1) return false;
        // Replaces the ID list for API_NumExists.
        common.contactIds = userlist.trim();
        return API_NumExists();
    }
    public boolean API_RecFiles_Clear() {
        // forgets the recordings waiting for upload; the files stay
        if (common == null) return false;
        common.pendingUploads = "";
        // The save runs from QuariviaTick a second after this time.
        asynccfgsave = PhoneCore.now();
        return true;
    }
    public boolean API_RecFiles_Del() {
        // deletes the recordings in the recording folder
        if (common == null) return false;
        boolean ok = true;
        // Every file is tried even after a failure; ok ends false when any delete failed.
        for (File f : recFiles()) ok = f.delete() && ok;
        // The last recording is forgotten even when a delete failed.
        common.lastRecording = "";
        return ok;
    }
    public boolean API_RecFiles_Upload() { return API_RecFiles_UploadEx("", ""); }
    public boolean API_RecFiles_UploadEx(String filelist, String ftp) {
        // uploads the listed files (comma separated; none: every recording in the recording folder) to the
        // ftp URL, or, when it is empty, to the recording upload address (voicerecftp_addr)
        try {
            if (common == null) return false;
            List<String> files = new ArrayList<String>();
            // Names may be separated by commas or semicolons; empty names are skipped.
            for (String f : (filelist == null ? "" : filelist).split("[,;]")) if (f.trim().length() > 0) files.add(f.trim());
            if (files.isEmpty()) for (File f : recFiles()) files.add(f.getPath());
            if (files.isEmpty()) return false;
            String url = ftp == null ? "" : ftp.trim();
            for (String f : files) {
                // With an FTP URL each file goes there; otherwise the uploader without a URL, with
                // the core's retry count, is used.
                if (url.length() > 0) new FtpUploader(url, f, "", common, true).start();
                else new FtpUploader(f, "", common, common.uploadRetry, true, false).start();
            }
            return true;
        } catch (Throwable e) { common.logError(3, "API_RecFiles_UploadEx", e); }
        return false;
    }
    /** The recordings in the recording folder, named as API_VoiceRecord names them (and their mp3/ogg/gsm forms). */
    File[] recFiles() {
        // The user directory is used, or the current directory when it is empty.
        String dir = common.userDirectory != null && common.userDirectory.length() > 0 ? common.userDirectory : ".";
        // Only names starting with the prefix plus "rec_" and ending in .wav, .mp3, .ogg or .gsm
        // are listed.
        File[] fs = new File(dir).listFiles((d, n) -> n.startsWith(common.voiceRecFilenamePrefix + "rec_") && n.matches(".*\\.(wav|mp3|ogg|gsm)"));
        // listFiles returns null for a missing folder; an empty array is returned then.
        return fs == null ? new File[0] : fs;
    }
    /**
     * record > 0 starts recording the selected call, anything else stops it.
     */
    public boolean API_Record(int record) { return API_VoiceRecord(record > 0 ? 1 : 0, 1, "", -1); }
    public boolean API_Register(String server, String username, String password, String authname, String displayname) {
        try {
            // The stack is started first, so registration can run at once.
            CallManager cm = sipStack(true);
            if (cm == null) return false;
            // The server goes into both the field and the static server address.
            if (server != null && server.length() > 0) { SetFieldServer(server, true, 7); PhoneCore.serverAddress = server; }
            if (username != null && username.length() > 0) SetFieldUsername(username);
            if (password != null && password.length() > 0) { SetFieldPwd(password); common.password = password; }
            if (authname != null && authname.length() > 0) SetFieldAuthusername(authname);
            if (displayname != null && displayname.length() > 0) SetFieldDisplayname(displayname);
            // Every empty argument is replaced by its field's value.
            return cm.registerAccount(server != null && server.length() > 0 ? server : cm.serverSetting(), username != null && username.length() > 0 ? username : GetFieldUsername(),
                password != null && password.length() > 0 ? password : GetFieldPwd(), authname != null && authname.length() > 0 ? authname : GetFieldAuthusername(),
                displayname != null && displayname.length() > 0 ? displayname : GetFieldDisplayname(), "api");
        } catch (Throwable e) { common.logError(3, "API_Register", e); return false; }
    }
    public boolean API_Register() {
        CallManager cm = sipStack(true);
        // Registers the main account from the current settings.
        return cm != null && cm.registerMain("api");
    }
    /**
     * Arguments are reordered: host becomes the server, and no auth name is given.
     */
    public boolean API_Register(String username, String password, String host, String displayName, String moreParams, boolean useTls) { return API_Register(host, username, password, "", displayName); }
    public boolean API_Registered() { return API_IsRegistered(); }
    public boolean API_RegisterEx(String accounts) {
        // a ";" separated list of accounts (each as API_AddAccount(String) takes it): stored and registered
        boolean ok = AccountManager.applyAccountsString(accounts);
        // The result reflects only applyAccountsString; registration runs when the stack could be
        // started.
        CallManager cm = sipStack(true);
        if (cm != null) cm.registerAccounts("registerex");
        return ok;
    }
    public boolean API_RegisterNoParam() { return API_Register(); }
    public boolean API_Reject(int line) { return API_RejectEx(line, ""); }
    public boolean API_RejectEx(int line, String reasontext) {
        CallManager cm = sipStack(false);
        if (cm == null) return false;
        Endpoint ep = line > 0 ? cm.endpointForLine(line, true) : cm.getIncomingEndpoint();
        // CR and LF become spaces so the text cannot break the response's header lines; default
        // "Busy Here".
        return ep != null && ep.reject(486, reasontext != null && reasontext.length() > 0 ? reasontext.replace("\r", " ").replace("\n", " ") : "Busy Here");
    }
    public void API_RequestStatus() {
        CallManager cm = sipStack(false);
        // Status is refreshed only when a stack exists.
        if (cm != null) cm.refreshStatus();
    }
    public boolean API_ReStart() {
        // A fast stop sets stopped, so API_Start really starts again instead of returning at once.
        API_Stop(1);
        return API_Start();
    }
    public boolean API_RTPHeaderExtension(int line, int profile, String extension) {
        // the call's RTP carries the header extension (hex text) from now on; an empty one ends it
        MediaSession ms = mediaOf(line);
        // Line -1 means the active call.
        if (ms == null || extension == null) return false;
        byte[] data = common.convertExtraHeader(extension);
        // A non-empty text that does not convert is refused; empty text gives null data, which
        // ends the extension.
        if (data == null && extension.trim().length() > 0) return false;
        ms.setHeaderExtension(profile, data);
        return true;
    }
    /**
     * The int goes in as eight hex digits. Example: 255 becomes "000000ff".
     */
    public boolean API_RTPHeaderExtension(int line, int id, int data) { return API_RTPHeaderExtension(line, id, String.format("%08x", data)); }
    public String API_RTPStat(int line) {
        if (common == null) return "";
        // Any line other than -1, or no endpoint list, gives one call's statistics.
        if (line != -1 || common.endpoints == null || common.endpoints.endpoints == null) {
            MediaSession ms = mediaOf(line);
            return ms == null ? "" : ms.getStats();
        }
        StringBuilder sb = new StringBuilder();
        // The list is iterated while holding its lock.
        synchronized (common.endpoints.endpoints) {
            for (Object o : common.endpoints.endpoints) {
                Endpoint ep = (Endpoint) o;
                if (ep == null || ep.session == null) continue;
                sb.append("line ").append(ep.index).append(": ").append(ep.session.getStats()).append("\r\n");
            }
        }
        return sb.toString();
    }
    public boolean API_SaveFile(String filename, String content) {
        // written as text in the working folder by a background task; API_LoadFile waits for it
        if (filename == null || filename.length() < 1) return false;
        // The file name is appended to the working directory as it stands.
        String path = common.workingDirectory + filename;
        // The ",path," marker makes API_LoadFile wait until the write finishes.
        synchronized (common.pendingFiles) { common.pendingFiles = common.pendingFiles + "," + path + ","; }
        new AsyncTask(common, AsyncTask.TASK_WRITE_TEXT_FILE, content == null ? "" : content, path);
        return true;
    }
    public boolean API_SaveFileRaw(String fileName, String content) {
        // each character one byte, as it came
        if (fileName == null || fileName.length() < 1) return false;
        AsyncTask t = new AsyncTask(common);
        t.taskType = AsyncTask.TASK_WRITE_BINARY_FILE;
        // ISO-8859-1 turns characters 0 to 255 into one byte each; other characters become '?'.
        t.binaryData = (content == null ? "" : content).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        t.intArg1 = t.binaryData.length;
        t.strArg1 = common.workingDirectory + fileName;
        // Marked as pending before the task starts, like API_SaveFile.
        synchronized (common.pendingFiles) { common.pendingFiles = common.pendingFiles + "," + t.strArg1 + ","; }
        t.start();
        return true;
    }
    /**
     * False without an HTTP address or when the post gets an empty answer.
     */
    public boolean API_SaveFileRemote(String filename, String content) {
        // posted to the HTTP address of the settings (http_addr)
        return common.httpAddr.length() > 0 && API_HTTPPost(common.httpAddr + filename, content);
    }
    public boolean API_ScreenShare(String peer) {
        // the screen into the call with the peer, else a new call to the peer with the screen
        CallManager cm = sipStack(false);
        // The first call in state 7 whose peer user matches gets the screen as video; a peer given
        // as user@host is compared by its user part.
        if (cm != null) for (Object o : cm.endpoints) { Endpoint x = (Endpoint) o; if (x.role == 0 && x.state == 7 && x.getOtherUsername().equals(peer.indexOf('@') > 0 ? SipMessage.userOf(peer) : peer)) return API_AddVideo(x.sessionId3, 2, 2); }
        // Without such a call a new screen-share call to the peer is made.
        return API_SoftphoneScreenshare(peer);
    }
    /**
     * Accepts the peer's screen share.
     */
    public boolean API_ScreenShareAccept(String peer) { return videoAnswer(peer, 1); }
    /**
     * Refuses the peer's screen share.
     */
    public boolean API_ScreenShareReject(String peer) { return videoAnswer(peer, 0); }
    public boolean API_SendChat(int line, String peer, String group, String message, int msgid) {
        try {
            if (message == null) return false;
            CallManager cm = sipStack(true);
            // Both flags are false here; API_SendChatIsComposing sets the sixth argument and
            // API_SendUSSD the seventh.
            return cm != null && cm.sendChat(line, peer, group, message, msgid, false, false);
        } catch (Throwable e) { common.logError(3, "API_SendChat", e); return false; }
    }
    public boolean API_SendChat(String dest, String text) { return API_SendChat(-1, dest, "", text, 0); }
    public boolean API_SendChat(int line, String dest, String text) { return API_SendChat(line, dest, "", text, 0); }
    public boolean API_SendChat(int line, String dest, String group, String text) { return API_SendChat(line, dest, group, text, 0); }
    public boolean API_SendChatIsComposing(int line, String peer) {
        try {
            CallManager cm = sipStack(true);
            return cm != null && cm.sendChat(line, peer, "", "", 0, true, false);
        } catch (Throwable e) { common.logError(3, "API_SendChatIsComposing", e); return false; }
    }
    public boolean API_SendSIP(String msg) {
        // sends a raw SIP message to the SIP server
        CallManager cm = sipStack(true);
        // The stack is started if needed; an empty message is refused.
        if (cm == null || msg == null || msg.trim().length() < 1) return false;
        String hp = cm.serverSetting();
        if (hp.length() < 1) return false;
        // CRLF is first reduced to LF so existing CRLFs do not become CR CR LF; every LF then
        // becomes CRLF.
        String text = msg.replace("\r\n", "\n").replace("\n", "\r\n");
        // Ensures a blank line ends the headers. Example: "A\nB" becomes "A\r\nB\r\n\r\n"; text
        // ending in CRLF gets one more CRLF.
        if (!text.contains("\r\n\r\n")) text = text.endsWith("\r\n") ? text + "\r\n" : text + "\r\n\r\n";
        return cm.sendText(text, common.resolveHost(SipMessage.hostOf(hp)), SipMessage.portOf(hp, 5060));
    }
    public boolean API_SendSIPMessage(int line, String msg, String body, String account, String target) {
        // a full SIP message goes out as it is; else msg is a request method sent in the line's dialog, or out of dialog to target
        try {
            if (msg == null || msg.trim().length() < 1) return false;
            // Text containing "SIP/2.0" is sent raw to the server.
            if (msg.contains("SIP/2.0")) return API_SendSIP(msg);
            CallManager cm = sipStack(true);
            if (cm == null) return false;
            String method = msg.trim().toUpperCase();
            String ctype = body != null && body.length() > 0 ? "text/plain" : "";
            Endpoint ep = line > 0 ? cm.endpointForLine(line, true) : null;
            // Sent in the dialog only when the call has a remote tag.
            if (ep != null && ep.remoteTag.length() > 0) { ep.sendRequest(method, "", ctype, body); return true; }
            // Out of dialog a target is needed.
            if (target == null || target.trim().length() < 1) return false;
            Endpoint o = cm.newCall(-1);
            if (o == null) return false;
            // A one-off endpoint: no line and state 15, which the live-call loops (state below 15)
            // skip, so it is never shown as a call.
            o.sessionId3 = 0;
            o.outgoing = true;
            String t = target.trim();
            // Example: "bob" becomes "sip:bob@" plus the endpoint's domain; "bob@host" becomes
            // "sip:bob@host".
            o.remoteUri = t.startsWith("sip:") ? t : "sip:" + t + (t.contains("@") ? "" : "@" + o.domain());
            o.remoteTarget = o.remoteUri;
            o.localUri = o.aor();
            o.state = 15;
            o.endTime = System.currentTimeMillis();
            o.sendRequest(method, "", ctype, body);
            return true;
        } catch (Throwable e) { common.logError(3, "API_SendSIPMessage", e); return false; }
    }
    /**
     * Sent like a chat message.
     */
    public boolean API_SendSMS(int line, String peer, String message, int msgid) { return API_SendChat(line, peer, "", message, msgid); }
    public boolean API_SendSMS(int line, String to, String text) { return API_SendSMS(line, to, text, 0); }
    /**
     * loginText and flags do not change the message.
     */
    public boolean API_SendSMS(int line, String to, String text, String loginText, int flags) { return API_SendSMS(line, to, text, 0); }
    public boolean API_SendUSSD(int line, String method, String ussd) {
        // the USSD string goes to the SIP server in a MESSAGE (in the line's call when it has one); the result comes as USSD
        try {
            if (ussd == null || ussd.length() < 1) return false;
            CallManager cm = sipStack(true);
            // The server setting, with "sip:" put before it, is the target; the seventh argument
            // marks it as USSD.
            return cm != null && cm.sendChat(line, "sip:" + cm.serverSetting(), "", ussd, 0, false, true);
        } catch (Throwable e) { common.logError(3, "API_SendUSSD", e); return false; }
    }
    public boolean API_SendVideoRTP(int payloadType, byte[] data, int flags) {
        // data as the payload of one RTP packet (flags 1: marker) in the current call's video, to the peer's video port
        Endpoint ep = callOnLine(-1);
        // The peer's video address is known only when the call has a video receiver; data must be
        // non-null.
        String peer = ep != null && ep.videoReceiver != null && data != null ? ep.getVideoAddress() : "";
        // Bit 0 of flags sets the marker; host and port come from the address text.
        return peer.length() > 0 && ep.videoReceiver.sendRtp(common.getHost(peer), common.getPort(peer, -1), payloadType, data, (flags & 1) != 0);
    }
    public boolean API_ServerInit(String address) {
        // takes the SIP server address and starts the SIP stack, without registering
        if (address == null || address.trim().length() < 1) return false;
        // Reason 9 is passed to SetFieldServer as it stands.
        SetFieldServer(address.trim(), true, 9);
        PhoneCore.serverAddress = address.trim();
        CallManager cm = sipStack(true);
        // True only when the stack runs after the start.
        return cm != null && cm.running;
    }
    public boolean API_ServerIsMizu() { return false; } // nothing here tells a server of the maker from another SIP server
    public boolean API_SetAccount(String uri, String proxy, String username, String sipusername, String displayname, String password, int transport, int registerinterval, int ismain) { return API_AddAccount(uri, proxy, username, sipusername, displayname, password, transport, registerinterval, ismain); }
    /**
     * Same as API_AddAccount(String).
     */
    public boolean API_SetAccount(String accountParams) { return API_AddAccount(accountParams); }
    public void API_SetAChange() {} // nothing in this build tells what the A and B change codes stand for; only the X code goes to the licence server
    public boolean API_SetAudioDevice(int dev, String devicename, int immediate) {
        // dev 0 microphone, 1 speaker, 2 ringer; "" or "default" selects the default device.
        if (common == null) return false;
        String name = devicename == null ? "" : devicename.trim();
        if (name.equalsIgnoreCase("default")) name = "";
        // The microphone is checked among capture lines; the speaker and ringer among playback
        // lines.
        javax.sound.sampled.Line.Info info = new javax.sound.sampled.Line.Info(dev == 0 ? javax.sound.sampled.TargetDataLine.class : javax.sound.sampled.SourceDataLine.class);
        // An unknown device is refused before anything is stored.
        if (name.length() > 0 && AudioPlayer.findMixer(name, info) == null) {
            common.log(3, "WARNING,audio device not found: " + name);
            return false;
        }
        String key = dev == 0 ? "audiodevicein" : (dev == 2 ? "audiodevicering" : "audiodeviceout");
        // The empty name selects the default device.
        if (dev == 0) common.audioDeviceIn = name;
        else if (dev == 2) common.audioDeviceRing = name;
        else common.audioDeviceOut = name;
        // Stored under the key chosen above, so it is kept across runs.
        common.saveParam(key, name);
        // immediate > 0 restarts the active call's audio with the new device; the ringer never
        // restarts it.
        MediaSession ms = immediate > 0 && dev != 2 ? mediaOf(-1) : null;
        if (ms != null && !ms.closed) {
            ms.stopAudio();
            ms.startAudio();
        }
        return true;
    }
    public boolean API_SetAudioDevice(int dev, String deviceName) { return API_SetAudioDevice(dev, deviceName, 1); }
    public void API_SetBChange() {} // see API_SetAChange
    public boolean API_SetBlacklist(String str) {
        // the block list: users ("*": everyone) whose calls and messages are refused unless on the allow list; kept across runs
        if (str == null) return false;
        // The whole list is replaced with the trimmed text; its entries are not checked.
        common.blacklist = str.trim();
        common.saveConfig("blacklist", common.blacklist);
        return true;
    }
    public boolean API_SetContact(String name, String params) {
        // A null params is refused.
        if (name == null || name.trim().length() < 1 || params == null) return false;
        String[] f = contactOf(params);
        // params without a name take the given one. putContact matches on the original name, so
        // API_SetContact("Ann", "Anna,1") renames Ann.
        if (f[0].length() < 1) f[0] = name.trim();
        return putContact(name, f);
    }
    /**
     * The name field cannot be emptied this way.
     */
    public boolean API_SetContactName(String name, String param) { return param != null && param.trim().length() > 0 && setContactField(name, 0, param); }
    public boolean API_SetContactPhone(String name, String param) { return setContactField(name, 1, param); }
    public boolean API_SetContacts(String contacts) {
        if (contacts == null) return false;
        // The text is stored trimmed as it is; its format is not checked.
        common.exContactList = contacts.trim();
        common.saveConfig("excontactlist", common.exContactList);
        return true;
    }
    public boolean API_SetContactSIP(String name, String param) { return setContactField(name, 2, param); }
    public boolean API_SetContactSpeedDial(String name, String param) { return setContactField(name, 3, param); }
    public boolean API_SetContactStatus(String name, String value) { return setContactField(name, 4, value); }
    public boolean API_SetCredentials(String server, String username, String password, String authname, String displayname) {
        // takes the credentials without registering
        if (server != null && server.length() > 0) { SetFieldServer(server, true, 8); PhoneCore.serverAddress = server; }
        // A null argument keeps the field; "" clears it, unlike API_Register, which ignores empty
        // values.
        if (username != null) SetFieldUsername(username);
        if (password != null) { SetFieldPwd(password); common.password = password; }
        if (authname != null) SetFieldAuthusername(authname);
        if (displayname != null) SetFieldDisplayname(displayname);
        return true;
    }
    /**
     * Registers the main account from the current settings.
     */
    public boolean API_SetCredentials() { return API_Register(); }
    /**
     * Arguments are reordered: host becomes the server.
     */
    public boolean API_SetCredentials(String username, String password, String host) { return API_SetCredentials(host, username, password, null, null); }
    public boolean API_SetCredentialsMD5(String server, String username, String md5, String realm) {
        // registers with the digest hash MD5(user:realm:password) in place of a password (PhoneCore.digestAuth uses md5Hash)
        if (md5 == null || md5.trim().length() < 1) return false;
        // The hash is stored in lowercase.
        common.md5Hash = md5.trim().toLowerCase();
        if (realm != null && realm.length() > 0) common.realm = realm;
        // The password is emptied so the stored hash is used.
        SetFieldPwd("");
        common.password = "";
        // Registration runs with an empty password and auth name; the fields just set to "" supply
        // nothing else.
        return API_Register(server, username, "", "", "");
    }
    public boolean API_SetDIDChange(String did1, String did2, String fromcode) { return false; } // its meaning is unknown and nothing in this build reads it
    public boolean API_SetLine(int line) {
        // line -2: the previous line
        int l = line == -2 ? previousline : line;
        // previousline starts at -1, so line -2 fails until a previous line is set.
        if (l < 0 || common == null) return false;
        // Reason 12 is passed to switchToLine as it stands.
        common.switchToLine(l, 12, true);
        return true;
    }
    public boolean API_SetLineEx(String line) {
        // a line number, or the Call-ID of a call
        try { return API_SetLine(Integer.parseInt(line.trim())); } catch (Throwable e) { }
        // Text that is not a number is taken as a Call-ID; no call gives -1 and false.
        int l = CallIDToLine(line);
        return l > 0 && API_SetLine(l);
    }
    public boolean API_SetLineParameter(int line, String param, String value, int permanent) {
        CallManager cm = sipStack(false);
        if (cm == null || param == null || param.length() < 1) return false;
        cm.lineParameters.put(line + ":" + param.toLowerCase(), value == null ? "" : value);
        return true;
    }
    public boolean API_SetLineParameter(int line, String name, boolean value, int permanent) { return API_SetLineParameter(line, name, value ? "true" : "false", permanent); }
    public boolean API_SetLineParameter(int line, String name, long value, int permanent) { return API_SetLineParameter(line, name, String.valueOf(value), permanent); }
    public boolean API_SetMainAccount(String uri) {
        // the stored account becomes the main one: calls go out from it
        Account a = findAccount(uri, "", true);
        // Strict lookup, so a domain alone never selects the account.
        return a != null && common.accountManager.setMainAccount(a);
    }
    public boolean API_SetNotificationListener(SIPNotificationListener listener) {
        // null removes the listener
        if (common == null) return false;
        // Replaces any earlier listener.
        common.notificationListener = listener;
        return true;
    }
    public boolean API_SetParameter(String param, String value) {
        try {
            if (param == null || param.trim().length() < 1) return false;
            // Keys are trimmed and lowercased with Locale.ROOT.
            String key = param.trim().toLowerCase(Locale.ROOT);
            String val = value == null ? "" : value;
            // The value is applied at once; the other arguments are passed as they stand.
            common.applySetting(key, val, true, 0, false);
            // a value set through the API wins over the command line at start
            common.extraSettings.put(key, val);
            return true;
        } catch (Throwable e) {
            common.logException(3, "API_SetParameter", e);
            return false;
        }
    }
    public boolean API_SetParameter(String name, boolean value) { return API_SetParameter(name, value ? "true" : "false"); }
    public boolean API_SetParameter(String name, long value) { return API_SetParameter(name, Long.toString(value)); }
    public boolean API_SetParameters(String parameters) {
        // one key=value (or key:value) per line, as on the command line
        boolean set = false;
        // Lines split on LF with an optional CR.
        for (String line : (parameters == null ? "" : parameters).split("\r?\n")) {
            line = line.trim();
            // '=' wins when it is after the first character; otherwise ':'. Example: "a:b=c"
            // splits at '=', giving key "a:b".
            int sep = line.indexOf('=') > 0 ? line.indexOf('=') : line.indexOf(':');
            // Lines starting with '#', '/' or '-', and lines with no key before the separator, are
            // skipped.
            if (sep < 1 || line.charAt(0) == '#' || line.charAt(0) == '/' || line.charAt(0) == '-') continue;
            String value = line.substring(sep + 1).trim();
            // One pair of surrounding double quotes is removed. Example: level = "5" gives 5; a
            // key with spaces is trimmed by API_SetParameter.
            if (value.length() > 1 && value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"') value = value.substring(1, value.length() - 1).trim();
            // The result is true when at least one line was applied.
            if (API_SetParameter(line.substring(0, sep), value)) set = true;
        }
        return set;
    }
    public boolean API_SetPresenceStatus(String status) {
        try {
            if (status == null || status.trim().length() < 1) return false;
            // Stored even when publishing fails, so API_GetPresenceStatus returns it.
            common.lastPresence = status.trim();
            // The stack is started to publish.
            CallManager cm = sipStack(true);
            return cm != null && cm.publishPresence(common.lastPresence);
        } catch (Throwable e) { common.logError(3, "API_SetPresenceStatus", e); return false; }
    }
    public boolean API_SetPushNotifications(int mode, String token, String server, String extra, int flags) {
        // the device's push token, the push gateway (host:port) and the app's package name, then the mode
        if (common == null) return false;
        // Empty or null arguments keep the earlier values.
        if (token != null && token.length() > 0) PhoneCore.fcmClientId = token.trim();
        if (server != null && server.length() > 0) PhoneCore.fcmGateway = server.trim();
        if (extra != null && extra.length() > 0) PhoneCore.packageName = extra.trim();
        // The mode and flags go to the core as they stand.
        common.setPushNotifications(mode, flags);
        return true;
    }
    public boolean API_SetSDPField(int line, String field, int type) {
        // an extra SDP line for the line's next offer/answer (line < 1: for the next calls); "" clears
        CallManager cm = sipStack(true);
        // The stack is started when needed; a null field is refused.
        if (cm == null || field == null) return false;
        String v = field.trim().length() < 1 ? "" : field.trim() + "\r\n";
        // The line's endpoint is not created (false).
        Endpoint ep = line > 0 ? cm.endpointForLine(line, false) : null;
        // Each call appends one line. Example: "a=x" and then "a=y" give "a=x\r\na=y\r\n"; an
        // empty field clears the list.
        if (ep != null) ep.extraSdp = v.length() < 1 ? "" : ep.extraSdp + v;
        else cm.extraSdp = v.length() < 1 ? "" : cm.extraSdp + v;
        return true;
    }
    public boolean API_SetSIPHeader(int line, String hdr) {
        // an extra header for the line's next requests (line < 1: for the next calls); "" clears
        CallManager cm = sipStack(true);
        if (cm == null || hdr == null) return false;
        // Text without a colon after at least one character is taken as empty and clears the list.
        String v = hdr.trim().length() < 1 || hdr.indexOf(':') < 1 ? "" : hdr.trim() + "\r\n";
        Endpoint ep = line > 0 ? cm.endpointForLine(line, false) : null;
        // Lines are appended as for API_SetSDPField.
        if (ep != null) ep.extraHeaders = v.length() < 1 ? "" : ep.extraHeaders + v;
        else cm.extraHeaders = v.length() < 1 ? "" : cm.extraHeaders + v;
        return true;
    }
    public boolean API_SetSpeakerMode(boolean enabled) {
        // Loudspeaker: the call's sound goes to the ring device (when one is set) instead of the speaker.
        if (common == null) return false;
        // The mode is stored even when no audio is restarted.
        common.speakerMode = enabled ? 1 : 0;
        MediaSession ms = mediaOf(-1);
        // The active call's audio is restarted only when a ringer device is set.
        if (ms != null && !ms.closed && common.audioDeviceRing.length() > 0) {
            ms.stopAudio();
            ms.startAudio();
        }
        return true;
    }
    public boolean API_SetSSID(String ssidval) {
        // another wireless network: its connection is checked
        if (ssidval == null || ssidval.equals(PhoneCore.ssidVal)) return false;
        PhoneCore.ssidVal = ssidval;
        API_CheckConnection();
        return true;
    }
    public boolean API_SetSSLContext(javax.net.ssl.SSLContext ctx) { common.sslContext = ctx; return ctx != null; } // TLS connections take their sockets from it
    /**
     * Adds a "User-to-User:" header line; an empty value clears the extra headers.
     */
    public boolean API_SetUUI(int line, String value, int fortarget) { return API_SetSIPHeader(line, value == null || value.length() < 1 ? "" : "User-to-User: " + value); }
    public boolean API_SetVideoDevice(String devicename) {
        if (devicename == null) return false;
        // The name is trimmed and normalized before it is stored.
        common.videoDevice = PhoneCore.normalizeDeviceName(devicename.trim());
        return true;
    }
    public boolean API_SetVolume(int dev, int volume, int line) {
        // dev 0 microphone, 1 speaker, 2 ringer; volume 0..100, kept across runs.
        if (common == null || volume < 0 || volume > 100) return false;
        // A line's volume applies only to the microphone and speaker; the ringer ignores the line.
        if (line > 0 && dev != 2) {
            // a line's volume is kept for its call only
            Endpoint ep = callOnLine(line);
            // No call on the line gives false and keeps the global volume.
            if (ep == null) return false;
            ep.volume[dev == 0 ? 0 : 1] = volume;
            return true;
        }
        // The global volume is also stored under volumein, volumering or volumeout.
        if (dev == 0) volumeIn = volume;
        else if (dev == 2) volumeRing = volume;
        else volumeOut = volume;
        common.saveIntParam(dev == 0 ? "volumein" : (dev == 2 ? "volumering" : "volumeout"), volume);
        return true;
    }
    /**
     * '&' runs both settings even when the first fails.
     */
    public boolean API_SetVolume(int volumeIn, int volumeOut) { return API_SetVolume(0, volumeIn, -2) & API_SetVolume(1, volumeOut, -2); }
    /**
     * Global microphone volume.
     */
    public boolean API_SetVolumeIn(int volume) { return API_SetVolume(0, volume, -2); }
    /**
     * Global speaker volume.
     */
    public boolean API_SetVolumeOut(int volume) { return API_SetVolume(1, volume, -2); }
    public boolean API_SetWhitelist(String str) {
        // the allow list: users whose calls and messages pass the block list; kept across runs
        if (str == null) return false;
        // The whole list is replaced with the trimmed text.
        common.whitelist = str.trim();
        common.saveConfig("whitelist", common.whitelist);
        return true;
    }
    public void API_SetXChange(int code) { if (common != null) common.licenseXChange = code; } // only asked of the licence server with the next key
    public int API_ShouldReset() {
        // 1 when this machine's address changed since the SIP stack took it (the stack should be restarted)
        CallManager cm = sipStack(false);
        // Only when the stack is running and no fixed bind IP is set is the detected address
        // compared with the one in use.
        return cm != null && cm.running && common.bindIp.length() < 1 && !common.detectLocalIp().equals(common.getLocalIp()) ? 1 : 0;
    }
    public boolean API_ShouldResetBeforeCall() {
        CallManager cm = sipStack(false);
        // Also true when there is no stack or it is not running.
        return cm == null || !cm.running || API_ShouldReset() > 0;
    }
    /** The log window, made on first use. */
    LogFrame logFrame() {
        // Created once; later calls return the same window.
        if (logframe == null) {
            logframe = new LogFrame(common);
            logframe.setTitle("Logs");
            logframe.setSize(640, 480);
            // The core writes its log into this window.
            common.setLogFrame(logframe);
        }
        return logframe;
    }
    public boolean API_ShowLog() {
        try {
            // Headless gives false, since no window can be shown.
            if (java.awt.GraphicsEnvironment.isHeadless()) return false;
            logFrame().setVisible(true);
            return true;
        } catch (Throwable e) {
            if (common != null) common.logError(3, "API_ShowLog", e);
            return false;
        }
    }
    /**
     * Call type 2 (screen) on a new line.
     */
    public boolean API_SoftphoneScreenshare(String peer) { return API_Call(-1, peer, 2, 0, 0, ""); }
    /**
     * Call type 1 (camera) on a new line.
     */
    public boolean API_SoftphoneVideoCall(String peer) { return API_Call(-1, peer, 1, 0, 0, ""); }
    public boolean API_Start() {
        try {
            // A live main thread that is not stopped means the phone is already running.
            if (mainthread != null && mainthread.isAlive() && !stopped) return true;
            isStandalone = true;
            if (loader == null) {
                // started through the SDK (StackController): the same init, without a window
                PhoneCore.sdkMode = true;
                // Without a loader, init has not run; it is run here and marks SDK mode first.
                init();
            }
            start();
            // True when start created the main thread.
            return mainthread != null;
        } catch (Throwable e) {
            if (common != null) common.logError(1, "API_Start", e);
            return false;
        }
    }
    public boolean API_Start2() { return API_Start(); }
    /**
     * The ring task with start true.
     */
    public boolean API_StartRing(int line) { new AsyncTask(common, AsyncTask.TASK_PLAY_RINGTONE, null, true, line, ""); return true; }
    public boolean API_StartStack() {
        CallManager cm = sipStack(true);
        // True only when the stack runs after the call.
        return cm != null && cm.running;
    }
    public void API_Stop(int fast) {
        try {
            // A second stop returns at once; stopped is set only at the end.
            if (common == null || stopped) return;
            PutToDebugLog(3, "EVENT,stop " + PhoneCore.intToStr(fast));
            // The module status is raised to at least 7, never lowered.
            if (modulestatus < 7) modulestatus = 7;
            common.stopRequested = true;
            common.stopping = true;
            common.terminating = true;
            common.shuttingDown = true;
            // Wakes ThreadRun from its wait so it sees the flags at once.
            synchronized (tickLock) { tickLock.notifyAll(); }
            if (initTimer != null) initTimer.stop();
            if (maintimer != null) maintimer.stop();
            if (wpapi != null) wpapi.terminate();
            if (common.natThread != null) common.natThread.stopCheck();
            MainThread mt = mainthread;
            // The main thread is joined for 1 s when fast, else 3 s, but never from itself.
            if (mt != null && mt != Thread.currentThread()) mt.join(fast > 0 ? 1000 : 3000);
            // after the main loop, which may still be starting the stack
            if (common.stack != null) common.stack.stop();
            mainthread = null;
            // Start states are reset so a later start runs from the beginning.
            common.stackStartedFlag = 0;
            common.globalStartState = 0;
            engineState = null;
            common.flushLog();
            // Other threads get the same 1 s or 3 s.
            common.stopThreads(fast > 0 ? 1000 : 3000);
            // the video recorders and players of the calls (their stop tasks end with the threads)
            if (common.mainVideo != null) {
                // Processes at both binary paths of the main video module are ended.
                common.killProcess(common.mainVideo.binaryPath(true, false));
                common.killProcess(common.mainVideo.binaryPath(false, false));
            }
            // Set last, so API_WaitFor returns only after everything above has run.
            stopped = true;
        } catch (Throwable e) {
            if (common != null) common.logError(2, "API_Stop", e);
        }
    }
    /**
     * The ring task with start false.
     */
    public boolean API_StopRing(int line) { new AsyncTask(common, AsyncTask.TASK_PLAY_RINGTONE, null, false, line, ""); return true; }
    public boolean API_StopVideo(int line, int direction) {
        // ends the call's video (ffmpeg, ffplay) and tells the peer with m=video 0; the audio goes on
        try {
            Endpoint ep = callOnLine(line);
            // A call without video gives false.
            if (ep == null || ep.videoAccepted < 1) return false;
            // Cleared before closing, so the new offer carries no video.
            ep.videoAccepted = 0;
            ep.closeVideo();
            // The offer is sent after the video closes.
            return ep.reoffer();
        } catch (Throwable e) { common.logError(3, "API_StopVideo", e); return false; }
    }
    /**
     * Raw 16-bit PCM at the call's rate.
     */
    public boolean API_StreamSoundBuff(int start, int line, byte[] buff, int len) { return API_StreamSoundBuff(start, line, buff, len, true, 0); }
    public boolean API_StreamSoundBuff(int direction, int line, byte[] buf, int len, boolean pcm, int sampleRate) {
        // direction 0 stops; else the audio (pcm: 16-bit LE mono at sampleRate, 0 = the call's
        // rate; else G.711 u-law at 8 kHz) is sent in the call on line in place of the microphone.
        MediaSession ms = mediaOf(line);
        // No call or no recorder gives false.
        if (ms == null || ms.recorder == null) return false;
        if (direction == 0) {
            // Stopping empties the streamed buffer while holding its lock.
            synchronized (ms.recorder.streamed) {
                ms.recorder.streamed.reset();
            }
            return true;
        }
        if (buf == null) return false;
        // A negative length or one larger than the buffer is taken as the whole buffer.
        if (len < 0 || len > buf.length) len = buf.length;
        byte[] data = buf;
        int rate = sampleRate > 0 ? sampleRate : ms.sampleRate;
        if (!pcm) {
            // Each G.711 byte decodes to one 16-bit sample. Example: 160 bytes become 320 bytes at
            // 8000 Hz.
            data = new byte[len * 2];
            len = AudioUtil.g711Decode(buf, len, data, false);
            rate = 8000;
        }
        // Resampled to the call's rate. Example: 320 bytes at 8000 Hz for a 16000 Hz call become
        // about 640 bytes.
        if (rate != ms.sampleRate) {
            byte[] r = new byte[PhoneCore.resampledLength(len, rate, ms.sampleRate)];
            len = PhoneCore.resample(data, 0, len, r, 0, rate, ms.sampleRate);
            data = r;
        }
        // true (last argument) marks the data as a replacement for the microphone.
        ms.recorder.addStream(data, 0, len, true);
        return true;
    }
    public boolean API_StreamSoundStream(int start, int line, java.io.InputStream in) {
        // Streams a sound stream (a WAV/AU/AIFF stream) into the call on line, paced on its own thread.
        try {
            MediaSession ms = mediaOf(line);
            if (ms == null || ms.recorder == null) return false;
            // start 0 or no stream stops any streaming.
            if (start == 0 || in == null) return API_StreamSoundBuff(0, line, null, 0, true, 0);
            // Read whole at the call's rate before sending.
            byte[] pcm = readPcm(javax.sound.sampled.AudioSystem.getAudioInputStream(new BufferedInputStream(in)), ms.sampleRate);
            // Not looped, not local, into the call only, without waiting.
            return startSound(pcm, ms.sampleRate, false, false, true, ms, "", false, true);
        } catch (Throwable e) {
            common.logError(3, "API_StreamSoundStream", e);
            return false;
        }
    }
    public boolean API_Test() { return common != null; }
    /**
     * A null echo gives "".
     */
    public String API_TestEcho(String echo) { return echo == null ? "" : echo; }
    public String API_TestEncoded() { return "_BASE64_" + Base64Util.encode("API_TestEncoded"); } // a known text the way encoded fields are sent
    public boolean API_TestEx() {
        CallManager cm = sipStack(false);
        return cm != null && cm.running;
    }
    public void API_TestPrint() { PutToDebugLog(1, "EVENT,api test print"); }
    public String API_TestService() { return API_GetGlobalStatus(); }
    public boolean API_Transfer(int line, String peer, int calltype) {
        Endpoint ep = callOnLine(line);
        // The call type does not change the transfer.
        return ep != null && peer != null && peer.trim().length() > 0 && ep.transfer(peer);
    }
    /**
     * Transfers the selected call to the destination field.
     */
    public boolean API_Transfer() { return API_Transfer(-1, GetFieldCallto(), 0); }
    public boolean API_Transfer(int otherLine) {
        // attended: the selected call is referred to the call on the other line (Replaces)
        Endpoint ep = callOnLine(-1);
        // Without a stack other is null and the method returns false.
        CallManager cm = sipStack(false);
        Endpoint other = cm != null ? cm.endpointForLine(otherLine, true) : null;
        // The other call must be a different call with a remote tag, i.e. an answered dialog.
        if (ep == null || other == null || other == ep || other.remoteTag.length() < 1) return false;
        // Example: Call-ID "abc", to-tag "t1" and from-tag "f1" give "abc;to-tag=t1;from-tag=f1".
        String rep = other.callId + ";to-tag=" + other.remoteTag + ";from-tag=" + other.localTag;
        // URL encoding turns ';' into %3B and '=' into %3D so the value fits in a URI header
        // parameter.
        try { rep = java.net.URLEncoder.encode(rep, "UTF-8"); } catch (Throwable e) { }
        // With a remote target known, the other call's URI gets the Replaces parameter; otherwise
        // only its URI is used.
        return ep.transfer(other.remoteTarget.length() > 0 ? SipMessage.uriOf(other.remoteUri) + "?Replaces=" + rep : other.remoteUri);
    }
    public boolean API_Transfer(int line, String target) { return API_Transfer(line, target, 0); }
    public boolean API_TransferDialog() { return API_Transfer(); }
    public boolean API_Unregister(int waitfor) {
        // waits up to waitfor ms for the server's answer
        CallManager cm = sipStack(false);
        // False when there is no stack or unregisterMain fails.
        if (cm == null || !cm.unregisterMain()) return false;
        long end = System.currentTimeMillis() + Math.max(waitfor, 0);
        // Polls every 50 ms until regState 3 or the time is up, and returns true either way; a
        // negative wait does not poll.
        while (System.currentTimeMillis() < end && cm.mainRegistration.regState != 3) { try { Thread.sleep(50); } catch (Throwable e) { break; } }
        return true;
    }
    public boolean API_Unregister(String account, String unused, int waitfor, int stopallsessions, int delaccount) {
        // stopallsessions > 0 first hangs up every call with the reason "Unregister".
        if (stopallsessions > 0) API_Hangup(-2, "Unregister");
        return API_Unregister(waitfor);
    }
    public boolean API_Unsubscribe() {
        CallManager cm = sipStack(false);
        // Ended only when a stack exists.
        return cm != null && cm.unsubscribeAll();
    }
    public String API_VAD(int line) {
        // Line -1 means the active call.
        MediaSession ms = mediaOf(line);
        if (ms == null) return "";
        AudioRecorder r = ms.recorder;
        AudioPlayer p = ms.player;
        // Example: "local: 1 <state text>, remote: -" when the peer side has no statistics.
        return "local: " + (r == null || r.vad == null ? "-" : r.vad.currentState() + " " + r.vad.describeState()) + ", remote: " + (p == null || p.stats == null ? "-" : p.stats.currentState() + " " + p.stats.describeState());
    }
    public String API_VAD() { return API_VAD(-1); }
    /**
     * Applies to the ringing call, else the current one.
     */
    public boolean API_VideoAccept(int accept, int direction, boolean remember) { return videoAnswer("", accept); }
    /** Video (or the peer's screen) for the ringing call (taken with API_Accept), or for the current call (a re-INVITE); a peer names the call with that user. */
    boolean videoAnswer(String peer, int accept) {
        // A peer given as user@host is compared by its user part.
        try {
            CallManager cm = sipStack(false);
            if (cm == null || !PhoneCore.isVideoEnabled()) return false;
            Endpoint ep = null;
            String user = peer.indexOf('@') > 0 ? SipMessage.userOf(peer) : peer;
            // With a user, the last role-0 call in state 5 or 7 whose peer matches is taken.
            if (user.length() > 0) for (Object o : cm.endpoints) { Endpoint x = (Endpoint) o; if (x.role == 0 && (x.state == 5 || x.state == 7) && x.getOtherUsername().equals(user)) ep = x; }
            else ep = cm.getIncomingEndpoint();
            // With no user and no ringing call the selected call is used.
            if (ep == null && user.length() < 1) ep = callOnLine(-1);
            if (ep == null) return false;
            // Any accept > 0 picks the camera mode; 0 turns video off.
            ep.videoAccepted = accept > 0 ? VideoModule.MODE_RECORDER : 0;
            // In state 7 the change needs a new offer; in other states true is returned and the
            // mode is used when the call is answered.
            return ep.state != 7 || ep.reoffer();
        } catch (Throwable e) { common.logError(3, "API_VideoAccept", e); return false; }
    }
    /** The current call shows the peer's video: its video is accepted and the peer sends H.264. */
    public boolean API_VideoDisplayAccept() { Endpoint ep = callOnLine(-1); return ep != null && ep.videoAccepted > 0 && ep.getVideoCodec() == -1020; }
    /**
     * "" without a call; otherwise the codec name of the call's video codec ID.
     */
    public String API_VideoGetCodec() { Endpoint ep = callOnLine(-1); return ep != null ? common.codecName(ep.getVideoCodec()) : ""; }
    public String API_VideoGetCointainer() { return API_VideoDisplayAccept() ? "rtp" : ""; } // the call's video goes as RTP (ffmpeg -f rtp)
    /**
     * -1 without a call or without a video codec.
     */
    public int API_VideoGetPayload() { Endpoint ep = callOnLine(-1); return ep != null && ep.getVideoCodec() != -1 ? common.getPayloadType(ep.getVideoCodec()) : -1; }
    public boolean API_VideoPreview(int line, int type) {
        // ffplay of the local camera (type 6: of the stream the call's ffmpeg sends); type 0 stops the preview
        try {
            if (common == null || !PhoneCore.isVideoEnabled()) return false;
            Endpoint ep = callOnLine(line);
            // The call's video module when there is a call, otherwise the default one; 1405 is
            // passed as it stands.
            VideoModule vm = ep != null ? ep.ensureDialog(1405) : common.defaultVideoModule(1405);
            // Type 0 stops both preview modes.
            if (type == 0) { vm.stopVideoPlayback(line, VideoModule.MODE_PREVIEW_DIRECT); vm.stopVideoPlayback(line, VideoModule.MODE_PREVIEW_STREAM); return true; }
            // Any type other than the stream preview is shown as the direct preview.
            return vm.prepareVideo(ep, type == VideoModule.MODE_PREVIEW_STREAM ? type : VideoModule.MODE_PREVIEW_DIRECT, "", "preview") && vm.startVideoApplet(ep);
        } catch (Throwable e) { common.logError(3, "API_VideoPreview", e); return false; }
    }
    public boolean API_VoiceRecord(int startstop, int now, String filename, int line) {
        // startstop 1 starts recording the call on line to a WAV file, 0 stops it, 2 toggles.
        // Needs the recording licence and feature level, as the voicerecording setting does.
        if (common == null) return false;
        // Line -1 means the active call.
        MediaSession ms = mediaOf(line);
        // Toggle: a recording call stops, anything else starts.
        if (startstop == 2) startstop = ms != null && ms.isRecording() ? 0 : 1;
        if (startstop == 0) {
            // Stopping needs a call that was recording; the finished file is then uploaded.
            if (ms == null || !ms.stopRecording()) return false;
            uploadRecording(ms);
            return true;
        }
        // Both the feature level and the licence are needed; otherwise a warning is shown.
        if (PhoneCore.featureLevel < 30 || PhoneCore.voiceRecordingLicense < 1) {
            common.showWarning("WARNING,voice record " + common.upgradeNotice);
            return false;
        }
        if (ms == null) return false;
        String f = filename == null ? "" : filename.trim();
        if (f.length() < 1) {
            String dir = common.userDirectory != null && common.userDirectory.length() > 0 ? common.userDirectory : ".";
            // The default name is the prefix, "rec_", the date and time as yyyyMMdd_HHmmss, '_'
            // and the endpoint index (0 without one), with ".wav", the pattern recFiles lists.
            f = new File(dir, common.voiceRecFilenamePrefix + "rec_" + new java.text.SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_" + (ms.endpoint == null ? 0 : ms.endpoint.index) + ".wav").getPath();
        }
        if (!ms.startRecording(f)) return false;
        // Remembered only after recording started.
        common.lastRecording = f;
        return true;
    }

    /** Hands a finished recording to the upload, when an FTP or HTTP target is set. */
    void uploadRecording(MediaSession ms) {
        // Uploads only when an FTP or HTTP upload address is set.
        try {
            if (common.voiceRecFtpAddr.length() < 1 && common.voiceRecHttpAddr.length() < 1) return;
            Endpoint ep = ms.endpoint;
            // The peer's user name is passed twice; without an endpoint these arguments are "".
            new FtpUploader(ms.recordFile, "", common, common.uploadRetry, ep == null ? "" : ep.callId, ep == null ? "" : ep.getLocalUsername(true), ep == null ? "" : ep.getOtherUsername(), ep == null ? "" : ep.getOtherUsername()).start();
        } catch (Throwable e) {
            common.logError(3, "voice record upload", e);
        }
    }
    /**
     * Toggles recording of the active call.
     */
    public boolean API_VoiceRecord() { return API_VoiceRecord(2, 1, "", -1); }
    /**
     * Starts recording of the active call into the given file.
     */
    public boolean API_VoiceRecord(String fileName) { return API_VoiceRecord(1, 1, fileName, -1); }
    /**
     * The value is used as startstop (1 start, 0 stop, 2 toggle).
     */
    public boolean API_VoiceRecord(int startStopOrLine) { return API_VoiceRecord(startStopOrLine, 1, "", -1); }
    /**
     * Waits with no time limit.
     */
    public boolean API_WaitFor() { return API_WaitFor(Integer.MAX_VALUE); }
    public boolean API_WaitFor(int millis) {
        // blocks until the phone has stopped (API_Stop finished), at most millis
        long until = PhoneCore.now() + millis;
        // A phone never started returns true at once.
        while (started && !stopped) {
            // Integer.MAX_VALUE turns the time limit off.
            if (millis != Integer.MAX_VALUE && PhoneCore.now() >= until) return false;
            PhoneCore.sleep(50);
        }
        return true;
    }
    /**
     * When an asynchronous settings save was asked for (ms); 0 means none.
     */
    public long asynccfgsave;
    public volatile int asyncneedproxyauthui = 0;
    public Endpoint asyncrec_call;
    public boolean asyncrec_statuschanged;
    public boolean auto_call;
    public boolean auto_natkeepalive;
    public int[] blinkiglines;
    public javax.swing.JButton button1;
    public javax.swing.JButton button2;
    public javax.swing.JButton button3;
    public javax.swing.JButton button4;
    public javax.swing.JButton button5;
    /**
     * -1 when no call has the Call-ID.
     */
    public int CallIDToLine(String callid) {
        CallManager cm = sipStack(false);
        if (cm == null || callid == null) return -1;
        Endpoint ep = cm.byCallId(callid.trim());
        return ep != null ? ep.sessionId3 : -1;
    }
    public String cfgproxyaddress = "";
    /**
     * Fills an empty display-name field from the stored setting.
     */
    public void checkdisplayname() {
        // an empty display name field takes the stored display name
        if (GetFieldDisplayname().length() < 1) SetFieldDisplayname(common.getParam("displayname", ""));
    }
    /**
     * Same as API_ClearCredentials.
     */
    public void CleanCredentials() { API_ClearCredentials(); }
    public String color_background = "";
    public String color_buton_background = "";
    public String color_buton_foreground = "";
    public String color_edit_background = "";
    public String color_edit_foreground = "";
    public String color_label_background = "";
    public String color_label_foreground = "";
    public String color_other_foreground = "";
    public static String commandline = "";
    /**
     * The shared core; null until init.
     */
    public PhoneCore common;
    public java.util.Locale deflocale = null;
    public java.awt.Color deftextcolor;
    public Object engineState;
    public javax.swing.JTextField field_authusername;
    public javax.swing.JTextField field_callto;
    public javax.swing.JTextField field_displayname;
    public javax.swing.JPasswordField field_password;
    public javax.swing.JTextField field_server;
    public javax.swing.JTextField field_username;
    public Endpoint findEndpoint(int line, boolean create) {
        // line 0: the main registration; else the line's call, a new one when create is set
        CallManager cm = sipStack(create);
        // With create true the stack is also started.
        if (cm == null) return null;
        if (line == 0) return cm.mainRegistration;
        Endpoint ep = cm.endpointForLine(line, false);
        // A new call is made only when create is set and the line has none.
        return ep == null && create ? cm.newCall(line) : ep;
    }
    public int generatedhkeys;
    /**
     * Returns the main registration, not a call.
     */
    public Endpoint getActiveEndpoint() { return common != null && common.stack != null ? common.stack.mainRegistration : null; }
    /**
     * Null without an applet.
     */
    public java.net.URL getDocumentBase() {
        // the page URL exists only when a hosting applet was handed in
        return common != null && common.applet != null ? common.applet.getDocumentBase() : null;
    }
    public String GetFieldAuthusername() { return fieldText(field_authusername); }
    public String GetFieldCallto() { return fieldText(field_callto); }
    public String GetFieldDisplayname() { return fieldText(field_displayname); }
    /**
     * The password is trimmed like the other fields.
     */
    public String GetFieldPwd() { return field_password == null ? "" : new String(field_password.getPassword()).trim(); }
    public String GetFieldServer() { return fieldText(field_server); }
    public String GetFieldUsername() { return fieldText(field_username); }

    private String fieldText(javax.swing.text.JTextComponent f) {
        // A missing field reads as "".
        if (f == null) return "";
        String t = f.getText();
        return t == null ? "" : t.trim();
    }
    /**
     * The stored integer, or def.
     */
    public int getParameter(String key, int def) { return common.getIntParam(key, def); }
    public String getParameter(String name) {
        String v = common.getParameter(name);
        // null stands for an empty value.
        return v.length() > 0 ? v : null;
    }
    public boolean hascalltosetting;
    public void InitJSObj() {
        try {
            // a page's JavaScript is reachable only when the phone runs as an applet in it
            if (common == null || common.applet == null) return;
            // JSObject is looked up by name at run time; when it is missing the exception is
            // logged at level 4.
            common.jsWindow = Class.forName("netscape.javascript.JSObject").getMethod("getWindow", java.applet.Applet.class).invoke(null, common.applet);
            common.log(5, "EVENT,js window found");
        } catch (Throwable e) { common.logError(4, "InitJSObj", e); }
    }
    public int inittimerdone;
    public boolean iscompact;
    public boolean isStandalone;
    public javax.swing.JButton jButton13;
    public javax.swing.JButton jButton14;
    public javax.swing.JButton jButton15;
    public javax.swing.JButton jButton16;
    public javax.swing.JButton jButton17;
    public javax.swing.JButton jButton18;
    public javax.swing.JButton jButton19;
    public javax.swing.JButton jButton20;
    public javax.swing.JButton jButton21;
    public javax.swing.JButton jButton22;
    public javax.swing.JButton jButton23;
    public javax.swing.JButton jButton24;
    public javax.swing.JButton jButton25;
    public javax.swing.JButton jButton26;
    public javax.swing.JButton jButton27;
    public javax.swing.JButton jButton28;
    public javax.swing.JButton jButton29;
    public javax.swing.JButton jButton30;
    public javax.swing.JButton jButton31;
    public javax.swing.JCheckBox jCheckBox1;
    public javax.swing.JLabel jLabel1;
    public javax.swing.JLabel jLabel1xx;
    public javax.swing.JLabel jLabel2;
    public javax.swing.JLabel jLabel3;
    public javax.swing.JLabel jLabel4;
    public javax.swing.JScrollPane jScrollPane1;
    public javax.swing.JSlider jSlider1;
    public javax.swing.JSlider jSlider2;
    public javax.swing.JSlider jSlider3;
    public javax.swing.JSlider jSlider4;
    public javax.swing.JTextArea jTextArea1;
    public javax.swing.JLabel label1;
    public javax.swing.JLabel label2;
    public javax.swing.JLabel label3;
    public javax.swing.JLabel label4;
    public javax.swing.JLabel label5;
    public javax.swing.JLabel label7;
    /**
     * "" when there is no call.
     */
    public String LineToCallID(int line) {
        Endpoint ep = callOnLine(line);
        return ep != null ? ep.callId : "";
    }
    public void LoadSettings() {
        try {
            // The config file name is appended to the user directory; 0 is passed as it stands.
            common.parseConfigContent(common.readConfigFile(common.userDirectory + common.configFileNameEx, true), 0);
        } catch (Throwable e) {
            common.logException(3, "LoadSettings", e);
        }
    }
    public void LoadVolumeSettings(boolean recorder) {
        // The stored volumes (volumein for the microphone, volumeout and volumering for the output).
        if (common == null) return;
        // recorder true loads only the microphone volume; false loads the speaker and ringer
        // volumes.
        if (recorder) volumeIn = common.getIntParam("volumein", volumeIn);
        else {
            volumeOut = common.getIntParam("volumeout", volumeOut);
            volumeRing = common.getIntParam("volumering", volumeRing);
        }
    }
    public void LogEnvironment() {
        try {
            // Logs the Java, OS, headless and directory facts at level 3.
            PutToDebugLog(3, "EVENT,environment: java " + System.getProperty("java.version") + " " + System.getProperty("java.vendor")
                + ", os " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch")
                + ", headless " + PhoneCore.boolToStr(java.awt.GraphicsEnvironment.isHeadless())
                + ", dir " + System.getProperty("user.dir"));
        } catch (Throwable e) { if (common != null) common.logError(4, "LogEnvironment", e); }
    }
    public LogFrame logframe;
    public MainThread mainthread = null;
    public javax.swing.Timer maintimer;
    public int modulestatus;
    public String oldstatustext = "";
    public String origproxyaddress = "";
    /**
     * Example: "a=1&B=%20x#top" drops "#top" and stores a=1 and b=x; keys are lowercased, values
     * trimmed, empty keys or values skipped, and each value passes through decodeValue.
     */
    public void parseDOCParams(String query) {
        try {
            String q = query == null ? "" : query;
            if (q.indexOf('#') >= 0) q = q.substring(0, q.indexOf('#'));
            for (String pair : q.split("&")) {
                int eq = pair.indexOf('=');
                if (eq < 1) continue;
                String key = URLDecoder.decode(pair.substring(0, eq), "UTF-8").trim().toLowerCase(Locale.ROOT);
                String value = URLDecoder.decode(pair.substring(eq + 1), "UTF-8").trim();
                if (key.length() > 0 && value.length() > 0) common.profileSettings.put(key, common.decodeValue(value));
            }
        } catch (Throwable e) {
            common.logException(3, "parseDOCParams", e);
        }
    }
    public void PlayRingToneInner(boolean start, int line, boolean outgoingCall) {
        // Incoming: the ringtone file (or a 425 Hz ring when none is set) on the ring device;
        // outgoing: the ringback tone on the speaker. Repeats until stopped.
        try {
            // a stop ends the sounds only while the ring tone plays: a tone started after it stays
            if (!start && ringGeneration != soundGeneration) return;
            // Any other sound is stopped before the ring starts.
            stopSounds();
            if (!start || common == null) return;
            // Remembers the generation of this ring, so a later stop is obeyed only while it still
            // plays.
            ringGeneration = soundGeneration;
            int rate = 8000;
            byte[] pcm = null;
            String f = common.ringtone == null ? "" : common.ringtone.trim();
            // A ringtone file is used only for incoming calls.
            if (!outgoingCall && f.length() > 0) {
                javax.sound.sampled.AudioInputStream in = f.toLowerCase().startsWith("http://") || f.toLowerCase().startsWith("https://") || f.toLowerCase().startsWith("file:")
                    ? javax.sound.sampled.AudioSystem.getAudioInputStream(new URL(f))
                    : javax.sound.sampled.AudioSystem.getAudioInputStream(new File(f));
                // The file plays at its own rate.
                rate = (int) in.getFormat().getSampleRate();
                try { pcm = readPcm(in, rate); } finally { in.close(); }
            }
            // Without a file: outgoing gives 440+480 Hz, 2 s on and 4 s off; incoming gives 425
            // Hz, 1 s on and 4 s off.
            if (pcm == null) pcm = outgoingCall ? toneBuffer(rate, 440, 480, 2000, 4000, 1) : toneBuffer(rate, 425, 0, 1000, 4000, 1);
            // Looped locally until stopped; incoming rings use the ringer device.
            startSound(pcm, rate, true, true, false, null, "", !outgoingCall, true);
        } catch (Throwable e) {
            common.logError(3, "ring tone", e);
        }
    }
    /**
     * The generation of the ring tone; -1 never matches, so a stop before any ring does nothing.
     */
    int ringGeneration = -1;
    /**
     * The line API_SetLine(-2) switches to; -1 means none.
     */
    public int previousline = -1;
    public int ProcessCfgvideo(int mode) {
        // the core's video module, created once video is on; 1 when it was there before
        int was = common.mainVideo != null ? 1 : 0;
        // Creating the module needs video enabled; 1000 is passed as it stands.
        if (PhoneCore.isVideoEnabled()) common.defaultVideoModule(1000);
        return was;
    }
    public String proxyaddr = "";
    public int proxyport;
    /**
     * Does nothing without the core.
     */
    public void PutToDebugLog(int level, String msg) { if (common != null) common.log(level, msg); }
    public quarivia_2() {
        // Only the widgets are built; the core, layout and listeners come from init.
        createWidgets();
    }

    /**
     * Non-null after init; a second init returns early, and API_Start uses it to tell whether init
     * has run.
     */
    private ConfigLoader loader = null;
    private javax.swing.JFrame frame = null;
    private javax.swing.Timer initTimer = null;
    /**
     * True only when run through main; then API_Exit ends the VM.
     */
    private boolean programMode = false;
    /**
     * True from start onward; API_WaitFor returns at once while it is false.
     */
    private volatile boolean started = false;
    /**
     * Set at the end of API_Stop; start clears it.
     */
    private volatile boolean stopped = false;
    /**
     * ThreadRun waits on this between ticks; API_Stop notifies it.
     */
    private final Object tickLock = new Object();

    public static void main(String[] args) {
        // Each argument goes on its own line. Example: "a=1" and "b=2" give "\r\na=1\r\nb=2";
        // empty arguments are skipped.
        StringBuilder sb = new StringBuilder();
        for (String a : args) {
            if (a != null && a.length() > 0) sb.append("\r\n").append(a);
        }
        commandline = sb.toString();
        // The three headless flags follow whether AWT has a display.
        boolean gui = !java.awt.GraphicsEnvironment.isHeadless();
        PhoneCore.guiAvailable = gui;
        PhoneCore.isHeadless = !gui;
        PhoneCore.headlessMode = !gui;
        final quarivia_2 phone = new quarivia_2();
        phone.isStandalone = true;
        phone.programMode = true;
        // init runs before the frame, so the core exists when showFrame reads it.
        phone.init();
        if (gui) {
            try {
                // The frame is built on the event thread, and main waits for it before starting.
                javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() { phone.showFrame(); }
                });
            } catch (Throwable e) { if (phone.common != null) phone.common.logError(2, "phone.frame", e); }
        }
        // Started after the frame is shown.
        phone.start();
    }

    private void showFrame() {
        String title = common != null ? common.appTitle() : "";
        frame = new javax.swing.JFrame(title.length() > 0 ? title : "Quarivia");
        // Closing does nothing by itself, so the window closes only through API_Exit.
        frame.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent e) {
                // API_Exit runs on a background thread, keeping the event thread free while the
                // stop waits.
                runAction(new Runnable() { public void run() { API_Exit(); } });
            }
        });
        // the log window (also the helper that closes the video player's window)
        common.windowHelper = logFrame();
        // The panel becomes the frame's content.
        frame.getContentPane().add(this);
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    public void init() {
        try {
            // The first init creates the core; later ones attach it again.
            if (common == null) PhoneCore.create(this);
            else common.attach(this);
            // A loader means init already ran; nothing more is done.
            if (loader != null) return;
            loader = new ConfigLoader(this, common);
            loader.initialize();
            // the account store (stored accounts and the account settings), unless the account settings made it
            if (common.accountManager == null) new AccountManager(common);
            // normally laid out by the config step; done here when that step stopped early
            if (!jbInitDone) jbInit();
            // One-shot 500 ms timer with InitTimerListener.
            initTimer = new javax.swing.Timer(500, new InitTimerListener(this));
            initTimer.setRepeats(false);
            initTimer.start();
        } catch (Throwable e) {
            if (common != null) common.logError(1, "phone.init", e);
        }
    }

    public void start() {
        try {
            // Without a core, init runs first.
            if (common == null) init();
            // A live main thread means nothing to start.
            if (mainthread != null && mainthread.isAlive()) return;
            started = true;
            stopped = false;
            // The stop flags are cleared before the thread starts so it does not end at once.
            common.stopRequested = false;
            common.stopping = false;
            common.terminating = false;
            common.shuttingDown = false;
            // The main timer, when there is one, is restarted.
            if (maintimer != null && !maintimer.isRunning()) maintimer.start();
            mainthread = new MainThread(this);
            mainthread.start();
        } catch (Throwable e) {
            if (common != null) common.logError(1, "phone.start", e);
        }
    }

    public void stop() {
        // Stops as API_Stop(0).
        API_Stop(0);
    }

    public void destroy() {
        // Stops, then disposes of the window.
        API_Stop(0);
        if (frame != null) {
            frame.dispose();
            frame = null;
        }
    }

    private void createWidgets() {
        field_server = new javax.swing.JTextField(20);
        field_username = new javax.swing.JTextField(20);
        field_password = new javax.swing.JPasswordField(20);
        field_authusername = new javax.swing.JTextField(20);
        field_displayname = new javax.swing.JTextField(20);
        field_callto = new javax.swing.JTextField(20);
        label1 = new javax.swing.JLabel("Password");
        label2 = new javax.swing.JLabel("Username");
        label3 = new javax.swing.JLabel("Destination");
        label4 = new javax.swing.JLabel("Server");
        label5 = new javax.swing.JLabel("Ready");
        label7 = new javax.swing.JLabel("");
        jLabel1 = new javax.swing.JLabel("Auth username");
        jLabel2 = new javax.swing.JLabel("Microphone");
        jLabel3 = new javax.swing.JLabel("Speaker");
        jLabel4 = new javax.swing.JLabel("Display name");
        jLabel1xx = new javax.swing.JLabel("");
        button1 = new javax.swing.JButton("Hangup");
        button2 = new javax.swing.JButton("Call");
        button3 = new javax.swing.JButton("Send");
        button4 = new javax.swing.JButton("Clear");
        button5 = new javax.swing.JButton("Chat");
        String[] keys = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#" };
        javax.swing.JButton[] pad = new javax.swing.JButton[12];
        // Keys 1-9, *, 0, # in keypad order; jbInit lays them out as 4 rows of 3.
        for (int i = 0; i < 12; i++) pad[i] = new javax.swing.JButton(keys[i]);
        jButton1 = pad[0]; jButton2 = pad[1]; jButton3 = pad[2]; jButton4 = pad[3]; jButton5 = pad[4]; jButton6 = pad[5];
        jButton7 = pad[6]; jButton8 = pad[7]; jButton9 = pad[8]; jButton10 = pad[9]; jButton11 = pad[10]; jButton12 = pad[11];
        jButton13 = new javax.swing.JButton("Chat");
        jButton14 = new javax.swing.JButton("Hangup");
        jButton15 = new javax.swing.JButton("Call");
        jButton16 = new javax.swing.JButton("Logs");
        jButton17 = new javax.swing.JButton("Register");
        jButton18 = new javax.swing.JButton("Password");
        jButton19 = new javax.swing.JButton("Settings");
        jButton20 = new javax.swing.JButton("Line 1");
        jButton21 = new javax.swing.JButton("Line 2");
        jButton22 = new javax.swing.JButton("Line 3");
        jButton23 = new javax.swing.JButton("Lookup");
        jButton24 = new javax.swing.JButton("Line 4");
        jButton25 = new javax.swing.JButton("Config");
        jButton26 = new javax.swing.JButton("Speaker");
        jButton27 = new javax.swing.JButton("Mic");
        jButton28 = new javax.swing.JButton("");
        jButton29 = new javax.swing.JButton("Debug");
        jButton30 = new javax.swing.JButton("Video");
        jButton31 = new javax.swing.JButton("Screen");
        // Hidden from the start.
        jButton29.setVisible(false);
        jButton28.setVisible(false);
        jCheckBox1 = new javax.swing.JCheckBox("Save settings", true);
        // Sliders 0 to 100 starting at 50, the same range API_SetVolume checks.
        jSlider1 = new javax.swing.JSlider(0, 100, 50);
        jSlider2 = new javax.swing.JSlider(0, 100, 50);
        jSlider3 = new javax.swing.JSlider(0, 100, 50);
        jSlider4 = new javax.swing.JSlider(0, 100, 50);
        jTextArea1 = new javax.swing.JTextArea(4, 30);
        jScrollPane1 = new javax.swing.JScrollPane(jTextArea1);
        blinkiglines = new int[6];
    }
    public void QuariviaTick() {
        try {
            // Without a core nothing runs.
            if (common == null) return;
            // a pending asynchronous settings save (asynccfgsave = time it was asked for)
            if (asynccfgsave > 0 && PhoneCore.now() - asynccfgsave > 1000) {
                // Cleared before the save, so a failing save is not retried every tick.
                asynccfgsave = 0;
                SaveAllSettings();
            }
            // Port mappings are checked on every tick.
            common.checkPortMappings();
            sipKeepAlive();
            // the API server asks for the line status to be sent again
            if (asyncrec_statuschanged && common.lineManager != null) {
                // The flag is cleared before the refresh, so a new request during it is kept for
                // the next tick.
                asyncrec_statuschanged = false;
                common.lineManager.refreshStatus();
            }
        } catch (Throwable e) { common.logError(3, "QuariviaTick", e); }
    }
    /**
     * keepaliveat: when the last keep-alive went out (0 none pending); keepalivenext: when the
     * next is due.
     */
    long keepaliveat, keepalivenext;
    /**
     * Keep-alives in a row with nothing received after them.
     */
    int keepalivemisses;
    /**
     * The SIP keep-alive (natkeepalive) to the server every keepaliveival ms while registered: a CRLF (keepalivetype 0)
     * or an OPTIONS (1). After reconnectonnokeepalive of them in a row with nothing received the stack connects and registers again.
     */
    void sipKeepAlive() {
        // Example: interval 30000 ms and reconnectonnokeepalive 3. Sends at T, T+30 s and T+60 s
        // with nothing received count misses 1, 2 and 3 at T+30, T+60 and T+90 s, and the
        // reconnect happens at T+90 s.
        CallManager cm = sipStack(false);
        long now = PhoneCore.now();
        // Not enabled, no interval or not registered: the count is reset and the next check is one
        // interval away.
        if (!auto_natkeepalive || common.keepAliveInterval <= 0 || cm == null || cm.mainRegistration == null || cm.mainRegistration.regState != 1) {
            keepaliveat = 0;
            keepalivenext = now + common.keepAliveInterval;
            return;
        }
        if (now < keepalivenext) return;
        keepalivenext = now + common.keepAliveInterval;
        // A miss is counted only when nothing was received since the last keep-alive; anything
        // received resets the count.
        keepalivemisses = keepaliveat > 0 && cm.lastReceiveAt < keepaliveat ? keepalivemisses + 1 : 0;
        if (common.reconnectOnNoKeepAlive > 0 && keepalivemisses >= common.reconnectOnNoKeepAlive) {
            PutToDebugLog(3, "WARNING,sip keep-alive unanswered " + keepalivemisses + " times, reconnecting");
            // Reset before reconnecting so the next cycle starts clean.
            keepalivemisses = 0;
            keepaliveat = 0;
            // 47 is passed as the reason as it stands.
            cm.reconnect(47);
            return;
        }
        keepaliveat = now;
        // Type 1 sends OPTIONS; any other type sends the CRLF keep-alive.
        if (common.keepAliveType == 1) API_CapabilityRequest();
        else API_NATKeepAlive("");
    }
    public int runtimerdone;
    public void SaveAllSettings() {
        try {
            // Fields are stored under serveraddress, username, sipusername (auth field),
            // displayname and password.
            saveFieldSetting("serveraddress", GetFieldServer());
            saveFieldSetting("username", GetFieldUsername());
            saveFieldSetting("sipusername", GetFieldAuthusername());
            saveFieldSetting("displayname", GetFieldDisplayname());
            saveFieldSetting("password", GetFieldPwd());
        } catch (Throwable e) {
            common.logException(3, "SaveAllSettings", e);
        }
    }

    // Stores a field's text; an empty field keeps the stored value.
    private void saveFieldSetting(String key, String value) {
        // Empty fields keep the stored values; values are stored trimmed.
        if (value != null && value.trim().length() > 0) common.saveSetting(key, value.trim());
    }
    public void schedule(long delayMs, String reason) {
        // a registration run of the main account after the delay
        final CallManager cm = sipStack(false);
        // Nothing is scheduled without a stack.
        if (cm == null) return;
        final String why = reason;
        final java.util.Timer t = new java.util.Timer("schedule", true);
        // The timer's thread is a daemon and is cancelled by its task, so it ends after one run; a
        // negative delay becomes 0. The stack must still be running when the time comes.
        t.schedule(new java.util.TimerTask() { public void run() { t.cancel(); if (cm.running) cm.registerMain(why); } }, Math.max(delayMs, 0));
    }
    public void schedule(int what, Object arg, int line, String s, String reason) {
        // what 5: register the main account (after starting the stack)
        if (what == 5) {
            // The stack is started if needed.
            CallManager cm = sipStack(true);
            if (cm != null) cm.registerMain(reason);
        }
    }
    public String serveraddr = "";
    public String serverdomainandport = "";
    public int serverport;
    public void SetCodec(String codecs) {
        // The audio codecs to offer, in order (e.g. "pcmu,pcma,g729,opus"): kept in codecList;
        // the codecs named are enabled, the other known audio codecs disabled.
        if (common == null || codecs == null || codecs.trim().length() < 1) return;
        // Unknown codec names (ID -1) are skipped.
        StringBuilder list = new StringBuilder();
        boolean pcmu = false, pcma = false, g729 = false, opus = false;
        for (String c : codecs.split("[,; ]+")) {
            int id = common.getCodecId(c);
            if (id == -1) continue;
            if (list.length() > 0) list.append(",");
            list.append(common.getCodecShortName(c));
            pcmu |= id == 0;
            pcma |= id == 8;
            g729 |= id == 18;
            // IDs 0, 8 and 18 set the pcmu, pcma and g729 flags; the four listed negative IDs set
            // the opus flag.
            opus |= id == -109 || id == -1011 || id == -1012 || id == -1013;
        }
        // No known codec leaves every setting as it was.
        if (list.length() < 1) return;
        PhoneCore.codecList = list.toString();
        // A listed codec keeps an existing value above 1 (Math.max); an unlisted one is set to 0.
        common.usePcmu = pcmu ? Math.max(common.usePcmu, 1) : 0;
        common.usePcma = pcma ? Math.max(common.usePcma, 1) : 0;
        common.useG729 = g729 ? Math.max(common.useG729, 1) : 0;
        common.useOpus = opus ? Math.max(common.useOpus, 1) : 0;
        if (common.logLevel >= 5) common.log(5, "EVENT,codecs set: " + PhoneCore.codecList);
    }
    public void SetFieldAuthusername(String u) { if (field_authusername != null) field_authusername.setText(u == null ? "" : u); }
    public void SetFieldCallto(String to, boolean flag) { if (field_callto != null) field_callto.setText(to == null ? "" : to); }
    public void SetFieldDisplayname(String n) { if (field_displayname != null) field_displayname.setText(n == null ? "" : n); }
    public void SetFieldPwd(String pwd) { if (field_password != null) field_password.setText(pwd == null ? "" : pwd); }
    public void SetFieldServer(String srv, boolean flag, int reason) { if (field_server != null) field_server.setText(srv == null ? "" : srv); }
    public void SetFieldUsername(String u) { if (field_username != null) field_username.setText(u == null ? "" : u); }
    public void SetModuleStatus(int status, int reason) {
        modulestatus = status;
        PutToDebugLog(5, "EVENT,module status " + PhoneCore.intToStr(status) + " (" + PhoneCore.intToStr(reason) + ")");
    }
    public void SetPrefCodec(String codec) {
        // The preferred codec goes first in codecList.
        if (common == null || codec == null || common.getCodecId(codec) == -1) return;
        // An unknown codec returns early, keeping the list.
        String name = common.getCodecShortName(codec);
        PhoneCore.prefCodec = name;
        StringBuilder list = new StringBuilder(name);
        // The rest of the list follows in its old order without the preferred name. Example:
        // "pcmu,pcma,opus" with "opus" gives "opus,pcmu,pcma" when its short name is "opus".
        for (String c : PhoneCore.codecList.split(",")) {
            if (c.trim().length() > 0 && !c.trim().equalsIgnoreCase(name)) list.append(",").append(c.trim());
        }
        PhoneCore.codecList = list.toString();
    }
    public void SetPrefVCodec(String codec) {
        // The preferred video codec goes first in videoCodec.
        if (common == null || codec == null || common.getCodecId(codec) > -1020 || common.getCodecId(codec) < -1029) return;
        // Only IDs from -1029 to -1020 are accepted.
        PhoneCore.prefVideoCodec = common.getCodecShortName(codec);
        // The list is rebuilt by SetVCodec, which drops the duplicate later in the list.
        SetVCodec(PhoneCore.prefVideoCodec + "," + PhoneCore.videoCodec);
    }
    public void SetStatusText(String text) {
        // Null becomes "".
        if (text == null) text = "";
        // The core's status text, oldstatustext and the label all get the same text.
        if (common != null) common.statusText = text;
        oldstatustext = text;
        if (label5 == null) return;
        label5.setText(text);
        // unless color_status fixed the colour: a failure in red, else the default text colour
        if (usestatuscolors) {
            // The label's first colour is kept as the default.
            if (deftextcolor == null) deftextcolor = label5.getForeground();
            // Any text containing "Fail" is shown in red.
            label5.setForeground(text.indexOf("Fail") >= 0 ? java.awt.Color.red : deftextcolor);
        }
    }
    /** The window's side of each notification: STATUS lines to the status line, CHAT lines to the chat window. */
    public void ShowNotification(String event) {
        // the window changes on the event thread: the sender of the notification does not wait for it
        javax.swing.SwingUtilities.invokeLater(() -> showNotificationNow(event));
    }
    /**
     * Runs on the event thread.
     */
    void showNotificationNow(String event) {
        try {
            // Limit -1 keeps empty fields.
            String[] f = event.split(",", -1);
            if (f[0].equals("STATUS") && f.length > 2) {
                // the registration's status is not shown over a call's
                if (f[1].equals("-1") && API_IsInCall() > 0) return;
                // A failed registration gets its reason appended; other texts get the fourth field
                // after a space when it is present.
                String text = f[2].equals("Register Failed") ? f[2] + ": " + API_GetRegFailReason(false) : f[2] + (f.length > 3 && f[3].length() > 0 ? " " + f[3] : "");
                // Unchanged text is not set again.
                if (!text.equals(oldstatustext)) SetStatusText(text);
            } else if (f[0].equals("CHAT")) {
                SIPNotification n = API_ParseNotification(event);
                // A line that does not parse as Chat is ignored.
                if (!(n instanceof SIPNotification.Chat)) return;
                String peer = ((SIPNotification.Chat) n).getPeer();
                // The message is added only when the chat opened and the window exists.
                if (API_Chat(peer) && common.chatForm != null) common.chatForm.addMessage(null, peer + ": " + ((SIPNotification.Chat) n).getMsg());
            }
        } catch (Throwable e) { common.logError(3, "ShowNotification", e); }
    }
    public void SetVCodec(String codecs) {
        // The video codecs, in order (e.g. "h264,vp8"): kept in videoCodec, each once; names of no video codec are dropped.
        // (The call's video is H.264, the codec VideoModule sends and plays.)
        if (common == null || codecs == null) return;
        // Only IDs from -1029 to -1020 are kept.
        StringBuilder list = new StringBuilder();
        for (String c : codecs.split("[,; ]+")) {
            int id = common.getCodecId(c);
            String name = common.getCodecShortName(c);
            // Names are compared with commas on both sides. Example: "h264,x,h264" keeps the name
            // once and drops "x" when its ID is outside the range.
            if (id > -1020 || id < -1029 || ("," + list + ",").contains("," + name + ",")) continue;
            list.append(list.length() > 0 ? "," : "").append(name);
        }
        // An empty result keeps the old list.
        if (list.length() > 0) PhoneCore.videoCodec = list.toString();
    }
    public int sipstackstartfrom;
    public void StartAll(int reason) {
        try {
            sipstackstartfrom = reason;
            // the stack registers the main account itself when registerMode asks for it
            sipStack(true);
            // The stack object is kept as the engine state.
            engineState = common.stack;
            // Both start states are set to 2 after the stack call.
            common.globalStartState = 2;
            common.sipStartState = 2;
        } catch (Throwable e) { common.logError(2, "StartAll", e); }
    }
    public static int stopfromapi;
    public void ThreadRun() {
        wpthreadrunning = true;
        try {
            // The thread registers itself with the core under the name "webphonemain".
            common.registerThread("webphonemain");
            PutToDebugLog(3, "EVENT,main thread started");
            // The stack starts before the servers and tasks below.
            StartAll(1);
            // local API server when its ports are configured
            if (wpapi == null && (common.wpapiTcpPort > 1 || common.wpapiTlsPort > 1 || common.wpapiUdpPort > 1 || common.wpapiConnectAddress.length() > 2)) {
                // A TCP, TLS or UDP port above 1, or a connect address longer than 2 characters,
                // starts the API server.
                new ApiServer(common).startListeners();
            }
            // RTSP server of the calls' video for players, when video is on and its port is set
            if (PhoneCore.isVideoEnabled() && common.videoPlayerPort > 0 && common.rtspServer == null) {
                // The RTSP server is made once and listens on the configured port.
                common.rtspServer = new TcpServer(TcpServer.TYPE_RTSP_VIDEO, common, 0, null);
                common.rtspServer.listen(common.videoPlayerPort);
            }
            // public address check when a STUN / probe server is configured
            if (PhoneCore.useStun > 0 && common.natThread == null && (PhoneCore.stunServer.length() > 0 || PhoneCore.primaryServer.length() > 1)) {
                // Made once; API_Stop stops it.
                common.natThread = new NatCheckThread(common);
                common.natThread.start();
            }
            // the local address toward the probe address of the settings
            if (common.localIpProbe.length() > 0) new AsyncTask(common, AsyncTask.TASK_LOCAL_IP_FROM_GOO);
            // the sound devices: the mixer list read and the configured devices checked
            new AsyncTask(common, AsyncTask.TASK_GET_MIXER_INFO);
            // Device info and audio config are read by background tasks.
            new AsyncTask(common, AsyncTask.TASK_GET_AUDIO_CFG);
            // geo check when the settings ask for it: the position (geolocation_type 2) or the country
            if (PhoneCore.geolocation > 0) new AsyncTask(common, PhoneCore.geolocationType == 2 ? AsyncTask.TASK_CHECK_GEO_GPS : AsyncTask.TASK_CHECK_GEO_COUNTRY, PhoneCore.geolocation, 0);
            // Runs until a stop is asked for.
            while (!common.stopRequested && !common.terminating) {
                QuariviaTick();
                // An interval below 10 ms is replaced by 100 ms.
                long ms = common.timerInterval < 10 ? 100 : common.timerInterval;
                synchronized (tickLock) {
                    // The flag is checked again under the lock, so a stop issued just before the
                    // wait is not missed.
                    if (!common.stopRequested) tickLock.wait(ms);
                }
            }
        } catch (InterruptedException e) {
        } catch (Throwable e) {
            common.logError(1, "ThreadRun", e);
        }
        // Cleared on every way out, errors included.
        wpthreadrunning = false;
        PutToDebugLog(3, "EVENT,main thread finished");
    }
    public void TranslateGUI() {
        try {
            // Each label's text is passed through translate.
            for (java.awt.Component c : new java.awt.Component[] { label1, label2, label3, label4, jLabel1, jLabel2, jLabel3, jLabel4 }) {
                javax.swing.JLabel l = (javax.swing.JLabel) c;
                String t = common.translate(l.getText());
                // An empty or null translation keeps the text.
                if (t != null && t.length() > 0) l.setText(t);
            }
            for (javax.swing.AbstractButton b : new javax.swing.AbstractButton[] { button1, button2, button3, button4, button5, jButton13, jButton14,
                    jButton15, jButton16, jButton17, jButton18, jButton19, jButton20, jButton21, jButton22, jButton23, jButton24, jButton25,
                    jButton26, jButton27, jButton29, jButton30, jButton31, jCheckBox1 }) {
                String t = common.translate(b.getText());
                // Buttons and the check box are translated the same way.
                if (t != null && t.length() > 0) b.setText(t);
            }
        } catch (Throwable e) { common.logError(4, "TranslateGUI", e); }
    }
    public boolean usestatuscolors = true;
    public String usr_proxydomainandport = "";
    public ApiServer wpapi;
    public boolean wpthreadrunning;
    public boolean wrongserveraddress = false;
    public javax.swing.JButton jButton1, jButton2, jButton3, jButton4, jButton5, jButton6, jButton7, jButton8, jButton9, jButton10, jButton11, jButton12;
    public void jbInit() throws Exception {
        // Layout and listeners are added once, so a second call does not add them again.
        if (jbInitDone) return;
        jbInitDone = true;
        setLayout(new java.awt.BorderLayout(4, 4));

        javax.swing.JPanel form = new javax.swing.JPanel(new java.awt.GridLayout(0, 2, 4, 2));
        // Two columns: each label followed by its field.
        form.add(label4); form.add(field_server);
        form.add(label2); form.add(field_username);
        form.add(label1); form.add(field_password);
        form.add(jLabel1); form.add(field_authusername);
        form.add(jLabel4); form.add(field_displayname);
        form.add(label3); form.add(field_callto);
        form.add(jCheckBox1); form.add(jButton17);
        javax.swing.JPanel top = new javax.swing.JPanel(new java.awt.BorderLayout());
        top.add(label7, java.awt.BorderLayout.NORTH);
        top.add(form, java.awt.BorderLayout.CENTER);
        add(top, java.awt.BorderLayout.NORTH);

        javax.swing.JPanel pad = new javax.swing.JPanel(new java.awt.GridLayout(4, 3, 2, 2));
        javax.swing.JButton[] keys = { jButton1, jButton2, jButton3, jButton4, jButton5, jButton6, jButton7, jButton8, jButton9, jButton10, jButton11, jButton12 };
        for (final javax.swing.JButton b : keys) {
            pad.add(b);
            b.addActionListener(new java.awt.event.ActionListener() {
                // A key sends DTMF in a call, else extends the destination.
                public void actionPerformed(java.awt.event.ActionEvent e) { dialKey(b.getText()); }
            });
        }
        javax.swing.JPanel calls = new javax.swing.JPanel(new java.awt.GridLayout(0, 1, 2, 2));
        calls.add(button2); calls.add(button1); calls.add(jButton15); calls.add(jButton14); calls.add(jButton13);
        javax.swing.JPanel lines = new javax.swing.JPanel(new java.awt.GridLayout(1, 0, 2, 2));
        lines.add(jButton20); lines.add(jButton21); lines.add(jButton22); lines.add(jButton24);
        javax.swing.JPanel text = new javax.swing.JPanel(new java.awt.BorderLayout());
        javax.swing.JPanel textButtons = new javax.swing.JPanel(new java.awt.GridLayout(1, 0, 2, 2));
        textButtons.add(button3); textButtons.add(button4); textButtons.add(button5);
        text.add(jScrollPane1, java.awt.BorderLayout.CENTER);
        text.add(textButtons, java.awt.BorderLayout.SOUTH);
        javax.swing.JPanel middle = new javax.swing.JPanel(new java.awt.BorderLayout(4, 4));
        middle.add(lines, java.awt.BorderLayout.NORTH);
        middle.add(pad, java.awt.BorderLayout.CENTER);
        middle.add(calls, java.awt.BorderLayout.EAST);
        middle.add(text, java.awt.BorderLayout.SOUTH);
        add(middle, java.awt.BorderLayout.CENTER);

        javax.swing.JPanel volume = new javax.swing.JPanel(new java.awt.GridLayout(0, 2, 4, 2));
        volume.add(jLabel2); volume.add(jSlider1);
        volume.add(jLabel3); volume.add(jSlider2);
        volume.add(jButton27); volume.add(jSlider3);
        volume.add(jButton26); volume.add(jSlider4);
        javax.swing.JPanel tools = new javax.swing.JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 2, 2));
        tools.add(jButton16); tools.add(jButton19); tools.add(jButton23); tools.add(jButton25); tools.add(jButton18);
        tools.add(jButton29); tools.add(jButton30); tools.add(jButton31); tools.add(jButton28);
        javax.swing.JPanel status = new javax.swing.JPanel(new java.awt.GridLayout(0, 1));
        status.add(label5); status.add(jLabel1xx);
        javax.swing.JPanel bottom = new javax.swing.JPanel(new java.awt.BorderLayout());
        bottom.add(volume, java.awt.BorderLayout.NORTH);
        bottom.add(tools, java.awt.BorderLayout.CENTER);
        bottom.add(status, java.awt.BorderLayout.SOUTH);
        add(bottom, java.awt.BorderLayout.SOUTH);

        java.awt.event.ActionListener call = new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // during a call the call button hangs up (the hang-up button may be hidden by the settings)
                // a ringing incoming call is answered; an empty destination is not called
                if (GetFieldCallto().length() < 1 && API_IsInCall() < 1) { SetStatusText("Destination is empty"); return; }
                // The network work runs off the event thread.
                runAction(new Runnable() {
                    public void run() {
                        // A ringing call is answered first, then an active call is hung up,
                        // otherwise the destination is called.
                        if (common.stack != null && common.stack.getIncomingEndpoint() != null) API_Accept(-1);
                        else if (API_IsInCall() > 0) API_Hangup();
                        else API_Call(-1, GetFieldCallto());
                    }
                });
            }
        };
        button2.addActionListener(call);
        jButton15.addActionListener(call);
        java.awt.event.ActionListener hangup = new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                runAction(new Runnable() { public void run() { API_Hangup(); } });
            }
        };
        button1.addActionListener(hangup);
        jButton14.addActionListener(hangup);
        jButton17.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // Field values are read on the event thread before the background thread runs.
                final String srv = GetFieldServer(), usr = GetFieldUsername(), pwd = GetFieldPwd(), auth = GetFieldAuthusername(), disp = GetFieldDisplayname();
                runAction(new Runnable() { public void run() { API_Register(srv, usr, pwd, auth, disp); } });
            }
        });
        javax.swing.JButton[] lineButtons = { jButton20, jButton21, jButton22, jButton24 };
        for (int i = 0; i < lineButtons.length; i++) {
            final int line = i + 1;
            lineButtons[i].addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) { API_SetLine(line); }
            });
        }
        java.awt.event.ActionListener showlog = new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) { API_ShowLog(); }
        };
        jButton16.addActionListener(showlog);
        jButton29.addActionListener(showlog);
        java.awt.event.ActionListener chat = new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) { API_Chat(GetFieldCallto()); }
        };
        jButton13.addActionListener(chat);
        button5.addActionListener(chat);
        button3.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) { API_SendChat(activeline, GetFieldCallto(), jTextArea1.getText()); }
        });
        button4.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) { jTextArea1.setText(""); }
        });
        javax.swing.event.ChangeListener volIn = new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent e) {
                javax.swing.JSlider sl = (javax.swing.JSlider) e.getSource();
                // Applied only once the drag ends.
                if (!sl.getValueIsAdjusting()) API_SetVolumeIn(sl.getValue());
            }
        };
        javax.swing.event.ChangeListener volOut = new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent e) {
                javax.swing.JSlider sl = (javax.swing.JSlider) e.getSource();
                if (!sl.getValueIsAdjusting()) API_SetVolumeOut(sl.getValue());
            }
        };
        jButton18.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // credentials entry: when they differ from the fields they are taken and registered again
                final javax.swing.JTextField usr = new javax.swing.JTextField(GetFieldUsername());
                final javax.swing.JPasswordField pwd = new javax.swing.JPasswordField();
                // Cancel leaves everything as it was.
                if (!askUser(jButton18.getText(), label2.getText(), usr, label1.getText(), pwd)) return;
                // Empty entries are passed as "", not null, so empty values are taken.
                runAction(new Runnable() { public void run() { API_CredentialsChanged(usr.getText().trim(), new String(pwd.getPassword()).trim()); } });
            }
        });
        final java.awt.event.ActionListener settings = new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // the sound devices: microphone and speaker ("default" is the system's)
                javax.swing.JComboBox<String> in = new javax.swing.JComboBox<String>(("default\r\n" + API_GetAudioDeviceList(0)).split("\r\n"));
                // Each list starts with "default", which API_SetAudioDevice takes as the default
                // device.
                javax.swing.JComboBox<String> out = new javax.swing.JComboBox<String>(("default\r\n" + API_GetAudioDeviceList(1)).split("\r\n"));
                if (API_GetAudioDevice(0).length() > 0) in.setSelectedItem(API_GetAudioDevice(0));
                if (API_GetAudioDevice(1).length() > 0) out.setSelectedItem(API_GetAudioDevice(1));
                if (!askUser(jButton19.getText(), jLabel2.getText(), in, jLabel3.getText(), out)) return;
                API_SetAudioDevice(0, (String) in.getSelectedItem());
                API_SetAudioDevice(1, (String) out.getSelectedItem());
            }
        };
        jButton19.addActionListener(settings);
        jButton23.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // With a settings button the lookup button opens the device settings.
                if (PhoneCore.hasSettingsButton()) { settings.actionPerformed(e); return; }
                // the contact of the destination on the status line
                final String name = GetFieldCallto();
                // The contact is looked up off the event thread.
                runAction(new Runnable() { public void run() { String c = API_GetContact(name); SetStatusText(c.length() > 0 ? c : name + " not found"); } });
            }
        });
        jButton25.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // settings as key=value lines, as on the command line
                javax.swing.JTextArea cfg = new javax.swing.JTextArea(8, 30);
                // The text is applied only on OK.
                if (askUser(jButton25.getText(), new javax.swing.JScrollPane(cfg))) API_SetParameters(cfg.getText());
            }
        });
        // in a call the speaker and mic buttons mute that direction, else they turn the device's volume down and up again
        jButton26.addActionListener(new java.awt.event.ActionListener() {
            // Speaker: mute state 2.
            public void actionPerformed(java.awt.event.ActionEvent e) { muteDevice(2, jSlider4); }
        });
        jButton27.addActionListener(new java.awt.event.ActionListener() {
            // Microphone: mute state 3.
            public void actionPerformed(java.awt.event.ActionEvent e) { muteDevice(3, jSlider3); }
        });
        jButton30.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                final String peer = GetFieldCallto();
                // Starts a camera call to the destination.
                runAction(new Runnable() { public void run() { API_SoftphoneVideoCall(peer); } });
            }
        });
        jButton31.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                final String peer = GetFieldCallto();
                // Starts a screen-share call to the destination.
                runAction(new Runnable() { public void run() { API_SoftphoneScreenshare(peer); } });
            }
        });
        jSlider1.addChangeListener(volIn);
        // jSlider3 also sets the microphone volume, so muteDevice's setValue(0) stores 0.
        jSlider3.addChangeListener(volIn);
        jSlider2.addChangeListener(volOut);
        // jSlider4 also sets the speaker volume.
        jSlider4.addChangeListener(volOut);
    }

    private boolean jbInitDone = false;

    // a dial-pad key sends DTMF during a call, else it extends the destination
    private void dialKey(String key) {
        // In a call, the key goes as DTMF on the selected line.
        if (API_IsInCall() > 0) API_Dtmf(activeline, key);
        else SetFieldCallto(GetFieldCallto() + key, false);
    }

    // mutestate 2 speaker, 3 microphone (API_Mute direction 2, 1); out of a call the slider goes to 0 and back
    private int mutedvolume = 50;
    private void muteDevice(int mutestate, javax.swing.JSlider slider) {
        // In a call the mute toggles: if the call is already in this state it is unmuted. Outside
        // a call the slider moves to 0 and back; its listener stores each volume.
        if (API_IsInCall() > 0) API_Mute(-1, API_IsMuted(-1) != mutestate, mutestate == 2 ? 2 : 1);
        else if (slider.getValue() > 0) { mutedvolume = slider.getValue(); slider.setValue(0); }
        else slider.setValue(mutedvolume);
    }

    // a modal dialog with the fields; true on OK
    private boolean askUser(String title, Object... fields) {
        // Modal: the caller waits until the dialog closes.
        return javax.swing.JOptionPane.showConfirmDialog(this, fields, title, javax.swing.JOptionPane.OK_CANCEL_OPTION) == javax.swing.JOptionPane.OK_OPTION;
    }

    // GUI actions that talk to the network run off the event thread
    private void runAction(Runnable r) {
        // Each action gets its own daemon thread, so no action keeps the VM alive.
        Thread t = new Thread(r, "guiaction");
        t.setDaemon(true);
        t.start();
    }
}
