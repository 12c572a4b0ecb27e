/*
 * Decodes QR text with ZXing from either a camera luminance frame or an ARGB pixel array. Both
 * entry points return null when the buffer is smaller than width×height or no code is found. Each
 * wraps its input in a LuminanceSource and passes it to the shared decode.
 */
package dev.cyririo.usbclient;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.EnumMap;
import java.util.Map;

final class WifiQrDecoder {
    static String fromCamera(byte[] luminance, int width, int height) {
        // The long multiplication keeps large dimensions from overflowing int; 50000×50000 would
        // wrap as an int.
        if (luminance == null || width <= 0 || height <= 0 ||
            (long) width * height > luminance.length) return null;
        // Only the first width×height bytes, the luminance plane, are read, with no crop offset
        // and no horizontal flip.
        return decode(new PlanarYUVLuminanceSource(
            luminance, width, height, 0, 0, width, height, false
        ));
    }

    static String fromPixels(int[] argb, int width, int height) {
        if (argb == null || width <= 0 || height <= 0 ||
            (long) width * height > argb.length) return null;
        return decode(new RGBLuminanceSource(width, height, argb));
    }

    private static String decode(LuminanceSource source) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        // The second pass inverts the image so light-on-dark codes can be read too. Each pass uses
        // a fresh reader, which is reset afterwards.
        for (int invert = 0; invert < 2; invert++) {
            QRCodeReader reader = new QRCodeReader();
            try {
                LuminanceSource candidate = invert == 0 ? source : source.invert();
                BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(candidate));
                return reader.decode(image, hints).getText();
            } catch (ReaderException ignored) {
            } finally {
                reader.reset();
            }
        }
        return null;
    }
}
