package dev.cyririo.usbclient;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.ParcelFileDescriptor;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * The phone's part under Robolectric: decoders, cameras, sensors, granted permissions, a display
 * surface, and a USB accessory whose descriptor is a loopback socket to the host stand-in.
 */
final class Phone {
    static final String[] CODECS = {MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_VIDEO_HEVC};

    static void equip() {
        for (String mime : CODECS) {
            MediaCodecInfo.CodecCapabilities capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder
                    .newBuilder().setMediaFormat(MediaFormat.createVideoFormat(mime, 1080, 2400))
                    .setIsEncoder(false).setColorFormats(new int[]{
                            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build();
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                    .setName("c2.vendor." + mime.substring(6) + ".decoder")
                    .setIsVendor(true).setCapabilities(capabilities).build());
            ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(
                    64 * 1024, 64 * 1024, (in, out) -> out.put(in)));
        }
        CameraManager cameras = (CameraManager) context().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", characteristics(CameraCharacteristics.LENS_FACING_BACK, true));
        shadowOf(cameras).addCamera("1", characteristics(CameraCharacteristics.LENS_FACING_FRONT, false));
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
        SensorManager sensors = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        shadowOf((Application) context()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    private static CameraCharacteristics characteristics(int facing, boolean flash) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder
                .newBuilder().addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480)).build());
        return characteristics;
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Attaches the CyriRio accessory with the user's permission given. */
    static void attachAccessory(int port) {
        UsbLink.port = port;
        UsbAccessory accessory = new UsbAccessory("CyriRio", "CyriRio VM Stream",
                "stream", "1", null, "1");
        UsbManager usb = (UsbManager) context().getSystemService(Context.USB_SERVICE);
        ShadowUsbManager shadow = shadowOf(usb);
        shadow.setAttachedUsbAccessory(accessory);
        shadow.grantPermission(accessory);
    }

    /** The display's part: a valid surface handed to every callback of the activity's video view. */
    static void showSurface(View root) {
        SurfaceView view = find(root, SurfaceView.class);
        Surface surface = new Surface(new SurfaceTexture(0));
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[]{SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("getSurface") ? surface : null);
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, ImageFormat.UNKNOWN, 1080, 2400);
        }
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** UsbManager whose openAccessory answers with a socket to the host stand-in's USB port. */
    @Implements(UsbManager.class)
    public static class UsbLink extends ShadowUsbManager {
        static volatile int port;
        /** How many times the app has opened the accessory. */
        static volatile int opened;

        @Implementation
        @Override
        protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
            try {
                opened++;
                SocketChannel channel = SocketChannel.open(
                        new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
                Field fd = channel.getClass().getDeclaredField("fd");
                fd.setAccessible(true);
                // The channel owns the descriptor: closing it is what the host sees as the detach.
                return new ParcelFileDescriptor((FileDescriptor) fd.get(channel)) {
                    @Override
                    public void close() throws IOException {
                        channel.close();
                    }
                };
            } catch (IOException | ReflectiveOperationException error) {
                throw new IllegalStateException(error);
            }
        }
    }
}
