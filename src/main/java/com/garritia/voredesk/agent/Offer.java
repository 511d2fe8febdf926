package com.garritia.voredesk.agent;

import android.os.SystemClock;

import java.security.GeneralSecurityException;

import org.json.JSONObject;

/** A signed connection offer from another device addressed to this one. */
final class Offer {
    final String sessionId;
    final String requestId;
    final String initiatorId;
    final String initiatorPublicKey;
    final String initiatorEphemeralKey;
    final String initiatorSignature;
    /**
     * elapsedRealtime is monotonic, so this timestamp is not affected by wall-clock changes.
     */
    final long receivedAtMillis = SystemClock.elapsedRealtime();

    Offer(JSONObject value, String responderId) throws Exception {
        if (!"offer".equals(value.getString("type"))) {
            throw new GeneralSecurityException("not an offer");
        }
        sessionId = value.getString("session_id");
        requestId = value.getString("request_id");
        initiatorId = value.getString("from_id");
        initiatorPublicKey = value.getString("from_public_key");
        initiatorEphemeralKey = value.getString("from_ephemeral_key");
        initiatorSignature = value.getString("from_signature");
        Protocol.checkId(sessionId);
        Protocol.checkId(requestId);
        byte[] initiatorKey = Protocol.unb64(initiatorPublicKey, 32);
        // Only the length of the ephemeral key is checked here; it must decode to 32 bytes.
        Protocol.unb64(initiatorEphemeralKey, 32);
        // The claimed id must derive from the supplied public key, so an id cannot be used without
        // its key. Offers from this device to itself are refused.
        if (!Protocol.deviceId(initiatorKey).equals(initiatorId) || responderId.equals(initiatorId)) {
            throw new GeneralSecurityException("offer identity mismatch");
        }
        // The signature binds both ids, the request id and the ephemeral key; session_id is not
        // covered.
        if (!Protocol.verify(initiatorKey, initiatorSignature, "offer",
            Protocol.utf8(initiatorId), Protocol.utf8(responderId), Protocol.utf8(requestId),
            Protocol.utf8(initiatorEphemeralKey))) {
            throw new GeneralSecurityException("invalid offer signature");
        }
    }
}
