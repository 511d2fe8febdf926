package com.garritia.voredesk.agent;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLSocket;

import org.json.JSONObject;

/**
 * Holds the relay connection, the pending offer, the session and its capture. The activity starts
 * it with an action and reads its state through the static instance.
 */
public final class AgentService extends Service implements MediaCapture.Sink {
    static final String CONNECT = "connect";
    static final String ANSWER = "answer";
    static final String STOP = "stop";
    private static final long OFFER_TIMEOUT_MILLIS = 60_000;

    static volatile AgentService instance;
    /** Run on the main thread whenever the state shown by the activity changes. */
    static volatile Runnable listener;
    private static volatile boolean controlApproved;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private Protocol.Identity identity;
    private Thread reader;
    private Socket socket;
    private DataOutputStream output;
    private byte[] serverKey;
    private String status = "Disconnected";
    private Offer offer;
    private String activeRequestId;
    private Protocol.Ephemeral ephemeral;
    private int consentCode;
    private Intent consent;
    private boolean control;
    private Protocol.SessionCipher cipher;
    private String sessionId;
    private long outSequence;
    private MediaCapture capture;

    static boolean isControlApproved() {
        return controlApproved;
    }

    /** The identity seed is 32 random bytes, made on first use and kept. */
    static Protocol.Identity identity(Context context) throws GeneralSecurityException {
        SharedPreferences prefs = context.getSharedPreferences("agent", MODE_PRIVATE);
        String seed = prefs.getString("seed", null);
        if (seed == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            seed = Protocol.b64(bytes);
            prefs.edit().putString("seed", seed).apply();
        }
        return new Protocol.Identity(Protocol.unb64(seed, 32));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (CONNECT.equals(action)) {
            connect(intent.getStringExtra("host"), intent.getIntExtra("port", 0),
                intent.getStringExtra("pin"), intent.getStringExtra("key"),
                intent.getStringExtra("token"));
        } else if (ANSWER.equals(action)) {
            answer(intent.getIntExtra("code", Activity.RESULT_CANCELED),
                intent.getParcelableExtra("data"), intent.getBooleanExtra("control", false));
        } else if (STOP.equals(action)) {
            endSession(true);
        }
        return START_NOT_STICKY;
    }

    /** Disconnect: any session ends first, then the socket closes. */
    @Override
    public void onDestroy() {
        endSession(true);
        synchronized (this) {
            closeSocket();
            setStatus("Disconnected");
        }
        io.shutdown();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    synchronized String status() {
        return status;
    }

    /** Pending, accepted or running: the offer the current session started from. */
    synchronized Offer offer() {
        return offer;
    }

    synchronized boolean answered() {
        return ephemeral != null;
    }

    synchronized boolean running() {
        return cipher != null;
    }

    private void connect(String host, int port, String pin, String relayKey, String token) {
        synchronized (this) {
            endSession(true);
            closeSocket();
            try {
                identity = identity(this);
            } catch (GeneralSecurityException e) {
                setStatus("Error: " + e.getMessage());
                return;
            }
            setStatus("Connecting to " + host + ":" + port);
        }
        Thread thread = new Thread(() -> {
            try {
                SSLSocket tls = PinnedTls.connect(host, port, pin, opened -> {
                    synchronized (this) {
                        if (reader == Thread.currentThread()) socket = opened;
                    }
                });
                DataInputStream input = new DataInputStream(tls.getInputStream());
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(tls.getOutputStream()));
                synchronized (this) {
                    if (reader != Thread.currentThread()) {
                        tls.close();
                        return;
                    }
                    output = out;
                }
                signIn(input, out, relayKey, token);
                while (true) handle(Wire.read(input));
            } catch (Exception e) {
                synchronized (this) {
                    if (reader != Thread.currentThread()) return;
                    endSession(false);
                    closeSocket();
                    setStatus("Error: " + e.getMessage());
                }
            }
        }, "voredesk-relay");
        synchronized (this) {
            reader = thread;
        }
        thread.start();
    }

    /** Enrolls with the token the first time, and signs in with auth after an enrollment. */
    private void signIn(DataInputStream input, DataOutputStream out, String relayKey, String token) throws Exception {
        JSONObject challenge = Wire.read(input);
        if (!"challenge".equals(challenge.getString("type"))) throw new IOException("expected a challenge");
        byte[] key = Protocol.requireServerKey(relayKey, challenge.getString("server_public_key"));
        SharedPreferences prefs = getSharedPreferences("agent", MODE_PRIVATE);
        boolean enrolled = prefs.getBoolean("enrolled", false);
        String purpose = enrolled ? "auth" : "enroll";
        JSONObject message = Wire.object(purpose).put("device_id", identity.deviceId)
            .put("public_key", identity.publicEncoded())
            .put("signature", identity.challengeSignature(purpose, challenge.getString("nonce")));
        if (!enrolled) message.put("token", token);
        Wire.write(out, message);
        JSONObject reply = Wire.read(input);
        if ("error".equals(reply.getString("type"))) throw new IOException("relay refused: " + reply.optString("error"));
        if (!"ready".equals(reply.getString("type"))) throw new IOException("expected ready");
        if (!enrolled) prefs.edit().putBoolean("enrolled", true).apply();
        synchronized (this) {
            serverKey = key;
            setStatus("Signed in (" + purpose + ")");
        }
    }

    synchronized void handle(JSONObject message) throws Exception {
        switch (message.getString("type")) {
            case "offer":
                Offer received;
                try {
                    received = new Offer(message, identity.deviceId);
                } catch (Exception e) {
                    send(close(message.optString("session_id")));
                    return;
                }
                if (offer != null) {
                    send(close(received.sessionId));
                    return;
                }
                offer = received;
                activeRequestId = received.requestId;
                main.postDelayed(() -> expire(received), OFFER_TIMEOUT_MILLIS);
                changed();
                break;
            case "grant":
                if (ephemeral == null || cipher != null) return;
                try {
                    Grant grant = new Grant(message, serverKey);
                    if (!grant.requestId.equals(offer.requestId) || !grant.sessionId.equals(offer.sessionId) || !grant.initiatorId.equals(offer.initiatorId)
                        || !grant.responderId.equals(identity.deviceId)
                        || !grant.initiatorEphemeralKey.equals(offer.initiatorEphemeralKey)) {
                        throw new GeneralSecurityException("grant does not match the accepted offer");
                    }
                    cipher = new Protocol.SessionCipher(ephemeral, grant, identity.deviceId);
                    sessionId = grant.sessionId;
                    outSequence = 0;
                    activeRequestId = null;
                    startForeground(1, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
                    capture = new MediaCapture(this, consentCode, consent, this);
                    controlApproved = control;
                } catch (Exception e) {
                    endSession(true);
                    return;
                }
                changed();
                break;
            case "data":
                if (cipher == null || !message.optString("session_id").equals(sessionId)) return;
                try {
                    byte[] packet = cipher.open(message.getLong("seq"),
                        Protocol.unb64(message.getString("ciphertext"), -1));
                    RemoteInputService.deliver(MediaPacket.pointer(packet));
                } catch (Exception ignored) {
                    // A packet that fails to open or parse is dropped; the session goes on.
                }
                break;
            case "close":
                if (SessionClosePolicy.matchesCurrent(message.optString("session_id"), sessionId, activeRequestId)) {
                    endSession(false);
                }
                break;
            default:
                break;
        }
    }

    /** A refused consent refuses the offer; an allowed one answers accept. */
    private synchronized void answer(int code, Intent data, boolean withControl) {
        if (offer == null || ephemeral != null) return;
        if (code != Activity.RESULT_OK || data == null) {
            endSession(true);
            return;
        }
        Protocol.Ephemeral local = new Protocol.Ephemeral();
        try {
            send(Wire.object("accept").put("session_id", offer.sessionId)
                .put("request_id", offer.requestId).put("ephemeral_key", local.publicEncoded)
                .put("ephemeral_signature", identity.sign("accept", Protocol.utf8(offer.initiatorId),
                    Protocol.utf8(identity.deviceId), Protocol.utf8(offer.requestId),
                    Protocol.utf8(local.publicEncoded))));
        } catch (Exception e) {
            endSession(true);
            return;
        }
        ephemeral = local;
        consentCode = code;
        consent = data;
        control = withControl;
        changed();
    }

    private synchronized void expire(Offer expiring) {
        if (offer == expiring && ephemeral == null
            && SystemClock.elapsedRealtime() - expiring.receivedAtMillis >= OFFER_TIMEOUT_MILLIS) {
            endSession(true);
        }
    }

    /** Ends the pending offer or the session; notify sends close to the relay. */
    private synchronized void endSession(boolean notify) {
        if (offer == null) return;
        if (notify) send(close(offer.sessionId));
        controlApproved = false;
        if (capture != null) capture.stop();
        RemoteInputService.reset();
        if (cipher != null) stopForeground(STOP_FOREGROUND_REMOVE);
        offer = null;
        activeRequestId = null;
        ephemeral = null;
        consent = null;
        cipher = null;
        sessionId = null;
        capture = null;
        changed();
    }

    @Override
    public synchronized void onFrame(byte[] packet) {
        if (cipher == null) return;
        try {
            long sequence = ++outSequence;
            send(Wire.object("data").put("session_id", sessionId).put("seq", sequence)
                .put("ciphertext", Protocol.b64(cipher.seal(sequence, packet))));
        } catch (Exception ignored) {
            // A frame that cannot be sealed is dropped.
        }
    }

    @Override
    public void onProjectionEnded() {
        endSession(true);
    }

    private JSONObject close(String id) {
        try {
            return Wire.object("close").put("session_id", id);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void send(JSONObject message) {
        DataOutputStream out = output;
        if (out == null) return;
        io.execute(() -> {
            try {
                Wire.write(out, message);
            } catch (IOException ignored) {
                // The reader thread reports the broken connection.
            }
        });
    }

    /** Closed on the writer thread, after the messages queued before it are sent. */
    private void closeSocket() {
        Socket closing = socket;
        reader = null;
        socket = null;
        output = null;
        serverKey = null;
        if (closing != null) io.execute(() -> {
            try { closing.close(); } catch (IOException ignored) {}
        });
    }

    private void setStatus(String value) {
        status = value;
        changed();
    }

    private void changed() {
        main.post(() -> {
            Runnable current = listener;
            if (current != null) current.run();
        });
    }

    private Notification notification() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("session", "Screen sharing",
            NotificationManager.IMPORTANCE_LOW));
        return new Notification.Builder(this, "session").setSmallIcon(R.drawable.launcher_foreground)
            .setContentTitle("Sharing the screen").build();
    }
}
