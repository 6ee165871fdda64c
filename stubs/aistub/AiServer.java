package aistub;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

/**
 * Stand-in for the realtime AI voice service that AiRealtimeSession talks to (setting ai_url), on 127.0.0.1:
 * a WebSocket server over TLS (wss://, with a key made at start by the JDK's keytool) speaking the events the
 * session sends and matches. It returns the caller's audio it receives (input_audio_buffer.append) as its
 * answer audio (response.output_audio.delta); for each second of audio it answers a text
 * (response.output_text.delta) and a transcript (input_audio_transcription.completed) that name the length and
 * the level of what it heard; a response.create is answered with a text that repeats its instructions, and
 * when those ask for a transfer, a call_transfer tool call follows the first answer to audio that is not silence.
 * Run: java -cp target/quarivia.jar aistub.AiServer port
 */
public class AiServer {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        ServerSocket server = certstub.CertServer.tlsServerSocket(port);
        System.out.println("AI stand-in on wss://127.0.0.1:" + port + "/");
        while (true) {
            Socket s = server.accept();
            new Thread(() -> serve(s)).start();
        }
    }

    static void serve(Socket s) {
        try (Socket sock = s) {
            InputStream in = sock.getInputStream();
            OutputStream out = sock.getOutputStream();
            StringBuilder req = new StringBuilder();
            while (!req.toString().endsWith("\r\n\r\n")) {
                int c = in.read();
                if (c < 0) return;
                req.append((char) c);
            }
            System.out.println("connection: " + req.toString().split("\r\n")[0] + (req.indexOf("\nAuthorization: Bearer ") > 0 ? " (with a key)" : " (no key)"));
            String key = field(req.toString(), "Sec-WebSocket-Key: ", "\r");
            String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.US_ASCII)));
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            new Session(out).run(in);
        } catch (Exception e) {
            System.out.println("connection ended: " + e);
        }
    }

    static String field(String text, String start, String end) {
        int i = text.indexOf(start);
        if (i < 0) return "";
        i += start.length();
        int j = text.indexOf(end, i);
        return j < 0 ? text.substring(i) : text.substring(i, j);
    }

    /** One client: reads its frames and answers each event. */
    static class Session {
        final OutputStream out;
        int rate = 24000;
        long bytes, sumSquares;
        boolean transferAsked;

        Session(OutputStream out) { this.out = out; }

        void run(InputStream in) throws Exception {
            while (true) {
                int b0 = in.read(), b1 = in.read();
                if (b0 < 0 || b1 < 0) return;
                long len = b1 & 0x7f;
                if (len == 126) len = (in.read() << 8) | in.read();
                else if (len == 127) { len = 0; for (int i = 0; i < 8; i++) len = (len << 8) | in.read(); }
                byte[] mask = new byte[4];
                if ((b1 & 0x80) != 0) in.readNBytes(mask, 0, 4);
                byte[] data = in.readNBytes((int) len);
                for (int i = 0; i < data.length; i++) data[i] ^= mask[i % 4];
                int op = b0 & 0x0f;
                if (op == 8) return;
                if (op == 9) send(10, data);
                if (op == 1) onEvent(new String(data, StandardCharsets.UTF_8));
            }
        }

        void onEvent(String json) throws Exception {
            String type = field(json, "\"type\":\"", "\"");
            if (type.equals("input_audio_buffer.append")) {
                byte[] pcm = Base64.getDecoder().decode(field(json, "\"audio\":\"", "\""));
                // the answer audio is the caller's audio, returned
                sendText("{\"type\":\"response.output_audio.delta\",\"delta\":\"" + Base64.getEncoder().encodeToString(pcm) + "\"}");
                for (int i = 0; i + 1 < pcm.length; i += 2) {
                    long v = (short) ((pcm[i + 1] << 8) | (pcm[i] & 0xff));
                    sumSquares += v * v;
                }
                bytes += pcm.length;
                if (bytes >= rate * 2L) answerAudio();
                return;
            }
            System.out.println("event: " + (json.length() > 300 ? json.substring(0, 300) + "..." : json));
            if (type.equals("session.update")) {
                String r = field(field(json, "\"input\":", "}"), "\"rate\":", ",");
                if (r.length() > 0) rate = Integer.parseInt(r.trim());
                sendText("{\"type\":\"session.updated\"}");
            } else if (type.equals("response.create")) {
                String asked = field(json, "\"instructions\":\"", "\"");
                if (asked.length() > 0) sendText("{\"type\":\"response.output_text.delta\",\"delta\":\"you asked: " + asked + "\"}");
                if (asked.toLowerCase().contains("transfer")) transferAsked = true;
            }
        }

        /** The answer to a second of the caller's audio: its length and level (root mean square). */
        void answerAudio() throws Exception {
            long samples = bytes / 2;
            long level = Math.round(Math.sqrt((double) sumSquares / samples));
            String heard = String.format("%.1f s of audio at level %d", samples / (double) rate, level);
            sendText("{\"type\":\"input_audio_transcription.completed\",\"text\":\"" + heard + "\"}");
            sendText("{\"type\":\"response.output_text.delta\",\"delta\":\"I heard " + heard + "\"}");
            bytes = 0;
            sumSquares = 0;
            if (transferAsked && level > 100) {
                transferAsked = false;
                sendText("{\"type\":\"response.tool_call\",\"name\":\"call_transfer\",\"arguments\":\"{}\"}");
            }
        }

        void sendText(String text) throws Exception {
            send(1, text.getBytes(StandardCharsets.UTF_8));
        }

        synchronized void send(int op, byte[] data) throws Exception {
            byte[] h;
            if (data.length < 126) h = new byte[] { (byte) (0x80 | op), (byte) data.length };
            else if (data.length < 65536) h = new byte[] { (byte) (0x80 | op), 126, (byte) (data.length >> 8), (byte) data.length };
            else {
                h = new byte[10];
                h[0] = (byte) (0x80 | op);
                h[1] = 127;
                for (int i = 0; i < 8; i++) h[9 - i] = (byte) ((long) data.length >> (8 * i));
            }
            out.write(h);
            out.write(data);
            out.flush();
        }
    }
}
