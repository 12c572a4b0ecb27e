package dev.cyririo.usbclient;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class WifiPairing {
    final String address;
    final String code;

    WifiPairing(String rawAddress, String rawCode) throws IOException {
        address = validateAddress(rawAddress);
        // This call only validates the code; the key it returns is discarded.
        WifiConnection.pairingKey(rawCode);
        // The code is stored without whitespace or hyphens and in lowercase, so "AB-CD…" becomes
        // "abcd…".
        code = rawCode.replaceAll("[\\s-]", "").toLowerCase(Locale.ROOT);
    }

    static String validateAddress(String rawAddress) throws IOException {
        if (rawAddress == null) throw new IOException("请填写 Mac 显示的地址和端口");
        String address = rawAddress.trim();
        if (!address.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}:[0-9]{1,5}")) {
            throw new IOException("请填写 Mac 显示的地址和端口");
        }
        String[] parts = address.split(":");
        for (String octet : parts[0].split("\\.")) {
            if (Integer.parseInt(octet) > 255) throw new IOException("Mac 地址无效");
        }
        int port = Integer.parseInt(parts[1]);
        if (port == 0 || port > 65535) throw new IOException("端口无效");
        return address;
    }

    static WifiPairing parse(String raw) throws IOException {
        if (raw == null || raw.length() > 1024) {
            throw new IOException("请扫描 CyriRio 的 Wi-Fi 配对二维码");
        }
        try {
            URI uri = new URI(raw.trim());
            // Requires scheme "cyririo-controller", authority "connect", an empty path, no fragment
            // and a query.
            if (!"cyririo-controller".equals(uri.getScheme()) || !"connect".equals(uri.getRawAuthority()) ||
                (uri.getRawPath() != null && !uri.getRawPath().isEmpty()) || uri.getRawFragment() != null ||
                uri.getRawQuery() == null) {
                throw new IllegalArgumentException();
            }
            Map<String, String> values = new HashMap<>();
            for (String item : uri.getRawQuery().split("&", -1)) {
                String[] pair = item.split("=", 2);
                if (pair.length != 2) throw new IllegalArgumentException();
                String name = URLDecoder.decode(pair[0], "UTF-8");
                String value = URLDecoder.decode(pair[1], "UTF-8");
                if (!name.equals("address") && !name.equals("code")) throw new IllegalArgumentException();
                // put returns the earlier value, so a repeated name is rejected. The size check
                // below then rejects a missing one.
                if (values.put(name, value) != null) throw new IllegalArgumentException();
            }
            if (values.size() != 2) throw new IllegalArgumentException();
            return new WifiPairing(values.get("address"), values.get("code"));
        } catch (Exception error) {
            throw new IOException("不是有效的 CyriRio Wi-Fi 配对二维码");
        }
    }

    /**
     * No escaping is needed because the address holds only digits, dots and a colon, and the code
     * only lowercase hex. The output therefore parses back to the same values.
     */
    String link() {
        return "cyririo-controller://connect?address=" + address + "&code=" + code;
    }
}
