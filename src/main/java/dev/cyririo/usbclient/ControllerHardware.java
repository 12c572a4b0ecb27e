/*
 * Starts and stops accelerometer and gyroscope sampling and forwards each accepted reading as a
 * packet through an OrderedUsbWriter, and switches the torch of the first camera with a flash.
 * Each state setter (motion or torch opt-in, attach, detach, foreground, host request, timeout,
 * permission result, close) updates a field and then calls reconcile. reconcile registers the
 * listeners only while a writer is attached, the app is in the foreground, the host has signalled
 * support, motion is selected and the object is not closed, and unregisters them otherwise. The
 * torch is lit under the same conditions, with the torch selected, CAMERA granted and TORCH in the
 * host's last request, and turned off otherwise. Sensor callbacks arrive on the main looper
 * through the same handler.
 */
package dev.cyririo.usbclient;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class ControllerHardware implements SensorEventListener, AutoCloseable {
    /**
     * Bit returned by flags() only when the app is in the foreground and motion is opted in with
     * an accelerometer present.
     */
    static final int MOTION = 1 << 5;
    /**
     * Bit returned by flags() only in the foreground with the torch opted in, CAMERA granted and
     * a camera with a flash present.
     */
    static final int TORCH = 1 << 4;
    /**
     * Requested sampling period of 20 ms per sensor, passed to registerListener.
     */
    private static final int DELAY_US = 20_000;
    /**
     * Minimum gap between forwarded samples of one sensor type; it throttles accelerometer and
     * gyroscope events alike.
     */
    private static final long MIN_SAMPLE_INTERVAL_NS = 18_000_000L;
    /**
     * Per-axis clamp bounds in the units Android reports, m/s² for acceleration and rad/s for
     * angular rate.
     */
    private static final float MAX_ACCELERATION = 39.3f;
    private static final float MAX_ANGULAR_RATE = 16.46f;
    private final SensorManager sensors;
    private final Sensor acceleration;
    private final Sensor gyroscope;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Activity activity;
    private final CameraManager cameras;
    /**
     * Id of the first camera whose FLASH_INFO_AVAILABLE is true, or null when none has a flash.
     */
    private final String torchCamera;
    private OrderedUsbWriter writer;
    private boolean foreground;
    private boolean motionOptIn;
    private boolean torchOptIn;
    private boolean torchOn;
    private int requests;
    private boolean supported;
    /**
     * Follows only the accelerometer registration result; the gyroscope registration does not
     * change it.
     */
    private boolean listening;
    private boolean closed;
    /**
     * Timestamps of the last forwarded sample per sensor type, reset to 0 on each start so the
     * first event passes the throttle.
     */
    private long accelerationTime;
    private long gyroTime;
    private long samples;

    ControllerHardware(Activity activity) {
        sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        acceleration = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        gyroscope = sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        this.activity = activity;
        cameras = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        String flash = null;
        try {
            for (String id : cameras.getCameraIdList()) {
                if (Boolean.TRUE.equals(cameras.getCameraCharacteristics(id)
                        .get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
                    flash = id;
                    break;
                }
            }
        } catch (Exception error) {
            Log.w("CyriRioHardware", "torch lookup failed", error);
        }
        torchCamera = flash;
    }

    boolean torchSelected() {
        return torchOptIn;
    }

    void selectTorch(boolean enabled) {
        torchOptIn = enabled;
        reconcile();
    }

    boolean motionSelected() {
        return motionOptIn;
    }

    void selectMotion(boolean enabled) {
        // Opt-in is forced to false without an accelerometer, so motionSelected also reports false
        // there.
        motionOptIn = enabled && acceleration != null;
        reconcile();
    }

    int flags() {
        return foreground ? (motionOptIn && acceleration != null ? MOTION : 0)
                | (torchOptIn && torchCamera != null && activity.checkSelfPermission(
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED ? TORCH : 0) : 0;
    }

    void attach(OrderedUsbWriter usb) {
        writer = usb;
        // A newly attached writer counts as unsupported until the host calls hostRequests.
        supported = false;
        reconcile();
    }

    void detach() {
        supported = false;
        reconcile();
        // Cleared only after reconcile, so the stop path can still call clearSensors on this
        // writer.
        writer = null;
    }

    void foreground(boolean value) {
        foreground = value;
        reconcile();
    }

    void hostRequests(int flags) {
        requests = flags;
        supported = true;
        reconcile();
    }

    void timeout() {
        supported = false;
        reconcile();
    }

    void permissionResult() {
        reconcile();
    }

    void heartbeat() {
        report();
    }

    private void report() {
        OrderedUsbWriter usb = writer;
        if (usb != null) {
            usb.offer(ControllerMedia.packet(9, 0, 0, 0, 0, null));
        }
    }

    private void reconcile() {
        OrderedUsbWriter usb = writer;
        boolean active = usb != null && foreground && supported && !closed && (flags() & MOTION) != 0;
        if (active && !listening) {
            gyroTime = accelerationTime = 0;
            // The gyroscope is optional and uses the same period and main-thread handler.
            listening = sensors.registerListener(this, acceleration, DELAY_US, main);
            if (gyroscope != null) sensors.registerListener(this, gyroscope, DELAY_US, main);
            Log.i("CyriRioHardware", "motion started accel=" + (acceleration != null) + " gyro=" + (gyroscope != null));
        } else if (!active && listening) {
            sensors.unregisterListener(this);
            listening = false;
            // Calls clearSensors on the writer while it is still attached.
            if (writer != null) writer.clearSensors();
            Log.i("CyriRioHardware", "motion stopped samples=" + samples);
        }
        boolean torch = usb != null && foreground && supported && !closed
                && (flags() & TORCH) != 0 && (requests & TORCH) != 0;
        if (torch != torchOn) {
            try {
                cameras.setTorchMode(torchCamera, torch);
                torchOn = torch;
                Log.i("CyriRioHardware", "torch " + (torch ? "on" : "off"));
            } catch (Exception error) {
                Log.w("CyriRioHardware", "torch unavailable", error);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public void onSensorChanged(SensorEvent event) {
        OrderedUsbWriter usb = writer;
        // Events still queued after stopping, or carrying fewer than three axes, are dropped.
        if (!listening || !foreground || !supported || usb == null || event.values.length < 3) {
            return;
        }
        int type = event.sensor.getType();
        if (type != Sensor.TYPE_ACCELEROMETER && type != Sensor.TYPE_GYROSCOPE) {
            return;
        }
        long previous = type == Sensor.TYPE_ACCELEROMETER ? accelerationTime : gyroTime;
        // With the previous sample at 100 ms, an event at 115 ms is skipped and one at 120 ms is
        // sent; timestamps that do not advance are also skipped.
        if (event.timestamp <= previous || (event.timestamp - previous) < MIN_SAMPLE_INTERVAL_NS) {
            return;
        }
        // The payload holds three little-endian floats, x, y and z, in 12 bytes.
        ByteBuffer payload = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
        // An acceleration axis of 50.0 is sent as 39.3; a NaN or infinite axis drops the whole
        // sample without advancing the timestamp.
        float limit = type == Sensor.TYPE_ACCELEROMETER ? MAX_ACCELERATION : MAX_ANGULAR_RATE;
        for (int i = 0; i < 3; i++) {
            float value = event.values[i];
            if (!Float.isFinite(value)) return;
            payload.putFloat(Math.max(-limit, Math.min(limit, value)));
        }
        if (type == Sensor.TYPE_ACCELEROMETER) accelerationTime = event.timestamp;
        else gyroTime = event.timestamp;
        usb.offerSensor(type, ControllerMedia.packet(8, 0, 0, type, 0, payload.array()));
        // Logs every 100th forwarded sample, counted across both sensors.
        if (++samples % 100 == 0) {
            Log.i("CyriRioHardware", "motion samples=" + samples + " type=" + type
                    + " xyz=" + event.values[0] + "," + event.values[1] + "," + event.values[2]);
        }
    }

    @Override
    public void close() {
        closed = true;
        detach();
        // Unregisters unconditionally because a gyroscope registered after a failed accelerometer
        // registration leaves listening false, which reconcile would not undo.
        sensors.unregisterListener(this);
    }
}
