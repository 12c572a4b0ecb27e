/*
 * Sets up the fake device a test runs on: equip registers AVC and HEVC decoders, two camera2
 * cameras and one legacy camera, the two motion sensors, and the camera and microphone
 * permissions. Robolectric shadows stand in for the hardware paths: UsbLink turns openAccessory
 * into a loopback TCP connection to the port attachAccessory stored, CameraFeed keeps a repeating
 * capture producing frames, CameraImage fills each frame's YUV planes, and JpegEncoder compresses
 * them and keeps the last result for tests to inspect. showSurface and find let a test reach the
 * activity's SurfaceView and feed it.
 */
package dev.cyririo.usbclient;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.media.Image;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * The phone's part under Robolectric: decoders, cameras, sensors, granted permissions, a display
 * surface, a camera feed with a JPEG encoder, and a USB accessory whose descriptor is a loopback
 * socket to the host stand-in.
 */
final class Phone {
    /**
     * Video formats for which equip registers a decoder; each gets its own list entry and its own
     * shadow codec.
     */
    static final String[] CODECS = {MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_VIDEO_HEVC};

    static void equip() {
        for (String mime : CODECS) {
            MediaCodecInfo.CodecCapabilities capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder
                    .newBuilder().setMediaFormat(MediaFormat.createVideoFormat(mime, 1080, 2400))
                    .setIsEncoder(false).setColorFormats(new int[]{
                            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build();
            // mime.substring(6) drops the "video/" prefix, so the names end in avc.decoder and
            // hevc.decoder; setIsVendor marks both as vendor codecs.
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                    .setName("c2.vendor." + mime.substring(6) + ".decoder")
                    .setIsVendor(true).setCapabilities(capabilities).build());
            // The codec's transform copies each input buffer to its output unchanged, with 64 KiB
            // input and output buffers, so the app's decode loop runs without a real decoder.
            ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(
                    64 * 1024, 64 * 1024, (in, out) -> out.put(in)));
        }
        CameraManager cameras = (CameraManager) context().getSystemService(Context.CAMERA_SERVICE);
        // Camera "0" faces back and has a flash, which the torch tests switch; camera "1" faces
        // front with none, and the camera test expects a front request to open it.
        shadowOf(cameras).addCamera("0", characteristics(CameraCharacteristics.LENS_FACING_BACK, true));
        shadowOf(cameras).addCamera("1", characteristics(CameraCharacteristics.LENS_FACING_FRONT, false));
        // The legacy android.hardware.Camera list gets one back camera at index 0 with orientation
        // 90, apart from the camera2 entries above; the QR scanner test reads a Camera of this
        // API.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
        SensorManager sensors = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        // Granted up front, so camera and microphone use runs without a permission prompt.
        shadowOf((Application) context()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    private static CameraCharacteristics characteristics(int facing, boolean flash) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        // Both cameras report sensor orientation 90 and offer only 640 × 480 YUV_420_888 output,
        // so any YUV capture the app sets up gets that size.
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
        // The port is stored before the accessory appears, because openAccessory reads it when the
        // app opens the accessory.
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
        // The proxy answers getSurface with the surface above and returns null from every other
        // SurfaceHolder method, so getSurface is the only call that yields something.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[]{SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("getSurface") ? surface : null);
        // Each callback registered on the view's fake holder is told the surface was created and
        // then sized 1080 × 2400, in that order.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, ImageFormat.UNKNOWN, 1080, 2400);
        }
    }

    /**
     * Depth-first search in child order: returns the root itself if it matches, else the first
     * match found below, or null when there is none.
     */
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
        /**
         * Set by attachAccessory; volatile so a value written by the test thread is seen by
         * whichever thread calls openAccessory.
         */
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
                // ParcelFileDescriptor needs a FileDescriptor, so the channel's private fd field
                // is read by reflection and wrapped directly.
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
                // Connection and reflection failures become an unchecked exception, since
                // openAccessory declares none.
                throw new IllegalStateException(error);
            }
        }
    }

    /** A capture session whose repeating request posts a frame to each target every 33 ms until it closes. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
    public static class CameraFeed extends ShadowCameraCaptureSessionImpl {
        private volatile boolean closed;

        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                Handler handler) throws android.hardware.camera2.CameraAccessException {
            // The first frame is posted right away on the capture handler, and each run
            // reschedules itself 33 ms later, so frames keep coming until close.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked on every run, so the loop ends at the first run after close.
                    if (closed) return;
                    for (Surface target : request.getTargets()) {
                        // Locking and posting an untouched canvas is enough to deliver one frame
                        // to each target surface.
                        Canvas canvas = target.lockCanvas(null);
                        target.unlockCanvasAndPost(canvas);
                    }
                    handler.postDelayed(this, 33);
                }
            });
            // The shadow's own handling still runs, so its return value and callback behaviour are
            // kept.
            return super.setRepeatingRequest(request, callback, handler);
        }

        @Implementation
        @Override
        protected void close() {
            // The flag is set before the superclass closes, so a pending run sees it and stops.
            closed = true;
            super.close();
        }
    }

    /** The camera's YUV_420_888 image: a gradient, Y one byte a pixel, U and V interleaved in one buffer. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class CameraImage extends ShadowImageReader.ShadowSurfaceImage {
        @Implementation
        protected Image.Plane[] getPlanes() {
            int width = getWidth();
            int height = getHeight();
            // For 640 × 480 that is 307200 luma bytes and 153600 chroma bytes, one pair of chroma
            // bytes for each 2 × 2 block.
            byte[] luma = new byte[width * height];
            byte[] chroma = new byte[width * height / 2];
            for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
                luma[y * width + x] = (byte) (x * 255 / width);
                if (y % 2 == 0 && x % 2 == 0) {
                    // Only even rows and columns write, into row y / 2 of the chroma buffer: the
                    // even byte carries a vertical gradient and the odd byte the neutral 128. At y
                    // = 240, x = 10 at 640 × 480, index 76810 holds 127 and index 76811 holds 128.
                    chroma[y / 2 * width + x] = (byte) (y * 255 / height);
                    chroma[y / 2 * width + x + 1] = (byte) 128;
                }
            }
            // The last two planes share the chroma array, one starting at byte 0 and the other at
            // byte 1 through slice(), each with pixel stride 2, so their samples interleave as in
            // a semi-planar layout.
            return new Image.Plane[]{plane(ByteBuffer.wrap(luma), width, 1),
                    plane(ByteBuffer.wrap(chroma), width, 2),
                    plane(ByteBuffer.wrap(chroma, 1, chroma.length - 1).slice(), width, 2)};
        }

        private static Image.Plane plane(ByteBuffer buffer, int rowStride, int pixelStride) {
            return new Image.Plane() {
                @Override
                public int getRowStride() {
                    return rowStride;
                }

                @Override
                public int getPixelStride() {
                    return pixelStride;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return buffer;
                }
            };
        }
    }

    /** YuvImage's JPEG encoder: NV21 to RGB pixels, written by the JDK's JPEG writer. */
    @Implements(YuvImage.class)
    public static class JpegEncoder {
        /** The last JPEG encoded. */
        static volatile byte[] last;

        @Implementation
        protected static boolean nativeCompressToJpeg(byte[] yuv, int format, int width, int height,
                int[] offsets, int[] strides, int quality, OutputStream stream, byte[] storage) {
            // Each pixel is converted on its own with the JFIF full-range YUV-to-RGB coefficients.
            BufferedImage pixels = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
                int luma = yuv[offsets[0] + y * strides[0] + x] & 0xff;
                // NV21 has one interleaved V/U pair per 2 × 2 block; x / 2 * 2 rounds x down to
                // the pair's even offset, so x = 5 in row 3 reads offsets[1] + strides[1] + 4.
                int pair = offsets[1] + y / 2 * strides[1] + x / 2 * 2;
                // V comes first and U second, the NV21 order, and both are centred on 128.
                int v = (yuv[pair] & 0xff) - 128;
                int u = (yuv[pair + 1] & 0xff) - 128;
                pixels.setRGB(x, y, clamp(luma + 1.402 * v) << 16
                        | clamp(luma - 0.344 * u - 0.714 * v) << 8 | clamp(luma + 1.772 * u));
            }
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // The JDK's first registered JPEG writer is used.
            ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
            try (ImageOutputStream output = ImageIO.createImageOutputStream(jpeg)) {
                ImageWriteParam param = writer.getDefaultWriteParam();
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                // The quality argument, 0 to 100, becomes the writer's 0 to 1 compression quality.
                param.setCompressionQuality(quality / 100f);
                writer.setOutput(output);
                writer.write(null, new IIOImage(pixels, null, null), param);
            } catch (IOException error) {
                // A failed encode returns false and leaves last as it was; the finally block still
                // disposes the writer.
                return false;
            } finally {
                writer.dispose();
            }
            // last is set before the copy to the caller's stream, so a test sees the bytes even if
            // that write fails.
            last = jpeg.toByteArray();
            try {
                stream.write(last);
                return true;
            } catch (IOException error) {
                return false;
            }
        }

        /**
         * Rounds to the nearest integer and limits the result to 0..255: -3.4 becomes 0 and 255.6
         * becomes 255.
         */
        private static int clamp(double value) {
            return (int) Math.max(0, Math.min(255, Math.round(value)));
        }
    }
}
