/*
 * Drives the floating controller bubble through a Rig: its menu sends the back, home and
 * recent-apps keys to the host, toggles lock-task pinning and the connection strip, and a drag
 * moves the bubble to a screen edge. Each check reads real state afterwards: the host's logged
 * lines, ActivityManager's lock-task mode, the strip view and the bubble's SharedPreferences file.
 */
package dev.cyririo.usbclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 7: the controller bubble's menu keys, pinning, status strip, and drag with its dock kept. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.UsbLink.class)
public class BubbleTest {
    @Test
    public void menuSendsKeysPinsAndHidesTheStrip() throws Exception {
        try (Rig rig = new Rig().usb()) {
            rig.click("控制器菜单，拖动可移动");
            rig.click("返回");
            rig.click("主页");
            rig.click("多任务");
            // The three taps arrive as Android key codes 4, 3 and 187, which are KEYCODE_BACK,
            // KEYCODE_HOME and KEYCODE_APP_SWITCH.
            rig.awaitHost("key code=4 tap");
            rig.awaitHost("key code=3 tap");
            rig.awaitHost("key code=187 tap");

            ActivityManager manager = (ActivityManager)
                    Phone.context().getSystemService(Context.ACTIVITY_SERVICE);
            Rig.toggle(rig.root, "固定前台");
            assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, manager.getLockTaskModeState());

            View strip = rig.view("控制器连接信息条");
            boolean shown = strip.isShown();
            Rig.toggle(rig.root, "连接信息条");
            assertEquals(!shown, strip.isShown());
            // The default passed to getBoolean is the old value, so this holds only if the toggle
            // actually wrote the flipped value to the preferences file.
            assertEquals(!shown, prefs().getBoolean("status-strip", shown));

            rig.click("退出");
            rig.click("确认退出");
            // Confirming exit also ends the pinning that was switched on above.
            assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, manager.getLockTaskModeState());
        }
    }

    @Test
    public void draggedBubbleDocksAndKeepsItsPlace() throws Exception {
        // Unlike usb(), this launches from a bare intent; only the bubble's own touch handling is
        // checked.
        try (Rig rig = new Rig().launch(new android.content.Intent())) {
            View bubble = rig.view("控制器菜单，拖动可移动");
            float x = bubble.getLeft() + 10, y = bubble.getTop() + 10;
            bubble.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
            // The move ends at x = 5, beside the left edge, and 150 px below the press; ACTION_UP
            // reuses that point, so the release adds no further motion.
            bubble.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 5, y + 150, 0));
            bubble.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 5, y + 150, 0));
            // Both defaults differ from what a left-docked drop writes, true for right and the
            // 0.32 fraction for vertical, so these asserts pass only if the drop stored new
            // values.
            assertFalse(prefs().getBoolean("right", true));
            assertNotEquals(0.32f, prefs().getFloat("vertical", 0.32f), 0.001f);
            // A drag must not count as a tap: the menu's exit entry stays hidden.
            assertFalse(rig.view("退出").isShown());
        }
    }

    private static SharedPreferences prefs() {
        return Phone.context().getSharedPreferences("controller-bubble-position", Context.MODE_PRIVATE);
    }
}
