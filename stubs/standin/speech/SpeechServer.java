/*
 * Stand-in for the speech server that app.websocket streams audio to: a small websocket server
 * on the JDK that answers the protocol of app.protocol and app.speech. It reads the request message
 * (the audio's language and sample rate), counts the audio frames it receives and answers each with
 * a voice.transcript; when the audio ends it sends audio.stop and a voice.result computed from what
 * it received. A request it can't read gets an error message and the close of the socket.
 * Run: java -cp target/classes:<gson jar> standin.speech.SpeechServer [port]
 */
package standin.speech;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.protocol.BinaryMessage;

public class SpeechServer implements Closeable {

    private static final String ACCEPT_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private static final int TEXT = 1, BINARY = 2, CLOSE = 8;
    private static final Gson GSON = new Gson();

    private final ServerSocket serverSocket;
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();

    public SpeechServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(this::acceptLoop, "Speech server").start();
    }

    public static void main(String[] args) throws IOException {
        SpeechServer server = new SpeechServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Speech server stand-in on ws://127.0.0.1:" + server.getPort() + "/");
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        for (Socket socket : connections) {
            socket.close();
        }
    }

    private void acceptLoop() {
        try {
            while (true) {
                Socket socket = serverSocket.accept();
                connections.add(socket);
                Thread thread = new Thread(() -> serve(socket), "Speech connection");
                thread.setDaemon(true);
                thread.start();
            }
        } catch (IOException closed) {
            // close() ends the loop
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            new Connection(new DataInputStream(new BufferedInputStream(s.getInputStream())),
                    new DataOutputStream(new BufferedOutputStream(s.getOutputStream()))).run();
        } catch (IOException | NoSuchAlgorithmException e) {
            // the client went away
        } finally {
            connections.remove(socket);
        }
    }

    /** One client: the upgrade handshake, then its frames until a close frame. */
    private static class Connection {

        private final DataInputStream in;
        private final DataOutputStream out;
        private boolean closeSent;
        private JsonObject request;
        private int frames;
        private long audioBytes;

        Connection(DataInputStream in, DataOutputStream out) {
            this.in = in;
            this.out = out;
        }

        void run() throws IOException, NoSuchAlgorithmException {
            String key = null;
            // Only Sec-WebSocket-Key is read from the headers, and the upgrade is always answered
            // with 101. A server following RFC 6455 would refuse a request that lacks the Upgrade,
            // Connection or version headers.
            for (String line = readLine(); !line.isEmpty(); line = readLine()) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Sec-WebSocket-Key")) {
                    key = line.substring(colon + 1).trim();
                }
            }
            String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + ACCEPT_GUID).getBytes(StandardCharsets.US_ASCII)));
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\n"
                    + "Connection: Upgrade\r\nSec-WebSocket-Accept: " + accept + "\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            out.flush();
            while (true) {
                int first = in.readUnsignedByte();
                int second = in.readUnsignedByte();
                long length = second & 0x7f;
                if (length == 126) {
                    length = in.readUnsignedShort();
                } else if (length == 127) {
                    length = in.readLong();
                }
                byte[] mask = new byte[4];
                if ((second & 0x80) != 0) {
                    in.readFully(mask);
                }
                byte[] payload = new byte[(int) length];
                in.readFully(payload);
                for (int i = 0; i < payload.length; i++) {
                    payload[i] ^= mask[i % 4];
                }
                // The FIN bit is ignored, so fragmented messages are not put back together.
                // Continuation frames (opcode 0) are dropped, and ping frames (opcode 9) get no
                // pong. RFC 6455 has a server reassemble fragments and answer each ping with a
                // pong.
                int opcode = first & 0x0f;
                if (opcode == CLOSE) {
                    if (!closeSent) {
                        send(CLOSE, payload);
                    }
                    return;
                } else if (closeSent) {
                    continue;
                } else if (opcode == TEXT) {
                    onRequest(new String(payload, StandardCharsets.UTF_8));
                } else if (opcode == BINARY) {
                    onAudio(BinaryMessage.parse(payload));
                }
            }
        }

        private void onRequest(String text) throws IOException {
            try {
                JsonObject message = GSON.fromJson(text, JsonObject.class);
                if (!"request".equals(message.get("type").getAsString())) {
                    throw new IllegalStateException("type " + message.get("type"));
                }
                JsonObject config = message.getAsJsonObject("data");
                if (config.get("sampleRate").getAsInt() <= 0) {
                    throw new IllegalStateException("sample rate " + config.get("sampleRate"));
                }
                config.get("language").getAsString();
                request = config;
            } catch (RuntimeException e) {
                sendMessage("error", "message", "Unreadable request: " + e.getMessage());
                ByteArrayOutputStream close = new ByteArrayOutputStream();
                new DataOutputStream(close).writeShort(1000);
                send(CLOSE, close.toByteArray());
                closeSent = true;
            }
        }

        private void onAudio(BinaryMessage message) throws IOException {
            if (message.getKind() == BinaryMessage.AUDIO) {
                frames++;
                audioBytes += message.getAudio().length;
                sendMessage("voice.transcript", "text", "heard " + durationMs() + " ms");
            } else if (message.getKind() == BinaryMessage.AUDIO_END) {
                sendMessage("audio.stop", null, null);
                sendMessage("voice.result", "text", String.format(Locale.ROOT,
                        "%d frames, %d bytes, %d ms of %s audio", frames, audioBytes, durationMs(),
                        request.get("language").getAsString()));
            }
        }

        /** 16-bit mono samples at the request's sample rate. */
        private long durationMs() {
            return audioBytes * 1000 / (2L * request.get("sampleRate").getAsInt());
        }

        private void sendMessage(String type, String key, String value) throws IOException {
            JsonObject data = new JsonObject();
            if (key != null) {
                data.addProperty(key, value);
            }
            JsonObject message = new JsonObject();
            message.addProperty("type", type);
            message.add("data", data);
            send(TEXT, message.toString().getBytes(StandardCharsets.UTF_8));
        }

        private void send(int opcode, byte[] payload) throws IOException {
            out.write(0x80 | opcode);
            if (payload.length < 126) {
                out.write(payload.length);
            } else if (payload.length < 65536) {
                out.write(126);
                out.writeShort(payload.length);
            } else {
                out.write(127);
                out.writeLong(payload.length);
            }
            out.write(payload);
            out.flush();
        }

        private String readLine() throws IOException {
            StringBuilder line = new StringBuilder();
            for (int c = in.read(); c != '\n'; c = in.read()) {
                if (c < 0) {
                    throw new IOException("end of stream");
                }
                if (c != '\r') {
                    line.append((char) c);
                }
            }
            return line.toString();
        }

    }

}
