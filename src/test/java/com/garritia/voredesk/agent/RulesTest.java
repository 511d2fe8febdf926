/*
 * Unit checks of the helpers the app's jobs depend on: Protocol encodings, signatures and session
 * cipher, Grant and Offer parsing, Wire framing, MediaPacket layouts, pinned TLS and the close
 * policy. The inputs are built by hand. identity makes a random keypair, grant signs a message
 * shaped like the relay's, and frame puts a length prefix before JSON so Wire.read sees bytes as
 * if from a socket. Each test pairs accepted inputs with refused variants.
 */
package com.garritia.voredesk.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the jobs rest on; Robolectric only for the clock that Offer reads. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * The six grant fields in the order they are signed. grant() matches its values to these names
     * by position, so it takes at most six.
     */
    private static final String[] GRANT = {"session_id", "request_id", "initiator_id", "responder_id",
        "initiator_ephemeral_key", "responder_ephemeral_key"};

    private static Protocol.Identity identity() throws Exception {
        // A fresh random seed on each call, so each identity here has its own key and device id.
        byte[] seed = new byte[32];
        new SecureRandom().nextBytes(seed);
        return new Protocol.Identity(seed);
    }

    /**
     * Each value goes into the inner grant object under its name and into the signature as UTF-8
     * bytes, in the same order, under the purpose grant.
     */
    private static JSONObject grant(Protocol.Identity server, String... values) throws Exception {
        JSONObject grant = new JSONObject();
        byte[][] fields = new byte[values.length][];
        for (int i = 0; i < values.length; i++) {
            grant.put(GRANT[i], values[i]);
            fields[i] = Protocol.utf8(values[i]);
        }
        return Wire.object("grant").put("grant", grant).put("signature", server.sign("grant", fields));
    }

    private static JSONObject frame(String json) throws Exception {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // writeInt puts a 4-byte big-endian length ahead of the body, so the checks below run
        // through the same read path a socket would use.
        new DataOutputStream(bytes).writeInt(body.length);
        bytes.write(body);
        return Wire.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    @Test
    public void encodingsIdsAndPinsHaveOneAcceptedForm() throws Exception {
        // Base64 is read without padding and at an exact decoded length. AA decodes to one zero
        // byte, while AA== and a request for two bytes are refused.
        assertArrayEquals(new byte[1], Protocol.unb64("AA", 1));
        assertThrows(GeneralSecurityException.class, () -> Protocol.unb64("AA==", 1));
        assertThrows(GeneralSecurityException.class, () -> Protocol.unb64("AA", 2));
        assertThrows(GeneralSecurityException.class, () -> Protocol.unb64("A+", -1));
        Protocol.checkId(Protocol.randomId());
        // An id encoded from 15 bytes is refused, while the output of randomId passes.
        assertThrows(GeneralSecurityException.class, () -> Protocol.checkId(Protocol.b64(new byte[15])));
        // A 31-byte key is refused, whereas the relay hands deviceId 32-byte keys.
        assertThrows(GeneralSecurityException.class, () -> Protocol.deviceId(new byte[31]));
        // Hex is read in either case but always written in lower case, so 0FA0… comes back as
        // 0fa0….
        assertEquals("0fa0" + "00".repeat(30), Protocol.hex(Protocol.unhex("0FA0" + "00".repeat(30))));
        // Both 63 digits and a g among 64 characters are refused.
        assertThrows(GeneralSecurityException.class, () -> Protocol.unhex("0".repeat(63)));
        assertThrows(GeneralSecurityException.class, () -> Protocol.unhex("g" + "0".repeat(63)));
    }

    @Test
    public void signaturesAreBoundToPurposeAndFields() throws Exception {
        Protocol.Identity device = identity();
        // The signature covers the purpose and the boundaries of each field. Changing the purpose
        // fails, and so does splitting ab,c as a,bc.
        String signature = device.sign("offer", Protocol.utf8("ab"), Protocol.utf8("c"));
        assertTrue(Protocol.verify(device.publicKey, signature, "offer", Protocol.utf8("ab"), Protocol.utf8("c")));
        assertFalse(Protocol.verify(device.publicKey, signature, "accept", Protocol.utf8("ab"), Protocol.utf8("c")));
        assertFalse(Protocol.verify(device.publicKey, signature, "offer", Protocol.utf8("a"), Protocol.utf8("bc")));
        // A malformed signature makes verify return false rather than throw.
        assertFalse(Protocol.verify(device.publicKey, "not a signature", "offer"));
        // challengeSignature refuses the purpose offer, even with a 32-byte nonce.
        assertThrows(GeneralSecurityException.class, () -> device.challengeSignature("offer", Protocol.b64(new byte[32])));
    }

    @Test
    public void sessionCipherRefusesReplayReorderAlterationAndTheOtherDirection() throws Exception {
        Protocol.Identity server = identity(), viewer = identity(), device = identity();
        Protocol.Ephemeral viewerKey = new Protocol.Ephemeral(), deviceKey = new Protocol.Ephemeral();
        assertThrows(GeneralSecurityException.class, () -> viewerKey.sharedSecret(Protocol.b64(new byte[32])));
        // The grant names the viewer as initiator and the device as responder, each with its own
        // ephemeral key, and a third identity signs it as the server.
        JSONObject message = grant(server, Protocol.randomId(), Protocol.randomId(), viewer.deviceId,
            device.deviceId, viewerKey.publicEncoded, deviceKey.publicEncoded);
        Grant grant = new Grant(message, server.publicKey);
        // Each side builds its cipher from its own ephemeral key, the shared grant and its own id.
        Protocol.SessionCipher viewerSide = new Protocol.SessionCipher(viewerKey, grant, viewer.deviceId);
        Protocol.SessionCipher deviceSide = new Protocol.SessionCipher(deviceKey, grant, device.deviceId);
        byte[] first = viewerSide.seal(1, new byte[] {1}), second = viewerSide.seal(2, new byte[] {2});
        byte[] third = viewerSide.seal(3, new byte[] {3});
        // Sequence 2 opens even though 1 was skipped. After it, a repeat of 2 and the older 1 are
        // both refused, since neither is above the last sequence opened.
        assertArrayEquals(new byte[] {2}, deviceSide.open(2, second));
        assertThrows(GeneralSecurityException.class, () -> deviceSide.open(2, second));
        assertThrows(GeneralSecurityException.class, () -> deviceSide.open(1, first));
        // Flipping one bit of the sealed bytes makes open fail.
        third[0] ^= 1;
        assertThrows(GeneralSecurityException.class, () -> deviceSide.open(3, third));
        // A packet sealed by the device side does not open on that same side, even at the unused
        // sequence 4.
        byte[] own = deviceSide.seal(4, new byte[] {4});
        assertThrows(GeneralSecurityException.class, () -> deviceSide.open(4, own));
        // An id that is neither initiator nor responder of the grant is refused.
        assertThrows(GeneralSecurityException.class, () -> new Protocol.SessionCipher(deviceKey, grant, server.deviceId));
    }

    @Test
    public void grantRefusesAForeignFieldAndABadSignature() throws Exception {
        Protocol.Identity server = identity();
        String key = new Protocol.Ephemeral().publicEncoded;
        // Grant accepts the plain ids a and b and the same key in both ephemeral fields, so only
        // the extra field and the signing key are varied below.
        JSONObject message = grant(server, Protocol.randomId(), Protocol.randomId(), "a", "b", key, key);
        message.getJSONObject("grant").put("extra", "x");
        // A field outside the six named ones is refused; once it is removed, the same signed
        // message parses.
        assertThrows(Exception.class, () -> new Grant(message, server.publicKey));
        message.getJSONObject("grant").remove("extra");
        new Grant(message, server.publicKey);
        // Checked against another server's public key, the grant fails on its signature.
        assertThrows(GeneralSecurityException.class, () -> new Grant(message, identity().publicKey));
    }

    @Test
    public void offerRefusesAForeignIdItselfAndABadSignature() throws Exception {
        Protocol.Identity viewer = identity(), device = identity();
        String requestId = Protocol.randomId(), key = new Protocol.Ephemeral().publicEncoded;
        // Built the way the relay forwards a viewer's connect: the signature covers viewer id,
        // target device id, request id and ephemeral key under the purpose offer.
        JSONObject offer = Wire.object("offer").put("session_id", Protocol.randomId()).put("request_id", requestId)
            .put("from_id", viewer.deviceId).put("from_public_key", viewer.publicEncoded())
            .put("from_ephemeral_key", key).put("from_signature", viewer.sign("offer",
                Protocol.utf8(viewer.deviceId), Protocol.utf8(device.deviceId), Protocol.utf8(requestId), Protocol.utf8(key)));
        new Offer(offer, device.deviceId);
        // The offer is refused for a device id it was not signed for, including the viewer's own
        // id.
        assertThrows(GeneralSecurityException.class, () -> new Offer(offer, identity().deviceId));
        assertThrows(GeneralSecurityException.class, () -> new Offer(offer, viewer.deviceId));
        // With from_id changed to the local device's own id, the offer is refused.
        offer.put("from_id", device.deviceId);
        assertThrows(GeneralSecurityException.class, () -> new Offer(offer, device.deviceId));
    }

    @Test
    public void wireBoundsLengthFieldsAndType() throws Exception {
        // A frame holding only the type field parses.
        assertEquals("ready", frame("{\"type\":\"ready\"}").getString("type"));
        // These are refused on read: an empty body, one over 1 MiB (the repeated x alone is
        // 1048576 bytes), a field ready does not allow, and a missing type. Write refuses an
        // oversized message as well.
        assertThrows(Exception.class, () -> frame(""));
        assertThrows(Exception.class, () -> frame("{\"type\":\"" + "x".repeat(1048576) + "\"}"));
        assertThrows(Exception.class, () -> frame("{\"type\":\"ready\",\"other\":1}"));
        assertThrows(Exception.class, () -> frame("{\"nonce\":\"x\"}"));
        assertThrows(Exception.class, () -> Wire.write(new DataOutputStream(new ByteArrayOutputStream()),
            Wire.object("x".repeat(1048576))));
    }

    @Test
    public void mediaPacketsKeepTheirLayoutAndBounds() throws Exception {
        // Type 1, then width 1280 as 0x05 0x00 and height 720 as 0x02 0xD0, both big-endian, then
        // the payload unchanged.
        byte[] frame = MediaPacket.frame(1280, 720, new byte[4]);
        assertArrayEquals(new byte[] {1, 5, 0, 2, (byte) 0xd0, 0, 0, 0, 0}, frame);
        // Zero width is refused. So is a 3-byte payload where 4 bytes pass, and so is a payload of
        // MAX_PAYLOAD − 4 bytes.
        assertThrows(Exception.class, () -> MediaPacket.frame(0, 720, new byte[4]));
        assertThrows(Exception.class, () -> MediaPacket.frame(1, 1, new byte[3]));
        assertThrows(Exception.class, () -> MediaPacket.frame(1, 1, new byte[MediaPacket.MAX_PAYLOAD - 4]));
        // Type 2, then the action, then x and y as 16-bit fractions of 65535, so 0x0000 gives 0.0
        // and 0xFFFF gives 1.0.
        MediaPacket.Pointer pointer = MediaPacket.pointer(new byte[] {2, 3, 0, 0, (byte) 0xff, (byte) 0xff});
        assertEquals(3, pointer.action);
        assertEquals(0.0, pointer.x, 0);
        assertEquals(1.0, pointer.y, 0);
        // A 5-byte pointer is refused, as are a packet of frame type and action 4, where action 3
        // passes.
        assertThrows(Exception.class, () -> MediaPacket.pointer(new byte[] {2, 1, 0, 0, 0}));
        assertThrows(Exception.class, () -> MediaPacket.pointer(new byte[] {1, 1, 0, 0, 0, 0}));
        assertThrows(Exception.class, () -> MediaPacket.pointer(new byte[] {2, 4, 0, 0, 0, 0}));
    }

    @Test
    public void pinnedTlsRefusesAnotherCertificateAndOneWithoutServerAuth() throws Exception {
        Relay relay = new Relay("t", 0, true).start(), plain = new Relay("t", 0, false).start();
        try {
            // The pin is accepted in upper case, and the socket is closed at once because only the
            // handshake matters here.
            PinnedTls.connect("127.0.0.1", relay.port, relay.pin.toUpperCase(), socket -> {}).close();
            // The pin of another relay's certificate is refused.
            assertThrows(Exception.class, () -> PinnedTls.connect("127.0.0.1", relay.port, plain.pin, socket -> {}));
            // A certificate that matches its pin but lacks the server-auth extended key usage is
            // refused as well.
            assertThrows(Exception.class, () -> PinnedTls.connect("127.0.0.1", plain.port, plain.pin, socket -> {}));
        } finally {
            relay.stop();
            plain.stop();
        }
    }

    @Test
    public void closePolicyMatchesTheActiveRequestFirst() {
        // In these four cases, a set third argument is matched only by an equal first argument,
        // even when first and second agree. A blank third falls back to comparing first and
        // second, and a blank first with a null third does not match.
        assertTrue(SessionClosePolicy.matchesCurrent("r", "s", "r"));
        assertFalse(SessionClosePolicy.matchesCurrent("s", "s", "r"));
        assertTrue(SessionClosePolicy.matchesCurrent("s", "s", " "));
        assertFalse(SessionClosePolicy.matchesCurrent(" ", " ", null));
    }
}
