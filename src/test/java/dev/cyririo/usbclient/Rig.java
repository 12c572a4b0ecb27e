package dev.cyririo.usbclient;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import dev.cyririo.hoststub.HostStandIn;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The app launched as a user would, with the host stand-in on loopback; its printed lines are kept. */
final class Rig implements AutoCloseable {
    final List<String> host = new CopyOnWriteArrayList<>();
    final HostStandIn standIn;
    ActivityController<UsbStreamActivity> controller;
    UsbStreamActivity activity;
    View root;

    Rig(String... hostArgs) throws Exception {
        Phone.equip();
        standIn = new HostStandIn(hostArgs, host::add);
    }

    Rig launch(Intent intent) {
        controller = Robolectric.buildActivity(UsbStreamActivity.class, intent).setup();
        activity = controller.get();
        root = activity.getWindow().getDecorView();
        Phone.showSurface(root);
        return this;
    }

    /** Attaches the accessory on the stand-in's USB port and launches; returns once streaming. */
    Rig usb() {
        Phone.attachAccessory(standIn.usbPort);
        launch(new Intent(Intent.ACTION_MAIN));
        await("USB stream", () -> status().contains("1080 × 2400"));
        return this;
    }

    /** Attaches the accessory on a scripted host's port, launches, and lets the host accept. */
    Rig usb(ScriptedHost host) throws java.io.IOException {
        Phone.attachAccessory(host.server.getLocalPort());
        launch(new Intent(Intent.ACTION_MAIN));
        await("accessory opened", () -> Phone.UsbLink.opened > 0);
        host.accept();
        return this;
    }

    /** Runs the main looper alongside real time until done holds, for at most 15 s. */
    void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out: " + what + "\nstatus: " + status() + "\nhost: " + host);
            }
            idle(20);
        }
    }

    void idle(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException error) {
            throw new AssertionError(error);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    boolean heard(String prefix) {
        return host.stream().anyMatch(line -> line.startsWith(prefix));
    }

    void awaitHost(String prefix) {
        await("host prints " + prefix, () -> heard(prefix));
    }

    String status() {
        if (root == null) return "";
        return ((TextView) StartApp.find(root, "控制器连接信息条")).getText().toString();
    }

    View view(String text) {
        View view = StartApp.find(root, text);
        if (view == null) throw new AssertionError("no view " + text);
        return view;
    }

    /** Flips the switch with this content description in the given view tree, as a tap would. */
    static void toggle(View view, String description) {
        if (view instanceof Switch item && description.contentEquals(item.getContentDescription())) {
            item.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) toggle(group.getChildAt(i), description);
        }
    }

    void click(String text) {
        StartApp.click(root, text);
    }

    @Override
    public void close() throws Exception {
        standIn.close();
        if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
    }
}
