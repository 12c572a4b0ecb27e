/*
 * Floating overlay that draws a half-hidden round handle docked to the left or right edge and, on
 * tap, opens a scrollable drop-down of toggles, navigation-key buttons and entries that call back
 * through Actions. The handle can be dragged; on release it snaps to the nearer side, and the side
 * plus a 0–1 vertical fraction are saved in SharedPreferences. The handle and menu are re-placed
 * whenever the view's size or window insets change. Device permission switches live in a Dialog
 * built on demand. refresh() copies state from ControllerMedia and Actions into the switches under
 * a syncing flag, so those writes are not sent back as user changes.
 */
package dev.cyririo.usbclient;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Collections;

/** Movable controller bubble with a drop-down menu for navigation keys and device permission switches. */
final class ControllerBubble extends FrameLayout {
  private static final int INK = 0xff252c39;
  private static final int ACCENT = 0xffb94455;
  private static final int MUTED = 0xff758093;
  private static final int LINE = 0xffe4e8ee;

  /**
   * Host callbacks. The menu only reads pinned() while refreshing; every other method is called in
   * response to a user tap.
   */
  interface Actions {
    boolean pinned();

    void pin(boolean pinned);

    void key(int keyCode);

    void wifi();

    void refreshFrame();

    void exit();
  }

  private final Activity activity;
  private final ControllerMedia media;
  private final Actions actions;

  /**
   * Holds the dock side, the vertical fraction and the status-strip visibility. It is read once in
   * the constructor and written when a drag ends or the strip toggle changes.
   */
  private final SharedPreferences position;
  private final Bubble bubble;
  private final TextView statusStrip;
  private final ScrollView menu;
  private final LinearLayout content;
  private final View outside;
  private final Switch pinSwitch;
  private final Switch statusSwitch;
  private final TextView deviceEntry;
  /**
   * permissions, speakerRoute and deviceConnection exist only while the device dialog is open. Its
   * dismiss listener sets them back to null, so each use checks for null first.
   */
  private Switch[] permissions;
  private Switch speakerRoute;
  private TextView deviceConnection;
  private Dialog deviceDialog;
  private final LinearLayout footer;
  private final LinearLayout exitConfirm;

  /**
   * Kept so that a newly built dialog starts with the current text and so that an identical update
   * is skipped.
   */
  private String connectionText = "等待 USB 连接";
  private boolean connected;
  private boolean dockRight;
  /**
   * Bubble top as a fraction between minY() and maxY(), from 0 at the top to 1 at the bottom, so
   * the position survives rotation and resizing.
   */
  private float verticalFraction;
  private boolean open;
  /**
   * True only inside refresh(), so switch listeners ignore the state changes that refresh() makes
   * itself.
   */
  private boolean syncing;
  private boolean statusVisible;
  /**
   * False until the first layout. After that, the layout listener re-docks only when the size
   * changes.
   */
  private boolean positioned;
  private int safeLeft;
  private int safeTop;
  private int safeRight;
  private int safeBottom;

  ControllerBubble(Activity activity, ControllerMedia media, Actions actions) {
    super(activity);
    this.activity = activity;
    this.media = media;
    this.actions = actions;
    position = activity.getSharedPreferences("controller-bubble-position", Activity.MODE_PRIVATE);
    dockRight = position.getBoolean("right", true);
    verticalFraction = position.getFloat("vertical", 0.32f);
    // A stored NaN or infinity would spread into every later position, so it falls back to the
    // default before being clamped to 0..1.
    if (!Float.isFinite(verticalFraction)) verticalFraction = 0.32f;
    verticalFraction = Math.max(0f, Math.min(1f, verticalFraction));
    statusVisible = position.getBoolean("status-strip", false);
    setClipChildren(false);
    setClipToPadding(false);

    // Order of addView sets the drawing and touch order: strip, outside catcher, menu, then the
    // bubble last so it stays on top and can still be tapped while the menu is open.
    statusStrip = text(connectionText, 11, 0xffffffff, false);
    statusStrip.setPadding(dp(10), dp(6), dp(10), dp(6));
    statusStrip.setBackground(shape(0xb8252c39, 7, 0));
    statusStrip.setContentDescription("控制器连接信息条");
    statusStrip.setVisibility(statusVisible ? View.VISIBLE : View.GONE);
    addView(
        statusStrip,
        new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

    // Full-size view behind the menu. While it is visible, a tap anywhere off the menu closes the
    // menu.
    outside = new View(activity);
    outside.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    outside.setOnClickListener(v -> dismiss());
    outside.setVisibility(View.GONE);
    addView(
        outside,
        new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

    menu = new ScrollView(activity);
    menu.setContentDescription("控制器下拉菜单");
    menu.setVerticalScrollBarEnabled(false);
    menu.setBackground(shape(0xffffffff, 10, LINE));
    menu.setElevation(dp(4));
    menu.setClipToOutline(true);
    menu.setVisibility(View.GONE);
    content = new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(dp(10), dp(4), dp(10), dp(4));
    menu.addView(
        content, new ScrollView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    // The initial width is only a starting value; placeMenu() overwrites the size and margins each
    // time it runs.
    addView(menu, new FrameLayout.LayoutParams(dp(216), LayoutParams.WRAP_CONTENT));

    pinSwitch = toggle(content, "Pin", "固定前台", actions::pin);
    divider(content);
    LinearLayout nav = horizontal();
    nav(nav, "返回", KeyEvent.KEYCODE_BACK);
    nav(nav, "主页", KeyEvent.KEYCODE_HOME);
    nav(nav, "多任务", KeyEvent.KEYCODE_APP_SWITCH);
    content.addView(nav, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(48)));
    divider(content);
    // Saves the choice, shows or hides the strip, re-places it, and asks the parent to recompute
    // the transparent area because the visible region changed.
    statusSwitch = toggle(content, "连接信息条", "连接信息条", checked -> {
      statusVisible = checked;
      position.edit().putBoolean("status-strip", checked).apply();
      statusStrip.setVisibility(checked ? View.VISIBLE : View.GONE);
      placeStatus();
      redrawOverlay();
    });
    // refresh() hides this entry whenever media reports that it is unavailable.
    deviceEntry = action("设备授权   ›", INK, this::showDevices);
    deviceEntry.setGravity(Gravity.CENTER_VERTICAL);
    deviceEntry.setContentDescription("设备授权");
    content.addView(deviceEntry, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(46)));
    divider(content);
    content.addView(
        action(
            "Wi-Fi 连接",
            INK,
            () -> {
              dismiss();
              actions.wifi();
            }),
        new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(44)));
    footer = horizontal();
    footer.addView(
        action(
            "刷新画面",
            MUTED,
            () -> {
              actions.refreshFrame();
              dismiss();
            }),
        weighted());
    footer.addView(action("退出", ACCENT, this::showExit), weighted());
    content.addView(footer);

    // Two-step exit: showExit() swaps the footer for this row. The first button swaps back and
    // re-places the menu, because the menu's height changes.
    exitConfirm = new LinearLayout(activity);
    exitConfirm.setOrientation(LinearLayout.VERTICAL);
    TextView confirmText = text("退出后虚拟机继续运行", 11, MUTED, false);
    confirmText.setGravity(Gravity.CENTER);
    exitConfirm.addView(confirmText);
    LinearLayout confirm = horizontal();
    confirm.addView(
        action(
            "继续使用",
            INK,
            () -> {
              exitConfirm.setVisibility(View.GONE);
              footer.setVisibility(View.VISIBLE);
              placeMenu();
            }),
        weighted());
    confirm.addView(action("确认退出", ACCENT, actions::exit), weighted());
    exitConfirm.addView(confirm);
    exitConfirm.setVisibility(View.GONE);
    content.addView(exitConfirm);

    bubble = new Bubble();
    bubble.setContentDescription("控制器菜单，拖动可移动");
    // Taps only. onTouchEvent calls performClick() when a touch ends without having become a drag.
    bubble.setOnClickListener(
        v -> {
          if (open) {
            dismiss();
          } else {
            show();
          }
        });
    addView(bubble, new FrameLayout.LayoutParams(dp(48), dp(48)));
    // Runs after every layout pass. Without the early return, each pass would re-dock the bubble
    // and reset its params. Example: the first layout sets positioned; a later pass at the same
    // size returns at once; a rotation that changes the width re-docks.
    addOnLayoutChangeListener(
        (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
          boolean resized = right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop;
          if (positioned && !resized) return;
          positioned = true;
          // While a finger holds the bubble, it follows the finger, so docking is skipped.
          if (!bubble.touching()) dock();
          placeStatus();
          placeMenu();
        });
    setOnApplyWindowInsetsListener(
        (view, insets) -> {
          // From Android R, the insets ignore visibility, so hiding the system bars does not move
          // the bubble. Earlier versions use stable insets, widened by the cutout's top and bottom
          // safe insets.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets safe =
                insets.getInsetsIgnoringVisibility(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            safeLeft = safe.left;
            safeTop = safe.top;
            safeRight = safe.right;
            safeBottom = safe.bottom;
          } else {
            safeLeft = insets.getStableInsetLeft();
            safeTop = insets.getStableInsetTop();
            safeRight = insets.getStableInsetRight();
            safeBottom = insets.getStableInsetBottom();
            if (insets.getDisplayCutout() != null) {
              safeTop = Math.max(safeTop, insets.getDisplayCutout().getSafeInsetTop());
              safeBottom = Math.max(safeBottom, insets.getDisplayCutout().getSafeInsetBottom());
            }
          }
          // Posted so docking and placement run after the new insets are stored and the view has a
          // size.
          post(
              () -> {
                if (!bubble.touching()) dock();
                placeStatus();
                placeMenu();
              });
          return insets;
        });
  }

  void connection(boolean connected, String target) {
    boolean changed = this.connected != connected;
    this.connected = connected;
    // Newlines in the target become spaces so it reads as one line after the status prefix.
    String next = (connected ? "已连接" : "等待连接") + "  " + target.replace('\n', ' ');
    if (!connectionText.equals(next)) {
      connectionText = next;
      statusStrip.setText(connectionText);
      if (deviceConnection != null) deviceConnection.setText(connectionText);
    }
    // The bubble is repainted only when the connected flag flips, not on every text change.
    if (changed) bubble.invalidate();
  }

  void refresh() {
    // Does nothing unless the menu or the device dialog is showing; both pull fresh state when
    // they open.
    if (!open && deviceDialog == null) return;
    syncing = true;
    syncChecked(pinSwitch, actions.pinned());
    syncChecked(statusSwitch, statusVisible);
    deviceEntry.setVisibility(media.available() ? View.VISIBLE : View.GONE);
    if (permissions != null) {
      for (int index = 0; index < permissions.length; index++) {
        syncChecked(permissions[index], media.permissionSelected(index));
        permissions[index].setEnabled(media.available());
      }
      syncChecked(speakerRoute, media.prefersSpeaker());
      // The speaker preference can be changed only when media is available and permission index 0,
      // the first dialog label, is selected.
      speakerRoute.setEnabled(media.available() && media.permissionSelected(0));
    }
    syncing = false;
    // Posted because the device entry's visibility may have changed the menu's height.
    if (open) post(this::placeMenu);
  }

  boolean isOpen() {
    return open;
  }

  void show() {
    // Always opens showing the footer rather than a leftover exit confirmation. refresh() runs
    // before placeMenu() so the measurement uses the current entry visibility.
    open = true;
    outside.setVisibility(View.VISIBLE);
    menu.setVisibility(View.VISIBLE);
    exitConfirm.setVisibility(View.GONE);
    footer.setVisibility(View.VISIBLE);
    refresh();
    placeMenu();
    bubble.invalidate();
    redrawOverlay();
  }

  /**
   * Leaves the exit confirmation as it is; show() resets it on the next open.
   */
  void dismiss() {
    open = false;
    menu.setVisibility(View.GONE);
    outside.setVisibility(View.GONE);
    bubble.invalidate();
    redrawOverlay();
  }

  void showExit() {
    if (!open) show();
    footer.setVisibility(View.GONE);
    exitConfirm.setVisibility(View.VISIBLE);
    // Posted so the menu is measured again after the footer and confirmation rows swap.
    post(this::placeMenu);
  }

  private void showDevices() {
    // Closes the menu first. A second call while the dialog exists returns without doing anything.
    // Each opening builds new switches, which the dismiss listener releases.
    dismiss();
    if (deviceDialog != null) return;
    Dialog dialog = new Dialog(activity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setOwnerActivity(activity);
    LinearLayout panel = new LinearLayout(activity);
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setPadding(dp(18), dp(10), dp(18), dp(10));
    panel.setBackground(shape(0xffffffff, 18, LINE));
    LinearLayout title = horizontal();
    title.addView(text("设备授权", 17, INK, true), new LinearLayout.LayoutParams(0, dp(48), 1f));
    TextView close = action("×", MUTED, dialog::dismiss);
    close.setTextSize(24);
    close.setContentDescription("关闭设备授权");
    title.addView(close, new LinearLayout.LayoutParams(dp(44), dp(48)));
    panel.addView(title);
    deviceConnection = text(connectionText, 11, MUTED, false);
    deviceConnection.setPadding(0, 0, 0, dp(10));
    panel.addView(deviceConnection);
    divider(panel);
    // Each label's array index is the index passed to media.selectPermission and
    // permissionSelected; refresh() treats index 0 as the gate for the speaker switch.
    permissions = new Switch[5];
    String[] labels = {"声音播放到手机", "麦克风", "摄像头", "手电筒", "重力感应与陀螺仪"};
    for (int index = 0; index < labels.length; index++) {
      int item = index;
      permissions[index] =
          toggle(
              panel,
              labels[index],
              labels[index],
              checked -> {
                media.selectPermission(item, checked);
                // Re-reads state from media so every switch shows what media recorded, including
                // whether the speaker switch is enabled.
                refresh();
              });
    }
    speakerRoute = toggle(panel, "手机扬声器优先", "手机扬声器优先", checked -> {
      media.preferSpeaker(checked);
      refresh();
    });
    TextView hint = text("开关用于授权；设备由虚拟机按需使用", 11, MUTED, false);
    hint.setPadding(0, dp(8), 0, dp(8));
    panel.addView(hint);
    ScrollView scroller = new ScrollView(activity);
    scroller.setFillViewport(false);
    scroller.addView(panel);
    dialog.setContentView(scroller);
    Window window = dialog.getWindow();
    if (window != null) {
      // A transparent window background lets the panel's rounded shape show, with a light dim
      // behind it.
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
      window.setDimAmount(0.18f);
    }
    dialog.setOnDismissListener(
        dismissed -> {
          deviceDialog = null;
          permissions = null;
          speakerRoute = null;
          deviceConnection = null;
          bubble.invalidate();
        });
    // Set before show() so the refresh() below sees the dialog and the bubble draws as
    // highlighted.
    deviceDialog = dialog;
    dialog.show();
    if (window != null) {
      // Width is 310dp at most and leaves a 16dp margin on each side of the safe width. Example at
      // density 2 with width 1080 and no insets: min(620, 1016) = 620.
      int width = Math.min(dp(310), getWidth() - safeLeft - safeRight - dp(32));
      panel.measure(
          MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
      // The panel is measured at that exact width to find its natural height, which is then
      // limited to the safe height. Example: natural height 900 in a view 800 tall gives 736, and
      // the scroller handles the rest.
      int height = Math.min(panel.getMeasuredHeight(), getHeight() - safeTop - safeBottom - dp(32));
      window.setLayout(width, height);
    }
    refresh();
    bubble.invalidate();
  }

  @Override
  protected void onDetachedFromWindow() {
    // Closes the dialog before the view leaves the window; its listener then clears the dialog
    // fields.
    if (deviceDialog != null) deviceDialog.dismiss();
    super.onDetachedFromWindow();
  }

  private void placeStatus() {
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) statusStrip.getLayoutParams();
    int left = safeLeft + dp(8);
    int top = safeTop + dp(4);
    // Params are set only when the margins change, because setLayoutParams requests another
    // layout.
    if (params.leftMargin != left || params.topMargin != top) {
      params.leftMargin = left;
      params.topMargin = top;
      statusStrip.setLayoutParams(params);
    }
    // Keeps an 8dp gap on each side of the safe width, but never less than 100dp.
    statusStrip.setMaxWidth(Math.max(dp(100), getWidth() - safeLeft - safeRight - dp(16)));
  }

  private void placeMenu() {
    // Skipped while the menu is closed or before the first layout, when there is nothing to
    // measure against.
    if (!open || getWidth() == 0 || getHeight() == 0) return;
    int width = Math.min(dp(216), getWidth() - safeLeft - safeRight - dp(16));
    int contentSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
    // Content is measured at the final width with no height limit to get its natural height, which
    // is then limited to the safe height.
    content.measure(contentSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    int maxHeight = getHeight() - safeTop - safeBottom - dp(16);
    int height = Math.min(maxHeight, content.getMeasuredHeight());
    int left =
        dockRight ? getWidth() - safeRight - width - dp(8) : safeLeft + dp(8);
    int top = bubble.getBottom() + dp(5);
    // Open above the bubble when the menu would run past the bottom edge.
    if (top + height > getHeight() - safeBottom - dp(8)) {
      // Example at density 2: view height 1000, no insets, bubble from 800 to 896, content 400
      // tall. 901+400 passes 984, so top = 800-400-10 = 390, which stays inside the clamp range
      // 16..584.
      top = bubble.getTop() - height - dp(5);
    }
    top =
        Math.round(
            clamp(
                top,
                safeTop + dp(8),
                getHeight() - safeBottom - height - dp(8)));
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) menu.getLayoutParams();
    // This runs from layout and insets callbacks, so unchanged geometry is left alone to avoid
    // requesting layouts over and over.
    if (params.width != width
        || params.height != height
        || params.leftMargin != left
        || params.topMargin != top) {
      params.width = width;
      params.height = height;
      params.leftMargin = left;
      params.topMargin = top;
      menu.setLayoutParams(params);
      redrawOverlay();
    }
  }

  /**
   * Lowest allowed bubble top: 8dp below the safe top.
   */
  private float minY() {
    return safeTop + dp(8);
  }

  private float maxY() {
    // Highest allowed top leaves the 48dp bubble plus 8dp above the safe bottom. It never falls
    // below minY(), so the range is never negative on a tiny view.
    return Math.max(minY(), getHeight() - safeBottom - dp(56));
  }

  private void dock() {
    if (getWidth() == 0 || getHeight() == 0) return;
    // The bubble sits flush with the safe edge on its docked side.
    float left = dockRight ? getWidth() - safeRight - dp(48) : safeLeft;
    // Example: minY 16, maxY 900, fraction 0.32 gives 16 + 0.32×884 = 298.88, which moveBubble
    // rounds to 299.
    moveBubble(left, minY() + verticalFraction * (maxY() - minY()));
  }

  private void moveBubble(float left, float top) {
    float minLeft = safeLeft;
    float maxLeft = getWidth() - safeRight - dp(48);
    // Both axes are clamped to the safe area, so a drag cannot push the bubble off screen.
    int x = Math.round(clamp(left, minLeft, maxLeft));
    int y = Math.round(clamp(top, minY(), maxY()));
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bubble.getLayoutParams();
    params.leftMargin = x;
    params.topMargin = y;
    bubble.setLayoutParams(params);
    // Setting margins affects later layouts; calling layout() directly moves the view now, so a
    // drag tracks the finger without waiting for a layout pass.
    bubble.layout(x, y, x + dp(48), y + dp(48));
    // Excludes the whole bubble from system edge gestures so a drag near the screen edge reaches
    // this view.
    bubble.setSystemGestureExclusionRects(
        Collections.singletonList(new Rect(0, 0, dp(48), dp(48))));
    bubble.invalidate();
    redrawOverlay();
  }

  private void redrawOverlay() {
    invalidate();
    if (getParent() != null) {
      // Asks the parent to recompute which parts of the window are transparent, since the
      // overlay's visible parts have just changed.
      getParent().requestTransparentRegion(this);
    }
  }

  private void savePosition() {
    // The side is chosen by comparing the bubble's centre with half the width. Example at density
    // 2 with width 1080: left 500 gives 548 ≥ 540, so it docks right.
    dockRight = bubble.getLeft() + dp(24) >= getWidth() / 2f;
    // Math.max(1f, …) avoids dividing by zero when the vertical range is empty.
    verticalFraction = (bubble.getTop() - minY()) / Math.max(1f, maxY() - minY());
    verticalFraction = Math.max(0f, Math.min(1f, verticalFraction));
    position.edit().putBoolean("right", dockRight).putFloat("vertical", verticalFraction).apply();
    // After saving, the bubble snaps to the chosen edge.
    dock();
  }

  private void syncChecked(Switch target, boolean checked) {
    // Calls setChecked only on a real difference, so the listener does not fire for no reason.
    if (target.isChecked() != checked) target.setChecked(checked);
  }

  private Switch toggle(
      LinearLayout parent, String label, String contentDescription, ToggleAction changed) {
    LinearLayout row = horizontal();
    row.addView(text(label, 14, INK, false), new LinearLayout.LayoutParams(0, dp(48), 1f));
    Switch item = new Switch(activity);
    item.setContentDescription(contentDescription);
    item.setShowText(false);
    item.setSplitTrack(false);
    item.setPadding(dp(8), 0, 0, 0);
    item.setSwitchMinWidth(dp(40));
    GradientDrawable track = shape(0xffcdd3dd, 14, 0);
    track.setSize(dp(40), dp(24));
    GradientDrawable thumb = shape(0xffffffff, 12, 0x15000000);
    thumb.setSize(dp(22), dp(22));
    item.setTrackDrawable(track);
    item.setThumbDrawable(thumb);
    // The state lists are checked in order: checked first, with the empty set as the fallback.
    item.setTrackTintList(
        new ColorStateList(
            new int[][] {
              new int[] {android.R.attr.state_checked}, new int[] {}
            },
            new int[] {ACCENT, 0xffcdd3dd}));
    item.setThumbTintList(ColorStateList.valueOf(0xffffffff));
    item.setOnCheckedChangeListener(
        (view, checked) -> {
          if (!syncing) changed.changed(checked);
        });
    row.addView(item, new LinearLayout.LayoutParams(dp(52), dp(48)));
    row.setOnClickListener(
        v -> {
          // A row tap goes around the switch's own touch handling, so the enabled check keeps
          // disabled switches from changing.
          if (item.isEnabled()) item.toggle();
        });
    row.setBackground(
        new RippleDrawable(
            ColorStateList.valueOf(0x08000000), null, shape(0xffffffff, 6, 0)));
    parent.addView(
        row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    return item;
  }

  private void nav(LinearLayout parent, String label, int key) {
    parent.addView(
        action(
            label,
            INK,
            () -> {
              actions.key(key);
              dismiss();
            }),
        new LinearLayout.LayoutParams(0, dp(48), 1f));
  }

  /**
   * Tappable centred text with a ripple, at least 44dp tall.
   */
  private TextView action(String label, int color, Runnable clickAction) {
    TextView view = text(label, 13, color, false);
    view.setGravity(Gravity.CENTER);
    view.setMinHeight(dp(44));
    view.setFocusable(true);
    view.setClickable(true);
    view.setBackground(
        new RippleDrawable(
            ColorStateList.valueOf(0x10000000), null, shape(0xffffffff, 6, 0)));
    view.setOnClickListener(v -> clickAction.run());
    return view;
  }

  private LinearLayout.LayoutParams weighted() {
    return new LinearLayout.LayoutParams(0, dp(44), 1f);
  }

  private LinearLayout horizontal() {
    LinearLayout layout = new LinearLayout(activity);
    layout.setOrientation(LinearLayout.HORIZONTAL);
    layout.setGravity(Gravity.CENTER_VERTICAL);
    return layout;
  }

  private void divider(LinearLayout parent) {
    View line = new View(activity);
    line.setBackgroundColor(LINE);
    parent.addView(line, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(1)));
  }

  private TextView text(String value, float sp, int color, boolean medium) {
    TextView view = new TextView(activity);
    view.setText(value);
    view.setTextSize(sp);
    view.setTextColor(color);
    view.setTypeface(Typeface.create(medium ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
    view.setGravity(Gravity.CENTER_VERTICAL);
    view.setIncludeFontPadding(false);
    return view;
  }

  /**
   * Radius is in dp. A stroke of 0 means no border; any other value draws a 1dp border in that
   * color.
   */
  private GradientDrawable shape(int color, float radius, int stroke) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(radius));
    if (stroke != 0) drawable.setStroke(dp(1), stroke);
    return drawable;
  }

  private int dp(float value) {
    // Converts dp to pixels using the display density, rounded to the nearest pixel.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private static float clamp(float value, float min, float max) {
    // If max is below min, the upper bound is raised to min, so the result is min. Example:
    // clamp(5, 10, 3) returns 10.
    return Math.max(min, Math.min(Math.max(min, max), value));
  }

  private interface ToggleAction {
    void changed(boolean checked);
  }

  /**
   * 48dp square handle. It draws its resting or highlighted look and tells a drag apart from a
   * tap.
   */
  private final class Bubble extends View {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Distance in pixels a touch must move before it counts as a drag.
     */
    final int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    /**
     * Id of the tracked pointer, or -1 when nothing is touching the bubble.
     */
    int pointer = -1;
    float downX;
    float downY;
    float originX;
    float originY;
    boolean dragging;

    Bubble() {
      super(activity);
      setClickable(true);
      setFocusable(true);
    }

    boolean touching() {
      return pointer >= 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      // Drawn fully when the menu is open, the bubble is touched or the device dialog is showing.
      boolean highlighted = open || touching() || deviceDialog != null;
      float r = dp(24);
      // At rest the circle is centred on the docked edge so only half of it shows.
      float cx = highlighted ? getWidth() / 2f : dockRight ? getWidth() : 0f;
      float cy = getHeight() / 2f;
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(highlighted ? 0xfffafbfd : 0x80fafbfd);
      canvas.drawCircle(cx, cy, r - dp(0.5f), paint);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(dp(1));
      paint.setColor(highlighted ? LINE : 0x55e4e8ee);
      canvas.drawCircle(cx, cy, r - dp(0.5f), paint);
      paint.setStrokeWidth(dp(1.8f));
      paint.setStrokeCap(Paint.Cap.ROUND);
      if (highlighted) {
        paint.setColor(ACCENT);
        canvas.drawRoundRect(cx - dp(13), cy - dp(9), cx + dp(13), cy + dp(9), dp(6), dp(6), paint);
        canvas.drawLine(cx - dp(9), cy, cx - dp(3), cy, paint);
        canvas.drawLine(cx - dp(6), cy - dp(3), cx - dp(6), cy + dp(3), paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx + dp(5), cy + dp(2), dp(1.5f), paint);
        canvas.drawCircle(cx + dp(9), cy - dp(2), dp(1.5f), paint);
      } else {
        // At rest, a small chevron near the visible half points away from the docked edge, toward
        // the screen.
        float edge = dockRight ? getWidth() - dp(10) : dp(10);
        float direction = dockRight ? -dp(4) : dp(4);
        paint.setColor(0xb3252c39);
        canvas.drawLine(edge - direction / 2f, cy - dp(5), edge + direction / 2f, cy, paint);
        canvas.drawLine(edge + direction / 2f, cy, edge - direction / 2f, cy + dp(5), paint);
      }
    }

    @Override
    public boolean performClick() {
      return super.performClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
      int action = event.getActionMasked();
      if (action == MotionEvent.ACTION_DOWN) {
        // Stops the parent from taking over the gesture. Raw screen coordinates are used because
        // the view moves under the finger, which would skew view-relative coordinates.
        getParent().requestDisallowInterceptTouchEvent(true);
        pointer = event.getPointerId(0);
        dragging = false;
        downX = event.getRawX();
        downY = event.getRawY();
        originX = getLeft();
        originY = getTop();
        setPressed(true);
        invalidate();
        redrawOverlay();
        return true;
      }
      // Events with no tracked pointer, such as those after a cancel, are consumed and ignored.
      if (pointer < 0) return true;
      int index = event.findPointerIndex(pointer);
      if (action == MotionEvent.ACTION_MOVE && index >= 0) {
        float dx = event.getRawX(index) - downX;
        float dy = event.getRawY(index) - downY;
        // Comparing squared distances avoids a square root. Example with slop 16: dx 10 and dy 13
        // give 269 > 256, so a drag starts and the menu closes.
        if (!dragging && dx * dx + dy * dy > slop * slop) {
          dragging = true;
          setPressed(false);
          dismiss();
        }
        if (dragging) moveBubble(originX + dx, originY + dy);
      } else if (action == MotionEvent.ACTION_POINTER_UP
          && event.getPointerId(event.getActionIndex()) == pointer) {
        // Hand the drag over to the remaining pointer.
        int other = event.getActionIndex() == 0 ? 1 : 0;
        pointer = event.getPointerId(other);
        // The new pointer's position and the current bubble position become the new reference, so
        // the bubble does not jump.
        downX = event.getRawX(other);
        downY = event.getRawY(other);
        originX = getLeft();
        originY = getTop();
      } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
        // The flag is captured before being cleared. A finished drag saves and snaps the bubble; a
        // plain ACTION_UP counts as a tap; a CANCEL does neither.
        boolean wasDragging = dragging;
        setPressed(false);
        pointer = -1;
        dragging = false;
        getParent().requestDisallowInterceptTouchEvent(false);
        if (wasDragging) savePosition();
        else if (action == MotionEvent.ACTION_UP) performClick();
        invalidate();
        redrawOverlay();
      }
      return true;
    }
  }
}
