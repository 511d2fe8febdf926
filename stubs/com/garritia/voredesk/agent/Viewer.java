package com.garritia.voredesk.agent;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLSocket;

import org.json.JSONObject;

/**
 * Stand-in for the viewer, the other device's program. It enrolls with the relay, connects to a
 * device id, checks the grant, saves each decrypted frame as a JPEG file in a folder, and sends
 * taps as pointer packets (DOWN then UP). Usage: Viewer HOST PORT PIN SERVER_KEY TOKEN DEVICE_ID
 * [FRAMES_DIR]; then it reads lines "tap X Y" (fractions of the screen) and "close" from stdin.
 */
final class Viewer {
    /** Every line the viewer prints, for a program that drives it. */
    final BlockingQueue<String> log = new LinkedBlockingQueue<>();
    final Protocol.Identity identity;
    final String requestId = Protocol.randomId();
    private final Protocol.Ephemeral ephemeral = new Protocol.Ephemeral();
    private final SSLSocket socket;
    private final DataInputStream input;
    private final DataOutputStream output;
    private final byte[] serverKey;
    private final File frames;
    private String peerId;
    private Protocol.SessionCipher cipher;
    private String sessionId;
    private long outSequence;
    private int frameCount;

    public static void main(String[] args) throws Exception {
        Viewer viewer = new Viewer(args[0], Integer.parseInt(args[1]), args[2], args[3], args[4],
            args.length > 6 ? new File(args[6]) : null);
        viewer.connect(args[5]);
        BufferedReader commands = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = commands.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("tap") && words.length == 3) {
                viewer.tap(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
            } else if (words[0].equals("close")) {
                viewer.close();
                break;
            }
        }
    }

    Viewer(String host, int port, String pin, String relayKey, String token, File frames) throws Exception {
        this.frames = frames;
        byte[] seed = new byte[32];
        new SecureRandom().nextBytes(seed);
        identity = new Protocol.Identity(seed);
        socket = PinnedTls.connect(host, port, pin, raw -> {});
        input = new DataInputStream(socket.getInputStream());
        output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        JSONObject challenge = Wire.read(input);
        serverKey = Protocol.requireServerKey(relayKey, challenge.getString("server_public_key"));
        Wire.write(output, Wire.object("enroll").put("device_id", identity.deviceId)
            .put("public_key", identity.publicEncoded()).put("token", token)
            .put("signature", identity.challengeSignature("enroll", challenge.getString("nonce"))));
        JSONObject reply = Wire.read(input);
        if (!"ready".equals(reply.getString("type"))) throw new IllegalStateException("relay refused: " + reply);
        say("viewer " + identity.deviceId);
    }

    /** Asks the relay for a session with the device, then reports what comes back. */
    void connect(String deviceId) throws Exception {
        peerId = deviceId;
        Wire.write(output, Wire.object("connect").put("peer_id", deviceId).put("request_id", requestId)
            .put("ephemeral_key", ephemeral.publicEncoded)
            .put("ephemeral_signature", identity.sign("offer", Protocol.utf8(identity.deviceId),
                Protocol.utf8(deviceId), Protocol.utf8(requestId), Protocol.utf8(ephemeral.publicEncoded))));
        new Thread(this::receive, "viewer").start();
    }

    private void receive() {
        try {
            while (true) {
                JSONObject message = Wire.read(input);
                switch (message.getString("type")) {
                    case "grant":
                        Grant grant = new Grant(message, serverKey);
                        if (!grant.requestId.equals(requestId) || !grant.responderId.equals(peerId)
                            || !grant.initiatorEphemeralKey.equals(ephemeral.publicEncoded)) {
                            throw new IllegalStateException("grant for another request");
                        }
                        synchronized (this) {
                            cipher = new Protocol.SessionCipher(ephemeral, grant, identity.deviceId);
                            sessionId = grant.sessionId;
                        }
                        say("granted " + grant.sessionId);
                        break;
                    case "data":
                        frame(message);
                        break;
                    case "close":
                        say(sessionId == null ? "refused" : "closed");
                        socket.close();
                        return;
                    default:
                        say(message.toString());
                }
            }
        } catch (Exception e) {
            if (!socket.isClosed()) say("ended: " + e.getMessage());
        }
    }

    private void frame(JSONObject message) throws Exception {
        byte[] packet;
        synchronized (this) {
            packet = cipher.open(message.getLong("seq"), Protocol.unb64(message.getString("ciphertext"), -1));
        }
        if (packet.length < 5 || packet[0] != MediaPacket.FRAME) return;
        int width = (packet[1] & 0xff) << 8 | (packet[2] & 0xff);
        int height = (packet[3] & 0xff) << 8 | (packet[4] & 0xff);
        String name = "frame-" + ++frameCount + ".jpg";
        if (frames != null) {
            frames.mkdirs();
            Files.write(new File(frames, name).toPath(), Arrays.copyOfRange(packet, 5, packet.length));
        }
        say("frame " + frameCount + " " + width + "x" + height + " " + (packet.length - 5) + " bytes " + name);
    }

    void tap(double x, double y) throws Exception {
        pointer(MediaPacket.DOWN, x, y);
        pointer(MediaPacket.UP, x, y);
    }

    private synchronized void pointer(int action, double x, double y) throws Exception {
        if (cipher == null) return;
        int fx = (int) Math.round(x * 65535), fy = (int) Math.round(y * 65535);
        byte[] packet = {MediaPacket.POINTER, (byte) action, (byte) (fx >>> 8), (byte) fx, (byte) (fy >>> 8), (byte) fy};
        long sequence = ++outSequence;
        Wire.write(output, Wire.object("data").put("session_id", sessionId).put("seq", sequence)
            .put("ciphertext", Protocol.b64(cipher.seal(sequence, packet))));
    }

    /** Before the grant the viewer knows only its request id, so that names the session. */
    synchronized void close() throws Exception {
        Wire.write(output, Wire.object("close").put("session_id", sessionId == null ? requestId : sessionId));
        say("closed");
        socket.close();
    }

    private void say(String line) {
        System.out.println(line);
        log.add(line);
    }
}
