package com.garritia.voredesk.agent;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/** Captures the screen through MediaProjection and emits throttled JPEG frame packets. */
final class MediaCapture {
    interface Sink {
        void onFrame(byte[] packet);
        void onProjectionEnded();
    }

    private final MediaProjection projection;
    private final HandlerThread thread;
    private final Handler handler;
    private final ImageReader reader;
    private final VirtualDisplay display;
    private final Sink sink;
    private final int width;
    private final int height;
    private long lastFrameMillis;
    private volatile boolean stopped;

    MediaCapture(Context context, int resultCode, Intent permission, Sink sink) throws Exception {
        this.sink = sink;
        Rect bounds = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
            .getCurrentWindowMetrics().getBounds();
        // Fits the screen inside 1280x720 without ever upscaling; e.g. 2400x1080 gives scale
        // min(0.533, 0.667) = 0.533, so the capture is 1280x576.
        double scale = Math.min(1, Math.min((double) MediaPacket.MAX_WIDTH / bounds.width(),
            (double) MediaPacket.MAX_HEIGHT / bounds.height()));
        // The floor of 1 keeps ImageReader and the virtual display from getting a zero size.
        width = Math.max(1, (int) Math.round(bounds.width() * scale));
        height = Math.max(1, (int) Math.round(bounds.height() * scale));
        // Resources are held in locals so the catch can release whatever was created before a
        // failure; the final fields are set only once every step has succeeded.
        MediaProjection projectionResource = null;
        HandlerThread threadResource = null;
        ImageReader readerResource = null;
        VirtualDisplay displayResource = null;
        try {
            MediaProjectionManager manager = (MediaProjectionManager) context.getSystemService(
                Context.MEDIA_PROJECTION_SERVICE);
            projectionResource = manager.getMediaProjection(resultCode, permission);
            if (projectionResource == null) throw new IllegalStateException(
                "MediaProjection permission unavailable");
            threadResource = new HandlerThread("voredesk-capture");
            threadResource.start();
            Handler projectionHandler = new Handler(threadResource.getLooper());
            projectionResource.registerCallback(new MediaProjection.Callback() {
                @Override public void onStop() {
                    // The stopped flag keeps a stop started by stop() or a failed construction
                    // from being reported to the sink as a projection end.
                    if (!stopped) sink.onProjectionEnded();
                }
            }, projectionHandler);
            // With two buffers, acquireLatestImage can drop an older frame instead of stalling the
            // producer.
            readerResource = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
            readerResource.setOnImageAvailableListener(this::onImageAvailable, projectionHandler);
            displayResource = projectionResource.createVirtualDisplay("Voredesk screen sharing",
                width, height, context.getResources().getDisplayMetrics().densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, readerResource.getSurface(),
                null, projectionHandler);
            if (displayResource == null) throw new IllegalStateException("cannot create virtual display");
            projection = projectionResource;
            thread = threadResource;
            handler = projectionHandler;
            reader = readerResource;
            display = displayResource;
        } catch (Exception | Error e) {
            // Set first so that callbacks already queued on the capture thread ignore frames and
            // the onStop event.
            stopped = true;
            if (displayResource != null) try { displayResource.release(); } catch (RuntimeException ignored) {}
            if (readerResource != null) try { readerResource.close(); } catch (RuntimeException ignored) {}
            if (projectionResource != null) try { projectionResource.stop(); } catch (RuntimeException ignored) {}
            // The thread is quit last because the other resources deliver their callbacks on it.
            if (threadResource != null) try { threadResource.quitSafely(); } catch (RuntimeException ignored) {}
            throw e;
        }
    }

    private void onImageAvailable(ImageReader source) {
        Image image = null;
        try {
            image = source.acquireLatestImage();
            if (image == null || stopped) return;
            long now = SystemClock.elapsedRealtime();
            // Throttles output to at most one frame every 500 ms; lastFrameMillis is only touched
            // on the capture thread.
            if (now - lastFrameMillis < 500) return;
            lastFrameMillis = now;
            Image.Plane plane = image.getPlanes()[0];
            // Rows may carry padding, e.g. width 1270 with row stride 5120 gives paddedWidth 1280.
            // The bitmap is built at the padded width and then cropped back to width.
            if (plane.getPixelStride() != 4 || plane.getRowStride() < width * 4) return;
            int paddedWidth = plane.getRowStride() / 4;
            if (paddedWidth < width) return;
            ByteBuffer buffer = plane.getBuffer();
            buffer.rewind();
            Bitmap padded = Bitmap.createBitmap(paddedWidth, height, Bitmap.Config.ARGB_8888);
            padded.copyPixelsFromBuffer(buffer);
            Bitmap cropped = Bitmap.createBitmap(padded, 0, 0, width, height);
            padded.recycle();
            try {
                byte[] packet = compress(cropped);
                if (packet != null) sink.onFrame(packet);
            } finally {
                cropped.recycle();
            }
        } catch (Exception ignored) {
            // Frames that fail to capture or encode are dropped.
        } finally {
            // Every acquired image must be closed, or the two-buffer reader stops delivering
            // frames.
            if (image != null) try { image.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Tries JPEG quality 70, 55, 40 and 28, then shrinks by 3/4 and retries. From 1280x720 the
     * sizes tried are 1280x720, 960x540, 720x405, 540x303 and 405x227. Returns null if nothing
     * fits, and never recycles source.
     */
    private byte[] compress(Bitmap source) throws Exception {
        Bitmap current = source;
        for (int attempt = 0; attempt < 5; attempt++) {
            for (int quality : new int[] {70, 55, 40, 28}) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                if (current.compress(Bitmap.CompressFormat.JPEG, quality, output)) {
                    byte[] jpeg = output.toByteArray();
                    // The 5 counts the frame header, so MediaPacket.frame accepts the result.
                    if (jpeg.length + 5 <= MediaPacket.MAX_PAYLOAD) {
                        byte[] packet = MediaPacket.frame(current.getWidth(), current.getHeight(), jpeg);
                        if (current != source) current.recycle();
                        return packet;
                    }
                }
            }
            int scaledWidth = Math.max(1, current.getWidth() * 3 / 4);
            int scaledHeight = Math.max(1, current.getHeight() * 3 / 4);
            // Stops once scaling no longer shrinks the bitmap, e.g. at 1x1.
            if (scaledWidth == current.getWidth() && scaledHeight == current.getHeight()) break;
            Bitmap scaled = Bitmap.createScaledBitmap(current, scaledWidth, scaledHeight, true);
            if (current != source) current.recycle();
            current = scaled;
        }
        if (current != source) current.recycle();
        return null;
    }

    /**
     * Repeated calls do nothing. The listener is detached first so no frame is emitted while
     * teardown runs.
     */
    void stop() {
        if (stopped) return;
        stopped = true;
        reader.setOnImageAvailableListener(null, null);
        display.release();
        reader.close();
        projection.stop();
        thread.quitSafely();
    }
}
