/*
 * Classifies 16-bit little-endian audio as talk or silence by comparing a per-chunk level with a
 * threshold that adapts as it runs. processFrame splits each buffer into 160-byte chunks for
 * processSamples. That method measures the level, adds it to level totals on PhoneCore and an
 * optional peer, may scale samples by an automatic gain, and then drives the talk/silence state.
 * The threshold is seeded from the first measured level, then moved by block statistics,
 * steady-state timers and a cap on rapid switches. updateTalking and currentState report silence
 * once no frame has arrived for over a second.
 */
package quarivia;

public class VoiceActivityDetector
{
  /**
   * MODE_NONE or below makes processFrame return true without analysis. MODE_THREE only applies
   * automatic gain, MODE_FIVE applies gain and then detection, and the other modes detect without
   * gain.
   */
  public static final int MODE_NONE = 0;

  public static final int MODE_ONE = 1;

  public static final int MODE_TWO = 2;

  public static final int MODE_THREE = 3;

  public static final int MODE_FOUR = 4;

  public static final int MODE_FIVE = 5;

  boolean ready = false;

  /**
   * Counts chunks judged unusable: a bad buffer length, a negative level or a level above
   * maxSignalLevel. While it stays positive, detection is skipped and talking may be forced.
   */
  int unusableFrames = 0;

  PhoneCore phone = null;

  int hardMaxValue = 32767;

  int maxFrameValue = 32735;

  int minFrameValue = -32735;

  int maxSignalLevel = 32635;

  /**
   * A level above zero and below this lets unusableFrames drop by up to two per chunk, so recovery
   * is faster than the one-per-chunk rise.
   */
  int recoverLevel = 27000;

  /**
   * Integer.MAX_VALUE, used as the start value of minTalkLevel so that the first talk chunk in a
   * block always lowers it.
   */
  int initialMinLevel = 2147483647;

  /**
   * These three durations become chunk counts by dividing by sampleCount and rounding up. With
   * 80-sample chunks, 80, 4800 and 6400 become 1, 60 and 80 chunks.
   */
  int talkStartMs = 80;

  int silenceStartMs = 4800;

  int maxBlockMs = 6400;

  /**
   * -2 matches no real chunk length, so the first chunk always computes the chunk counts.
   */
  int sampleCount = -2;

  long lastResetTime = PhoneCore.nowMs();

  long lastModeWindowTime = PhoneCore.nowMs();

  boolean fastAdapt = false;

  int modeChangeCount = 0;

  int changeCount = 0;

  long startTime = 0L;

  int thresholdChanges = 0;

  boolean active = true;

  boolean paused = false;

  int talkStartFrames = 0;

  int silenceStartFrames = 0;

  int minBlockFrames = 0;

  boolean talking = false;

  /**
   * 2 means talk, 1 probably talk, -1 probably silence and -2 silence. It stays 0 until processing
   * sets it.
   */
  int vadStatus = 0;

  int lastStatus = 0;

  int transitionCounter = 0;

  int threshold = 0;

  int minTalkLevel = this.initialMinLevel;

  int maxSilenceLevel = 0;

  int talkCount = 0;

  int silenceCount = 0;

  /**
   * Multiplier applied to samples in MODE_THREE and MODE_FIVE. It is kept between 0.25 and 4 and
   * has no effect at exactly 1.
   */
  float autoGain = 1.0F;

  long averageWindowMs = 3000L;

  long averageStartTime = PhoneCore.nowMs();

  long averageSamples = 0L;

  long averageSum = 0L;

  float averageLevel = -1000.0F;

  String name = "";

  int mode = 2;

  String description = "";

  boolean outgoing = false;

  public AudioPlayer peer = null;

  long lastPacketTime = 0L;

  /**
   * -1 at start, 0 while more than a second has passed since the last frame, and 1 once frames
   * arrive again.
   */
  int vadState = -1;

  /**
   * Counts consecutive chunks flagged by phone.isTalkFrame or phone.containsTone. Any other chunk
   * resets it to 0.
   */
  int thresholdStepCount = 0;

  VadTimer talkFilter = null;

  VadTimer invalidLengthTimer = null;

  VadTimer unusableTimer = null;

  int currentLevel = 0;

  int lastLevel = 0;

  public VoiceActivityDetector(boolean outgoing, PhoneCore phone, int mode, String name, String description)
  {
    this.outgoing = outgoing;
    this.phone = phone;
    this.name = name;
    this.mode = mode;
    this.description = description;
  }

  public void onReset()
  {
  }

  /**
   * Returns false and sets vadState to 0 when the last frame is over 1000 ms old. A lastPacketTime
   * of 0 (no frame yet) skips this check and returns talking.
   */
  boolean updateTalking()
  {
    if ((this.lastPacketTime != 0L) && (PhoneCore.nowMs() - this.lastPacketTime > 1000L))
    {
      if ((this.vadState != 0) && (this.phone.logLevel > 5))
        logVad(6, "EVENT,vad status changed to silence because no packets received");
      this.vadState = 0;
      return false;
    }
    if ((this.vadState == 0) && (this.lastPacketTime != 0L))
    {
      if (this.phone.logLevel > 5)
        logVad(6, "EVENT,vad status restored because packets receive");
      this.vadState = 1;
    }
    return this.talking;
  }

  /**
   * Applies the same staleness rule as updateTalking, but reports -2 instead of false and
   * otherwise returns vadStatus.
   */
  int currentState()
  {
    if ((this.lastPacketTime != 0L) && (PhoneCore.nowMs() - this.lastPacketTime > 1000L))
    {
      if ((this.vadState != 0) && (this.phone.logLevel > 5))
        logVad(6, "EVENT,vad status changed to silence because no packets received");
      this.vadState = 0;
      return -2;
    }
    if ((this.vadState == 0) && (this.lastPacketTime != 0L))
    {
      if (this.phone.logLevel > 5)
        logVad(6, "EVENT,vad status restored because packets receive");
      this.vadState = 1;
    }
    return this.vadStatus;
  }

  String describeState()
  {
    switch (this.vadStatus)
    {
    case 1:
      return "Unknown, probably talk";
    case 2:
      return "Talk";
    case -1:
      return "Unknown, probably silence";
    case -2:
      return "Silence";
    }
    return "Unknown";
  }

  void logVad(int level, String text)
  {
    if (this.phone != null)
    {
      // Levels above 1 are dropped when they exceed phone.logLevel; levels 0 and 1 are always
      // logged.
      if ((level > 1) && (level > this.phone.logLevel))
      {
        return;
      }
      String line = text + " [vad " + this.name + " is in " + (this.talking ? "TALKING" : "SILENT") + " (" + describeState() + ") current level: " + PhoneCore.formatInt(this.currentLevel) + ", treshold: " + PhoneCore.formatInt(this.threshold) + " minmax: " + PhoneCore.formatInt(this.maxSilenceLevel) + "-" + PhoneCore.formatInt(this.minTalkLevel) + "]";
      this.phone.log(level, line);
    }
  }

  void onStop()
  {
  }

  /**
   * Accumulates levels over a time window, then compares the window average with the first
   * non-zero average. It moves autoGain by 20 percent toward their ratio when they differ.
   */
  void adjustAutoGain(int level)
  {
    // Only the first 10000 levels of a window are summed, and later ones are ignored until the
    // window closes.
    if (this.averageSamples < 10000L)
    {
      this.averageSum += level;
      this.averageSamples += 1L;
    }
    if ((PhoneCore.nowMs() - this.averageStartTime > this.averageWindowMs) && (this.averageSamples > 0L))
    {
      this.averageStartTime = PhoneCore.nowMs();
      // Divides by the sample count: 150 frames at level 200 give 30000 / 150 = 200.
      int average = (int)(this.averageSum / this.averageSamples);
      this.averageSum = 0L;
      this.averageSamples = 0L;
      // The first window with a non-zero average only records the reference level; later windows
      // compare it with the new average.
      if (this.averageLevel < -999.0F)
      {
        if (average > 0)
          this.averageLevel = average;
      }
      else
      {
        // Example: a reference of 200 and a new average of 100 give a ratio of 2.0. With gain 1.0
        // the gap exceeds 0.2, so gain becomes 1.2 and the next window shrinks to 8000 ms.
        float ratio = this.averageLevel / average;
        if (((ratio - this.autoGain > 0.2D) || (ratio - this.autoGain < -0.2D)))
        {
          if (ratio > this.autoGain)
            this.autoGain = (float)(this.autoGain * 1.2D);
          else if (ratio < this.autoGain)
            this.autoGain = (float)(this.autoGain * 0.8D);
          this.averageWindowMs = 8000L;
          if (this.autoGain > 4.0D)
          {
            this.autoGain = 4.0F;
          }
          else if (this.autoGain < 0.25D)
          {
            this.autoGain = 0.25F;
          }
          else if ((this.autoGain > 0.9D) && (this.autoGain < 1.1D))
          {
            // close enough to unity: switch gain processing off
            this.autoGain = 1.0F;
          }
          if (this.phone.logLevel >= 5)
            logVad(5, "EVENT,average signal level is " + PhoneCore.formatInt(average) + ". auto gain set to: " + PhoneCore.formatFloat(this.autoGain));
        }
        else
        {
          // When gain is already near the ratio, the window is stretched to 30 s, and on the next
          // such window to 60 s.
          if (this.averageWindowMs < 30000L)
            this.averageWindowMs = 30000L;
          else
            this.averageWindowMs = 60000L;
        }
      }
    }
  }

  /**
   * length is in bytes. Multiples of 160 are processed chunk by chunk and the last chunk's result
   * is returned, so 480 bytes run three chunks.
   */
  boolean processFrame(byte[] frame, int length)
  {
    if (length < 1)
      return false;
    if (this.mode <= MODE_NONE)
      return true;
    // Set before the length checks, so even an unusable buffer counts as received for
    // updateTalking and currentState.
    this.lastPacketTime = PhoneCore.nowMs();
    if (length == 160)
    {
      return processSamples(frame, 0, 160);
    }
    if (length == 320)
    {
      processSamples(frame, 0, 160);
      return processSamples(frame, 160, 160);
    }
    if (length % 160 == 0)
    {
      boolean result = false;
      for (int offset = 0; offset < length; offset += 160)
        result = processSamples(frame, offset, 160);
      return result;
    }
    // Any other length cannot be analysed, so it counts as unusable. It reports talking when
    // already talking or once invalidLengthTimer has expired, which then restarts the timer.
    this.unusableFrames += 1;
    if ((this.unusableFrames == 1) && (this.phone.logLevel > 5))
      logVad(6, "WARNING,buffer length is unusable " + PhoneCore.formatInt(length));
    if (this.invalidLengthTimer == null)
      this.invalidLengthTimer = new VadTimer(this.phone, 10L, "VADinvalidlength");
    if ((this.talking) || (this.invalidLengthTimer.expired()))
    {
      if (!this.talking)
        this.invalidLengthTimer.reset();
      this.vadStatus = 1;
      this.talking = true;
    }
    return this.talking;
  }

  // little-endian 16-bit sample from two bytes
  public static short toShort(byte low, byte high)
  {
    // The high byte is sign-extended before the shift and the low byte is masked. So low 0x34 and
    // high 0x12 give 4660, and low 0x00 with high (byte)0xFF gives -256.
    int sample = 0x0 | high << 8 | low & 0xFF;
    return (short)sample;
  }

  /**
   * offset and length are byte positions in frame, read as length / 2 sample pairs. Returns the
   * talking flag, or true without analysis while talkFilter holds after a switch to talk.
   */
  boolean processSamples(byte[] frame, int offset, int length)
  {
    int amplitudeSum = 0;
    if (this.talkFilter == null)
      this.talkFilter = new VadTimer(this.phone, 130L, "VADprocess");
    // Until talkFilter expires after its reset at a switch to talking, each chunk reports talk and
    // skips measurement and statistics.
    if (!this.talkFilter.expired())
    {
      this.vadStatus = 1;
      this.talking = true;
      return true;
    }
    int blockFrames;
    if (this.sampleCount * 2 != length)
    {
      this.sampleCount = (length / 2);
      this.talkStartFrames = ((this.talkStartMs + this.sampleCount - 1) / this.sampleCount);
      this.silenceStartFrames = ((this.silenceStartMs + this.sampleCount - 1) / this.sampleCount);
      this.minBlockFrames = ((this.maxBlockMs + this.sampleCount - 1) / this.sampleCount);
    }
    this.currentLevel = 0;
    int end = offset + length;
    for (int pos = offset; pos < end; pos += 2)
    {
      int sample = toShort(frame[pos], frame[(pos + 1)]);
      if (((sample > this.maxFrameValue) || (sample < this.minFrameValue)) && (this.phone.logLevel > 5))
        logVad(6, "WARNING, invalid frame value: " + PhoneCore.formatInt(sample));
      if (sample < 0)
        sample *= -1;
      this.currentLevel += sample;
      // The sum never decreases, so amplitudeSum ends equal to the total absolute amplitude of the frame.
      if (this.currentLevel > amplitudeSum)
        amplitudeSum = this.currentLevel;
    }
    // Now the mean absolute sample value, which is also the centre used for the variance below.
    this.currentLevel /= length / 2;
    if (this.outgoing)
    {
      this.phone.outLevelSum += this.currentLevel;
      this.phone.outLevelCount += 1L;
      if (this.currentLevel > this.phone.outLevelMax)
        this.phone.outLevelMax = this.currentLevel;
      this.phone.outLevelActive = true;
    }
    else
    {
      this.phone.inLevelSum += this.currentLevel;
      this.phone.inLevelCount += 1L;
      if (this.currentLevel > this.phone.inLevelMax)
        this.phone.inLevelMax = this.currentLevel;
      this.phone.inLevelActive = true;
      if ((this.phone.mixCount > 0) && (this.peer != null) && (this.peer.stats != null))
      {
        this.peer.stats.levelSum += this.currentLevel;
        this.peer.stats.levelCount += 1L;
        if (this.currentLevel > this.peer.stats.levelMax)
          this.peer.stats.levelMax = this.currentLevel;
        this.peer.stats.levelActive = true;
      }
    }
    double squareSum = 0.0D;
    for (int pos = offset; pos < end; pos += 2)
    {
      int sample = toShort(frame[pos], frame[(pos + 1)]);
      squareSum += Math.pow(sample - this.currentLevel, 2.0D);
    }
    // Example: 80 samples alternating +100 and -100 give a mean of 100 and an amplitudeSum of 8000
    // (8000 / 80 = 100). Their deviations from that mean are 0 or -200, so the variance is 20000
    // and its root is 141, giving (100 + 100 + 141) / 25 = 13.
    double variance = squareSum / (length / 2);
    // level mixes mean amplitude, total amplitude and standard deviation
    this.currentLevel = ((this.currentLevel + amplitudeSum / 80 + (int)Math.sqrt(variance)) / 25);
    // A negative level, or one above maxSignalLevel, adds one to unusableFrames.
    if (this.currentLevel < 0)
    {
      if (this.phone.logLevel > 5)
        logVad(6, "WARNING,invalid level value: " + PhoneCore.formatInt(this.currentLevel));
      this.unusableFrames += 1;
    }
    else if (this.currentLevel > this.maxSignalLevel)
    {
      this.unusableFrames += 1;
      if ((this.unusableFrames == 1) && (this.phone.logLevel > 5))
        logVad(5, "WARNING,signal is unusable " + PhoneCore.formatInt(this.currentLevel));
    }
    if (this.unusableFrames > 0)
    {
      // Example: unusableFrames 3 and a level of 500 drop it to 1. A second such chunk clears it,
      // and that chunk goes on to detection.
      if ((this.currentLevel < this.recoverLevel) && (this.currentLevel > 0))
      {
        this.unusableFrames -= 1;
        if (this.unusableFrames > 0)
          this.unusableFrames -= 1;
        if ((this.unusableFrames <= 0) && (this.phone.logLevel > 5))
          logVad(5, "EVENT,signal return to usable " + PhoneCore.formatInt(this.currentLevel));
      }
      if (this.unusableFrames > 0)
      {
        if (this.unusableTimer == null)
          this.unusableTimer = new VadTimer(this.phone, 10L, "VADunusable");
        // While audio is unusable, talking is forced once unusableTimer expires, so unusable audio
        // is treated as talk rather than silence.
        if ((this.talking) || (this.unusableTimer.expired()))
        {
          if (!this.talking)
            this.unusableTimer.reset();
          this.vadStatus = 1;
          this.talking = true;
        }
        return this.talking;
      }
    }
    // Gain runs only in MODE_THREE or MODE_FIVE, with phone AGC enabled or agcCount above 0.
    // MODE_THREE then returns true without detection.
    if (((this.mode == MODE_THREE) || (this.mode == MODE_FIVE)) && ((this.phone.isAgcEnabled()) || (this.phone.agcCount > 0)))
    {
      adjustAutoGain(this.currentLevel);
      if (this.autoGain != 1.0D)
        for (int pos = offset; pos < end; pos += 2)
        {
          int sample = AudioUtil.readSample(frame, pos, false);
          int scaled = Math.round(this.autoGain * sample);
          // Scaled samples are clamped to -32767..32766 before being written back into the
          // caller's buffer.
          if (scaled <= -32768)
            scaled = -32767;
          else if (scaled >= 32767)
            scaled = 32766;
          AudioUtil.writeSample((short)scaled, frame, pos, false);
        }
      if (this.mode == MODE_THREE)
        return true;
    }
    this.lastLevel = this.currentLevel;
    if (this.startTime == 0L)
      this.startTime = PhoneCore.nowMs();
    boolean aboveThreshold = this.currentLevel > this.threshold;
    if ((this.phone.isTalkFrame(frame, offset, length)) || (this.phone.containsTone(frame, offset, length, 10)))
      this.thresholdStepCount += 1;
    else
      this.thresholdStepCount = 0;
    // After more than 100 consecutive flagged chunks, an above-threshold chunk lowers vadStatus
    // one step toward -2. It returns false without changing talking or the threshold.
    if ((aboveThreshold) && (this.thresholdStepCount > 100))
    {
      if (this.vadStatus > -2)
      {
        this.vadStatus -= 1;
        if (this.phone.logLevel >= 5)
          logVad(5, "EVENT,VAD correction to silent " + PhoneCore.formatCounter(this.thresholdStepCount) + " " + PhoneCore.formatCounter(this.vadStatus));
      }
      else if (this.phone.logLevel >= 12)
        logVad(12, "EVENT,VAD correction to silent " + PhoneCore.formatCounter(this.thresholdStepCount) + " " + PhoneCore.formatCounter(this.vadStatus));
      return false;
    }
    // The chunk agrees with the current state. The status is firm (2 or -2) unless the level is
    // within 5 of the threshold (1 or -1), and any pending switch count is dropped.
    if (this.talking == aboveThreshold)
    {
      if (this.talking)
        this.vadStatus = 2;
      else
        this.vadStatus = -2;
      if ((this.threshold - this.currentLevel > -5) && (this.threshold - this.currentLevel < 5))
      {
        if (this.talking)
          this.vadStatus = 1;
        else
          this.vadStatus = -1;
      }
      this.transitionCounter = 0;
      // A state held for over 13 s (25 s when fastAdapt) moves the threshold one step. It goes up
      // after steady talk while below 40000, and down after steady silence while above 10.
      if ((PhoneCore.nowMs() - this.lastResetTime > 25000L) || ((!this.fastAdapt) && (PhoneCore.nowMs() - this.lastResetTime > 13000L)))
      {
        this.lastResetTime = PhoneCore.nowMs();
        if (aboveThreshold)
        {
          if (this.threshold < 40000)
          {
            this.thresholdChanges += 1;
            this.threshold += getThresholdStep();
            if (this.phone.logLevel > 5)
              logVad(6, "EVENT,Too much talk. increasing treshold to " + PhoneCore.formatInt(this.threshold));
          }
        }
        else if (this.threshold > 10)
        {
          this.thresholdChanges += 1;
          this.threshold -= getThresholdStep();
          if (this.phone.logLevel > 5)
            logVad(6, "EVENT,Too much silence. decreasing treshold to " + PhoneCore.formatInt(this.threshold));
        }
      }
    }
    else
    {
      // A disagreeing chunk counts toward a switch. With 80-sample chunks, one chunk switches
      // silence to talk, while 60 in a row switch talk to silence.
      this.transitionCounter += 1;
      if (this.transitionCounter >= (this.talking ? this.silenceStartFrames : this.talkStartFrames))
      {
        this.talking = (!this.talking);
        if (this.talking)
          this.talkFilter.reset();
        if (this.talking)
          this.vadStatus = 2;
        else
          this.vadStatus = -2;
        if ((this.threshold - this.currentLevel > -5) && (this.threshold - this.currentLevel < 5))
        {
          if (this.talking)
            this.vadStatus = 1;
          else
            this.vadStatus = -1;
        }
        if (((this.phone.logLevel >= 4) && (this.phone.isAgcEnabled())) || (this.phone.logLevel > 6))
          logVad(4, "EVENT,Silence detection transition to " + (this.talking ? "Talk" : "Silent"));
        this.minTalkLevel = this.initialMinLevel;
        this.maxSilenceLevel = 0;
        this.talkCount = 0;
        this.silenceCount = 0;
        this.lastResetTime = PhoneCore.nowMs();
        this.changeCount += 1;
        // Switches are counted per 30 s window. Beyond 34 in one window (53 when fastAdapt), each
        // further switch lowers the threshold one step.
        if (PhoneCore.nowMs() - this.lastModeWindowTime > 30000L)
        {
          this.modeChangeCount = 0;
          this.lastModeWindowTime = PhoneCore.nowMs();
        }
        this.modeChangeCount += 1;
        if ((this.modeChangeCount > 53) || ((!this.fastAdapt) && (this.modeChangeCount > 34)))
        {
          this.thresholdChanges += 1;
          this.threshold -= getThresholdStep();
          if (this.phone.logLevel > 4)
            logVad(5, "EVENT,Too much mode change. decreasing treshold to " + PhoneCore.formatInt(this.threshold));
        }
      }
      else if ((this.talking) && (this.transitionCounter > 5))
      {
        this.vadStatus = 1;
      }
      else if (!this.talking)
      {
        this.vadStatus = -1;
      }
    }
    // Threshold 0 means not yet seeded. The first level above 1 sets it to two thirds of that
    // level (30 gives 20), and the chunk reports only a probable state.
    if (this.threshold == 0)
    {
      if (this.currentLevel > 1)
      {
        this.threshold = (this.currentLevel * 2 / 3);
        if (this.phone.logLevel > 4)
          logVad(5, "EVENT,Silence detection threshold initialised to threshold " + PhoneCore.formatInt(this.threshold));
      }
      if (this.talking)
        this.vadStatus = 1;
      else
        this.vadStatus = -1;
      return this.talking;
    }
    // Block statistics: the lowest level above the threshold and the highest level at or below it.
    if (aboveThreshold)
    {
      if (this.currentLevel < this.minTalkLevel)
        this.minTalkLevel = this.currentLevel;
      this.talkCount += 1;
    }
    else
    {
      if (this.currentLevel > this.maxSilenceLevel)
        this.maxSilenceLevel = this.currentLevel;
      this.silenceCount += 1;
    }
    // block size after which the threshold is re-evaluated; grows as the detector settles
    if ((this.changeCount <= 12) && (this.thresholdChanges <= 1500) && (PhoneCore.nowMs() - this.startTime <= 100000L))
      if ((this.changeCount < 1) && (this.thresholdChanges < 20) && (PhoneCore.nowMs() - this.startTime < 5000L))
        blockFrames = this.minBlockFrames / 3;
      else if ((this.changeCount < 2) && (this.thresholdChanges < 40) && (PhoneCore.nowMs() - this.startTime < 10000L))
        blockFrames = this.minBlockFrames / 2;
      else if ((this.changeCount < 6) && (this.thresholdChanges < 500) && (PhoneCore.nowMs() - this.startTime < 35000L))
        blockFrames = this.minBlockFrames;
      else
        blockFrames = this.minBlockFrames * 2;
    else
      blockFrames = this.minBlockFrames * 3;
    // With minBlockFrames 80, a block is 26 chunks at first (80 / 3), then 40, 80 and 160. It
    // becomes 240 once past 12 switches, 1500 threshold changes or 100 s.
    if (this.talkCount + this.silenceCount > blockFrames)
    {
      // With at least blockFrames talk chunks, the threshold moves toward minTalkLevel by a
      // fraction that shrinks from 1/2 to 1/6 over time. For example, threshold 20 and
      // minTalkLevel 40 early on give +10.
      if (this.talkCount >= blockFrames)
      {
        int delta;
        if ((this.thresholdChanges <= 4000) && (PhoneCore.nowMs() - this.startTime <= 120000L))
        {
          if ((this.changeCount < 2) && (this.thresholdChanges < 200) && (PhoneCore.nowMs() - this.startTime < 10000L))
            delta = (this.minTalkLevel - this.threshold) / 2;
          else if ((this.changeCount < 4) && (this.thresholdChanges < 500) && (PhoneCore.nowMs() - this.startTime < 20000L))
            delta = (this.minTalkLevel - this.threshold) / 3;
          else if ((this.changeCount < 8) && (this.thresholdChanges < 1000) && (PhoneCore.nowMs() - this.startTime < 40000L))
            delta = (this.minTalkLevel - this.threshold) / 4;
          else if ((this.changeCount < 18) && (this.thresholdChanges < 2000) && (PhoneCore.nowMs() - this.startTime < 60000L))
            delta = (this.minTalkLevel - this.threshold) / 5;
          else
            delta = (this.minTalkLevel - this.threshold) / 6;
        }
        else
          delta = (this.minTalkLevel - this.threshold) / 6;
        if (delta != 0)
        {
          this.thresholdChanges += 1;
          this.threshold += delta;
          if (this.phone.logLevel > 6)
            logVad(6, "EVENT,Silence detection threshold increased to " + PhoneCore.formatInt(this.threshold) + " (min: " + PhoneCore.formatInt(this.minTalkLevel) + ", delta: " + PhoneCore.formatInt(delta) + ", changes: " + PhoneCore.formatInt(this.changeCount) + ")");
        }
      }
      else if (this.silenceCount >= this.minBlockFrames)
      {
        // Runs when silenceCount reaches minBlockFrames. Example: threshold 20 and maxSilenceLevel
        // 10 give (20 + 10) / 2 + 1 = 16.
        int midpoint = (this.threshold + this.maxSilenceLevel) / 2 + 1;
        if (this.threshold != midpoint)
        {
          this.thresholdChanges += 1;
          if (this.phone.logLevel > 6)
            logVad(6, "EVENT,Silence detection threshold decreased to " + PhoneCore.formatInt(midpoint) + " from " + PhoneCore.formatInt(this.threshold) + " with sm " + PhoneCore.formatInt(this.maxSilenceLevel));
          this.threshold = midpoint;
        }
      }
      else if (this.talkCount > this.silenceCount)
      {
        // Otherwise a talk majority raises the threshold by one step, and a silence majority below
        // minBlockFrames leaves it unchanged.
        this.thresholdChanges += 1;
        this.threshold += getThresholdStep();
        if (this.phone.logLevel > 5)
          logVad(6, "EVENT,Silence detection threshold incremented to " + PhoneCore.formatInt(this.threshold) + " with " + PhoneCore.formatInt(getThresholdStep()) + " signal= " + PhoneCore.formatInt(this.talkCount) + " " + PhoneCore.formatInt(this.maxSilenceLevel) + " silence= " + PhoneCore.formatInt(this.silenceCount) + " " + PhoneCore.formatInt(this.minTalkLevel));
      }
      this.minTalkLevel = this.initialMinLevel;
      this.maxSilenceLevel = 0;
      this.talkCount = 0;
      this.silenceCount = 0;
    }
    if (this.lastStatus != this.vadStatus)
    {
      this.lastStatus = this.vadStatus;
      if (this.phone.logLevel > 5)
        logVad(6, "EVENT,vad status " + PhoneCore.formatInt(this.vadStatus));
    }
    return this.talking;
  }

  /**
   * The step is 3 within the first 10 s with under 2 switches and under 200 changes. It is 2 up to
   * 40 s, 6 switches and 1000 changes. It is 1 after that, or once past 12 switches, 4000 changes
   * or 120 s.
   */
  int getThresholdStep()
  {
    if ((this.changeCount <= 12) && (this.thresholdChanges <= 4000) && (PhoneCore.nowMs() - this.startTime <= 120000L))
    {
      if ((this.changeCount < 2) && (this.thresholdChanges < 200) && (PhoneCore.nowMs() - this.startTime < 10000L))
        return 3;
      if ((this.changeCount < 6) && (this.thresholdChanges < 1000) && (PhoneCore.nowMs() - this.startTime < 40000L))
        return 2;
      return 1;
    }
    return 1;
  }

    public boolean levelActive;
    public long levelCount;
    public int levelMax;
    public long levelSum;
}
