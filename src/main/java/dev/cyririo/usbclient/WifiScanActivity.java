/*
 * Runs a full-screen scanner that reads a pairing QR code from the back camera or from a picked
 * image and returns the resulting link to the caller. UI callbacks post camera work to a private
 * worker thread; the worker opens the camera, feeds throttled NV21 preview frames to the decoder,
 * and closes it again. Decoded text goes through acceptDecoded, which posts complete to the UI
 * handler. Volatile flags (active, previewReady, finished) are read on both threads: the camera
 * opens only while all three allow it, and results that arrive while paused wait in pendingResult
 * until onResume.
 */
package dev.cyririo.usbclient;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public final class WifiScanActivity extends Activity implements SurfaceHolder.Callback {
    /**
     * Extra key under which the pairing link is returned with RESULT_OK.
     */
    static final String RESULT_LINK = "dev.cyririo.usbclient.WIFI_PAIRING";

    /**
     * Request codes matched in onRequestPermissionsResult and onActivityResult to filter out other
     * requests.
     */
    private static final int CAMERA_PERMISSION = 92;
    private static final int PICK_IMAGE = 93;

    /**
     * Built during field initialisation on the main thread, so everything posted here runs on the
     * UI looper.
     */
    private final Handler ui = new Handler();

    private SurfaceView preview;
    private TextView hint;
    private TextView cameraAction;

    /**
     * Camera open, close and image decoding all run on this thread, so the camera field is only
     * touched there.
     */
    private HandlerThread workerThread;
    private Handler worker;
    private Camera camera;
    private FrameLayout root;

    /**
     * Written on the UI thread and read on the worker and camera callback threads, hence volatile.
     */
    private volatile boolean active;
    private volatile boolean previewReady;
    private volatile boolean finished;
    private volatile int displayDegrees;
    /**
     * Link decoded while the activity was not resumed; onResume hands it to complete.
     */
    private String pendingResult;
    /**
     * Elapsed-realtime millis of the last decoded frame, used to throttle decoding.
     */
    private long lastDecode;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Started before any view exists, because the surface callbacks and requestCamera post
        // straight to worker.
        workerThread = new HandlerThread("rp-wifi-qr");
        workerThread.start();
        worker = new Handler(workerThread.getLooper());

        root = new FrameLayout(this);
        root.setBackgroundColor(0xff111215);
        preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        root.addView(preview, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Children draw in the order added: preview, then the viewfinder overlay, then the top and
        // bottom bars.
        root.addView(new ScanGuide(),
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.VERTICAL);
        top.setBackgroundColor(0xda111215);
        top.setPadding(dp(24), dp(24), dp(24), dp(20));
        top.addView(action("返回", this::finish));
        top.addView(label("扫一扫连接 Mac", 23, 0xffffffff));
        TextView caption = label("扫描 Mac 上的 CyriRio Wi-Fi 配对二维码", 13, 0xffb4b7c0);
        caption.setPadding(0, dp(10), 0, 0);
        top.addView(caption);
        root.addView(top, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.setGravity(Gravity.CENTER);
        bottom.setBackgroundColor(0xda111215);
        bottom.setPadding(dp(20), dp(20), dp(20), dp(28));
        hint = label("将配对二维码放入框内，识别后自动连接", 14, 0xffffffff);
        hint.setGravity(Gravity.CENTER);
        bottom.addView(hint);
        cameraAction = action("开启相机", this::requestCamera);
        cameraAction.setGravity(Gravity.CENTER);
        bottom.addView(cameraAction);
        TextView gallery = action("从相册识别", this::pickImage);
        gallery.setGravity(Gravity.CENTER);
        bottom.addView(gallery);
        TextView note = label("仅在本机识别，不上传相机画面", 11, 0xff999ea9);
        note.setGravity(Gravity.CENTER);
        bottom.addView(note);
        root.addView(bottom, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        setContentView(root);
        // Prompts for the camera at once; if the permission is already granted, onResume starts
        // the camera instead.
        if (checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            requestCamera();
        }
    }

    /**
     * Converts dp to pixels with the screen density, e.g. density 2.75 turns dp(24) into 66.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView label(String text, int sp, int color) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        return view;
    }

    private TextView action(String text, Runnable click) {
        TextView view = label(text, 15, 0xffff9b59);
        view.setPadding(0, dp(12), 0, dp(12));
        view.setOnClickListener(button -> click.run());
        return view;
    }

    /**
     * With the permission already granted it hides the retry button and opens the camera;
     * otherwise the system dialog answers in onRequestPermissionsResult.
     */
    private void requestCamera() {
        if (checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            cameraAction.setVisibility(View.GONE);
            startCamera();
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(code, permissions, grants);
        if (code != CAMERA_PERMISSION) {
            return;
        }
        if (grants.length > 0
                && grants[0] == PackageManager.PERMISSION_GRANTED) {
            cameraAction.setVisibility(View.GONE);
            startCamera();
        } else {
            hint.setText("相机权限未开启，可从相册选择配对二维码");
            cameraAction.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
        updateRotation();
        // A pending result finishes the activity right away instead of reopening the camera.
        if (pendingResult != null) {
            complete(pendingResult);
        } else if (checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            cameraAction.setVisibility(View.GONE);
            startCamera();
        }
    }

    @Override
    protected void onPause() {
        // Clearing active first makes any openCamera still queued on the worker return without
        // opening.
        active = false;
        worker.post(this::closeCamera);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // finished is set before posting the close so frame callbacks and queued UI posts stop
        // acting. quitSafely still runs messages already queued, so the posted closeCamera
        // executes before the thread ends.
        finished = true;
        active = false;
        ui.removeCallbacksAndMessages(null);
        worker.post(this::closeCamera);
        workerThread.quitSafely();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        updateRotation();
        worker.post(() -> { closeCamera(); openCamera(); });
    }

    /**
     * Maps the display rotation constant to degrees (0, 90, 180 or 270) for the orientation maths
     * in openCamera.
     */
    private void updateRotation() {
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        displayDegrees = rotation == Surface.ROTATION_90 ? 90
                : rotation == Surface.ROTATION_180 ? 180
                : rotation == Surface.ROTATION_270 ? 270 : 0;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        previewReady = true;
        startCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        startCamera();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // previewReady is cleared before the close is posted so a queued open can no longer
        // succeed.
        previewReady = false;
        worker.post(this::closeCamera);
    }

    private void startCamera() {
        // Guards against calls made before the worker is created.
        if (worker != null) {
            worker.post(this::openCamera);
        }
    }

    /**
     * Runs only on the worker thread. It returns silently when a camera is already open, the
     * activity is paused or finishing, the surface is missing, or the permission is gone.
     */
    private void openCamera() {
        if (camera != null || !active || !previewReady || finished
                || checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            int count = Camera.getNumberOfCameras();
            Camera.CameraInfo info = new Camera.CameraInfo();
            int cameraId = -1;
            for (int id = 0; id < count; id++) {
                Camera.getCameraInfo(id, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraId = id;
                    break;
                }
            }
            // No back-facing camera: falls back to camera 0, whichever way it faces.
            if (cameraId < 0 && count > 0) {
                cameraId = 0;
            }
            if (cameraId < 0) {
                throw new IOException("当前环境未提供相机");
            }
            // Reloads info for the chosen id, because after the fallback the loop left info
            // describing the last camera it checked.
            Camera.getCameraInfo(cameraId, info);
            camera = Camera.open(cameraId);
            // Camera.open can be slow, and the activity may have paused or the surface gone away
            // in the meantime.
            if (!active || !previewReady || finished) {
                closeCamera();
                return;
            }
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size bestSize = null;
            long bestScore = Long.MAX_VALUE;
            // Prefer sizes near 1280x720 and penalize anything above 1920x1080.
            for (Camera.Size candidate : parameters.getSupportedPreviewSizes()) {
                // Scores by pixel count against 921,600: 1280x720 scores 0, 640x480 scores
                // 614,400, 1920x1080 scores 1,152,000, and 3840x2160 gets an extra 100,000,000, so
                // smaller near sizes win over large ones.
                long pixels = (long) candidate.width * candidate.height;
                long distance = Math.abs(pixels - 1280L * 720L);
                if (pixels > 1920L * 1080L) {
                    distance += 100_000_000L;
                }
                if (distance < bestScore) {
                    bestScore = distance;
                    bestSize = candidate;
                }
            }
            if (bestSize == null) {
                bestSize = parameters.getSupportedPreviewSizes().get(0);
            }
            final int cameraWidth = bestSize.width;
            final int cameraHeight = bestSize.height;
            parameters.setPreviewSize(cameraWidth, cameraHeight);
            parameters.setPreviewFormat(ImageFormat.NV21);
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (focusModes != null && focusModes.contains(
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            camera.setParameters(parameters);
            final int displayOrientation;
            // Front cameras are mirrored, so their angle is negated. For a back sensor at 90
            // degrees the result is 90 in portrait and (90-270+360)%360 = 180 at rotation 270.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                displayOrientation = (360 - (info.orientation + displayDegrees) % 360) % 360;
            } else {
                displayOrientation = (info.orientation - displayDegrees + 360) % 360;
            }
            camera.setDisplayOrientation(displayOrientation);
            camera.setPreviewDisplay(preview.getHolder());
            // At 90 or 270 degrees the sensor's width and height are swapped, so 1280x720 is
            // fitted as 720x1280.
            fitPreview(displayOrientation % 180 == 0 ? cameraWidth : cameraHeight,
                    displayOrientation % 180 == 0 ? cameraHeight : cameraWidth);
            // Opened on the worker's looper, the camera delivers frames on the worker thread. Each
            // frame fills one of the buffers added below and must be handed back, or the preview
            // runs out of buffers.
            camera.setPreviewCallbackWithBuffer((data, owner) -> {
                // Frames from a camera that was closed or replaced, or that arrive after pause,
                // are dropped without their buffer being returned.
                if (owner != camera || !active || finished) {
                    return;
                }
                long elapsed = SystemClock.elapsedRealtime();
                // Decodes at most about once every 180 ms; the frames in between only recycle
                // their buffer.
                if (elapsed - lastDecode >= 180L) {
                    lastDecode = elapsed;
                    // The decoder gets raw NV21 bytes in sensor orientation, with the size from
                    // the preview parameters.
                    String decoded = WifiQrDecoder.fromCamera(data, cameraWidth, cameraHeight);
                    acceptDecoded(decoded, false);
                }
                if (owner == camera && active && !finished) {
                    try {
                        owner.addCallbackBuffer(data);
                    } catch (RuntimeException ignored) {
                        // The camera may be closing.
                    }
                }
            });
            // NV21 uses 12 bits per pixel, so 1280x720 needs 1,382,400 bytes per buffer.
            int frameSize = cameraWidth * cameraHeight
                    * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
            // Three buffers let the camera fill new frames while one is being decoded.
            for (int index = 0; index < 3; index++) {
                camera.addCallbackBuffer(new byte[frameSize]);
            }
            camera.startPreview();
            ui.post(() -> {
                if (active && !finished) {
                    cameraAction.setVisibility(View.GONE);
                }
            });
        } catch (Exception exception) {
            closeCamera();
            ui.post(() -> {
                if (active && !finished) {
                    hint.setText("相机暂不可用，可从相册选择配对二维码");
                    cameraAction.setText("重试相机");
                    cameraAction.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Scales the preview to cover the whole root, keeping its aspect ratio and centring it so the
     * overflow is cropped. For a 1080x2400 root and a 720x1280 preview the scale is max(1.5,
     * 1.875), giving 1350x2400.
     */
    private void fitPreview(int previewWidth, int previewHeight) {
        ui.post(() -> {
            if (!active || finished) {
                return;
            }
            int width = root.getWidth();
            int height = root.getHeight();
            // Before the first layout the root has no size, and the resize is skipped.
            if (width == 0 || height == 0) {
                return;
            }
            float scale = Math.max(width / (float) previewWidth,
                    height / (float) previewHeight);
            int scaledWidth = Math.round(previewWidth * scale);
            int scaledHeight = Math.round(previewHeight * scale);
            preview.setLayoutParams(new FrameLayout.LayoutParams(scaledWidth,
                    scaledHeight, Gravity.CENTER));
        });
    }

    private void closeCamera() {
        // The field is cleared before stopping so in-flight frame callbacks see owner != camera
        // and drop out.
        Camera closing = camera;
        camera = null;
        if (closing == null) {
            return;
        }
        try {
            closing.setPreviewCallbackWithBuffer(null);
            closing.stopPreview();
        } catch (RuntimeException ignored) {
            // The camera may already be stopping.
        }
        try {
            closing.release();
        } catch (RuntimeException ignored) {
            // Release failures are ignored.
        }
    }

    /**
     * Camera frames (picked false) with no code are ignored silently; only a picked image reports
     * that nothing was found.
     */
    private void acceptDecoded(String decoded, boolean picked) {
        if (decoded == null) {
            if (picked) {
                ui.post(() -> {
                    if (!finished) {
                        hint.setText("图片中未识别到二维码，请选清晰完整的配对码");
                    }
                });
            }
            return;
        }
        try {
            // Text that parses as a pairing throws no IOException and yields the link; any other
            // code shows the wrong-code hint.
            WifiPairing pairing = WifiPairing.parse(decoded);
            String link = pairing.link();
            // complete touches activity state, so it is posted to the UI thread.
            ui.post(() -> complete(link));
        } catch (IOException invalid) {
            ui.post(() -> {
                if (!finished) {
                    hint.setText("这不是 CyriRio Wi-Fi 配对码，请扫描 Mac 配对面板中的二维码");
                }
            });
        }
    }

    private void complete(String link) {
        // Makes repeated results harmless once the first one has finished the activity.
        if (finished || isFinishing() || isDestroyed()) {
            return;
        }
        // Results that arrive while paused are kept and delivered by onResume.
        if (!active) {
            pendingResult = link;
            return;
        }
        finished = true;
        Intent intent = new Intent().putExtra(RESULT_LINK, link);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void pickImage() {
        // Lets the user pick any openable image through the system document picker.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
        try {
            // Thrown when no app can handle the intent; the message points back to the camera.
            startActivityForResult(intent, PICK_IMAGE);
        } catch (RuntimeException exception) {
            hint.setText("当前环境无法打开相册，请使用相机扫码");
        }
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // Ignores other request codes, a cancelled picker and results without a URI.
        if (code != PICK_IMAGE || result != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        hint.setText("正在识别图片…");
        // Reading and decoding the image run on the worker to keep the UI thread free.
        worker.post(() -> {
            Bitmap bitmap = null;
            try {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                // The first pass reads only the image dimensions, to choose a sample size before
                // loading any pixels.
                bounds.inJustDecodeBounds = true;
                try (InputStream input = getContentResolver().openInputStream(uri)) {
                    BitmapFactory.decodeStream(input, null, bounds);
                }
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                    throw new IOException();
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                // Doubles the sample size until the longer side is at most 2048: a 6000x4000 image
                // tries 1 and 2 and settles on 4, loading about 1500x1000.
                while (Math.max(bounds.outWidth / options.inSampleSize,
                        bounds.outHeight / options.inSampleSize) > 2048) {
                    options.inSampleSize *= 2;
                }
                try (InputStream input = getContentResolver().openInputStream(uri)) {
                    bitmap = BitmapFactory.decodeStream(input, null, options);
                }
                if (bitmap == null) {
                    throw new IOException();
                }
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                // Copies the bitmap into ARGB ints, the form the pixel decoder takes.
                int[] pixels = new int[width * height];
                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                acceptDecoded(WifiQrDecoder.fromPixels(pixels, width, height), true);
            } catch (Exception exception) {
                ui.post(() -> {
                    if (!finished) {
                        hint.setText("无法读取图片，请重新选择配对二维码");
                    }
                });
            } finally {
                // Recycled on every path once the pixels are copied or decoding failed.
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        });
    }

    /** Native translucent overlay with a transparent viewfinder. */
    private final class ScanGuide extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        ScanGuide() {
            super(WifiScanActivity.this);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // A square side of 75% of the width or 40% of the height, whichever is smaller,
            // centred: on 1080x2400 it is min(810, 960) = 810.
            float frame = Math.min(getWidth() * 0.75f, getHeight() * 0.40f);
            float left = (getWidth() - frame) / 2f;
            float top = (getHeight() - frame) / 2f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x66000000);
            // Four rectangles shade above, below, left and right of the square, leaving the square
            // itself clear.
            canvas.drawRect(0, 0, getWidth(), top, paint);
            canvas.drawRect(0, top + frame, getWidth(), getHeight(), paint);
            canvas.drawRect(0, top, left, top + frame, paint);
            canvas.drawRect(left + frame, top, getWidth(), top + frame, paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(3));
            paint.setColor(0xffff9b59);
            float corner = dp(24);
            // Each pass draws one corner bracket, two strokes of 24 dp pointing inward from one of
            // the four corners.
            for (int xs = 0; xs < 2; xs++) {
                for (int ys = 0; ys < 2; ys++) {
                    float x = left + xs * frame;
                    float y = top + ys * frame;
                    canvas.drawLine(x, y, x + (xs == 0 ? corner : -corner), y, paint);
                    canvas.drawLine(x, y, x, y + (ys == 0 ? corner : -corner), paint);
                }
            }
        }
    }
}
