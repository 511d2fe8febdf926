package com.garritia.voredesk.agent;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/** A session grant for one accepted offer, signed by the relay's server key. */
final class Grant {
    private static final Set<String> FIELDS = new HashSet<>(Arrays.asList(
        "session_id", "request_id", "initiator_id", "responder_id",
        "initiator_ephemeral_key", "responder_ephemeral_key"
    ));

    final String sessionId;
    final String requestId;
    final String initiatorId;
    final String responderId;
    final String initiatorEphemeralKey;
    final String responderEphemeralKey;

    Grant(JSONObject value, byte[] serverKey) throws Exception {
        if (!"grant".equals(value.getString("type"))) {
            throw new GeneralSecurityException("not a grant");
        }
        JSONObject grant = value.getJSONObject("grant");
        Wire.checkFields(grant, FIELDS);
        sessionId = grant.getString("session_id");
        requestId = grant.getString("request_id");
        initiatorId = grant.getString("initiator_id");
        responderId = grant.getString("responder_id");
        initiatorEphemeralKey = grant.getString("initiator_ephemeral_key");
        responderEphemeralKey = grant.getString("responder_ephemeral_key");
        Protocol.checkId(sessionId);
        Protocol.checkId(requestId);
        Protocol.unb64(initiatorEphemeralKey, 32);
        Protocol.unb64(responderEphemeralKey, 32);
        if (!Protocol.verify(serverKey, value.getString("signature"), "grant",
            Protocol.utf8(sessionId), Protocol.utf8(requestId), Protocol.utf8(initiatorId),
            Protocol.utf8(responderId), Protocol.utf8(initiatorEphemeralKey),
            Protocol.utf8(responderEphemeralKey))) {
            throw new GeneralSecurityException("invalid grant signature");
        }
    }
}
