package com.garritia.voredesk.agent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A frame is a 4-byte big-endian length followed by that many bytes of UTF-8 JSON.
 */
final class Wire {
    private static final int MAX_FRAME = 1048576;

    // Field sets are inbound protocol boundaries. Reject any unexpected
    // field rather than silently ignoring it.
    private static final Set<String> MESSAGE_FIELDS = new HashSet<>(Arrays.asList(
        "type","nonce","device_id","public_key","token","signature","server_public_key",
        "request_id","peer_id","session_id","ephemeral_key","ephemeral_signature",
        "from_id","from_public_key","from_ephemeral_key","from_signature","grant",
        "seq","ciphertext","error"
    ));

    private Wire() {}

    static JSONObject object(String type) throws JSONException {
        return new JSONObject().put("type", type);
    }

    static JSONObject read(DataInputStream input) throws IOException, JSONException {
        int length = input.readInt();
        // Checked before allocating, so a bad length cannot force an array larger than 1 MiB
        // (1048576 bytes).
        if (length < 1 || length > MAX_FRAME) {
            throw new IOException("invalid frame length");
        }
        byte[] bytes = new byte[length];
        input.readFully(bytes);
        JSONObject message = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        // The field check runs before the type check, so an unknown field fails even on a message
        // with no type.
        checkFields(message, MESSAGE_FIELDS);
        if (message.optString("type").isEmpty()) {
            throw new IOException("missing message type");
        }
        return message;
    }

    static void write(DataOutputStream output, JSONObject message) throws IOException {
        byte[] bytes = message.toString().getBytes(StandardCharsets.UTF_8);
        // Outbound frames obey the same bound as read, so the peer never rejects a frame sent here
        // by length.
        if (bytes.length < 1 || bytes.length > MAX_FRAME) {
            throw new IOException("frame too large");
        }
        // Locking the stream keeps length and body together when several threads call write.
        synchronized (output) {
            output.writeInt(bytes.length);
            output.write(bytes);
            output.flush();
        }
    }

    /**
     * Throws on the first name outside accepted; an empty object passes.
     */
    static void checkFields(JSONObject message, Set<String> accepted) throws IOException {
        Iterator<String> names = message.keys();
        while (names.hasNext()) {
            if (!accepted.contains(names.next())) {
                throw new IOException("unexpected JSON field");
            }
        }
    }
}
