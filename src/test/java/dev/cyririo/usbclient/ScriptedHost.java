package dev.cyririo.usbclient;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** A host whose RPUS packets each test writes itself, for streams the stand-in does not send. */
final class ScriptedHost implements AutoCloseable {
    static final byte[] H264_CONFIG = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xc0, 0x1f, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};
    final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    private Socket link;
    private DataInputStream in;
    private OutputStream out;

    ScriptedHost() throws IOException {
        server.setSoTimeout(15000);
    }

    void accept() throws IOException {
        link = server.accept();
        link.setSoTimeout(15000);
        in = new DataInputStream(link.getInputStream());
        out = link.getOutputStream();
    }

    /** Sends CONFIG for a 1080 × 2400 stream at 30 fps with the given codec, rotation and config. */
    void config(int codec, int rotation, byte[] codecConfig) throws IOException {
        ByteBuffer payload = ByteBuffer.allocate(16 + codecConfig.length).order(ByteOrder.LITTLE_ENDIAN);
        payload.put(0, (byte) codec).put(1, (byte) 30).putInt(4, 8000).putInt(8, 1080).putInt(12, 2400);
        payload.put(16, codecConfig);
        send(1, 0, rotation, payload.array());
    }

    /** Writes one RPUS packet; returns its timestamp. */
    long send(int type, int flags, int rotation, byte[] payload) throws IOException {
        long timestamp = System.nanoTime() / 1000;
        ByteBuffer header = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
        header.put(new byte[]{'R', 'P', 'U', 'S', (byte) type, (byte) flags});
        header.putShort(6, (short) 1080).putShort(8, (short) 2400).putShort(10, (short) rotation);
        header.putLong(16, timestamp).putInt(24, payload.length);
        out.write(header.array());
        out.write(payload);
        out.flush();
        return timestamp;
    }

    /** Reads the app's RPUT frames until one of the given type; returns its 24-byte header. */
    ByteBuffer next(int type) throws IOException {
        byte[] header = new byte[24];
        while (true) {
            in.readFully(header);
            ByteBuffer frame = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            if (header[4] >= 5) in.skipNBytes(frame.getInt(12));
            if (header[4] == type) return frame;
        }
    }

    @Override
    public void close() throws IOException {
        if (link != null) link.close();
        server.close();
    }
}
