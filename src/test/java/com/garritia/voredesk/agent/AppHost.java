package com.garritia.voredesk.agent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

/**
 * The app's host on this machine: Robolectric stands in for Android. It starts MainActivity and
 * does the system's part: it starts and stops the services the app asks for, answers the
 * screen-capture consent, connects the accessibility service and hands screen frames to the
 * capture's sink. Run from the README, it reads a person's actions from standard input and prints
 * the screen after each; the tests drive it the same way.
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
public class AppHost {
    MainActivity activity;
    ServiceController<AgentService> agent;
    RemoteInputService input;
    private int startId;

    AppHost launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return this;
    }

    /** Starts and stops AgentService as Android would for the intents the app sent. */
    void system() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        if (app.getNextStoppedService() != null && agent != null) {
            agent.destroy();
            agent = null;
        }
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            if (agent == null) agent = Robolectric.buildService(AgentService.class, intent).create();
            agent.withIntent(intent).startCommand(0, ++startId);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's threads and main looper run until the condition holds or 10 s pass. */
    boolean until(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            system();
            if (condition.getAsBoolean()) return true;
        }
        return false;
    }

    boolean shows(TextView view, String text) throws InterruptedException {
        return until(() -> view.getText().toString().contains(text));
    }

    void type(EditText field, String text) {
        field.setText(text);
    }

    /** As a person would: a button that is off does nothing. */
    void press(Button button) {
        if (button.isEnabled()) button.performClick();
        system();
    }

    /** Answers the screen-capture consent that the activity asked for. */
    void consent(boolean allowed) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(request.intent, allowed ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
            allowed ? projection() : null);
        system();
    }

    /** The consent's data: a projection token as the system's consent dialog returns it. */
    static Intent projection() throws Exception {
        Class<?> type = Class.forName("android.media.projection.IMediaProjection");
        Binder binder = new Binder();
        Object token = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            Class<?> result = method.getReturnType();
            if (result == boolean.class) return false;
            if (result == int.class) return 0;
            return method.getName().equals("asBinder") ? binder : null;
        });
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Binder() {
            @Override public IInterface queryLocalInterface(String descriptor) {
                return (IInterface) token;
            }
        });
        return new Intent().putExtras(extras);
    }

    /** Android ends the app's services when the app ends. */
    void shutdown() {
        if (agent != null) agent.destroy();
        if (input != null) input.onDestroy();
    }

    void accessibilityOn() {
        input = Robolectric.setupService(RemoteInputService.class);
        input.onServiceConnected();
        activity.render();
    }

    /** A frame from the screen: a JPEG of a test picture, packed as MediaCapture packs it. */
    byte[] frame() throws Exception {
        BufferedImage image = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(0x1E3A5F));
        graphics.fillRect(0, 0, 320, 200);
        graphics.setColor(new Color(0xF2B134));
        graphics.fillOval(110, 50, 100, 100);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpeg", jpeg);
        byte[] packet = MediaPacket.frame(320, 200, jpeg.toByteArray());
        agent.get().onFrame(packet);
        return packet;
    }

    /** Where each dispatched tap lands, as "x,y". */
    String gestures() {
        StringBuilder out = new StringBuilder();
        if (input == null) return "";
        for (ShadowAccessibilityService.GestureDispatch gesture : shadowOf(input).getGesturesDispatched()) {
            RectF bounds = new RectF();
            gesture.description().getStroke(0).getPath().computeBounds(bounds, true);
            out.append(bounds.left).append(',').append(bounds.top).append(' ');
        }
        return out.toString().trim();
    }

    String screen() {
        StringBuilder out = new StringBuilder();
        ViewGroup column = (ViewGroup) activity.deviceId.getParent();
        for (int i = 0; i < column.getChildCount(); i++) {
            View view = column.getChildAt(i);
            if (view.getVisibility() != View.VISIBLE) continue;
            if (view instanceof EditText) {
                out.append(((EditText) view).getHint()).append(": ").append(((EditText) view).getText());
            } else if (view instanceof Button) {
                out.append('[').append(((Button) view).getText()).append(view.isEnabled() ? "]" : "] (off)");
            } else {
                out.append(((TextView) view).getText());
            }
            out.append('\n');
        }
        return out.toString();
    }

    /**
     * Actions, one a line: host|port|pin|key|token VALUE, press LABEL, consent yes|no,
     * accessibility on, frame, gestures, wait SECONDS, quit.
     */
    @Test
    public void run() throws Exception {
        launch();
        System.out.print(screen());
        BufferedReader lines = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = lines.readLine()) != null && !line.trim().equals("quit"); ) {
            String[] words = line.trim().split("\\s+", 2);
            String value = words.length > 1 ? words[1] : "";
            switch (words[0]) {
                case "host": type(activity.host, value); break;
                case "port": type(activity.port, value); break;
                case "pin": type(activity.pin, value); break;
                case "key": type(activity.relayKey, value); break;
                case "token": type(activity.token, value); break;
                case "press":
                    ViewGroup column = (ViewGroup) activity.deviceId.getParent();
                    for (int i = 0; i < column.getChildCount(); i++) {
                        View view = column.getChildAt(i);
                        if (view instanceof Button && ((Button) view).getText().toString().equalsIgnoreCase(value)) {
                            press((Button) view);
                        }
                    }
                    break;
                case "consent": consent(value.equals("yes")); break;
                case "accessibility": accessibilityOn(); break;
                case "frame": frame(); break;
                case "gestures": System.out.println("taps at: " + gestures()); break;
                case "wait": shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(value))); break;
                default: System.out.println("unknown action: " + line);
            }
            if (words[0].matches("host|port|pin|key|token")) continue;
            for (int i = 0; i < 50; i++, Thread.sleep(20)) system();
            System.out.print("---\n" + screen());
        }
        shutdown();
        activity.finish();
    }
}
