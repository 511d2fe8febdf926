package com.garritia.voredesk.agent;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.X25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

/**
 * Encoding, signing, key derivation and session encryption for the agent protocol. Decode failures
 * surface as GeneralSecurityException.
 */
final class Protocol {
    private static final byte[] PREFIX = utf8("Voredesk independent v1: ");
    private static final Base64.Encoder ENCODER = Base64.getUrlEncoder().withoutPadding();
    private static final Base64.Decoder DECODER = Base64.getUrlDecoder();
    private static final SecureRandom RANDOM = new SecureRandom();

    private Protocol() {}

    static byte[] utf8(String value) { return value.getBytes(StandardCharsets.UTF_8); }
    static String b64(byte[] value) { return ENCODER.encodeToString(value); }
    /**
     * Decodes base64url. A non-negative expected value requires exactly that many bytes; -1 skips
     * the length check.
     */
    static byte[] unb64(String value, int expected) throws GeneralSecurityException {
        try {
            byte[] decoded = DECODER.decode(value);
            // Re-encoding and comparing rejects padded or non-canonical input, so each value has
            // exactly one accepted string form.
            if ((expected >= 0 && decoded.length != expected) || !b64(decoded).equals(value))
                throw new GeneralSecurityException("invalid base64url length or encoding");
            return decoded;
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("invalid base64url", e);
        }
    }
    /**
     * 24 random bytes encode to 32 base64url characters, inside the 16 to 32 byte range that
     * checkId accepts.
     */
    static String randomId() { byte[] value = new byte[24]; RANDOM.nextBytes(value); return b64(value); }
    static void checkId(String value) throws GeneralSecurityException {
        byte[] decoded = unb64(value, -1);
        if (decoded.length < 16 || decoded.length > 32)
            throw new GeneralSecurityException("invalid random ID");
    }

    static byte[] sha256(byte[] value) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-256").digest(value);
    }

    /**
     * Lower-case, two digits per byte, e.g. {0x0f, 0xa0} gives "0fa0".
     */
    static String hex(byte[] value) {
        char[] digits = "0123456789abcdef".toCharArray();
        char[] out = new char[value.length * 2];
        for (int i = 0; i < value.length; i++) {
            int octet = value[i] & 0xff;
            out[i * 2] = digits[octet >>> 4];
            out[i * 2 + 1] = digits[octet & 15];
        }
        return new String(out);
    }

    /**
     * Accepts only a 32-byte digest written as 64 hex digits, in either case.
     */
    static byte[] unhex(String value) throws GeneralSecurityException {
        if (value == null || value.length() != 64)
            throw new GeneralSecurityException("SHA-256 pin must be 64 hex digits");
        byte[] out = new byte[32];
        for (int i = 0; i < out.length; i++) {
            int high = Character.digit(value.charAt(i * 2), 16);
            int low = Character.digit(value.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0)
                throw new GeneralSecurityException("invalid SHA-256 pin");
            out[i] = (byte) ((high << 4) | low);
        }
        return out;
    }

    /**
     * A device ID is the 64-character hex SHA-256 of the 32-byte Ed25519 public key.
     */
    static String deviceId(byte[] publicKey) throws GeneralSecurityException {
        if (publicKey.length != 32)
            throw new GeneralSecurityException("invalid identity public key");
        return hex(sha256(publicKey));
    }

    static byte[] requireServerKey(String pinned, String received) throws GeneralSecurityException {
        // Both keys must decode to 32 bytes. The constant-time comparison keeps timing from
        // revealing how many leading bytes match.
        byte[] expected = unb64(pinned, 32), actual = unb64(received, 32);
        if (!MessageDigest.isEqual(expected, actual))
            throw new GeneralSecurityException("server signing key mismatch");
        return actual;
    }

    /**
     * Layout is PREFIX, the purpose text, then each field as a 4-byte big-endian length followed
     * by its bytes. The lengths keep field boundaries unambiguous: ("ab","c") and ("a","bc")
     * produce different bytes.
     */
    static byte[] signingBytes(String purpose, byte[]... fields) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bytes.write(PREFIX);
            bytes.write(utf8(purpose));
            DataOutputStream out = new DataOutputStream(bytes);
            for (byte[] field : fields) {
                out.writeInt(field.length);
                out.write(field);
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            // ByteArrayOutputStream does not fail on write, so this path is not expected to run.
            throw new AssertionError(e);
        }
    }

    /**
     * Any malformed key, signature or field yields false rather than an exception, so callers only
     * test the result.
     */
    static boolean verify(byte[] publicKey, String signature, String purpose, byte[]... fields) {
        try {
            if (publicKey.length != 32)
                return false;
            byte[] actual = unb64(signature, 64);
            byte[] bytes = signingBytes(purpose, fields);
            Ed25519Signer verifier = new Ed25519Signer();
            verifier.init(false, new Ed25519PublicKeyParameters(publicKey, 0));
            verifier.update(bytes, 0, bytes.length);
            return verifier.verifySignature(actual);
        } catch (GeneralSecurityException | IllegalArgumentException ignored) {
            return false;
        }
    }

    static byte[] hmac(byte[] key, byte[] value) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(value);
    }

    /**
     * Block n is HMAC(secret, block n-1 || info || n), concatenated and cut to length. The counter
     * is written as one byte, so length must stay within 255 blocks of 32 bytes (8160).
     */
    static byte[] expand(byte[] secret, String label, int length) throws GeneralSecurityException {
        // This literal repeats the PREFIX text rather than referencing it, so changing one does
        // not change the other.
        byte[] info = utf8("Voredesk independent v1: " + label);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] previous = new byte[0];
        for (int counter = 1; out.size() < length; counter++) {
            ByteArrayOutputStream block = new ByteArrayOutputStream();
            block.write(previous, 0, previous.length);
            block.write(info, 0, info.length);
            block.write(counter);
            previous = hmac(secret, block.toByteArray());
            out.write(previous, 0, previous.length);
        }
        return Arrays.copyOf(out.toByteArray(), length);
    }

    /**
     * Device identity derived deterministically from a 32-byte Ed25519 seed. The same seed always
     * gives the same public key and device ID.
     */
    static final class Identity {
        private final Ed25519PrivateKeyParameters privateKey;
        final byte[] publicKey;
        final String deviceId;
        Identity(byte[] seed) throws GeneralSecurityException {
            if (seed.length != 32)
                throw new GeneralSecurityException("invalid identity seed");
            privateKey = new Ed25519PrivateKeyParameters(seed, 0);
            publicKey = privateKey.generatePublicKey().getEncoded();
            deviceId = Protocol.deviceId(publicKey);
        }
        String publicEncoded() { return b64(publicKey); }
        String sign(String purpose, byte[]... fields) {
            byte[] bytes = signingBytes(purpose, fields);
            Ed25519Signer signer = new Ed25519Signer();
            signer.init(true, privateKey);
            signer.update(bytes, 0, bytes.length);
            return b64(signer.generateSignature());
        }
        /**
         * Only "enroll" and "auth" are accepted. The signature binds the purpose, the 32-byte
         * challenge and this device ID, so it cannot be reused for the other purpose or another
         * device.
         */
        String challengeSignature(String purpose, String challenge) throws GeneralSecurityException {
            if (!purpose.equals("enroll") && !purpose.equals("auth"))
                throw new GeneralSecurityException("invalid challenge purpose");
            return sign("challenge", Protocol.utf8(purpose), Protocol.unb64(challenge, 32), Protocol.utf8(deviceId));
        }
    }

    /**
     * Each instance creates a fresh X25519 key pair; reusing an instance reuses its key.
     */
    static final class Ephemeral {
        final X25519PrivateKeyParameters privateKey = new X25519PrivateKeyParameters(RANDOM);
        final String publicEncoded = Protocol.b64(privateKey.generatePublicKey().getEncoded());

        byte[] sharedSecret(String peerPublic) throws GeneralSecurityException {
            byte[] peer = Protocol.unb64(peerPublic, 32);
            byte[] shared = new byte[32];
            try {
                privateKey.generateSecret(new X25519PublicKeyParameters(peer, 0), shared, 0);
            } catch (IllegalStateException e) {
                throw new GeneralSecurityException("invalid X25519 peer key", e);
            }
            // A low-order peer point gives an all-zero result whatever the local key is. Rejecting
            // it keeps the secret dependent on both private keys.
            if (MessageDigest.isEqual(shared, new byte[32]))
                throw new GeneralSecurityException("invalid X25519 shared secret");
            return shared;
        }
    }

    /**
     * Derives per-direction AES-256-GCM keys and 4-byte nonce prefixes from the grant. The
     * initiator's outbound pair is the responder's inbound pair.
     */
    static final class SessionCipher {
        /**
         * 262128 plus the 16-byte GCM tag gives at most 262144 bytes (256 KiB) of ciphertext.
         */
        private static final int MAX_PLAINTEXT = 262128;

        private final String sessionId, localId, peerId;
        private final byte[] outboundKey, inboundKey, outboundPrefix, inboundPrefix;
        private long lastOut, lastIn;

        SessionCipher(Ephemeral local, Grant grant, String localId) throws GeneralSecurityException {
            sessionId = grant.sessionId;
            this.localId = localId;
            boolean initiator = localId.equals(grant.initiatorId);
            if (!initiator && !localId.equals(grant.responderId))
                throw new GeneralSecurityException("not a grant participant");
            peerId = initiator ? grant.responderId : grant.initiatorId;
            String localEphemeral = initiator ? grant.initiatorEphemeralKey : grant.responderEphemeralKey;
            String peerEphemeral = initiator ? grant.responderEphemeralKey : grant.initiatorEphemeralKey;
            // The grant must carry this instance's own public key; otherwise the derived keys
            // would not match the peer's.
            if (!local.publicEncoded.equals(localEphemeral))
                throw new GeneralSecurityException("local ephemeral mismatch");
            byte[] shared = local.sharedSecret(peerEphemeral);
            // Hashing every grant field into the salt ties the keys to this exact grant. Changing
            // any ID or ephemeral key gives unrelated keys.
            byte[] salt = sha256(signingBytes("session salt", Protocol.utf8(grant.sessionId), Protocol.utf8(grant.requestId), Protocol.utf8(grant.initiatorId), Protocol.utf8(grant.responderId), Protocol.utf8(grant.initiatorEphemeralKey), Protocol.utf8(grant.responderEphemeralKey)));
            byte[] prk = hmac(salt, shared);
            byte[] initiatorKey = expand(prk, "initiator key", 32), responderKey = expand(prk, "responder key", 32);
            byte[] initiatorNonce = expand(prk, "initiator nonce", 4), responderNonce = expand(prk, "responder nonce", 4);
            // Separate directional keys and prefixes mean the same sequence number sent both ways
            // never reuses a key and nonce pair.
            outboundKey = initiator ? initiatorKey : responderKey;
            inboundKey = initiator ? responderKey : initiatorKey;
            outboundPrefix = initiator ? initiatorNonce : responderNonce;
            inboundPrefix = initiator ? responderNonce : initiatorNonce;
        }

        /**
         * The 4-byte prefix is followed by the sequence as 8 big-endian bytes, so sequence 1 ends
         * in 00 00 00 00 00 00 00 01.
         */
        private byte[] nonce(byte[] prefix, long sequence) {
            byte[] out = new byte[12];
            System.arraycopy(prefix, 0, out, 0, 4);
            for (int i = 0; i < 8; i++) out[11 - i] = (byte) (sequence >>> (i * 8));
            return out;
        }
        /**
         * Authenticates session ID, sender ID and sequence, so a ciphertext is rejected in another
         * session, direction or position.
         */
        private byte[] aad(String sender, long sequence) {
            byte[] number = new byte[8];
            for (int i = 0; i < 8; i++)
                number[7 - i] = (byte) (sequence >>> (i * 8));
            return signingBytes("payload", Protocol.utf8(sessionId), Protocol.utf8(sender), number);
        }

        /**
         * Sequences start at 1 and must strictly rise (gaps allowed), so a nonce never repeats
         * under outboundKey. lastOut advances only after encryption succeeds.
         */
        synchronized byte[] seal(long sequence, byte[] plaintext) throws GeneralSecurityException {
            if (sequence <= lastOut || sequence <= 0 || plaintext.length > MAX_PLAINTEXT)
                throw new GeneralSecurityException("invalid outbound sequence or payload");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(outboundKey, "AES"), new GCMParameterSpec(128, nonce(outboundPrefix, sequence)));
            cipher.updateAAD(aad(localId, sequence));
            byte[] out = cipher.doFinal(plaintext);
            lastOut = sequence;
            return out;
        }
        synchronized byte[] open(long sequence, byte[] ciphertext) throws GeneralSecurityException {
            // Inbound follows the same rule, so replayed and reordered packets are rejected.
            if (sequence <= lastIn || sequence <= 0 || ciphertext.length < 16 || ciphertext.length > MAX_PLAINTEXT + 16)
                throw new GeneralSecurityException("invalid inbound sequence or payload");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(inboundKey, "AES"), new GCMParameterSpec(128, nonce(inboundPrefix, sequence)));
            cipher.updateAAD(aad(peerId, sequence));
            byte[] out = cipher.doFinal(ciphertext);
            // Advanced only after the tag verifies, so forged or corrupted packets cannot push the
            // window forward.
            lastIn = sequence;
            return out;
        }
    }
}
