/*
 * Runs the full-screen client that receives a framed video stream from a host, over either a USB
 * accessory file descriptor or a TLS socket. It decodes the stream onto a SurfaceView and sends
 * touches, keys, keyframe requests and pong replies back. Each connection is a Session: a reader
 * thread runs streamLoop, which parses 32-byte headers and dispatches config, video, ping, stats,
 * audio and control packets, while outgoing 24-byte input frames are queued on the session's
 * writer. The decoder and its factory are shared by the reader thread, a separate output thread
 * that drains frames every few milliseconds, and surface and teardown code on the main thread, so
 * each of them takes decoderLock. UI state changes are posted to the main thread, where two
 * self-rescheduling runnables refresh the status and retry the connection once a second while the
 * activity is in the foreground.
 */
package dev.cyririo.usbclient;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.Closeable;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.Consumer;

import javax.net.ssl.SSLSocket;

/** Shows the stream received over USB accessory or Wi-Fi and forwards input. */
public final class UsbStreamActivity extends Activity
        implements SurfaceHolder.Callback {
    /**
     * Broadcast action for the USB permission result; the PendingIntent that carries it is limited
     * to this package, and the receiver is registered as not exported on API 33 and later.
     */
    private static final String ACTION_USB_PERMISSION =
            "dev.cyririo.usbclient.USB_PERMISSION";
    /**
     * Inbound packet types, read from byte 4 of the 32-byte header; the switch in streamLoop
     * handles CONFIG, H264, HEVC, PING and FRAME_STATS, and types 5 and 6 are handled before that
     * switch.
     */
    private static final int PKT_CONFIG = 1;
    private static final int PKT_VIDEO_H264 = 2;
    private static final int PKT_VIDEO_BGRA = 3;
    private static final int PKT_PING = 4;
    private static final int PKT_FRAME_STATS = 8;
    private static final int PKT_VIDEO_HEVC = 7;

    /**
     * Outbound frame types, written into byte 4 of the 24-byte frame built by sendInputFrame.
     */
    private static final int IN_TOUCH = 1, IN_KEY = 2;
    private static final int IN_KEYFRAME_REQ = 3, IN_PONG = 4;
    /**
     * Touch action codes go in byte 5 of a touch frame; UP is also sent with zero pointers to end
     * a gesture.
     */
    private static final int TOUCH_UP = 0, TOUCH_DOWN = 1, TOUCH_MOVE = 2;
    /**
     * KEY_TAP is used for controller buttons and the back gesture, while KEY_DOWN and KEY_UP are
     * sent separately for the volume keys.
     */
    private static final int KEY_UP = 0, KEY_DOWN = 1, KEY_TAP = 2;
    /**
     * Codec ids from byte 0 of a CONFIG payload; any other value sets decoderError instead of
     * opening a decoder.
     */
    private static final int CODEC_H264 = 1;
    private static final int CODEC_HEVC = 3;
    /**
     * Request code for the scanner activity, matched in onActivityResult.
     */
    private static final int SCAN_WIFI = 94;

    /**
     * Main-thread handler; the reader, connect and writer threads post all UI and session-state
     * changes through it.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private UsbManager usbManager;
    /** Set only after Surface.isValid() and a matching decoder config. */
    private MediaCodec decoder;
    /**
     * Guards decoder, decoderFactory, decoderCodec, decoderTurns and decoderNeedsKeyframe across
     * the reader thread, the output thread and main-thread teardown.
     */
    private final Object decoderLock = new Object();
    /**
     * Codec and rotation the open decoder was created for; handleVideoPacket drops packets whose
     * codec or current rotation differs.
     */
    private int decoderCodec;
    private int decoderTurns;
    /**
     * Set when a decoder opens or when no input buffer was free; while set, packets without flag
     * bit 0 are dropped.
     */
    private boolean decoderNeedsKeyframe;
    private VideoDecoderFactory decoderFactory;
    private ControllerBubble controls;
    private ControllerMedia media;
    /**
     * pinRequested marks a lock-task request that checkPinResult has not yet verified. foreground
     * is true between onResume and onPause and gates connection attempts.
     */
    private boolean pinRequested, foreground;
    /**
     * Output thread that drains decoded frames on its own 4 ms schedule, independent of packet
     * arrival.
     */
    private Handler outputHandler;
    private HandlerThread outputThread;
    /**
     * Unregisters the API 33 back callback; it stays null on older releases.
     */
    private Runnable unregisterBackCallback;
    /**
     * True from a forwarded ACTION_DOWN until its UP or CANCEL, so releaseTouches sends at most
     * one synthetic TOUCH_UP per gesture.
     */
    private boolean touchGestureActive;
    /** Values from the last CONFIG packet. */
    private volatile int streamCodec, streamFps, streamBitrateKbps;
    /**
     * Text from the decoder factory, copied by the diagnostic button.
     */
    private volatile String decoderDiagnostic = "";
    /**
     * Geometry last applied by updateVideoLayout; handleTouch maps touches with these values and
     * rejects touches while they lag the vm* values. displayFps is the last rate passed to
     * requestDisplayRate, kept to skip repeat requests.
     */
    private int appliedTurns, appliedWidth, appliedHeight, displayFps;
    /**
     * Source frame rate in thousandths from FRAME_STATS, shown only while sourceStatsAt is under
     * 2.5 s old; for example 59940 is shown as 59.9.
     */
    private volatile int sourceFpsMilli;
    private volatile long sourceStatsAt;
    private FrameLayout videoRoot;
    private SurfaceView surfaceView;
    private ScrollView waitingScroll;
    private LinearLayout waitingPanel, wifiForm;
    private EditText addressInput, codeInput;
    private TextView waitingDetail, decoderDiagnosticAction;
    /**
     * wifiMode picks which transport reconnect attempts use; wifiConnecting stops a second connect
     * thread from starting while one is pending.
     */
    private boolean wifiMode, wifiConnecting;
    private volatile boolean destroyed;
    /**
     * Last accepted pairing values, written back into the form each time it is shown.
     */
    private String wifiAddress = "", wifiCode = "";
    /**
     * elapsedRealtime before which reconnectAccessory will not start a Wi-Fi attempt: 5 s after a
     * failed connect, 1 s after a dropped session, and 0 for an immediate attempt.
     */
    private long nextWifiAttempt;
    /**
     * Buffer size last passed to setFixedSize, so it is not set again when unchanged.
     */
    private int surfaceWidth;
    private int surfaceHeight;
    /**
     * Incremented when the user starts a new Wi-Fi attempt or switches to USB; a connect result
     * tagged with an older value is discarded and its socket closed.
     */
    private int wifiGeneration;
    /**
     * String form of the accessory already asked for permission, so the once-per-second probe does
     * not show the prompt again; retry, detach and an empty accessory list clear it.
     */
    private String permissionRequestedFor;
    /**
     * Written by the surface callbacks on the main thread and read by configureVideoDecoder on the
     * reader thread.
     */
    private volatile Surface renderSurface;
    /**
     * Current connection, null while disconnected; the reader loop and posted callbacks compare
     * their session with it to ignore stale ones.
     */
    private volatile Session session;
    /** Remote video size and rotation. */
    private volatile int vmWidth = 1080;
    private volatile int vmHeight = 2400;
    private volatile int videoTurns;
    /**
     * Non-empty while the decoder cannot open or the codec is unsupported; updateControls shows it
     * in place of stream statistics.
     */
    private volatile String decoderError = "";
    /**
     * Last status text accepted by updateStatus, shown when no stream is active.
     */
    private String connectionMessage = "在 Mac 端开启 USB 投屏";

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Keeps the screen on while the stream is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // Lets the window extend into the display cutout: ALWAYS on API 30 and later, SHORT_EDGES
        // before that.
        attrs.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().setAttributes(attrs);

        // Display priority, so decoder output release is not starved by background work.
        outputThread = new HandlerThread("rp-video-output",
                Process.THREAD_PRIORITY_DISPLAY);
        outputThread.start();
        outputHandler = new Handler(outputThread.getLooper());
        // Polls the decoder with a zero timeout every 4 ms under decoderLock, so frames are
        // rendered even between packets; the loop stops once destroyed is set, and onDestroy also
        // removes it.
        outputHandler.post(new Runnable() { public void run() {
            if (destroyed) return;
            synchronized (decoderLock) {
                drainDecoder(0);
            }
            if (!destroyed) outputHandler.postDelayed(this, 4);
        }});

        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        media = new ControllerMedia(this);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        videoRoot = new FrameLayout(this);
        videoRoot.setBackgroundColor(Color.BLACK);
        // Lays the video out again only when the root's size changes, not when it only moves.
        videoRoot.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            if (r - l != orr - ol || b - t != ob - ot) {
                updateVideoLayout();
            }
        });

        surfaceView = new SurfaceView(this);
        surfaceView.getHolder().addCallback(this);
        // Every touch on the video surface goes through handleTouch, which always consumes it.
        surfaceView.setOnTouchListener(this::handleTouch);
        videoRoot.addView(surfaceView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        // Panel that covers the video until a frame has rendered; updateControls sets its text and
        // visibility.
        waitingPanel = new LinearLayout(this);
        waitingPanel.setOrientation(LinearLayout.VERTICAL);
        waitingPanel.setGravity(Gravity.CENTER);
        // 24 dp in pixels, for example 66 px at density 2.75; the smaller paddings are halves or
        // thirds of it.
        int pad = Math.round(24 * getResources().getDisplayMetrics().density);
        waitingPanel.setPadding(pad, pad, pad, pad);
        TextView status = new TextView(this);
        status.setText("CyriRio 控制器");
        status.setTextColor(0xfff2f2f2);
        status.setTextSize(21);
        status.setGravity(Gravity.CENTER);
        waitingPanel.addView(status);
        waitingDetail = new TextView(this);
        waitingDetail.setTextColor(0xffb4b4bb);
        waitingDetail.setTextSize(14);
        waitingDetail.setGravity(Gravity.CENTER);
        waitingDetail.setPadding(0, pad / 2, 0, pad / 2);
        waitingPanel.addView(waitingDetail);
        decoderDiagnosticAction = new TextView(this);
        decoderDiagnosticAction.setText("复制解码诊断");
        decoderDiagnosticAction.setTextColor(0xffff9b59);
        decoderDiagnosticAction.setTextSize(15);
        decoderDiagnosticAction.setGravity(Gravity.CENTER);
        decoderDiagnosticAction.setPadding(pad, pad / 2, pad, pad / 2);
        decoderDiagnosticAction.setVisibility(View.GONE);
        // Copies only when a diagnostic exists; the button itself is visible only while
        // decoderError is also set.
        decoderDiagnosticAction.setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager)
                    getSystemService(CLIPBOARD_SERVICE);
            if (clipboard == null || decoderDiagnostic.isEmpty()) return;
            clipboard.setPrimaryClip(ClipData.newPlainText(
                    "CyriRio 解码诊断", decoderDiagnostic));
            Toast.makeText(this, "解码诊断已复制", Toast.LENGTH_SHORT).show();
        });
        waitingPanel.addView(decoderDiagnosticAction);
        TextView retry = new TextView(this);
        retry.setText("重新连接");
        retry.setTextColor(0xffff9b59);
        retry.setTextSize(15);
        retry.setGravity(Gravity.CENTER);
        retry.setPadding(pad, pad / 2, pad, pad / 2);
        // Clears the permission memo so the prompt can appear again, closes any session, then
        // connects over Wi-Fi immediately, with the backoff cleared, or probes USB again.
        retry.setOnClickListener(v -> {
            permissionRequestedFor = null;
            closeAccessory();
            if (wifiMode) {
                nextWifiAttempt = 0;
                connectWifi();
            } else {
                probeAccessory();
            }
        });
        waitingPanel.addView(retry);
        TextView wifi = new TextView(this);
        wifi.setGravity(Gravity.CENTER);
        wifi.setText("Wi-Fi 连接");
        wifi.setTextColor(0xffff9b59);
        wifi.setTextSize(15);
        wifi.setPadding(pad, pad / 2, pad, pad / 2);
        wifi.setOnClickListener(v -> showWifiForm());
        waitingPanel.addView(wifi);

        // Hidden at first; while it is visible probeAccessory does nothing and the waiting panel
        // stays shown.
        wifiForm = new LinearLayout(this);
        wifiForm.setOrientation(LinearLayout.VERTICAL);
        wifiForm.setVisibility(View.GONE);
        TextView scan = new TextView(this);
        scan.setText("扫一扫连接 Mac");
        scan.setTextColor(0xffff9b59);
        scan.setTextSize(17);
        scan.setGravity(Gravity.CENTER);
        scan.setPadding(pad, pad / 2, pad, pad / 2);
        scan.setContentDescription("扫一扫连接 Mac");
        // The scan result comes back through onActivityResult with SCAN_WIFI.
        scan.setOnClickListener(v -> startActivityForResult(
                new Intent(this, WifiScanActivity.class), SCAN_WIFI));
        wifiForm.addView(scan, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        addressInput = new EditText(this);
        addressInput.setSingleLine(true);
        addressInput.setHint("Mac 地址，例如 192.168.1.2:54321");
        addressInput.setTextColor(0xffffffff);
        addressInput.setHintTextColor(0xff999999);
        addressInput.setTextSize(14);
        addressInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        codeInput = new EditText(this);
        codeInput.setSingleLine(true);
        codeInput.setHint("Mac 上的 32 位连接码");
        codeInput.setTextColor(0xffffffff);
        codeInput.setHintTextColor(0xff999999);
        codeInput.setTextSize(14);
        codeInput.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Gives both input fields the same rounded background, padding and bottom spacing.
        for (EditText field : new EditText[]{addressInput, codeInput}) {
            GradientDrawable background = new GradientDrawable();
            background.setColor(0xff242529);
            background.setCornerRadius(pad / 3f);
            field.setBackground(background);
            field.setPadding(pad / 2, pad / 2, pad / 2, pad / 2);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = pad / 3;
            wifiForm.addView(field, params);
        }
        LinearLayout actions = new LinearLayout(this);
        actions.setGravity(Gravity.CENTER);
        TextView fromClipboard = new TextView(this);
        fromClipboard.setText("粘贴连接信息");
        fromClipboard.setTextColor(0xffff9b59);
        fromClipboard.setPadding(pad / 2, pad / 2, pad / 2, pad / 2);
        // Reads the first clip item as text and parses it as a pairing link; applyWifiLink reports
        // a parse failure.
        fromClipboard.setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager)
                    getSystemService(CLIPBOARD_SERVICE);
            if (clipboard != null && clipboard.hasPrimaryClip()
                    && clipboard.getPrimaryClip().getItemCount() > 0) {
                applyWifiLink(clipboard.getPrimaryClip().getItemAt(0)
                        .coerceToText(this).toString());
            }
        });
        TextView connect = new TextView(this);
        connect.setText("连接");
        connect.setTextColor(0xffff9b59);
        connect.setPadding(pad / 2, pad / 2, pad / 2, pad / 2);
        connect.setOnClickListener(v -> beginWifiConnection());
        TextView useUsb = new TextView(this);
        useUsb.setText("改用 USB");
        useUsb.setTextColor(0xffbbbbbb);
        useUsb.setPadding(pad / 2, pad / 2, pad / 2, pad / 2);
        // Increments the generation so a Wi-Fi connect still in progress is discarded, then hides
        // the form so probeAccessory is not blocked.
        useUsb.setOnClickListener(v -> {
            wifiGeneration++;
            wifiMode = false;
            wifiConnecting = false;
            closeAccessory();
            wifiForm.setVisibility(View.GONE);
            probeAccessory();
        });
        actions.addView(fromClipboard);
        actions.addView(connect);
        actions.addView(useUsb);
        wifiForm.addView(actions);
        waitingPanel.addView(wifiForm, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Lets the panel scroll when the form and keyboard do not fit; fillViewport stretches a
        // shorter panel so its centering gravity applies.
        waitingScroll = new ScrollView(this);
        waitingScroll.setFillViewport(true);
        waitingScroll.setVerticalScrollBarEnabled(false);
        waitingScroll.addView(waitingPanel, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        videoRoot.addView(waitingScroll, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // Overlay controller drawn above the video; its callbacks route to screen pinning, remote
        // key taps, keyframe requests, exit and the Wi-Fi form.
        controls = new ControllerBubble(this, media, new ControllerBubble.Actions() {
            public boolean pinned() { return pinState() != ActivityManager.LOCK_TASK_MODE_NONE; }
            public void pin(boolean enabled) { setScreenPinning(enabled); }
            public void key(int key) { sendKeyPacket(key, KEY_TAP); }
            public void refreshFrame() { sendKeyframeRequest(); }
            public void exit() { exitController(); }
            public void wifi() { showWifiForm(); }
        });
        videoRoot.addView(controls, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(videoRoot);
        enterFullscreen();
        // On API 33 and later the back gesture comes through the dispatcher; onBackPressed and
        // onKeyUp cover older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            unregisterBackCallback = BackApi33.register(this, this::handlePhoneBack);
        }
        // A link in the launch intent fills the Wi-Fi form but does not connect.
        if (getIntent().getData() != null) {
            applyWifiLink(getIntent().getData().toString());
        }
        // One receiver handles both permission results and accessory detach events.
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(usbReceiver, filter);
        }
    }

    /**
     * Runs once a second while in the foreground. It closes a session that has had no packet for 8
     * s, measured from the later of its open time and last packet; for example, a session opened
     * at 100000 ms that never receives a packet is closed on the first run after 108000 ms. It
     * then retries Wi-Fi once the backoff has passed, or probes USB.
     */
    private final Runnable reconnectAccessory = new Runnable() { public void run() {
        if (destroyed || !foreground) return;
        Session active = session;
        if (active != null && SystemClock.elapsedRealtime()
                - Math.max(active.openedAt, active.lastPacketAt) > 8000) {
            closeAccessory();
            updateStatus("USB 暂无数据，正在重新连接…");
        }
        if (wifiMode) {
            if (session == null && !wifiConnecting && !wifiAddress.isEmpty()
                    && SystemClock.elapsedRealtime() >= nextWifiAttempt) {
                connectWifi();
            }
        } else probeAccessory();
        uiHandler.postDelayed(this, 1000);
    }};
    /**
     * Refreshes the status every second so the 2.5 s staleness checks take effect even when no
     * event arrives.
     */
    private final Runnable refreshControls = new Runnable() { public void run() {
        updateControls();
        uiHandler.postDelayed(this, 1000);
    }};

    private void updateControls() {
        if (controls == null) return;
        Session active = session;
        // A stream counts as active only while its last packet is under 2.5 s old.
        boolean streamActive = active != null && active.running
                && active.lastPacketAt > 0
                && SystemClock.elapsedRealtime() - active.lastPacketAt < 2500;
        // Status is chosen in order: decoder error, stream statistics once a CONFIG has arrived,
        // waiting for a picture, stalled after earlier data, and finally connectionMessage. The
        // bitrate uses integer division, so 12500 kbps is shown as 12 Mbps.
        String state = streamActive && !decoderError.isEmpty() ? decoderError
                : streamActive && streamFps > 0
                ? vmWidth + " × " + vmHeight + " · " + codecName(streamCodec)
                + "\n目标 " + streamFps + " fps · " + streamBitrateKbps / 1000
                + " Mbps · 模拟器 " + (sourceStatsAt > 0
                        && SystemClock.elapsedRealtime() - sourceStatsAt < 2500
                        ? String.format(Locale.ROOT, "%.1f", sourceFpsMilli / 1000.0)
                        : "—") + " FPS"
                : streamActive ? "已连接，等待画面"
                : active != null && active.lastPacketAt > 0
                ? "暂无数据，等待 Mac 恢复连接" : connectionMessage;
        controls.connection(streamActive, (wifiMode ? "Wi-Fi · " : "USB · ") + state);
        controls.refresh();
        if (waitingPanel != null) {
            // The waiting panel hides only when the stream is active, a frame has rendered and
            // there is no decoder error, and even then it stays while the Wi-Fi form is open.
            boolean showWaiting = !(streamActive && active != null
                    && active.videoRendered   // codec/geometry can exist before first render
                    && decoderError.isEmpty()) || wifiForm.getVisibility() == View.VISIBLE;
            waitingDetail.setText(state);
            boolean showDiagnostic = !decoderError.isEmpty() && !decoderDiagnostic.isEmpty();
            decoderDiagnosticAction.setVisibility(showDiagnostic ? View.VISIBLE : View.GONE);
            waitingScroll.setVisibility(showWaiting ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Any runtime failure while reading the lock-task state counts as not pinned.
     */
    private int pinState() {
        try {
            return ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getLockTaskModeState();
        } catch (RuntimeException ignored) { return ActivityManager.LOCK_TASK_MODE_NONE; }
    }

    /**
     * Turning pinning off goes through releaseScreenPinning. Turning it on does nothing if already
     * pinned; otherwise it starts lock task and checks the outcome 1.5 s later.
     */
    private void setScreenPinning(boolean enabled) {
        if (!enabled) {
            releaseScreenPinning();
            return;
        }
        if (pinState() != ActivityManager.LOCK_TASK_MODE_NONE) return;
        try {
            startLockTask();
            pinRequested = true;
            uiHandler.postDelayed(this::checkPinResult, 1500);
        } catch (IllegalStateException | SecurityException error) {
            Log.w("CyriRioUsb", "Screen pinning unavailable", error);
            Toast.makeText(this, "系统暂不允许固定前台，请在手机设置中检查屏幕固定。",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reports at most once per request. If the window has no focus it returns without clearing
     * pinRequested, so the check that onWindowFocusChanged posts can try again.
     */
    private void checkPinResult() {
        updateControls();
        if (!pinRequested || !hasWindowFocus()) return;
        pinRequested = false;
        if (pinState() == ActivityManager.LOCK_TASK_MODE_NONE) {
            Toast.makeText(this,
                    "未进入屏幕固定。请确认系统授权；兼容环境需要提供此系统功能。",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Refills the fields from the stored values each time; while the form is visible, USB probing
     * is suspended.
     */
    private void showWifiForm() {
        wifiForm.setVisibility(View.VISIBLE);
        waitingScroll.setVisibility(View.VISIBLE);
        addressInput.setText(wifiAddress);
        codeInput.setText(wifiCode);
        updateStatus("手机和 Mac 连接同一局域网。\n点“扫一扫连接 Mac”，"
                + "扫描 Mac 上的 Wi-Fi 配对码。");
    }

    /**
     * Accepts a pairing link only by filling the form; any exception from parsing leaves the
     * stored values unchanged and shows a status message.
     */
    private void applyWifiLink(String value) {
        try {
            WifiPairing pairing = WifiPairing.parse(value);
            wifiAddress = pairing.address;
            wifiCode = pairing.code;
            showWifiForm();
        } catch (Exception ignored) {
            updateStatus("连接信息无效，请复制 Mac 上的 Wi-Fi 连接信息。");
        }
    }

    /**
     * Validates the typed values through the WifiPairing constructor and shows its IOException
     * message on failure. On success it hides the keyboard, starts a new generation, closes any
     * current session and connects at once.
     */
    private void beginWifiConnection() {
        try {
            WifiPairing pairing = new WifiPairing(addressInput.getText().toString(),
                    codeInput.getText().toString());
            wifiAddress = pairing.address;
            wifiCode = pairing.code;
        } catch (IOException error) {
            updateStatus(error.getMessage());
            return;
        }
        InputMethodManager input = (InputMethodManager)
                getSystemService(INPUT_METHOD_SERVICE);
        input.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);
        wifiGeneration++;
        wifiConnecting = false;
        wifiMode = true;
        nextWifiAttempt = 0;
        closeAccessory();
        connectWifi();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != SCAN_WIFI || resultCode != RESULT_OK || data == null) return;
        try {
            WifiPairing pairing = WifiPairing.parse(
                    data.getStringExtra(WifiScanActivity.RESULT_LINK));
            wifiAddress = pairing.address;
            wifiCode = pairing.code;
            showWifiForm();
            beginWifiConnection();
        } catch (IOException error) {
            updateStatus("配对二维码无效，请重新扫码。");
        }
    }

    /**
     * Returns unless the activity is in the foreground, in Wi-Fi mode, idle and not destroyed. It
     * captures the generation, address and code so the background thread works only with this
     * attempt's values.
     */
    private void connectWifi() {
        if (destroyed || !foreground || !wifiMode || wifiConnecting || session != null) return;
        final int generation = wifiGeneration;
        final String address = wifiAddress;
        final String code = wifiCode;
        wifiConnecting = true;
        updateStatus("正在连接 Mac 并验证配对…");
        new Thread(() -> {
            try {
                SSLSocket socket = WifiConnection.connect(address, code);
                // The socket serves as the closeable transport and supplies both streams.
                Session opened = new Session(socket,
                        socket.getInputStream(), socket.getOutputStream(),
                        this::failConnection);
                uiHandler.post(() -> {
                    // The result is dropped, and the socket closed, if the activity is gone, Wi-Fi
                    // mode was left or a newer attempt started while connecting.
                    if (destroyed || !wifiMode || generation != wifiGeneration) {
                        opened.close();
                        return;
                    }
                    wifiConnecting = false;
                    startSession(opened);
                    wifiForm.setVisibility(View.GONE);
                });
            } catch (Exception error) {
                uiHandler.post(() -> {
                    // A stale failure is ignored; a current one clears wifiConnecting and sets a 5
                    // s backoff that reconnectAccessory respects.
                    if (destroyed || generation != wifiGeneration) return;
                    wifiConnecting = false;
                    nextWifiAttempt = SystemClock.elapsedRealtime() + 5000;
                    updateStatus("Wi-Fi 连接失败：" + (error.getMessage() == null
                            ? error.getClass().getSimpleName() : error.getMessage())
                            + "\n请确认地址、连接码和同一局域网，正在自动重试。");
                });
            }
        }, "rp-wifi-connect").start();
    }

    /** Returns true when no task remains pinned and this UI may disappear. */
    private boolean releaseScreenPinning() {
        try {
            // stopLockTask is called only while pinned; if the system refuses, false is returned
            // so exitController keeps the activity open.
            if (pinState() != ActivityManager.LOCK_TASK_MODE_NONE) stopLockTask();
            updateControls();
            return true;
        } catch (IllegalStateException | SecurityException error) {
            Log.w("CyriRioUsb", "Could not stop screen pinning", error);
            Toast.makeText(this, "请按系统提示解除屏幕固定后退出。",
                    Toast.LENGTH_LONG).show();
            return false;
        }
    }

    private void exitController() {
        // Pinning has to be released first; if that fails the controller stays open with a toast.
        if (!releaseScreenPinning()) return;
        media.foreground(false);
        closeAccessory();
        finishAndRemoveTask();
    }

    /**
     * Back first closes an open controller panel, then is sent as a remote back tap while a
     * session is running, and otherwise shows the exit prompt.
     */
    private void handlePhoneBack() {
        if (controls != null && controls.isOpen()) {
            controls.dismiss();
            return;
        }
        Session active = session;
        if (active != null && active.running) {
            sendKeyPacket(KeyEvent.KEYCODE_BACK, KEY_TAP);
        } else {
            controls.showExit();
        }
    }

    @Override public void onBackPressed() { handlePhoneBack(); }

    @Override
    protected void onResume() {
        super.onResume();
        foreground = true;
        enterFullscreen();
        updateControls();
        uiHandler.removeCallbacks(refreshControls);
        uiHandler.post(refreshControls);
        media.foreground(true);
        uiHandler.removeCallbacks(reconnectAccessory);
        uiHandler.post(reconnectAccessory);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            enterFullscreen();
            updateControls(); uiHandler.postDelayed(this::updateControls, 500);
            uiHandler.postDelayed(this::checkPinResult, 500);
            probeAccessory();
        }
    }

    /**
     * Hides the system bars, which come back only briefly after a swipe.
     */
    private void enterFullscreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsets.Type.systemBars());
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // Any gesture in progress is ended because its coordinate mapping changes, and layout is
        // posted so it runs with the new root size.
        super.onConfigurationChanged(configuration);
        releaseTouches();
        enterFullscreen();
        videoRoot.post(this::updateVideoLayout);
    }

    /**
     * Called from the reader thread; non-positive sizes and unchanged values are ignored, and the
     * layout work is posted to the main thread.
     */
    private void updateVideoGeometry(int width, int height, int turns) {
        if (width <= 0 || height <= 0) return;
        if (vmWidth == width && vmHeight == height && videoTurns == turns) return;
        vmWidth = width;
        vmHeight = height;
        videoTurns = turns;
        uiHandler.post(() -> { releaseTouches(); updateVideoLayout(); });
    }

    /**
     * Chooses orientation from the displayed shape: wider requests sensor landscape, taller
     * requests sensor portrait, square allows any. For example, a 1080 × 2400 stream whose
     * displayed size keeps that shape requests portrait.
     */
    private void updateVideoLayout() {
        if (destroyed || surfaceView == null || videoRoot == null) return;
        int width = vmWidth, height = vmHeight, turns = videoTurns;
        int displayWidth = VideoGeometry.displayWidth(width, height, turns);
        int displayHeight = VideoGeometry.displayHeight(width, height, turns);
        int requested = displayWidth > displayHeight
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : displayWidth < displayHeight
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
        if (getRequestedOrientation() != requested) {
            releaseTouches();
            setRequestedOrientation(requested);
        }
        // A zero fit means the root has not been measured yet; returning here leaves the applied
        // values stale, so touches stay rejected until a later layout.
        int[] frame = VideoGeometry.fit(displayWidth, displayHeight,
                videoRoot.getWidth(), videoRoot.getHeight());
        if (frame[0] == 0 || frame[1] == 0) return;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)
                surfaceView.getLayoutParams();
        // Resizing the view invalidates the coordinates of a gesture in progress, so it is ended
        // first.
        if (params.width != frame[0] || params.height != frame[1]) {
            releaseTouches();
            params.width = frame[0];
            params.height = frame[1];
            params.gravity = Gravity.CENTER;
            surfaceView.setLayoutParams(params);
        }
        // The buffer is fixed at the displayed video size, and the view scales it into the fitted
        // frame.
        if (surfaceWidth != displayWidth || surfaceHeight != displayHeight) {
            surfaceWidth = displayWidth;
            surfaceHeight = displayHeight;
            surfaceView.getHolder().setFixedSize(surfaceWidth, surfaceHeight);
        }
        // Recorded last; handleTouch accepts touches only once these match the current vm* values.
        appliedWidth = width;
        appliedHeight = height;
        appliedTurns = turns;
    }

    /**
     * Sends one zero-pointer TOUCH_UP so the remote side does not keep a finger pressed after the
     * mapping changes.
     */
    private void releaseTouches() {
        if (!touchGestureActive) return;
        touchGestureActive = false;
        sendInputFrame(IN_TOUCH, TOUCH_UP, 0, 0, 0, 0, 0,
                System.nanoTime() / 1000);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent.getData() != null) {
            applyWifiLink(intent.getData().toString());
        }
        probeAccessory();
    }

    @Override
    protected void onPause() {
        // Stops both loops and sends a TOUCH_UP without checking touchGestureActive, so no touch
        // stays pressed remotely while paused.
        foreground = false;
        uiHandler.removeCallbacks(reconnectAccessory);
        uiHandler.removeCallbacks(refreshControls);
        touchGestureActive = false;
        sendInputFrame(IN_TOUCH, TOUCH_UP, 0, 0, 0, 0, 0, System.nanoTime() / 1000);
        media.foreground(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // destroyed is set first so the output loop, posted work and late connect results stop;
        // exceptions from unregisterReceiver are ignored.
        destroyed = true;
        if (outputHandler != null) outputHandler.removeCallbacksAndMessages(null);
        if (outputThread != null) outputThread.quitSafely();
        if (unregisterBackCallback != null) unregisterBackCallback.run();
        uiHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
        try { unregisterReceiver(usbReceiver); } catch (Exception ignored) {}
        closeAccessory();
        media.close();
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // Media's request code; its result triggers a permission update and a status refresh.
        if (request == ControllerMedia.PERMISSION_REQUEST) { media.permissionResult(); updateControls(); }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Asks for a keyframe because, after a decoder opens, handleVideoPacket drops packets
        // until one flagged as a key frame arrives.
        renderSurface = holder.getSurface();
        sendKeyframeRequest();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Only records the surface; MediaCodec is not touched here.
        renderSurface = holder.getSurface();
        sendKeyframeRequest();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseTouches();
        renderSurface = null;
        synchronized (decoderLock) {
            releaseDecoder();
            decoderFactory = null;
        }
    }

    /**
     * A permission result triggers a probe, which opens the accessory if permission was granted;
     * detach events are ignored in Wi-Fi mode.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                probeAccessory();
            } else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
                if (wifiMode) return;
                permissionRequestedFor = null;
                closeAccessory();
                updateStatus("USB 已断开，等待 Mac 端 CyriRio 发起 AOAv2 连接…");
            }
        }
    };

    private void probeAccessory() {
        // Does nothing while destroyed, connected, in Wi-Fi mode or while the Wi-Fi form is shown.
        if (destroyed || session != null || wifiMode
                || (wifiForm != null && wifiForm.getVisibility() == View.VISIBLE)) return;
        // The feature flag only selects the wording of the no-accessory message.
        boolean expectsAccessory = getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_USB_ACCESSORY);
        if (usbManager == null) {
            updateStatus("当前运行环境没有提供 USB 配件服务，无法建立 USB 投屏。\n通过兼容工具运行时，需要该环境提供 USB 配件接口。");
            return;
        }
        UsbAccessory[] accessories;
        // A runtime failure while listing accessories is reported instead of ending the probe.
        try { accessories = usbManager.getAccessoryList(); }
        catch (RuntimeException error) {
            updateStatus("当前运行环境无法读取 USB 配件："
                    + error.getClass().getSimpleName());
            return;
        }
        if (accessories == null || accessories.length == 0) {
            permissionRequestedFor = null;
            updateStatus(expectsAccessory
                    ? "未检测到 CyriRio USB 配件。\n请连接数据线，并在 Mac 端开启手机控制器。\n通过兼容工具运行时，还需要该环境提供 USB 配件接口。"
                    : "当前运行环境未提供可用的 USB 配件。\n已安装 APK 不代表可以访问手机 USB；\n兼容环境需要支持 USB 配件透传。");
            return;
        }
        UsbAccessory accessory = null;
        // Takes the first accessory whose manufacturer and model both match; openAccessory checks
        // the same pair again.
        for (UsbAccessory candidate : accessories) {
            if ("CyriRio".equals(candidate.getManufacturer())
                    && "CyriRio VM Stream".equals(candidate.getModel())) {
                accessory = candidate;
                break;
            }
        }
        if (accessory == null) { updateStatus("未发现 CyriRio USB 配件"); return; }
        try {
            if (usbManager.hasPermission(accessory)) openAccessory(accessory);
            else {
                String key = accessory.toString();
                updateStatus("已发现 CyriRio USB 配件，等待手机授权。\n请在系统提示中点“允许”；未弹出提示可点“重新连接”。");
                // Asks only once per accessory, since the probe runs every second and would
                // otherwise repeat the prompt.
                if (!key.equals(permissionRequestedFor)) {
                    permissionRequestedFor = key;
                    // Immutable PendingIntent aimed at this package, so the result reaches only
                    // usbReceiver.
                    PendingIntent permission = PendingIntent.getBroadcast(this, 0,
                            new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()),
                            PendingIntent.FLAG_IMMUTABLE);
                    usbManager.requestPermission(accessory, permission);
                }
            }
        } catch (RuntimeException error) {
            updateStatus("USB 配件访问失败：" + error.getClass().getSimpleName()
                    + "\n请检查当前环境的 USB 权限。");
        }
    }

    /**
     * Synchronized with closeAccessory and checks again that no session exists, so two probes
     * cannot open the accessory twice.
     */
    private synchronized void openAccessory(UsbAccessory accessory) {
        if (!"CyriRio".equals(accessory.getManufacturer())
                || !"CyriRio VM Stream".equals(accessory.getModel()) || session != null) return;
        closeAccessory();
        ParcelFileDescriptor descriptor;
        try { descriptor = usbManager.openAccessory(accessory); }
        catch (RuntimeException error) {
            updateStatus("打开 USB 配件失败：" + error.getClass().getSimpleName());
            return;
        }
        if (descriptor == null) {
            updateStatus("打开 USB Accessory 失败");
            return;
        }
        // On failure the file descriptor is wrapped in a Session whose writer failure goes to
        // failConnection.
        startSession(new Session(descriptor, this::failConnection));
    }

    /**
     * Publishes the session, attaches its writer to media and resets statistics and errors before
     * the reader starts, so old values are never shown for the new stream.
     */
    private void startSession(Session opened) {
        session = opened;
        media.attach(opened.writer);
        sourceStatsAt = 0;
        streamCodec = streamFps = 0;
        decoderError = decoderDiagnostic = "";
        // The reader thread runs at maximum priority, and streamLoop exits as soon as session no
        // longer refers to this session.
        Thread reader = new Thread(() -> streamLoop(opened), "rp-usb-client-rx");
        reader.setPriority(Thread.MAX_PRIORITY);
        reader.start();
        updateStatus((wifiMode ? "Wi-Fi 已配对" : "USB 已连接") + " · 等待首帧…");
        sendKeyframeRequest();
    }

    /**
     * Clears session first, so the reader loop and any posted callbacks see the connection as gone
     * before the old session is closed and the decoder released.
     */
    private synchronized void closeAccessory() {
        Session old = session;
        session = null;
        sourceStatsAt = 0;
        streamFps = 0;
        if (media != null) media.detach();
        if (controls != null) updateControls();
        if (old != null) old.close();
        synchronized (decoderLock) { releaseDecoder(); decoderFactory = null; }
    }

    /**
     * May run on the writer's thread: it closes the failed session at once, then tears down on the
     * main thread only if that session is still current, setting a 1 s Wi-Fi backoff.
     */
    private void failConnection(Session failed) {
        failed.close();
        uiHandler.post(() -> {
            if (session != failed) return;
            closeAccessory();
            updateStatus("连接中断，正在等待重连…");
            nextWifiAttempt = SystemClock.elapsedRealtime() + 1000;
        });
    }
    /**
     * Header layout, little-endian: bytes 0–3 spell RPUS, byte 4 is the type, byte 5 the flags,
     * 6–7 width, 8–9 height, 10–11 the source rotation, 16–23 the timestamp and 24–27 the payload
     * length. The payload buffer starts at 512 KiB and grows to the largest packet seen, up to 16
     * MiB.
     */
    private void streamLoop(Session active) {
        InputStream in = active.in;
        byte[] header = new byte[32];
        ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        byte[] payload = new byte[512 * 1024];
        try {
            while (active.running && session == active) {
                readFully(in, header, 0, 32);
                if (header[0] != 'R' || header[1] != 'P' || header[2] != 'U' || header[3] != 'S') {
                    throw new IOException("Invalid RPUS header");
                }
                // Every valid header updates lastPacketAt, which feeds the 8 s watchdog and the
                // 2.5 s status checks.
                active.lastPacketAt = SystemClock.elapsedRealtime();
                int type = header[4] & 0xff;
                int flags = header[5] & 0xff;
                int width = h.getShort(6) & 0xffff;
                int height = h.getShort(8) & 0xffff;
                int sourceTurns = h.getShort(10) & 0xffff;
                long timestamp = h.getLong(16);
                int payloadLen = h.getInt(24);
                if (payloadLen < 0 || payloadLen > 16 * 1024 * 1024) {
                    throw new IOException("Invalid RPUS payload_len: " + payloadLen);
                }
                if (payloadLen > payload.length) payload = new byte[payloadLen];
                // Each payload is read in full, even for types that are later ignored, so the next
                // header stays aligned.
                if (payloadLen > 0) readFully(in, payload, 0, payloadLen);
                // Type 5 payloads go straight to media.audio without taking decoderLock.
                if (type == 5) { media.audio(payload, payloadLen); continue; }
                // Type 6 passes its header flags to media.hostRequests on the main thread, and
                // refreshes the status if media was unavailable before.
                if (type == 6) {
                    uiHandler.post(() -> {
                        if (session != active || !active.running) return;
                        boolean wasUnavailable = !media.available();
                        media.hostRequests(flags);
                        if (wasUnavailable) updateControls();
                    });
                    continue;
                }
                if (type == PKT_VIDEO_H264 || type == PKT_VIDEO_HEVC
                        || type == PKT_CONFIG) {
                    // Geometry is updated before taking the lock; a CONFIG then takes its width
                    // and height from its payload but keeps the rotation set here.
                    updateVideoGeometry(width, height, VideoGeometry.turns(sourceTurns));
                }
                synchronized (decoderLock) {
                    // Checked again inside the lock because closeAccessory may have run since the
                    // loop condition was tested.
                    if (session != active || !active.running) break;
                    switch (type) {
                        case PKT_CONFIG: handleConfigPacket(payload, payloadLen); break;
                        case PKT_VIDEO_H264: case PKT_VIDEO_HEVC:
                            handleVideoPacket(type == PKT_VIDEO_HEVC ? CODEC_HEVC : CODEC_H264,
                                    payload, payloadLen, timestamp, flags); break;
                        case PKT_PING:
                            // Echoes the ping timestamp unchanged, then drains any decoder output
                            // ready.
                            sendPongPacket(timestamp);
                            drainDecoder(0);
                            break;
                        case PKT_FRAME_STATS:
                            // Accepted only as a 16-byte payload whose int at offset 4 is
                            // positive; the int at offset 0 is stored as thousandths of a frame
                            // per second, with negative values raised to 0.
                            if (payloadLen == 16
                                    && ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN)
                                    .getInt(4) > 0) {
                                sourceFpsMilli = Math.max(0, ByteBuffer.wrap(payload)
                                        .order(ByteOrder.LITTLE_ENDIAN).getInt(0));
                                sourceStatsAt = SystemClock.elapsedRealtime();
                            }
                            break;
                    }
                }
            }
        } catch (IOException e) {
            // Errors after a deliberate close or a session replacement are not reported.
            if (active.running && session == active) {
                Log.e("CyriRioUsb", "USB read failed", e);
                updateStatus("画面连接已断开: " + e.getMessage());
            }
        } finally {
            // The session is always closed here, and if it is still current it is torn down on the
            // main thread so reconnect can start.
            active.close();
            uiHandler.post(() -> { if (session == active) closeAccessory(); });
        }
    }

    /**
     * Runs under decoderLock. The 16-byte fixed part holds codec in byte 0, fps in byte 1, bitrate
     * in kbps at 4, and width and height at 8 and 12; the rest is codec configuration data. For
     * example, a bitrate of 8000 is shown as 8 Mbps.
     */
    private void handleConfigPacket(byte[] payload, int payloadLen) {
        if (payloadLen < 16) return;
        ByteBuffer config = ByteBuffer.wrap(payload, 0, payloadLen)
                .order(ByteOrder.LITTLE_ENDIAN);
        int codec = config.get(0) & 0xff;
        int fps = config.get(1) & 0xff;
        int bitrate = config.getInt(4);
        streamCodec = codec;
        streamFps = fps;
        streamBitrateKbps = bitrate;
        // Sets vmWidth and vmHeight synchronously when positive, so the decoder below is
        // configured with the new size.
        updateVideoGeometry(config.getInt(8), config.getInt(12), videoTurns);
        // An unsupported codec releases the decoder and records an error; the factory is kept.
        if (codec != CODEC_H264 && codec != CODEC_HEVC) {
            releaseDecoder();
            decoderError = "手机不支持此视频编码，请选择 H.264 或 HEVC";
        } else {
            configureVideoDecoder(codec, vmWidth, vmHeight, fps, payload, 16, payloadLen - 16);
            // The display mode can only be changed on the main thread.
            uiHandler.post(() -> requestDisplayRate(fps));
        }
        updateStatus("USB 直连 " + vmWidth + "x" + vmHeight + " @ " + fps
                + "fps (" + bitrate / 1000 + " Mbps)");
    }

    private static String codecName(int codec) {
        return codec == CODEC_HEVC ? "HEVC" : "H.264";
    }

    /**
     * Among modes with the active resolution, it picks the highest rate not above fps + 0.5, or
     * the lowest rate if every rate is above that. For example, fps 60 with modes 60, 90 and 120
     * picks 60, and fps 30 with modes 60 and 120 picks 60. A missing display returns before
     * displayFps is set, so a later call tries again.
     */
    private void requestDisplayRate(int fps) {
        if (displayFps == fps || fps <= 0) return;
        Display display = surfaceView.getDisplay();
        if (display == null) return;
        Display.Mode active = display.getMode();
        Display.Mode best = null;
        for (Display.Mode mode : display.getSupportedModes()) {
            if (mode.getPhysicalWidth() != active.getPhysicalWidth()
                    || mode.getPhysicalHeight() != active.getPhysicalHeight()) continue;
            if (best == null
                    || (mode.getRefreshRate() <= fps + 0.5f
                    && mode.getRefreshRate() > best.getRefreshRate())
                    || (best.getRefreshRate() > fps + .5f
                    && mode.getRefreshRate() < best.getRefreshRate())) best = mode;
        }
        if (best != null) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.preferredDisplayModeId = best.getModeId();
            getWindow().setAttributes(params);
        }
        displayFps = fps;
    }

    /**
     * Without a valid surface it returns, leaving decoder null, so video packets are dropped until
     * a later CONFIG arrives with a surface present.
     */
    private void configureVideoDecoder(int codec, int width, int height, int fps,
            byte[] config, int offset, int length) {
        final Surface surface = renderSurface;
        if (surface == null || !surface.isValid()) return;
        byte[] decoderConfig = length > 0
                ? Arrays.copyOfRange(config, offset, offset + length) : new byte[0];
        int turns = videoTurns;
        // An open decoder from a factory with matching parameters is kept; a matching factory is
        // also reused to reopen, and only a mismatch builds a new factory.
        boolean compatible = decoderFactory != null && decoderFactory.matches(codec,
                width, height, fps, turns, decoderConfig);
        if (decoder != null && compatible) return;
        releaseDecoder();
        if (!compatible) decoderFactory = new VideoDecoderFactory(codec, width, height,
                fps, turns, decoderConfig);
        decoder = decoderFactory.open(surface);
        decoderDiagnostic = decoderFactory.diagnostic();
        // A fresh decoder waits for a key frame; on failure the factory's message becomes
        // decoderError and is shown as status.
        if (decoder != null) {
            decoderCodec = codec;
            decoderTurns = turns;
            decoderNeedsKeyframe = true;
            decoderError = "";
            Log.i("CyriRioUsb", decoderDiagnostic);
        } else {
            decoderError = decoderFactory.failureMessage();
            Log.e("CyriRioUsb", decoderDiagnostic);
            updateStatus(decoderError);
        }
    }

    /**
     * Every caller holds decoderLock. The factory is told which stage failed before the decoder is
     * released, the factory's stored configuration is used to reopen, and a keyframe is requested
     * because the new decoder drops non-key packets.
     */
    private void decoderFailed(String stage, Throwable error) {
        Log.e("CyriRioUsb", "Decoder " + stage + " failure", error);
        VideoDecoderFactory factory = decoderFactory;
        if (factory != null) factory.rejectActive(stage, error);
        releaseDecoder();
        // Reopen from the stored config after rejecting the failed decoder.
        if (factory != null) {
            configureVideoDecoder(factory.codec, factory.width, factory.height,
                    factory.fps, factory.config, 0, factory.config.length);
        }
        sendKeyframeRequest();
    }
    private void handleVideoPacket(int codec, byte[] data, int length, long timestamp, int flags) {
        // Drops the packet when there is no decoder, the codec or rotation no longer matches, or a
        // key frame is still needed and flag bit 0 is clear.
        if (decoder == null || decoderCodec != codec || decoderTurns != videoTurns
                || (decoderNeedsKeyframe && (flags & 1) == 0)) return;
        try {
            // Waits up to 4 ms for an input buffer; if none is free, the packet is lost, so the
            // decoder waits for a new key frame and one is requested.
            int input = decoder.dequeueInputBuffer(4000);
            if (input >= 0) {
                ByteBuffer buffer = decoder.getInputBuffer(input);
                if (buffer == null) throw new IOException("Decoder returned no input buffer");
                buffer.clear();
                if (length > buffer.remaining()) {
                    throw new IOException("Video packet exceeds decoder input capacity: "
                            + length + "/" + buffer.remaining());
                }
                buffer.put(data, 0, length);
                // Flag bit 0 becomes the codec's key-frame flag, and the header timestamp becomes
                // the presentation time.
                int decoderFlags = (flags & 1) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                decoder.queueInputBuffer(input, 0, length, timestamp, decoderFlags);
                decoderNeedsKeyframe = false;
            } else {
                decoderNeedsKeyframe = true;
                sendKeyframeRequest();
            }
            drainDecoder(0);
        } catch (Exception | LinkageError error) {
            decoderFailed("input", error);
        }
    }

    /**
     * Releases every ready output buffer with render set, so each decoded frame is shown. The
     * timeout applies only to the first dequeue, and format or buffer change codes just continue
     * the loop.
     */
    private void drainDecoder(long timeoutUs) {
        if (decoder == null) return;
        try {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (true) {
                int output = decoder.dequeueOutputBuffer(info, timeoutUs);
                if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED
                        || output == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    timeoutUs = 0;
                    continue;
                }
                if (output < 0) break;
                decoder.releaseOutputBuffer(output, true);
                Session current = session;
                // Marks the current session as rendered, which lets updateControls hide the
                // waiting panel.
                if (current != null) current.videoRendered = true;
                timeoutUs = 0;
            }
        } catch (Exception | LinkageError error) {
            decoderFailed("output", error);
        }
    }

    private void releaseDecoder() {
        if (decoder != null) {
            // The codec is released through the factory's static helper and the field cleared, so
            // later calls do nothing.
            VideoDecoderFactory.release(decoder);
            decoder = null;
        }
    }

    private boolean handleTouch(View view, MotionEvent event) {
        // A mismatch with the current stream or expected view size ends any gesture in progress
        // and consumes the event unmapped.
        int turns = appliedTurns;
        int width = appliedWidth;
        int height = appliedHeight;
        // Touches are mapped only while the view matches the applied geometry.
        int[] expected = VideoGeometry.fit(VideoGeometry.displayWidth(width, height, turns),
                VideoGeometry.displayHeight(width, height, turns),
                videoRoot.getWidth(), videoRoot.getHeight());
        if (turns != videoTurns || width != vmWidth || height != vmHeight
                || view.getWidth() != expected[0] || view.getHeight() != expected[1]) {
            releaseTouches();
            return true;
        }
        int action = event.getActionMasked();
        // Events after a rejected or ended gesture are ignored until the next ACTION_DOWN.
        if (action == MotionEvent.ACTION_DOWN) touchGestureActive = true;
        else if (!touchGestureActive) return true;
        int count = event.getPointerCount();
        int viewWidth = Math.max(1, view.getWidth());
        int viewHeight = Math.max(1, view.getHeight());
        // When pointer 0 lifts while others remain, pointer 1 becomes the first coordinate so the
        // finger still down keeps its position.
        int actionIndex = action == MotionEvent.ACTION_POINTER_UP
                && event.getActionIndex() == 0 && count > 1 ? 1 : 0;
        int[] first = VideoGeometry.touch(event.getX(actionIndex), event.getY(actionIndex), viewWidth,
                viewHeight, width, height, turns);
        int x0 = first[0];
        int y0 = first[1];
        int x1 = 0, y1 = 0;
        // At most two pointers are sent; a pointer-up frame carries only the one that remains.
        int pointerCount = count >= 2 && action != MotionEvent.ACTION_POINTER_UP ? 2 : 1;
        if (pointerCount == 2) {
            int[] second = VideoGeometry.touch(event.getX(1), event.getY(1), viewWidth,
                    viewHeight, width, height, turns);
            x1 = second[0];
            y1 = second[1];
        }
        int remoteAction;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: remoteAction = TOUCH_DOWN; break;
            case MotionEvent.ACTION_MOVE: remoteAction = TOUCH_MOVE; break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Up and cancel end the gesture with zero pointers.
                touchGestureActive = false; pointerCount = 0; remoteAction = TOUCH_UP; break;
            case MotionEvent.ACTION_POINTER_UP:
                // A pointer lifting is sent as a one-pointer move, so the remote gesture continues
                // instead of ending.
                remoteAction = TOUCH_MOVE; pointerCount = 1; break;
            default: return true;
        }
        sendInputFrame(IN_TOUCH, remoteAction, pointerCount, x0, y0,
                x1, y1, System.nanoTime() / 1000);
        return true;
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed on key down and handled on key up, so a cancelled press does nothing.
        if (keyCode == KeyEvent.KEYCODE_BACK) return true;
        // When media plays through the phone, the volume keys change the local volume; otherwise
        // they are sent as remote key down and up.
        if (media.usesPhoneAudio() && (keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            return super.onKeyDown(keyCode, event);
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            sendKeyPacket(keyCode, KEY_DOWN);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!event.isCanceled()) handlePhoneBack();
            return true;
        }
        if (media.usesPhoneAudio() && (keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            return super.onKeyUp(keyCode, event);
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            sendKeyPacket(keyCode, KEY_UP);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    private void sendKeyPacket(int keyCode, int action) {
        sendInputFrame(IN_KEY, action, 1, keyCode, 0, 0, 0,
                System.nanoTime() / 1000);
    }

    private void sendKeyframeRequest() {
        sendInputFrame(IN_KEYFRAME_REQ, 0, 0, 0, 0, 0, 0,
                System.nanoTime() / 1000);
    }

    private void sendPongPacket(long timestampUs) {
        sendInputFrame(IN_PONG, 0, 0, 0, 0, 0, 0, timestampUs);
    }

    /**
     * Frame layout, little-endian: bytes 0–3 spell RPUT, then type, action and pointer count, byte
     * 7 and four 16-bit coordinates at 8–15, and a microsecond timestamp at 16. Coordinates keep
     * only their low 16 bits, so -1 becomes 0xffff. A frame built while no running session exists
     * is dropped.
     */
    private void sendInputFrame(int type, int action, int pointerCount,
            int x0, int y0, int x1, int y1, long timestampUs) {
        byte[] packet = new byte[24];
        ByteBuffer out = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
        packet[0] = 'R'; packet[1] = 'P'; packet[2] = 'U'; packet[3] = 'T';
        packet[4] = (byte) type;
        packet[5] = (byte) action;
        packet[6] = (byte) pointerCount;
        // Touch frames set the high bit plus appliedTurns, the rotation their coordinates were
        // mapped with; other frames carry 0.
        packet[7] = (byte) (type == IN_TOUCH ? (0x80 | appliedTurns) : 0);
        out.putShort(8, (short) (x0 & 0xffff));
        out.putShort(10, (short) (y0 & 0xffff));
        out.putShort(12, (short) (x1 & 0xffff));
        out.putShort(14, (short) (y1 & 0xffff));
        out.putLong(16, timestampUs);
        Session active = session;
        // Frames are handed to the session's writer rather than written on the calling thread.
        if (active != null && active.running) active.writer.offer(packet);
    }

    /**
     * Loops until exactly length bytes are read, and throws EOFException if the stream ends first;
     * a length of 0 returns at once.
     */
    private static void readFully(InputStream in, byte[] out, int offset, int length) throws IOException {
        int read = 0;
        while (read < length) {
            int n = in.read(out, offset + read, length - read);
            if (n < 0) throw new EOFException("EOF");
            read += n;
        }
    }

    /**
     * Bounds value to the range min to max; if min exceeds max, min is returned.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * May be called from any thread; the update is posted, and a repeat of the current message is
     * skipped, so logging and refresh happen only when the text changes.
     */
    private void updateStatus(String text) {
        uiHandler.post(() -> {
            if (destroyed || text.equals(connectionMessage)) return;
            Log.i("CyriRioUsb", text);
            connectionMessage = text;
            updateControls();
        });
    }

    private static final class Session {
        /**
         * running goes false on close, which ends the reader loop and stops outgoing frames;
         * lastPacketAt stays 0 until the first header, and videoRendered is set by drainDecoder.
         */
        volatile boolean running = true;
        volatile long lastPacketAt;
        volatile boolean videoRendered;
        /**
         * Baseline for the watchdog before any packet has arrived.
         */
        final long openedAt = SystemClock.elapsedRealtime();
        final Closeable transport;
        final InputStream in;
        final OutputStream out;
        final OrderedUsbWriter writer;

        Session(ParcelFileDescriptor descriptor, Consumer<Session> onFailure) {
            // USB uses one file descriptor for both directions, with the input side wrapped in
            // AccessoryInputStream.
            this(descriptor, new AccessoryInputStream(
                            new FileInputStream(descriptor.getFileDescriptor())),
                    new FileOutputStream(descriptor.getFileDescriptor()),
                    onFailure);
        }

        Session(Closeable transport, InputStream in, OutputStream out,
                Consumer<Session> onFailure) {
            this.transport = transport;
            this.in = in;
            this.out = out;
            // The failure callback passes this session, so failConnection can ignore failures from
            // sessions already replaced.
            writer = new OrderedUsbWriter(out, () -> onFailure.accept(this));
        }

        void close() {
            // Marks the session stopped before closing the writer and transport; a failure while
            // closing the transport is ignored.
            running = false;
            writer.close();
            try { transport.close(); } catch (IOException ignored) {}
        }
    }

    /** Keeps API 33 callback types out of older runtime paths. */
    private static final class BackApi33 {
        /**
         * Returns a Runnable that unregisters the same callback instance; onDestroy runs it.
         */
        static Runnable register(Activity activity, Runnable action) {
            // Adapts the plain Runnable to the platform callback interface.
            OnBackInvokedCallback callback = action::run;
            activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
            return () -> activity.getOnBackInvokedDispatcher()
                    .unregisterOnBackInvokedCallback(callback);
        }
    }
}
