package dev.cyririo.usbclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** Job 4: the pairing QR read from a picked image or a camera frame, handed back and connected. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.UsbLink.class)
public class QrPairingTest {
    @Test
    public void pickedImageQrConnectsOverWifi() throws Exception {
        try (Rig rig = new Rig().launch(new Intent(Intent.ACTION_MAIN))) {
            rig.click("Wi-Fi 连接");
            rig.click("扫一扫连接 Mac");
            // The scan intent is kept so the later receiveResult on the main activity answers the
            // request it made.
            Intent scan = shadowOf(rig.activity).getNextStartedActivityForResult().intent;
            ActivityController<WifiScanActivity> scanner = Robolectric.buildActivity(
                    WifiScanActivity.class, scan).setup();
            // The scanner is built from the exact intent the main activity started, so it sees
            // whatever that request carried.
            StartApp.click(scanner.get().getWindow().getDecorView(), "从相册识别");
            ShadowActivity.IntentForResult pick =
                    shadowOf(scanner.get()).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());

            File image = new File(Phone.context().getCacheDir(), "pairing.png");
            // A 400 × 400 QR image is drawn pixel by pixel, black for set modules and white
            // otherwise, then saved as a PNG in the app's cache directory.
            BitMatrix code = qr(rig.standIn.link(), 400, 400);
            Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
            for (int y = 0; y < 400; y++) {
                for (int x = 0; x < 400; x++) bitmap.setPixel(x, y, code.get(x, y) ? 0xff000000 : 0xffffffff);
            }
            try (FileOutputStream out = new FileOutputStream(image)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // Answers the picker request with a file Uri, the form in which a document picker
            // returns its choice.
            shadowOf(scanner.get()).receiveResult(pick.intent, Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(image)));
            // The scanner finishing is the sign that it decoded the code and set its result.
            rig.await("picked QR decoded", () -> scanner.get().isFinishing());

            Intent result = shadowOf(scanner.get()).getResultIntent();
            assertEquals(rig.standIn.link(), result.getStringExtra(WifiScanActivity.RESULT_LINK));
            // Delivers the scanner's result intent to the main activity as the answer to the scan
            // request.
            shadowOf(rig.activity).receiveResult(scan, Activity.RESULT_OK, result);
            rig.await("Wi-Fi stream", () -> rig.status().startsWith("已连接  Wi-Fi · 1080 × 2400"));
            rig.awaitHost("wifi: paired");
            // Built with its own controller, the scanner is driven through pause, stop and destroy
            // here.
            scanner.pause().stop().destroy();
        }
    }

    @Test
    public void cameraFrameQrReturnsTheLink() throws Exception {
        try (Rig rig = new Rig()) {
            ActivityController<WifiScanActivity> scanner =
                    Robolectric.buildActivity(WifiScanActivity.class).setup();
            View root = scanner.get().getWindow().getDecorView();
            Phone.showSurface(root);
            // The scanner's camera is a private field, read by reflection after the activity opens
            // it once the surface exists.
            Field field = WifiScanActivity.class.getDeclaredField("camera");
            field.setAccessible(true);
            rig.await("camera open", () -> read(field, scanner.get()) != null);
            Camera camera = read(field, scanner.get());
            rig.await("preview", () -> shadowOf(camera).isPreviewing());
            // The code is sized to the preview itself, so each luma byte matches one QR pixel.
            int width = camera.getParameters().getPreviewSize().width;
            int height = camera.getParameters().getPreviewSize().height;
            BitMatrix code = qr(rig.standIn.link(), width, height);
            // An NV21 frame holds width × height luma bytes plus half as many chroma bytes;
            // filling all with 128 leaves the chroma neutral before luma is set to 0 for dark
            // modules and 255 for light.
            byte[] nv21 = new byte[width * height * 3 / 2];
            java.util.Arrays.fill(nv21, (byte) 128);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) nv21[y * width + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
            // Frames keep coming, as from a live preview; the activity decodes one every 180 ms.
            rig.await("camera QR decoded", () -> {
                shadowOf(camera).invokePreviewCallback(nv21);
                return scanner.get().isFinishing();
            });
            Intent result = shadowOf(scanner.get()).getResultIntent();
            assertNotNull(result);
            assertEquals(rig.standIn.link(), result.getStringExtra(WifiScanActivity.RESULT_LINK));
            scanner.pause().stop().destroy();
        }
    }

    private static BitMatrix qr(String text, int width, int height) throws Exception {
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
    }

    /**
     * Wraps the checked IllegalAccessException in AssertionError so the read works inside await
     * lambdas and still fails the test.
     */
    private static Camera read(Field field, Object owner) {
        try {
            return (Camera) field.get(owner);
        } catch (IllegalAccessException error) {
            throw new AssertionError(error);
        }
    }
}
