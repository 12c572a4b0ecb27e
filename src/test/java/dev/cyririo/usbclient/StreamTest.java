package dev.cyririo.usbclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/** Job 5: config, decoder fallback, rendering, codec errors, ping/pong, frame stats, rotation. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.UsbLink.class, StreamTest.VendorDecoderFails.class})
public class StreamTest {
    @Test
    public void streamRendersHidesPanelAndShowsSourceFps() throws Exception {
        // Rig().usb() returns only once the status shows 1080 × 2400; the waits below then need
        // the panel to hide, the status to end with the source rate of 30.0 FPS, and the host to
        // print a pong.
        try (Rig rig = new Rig().usb()) {
            rig.await("panel hidden", () -> !rig.view("重新连接").isShown());
            rig.await("frame stats", () -> rig.status().endsWith("模拟器 30.0 FPS"));
            rig.awaitHost("pong ");
        }
    }

    @Test
    public void failedVendorDecoderFallsBackToTheNextOne() throws Exception {
        MediaCodecInfo.CodecCapabilities capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder
                .newBuilder().setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1080, 2400))
                .setIsEncoder(false).setColorFormats(new int[]{
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build();
        // A vendor AVC decoder that the phone lists but whose start the shadow makes throw.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.broken.avc.decoder")
                .setIsVendor(true).setCapabilities(capabilities).build());
        try (Rig rig = new Rig().usb()) {
            rig.await("decoder opened", () -> trace().contains("selected: "));
            // The broken decoder must be tried tuned and then compatible, both failing, before the
            // next decoder opens tuned; the whole trace is the failure message.
            assertTrue(trace(), trace().contains("c2.broken.avc.decoder/tuned start: IllegalStateException"));
            assertTrue(trace(), trace().contains("c2.broken.avc.decoder/compatible start"));
            assertTrue(trace(), trace().contains("selected: c2.vendor.avc.decoder/tuned"));
            rig.await("rendered", () -> !rig.view("重新连接").isShown());
        }
    }

    private static String trace() {
        // reduce keeps the later of each pair, so this yields the last matching line, or an empty
        // string before any.
        return ShadowLog.getLogsForTag("CyriRioUsb").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith("CyriRio Controller decoder diagnostic"))
                .reduce("", (first, later) -> later);
    }

    @Test
    public void unsupportedCodecAndBadConfigShowTheirErrors() throws Exception {
        // Resources close in reverse order, so the rig and its activity shut down before the
        // scripted host.
        try (ScriptedHost host = new ScriptedHost(); Rig rig = new Rig()) {
            rig.usb(host);
            host.config(9, 0, ScriptedHost.H264_CONFIG);
            rig.await("codec error", () -> rig.status().contains("手机不支持此视频编码，请选择 H.264 或 HEVC"));
            // For an unsupported codec the diagnostic copy button stays hidden.
            assertFalse(rig.view("复制解码诊断").isShown());

            // The same link takes a second CONFIG after the codec error, and this one's three
            // bytes fail as H.264 configuration.
            host.config(1, 0, new byte[]{1, 2, 3});
            rig.await("config error", () -> rig.status().contains("H.264 视频配置无效，请复制解码诊断。"));
            rig.await("diagnostic offered", () -> rig.view("复制解码诊断").isShown());
            rig.click("复制解码诊断");
            ClipboardManager clipboard = (ClipboardManager)
                    Phone.context().getSystemService(Context.CLIPBOARD_SERVICE);
            // Copying puts the diagnostic on the clipboard, and it must include the configuration.
            assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("configuration: "));
        }
    }

    @Test
    public void pingIsAnsweredAndRotationTurnsTheLayout() throws Exception {
        try (ScriptedHost host = new ScriptedHost(); Rig rig = new Rig()) {
            rig.usb(host);
            // Rotation 0x8001, one turn with the 0x8000 bit set, must switch the activity to
            // sensor landscape.
            host.config(1, 0x8001, ScriptedHost.H264_CONFIG);
            rig.await("landscape", () -> rig.activity.getRequestedOrientation()
                    == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            long ping = host.send(4, 0, 0x8001, new byte[0]);
            // next skips RPUT frames until one of type 4; the app's reply must carry the ping's
            // own timestamp back at byte 16.
            assertEquals(ping, host.next(4).getLong(16));
        }
    }

    /** A vendor decoder, listed first, that the phone lists but that refuses to start. */
    @Implements(MediaCodec.class)
    public static class VendorDecoderFails extends ShadowMediaCodec {
        private String name = "";

        @Implementation
        @Override
        protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
            this.name = name;
            super.__constructor__(name, nameIsType, encoder);
        }

        @Implementation
        @Override
        protected void native_start() {
            // Only start is refused, so the decoder can still be listed, created and configured
            // before it fails.
            if (name.startsWith("c2.broken.")) throw new IllegalStateException("vendor decoder refused to start");
            super.native_start();
        }
    }
}
