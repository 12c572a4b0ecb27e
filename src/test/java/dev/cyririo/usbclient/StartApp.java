/*
 * Launches UsbStreamActivity under Robolectric with the Phone shadows, optionally attaching the
 * accessory on the port named by usb.port or opening a VIEW intent for a pairing link, then keeps
 * advancing the main looper in step with real time and prints the status line whenever it changes.
 * When the time runs out it taps 退出 and 确认退出, prints whether the activity is finishing and
 * destroys it. find and click are shared with Rig, which drives the same views in the tests.
 */
package dev.cyririo.usbclient;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Starts the app as a user would, against the host stand-in, and prints its status line each time
 * it changes. Not a test: run it with the README's start command.
 * -Dlink=LINK pairs over Wi-Fi; -Dusb.port=PORT attaches the accessory; -Dseconds=N runs for N s.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.UsbLink.class, Phone.CameraFeed.class, Phone.CameraImage.class, Phone.JpegEncoder.class})
public class StartApp {
    @Test
    public void run() throws Exception {
        Phone.equip();
        String link = System.getProperty("link", "");
        String usbPort = System.getProperty("usb.port", "");
        // A non-numeric usb.port makes parseInt throw before the activity starts.
        if (!usbPort.isEmpty()) Phone.attachAccessory(Integer.parseInt(usbPort));
        Intent launch = new Intent(Intent.ACTION_MAIN);
        // A link replaces the MAIN intent with a VIEW intent that carries it; the 连接 tap below
        // happens only in that case.
        if (!link.isEmpty()) launch = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        ActivityController<UsbStreamActivity> controller =
                Robolectric.buildActivity(UsbStreamActivity.class, launch).setup();
        UsbStreamActivity activity = controller.get();
        View root = activity.getWindow().getDecorView();
        Phone.showSurface(root);
        if (!link.isEmpty()) click(root, "连接");
        TextView status = (TextView) find(root, "控制器连接信息条");
        String shown = "";
        // seconds defaults to 15 when the property is absent.
        long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 15);
        while (System.currentTimeMillis() < end) {
            // Sleeping in real time lets socket threads run, and idling the looper for the same 50
            // ms runs what they posted, so the status text can change between checks.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (!status.getText().toString().equals(shown)) {
                shown = status.getText().toString();
                System.out.println("status: " + shown);
            }
        }
        click(root, "退出");
        click(root, "确认退出");
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("finished: " + activity.isFinishing());
        controller.pause().stop().destroy();
    }

    // Throws rather than silently skipping a missing view, and idles the looper so the tap's
    // effects are done before returning.
    static void click(View root, String text) {
        View view = find(root, text);
        if (view == null) throw new AssertionError("no view " + text);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view whose text or content description is the given text. */
    static View find(View view, String text) {
        // Searches depth-first and returns the first match in child order, checking the content
        // description before the text; a null description becomes the string "null" through
        // String.valueOf.
        if (text.contentEquals(String.valueOf(view.getContentDescription()))
                || view instanceof TextView label && text.contentEquals(label.getText())) return view;
        if (view instanceof android.view.ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
