/*
 * Opens a TLS connection to an "IPv4:port" address and then runs a two-way challenge over it,
 * keyed by a 32-hex-digit pairing code and bound to the server's certificate. connect checks the
 * address through WifiPairing.validateAddress and turns the code into a 16-byte key with
 * pairingKey. It then completes the TLS handshake and hands the leaf certificate to authenticate,
 * which swaps HMAC proofs built by proof. The key is zeroed when connect ends, whether it returns
 * or throws, and a returned socket has already passed authentication.
 */
package dev.cyririo.usbclient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

final class WifiConnection {
    static SSLSocket connect(String rawAddress, String rawPairingCode) throws Exception {
        String address = WifiPairing.validateAddress(rawAddress).trim();
        // The -1 limit keeps trailing empty fields, so a stray colon changes the part count
        // instead of being dropped.
        String[] parts = address.split(":", -1);
        if (parts.length != 2 || !parts[0].matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) {
            throw new IOException("请填写 Mac 显示的地址和端口");
        }
        int port;
        try {
            port = Integer.parseInt(parts[1]);
        } catch (NumberFormatException error) {
            throw new IOException("端口无效");
        }
        if (port < 1 || port > 65535) throw new IOException("端口无效");
        // The key is derived before any network activity, so a malformed code fails without
        // opening a socket.
        byte[] pairingKey = pairingKey(rawPairingCode);
        SSLContext context = SSLContext.getInstance("TLS");
        // The Mac uses a self-signed certificate; its identity is checked in authenticate()
        // through an HMAC over the certificate hash keyed with the pairing code.
        TrustManager[] noCa = {new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String authType) {}
            @Override public void checkServerTrusted(X509Certificate[] chain, String authType) {}
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }};
        SSLSocket socket = null;
        context.init(null, noCa, new SecureRandom());
        Socket raw = new Socket();
        try {
            // The connect attempt gives up after 6 seconds. The raw socket is wrapped with
            // autoClose set to true, so closing the TLS socket also closes it.
            raw.connect(new InetSocketAddress(parts[0], port), 6000);
            raw.setTcpNoDelay(true);
            socket = (SSLSocket) context.getSocketFactory().createSocket(raw, parts[0], port, true);
            // The 8-second read timeout covers the handshake and the authentication exchange. It
            // is raised to 10 seconds once those have succeeded.
            socket.setSoTimeout(8000);
            // Only TLS 1.3 and 1.2 are kept. If the platform supports neither, the array is empty
            // and the handshake fails.
            String[] protocols = Arrays.stream(socket.getSupportedProtocols())
                .filter(name -> name.equals("TLSv1.3") || name.equals("TLSv1.2"))
                .toArray(String[]::new);
            socket.setEnabledProtocols(protocols);
            socket.startHandshake();
            // Index 0 is the server's own certificate. Its DER encoding is what gets hashed into
            // both proofs.
            byte[] serverCertificate = socket.getSession().getPeerCertificates()[0].getEncoded();
            authenticate(socket.getInputStream(), socket.getOutputStream(), pairingKey, serverCertificate);
            socket.setSoTimeout(10000);
            return socket;
        } catch (Exception error) {
            // On any failure both sockets are closed and the original exception is rethrown
            // unchanged.
            if (socket != null) try { socket.close(); } catch (IOException ignored) {}
            try { raw.close(); } catch (IOException ignored) {}
            throw error;
        } finally {
            Arrays.fill(pairingKey, (byte) 0);
        }
    }

    /**
     * Strips whitespace and hyphens, requires exactly 32 hex digits, and parses each pair of
     * digits as one byte. For example "ff" gives 255, which is stored as (byte) -1, and "0a" gives
     * 10. A null code or any other length throws.
     */
    static byte[] pairingKey(String rawPairingCode) throws IOException {
        if (rawPairingCode == null) throw new IOException("请填写 Mac 显示的 32 位连接码");
        String pairingCode = rawPairingCode.replaceAll("[\\s-]", "");
        if (!pairingCode.matches("[0-9a-fA-F]{32}")) throw new IOException("请填写 Mac 显示的 32 位连接码");
        byte[] key = new byte[16];
        for (int i = 0; i < key.length; i++) key[i] = (byte) Integer.parseInt(pairingCode.substring(i * 2, i * 2 + 2), 16);
        return key;
    }

    /**
     * The server first sends 72 bytes: an 8-byte magic, a 32-byte nonce and an HMAC-SHA256 of
     * magic, nonce and the certificate's SHA-256. The client checks that HMAC and replies with its
     * own magic, a random 32-byte nonce and an HMAC over client magic, server nonce, client nonce
     * and the certificate hash. It then waits for a single byte equal to 1. A peer whose
     * certificate differs cannot produce a matching proof without the key.
     */
    static void authenticate(InputStream input, OutputStream output, byte[] pairingKey, byte[] serverCertificate) throws Exception {
        byte[] tlsCertificateSha256 = MessageDigest.getInstance("SHA-256").digest(serverCertificate);
        byte[] serverMessage = read(input, 72);
        byte[] serverMagic = "RPWIFI1S".getBytes("US-ASCII");
        byte[] serverNonce = Arrays.copyOfRange(serverMessage, 8, 40);
        // MessageDigest.isEqual compares the received and expected MACs in time that does not
        // depend on where they first differ.
        if (!Arrays.equals(serverMagic, Arrays.copyOf(serverMessage, serverMagic.length)) ||
            !MessageDigest.isEqual(
                Arrays.copyOfRange(serverMessage, 40, 72),
                proof(pairingKey, serverMagic, serverNonce, tlsCertificateSha256)
            )) {
            throw new IOException("连接码不匹配，或 Mac 连接身份已改变");
        }

        byte[] clientNonce = new byte[32];
        new SecureRandom().nextBytes(clientNonce);
        byte[] clientMagic = "RPWIFI1C".getBytes("US-ASCII");
        output.write(clientMagic);
        output.write(clientNonce);
        // Including the server nonce ties this reply to the current challenge, so a reply recorded
        // from another session does not match.
        output.write(proof(pairingKey, clientMagic, serverNonce, clientNonce, tlsCertificateSha256));
        output.flush();
        // read() returns -1 at end of stream, and that also fails this check.
        if (input.read() != 1) throw new IOException("配对未完成，请确认 Mac 上的虚拟机正在运行");
    }

    /**
     * HMAC-SHA256 over the parts concatenated in order, giving 32 bytes. Part boundaries are not
     * encoded, so the fixed part lengths are what keep inputs unambiguous.
     */
    static byte[] proof(byte[] key, byte[]... parts) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        for (byte[] part : parts) mac.update(part);
        return mac.doFinal();
    }

    /**
     * Loops because one read may return fewer bytes than asked. End of stream before length bytes
     * arrive throws.
     */
    private static byte[] read(InputStream input, int length) throws IOException {
        byte[] result = new byte[length];
        for (int filled = 0; filled < length; ) {
            int count = input.read(result, filled, length - filled);
            if (count < 0) throw new IOException("Mac 已断开 Wi-Fi 连接");
            filled += count;
        }
        return result;
    }
}
