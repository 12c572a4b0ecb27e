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
            switchDevice(rig, "手电筒");
            rig.await("torch on", () -> shadowOf(cameras).getTorchMode("0"));
            rig.awaitHost("hello flags=17");
            rig.standIn.close();
            rig.await("torch off", () -> !shadowOf(cameras).getTorchMode("0"));
        }
    }

    @Test
    public void hostSilenceTimesOutTheTorch() throws Exception {
        try (ScriptedHost host = new ScriptedHost(); Rig rig = new Rig()) {
            rig.usb(host);
            CameraManager cameras = (CameraManager) Phone.context().getSystemService(Context.CAMERA_SERVICE);
            host.config(1, 0, ScriptedHost.H264_CONFIG);
            host.send(6, 16, 0, new byte[0]);
            switchDevice(rig, "手电筒");
            host.send(6, 16, 0, new byte[0]);
            rig.await("torch on", () -> shadowOf(cameras).getTorchMode("0"));
            // No further requests: after 1.5 s the host counts as gone, though the link stays.
            rig.await("torch off", () -> !shadowOf(cameras).getTorchMode("0"));
        }
    }

    /** Opens 设备授权 from the bubble menu once the host has asked, and flips the named switch. */
    private static void switchDevice(Rig rig, String name) {
        rig.click("控制器菜单，拖动可移动");
        rig.await("device entry", () -> rig.view("设备授权   ›").isShown());
        rig.click("设备授权   ›");
        Rig.toggle(ShadowDialog.getLatestDialog().getWindow().getDecorView(), name);
    }
}
