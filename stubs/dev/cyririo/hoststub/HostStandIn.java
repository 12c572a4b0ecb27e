/*
 * STAND-IN for the desktop host program that streams to the app. It is not the real host: it
 * plays the host's side of the app's protocol on this machine's loopback only, with plain NAL
 * units in place of an encoder and a generated tone in place of the host's sound.
 *
 * Wi-Fi: a TLS server with a self-signed certificate made at start by the JDK's keytool, and the
 * RPWIFI1S/RPWIFI1C pairing exchange keyed by a random 32-hex pairing code. USB: the same stream
 * without TLS on a second port, for the accessory descriptor the Robolectric glue hands the app.
 * Every packet the app sends is printed, decoded, one line each.
 *
 * Run: java stubs/dev/cyririo/hoststub/HostStandIn.java [--wifi-port N] [--usb-port N] [--fps N]
 *      [--hevc] [--request microphone,camera,front,torch,motion]
 */
package dev.cyririo.hoststub;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

public final class HostStandIn implements AutoCloseable {
    /** Hello and request flag bits, as the app's ControllerMedia and ControllerHardware use them. */
    static final int SPEAKER = 1, MICROPHONE = 2, CAMERA = 4, FRONT = 8, TORCH = 16, MOTION = 32;
    private static final String[] FEATURES = {"speaker", "microphone", "camera", "front", "torch", "motion"};

    public final String code;
    public final int wifiPort, usbPort;
    private final int fps, requests;
    private final boolean hevc;
    private final byte[] key;
    private final byte[] certificateSha256;
    private final SSLServerSocket wifi;
    private final ServerSocket usb;
    private final Consumer<String> out;
    private final List<Socket> links = new ArrayList<>();
    private volatile boolean closed;

    public HostStandIn(String[] args, Consumer<String> out) throws Exception {
        this.out = out;
        int wifiAt = 0, usbAt = 0, rate = 30, wanted = 0;
        boolean h265 = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--wifi-port" -> wifiAt = Integer.parseInt(args[++i]);
                case "--usb-port" -> usbAt = Integer.parseInt(args[++i]);
                case "--fps" -> rate = Integer.parseInt(args[++i]);
                case "--hevc" -> h265 = true;
                case "--request" -> {
                    for (String name : args[++i].split(",")) {
                        int bit = Arrays.asList(FEATURES).indexOf(name.trim());
                        if (bit < 1) throw new IllegalArgumentException("unknown feature " + name);
                        wanted |= 1 << bit;
                    }
                }
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        fps = rate;
        hevc = h265;
        requests = wanted;
        key = new byte[16];
        new SecureRandom().nextBytes(key);
        code = HexFormat.of().formatHex(key);
        KeyStore store = selfSignedKeyStore();
        certificateSha256 = MessageDigest.getInstance("SHA-256")
                .digest(store.getCertificate("host").getEncoded());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "stand-in".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, new SecureRandom());
        InetAddress loopback = InetAddress.getLoopbackAddress();
        wifi = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(wifiAt, 4, loopback);
        usb = new ServerSocket(usbAt, 4, loopback);
        wifiPort = wifi.getLocalPort();
        usbPort = usb.getLocalPort();
        acceptLoop(wifi, true);
        acceptLoop(usb, false);
    }

    public static void main(String[] args) throws Exception {
        HostStandIn host = new HostStandIn(args, System.out::println);
        System.out.println("Wi-Fi pairing link: " + host.link());
        System.out.println("USB stream port: " + host.usbPort);
        Thread.currentThread().join();
    }

    public String link() {
        return "cyririo-controller://connect?address=127.0.0.1:" + wifiPort + "&code=" + code;
    }

    private static KeyStore selfSignedKeyStore() throws Exception {
        File file = File.createTempFile("host-stand-in", ".p12");
        file.delete();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "host", "-keyalg", "EC",
                "-groupname", "secp256r1", "-dname", "CN=Host stand-in", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", "stand-in",
                "-keypass", "stand-in").redirectErrorStream(true).start();
        process.getInputStream().readAllBytes();
        if (process.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, "stand-in".toCharArray());
        }
        file.delete();
        return store;
    }

    private void acceptLoop(ServerSocket server, boolean paired) {
        Thread thread = new Thread(() -> {
            while (!closed) {
                try {
                    Socket link = server.accept();
                    synchronized (links) {
                        links.add(link);
                    }
                    new Thread(() -> serve(link, paired), "host-link").start();
                } catch (IOException error) {
                    if (!closed) out.accept("accept failed: " + error.getMessage());
                }
            }
        }, "host-accept");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(Socket link, boolean paired) {
        String name = paired ? "wifi" : "usb";
        ScheduledExecutorService timers = Executors.newScheduledThreadPool(1);
        try {
            link.setTcpNoDelay(true);
            InputStream in = link.getInputStream();
            OutputStream raw = link.getOutputStream();
            if (paired && !pair((SSLSocket) link, in, raw)) return;
            out.accept(name + ": connected");
            Stream stream = new Stream(raw);
            stream.start(timers);
            readLoop(new DataInputStream(in), stream);
        } catch (Exception error) {
            if (!closed) out.accept(name + ": closed (" + error.getMessage() + ")");
        } finally {
            timers.shutdownNow();
            try {
                link.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** The host's half of the pairing exchange; a wrong client proof closes the link. */
    private boolean pair(SSLSocket link, InputStream in, OutputStream raw) throws Exception {
        link.startHandshake();
        byte[] serverMagic = "RPWIFI1S".getBytes(StandardCharsets.US_ASCII);
        byte[] clientMagic = "RPWIFI1C".getBytes(StandardCharsets.US_ASCII);
        byte[] serverNonce = new byte[32];
        new SecureRandom().nextBytes(serverNonce);
        raw.write(serverMagic);
        raw.write(serverNonce);
        raw.write(hmac(serverMagic, serverNonce, certificateSha256));
        raw.flush();
        byte[] reply = new DataInputStream(in).readNBytes(72);
        if (reply.length != 72 || !Arrays.equals(clientMagic, Arrays.copyOf(reply, 8))
                || !MessageDigest.isEqual(Arrays.copyOfRange(reply, 40, 72), hmac(clientMagic,
                serverNonce, Arrays.copyOfRange(reply, 8, 40), certificateSha256))) {
            out.accept("wifi: pairing refused (wrong code or proof)");
            return false;
        }
        raw.write(1);
        raw.flush();
        out.accept("wifi: paired");
        return true;
    }

    private byte[] hmac(byte[]... parts) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        for (byte[] part : parts) mac.update(part);
        return mac.doFinal();
    }

    /** Reads the app's 24-byte RPUT frames; types 5 and up carry a payload sized at bytes 12-15. */
    private void readLoop(DataInputStream in, Stream stream) throws IOException {
        byte[] header = new byte[24];
        ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        long micBytes = 0;
        while (true) {
            in.readFully(header);
            if (header[0] != 'R' || header[1] != 'P' || header[2] != 'U' || header[3] != 'T') {
                throw new IOException("bad RPUT header");
            }
            int type = header[4] & 0xff, action = header[5] & 0xff, count = header[6] & 0xff;
            short a = h.getShort(8), b = h.getShort(10);
            long timestamp = h.getLong(16);
            byte[] payload = new byte[0];
            if (type >= 5) {
                payload = new byte[h.getInt(12)];
                in.readFully(payload);
            }
            switch (type) {
                case 1 -> out.accept("touch " + new String[]{"up", "down", "move"}[Math.min(action, 2)]
                        + " pointers=" + count + " p0=" + (a & 0xffff) + "," + (b & 0xffff)
                        + " p1=" + (h.getShort(12) & 0xffff) + "," + (h.getShort(14) & 0xffff)
                        + " turns=" + (header[7] & 3));
                case 2 -> out.accept("key code=" + a + " " + new String[]{"up", "down", "tap"}[Math.min(action, 2)]);
                case 3 -> {
                    out.accept("keyframe request");
                    stream.keyframe();
                }
                case 4 -> out.accept("pong " + timestamp);
                case 5 -> {
                    int flags = header[5] & 0xff;
                    stream.speaker = (flags & SPEAKER) != 0;
                    StringBuilder names = new StringBuilder();
                    for (int bit = 0; bit < FEATURES.length; bit++) {
                        if ((flags & (1 << bit)) != 0) names.append(' ').append(FEATURES[bit]);
                    }
                    out.accept("hello flags=" + flags + names);
                }
                case 6 -> {
                    micBytes += payload.length;
                    out.accept("microphone bytes=" + payload.length + " rate=" + (a & 0xffff)
                            + " channels=" + b + " total=" + micBytes);
                }
                case 7 -> out.accept("camera jpeg=" + payload.length + " rotation=" + a
                        + (payload.length > 2 && (payload[0] & 0xff) == 0xff && (payload[1] & 0xff) == 0xd8
                        ? "" : " (not a JPEG)"));
                case 8 -> {
                    ByteBuffer xyz = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
                    out.accept("motion " + (a == 1 ? "accelerometer" : a == 4 ? "gyroscope" : "sensor " + a)
                            + " " + xyz.getFloat(0) + "," + xyz.getFloat(4) + "," + xyz.getFloat(8));
                }
                case 9 -> out.accept("hardware report");
                default -> out.accept("unknown packet type " + type);
            }
        }
    }

    /** The host's outgoing stream: config, video, pings, frame stats, requests and tone. */
    private final class Stream {
        private final OutputStream link;
        volatile boolean speaker;
        private volatile long frames;
        private double phase;

        Stream(OutputStream link) {
            this.link = link;
        }

        void start(ScheduledExecutorService timers) throws IOException {
            send(1, 0, config());
            timers.scheduleAtFixedRate(this::video, 0, 1000 / Math.max(1, fps), TimeUnit.MILLISECONDS);
            timers.scheduleAtFixedRate(this::ping, 500, 1000, TimeUnit.MILLISECONDS);
            timers.scheduleAtFixedRate(() -> guard(() -> send(6, requests, new byte[0])),
                    100, 500, TimeUnit.MILLISECONDS);
            timers.scheduleAtFixedRate(this::tone, 20, 20, TimeUnit.MILLISECONDS);
        }

        private byte[] config() {
            byte[] sets = hevc
                    ? nal(0x40, 0x01, 0x0c, 0x01, 0xff, 0xff, 0x01, 0x60)
                    : new byte[0];
            sets = concat(sets, hevc ? nal(0x42, 0x01, 0x01, 0x01, 0x60) : nal(0x67, 0x42, 0xc0, 0x28, 0xda));
            sets = concat(sets, hevc ? nal(0x44, 0x01, 0xc1, 0x72) : nal(0x68, 0xce, 0x3c, 0x80));
            ByteBuffer config = ByteBuffer.allocate(16 + sets.length).order(ByteOrder.LITTLE_ENDIAN);
            config.put((byte) (hevc ? 3 : 1)).put((byte) fps).putShort((short) 0);
            config.putInt(8000).putInt(1080).putInt(2400).put(sets);
            return config.array();
        }

        /** As an encoder restarts: the parameter sets again, then a key frame next. */
        void keyframe() {
            guard(() -> send(1, 0, config()));
            frames = 0;
        }

        private void video() {
            guard(() -> {
                boolean keyFrame = frames++ % (fps * 2L) == 0;
                byte[] picture = hevc
                        ? nal(keyFrame ? 0x26 : 0x02, 0x01, 0xaf, 0x08, 0x40)
                        : nal(keyFrame ? 0x65 : 0x41, 0x88, 0x84, 0x00, 0x33);
                send(hevc ? 7 : 2, keyFrame ? 1 : 0, picture);
            });
        }

        private void ping() {
            guard(() -> {
                send(4, 0, new byte[0]);
                byte[] stats = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                        .putInt(fps * 1000).putInt(fps).array();
                send(8, 0, stats);
            });
        }

        /** 20 ms of a 440 Hz tone, 48 kHz 16-bit stereo, while the hello asks for the speaker. */
        private void tone() {
            if (!speaker) return;
            guard(() -> {
                ByteBuffer pcm = ByteBuffer.allocate(960 * 4).order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i < 960; i++) {
                    short sample = (short) (Math.sin(phase) * 6000);
                    phase += 2 * Math.PI * 440 / 48000;
                    pcm.putShort(sample).putShort(sample);
                }
                send(5, 0, pcm.array());
            });
        }

        private synchronized void send(int type, int flags, byte[] payload) throws IOException {
            ByteBuffer header = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
            header.put(new byte[]{'R', 'P', 'U', 'S'}).put((byte) type).put((byte) flags);
            header.putShort((short) 1080).putShort((short) 2400).putShort((short) 0);
            header.putInt(0).putLong(System.nanoTime() / 1000).putInt(payload.length).putInt(0);
            link.write(header.array());
            link.write(payload);
            link.flush();
        }

        private void guard(IoAction action) {
            try {
                action.run();
            } catch (IOException error) {
                throw new IllegalStateException(error);
            }
        }
    }

    private interface IoAction {
        void run() throws IOException;
    }

    private static byte[] nal(int... bytes) {
        byte[] unit = new byte[4 + bytes.length];
        unit[3] = 1;
        for (int i = 0; i < bytes.length; i++) unit[4 + i] = (byte) bytes[i];
        return unit;
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] joined = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }

    @Override
    public void close() throws IOException {
        closed = true;
        wifi.close();
        usb.close();
        synchronized (links) {
            for (Socket link : links) link.close();
        }
    }
}
