/*
 * Runs one realtime websocket session with a speech model on behalf of a call endpoint or of the
 * core alone, for either the OpenAI or the Gemini provider. configure merges core-wide settings
 * with per-endpoint and caller-supplied key=value text, then fills defaults and resolves formats
 * and sample rates. connect opens a TLS websocket whose listener feeds onConnected, onDisconnected
 * and onRead back into this object, and onConnected sends the setup, optional start command and
 * optional first response request. Outgoing audio, text and control frames are built as JSON
 * strings and pass through the synchronized sendFrame, while incoming frames are classified by
 * substring search and dispatched to audio routing and recording, chat text, transcription events
 * or a call transfer. The cancelling, cancelTime, audioPending, lastTextTime and lastChatTime
 * fields link the send path, the receive path and checkInterrupt.
 */
package quarivia;

import java.io.File;

/**
 * Settings are copied from the core when configure runs, so later changes to the core's ai* fields
 * have no effect until configure is called again.
 */
public class AiRealtimeSession {

  /**
   * Supplies defaults, logging, audio output, event sending and the call API; set by both
   * constructors.
   */
  private PhoneCore core = null;
  /**
   * Optional; when null, logs go to the core, session ids fall back to -1 or -3, checkInterrupt
   * returns at once and no local chat message is added.
   */
  private Endpoint endpoint = null;

  /**
   * A new client is made on every connect and set to null by disconnect under the instance lock;
   * every send path checks it for null first.
   */
  private TlsClient   socket = null;

  /**
   * -1 means unset; configure auto-detects it from URL and model, but only when an API key is
   * present.
   */
  int     provider = -1;

  public static final int PROVIDER_OPENAI = 1;
  public static final int PROVIDER_GEMINI = 2;

  /**
   * Sent as a bearer Authorization header when the websocket is opened.
   */
  public String apiKey;
  /**
   * For the OpenAI provider configure appends a model query parameter unless the URL already has
   * one.
   */
  public String  url = "";
  private String DEFAULT_OPENAI_URL = "wss://api.openai.com/v1/realtime";

  private String DEFAULT_GEMINI_URL = "wss://generativelanguage.googleapis.com/ws/google.ai.generativelanguage.v1beta.GenerativeService.BidiGenerateContent";

  public  String  model = "";
  private String  DEFAULT_OPENAI_MODEL = "gpt-realtime";
  private String  DEFAULT_GEMINI_MODEL = "gemini-live-2.5-flash-native-audio";
  /**
   * The setup builders check only for 0, 2 and values of 2 or more, so a value of -1 left by
   * configure is treated like 1 (audio only).
   */
  public  int     mediaTypeOut = -1; // 1: audio, 2: text, 3: audio + text
  public  int     audioFormat = -1;  // 0: PCM linear, 1: PCMU, 2: PCMA
  public  int     audioFormatIn = -1;  // 0: PCM linear, 1: PCMU, 2: PCMA
  public  int     audioFormatOut = -1;  // 0: PCM linear, 1: PCMU, 2: PCMA
  /**
   * resolveRates turns -1 into a concrete rate, and also derives sampleRateIn and sampleRateOut
   * from it.
   */
  public  int     sampleRate = -1;  // PCM linear sampling rate both in/out, if sampleRateIn/sampleRateOut not specified
  public  int     sampleRateIn = -1;
  public  int     sampleRateOut = -1;
  public  String  voice = "";  // echo, alloy, sage
  /**
   * When positive, sendAudio issues cancelResponse, then waits until AI audio arrives again and 3
   * seconds have passed before cancelling again.
   */
  public  int     cancelOnSend = -1; // stop AI response when new audio packet is sent
  /**
   * Read by checkInterrupt; separately, any non-zero value makes a transfer request cancel the
   * current response. No override key for it exists in configure, so it always comes from the
   * core.
   */
  public  int     interruptOnTransfer = -1; // 0: never interrupt, 2: always cancel the AI response; otherwise depends on hold state and route
  /**
   * configure defaults this to 3; only the OpenAI setup emits it, and 1 sends an explicit null to
   * disable detection.
   */
  public  int     turnDetection = -1; // 1:none, 2:Server VAD (voice activity), 3:semantic vad (semantic detection)
  /**
   * Defaults to 1 for OpenAI and 0 otherwise; onConnected requests a first response only for
   * OpenAI.
   */
  public  int     answerOnConnect = -1;
  public  String  systemPrompt = "";
  private String  defaultSystemPrompt = "You are a helpful AI assistant. Be concise and friendly.";
  /**
   * When non-empty it replaces the generated setup JSON entirely, so none of the format, prompt or
   * tool settings are applied.
   */
  public  String  setupCmd = ""; // if set, automatically sent to AI
  /**
   * Inserted verbatim into the OpenAI session object followed by a comma, so it must be one or
   * more complete JSON members.
   */
  public  String  sessionExtra = "";
  public  String  startCmd = ""; // if set, automatically sent to AI
  /**
   * onTranscription lets partial results through only at 4 or more; the setup builders request
   * transcription fields only for the exact values 1, 2 and 3.
   */
  public  int     transcriptionMode = -1; // 0: off, 1: input (user), 2: output (AI), 3: both; 4 or more also reports partial transcriptions

  /**
   * configure turns -1 into 1 when a transfer number is set and 0 otherwise; only the OpenAI setup
   * declares the call_transfer tool.
   */
  public  int     transferDetect = -1; // 0: off, >0: call_transfer tool enabled
  public  String  transferNumber = "";
  public  String  transferPrompt = "Call this when the user wants to talk to a human operator, agent, manager, or requests call forwarding";
  public  String  transferSystemPrompt = "If the user asks to talk to a human, operator, agent, or manager, or requests call forwarding, call the function call_transfer instead of responding normally.";

  /**
   * Defaults to 0 and is not set in this class; when positive, received AI audio is accumulated
   * and written out by disconnect.
   */
  int     recordAnswer = 0;


  /**
   * Set only at the end of a successful configure, so connect configures with defaults when no
   * earlier configure succeeded.
   */
  private boolean configured = false;

  /**
   * Once one text frame has gone out, sendFrame stops consulting canSendNow and relies on
   * sendText's result; connect resets it for the new socket.
   */
  boolean sent = false;  // socket got first send
  /**
   * Allocated once at 40000 bytes and reused for every resampled outgoing audio packet.
   */
  byte[]  resampleBuf = null;
  /**
   * Set after a successful audio append; getResponseWithModality commits first when it is set, and
   * commitAudio clears it.
   */
  boolean audioPending = false; // whether an Append command Was sent for audio
  /**
   * Time of the last successful sendTextWithModality; checkInterrupt holds off for 10 seconds
   * after it.
   */
  long    lastTextTime = 0;

  /**
   * While set, sendAudio's cancel-on-send is suppressed and checkInterrupt returns early.
   */
  private boolean cancelling = false;        // set by CancelResponse(), cleared when audio arrives again
  private long    cancelTime = 0;


  /**
   * Only used to log the first received audio packet once per session object.
   */
  boolean firstAudioReceived = false;

  /**
   * Grows to the largest size needed by playback resampling and is then reused.
   */
  byte[]  audioOutBuf = null;

  public AudioPlayer auxHandler = null;

  /**
   * Static, so the sequence numbers used in chat and transcription events are shared by every
   * session in the process.
   */
  static int sessionCounter = 0;

   
  /**
   * Updated whenever text is reported or shown; checkInterrupt holds off for 10 seconds after it.
   */
  long    lastChatTime = 0;



  // audio recording
  byte[]  answerBuf = null;
  /**
   * Initial size in bytes, doubled when full; at 24000 Hz with 16-bit mono samples 1000000 bytes
   * hold about 20.8 seconds.
   */
  int     answerBufCapacity = 1000000; 
  /**
   * Reset to 0 after saveAnswerWav runs, while the buffer itself is kept for reuse.
   */
  int     answerBufLen = 0;


  // config text currently parsed for parameter overrides
  String  configText = "";

  /**
   * Builds a session with no endpoint, so transfer, chat and interrupt logic use fallback ids and
   * skip endpoint state.
   */
  public AiRealtimeSession(PhoneCore core) {
    this.core = core;
  }

  /**
   * The endpoint's engine becomes the core, so both must refer to the same instance.
   */
  public AiRealtimeSession(Endpoint endpoint) {
    this.endpoint = endpoint;
    this.core = endpoint.engine;
  }


  /**
   * Still applies overrides from the endpoint's contactHost text; only the caller-supplied text is
   * empty.
   */
  public boolean configureDefault() {
    return this.configure("");
  }

  // extraConfig: optional set of parameters in one or multiple lines, with parameter names/values as in core
  public boolean configure(String extraConfig) {
    int stage = 0;
    try {
      if (core.logLevel >= 5) this.log(5, "EVENT, (AI) configure");

      this.provider = core.aiProvider;
      this.apiKey = core.aiApiKey;
      this.url = core.aiUrl;
      this.model = core.aiModel;
      this.mediaTypeOut = core.aiMediaTypeOut;
      this.audioFormat = core.aiAudioFormat;
      this.audioFormatIn = core.aiAudioFormatIn;
      this.audioFormatOut = core.aiAudioFormatOut;
      this.sampleRate = core.aiSampleRate;
      this.sampleRateIn = core.aiSampleRateIn;
      this.sampleRateOut = core.aiSampleRateOut;
      this.voice = core.aiVoice;
      this.cancelOnSend = core.aiCancelOnSend;
      this.interruptOnTransfer = core.aiInterruptOnTransfer;
      this.turnDetection = core.aiTurnDetection;
      this.answerOnConnect = core.aiAnswerOnConnect;
      this.systemPrompt = core.aiSystemPrompt;
      this.setupCmd = core.aiSetupCmd;
      this.sessionExtra = core.aiSessionExtra;
      this.startCmd = core.aiStartCmd;
      this.transcriptionMode = core.aiTranscriptions;
      this.transferDetect = core.aiTransferDetect;
      this.transferNumber = core.aiTransferNumber;
      // The built-in transfer prompts are replaced only by non-empty core values, so an empty core
      // setting keeps the defaults.
      if (core.aiTransferPrompt.length() > 0) this.transferPrompt = core.aiTransferPrompt;
      if (core.aiTransferSystemPrompt.length() > 0) this.transferSystemPrompt = core.aiTransferSystemPrompt;

      // Pass 0 reads the endpoint's contactHost and pass 1 reads extraConfig; a pass with no text
      // is skipped, and configText is what the findConfigValue helpers search.
      for (int i = 0; i < 2; i++) {
        if (i == 0 && this.endpoint != null && this.endpoint.contactHost.length() > 0) this.configText = this.endpoint.contactHost + "\r\n";
        else if (i == 1 && extraConfig.length() > 0) this.configText = extraConfig + "\r\n";
        else continue;

        // configInt ignores negative parsed values, so "ai_provider=-1" cannot return a configured
        // provider to unset.
        this.provider = this.configInt("ai_provider", this.provider);
        this.apiKey = this.configValueOr("ai_api_key", this.apiKey);
        this.url = this.configValueOr("ai_url", this.url);
        this.model = this.configValueOr("ai_model", this.model);
        this.mediaTypeOut = this.configInt("ai_media_type_out", this.mediaTypeOut);
        this.audioFormat = this.configInt("ai_aformat", this.audioFormat);
        this.audioFormatIn = this.configInt("ai_aformat_in", this.audioFormatIn);
        this.audioFormatOut = this.configInt("ai_aformat_out", this.audioFormatOut);
        this.sampleRate = this.configInt("ai_samplerate", this.sampleRate);
        this.sampleRateIn = this.configInt("ai_samplerate_in", this.sampleRateIn);
        this.sampleRateOut = this.configInt("ai_samplerate_out", this.sampleRateOut);
        this.voice = this.configValueOr("ai_voice", this.voice);
        this.cancelOnSend = this.configInt("ai_cancel_on_send", this.cancelOnSend);
        this.turnDetection = this.configInt("ai_turn_detection", this.turnDetection);
        this.answerOnConnect = this.configInt("ai_answer_on_connect", this.answerOnConnect);
        this.systemPrompt = this.configValueOr("ai_system_prompt", this.systemPrompt);
        this.setupCmd = this.configValueOr("ai_setup_cmd", this.setupCmd);
        this.sessionExtra = this.configValueOr("ai_session_extra", this.sessionExtra);
        this.startCmd = this.configValueOr("ai_start_cmd", this.startCmd);
        this.transcriptionMode = this.configInt("ai_transcriptions", this.transcriptionMode);
        this.transferDetect = this.configInt("ai_transfer_detect", this.transferDetect);
        this.transferNumber = this.configValueOr("ai_transfer_num", this.transferNumber);
        this.transferPrompt = this.configValueOr("ai_transfer_promt", this.transferPrompt);
        this.transferSystemPrompt = this.configValueOr("ai_transfer_system_promt", this.transferSystemPrompt);
      }


      // ensure values are correctly set

      this.configText = "";

      // Without an API key the provider stays -1 and falls into the invalid-configuration branch
      // below. The URL is checked before the model, so an empty URL with model
      // "gemini-live-2.5-flash-native-audio" selects Gemini, and no match at all selects OpenAI.
      if (this.provider < 0 && this.apiKey.length() > 0) {
        // auto-detect provider based on URL/model
        String urlLc = this.url.toLowerCase();
        String modelLc = this.model.toLowerCase();

        if (urlLc.contains("openai")
         || urlLc.contains("chatgpt")) this.provider = AiRealtimeSession.PROVIDER_OPENAI;
        else if (urlLc.contains("google")
              || urlLc.contains("gemini")) this.provider = AiRealtimeSession.PROVIDER_GEMINI;
        else if (modelLc.contains("gpt")
              || modelLc.contains("openai")) this.provider = AiRealtimeSession.PROVIDER_OPENAI;
        else if (modelLc.contains("gemini")
              || modelLc.contains("google")) this.provider = AiRealtimeSession.PROVIDER_GEMINI;
        else this.provider = AiRealtimeSession.PROVIDER_OPENAI;
      }

      // Defaults are filled before the key check, so the failure log still sees the final URL and
      // model.
      if (this.provider == AiRealtimeSession.PROVIDER_OPENAI) {
        if (this.url.length() < 1) this.url = this.DEFAULT_OPENAI_URL;
        if (this.model.length() < 1) this.model = this.DEFAULT_OPENAI_MODEL;

        // append model as URL parameter to openai url
        if (!this.url.contains("model=")) {
          if (!this.url.contains("?")) this.url += "?";
          else if (!this.url.endsWith("?") && !this.url.endsWith("&")) this.url += "&";
          this.url += "model=" + this.model;
        }

        // The model parameter is already in the URL at this point, so a failed configure still
        // leaves the URL modified.
        if (this.apiKey.length() < 1) {
          if (core.logLevel >= 3) this.log(3, "EVENT, (AI) missing API key for ChatGPT");
          return false;
        }

      } else if (this.provider == AiRealtimeSession.PROVIDER_GEMINI) {
        if (this.url.length() < 1) this.url = this.DEFAULT_GEMINI_URL;
        if (this.model.length() < 1) this.model = this.DEFAULT_GEMINI_MODEL;

        if (this.apiKey.length() < 1) {
          if (core.logLevel >= 3) this.log(3, "EVENT, (AI) missing API key for Gemini");
          return false;
        }
      } else {
        if (core.logLevel >= 3) this.log(3, "EVENT, (AI) invalid configuration. provider: " + PhoneCore.intToStr(this.provider) + ", url: " + this.url + ", model: " + this.model);
        return false;
      }

      // 3 selects semantic voice-activity detection in the OpenAI setup.
      if (this.turnDetection < 0) this.turnDetection = 3;
      if (this.answerOnConnect < 0) {
        if (this.provider == AiRealtimeSession.PROVIDER_OPENAI) this.answerOnConnect = 1;
        else this.answerOnConnect = 0;
      }
      // The greeting is added only to the built-in prompt, never to a configured one.
      if (this.systemPrompt.length() < 1) {
        this.systemPrompt = this.defaultSystemPrompt;
        if (this.answerOnConnect > 0) this.systemPrompt += " Say \"Hi, how can I help you?\" at the begginng of each session.";
      }

      // An explicit 0 is kept even when a transfer number exists, which disables the transfer
      // tool.
      if (this.transferDetect < 0) {
        if (this.transferNumber.length() > 0) this.transferDetect = 1;
        else this.transferDetect = 0;
      }

      // ensure key rate values are set
      this.resolveRates();

      // Rates and formats are resolved just before this, so every later sender sees concrete
      // values.
      this.configured = true;
      return true;
    } catch (Throwable t) { core.logError(2, "(AI) config (" + PhoneCore.intToText(stage) + ")", t); }
    return false;
  }



  // returns true if request was sent or in progress to be sent
  public boolean connect() {
    // Returns true once the open request is accepted; the actual connection is reported later
    // through onConnected.
    try {
      // Lazily configures with defaults; a failure leaves the socket untouched and returns false.
      if (!this.configured) {
        if (!this.configureDefault()) return false;
      }

      if (core.logLevel >= 3) this.log(3, "EVENT, (AI) connecting to (" + PhoneCore.intToText(this.provider) + ") " + this.url);

      // Cleared so sendFrame waits for canSendNow on the new socket before the first frame.
      this.sent = false;
      this.socket = new TlsClient(core);
      this.socket.variant = 1;
      // The callbacks run on the socket's side and simply forward to this session's handlers.
      this.socket.setListener(new TlsClient.TlsListener() {
        @Override
        public void onConnected(TlsClient socket) { AiRealtimeSession.this.onConnected(); }
        @Override
        public void onClosed(TlsClient socket) { AiRealtimeSession.this.onDisconnected(); }
        @Override
        public void onData(TlsClient socket, byte[] data, int dataLen) { AiRealtimeSession.this.onRead(data, dataLen); }
      });

      // Auth header
      String headers = "Authorization: Bearer " + this.apiKey;

      // A negative result means the open failed outright; otherwise the handshake continues in the
      // background.
      int ret = this.socket.open(true, this.url, headers);
      if (ret < 0) return false;
      return true;
    } catch (Throwable t) { core.logError(2, "(AI) connect failed", t); }
    return false;
  }

  /**
   * Terminates the socket, then writes any recorded answer audio, then clears the socket under the
   * instance lock so synchronized senders see null.
   */
  public void disconnect() {
    try {
      if (this.socket != null) this.socket.terminate();
      
			if (this.recordAnswer > 0) {
				this.saveAnswerWav();
      }

      // Done under the instance lock because the send methods are synchronized and check the
      // socket for null.
      synchronized (this) { this.socket = null; }
    } catch (Throwable t) { core.logException(5, "(AI) disconnect failed", t); }
  }



  //////////////////////////////////////////////////
  //
  //        Send methods
  //

  public boolean send(String json) {
    // Sends with debug logging enabled.
    return this.sendFrame(json, false);
  }

  /**
   * Synchronized so concurrent audio, text and control frames go out one at a time. Before the
   * first successful send the socket must report canSendNow; afterwards only sendText's result
   * decides.
   */
  public synchronized boolean sendFrame(String json, boolean hideDebug) {
    if (this.socket == null || (!this.sent && !this.socket.canSendNow())) {
      if (core.logLevel >= 12 && !hideDebug) this.log(12, "WARNING, (AI) cannot Send: " + json);
      return false;
    }
    if (core.logLevel >= 12 && !hideDebug) this.log(12, "EVENT, (AI) Send: " + json);

    // sent becomes true only after a successful write, so a failed first frame keeps the
    // canSendNow check in place.
    if (this.socket.sendText(json)) {
      this.sent = true;
      return true;
    }
    return false;
  }

  /**
   * Returns true once a frame was built and handed to send, even if that send failed; audioPending
   * is set only on success. Throws nothing: errors are logged and return false.
   */
  public synchronized boolean sendAudio(byte[] audio, int audioLen, int ms, int inputSampleRate) {
    try {
      if (this.socket == null) return false;
      if (!this.sent && !this.socket.canSendNow()) return false;

      // cancelling is set by cancelResponse and cleared only when AI audio arrives, so this fires
      // once per AI turn, and at most once every 3 seconds.
      if (this.cancelOnSend > 0) {
        // interrupt AI talking if we are sending audio
        if (!this.cancelling
         && (this.cancelTime == 0 || PhoneCore.now() - this.cancelTime > 3000)) {
          this.cancelResponse();
        }
      }

      // first ensure we're sending the right sampling rate to the AI
      if (inputSampleRate != this.sampleRateIn) {
        if (this.resampleBuf == null) this.resampleBuf = new byte[40000];
        audioLen = PhoneCore.resample(audio, 0, audioLen, this.resampleBuf, 0, inputSampleRate, this.sampleRateIn);
        audio = this.resampleBuf;
      }

      // Only the first audioLen bytes are encoded, since the buffer may be larger than the data.
      String base64 = core.base64Encode(audio, audioLen);

      String json = "";
      if (this.provider == AiRealtimeSession.PROVIDER_OPENAI) {
        json = "{" +
                "\"type\":\"input_audio_buffer.append\",\"audio\":\"" + base64 + "\"" +
              "} ";
      } else if (this.provider == AiRealtimeSession.PROVIDER_GEMINI) {
        // Gemini expects the rate inside the MIME type, for example "audio/pcm;rate=16000".
        String gFormat = "\"audio/pcm;rate=" + PhoneCore.intToStr(this.sampleRateIn) + "\"";
        json = "{" +
                "\"realtimeInput\":{" +
                  "\"audio\":{" +
                    "\"data\":\"" + base64 + "\"" + "," +
                    "\"mimeType\":" + gFormat +
                  "}" +
                "}" +
              "}";
      }

      // For OpenAI the appended audio stays buffered on the server until committed, which
      // audioPending tracks.
      if (this.send(json)) this.audioPending = true;
      return true;
    } catch (Throwable t) { core.logError(5, "(AI) SendAudio failed", t); }
    return false;
  }

  /**
   * Uses modality -1, which becomes text-only when no output media type is configured.
   */
  public boolean sendText(String text) {
    return this.sendTextWithModality(text, -1);
  }

  // modality: 1 audio, 2 text, 3 both. if -1 and mediaTypeOut is not set, text only
  public synchronized boolean sendTextWithModality(String text, int modality) {
    try {
      String json = "";
      if (this.provider == AiRealtimeSession.PROVIDER_OPENAI) {
        if (modality < 0 && this.mediaTypeOut < 0) modality = 2; // default to text only
        String mod = "";
        if (modality == 2) mod = "\"modalities\":[\"text\"]" + ",";
        else if (modality == 1) mod = "\"modalities\":[\"audio\"]" + ",";
        else if (modality == 3) mod = "\"modalities\":[\"audio\",\"text\"]" + ",";
        json = "{" + 
                "\"type\":\"response.create\",\"response\":{" +
                  mod + 
                  "\"instructions\":\"" + this.escapeJson(text) + "\"" +
                "}" +
              "}";
      } else if (this.provider == AiRealtimeSession.PROVIDER_GEMINI) {
        json = "{" +
                "\"realtimeInput\":{" +
                  "\"text\":\"" + this.escapeJson(text) + "\"" +
                "}" +
              "}";
      }

      // lastTextTime changes only when the frame was actually sent.
      if (!this.send(json)) return false;
      this.lastTextTime = PhoneCore.now();
      return true;
    } catch (Throwable t) { core.logError(5, "(AI) SendText failed", t); }
    return false;
  }

  /**
   * Passes -1, so no modalities field is sent.
   */
  public boolean getResponse() {
    return this.getResponseWithModality(-1);
  }
  // ask model to pick response now for buffered audio: modality 1 text, 2 audio and text, otherwise audio. if -1, no modalities are sent
  public synchronized boolean getResponseWithModality(int modality) {
    try {
      // The commit must precede response.create so the buffered audio is part of the input the
      // response answers.
      if (this.audioPending) this.commitAudio(); // needed if using SendAudio

      // Gemini has no explicit response request here and returns false.
      if (this.provider != AiRealtimeSession.PROVIDER_OPENAI) return false;
      if (core.logLevel >= 8) this.log(8, "EVENT, (AI) GetResponse " + PhoneCore.intToStr(modality));

      String json = "";
      if (modality < 0) json = "{\"type\":\"response.create\"}";
      else {
        String mod;
        if (modality == 1) mod = "\"text\"";
        else if (modality == 2) mod = "\"audio\",\"text\"";
        else mod = "\"audio\"";
        json = "{" + 
                "\"type\":\"response.create\",\"response\":{" +
                  "\"modalities\":[" + 
                    mod + 
                  "]" +
                "}" +
              "}";
      }

      return this.send(json);
    } catch (Throwable t) { core.logError(5, "(AI) GetResponse failed", t); }
    return false;
  }

  /**
   * The flag is cleared before the provider check, so Gemini sessions also drop it without sending
   * anything.
   */
  public synchronized boolean commitAudio() {
    try {
      if (!this.audioPending) return false;
      this.audioPending = false;
      if (this.provider != AiRealtimeSession.PROVIDER_OPENAI) return false;
      
      if (core.logLevel >= 8) this.log(8, "EVENT, (AI) CommitAudio");

      return this.send("{\"type\":\"input_audio_buffer.commit\"}");
    } catch (Throwable t) { core.logError(5, "(AI) CommitAudio failed", t); }
    return false;
  }

  /**
   * The cancel state is recorded for both providers, which throttles sendAudio and checkInterrupt,
   * but only OpenAI receives a frame.
   */
  public synchronized boolean cancelResponse() {
    try {
      this.cancelling = true;
      this.cancelTime = PhoneCore.now();

      if (this.provider != AiRealtimeSession.PROVIDER_OPENAI) return false;

      if (core.logLevel >= 8) this.log(8, "EVENT, (AI) CancelResponse");

      return this.send("{\"type\":\"response.cancel\"}");
    } catch (Throwable t) { core.logError(5, "(AI) CancelResponse failed", t); }
    return false;
  }




  //////////////////////////////////////////////////
  //
  //        Private methods
  //


  String getSetupCmd() {
    // A configured setup command wins over both generated forms.
    if (this.setupCmd.length() > 0) return this.setupCmd;
    if (this.provider == AiRealtimeSession.PROVIDER_OPENAI) return this.getSetupCmdChatGpt();
    else if (this.provider == AiRealtimeSession.PROVIDER_GEMINI) return this.getSetupCmdGemini();
    else return "";
  }

  /**
   * For mediaTypeOut 3 the modalities are ["AUDIO","TEXT"], for 2 ["TEXT"], for 1 or -1 ["AUDIO"],
   * and for 0 the key is left out so generationConfig is empty. The system prompt is sent as a
   * plain string, and no transfer tool is declared.
   */
  String getSetupCmdGemini() {
    try {
      StringBuilder sb = new StringBuilder();

      sb.append("{\"setup\":{");

      sb.append("\"model\":\"").append(this.model).append("\",");

      sb.append("\"generationConfig\":{");
        // A value of 0 leaves the response modalities to the service's own default.
        if (this.mediaTypeOut != 0) {
          sb.append("\"response_modalities\":[");
            if (this.mediaTypeOut != 2) sb.append("\"AUDIO\""); // audio
            if (this.mediaTypeOut >= 2) {
              if (this.mediaTypeOut != 2) sb.append(",");
              sb.append("\"TEXT\"");
            }
          sb.append("]");
        }
      sb.append("}").append(",");

      // misc settings
      if (this.systemPrompt.length() > 0) sb.append("\"systemInstruction\":\"").append(this.escapeJson(this.systemPrompt)).append("\",");
      if (this.transcriptionMode == 1
       || this.transcriptionMode == 3) sb.append("\"inputAudioTranscription\":{},");
      if (this.transcriptionMode == 2
       || this.transcriptionMode == 3) sb.append("\"outputAudioTranscription\":{},");

      // generationConfig always ends with a comma, so the last member's comma is removed here
      // before the objects are closed.
      if (sb.charAt(sb.length() - 1) == ',') sb.setLength(sb.length() - 1);
      sb.append("}").append("}");

      return sb.toString();
    } catch (Throwable t) { core.logError(5, "(AI) GetSetupCmd_Gemini", t); }
    return "";
  }

  /**
   * With defaults (mediaTypeOut -1, PCM at 24000 Hz, turn detection 3, no transcription, no
   * transfer) the result is
   * {"type":"session.update","session":{"type":"realtime","output_modalities":["audio"],"instructions":"...","audio":{"input":{"format":{"type":"audio/pcm","rate":24000},"turn_detection":{"type":"semantic_vad"}},"output":{"format":{"type":"audio/pcm","rate":24000}}}}}.
   */
  String getSetupCmdChatGpt() {
    try {
      StringBuilder sb = new StringBuilder();

      sb.append("{");
        sb.append("\"type\":\"session.update\",");
        sb.append("\"session\":{");
          sb.append("\"type\":\"realtime\",");

          // output modality
          if (this.mediaTypeOut != 0) {
            sb.append("\"output_modalities\":[");
              if (this.mediaTypeOut != 2) sb.append("\"audio\""); // audio
              if (this.mediaTypeOut >= 2) {
                if (this.mediaTypeOut != 2) sb.append(",");
                sb.append("\"text\"");
              }
            sb.append("]").append(",");
          }

          // misc settings
          String systemPrompt = this.systemPrompt;
          // The tool takes no arguments; onRead only looks for its name in a tool_call message.
          if (this.transferDetect > 0) {
            sb.append("\"tools\":[");
              sb.append("{");
                sb.append("\"type\":\"function\",");
                sb.append("\"name\":\"call_transfer\",");
                sb.append("\"description\":\"" + escapeJson(this.transferPrompt) + "\",");
                sb.append("\"parameters\":{");
                  sb.append("\"type\":\"object\",");
                  sb.append("\"properties\":{},");
                  sb.append("\"required\":[]");
                sb.append("}");
              sb.append("}");
            sb.append("]").append(",");

            // The transfer instruction is appended when it is non-empty and either it itself lacks
            // both "forward" and "transfer" or the system prompt lacks both words. With the
            // default texts the first test fails but the default system prompt lacks both, so it
            // is appended; a user prompt mentioning "transfer" blocks it.
            if (this.transferSystemPrompt.length() > 0
             && (!this.transferSystemPrompt.toLowerCase().contains("forward") && !this.transferSystemPrompt.toLowerCase().contains("transfer")
                 || !systemPrompt.toLowerCase().contains("forward") && !systemPrompt.toLowerCase().contains("transfer"))) {
              systemPrompt += "\r\n" + this.transferSystemPrompt;
            }
          }
          // The key is emitted based on the stored prompt being non-empty, while its content is
          // the local copy with any transfer text.
          if (this.systemPrompt.length() > 0) sb.append("\"instructions\":\"").append(this.escapeJson(systemPrompt)).append("\",");

          // No check is made on the text, so malformed JSON here makes the whole setup message
          // invalid.
          if (this.sessionExtra.length() > 0) sb.append(this.sessionExtra).append(",");


          // audio format
          if (this.mediaTypeOut != 0) {
            String aFormatNameIn = "";
            // 1 maps to mu-law, 2 to A-law, and any other value to linear PCM.
            if (this.audioFormatIn == 1) aFormatNameIn = "audio/pcmu";
            else if (this.audioFormatIn == 2) aFormatNameIn = "audio/pcma";
            else aFormatNameIn = "audio/pcm"; // linear

            String aFormatNameOut = "";
            if (this.audioFormatOut == 1) aFormatNameOut = "audio/pcmu";
            else if (this.audioFormatOut == 2) aFormatNameOut = "audio/pcma";
            else aFormatNameOut = "audio/pcm"; // linear

            sb.append("\"audio\":").append("{");
              sb.append("\"input\":").append("{");
                sb.append("\"format\":").append("{")
                .append("\"type\":\"").append(aFormatNameIn).append("\"");
                // The rate is emitted only when positive, which resolveRates ensures unless a rate
                // of 0 was configured.
                if (this.sampleRateIn > 0) sb.append(",\"rate\":").append(this.sampleRateIn);
                sb.append("}");
                
                // Values other than 1 to 3 omit turn_detection, leaving the service's own default.
                switch (this.turnDetection) {
                  case 1: sb.append(","); sb.append("\"turn_detection\":").append("null"); break;
                  case 2: sb.append(","); sb.append("\"turn_detection\":").append("{\"type\":\"server_vad\"}"); break;
                  case 3: sb.append(","); sb.append("\"turn_detection\":").append("{\"type\":\"semantic_vad\"}"); break;
                  default: break;
                }
                
                if (this.transcriptionMode == 1
                 || this.transcriptionMode == 3) {
                  sb.append(","); sb.append("\"input_audio_transcription\":").append("{");
                    sb.append("\"model\":\"gpt-4o-transcribe\"");
                  sb.append("}");
                }
                if (this.transcriptionMode == 2
                 || this.transcriptionMode == 3) {
                  sb.append(","); sb.append("\"output_audio_transcription\":").append("{");
                    sb.append("\"model\":\"gpt-4o-transcribe\"");
                  sb.append("}");
                }
              sb.append("}");

              // Text-only output (2) leaves out the output format and voice.
              if (this.mediaTypeOut != 2) { // the answer's audio: not for text-only output
              sb.append(",").append("\"output\":").append("{");
                sb.append("\"format\":").append("{")
                .append("\"type\":\"").append(aFormatNameOut).append("\"");
                if (this.sampleRateOut > 0) sb.append(",\"rate\":").append(this.sampleRateOut);
                sb.append("}");
                if (this.voice.length() > 0) sb.append(",").append("\"voice\":\"").append(this.voice).append("\"");
              sb.append("}");
              }
            sb.append("}");
          }

        // Removes a trailing comma left by the last member before the session and outer objects
        // close.
        if (sb.charAt(sb.length() - 1) == ',') sb.setLength(sb.length() - 1);
        sb.append("}");
      sb.append("}");

      return sb.toString();
    } catch (Throwable t) { core.logError(5, "(AI) GetSetupCmd_ChatGPT", t); }
    return "";
  }

  /**
   * Fills unset (-1) formats and rates from each other in order. With only audioFormatIn 1 set:
   * audioFormat and audioFormatOut become 1 and all three rates become 8000. With nothing set
   * everything becomes PCM at 24000 Hz; with only sampleRate 16000, both directions become 16000.
   */
  void resolveRates() {
    // Unset transcription becomes off.
    if (this.transcriptionMode < 0) this.transcriptionMode = 0;

    if (this.audioFormat < 0) {
      if (this.audioFormatIn >= 0) this.audioFormat = this.audioFormatIn;
      else if (this.audioFormatOut >= 0) this.audioFormat = this.audioFormatOut;
      else this.audioFormat = 0;
    }

    if (this.audioFormatIn < 0) this.audioFormatIn = this.audioFormat;
    if (this.audioFormatOut < 0) this.audioFormatOut = this.audioFormat;

    // Locals hold the results while the conditions below read both the fields, which still hold
    // the configured values, and the locals already resolved.
    int sampleRate = this.sampleRate;
    int sampleRateIn = this.sampleRateIn;
    int sampleRateOut = this.sampleRateOut;

    if (sampleRate < 0) {
      if (this.sampleRateIn > 0) sampleRate = this.sampleRateIn;
      else if (this.sampleRateOut > 0) sampleRate = this.sampleRateOut;
      else sampleRate = (this.audioFormat > 0 ? 8000 : 24000);
    }

    if (sampleRateIn < 0) {
      if (this.sampleRate > 0) sampleRateIn = this.sampleRate;
      else if (sampleRateOut > 0) sampleRateIn = sampleRateOut;
      else sampleRateIn = (this.audioFormatIn > 0 ? 8000 : 24000);
    }

    if (sampleRateOut < 0) {
      if (this.sampleRate > 0) sampleRateOut = this.sampleRate;
      else if (sampleRateIn > 0) sampleRateOut = sampleRateIn;
      else sampleRateOut = (this.audioFormatIn > 0 ? 8000 : 24000);
    }

    this.sampleRate = sampleRate;
    this.sampleRateIn = sampleRateIn;
    this.sampleRateOut = sampleRateOut;
  }




  //////////////////////////////////////////////////
  //
  //        Socket Handle methods
  //

  void onConnected() {
    try {
      if (core.logLevel >= 3) this.log(3, "EVENT, (AI) connected");

      // The setup goes first so the session is configured before the start command or the first
      // response request; send failures are not checked.
      this.send(this.getSetupCmd());

      if (this.startCmd.length() > 0) {
        this.send(this.startCmd);
      }

      // Only OpenAI gets an explicit first response request; for Gemini no response is requested
      // here.
      if (this.answerOnConnect > 0
       && this.provider == AiRealtimeSession.PROVIDER_OPENAI) {
        this.getResponse();
      }
    } catch (Throwable t) { core.logError(5, "(AI) OnConnected", t); }
  }

  /**
   * Only logs; the socket reference and buffered state are left as they are.
   */
  void onDisconnected() {
    if (core.logLevel >= 3) this.log(3, "EVENT, (AI) disconnected");
  }

  /**
   * Each frame is treated as one complete message and classified by substring search, not JSON
   * parsing; the first matching branch handles it and returns, and anything else is logged as
   * unhandled.
   */
  void onRead(byte[] data, int dataLen) {
    try {
      // Empty frames are ignored before any conversion.
      if (data == null || dataLen < 1) return;
      String msg = PhoneCore.bytesToString(data, 0, dataLen);
      if (core.logLevel >= 10) this.log(10, "EVENT, (AI) OnRead begin (" + PhoneCore.intToStr(msg.length()) + "): " + msg);

      // check if audio data is included
      if (this.provider == AiRealtimeSession.PROVIDER_OPENAI) {
        // conversation.item.added messages are not treated as audio output
        if (msg.indexOf("\"type\":\"conversation.item.added\"") < 0
         && msg.indexOf("\"type\":\"response.output_audio.delta\"") >= 0) {
          // received audio
          String audioData = this.extractField(msg, "\"delta\":\"", "\"");
          if (core.logLevel >= 10) this.log(10, "EVENT, (AI) xxxx audio read A (" + PhoneCore.intToStr(audioData.length()) + "): " + audioData);
          // The base64 payload contains no quote characters, so the value ends at the closing
          // quote of the delta field.
          if (audioData != null && audioData.length() > 0) {
            // The decoded bytes are in the session's output format at sampleRateOut.
            byte[] audio = core.base64Decode(audioData);
            if (core.logLevel >= 10) this.log(10, "EVENT, (AI) xxxx audio read B (" + PhoneCore.intToStr(audio.length) + ")");
            this.onAudioReceived(audio, audio.length);
            return;
          }

          if (core.logLevel >= 3) this.log(3, "WARNING, (AI) failed to extract audio data OnRead:\r\n" + msg);
          return;
        } else if (msg.indexOf("\"type\":\"response.output_text.delta\"") >= 0) {
          // received text
          String text = this.extractField(msg, "\"delta\":\"", "\"");
          if (text != null && text.length() > 0) {
            this.onTextReceived(text);
            return;
          }

          if (core.logLevel >= 3) this.log(3, "WARNING, (AI) failed to extract text data OnRead:\r\n" + msg);
          return;
        } else if (this.transferDetect > 0
                && msg.indexOf("\"type\":\"response.tool_call\"") >= 0
                && msg.indexOf("\"name\":\"call_transfer\"") >= 0) {
          // Requires both the tool_call type and the call_transfer name, so other tool calls fall
          // through to the unhandled log.
          if (core.logLevel >= 3) this.log(3, "EVENT, (AI) call transfer requested " + this.transferNumber);

          // Any non-zero setting cancels, including the -1 left unset by configure.
          if (this.interruptOnTransfer != 0) this.cancelResponse();

          // The endpoint's session id is used only when its state is from 12 to 14 and the id is
          // positive; otherwise -1 is passed to the transfer call.
          int sessionId = -1;
          if (this.endpoint != null
           && this.endpoint.state >= 12
           && this.endpoint.state < 15
           && this.endpoint.sessionId3 > 0) {
            sessionId = this.endpoint.sessionId3;
          }

          core.api.API_Transfer(sessionId, this.transferNumber);

          return;
        } else if (this.transcriptionMode > 0) {
          // User transcription: ai is false; a completed result is reported as full.
          if (msg.indexOf("\"type\":\"input_audio_transcription.completed\"") >= 0) {
            String text = this.extractField(msg, "\"text\":\"", "\"");
            if (text != null && text.length() > 0) {
              this.onTranscription(text, false, true);
              return;
            }

            if (core.logLevel >= 3) this.log(3, "WARNING, (AI) failed to extract full user transcription OnRead:\r\n" + msg);
            return;
          }

          // Partial user transcriptions are dropped later by onTranscription unless
          // transcriptionMode is 4 or more.
          if (msg.indexOf("\"type\":\"input_audio_transcription.partial\"") >= 0) {
            String text = this.extractField(msg, "\"text\":\"", "\"");
            if (text != null && text.length() > 0) {
              this.onTranscription(text, false, false);
              return;
            }

            if (core.logLevel >= 3) this.log(3, "WARNING, (AI) failed to extract partial user transcription OnRead:\r\n" + msg);
            return;
          }

          // AI transcription: ai is true, reported as full.
          if (msg.indexOf("\"type\":\"output_audio_transcription.completed\"") >= 0) {
            String text = this.extractField(msg, "\"text\":\"", "\"");
            if (text != null && text.length() > 0) {
              this.onTranscription(text, true, true);
              return;
            }

            if (core.logLevel >= 3) this.log(3, "WARNING, (AI) failed to extract full AI transcription OnRead:\r\n" + msg);
            return;
          }

          // Partial AI transcriptions also need transcriptionMode of 4 or more to be reported.
          if (msg.indexOf("\"type\":\"output_audio_transcription.partial\"") >= 0) {
            String text = this.extractField(msg, "\"text\":\"", "\"");
            if (text != null && text.length() > 0) {
              this.onTranscription(text, true, false);
              return;
            }

            if (core.logLevel >= 3) this.log(3, "WARNING, (AI) failed to extract partial AI transcription OnRead:\r\n" + msg);
            return;
          }
        }

      } else if (this.provider == AiRealtimeSession.PROVIDER_GEMINI) {
        // Any "rate=" in the frame updates the playback rate; for "audio/pcm;rate=24000\"" the
        // text "24000" is parsed, and only values from 8000 to 48000 are accepted.
        if (msg.indexOf("rate=") >= 0) {
          // extract output sampling rate if present
          String sr = this.extractField(msg, "rate=", "\"");
          if (sr != null && sr.length() > 0) {
            int rate = PhoneCore.strToInt(sr);
            if (rate >= 8000 && rate <= 48000) this.sampleRateOut = rate;
          }
        }

        // Audio is detected before text, so a frame carrying both is handled only as audio.
        if (msg.indexOf("\"audio_pcm\"") >= 0
         || msg.indexOf("\"audio\":") >= 0) {
          // received audio
          String audioData = this.extractField(msg, "\"data\":\"", "\"");
          if (audioData != null && audioData.length() > 0) {
            byte[] audio = core.base64Decode(audioData);
            this.onAudioReceived(audio, audio.length);
            return;
          }

          if (core.logLevel >= 3) this.log(3, "WARNING, (AI) failed to extract audio data OnRead:\r\n" + msg);
          return;
        } else if (msg.indexOf("\"text\"") >= 0
                && msg.indexOf("\"inputTranscription\"") < 0
                && msg.indexOf("\"outputTranscription\"") < 0) {
          // received text
          String text = this.extractField(msg, "\"text\":\"", "\"");
          // Frames that also carry transcription objects were excluded above, so they reach the
          // transcription branch instead of being shown as chat text.
          if (text != null && text.length() > 0) {
            this.onTextReceived(text);
            return;
          }

          if (core.logLevel >= 3) this.log(3, "WARNING, (AI) failed to extract text data OnRead:\r\n" + msg);
          return;
        } else if (this.transferDetect > 0
                && msg.indexOf("\"functionCall\"") >= 0
                && msg.indexOf("\"name\":\"call_transfer\"") >= 0) {
          if (core.logLevel >= 3) this.log(3, "EVENT, (AI) call transfer requested " + this.transferNumber);

          if (this.interruptOnTransfer != 0) this.cancelResponse();

          int sessionId = -1;
          if (this.endpoint != null
           && this.endpoint.state >= 12
           && this.endpoint.state < 15
           && this.endpoint.sessionId3 > 0) {
            sessionId = this.endpoint.sessionId3;
          }

          core.api.API_Transfer(sessionId, this.transferNumber);

          return;
        } else if (this.transcriptionMode > 0) {
          // Gemini transcriptions are always reported as full, so they pass onTranscription's
          // partial filter for any mode of 1 or more.
          if (msg.indexOf("\"inputTranscription\"") >= 0) {
            String text = this.extractField(msg, "\"text\":\"", "\"");
            if (text != null && text.length() > 0) {
              this.onTranscription(text, false, true);
              return;
            }

            if (core.logLevel >= 3) this.log(3, "WARNING, (AI) failed to extract user transcription OnRead:\r\n" + msg);
            return;
          }

          if (msg.indexOf("\"outputTranscription\"") >= 0) {
            String text = this.extractField(msg, "\"text\":\"", "\"");
            if (text != null && text.length() > 0) {
              this.onTranscription(text, true, true);
              return;
            }

            if (core.logLevel >= 3) this.log(3, "WARNING, (AI) failed to extract AI transcription OnRead:\r\n" + msg);
            return;
          }
        }
      }

      // Reached only when no branch returned, including when transcription is off.
      if (core.logLevel >= 7) this.log(7, "EVENT, (AI) OnRead (unhandled): " + msg);
    } catch (Throwable t) { core.logError(5, "(AI) OnRead", t); }
  }

  /**
   * The route decides where AI audio goes: 0 to the local output only, 1 to the call only, 2 to
   * the API's play buffer, 3 to both the local output and the call. Recording, when enabled,
   * applies to every route.
   */
  void onAudioReceived(byte[] audio, int audioLen) {
    try {
      if (audioLen < 1 || audio == null) {
        if (core.logLevel >= 7) this.log(7, "EVENT, (AI) invalid audio received " + PhoneCore.intToStr(audioLen));
        return;
      }

      if (!this.firstAudioReceived) {
        if (core.logLevel >= 5) this.log(5, "EVENT, (AI) first audio packet received from AI " + PhoneCore.intToStr(audioLen));
        this.firstAudioReceived = true;
      }

      // Receiving audio ends the cancel state, which re-enables cancel-on-send and checkInterrupt.
      this.cancelling = false;

      boolean sendToSounddriver = false;

      // Read on every packet, so a change of the core's route takes effect mid-response.
      int route = this.getRoute();
      if (route == 0
       || route == 3) sendToSounddriver = true;

      // send audio received from the AI to speaker/sounddriver
      if (sendToSounddriver
       && core.isOutputActive(1, true)) {
        // The branches depend on the core's outputFormat: 2 downsamples to 8000 Hz when the AI
        // rate exceeds 9000, 3 or 6 convert to 16000 Hz when the AI rate is outside 9000 to 17000,
        // a value of 8000 or more is itself a target rate, 5 goes through 16000 Hz sample
        // processing, and anything else passes the audio through.
        if (core.outputFormat == 2
         && this.sampleRateOut > 9000) {
          // Sized to the input length, since converting down to 8000 Hz yields fewer bytes than
          // the input.
          if (this.audioOutBuf == null
           || this.audioOutBuf.length < audioLen) this.audioOutBuf = new byte[audioLen];
          int outLen = PhoneCore.resample(audio, 0, audioLen, this.audioOutBuf, 0, this.sampleRateOut, 8000);
          core.playAudio(1, this.endpoint, true, this.audioOutBuf, outLen, null, 8000, 0x51);
        } else if ((core.outputFormat == 3
                 || core.outputFormat == 6)
               && (this.sampleRateOut < 9000
                || this.sampleRateOut > 17000)) {
          // resample to 16000
          int outLen16K = PhoneCore.resampledLength(audioLen, this.sampleRateOut, 16000); // ensure we reserve enough output buffer size
          // The buffer is sized with resampledLength because upsampling, for example 8000 to 16000
          // Hz, doubles the byte count.
          if (this.audioOutBuf == null
           || this.audioOutBuf.length < outLen16K) this.audioOutBuf = new byte[outLen16K];
          int outLen = PhoneCore.resample(audio, 0, audioLen, this.audioOutBuf, 0, this.sampleRateOut, 16000);
          core.playAudio(1, this.endpoint, true, this.audioOutBuf, outLen, null, 16000, 0x52);
        } else if (core.outputFormat >= 8000
                && this.sampleRateOut > 6000
                && this.sampleRateOut != core.outputFormat) {
          // output sampling rate differs from the AI sampling rate
          int outLen = PhoneCore.resampledLength(audioLen, this.sampleRateOut, core.outputFormat); // ensure we reserving enough buffer size
          // For example 4800 bytes at 24000 Hz become about 9600 bytes at a 48000 Hz output, so
          // the buffer must grow first.
          if (this.audioOutBuf == null
           || this.audioOutBuf.length < outLen) this.audioOutBuf = new byte[outLen];
          // The actual resampled length replaces the estimate before playback.
          outLen = PhoneCore.resample(audio, 0, audioLen, this.audioOutBuf, 0, this.sampleRateOut, core.outputFormat);
          core.playAudio(1, this.endpoint, true, this.audioOutBuf, outLen, null, core.outputFormat, 0x53);
        } else if (core.outputFormat == 5) {
          // first translate sampling rate to 16000 if resampling is needed
          int outLenAEC = PhoneCore.resampledLength(audioLen, this.sampleRateOut, 16000); // ensure we reserve enough output buffer size being 16000 output sampling rate
          if (this.audioOutBuf == null
           || this.audioOutBuf.length < outLenAEC) this.audioOutBuf = new byte[outLenAEC];
          // When no resampling is needed the output length equals the input length, since the
          // bytes are copied unchanged.
          int outLen16K = audioLen;
          if (this.sampleRateOut >= 9000
           && this.sampleRateOut <= 17000) System.arraycopy(audio, 0, this.audioOutBuf, 0, audioLen); // no resampling needed, fast copy
          else outLen16K = PhoneCore.resample(audio, 0, audioLen, this.audioOutBuf, 0, this.sampleRateOut, 16000);
          
          // process the 16000 samples in place
          AudioUtil.processSamples(this.audioOutBuf, 0, outLen16K/2);

          // send audio to output, at 16000
          core.playAudio(1, this.endpoint, true, this.audioOutBuf, outLen16K, null, 16000, 0x54);
        } else {
          // pass through to output
          core.playAudio(1, this.endpoint, true, audio, audioLen, null, this.sampleRateOut, 0x55);
        }
      }

      // send audio received from the AI to the call
      if ((route == 1
        || route == 3)
       && core.api != null) {
        // -1 is passed when there is no endpoint or its session id is not positive.
        int sessionId = -1; if (this.endpoint != null && this.endpoint.sessionId3 > 0) sessionId = this.endpoint.sessionId3;
        // Sent at sampleRateOut, leaving any conversion to the API.
        core.api.API_StreamSoundBuff(1, sessionId, audio, audioLen, true, this.sampleRateOut);
      }

      // play audio received from the AI
      if (route == 2
       && core.api != null) {
        // Played at the AI's own rate without local resampling.
        core.api.API_PlayBuff(true, audio, audioLen, false, "", this.sampleRateOut, 0);
      }

      // record audio received
      if (this.recordAnswer > 0) {
        // Allocated on the first recorded packet only.
        if (this.answerBuf == null) this.answerBuf = new byte[this.answerBufCapacity];
        // With capacity 1000000, length 999000 and a 1920-byte packet, 1000920 is at least the
        // capacity, so the buffer doubles to 2000000 and the existing 999000 bytes are copied
        // across.
        if (this.answerBufLen + audioLen >= this.answerBufCapacity) {
          // need to expand buffer
          byte[] old = new byte[this.answerBufLen];
          System.arraycopy(this.answerBuf, 0, old, 0, this.answerBufLen);
          this.answerBufCapacity *= 2; // double the size
          this.answerBuf = new byte[this.answerBufCapacity];
          System.arraycopy(old, 0, this.answerBuf, 0, this.answerBufLen);
        }
        // Appended after any growth so the copy always fits within the new capacity.
        System.arraycopy(audio, 0, this.answerBuf, this.answerBufLen, audioLen);
        this.answerBufLen += audioLen;
      }
    } catch (Throwable t) { core.logError(5, "(AI) OnAudioReceived", t); }
  }


  /**
   * Each delta is reported as its own chat message, so one answer may produce many events. The
   * session id defaults to -3 when there is no endpoint id.
   */
  public void onTextReceived(String text) {
    if (text == null || text.length() < 1) return;
    if (this.core.logLevel >= 5) this.log(5, "EVENT, (AI) text received: " + text);

    int sessionId = -3;
    if (this.endpoint != null && this.endpoint.sessionId3 > 0) sessionId = this.endpoint.sessionId3;

    int route = this.getRoute();

    boolean sentToPbx = false;

    // With chat sequencing the shared counter is advanced and included in the event; sentToPbx
    // then makes API_SendChat reuse that same number rather than advance it again.
    if (PhoneCore.chatSequence > 0) {
      sessionCounter++;
      sentToPbx = true;
      this.core.sendEvent("CHAT," + PhoneCore.intToStr(sessionId) + "," + PhoneCore.intToStr(this.sessionCounter) + ",AI," + this.core.escapeText(text), 182);
    } else {
      this.core.sendEvent("CHAT," + PhoneCore.intToStr(sessionId) + ",AI," + this.core.escapeText(text), 183);
    }
    this.lastChatTime = core.now();

    if (route == 1
     || route == 3) {
      if (this.core.api != null) {
        // Uses the endpoint's other party or the core's peer name; with no peer nothing is sent to
        // the call.
        String peers = ""; if (this.endpoint != null) peers = this.endpoint.getOtherUsername(); else peers = this.core.peerName;
        if (peers.length() > 0) {
          // Advances the counter only when the event above did not already do so.
          if (!sentToPbx) sessionCounter++;
          this.core.api.API_SendChat(sessionId, peers, "AI", text, sessionCounter);
          this.lastChatTime = core.now();
        }
      }
    }

    // show text in the local chat
    if (route == 0
     || route >= 3) {
      // Local chat display needs both a chat form and an endpoint; route 2 never shows text here.
      if (this.core.chatForm != null
       && this.endpoint != null) {
        this.core.chatActivityTime = PhoneCore.now();
        // lastChatTime changes only when the form accepted the message.
        if (this.core.chatForm.addMessage(this.endpoint, text)) {
          this.lastChatTime = core.now();
        }
      }
    }
  }

  /**
   * Drops everything when transcription is off and drops partials below mode 4; for example in
   * mode 3 a partial is ignored, while in mode 4 it is sent with a _PARTIAL suffix.
   */
  public void onTranscription(String text, boolean ai, boolean full) {
    if (text == null || text.length() < 1) return;
    if (this.transcriptionMode < 1) return;
    if (!full && this.transcriptionMode < 4) return;
    if (this.core.logLevel >= 5) this.log(5, "EVENT, (AI) transcription received from " + (ai ? "AI" : "USER") + (full ? " (full)" : " (partial)") + ": " + text);

    int sessionId = -3;
    if (this.endpoint != null && this.endpoint.sessionId3 > 0) sessionId = this.endpoint.sessionId3;

    // Uses the same shared counter and sequencing rule as chat text.
    if (PhoneCore.chatSequence > 0) {
      this.sessionCounter++;
      this.core.sendEvent("CHAT," + PhoneCore.intToStr(sessionId) + "," + PhoneCore.intToStr(this.sessionCounter) + ",TRANSCRIPTION_" + (ai ? "OUT" : "IN") + (full ? "" : "_PARTIAL") + "," + this.core.escapeText(text), 182);
    } else {
      this.core.sendEvent("CHAT," + PhoneCore.intToStr(sessionId) + ",TRANSCRIPTION_" + (ai ? "OUT" : "IN") + (full ? "" : "_PARTIAL") + "," + this.core.escapeText(text), 183);
    }
  }


  // store recorded audio to ai_answer.wav
  void saveAnswerWav() {
    // Writes "ai_answer.wav" in the working directory as 16-bit mono; with no data nothing is
    // written and the length is still reset.
    try {
      if (this.answerBuf == null || this.answerBufLen < 1) return;

      if (this.core.logLevel >= 5) this.log(5, "EVENT, (AI) storing audio to ai_answer.wav (" + PhoneCore.intToStr(this.answerBufLen) + " bytes. samplerate: " + PhoneCore.intToStr(this.sampleRateOut) + ")");

      // Two bytes per sample, so an odd trailing byte is dropped; for example 48000 bytes give
      // 24000 samples, one second at 24000 Hz.
      long numSamples = this.answerBufLen / 2;
      long sr = this.sampleRateOut;
      // A rate below 8000 is replaced with 24000 for the file header.
      if (sr < 8000) sr = 24000;
      WavWriter wavOut = WavWriter.create(this.core, new File("ai_answer.wav"), 1, numSamples, 16, sr, false);
      int[] samp = new int[2];
      for (int i = 0; i < numSamples; i++) {
        samp[0] = AudioUtil.readSample(this.answerBuf, i*2, false);
        wavOut.writeSamples(samp, 1);
      }

      wavOut.close();
    } catch (Throwable t) { System.out.println("Exception at SIPMediaStream WriteWaveFile: " + t.getMessage() + "\r\n" + t.getStackTrace()); }
    // Runs even after a failed write, so recorded audio is discarded either way.
    this.answerBufLen = 0;
  }


  /**
   * A negative core route means 1 (call) unless the app mode is 2, in which case 0 (local output).
   */
  public int getRoute() {
    if (this.core.aiRoute < 0) {
      if (this.core.appMode != 2) return 1;
      return 0;
    }
    return this.core.aiRoute;
  }


  /**
   * Cancels the AI response depending on call and hold state. 0 never interrupts, 2 always
   * cancels, and a negative value first holds off for core text-only output and for 10 seconds
   * after any chat or text. Cancels are then throttled to one every 3 seconds. For example with
   * -1, route 1, holdState 3 and no recent activity, the response is cancelled.
   */
  public void checkInterrupt() {
    if (this.interruptOnTransfer == 0) return;
    if (this.endpoint == null) return;
    if (this.interruptOnTransfer < 1) {
      if (this.core.aiMediaTypeOut == 2) return; // faster exit
      if (this.lastChatTime != 0 && PhoneCore.now() - this.lastChatTime < 10000) return;
      if (this.lastTextTime != 0 && PhoneCore.now() - this.lastTextTime < 10000) return;
    }
    // Skips the throttle, so repeated calls cancel every time.
    if (this.interruptOnTransfer == 2) {
      this.cancelResponse();
      return;
    }
    if (this.cancelling
     || (this.cancelTime != 0 && PhoneCore.now() - this.cancelTime < 3000)) return;

    // States of 3 or more cancel on route 1, or on any route but 2 when the setting is positive;
    // states 2 or 4 cancel on route 2, or on any route but 1 when positive.
    int route = this.getRoute();
    if (this.endpoint.holdState >= 3
     || this.endpoint.callState >= 3) {
      if (route == 1) this.cancelResponse();
      else if (this.interruptOnTransfer > 0 && route != 2) this.cancelResponse();
    } else if (this.endpoint.holdState == 2 || this.endpoint.callState == 2
            || this.endpoint.holdState == 4 || this.endpoint.callState == 4) {
      if (route == 2) this.cancelResponse();
      else if (this.interruptOnTransfer > 0 && route != 1) this.cancelResponse();
    }
    return;
  }



  

  /**
   * Returns the text after the first startKey up to the next endKey; callers treat a null or empty
   * result as a failed extraction.
   */
  private String extractField(String json, String startKey, String endKey) {
    return this.core.extractBetween(json, startKey, endKey, false);
  }

  /**
   * Backslashes are doubled first so the backslashes added for quotes and line breaks are not
   * doubled again; text needing none of these is returned as is.
   */
  private static String escapeJson(String text) {
    if (text == null) return "";
    if (!text.contains("\\")
     && !text.contains("\"")
     && !text.contains("\r")
     && !text.contains("\n")) return text;

    return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
  }

  /**
   * Logs through the endpoint when there is one, so messages carry its context.
   */
  private void log(int ls, String msg) {
    if (this.core.logLevel < ls) return;
    if (this.endpoint != null) this.endpoint.log(ls, msg);
    else this.core.log(ls, msg);
  }










  /**
   * Only the first "key=" is considered, and it must start the text or follow whitespace or a line
   * break; if "xai_url=" comes first, "ai_url" returns empty without searching further.
   * "ai_aformat=" does not match "ai_aformat_in=1", because the '=' must follow the key directly.
   */
  private String findConfigValue(String key) {
    int idx = this.configText.indexOf(key + "=");
    if (idx < 0) return "";
    if (idx != 0
     && this.configText.charAt(idx - 1) != '\n'
     && this.configText.charAt(idx - 1) != '\r'
     && this.configText.charAt(idx - 1) != ' '
     && this.configText.charAt(idx - 1) != '\t') return "";
    String rest = this.configText.substring(idx + key.length() + 1);
    // "key=" with nothing after it on its line counts as absent.
    if (rest.startsWith("\r") || rest.startsWith("\n")) return ""; // "key=" with nothing after it on its line
    String value = rest.trim();
    // A leading quote lets values contain spaces, so ai_system_prompt="Be brief." yields Be
    // brief.; the closing quote may be on a later line.
    int q = (value.length() > 1 && value.charAt(0) == '"') ? value.indexOf('"', 1) : -1;
    if (q > 0) return value.substring(1, q).trim();
    // An unquoted value ends at the first space, line break or tab, so "ai_voice=alloy ai_model=x"
    // gives "alloy".
    int sp = value.indexOf(' ');
    if (sp > 0) value = value.substring(0, sp);
    sp = value.indexOf('\r');
    if (sp > 0) value = value.substring(0, sp);
    sp = value.indexOf('\n');
    if (sp > 0) value = value.substring(0, sp);
    sp = value.indexOf('\t');
    if (sp > 0) value = value.substring(0, sp);
    value = value.trim();
    // Strips quotes that survived the cut above, so the value never keeps its surrounding quotes.
    if (value.length() > 1
     && value.charAt(0) == '"'
     && value.charAt(value.length() - 1) == '"') value = value.substring(1, value.length() - 1).trim();
    return value;
  }

  /**
   * An empty result means absent, so overrides cannot set a value to the empty string.
   */
  private String configValueOr(String key, String defaultValue) {
    String value = this.findConfigValue(key);
    if (value.length() > 0) return value;
    return defaultValue;
  }

  /**
   * Unparsable text yields defaultValue, and negative numbers are rejected too, so
   * "ai_transcriptions=3" gives 3 while "ai_transcriptions=-1" keeps the current value.
   */
  private int configInt(String key, int defaultValue) {
    int value = PhoneCore.strToIntDefault(this.findConfigValue(key), defaultValue);
    if (value < 0) return defaultValue;
    return value;
  }



}
