/*
 * Checks helper rules on the plain JVM, with no Robolectric runner: codec config splitting,
 * decoder fallback order, video geometry, pairing links and keys, accessory reads, the media
 * packet layout and the USB writer's queues. Each test feeds small hand-built bytes or numbers and
 * compares exact results. The two writer tests run a real OrderedUsbWriter over gated, a stream
 * that holds every write until a latch opens, so later offers pile up and their overflow or send
 * order can be read back. The pairing test builds the host's challenge with the same HMAC helper
 * it then uses to check the app's answer.
 */
package dev.cyririo.usbclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** The rules the jobs rest on: codec config, decoder fallback, geometry, pairing, streams and the writer. */
public class RulesTest {
    @Test
    public void codecConfigSplitsParameterSetsAndRejectsBadInput() throws IOException {
        // The first unit's 3-byte start code comes back widened to 4 bytes, and the 0x67 and 0x68
        // units each become their own buffer; the 0x65 unit after them is not checked here.
        byte[][] h264 = VideoCodecConfig.buffers(1, new byte[]{0, 0, 1, 0x67, 1, 0, 0, 0, 1, 0x68, 2, 0, 0, 1, 0x65, 3});
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x67, 1}, h264[0]);
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x68, 2}, h264[1]);
        // For codec 3 all three units, 18 bytes with their 4-byte start codes, come back whole in
        // a single buffer rather than split.
        byte[][] hevc = VideoCodecConfig.buffers(3, new byte[]{0, 0, 0, 1, 0x40, 1, 0, 0, 0, 1, 0x42, 1, 0, 0, 0, 1, 0x44, 1});
        assertEquals(1, hevc.length);
        assertEquals(18, hevc[0].length);
        // Each rejected input differs from the good ones in one way: an unknown codec 9, no start
        // code at all, a stray byte before the first start code, a 0x67 unit with no 0x68 after
        // it, and codec 3 units without the leading 0x40 one.
        assertThrows(IOException.class, () -> VideoCodecConfig.buffers(9, new byte[]{0, 0, 1, 0x67}));
        assertThrows(IOException.class, () -> VideoCodecConfig.buffers(1, new byte[]{1, 2, 3}));
        assertThrows(IOException.class, () -> VideoCodecConfig.buffers(1, new byte[]{5, 0, 0, 1, 0x67, 1}));
        assertThrows(IOException.class, () -> VideoCodecConfig.buffers(1, new byte[]{0, 0, 1, 0x67, 1}));
        assertThrows(IOException.class, () -> VideoCodecConfig.buffers(3, new byte[]{0, 0, 1, 0x42, 1, 0, 0, 1, 0x44, 1}));
    }

    @Test
    public void fallbackTriesTunedThenCompatibleAndSkipsFailures() {
        DecoderFallback<String> fallback = new DecoderFallback<>(List.of(
                new DecoderFallback.Candidate("a", true), new DecoderFallback.Candidate("a", false),
                new DecoderFallback.Candidate(null, false)));
        List<String> tried = new ArrayList<>();
        // Throwing for any named tuned attempt makes the first try fail, so open moves on and
        // returns the compatible attempt's result; the error callback is empty because only the
        // order of attempts matters here.
        String opened = fallback.open(attempt -> {
            tried.add(attempt.key());
            if (attempt.candidate.name != null && attempt.tuned) throw new IllegalStateException();
            return attempt.key();
        }, (attempt, error) -> {});
        assertEquals("a/compatible", opened);
        // After rejectActive the next open starts past the rejected decoder: it goes straight to
        // default/tuned and never retries a/tuned or a/compatible, and the null-named candidate is
        // keyed as default.
        fallback.rejectActive();
        assertEquals("default/tuned", fallback.open(attempt -> {
            tried.add(attempt.key());
            return attempt.key();
        }, (attempt, error) -> {}));
        assertEquals(List.of("a/tuned", "a/compatible", "default/tuned"), tried);
        // An open function that returns null makes open itself return null.
        assertNull(new DecoderFallback<String>(List.of(new DecoderFallback.Candidate("b", false)))
                .open(attempt -> null, (attempt, error) -> {}));
    }

    @Test
    public void geometryTurnsFitsAndMapsTouches() {
        // turns keeps the low bits only when the 0x8000 bit is set: 0x8003 gives 3, while the same
        // 3 without that bit gives 0.
        assertEquals(3, VideoGeometry.turns(0x8003));
        assertEquals(0, VideoGeometry.turns(0x0003));
        // fit scales by the tighter side: 800/1920 is smaller than 800/1080, so the width becomes
        // 800 and the height 1080 × 800 / 1920 = 450; a zero-width box gives 0 × 0.
        assertArrayEquals(new int[]{800, 450}, VideoGeometry.fit(1920, 1080, 800, 800));
        assertArrayEquals(new int[]{0, 0}, VideoGeometry.fit(1920, 1080, 0, 800));
        // With one turn a 1080 × 1920 view lies across the 1920 × 1080 video at scale 1, so view
        // point (100, 200) lands at video x = 200 and y = 1079 − 100 = 979.
        assertArrayEquals(new int[]{200, 979}, VideoGeometry.touch(100, 200, 1080, 1920, 1920, 1080, 1));
        // Two turns flip both axes, so the view's top-left corner maps to the video's last pixel
        // (1919, 1079); three turns send it to (1919, 0).
        assertArrayEquals(new int[]{1919, 1079}, VideoGeometry.touch(0, 0, 1920, 1080, 1920, 1080, 2));
        assertArrayEquals(new int[]{1919, 0}, VideoGeometry.touch(0, 0, 1080, 1920, 1920, 1080, 3));
        // coordinate(1000, 1000, 500) yields 499 rather than 500, the last index of a 500-wide
        // range.
        assertEquals(499, VideoGeometry.coordinate(1000, 1000, 500));
    }

    @Test
    public void pairingLinkRoundTripsAndRejectsBadValues() throws IOException {
        String code = "0123456789abcdef0123456789abcdef";
        // The link must use the cyririo-controller scheme with one address and one 32-hex code,
        // and parsing a link that was built by link() must give the same link again.
        WifiPairing pairing = WifiPairing.parse("cyririo-controller://connect?address=192.168.1.2:54321&code=" + code);
        assertEquals("192.168.1.2:54321", pairing.address);
        assertEquals(pairing.link(), WifiPairing.parse(pairing.link()).link());
        // Refused: another scheme, a repeated code parameter, an octet above 255, a port above
        // 65535 and a code that is not hex.
        assertThrows(IOException.class, () -> WifiPairing.parse("https://example.invalid/?address=1.2.3.4:5&code=" + code));
        assertThrows(IOException.class, () -> WifiPairing.parse(
                "cyririo-controller://connect?address=1.2.3.4:5&code=" + code + "&code=" + code));
        assertThrows(IOException.class, () -> WifiPairing.validateAddress("300.1.1.1:80"));
        assertThrows(IOException.class, () -> WifiPairing.validateAddress("1.1.1.1:70000"));
        assertThrows(IOException.class, () -> new WifiPairing("1.1.1.1:80", "xyz"));
    }

    @Test
    public void accessoryStreamServesPartialReadsThenEof() throws IOException {
        InputStream in = new AccessoryInputStream(new ByteArrayInputStream(new byte[]{1, 2, 3, 4, 5}));
        byte[] out = new byte[8];
        // The first read asks for 2 and gets 2; the second asks for 6 but only 3 bytes remain, so
        // it returns 3 instead of waiting for more, and the next read returns -1.
        assertEquals(2, in.read(out, 0, 2));
        assertEquals(3, in.read(out, 2, 6));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 0, 0, 0}, out);
        assertEquals(-1, in.read(out, 0, 8));
        // Offset 4 plus length 5 runs past the 8-byte array, which must throw even though the
        // stream is already at its end.
        assertThrows(IndexOutOfBoundsException.class, () -> in.read(out, 4, 5));
    }

    @Test
    public void mediaPacketLayout() {
        // The packet is a 24-byte header plus the 2 payload bytes, 26 in all, read back
        // little-endian: a magic starting with R and ending with T, the first three arguments as
        // single bytes at 4 to 6, the shorts 90 and -1 at 8 and 10, the payload length at 12 and
        // the payload ending at byte 25.
        ByteBuffer packet = ByteBuffer.wrap(ControllerMedia.packet(7, 3, 2, 90, -1, new byte[]{9, 8}))
                .order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(26, packet.capacity());
        assertEquals('R', packet.get(0));
        assertEquals('T', packet.get(3));
        assertEquals(7, packet.get(4));
        assertEquals(3, packet.get(5));
        assertEquals(2, packet.get(6));
        assertEquals(90, packet.getShort(8));
        assertEquals(-1, packet.getShort(10));
        assertEquals(2, packet.getInt(12));
        assertEquals(8, packet.get(25));
    }

    @Test
    public void writerFailsOnceWhenControlsOverflow() throws Exception {
        // gated blocks the writer's first write until release opens, so everything offered
        // meanwhile stays queued.
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger failures = new AtomicInteger();
        OrderedUsbWriter writer = new OrderedUsbWriter(gated(release, first -> { }), failures::incrementAndGet);
        writer.offer(new byte[1]);
        // The pause lets the writer thread take the first control and block on it, so all 66 that
        // follow count against the queue.
        Thread.sleep(100);
        for (int i = 0; i < 66; i++) writer.offer(new byte[1]);
        // Overflow must report failure exactly once, not once per refused control, and closing
        // after the release must not add another.
        assertEquals(1, failures.get());
        release.countDown();
        writer.close();
        assertEquals(1, failures.get());
    }

    @Test
    public void writerSendsControlsFirstAndKeepsNewestMedia() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        List<Byte> sent = new ArrayList<>();
        CountDownLatch all = new CountDownLatch(13);
        OrderedUsbWriter writer = new OrderedUsbWriter(gated(release, first -> {
            sent.add(first);
            all.countDown();
        }), () -> { });
        // Byte 0 goes out first only because the writer already holds it, blocked in gated, before
        // any other offer arrives.
        writer.offer(new byte[]{0});
        Thread.sleep(100);
        writer.offerMedia(new byte[]{70}, true);
        writer.offerMedia(new byte[]{71}, true);
        for (byte i = 0; i < 10; i++) writer.offerMedia(new byte[]{(byte) (60 + i)}, false);
        writer.offerSensor(4, new byte[]{84});
        writer.offerSensor(1, new byte[]{81});
        writer.offerSensor(1, new byte[]{82});
        writer.offer(new byte[]{1});
        release.countDown();
        // Waiting on the latch also makes the writer thread's additions to sent visible to this
        // thread.
        all.await(5, TimeUnit.SECONDS);
        writer.close();
        // Expected order: the queued control 1 before any media; only the newest eight of the ten
        // media offered with false (62 to 69); the sensors, with 82 replacing 81 for sensor 1 and
        // sensor 1 ahead of sensor 4 although 4 was offered first; and of the two media offered
        // with true only the later, 71, at the end, thirteen entries in all to match the latch.
        assertEquals(List.<Byte>of((byte) 0, (byte) 1, (byte) 62, (byte) 63, (byte) 64, (byte) 65, (byte) 66,
                (byte) 67, (byte) 68, (byte) 69, (byte) 82, (byte) 84, (byte) 71), sent);
    }

    @Test
    public void pairingKeyAndAuthenticateCheckTheCodeAndBothProofs() throws Exception {
        String code = "00112233-44556677 8899aabb-ccddeeff";
        // Dashes and spaces in the code are skipped, so 32 hex digits give 16 bytes, with 0x11 at
        // index 1 and 0xff at index 15.
        byte[] key = WifiConnection.pairingKey(code);
        assertEquals(16, key.length);
        assertEquals((byte) 0x11, key[1]);
        assertEquals((byte) 0xff, key[15]);
        // Thirty-one hex digits and null are both refused.
        assertThrows(IOException.class, () -> WifiConnection.pairingKey("0011223344556677889900aabbccdde"));
        assertThrows(IOException.class, () -> WifiConnection.pairingKey(null));

        byte[] certificate = {1, 2, 3};
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(certificate);
        byte[] nonce = new byte[32];
        nonce[0] = 9;
        byte[] server = "RPWIFI1S".getBytes("US-ASCII");
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        // The challenge holds the host's magic, a 32-byte nonce and an HMAC over them and the
        // certificate hash, then verdict byte 1.
        WifiConnection.authenticate(new ByteArrayInputStream(challenge(key, server, nonce, hash, 1)),
                reply, key, certificate);
        byte[] answer = reply.toByteArray();
        assertEquals(72, answer.length);
        byte[] client = Arrays.copyOf(answer, 8);
        assertArrayEquals("RPWIFI1C".getBytes("US-ASCII"), client);
        // The answer is the client magic, the app's own 32-byte nonce at 8 to 40, and at 40 to 72
        // an HMAC over the client magic, the host's nonce, the app's nonce and the same hash.
        assertArrayEquals(hmac(key, client, nonce, Arrays.copyOfRange(answer, 8, 40), hash),
                Arrays.copyOfRange(answer, 40, 72));

        byte[] other = WifiConnection.pairingKey("ffffffffffffffffffffffffffffffff");
        // A challenge signed with another key must be refused, and so must a correctly signed one
        // whose verdict byte is 0.
        assertThrows(IOException.class, () -> WifiConnection.authenticate(new ByteArrayInputStream(
                challenge(other, server, nonce, hash, 1)), new ByteArrayOutputStream(), key, certificate));
        assertThrows(IOException.class, () -> WifiConnection.authenticate(new ByteArrayInputStream(
                challenge(key, server, nonce, hash, 0)), new ByteArrayOutputStream(), key, certificate));
    }

    /** A link that holds every write until released, then hands on each write's first byte. */
    private static OutputStream gated(CountDownLatch release, Consumer<Byte> written) {
        return new OutputStream() {
            // The single-byte write is never recorded, so each entry the tests see stands for one
            // array write and its first byte.
            @Override
            public void write(int b) {
            }

            @Override
            public void write(byte[] bytes, int offset, int length) {
                try {
                    // An interrupt ends the wait early, and the byte is still recorded.
                    release.await();
                } catch (InterruptedException ignored) {
                }
                written.accept(bytes[offset]);
            }
        };
    }

    /** The host's 72-byte challenge, followed by its verdict byte. */
    private static byte[] challenge(byte[] key, byte[] magic, byte[] nonce, byte[] hash, int verdict) throws Exception {
        // 8 magic + 32 nonce + 32 HMAC + 1 verdict = 73 bytes.
        return ByteBuffer.allocate(73).put(magic).put(nonce).put(hmac(key, magic, nonce, hash))
                .put((byte) verdict).array();
    }

    /**
     * Feeding the parts in order gives the same HMAC-SHA256 as one call over their concatenation.
     */
    private static byte[] hmac(byte[] key, byte[]... parts) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        for (byte[] part : parts) mac.update(part);
        return mac.doFinal();
    }
}
