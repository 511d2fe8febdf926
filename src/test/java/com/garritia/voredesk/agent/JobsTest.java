/*
 * Drives the app end to end under Robolectric, with a new relay and a launched app for each test.
 * One or more Viewer clients enroll with that relay and ask the app's device for a session. The
 * helpers build on each other: connect fills and submits the form, offer signs in once and waits
 * for the offer label, and session grants view or control and waits for the viewer's grant. Checks
 * read the app's labels through host.shows and host.until, and read the relay and viewer logs.
 */
package com.garritia.voredesk.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each job from the app's start, against the relay and viewer stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Gives each test its own folder, which the control session passes to the viewer for the frame
     * files it writes.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Relay relay;
    private final AppHost host = new AppHost();

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free loopback port, read back later as relay.port. True
        // gives the certificate the server-auth usage that PinnedTls requires, as RulesTest
        // checks.
        relay = new Relay("token-1", 0, true).start();
        host.launch();
    }

    @After
    public void stop() throws Exception {
        host.shutdown();
        relay.stop();
    }

    /**
     * Always fills the form with the loopback host and this test's relay port, then presses
     * connect; the caller reads the status label for the outcome.
     */
    private void connect(String pin, String key, String token) {
        host.type(host.activity.host, "127.0.0.1");
        host.type(host.activity.port, String.valueOf(relay.port));
        host.type(host.activity.pin, pin);
        host.type(host.activity.relayKey, key);
        host.type(host.activity.token, token);
        host.press(host.activity.connect);
    }

    /** Signs the app in and has a new viewer ask for a session with it. */
    private Viewer offer(File frames) throws Exception {
        // Sign-in is skipped when the status already reads Signed in, so several offers in one
        // test go to the same signed-in app.
        if (!host.activity.status.getText().toString().startsWith("Signed in")) {
            connect(relay.pin, relay.serverKey, "token-1");
            assertTrue(host.shows(host.activity.status, "Signed in"));
        }
        // Each viewer makes its own random identity and enrolls with the same token, so each offer
        // comes from a new device id.
        Viewer viewer = new Viewer("127.0.0.1", relay.port, relay.pin, relay.serverKey, "token-1", frames);
        viewer.connect(AgentService.identity(host.activity).deviceId);
        assertTrue(host.shows(host.activity.offer, "Offer from " + viewer.identity.deviceId));
        return viewer;
    }

    /**
     * The control flag picks which allow button is pressed, and consent(true) answers the consent
     * step with yes. The session counts as open once the viewer has logged its grant line and the
     * label names that viewer.
     */
    private Viewer session(boolean control, File frames) throws Exception {
        Viewer viewer = offer(frames);
        host.press(control ? host.activity.allowControl : host.activity.allowView);
        host.consent(true);
        assertTrue(host.until(() -> viewer.log.stream().anyMatch(line -> line.startsWith("granted "))));
        assertTrue(host.shows(host.activity.offer, "Session with " + viewer.identity.deviceId));
        return viewer;
    }

    @Test
    public void connectEnrollsThenSignsInWithAuth() throws Exception {
        // The first sign-in against a fresh relay enrolls with the token, so the relay logs enroll
        // with the app's id.
        connect(relay.pin, relay.serverKey, "token-1");
        assertTrue(host.shows(host.activity.status, "Signed in (enroll)"));
        String id = AgentService.identity(host.activity).deviceId;
        assertTrue(host.activity.deviceId.getText().toString().endsWith(id));
        assertTrue(relay.log.contains("enroll " + id));
        host.press(host.activity.disconnect);
        assertTrue(host.shows(host.activity.status, "Disconnected"));
        // Connecting again reaches the same relay, which already holds this key, so the app signs
        // in with auth this time.
        host.press(host.activity.connect);
        assertTrue(host.shows(host.activity.status, "Signed in (auth)"));
        assertTrue(relay.log.contains("auth " + id));
    }

    @Test
    public void connectShowsWrongPinKeyOrToken() throws Exception {
        connect(Protocol.hex(new byte[32]), relay.serverKey, "token-1");
        assertTrue(host.shows(host.activity.status, "Error"));
        // With the right pin but another server key, the key in the relay's challenge does not
        // match the one typed in.
        connect(relay.pin, Protocol.b64(new byte[32]), "token-1");
        assertTrue(host.shows(host.activity.status, "Error: server signing key mismatch"));
        // A wrong token gets through TLS and the key check, but the relay refuses the enrollment,
        // and the app shows its reason after relay refused.
        connect(relay.pin, relay.serverKey, "token-2");
        assertTrue(host.shows(host.activity.status, "Error: relay refused: invalid enrollment token"));
    }

    @Test
    public void offerIsRefusedByThePersonByRefusedConsentAndAfterSixtySeconds() throws Exception {
        // A viewer logs refused when a close arrives before any grant, which is how each of the
        // three paths is observed.
        Viewer first = offer(null);
        host.press(host.activity.refuse);
        assertTrue(host.until(() -> first.log.contains("refused")));
        assertTrue(host.shows(host.activity.offer, "No offer"));

        // Because the status still reads Signed in, offer skips connecting, and the same app gets
        // the second and third offers.
        Viewer second = offer(null);
        host.press(host.activity.allowView);
        host.consent(false);
        assertTrue(host.until(() -> second.log.contains("refused")));

        Viewer third = offer(null);
        // The main looper's clock is moved by hand: after 59 seconds the offer still shows, and
        // one more second makes it lapse so the viewer hears refused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertTrue(host.activity.offer.getText().toString().startsWith("Offer from"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(host.until(() -> third.log.contains("refused")));
    }

    @Test
    public void sessionWithControlSendsFramesAndTapsAndEndsOnViewerClose() throws Exception {
        host.accessibilityOn();
        File frames = folder.newFolder();
        Viewer viewer = session(true, frames);
        // Allowing control sets this flag, and closing from the viewer clears it again at the end.
        assertTrue(AgentService.isControlApproved());
        // The packet is a 5-byte header (type, 16-bit width, 16-bit height) and then the image
        // bytes. The viewer logs it as 320x200 and saves only the bytes after the header.
        byte[] packet = host.frame();
        assertTrue(host.until(() -> viewer.log.contains("frame 1 320x200 " + (packet.length - 5) + " bytes frame-1.jpg")));
        assertArrayEquals(Arrays.copyOfRange(packet, 5, packet.length),
            Files.readAllBytes(new File(frames, "frame-1.jpg").toPath()));
        // The viewer rounds each fraction to 16 bits: 0.5×65535 gives 32768 and 0.25×65535 gives
        // 16384. So 32768/65535×319 ≈ 159.5024 and 16384/65535×469 ≈ 117.2518, just past the exact
        // halves.
        viewer.tap(0.5, 0.25);
        // The default screen is 320x470: x 0.5 of 319 and y 0.25 of 469.
        assertTrue(host.until(() -> host.gestures().equals("159.50244,117.25179")));
        // An UP with no DOWN, and an UP after a reset, tap nothing.
        RemoteInputService.deliver(new MediaPacket.Pointer(MediaPacket.UP, 0, 0));
        RemoteInputService.deliver(new MediaPacket.Pointer(MediaPacket.DOWN, 0, 0));
        RemoteInputService.reset();
        RemoteInputService.deliver(new MediaPacket.Pointer(MediaPacket.UP, 0, 0));
        assertEquals("159.50244,117.25179", host.gestures());
        // Closing from the viewer side ends the session in the app, which clears both the offer
        // label and the control approval.
        viewer.close();
        assertTrue(host.shows(host.activity.offer, "No offer"));
        assertFalse(AgentService.isControlApproved());
    }

    @Test
    public void viewOnlySessionTapsNothingRefusesOtherOffersAndEndsOnStop() throws Exception {
        host.accessibilityOn();
        Viewer viewer = session(false, null);
        // In a view-only session the tap is still sent, but the empty gesture list at the end
        // shows that nothing was dispatched.
        viewer.tap(0.5, 0.5);
        // A second viewer asks while a session is running, and it is refused.
        Viewer other = new Viewer("127.0.0.1", relay.port, relay.pin, relay.serverKey, "token-1", null);
        other.connect(AgentService.identity(host.activity).deviceId);
        assertTrue(host.until(() -> other.log.contains("refused")));
        // A close that names some other session id is ignored, and the agent keeps running.
        host.agent.get().handle(Wire.object("close").put("session_id", Protocol.randomId()));
        assertTrue(host.agent.get().running());
        // Stop ends the session from the app's side after the grant, so the viewer logs closed
        // rather than refused.
        host.press(host.activity.stop);
        assertTrue(host.until(() -> viewer.log.contains("closed")));
        assertEquals("", host.gestures());
        assertTrue(host.shows(host.activity.offer, "No offer"));
    }
}
