/*
 * Runs each device the phone can lend the host, each switched on through the 设备授权 dialog by
 * switchDevice once the host has asked for it. Robolectric shadows supply the data: AudioTrack
 * writes are counted for playback, AudioRecord reads return filled buffers, sensor events are
 * injected by sample, and Phone's camera shadows turn captures into JPEG. The host side is checked
 * through its logged lines, and the torch through CameraManager's torch mode, including switching
 * off when the host leaves or goes silent.
 */
package dev.cyririo.usbclient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Job 8: the device bridge switched in 设备授权 and run at the host's request. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.UsbLink.class, Phone.CameraFeed.class, Phone.CameraImage.class, Phone.JpegEncoder.class})
public class DeviceBridgeTest {
    @Test
    public void hostSoundPlaysOnThePhoneAndItsSwitchTellsTheHost() throws Exception {
        // Counts only bytes written as 48 kHz stereo, so other playback cannot reach the
        // 19200-byte threshold below.
        AtomicLong played = new AtomicLong();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
            if (format.getSampleRate() == 48000 && format.getChannelCount() == 2) played.addAndGet(data.length);
        };
        // The listener is static Robolectric state, so it is removed in finally to keep it from
        // reaching other tests.
        ShadowAudioTrack.addAudioDataListener(listener);
        try (Rig rig = new Rig().usb()) {
            rig.awaitHost("hello flags=1 speaker");
            rig.await("tone played", () -> played.get() >= 19200);
            // Turning the speaker switch off makes the phone send a new hello with flags 0.
            switchDevice(rig, "声音播放到手机");
            rig.awaitHost("hello flags=0");
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    @Test
    public void microphoneStreamsAtTheHostsRequest() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException stopped) {
                    return 0;
                }
                Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 7);
                return sizeInBytes;
            }
        });
        try (Rig rig = new Rig("--request", "microphone").usb()) {
            switchDevice(rig, "麦克风");
            rig.awaitHost("microphone bytes=1920 rate=48000 channels=1");
        } finally {
            // Like the audio listener, the source is static and is cleared even when the test
            // fails.
            ShadowAudioRecord.clearSource();
        }
    }

    @Test
    public void motionSamplesAreClampedAndSpaced() throws Exception {
        try (Rig rig = new Rig("--request", "motion").usb()) {
            SensorManager sensors = (SensorManager) Phone.context().getSystemService(Context.SENSOR_SERVICE);
            Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            Sensor gyroscope = sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            switchDevice(rig, "重力感应与陀螺仪");
            // Samples are sent only after the app has registered a listener, or they would reach
            // no one.
            rig.await("sensors listened", () -> !shadowOf(sensors).getListeners().isEmpty());
            sample(sensors, accelerometer, 1_000_000_000L, 1f, 50f, -9.5f);
            // The y value 50 comes back clamped to 39.3, while x and z pass through unchanged.
            rig.awaitHost("motion accelerometer 1.0,39.3,-9.5");
            // Too soon after the last sample, and not finite: both are dropped.
            sample(sensors, accelerometer, 1_010_000_000L, 2f, 2f, 2f);
            sample(sensors, gyroscope, 1_000_000_000L, Float.NaN, 0f, 0f);
            // This gyroscope sample is accepted, and its x value 20 comes back clamped to 16.46.
            sample(sensors, gyroscope, 1_020_000_000L, 20f, 0f, -1f);
            rig.awaitHost("motion gyroscope 16.46,0.0,-1.0");
            // Exactly two motion lines, so the two dropped samples sent nothing to the host.
            assertEquals(2, rig.host.stream().filter(line -> line.startsWith("motion")).count());
        }
    }

    // Injects one event, with its timestamp in nanoseconds, straight into every listener
    // registered on the shadow.
    private static void sample(SensorManager sensors, Sensor sensor, long nanos, float... values) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(values).setTimestamp(nanos).build());
    }

    @Test
    public void cameraOpensTheFacingTheHostAsksFor() throws Exception {
        try (Rig rig = new Rig("--request", "camera,front").usb()) {
            switchDevice(rig, "摄像头");
            // With the camera switched on, the hello carries flags 5 and names both speaker and
            // camera.
            rig.awaitHost("hello flags=5 speaker camera");
            rig.await("a JPEG frame", () -> Phone.JpegEncoder.last != null);
            // ShadowCameraManager keeps the last opened device in a private static field, read
            // here by reflection; id "1" is the front camera registered in Phone.equip.
            CameraDevice opened = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice");
            assertEquals("1", opened.getId());
            byte[] jpeg = Phone.JpegEncoder.last;
            String line = "camera jpeg=" + jpeg.length + " rotation=90";
            // The host line must carry the exact JPEG length and rotation 90; the sensor
            // orientation Phone gives both cameras is also 90.
            rig.await(line, () -> rig.host.contains(line));
            BufferedImage picture = ImageIO.read(new ByteArrayInputStream(jpeg));
            // The decoded JPEG is 640 × 480, the only YUV size the cameras offer.
            assertEquals(640, picture.getWidth());
            assertEquals(480, picture.getHeight());
        }
    }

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
            // The scripted host sends a codec config, then a type-6 request with 16 before the
            // switch, so the device entry has a request to show.
            host.config(1, 0, ScriptedHost.H264_CONFIG);
            host.send(6, 16, 0, new byte[0]);
            switchDevice(rig, "手电筒");
            // A second request after the switch turns the torch on; after that the host sends
            // nothing more.
            host.send(6, 16, 0, new byte[0]);
            rig.await("torch on", () -> shadowOf(cameras).getTorchMode("0"));
            // No further requests: after 1.5 s the host counts as gone, though the link stays.
            rig.await("torch off", () -> !shadowOf(cameras).getTorchMode("0"));
        }
    }

    /** Opens 设备授权 from the bubble menu once the host has asked, and flips the named switch. */
    private static void switchDevice(Rig rig, String name) {
        rig.click("控制器菜单，拖动可移动");
        // The entry is waited for because it appears only once the host's request has reached the
        // phone.
        rig.await("device entry", () -> rig.view("设备授权   ›").isShown());
        rig.click("设备授权   ›");
        // The switch is looked up in the newest dialog's window, the one the entry click just
        // opened.
        Rig.toggle(ShadowDialog.getLatestDialog().getWindow().getDecorView(), name);
    }
}
