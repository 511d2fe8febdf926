package com.garritia.voredesk.agent;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;

/**
 * Stand-in for the relay server: a TLS 1.3 server on loopback with a self-signed certificate and a
 * random Ed25519 server key. It challenges each device, enrolls it with the token or signs it in
 * with auth, turns a viewer's connect into an offer, signs the grant for an accept, and passes data
 * and close between the two sides. Usage: Relay TOKEN [PORT]
 */
final class Relay {
    final String token;
    final Protocol.Identity server;
    final String serverKey;
    final String pin;
    final int port;
    /** Every line the relay prints, for a program that drives it. */
    final BlockingQueue<String> log = new LinkedBlockingQueue<>();
    private final SSLServerSocket listener;
    private final Map<String, String> enrolled = new ConcurrentHashMap<>();
    private final Map<String, Peer> online = new ConcurrentHashMap<>();
    private final List<Session> sessions = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        Relay relay = new Relay(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 0, true);
        System.out.println("port " + relay.port);
        System.out.println("pin " + relay.pin);
        System.out.println("server key " + relay.serverKey);
        relay.run();
    }

    /** serverAuth false leaves the extended key usage out of the certificate. */
    Relay(String token, int port, boolean serverAuth) throws Exception {
        this.token = token;
        byte[] seed = new byte[32];
        new SecureRandom().nextBytes(seed);
        server = new Protocol.Identity(seed);
        serverKey = server.publicEncoded();
        KeyPair pair = KeyPairGenerator.getInstance("EC").generateKeyPair();
        X500Name name = new X500Name("CN=localhost");
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
            new Date(now - 60_000), new Date(now + 86_400_000L * 365), name, pair.getPublic());
        if (serverAuth) {
            builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
        }
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
            builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(pair.getPrivate())));
        pin = Protocol.hex(Protocol.sha256(certificate.getEncoded()));
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("relay", pair.getPrivate(), new char[0], new Certificate[] {certificate});
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, new char[0]);
        SSLContext context = SSLContext.getInstance("TLSv1.3");
        context.init(keys.getKeyManagers(), null, null);
        listener = (SSLServerSocket) context.getServerSocketFactory()
            .createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        listener.setEnabledProtocols(new String[] {"TLSv1.3"});
        this.port = listener.getLocalPort();
    }

    /** Accepts connections until the listener is closed. */
    void run() {
        try {
            while (true) {
                Peer peer = new Peer(listener.accept());
                new Thread(peer::serve, "relay-peer").start();
            }
        } catch (Exception closed) {
            // The listener was closed.
        }
    }

    Relay start() {
        new Thread(this::run, "relay").start();
        return this;
    }

    void stop() throws Exception {
        listener.close();
        for (Peer peer : online.values()) peer.socket.close();
    }

    private void say(String line) {
        System.out.println(line);
        log.add(line);
    }

    private static final class Session {
        final String sessionId = Protocol.randomId();
        final String requestId;
        final Peer viewer;
        final Peer device;
        final String viewerKey;
        boolean granted;

        Session(String requestId, Peer viewer, Peer device, String viewerKey) {
            this.requestId = requestId;
            this.viewer = viewer;
            this.device = device;
            this.viewerKey = viewerKey;
        }

        Peer other(Peer peer) {
            return peer == viewer ? device : viewer;
        }
    }

    private final class Peer {
        final Socket socket;
        final DataInputStream input;
        final DataOutputStream output;
        String id;
        String publicKey;

        Peer(Socket socket) throws Exception {
            this.socket = socket;
            input = new DataInputStream(socket.getInputStream());
            output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        void send(JSONObject message) {
            try {
                Wire.write(output, message);
            } catch (Exception gone) {
                // Its own reader ends the peer.
            }
        }

        void serve() {
            try {
                byte[] nonce = new byte[32];
                new SecureRandom().nextBytes(nonce);
                send(Wire.object("challenge").put("nonce", Protocol.b64(nonce)).put("server_public_key", serverKey));
                JSONObject hello = Wire.read(input);
                String refusal = signIn(hello, Protocol.b64(nonce));
                if (refusal != null) {
                    say("refused " + hello.optString("device_id") + ": " + refusal);
                    send(Wire.object("error").put("error", refusal));
                    return;
                }
                Peer previous = online.put(id, this);
                if (previous != null) previous.socket.close();
                say(hello.getString("type") + " " + id);
                send(Wire.object("ready"));
                while (true) route(Wire.read(input));
            } catch (Exception e) {
                // The connection ended or broke the protocol.
            } finally {
                leave();
            }
        }

        private String signIn(JSONObject hello, String nonce) throws Exception {
            String type = hello.getString("type");
            id = hello.getString("device_id");
            publicKey = hello.getString("public_key");
            if (!type.equals("enroll") && !type.equals("auth")) return "expected enroll or auth";
            byte[] key = Protocol.unb64(publicKey, 32);
            if (!Protocol.deviceId(key).equals(id)) return "device id does not match its key";
            if (!Protocol.verify(key, hello.getString("signature"), "challenge", Protocol.utf8(type),
                Protocol.unb64(nonce, 32), Protocol.utf8(id))) return "invalid signature";
            if (type.equals("enroll")) {
                if (!token.equals(hello.optString("token"))) return "invalid enrollment token";
                if (!publicKey.equals(enrolled.getOrDefault(id, publicKey))) return "device already enrolled";
                enrolled.put(id, publicKey);
            } else if (!publicKey.equals(enrolled.get(id))) {
                return "unknown device";
            }
            return null;
        }

        private void route(JSONObject message) throws Exception {
            switch (message.getString("type")) {
                case "connect": {
                    String requestId = message.getString("request_id");
                    Peer device = online.get(message.getString("peer_id"));
                    if (device == null || device == this) {
                        say("connect to " + message.getString("peer_id") + ": not online");
                        send(Wire.object("close").put("session_id", requestId));
                        return;
                    }
                    Session session = new Session(requestId, this, device, message.getString("ephemeral_key"));
                    synchronized (sessions) {
                        sessions.add(session);
                    }
                    say("offer " + session.sessionId + " from " + id + " to " + device.id);
                    device.send(Wire.object("offer").put("session_id", session.sessionId)
                        .put("request_id", requestId).put("from_id", id).put("from_public_key", publicKey)
                        .put("from_ephemeral_key", session.viewerKey)
                        .put("from_signature", message.getString("ephemeral_signature")));
                    break;
                }
                case "accept": {
                    Session session = find(message.getString("session_id"));
                    String key = message.getString("ephemeral_key");
                    if (session == null || session.device != this || session.granted
                        || !session.requestId.equals(message.getString("request_id"))
                        || !Protocol.verify(Protocol.unb64(publicKey, 32), message.getString("ephemeral_signature"),
                            "accept", Protocol.utf8(session.viewer.id), Protocol.utf8(id),
                            Protocol.utf8(session.requestId), Protocol.utf8(key))) {
                        say("accept refused");
                        return;
                    }
                    JSONObject grant = new JSONObject().put("session_id", session.sessionId)
                        .put("request_id", session.requestId).put("initiator_id", session.viewer.id)
                        .put("responder_id", id).put("initiator_ephemeral_key", session.viewerKey)
                        .put("responder_ephemeral_key", key);
                    String signature = server.sign("grant", Protocol.utf8(session.sessionId),
                        Protocol.utf8(session.requestId), Protocol.utf8(session.viewer.id), Protocol.utf8(id),
                        Protocol.utf8(session.viewerKey), Protocol.utf8(key));
                    JSONObject granted = Wire.object("grant").put("grant", grant).put("signature", signature);
                    session.granted = true;
                    say("grant " + session.sessionId);
                    session.viewer.send(granted);
                    send(granted);
                    break;
                }
                case "data": {
                    Session session = find(message.getString("session_id"));
                    if (session != null && session.granted && (session.viewer == this || session.device == this)) {
                        session.other(this).send(message);
                    }
                    break;
                }
                case "close": {
                    Session session = find(message.getString("session_id"));
                    if (session == null || (session.viewer != this && session.device != this)) return;
                    synchronized (sessions) {
                        sessions.remove(session);
                    }
                    say("close " + session.sessionId + " by " + id);
                    session.other(this).send(message);
                    break;
                }
                default:
                    break;
            }
        }

        /** A session is named by its id, or, for a viewer with no grant yet, by its request id. */
        private Session find(String name) {
            synchronized (sessions) {
                for (Session session : sessions) {
                    if (session.sessionId.equals(name) || session.requestId.equals(name)) return session;
                }
            }
            return null;
        }

        private void leave() {
            try { socket.close(); } catch (Exception ignored) {}
            if (id == null || !online.remove(id, this)) return;
            say("gone " + id);
            List<Session> ended = new ArrayList<>();
            synchronized (sessions) {
                for (Session session : sessions) {
                    if (session.viewer == this || session.device == this) ended.add(session);
                }
                sessions.removeAll(ended);
            }
            for (Session session : ended) {
                try {
                    session.other(this).send(Wire.object("close")
                        .put("session_id", session.granted ? session.sessionId : session.requestId));
                } catch (Exception ignored) {}
            }
        }
    }
}
