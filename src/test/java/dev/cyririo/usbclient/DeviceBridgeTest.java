package dev.cyririo.usbclient;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Job 8: the device bridge switched in 设备授权 and run at the host's request. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.UsbLink.class)
public class DeviceBridgeTest {
    @Test
    public void torchFollowsTheHostRequestAndGoesOffWhenTheHostGoes() throws Exception {
        try (Rig rig = new Rig("--request", "torch").usb()) {
            CameraManager cameras = (CameraManager) Phone.context().getSystemService(Context.CAMERA_SERVICE);
            rig.click("控制器菜单，拖动可移动");
            rig.await("device entry", () -> rig.view("设备授权   ›").isShown());
            rig.click("设备授权   ›");
            Rig.toggle(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "手电筒");
            rig.await("torch on", () -> shadowOf(cameras).getTorchMode("0"));
            rig.awaitHost("hello flags=17");
            rig.standIn.close();
            rig.await("torch off", () -> !shadowOf(cameras).getTorchMode("0"));
        }
    }
}
