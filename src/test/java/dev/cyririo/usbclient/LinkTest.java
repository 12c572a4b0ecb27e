package dev.cyririo.usbclient;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs 1–3 and 9: launch, the USB link, the Wi-Fi link and exit, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.UsbLink.class)
public class LinkTest {
    @Test
    public void launchShowsWaitingPanelAndBubble() throws Exception {
        try (Rig rig = new Rig().launch(new Intent(Intent.ACTION_MAIN))) {
            assertNotNull(rig.view("CyriRio 控制器"));
            assertNotNull(rig.view("重新连接"));
            assertNotNull(rig.view("控制器菜单，拖动可移动"));
            // A short idle lets the status text settle before it is read.
            rig.idle(50);
            assertTrue(rig.status(), rig.status().startsWith("等待连接"));
        }
    }

    @Test
    public void usbAccessoryStreamsAndHostHearsHelloAndPongs() throws Exception {
        try (Rig rig = new Rig().usb()) {
            // The status line names the transport, the stream's 1080 × 2400 size and its codec.
            assertTrue(rig.status(), rig.status().startsWith("已连接  USB · 1080 × 2400 · H.264"));
            rig.awaitHost("usb: connected");
            rig.awaitHost("pong ");
            rig.awaitHost("hello flags=");
        }
    }

    @Test
    public void usbDetachClosesTheLinkAndWaits() throws Exception {
        try (Rig rig = new Rig().usb()) {
            // Checked first, so the later wait shows the detach closed the link and nothing
            // earlier did.
            assertFalse(rig.heard("usb: closed"));
            UsbManager usb = (UsbManager) Phone.context().getSystemService(Context.USB_SERVICE);
            // The accessory is cleared first, so the phone no longer reports one attached when it
            // handles the detach broadcast.
            shadowOf(usb).setAttachedUsbAccessory(null);
            rig.activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED)
                    .setPackage(rig.activity.getPackageName()));
            rig.await("detached", () -> rig.status().contains("USB 已断开"));
            rig.awaitHost("usb: closed");
        }
    }

    @Test
    public void wifiRefusesWrongCodeThenPairsWithPastedLink() throws Exception {
        try (Rig rig = new Rig()) {
            // The link keeps everything but its pairing code, swapped for a different 32-hex-digit
            // value, so only the code check can refuse it.
            String wrong = rig.standIn.link().replace(rig.standIn.code, "0123456789abcdef0123456789abcdef");
            rig.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(wrong)));
            rig.click("连接");
            rig.await("refused", () -> rig.status().contains("Wi-Fi 连接失败"));
            rig.awaitHost("wifi: pairing refused");

            ClipboardManager clipboard = (ClipboardManager)
                    Phone.context().getSystemService(Context.CLIPBOARD_SERVICE);
            // The invalid paste is tried first and must be reported in the status text.
            clipboard.setPrimaryClip(ClipData.newPlainText("link", "not a link"));
            rig.click("粘贴连接信息");
            assertTrue(rig.status(), rig.status().contains("连接信息无效"));
            clipboard.setPrimaryClip(ClipData.newPlainText("link", rig.standIn.link()));
            rig.click("粘贴连接信息");
            // Pasting fills in the valid link; Connect then pairs with the right code.
            rig.click("连接");
            rig.await("Wi-Fi stream", () -> rig.status().startsWith("已连接  Wi-Fi · 1080 × 2400"));
            rig.awaitHost("wifi: paired");
            rig.awaitHost("pong ");

            rig.click("改用 USB");
            rig.await("back to USB", () -> rig.status().startsWith("等待连接"));
            // Going back to USB hides the Wi-Fi Connect button.
            assertFalse(rig.view("连接").isShown());
        }
    }

    @Test
    public void exitConfirmedClosesTheLinkAndFinishes() throws Exception {
        try (Rig rig = new Rig().usb()) {
            // Checked first, so the later wait shows the exit itself closed the link.
            assertFalse(rig.heard("usb: closed"));
            rig.click("控制器菜单，拖动可移动");
            rig.click("退出");
            rig.click("确认退出");
            assertTrue(rig.activity.isFinishing());
            rig.awaitHost("usb: closed");
        }
    }
}
