/*
 * Parses the text of one SIP message into its first line, a list of name/value header pairs and a
 * body, and answers header, URI and SDP questions about it. The constructor does all the parsing
 * once; the getters then scan the headers list, and the SDP helpers read sdpText again line by
 * line on each call. fromSdp builds a holder with only SDP text, which sdpText reaches through
 * body. The static helpers work on header or URI strings and need no instance.
 */
package quarivia;

import java.io.*;
import java.net.*;
import java.security.KeyStore;
import java.util.*;

/**
 * One parsed SIP message (request or response) with its headers and body, and the SDP
 * helpers the call code needs. remoteSdp objects hold only an SDP text (text and body).
 */
public class SipMessage {
    /**
     * Number of m=video lines. The constructor sets it only when the Content-Type names sdp, and
     * fromSdp always sets it.
     */
    public int cameraCount;
    public String cameraFor(int payloadType) {
        return cameraName;
    }
    public String cameraName = "";
    /**
     * Returns the first parameter whose name matches, ignoring case, or "" when there is none. A
     * line whose payload type does not parse as a number is searched as if it matched. Example:
     * a=fmtp:96 profile-level-id=42e01f;packetization-mode=1 with packetization-mode and codec 96
     * gives 1.
     */
    public String getFmtpParam(String name, int codec) {
        // searches every a=fmtp line, or only those of the given payload type when codec >= 0
        String sdp = sdpText();
        for (String line : sdp.split("\r?\n")) {
            if (!line.startsWith("a=fmtp:")) continue;
            int sp = line.indexOf(' ');
            if (sp < 0) continue;
            if (codec >= 0) {
                // substring(7, sp) is the payload type between a=fmtp: and the first space.
                try { if (Integer.parseInt(line.substring(7, sp).trim()) != codec) continue; } catch (Throwable e) { }
            }
            for (String p : line.substring(sp + 1).split(";")) {
                int eq = p.indexOf('=');
                if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(name)) return p.substring(eq + 1).trim();
            }
        }
        return "";
    }
    /**
     * The pattern is multiline and case-insensitive, so it finds the header at the start of any
     * header line in long or compact form; for example, l: 342 gives 342.
     */
    static final java.util.regex.Pattern CONTENT_LENGTH = java.util.regex.Pattern.compile("(?im)^(content-length|l)\\s*:\\s*(\\d+)");
    /** The Content-Length (or its compact form l) of the header text, -1 when it has none. */
    static int contentLength(String head) {
        java.util.regex.Matcher m = CONTENT_LENGTH.matcher(head);
        return m.find() ? Integer.parseInt(m.group(2)) : -1;
    }
    public int getMediaPort() { return getMediaPort("audio"); }
    /** The port of the SDP's m= line of the type (audio, video): 0 refused, -1 none. */
    public int getMediaPort(String type) {
        String m = mediaLine(type);
        if (m.length() < 1) return -1;
        String[] p = m.split(" ");
        try { return p.length > 1 ? Integer.parseInt(p[1].trim()) : -1; } catch (Throwable e) { return -1; }
    }
    public String keyNumber = "";
    /**
     * Value of the Session-ID header, or "" when there is none.
     */
    public String sessionId = "";
    public String text = "";

    public boolean isRequest;
    public String method = "";
    public int statusCode;
    public String reason = "";
    public String requestUri = "";
    public String body = "";
    /**
     * Name/value pairs in arrival order, with names already in long form and values trimmed.
     * Duplicates are kept, and folded continuation lines are joined onto the pair before them.
     */
    public ArrayList<String[]> headers = new ArrayList<String[]>();
    public String sourceAddr = "";
    public int sourcePort;
    public int transport;
    public TlsClient tls;

    public SipMessage() { }

    /**
     * Splits head from body at the first blank line. A first line starting with SIP/2.0 is read as
     * a status line and any other as a request line; the later lines are read as headers.
     */
    public SipMessage(String raw) {
        text = raw == null ? "" : raw;
        int he = text.indexOf("\r\n\r\n");
        int sepLen = 4;
        // Fallback for bare LF line ends. With no blank line at all, the whole text is head and
        // the body stays empty.
        if (he < 0) { he = text.indexOf("\n\n"); sepLen = 2; }
        String head = he < 0 ? text : text.substring(0, he);
        body = he < 0 ? "" : text.substring(he + sepLen);
        String[] lines = head.split("\r?\n");
        String first = lines.length > 0 ? lines[0].trim() : "";
        if (first.startsWith("SIP/2.0")) {
            isRequest = false;
            String[] p = first.split(" ", 3);
            // A status line without a number leaves statusCode at 0, which isValid rejects.
            try { statusCode = Integer.parseInt(p[1]); } catch (Throwable e) { statusCode = 0; }
            reason = p.length > 2 ? p[2] : "";
        } else {
            isRequest = true;
            String[] p = first.split(" ");
            method = p.length > 0 ? p[0].toUpperCase() : "";
            requestUri = p.length > 1 ? p[1] : "";
        }
        for (int i = 1; i < lines.length; i++) {
            String l = lines[i];
            // A line that starts with a space or tab continues the previous header. For example,
            // Via: a followed by a tab line ;branch=x gives the value a ;branch=x.
            if ((l.startsWith(" ") || l.startsWith("\t")) && headers.size() > 0) {
                String[] last = headers.get(headers.size() - 1);
                last[1] = last[1] + " " + l.trim();
                continue;
            }
            int c = l.indexOf(':');
            // Lines with no colon, or with the colon first, are dropped.
            if (c <= 0) continue;
            headers.add(new String[] { longName(l.substring(0, c).trim()), l.substring(c + 1).trim() });
        }
        // Content-Length counts UTF-8 bytes, so the body is cut in bytes: with 10 body bytes and
        // Content-Length 6, only the first 6 are kept. A larger or unparsable length leaves the
        // body as received.
        String cl = getHeader("Content-Length");
        if (cl.length() > 0) {
            try {
                int n = Integer.parseInt(cl);
                byte[] b = body.getBytes("UTF-8");
                if (n >= 0 && n < b.length) body = new String(b, 0, n, "UTF-8");
            } catch (Throwable e) { }
        }
        sessionId = getHeader("Session-ID");
        // The video count and crypto tag are taken only when the Content-Type contains sdp.
        if (body.length() > 0 && getHeader("Content-Type").toLowerCase().contains("sdp")) {
            cameraCount = countLines(body, "m=video ");
            keyNumber = cryptoKeyNumber(body);
        }
    }

    /** An SDP-only holder (Endpoint.remoteSdp). */
    public static SipMessage fromSdp(String sdp) {
        // body is set to the whole text so that sdpText and the media helpers read it. No headers
        // are parsed, so the header getters give "".
        SipMessage m = new SipMessage();
        m.text = sdp == null ? "" : sdp;
        m.body = m.text;
        m.cameraCount = countLines(m.body, "m=video ");
        m.keyNumber = cryptoKeyNumber(m.body);
        return m;
    }

    /** A valid first line and the headers every SIP message needs. */
    public boolean isValid() {
        // Requests are checked for method and URI, and responses for a status of 100 or more; both
        // must have Call-ID and CSeq.
        if (isRequest) return method.length() > 0 && requestUri.length() > 0 && getHeader("Call-ID").length() > 0 && getHeader("CSeq").length() > 0;
        return statusCode >= 100 && getHeader("Call-ID").length() > 0 && getHeader("CSeq").length() > 0;
    }

    /**
     * Expands the one-letter compact SIP header names so that lookups by long name find them; for
     * example, i becomes Call-ID. Longer names and unknown letters are returned unchanged, with
     * their case kept.
     */
    static String longName(String n) {
        if (n.length() != 1) return n;
        switch (Character.toLowerCase(n.charAt(0))) {
            case 'i': return "Call-ID";
            case 'm': return "Contact";
            case 'e': return "Content-Encoding";
            case 'l': return "Content-Length";
            case 'c': return "Content-Type";
            case 'f': return "From";
            case 's': return "Subject";
            case 'k': return "Supported";
            case 't': return "To";
            case 'v': return "Via";
            case 'r': return "Refer-To";
            case 'b': return "Referred-By";
            case 'o': return "Event";
            default: return n;
        }
    }

    /**
     * Gives the value of the first header with that name, ignoring case, or "" when absent. The
     * constructor stored long names, so ask for Call-ID rather than i.
     */
    public String getHeader(String name) {
        for (String[] h : headers) if (h[0].equalsIgnoreCase(name)) return h[1];
        return "";
    }

    /**
     * Gives every value of the named header in arrival order, or an empty list when there is none.
     */
    public ArrayList<String> getHeaders(String name) {
        ArrayList<String> r = new ArrayList<String>();
        for (String[] h : headers) if (h[0].equalsIgnoreCase(name)) r.add(h[1]);
        return r;
    }

    /** The request URI of a request text, or def. */
    public static String isRequestUriOf(String requestText, String def) {
        // Only the text up to the first CRLF is split on spaces, and it needs three or more fields
        // and no SIP/ start. So INVITE sip:bob@h SIP/2.0 gives sip:bob@h, while a status line
        // gives def.
        if (requestText == null) return def;
        int e = requestText.indexOf("\r\n");
        String[] p = (e > 0 ? requestText.substring(0, e) : requestText).split(" ");
        return p.length >= 3 && !p[0].startsWith("SIP/") ? p[1] : def;
    }

    public String callId() { return getHeader("Call-ID"); }

    public int cseqNum() {
        // From a CSeq of 102 INVITE, this takes the number before the first space, 102. An empty
        // or malformed value gives -1.
        String c = getHeader("CSeq").trim();
        int sp = c.indexOf(' ');
        try { return Integer.parseInt(sp > 0 ? c.substring(0, sp) : c); } catch (Throwable e) { return -1; }
    }

    public String cseqMethod() {
        String c = getHeader("CSeq").trim();
        // Takes the word after the last space, in upper case, so 102 invite gives INVITE. A value
        // with no space gives "".
        int sp = c.lastIndexOf(' ');
        return sp > 0 ? c.substring(sp + 1).trim().toUpperCase() : "";
    }

    public String fromTag() { return param(getHeader("From"), "tag"); }

    public String toTag() { return param(getHeader("To"), "tag"); }

    public String topBranch() { return param(getHeader("Via"), "branch"); }

    /** A header parameter (;name=value) of a name-addr header, outside the <uri>. */
    public static String param(String hdr, String name) {
        if (hdr == null) return "";
        // Starting after the closing > keeps URI parameters out of the search. A value is cut at a
        // comma, so only the first of several comma-joined entries counts. Example:
        // <sip:a@h;tag=x>;tag=9 with tag gives 9.
        int gt = hdr.indexOf('>');
        String p = gt >= 0 ? hdr.substring(gt + 1) : hdr;
        for (String s : p.split(";")) {
            int eq = s.indexOf('=');
            if (eq > 0 && s.substring(0, eq).trim().equalsIgnoreCase(name)) {
                String v = s.substring(eq + 1).trim();
                int cm = v.indexOf(',');
                if (cm >= 0) v = v.substring(0, cm);
                return v;
            }
        }
        return "";
    }

    /** The URI of a name-addr or addr-spec header value. */
    public static String uriOf(String hdr) {
        if (hdr == null) return "";
        int lt = hdr.indexOf('<');
        // Example: "Bob" <sip:bob@h>;tag=1 gives sip:bob@h, and without brackets sip:bob@h;tag=1
        // also gives sip:bob@h. A < with no > after it takes the rest of the text.
        if (lt >= 0) {
            int gt = hdr.indexOf('>', lt);
            return gt > lt ? hdr.substring(lt + 1, gt).trim() : hdr.substring(lt + 1).trim();
        }
        int sc = hdr.indexOf(';');
        return (sc >= 0 ? hdr.substring(0, sc) : hdr).trim();
    }

    /** The display name of a name-addr header value. */
    public static String displayNameOf(String hdr) {
        if (hdr == null) return "";
        int lt = hdr.indexOf('<');
        // No <, or a < at the very start, means there is no display name. Surrounding quotes are
        // removed, so "Bob" <sip:b@h> gives Bob.
        if (lt <= 0) return "";
        String d = hdr.substring(0, lt).trim();
        if (d.startsWith("\"") && d.endsWith("\"") && d.length() >= 2) d = d.substring(1, d.length() - 1);
        return d;
    }

    /** The user part of a SIP URI. */
    public static String userOf(String uri) {
        String u = uri == null ? "" : uri;
        int c = u.indexOf(':');
        // The scheme up to the first colon is removed only for text starting with sip. The user is
        // then the text before @ without ;parameters, so sip:alice;p=1@h gives alice. No @ gives
        // "".
        if (u.startsWith("sip") && c > 0) u = u.substring(c + 1);
        int at = u.indexOf('@');
        if (at < 0) return "";
        u = u.substring(0, at);
        int sc = u.indexOf(';');
        return sc >= 0 ? u.substring(0, sc) : u;
    }

    /** host[:port] of a SIP URI. */
    public static String hostPortOf(String uri) {
        String u = uri == null ? "" : uri;
        if (u.startsWith("sip:") || u.startsWith("sips:")) u = u.substring(u.indexOf(':') + 1);
        int at = u.indexOf('@');
        if (at >= 0) u = u.substring(at + 1);
        int sc = u.indexOf(';');
        if (sc >= 0) u = u.substring(0, sc);
        int q = u.indexOf('?');
        if (q >= 0) u = u.substring(0, q);
        int gt = u.indexOf('>');
        if (gt >= 0) u = u.substring(0, gt);
        return u.trim();
    }

    public static String hostOf(String hostPort) {
        // A bracketed host comes back without its brackets, so [::1]:5060 gives ::1. Otherwise the
        // result is everything before the last colon: h:5060 gives h, and h stays h.
        if (hostPort.startsWith("[")) { int e = hostPort.indexOf(']'); return e > 0 ? hostPort.substring(1, e) : hostPort; }
        int c = hostPort.lastIndexOf(':');
        return c > 0 ? hostPort.substring(0, c) : hostPort;
    }

    public static int portOf(String hostPort, int def) {
        int c = hostPort.lastIndexOf(':');
        // No colon, or text ending in ] (a bracketed host with no port), gives def, as does a port
        // that is not a number. [::1]:5070 gives 5070.
        if (c < 0 || hostPort.endsWith("]")) return def;
        try { return Integer.parseInt(hostPort.substring(c + 1).trim()); } catch (Throwable e) { return def; }
    }

    // SDP

    String sdpText() { return body.length() > 0 ? body : (text.startsWith("v=") ? text : ""); }

    /** The m= line of a media type, without "m=". */
    public String mediaLine(String type) {
        // The space after the type keeps it from matching longer media names that start with it.
        // The first matching line wins.
        for (String l : sdpText().split("\r?\n")) if (l.startsWith("m=" + type + " ")) return l.substring(2).trim();
        return "";
    }

    /** Connection address of the audio stream (media level c= wins over session level). */
    public String sdpAddress() {
        String addr = "";
        boolean inAudio = false;
        for (String l : sdpText().split("\r?\n")) {
            if (l.startsWith("m=")) inAudio = l.startsWith("m=audio ");
            else if (l.startsWith("c=")) {
                String[] p = l.substring(2).trim().split(" ");
                if (p.length >= 3 && (inAudio || addr.length() < 1)) addr = p[2].trim();
            }
        }
        int sl = addr.indexOf('/');
        return sl > 0 ? addr.substring(0, sl) : addr;
    }

    /** Payload types of the audio m-line in offer order. */
    public ArrayList<Integer> sdpPayloads() {
        ArrayList<Integer> r = new ArrayList<Integer>();
        // mediaLine has already dropped m=, so the fields are media, port and protocol, with the
        // formats from index 3 on. audio 49170 RTP/AVP 0 8 101 gives [0, 8, 101]. Non-numeric
        // formats are skipped, and no audio line gives an empty list.
        String[] p = mediaLine("audio").split(" ");
        for (int i = 3; i < p.length; i++) {
            try { r.add(Integer.valueOf(p[i].trim())); } catch (Throwable e) { }
        }
        return r;
    }

    /** The rtpmap encoding name (upper case) of a payload type in the audio section, "" if none. */
    public String sdpRtpmap(int pt) {
        boolean inAudio = false;
        // Only rtpmap lines after m=audio and before the next m= count. For payload type 8,
        // a=rtpmap:8 PCMA/8000 gives PCMA.
        for (String l : sdpText().split("\r?\n")) {
            if (l.startsWith("m=")) inAudio = l.startsWith("m=audio ");
            else if (inAudio && l.startsWith("a=rtpmap:" + pt + " ")) {
                String v = l.substring(("a=rtpmap:" + pt + " ").length()).trim();
                int sl = v.indexOf('/');
                return (sl > 0 ? v.substring(0, sl) : v).toUpperCase();
            }
        }
        return "";
    }

    /** sendrecv, sendonly, recvonly or inactive of the audio stream (session level as default). */
    public String sdpDirection() {
        String dir = "sendrecv";
        boolean inAudio = false, seenMedia = false;
        // Direction attributes before the first m= set the session default, those in the audio
        // section override it, and those in other sections are ignored. The last one seen wins.
        for (String l : sdpText().split("\r?\n")) {
            String t = l.trim();
            if (t.startsWith("m=")) { inAudio = t.startsWith("m=audio "); seenMedia = true; continue; }
            if ((inAudio || !seenMedia) && (t.equals("a=sendrecv") || t.equals("a=sendonly") || t.equals("a=recvonly") || t.equals("a=inactive"))) dir = t.substring(2);
        }
        String a = sdpAddress();
        if (a.equals("0.0.0.0")) dir = "inactive";
        return dir;
    }

    /**
     * Counts the lines that start with the prefix. The constructor and fromSdp call it with
     * m=video to fill cameraCount.
     */
    static int countLines(String s, String prefix) {
        int n = 0;
        for (String l : s.split("\r?\n")) if (l.startsWith(prefix)) n++;
        return n;
    }

    static String cryptoKeyNumber(String sdp) {
        // Gives the tag of the first a=crypto line, which is its text up to the first space:
        // a=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:... gives 1. An SDP with no such line gives
        // "".
        for (String l : sdp.split("\r?\n")) if (l.startsWith("a=crypto:")) { String v = l.substring(9); int sp = v.indexOf(' '); return sp > 0 ? v.substring(0, sp) : v; }
        return "";
    }
}
