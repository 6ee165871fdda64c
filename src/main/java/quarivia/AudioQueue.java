/*
 * Buffers audio packets between threads and feeds them one at a time into one stage of an audio
 * pipeline, chosen by queueType: decode or play for an AudioPlayer, or preprocess, encode or send
 * for an AudioRecorder. Producers call addPacket, which appends to the locked incoming list and
 * notifies the waiting worker. The run loop calls dequeue, which first handles pending resets,
 * overflow trimming and requested drops, then moves incoming into batch in one locked step and
 * hands packets out by the dequeued index, passing each to processPacket. Other threads only set
 * volatile flags through scheduleReset, scheduleDrop and shutdown, and the worker acts on them
 * inside dequeue.
 */
package quarivia;

import java.util.ArrayList;

public class AudioQueue extends Thread {
    /**
     * Stage codes stored in queueType; typeName, isRecordQueue, processPacket and logStats (as an
     * index into a five-slot array) all rely on these values 0 to 4.
     */
    public static final int TYPE_PLAY_DECODE = 0;
    public static final int TYPE_PLAY_IO = 1;
    public static final int TYPE_REC_PREPROCESS = 2;
    public static final int TYPE_REC_ENCODE = 3;
    public static final int TYPE_REC_SEND = 4;
    public static final int LEVEL_EVENT = 5;
    /**
     * Packets added by producers; every change happens under this list's own monitor, which
     * dequeue also uses for wait and notify.
     */
    private ArrayList incoming = null;
    /**
     * Packets moved over from incoming in bulk; entries before index dequeued have already been
     * handed out or dropped.
     */
    private ArrayList batch = null;
    volatile boolean stopped = false;
    PhoneCore config = null;
    boolean running = false;
    AudioPlayer session = null;
    AudioRecorder peer = null;
    static int instanceCount = 0;
    int queueId = 0;
    int queueType = 0;
    /**
     * 0 when the worker starts, 3 once addPacket has reported real audio during a call, 4 once the
     * worker has reported it; the state < 3 and state < 4 guards make each report happen only
     * once.
     */
    public int state = 0;
    int counter = 0;
    int reserved = 0;
    Thread worker = null;
    volatile boolean resetPending = false;
    /**
     * Time of the last reset, drop or overflow handling in dequeue; wasActiveRecently compares
     * against it.
     */
    long lastActivity = 0L;
    volatile boolean dropPending = false;
    /**
     * Target number of packets to keep on the next drop; -1 means none, and scheduleDrop keeps
     * only the smallest positive request.
     */
    volatile int keepCount = -1;
    /**
     * Running totals for the stats in logStats and averagePacketSize; processPacket only adds to
     * them when logLevel is at least 5, and logStats zeroes them.
     */
    long sampleCount = 0L;
    long sizeSum = 0L;
    long timeSum = 0L;
    long processStart = 0L;
    long lastDuration = 0L;
    /**
     * Used as a phase marker by processPacket: below 1 before the first packet, 1 once processing
     * started, 2 once the first timing was taken; it gates the one-time log lines.
     */
    int packetSize = 0;
    boolean firstAdd = true;
    boolean sizeKnown = false;
    /**
     * Moving average of added packet lengths, seeded by the first non-empty packet; 64 only until
     * then.
     */
    int averageSize = 64;
    int overflowCount = 0;
    /**
     * Pressure score raised by checkOverflow while the backlog is high and decayed when it falls;
     * set to 150 after each drop.
     */
    int overflowScore = 0;
    /**
     * Despite the name, dequeue sets this each time it waits on an empty incoming list, so it
     * records when the queue last ran dry; checkOverflow uses the gap since then.
     */
    long lastOverflowTime = 0L;
    long lastDropTime = 0L;
    long lastWarnTime = 0L;
    /**
     * Read position in batch; packetCount treats batch.size() - dequeued as still pending.
     */
    int dequeued = 0;
    
    /**
     * Takes its PhoneCore from the session when given, else from the peer, so exactly one of the
     * two should be non-null. queueId is the running instance count, so the first queue made gets
     * 1; any Throwable here is only logged as fatal.
     */
    public AudioQueue(final AudioPlayer session, final AudioRecorder peer, final int queueType) {
        try {
            this.queueType = queueType;
            if (session != null) {
                this.session = session;
                this.config = session.core;
            }
            else if (peer != null) {
                this.peer = peer;
                this.config = peer.core;
            }
            else if (this.config.logLevel >= 5) {
                this.log(5, "WARNING, invalid AudioQueue ctor call");
            }
     
            this.incoming = new ArrayList();
            this.batch = new ArrayList();
            ++AudioQueue.instanceCount;
            this.queueId = AudioQueue.instanceCount;
            if (this.config.logLevel >= 5) {
                this.log(5, "EVENT, create new audio queue " + PhoneCore.intToString(this.queueId));
            }
        }
        catch (final Throwable t) {
            PhoneCore.logFatal("FATALCATCH: gh45ftttwff");
        }
    }
    
    /**
     * Variant with neither session nor peer; processPacket returns false for every known type on
     * such a queue, since each case needs one of the two.
     */
    public AudioQueue(final PhoneCore config, final int queueType) {
        try {
            this.queueType = queueType;
            this.config = config;
            this.incoming = new ArrayList();
            this.batch = new ArrayList();
            ++AudioQueue.instanceCount;
            this.queueId = AudioQueue.instanceCount;
            if (this.config.logLevel >= 5) {
                this.log(5, "EVENT, create new audio queue " + PhoneCore.intToString(this.queueId));
            }
        }
        catch (final Throwable t) {
            PhoneCore.logFatal("FATALCATCH: gh45ftttwff");
        }
    }
    
    /**
     * Levels above 1 are dropped unless config.logLevel reaches them; levels 0 and 1 always pass.
     * When logLevel is 5 or less those low levels go out without the suffix; all other messages
     * get the stage name, pending count and average size appended, routed through the session or
     * peer when logLevel is at least 5.
     */
    void log(final int level, final String message) {
        if (this.config == null) {
            return;
        }
        if (level > 1 && level > this.config.logLevel) {
            return;
        }
        if (level < 2 && this.config.logLevel <= 5) {
            this.config.log(level, message);
            return;
        }
        if (this.config.logLevel >= 5) {
            if (this.session != null) {
                this.session.log(level, message + " [audioqueue " + this.currentTypeName() + " packetcount: " + PhoneCore.intToString(this.packetCount()) + " packetsize: " + PhoneCore.intToString(this.averagePacketSize()) + "]");
            }
            else if (this.peer != null) {
                this.peer.log(level, message + " [audioqueue " + this.currentTypeName() + " packetcount: " + PhoneCore.intToString(this.packetCount()) + " packetsize: " + PhoneCore.intToString(this.averagePacketSize()) + "]");
            }
            else {
                this.config.log(level, message + " [audioqueue " + this.currentTypeName() + " packetcount: " + PhoneCore.intToString(this.packetCount()) + " packetsize: " + PhoneCore.intToString(this.averagePacketSize()) + "]");
            }
        }
        else {
            this.config.log(level, message + " [audioqueue " + this.currentTypeName() + " packetcount: " + PhoneCore.intToString(this.packetCount()) + " packetsize: " + PhoneCore.intToString(this.averagePacketSize()) + "]");
        }
    }
    
    /**
     * Maps the TYPE_ codes to names for logs and thread names; any other value gives "Unknown".
     */
    public static String typeName(final int type) {
        switch (type) {
            case 0: {
                return "PlayDecode";
            }
            case 1: {
                return "PlayIO";
            }
            case 2: {
                return "RecPreprocess";
            }
            case 3: {
                return "RecEncode";
            }
            case 4: {
                return "RecSend";
            }
            default: {
                return "Unknown";
            }
        }
    }
    
    String currentTypeName() {
        return typeName(this.queueType);
    }
    
    /**
     * Publishes this stage's average processing time into config.queueProcessTimes, shared by all
     * queues and created on first use with -1 for stages that have no data yet. Example: timeSum
     * 300 over sampleCount 100 stores 3. The totals are then zeroed, so each call covers only the
     * time since the previous one.
     */
    public void logStats() {
        try {
            if (this.config.logLevel >= 5 && this.sampleCount > 0L) {
                if (this.config.queueProcessTimes == null) {
                    this.config.queueProcessTimes = new int[5];
                    for (int i = 0; i < 5; ++i) {
                        this.config.queueProcessTimes[i] = -1;
                    }
                }
                this.config.queueProcessTimes[this.queueType] = (int)(this.timeSum / this.sampleCount);
                if (this.config.logLevel >= 5) {
                    this.log(5, "EVENT, audio queue stats avglength: " + PhoneCore.longToString(this.sizeSum / this.sampleCount) + " avgtime: " + PhoneCore.longToString(this.timeSum / this.sampleCount) + " allpackets: " + PhoneCore.longToString(this.sampleCount));
                }
                this.sampleCount = 0L;
                this.sizeSum = 0L;
                this.timeSum = 0L;
            }
        }
        catch (final Throwable t) {}
    }
    
    /**
     * Stats are logged only on the first call, because stopped is tested before it is set.
     * Clearing and notifying under the lock wakes a worker blocked in dequeue so it sees stopped
     * at once.
     */
    public void shutdown() {
        try {
            if (!this.stopped) {
                this.logStats();
            }
            this.stopped = true;
            if (this.incoming != null) {
                synchronized (this.incoming) {
                    this.incoming.clear();
                    this.incoming.notify();
                }
            }
        }
        catch (final Throwable t) {}
    }
    
    /**
     * Only raises the flag; the clearing itself happens in dequeue on the queue's own thread, and
     * allowedCount reports 0 from now until then.
     */
    public void scheduleReset(final int source) {
        try {
            if (this.config.logLevel >= 9) {
                this.log(9, "EVENT, audio queue reset scheduled from: " + PhoneCore.intToString(source));
            }
            this.resetPending = true;
        }
        catch (final Throwable t) {}
    }
    
    /**
     * Empties both lists and clears every pending request. dequeued is first raised far past any
     * batch size, so packetCount and isEmpty already treat the batch as used up while the lists
     * are being cleared; it is then set back to 0 for the empty batch.
     */
    void resetQueue(final int source) {
        try {
            if (this.config.logLevel >= 9) {
                this.log(9, "EVENT, audio queue reset from: " + PhoneCore.intToString(source) + " count: " + PhoneCore.intToString(this.packetCount()) + "/" + PhoneCore.intToString((this.incoming == null) ? -1 : this.incoming.size()) + "/" + PhoneCore.intToString((this.batch == null) ? -1 : this.batch.size()) + "/" + PhoneCore.intToString(this.dequeued));
            }
            this.resetPending = false;
            this.dropPending = false;
            this.lastActivity = PhoneCore.now();
            this.keepCount = -1;
            this.dequeued += 9000;
            if (!this.batch.isEmpty()) {
                this.batch.clear();
            }
            if (!this.incoming.isEmpty()) {
                synchronized (this.incoming) {
                    this.incoming.clear();
                }
            }
            if (!this.batch.isEmpty()) {
                this.batch.clear();
            }
            this.dequeued = 0;
            this.keepCount = -1;
            this.lastActivity = PhoneCore.now();
            this.resetPending = false;
            this.dropPending = false;
        }
        catch (final Throwable t) {
            this.config.logException(3, "AudioQueueReset", t);
        }
    }
    
    /**
     * Keeps the smallest positive keep seen since the last drop. Example: keep 10, then 6, then 8
     * leaves keepCount at 6. A keep of 0 or less leaves keepCount alone but still marks a drop as
     * pending.
     */
    public void scheduleDrop(final int keep, final int source) {
        if (this.config.logLevel >= 9) {
            this.log(9, "EVENT, audio queue dropp scheduled from: " + PhoneCore.intToString(source) + " keep: " + PhoneCore.intToString(keep));
        }
        if (keep > 0 && (this.keepCount < 1 || keep < this.keepCount)) {
            this.keepCount = keep;
        }
        this.dropPending = true;
    }
    
    /**
     * The count to drop comes from keep if positive, else keepCount, else half the backlog when
     * more than 4 packets wait, else 1; keepCount is used up either way. Oldest packets go first:
     * unread batch entries are skipped by advancing dequeued, and only a larger leftover reaches
     * into incoming.
     */
    private void dropPackets(final int keep, final int source) {
        try {
            this.dropPending = false;
            int dropped = 0;
            final int packetCount = this.packetCount();
            if (this.config.logLevel >= 9) {
                this.log(9, "EVENT, audio queue dropp from: " + PhoneCore.intToString(source) + " keep: " + PhoneCore.intToString(keep) + "/" + PhoneCore.intToString(this.keepCount) + " count: " + PhoneCore.intToString(packetCount) + "/" + PhoneCore.intToString((this.incoming == null) ? -1 : this.incoming.size()) + "/" + PhoneCore.intToString((this.batch == null) ? -1 : this.batch.size()) + "/" + PhoneCore.intToString(this.dequeued));
            }
            if (packetCount > 0) {
                this.lastActivity = PhoneCore.now();
                int toDrop = 1;
                if (keep > 0) {
                    // Example: 20 packets pending and keep 8 give toDrop 12; a keep above the
                    // count gives a negative value, clamped to 0 below.
                    toDrop = packetCount - keep;
                }
                else if (this.keepCount > 0) {
                    toDrop = packetCount - this.keepCount;
                }
                else if (packetCount > 4) {
                    toDrop = packetCount / 2;
                }
                if (toDrop < 0) {
                    toDrop = 0;
                }
                this.keepCount = -1;
                // Example: batch of 10 with dequeued 6 leaves 4 available, so with toDrop 12 the
                // batch covers 4 and 8 remain.
                final int available = Math.max(0, this.batch.size() - this.dequeued);
                dropped = toDrop;
                if (dropped > available) {
                    dropped = available;
                }
                this.dequeued += dropped;
                int remaining;
                // A leftover of 2 is taken from incoming only if nothing came from batch, a
                // leftover of 3 only if at most 2 did, and 4 or more always; this avoids taking
                // the lock for small remainders.
                if ((remaining = toDrop - dropped) >= 2 && (remaining >= 3 || dropped <= 0) && (remaining >= 4 || dropped <= 2) && !this.incoming.isEmpty()) {
                    synchronized (this.incoming) {
                        final int size = this.incoming.size();
                        // Never removes the whole list: with 8 left and 6 in incoming, only 3 are
                        // removed, so at least the newer half survives.
                        if (remaining >= size) {
                            remaining = size / 2;
                        }
                        this.incoming.subList(0, remaining).clear();
                        dropped += remaining;
                    }
                }
                this.lastActivity = PhoneCore.now();
            }
            this.dropPending = false;
            if (this.config.logLevel >= 9) {
                this.log(9, "EVENT, audio queue dropped: " + PhoneCore.intToString(dropped) + " from: " + PhoneCore.intToString(source) + " keep: " + PhoneCore.intToString(keep) + " count: " + PhoneCore.intToString(this.packetCount()) + "/" + PhoneCore.intToString((this.incoming == null) ? -1 : this.incoming.size()) + "/" + PhoneCore.intToString((this.batch == null) ? -1 : this.batch.size()) + "/" + PhoneCore.intToString(this.dequeued));
            }
        }
        catch (final Throwable t) {
            this.config.logException(3, "AudioQueueDroppIntern", t);
        }
    }
    
    /**
     * True only within 100 ms after the last reset, drop or overflow handling; a negative gap,
     * from the clock moving back, counts as not recent.
     */
    public boolean wasActiveRecently() {
        return this.lastActivity != 0L && PhoneCore.now() - this.lastActivity < 100L && PhoneCore.now() - this.lastActivity >= 0L;
    }
    
    /**
     * A stopped queue counts as empty whatever it still holds.
     */
    boolean isEmpty() {
        return this.stopped || ((this.incoming == null || this.incoming.isEmpty()) && (this.batch == null || this.batch.size() <= this.dequeued));
    }
    
    /**
     * Pending packets are all of incoming plus the unread tail of batch. Any Throwable yields 1,
     * so callers see a non-empty queue rather than an error.
     */
    public int packetCount() {
        try {
            int count = 0;
            if (this.incoming != null && !this.incoming.isEmpty()) {
                count += this.incoming.size();
            }
            if (this.batch != null && this.batch.size() > this.dequeued) {
                count += this.batch.size() - this.dequeued;
            }
            return count;
        }
        catch (final Throwable t) {
            return 1;
        }
    }
    
    /**
     * Estimates the backlog as it will stand once pending requests are carried out: 0 during a
     * pending reset, and with a pending drop the count less one, then halved above 4 or less one
     * more otherwise. Example: 11 becomes 10, then 5; 3 becomes 1.
     */
    public int allowedCount() {
        if (this.resetPending) {
            return 0;
        }
        int packetCount = this.packetCount();
        if (this.dropPending && packetCount > 0) {
            if (--packetCount > 4) {
                packetCount /= 2;
            }
            else {
                --packetCount;
            }
        }
        return packetCount;
    }
    
    /**
     * Backlog in bytes, e.g. 5 packets at an average of 160 bytes give 800.
     */
    public int allowedBytes() {
        return this.allowedCount() * this.averagePacketSize();
    }
    
    /**
     * Takes the mean of the measured average (sizeSum / sampleCount) and the moving averageSize.
     * Example: 16000 bytes over 100 packets is 160, and with averageSize 170 the result is 165.
     * Without samples, or if that gives less than 1, it falls back to averageSize and then to 64.
     */
    public int averagePacketSize() {
        try {
            int size = 0;
            if (this.sampleCount > 0L) {
                size = (int)(this.sizeSum / this.sampleCount + this.averageSize) / 2;
            }
            if (size < 1) {
                size = this.averageSize;
                if (size < 1) {
                    size = 64;
                }
            }
            return size;
        }
        catch (final Throwable t) {
            return this.averageSize;
        }
    }
    
    /**
     * Types 0 and 1 are play stages; every other value, including unknown ones, counts as
     * recording.
     */
    boolean isRecordQueue() {
        switch (this.queueType) {
            case 0:
            case 1: {
                return false;
            }
            default: {
                return true;
            }
        }
    }
    
    /**
     * Runs one packet through the stage for queueType. Only the decode stage supplies its own
     * result; the other stages and the unknown-type case return true, and a missing session or
     * peer returns false. Timings are taken only when logLevel is at least 5.
     */
    boolean processPacket(final AudioPacket audioPacket) {
        try {
            if (this.stopped) {
                return false;
            }
            this.processStart = PhoneCore.now();
            boolean redHeader = true;
            if (this.config.logLevel >= 5 && (this.packetSize < 1 || this.config.logLevel >= 11)) {
                this.log(5, "EVENT, AudioQueue process " + audioPacket.describe());
            }
            if (this.packetSize < 1) {
                this.packetSize = 1;
            }
            switch (this.queueType) {
                case 0: {
                    if (this.session == null) {
                        return false;
                    }
                    redHeader = this.session.decode(audioPacket.data, audioPacket.length, audioPacket.codec, audioPacket.valid, audioPacket.marker, audioPacket.channel, audioPacket.muted, audioPacket.timestamp);
                    break;
                }
                case 1: {
                    if (this.session == null) {
                        return false;
                    }
                    this.session.play(audioPacket.data, audioPacket.length, audioPacket.channel);
                    break;
                }
                case 2: {
                    if (this.peer == null) {
                        return false;
                    }
                    this.peer.preprocess(audioPacket.data, audioPacket.length);
                    break;
                }
                case 3: {
                    if (this.peer == null) {
                        return false;
                    }
                    this.peer.encode(audioPacket.data, audioPacket.length);
                    break;
                }
                case 4: {
                    if (this.peer == null) {
                        return false;
                    }
                    this.peer.send(audioPacket.data, audioPacket.length);
                    break;
                }
                default: {
                    this.log(3, "WARNING, invalid audioqueue type " + PhoneCore.intToString(this.queueType));
                    break;
                }
            }
            if (this.config.logLevel >= 5) {
                this.lastDuration = PhoneCore.now() - this.processStart;
                // Any single packet taking over 800 ms gets a warning; the lighter event line
                // fires for the first timed packet, or for any over 10 ms when logLevel is 11 or
                // more.
                if (this.config.logLevel >= 3 && this.lastDuration > 800L) {
                    this.log(3, "WARNING, AudioQueue process took " + PhoneCore.longToString(this.lastDuration) + " msec for " + audioPacket.describe());
                }
                else if (this.config.logLevel >= 5 && (this.packetSize < 2 || (this.lastDuration > 10L && this.config.logLevel >= 11))) {
                    this.log(3, "EVENT, AudioQueue process took " + PhoneCore.longToString(this.lastDuration) + " msec for " + audioPacket.describe());
                }
                if (this.packetSize < 2) {
                    this.packetSize = 2;
                }
                // Packets shorter than 10 bytes are left out of the averages so tiny fragments do
                // not pull them down.
                if (audioPacket.length >= 10) {
                    this.sizeSum += audioPacket.length;
                    ++this.sampleCount;
                    this.timeSum += this.lastDuration;
                }
            }
            return redHeader;
        }
        catch (final Throwable t) {
            this.config.logException(3, "AudioQueueProcess", t);
            return false;
        }
    }
    
    /**
     * Decides whether a packet is real audio: it must be present, non-empty, valid and not muted.
     * The force flags in config skip the content check for record queues, play queues or both;
     * otherwise any non-zero byte in the first length bytes counts, so an all-zero buffer gives
     * false.
     */
    public boolean shouldProcess(final AudioPacket audioPacket) {
        if (audioPacket == null) {
            return false;
        }
        if (audioPacket.length < 1) {
            return false;
        }
        if (!audioPacket.valid) {
            return false;
        }
        if (audioPacket.muted) {
            return false;
        }
        if (this.config.forceRecordAudio && this.config.forcePlayAudio) {
            return true;
        }
        if (this.config.forceRecordAudio && this.isRecordQueue()) {
            return true;
        }
        if (this.config.forcePlayAudio && !this.isRecordQueue()) {
            return true;
        }
        for (int i = 0; i < audioPacket.length; ++i) {
            if (audioPacket.data[i] != 0) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Measures the backlog against config.maxQueueSize in bands. Above a third the score rises by
     * 1 per call, above half by 3, and above the maximum packets are dropped. True makes dequeue
     * return null for this round. Below a third the score decays: reset to 0 when empty, capped at
     * 100 and halved under 4 packets, capped at 160 and reduced by 1 under a fifth of the maximum.
     */
    private boolean checkOverflow() {
        try {
            final int allowedCount = this.allowedCount();
            if (allowedCount * 3 > this.config.maxQueueSize && !this.stopped && !this.config.shuttingDown) {
                ++this.overflowScore;
                if (allowedCount * 2 > this.config.maxQueueSize) {
                    this.overflowScore += 2;
                    if (allowedCount > this.config.maxQueueSize) {
                        try {
                            int dropCount;
                            // overflowCount tracks repeated overflows: it is cleared when the
                            // queue ran dry less than 10 s ago, reduced (after a cap of 3) within
                            // 30 s, reduced within 60 s, and then raised for this overflow.
                            if (this.overflowCount > 0 && this.lastOverflowTime != 0L) {
                                if (PhoneCore.now() - this.lastOverflowTime < 10000L) {
                                    this.overflowCount = 0;
                                }
                                else if (PhoneCore.now() - this.lastOverflowTime < 30000L) {
                                    if (this.overflowCount > 3) {
                                        this.overflowCount = 3;
                                    }
                                    --this.overflowCount;
                                }
                                else if (PhoneCore.now() - this.lastOverflowTime < 60000L) {
                                    --this.overflowCount;
                                }
                            }
                            ++this.overflowCount;
                            this.overflowScore = 150;
                            this.lastDropTime = PhoneCore.now();
                            // While the call status is below 12, and on record stages whose
                            // endpoint asks for low delay, only 4 packets are kept. Otherwise the
                            // queue drops a third, or half when overflow repeats after 20 s of no
                            // dry spell, or two thirds after 40 s.
                            if ((this.peer != null && this.peer.call != null && this.peer.call.status < 12) || (this.session != null && this.session.call != null && this.session.call.status < 12)) {
                                dropCount = allowedCount - 4;
                            }
                            else if ((this.queueType == 2 || this.queueType == 3 || this.queueType == 4) && this.peer != null && this.peer.call != null && this.peer.call.endpoint != null && this.peer.call.endpoint.lowDelay) {
                                dropCount = allowedCount - 4;
                            }
                            else if (this.overflowCount > 2 && (this.lastOverflowTime == 0L || PhoneCore.now() - this.lastOverflowTime > 40000L)) {
                                dropCount = allowedCount * 2 / 3;
                            }
                            else if (this.overflowCount > 1 && (this.lastOverflowTime == 0L || PhoneCore.now() - this.lastOverflowTime > 20000L)) {
                                dropCount = allowedCount / 2;
                            }
                            else {
                                dropCount = allowedCount / 3;
                            }
                            // Drops under 3 packets are skipped, but the call still reports true,
                            // so dequeue yields nothing this round.
                            if (dropCount < 3) {
                                if (this.config.logLevel >= 5) {
                                    this.log(5, "EVENT," + this.currentTypeName() + " queue size overflow " + PhoneCore.intToString(allowedCount) + "/" + PhoneCore.intToString((this.incoming == null) ? -1 : this.incoming.size()) + "/" + PhoneCore.intToString((this.batch == null) ? -1 : this.batch.size()) + "/" + PhoneCore.intToString(this.dequeued) + " (" + PhoneCore.intToString(this.averagePacketSize()) + "). dropp " + PhoneCore.intToString(dropCount) + " packets");
                                }
                                return true;
                            }
                            if (this.config.logLevel >= 3) {
                                this.log(3, "WARNING," + this.currentTypeName() + " queue size overflow " + PhoneCore.intToString(allowedCount) + "/" + PhoneCore.intToString((this.incoming == null) ? -1 : this.incoming.size()) + "/" + PhoneCore.intToString((this.batch == null) ? -1 : this.batch.size()) + "/" + PhoneCore.intToString(this.dequeued) + " (" + PhoneCore.intToString(this.averagePacketSize()) + "). dropp " + PhoneCore.intToString(dropCount) + " packets");
                            }
                            // Example: maximum 100, backlog 120, status at least 12 and a first
                            // overflow give dropCount 40 and keep 80.
                            final int keep = allowedCount - dropCount;
                            this.dropPackets(keep, 2);
                            // If the drop left more than 4 packets over the target, the queue is
                            // emptied outright by resetQueue.
                            if (this.allowedCount() > keep + 4) {
                                if (this.config.logLevel >= 3) {
                                    this.log(3, "WARNING," + this.currentTypeName() + " queue remove failed (" + PhoneCore.intToString(this.incoming.size()) + "/" + PhoneCore.intToString(keep) + ")");
                                }
                                this.resetQueue(2);
                            }
                        }
                        catch (final Throwable t) {
                            this.config.logException(3, "AudioQueueAddDataOverflow", t);
                            this.resetQueue(5);
                        }
                        return true;
                    }
                }
                // Between half and the full maximum the score climbs by 3 per call; past 200, with
                // no dry spell for 20 s and no drop within 100 ms, dequeue is made to skip a round
                // and the score returns to 150.
                if (this.overflowScore > 200 && (this.lastOverflowTime == 0L || PhoneCore.now() - this.lastOverflowTime > 20000L) && (this.lastDropTime == 0L || PhoneCore.now() - this.lastDropTime > 100L)) {
                    if (this.config.logLevel >= 5) {
                        this.log(5, "EVENT," + this.currentTypeName() + " dropp one packet on queue size " + PhoneCore.intToString(this.allowedCount()) + "/" + PhoneCore.intToString(this.packetCount()) + "/" + PhoneCore.intToString((this.incoming == null) ? -1 : this.incoming.size()) + "/" + PhoneCore.intToString((this.batch == null) ? -1 : this.batch.size()) + "/" + PhoneCore.intToString(this.dequeued) + " (" + PhoneCore.intToString(this.averagePacketSize()) + "). dropp one packet on subshigh " + PhoneCore.intToString(this.overflowScore));
                    }
                    this.overflowScore = 150;
                    this.lastDropTime = PhoneCore.now();
                    return true;
                }
                return false;
            }
            else {
                if (this.overflowScore > 0) {
                    if (allowedCount < 1) {
                        this.overflowScore = 0;
                    }
                    else if (allowedCount < 4) {
                        if (this.overflowScore > 100) {
                            this.overflowScore = 100;
                        }
                        this.overflowScore /= 2;
                    }
                    else if (allowedCount < this.config.maxQueueSize / 5) {
                        if (this.overflowScore > 160) {
                            this.overflowScore = 160;
                        }
                        --this.overflowScore;
                    }
                    // Raising lastDropTime while the score decays holds off the skip above for 100
                    // ms after any recent pressure.
                    this.lastDropTime = PhoneCore.now();
                }
                return false;
            }
        }
        catch (final Throwable t2) {
            this.config.logException(3, "AudioQueueCheckQueueMaxSize", t2);
            return false;
        }
    }
    
    /**
     * Refuses the packet when the backlog estimate is above twice config.maxQueueSize, warning at
     * most once every 2 s; returns true once the packet is in the list, even if a later step
     * throws.
     */
    public boolean addPacket(final AudioPacket audioPacket) {
        boolean b = false;
        try {
            if (this.incoming == null || audioPacket == null) {
                return false;
            }
            if (this.config.logLevel >= 5 && (this.firstAdd || this.config.logLevel >= 11)) {
                this.log(5, "EVENT, AudioQueue add " + audioPacket.describe());
            }
            this.firstAdd = false;
            if (this.allowedCount() > this.config.maxQueueSize * 2) {
                if (this.config.logLevel >= 3 && (this.lastWarnTime == 0L || PhoneCore.now() - this.lastWarnTime > 2000L)) {
                    this.lastWarnTime = PhoneCore.now();
                    this.log(3, "WARNING," + this.currentTypeName() + " queue size overflow " + PhoneCore.intToString(this.config.maxQueueSize) + " " + PhoneCore.intToString(this.allowedCount()) + "/" + PhoneCore.intToString((this.incoming == null) ? -1 : this.incoming.size()) + "/" + PhoneCore.intToString((this.batch == null) ? -1 : this.batch.size()) + "/" + PhoneCore.intToString(this.dequeued) + ". ignore.");
                }
                return false;
            }
            if (audioPacket.length > 0) {
                if (!this.sizeKnown) {
                    this.averageSize = audioPacket.length;
                    this.sizeKnown = true;
                }
                else {
                    // Weighted average giving the new length a fifth: average 160 and a 200-byte
                    // packet give (640 + 200) / 5 = 168.
                    this.averageSize = (this.averageSize * 4 + audioPacket.length) / 5;
                }
            }
            synchronized (this.incoming) {
                this.incoming.add(audioPacket);
                b = true;
                // Wakes the worker if it is waiting in dequeue on this list.
                this.incoming.notify();
            }
            // Reports audio activity once per queue, the first time real audio arrives while the
            // call status is from 11 to 14.
            if (this.state < 3 && !this.stopped && !this.config.shuttingDown && this.shouldProcess(audioPacket)) {
                if (this.session != null && this.session.call != null && this.session.call.status >= 11 && this.session.call.status < 15) {
                    this.state = 3;
                    this.config.reportAudioActivity(this, "audioqueue02 " + this.currentTypeName());
                }
                else if (this.peer != null && this.peer.call != null && this.peer.call.status >= 11 && this.peer.call.status < 15) {
                    this.state = 3;
                    this.config.reportAudioActivity(this, "audioqueue03 " + this.currentTypeName());
                }
            }
        }
        catch (final Throwable t) {
            this.config.logException(3, "AudioQueueAddData", t);
        }
        return b;
    }
    
    /**
     * Order matters: a pending reset wins over overflow handling, which wins over a requested
     * drop, and each of these returns null so the run loop simply asks again. Only after those are
     * packets handed out, first from batch, then from incoming.
     */
    public AudioPacket dequeue() {
        try {
            if (this.incoming == null || this.batch == null) {
                return null;
            }
            if (this.resetPending) {
                this.resetPending = false;
                this.dropPending = false;
                this.resetQueue(1);
                this.lastActivity = PhoneCore.now();
                return null;
            }
            if (this.checkOverflow()) {
                this.lastActivity = PhoneCore.now();
                return null;
            }
            if (this.dropPending) {
                this.dropPending = false;
                // A drop without a keep target is only carried out when more than 4 packets wait;
                // in every case the request is cleared.
                if (this.keepCount > 0 || this.packetCount() > 4) {
                    this.dropPackets(-1, 1);
                }
                this.lastActivity = PhoneCore.now();
                return null;
            }
            if (!this.batch.isEmpty()) {
                if (this.batch.size() > this.dequeued) {
                    // Advance first, then read the previous index: with a batch of 5 and dequeued
                    // 2, index 2 is returned and dequeued becomes 3.
                    ++this.dequeued;
                    return (AudioPacket) this.batch.get(this.dequeued - 1);
                }
                // The batch is fully used, so it is emptied before refilling from incoming.
                this.batch.clear();
            }
            synchronized (this.incoming) {
                // The timed waits let the loop notice resetPending and dropPending, which are set
                // without a notify; each pass also stamps lastOverflowTime as the moment the queue
                // was found empty.
                while (this.incoming != null && this.incoming.isEmpty() && !this.stopped && !this.resetPending && !this.dropPending) {
                    this.lastOverflowTime = PhoneCore.now();
                    if (this.config.shuttingDown) {
                        this.incoming.wait(10L);
                    }
                    else {
                        this.incoming.wait(100L);
                    }
                }
                if (this.incoming == null || this.incoming.isEmpty() || this.stopped || this.resetPending) {
                    return null;
                }
                // A single packet is taken straight from incoming; with more, all are moved to
                // batch under one lock, the first is returned and dequeued starts at 1.
                if (this.incoming.size() == 1) {
                    return (AudioPacket) this.incoming.remove(0);
                }
                this.dequeued = 1;
                this.batch.addAll(this.incoming);
                this.incoming.clear();
            }
            if (!this.stopped && !this.resetPending) {
                return (AudioPacket) this.batch.get(0);
            }
        }
        catch (final Throwable t) {
            if (!this.config.shuttingDown) {
                this.config.logException(3, "AudioQueueGetData", t);
            }
        }
        return null;
    }
    
    /**
     * Worker loop: pulls packets through dequeue and processes them until stopped, reporting audio
     * flow once per queue the first time real audio is processed during a call with status 11 to
     * 14.
     */
    @Override
    public void run() {
        try {
            // Local step marker named in the exception log to show where a failure happened; it is
            // separate from the counter field.
            int counter = 0;
            this.config.registerThread("AudioQueue_" + this.currentTypeName());
            if (this.config.logLevel >= 5) {
                this.log(5, "EVENT, start audio queue");
            }
            this.state = 0;
            this.running = true;
            AudioPacket dequeue = null;
            while (!this.stopped) {
                counter = 2;
                try {
                    counter = 3;
                    dequeue = this.dequeue();
                    counter = 18;
                    if (dequeue != null) {
                        if (this.stopped) {
                            break;
                        }
                        if (this.state < 4 && this.shouldProcess(dequeue)) {
                            if (this.session != null && this.session.call != null && this.session.call.status >= 11 && this.session.call.status < 15) {
                                this.state = 4;
                                counter = 104;
                                this.config.reportAudioFlow("audioqueue2 " + this.currentTypeName());
                            }
                            else if (this.peer != null && this.peer.call != null && this.peer.call.status >= 11 && this.peer.call.status < 15) {
                                this.state = 4;
                                counter = 104;
                                this.config.reportAudioFlow("audioqueue3 " + this.currentTypeName());
                            }
                        }
                        counter = 19;
                        this.processPacket(dequeue);
                    }
                    counter = 20;
                }
                catch (final Throwable t) {
                    this.config.logException(3, "AudioQueuethread " + PhoneCore.intToString(counter), t);
                    if (this.stopped || this.config.shuttingDown) {
                        continue;
                    }
                    // A short pause after a failure keeps a repeating error from spinning the
                    // thread, except while stopping or shutting down.
                    PhoneCore.sleepMillis(8L);
                }
            }
            if (!this.config.shuttingDown && this.config.logLevel >= 5) {
                this.log(5, "EVENT, stop audio queue " + PhoneCore.intToString(this.queueId));
            }
            // Clears and wakes the queue when the loop ends; stats are not logged again here,
            // since stopped is already true.
            this.shutdown();
        }
        catch (final Throwable t2) {
            PhoneCore.logFatal("FATALCATCH: gh45fff");
        }
        // Cleared even after a fatal error, so running marks whether the loop is still active.
        this.running = false;
    }
}
