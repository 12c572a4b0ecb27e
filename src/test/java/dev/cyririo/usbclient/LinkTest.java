package dev.cyririo.usbclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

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
            rig.idle(50);
            assertTrue(rig.status(), rig.status().startsWith("等待连接"));
        }
    }

    @Test
    public void usbAccessoryStreamsAndHostHearsHelloAndPongs() throws Exception {
        try (Rig rig = new Rig().usb()) {
            assertTrue(rig.status(), rig.status().startsWith("已连接  USB · 1080 × 2400 · H.264"));
            rig.awaitHost("usb: connected");
            rig.awaitHost("pong ");
            rig.awaitHost("hello flags=");
        }
    }
}
