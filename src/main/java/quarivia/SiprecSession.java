/*
 * Keeps the state of one recording session tied to a call Endpoint. It holds identifiers for the
 * session, two participants and two streams. buildXml fills an XML recording template from those
 * identifiers, parseXml reads them back from received XML, and notifySrs reports them as a
 * comma-separated notification. It also keeps a synchronized list of MediaStream2 objects with
 * lookup helpers, two of which cache their result for 4000 ms. appendAudio fills per-stream byte
 * buffers, resampling when rates differ, and mixAudio drains them by averaging 16-bit samples
 * across streams. initialize fills only fields that are still empty, so values parsed or set
 * earlier survive, and buildXml calls it before substituting.
 */
package quarivia;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

/**
 * One instance per recording role on a call; the identifier strings use the empty string to mean
 * unset.
 */
public class SiprecSession {
    /**
     * Role codes stored in type; typeName maps them to labels, and any other value prints as
     * UNKNOWN.
     */
    public static final int TYPE_NOT = 0;
    public static final int TYPE_SRC = 1;
    public static final int TYPE_SRS = 2;
    public static final int TYPE_CS = 3;
    /**
     * Size in bytes of each stream buffer that appendAudio allocates; a single append must be
     * smaller than this.
     */
    public static final int MAX_BUFFER = 10000;
    
    int type = 0;
    /**
     * Taken from call.engine; it supplies logging, string helpers, configuration such as siprecSrc
     * and siprecSrs, and the notification sink.
     */
    PhoneCore log = null;
    Endpoint call = null;
    /**
     * Source of identifiers in initialize for every role except CS; while null, those fields stay
     * empty, and only sipSessionId gets a random fallback.
     */
    Endpoint peerCall = null;
    
    /**
     * These counters are only read here, by describeStatus.
     */
    int sentCount = 0;
    int receivedCount = 0;
    
    List streams = null;
    String sessionId = "";
    String sipSessionId = "";
    String remoteSipSessionId = "";
    String participantId = "";
    String remoteParticipantId = "";
    String aor = "";
    String remoteAor = "";
    String displayName = "";
    String remoteDisplayName = "";
    String streamId = "";
    String remoteStreamId = "";
    String associateTime = "";
    String callId = "";
    /**
     * Starts as "-" rather than empty, so the first notifySrs call with any other text is not
     * treated as a repeat.
     */
    String lastXml = "-";
    
    /**
     * Cache for findStreamByEndpoint, keyed by endpoint and flag and valid for 4000 ms; a null
     * result is cached as well.
     */
    MediaSession lastEndpoint = null;
    MediaStream2 lastStream = null;
    long lastStreamTime = 0L;
    boolean lastLongFlag = false;
    /**
     * Cache for findActiveStream; a cachedStreamTime of 0 marks it invalid.
     */
    MediaStream2 cachedStream = null;
    long cachedStreamTime = 0L;
    /**
     * Target rate for buffered audio, fixed on the first appendAudio call; 0 means not yet chosen.
     */
    int sampleRate = 0;
    
    /**
     * The call must be non-null, because log is read from its engine and every other method logs
     * through log.
     */
    public SiprecSession(int siprecType, Endpoint call) {
        try {
            type = siprecType;
            this.call = call;
            log = this.call.engine;
            streams = Collections.synchronizedList(new ArrayList());
        } catch (Throwable t) {
            log.logException("siprec ctor", t);
        }
    }
    
    String typeName() {
        switch (type) {
        case TYPE_NOT:
            return "NOT";
        case TYPE_SRC:
            return "SRC";
        case TYPE_SRS:
            return "SRS";
        case TYPE_CS:
            return "CS";
        }
        return "UNKNOWN";
    }
    
    void initialize() {
        // step records the last stage reached, so the exception log shows where initialization
        // stopped.
        int step = 0;
        try {
            step = 1;
            if (log.logLevel >= 7) {
                log.logMessage(7, "EVENT, siprec init");
            }
            if (call == null) {
                if (log.logLevel >= 3) {
                    log.logMessage(3, "WARNING, siprec no ep at init");
                }
                return;
            }
            step = 2;
            // Session, participant and stream ids come from Base64 text of a random UUID when
            // nothing set them earlier.
            if (sessionId.length() < 1) {
                sessionId = Base64Util.encode(UUID.randomUUID().toString());
            }
            step = 3;
            // The CS role reads its own call and the other roles read peerCall; a random UUID is
            // the last resort when both give nothing.
            if (sipSessionId.length() < 1 && type == TYPE_CS) {
                sipSessionId = call.sessionId2;
            }
            if (sipSessionId.length() < 1 && type != TYPE_CS && peerCall != null) {
                sipSessionId = peerCall.sessionId2;
            }
            if (sipSessionId.length() < 1) {
                sipSessionId = UUID.randomUUID().toString();
            }
            step = 4;
            // Only CS and SRC fill the remote SIP session id here; for SRS it keeps whatever
            // parseXml stored, or stays empty.
            if (remoteSipSessionId.length() < 1 && type == TYPE_CS) {
                remoteSipSessionId = call.message.sessionId;
            }
            if (remoteSipSessionId.length() < 1 && type == TYPE_SRC && peerCall != null) {
                remoteSipSessionId = peerCall.message.sessionId;
            }
            step = 5;
            // aor uses the SIP URI form and remoteAor the plain URI form, both from the same
            // endpoint chosen by role.
            if (aor.length() < 1 && type == TYPE_CS) {
                aor = call.buildSipUri();
            }
            if (aor.length() < 1 && type != TYPE_CS && peerCall != null) {
                aor = peerCall.buildSipUri();
            }
            step = 6;
            if (remoteAor.length() < 1 && type == TYPE_CS) {
                remoteAor = call.buildUri();
            }
            if (remoteAor.length() < 1 && type != TYPE_CS && peerCall != null) {
                remoteAor = peerCall.buildUri();
            }
            step = 7;
            if (displayName.length() < 1 && type == TYPE_CS) {
                displayName = call.getLocalFullName(false);
            }
            if (displayName.length() < 1 && type != TYPE_CS && peerCall != null) {
                displayName = peerCall.getLocalFullName(false);
            }
            step = 8;
            if (remoteDisplayName.length() < 1 && type == TYPE_CS) {
                remoteDisplayName = call.getOtherFullName();
            }
            if (remoteDisplayName.length() < 1 && type != TYPE_CS && peerCall != null) {
                remoteDisplayName = peerCall.getOtherFullName();
            }
            step = 9;
            // No endpoint supplies participant or stream ids, so each unset one gets a fresh
            // random value that later calls then keep.
            if (participantId.length() < 1) {
                participantId = Base64Util.encode(UUID.randomUUID().toString());
            }
            if (remoteParticipantId.length() < 1) {
                remoteParticipantId = Base64Util.encode(UUID.randomUUID().toString());
            }
            step = 10;
            if (streamId.length() < 1) {
                streamId = Base64Util.encode(UUID.randomUUID().toString());
            }
            if (remoteStreamId.length() < 1) {
                remoteStreamId = Base64Util.encode(UUID.randomUUID().toString());
            }
            step = 11;
            // Set once, so every later buildXml reuses the first association time.
            if (associateTime.length() < 1) {
                associateTime = timestamp();
            }
            step = 12;
            // The call's own id wins; the peer's id is used only when the own one is empty.
            if (callId.length() < 1) {
                callId = call.callId;
            }
            if (callId.length() < 1 && peerCall != null) {
                callId = peerCall.callId;
            }
            if (log.logLevel >= 9) {
                log.logMessage(9, "EVENT, siprec initialized. SESSIONID: " + sessionId + ", SIPSESSIONID: " + sipSessionId + ", REMOTE_SIPSESSIONID: " + remoteSipSessionId + ", PARTICIPANTID: " + participantId + ", REMOTE_PARTICIPANTID: " + remoteParticipantId + ", AOR: " + aor + ", REMOTE_AOR: " + remoteAor + ", DISPLAYNAME: " + displayName + ", REMOTE_DISPLAYNAME: " + remoteDisplayName + ", STREAMID: " + streamId + ", REMOTE_STREAMID: " + remoteStreamId + ", CALLID: " + callId);
            }
        } catch (Throwable t) {
            log.logException("siprec Init " + PhoneCore.formatInt(step), t);
        }
    }
    
    /**
     * Builds a GMT stamp as yyyy-MM-dd, then "T", then HHmmss with no separators, using fresh
     * formatters on each call; any failure falls back to PhoneCore.currentDateTime.
     */
    public static String timestamp() {
        try {
            java.util.Date now = new java.util.Date();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");
            timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            String datestampPart = dateFormat.format(now);
            String timestampPart = timeFormat.format(now);
            return datestampPart + "T" + timestampPart;
        } catch (Throwable t) {
            return PhoneCore.currentDateTime();
        }
    }
    
    /**
     * Builds the recording metadata from the session fields. initialize() runs first so every
     * placeholder has a value. In siprecSrc mode 5 it still runs, but the result is empty.
     */
    String buildXml() {
        try {
            // The warning is only logged; building continues for any role.
            if ((type != TYPE_SRC || log.siprecSrc == 5) && log.logLevel >= 3) {
                log.logMessage(3, "WARNING, siprec get xml not for SRC " + typeName() + " " + PhoneCore.intToString(log.siprecSrc));
            }
            initialize();
            if (log.siprecSrc == 5) {
                return "";
            }
            // Template with PARAM_ placeholders. PARAM_SESSIONID appears six times and
            // PARAM_DATETIME three times, so each replacement must cover every occurrence. The
            // participant with PARAM_PARTICIPANTID sends stream label 1 and receives label 2, and
            // the remote participant does the reverse.
            String r = "";
            r += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";
            r += "<recording xmlns='urn:ietf:params:xml:ns:recording:1'>\r\n";
            r += "\t<datamode>complete</datamode>\r\n";
            r += "\t<session session_id=\"PARAM_SESSIONID\">\r\n";
            r += "\t\t<sipSessionID>PARAM_SIPSESSIONID;remote=PARAM_REMOTE_SIPSESSIONID</sipSessionID>\r\n";
            r += "\t\t<sipCallID>PARAM_CALLID</sipCallID>\r\n";
            r += "\t</session>\r\n";
            r += "\t<participant participant_id=\"PARAM_PARTICIPANTID\">\r\n";
            r += "\t\t<nameID aor=\"PARAM_AOR\">\r\n";
            r += "\t\t\t<name>PARAM_DISPLAYNAME</name>\r\n";
            r += "\t\t</nameID>\r\n";
            r += "\t</participant>\r\n";
            r += "\t<participant participant_id=\"PARAM_REMOTE_PARTICIPANTID\">\r\n";
            r += "\t\t<nameID aor=\"PARAM_REMOTE_AOR\">\r\n";
            r += "\t\t\t<name>PARAM_REMOTE_DISPLAYNAME</name>\r\n";
            r += "\t\t</nameID>\r\n";
            r += "\t</participant>\r\n";
            r += "\t<stream stream_id=\"PARAM_STREAMID\" session_id=\"PARAM_SESSIONID\">\r\n";
            r += "\t\t<label>1</label>\r\n";
            r += "\t</stream>\r\n";
            r += "\t<stream stream_id=\"PARAM_REMOTE_STREAMID\" session_id=\"PARAM_SESSIONID\">\r\n";
            r += "\t\t<label>2</label>\r\n";
            r += "\t</stream>\r\n";
            r += "\t<sessionrecordingassoc session_id=\"PARAM_SESSIONID\">\r\n";
            r += "\t\t<associate-time>PARAM_DATETIME</associate-time>\r\n";
            r += "\t</sessionrecordingassoc>\r\n";
            r += "\t<participantsessionassoc participant_id=\"PARAM_PARTICIPANTID\" session_id=\"PARAM_SESSIONID\">\r\n";
            r += "\t\t<associate-time>PARAM_DATETIME</associate-time>\r\n";
            r += "\t</participantsessionassoc>\r\n";
            r += "\t<participantsessionassoc participant_id=\"PARAM_REMOTE_PARTICIPANTID\" session_id=\"PARAM_SESSIONID\">\r\n";
            r += "\t\t<associate-time>PARAM_DATETIME</associate-time>\r\n";
            r += "\t</participantsessionassoc>\r\n";
            r += "\t<participantstreamassoc participant_id=\"PARAM_PARTICIPANTID\">\r\n";
            r += "\t\t<send>PARAM_STREAMID</send>\r\n";
            r += "\t\t<recv>PARAM_REMOTE_STREAMID</recv>\r\n";
            r += "\t</participantstreamassoc>\r\n";
            r += "\t<participantstreamassoc participant_id=\"PARAM_REMOTE_PARTICIPANTID\">\r\n";
            r += "\t\t<send>PARAM_REMOTE_STREAMID</send>\r\n";
            r += "\t\t<recv>PARAM_STREAMID</recv>\r\n";
            r += "\t</participantstreamassoc>\r\n";
            r += "</recording>\r\n";
            // Each value is XML-escaped before insertion, so a display name such as A & B is
            // written as A &amp; B; an empty field leaves an empty element or attribute.
            r = log.replaceAll(r, "PARAM_DATETIME", escapeXml(associateTime), true);
            r = log.replaceAll(r, "PARAM_REMOTE_STREAMID", escapeXml(remoteStreamId), true);
            r = log.replaceAll(r, "PARAM_STREAMID", escapeXml(streamId), true);
            r = log.replaceAll(r, "PARAM_REMOTE_DISPLAYNAME", escapeXml(remoteDisplayName), true);
            r = log.replaceAll(r, "PARAM_DISPLAYNAME", escapeXml(displayName), true);
            r = log.replaceAll(r, "PARAM_REMOTE_PARTICIPANTID", escapeXml(remoteParticipantId), true);
            r = log.replaceAll(r, "PARAM_PARTICIPANTID", escapeXml(participantId), true);
            r = log.replaceAll(r, "PARAM_REMOTE_SIPSESSIONID", escapeXml(remoteSipSessionId), true);
            r = log.replaceAll(r, "PARAM_SIPSESSIONID", escapeXml(sipSessionId), true);
            r = log.replaceAll(r, "PARAM_SESSIONID", escapeXml(sessionId), true);
            r = log.replaceAll(r, "PARAM_REMOTE_AOR", escapeXml(remoteAor), true);
            r = log.replaceAll(r, "PARAM_AOR", escapeXml(aor), true);
            r = log.replaceAll(r, "PARAM_CALLID", escapeXml(callId), true);
            return r;
        } catch (Throwable t) {
            log.logException("siprec GetXML", t);
            return "";
        }
    }
    
    /**
     * Replaces the five XML special characters with entity references and copies every other
     * character; for example O'Neil <x> becomes O&apos;Neil &lt;x&gt;. A null input is returned
     * unchanged.
     */
    private static String escapeXml(String s) {
        if (s == null) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&apos;");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }
    
    // reads an attribute or element value, optionally after the given parent tag, without quotes
    String extractValue(String xml, String parentTag, String name, String dflt) {
        // Empty input, or input left empty after cutting at parentTag, gives the default.
        if (xml.length() < 1) {
            return dflt;
        }
        if (parentTag.length() > 0) {
            xml = log.substringAfter(xml, parentTag, false);
        }
        if (xml.length() < 1) {
            return dflt;
        }
        // Three forms are tried in order: an attribute preceded by a space, an element body up to
        // the next closing tag, then an attribute at the start of a line.
        String r = log.substringBetween(xml, " " + name + "=", ">", false).trim();
        if (r.length() < 1) {
            r = log.substringBetween(xml, "<" + name + ">", "</", false).trim();
        }
        if (r.length() < 1) {
            r = log.substringBetween(xml, "\n" + name + "=", ">", false).trim();
        }
        if (r.length() < 1) {
            return dflt;
        }
        r = r.trim();
        // Cutting at the first space drops any following attributes. For participant_id="p1"
        // session_id="s" the raw text is "p1" session_id="s", which becomes "p1" and then p1 once
        // the quotes are stripped.
        if (r.contains(" ")) {
            r = log.substringBefore(r, " ", false);
        }
        // One leading quote and one trailing quote, single or double, are removed independently.
        if (r.length() > 0 && (r.charAt(0) == '\'' || r.charAt(0) == '\"')) {
            r = r.substring(1, r.length());
        }
        int last = r.length() - 1;
        if (r.length() > 0 && (r.charAt(last) == '\'' || r.charAt(last) == '\"')) {
            r = r.substring(0, r.length() - 1);
        }
        r = r.trim();
        if (r.length() < 1) {
            return dflt;
        }
        return r;
    }
    
    /**
     * Overwrites each field only when a value is found, since extractValue returns the current
     * field as its default; streamId and remoteStreamId are never read from the XML.
     */
    void parseXml(String xml) {
        try {
            // Role mismatches are only logged; parsing goes ahead.
            if (type != TYPE_SRS && type != TYPE_SRC && log.logLevel >= 3) {
                log.logMessage(3, "EVENT, (warn) siprec parse xml not for RS");
            }
            if ((type == TYPE_SRS && log.siprecSrs == 5 || type == TYPE_SRC && log.siprecSrc == 5) && log.logLevel >= 5) {
                log.logMessage(5, "EVENT, (warn) siprec parse xml for fake RS");
            }
            if (!isValidXml(xml)) {
                if (log.logLevel >= 5) {
                    log.logMessage(5, "EVENT, (warn) siprec ignore parse invalid xml");
                }
                return;
            }
            sessionId = extractValue(xml, "<session", "session_id", sessionId);
            // sipSessionID text of the form local;remote=other is split, and each half replaces
            // its field only if it is non-empty.
            String tmp = extractValue(xml, "<session", "sipSessionID", sipSessionId);
            if (tmp.contains(";remote=")) {
                String tmp2 = log.substringBefore(tmp, ";remote=", false).trim();
                if (tmp2.length() > 0) {
                    sipSessionId = tmp2;
                }
                tmp2 = log.substringAfter(tmp, ";remote=", false).trim();
                if (tmp2.length() > 0) {
                    remoteSipSessionId = tmp2;
                }
            } else if (tmp.length() > 0) {
                sipSessionId = tmp;
            }
            // The first participant block is the text between the first <participant and the first
            // </participant>; its id, aor and name become the local values.
            String tmp2 = " " + log.substringBetween(xml, "<participant", "</participant>", false);
            participantId = extractValue(tmp2, "", "participant_id", participantId);
            aor = extractValue(tmp2, "<nameID", "aor", aor);
            displayName = extractValue(tmp2, "<nameID", "name", displayName);
            // The remote participant is looked for after the first closing participant tag; an id
            // equal to the local one means that search hit nothing new.
            tmp = log.substringAfter(xml, "</participant>", false);
            remoteParticipantId = extractValue(tmp, "", "participant_id", remoteParticipantId);
            // Fallback search when the remote id matches the local one: text after <participant>,
            // then after "<participant ", then after </participantstreamassoc>. If that id still
            // matches, the text from "<participant participant_id" is used.
            if (remoteParticipantId.equalsIgnoreCase(participantId)) {
                String tnf = log.substringAfter(xml, "<participant>", false);
                if (tnf.length() < 1) {
                    tnf = log.substringAfter(xml, "<participant ", false);
                }
                if (tnf.length() < 1) {
                    tnf = log.substringAfter(xml, "</participantstreamassoc>", true);
                    remoteParticipantId = extractValue(tnf, "", "participant_id", remoteParticipantId);
                    if (remoteParticipantId.equalsIgnoreCase(participantId)) {
                        String tnf2 = log.substringAfter(xml, "<participant participant_id", false);
                        if (tnf2.length() > 0) {
                            tnf = "<participant participant_id" + tnf2;
                        }
                    }
                }
                tmp2 = tnf;
            } else {
                tmp2 = " " + log.substringBetween(tmp, "<participant", "</participant>", false);
            }
            remoteParticipantId = extractValue(tmp2, "", "participant_id", remoteParticipantId);
            remoteAor = extractValue(tmp2, "<nameID", "aor", remoteAor);
            remoteDisplayName = extractValue(tmp2, "<nameID", "name", remoteDisplayName);
            // Only the part of sipCallID before ;remote= is kept.
            tmp = extractValue(xml, "", "sipCallID", callId);
            if (tmp.contains(";remote=")) {
                tmp = log.substringBefore(tmp, ";remote=", false).trim();
                if (tmp.length() > 0) {
                    callId = tmp;
                }
            } else if (tmp.length() > 0) {
                callId = tmp;
            }
            // Takes the first associate-time in the document, whichever association element holds
            // it.
            associateTime = extractValue(xml, "", "associate-time", associateTime);
            if (log.logLevel >= 9) {
                log.logMessage(9, "EVENT, siprec xml parsed. SESSIONID: " + sessionId + ", SIPSESSIONID: " + sipSessionId + ", REMOTE_SIPSESSIONID: " + remoteSipSessionId + ", PARTICIPANTID: " + participantId + ", REMOTE_PARTICIPANTID: " + remoteParticipantId + ", AOR: " + aor + ", REMOTE_AOR: " + remoteAor + ", DISPLAYNAME: " + displayName + ", REMOTE_DISPLAYNAME: " + remoteDisplayName + ", STREAMID: " + streamId + ", REMOTE_STREAMID: " + remoteStreamId + ", CALLID: " + callId);
            }
        } catch (Throwable t) {
            log.logException("siprec ParseXML", t);
        }
    }
    
    /**
     * Accepts any text longer than 10 characters that contains both <recording and <session;
     * <sessionrecordingassoc alone also satisfies the second test.
     */
    boolean isValidXml(String xml) {
        if (xml == null || xml.length() <= 10 || xml.indexOf("<recording") < 0 || xml.indexOf("<session") < 0) {
            return false;
        }
        return true;
    }
    
    /**
     * Sends a notification only for the SRS role with a call set.
     */
    void notifySrs(String xml, boolean debug) {
        if (type != TYPE_SRS) {
            return;
        }
        if (call == null) {
            return;
        }
        boolean valid = isValidXml(xml);
        // Identical XML to the previous call is skipped, and a null xml is skipped only when the
        // previous one was also null.
        if (lastXml == null ? xml == null : lastXml.equals(xml)) {
            return;
        }
        try {
            // lastXml is stored before validity matters, so invalid XML still sends one
            // notification built from the current fields, and an exact repeat of it is then
            // skipped.
            lastXml = xml;
            if (valid) {
                parseXml(xml);
            }
            // Comma-separated fields in a fixed order, sent as notification 1350 (a comma in a name
            // or address becomes a space). Inserting or moving a field shifts the position of every
            // field after it.
            String message = "";
            message += "SRS,";
            message += PhoneCore.formatInt(call.sessionId3) + ",";
            message += sessionId + ",";
            message += callId + ",";
            message += sipSessionId + ",";
            message += participantId + ",";
            message += aor.replace(",", " ") + ",";
            message += displayName.replace(",", " ") + ",";
            message += remoteSipSessionId + ",";
            message += remoteParticipantId + ",";
            message += remoteAor.replace(",", " ") + ",";
            message += remoteDisplayName.replace(",", " ") + ",";
            message += log.stateToString(call.getSendState()) + ",";
            message += PhoneCore.boolToString(debug);
            log.sendNotification(message, 1350);
        } catch (Throwable t) {
            log.logException("siprec SendSRSNotification", t);
        }
    }
    
    /**
     * Only the SRS and SRC roles include the sent and received counters.
     */
    String describeStatus() {
        if (type == TYPE_SRS || type == TYPE_SRC) {
            return "SIPREC: " + typeName() + ",sent: " + PhoneCore.formatInt(sentCount) + ",recv: " + PhoneCore.formatInt(receivedCount);
        }
        return "SIPREC: " + typeName();
    }
    
    /**
     * Returns rtpPort, or else sdpPort, of the first non-null stream that has either above 7;
     * values of 7 or less count as unset, and -1 means no stream had one.
     */
    int findRate() {
        if (streams.size() < 1) {
            return -1;
        }
        MediaStream2 s;
        for (Iterator it = streams.iterator(); it.hasNext(); ) {
            s = (MediaStream2)it.next();
            if (s == null) {
                continue;
            }
            if (s.rtpPort > 7) {
                return s.rtpPort;
            }
            if (s.sdpPort > 7) {
                return s.sdpPort;
            }
        }
        return -1;
    }
    
    /**
     * A null endpoint returns null without touching the cache. Within 4000 ms, a repeat query for
     * the same endpoint and flag returns the cached stream, even when that cached result is null.
     */
    MediaStream2 findStreamByEndpoint(MediaSession ep, boolean longFlag) {
        MediaStream2 r = null;
        if (ep == null) {
            return null;
        }
        if (lastEndpoint == ep && lastLongFlag == longFlag && PhoneCore.currentTimeMillis() - lastStreamTime < 4000L) {
            return lastStream;
        }
        if (streams.size() < 1) {
            return null;
        }
        MediaStream2 s;
        for (Iterator it = streams.iterator(); it.hasNext(); ) {
            s = (MediaStream2)it.next();
            if (s == null) {
                continue;
            }
            // With longFlag set, any stream on the endpoint matches. Otherwise the stream needs a
            // positive streamType and the endpoint must differ from the call's own session.
            if (s.session == ep && (longFlag == true || s.streamType > 0 && ep != call.session)) {
                r = s;
                break;
            }
        }
        lastEndpoint = ep;
        lastStream = r;
        lastLongFlag = longFlag;
        lastStreamTime = PhoneCore.currentTimeMillis();
        return r;
    }
    
    /**
     * An exact match on port and id wins; otherwise the first stream on that port is returned.
     * With streams (4000,"2") and (4000,"1"), the query 4000,"1" returns the second stream and
     * 4000,"9" returns the first.
     */
    MediaStream2 findStreamByPortAndId(int port, String streamid) {
        MediaStream2 r = null;
        if (port < 1 || streams.size() < 1) {
            return null;
        }
        for (Iterator it = streams.iterator(); it.hasNext(); ) {
            MediaStream2 s = (MediaStream2)it.next();
            if (s == null) {
                continue;
            }
            if (s.sdpPort != port) {
                continue;
            }
            if (streamid.equals(s.streamId)) {
                return s;
            }
            if (r == null) {
                r = s;
            }
        }
        return r;
    }
    
    /**
     * A null or empty id returns null, and so does an id that no stream has.
     */
    MediaStream2 findStreamById(String streamid) {
        if (streams.size() < 1) {
            return null;
        }
        if (streamid == null || streamid.length() < 1) {
            return null;
        }
        MediaStream2 s = null;
        for (Iterator it = streams.iterator(); it.hasNext(); ) {
            s = (MediaStream2)it.next();
            if (s == null) {
                continue;
            }
            if (streamid.equals(s.streamId)) {
                return s;
            }
        }
        return null;
    }
    
    /**
     * Returns the first stream that is attached to a media session.
     */
    MediaStream2 findFirstEndpointStream() {
        if (streams.size() < 1) {
            return null;
        }
        for (Iterator it = streams.iterator(); it.hasNext(); ) {
            MediaStream2 s = (MediaStream2)it.next();
            if (s == null) {
                continue;
            }
            if (s.session != null) {
                return s;
            }
        }
        return null;
    }
    
    /**
     * Returns the first stream with a positive streamType. The result, null included, is cached
     * for 4000 ms, but an empty list returns null without refreshing the cache.
     */
    MediaStream2 findActiveStream() {
        MediaStream2 r = null;
        if (cachedStreamTime != 0L && PhoneCore.currentTimeMillis() - cachedStreamTime < 4000L) {
            return cachedStream;
        }
        if (streams.size() < 1) {
            return null;
        }
        cachedStream = null;
        for (Iterator it = streams.iterator(); it.hasNext(); ) {
            r = (MediaStream2)it.next();
            if (r != null && r.streamType > 0) {
                cachedStream = r;
                break;
            }
        }
        cachedStreamTime = PhoneCore.currentTimeMillis();
        return cachedStream;
    }
    
    /**
     * Priority is a stream matching both port and streamType, then the first stream on the port,
     * then the first stream with that streamType. For example, with streams (5000,type 1) and
     * (6000,type 2), the query (6000,1) returns the second stream's session.
     */
    MediaSession findEndpoint(int port, int longVal) {
        if (streams.size() < 1) {
            return null;
        }
        MediaSession rPort = null;
        MediaSession rLong = null;
        for (Iterator it = streams.iterator(); it.hasNext(); ) {
            MediaStream2 s = (MediaStream2)it.next();
            if (s == null || s.session == null) {
                continue;
            }
            if (s.sdpPort == port && longVal == s.streamType) {
                return s.session;
            }
            if (rPort == null && s.sdpPort == port) {
                rPort = s.session;
            }
            if (rLong == null && s.streamType == longVal) {
                rLong = s.session;
            }
        }
        if (rPort != null) {
            return rPort;
        }
        return rLong;
    }
    
    /**
     * Largest packetCount among attached sessions, with a floor of 0.
     */
    int getMaxEndpointValue() {
        if (streams.size() < 1) {
            return 0;
        }
        int max = 0;
        for (Iterator it = streams.iterator(); it.hasNext(); ) {
            MediaStream2 s = (MediaStream2)it.next();
            if (s == null || s.session == null) {
                continue;
            }
            if (s.session.packetCount > max) {
                max = s.session.packetCount;
            }
        }
        return max;
    }
    
    /**
     * Gives 0 for an empty list but -1 when the list holds only null entries.
     */
    int getMaxLongValue() {
        if (streams.size() < 1) {
            return 0;
        }
        int max = -1;
        for (Iterator it = streams.iterator(); it.hasNext(); ) {
            MediaStream2 s = (MediaStream2)it.next();
            if (s == null) {
                continue;
            }
            if (s.streamType > max) {
                max = s.streamType;
            }
        }
        return max;
    }
    
    /**
     * If any streamId parses as a non-negative integer, the largest parsed value is returned;
     * otherwise the count of non-null streams. Ids "1","3","x" give 3, and ids "a","b" give 2.
     */
    int countStreams() {
        if (streams.size() < 1) {
            return 0;
        }
        int max = 0;
        int cnt = 0;
        boolean foundNum = false;
        for (Iterator it = streams.iterator(); it.hasNext(); ) {
            MediaStream2 s = (MediaStream2)it.next();
            if (s == null) {
                continue;
            }
            cnt++;
            int val = PhoneCore.parseInt(s.streamId, -1);
            if (val >= 0) {
                foundNum = true;
            }
            if (val > max) {
                max = val;
            }
        }
        if (foundNum) {
            return max;
        }
        return cnt;
    }
    
    /**
     * With longFlag set, the first attached session is returned. Otherwise the stream's session
     * must differ from the call's, have a nonzero streamType and have received packets.
     */
    MediaSession findEndpointByFlag(boolean longFlag) {
        if (streams.size() < 1) {
            return null;
        }
        for (Iterator it = streams.iterator(); it.hasNext(); ) {
            MediaStream2 s = (MediaStream2)it.next();
            if (s == null || s.session == null) {
                continue;
            }
            if (longFlag == true || (s.session != call.session && s.streamType != 0 && s.session.packetCount > 0)) {
                return s.session;
            }
        }
        return null;
    }
    
    /**
     * Clearing lastEndpoint makes every later endpoint lookup miss the cache, and a
     * cachedStreamTime of 0 disables the active-stream cache.
     */
    void resetCache() {
        lastEndpoint = null;
        cachedStreamTime = 0L;
    }
    
    int streamCount() {
        return streams.size();
    }
    
    /**
     * Synchronized with mixAudio on this session, so buffers are not filled while they are
     * drained. Chunks must be between 1 and MAX_BUFFER-1 bytes.
     */
    synchronized void appendAudio(MediaStream2 stream, byte[] buff, int amount) {
        if (stream == null || buff == null) {
            return;
        }
        if (amount < 1 || amount >= MAX_BUFFER) {
            return;
        }
        if (stream.buffer == null) {
            stream.buffer = new byte[MAX_BUFFER];
        }
        // The first append fixes the target rate for every stream: SRS uses
        // call.getPeerPort(false) and the other roles use getPeerPort(true).
        if (sampleRate < 1) {
            if (type == TYPE_SRS) {
                sampleRate = call.getPeerPort(false);
            } else {
                sampleRate = call.getPeerPort(true);
            }
            if (log.logLevel >= 5) {
                log.logMessage(5, "EVENT, (siprec) samplerate set to " + PhoneCore.intToString(sampleRate));
            }
        }
        int newAmount = amount;
        int streamRate = stream.getSampleRate();
        // Buffered data is discarded once it passes 5000 bytes or the new chunk would not fit. For
        // example, with 4800 bytes buffered, a 320-byte chunk appends to give 5120; the next chunk
        // then finds more than 5000 and starts again from empty.
        if (stream.bufferLength > 5000 || stream.bufferLength + amount >= MAX_BUFFER) {
            if (log.logLevel >= 8) {
                log.logMessage(4, "WARNING,(siprec) buff reset " + PhoneCore.intToString(stream.bufferLength) + " " + PhoneCore.intToString(amount) + " " + stream.describe());
            }
            stream.bufferLength = 0;
            stream.readPos = 0;
        }
        // Resamples only when both rates are known and differ; newAmount is the resampled byte
        // count, which can differ from amount.
        if (streamRate != sampleRate && streamRate > 0 && sampleRate > 0) {
            newAmount = PhoneCore.resample(buff, 0, amount, stream.buffer, stream.bufferLength, streamRate, sampleRate);
        } else {
            System.arraycopy(buff, 0, stream.buffer, stream.bufferLength, amount);
        }
        stream.bufferLength += newAmount;
    }
    
    /**
     * Stamps the caller's stream as just appended, then decides whether mixing may start.
     */
    boolean isReadyToMix(MediaStream2 stream) {
        boolean allInactive = true;
        boolean foundBuffer = false;
        if (streams == null || streams.size() < 1) {
            return false;
        }
        if (stream != null) {
            stream.lastAppendTime = PhoneCore.currentTimeMillis();
        }
        for (Iterator it = streams.iterator(); it.hasNext(); ) {
            MediaStream2 s = (MediaStream2)it.next();
            if (s == null) {
                continue;
            }
            // True at once when the caller's own stream holds at least 2000 bytes. Otherwise the
            // result is true only if some stream has data and no empty stream received audio
            // within the last 1000 ms, so an empty caller stream always yields false.
            if (s.bufferLength >= 2000) {
                foundBuffer = true;
                if (s == stream) {
                    return true;
                }
            } else if (s.bufferLength > 0) {
                foundBuffer = true;
            } else {
                if (s.lastAppendTime != 0L && PhoneCore.currentTimeMillis() - s.lastAppendTime < 1000L) {
                    allInactive = false;
                }
            }
        }
        if (foundBuffer && allInactive) {
            return true;
        }
        return false;
    }
    
    /**
     * Writes mixed 16-bit samples into buff and returns the byte count. Up to 10000 samples are
     * written, so buff needs room for 20000 bytes.
     */
    synchronized int mixAudio(byte[] buff) {
        final int CHUNK = 2;
        int pos = 0;
        int min = -1;
        int max = -1;
        float diff = 1.0f;
        int numStreams = streams.size();
        int sample = 0;
        while (sample < 10000) {
            float sum = 0.0f;
            int numActive = 0;
            int q = 0;
            // the stream scan ends at the first buffered stream whose data is used up
            while (q < numStreams) {
                MediaStream2 s = (MediaStream2)streams.get(q);
                if (s == null || s.bufferLength < 1) {
                    q++;
                    continue;
                }
                // Breaking here skips the remaining streams for this sample, so they contribute
                // only while every earlier buffered stream still has data.
                if (s.readPos >= s.bufferLength) {
                    break;
                }
                sum += (float)AudioUtil.readShort(s.buffer, s.readPos, false);
                s.readPos += CHUNK;
                numActive++;
                q++;
            }
            if (numActive < 1) {
                break;
            }
            if (min < 0 || numActive < min) {
                min = numActive;
            }
            if (max < 0 || numActive > max) {
                max = numActive;
            }
            // The sum is averaged over the contributing streams; for example, 1000 and 3000 give
            // 2000.
            float num = sum / numActive;
            // The gain is chosen once, at the first sample, and only when more than one stream
            // contributes; it is applied only above 1.1, so with a gain of 1.5 the average of 2000
            // becomes 3000.
            if (sample == 0 && numActive > 1) {
                diff = log.mixGain(numActive);
            }
            if (diff > 1.1f) {
                num *= diff;
            }
            short value;
            // Clamped to the 16-bit range before rounding.
            if (num > 32767.0f) {
                value = 32767;
            } else if (num < -32768.0f) {
                value = -32768;
            } else {
                value = (short)Math.round(num);
            }
            AudioUtil.writeShort(value, buff, pos, false);
            pos += 2;
            sample++;
        }
        // Unread bytes are moved to the front of each buffer and readPos is reset, so the next
        // append continues after the leftover data.
        for (int q = 0; q < numStreams; q++) {
            MediaStream2 s = (MediaStream2)streams.get(q);
            if (s == null) {
                continue;
            }
            if (s.readPos < s.bufferLength) {
                System.arraycopy(s.buffer, s.readPos, s.buffer, 0, s.bufferLength - s.readPos);
                s.bufferLength -= s.readPos;
            } else {
                s.bufferLength = 0;
            }
            s.readPos = 0;
        }
        return pos;
    }
    
    /**
     * Copies the media port from the message onto the active stream, which may be the cached one
     * up to 4000 ms old; ports below 1 are ignored.
     */
    void setSdpPort(SipMessage msg) {
        if (streams == null || msg == null) {
            return;
        }
        int port = msg.getMediaPort();
        if (port < 1) {
            return;
        }
        MediaStream2 s = findActiveStream();
        if (s != null && s.sdpPort != port) {
            if (log.logLevel >= 7) {
                log.logMessage(7, "EVENT, siprec set sdpport2 from: " + PhoneCore.intToString(s.sdpPort) + " to: " + PhoneCore.intToString(port));
            }
            s.sdpPort = port;
        }
    }
    
    /**
     * Logs one line per non-null stream, and only at log level 5 or above.
     */
    void dumpStreams() {
        if (log.logLevel < 5) {
            return;
        }
        if (streams == null) {
            return;
        }
        String r = "";
        for (Iterator it = streams.iterator(); it.hasNext(); ) {
            MediaStream2 s = (MediaStream2)it.next();
            if (s == null) {
                continue;
            }
            r += "\t" + s.describe() + "\r\n";
        }
        log.logMessage(5, "EVENT, siprec rtp streams:\r\n" + r);
    }
}
