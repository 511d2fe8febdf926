package com.garritia.voredesk.agent;

import java.io.IOException;

/** Binary frame and pointer packets of a remote session. */
final class MediaPacket {
    static final int FRAME = 1;
    static final int POINTER = 2;
    static final int MOVE = 1;
    static final int DOWN = 2;
    static final int UP = 3;
    static final int MAX_WIDTH = 1280;
    static final int MAX_HEIGHT = 720;
    static final int MAX_PAYLOAD = 240 * 1024;

    private MediaPacket() {}

    /**
     * Layout is a type byte, width and height as big-endian unsigned 16-bit values, then the JPEG;
     * e.g. width 1280 is encoded as 0x05 0x00.
     */
    static byte[] frame(int width, int height, byte[] jpeg) throws IOException {
        if (width < 1 || height < 1 || width > MAX_WIDTH || height > MAX_HEIGHT
            || jpeg.length < 4 || jpeg.length + 5 > MAX_PAYLOAD) {
            throw new IOException("invalid frame dimensions or size");
        }
        byte[] packet = new byte[5 + jpeg.length];
        packet[0] = FRAME;
        packet[1] = (byte) (width >>> 8);
        packet[2] = (byte) width;
        packet[3] = (byte) (height >>> 8);
        packet[4] = (byte) height;
        System.arraycopy(jpeg, 0, packet, 5, jpeg.length);
        return packet;
    }

    /**
     * Exactly 6 bytes: type, action, then x and y as big-endian 16-bit fractions of the screen. 0
     * maps to 0.0, 65535 to 1.0 and 32768 to about 0.5.
     */
    static Pointer pointer(byte[] packet) throws IOException {
        if (packet.length != 6 || (packet[0] & 0xff) != POINTER) {
            throw new IOException("invalid pointer packet");
        }
        int action = packet[1] & 0xff;
        if (action < MOVE || action > UP) throw new IOException("invalid pointer action");
        return new Pointer(action, ((packet[2] & 0xff) << 8 | (packet[3] & 0xff)) / 65535d,
            ((packet[4] & 0xff) << 8 | (packet[5] & 0xff)) / 65535d);
    }

    static final class Pointer {
        final int action;
        final double x;
        final double y;

        Pointer(int action, double x, double y) {
            this.action = action;
            this.x = x;
            this.y = y;
        }
    }
}
