/*
 * Splits an Annex-B codec configuration blob into the codec-specific buffers a decoder is
 * configured with. Codec 1 is parsed as H.264 and codec 3 as HEVC. Parameter-set NAL units are
 * copied, each with a four-byte start code, into one stream per type, and other NAL units are
 * dropped. The result is two buffers (SPS, PPS) for H.264 or one concatenated VPS+SPS+PPS buffer
 * for HEVC.
 */
package dev.cyririo.usbclient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

final class VideoCodecConfig {
    static byte[][] buffers(int codec, byte[] source) throws IOException {
        if (codec != 1 && codec != 3) {
            throw new IOException("Unknown video codec");
        }
        // An empty blob yields zero buffers, so the decoder format gets no csd entries.
        if (source.length == 0) return new byte[0][];
        if (source.length > 64 * 1024) throw new IOException("Oversized codec configuration");
        ByteArrayOutputStream vps = new ByteArrayOutputStream();
        ByteArrayOutputStream sps = new ByteArrayOutputStream();
        ByteArrayOutputStream pps = new ByteArrayOutputStream();
        int start = findStart(source, 0);
        if (start < 0) throw new IOException("Missing Annex-B start code");
        // Only zero bytes may precede the first start code.
        for (int i = 0; i < start; i++) if (source[i] != 0) throw new IOException("Invalid Annex-B prefix");
        while (start >= 0) {
            // A three-byte start code is 00 00 01; otherwise findStart matched 00 00 00 01.
            int prefix = source[start + 2] == 1 ? 3 : 4;
            int payload = start + prefix;
            int next = findStart(source, payload);
            int end = next < 0 ? source.length : next;
            // HEVC NAL headers are two bytes, so at least two payload bytes are required.
            if (payload >= end || (codec == 3 && payload + 1 >= end)) {
                throw new IOException("Truncated parameter set");
            }
            // H.264 header byte 0x67 gives 0x67 & 0x1F = 7 (SPS); HEVC header byte 0x40 gives
            // (0x40 >> 1) & 0x3F = 32 (VPS).
            int type = codec == 1
                    ? source[payload] & 0x1F
                    : (source[payload] >> 1) & 0x3F;
            ByteArrayOutputStream target = null;
            if (codec == 1) {
                if (type == 7) target = sps;
                else if (type == 8) target = pps;
            } else if (type == 32) target = vps;
            else if (type == 33) target = sps;
            else if (type == 34) target = pps;
            if (target != null) {
                // Repeated parameter sets of one type are appended to the same stream.
                target.write(0);
                target.write(0);
                target.write(0);
                target.write(1);
                target.write(source, payload, end - payload);
            }
            start = next;
        }
        if (sps.size() == 0 || pps.size() == 0 || (codec == 3 && vps.size() == 0)) {
            throw new IOException("Missing video parameter sets");
        }
        if (codec == 1) return new byte[][]{sps.toByteArray(), pps.toByteArray()};
        sps.writeTo(vps);
        pps.writeTo(vps);
        return new byte[][]{vps.toByteArray()};
    }

    /**
     * Returns the index of the first zero byte of the earliest three- or four-byte start code at
     * or after offset, or -1 if there is none.
     */
    private static int findStart(byte[] value, int offset) {
        for (int i = offset; i + 2 < value.length; i++) {
            if (value[i] == 0 && value[i + 1] == 0) {
                if (value[i + 2] == 1) return i;
                if (i + 3 < value.length && value[i + 2] == 0 && value[i + 3] == 1) return i;
            }
        }
        return -1;
    }
}
