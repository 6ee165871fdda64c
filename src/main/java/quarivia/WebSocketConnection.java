/*
 * Wraps a byte stream in WebSocket framing for a PhoneCore, acting as either server or client.
 * parseReceived takes raw received bytes. During the handshake it parses the HTTP upgrade: a
 * server answers the client's request with a 101 response, and a client waits for that response.
 * After the handshake it splits out one frame, unmasks its payload into the caller's array and
 * returns the payload length, caching partial or surplus bytes in cacheBuffer for the next call.
 * encodeFrame works the other way: it wraps outgoing bytes in a frame header in place, or passes
 * handshake text and raw data through unchanged. Both methods share state, websocketFlag and
 * errorCount, and replies that must be sent back (handshake response, pong, close) are left in
 * output for the caller to collect.
 */
package quarivia;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * Acts as server until startClient is called; that call flips isServer and moves to state HTTP,
 * and both parseReceived and encodeFrame use isServer to decide whether frames carry a mask.
 */
public class WebSocketConnection {
    /**
     * Owner for logging, settings and text helpers; most methods read client.logLevel without a
     * null check, so it must be set by the constructor.
     */
    PhoneCore client = null;

    /**
     * Zero tells encodeFrame to choose text or binary by itself.
     */
    public static final int OPCODE_UNKNOWN = 0x0;
    /**
     * Real opcodes occupy the low four bits of the first header byte, so these values from 0xF0
     * upward cannot collide with one; in this class only opcodeName uses them.
     */
    public static final int FRAME_EMPTY = 0xF0;
    public static final int FRAME_ERROR = 0xF1;
    public static final int FRAME_INCOMPLETE = 0xF2;
    public static final int OPCODE_TEXT = 0x1;
    public static final int OPCODE_BINARY = 0x2;
    public static final int OPCODE_PING = 0x9;
    public static final int OPCODE_PONG = 0xA;
    public static final int FRAME_OPENING = 0xF3;
    public static final int OPCODE_CLOSE = 0x8;

    /**
     * Upper bound in bytes for one received chunk, for the cached total and for a whole frame;
     * parseReceived rejects len at or above it and cacheInput caps growth at it.
     */
    public int maxBufferSize = 16000;
    /**
     * Extra bytes allocated past cacheCapacity on every cache array and on the copy parseReceived
     * builds from the cache; also added to the required size when the cache grows.
     */
    public static final int CACHE_PADDING = 256;
    /**
     * An errorCount above this makes getReadiness report -1 and turns most parseReceived error
     * results from -1 into -2.
     */
    public static final int MAX_ERROR_COUNT = 100;
    public static final int CACHE_MIN_EXPAND = 1000;

    /**
     * States are ordered and compared with < and >=; for example anything at or above CLOSED makes
     * parseReceived return -2 and encodeFrame send nothing, so new states must keep this order.
     */
    public static final int STATE_INIT = 0;
    public static final int STATE_HTTP = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_CLOSING = 3;
    public static final int STATE_CLOSED = 4;
    public static final int STATE_DESTROYED = 5;
    public static final int STATE_UNKNOWN = 6;

    public int state = STATE_INIT;
    int websocketFlag = -1; // is websocket? if unknown, then -1, if yes then 1, if no then 0
    /**
     * Number of valid bytes at the start of cacheBuffer; zero means the cache is empty even while
     * the array stays allocated.
     */
    int cacheLength = 0;
    /**
     * Grows by 1 for soft problems, 10 for rejected input and 20 for receiving while closing or a
     * bad length; a good data frame or a completed client handshake resets it to 0.
     */
    int errorCount = 0;
    /**
     * Usable size of cacheBuffer, not counting the CACHE_PADDING tail; close zeroes it so the next
     * cacheInput reallocates.
     */
    int cacheCapacity = 0;
    byte[] cacheBuffer = null;
    boolean hasOutput = false;
    /**
     * Reply left for the caller: handshake response, close frame, pong or keep-alive answer, valid
     * only while hasOutput is true.
     */
    String output = "";
    boolean isServer = true;
    /**
     * Shared by all instances; each constructor increments it and takes the new value as its
     * connectionId for log lines.
     */
    static int instanceCount = 0;
    int connectionId = 0;
    /**
     * Set when bytes beyond a complete frame or handshake were put in the cache, so
     * hasPendingFrame tells the caller to call parseReceived again with len 0.
     */
    boolean hasExtraData = false;
    /**
     * Only printed in the labels of exception log entries.
     */
    int errorContext = 0;
    /**
     * Key XORed into every payload encodeFrame sends in client role, and written into the frame
     * header after the length.
     */
    byte[] maskKey = null;
    int frameType = -1; // 0 for binary, 1 for text, -1 for unknown
    int reserved = -1;
    /**
     * Tick count at construction; encodeFrame may delay an early client send that falls within 100
     * ticks of it.
     */
    long connectTime = 0;
    /**
     * Set by parsePayloadLength as a side effect (0 or 2) and read afterwards by parseReceived to
     * locate the mask and payload, so it is only meaningful right after that call.
     */
    int extLengthSize = 0;
    /**
     * Base64 handshake key, created once by getClientKey and reused for later requests on this
     * connection.
     */
    String clientKey = "";
    /**
     * Fixed GUID from the WebSocket standard that computeAcceptKey appends to the client key
     * before hashing.
     */
    private static final String WEBSOCKET_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    byte[] pendingBuffer = null;
    /**
     * Shared by all instances and advanced by each buildHandshakeRequest.
     */
    static int requestCounter = 0;
    /**
     * Header lines appended to both the handshake request and the response; a missing trailing
     * CRLF is added to this field the first time it is used.
     */
    String extraHeaders = "";

    /**
     * Gives the connection its sequence id and the client-role mask key, and records connectTime.
     */
    public WebSocketConnection(PhoneCore c) {
        client = c;
        instanceCount++;
        connectionId = instanceCount;
        maskKey = new byte[4];
        maskKey[0] = 0x12;
        maskKey[1] = 0x34;
        maskKey[2] = 0x56;
        maskKey[3] = 0x78;
        connectTime = PhoneCore.getTickCount();
    }

    /**
     * Drops the message when there is no client, or when level is above 1 and above
     * client.logDisplayLevel. Levels 0 and 1 with a display level up to 5 are written bare;
     * everything else gets a suffix with connection id, state, websocket status, role and, when
     * positive, the error count. Example: level 6 with display level 8 passes the filter and gets
     * the suffix. Callers check client.logLevel, a separate field, before building the text.
     */
    void log(int level, String msg) {
        if (client == null || (level > 1 && level > client.logDisplayLevel))
            return;

        if (level < 2 && client.logDisplayLevel <= 5) {
            client.writeLog(level, msg);
            return;
        }

        String text = msg + " [websocket " + (PhoneCore.formatInt(connectionId) + " " + stateName(state) + "/" + getWebsocketStatus() + " " + (isServer ? "server" : "client")) + (errorCount <= 0 ? "" : " er: " + PhoneCore.intToString(errorCount)) + "]";
        client.writeLog(level, text);
    }

    /**
     * With full false the connection moves to CLOSED and forgets queued output and cached bytes,
     * but keeps the arrays; with full true it also moves to DESTROYED and drops the arrays.
     * DESTROYED is final, so any later call returns at once.
     */
    void close(boolean full) {
        try {
            if (state >= STATE_DESTROYED) {
                return;
            } else {
                changeState(STATE_CLOSED, 1);
                hasOutput = false;
                hasExtraData = false;
                cacheLength = 0;
                cacheCapacity = 0;
                output = "";

                if (full) {
                    if (client.logLevel >= 6) {
                        log(6, "WARNING, (websocket) closing from dtor");
                    }
                    changeState(STATE_DESTROYED, 2);
                    cacheBuffer = null;
                    pendingBuffer = null;
                }

                return;
            }
        } catch (Throwable t) {
            client.logException(3, "websocket.Close (" + PhoneCore.formatInt(errorContext) + ")", t);
        }
    }

    /**
     * Reads a big-endian 16-bit value at offset, the order ByteBuffer uses by default; callers
     * mask with 0xFFFF to get it unsigned, so bytes 0x01 0x00 give 256.
     */
    short readShort(byte[] data, int offset, int len) {
            ByteBuffer buffer = ByteBuffer.wrap(data, offset, len);
            return buffer.getShort();
    }

    /**
     * Big-endian two-byte form of value; a cast such as (short)65535 still yields 0xFF 0xFF, so
     * frame lengths up to 65535 come out as the right bytes.
     */
    byte[] shortToBytes(short value) {
            byte[] buffer = new byte[2];
            ByteBuffer bb = ByteBuffer.wrap(buffer);
            bb.putShort(value);
            return buffer;
    }

    void writeShort(short value, byte[] data, int offset) {
        byte[] bytes = shortToBytes(value);
        System.arraycopy(bytes, 0, data, offset, bytes.length);
    }

    /**
     * Returns the payload length from the header, -1 when the header bytes are not all here yet,
     * or -2 for the 64-bit length form, which is refused. The 7-bit field in the second byte, with
     * the mask bit removed, is taken as is up to 125; 126 means the real length follows in the
     * next two bytes. Example: second byte 0xFE followed by 0x00 0xC8 gives 200 and extLengthSize
     * 2.
     */
    int parsePayloadLength(byte[] buff, int len) {
        if (len < 2)
            return -1;
        
        int pl = buff[1] & 127;
        extLengthSize = 0;

        // Marker 126 needs 2 + 2 header bytes and 127 needs 2 + 8 before the length can be read;
        // fewer means waiting for more data.
        if (pl == 126 && len < 4 || pl == 127 && len < 10) {
            if (client.logLevel >= 5) {
                log(5, "WARNING, (websocket) payload error a " +PhoneCore.formatInt(pl ) + " " + PhoneCore.formatInt(len));
            }

            return -1;
        }

        if (pl == 127 && (buff[3] & 0x80) != 0) {
            if (client.logLevel >= 5) {
                log(5, "WARNING, (websocket) payload error b " +PhoneCore.formatInt(pl ) + " " + PhoneCore.formatInt(len));
            }

            return -2;
        }

        // Extract packet_len
        if (pl == 126) {
            extLengthSize = 2;
            pl = readShort(buff, 2, extLengthSize)  & 0xFFFF;
        } else if (pl == 127) {
            if (client.logLevel >= 5) {
                log(5, "WARNING, (websocket) no 64bit mode");
            }

            return -2;
        }

        return pl;
    }

    /**
     * True when a previous parseReceived left a further frame or post-handshake bytes in the cache
     * and the connection is still usable; the caller then calls parseReceived with len 0 to
     * process them.
     */
    public boolean hasPendingFrame() {
        return hasExtraData && getReadiness() > 0 && cacheLength > 0 && cacheBuffer != null;
    }

    public boolean getHasOutput() {
        return hasOutput;
    }

    public String getOutput() {
        if (!hasOutput)
            return "";
        else
            return output;
    }

    /**
     * Called after the reply has been sent, so the same output is not returned again.
     */
    public void clearOutput() {
        hasOutput = false;
        output = "";
    }

    // 1: working, 0: failed, -1: failed permanently
    int getReadiness() {
        // Order matters: a not-websocket flag or a closed state reports 0 before the error limit
        // is checked, so a closed connection never reports permanent failure. Otherwise the flag
        // itself is returned, so a connection whose type is still undecided reports -1.
        if (websocketFlag == 0)
            return 0;

        if (state >= STATE_CLOSED)
            return 0;

        if (errorCount > MAX_ERROR_COUNT)
            return -1;

        // Only CLOSING reaches this test, since CLOSED and later returned above.
        if (state >= STATE_CLOSING)
            return -1;

        return websocketFlag;
    }

    /**
     * Switches to client role in HTTP state; parseReceived then waits for the server's handshake
     * response and encodeFrame masks outgoing frames.
     */
    public void startClient() {
        changeState(STATE_HTTP, 3);
        websocketFlag = 1;
        isServer = false;
    }

    /**
     * reason is only a code shown in the log line; a change to the current state is ignored and
     * not logged.
     */
    void changeState(int newState, int reason) {
        if (newState != state) {
            if (client.logLevel >= 9)
                log(9, "EVENT, (websocket) switch state from " + stateName(state) + " to " + stateName(newState) + " by " + PhoneCore.intToString(reason));
            state = newState;
        }
    }

    public void connect() {
        startConnect(20);
    }

    /**
     * Moves to CONNECTED, replacing a negative reason with 4 for the log. An undecided
     * websocketFlag becomes 1, but a flag of 0 left by a failed handshake stays 0.
     */
    public void startConnect(int reason) {
        if (reason < 0)
            reason = 4;

        changeState(STATE_CONNECTED, reason);
        
        if (websocketFlag < 0)
            websocketFlag = 1;
    }

    /**
     * Appends len bytes from data at offset to cacheBuffer and returns true. Returns false when
     * there is nothing to add, or when the chunk alone exceeds maxBufferSize, which also empties
     * the cache.
     */
    boolean cacheInput(byte[] data, int offset, int len) {
        if (len < 1 || data == null) {
            if (client.logLevel >= 5)
                log(5, "WARNING, (websocket) caching no input. offset: " + PhoneCore.numberToString(offset) + ", len: " + PhoneCore.numberToString(len) + ", existing: " + PhoneCore.numberToString(cacheLength));
            return false;
        }

        if (len > maxBufferSize) {
            if (client.logLevel >= 5)
                log(5, "WARNING, (websocket) caching buff overflow1. offset: " + PhoneCore.numberToString(offset) + ", len: " + PhoneCore.numberToString(len) + ", existing: " + PhoneCore.numberToString(cacheLength));
            cacheLength = 0;
            return false;
        }

        // When data is cacheBuffer itself starting at 0, the bytes are already in place, so only
        // the length is taken over.
        if (data == cacheBuffer && offset == 0) {
            if (client.logLevel >= 12)
                log(12, "EVENT, (websocket) caching ignored for same buff. offset: " + PhoneCore.numberToString(offset) + ", len: " + PhoneCore.numberToString(len) + ", existing: " + PhoneCore.numberToString(cacheLength));
            cacheLength = len;
            return true;
        }

        // The old cached bytes are dropped here, but the method goes on to store the new chunk
        // alone.
        if (len + cacheLength > maxBufferSize) {
            if (client.logLevel >= 5)
                log(5, "WARNING, (websocket) caching buff overflow2. offset: " + PhoneCore.numberToString(offset) + ", len: " + PhoneCore.numberToString(len) + ", existing: " + PhoneCore.numberToString(cacheLength));
            cacheLength = 0;
        }

        if (client.logLevel >= 12) {
            if (data == cacheBuffer)
                log(12, "EVENT, (websocket) caching (recache). offset: " + PhoneCore.numberToString(offset) + ", len: " + PhoneCore.numberToString(len) + ", existing: " + PhoneCore.numberToString(cacheLength) + ", total: " + PhoneCore.numberToString(len + cacheLength) + ", capacity: " + PhoneCore.numberToString(cacheCapacity));
            else
                log(12, "EVENT, (websocket) caching. offset: " + PhoneCore.numberToString(offset) + ", len: " + PhoneCore.numberToString(len) + ", existing: " + PhoneCore.numberToString(cacheLength) + ", total: " + PhoneCore.numberToString(len + cacheLength) + ", capacity: " + PhoneCore.numberToString(cacheCapacity));
        }

        // First allocation: with capacity below CACHE_PADDING, as after construction or close, 512
        // is used even for larger chunks, which the growth step below then handles; the array gets
        // CACHE_PADDING more. Example: a first 30-byte chunk gives capacity 512 and an array of
        // 768.
        if (cacheBuffer == null) {
            int k = len + 128;
            if (cacheCapacity < CACHE_PADDING)
                k = 512;
            if (k > maxBufferSize)
                k = maxBufferSize;
            cacheBuffer = new byte[CACHE_PADDING + k];
            cacheCapacity = k;
        }

        // Grows when the chunk does not fit, or when it would leave fewer than 64 spare bytes
        // while the total is still under maxBufferSize. The new capacity is total + CACHE_PADDING,
        // raised to 1024 when that is below 512 and capped at maxBufferSize. Example: capacity
        // 512, 400 cached, 100 new: 500 + 64 > 512, so capacity becomes 756.
        if (len + cacheLength > cacheCapacity || len + cacheLength + 64 > cacheCapacity && len + cacheLength < maxBufferSize) {
            int k = len + cacheLength + CACHE_PADDING;
            if (k < 512)
                k = 1024;
            if (k > maxBufferSize)
                k = maxBufferSize;
            if (client.logLevel >= 12)
                log(12, "EVENT, (websocket) caching expand capacity to " + PhoneCore.numberToString(k));

            // The old contents are saved to a temporary array because cacheBuffer is replaced
            // below.
            byte[] temp = null;
            if (cacheLength > 0) {
                temp = new byte[cacheLength];
                System.arraycopy(cacheBuffer, 0, temp, 0, cacheLength);
            }

            byte[] copyBuffer = null;
            // When the source is the cache array itself (re-caching part of it), the chunk is
            // copied out first, since the old array is dropped before the append.
            if (data == cacheBuffer) {
                copyBuffer = new byte[len];
                System.arraycopy(data, offset, copyBuffer, 0, len);
            }
            
            cacheBuffer = null;
            cacheBuffer = new byte[CACHE_PADDING + k];
            cacheCapacity = k;
            if (temp != null) {
                System.arraycopy(temp, 0, cacheBuffer, 0, cacheLength);
                temp = null;
            }
            if (copyBuffer != null) {
                System.arraycopy(copyBuffer, 0, cacheBuffer, cacheLength, len);
                copyBuffer = null;
            } else {
                System.arraycopy(data, offset, cacheBuffer, cacheLength, len);
            }
        } else {
            // Enough room: append in place after the existing bytes.
            System.arraycopy(data, offset, cacheBuffer, cacheLength, len);
        }

        cacheLength += len;
        return true;
    }

    /**
     * Handles one receive call. Returns the payload length of a data frame now in data from index
     * 0; 0 when nothing is delivered (bytes cached, handshake handled, control frame); len when
     * the input looks like plain HTTP for the caller; -1 on a recoverable error; and -2 when
     * closed, closing or past MAX_ERROR_COUNT. data must be writable and long enough for the
     * payload, because the payload is written back into it. Only one frame is handled per call;
     * leftover bytes are cached and flagged in hasExtraData.
     */
    public synchronized int parseReceived(byte[] data, int len) {
        try {
            if (client.logLevel >= 9)
                log(9, "EVENT, (websocket) processing recv. current: " + PhoneCore.formatInt(len) + " (in cache: " + PhoneCore.formatInt(cacheLength) + ")");

            if (state >= STATE_CLOSED)
                return -2;

            // A reply from the previous call is discarded here, so the caller must take it before
            // calling again.
            hasOutput = false;

            // Each receive while closing adds 20 errors, so starting with no errors the first five
            // calls return -1 and the sixth returns -2.
            if (state >= STATE_CLOSING) {
                if (client.logLevel >= 5)
                    log(5, "WARNING, (websocket) recv on closed");
                
                if (websocketFlag > 0)
                    websocketFlag = -1;

                errorCount += 20;
                if (errorCount > MAX_ERROR_COUNT)
                    return -2;
                else
                    return -1;
            }

            // A zero-length call is allowed only to drain a pending cached frame; otherwise there
            // is nothing to do.
            if (data == null || len < 1 && !hasPendingFrame()) {
                if (client.logLevel >= 5)
                    log(5, "WARNING, (websocket) no input " + PhoneCore.numberToString(len));
                return 0;
            }

            // Cleared before processing; it is set again below only if this call leaves more bytes
            // behind.
            if (hasExtraData)
                hasExtraData = false;

            if (len >= maxBufferSize) {
                if (client.logLevel >= 5)
                    log(5, "WARNING, (websocket) too big input " + PhoneCore.numberToString(len) + " " + PhoneCore.numberToString(maxBufferSize));
                errorCount += 10;
                if (errorCount > MAX_ERROR_COUNT)
                    return -2;
                else
                    return -1;
            }

            byte[] buff = data;
            // New bytes are appended to the cache, and the whole cache is copied into a fresh
            // padded array that becomes buff, so parsing always starts at a frame or header
            // boundary; the cache is then emptied. Example: 3 cached bytes plus 20 new give buff
            // with len 23. If the two together reach maxBufferSize, the cache is thrown away and
            // only the new bytes are parsed.
            if (cacheLength > 0 && cacheBuffer != null) {
                if (len + cacheLength >= maxBufferSize) {
                    if (client.logLevel >= 5)
                        log(5, "WARNING, (websocket) recv buffer overflow " + PhoneCore.formatInt(len) + " " + PhoneCore.formatInt(cacheLength) + " " + PhoneCore.formatInt(maxBufferSize) + " ");
                    cacheLength = 0;
                } else {
                    if (client.logLevel >= 9)
                        log(9, "EVENT, (websocket) load cache. current: " + PhoneCore.formatInt(len) + " (in cache: " + PhoneCore.formatInt(cacheLength) + ")");

                    // len is 0 when draining a pending frame, so nothing is appended then.
                    if (len > 0 && !cacheInput(buff, 0, len)) {
                        cacheLength = 0;
                        return -1;
                    }

                    buff = new byte[CACHE_PADDING + cacheLength];
                    System.arraycopy(cacheBuffer, 0, buff, 0, cacheLength);
                    len = cacheLength;
                    cacheLength = 0;
                    if (client.logLevel >= 12)
                        log(12, "EVENT, (websocket) cache loaded. len: " + PhoneCore.formatInt(len));
                }
            }

            // Client waiting for the server's response: the whole header block must be present
            // before the connection moves to CONNECTED, and until then each chunk is cached and
            // counted as one error.
            if (state == STATE_HTTP && !isServer) {
                if (containsHeaderEnd(buff, len)) {
                    if (client.logLevel >= 6) {
                        // Fixed positions of a status line such as HTTP/1.1 101 are checked only
                        // to choose the log message; any complete response is accepted.
                        if (len > 14 && buff[0] == 'H' && buff[1] == 'T' && buff[2] == 'T' && buff[3] == 'P' && buff[4] == '/' && buff[9] == '1' && buff[10] == '0' && buff[11] == '1')
                            log(8, "EVENT, (websocket) 101 answer received");
                        else
                            log(6, "EVENT, (warn) (websocket) unknow answer instead of 101:\r\n" + PhoneCore.bytesToText(buff, 0, len));
                    }

                    // Handshake done: CONNECTED, and the error count restarts from zero.
                    startConnect(5);
                    errorCount = 0;

                    if (client.logLevel >= 10)
                        log(6, "EVENT, (websocket) receiving HTTP answer as client completed B " + PhoneCore.intToString(len) + " " + PhoneCore.intToString(cacheLength));
                    if (client.logLevel >= 6) {
                        if (buff[len - 1] != '\n' || buff[len - 2] != '\r' || buff[len - 3] != '\n' || buff[len - 4] != '\r')
                            log(6, "EVENT, (warn) (websocket) crlf not at the end:\r\n" + PhoneCore.bytesToText(buff, 0, len));
                    }

                    // Bytes after the header end start the first frame and are kept for the caller.
                    int headerEnd = findHeaderEnd(buff, len);
                    // findHeaderEnd returns the index after the first blank line. Example: 129
                    // bytes whose blank line ends at index 120 leave bytes 121 to 128 in the
                    // cache.
                    if (headerEnd > 0 && headerEnd < len && cacheInput(buff, headerEnd, len - headerEnd))
                        hasExtraData = true;

                    return 0;
                } else {
                    if (client.logLevel >= 10)
                        log(6, "EVENT, (websocket) receiving HTTP as client in progress " + PhoneCore.intToString(len) + " " + PhoneCore.intToString(cacheLength) + ":\r\n" + PhoneCore.bytesToText(buff, 0, len));

                    errorCount++;
                    if (errorCount > MAX_ERROR_COUNT)
                        return -2;

                    if (!cacheInput(buff, 0, len)) {
                        cacheLength = 0;
                        websocketFlag = 0;
                        errorCount += 10;
                        if (errorCount > MAX_ERROR_COUNT)
                            return -2;
                        else
                            return -1;
                    }

                    return 0;
                }
            }

            // Input that starts like an HTTP status line (HTTP/ with a space at index 8), or like
            // a GET request for a client or after the handshake, is not framed data. It is
            // returned unchanged as len for the caller to handle, and INIT moves to HTTP.
            if (len > 9 && ((buff[0] == 'H' && buff[1] == 'T' && buff[2] == 'T' && buff[3] == 'P' && buff[4] == '/' && buff[8] == ' ' || (!isServer || state > STATE_HTTP) && buff[0] == 'G' && buff[1] == 'E' && buff[2] == 'T' && buff[3] == ' '))) {
                if (state > STATE_HTTP) {
                    if (client.logLevel >= 6)
                        log(6, "WARNING, (websocket) receiving HTTP while state is " + getCurrentStateName() + " " + PhoneCore.intToString(len) + " " + PhoneCore.intToString(cacheLength));
                } else {
                    if (state == STATE_INIT) {
                        if (client.logLevel >= 11)
                            log(11, "EVENT, (websocket) receiving HTTP in progress A " + PhoneCore.intToString(len) + " " + PhoneCore.intToString(cacheLength));
                        changeState(STATE_HTTP, 7);
                    } else {
                        if (client.logLevel >= 11)
                            log(11, "EVENT, (websocket) receiving HTTP in progress B " + PhoneCore.intToString(len) + " " + PhoneCore.intToString(cacheLength));
                    }
                }

                // Each such message counts as an error, so a long run of them ends in -2.
                errorCount++;
                if (errorCount > MAX_ERROR_COUNT)
                    return -2;
                else
                    return len;
            }

            // Server before the handshake completes: the client's GET upgrade request is expected.
            if (state <= STATE_HTTP && isServer) {
                // Fewer than 4 bytes cannot yet be checked for GET, so they are cached.
                if (len < 4) {
                    if (client.logLevel >= 6)
                        log(6, "EVENT, (websocket) caching a " + PhoneCore.formatInt(len) + " " + PhoneCore.formatInt(cacheLength));

                    errorCount++;
                    if (websocketFlag > 0)
                        websocketFlag = -1;

                    if (!cacheInput(buff, 0, len)) {
                        cacheLength = 0;
                        websocketFlag = 0;
                        errorCount += 10;
                        if (errorCount > MAX_ERROR_COUNT)
                            return -2; 
                        else
                            return -1;
                    }

                    return 0;
                }

                boolean ok = true;
                // The first non-GET input, with the error count still 0, is tolerated as an early
                // frame and falls through to frame parsing with ok false; a later one marks the
                // peer as not a websocket.
                if (buff[0] != 'G' || buff[1] != 'E' || buff[2] != 'T' || buff[3] != ' ') {
                    if (errorCount < 1) {
                        if (client.logLevel >= 5)
                            log(5, "EVENT, (warn) (websocket) might recv SIP before full connect");
                        ok = false;
                        errorCount++;
                    } else {
                        if (client.logLevel >= 5)
                            log(5, "WARNING, (websocket) not http get");

                        websocketFlag = 0;
                        errorCount += 10;
                        if (errorCount > MAX_ERROR_COUNT)
                            return -2; 
                        else
                            return -1;
                    }
                }

                if (ok) {
                    // A request without its blank line yet is cached until the rest arrives.
                    if (!containsHeaderEnd(buff, len)) {
                        log(5, "WARNING, (websocket) no http header end");

                        errorCount++;
                        if (errorCount > MAX_ERROR_COUNT)
                            return -2;

                        if (cacheInput(buff, 0, len))
                            return 0;

                        cacheLength = 0;
                        websocketFlag = 0;
                        errorCount += 10;
                        if (errorCount > MAX_ERROR_COUNT)
                            return -2; 
                        else
                            return -1;
                    }

                    String txt = PhoneCore.bytesToText(buff, 0, len);
                    // When the first search finds nothing, a shorter search text without the
                    // leading newline is tried.
                    String upgrade = client.extractValue(txt, "\nUpgrade:", "\r", false).trim();
                    if (upgrade.length() < 1)
                        upgrade = client.extractValue(txt, "pgrade:", "\r", false).trim();
                
                    if (!upgrade.toLowerCase(PhoneCore.locale).equals("websocket")) {
                        if (client.logLevel >= 5)
                            log(5, "WARNING, (websocket) not websocket upgrade: \r\n " + txt);

                        return -1;
                    }

                    // The version only affects the log; a mismatch does not reject the request.
                    if (client.logLevel >= 5) {
                        String ver = client.extractValue(txt, "WebSocket-Version:", "\r", false).trim();
                        if (!ver.equals("13"))
                            if (client.logLevel >= 5)
                                log(5, "WARNING, (websocket) version mismatch " + ver);
                    }

                    String b64_key = client.extractValue(txt, "\nSec-WebSocket-Key:", "\r", false).trim();
                    if (b64_key.length() < 1)
                        b64_key = client.extractValue(txt, "WebSocket-Key:", "\r", false).trim();

                    // A missing key still gets a 101 response, with an empty accept value.
                    if (b64_key.length() < 1) {
                        if (client.logLevel >= 5)
                            log(5, "WARNING, (websocket) no key request");
                        b64_key = "";

                        errorCount++;
                        if (errorCount > MAX_ERROR_COUNT)
                            return -2;
                    } else {
                        b64_key = computeAcceptKey(b64_key);
                        if (b64_key.length() < 1 && client.logLevel >= 5)
                            log(5, "WARNING, (websocket) no key answer");
                    }

                    // The response is queued as output and the state stays HTTP; encodeFrame moves
                    // to CONNECTED when asked to send these bytes, because they contain the header
                    // end.
                    output = buildHandshakeResponse(txt, b64_key);
                    hasOutput = true;
                    changeState(STATE_HTTP, 8);
                    websocketFlag = 1;
                    if (client.logLevel >= 5)
                        log(5, "EVENT, (websocket) set up");
                    return 0;
                }
            }

            // A frame needs at least 2 header bytes, so a single byte is cached.
            if (len < 2) {
                if (client.logLevel >= 6)
                    log(6, "EVENT, (websocket) caching b " + PhoneCore.formatInt(len) + " " + PhoneCore.formatInt(cacheLength));

                errorCount++;

                if (errorCount > MAX_ERROR_COUNT)
                    return -2;

                if (cacheInput(buff, 0, len)) {
                    return 0;
                } else {
                    errorCount += 10;

                    if (errorCount > MAX_ERROR_COUNT)
                        return -2; 

                    cacheLength = 0;
                    websocketFlag = 0;
                    return -1;
                }
            }

            // The low 4 bits of the first byte are the opcode; the checks below count protocol
            // problems in protoIssues rather than rejecting at once.
            byte opcode = (byte)(buff[0] & 15); // payload_opcode;
            int protoIssues = 0;

            // 0x70 covers the three reserved bits, which stay zero unless extensions were
            // negotiated.
            if ((buff[0] & 0x70) != 0) {
                protoIssues++;
                if (client.logLevel >= 5)
                    log(5, "EVENT, (websocket) proto extenstions are on " + PhoneCore.formatInt(len) + " " + PhoneCore.formatInt(cacheLength) + " " + opcodeName(opcode));
            }

            // 0x80 is FIN; a missing FIN only counts as an issue, and the frame is still processed
            // on its own.
            if ((buff[0] & 0x80) != 0x80) {
                protoIssues++;
                if (client.logLevel >= 5)
                    log(5, "EVENT, (websocket) proto fin flag is not set " + PhoneCore.formatInt(len) + " " + PhoneCore.formatInt(cacheLength) + " " + opcodeName(opcode));
            }

            // Frames from a client must be masked, so an unmasked frame reaching a server counts
            // both as an issue and as an error.
            if (isServer && (buff[1] & 0x80) != 0x80) {
                protoIssues++;
                if (client.logLevel >= 5)
                    log(5, "EVENT, (websocket) proto masking bit error " + PhoneCore.formatInt(len) + " " + PhoneCore.formatInt(cacheLength) + " " + opcodeName(opcode));

                errorCount++;
                if (errorCount > MAX_ERROR_COUNT)
                    return -2;
            }

            if (opcode != OPCODE_TEXT && opcode != OPCODE_BINARY && opcode != OPCODE_CLOSE && opcode != OPCODE_PING && opcode != OPCODE_PONG) {
                protoIssues++;

                if (client.logLevel >= 5)
                    log(5, "WARNING, (websocket) unknown opcode " + opcodeName(opcode));

                errorCount++;
                if (errorCount > MAX_ERROR_COUNT)
                    return -2; 
            } else {
                // The first text or binary frame fixes frameType when the client has no configured
                // websocketType. The choice is saved as a setting only when it differs, so
                // encodeFrame replies with the same frame type now and on later connections.
                if (frameType < 0 && client.websocketType < 0) {
                    if (opcode == OPCODE_BINARY) {
                        frameType = 0;
                        if (client.oldWebsocketType != 0) {
                            client.oldWebsocketType = 0;
                            client.saveSetting("oldwebsockettype", client.oldWebsocketType);
                        }
                    } else if (opcode == OPCODE_TEXT) {
                        frameType = 1;
                        if (client.oldWebsocketType != 1) {
                            client.oldWebsocketType = 1;
                            client.saveSetting("oldwebsockettype", client.oldWebsocketType);
                        }
                    }
                }
            }

            // A close frame always ends processing with -2. In HTTP or CONNECTED state a 2-byte
            // close reply (0x88, FIN plus close opcode, with zero length) is queued and the state
            // becomes CLOSING.
            if (opcode == OPCODE_CLOSE) {
                // handle websocket closes
                if (client.logLevel >= 5)
                    log(5, "EVENT, (websocket) closing frame received");

                if (state == STATE_HTTP || state == STATE_CONNECTED) {
                    changeState(STATE_CLOSING, 10);
                    byte[] closeFrame = new byte[2];
                    closeFrame[0] = (byte)0x88;
                    closeFrame[1] = 0;
                    output = PhoneCore.bytesToRawString(closeFrame, 0, 2);
                    hasOutput = true;
                } else if (state <= 0) {
                    changeState(STATE_CLOSING, 11);
                }
                return -2;
            } else if (protoIssues > 0) {
                if (client.logLevel >= 12)
                    log(12, "EVENT, (websocket) packet details " + PhoneCore.intToString(len) + " " + PhoneCore.intToString(cacheLength) + " " + opcodeName(opcode));

                // A server tolerates up to two issues and a client only one. Example: a server
                // receiving a frame with reserved bits set and no FIN counts two issues and
                // passes; if the mask is also missing the count is three and the frame is
                // rejected.
                if (protoIssues >= 2 && (protoIssues >= 3 || !isServer)) {
                    if (client.logLevel >= 5)
                        log(5, "WARNING, (websocket) invalid packet " + PhoneCore.intToString(len) + " " + PhoneCore.intToString(cacheLength) + " " + opcodeName(opcode));

                    errorCount += 10;
                    if (errorCount > MAX_ERROR_COUNT)
                        return -2; 
                    else
                        return -1;
                }
            }

            // Also sets extLengthSize, which is used below to locate the mask and payload.
            int packet_length = this.parsePayloadLength(buff, len);

            if (packet_length <= -2) {
                if (client.logLevel >= 6)
                    log(6, "EVENT, (websocket) payload err d " + PhoneCore.intToString(packet_length) + " (" + PhoneCore.intToString(extLengthSize) + ") " + PhoneCore.intToString(len) + " " + PhoneCore.intToString(cacheLength) + " " + opcodeName(opcode));

                cacheLength = 0;
                errorCount += 20;
                if (errorCount > MAX_ERROR_COUNT)
                    return -2; 
                else
                    return -1;
            } else if (packet_length == -1) {
                // The header is incomplete, so the bytes are cached to wait for more, counting one
                // error.
                if (client.logLevel >= 6)
                    log(6, "EVENT, (websocket) caching and wait for more d " + PhoneCore.intToString(packet_length) + " (" + PhoneCore.intToString(extLengthSize) + ") " + PhoneCore.intToString(len) + " " + PhoneCore.intToString(cacheLength) + " " + opcodeName(opcode));

                errorCount++;
                if (errorCount > MAX_ERROR_COUNT)
                    return -2;

                if (cacheInput(buff, 0, len)) {
                    return 0;
                } else {
                    cacheLength = 0;
                    errorCount += 10;
                    if (errorCount > MAX_ERROR_COUNT)
                        return -2;
                    else
                        return -1;
                }
            } else if (opcode == OPCODE_PING) {
                // An empty pong (0x8A 0x00) is queued at once; below, once the payload is
                // unmasked, it is replaced by a pong that echoes it.
                if (client.logLevel >= 5)
                    log(5, "EVENT, (websocket) ping " + PhoneCore.formatInt(packet_length) + ". recv_len: " + PhoneCore.formatInt(len) + ", packet_len: " + PhoneCore.formatInt(packet_length) + " (" + PhoneCore.formatInt(extLengthSize) + "), " + opcodeName(opcode) + ". wait for more data.");

                byte[] pmsg = new byte[2];
                pmsg[0] = (byte)0x8A;
                pmsg[1] = 0;
                output = PhoneCore.bytesToRawString(pmsg, 0, 2);
                hasOutput = true;
            } else if (opcode == OPCODE_PONG) {
                if (client.logLevel >= 6)
                    log(6, "EVENT, (websocket) pong " + PhoneCore.formatInt(packet_length) + ". recv_len: " + PhoneCore.formatInt(len) + ", packet_len: " + PhoneCore.formatInt(packet_length) + " (" + PhoneCore.formatInt(extLengthSize) + "), " + opcodeName(opcode) + ". wait for more data.");
            }

            // Frames sent to a server carry a 4-byte mask key after the length; frames from a
            // server carry none.
            int mask_len = 4;
            if (!isServer)
                mask_len = 0;

            // Total bytes this frame occupies. Example: a server receiving a 5-byte payload with
            // the 7-bit length needs 5 + 2 + 4 + 0 = 11; a client receiving 200 bytes needs 200 +
            // 2 + 0 + 2 = 204.
            int full_packet_length = packet_length + (2 + mask_len) + extLengthSize;
            if (full_packet_length > maxBufferSize) {
                if (client.logLevel >= 5)
                    log(5, "WARNING, (websocket) too big packet payload length " + PhoneCore.formatInt(full_packet_length) + ". recv_len: " + PhoneCore.formatInt(len) + ", packet_len: " + PhoneCore.formatInt(full_packet_length) + " (" + PhoneCore.formatInt(packet_length) + "/" + PhoneCore.formatInt(mask_len) + "/" + PhoneCore.formatInt(extLengthSize) + "), " + opcodeName(opcode) + ". wait for more data.");

                cacheLength = 0;

                errorCount += 10;
                if (errorCount > MAX_ERROR_COUNT)
                    return -2;
                else
                    return -1;
            }

            // The frame is not complete yet, so the whole buffer is cached and parsed again from
            // its first byte when more arrives.
            if (len < full_packet_length) {
                if (client.logLevel >= 6)
                    log(6, "EVENT, (websocket) full payload not received yet. recv_len: " + PhoneCore.formatInt(len) + ", packet_len: " + PhoneCore.formatInt(full_packet_length) + " (" + PhoneCore.formatInt(packet_length) + "/" + PhoneCore.formatInt(mask_len) + "/" + PhoneCore.formatInt(extLengthSize) + "), " + opcodeName(opcode) + ". wait for more data.");

                if (cacheInput(buff, 0, len)) {
                    return 0;
                } else {
                    cacheLength = 0;
                    websocketFlag = 0;

                    errorCount++;
                    if (errorCount > MAX_ERROR_COUNT)
                        return -2; 
                    else
                        return -1;
                }
            }

            // Bytes after this frame start the next one; they go to the cache, and hasExtraData
            // tells the caller to drain them.
            if (len > full_packet_length) {
                if (client.logLevel >= 6)
                    log(6, "EVENT, (websocket) received then the payload. recv_len: " + PhoneCore.formatInt(len) + ", packet_len: " + PhoneCore.formatInt(full_packet_length) + " (" + PhoneCore.formatInt(packet_length) + "/" + PhoneCore.formatInt(mask_len) + "/" + PhoneCore.formatInt(extLengthSize) + "), " + opcodeName(opcode) + ". cache the extra and process the first packet.");

                if (cacheInput(buff, full_packet_length, len - full_packet_length)) {
                    hasExtraData = true;
                }
            }

            // Empty data frames deliver nothing and count as an error; an empty ping or pong
            // returns 0, with the empty pong already queued for a ping.
            if (packet_length == 0) {
                if (opcode != OPCODE_PING && opcode != OPCODE_PONG) {
                    if (client.logLevel >= 5)
                        log(5, "EVENT, (websocket) no payload  " + PhoneCore.formatInt(packet_length) + ". recv_len: " + PhoneCore.formatInt(len) + ", packet_len: " + PhoneCore.formatInt(packet_length) + " (" + PhoneCore.formatInt(extLengthSize) + "), " + opcodeName(opcode) + ". wait for more data.");

                    errorCount++;
                    if (errorCount > MAX_ERROR_COUNT)
                        return -2;
                }

                return 0;
            }

            // Server: the payload is XORed with the 4-byte mask, cycling every 4 bytes, and
            // written to the caller's data from index 0. Example: with the 126 length form the
            // mask sits at bytes 4 to 7 and the payload starts at 8.
            if (isServer) {
                byte[] masks = new byte[4];
                int a_mask = 2 + extLengthSize;
                masks[0] = buff[a_mask + 0];
                masks[1] = buff[a_mask + 1];
                masks[2] = buff[a_mask + 2];
                masks[3] = buff[a_mask + 3];

                int a_offset = a_mask + 4;
                a_mask = 0;

                // Writes go to data, not buff. When buff is data itself, the read index stays at
                // least 6 ahead of the write index, so no unread byte is overwritten.
                for(a_mask = 0; a_mask < packet_length; a_mask++, a_offset++)
                    data[a_mask] = (byte)(buff[a_offset] ^ masks[a_mask % 4]);
            } else {
                // Client: frames from a server carry no mask, so the payload is copied from just
                // after the length bytes; arraycopy handles the overlap when buff is data.
                System.arraycopy(buff, 2 + extLengthSize, data, 0, packet_length);
            }

            // Ping and pong payloads are not passed up; a ping is answered with a pong echoing it.
            if (opcode == OPCODE_PING || opcode == OPCODE_PONG) {
                // A ping payload of at most 125 bytes fits the 7-bit length of the pong header.
                if (opcode == OPCODE_PING && packet_length <= 125) {
                    byte[] pmsg = new byte[2 + packet_length];
                    pmsg[0] = (byte)0x8A;
                    pmsg[1] = (byte)packet_length;
                    System.arraycopy(data, 0, pmsg, 2, packet_length);
                    output = PhoneCore.bytesToRawString(pmsg, 0, pmsg.length);
                    hasOutput = true;
                }
                return 0;
            }

            // A 10-byte payload reading mrtcping plus CRLF is a keep-alive; it is answered through
            // output and not delivered.
            if (packet_length == 10 && data[0] == 'm' && data[1] == 'r' && data[2] == 't' && data[3] == 'c' && data[4] == 'p' && data[5] == 'i' && data[6] == 'n' && data[7] == 'g' && data[8] == '\r' && data[9] == '\n') {
                if (client.logLevel >= 12)
                    log(12, "EVENT, (websocket) mrtcping received " + PhoneCore.numberToString(packet_length) + ". recv_len: " + PhoneCore.formatInt(len) + ", packet_len: " + PhoneCore.formatInt(full_packet_length) + " (" + PhoneCore.formatInt(packet_length) + "/" + PhoneCore.formatInt(mask_len) + "/" + PhoneCore.formatInt(extLengthSize) + "), " + opcodeName(opcode) + ", remaining_len: " + PhoneCore.formatInt(cacheLength));

                output = "mrtcpong\r\n";
                hasOutput = true;
                return 0;
            } else {
                if (client.logLevel >= 12)
                    log(12, "EVENT, (websocket) processed " + PhoneCore.numberToString(packet_length) + ". recv_len: " + PhoneCore.formatInt(len) + ", packet_len: " + PhoneCore.formatInt(full_packet_length) + " (" + PhoneCore.formatInt(packet_length) + "/" + PhoneCore.formatInt(mask_len) + "/" + PhoneCore.formatInt(extLengthSize) + "), " + opcodeName(opcode) + ", remaining_len: " + PhoneCore.formatInt(cacheLength));
                // The payload is zero-terminated in data when the array has room.
                if (packet_length < data.length)
                    data[packet_length] = 0;
                // A good data frame clears the error history.
                errorCount = 0;
                return packet_length;
            }
        } catch (Throwable t) {
            // Any exception, such as an index out of range from a short data array, is logged and
            // counted as a recoverable error; the cache and extra-data flag are reset so the next
            // call starts from fresh input.
            client.logException(3, "websocket.ParseReceived (" + PhoneCore.formatInt(errorContext) + ")", t);
            errorCount++;
            hasExtraData = false;
            cacheLength = 0;
            return -1;
        }
    }

    /**
     * Returns 16 random bytes, Base64-encoded, created on the first call and returned unchanged
     * afterwards.
     */
    String getClientKey() {
        if (clientKey.length() > 0)
            return clientKey;

        byte[] clientByte = client.randomBytes(16);
        clientKey = Base64Util.encode(clientByte);
        clientByte = null;
        return clientKey;
    }

    /**
     * Accept value for the handshake response: the client's key with the fixed GUID appended,
     * hashed with SHA-1 and Base64-encoded. Returns an empty string for an empty key or on any
     * exception.
     */
    String computeAcceptKey(String clientKey) {
        try {
            if (clientKey == null || clientKey.length() < 1)
                return "";
            String combined = clientKey + WEBSOCKET_GUID;
            MessageDigest crypt = MessageDigest.getInstance("SHA-1");
            crypt.reset();
            crypt.update(PhoneCore.stringToBytes(combined, "UTF-8"));
            combined = null;
            byte[] clientByte = crypt.digest();
            crypt = null;
            if (clientByte == null || clientByte.length < 1)
                return "";

            return Base64Util.encodeBytes(clientByte, clientByte.length);
        } catch (Throwable t) {
            client.logException(3, "websocket.ParseReceived (" + PhoneCore.formatInt(errorContext) + ")", t);
            return "";
        }
    }

    /**
     * Frames len bytes and lets encodeFrame choose the opcode.
     */
    public int encodeFrame(byte[] data, int len) {
        return encodeFrame(data, len, 0);
    }

    /**
     * Turns the first byCopy bytes of data into what goes on the wire, in place, and returns how
     * many bytes of data to send. That is byCopy unchanged for handshake text or raw sends, byCopy
     * plus the header size for a frame, or 0 to send nothing. data must have room for 2, 4, 6 or 8
     * extra bytes. Example: a server sending 5 bytes of text gets 0x81 0x05 followed by the
     * payload, and 7 is returned.
     */
    public int encodeFrame(byte[] data, int byCopy, int payload_opcode) {
        try {
            // Nothing is sent once the connection is CLOSED or later.
            if (state >= STATE_CLOSED || byCopy > 0 && data == null) {
                if (client.logLevel >= 12)
                    log(12, "EVENT, (websocket) processing send ret A " + PhoneCore.formatInt(byCopy));

                errorCount++;
                return 0;
            }

            if (client.logLevel >= 9) {
                if (client.logLevel >= 12 && data != null && byCopy > 0)
                    log(9, "EVENT, (websocket) processing send " + PhoneCore.formatInt(byCopy) + ":\r\n" + PhoneCore.bytesToText(data, 0, byCopy));
                else
                    log(9, "EVENT, (websocket) processing send " + PhoneCore.formatInt(byCopy));
            }

            // During the handshake, a server's own 101 response, recognised by its blank line,
            // completes the handshake and goes out unchanged.
            if (state == STATE_HTTP) {
                if (data == null) {
                    if (client.logLevel >= 12)
                        log(12, "EVENT, (websocket) processing send ret B " + PhoneCore.formatInt(byCopy));

                    errorCount++;
                    return 0;
                }

                if (isServer && containsHeaderEnd(data, byCopy)) {
                    if (client.logLevel >= 9)
                        log(9, "EVENT, (websocket) sending eof http " + PhoneCore.formatInt(byCopy));

                    startConnect(13);

                    return byCopy;
                }

                // A client in HTTP state sending a SIP message falls through to framing; any other
                // text is taken as handshake data and sent raw.
                if (!isServer && client.isSipMessage(PhoneCore.bytesToText(data, 0, byCopy))) {
                    if (client.logLevel >= 8)
                        log(8, "EVENT, (websocket) sending sip while not fully connected yet " + PhoneCore.formatInt(byCopy));
                } else {
                    if (client.logLevel >= 9)
                        log(9, "EVENT, (websocket) sending http " + PhoneCore.formatInt(byCopy));
                    return byCopy;
                }
            } else if (byCopy > 9 && data != null && state < STATE_CLOSING && (data[0] == 'H' && data[1] == 'T' && data[2] == 'T' && data[3] == 'P' && data[4] == '/' && data[8] == ' ' || data[0] == 'G' && data[1] == 'E' && data[2] == 'T' && data[3] == ' ')) {
                if (state == STATE_INIT)
                    changeState(STATE_HTTP, 12);

                if (state >= STATE_CLOSING) {
                    if (client.logLevel >= 9)
                        log(9, "EVENT, (websocket) not sending http as-is " + PhoneCore.formatInt(byCopy));
                    return 0;
                } else {
                    if (containsHeaderEnd(data, byCopy)) {
                        if (client.logLevel >= 9)
                            log(9, "EVENT, (websocket) sending full http as-is " + PhoneCore.formatInt(byCopy));
                        return byCopy;
                    } else {
                        if (client.logLevel >= 9)
                            log(9, "EVENT, (websocket) sending partial http as-is " + PhoneCore.formatInt(byCopy));
                        return byCopy;
                    }
                }
            }

            // INIT and CLOSED return data unframed, and DESTROYED sends nothing; only HTTP,
            // CONNECTED and CLOSING go on to framing.
            if (state < STATE_HTTP || state > STATE_CLOSING) {
                if (client.logLevel >= 9)
                    log(9, "EVENT, (websocket) send as raw (" + getCurrentStateName() + ") " + PhoneCore.formatInt(byCopy));
                if (state >= STATE_DESTROYED)
                    return 0;
                else
                    return byCopy;
            }

            // A client still in HTTP state that sends a non-urgent message within 100 ticks of
            // construction first waits 50 ms when PhoneCore.runMode is 1.
            if (state == STATE_HTTP && PhoneCore.runMode == 1 && !isServer && PhoneCore.getTickCount() - connectTime < 100 && !client.isUrgentMessage(PhoneCore.bytesToText(data, 0, byCopy))) {
                if (client.logLevel >= 9)
                    log(9, "EVENT, (websocket) not fully connected yet on send " + PhoneCore.formatInt(byCopy));
                PhoneCore.sleep(50);
            }

            // Opcode choice, first match wins: the configured client.websocketType (0 binary,
            // above 0 text); then frameType learned from received frames; then the saved
            // oldWebsocketType, loaded on first need; and text otherwise. Values above 16 are also
            // treated as unset.
            if (payload_opcode == OPCODE_UNKNOWN || payload_opcode > 16) {
                if (client.websocketType == 0) {
                    payload_opcode = OPCODE_BINARY;
                } else if (client.websocketType > 0) {
                    payload_opcode = OPCODE_TEXT;
                } else if (frameType == 0) {
                    payload_opcode = OPCODE_BINARY;
                } else if (frameType > 0) {
                    payload_opcode = OPCODE_TEXT;
                } else {
                    if (client.oldWebsocketType <= -2) {
                        client.oldWebsocketType = client.loadSetting("oldwebsockettype", -1);
                        if (client.oldWebsocketType <= -2)
                            client.oldWebsocketType = -1;
                    }

                    if (client.oldWebsocketType == 0) // binary
                        payload_opcode = OPCODE_BINARY;
                    else if (client.oldWebsocketType > 0)
                        payload_opcode = OPCODE_TEXT;
                    else
                        payload_opcode = OPCODE_TEXT;
                }
            }

            // An empty payload gets a 2-byte header with length 0.
            if (byCopy <= 0) {
                if (data != null) {
                    data[0] = (byte)(0x80 | payload_opcode);
                    data[1] = 0;
                    return byCopy = 2;
                }
                return 0;
            } else if (byCopy <= 125) {
                if (isServer) {
                    System.arraycopy(data, 0, data, 2, byCopy);
                    data[0] = (byte)(0x80 | payload_opcode);
                    data[1] = (byte)byCopy;
                    return byCopy += 2;
                } else {
                    // Client frames must be masked: each byte is XORed with maskKey[a & 3] before
                    // the shift, and the key follows the length byte, which has bit 0x80 set.
                    int a = 0;
                    for(a = 0; a < byCopy; a++)
                        data[a] = (byte)(data[a] ^ maskKey[a & 3]);

                    System.arraycopy(data, 0, data, 6, byCopy);
                    data[0] = (byte)(0x80 | payload_opcode);
                    data[1] = (byte)((byCopy & 0xFF) | 0x80);
                    data[2] = maskKey[0];
                    data[3] = maskKey[1];
                    data[4] = maskKey[2];
                    data[5] = maskKey[3];
                    return byCopy += 6;
                }
            } else if (byCopy <= 65535) {
                if (isServer) {
                    System.arraycopy(data, 0, data, 4, byCopy);
                    data[0] = (byte)(0x80 | payload_opcode);
                    data[1] = 126;
                    writeShort((short)byCopy, data, 2);
                    return byCopy += 4;
                } else {
                    int a = 0;
                    for(a = 0; a < byCopy; a++)
                        data[a] = (byte)(data[a] ^ maskKey[a & 3]);

                    System.arraycopy(data, 0, data, 8, byCopy);
                    data[0] = (byte)(0x80 | payload_opcode);
                    data[1] = (byte)(126 | 0x80);
                    writeShort((short)byCopy, data, 2);
                    data[4] = maskKey[0];
                    data[5] = maskKey[1];
                    data[6] = maskKey[2];
                    data[7] = maskKey[3];
                    return byCopy += 8;
                }
            } else {
                // Longer payloads would need the 64-bit length form, which this method does not
                // produce.
                if (client.logLevel >= 5)
                    log(5, "WARNING, (websocket) invalid send length " + PhoneCore.formatInt(byCopy));
                errorCount += 10;
                return 0;
            }
        } catch (Throwable t) {
            client.logException(3, "websocket.ParseSendData (" + PhoneCore.formatInt(errorContext) + ")", t);
            errorCount += 10;
            return 0;
        }
    }

    /**
     * Scans backwards for CR LF CR LF anywhere in the first len bytes; returns false for null or
     * fewer than 4 bytes.
     */
    boolean containsHeaderEnd(byte[] data, int len) {
        if (data == null || len < 4)
            return false;

        for(int i = len - 1; i > 2; i--)
            if (data[i] == '\n' && data[i - 1] == '\r' && data[i - 2] == '\n' && data[i - 3] == '\r')
                return true;

        return false;
    }

    /**
     * Returns the index just past the first CR LF CR LF, or -1; the forward scan finds the end of
     * the first header block even when frame bytes follow it.
     */
    private int findHeaderEnd(byte[] data, int len) {
        for (int i = 3; i < len; i++)
            if (data[i] == '\n' && data[i - 1] == '\r' && data[i - 2] == '\n' && data[i - 3] == '\r')
                return i + 1;
        return -1;
    }

    String getCurrentStateName() {
        return stateName(state);
    }

    /**
     * STATE_UNKNOWN is read as the current state; values outside 0 to 6 give Invalid followed by
     * the number.
     */
    String stateName(int nick) {
        if (nick == STATE_UNKNOWN)
            nick = state;

        switch (nick) {
            case 0: return "Init";
            case 1: return "HTTP";
            case 2: return "Connected";
            case 3: return "Closing";
            case 4: return "Closed";
            case 5: return "Destroyed";
            case STATE_UNKNOWN: return "Unknown";
        }

        return "Invalid" + PhoneCore.intToString(nick);
    }

    String getWebsocketStatus() {
        if (websocketFlag > 0)
            return "IsWebSocket";
        else if (websocketFlag < 0)
            return "Unknown";
        else
            return "NotWebsocket";
    }

    /**
     * Builds the client's upgrade request for host, with the path taken from the URL and the key
     * from getClientKey. Optional protocol and extraHeaders lines follow, then the User-Agent from
     * the product name and version, ending with the blank line that containsHeaderEnd looks for.
     */
    public String buildHandshakeRequest(String host, String protocol) {
        String hostname = client.getHostFromUrl(host);
        String username = client.getPathFromUrl(host);

        // requestCounter is below 100 only at the start, so the first call sets it to
        // client.randomInt(100000, 1000000) and later calls count up from there, across all
        // instances.
        requestCounter++;
        if (requestCounter < 100)
            requestCounter = client.randomInt(100000, 1000000);
        // Only this path gets the counter appended as an extra segment.
        if (username.equals("mfstwebsock"))
            username += "/" + PhoneCore.numberToString(requestCounter);

        StringBuilder s = new StringBuilder(600);
        s.append("GET ");
        s.append('/');
        s.append(username);
        s.append(" HTTP/1.1\r\n");
        if (hostname.length() > 0) {
            s.append("Host: ");
            s.append(hostname);
            s.append("\r\n");
        }
        
        s.append("Origin: null\r\n");
        s.append("Upgrade: websocket\r\n");
        s.append("Connection: Upgrade\r\n");

        s.append("Sec-WebSocket-Version: 13\r\n");
        s.append("Sec-WebSocket-Key: " + getClientKey() + "\r\n");
        
        if (protocol.length() > 0) {
            s.append("Sec-WebSocket-Protocol: ");
            s.append(protocol);
            s.append("\r\n");
        }

        // A missing final line break is added to extraHeaders itself, so later requests and
        // responses reuse the corrected text.
        if (extraHeaders.length() > 0) {
            if (!extraHeaders.endsWith("\n"))
                extraHeaders += "\r\n";
            s.append(extraHeaders);
        }

        s.append("User-Agent: ");
        s.append(client.getProductName());
        s.append('/');
        s.append(client.version);
        s.append("\r\n");
        s.append("Pragma: no-cache\r\n");
        s.append("Cache-Control: no-cache\r\n");
        s.append("\r\n");
        return s.toString();
    }

    /**
     * Builds the server's 101 answer to request with the given accept value; the answer's headers
     * use the Sec- prefix only when some request header starts with Sec-.
     */
    String buildHandshakeResponse(String request, String acceptKey) {
        String sec = "";
        if (request.indexOf("\nSec-") >= 0)
            sec = "Sec-";
        String protocols = client.extractValue(request, "\nSec-WebSocket-Protocol:", "\r", false).trim();
        if (protocols.length() < 1)
            protocols = client.extractValue(request, "\nWebSocket-Protocol:", "\r", false).trim();
        
        // When several protocols are offered, sip wins if it is an exact comma-separated entry, so
        // chat,sip gives sip; otherwise client.extractUntil cuts the list at a comma, starting
        // from the first entry.
        if (protocols.length() > 0 && !protocols.equalsIgnoreCase("sip")) {
            String a = "," + protocols + ",";

            if (a.contains(",sip,"))
                protocols = "sip";
            else {
                a = a.substring(1);
                protocols = client.extractUntil(a, ",", false);
            }
        }

        StringBuilder s = new StringBuilder(600);
        s.append("HTTP/1.1 101 Switching Protocols\r\n");
        s.append("Upgrade: websocket\r\n");
        s.append("Connection: Upgrade\r\n");
        s.append(sec);
        s.append("WebSocket-Accept: ");
        s.append(acceptKey);
        s.append("\r\n");

        if (protocols.length() > 0) {
            s.append(sec);
            s.append("WebSocket-Protocol: ");
            s.append(protocols);
            s.append("\r\n");
        }

        // Allows any origin through CORS headers; Content-Length 0 because the 101 carries no
        // body.
        s.append("Access-Control-Allow-Origin: *\r\n");
        s.append("Access-Control-Allow-Credentials: true\r\n");
        s.append("Access-Control-Allow-Private-Network: true\r\n");
        s.append("Accept-Encoding: identity\r\n");

        if (extraHeaders.length() > 0) {
            if (!extraHeaders.endsWith("\n"))
                extraHeaders += "\r\n";
            s.append(extraHeaders);
        }

        s.append("Server: ");
        s.append(client.getProductName());
        s.append('/');
        s.append(client.version);
        s.append("\r\n");
        s.append("Cache-Control: no-cache\r\n");
        s.append("Pragma: no-cache\r\n");
        s.append("Content-Length: 0\r\n");
        s.append("\r\n");
        return s.toString();
    }

    /**
     * The headers go into both buildHandshakeRequest and buildHandshakeResponse.
     */
    void setExtraHeaders(String headers) {
        extraHeaders = headers;
    }

    /**
     * Names both real opcodes and the FRAME_ values for logs; any other value gives unrecognized
     * followed by the number.
     */
    String opcodeName(int opcode) {
        switch (opcode) {
            case 0x0: return "unknown";
            case 0xF0: return "empty";
            case 0xF1: return "err";
            case 0xF2: return "incomplete";
            case 0x1: return "text";
            case 0x2: return "binary";
            case 0x9: return "ping";
            case 0xA: return "pong";
            case 0xF3: return "opening";
            case 0x8: return "closing";
        }

        return "unrecognized" + PhoneCore.numberToString(opcode);
    }

    /**
     * Short aliases of getHasOutput and getReadiness.
     */
    public boolean hasOutput() { return getHasOutput(); }
    public int status() { return getReadiness(); }
}
