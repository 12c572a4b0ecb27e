/*
 * Bridges a phone's speaker, microphone and camera to a USB host through OrderedUsbWriter, using
 * small packets that start with a fixed 24-byte header. The host's request bits arrive through
 * hostRequests, and reconcile() starts or stops microphone and camera capture wherever those
 * requests and the local selections both allow it. A daemon thread plays host audio from a bounded
 * queue. A second thread streams microphone PCM, and a camera HandlerThread turns YUV frames into
 * JPEG. A watchdog on the main looper sends the local flags every second and tears capture down
 * when the host goes quiet for more than 1.5 s.
 */
package dev.cyririo.usbclient;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.widget.Toast;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

final class ControllerMedia implements AutoCloseable {
    /**
     * Request code passed to requestPermissions; the activity's permission callback is expected to
     * call permissionResult().
     */
    static final int PERMISSION_REQUEST = 81;

    /**
     * Capability bits. flags() advertises the first three to the host, and reconcile() matches
     * them against the host's request bits; FRONT is only ever read from the host's requests.
     */
    private static final int SPEAKER = 1 << 0;
    private static final int MICROPHONE = 1 << 1;
    private static final int CAMERA = 1 << 2;
    private static final int FRONT = 1 << 3;

    private final Activity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AudioManager audioManager;
    private final ControllerHardware hardware;
    private volatile boolean closed;
    private volatile boolean supported;
    private boolean foreground;
    private volatile boolean speaker = true;
    private boolean microphone;
    private boolean camera;
    /**
     * Last flag word received from the host. It is reset to 0 whenever the host is attached,
     * detached or timed out, so a repeated request is applied again afterwards.
     */
    private int requests;
    private volatile boolean forceSpeaker;
    /**
     * Identity of the current AudioRecord; the reader thread keeps running only while this still
     * points at its own record.
     */
    private volatile AudioRecord recorder;
    private volatile OrderedUsbWriter writer;
    private AudioTrack track;
    private CameraDevice cameraDevice;
    private CameraCaptureSession cameraSession;
    private ImageReader cameraReader;
    private HandlerThread cameraThread;
    private Handler cameraHandler;
    private boolean cameraFront;
    private boolean cameraOpening;
    private long lastCameraFrame;
    /**
     * elapsedRealtime of the last hostRequests call; the watchdog compares it with a 1500 ms
     * limit.
     */
    private long lastHostSignal;
    /**
     * Bumped by every startCamera and stopCamera, so camera callbacks and frames captured under an
     * older value close themselves or are dropped.
     */
    private volatile int cameraGeneration;
    /**
     * JPEG rotation in degrees (0 to 359), sent to the host in value0 of each camera packet.
     */
    private volatile int cameraRotation;
    private long cameraFrames;
    private long micBytes;
    private long playedBytes;

    private final Object playbackLock = new Object();
    /**
     * Holds at most six playback chunks. Each chunk is at most 19200 bytes, which is 100 ms of 48
     * kHz stereo 16-bit audio, so the backlog stays under about 600 ms.
     */
    private final ArrayBlockingQueue<byte[]> audioQueue = new ArrayBlockingQueue<>(6);
    private final Runnable connectionWatchdog = new Runnable() {
        @Override
        public void run() {
            // Once closed, the runnable stops rescheduling itself.
            if (closed) return;
            OrderedUsbWriter host = writer;
            if (host != null) {
                // The timeout applies only after the host has answered at least once. Without a
                // hostRequests call for more than 1.5 s, every capture stops and the host must
                // send its requests again to restart them.
                if (supported && SystemClock.elapsedRealtime() - lastHostSignal > 1500L) {
                    supported = false;
                    requests = 0;
                    hardware.timeout();
                    host.clearMedia();
                    stopMicrophone();
                    stopCamera();
                    audioQueue.clear();
                    releaseTrack();
                    Log.i("CyriRioMedia", "Host media timeout: capture stopped");
                }
                // This keep-alive packet is sent on every tick while a writer is attached, whether
                // or not a timeout occurred.
                host.offer(packet(5, flags(), 1, 0, 0, null));
                hardware.heartbeat();
            }
            main.postDelayed(this, 1000L);
        }
    };

    /**
     * Each instance registers a device callback, queues the watchdog and starts a playback thread;
     * close() undoes the first two and ends the thread through the closed flag.
     */
    ControllerMedia(Activity activity) {
        this.activity = activity;
        hardware = new ControllerHardware(activity);
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audioManager.registerAudioDeviceCallback(deviceCallback, main);
        main.postDelayed(connectionWatchdog, 1000L);
        Thread playback = new Thread(this::playbackLoop, "rp-controller-audio");
        playback.setDaemon(true);
        playback.start();
    }

    boolean usesPhoneAudio() {
        return supported && speaker && writer != null;
    }

    /**
     * Media counts as unsupported until the new host answers the hello packet through
     * hostRequests.
     */
    void attach(OrderedUsbWriter host) {
        writer = host;
        hardware.attach(host);
        supported = false;
        requests = 0;
        sendHello();
        reconcile();
    }

    /**
     * Drops the writer first, so the playback and microphone loops see null and stop offering
     * data.
     */
    void detach() {
        hardware.detach();
        writer = null;
        supported = false;
        requests = 0;
        audioQueue.clear();
        stopMicrophone();
        stopCamera();
        releaseTrack();
    }

    /**
     * Microphone and camera are advertised only while in the foreground, so a change here alters
     * flags() and may start or stop capture.
     */
    void foreground(boolean active) {
        foreground = active;
        hardware.foreground(active);
        sendHello();
        reconcile();
    }

    boolean available() {
        return supported && writer != null;
    }

    /**
     * Index 0 is speaker, 1 microphone, 2 camera, 3 torch and 4 motion. The microphone, camera and
     * torch entries report selected only while the matching runtime permission is also granted.
     */
    boolean permissionSelected(int index) {
        return switch (index) {
            case 0 -> speaker;
            case 1 -> microphone && granted(Manifest.permission.RECORD_AUDIO);
            case 2 -> camera && granted(Manifest.permission.CAMERA);
            case 3 -> hardware.torchSelected() && granted(Manifest.permission.CAMERA);
            case 4 -> hardware.motionSelected();
            default -> throw new IllegalArgumentException("Unknown controller permission");
        };
    }

    void selectPermission(int index, boolean selected) {
        switch (index) {
            case 0 -> speaker = selected;
            case 1 -> microphone = selected;
            case 2 -> camera = selected;
            case 3 -> hardware.selectTorch(selected);
            case 4 -> hardware.selectMotion(selected);
            default -> throw new IllegalArgumentException("Unknown controller permission");
        }
        // Indices 1 to 3 need a runtime permission; the torch (3) uses CAMERA. The selection is
        // stored at once, but flags() leaves it out until the grant arrives.
        if (selected && index > 0 && index < 4) {
            String permission = index == 1
                    ? Manifest.permission.RECORD_AUDIO : Manifest.permission.CAMERA;
            if (!granted(permission)) activity.requestPermissions(new String[]{permission}, PERMISSION_REQUEST);
        }
        sendHello();
        reconcile();
    }

    boolean prefersSpeaker() {
        return forceSpeaker;
    }

    /**
     * Read by the playback thread inside setTrackRoute, which is why forceSpeaker is volatile.
     */
    void preferSpeaker(boolean prefer) {
        forceSpeaker = prefer;
        applyAudioRoute();
    }

    void permissionResult() {
        hardware.permissionResult();
        // Selections whose permission was denied are cleared, so they do not stay pending.
        if (!granted(Manifest.permission.RECORD_AUDIO)) microphone = false;
        if (!granted(Manifest.permission.CAMERA)) {
            camera = false;
            hardware.selectTorch(false);
        }
        sendHello();
        reconcile();
    }

    /**
     * Announces the current flags; unlike the watchdog's keep-alive, it first calls clearMedia on
     * the writer.
     */
    private void sendHello() {
        OrderedUsbWriter host = writer;
        if (host == null) return;
        host.clearMedia();
        host.offer(packet(5, flags(), 1, 0, 0, null));
    }

    /**
     * The timestamp is refreshed on every call to keep the watchdog satisfied, but reconcile runs
     * only when the flag word changes.
     */
    void hostRequests(int hostFlags) {
        hardware.hostRequests(hostFlags);
        supported = true;
        lastHostSignal = SystemClock.elapsedRealtime();
        if (requests == hostFlags) return;
        requests = hostFlags;
        reconcile();
    }

    private void reconcile() {
        // Capture runs only when the bit is both offered locally (selected, granted, foreground)
        // and requested by the host.
        boolean microphoneWanted = writer != null && (flags() & MICROPHONE) != 0
                && (requests & MICROPHONE) != 0;
        boolean cameraWanted = writer != null && (flags() & CAMERA) != 0
                && (requests & CAMERA) != 0;
        // Starting is skipped if a recorder already exists, so repeated reconciles do not open a
        // second one.
        if (microphoneWanted && recorder == null) startMicrophone();
        else if (!microphoneWanted) stopMicrophone();

        if (cameraWanted) {
            boolean front = (requests & FRONT) != 0;
            // A facing change, e.g. the host now setting FRONT while the back camera is open or
            // opening, closes the old camera first so the next line reopens it with the new
            // facing.
            if ((cameraDevice != null || cameraOpening) && front != cameraFront) stopCamera();
            if (cameraDevice == null && !cameraOpening) startCamera(front);
        } else stopCamera();

        // Only speaker playback is torn down here; the watchdog and detach handle the host-side
        // cases.
        if (!speaker) {
            audioQueue.clear();
            releaseTrack();
        }
    }

    void audio(byte[] payload, int length) {
        // Chunks must be whole 4-byte stereo 16-bit frames and at most 100 ms long; anything else
        // is silently dropped.
        if (!speaker || writer == null || length == 0 || length > 19200
                || length % 4 != 0) return;
        // The payload is copied because the caller may reuse its buffer once this returns.
        byte[] chunk = Arrays.copyOf(payload, length);
        // When the queue is full, the oldest chunk is discarded so latency stays bounded instead
        // of blocking the USB reader.
        if (!audioQueue.offer(chunk)) {
            audioQueue.poll();
            audioQueue.offer(chunk);
        }
    }

    private void playbackLoop() {
        while (!closed) {
            try {
                // The 250 ms timeout lets the loop notice closed even when no audio arrives.
                byte[] chunk = audioQueue.poll(250, TimeUnit.MILLISECONDS);
                if (chunk == null) continue;
                synchronized (playbackLock) {
                    if (!speaker || writer == null) continue;
                    // The track is created lazily on the first chunk after each release, which
                    // also rebuilds it after a failure.
                    if (track == null) {
                        int minimum = AudioTrack.getMinBufferSize(48_000,
                                AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                        track = new AudioTrack.Builder()
                                .setAudioAttributes(new AudioAttributes.Builder()
                                        .setUsage(AudioAttributes.USAGE_MEDIA)
                                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                                .setAudioFormat(new AudioFormat.Builder().setSampleRate(48_000)
                                        .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                                .setBufferSizeInBytes(Math.max(minimum, 19200))
                                .setTransferMode(AudioTrack.MODE_STREAM)
                                .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY).build();
                        // Routing is applied before play(), so a forced speaker preference takes
                        // effect from the first sample.
                        setTrackRoute();
                        track.play();
                    }
                    int offset = 0;
                    // The condition is checked between partial writes so that disabling the
                    // speaker or detaching ends playback part-way through a chunk.
                    while (offset < chunk.length && speaker && writer != null && !closed) {
                        int written = track.write(chunk, offset, chunk.length - offset,
                                AudioTrack.WRITE_BLOCKING);
                        if (written <= 0) throw new IllegalStateException("AudioTrack write " + written);
                        offset += written;
                        playedBytes += written;
                        // Logs once per 192000 bytes, which is one second at 48 kHz × 2 channels ×
                        // 2 bytes; it fires when the running total crosses a multiple of that.
                        if (playedBytes / 192000L != (playedBytes - written) / 192000L)
                            Log.i("CyriRioMedia", "playback bytes=" + playedBytes
                                    + " head=" + Integer.toUnsignedLong(track.getPlaybackHeadPosition())
                                    + " device=" + (track.getRoutedDevice() != null
                                    ? track.getRoutedDevice().getType() : "pending"));
                    }
                }
            } catch (Exception error) {
                Log.e("CyriRioMedia", "Phone playback failed", error);
                // After any failure the track is discarded, and the loop continues with the next
                // chunk.
                releaseTrack();
            }
        }
    }

    private void releaseTrack() {
        // This takes the same lock as the playback write loop, so the track is never released
        // while a chunk is being written.
        synchronized (playbackLock) {
            if (track != null) {
                try {
                    track.pause();
                    track.flush();
                    track.release();
                } catch (Exception ignored) {
                }
                track = null;
            }
        }
    }

    private void setTrackRoute() {
        if (track == null) return;
        AudioDeviceInfo speakerDevice = null;
        if (forceSpeaker) {
            for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS))
                if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                    speakerDevice = device;
                    break;
                }
        }
        // A null preference hands routing back to the system when the speaker is not forced or no
        // built-in speaker is found.
        track.setPreferredDevice(speakerDevice);
    }

    private void applyAudioRoute() {
        try {
            // Communication mode and device selection apply only while the microphone is
            // recording; otherwise the normal mode is restored.
            if (recorder != null) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    AudioDeviceInfo route = null;
                    for (AudioDeviceInfo device : audioManager.getAvailableCommunicationDevices()) {
                        int type = device.getType();
                        // The first built-in speaker is the fallback, and the loop breaks on the
                        // first headset-type device unless the speaker is forced.
                        if (type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER && route == null) route = device;
                        if (!forceSpeaker && (type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                                || type == AudioDeviceInfo.TYPE_USB_HEADSET
                                || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                                || type == AudioDeviceInfo.TYPE_BLE_HEADSET)) {
                            route = device;
                            break;
                        }
                    }
                    if (route != null) audioManager.setCommunicationDevice(route);
                } else audioManager.setSpeakerphoneOn(forceSpeaker || !audioManager.isWiredHeadsetOn());
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audioManager.clearCommunicationDevice();
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
            synchronized (playbackLock) {
                setTrackRoute();
            }
        } catch (SecurityException error) {
            Log.w("CyriRioMedia", "Audio route permission unavailable", error);
        }
    }

    /**
     * Routing is recomputed on any added or removed audio device, such as a headset being plugged
     * in or unplugged.
     */
    private final AudioDeviceCallback deviceCallback = new AudioDeviceCallback() {
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
            applyAudioRoute();
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
            applyAudioRoute();
        }
    };

    @SuppressLint("MissingPermission")
    private void startMicrophone() {
        AudioRecord record = null;
        try {
            int minimum = AudioRecord.getMinBufferSize(48_000,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            record = new AudioRecord.Builder()
                    .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                    .setAudioFormat(new AudioFormat.Builder().setSampleRate(48_000)
                            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                    .setBufferSizeInBytes(Math.max(minimum, 9600)).build();
            if (record.getState() != AudioRecord.STATE_INITIALIZED)
                throw new IllegalStateException("Microphone unavailable");
            // Assigned before applyAudioRoute, because that method switches to communication mode
            // only when recorder is non-null.
            recorder = record;
            applyAudioRoute();
            record.startRecording();
            AudioRecord active = record;
            new Thread(() -> {
                // 1920 bytes is 960 mono 16-bit samples, or 20 ms at 48 kHz, per packet.
                byte[] pcm = new byte[1920];
                try {
                    // stopMicrophone nulls recorder, which ends this loop; the finally block then
                    // releases the record on this thread.
                    while (recorder == active && !closed) {
                        int read = active.read(pcm, 0, pcm.length, AudioRecord.READ_BLOCKING);
                        if (read < 0) throw new IllegalStateException("AudioRecord read " + read);
                        OrderedUsbWriter current = writer;
                        if (read > 0 && current != null && recorder == active) {
                            // Type 6 packet: value0 carries the 48000 sample rate and value1 the
                            // channel count. 48000 still fits in 16 unsigned bits after the short
                            // cast.
                            current.offerMedia(packet(6, 0, 0, 48000, 1,
                                    Arrays.copyOf(pcm, read)), false);
                            micBytes += read;
                            if (micBytes / 96000L != (micBytes - read) / 96000L)
                                Log.i("CyriRioMedia", "microphone bytes=" + micBytes);
                        }
                    }
                } catch (Exception error) {
                    // The error is handled on the main thread, and only if this record is still
                    // current, so a stop that races a failing read is not reported.
                    main.post(() -> { if (recorder == active) mediaError("麦克风", error, true); });
                } finally {
                    try {
                        active.release();
                    } catch (Exception ignored) {
                    }
                }
            }, "rp-controller-microphone").start();
        } catch (Exception error) {
            mediaError("麦克风", error, true);
            if (record != null) try {
                record.release();
            } catch (Exception ignored) {
            }
        }
    }

    private void stopMicrophone() {
        // Clearing the field first signals the reader thread; applyAudioRoute then sees no
        // recorder and restores the normal mode.
        AudioRecord active = recorder;
        recorder = null;
        if (active != null) {
            try {
                active.stop();
            } catch (Exception ignored) {
            }
            applyAudioRoute();
        }
    }

    @SuppressLint("MissingPermission")
    private void startCamera(boolean front) {
        cameraFront = front;
        cameraOpening = true;
        // Every callback below captures this value and acts only while it still equals
        // cameraGeneration.
        int generation = ++cameraGeneration;
        try {
            CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
            String id = null;
            CameraCharacteristics chosen = null;
            for (String candidate : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(candidate);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == (front ? CameraCharacteristics.LENS_FACING_FRONT
                        : CameraCharacteristics.LENS_FACING_BACK)) {
                    id = candidate;
                    chosen = characteristics;
                    break;
                }
            }
            if (id == null) throw new IllegalStateException("所选摄像头不存在");
            Size best = null;
            for (Size size : chosen.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                    .getOutputSizes(ImageFormat.YUV_420_888)) {
                // An exact 640×480 YUV output is preferred; failing that, the largest-area size
                // within 1280×720 is used.
                if (size.getWidth() == 640 && size.getHeight() == 480) {
                    best = size;
                    break;
                }
            }
            if (best == null) for (Size size : chosen.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                    .getOutputSizes(ImageFormat.YUV_420_888)) {
                if (size.getWidth() <= 1280 && size.getHeight() <= 720
                        && (best == null || size.getWidth() * size.getHeight()
                        > best.getWidth() * best.getHeight())) best = size;
            }
            if (best == null) throw new IllegalStateException("摄像头不支持控制器尺寸");
            Integer sensorAngle = chosen.get(CameraCharacteristics.SENSOR_ORIENTATION);
            int displayAngle = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
            // Example: a 90° sensor with the display at rotation 1 (90°) gives (90 − 90 + 360) %
            // 360 = 0 for the back lens and (90 + 90 + 360) % 360 = 180 for the front.
            cameraRotation = ((sensorAngle != null ? sensorAngle : 0)
                    + (front ? displayAngle : -displayAngle) + 360) % 360;
            cameraThread = new HandlerThread("rp-controller-camera");
            cameraThread.start();
            cameraHandler = new Handler(cameraThread.getLooper());
            cameraReader = ImageReader.newInstance(best.getWidth(), best.getHeight(),
                    ImageFormat.YUV_420_888, 2);
            cameraReader.setOnImageAvailableListener(reader -> cameraImage(reader, generation),
                    cameraHandler);
            // The callbacks use this local copy, because stopCamera nulls the field.
            ImageReader reader = cameraReader;
            manager.openCamera(id, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(@NonNull CameraDevice opened) {
                    // An open that completes after stopCamera or a newer startCamera is closed
                    // right away.
                    if (generation != cameraGeneration) {
                        opened.close();
                        return;
                    }
                    cameraDevice = opened;
                    cameraOpening = false;
                    try {
                        CaptureRequest.Builder capture = opened.createCaptureRequest(
                                CameraDevice.TEMPLATE_RECORD);
                        capture.addTarget(reader.getSurface());
                        capture.set(CaptureRequest.CONTROL_AF_MODE,
                                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                        List<Surface> targets = Collections.singletonList(reader.getSurface());
                        // The session callbacks run on the main looper, while frames arrive on the
                        // camera thread through cameraHandler.
                        opened.createCaptureSession(targets, new CameraCaptureSession.StateCallback() {
                            @Override
                            public void onConfigured(@NonNull CameraCaptureSession session) {
                                if (generation != cameraGeneration) {
                                    session.close();
                                    return;
                                }
                                cameraSession = session;
                                try {
                                    session.setRepeatingRequest(capture.build(), null, cameraHandler);
                                } catch (Exception error) {
                                    mediaError("摄像头", error, false);
                                }
                            }

                            @Override
                            public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                                if (generation == cameraGeneration)
                                    mediaError("摄像头", new IllegalStateException("无法开始采集"), false);
                            }
                        }, main);
                    } catch (Exception error) {
                        mediaError("摄像头", error, false);
                    }
                }

                @Override
                public void onDisconnected(@NonNull CameraDevice disconnected) {
                    disconnected.close();
                    if (generation == cameraGeneration)
                        mediaError("摄像头", new IllegalStateException("已断开"), false);
                }

                @Override
                public void onError(@NonNull CameraDevice errored, int code) {
                    errored.close();
                    if (generation == cameraGeneration)
                        mediaError("摄像头", new IllegalStateException("Camera2 error " + code), false);
                }
            }, main);
        } catch (Exception error) {
            mediaError("摄像头", error, false);
        }
    }

    /**
     * Runs on the camera thread and converts YUV_420_888 to NV21, then to JPEG, before queuing it
     * as a type 7 packet.
     */
    private void cameraImage(ImageReader reader, int generation) {
        try (Image image = reader.acquireLatestImage()) {
            if (image == null || generation != cameraGeneration) return;
            long now = System.nanoTime();
            // 66,666,666 ns limits output to roughly 15 frames per second; frames arriving sooner
            // are acquired and dropped.
            if (now - lastCameraFrame < 66_666_666L) return;
            lastCameraFrame = now;
            int width = image.getWidth();
            int height = image.getHeight();
            // Example: 640×480 gives 307200 luma bytes plus 153600 interleaved chroma bytes, for
            // 460800 in all.
            byte[] nv21 = new byte[width * height * 3 / 2];
            Image.Plane[] planes = image.getPlanes();
            for (int plane = 0; plane < 3; plane++) {
                ByteBuffer buffer = planes[plane].getBuffer();
                int rowStride = planes[plane].getRowStride();
                int pixelStride = planes[plane].getPixelStride();
                int planeWidth = plane == 0 ? width : width / 2;
                int planeHeight = plane == 0 ? height : height / 2;
                for (int row = 0; row < planeHeight; row++) for (int column = 0; column < planeWidth; column++) {
                    // Chroma rows follow the luma plane with V at even offsets and U (plane 1) at
                    // odd offsets, as NV21 requires; the strides from the plane make this work for
                    // packed and semi-planar layouts alike.
                    int index = plane == 0 ? row * width + column
                            : width * height + row * width + column * 2 + (plane == 1 ? 1 : 0);
                    nv21[index] = buffer.get(row * rowStride + column * pixelStride);
                }
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            if (!new YuvImage(nv21, ImageFormat.NV21, width, height, null)
                    .compressToJpeg(new Rect(0, 0, width, height), 85, output)) return;
            byte[] jpeg = output.toByteArray();
            OrderedUsbWriter current = writer;
            // Frames over 524288 bytes, or captured under a stale generation, are not sent.
            if (current != null && generation == cameraGeneration && jpeg.length <= 524288) {
                current.offerMedia(packet(7, 0, 0, cameraRotation, 0, jpeg), true);
                cameraFrames++;
                if (cameraFrames % 30 == 0)
                    Log.i("CyriRioMedia", "camera frames=" + cameraFrames + " size=" + width + "x"
                            + height + " rotation=" + cameraRotation);
            }
        } catch (Exception error) {
            if (generation == cameraGeneration) Log.w("CyriRioMedia", "Camera frame dropped", error);
        }
    }

    private void stopCamera() {
        // Bumping the generation first makes pending open and configure callbacks and in-flight
        // frames discard themselves.
        cameraGeneration++;
        cameraOpening = false;
        if (cameraSession != null) {
            cameraSession.close();
            cameraSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (cameraReader != null) {
            cameraReader.close();
            cameraReader = null;
        }
        if (cameraThread != null) {
            // quitSafely lets already-queued frame callbacks finish, and those then see the new
            // generation.
            cameraThread.quitSafely();
            cameraThread = null;
            cameraHandler = null;
        }
    }

    /**
     * Clears the failing selection, so flags() stops advertising it and reconcile will not restart
     * it, then re-announces the flags to the host.
     */
    private void mediaError(String scope, Exception error, boolean microphoneError) {
        Log.e("CyriRioMedia", scope + " unavailable", error);
        if (microphoneError) {
            microphone = false;
            stopMicrophone();
        } else {
            camera = false;
            stopCamera();
        }
        sendHello();
        Toast.makeText(activity, scope + "不可用：" + error.getMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * The header is little-endian: 4 marker bytes, type, flags, resource, a zero byte, two 16-bit
     * values, a 32-bit payload length and a 64-bit microsecond timestamp, 24 bytes in all.
     * Example: a 1920-byte microphone payload yields a 1944-byte packet.
     */
    static byte[] packet(int type, int flags, int resource, int value0, int value1, byte[] payload) {
        byte[] bytes = new byte[24 + (payload != null ? payload.length : 0)];
        ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        header.put(new byte[]{'R', 'P', 'U', 'T'});
        header.put((byte) type);
        header.put((byte) flags);
        header.put((byte) resource);
        header.put((byte) 0);
        header.putShort((short) value0);
        header.putShort((short) value1);
        header.putInt(payload != null ? payload.length : 0);
        header.putLong(System.nanoTime() / 1000L);
        if (payload != null) header.put(payload);
        return bytes;
    }

    /**
     * The speaker bit needs only the selection. Microphone and camera also need foreground and a
     * granted permission, and hardware.flags() supplies any further bits.
     */
    private int flags() {
        return (speaker ? SPEAKER : 0)
                | (foreground && microphone && granted(Manifest.permission.RECORD_AUDIO) ? MICROPHONE : 0)
                | (foreground && camera && granted(Manifest.permission.CAMERA) ? CAMERA : 0)
                | hardware.flags();
    }

    private boolean granted(String permission) {
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void close() {
        // Setting closed first makes the playback and microphone loops and the watchdog exit on
        // their next check.
        closed = true;
        main.removeCallbacks(connectionWatchdog);
        audioManager.unregisterAudioDeviceCallback(deviceCallback);
        detach();
        hardware.close();
    }
}
