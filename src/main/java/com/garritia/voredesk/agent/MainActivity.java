package com.garritia.voredesk.agent;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The app's start: takes the relay settings, starts and stops AgentService, shows its state and
 * the pending offer, and asks for screen-capture consent when an offer is allowed. R holds no
 * layouts, so the views are made here.
 */
public final class MainActivity extends Activity {
    private static final int ALLOW_VIEW = 1;
    private static final int ALLOW_CONTROL = 2;

    private SharedPreferences settings;
    private LinearLayout column;
    EditText host, port, pin, relayKey, token;
    TextView deviceId, status, offer, accessibility;
    Button connect, disconnect, refuse, allowView, allowControl, stop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = getSharedPreferences("settings", MODE_PRIVATE);
        column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        column.setPadding(padding, padding, padding, padding);
        deviceId = text();
        try {
            deviceId.setText("Device id: " + AgentService.identity(this).deviceId);
        } catch (Exception e) {
            deviceId.setText("Device id: " + e.getMessage());
        }
        host = field("Relay host", "host", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        port = field("Relay port", "port", InputType.TYPE_CLASS_NUMBER);
        pin = field("SHA-256 pin of the relay's certificate", "pin", InputType.TYPE_CLASS_TEXT);
        relayKey = field("Relay public key", "key", InputType.TYPE_CLASS_TEXT);
        token = field("Enrollment token", "token", InputType.TYPE_CLASS_TEXT);
        connect = button("Connect", v -> connect());
        disconnect = button("Disconnect", v -> stopService(new Intent(this, AgentService.class)));
        status = text();
        offer = text();
        refuse = button("Refuse", v -> answer(RESULT_CANCELED, null, false));
        allowView = button("Allow view", v -> askConsent(ALLOW_VIEW));
        allowControl = button("Allow view and control", v -> askConsent(ALLOW_CONTROL));
        stop = button("Stop", v -> startService(new Intent(this, AgentService.class).setAction(AgentService.STOP)));
        accessibility = text();
        ScrollView scroll = new ScrollView(this);
        scroll.addView(column);
        setContentView(scroll);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AgentService.listener = this::render;
        render();
    }

    @Override
    protected void onPause() {
        AgentService.listener = null;
        super.onPause();
    }

    private void connect() {
        settings.edit().putString("host", host.getText().toString())
            .putString("port", port.getText().toString()).putString("pin", pin.getText().toString())
            .putString("key", relayKey.getText().toString()).putString("token", token.getText().toString())
            .apply();
        int number;
        try {
            number = Integer.parseInt(port.getText().toString().trim());
        } catch (NumberFormatException e) {
            status.setText("Error: the port is not a number");
            return;
        }
        startService(new Intent(this, AgentService.class).setAction(AgentService.CONNECT)
            .putExtra("host", host.getText().toString().trim()).putExtra("port", number)
            .putExtra("pin", pin.getText().toString().trim())
            .putExtra("key", relayKey.getText().toString().trim())
            .putExtra("token", token.getText().toString().trim()));
    }

    private void askConsent(int requestCode) {
        MediaProjectionManager manager = getSystemService(MediaProjectionManager.class);
        startActivityForResult(manager.createScreenCaptureIntent(), requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ALLOW_VIEW || requestCode == ALLOW_CONTROL) {
            answer(resultCode, data, requestCode == ALLOW_CONTROL);
        }
    }

    private void answer(int resultCode, Intent data, boolean control) {
        startService(new Intent(this, AgentService.class).setAction(AgentService.ANSWER)
            .putExtra("code", resultCode).putExtra("data", data).putExtra("control", control));
    }

    void render() {
        AgentService service = AgentService.instance;
        Offer current = service == null ? null : service.offer();
        boolean answered = current != null && service.answered();
        boolean running = current != null && service.running();
        status.setText(service == null ? "Disconnected" : service.status());
        if (current == null) {
            offer.setText("No offer");
        } else if (running) {
            offer.setText("Session with " + current.initiatorId
                + (AgentService.isControlApproved() ? " (view and control)" : " (view)"));
        } else {
            offer.setText((answered ? "Allowed, waiting for the relay: " : "Offer from ") + current.initiatorId);
        }
        boolean pending = current != null && !answered;
        refuse.setVisibility(pending ? View.VISIBLE : View.GONE);
        allowView.setVisibility(pending ? View.VISIBLE : View.GONE);
        allowControl.setVisibility(pending ? View.VISIBLE : View.GONE);
        allowControl.setEnabled(RemoteInputService.available());
        stop.setVisibility(answered ? View.VISIBLE : View.GONE);
        accessibility.setText(RemoteInputService.available() ? "Accessibility service on"
            : "Accessibility service off: turn it on in the system settings to allow control");
    }

    private TextView text() {
        TextView view = new TextView(this);
        column.addView(view);
        return view;
    }

    private EditText field(String hint, String key, int type) {
        EditText view = new EditText(this);
        view.setHint(hint);
        view.setInputType(type);
        view.setText(settings.getString(key, ""));
        column.addView(view);
        return view;
    }

    private Button button(String label, View.OnClickListener action) {
        Button view = new Button(this);
        view.setText(label);
        view.setOnClickListener(action);
        column.addView(view);
        return view;
    }
}
