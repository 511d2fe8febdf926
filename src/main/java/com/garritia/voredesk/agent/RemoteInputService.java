package com.garritia.voredesk.agent;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

/**
 * Turns remote pointer packets into taps. The static instance is set only while the system keeps
 * the service connected.
 */
public final class RemoteInputService extends AccessibilityService {
    private static volatile RemoteInputService instance;
    private MediaPacket.Pointer lastDown;

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    static boolean available() {
        return instance != null;
    }

    /**
     * Drops a pending press so one left over from an earlier session cannot complete into a tap.
     */
    static void reset() {
        RemoteInputService service = instance;
        if (service != null) {
            service.lastDown = null;
        }
    }

    static void deliver(MediaPacket.Pointer pointer) {
        RemoteInputService service = instance;
        if (service != null && AgentService.isControlApproved()) {
            service.handle(pointer);
        }
    }

    private void handle(MediaPacket.Pointer pointer) {
        // DOWN only records the pointer; UP taps at the recorded position, not the release
        // position. Other actions, and an UP with no stored pointer, do nothing.
        if (pointer.action == MediaPacket.DOWN) {
            lastDown = pointer;
        } else if (pointer.action == MediaPacket.UP) {
            MediaPacket.Pointer down = lastDown;
            lastDown = null;
            // Approval is checked again because it may be withdrawn between the two packets.
            if (down != null && AgentService.isControlApproved()) {
                tap(down.x, down.y);
            }
        }
    }

    private void tap(double x, double y) {
        WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Rect bounds = manager.getMaximumWindowMetrics().getBounds();
        // Scales x across the bounds, e.g. width 1080 and x 0.5 gives left + 539.5. max(1, ...)
        // keeps the scale positive on 1-pixel bounds.
        float targetX = bounds.left + (float) (x * Math.max(1, bounds.width() - 1));
        float targetY = bounds.top + (float) (y * Math.max(1, bounds.height() - 1));
        Path path = new Path();
        path.moveTo(targetX, targetY);
        // A single-point path held for 80 ms, dispatched without a result callback.
        GestureDescription.StrokeDescription stroke =
            new GestureDescription.StrokeDescription(path, 0, 80);
        dispatchGesture(
            new GestureDescription.Builder().addStroke(stroke).build(),
            null,
            null);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Gesture-only service.
    }

    @Override
    public void onInterrupt() {
        // No long-lived gestures are held.
    }
}
