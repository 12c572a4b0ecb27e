/*
 * Feeds a ScriptedHost a video config and one frame, then sends input through the activity and
 * reads back the typed messages the phone sends, using host.next. Touches on the landscape video
 * view come out in source coordinates, keys come out as Android key codes, and volume keys go to
 * the host only until the host sends its device request. Giving the view a surface ends the run
 * with a type-3 message.
 */
package dev.cyririo.usbclient;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 6: touches mapped through the stream's rotation, back, volume keys and keyframe requests. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.UsbLink.class)
public class InputTest {
    @Test
    public void touchBackAndVolumeReachTheHost() throws Exception {
        try (ScriptedHost host = new ScriptedHost(); Rig rig = new Rig()) {
            rig.usb(host);
            host.config(1, 0x8001, ScriptedHost.H264_CONFIG);
            // The frame starts with an Annex B start code and NAL header 0x65, an H.264 IDR slice,
            // so the decoder has a keyframe to show.
            host.send(2, 1, 0x8001, new byte[]{0, 0, 0, 1, 0x65, (byte) 0x88});
            SurfaceView video = Phone.find(rig.root, SurfaceView.class);
            rig.await("video laid out landscape", () -> video.getWidth() > video.getHeight());

            // A quarter turn: the displayed top-left corner is the source's bottom-left.
            video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            // host.next(1) waits for the next type-1 message; the touch fields sit at fixed
            // offsets: bytes 5, 6 and 7, then 16-bit coordinates at 8 and 10.
            ByteBuffer touch = host.next(1);
            assertEquals(1, touch.get(5));
            assertEquals(1, touch.get(6));
            assertEquals((byte) 0x81, touch.get(7));
            assertEquals(0, touch.getShort(8));
            // The view's (0, 0) maps to source x 0 and y 2399, the last row of the 2400-pixel
            // side.
            assertEquals(2399, touch.getShort(10));
            video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
            // The lift sends byte 6 as 0, where the press sent 1.
            assertEquals(0, host.next(1).get(6));

            press(rig, KeyEvent.KEYCODE_BACK);
            ByteBuffer back = host.next(2);
            assertEquals(4, back.getShort(8));
            assertEquals(2, back.get(5));

            // Without the host's device requests, the phone plays nothing: volume goes remote.
            press(rig, KeyEvent.KEYCODE_VOLUME_UP);
            ByteBuffer down = host.next(2);
            assertEquals(24, down.getShort(8));
            assertEquals(1, down.get(5));
            // Volume up goes out as key code 24, first with byte 5 at 1 and then, for the release,
            // at 0.
            assertEquals(0, host.next(2).get(5));

            // Once the host asks for devices, the speaker plays on the phone and volume stays local.
            host.send(6, 0, 0x8001, new byte[0]);
            // Type 6 is the host's device request; the idle lets the phone act on it before the
            // next keys.
            rig.idle(100);
            press(rig, KeyEvent.KEYCODE_VOLUME_DOWN);
            press(rig, KeyEvent.KEYCODE_BACK);
            // The first key message after volume down carries back's code 4, so volume down sent
            // nothing.
            assertEquals(4, host.next(2).getShort(8));

            Phone.showSurface(rig.root);
            // A new surface makes the phone send a type-3 message, which this waits for.
            host.next(3);
        }
    }

    /**
     * Down and up share one timestamp and repeat count 0, giving a single press.
     */
    private static void press(Rig rig, int code) {
        long now = SystemClock.uptimeMillis();
        rig.activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        rig.activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
    }
}
