/*
 * Wraps another input stream with a 64 KiB staging buffer. Each read refills the buffer with one
 * large read only once it is drained, then hands out at most the bytes still buffered, so a call
 * may return fewer bytes than were asked for.
 */
package dev.cyririo.usbclient;

import java.io.IOException;
import java.io.InputStream;

final class AccessoryInputStream extends InputStream {
    private final byte[] staging = new byte[64 * 1024];
    private final InputStream input;
    private int offset;

    AccessoryInputStream(InputStream input) {
        this.input = input;
    }

    @Override public int read(byte[] output, int outputOffset, int length) throws IOException {
        if (output == null) throw new NullPointerException();
        if (outputOffset < 0 || length < 0 || length > output.length - outputOffset) {
            throw new IndexOutOfBoundsException();
        }
        if (length == 0) return 0;
        // The buffer is refilled only when it is drained. Underlying reads that return zero bytes
        // are repeated, and end of stream resets limit to zero so a later call tries the wrapped
        // stream again.
        if (offset == limit) {
            do {
                limit = input.read(staging, 0, staging.length);
            } while (limit == 0);
            offset = 0;
            if (limit < 0) {
                limit = 0;
                return -1;
            }
        }
        int copied = Math.min(length, limit - offset);
        System.arraycopy(staging, offset, output, outputOffset, copied);
        offset += copied;
        return copied;
    }

    @Override public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
    }

    @Override public int available() {
        // Counts only bytes already staged, not what the wrapped stream could still supply.
        return limit - offset;
    }

    @Override public void close() throws IOException {
        input.close();
    }

    /**
     * Starts at zero, equal to offset, so the first read fills the buffer.
     */
    private int limit;
}
