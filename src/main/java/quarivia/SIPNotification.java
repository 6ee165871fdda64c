/*
 * Turns text notifications from the phone engine into typed Java objects. The base class keeps the
 * raw string, a kind number and a line number. Every nested class except Media has a Parse or
 * parse method that reads fixed positions out of an already split field array, from index 1 upward
 * and never index 0. Those methods stamp notification_type with their kind's constant and store
 * the raw string that toString returns. Numeric fields go through PhoneCore.parseInt, parseLong or
 * parseBoolean with an explicit fallback, and many are then forced into the range of the class's
 * constants while an _orig field keeps the received number for the Text getters. The PhoneCore
 * reference in common, set by the constructors, supplies the string helpers such as joinFrom,
 * splitFirst and valueBetween that several parsers depend on.
 */
package quarivia;

public class SIPNotification
{
  /**
   * Sits outside the per-kind range: no parser in this class writes it, and
   * getNotificationTypeText renders it as "ALL".
   */
  public static final int NOTIFICATION_ALL = -2;

  /**
   * Same value that notification_type starts with and that Invalid.parse writes, so an object
   * whose parser never ran also reports "INVALID".
   */
  public static final int NOTIFICATION_INVALID = -1;

  /**
   * Kind numbers 0 to 38 that the nested parsers write into notification_type, for example Status
   * writes 0 and Chat writes 12. Group and GroupMember both write 18, so the number alone does not
   * tell those two apart.
   */
  public static final int NOTIFICATION_STATUS = 0;
  public static final int NOTIFICATION_CDR = 1;
  public static final int NOTIFICATION_LOG = 2;
  public static final int NOTIFICATION_EVENT = 3;
  public static final int NOTIFICATION_POPUP = 4;
  public static final int NOTIFICATION_LINE = 5;
  public static final int NOTIFICATION_REGISTER = 6;
  public static final int NOTIFICATION_PRESENCE = 7;
  public static final int NOTIFICATION_BLF = 8;
  public static final int NOTIFICATION_DTMF = 9;
  public static final int NOTIFICATION_INFO = 10;
  public static final int NOTIFICATION_USSD = 11;
  public static final int NOTIFICATION_CHAT = 12;
  public static final int NOTIFICATION_CHATREPORT = 13;
  public static final int NOTIFICATION_CHATCOMPOSING = 14;
  public static final int NOTIFICATION_START = 15;
  public static final int NOTIFICATION_STOP = 16;
  public static final int NOTIFICATION_SHOULDRESET = 17;
  public static final int NOTIFICATION_GROUP = 18;
  public static final int NOTIFICATION_VREC = 19;
  public static final int NOTIFICATION_PLAYREADY = 20;
  public static final int NOTIFICATION_SIP = 21;
  public static final int NOTIFICATION_BLOCK = 22;
  public static final int NOTIFICATION_VAD = 23;
  public static final int NOTIFICATION_RTPE = 24;
  public static final int NOTIFICATION_RTPT = 25;
  public static final int NOTIFICATION_RTPSTAT = 26;
  public static final int NOTIFICATION_CREDIT = 27;
  public static final int NOTIFICATION_RATING = 28;
  public static final int NOTIFICATION_MWI = 29;
  public static final int NOTIFICATION_SERVERCONTACTS = 30;
  public static final int NOTIFICATION_NEWUSER = 31;
  public static final int NOTIFICATION_ANSWER = 32;
  public static final int NOTIFICATION_VIDEO = 33;
  public static final int NOTIFICATION_SRS = 34;
  public static final int NOTIFICATION_LICKEY = 35;
  public static final int NOTIFICATION_APIRESULT = 36;
  public static final int NOTIFICATION_ACCOUNT = 37;
  public static final int NOTIFICATION_MEDIA = 38;

  /**
   * Raw text handed to the parser and returned unchanged by toString; it stays empty until a
   * parser runs, and Media's own toString ignores it.
   */
  protected String notification_string = "";
  /**
   * Starts at NOTIFICATION_INVALID and is overwritten by the parser of the concrete class.
   */
  protected int notification_type = -1;
  /**
   * Call line the notification refers to. Kinds without a line field, such as Presence, Event or
   * BLF, leave it at -1, while Register passes 0 and VAD passes -2 as their parse fallback.
   */
  protected int line = -1;
  /**
   * Helper object the parsers use for string work; parsers call it without a null check, so it
   * must be set before any Parse runs.
   */
  protected PhoneCore common = null;

  public String toString()
  {
    return notification_string;
  }

  public int getNotificationType()
  {
    return notification_type;
  }

  /**
   * Maps each kind constant, plus -1 and -2, to its upper-case name. Any other number, say 39,
   * falls out of the switch and returns a fixed prefix followed by PhoneCore.intToString(39).
   */
  public String getNotificationTypeText()
  {
    switch (notification_type) {
    case 0:
      return "STATUS";
    case 1:
      return "CDR";
    case 2:
      return "LOG";
    case 3:
      return "EVENT";
    case 4:
      return "POPUP";
    case 5:
      return "LINE";
    case 6:
      return "REGISTER";
    case 7:
      return "PRESENCE";
    case 8:
      return "BLF";
    case 9:
      return "DTMF";
    case 10:
      return "INFO";
    case 11:
      return "USSD";
    case 12:
      return "CHAT";
    case 13:
      return "CHATREPORT";
    case 14:
      return "CHATCOMPOSING";
    case 15:
      return "START";
    case 16:
      return "STOP";
    case 17:
      return "SHOULDRESET";
    case 18:
      return "GROUP";
    case 19:
      return "VREC";
    case 20:
      return "PLAYREADY";
    case 21:
      return "SIP";
    case 22:
      return "BLOCK";
    case 23:
      return "VAD";
    case 24:
      return "RTPE";
    case 25:
      return "RTPT";
    case 26:
      return "RTPSTAT";
    case 27:
      return "CREDIT";
    case 28:
      return "RATING";
    case 29:
      return "MWI";
    case 30:
      return "SERVERCONTACTS";
    case 31:
      return "NEWUSER";
    case 32:
      return "ANSWER";
    case 33:
      return "VIDEO";
    case 34:
      return "SRS";
    case -1:
      return "INVALID";
    case -2:
      return "ALL";
    case 35:
      return "LICKEY";
    case 36:
      return "APIRESULT";
    case 37:
      return "ACCOUNT";
    case 38:
      return "MEDIA";
    }return "UNKNWON" + PhoneCore.intToString(notification_type);
  }

  /**
   * Default constructor binds to the shared PhoneCore.getInstance(); every subclass constructor
   * without arguments repeats the same call.
   */
  protected SIPNotification() {
    this.common = PhoneCore.getInstance();
  }

  /**
   * Lets a caller supply its own PhoneCore. Subclass constructors that take a PhoneCore do not
   * call this one: Java inserts an implicit super(), so the no-argument constructor runs first and
   * PhoneCore.getInstance() is still called before the subclass overwrites common.
   */
  protected SIPNotification(PhoneCore common) {
    this.common = common;
  }

  /**
   * Call and account status for one line. Parse turns a text label into a STATUS_* number and
   * reads peer, call and media state fields, clamping most numeric ones into the range of their
   * constant group below.
   */
  public static class Status extends SIPNotification
  {
    public static final int STATUS_UNKNOWN = 0;
    public static final int STATUS_NOTREADY = 1;
    public static final int STATUS_INITIALIZING = 2;
    public static final int STATUS_READY = 3;
    public static final int STATUS_OUTBAND = 4;
    public static final int STATUS_REGISTER = 5;
    public static final int STATUS_REGISTERED = 6;
    public static final int STATUS_REGISTERFAILED = 7;
    public static final int STATUS_UNREGISTER = 8;
    public static final int STATUS_SUBSCRIBE = 9;
    public static final int STATUS_MESSAGE = 10;
    public static final int STATUS_CALL_SETUP = 11;
    public static final int STATUS_CALL_ROUTED = 12;
    public static final int STATUS_CALL_PROGRESS = 13;
    public static final int STATUS_CALL_SESSIONPROGRESS = 14;
    public static final int STATUS_CALL_RINGING = 15;
    public static final int STATUS_CALL_CONNECT = 16;
    public static final int STATUS_CALL_SPEAKING = 17;
    public static final int STATUS_CALL_MIDCALL = 18;
    public static final int STATUS_CALL_MUTE = 19;
    public static final int STATUS_CALL_HOLD = 20;
    public static final int STATUS_CALL_FINISHING = 21;
    public static final int STATUS_CALL_FINISHED = 22;
    public static final int STATUS_DELETABLE = 23;
    public static final int STATUS_ERROR = 24;

    /**
     * Values for endpointtype, which Parse forces into 0 to 2.
     */
    public static final int DIRECTION_UNKNOWN = 0;
    public static final int DIRECTION_OUT = 1;
    public static final int DIRECTION_IN = 2;

    /**
     * Values for online; Parse maps anything outside -1 to 1 to -1.
     */
    public static final int NETWORK_STATE_UNKNOWN = -1;
    public static final int NETWORK_STATE_OFFLINE = 0;
    public static final int NETWORK_STATE_ONLINE = 1;

    /**
     * Values for registered, which Parse clamps to 0..7. REGISTER_STATE_MAX (8) is the threshold
     * from which getRegisteredText reports the raw number as a failure.
     */
    public static final int REGISTER_STATE_UNKNOWN = 0;
    public static final int REGISTER_STATE_NOTNEEDED = 1;
    public static final int REGISTER_STATE_YES = 2;
    public static final int REGISTER_STATE_WORKING_YES = 3;
    public static final int REGISTER_STATE_WORKING_UNKNOWN = 4;
    public static final int REGISTER_STATE_WORKING_NO = 5;
    public static final int REGISTER_STATE_UNREGISTERED = 6;
    public static final int REGISTER_STATE_FAILED = 7;
    public static final int REGISTER_STATE_MAX = 8;

    /**
     * Values for incall; out-of-range input becomes -1.
     */
    public static final int CALL_STATE_UNKNOWN = -1;
    public static final int CALL_STATE_NO = 0;
    public static final int CALL_STATE_CONNECTING = 1;
    public static final int CALL_STATE_CONNECTED = 2;

    /**
     * Values for mute. Here 1, not 0, means unknown, and 1 is also the field's default and its
     * clamp target.
     */
    public static final int MUTE_STATE_NO = 0;
    public static final int MUTE_STATE_UNKNOWN = 1;
    public static final int MUTE_STATE_PLAY = 2;
    public static final int MUTE_STATE_REC = 3;
    public static final int MUTE_STATE_BOTH = 4;

    /**
     * Values shared by hold and video_hold. As with mute, 1 is unknown and serves as both the
     * default and the clamp target.
     */
    public static final int HOLD_STATE_NO = 0;
    public static final int HOLD_STATE_UNKNOWN = 1;
    public static final int HOLD_STATE_SENDONLY = 2;
    public static final int HOLD_STATE_RECVONLY = 3;
    public static final int HOLD_STATE_BOTH = 4;

    /**
     * Values for encrypted, which is clamped to -1 when outside -1..3.
     */
    public static final int ENCRYPTION_STATE_UNKNOWN = -1;
    public static final int ENCRYPTION_STATE_NO = 0;
    public static final int ENCRYPTION_STATE_YES_WEAK = 1;
    public static final int ENCRYPTION_STATE_YES = 2;
    public static final int ENCRYPTION_STATE_YES_STRONG = 3;

    /**
     * Values for video, which is clamped to -1 when outside -1..5.
     */
    public static final int VIDEO_STATE_UNKNOWN = -1;
    public static final int VIDEO_STATE_NO = 0;
    public static final int VIDEO_STATE_INITIALIZED = 1;
    public static final int VIDEO_STATE_OFFERED = 2;
    public static final int VIDEO_STATE_RTPREADY = 3;
    public static final int VIDEO_STATE_STARTED = 4;
    public static final int VIDEO_STATE_STREAMING = 5;
    /**
     * statustext keeps the label exactly as received; status holds the STATUS_* number that Parse
     * derives from it.
     */
    protected String statustext = "";
    protected int status = 0;
    protected String peername = "";
    protected String localname = "";
    protected int endpointtype = 0;
    protected String peerdisplayname = "";
    protected String callid = "";
    protected int online = -1;
    /**
     * registered is the clamped value exposed by getRegistered. registered_orig is the raw parsed
     * number read by getRegisteredText, so the text can show values the number hides.
     */
    protected int registered = 0;
    protected int registered_orig = 0;
    protected int incall = -1;
    protected int mute = 1;
    protected int hold = 1;
    protected int encrypted = -1;
    protected int video = -1;
    protected String group = "";
    /**
     * The RTP counters default to -1 and keep that value when field 16 begins with CFROM. So -1
     * here is what a notification without statistics leaves, not a count.
     */
    protected long rtpsent = -1L;
    protected long rtprec = -1L;
    protected long rtploss = -1L;
    protected int rtplosspercent = -1;
    protected int video_hold = 1;
    protected long video_rtpsent = -1L;
    protected long video_rtprec = -1L;
    /**
     * Holds whatever joinFrom builds from the fields at index 23 and beyond.
     */
    protected String serverstats = "";

    protected Status() {
      this.common = PhoneCore.getInstance();
    }

    protected Status(PhoneCore common) {
      this.common = common;
    }

    public int getLine() {
      return this.line;
    }

    public String getStatusText()
    {
      return this.statustext;
    }

    public int getStatus()
    {
      return this.status;
    }

    public String getPeer()
    {
      return this.peername;
    }

    public String getLocalname()
    {
      return this.localname;
    }

    public int getEndpointType()
    {
      return this.endpointtype;
    }

    public String getPeerDisplayname()
    {
      return this.peerdisplayname;
    }

    public String getCallID() {
      return this.callid;
    }

    public int getOnline()
    {
      return this.online;
    }

    /**
     * Returns the clamped 0..7 value; use getRegisteredText to see an out-of-range raw number.
     */
    public int getRegistered()
    {
      return this.registered;
    }

    public int getIncall()
    {
      return this.incall;
    }

    public int getMute()
    {
      return this.mute;
    }

    public int getHold()
    {
      return this.hold;
    }

    public int getEncrypted()
    {
      return this.encrypted;
    }

    public int getVideo()
    {
      return this.video;
    }

    public String getGroup()
    {
      return this.group;
    }

    public long getRtpsent()
    {
      return this.rtpsent;
    }

    public long getRtprec()
    {
      return this.rtprec;
    }

    public long getRtploss()
    {
      return this.rtploss;
    }

    public int getRtplosspercent()
    {
      return this.rtplosspercent;
    }

    public int getVideoHold()
    {
      return this.video_hold;
    }

    public long getVideoRtpsent()
    {
      return this.video_rtpsent;
    }

    public long getVideoRtprec()
    {
      return this.video_rtprec;
    }

    public String getServerstats()
    {
      return this.serverstats;
    }

    /**
     * Parse limits endpointtype to 0..2, so after parsing the result is one of the three fixed
     * words.
     */
    public String getEndpointTypeText()
    {
      switch (this.endpointtype) {
      case 0:
        return "unknown";
      case 1:
        return "out";
      case 2:
        return "in";
      }return "other" + PhoneCore.intToString(this.endpointtype);
    }

    /**
     * Renders online; after Parse the value is always -1, 0 or 1.
     */
    public String getOnlineText()
    {
      switch (this.online) {
      case 0:
        return "offline";
      case 1:
        return "online";
      case -1:
        return "unknown";
      }return "other" + PhoneCore.intToString(this.online);
    }

    /**
     * Works on the raw value. A value of 8 or more, for example 9, gives "failed" joined with
     * intToString(9). Values 0..7 get fixed words, and negatives such as -3 reach the "other"
     * fallback.
     */
    public String getRegisteredText()
    {
      if (this.registered_orig >= 8)
        return "failed" + PhoneCore.intToString(this.registered_orig);
      switch (this.registered_orig) {
      case 0:
        return "unknown";
      case 1:
        return "not needed";
      case 2:
        return "registered";
      case 3:
        return "working-yes";
      case 4:
        return "working";
      case 5:
        return "working-no";
      case 6:
        return "unregistered";
      case 7:
        return "failed";
      }return "other" + PhoneCore.intToString(this.registered_orig);
    }

    /**
     * Call state words; Parse keeps incall within -1..2.
     */
    public String getIncallText()
    {
      switch (this.incall) {
      case 0:
        return "no";
      case 1:
        return "connecting";
      case 2:
        return "connected";
      case -1:
        return "unknown";
      }return "other" + PhoneCore.intToString(this.incall);
    }

    /**
     * Mute words: 2 and 3 each name one muted direction, 4 means both are muted, and 1 means
     * unknown.
     */
    public String getMuteText()
    {
      switch (this.mute) {
      case 0:
        return "no";
      case 2:
        return "playback muted";
      case 3:
        return "record muted";
      case 1:
        return "unknown";
      case 4:
        return "muted";
      }return "other" + PhoneCore.intToString(this.mute);
    }

    /**
     * Hold is rendered as media direction words. So 0 (not held) prints as "sendrecv" and 4 (both
     * directions held) prints as "inactive".
     */
    public String getHoldText()
    {
      switch (this.hold) {
      case 0:
        return "sendrecv";
      case 2:
        return "sendonly";
      case 3:
        return "recvonly";
      case 4:
        return "inactive";
      case 1:
        return "unknown";
      }return "other" + PhoneCore.intToString(this.hold);
    }

    /**
     * Encryption words, from weakest at 1 to strongest at 3.
     */
    public String getEncryptedText()
    {
      switch (this.encrypted) {
      case 0:
        return "no";
      case 1:
        return "yes (weak)";
      case 2:
        return "yes";
      case 3:
        return "yes (strong)";
      case -1:
        return "unknown";
      }return "other" + PhoneCore.intToString(this.encrypted);
    }

    /**
     * Video stage words; Parse keeps video within -1..5.
     */
    public String getVideodText()
    {
      switch (this.video) {
      case 0:
        return "no";
      case 1:
        return "initialized";
      case 2:
        return "offered";
      case 3:
        return "ready";
      case 4:
        return "started";
      case 5:
        return "streaming";
      case -1:
        return "unknown";
      }return "other" + PhoneCore.intToString(this.video);
    }

    /**
     * Uses the same direction words as getHoldText for the video hold states.
     */
    public String getVideoHoldText()
    {
      switch (this.video_hold) {
      case 0:
        return "sendrecv";
      case 2:
        return "sendonly";
      case 3:
        return "recvonly";
      case 4:
        return "inactive";
      case 1:
        return "unknown";
      }return "other" + PhoneCore.intToString(this.hold);
    }

    /**
     * parts needs at least 17 entries, because index 16 is always read. When field 16 does not
     * start with CFROM, indexes 17 to 22 are read directly, so at least 23 are needed. Shorter
     * arrays throw ArrayIndexOutOfBoundsException.
     */
    protected void Parse(String notification_string, String[] parts)
    {
      // Kind 0, NOTIFICATION_STATUS.
      this.notification_type = 0;
      this.notification_string = notification_string;
      // Line number, with -1 as the fallback.
      this.line = PhoneCore.parseInt(parts[1], -1);
      this.statustext = parts[2];

      // The first match in this chain wins. Exact labels are compared case-insensitively, the
      // closing group uses case-sensitive startsWith prefixes, and anything unmatched becomes 0.
      // For example, "InCall" maps to 16 but "In Call" maps to 17. "Registered" exactly gives 6,
      // while "Registered at server" only matches the "Regist" prefix and gives 5. "Routed" maps
      // to 13 rather than 12, and "in call 5s" in lower case matches no prefix and yields 0.
      if (this.statustext.equalsIgnoreCase("Unknown"))
        this.status = 0;
      else if (this.statustext.equalsIgnoreCase("Init"))
        this.status = 2;
      else if (this.statustext.equalsIgnoreCase("Ready"))
        this.status = 3;
      else if (this.statustext.equalsIgnoreCase("Outband"))
        this.status = 4;
      else if (this.statustext.equalsIgnoreCase("Register"))
        this.status = 5;
      else if ((this.statustext.equalsIgnoreCase("Unregister")) || 
        (this.statustext.equalsIgnoreCase("UnRegistered")) || 
        (this.statustext.equalsIgnoreCase("Unregistered.")) || 
        (this.statustext.equalsIgnoreCase("Unregistered")) || 
        (this.statustext.equalsIgnoreCase("Unregistering")) || 
        (this.statustext.equalsIgnoreCase("Unregister...")))
        this.status = 8;
      else if (this.statustext.equalsIgnoreCase("Subscribe"))
        this.status = 9;
      else if (this.statustext.equalsIgnoreCase("Chat"))
        this.status = 10;
      else if ((this.statustext.equalsIgnoreCase("CallSetup")) || 
        (this.statustext.equalsIgnoreCase("Setup")))
        this.status = 11;
      else if (this.statustext.equalsIgnoreCase("Calling"))
        this.status = 13;
      else if (this.statustext.equalsIgnoreCase("InProgress"))
        this.status = 13;
      else if (this.statustext.equalsIgnoreCase("Routed"))
        this.status = 13;
      else if (this.statustext.equalsIgnoreCase("Ringing"))
        this.status = 15;
      else if (this.statustext.equalsIgnoreCase("CallConnect"))
        this.status = 16;
      else if (this.statustext.equalsIgnoreCase("InCall"))
        this.status = 16;
      else if (this.statustext.equalsIgnoreCase("Muted"))
        this.status = 19;
      else if (this.statustext.equalsIgnoreCase("Hold"))
        this.status = 20;
      else if (this.statustext.equalsIgnoreCase("Speaking"))
        this.status = 17;
      else if (this.statustext.equalsIgnoreCase("Midcall"))
        this.status = 18;
      else if (this.statustext.equalsIgnoreCase("CallDisconnect"))
        this.status = 22;
      else if (this.statustext.equalsIgnoreCase("Finishing"))
        this.status = 21;
      else if (this.statustext.equalsIgnoreCase("Finished"))
        status = 22;
      else if ((statustext.equalsIgnoreCase("Deletable")) || 
        (statustext.equalsIgnoreCase("Stop")))
        status = 23;
      else if (statustext.equalsIgnoreCase("Error"))
        status = 24;
      else if ((statustext.equalsIgnoreCase("Starting")) || 
        (statustext.equalsIgnoreCase("Starting...")) || 
        (statustext.equalsIgnoreCase("Start")))
        status = 2;
      else if ((statustext.equalsIgnoreCase("Idle")) || 
        (statustext.equalsIgnoreCase("Idle.")) || 
        (statustext.equalsIgnoreCase("Listening")) || 
        (statustext.equalsIgnoreCase("Not Registered")))
        status = 3;
      else if ((statustext.equalsIgnoreCase("Ready")) || 
        (statustext.equalsIgnoreCase("Initialized")))
        status = 3;
      else if ((statustext.equalsIgnoreCase("Connecting")) || 
        (statustext.equalsIgnoreCase("Connecting...")))
        status = 2;
      else if (statustext.equalsIgnoreCase("Securing"))
        status = 5;
      else if ((statustext.equalsIgnoreCase("Register")) || 
        (statustext.equalsIgnoreCase("Register...")) || 
        (statustext.equalsIgnoreCase("Registering")) || 
        (statustext.equalsIgnoreCase("Registering...")))
        status = 5;
      else if ((statustext.equalsIgnoreCase("Register Failed")) || 
        (statustext.equalsIgnoreCase("No network")) || 
        (statustext.equalsIgnoreCase("Server address unreachable")))
        status = 7;
      else if ((statustext.equalsIgnoreCase("Registered")) || 
        (statustext.equalsIgnoreCase("Registered.")))
        status = 6;
      else if (statustext.equalsIgnoreCase("Accept"))
        status = 16;
      else if (statustext.equalsIgnoreCase("Starting Call"))
        status = 11;
      else if (statustext.equalsIgnoreCase("Call"))
        status = 11;
      else if (statustext.equalsIgnoreCase("Call Initiated"))
        status = 11;
      else if ((statustext.equalsIgnoreCase("Calling")) || 
        (statustext.equalsIgnoreCase("Calling...")))
        status = 13;
      else if ((statustext.equalsIgnoreCase("Ringing")) || 
        (statustext.equalsIgnoreCase("Ringing...")))
        status = 15;
      else if ((statustext.equalsIgnoreCase("Incoming")) || 
        (statustext.equalsIgnoreCase("Incoming...")))
        status = 15;
      else if (statustext.equalsIgnoreCase("In Call"))
        status = 17;
      else if (statustext.equalsIgnoreCase("Hangup"))
        status = 21;
      else if (statustext.equalsIgnoreCase("Call Finished"))
        status = 22;
      else if ((statustext.equalsIgnoreCase("Chat")) || 
        (statustext.equalsIgnoreCase("Messaging")))
        status = 10;
      else if ((statustext.equalsIgnoreCase("Not started")) || 
        (statustext.equalsIgnoreCase("Connect Failed")))
        status = 1;
      else if ((statustext.equalsIgnoreCase("Waiting for network...")) || 
        (statustext.equalsIgnoreCase("Verifying...")))
        status = 2;
      else if (statustext.startsWith("In Call"))
        status = 17;
      else if (statustext.startsWith("Speaking"))
        status = 17;
      else if (statustext.startsWith("Muted"))
        status = 19;
      else if (statustext.startsWith("Hold"))
        status = 20;
      else if (statustext.startsWith("Transfer"))
        status = 18;
      else if (statustext.startsWith("Regist"))
        status = 5;
      else if (statustext.startsWith("Unreg"))
        status = 8;
      else if (statustext.startsWith("Start"))
        status = 2;
      else if (statustext.startsWith("Call"))
        status = 11;
      else
        status = 0;
      // Peer and local identities are stored as given, with no decoding.
      this.peername = parts[3];
      this.localname = parts[4];

      // Endpoint direction uses 0 as the fallback and is then forced into 0..2, so a received 7
      // becomes DIRECTION_UNKNOWN.
      this.endpointtype = PhoneCore.parseInt(parts[5], 0);

      if ((this.endpointtype < 0) || (this.endpointtype > 2)) {
        this.endpointtype = 0;
      }
      // The display name may still carry a _BASE64_ prefix at this point; it is decoded at the end
      // of Parse, after all other fields are read.
      this.peerdisplayname = parts[6];

      this.callid = parts[7];

      // A call id wrapped like "[abc]" is passed to extractBetween with "[" and "]". The length
      // test leaves a lone "[" untouched.
      if ((this.callid.length() > 1) && (this.callid.charAt(0) == '[')) {
        this.callid = this.common.extractBetween(this.callid, "[", "]");
      }
      // Network state uses -1 as the fallback; values outside -1..1, for example 3, are reset to
      // -1.
      this.online = PhoneCore.parseInt(parts[8], -1);

      if ((this.online < -1) || (this.online > 1)) {
        this.online = -1;
      }
      // The registration number is stored raw here and copied and clamped into registered only
      // after the optional statistics block.
      this.registered_orig = PhoneCore.parseInt(parts[9], 0);

      // Call, mute, hold, encryption and video state all follow the same pattern: parse with the
      // group's unknown value as fallback, then reset to that value when out of range.
      this.incall = PhoneCore.parseInt(parts[10], -1);

      if ((this.incall < -1) || (this.incall > 2)) {
        this.incall = -1;
      }
      // Mute falls back to 1, MUTE_STATE_UNKNOWN, not to 0, which means not muted.
      this.mute = PhoneCore.parseInt(parts[11], 1);

      if ((this.mute < 0) || (this.mute > 4)) {
        this.mute = 1;
      }
      // Hold uses 1 as unknown in the same way as mute, so 0 keeps its meaning of no hold.
      this.hold = PhoneCore.parseInt(parts[12], 1);

      if ((this.hold < 0) || (this.hold > 4)) {
        this.hold = 1;
      }
      // Encryption uses -1 for both the fallback and the clamp, so 4 or -5 both read as unknown.
      this.encrypted = PhoneCore.parseInt(parts[13], -1);

      if ((this.encrypted < -1) || (this.encrypted > 3)) {
        this.encrypted = -1;
      }
      // Video stage -1..5; a received 6 becomes VIDEO_STATE_UNKNOWN.
      this.video = PhoneCore.parseInt(parts[14], -1);

      if ((this.video < -1) || (this.video > 5)) {
        this.video = -1;
      }
      // Group name taken verbatim from index 15.
      this.group = parts[15];

      // the RTP statistics fields are only present when field 16 is not a CFROM entry
      if (!parts[16].startsWith("CFROM")) {
        // Indexes 16 to 22 carry audio sent, received, lost and loss percent, then video hold,
        // video sent and video received. Counts are parsed as longs; loss and percent go through
        // parseInt with -1 as fallback.
        this.rtpsent = PhoneCore.parseLong(parts[16], -1L);

        this.rtprec = PhoneCore.parseLong(parts[17], -1L);

        this.rtploss = PhoneCore.parseInt(parts[18], -1);

        this.rtplosspercent = PhoneCore.parseInt(parts[19], -1);

        // Video hold gets the same 0..4 range and unknown value 1 as the audio hold field.
        this.video_hold = PhoneCore.parseInt(parts[20], 1);

        if ((this.video_hold < 0) || (this.video_hold > 4)) {
          this.video_hold = 1;
        }
        this.video_rtpsent = PhoneCore.parseLong(parts[21], -1L);

        this.video_rtprec = PhoneCore.parseLong(parts[22], -1L);

        // Any fields from index 23 on are rejoined into one string by joinFrom.
        this.serverstats = this.common.joinFrom(parts, 23);
      }

      // Clamp for the numeric getter: below 0 becomes 0 and above 7 becomes 7
      // (REGISTER_STATE_FAILED). So a raw 9 reads as failed here while getRegisteredText still
      // shows the 9.
      this.registered = this.registered_orig;

      if (this.registered < 0) {
        this.registered = 0;
      } else if (this.registered > 7) {
        this.registered = 7;
      }

      // "_BASE64_" is 8 characters long, hence substring(8). If decoding throws, the catch leaves
      // the prefix-stripped encoded text in the field.
      if (this.peerdisplayname.startsWith("_BASE64_")) {
        this.peerdisplayname = this.peerdisplayname.substring(8);
        try {
          this.peerdisplayname = Base64Util.decode(this.peerdisplayname);
        } catch (Throwable ignored) {
        }
      }
    }
  }

  /**
   * Chat message on a line. Parse finds peer and text according to the global
   * PhoneCore.chatFormatVersion, then peels optional GROUP: and MULTIPART: headers off a trimmed
   * copy of the text.
   */
  public static class Chat extends SIPNotification
  {
    protected String peername = "";
    protected String text = "";
    /**
     * text keeps the field as received; msg is the trimmed, decoded body with its headers removed.
     */
    protected String msg = "";
    protected String group = "";
    /**
     * Stay at -1 and 0 when the message has no MULTIPART: header.
     */
    protected int multipart_current = -1;
    protected int multipart_total = 0;
    /**
     * Set only when chatFormatVersion is above 0; callid is set only when the version is above 1.
     */
    protected int id = -1;
    protected String callid = "";

    protected Chat() {
      this.common = PhoneCore.getInstance();
    }

    protected Chat(PhoneCore common) {
      this.common = common;
    }

    public int getLine() {
      return this.line;
    }

    public String getPeer()
    {
      return this.peername;
    }

    public String getText()
    {
      return this.text;
    }

    public String getMsg()
    {
      return this.msg;
    }

    public String getGroup()
    {
      return this.group;
    }

    public int getMultipartCurrent()
    {
      return this.multipart_current;
    }

    public int getMultipartTotal()
    {
      return this.multipart_total;
    }

    /**
     * Returns the same value as getMultipartCurrent under a second spelling; getMultiparTotal
     * mirrors getMultipartTotal in the same way.
     */
    public int getMultiparCurrent()
    {
      return this.multipart_current;
    }

    public int getMultiparTotal()
    {
      return this.multipart_total;
    }

    public int getID()
    {
      return this.id;
    }

    public String getCallID() {
      return this.callid;
    }

    /**
     * Needs parts up to index 3 plus the version offset, which means 4, 5 or 6 entries.
     */
    protected void Parse(String notification_string, String[] parts)
    {
      this.notification_type = 12;
      this.notification_string = notification_string;

      this.line = PhoneCore.parseInt(parts[1], -1);

      // newer formats carry an id and optionally a call id before the peer
      int len = 0;
      // len shifts the peer and text positions. Version 0 reads peer at 2 and text at 3. Version 1
      // reads id at 2, peer at 3 and text at 4. Version 2 or above adds the call id at 3, moving
      // peer to 4 and text to 5. The version is a static read at call time, so changing it affects
      // every later parse.
      if (PhoneCore.chatFormatVersion > 0) {
        this.id = PhoneCore.parseInt(parts[2], -1);

        len = 1;
        if (PhoneCore.chatFormatVersion > 1) {
          this.callid = parts[3];
          len = 2;
        }
      }

      this.peername = parts[(2 + len)];

      this.text = parts[(3 + len)];

      // Headers are stripped from msg only; text keeps its leading spaces and prefixes.
      this.msg = this.text.trim();

      // Decoding runs before the header checks, so GROUP: and MULTIPART: are recognised inside an
      // encoded body. A decode failure leaves the undecoded payload without its prefix.
      if (this.msg.startsWith("_BASE64_")) {
        this.msg = this.msg.substring(8);
        try {
          this.msg = Base64Util.decode(this.msg);
        } catch (Throwable ignored) {
        }
      }
      // "GROUP:" is 6 characters. The group is what splitFirst yields for ':' and msg becomes what
      // splitRest yields, both trimmed. Because this check runs first, a body carrying both
      // headers must put GROUP: before MULTIPART:.
      if (this.msg.startsWith("GROUP:")) {
        this.msg = this.msg.substring(6);

        this.group = this.common.splitFirst(this.msg, ":", false).trim();

        this.msg = this.common.splitRest(this.msg, ":", false).trim();
      }

      // "MULTIPART:" is 10 characters. The counts part taken by splitFirst is split again on '/'
      // into current, with -1 as fallback, and total, with 0 as fallback.
      if (this.msg.startsWith("MULTIPART:")) {
        this.msg = this.msg.substring(10);

        String counts = this.common.splitFirst(this.msg, ":", false).trim();

        this.msg = this.common.splitRest(this.msg, ":", false).trim();

        String current = this.common.splitFirst(counts, "/", false).trim();

        String total = this.common.splitRest(counts, "/", false).trim();

        this.multipart_current = PhoneCore.parseInt(current, -1);

        this.multipart_total = PhoneCore.parseInt(total, 0);
      }
    }
  }

  /**
   * Contact presence. Parse keeps the raw status, details, display name and email, and derives a
   * PRESENCE_* number through StringToPresence.
   */
  public static class Presence extends SIPNotification
  {
    public static final int PRESENCE_UNKNOWN = 0;
    public static final int PRESENCE_OFFLINE = 1;
    public static final int PRESENCE_DND = 2;
    public static final int PRESENCE_AWAY = 3;
    public static final int PRESENCE_BUSY = 4;
    public static final int PRESENCE_ONLINE = 5;
    public static final int PRESENCE_PENDING = 6;
    public static final int PRESENCE_INVISIBLE = 7;
    public static final int PRESENCE_DISABLED = 8;
    /**
     * PRESENCE_* value from StringToPresence; it stays 0 until Parse runs.
     */
    protected int status = 0;
    protected String statustext = "";
    protected String details = "";
    protected String peername = "";
    protected String displayname = "";
    protected String email = "";

    protected Presence() {
      this.common = PhoneCore.getInstance();
    }

    protected Presence(PhoneCore common) {
      this.common = common;
    }

    public int getStatus() {
      return this.status;
    }

    public String getStatusText()
    {
      return this.statustext;
    }

    public String getDetails()
    {
      return this.details;
    }

    public String getPeer()
    {
      return this.peername;
    }

    public String getPeerDisplayname()
    {
      return this.displayname;
    }

    public String getEmail()
    {
      return this.email;
    }

    /**
     * Reads indexes 1 to 5, so at least 6 entries are needed; Presence has no line field, so line
     * stays -1.
     */
    protected void Parse(String notification_string, String[] parts)
    {
      this.notification_type = 7;
      this.notification_string = notification_string;

      this.peername = parts[1];

      this.statustext = parts[2];

      this.details = parts[3];

      this.displayname = parts[4];

      this.email = parts[5];
      // Computed from the raw strings before the display name decoding below, so that decoding
      // does not affect it.
      this.status = StringToPresence(this.statustext, this.details);

      // Same _BASE64_ handling as Status: strip 8 characters, decode, and keep the stripped text
      // if decoding throws.
      if (this.displayname.startsWith("_BASE64_")) {
        this.displayname = this.displayname.substring(8);
        try {
          this.displayname = Base64Util.decode(this.displayname);
        } catch (Throwable ignored) {
        }
      }
    }

    // exact matches on the details win over the status text; substring matches are tried last
    public static int StringToPresence(String status, String details)
    {
      // The result starts at PRESENCE_UNKNOWN and stays there when nothing matches. Null inputs
      // are turned into empty strings, so the comparisons never see null.
      int presence = 0;
      if (status == null)
        status = "";
      if (details == null) {
        details = "";
      }
      // Every comparison works on lower-case copies, so "Busy" and "BUSY" behave alike.
      String statusLower = status.toLowerCase();
      String detailsLower = details.toLowerCase();

      // A details value in the available set (callme, available, online, call me, open, ready)
      // ends the exact phase at PRESENCE_ONLINE. Otherwise details is tried against the other
      // exact sets first, and status against all of them after. For example, status "Busy" with
      // details "online" gives 5, and status "away" with empty details gives 3.
      if (!((detailsLower.equals("callme")) || (detailsLower.equals("available")) || (detailsLower.equals("online")) || (detailsLower.equals("call me")) || (detailsLower.equals("open")) || (detailsLower.equals("ready"))))
      {
        if ((detailsLower.equals("pending")) || (detailsLower.equals("forwarding")))
          presence = 6;
        else if ((detailsLower.equals("callforward")) || (detailsLower.equals("callsetup")) || (detailsLower.equals("speaking")) || (detailsLower.equals("busy")))
          presence = 4;
        else if (detailsLower.equals("idle"))
          presence = 3;
        else if ((detailsLower.equals("donotdisturb")) || (detailsLower.equals("dnd")))
          presence = 2;
        else if (detailsLower.equals("away"))
          presence = 3;
        else if ((detailsLower.equals("offline")) || (detailsLower.equals("closed")) || (detailsLower.equals("close")) || (detailsLower.equals("unregistered")) || (detailsLower.equals("unregister")) || (detailsLower.equals("unreacheable")) || (detailsLower.equals("unreachable")))
          presence = 1;
        else if ((detailsLower.equals("reacheable")) || (detailsLower.equals("reachable")) || (detailsLower.equals("registered")))
          presence = 5;
        else if (detailsLower.equals("invisible"))
          presence = 7;
        else if (detailsLower.equals("exists"))
          presence = 5;
        else if ((detailsLower.equals("disable presence")) || (detailsLower.equals("disabled")))
          presence = 8;
        else if ((statusLower.equals("callme")) || (statusLower.equals("available")) || (statusLower.equals("online")) || (statusLower.equals("call me")) || (statusLower.equals("open")) || (statusLower.equals("ready")))
          presence = 5;
        else if ((statusLower.equals("pending")) || (statusLower.equals("forwarding")))
          presence = 6;
        else if ((statusLower.equals("callforward")) || (statusLower.equals("callsetup")) || (statusLower.equals("speaking")) || (statusLower.equals("busy")))
          presence = 4;
        else if (statusLower.equals("idle"))
          presence = 3;
        else if ((statusLower.equals("donotdisturb")) || (statusLower.equals("dnd")))
          presence = 2;
        else if (statusLower.equals("away"))
          presence = 3;
        else if ((statusLower.equals("offline")) || (statusLower.equals("closed")) || (statusLower.equals("close")) || (statusLower.equals("unregistered")) || (statusLower.equals("unregister")) || (statusLower.equals("unreacheable")) || (statusLower.equals("unreachable")))
          presence = 1;
        else if ((statusLower.equals("reacheable")) || (statusLower.equals("reachable")) || (statusLower.equals("registered")))
          presence = 5;
        else if (statusLower.equals("invisible"))
          presence = 7;
        else if (statusLower.equals("exists"))
          presence = 5;
        else if ((statusLower.equals("disable presence")) || (statusLower.equals("disabled"))) {
          presence = 8;
        }
      }
      else
        presence = 5;
      // both values say nothing usable: stay unknown without substring matching
      boolean undetermined = false;
      // The placeholder words are other, notexists, not exists, unknown, not set and undefined. If
      // one argument is a placeholder and the other is a placeholder or empty, substring matching
      // is skipped. So status "unknown" with empty details returns 0, while status "" with details
      // "busy line" still reaches the substring phase.
      if ((presence == 0) && (((detailsLower.equals("other")) || (detailsLower.equals("notexists")) || (detailsLower.equals("not exists")) || (detailsLower.equals("unknown")) || (detailsLower.equals("not set")) || (detailsLower.equals("undefined"))) && ((statusLower.length() < 1) || (statusLower.equals("other")) || (statusLower.equals("notexists")) || (statusLower.equals("not exists")) || (statusLower.equals("unknown")) || (statusLower.equals("not set")) || (statusLower.equals("undefined")))))
      {
        undetermined = true;
      }
      if ((presence == 0) && (((statusLower.equals("other")) || (statusLower.equals("notexists")) || (statusLower.equals("not exists")) || (statusLower.equals("unknown")) || (statusLower.equals("not set")) || (statusLower.equals("undefined"))) && ((detailsLower.length() < 1) || (detailsLower.equals("other")) || (detailsLower.equals("notexists")) || (detailsLower.equals("not exists")) || (detailsLower.equals("unknown")) || (detailsLower.equals("not set")) || (detailsLower.equals("undefined"))))) {
        undetermined = true;
      }
      // Substring phase: the whole status list is tried before any details keyword, in the written
      // order. Status "Away for lunch" therefore gives 3, and status "" with details "busy line"
      // gives 4.
      if ((presence == 0) && (!undetermined))
        if (statusLower.contains("callme"))
          presence = 5;
        else if (statusLower.contains("available"))
          presence = 5;
        else if (statusLower.contains("online"))
          presence = 5;
        else if (statusLower.contains("call me"))
          presence = 5;
        else if (statusLower.contains("open"))
          presence = 5;
        else if (statusLower.contains("ready"))
          presence = 5;
        else if (statusLower.contains("pending"))
          presence = 6;
        else if (statusLower.contains("forwarding"))
          presence = 6;
        else if (statusLower.contains("callforward"))
          presence = 4;
        else if (statusLower.contains("callsetup"))
          presence = 4;
        else if (statusLower.contains("speaking"))
          presence = 4;
        else if (statusLower.contains("busy"))
          presence = 4;
        else if (statusLower.contains("idle"))
          presence = 3;
        else if (statusLower.contains("donotdisturb"))
          presence = 2;
        else if (statusLower.contains("dnd"))
          presence = 2;
        else if (statusLower.contains("away"))
          presence = 3;
        else if (statusLower.contains("invisible"))
          presence = 7;
        else if (statusLower.contains("offline"))
          presence = 1;
        else if (statusLower.contains("closed"))
          presence = 1;
        else if (statusLower.contains("close"))
          presence = 1;
        else if (statusLower.contains("unregistered"))
          presence = 1;
        else if (statusLower.contains("unregister"))
          presence = 1;
        else if (statusLower.contains("unreacheable"))
          presence = 1;
        else if (statusLower.contains("unreachable"))
          presence = 1;
        else if (statusLower.contains("disable presence"))
          presence = 8;
        else if (statusLower.contains("disabled"))
          presence = 8;
        else if (detailsLower.contains("callme"))
          presence = 5;
        else if (detailsLower.contains("available"))
          presence = 5;
        else if (detailsLower.contains("online"))
          presence = 5;
        else if (detailsLower.contains("call me"))
          presence = 5;
        else if (detailsLower.contains("open"))
          presence = 5;
        else if (detailsLower.contains("ready"))
          presence = 5;
        else if (detailsLower.contains("pending"))
          presence = 6;
        else if (detailsLower.contains("forwarding"))
          presence = 6;
        else if (detailsLower.contains("callforward"))
          presence = 4;
        else if (detailsLower.contains("callsetup"))
          presence = 4;
        else if (detailsLower.contains("speaking"))
          presence = 4;
        else if (detailsLower.contains("busy"))
          presence = 4;
        else if (detailsLower.contains("idle"))
          presence = 3;
        else if (detailsLower.contains("donotdisturb"))
          presence = 2;
        else if (detailsLower.contains("dnd"))
          presence = 2;
        else if (detailsLower.contains("away"))
          presence = 3;
        else if (detailsLower.contains("invisible"))
          presence = 7;
        else if (detailsLower.contains("offline"))
          presence = 1;
        else if (detailsLower.contains("closed"))
          presence = 1;
        else if (detailsLower.contains("close"))
          presence = 1;
        else if (detailsLower.contains("unregistered"))
          presence = 1;
        else if (detailsLower.contains("unregister"))
          presence = 1;
        else if (detailsLower.contains("unreacheable"))
          presence = 1;
        else if (detailsLower.contains("unreachable"))
          presence = 1;
        else if (detailsLower.contains("disable presence"))
          presence = 8;
        else if (detailsLower.contains("disabled")) {
          presence = 8;
        }
      // One of the PRESENCE_* values 0..8.
      return presence;
    }
  }

  /**
   * Delivery report for a sent chat message, carrying line, peer, numeric status, raw text, group,
   * an md5 string and a message id.
   */
  public static class ChatReport extends SIPNotification
  {
    public static final int STATUS_UNKNOWN = -1;
    public static final int STATUS_INIT = 0;
    public static final int STATUS_SENDING = 1;
    public static final int STATUS_SENT = 2;
    public static final int STATUS_FAILED = 3;
    public static final int STATUS_QUEUED = 4;
    /**
     * -1 until parsed, and again whenever the received number is outside 0..4.
     */
    protected int status = -1;
    protected String peername = "";
    protected String statustext = "";
    protected String group = "";
    protected String md5 = "";
    protected int id = -1;

    protected ChatReport() {
      this.common = PhoneCore.getInstance();
    }

    protected ChatReport(PhoneCore common) {
      this.common = common;
    }

    public int getLine() {
      return this.line;
    }

    public int getStatus()
    {
      return this.status;
    }

    public String getStatusText()
    {
      return this.statustext;
    }

    public String getPeer()
    {
      return this.peername;
    }

    public String getGroup()
    {
      return this.group;
    }

    public String getMD5()
    {
      return this.md5;
    }

    public int getID()
    {
      return this.id;
    }

    /**
     * Reads indexes 1 to 7 without bounds checks, so parts needs at least 8 entries.
     */
    protected void Parse(String notification_string, String[] parts)
    {
      this.notification_type = 13;
      this.notification_string = notification_string;
      this.line = PhoneCore.parseInt(parts[1], -1);
      this.peername = parts[2];
      // Parsed with -1 as fallback, which is also STATUS_UNKNOWN.
      this.status = PhoneCore.parseInt(parts[3], -1);
      this.statustext = parts[4];
      this.group = parts[5];
      this.md5 = parts[6];
      this.id = PhoneCore.parseInt(parts[7], -1);

      // Clamp after parsing: 3 stays STATUS_FAILED, while 9 becomes STATUS_UNKNOWN.
      if ((this.status < 0) || (this.status > 4))
        this.status = -1;
    }
  }

  /**
   * Typing indicator from a peer on a line.
   */
  public static class ChatComposing extends SIPNotification
  {
    public static final int STATUS_UNKNOWN = 0;
    public static final int STATUS_TYPING = 1;
    public static final int STATUS_IDLE = 2;
    protected int status = 0;
    protected String peername = "";
    protected String statustext = "";
    /**
     * Raw field text, returned by getStatusText when the number is not one of the three constants.
     */
    protected String statustext_orig = "";

    protected ChatComposing() {
      this.common = PhoneCore.getInstance();
    }

    protected ChatComposing(PhoneCore common) {
      this.common = common;
    }

    public int getLine() {
      return this.line;
    }

    public int getStatus()
    {
      return this.status;
    }

    public String getPeer()
    {
      return this.peername;
    }

    /**
     * Known numbers 0..2 get fixed words. Any other number, for example a field of "5", returns
     * the raw "5". A non-numeric field parses to the fallback 0 and shows "unknown".
     */
    public String getStatusText()
    {
      switch (this.status) {
      case 0:
        return "unknown";
      case 1:
        return "typing";
      case 2:
        return "idle";
      }return this.statustext_orig;
    }

    protected void Parse(String notification_string, String[] parts)
    {
      this.notification_type = 14;
      this.notification_string = notification_string;
      this.line = PhoneCore.parseInt(parts[1], -1);
      this.peername = parts[2];
      this.statustext_orig = parts[3];
      // No clamping here, unlike most parsers, so getStatus can return numbers outside the
      // constants.
      this.status = PhoneCore.parseInt(this.statustext_orig, 0);
    }
  }

  /**
   * Engine event with a severity; the severity field is optional in the received text.
   */
  public static class Event extends SIPNotification
  {
    public static final int TYPE_EVENT = 0;
    public static final int TYPE_WARNING = 1;
    public static final int TYPE_ERROR = 2;
    public static final int TYPE_CRITICAL = 3;
    protected int type = 0;
    protected String typetext = "";
    protected String text = "";

    protected Event() {
      this.common = PhoneCore.getInstance();
    }

    protected Event(PhoneCore common) {
      this.common = common;
    }

    public int getType() {
      return this.type;
    }

    public String getTypeText()
    {
      return this.typetext;
    }

    public String getText()
    {
      return this.text;
    }

    /**
     * textSet records whether the fallback branch already filled text, so the final join from
     * index 2 does not overwrite it.
     */
    protected void Parse(String notification_string, String[] parts)
    {
      int textSet = 0;
      this.notification_type = 3;
      this.notification_string = notification_string;
      // Severity words are compared case-insensitively.
      this.typetext = parts[1];

      if (this.typetext.equalsIgnoreCase("EVENT"))
        this.type = 0;
      else if (this.typetext.equalsIgnoreCase("WARNING"))
        this.type = 1;
      else if (this.typetext.equalsIgnoreCase("ERROR"))
        this.type = 2;
      else if (this.typetext.equalsIgnoreCase("CRITICAL"))
        this.type = 3;
      else {
        // no type field: the text starts right after the notification name
        this.type = 0;
        // With no recognised severity, parts[1] is treated as the start of the text. For example,
        // parts[1] "disk full" gives type 0, typetext "EVENT" and text joined from index 1.
        // Parts[1] "ERROR" instead gives type 2 and text joined from index 2.
        this.typetext = "EVENT";
        textSet = 1;
        this.text = this.common.joinFrom(parts, 1);
      }

      if (textSet == 0)
        this.text = this.common.joinFrom(parts, 2);
    }
  }

  /**
   * Log line with a severity. Unlike Event, the second field is always taken as the severity.
   */
  public static class Log extends SIPNotification
  {
    public static final int TYPE_EVENT = 0;
    public static final int TYPE_WARNING = 1;
    public static final int TYPE_ERROR = 2;
    public static final int TYPE_CRITICAL = 3;
    public static final int TYPE_RTP = 4;
    protected int type = 0;
    protected String typetext = "";
    protected String text = "";

    protected Log() {
      this.common = PhoneCore.getInstance();
    }

    protected Log(PhoneCore common) {
      this.common = common;
    }

    public int getType() {
      return this.type;
    }

    public String getTypeText()
    {
      return this.typetext;
    }

    public String getText()
    {
      return this.text;
    }

    /**
     * An unrecognised severity sets type to 0 but leaves the raw word in typetext. The text is
     * always joined from index 2, so that unknown word is not part of it.
     */
    protected void Parse(String notification_string, String[] parts)
    {
      this.notification_type = 2;
      this.notification_string = notification_string;
      this.typetext = parts[1];

      if (this.typetext.equalsIgnoreCase("EVENT"))
        this.type = 0;
      else if (this.typetext.equalsIgnoreCase("WARNING"))
        this.type = 1;
      else if (this.typetext.equalsIgnoreCase("ERROR"))
        this.type = 2;
      else if (this.typetext.equalsIgnoreCase("CRITICAL"))
        this.type = 3;
      else if (this.typetext.equalsIgnoreCase("RTP"))
        this.type = 4;
      else {
        this.type = 0;
      }
      this.text = this.common.joinFrom(parts, 2);
    }
  }

  /**
   * Notification that carries only a line number.
   */
  public static class Line extends SIPNotification
  {
    protected Line() {
      this.common = PhoneCore.getInstance();
    }

    protected Line(PhoneCore common) {
      this.common = common;
    }

    public int getLine()
    {
      return this.line;
    }

    protected void Parse(String notification_string, String[] parts)
    {
      this.notification_type = 5;
      this.notification_string = notification_string;

      this.line = PhoneCore.parseInt(parts[1], -1);
    }
  }

  /**
   * Registration result for an account line, with main or secondary flag, user, reason text and
   * code.
   */
  public static class Register extends SIPNotification
  {
    /**
     * STATUS_* values belong to status and FCM_* values to fcm; Parse clamps neither field.
     */
    public static final int STATUS_INPROGRESS = 0;
    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_FAILED = 2;
    public static final int STATUS_UNREGISTERED = 3;
    public static final int FCM_NO = 0;
    public static final int FCM_MAIN = 1;
    public static final int FCM_SECONDARY = 2;
    public static final int FCM_UNREG = 3;
    protected int status = 0;
    protected boolean main = true;
    protected int fcm = 0;
    protected String text = "";
    protected String user = "";
    protected String reason = "";
    /**
     * Stays -1 unless index 8 parses as a number.
     */
    protected int code = -1;

    protected Register() {
      this.common = PhoneCore.getInstance();
    }

    protected Register(PhoneCore common) {
      this.common = common;
    }

    public int getLine()
    {
      return this.line;
    }

    public int getStatus() {
      return this.status;
    }

    public String getText()
    {
      return this.text;
    }

    public boolean getIsMain()
    {
      return this.main;
    }

    public int getFcm()
    {
      return this.fcm;
    }

    public String getUser()
    {
      return this.user;
    }

    public String getReason()
    {
      return this.reason;
    }

    public int getReasonCode()
    {
      return this.code;
    }

    /**
     * Needs at least 9 entries. Unlike most kinds, the line falls back to 0 rather than -1.
     */
    protected void Parse(String notification_string, String[] parts)
    {
      this.notification_type = 6;
      this.notification_string = notification_string;
      this.line = PhoneCore.parseInt(parts[1], 0);
      this.status = PhoneCore.parseInt(parts[2], 0);
      this.text = parts[3];
      // main falls back to true when the field does not parse as a boolean.
      this.main = PhoneCore.parseBoolean(parts[4], true);

      this.fcm = PhoneCore.parseInt(parts[5], 0);
      this.user = parts[6];
      // reason is replaced only by a non-empty field.
      if (parts[7].length() > 0) {
        this.reason = parts[7];
      }
      // The current value -1 doubles as the fallback, so a missing or non-numeric code leaves it
      // at -1.
      this.code = PhoneCore.parseInt(parts[8], this.code);
    }
  }

  /**
   * Group membership list for a line, kept as one raw string.
   */
  public static class Group extends SIPNotification
  {
    protected String peers = "";

    protected Group() {
      this.common = PhoneCore.getInstance();
    }

    protected Group(PhoneCore common) {
      this.common = common;
    }

    public int getLine()
    {
      return this.line;
    }

    public String getPeers()
    {
      return this.peers;
    }

    protected void Parse(String notification_string, String[] parts)
    {
      this.notification_type = 18;
      this.notification_string = notification_string;

      this.line = PhoneCore.parseInt(parts[1], -1);
      this.peers = parts[2];
    }
  }

  /**
   * Credit text: every field from index 1, rejoined by joinFrom, so the whole remainder stays in
   * one string.
   */
  public static class Credit extends SIPNotification
  {
    protected String text = "";

    protected Credit() {
      this.common = PhoneCore.getInstance();
    }

    protected Credit(PhoneCore common) {
      this.common = common;
    }

    public String getText()
    {
      return this.text;
    }

    protected void Parse(String notification_string, String[] parts)
    {
      this.notification_type = 27;
      this.notification_string = notification_string;

      this.text = this.common.joinFrom(parts, 1);
    }
  }

  /**
   * Rating text, built the same way as Credit.
   */
  public static class Rating extends SIPNotification
  {
    protected String text = "";

    protected Rating() {
      this.common = PhoneCore.getInstance();
    }

    protected Rating(PhoneCore common) {
      this.common = common;
    }

    public String getText()
    {
      return this.text;
    }

    protected void Parse(String notification_string, String[] parts)
    {
      this.notification_type = 28;
      this.notification_string = notification_string;
      this.text = this.common.joinFrom(parts, 1);
    }
  }

  /**
   * Message-waiting indicator: a flag, voicemail number, recipient, count and free text.
   */
  public static class MWI extends SIPNotification
  {
    public static final int ENUM_VAL1 = 0;
    public static final int ENUM_VAL2 = 1;
    protected boolean has = false;
    protected String vmnumber = "";
    protected String to = "";
    protected int count = 0;
    protected String message = "";

    protected MWI() {
      this.common = PhoneCore.getInstance();
    }

    protected MWI(PhoneCore common) {
      this.common = common;
    }

    public boolean getHasMessage() {
      return this.has;
    }

    public String getVMNumber()
    {
      return this.vmnumber;
    }

    public String getTo()
    {
      return this.to;
    }

    public int getCount()
    {
      return this.count;
    }

    public String getMessage()
    {
      return this.message;
    }

    /**
     * Needs at least 5 entries. The flag falls back to false and the count to 0, and the message
     * is the remainder from index 5.
     */
    protected void Parse(String notification_string, String[] parts)
    {
      this.notification_type = 29;
      this.notification_string = notification_string;
      this.has = PhoneCore.parseBoolean(parts[1], false);
      this.vmnumber = parts[2];
      this.to = parts[3];
      this.count = PhoneCore.parseInt(parts[4], 0);
      this.message = this.common.joinFrom(parts, 5);
    }
  }

  /**
   * Server contact list text, joined from index 1.
   */
  public static class ServerContacts extends SIPNotification
  {
    protected String text = "";

    protected ServerContacts() {
      this.common = PhoneCore.getInstance();
    }

    protected ServerContacts(PhoneCore common) {
      this.common = common;
    }

    public String getText()
    {
      return this.text;
    }

    protected void Parse(String notification_string, String[] parts)
    {
      this.notification_type = 30;
      this.notification_string = notification_string;

      this.text = this.common.joinFrom(parts, 1);
    }
  }

  /**
   * Reset request with a single-field reason; any further fields are ignored.
   */
  public static class ShouldReset extends SIPNotification
  {
    protected String reason = "";

    protected ShouldReset() {
      this.common = PhoneCore.getInstance();
    }

    protected ShouldReset(PhoneCore common) {
      this.common = common;
    }

    public String getReason()
    {
      return this.reason;
    }

    protected void Parse(String notification_string, String[] parts)
    {
      this.notification_type = 17;
      this.notification_string = notification_string;
      this.reason = parts[1];
    }
  }

  /**
   * New contact announcement with username and display name.
   */
  public static class NewContact extends SIPNotification
  {
    protected String username = "";
    protected String displayname = "";

    protected NewContact() {
      this.common = PhoneCore.getInstance();
    }

    protected NewContact(PhoneCore common) {
      this.common = common;
    }

    public String getUsername() {
      return this.username;
    }

    public String getDisplayname()
    {
      return this.displayname;
    }

    /**
     * Username is index 1, and the display name joins everything from index 2. The _BASE64_ prefix
     * is checked only after joining, so an encoded name must start at index 2.
     */
    protected void Parse(String notification_string, String[] parts)
    {
      this.notification_type = 31;
      this.notification_string = notification_string;
      this.username = parts[1];
      this.displayname = this.common.joinFrom(parts, 2);

      if (this.displayname.startsWith("_BASE64_")) {
        this.displayname = this.displayname.substring(8);
        try {
          this.displayname = Base64Util.decode(this.displayname);
        } catch (Throwable ignored) {
        }
      }
    }
  }

  /**
   * Reply to an engine request. text is the remainder after index 0, which markers split into a
   * result and the echoed request.
   */
  public static class Answer extends SIPNotification
  {
    protected String text = "";
    protected String request = "";
    protected String answer = "";

    public String getText() {
      return this.text;
    }

    public String getRequest()
    {
      return this.request;
    }

    public String getResult()
    {
      return this.answer;
    }

    /**
     * No line or numeric fields are read; everything comes from the rejoined text.
     */
    protected void Parse(String notification_string, String[] parts)
    {
      this.notification_type = 32;
      this.notification_string = notification_string;
      this.text = this.common.joinFrom(parts, 1);

      // The test looks for "RESULT:", and the extraction passes ",RESULT:" to substringAfter. The
      // answer is then trimmed and shortened at the first request marker found, checked in the
      // order ", REQUEST:", ", REQUEST", "REQUEST" and finally ", ".
      if (this.text.contains("RESULT:")) {
        this.answer = this.common.substringAfter(this.text, ",RESULT:").trim();

        if (this.answer.contains(", REQUEST:")) {
          this.answer = this.common.substringBefore(this.answer, ", REQUEST:").trim();
        }
        else if (this.answer.contains(", REQUEST")) {
          this.answer = this.common.substringBefore(this.answer, ", REQUEST").trim();
        }
        else if (this.answer.contains("REQUEST")) {
          this.answer = this.common.substringBefore(this.answer, "REQUEST").trim();
        }
        else if (this.answer.contains(", ")) {
          this.answer = this.common.substringBefore(this.answer, ", ").trim();
        }
      }
      else
      {
        // Without a RESULT: marker, the whole trimmed text is the answer. For example, "  OK "
        // becomes "OK", and request stays empty because no REQUEST marker is present.
        this.answer = this.text.trim();
      }

      // The request is what follows ", REQUEST:" or, failing that, "REQUEST:". It is cut at
      // ",EOFANSWER", then "EOFANSWER", then the first ",", tried in that order. With neither
      // REQUEST marker it is the empty string.
      if (this.text.contains(", REQUEST:")) {
        this.request = this.common.substringAfter(this.text, ", REQUEST:").trim();

        if (this.request.contains(",EOFANSWER")) {
          this.request = this.common.substringBefore(this.request, ",EOFANSWER").trim();
        }
        else if (this.request.contains("EOFANSWER")) {
          this.request = this.common.substringBefore(this.request, "EOFANSWER").trim();
        }
        else if (this.request.contains(",")) {
          this.request = this.common.substringBefore(this.request, ",").trim();
        }
      }
      else if (this.text.contains("REQUEST:")) {
        this.request = this.common.substringAfter(this.text, "REQUEST:").trim();

        if (this.request.contains(",EOFANSWER")) {
          this.request = this.common.substringBefore(this.request, ",EOFANSWER").trim();
        }
        else if (this.request.contains("EOFANSWER")) {
          this.request = this.common.substringBefore(this.request, "EOFANSWER").trim();
        }
        else if (this.request.contains(",")) {
          this.request = this.common.substringBefore(this.request, ",").trim();
        }
      }
      else
      {
        this.request = "";
      }
    }

    protected Answer() {
      this.common = PhoneCore.getInstance();
    }

    protected Answer(PhoneCore common) {
      this.common = common;
    }
  }

  /**
   * Call detail record: parties, peer address, connect time, duration, disconnect party and
   * reason, call id, direction, code and display name.
   */
  public static class CDR extends SIPNotification
  {
    public static final int DIRECTION_UNKNOWN = 0;
    public static final int DIRECTION_OUT = 1;
    public static final int DIRECTION_IN = 2;
    /**
     * Values for discparty. DISCBY_UNKNOWN (4) differs from DISCBY_NOTSET (0); the latter is also
     * what a non-numeric field produces.
     */
    public static final int DISCBY_NOTSET = 0;
    public static final int DISCBY_LOCAL = 1;
    public static final int DISCBY_REMOTE = 2;
    public static final int DISCBY_TIMEOUT = 3;
    public static final int DISCBY_UNKNOWN = 4;
    protected String peername = "";
    protected String caller = "";
    protected String called = "";
    protected String peeraddress = "";
    /**
     * Parsed as longs with 0 as fallback.
     */
    protected long connecttime = 0L;
    protected long duration = 0L;
    /**
     * Raw disconnect field, returned by getDiscPartyText for numbers outside 0..4.
     */
    protected String discparty_orig = "";
    protected int discparty = 0;
    protected String discreason = "";
    protected String callid = "";
    protected int endpointtype = 0;
    protected int code = -1;
    protected String peerdisplayname = "";

    protected CDR() {
      this.common = PhoneCore.getInstance();
    }

    protected CDR(PhoneCore common) {
      this.common = common;
    }

    public int getLine() {
      return this.line;
    }

    public String getPeer()
    {
      return this.peername;
    }

    public String getCaller()
    {
      return this.caller;
    }

    public String getCalled()
    {
      return this.called;
    }

    /**
     * Picks the remote party by direction. Incoming (2) returns the caller, outgoing (1) returns
     * the called number, and any other value prefers a non-empty called over caller.
     */
    public String getPeerUsername()
    {
      if (this.endpointtype == 2) {
        return this.caller;
      }
      if (this.endpointtype == 1) {
        return this.called;
      }
      if (this.called.length() > 0) {
        return this.called;
      }
      return this.caller;
    }

    /**
     * Falls back to getPeerUsername when the display name field was empty; this class does not
     * decode _BASE64_ names.
     */
    public String getPeerDisplayname()
    {
      if (this.peerdisplayname.length() > 0) {
        return this.peerdisplayname;
      }

      return getPeerUsername();
    }

    public String getPeerAddress()
    {
      return this.peeraddress;
    }

    public long getConnectTime()
    {
      return this.connecttime;
    }

    public long getDuration()
    {
      return this.duration;
    }

    public int getEndpointType()
    {
      return this.endpointtype;
    }

    public int getDiscParty()
    {
      return this.discparty;
    }

    public String getDiscReason()
    {
      return this.discreason;
    }

    public int getReasonCode()
    {
      return this.code;
    }

    public String getCallID()
    {
      return this.callid;
    }

    /**
     * Known numbers get words; others return the raw field, so "9" gives "9". Text such as
     * "remote" parses to 0 and shows "not set".
     */
    public String getDiscPartyText()
    {
      switch (this.discparty) {
      case 0:
        return "not set";
      case 1:
        return "local";
      case 2:
        return "remote";
      case 3:
        return "timeout";
      case 4:
        return "unknown";
      }return this.discparty_orig;
    }

    public String getEndpointTypeText()
    {
      switch (this.endpointtype) {
      case 0:
        return "unknown";
      case 1:
        return "out";
      case 2:
        return "in";
      }return "other" + PhoneCore.intToString(this.endpointtype);
    }

    /**
     * Needs at least 14 entries. endpointtype is not clamped here, so getEndpointTypeText can
     * return "other" followed by the number.
     */
    protected void Parse(String notification_string, String[] parts)
    {
      this.notification_type = 1;
      this.notification_string = notification_string;
      this.line = PhoneCore.parseInt(parts[1], -1);
      this.peername = parts[2];
      this.caller = parts[3];
      this.called = parts[4];
      this.peeraddress = parts[5];
      this.connecttime = PhoneCore.parseLong(parts[6], 0L);
      this.duration = PhoneCore.parseLong(parts[7], 0L);
      this.discparty_orig = parts[8];
      this.discparty = PhoneCore.parseInt(this.discparty_orig, 0);
      this.discreason = parts[9];
      this.callid = parts[10];
      this.endpointtype = PhoneCore.parseInt(parts[11], 0);
      this.code = PhoneCore.parseInt(parts[12], -1);
      this.peerdisplayname = parts[13];
    }
  }

  /**
   * Busy-lamp-field dialog state for a monitored peer, with direction, state and call id.
   */
  public static class BLF extends SIPNotification
  {
    public static final int DIR_UNDEFINED = 0;
    public static final int DIR_OUT = 1;
    public static final int DIR_IN = 2;
    public static final int STATUS_TRYING = 0;
    public static final int STATUS_PROCEEDING = 1;
    public static final int STATUS_EARLY = 2;
    public static final int STATUS_CONFIRMED = 3;
    public static final int STATUS_TERMINATED = 4;
    public static final int STATUS_UNKNOWN = 5;
    public static final int STATUS_FAILED = 6;
    /**
     * Defaults to STATUS_UNKNOWN (5), not 0, because 0 is STATUS_TRYING.
     */
    protected int status = 5;
    protected int direction = 0;
    protected String directiontext = "";
    protected String statustext = "";
    protected String peerusrname = "";
    protected String callid = "";

    public int getStatus()
    {
      return this.status;
    }

    public int getDirection()
    {
      return this.direction;
    }

    /**
     * Second spelling that returns the same direction as getDirection.
     */
    public int getDirecton()
    {
      return this.direction;
    }

    public String getDirectionText()
    {
      return this.directiontext;
    }

    public String getStatusText()
    {
      return this.statustext;
    }

    public String getPeer()
    {
      return this.peerusrname;
    }

    public String getCallid()
    {
      return this.callid;
    }

    /**
     * Reads indexes 1 to 4, so at least 5 entries are needed; there is no line field, so line
     * stays -1.
     */
    protected void Parse(String notification_string, String[] parts)
    {
      this.notification_type = 8;
      this.notification_string = notification_string;
      this.peerusrname = parts[1];
      this.directiontext = parts[2];
      this.statustext = parts[3];
      this.callid = parts[4];

      // Dialog state words are compared case-insensitively; unmatched text maps to 5, the same as
      // "unknown".
      if (this.statustext.equalsIgnoreCase("trying"))
        this.status = 0;
      else if (this.statustext.equalsIgnoreCase("proceeding"))
        this.status = 1;
      else if (this.statustext.equalsIgnoreCase("early"))
        this.status = 2;
      else if (this.statustext.equalsIgnoreCase("confirmed"))
        this.status = 3;
      else if (this.statustext.equalsIgnoreCase("terminated"))
        this.status = 4;
      else if (this.statustext.equalsIgnoreCase("unknown"))
        this.status = 5;
      else if (this.statustext.equalsIgnoreCase("failed"))
        status = 6;
      else {
        status = 5;
      }
      // "initiator" maps to DIR_OUT and "receiver" to DIR_IN; anything else, including
      // "undefined", gives DIR_UNDEFINED.
      if (this.directiontext.equalsIgnoreCase("undefined"))
        this.direction = 0;
      else if (this.directiontext.equalsIgnoreCase("initiator"))
        this.direction = 1;
      else if (this.directiontext.equalsIgnoreCase("receiver"))
        this.direction = 2;
      else
        this.direction = 0;
    }

    protected BLF() {
      this.common = PhoneCore.getInstance();
    }

    protected BLF(PhoneCore common) {
      this.common = common;
    }
  }

  /**
   * DTMF message on a line together with its call id.
   */
  public static class DTMF extends SIPNotification
  {
    protected String msg = "";
    protected String callid = "";

    protected DTMF() {
      this.common = PhoneCore.getInstance();
    }

    protected DTMF(PhoneCore common) {
      this.common = common;
    }

    public int getLine() {
      return this.line;
    }

    public String getCallID()
    {
      return this.callid;
    }

    public String getMsg()
    {
      return this.msg;
    }

    /**
     * msg is index 2 as a single field, not a joined remainder, so the array needs at least 4
     * entries.
     */
    protected void Parse(String notification_string, String[] parts)
    {
      this.notification_type = 9;
      this.notification_string = notification_string;
      this.line = PhoneCore.parseInt(parts[1], -1);
      this.msg = parts[2];
      this.callid = parts[3];
    }
  }

  /**
   * Popup text.
   */
  public static class Popup extends SIPNotification
  {
    protected String text = "";

    protected Popup() {
      this.common = PhoneCore.getInstance();
    }

    protected Popup(PhoneCore common) {
      this.common = common;
    }

    public String getText()
    {
      return this.text;
    }

    /**
     * Only index 1 is kept; later fields are dropped rather than joined.
     */
    protected void Parse(String notification_string, String[] parts)
    {
      this.notification_type = 4;
      this.notification_string = notification_string;

      this.text = parts[1];
    }
  }

  /**
   * Line, call id and a local flag for a play-ready notice.
   */
  public static class PlayReady extends SIPNotification
  {
    protected String callid = "";
    protected boolean islocal = false;

    protected PlayReady() {
      this.common = PhoneCore.getInstance();
    }

    protected PlayReady(PhoneCore common) {
      this.common = common;
    }

    public int getLine()
    {
      return this.line;
    }

    public String getCallID()
    {
      return this.callid;
    }

    public boolean isLocal()
    {
      return this.islocal;
    }

    /**
     * islocal passes its own initial false as the fallback, so an unparsable flag reads as false.
     */
    protected void Parse(String notification_string, String[] parts)
    {
      this.notification_type = 20;
      this.notification_string = notification_string;
      this.line = PhoneCore.parseInt(parts[1], -1);
      this.callid = parts[2];
      this.islocal = PhoneCore.parseBoolean(parts[3], this.islocal);
    }
  }

  /**
   * Recording notification: stage, storage type, path, reason, source and call id.
   */
  public static class Vrec extends SIPNotification
  {
    public static final int STAGE_DISABLED = 0;
    public static final int STAGE_INIT = 1;
    public static final int STAGE_SAVING = 2;
    public static final int STAGE_SAVED = 3;
    /**
     * The stage numbers are not in declaration order: 4 is FAILED and 5 is SAVED_WAV, which
     * getStatusText renders as "notconverted".
     */
    public static final int STAGE_SAVED_WAV = 5;
    public static final int STAGE_FAILED = 4;
    public static final int STAGE_UNKNWON = 6;
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_FILE = 1;
    public static final int TYPE_FTP = 2;
    public static final int TYPE_HTTP = 3;
    public static final int TYPE_SERVER = 4;
    public static final int TYPE_SIPREC = 5;
    public static final int SOURCE_USER = 0;
    public static final int SOURCE_SIPREC = 1;
    public static final int SOURCE_AUTO = 2;
    public static final int SOURCE_UNKNOWN = 3;
    /**
     * stage and type are clamped copies used by the numeric getters; the _orig fields keep the
     * received numbers for the Text getters.
     */
    protected int stage = 6;
    protected int stage_orig = 6;
    protected int type = 0;
    protected int type_orig = 0;
    protected String path = "";
    protected String reason = "";
    protected int source = 3;
    protected String source_text = "";
    protected String callid = "";

    protected Vrec() {
      this.common = PhoneCore.getInstance();
    }

    protected Vrec(PhoneCore common) {
      this.common = common;
    }

    public int getLine() {
      return this.line;
    }

    public int getStatus()
    {
      return this.stage;
    }

    /**
     * Reads stage_orig, so a received 9 shows as "unknown" plus intToString(9) even though
     * getStatus reports 6.
     */
    public String getStatusText()
    {
      switch (this.stage_orig) {
      case 1:
        return "init";
      case 2:
        return "saving";
      case 3:
        return "saved";
      case 4:
        return "failed";
      case 0:
        return "disabled";
      case 5:
        return "notconverted";
      case 6:
        return "unknown";
      }return "unknown" + PhoneCore.intToString(this.stage_orig);
    }

    public int getType()
    {
      return this.type;
    }

    public String getTypeText()
    {
      switch (this.type_orig) {
      case 1:
        return "file";
      case 2:
        return "ftp";
      case 3:
        return "http";
      case 4:
        return "server";
      case 5:
        return "siprec";
      case 0:
        return "unknown";
      }return "unknown" + PhoneCore.intToString(this.type_orig);
    }

    public String getPath()
    {
      return this.path;
    }

    public String getReason()
    {
      return this.reason;
    }

    public int getSource()
    {
      return this.source;
    }

    public String getSourceText()
    {
      return this.source_text;
    }

    public String getCallID()
    {
      return this.callid;
    }

    /**
     * Needs at least 8 entries. Stage falls back to 6 and type to 0 when unparsable.
     */
    protected void Parse(String notification_string, String[] parts)
    {
      this.notification_type = 19;
      this.notification_string = notification_string;
      this.line = PhoneCore.parseInt(parts[1], -1);
      this.stage_orig = PhoneCore.parseInt(parts[2], 6);
      this.type_orig = PhoneCore.parseInt(parts[3], 0);
      this.path = parts[4];
      this.reason = parts[5];
      this.source_text = parts[6];
      this.callid = parts[7];
      this.stage = this.stage_orig;

      // Clamp: stage outside 0..6 becomes STAGE_UNKNWON (6), and type outside 0..5 becomes
      // TYPE_UNKNOWN.
      if ((this.stage < 0) || (this.stage > 6)) {
        this.stage = 6;
      }
      this.type = this.type_orig;

      if ((this.type < 0) || (this.type > 5)) {
        this.type = 0;
      }
      // Source words are compared case-insensitively; anything else is SOURCE_UNKNOWN (3).
      if (this.source_text.equalsIgnoreCase("USER"))
        this.source = 0;
      else if (this.source_text.equalsIgnoreCase("SIPREC"))
        this.source = 1;
      else if (this.source_text.equalsIgnoreCase("AUTO"))
        this.source = 2;
      else
        this.source = 3;
    }
  }

  /**
   * Start notice for one of two targets, api or sip.
   */
  public static class Start extends SIPNotification
  {
    public static final int START_API = 0;
    public static final int START_SIP = 1;
    protected int what = 0;
    protected String whattext_orig = "";
    protected String whattext = "";

    protected Start() {
      this.common = PhoneCore.getInstance();
    }

    protected Start(PhoneCore common) {
      this.common = common;
    }

    public int getWhat() {
      return this.what;
    }

    public String getWhatText()
    {
      switch (this.what) {
      case 0:
        return "api";
      case 1:
        return "sip";
      }return this.whattext_orig;
    }

    /**
     * Accepts the words "api" and "sip" in any case, or a number. Numbers other than 0 and 1, for
     * example "7", and non-numeric text become 0, so what is always 0 or 1 afterwards.
     */
    protected void Parse(String notification_string, String[] parts)
    {
      this.notification_type = 15;
      this.notification_string = notification_string;
      this.whattext_orig = parts[1];

      if (this.whattext_orig.equalsIgnoreCase("api"))
        this.what = 0;
      else if (this.whattext_orig.equalsIgnoreCase("sip"))
        this.what = 1;
      else {
        this.what = PhoneCore.parseInt(this.whattext_orig, 0);
        if ((this.what != 0) && (this.what != 1)) {
          this.what = 0;
        }
      }
    }
  }

  /**
   * Stop counterpart of Start, with identical parsing.
   */
  public static class Stop extends SIPNotification
  {
    public static final int STOP_API = 0;
    public static final int STOP_SIP = 1;
    protected int what = 0;
    protected String whattext_orig = "";
    protected String whattext = "";

    protected Stop() {
      this.common = PhoneCore.getInstance();
    }

    protected Stop(PhoneCore common) {
      this.common = common;
    }

    public int getWhat() {
      return this.what;
    }

    public String getWhatText()
    {
      switch (this.what) {
      case 0:
        return "api";
      case 1:
        return "sip";
      }return this.whattext_orig;
    }

    /**
     * Same rules as Start: "SIP" gives 1, "1" gives 1, and everything else gives 0.
     */
    protected void Parse(String notification_string, String[] parts)
    {
      this.notification_type = 16;
      this.notification_string = notification_string;
      this.whattext_orig = parts[1];

      if (this.whattext_orig.equalsIgnoreCase("api"))
        this.what = 0;
      else if (this.whattext_orig.equalsIgnoreCase("sip"))
        this.what = 1;
      else {
        this.what = PhoneCore.parseInt(this.whattext_orig, 0);
        if ((this.what != 0) && (this.what != 1)) {
          this.what = 0;
        }
      }
    }
  }

  /**
   * Informational message for a peer on a line, with a severity word.
   */
  public static class INFO extends SIPNotification
  {
    public static final int INFO_UNKNOWN = 0;
    public static final int INFO_ERROR = 1;
    public static final int INFO_WARNING = 2;
    public static final int INFO_OK = 3;
    public static final int INFO_REC = 4;
    protected int type = 0;
    protected String typetext = "";
    protected String peername = "";
    protected String text = "";

    protected INFO() {
      this.common = PhoneCore.getInstance();
    }

    protected INFO(PhoneCore common) {
      this.common = common;
    }

    public int getLine() {
      return this.line;
    }

    public int getType()
    {
      return this.type;
    }

    public String getTypeText()
    {
      return this.typetext;
    }

    public String getPeer()
    {
      return this.peername;
    }

    public String getText()
    {
      return this.text;
    }

    /**
     * Needs at least 4 entries; the text is the remainder from index 4.
     */
    protected void Parse(String notification_string, String[] parts)
    {
      this.notification_type = 10;
      this.notification_string = notification_string;
      this.typetext = parts[1];
      this.line = PhoneCore.parseInt(parts[2], -1);
      this.peername = parts[3];
      this.text = this.common.joinFrom(parts, 4);

      // Severity words are compared case-insensitively; unmatched words give INFO_UNKNOWN, while
      // typetext keeps the raw word.
      if (this.typetext.equalsIgnoreCase("REC"))
        this.type = 4;
      else if (this.typetext.equalsIgnoreCase("OK"))
        this.type = 3;
      else if (this.typetext.equalsIgnoreCase("WARNING"))
        this.type = 2;
      else if (this.typetext.equalsIgnoreCase("ERROR"))
        this.type = 1;
      else
        this.type = 0;
    }
  }

  /**
   * USSD exchange on a line, with a numeric status and the message text.
   */
  public static class USSD extends SIPNotification
  {
    public static final int USSD_UNKNOWN = -1;
    public static final int USSD_FAILED = 0;
    public static final int USSD_SENT = 1;
    public static final int USSD_RECEIVED = 2;
    protected int status = -1;
    protected String statustext = "";
    protected String text = "";

    protected USSD() {
      this.common = PhoneCore.getInstance();
    }

    protected USSD(PhoneCore common) {
      this.common = common;
    }

    public int getLine() {
      return this.line;
    }

    public int getStatus()
    {
      return this.status;
    }

    public String getStatusText()
    {
      return this.statustext;
    }

    public String getText()
    {
      return this.text;
    }

    /**
     * status is parsed from the same field stored as statustext, with -1 fallback and no clamp, so
     * values beyond USSD_RECEIVED pass through.
     */
    protected void Parse(String notification_string, String[] parts)
    {
      this.notification_type = 11;
      this.notification_string = notification_string;
      this.line = PhoneCore.parseInt(parts[1], -1);
      this.statustext = parts[2];
      this.text = this.common.joinFrom(parts, 3);
      this.status = PhoneCore.parseInt(this.statustext, -1);
    }
  }

  /**
   * Video stream start or stop with the full stream description: endpoint, codec, rates, frame
   * size, codec parameters, SRTP settings and device.
   */
  public static class Video extends SIPNotification
  {
    public static final int VIDEO_UNKNOWN = 0;
    public static final int VIDEO_START = 1;
    public static final int VIDEO_STOP = 2;
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_CACHE = 1;
    public static final int TYPE_PLAY = 2;
    public static final int TYPE_REC = 3;
    public static final int TYPE_SCREEN = 4;
    public static final int TYPE_PREVIEW_DIRECT = 5;
    public static final int TYPE_PREVIEW_STREAM = 6;
    /**
     * startstop comes from the START/STOP word; type is the clamped copy of type_orig.
     */
    protected int startstop = 0;
    protected String startstop_text = "";
    protected int type = 0;
    protected int type_orig = 0;
    protected String reason = "";
    protected String ip = "";
    protected int port = -1;
    protected String codec = "";
    protected int payload = -1;
    protected int quality = -1;
    protected int bw = -1;
    protected int max_bw = -1;
    protected int fps = -1;
    protected int max_fps = -1;
    protected int width = -1;
    protected int height = -1;
    protected int profilelevelid = -1;
    protected String profile = "";
    protected String pixelfmt = "";
    protected String level = "";
    protected String pm = "";
    protected String sprop = "";
    protected String srtp_alg = "";
    protected String srtp_key = "";
    protected String srtp_remotekey = "";
    protected String device = "";
    protected String fmtp = "";

    protected Video() {
      this.common = PhoneCore.getInstance();
    }

    protected Video(PhoneCore common) {
      this.common = common;
    }

    public int getStartOrStop()
    {
      return this.startstop;
    }

    public String getStartOrStopText()
    {
      return this.startstop_text;
    }

    public int getType()
    {
      return this.type;
    }

    /**
     * Uses type_orig, so an unparsable type field (fallback -1) shows as "unknown" plus
     * intToString(-1), while getType reports 0.
     */
    public String getTypeText()
    {
      switch (this.type_orig) {
      case 1:
        return "caching";
      case 2:
        return "playback";
      case 3:
        return "record";
      case 4:
        return "record_screen";
      case 5:
        return "preview_direct";
      case 6:
        return "preview_stream";
      case 0:
        return "unknown";
      }return "unknown" + PhoneCore.intToString(this.type_orig);
    }

    public int getLine()
    {
      return this.line;
    }

    public String getReason()
    {
      return this.reason;
    }

    public String getIp()
    {
      return this.ip;
    }

    public int getPort()
    {
      return this.port;
    }

    public String getCodec()
    {
      return this.codec;
    }

    public int getPayload()
    {
      return this.payload;
    }

    public int getQuality()
    {
      return this.quality;
    }

    public int getBw()
    {
      return this.bw;
    }

    public int getMaxBw()
    {
      return this.max_bw;
    }

    public int getFps()
    {
      return this.fps;
    }

    public int getMaxFps()
    {
      return this.max_fps;
    }

    public int getWidth()
    {
      return this.width;
    }

    public int getHeight()
    {
      return this.height;
    }

    public int getProfilelevelid()
    {
      return this.profilelevelid;
    }

    public String getProfile()
    {
      return this.profile;
    }

    public String getPixelfmt()
    {
      return this.pixelfmt;
    }

    public String getLevel()
    {
      return this.level;
    }

    public String getPm()
    {
      return this.pm;
    }

    public String getSprop()
    {
      return this.sprop;
    }

    public String getSrtpAlg()
    {
      return this.srtp_alg;
    }

    public String getSrtpKey()
    {
      return this.srtp_key;
    }

    public String getSrtpRemoteKey()
    {
      return this.srtp_remotekey;
    }

    public String getDevice()
    {
      return this.device;
    }

    public String getFmtp()
    {
      return this.fmtp;
    }

    /**
     * Reads fixed indexes 1 to 26, so parts needs at least 27 entries; every numeric field uses -1
     * as its fallback.
     */
    protected void Parse(String notification_string, String[] parts)
    {
      this.notification_type = 33;
      this.notification_string = notification_string;
      this.startstop_text = parts[1];
      this.type_orig = PhoneCore.parseInt(parts[2], -1);

      this.line = PhoneCore.parseInt(parts[3], -1);

      this.reason = parts[4];
      this.ip = parts[5];

      this.port = PhoneCore.parseInt(parts[6], -1);

      this.codec = parts[7];

      this.payload = PhoneCore.parseInt(parts[8], -1);

      this.quality = PhoneCore.parseInt(parts[9], -1);

      this.bw = PhoneCore.parseInt(parts[10], -1);

      this.max_bw = PhoneCore.parseInt(parts[11], -1);

      this.fps = PhoneCore.parseInt(parts[12], -1);

      this.max_fps = PhoneCore.parseInt(parts[13], -1);

      this.width = PhoneCore.parseInt(parts[14], -1);

      this.height = PhoneCore.parseInt(parts[15], -1);

      this.profilelevelid = PhoneCore.parseInt(parts[16], -1);

      this.profile = parts[17];
      this.pixelfmt = parts[18];
      this.level = parts[19];
      this.pm = parts[20];
      this.sprop = parts[21];
      this.srtp_alg = parts[22];
      this.srtp_key = parts[23];
      this.srtp_remotekey = parts[24];
      this.device = parts[25];
      this.fmtp = parts[26];

      // START and STOP are compared case-insensitively; other words give VIDEO_UNKNOWN.
      if (this.startstop_text.equalsIgnoreCase("START"))
        this.startstop = 1;
      else if (this.startstop_text.equalsIgnoreCase("STOP"))
        this.startstop = 2;
      else {
        this.startstop = 0;
      }
      this.type = this.type_orig;

      // Clamp: type outside 0..6 becomes TYPE_UNKNOWN.
      if ((this.type < 0) || (this.type > 6))
        this.type = 0;
    }
  }

  /**
   * Session with a SIP call id and two participants, each described by session id, user id,
   * address of record and name, plus codec and an update flag.
   */
  public static class SRS extends SIPNotification
  {
    protected String session_id = "";
    protected String sip_callid = "";
    protected String sipsessionid1 = "";
    protected String userid1 = "";
    protected String aor1 = "";
    protected String name1 = "";
    protected String sipsessionid2 = "";
    protected String userid2 = "";
    protected String aor2 = "";
    protected String name2 = "";
    protected String codec = "";
    protected boolean isupdate = false;

    protected SRS() {
      this.common = PhoneCore.getInstance();
    }

    protected SRS(PhoneCore common) {
      this.common = common;
    }

    public int getLine()
    {
      return this.line;
    }

    public String getSessionID()
    {
      return this.session_id;
    }

    public String getCallID()
    {
      return this.sip_callid;
    }

    public String getSIPSessionID1()
    {
      return this.sipsessionid1;
    }

    public String getUserID1()
    {
      return this.userid1;
    }

    public String getAOR1()
    {
      return this.aor1;
    }

    public String getName1()
    {
      return this.name1;
    }

    public String getSIPSessionID2()
    {
      return this.sipsessionid2;
    }

    public String getUserID2()
    {
      return this.userid2;
    }

    public String getAOR2()
    {
      return this.aor2;
    }

    public String getName2()
    {
      return this.name2;
    }

    public String getCodec()
    {
      return this.codec;
    }

    public boolean getIsUpdate()
    {
      return this.isupdate;
    }

    /**
     * Needs at least 14 entries. Participant 1 occupies indexes 4 to 7 and participant 2 indexes 8
     * to 11.
     */
    protected void Parse(String notification_string, String[] parts)
    {
      this.notification_type = 34;
      this.notification_string = notification_string;

      this.line = PhoneCore.parseInt(parts[1], -1);

      this.session_id = parts[2];
      this.sip_callid = parts[3];
      this.sipsessionid1 = parts[4];
      this.userid1 = parts[5];
      this.aor1 = parts[6];
      this.name1 = parts[7];
      this.sipsessionid2 = parts[8];
      this.userid2 = parts[9];
      this.aor2 = parts[10];
      this.name2 = parts[11];
      this.codec = parts[12];

      this.isupdate = PhoneCore.parseBoolean(parts[13], false);
    }
  }

  /**
   * Voice activity readings for the local and remote side of a line, parsed from one "key: value"
   * text field.
   */
  public static class VAD extends SIPNotification
  {
    protected String str = "";
    protected boolean local_vad = false;
    protected long local_avg = -1L;
    protected long local_max = -1L;
    protected boolean local_speaking = false;
    protected boolean remote_vad = false;
    protected long remote_avg = -1L;
    protected long remote_max = -1L;
    protected boolean remote_speaking = false;

    protected VAD() {
      this.common = PhoneCore.getInstance();
    }

    protected VAD(PhoneCore common) {
      this.common = common;
    }

    public int getLine()
    {
      return this.line;
    }

    public String getParameters()
    {
      return this.str;
    }

    public boolean getLocalValid()
    {
      return this.local_vad;
    }

    public long getLocalAvg()
    {
      return this.local_avg;
    }

    public long getLocalMax()
    {
      return this.local_max;
    }

    public boolean getLocalSpeaking()
    {
      return this.local_speaking;
    }

    public boolean getRemoteValid()
    {
      return this.remote_vad;
    }

    public long getRemoteAvg()
    {
      return this.remote_avg;
    }

    public long getRemoteMax()
    {
      return this.remote_max;
    }

    public boolean getRemoteSpeaking()
    {
      return this.remote_speaking;
    }

    /**
     * Only parts[1] is read; each value is looked up by its key rather than by position.
     */
    protected void Parse(String notification_string, String[] parts) {
      this.notification_type = 23;
      this.notification_string = notification_string;

      // trailing space so the last "key: value" pair is also terminated
      String params = parts[1] + " ";

      // Each lookup passes "key: " and a space to valueBetween and trims the result. With "line: 3
      // local_vad: true" the line becomes 3. A missing or unparsable line yields -2, other numbers
      // -1, and flags false.
      String value = this.common.valueBetween(params, "line: ", " ", false).trim();
      this.line = PhoneCore.parseInt(value, -2);

      value = this.common.valueBetween(params, "local_vad: ", " ", false).trim();
      this.local_vad = PhoneCore.parseBoolean(value, false);

      value = this.common.valueBetween(params, "local_avg: ", " ", false).trim();
      this.local_avg = PhoneCore.parseLong(value, -1L);

      value = this.common.valueBetween(params, "local_max: ", " ", false).trim();
      this.local_max = PhoneCore.parseLong(value, -1L);

      value = this.common.valueBetween(params, "local_speaking: ", " ", false).trim();
      this.local_speaking = PhoneCore.parseBoolean(value, false);

      value = this.common.valueBetween(params, "remote_vad: ", " ", false).trim();
      this.remote_vad = PhoneCore.parseBoolean(value, false);

      value = this.common.valueBetween(params, "remote_avg: ", " ", false).trim();
      this.remote_avg = PhoneCore.parseLong(value, -1L);

      value = this.common.valueBetween(params, "remote_max: ", " ", false).trim();
      this.remote_max = PhoneCore.parseLong(value, -1L);

      value = this.common.valueBetween(params, "remote_speaking: ", " ", false).trim();
      this.remote_speaking = PhoneCore.parseBoolean(value, false);
    }
  }

  /**
   * A profile number and extension text for a line.
   */
  public static class RTPE extends SIPNotification
  {
    protected int profile = 0;
    protected String extension = "";

    protected RTPE() {
      this.common = PhoneCore.getInstance();
    }

    protected RTPE(PhoneCore common) {
      this.common = common;
    }

    public int getLine()
    {
      return this.line;
    }

    public int getProfile()
    {
      return this.profile;
    }

    public String getExtension()
    {
      return this.extension;
    }

    /**
     * Needs at least 3 entries; extension is the remainder from index 3.
     */
    protected void Parse(String notification_string, String[] parts)
    {
      this.notification_type = 24;
      this.notification_string = notification_string;

      this.line = PhoneCore.parseInt(parts[1], -1);

      this.profile = PhoneCore.parseInt(parts[2], 0);

      this.extension = this.common.joinFrom(parts, 3);
    }
  }

  /**
   * RTP quality summary with sent, received, issue and loss counters.
   */
  public static class RTPStat extends SIPNotification
  {
    public static final int QUALITY_UNKNOWN = -1;
    public static final int QUALITY_NO = 0;
    public static final int QUALITY_LOWEST = 1;
    public static final int QUALITY_LOW = 2;
    public static final int QUALITY_MEDIUM = 3;
    public static final int QUALITY_HIGH = 4;
    public static final int QUALITY_HIGHEST = 5;
    protected int quality = -1;
    protected int quality_orig = -1;
    protected long sent = 0L;
    protected long rec = 0L;
    protected long issues = 0L;
    protected long loss = 0L;

    protected RTPStat() {
      this.common = PhoneCore.getInstance();
    }

    protected RTPStat(PhoneCore common) {
      this.common = common;
    }

    public int getQuality()
    {
      return this.quality;
    }

    public String getQualityText()
    {
      switch (this.quality_orig) {
      case -1:
        return "unknown";
      case 0:
        return "no";
      case 1:
        return "very bad";
      case 2:
        return "bad";
      case 3:
        return "medium";
      case 4:
        return "good";
      case 5:
        return "excellent";
      }return "unknown" + PhoneCore.intToString(this.quality_orig);
    }

    public long getSent()
    {
      return this.sent;
    }

    public long getRec()
    {
      return this.rec;
    }

    public long getIssues()
    {
      return this.issues;
    }

    public long getLoss()
    {
      return this.loss;
    }

    /**
     * Needs at least 6 entries. Counters fall back to 0 and quality to -1. Quality outside -1..5
     * is clamped to -1, while quality_orig keeps the number for getQualityText.
     */
    protected void Parse(String notification_string, String[] parts)
    {
      this.notification_type = 26;
      this.notification_string = notification_string;
      this.quality_orig = PhoneCore.parseInt(parts[1], -1);
      this.sent = PhoneCore.parseLong(parts[2], 0L);
      this.rec = PhoneCore.parseLong(parts[3], 0L);
      this.issues = PhoneCore.parseLong(parts[4], 0L);
      this.loss = PhoneCore.parseLong(parts[5], 0L);
      this.quality = this.quality_orig;

      if ((this.quality < -1) || (this.quality > 5))
        this.quality = -1;
    }
  }

  /**
   * Push-to-talk state with three flags, an id and extension text.
   */
  public static class RTPT extends SIPNotification
  {
    public static final int PTT_UNKNOWN = -1;
    public static final int PTT_OFF = 0;
    public static final int PTT_ON = 1;
    public static final int PTT_ON_COUPLING = 2;
    public static final int PTT_ON_PRIORITY = 3;
    public static final int PTT_ON_EMERGENCY = 4;
    protected int type = -1;
    protected int type_orig = -1;
    protected boolean SQU = false;
    protected int id = 0;
    protected String sfield = "";
    protected boolean SCT = false;
    protected boolean VF = false;
    protected String extension = "";

    protected RTPT() {
      this.common = PhoneCore.getInstance();
    }

    protected RTPT(PhoneCore common) {
      this.common = common;
    }

    public int getLine()
    {
      return this.line;
    }

    public int getType()
    {
      return this.type;
    }

    public String getTypeText()
    {
      switch (this.type_orig) {
      case 1:
        return "ON";
      case 2:
        return "COUPLING";
      case 3:
        return "PRIORITY";
      case 4:
        return "EMERGENCY";
      case 0:
        return "OFF";
      case -1:
        return "unknown";
      }return "unknown" + PhoneCore.intToString(this.type_orig);
    }

    public boolean getSQU()
    {
      return this.SQU;
    }

    public int getID()
    {
      return this.id;
    }

    public boolean getSCT()
    {
      return this.SCT;
    }

    public boolean getVF()
    {
      return this.VF;
    }

    public String getExtension()
    {
      return this.extension;
    }

    /**
     * Flags use PhoneCore.isTrue, which takes no fallback argument; the extension is the remainder
     * from index 7.
     */
    protected void Parse(String notification_string, String[] parts)
    {
      this.notification_type = 25;
      this.notification_string = notification_string;

      this.line = PhoneCore.parseInt(parts[1], -1);

      this.type_orig = PhoneCore.parseInt(parts[2], -1);

      this.SQU = PhoneCore.isTrue(parts[3]);

      this.id = PhoneCore.parseInt(parts[4], 0);

      this.SCT = PhoneCore.isTrue(parts[5]);

      this.VF = PhoneCore.isTrue(parts[6]);

      this.extension = this.common.joinFrom(parts, 7);

      // Clamp: type outside -1..4 becomes PTT_UNKNOWN, while type_orig keeps the received number
      // for getTypeText.
      this.type = this.type_orig;

      if ((this.type < -1) || (this.type > 4))
        this.type = -1;
    }
  }

  /**
   * SIP message text with its direction and remote address.
   */
  public static class SIP extends SIPNotification
  {
    public static final int DIRECTION_UNKNOWN = 0;
    public static final int DIRECTION_OUT = 1;
    public static final int DIRECTION_IN = 2;
    protected int direction = 0;
    protected String direction_text = "";
    protected String address = "";
    protected String message = "";

    protected SIP() {
      this.common = PhoneCore.getInstance();
    }

    protected SIP(PhoneCore common) {
      this.common = common;
    }

    public int getDirection()
    {
      return this.direction;
    }

    public String getDirectionText()
    {
      return this.direction_text;
    }

    public String getAddress()
    {
      return this.address;
    }

    public String getMessage()
    {
      return this.message;
    }

    /**
     * The direction words "in" and "out" are compared case-insensitively, and anything else is
     * DIRECTION_UNKNOWN. The message body is the remainder from index 3.
     */
    protected void Parse(String notification_string, String[] parts)
    {
      this.notification_type = 21;
      this.notification_string = notification_string;
      this.direction_text = parts[1];
      this.address = parts[2];

      this.message = this.common.joinFrom(parts, 3);

      if (this.direction_text.equalsIgnoreCase("in"))
        this.direction = 2;
      else if (this.direction_text.equalsIgnoreCase("out"))
        this.direction = 1;
      else
        this.direction = 0;
    }
  }

  /**
   * Block-list notice with list type and message.
   */
  public static class Block extends SIPNotification
  {
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_BLACKLIST = 1;
    public static final int TYPE_WHITELIST = 2;
    protected int type = 0;
    protected int type_orig = 0;
    protected String typetext = "";
    protected String message = "";

    protected Block() {
      this.common = PhoneCore.getInstance();
    }

    protected Block(PhoneCore common) {
      this.common = common;
    }

    public int getType()
    {
      return this.type;
    }

    public String getTypeText()
    {
      switch (this.type_orig) {
      case 0:
        return "unknown";
      case 1:
        return "blacklist";
      case 2:
        return "whitelist";
      }return "unknown" + PhoneCore.intToString(this.type_orig);
    }

    public String getMessage()
    {
      return this.message;
    }

    /**
     * type_orig keeps the received number for getTypeText; type outside 0..2 becomes TYPE_UNKNOWN.
     */
    protected void Parse(String notification_string, String[] parts)
    {
      this.notification_type = 22;
      this.notification_string = notification_string;
      this.type_orig = PhoneCore.parseInt(parts[1], 0);

      this.message = this.common.joinFrom(parts, 2);
      this.type = this.type_orig;

      if ((this.type < 0) || (this.type > 2))
        this.type = 0;
    }
  }

  /**
   * One group member entry: line, member type, peer and name.
   */
  public static class GroupMember extends SIPNotification
  {
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_MAIN = 1;
    protected int type = 0;
    protected String peer = "";
    protected String name = "";

    protected GroupMember() {
      this.common = PhoneCore.getInstance();
    }

    protected GroupMember(PhoneCore common) {
      this.common = common;
    }

    public int getLine()
    {
      return this.line;
    }

    public int getType2()
    {
      return this.type;
    }

    public String getTypeText2()
    {
      switch (this.type) {
      case 0:
        return "unknown";
      case 1:
        return "main";
      }return "unknown" + PhoneCore.intToString(this.type);
    }

    public String getPeer2()
    {
      return this.peer;
    }

    public String getName()
    {
      return this.name;
    }

    /**
     * Writes the same kind number as Group (18). type is not clamped, so getTypeText2 can return
     * "unknown" followed by the number.
     */
    protected void parse(String notification_string, String[] parts)
    {
      this.notification_type = 18;
      this.notification_string = notification_string;

      this.line = PhoneCore.parseInt(parts[1], -1);

      this.type = PhoneCore.parseInt(parts[2], 0);
      this.peer = parts[3];
      this.name = parts[4];
    }
  }

  /**
   * Result of an API request: numeric code, request id and result text.
   */
  public static class APIResult extends SIPNotification
  {
    protected int code = -1;
    protected String requestId = "";
    protected String result = "";

    protected APIResult() {
      this.common = PhoneCore.getInstance();
    }

    protected APIResult(PhoneCore common) {
      this.common = common;
    }

    public int getCode() {
      return this.code;
    }

    public String getRequestId()
    {
      return this.requestId;
    }

    public String getResult2()
    {
      return this.result;
    }

    /**
     * code falls back to -1, and result is the remainder from index 3.
     */
    protected void parse(String notification_string, String[] parts)
    {
      this.notification_type = 36;
      this.notification_string = notification_string;

      this.code = PhoneCore.parseInt(parts[1], -1);

      this.requestId = parts[2];

      this.result = this.common.joinFrom(parts, 3);
    }
  }

  /**
   * Media stream description whose fields are public and assigned directly rather than parsed from
   * text.
   */
  public static class Media extends SIPNotification
  {
    public static final int KIND_NONE = 0;
    public static final int KIND_AUDIO = 1;
    public static final int KIND_VIDEO = 2;
    public static final int KIND_UNKNOWN = -1;
    public static final int STATE_ACTIVE = 1;
    public static final int STATE_ENDED = 4;
    public static final int STATE_INACTIVE = 0;
    public static final int STATE_PENDING = 2;
    public static final int STATE_PAUSED = 3;
    public static final int STATE_STOPPED = 5;
    public static final int STATE_ERROR = 7;
    public static final int FLAG_NONE = 0;
    public static final int FLAG_FIRST = 1;
    public static final int FLAG_SECOND = 2;
    public static final int FLAG_THIRD = 3;
    public static final int ROLE_NONE = 0;
    public static final int ROLE_SENDER = 1;
    public static final int ROLE_RECEIVER = 2;
    /**
     * No method in this class checks these values against the constants above.
     */
    public int state = 0;
    public int port = -1;
    public int payloadType = -1;
    public int direction = 0;
    public int ssrc = -1;
    public String address = "";
    public String mediaType = "";
    public int bandwidth = 0;
    public int rate = -1;
    public boolean enabled = false;
    public int flags = 0;
    /**
     * Stays null unless a caller assigns it, and toString leaves it out.
     */
    public byte[] data = null;

    protected Media() {
      this.common = PhoneCore.getInstance();
    }

    protected Media(PhoneCore common) {
      this.common = common;
    }

    public int getLine4()
    {
      return this.line;
    }

    public String getMediaType()
    {
      return this.mediaType;
    }

    public int getState()
    {
      return this.state;
    }

    public int getPort2()
    {
      return this.port;
    }

    public int getPayloadType()
    {
      return this.payloadType;
    }

    public int getBandwidth()
    {
      return this.bandwidth;
    }

    public int getDirection2()
    {
      return this.direction;
    }

    public int getSsrc()
    {
      return this.ssrc;
    }

    public String getAddress2()
    {
      return this.address;
    }

    public int getRate()
    {
      return this.rate;
    }

    public byte[] getData()
    {
      return this.data;
    }

    public int getFlags()
    {
      return this.flags;
    }

    public boolean isEnabled()
    {
      return this.enabled;
    }

    /**
     * Builds a comma-separated line from the fields instead of returning notification_string. The
     * order is MEDIA, line, mediaType, direction, state, port, payloadType, bandwidth, ssrc,
     * address, rate, flags and enabled. mediaType and address are inserted as they are.
     */
    public String toString()
    {
      return "MEDIA," + PhoneCore.intToString(this.line) + "," + this.mediaType + "," + PhoneCore.intToString(this.direction) + "," + PhoneCore.intToString(this.state) + "," + PhoneCore.intToString(this.port) + "," + PhoneCore.intToString(this.payloadType) + "," + PhoneCore.intToString(this.bandwidth) + "," + PhoneCore.intToString(this.ssrc) + "," + this.address + "," + PhoneCore.intToString(this.rate) + "," + PhoneCore.intToString(this.flags) + "," + PhoneCore.boolToString(this.enabled);
    }

    /**
     * The line is otherwise set in this class only by reset.
     */
    public void setLine(int line)
    {
      this.line = line;
    }

    /**
     * Stamps kind 38 and clears the raw string and the line; neither parameter is read.
     */
    private void reset(String notification_string, String[] parts)
    {
      this.notification_type = 38;
      this.notification_string = "";
      this.line = -1;
    }
  }

  /**
   * License key state, from not needed through accepted to rejected, banned or expired.
   */
  public static class LicenseKey extends SIPNotification
  {
    public static final int UNKNOWN = -1;
    public static final int NOT_NEEDED = 0;
    public static final int SHOW = 1;
    public static final int WILL_ENTER = 2;
    public static final int MUST_ENTER = 3;
    public static final int TEMP_ACCEPTED = 4;
    public static final int ACCEPTED = 5;
    public static final int FAILED = 6;
    public static final int REJECTED = 7;
    public static final int BANNED = 8;
    public static final int DISABLED = 9;
    public static final int NOT_FOUND = 10;
    public static final int USED_ELSEWHERE = 11;
    public static final int EXCEEDED = 12;
    public static final int EXPIRED = 13;
    /**
     * -1 until parsed; getStatusText2 renders it, and any value outside 0..13, as "unknown".
     */
    protected int status = -1;

    protected LicenseKey() {
      this.common = PhoneCore.getInstance();
    }

    protected LicenseKey(PhoneCore common) {
      this.common = common;
    }

    public int getLine3()
    {
      return this.line;
    }

    public int getStatus2()
    {
      return this.status;
    }

    public String getStatusText2()
    {
      switch (this.status) {
      case 0:
        return "not needed";
      case 1:
        return "show";
      case 2:
        return "will enter";
      case 3:
        return "must enter";
      case 4:
        return "temporary accepted";
      case 5:
        return "accepted";
      case 6:
        return "failed";
      case 7:
        return "rejected";
      case 8:
        return "banned";
      case 9:
        return "disabled";
      case 10:
        return "not found";
      case 11:
        return "used elsewhere";
      case 12:
        return "exceeded";
      case 13:
        return "expired";
      }return "unknown";
    }

    /**
     * Reads only index 1. A REJECTED (7) value is replaced by what PhoneCore.verifyLicenseStatus
     * returns for it; other values are kept as parsed.
     */
    protected void parse(String notification_string, String[] parts)
    {
      this.notification_type = 35;
      this.notification_string = notification_string;

      this.status = PhoneCore.parseInt(parts[1], -1);

      if (this.status == 7)
        this.status = PhoneCore.verifyLicenseStatus(this.status);
    }
  }

  /**
   * Private kind that stamps NOTIFICATION_INVALID and holds a line and one text field.
   */
  private static class Invalid extends SIPNotification
  {
    public static final int TYPE_NONE = 0;
    public static final int TYPE_OTHER = 1;
    protected int type = 0;
    protected String text = "";

    protected Invalid() {
      this.common = PhoneCore.getInstance();
    }

    protected Invalid(PhoneCore common) {
      this.common = common;
    }

    public int getLine5()
    {
      return this.line;
    }

    public int getType3()
    {
      return this.type;
    }

    public String getText2()
    {
      return this.text;
    }

    /**
     * Needs at least 3 entries. text is index 2 alone, and type stays TYPE_NONE because parse
     * never sets it.
     */
    protected void parse(String notification_string, String[] parts)
    {
      this.notification_type = -1;
      this.notification_string = notification_string;
      this.line = PhoneCore.parseInt(parts[1], -1);
      this.text = parts[2];
    }
  }
}
