/*
 * Builds and starts a MediaCodec video decoder for one stream description, falling back through
 * the listed decoders and two parameter sets for each until one starts. The constructor validates
 * dimensions, splits the configuration with VideoCodecConfig and lists matching decoders: hardware
 * or vendor ones first, then software ones, then the platform default. open drives DecoderFallback
 * with a builder that creates, configures and starts each attempt. Each step appends to a text
 * trace that diagnostic returns, and failureMessage summarises why no decoder started.
 */
package dev.cyririo.usbclient;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class VideoDecoderFactory {
    /**
     * turns counts quarter turns; the trace and the rotation key use turns * 90 degrees.
     */
    final int codec, width, height, fps, turns;
    final byte[] config;
    private final String mime;
    private final DecoderFallback<MediaCodec> fallback;
    private final StringBuilder trace = new StringBuilder();
    private byte[][] buffers;
    private String configurationError;
    private int listed;

    VideoDecoderFactory(int codec, int width, int height, int fps, int turns, byte[] config) {
        this.codec = codec;
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.turns = turns;
        // Copied so matches compares against the bytes seen at construction.
        this.config = config.clone();
        mime = codec == 3 ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC;
        trace.append("CyriRio Controller decoder diagnostic\n")
                .append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append(" Android ")
                .append(Build.VERSION.RELEASE).append(" API ").append(Build.VERSION.SDK_INT).append('\n')
                .append(mime).append(' ').append(width).append('x').append(height)
                .append(" fps=").append(fps).append(" rotation=").append(turns * 90).append('\n');
        try {
            // The area cap rejects, for example, 16384 × 8192 (134,217,728 pixels), even though
            // each side is within 16384.
            if (width <= 0 || height <= 0 || width > 16384 || height > 16384 || (long) width * height > 67_108_864L) {
                throw new IllegalArgumentException("Invalid video dimensions");
            }
            buffers = VideoCodecConfig.buffers(codec, config);
        } catch (Exception error) {
            configurationError = describe(error);
            trace.append("configuration: ").append(configurationError).append('\n');
        }
        List<DecoderFallback.Candidate> candidates = new ArrayList<>();
        List<DecoderFallback.Candidate> software = new ArrayList<>();
        try {
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                try {
                    if (info.isEncoder()) continue;
                    boolean supports = false;
                    for (String type : info.getSupportedTypes()) if (mime.equalsIgnoreCase(type)) supports = true;
                    if (!supports) continue;
                    boolean lowLatency = false;
                    try {
                        // Low-latency support is queried only on API 30 and later; any error
                        // leaves it false.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            lowLatency = info.getCapabilitiesForType(mime)
                                    .isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency);
                        }
                    } catch (RuntimeException | LinkageError ignored) {}
                    String name = info.getName();
                    // A decoder counts as software by its name prefix or by isSoftwareOnly; a
                    // LinkageError from that call on older platforms is ignored.
                    boolean sw = name.toLowerCase(Locale.ROOT).startsWith("omx.google.")
                            || name.toLowerCase(Locale.ROOT).startsWith("c2.android.");
                    try { sw |= info.isSoftwareOnly(); } catch (RuntimeException | LinkageError ignored) {}
                    DecoderFallback.Candidate candidate = new DecoderFallback.Candidate(name, lowLatency);
                    if (sw) software.add(candidate); else candidates.add(candidate);
                    listed++;
                    trace.append("available: ").append(name).append(sw ? " software" : " hardware/vendor")
                            .append(" lowLatency=").append(lowLatency).append('\n');
                } catch (RuntimeException | LinkageError error) {
                    trace.append("codec entry: ").append(describe(error)).append('\n');
                }
            }
        } catch (RuntimeException | LinkageError error) {
            trace.append("codec enumeration: ").append(describe(error)).append('\n');
        }
        // Attempt order: non-software decoders in listing order, then software ones, then a null
        // name, for which createDecoderByType picks the default.
        candidates.addAll(software);
        candidates.add(new DecoderFallback.Candidate(null, false));
        fallback = new DecoderFallback<>(candidates);
    }

    /**
     * config is compared by content, so an equal but distinct array still matches.
     */
    boolean matches(int codec, int width, int height, int fps, int turns, byte[] config) {
        return this.codec == codec && this.width == width && this.height == height
                && this.fps == fps && this.turns == turns && Arrays.equals(this.config, config);
    }

    MediaCodec open(Surface surface) {
        // Invalid configuration or dimensions skip every attempt.
        if (configurationError != null) return null;
        // The fallback's trace callback is empty because this builder already logs each failure
        // together with its phase.
        return fallback.open(attempt -> {
            MediaCodec codec = null;
            boolean success = false;
            // Records how far the attempt got, so the trace shows whether create, configure or
            // start failed.
            String phase = "create";
            try {
                codec = attempt.candidate.name == null
                        ? MediaCodec.createDecoderByType(mime)
                        : MediaCodec.createByCodecName(attempt.candidate.name);
                MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
                if (turns != 0) format.setInteger(MediaFormat.KEY_ROTATION, turns * 90);
                // Compatible attempts omit frame rate, priority and low latency and set only size,
                // rotation and csd buffers.
                if (attempt.tuned) {
                    // A non-positive fps falls back to 60; priority 0 requests real-time priority.
                    format.setInteger(MediaFormat.KEY_FRAME_RATE, fps > 0 ? fps : 60);
                    format.setInteger(MediaFormat.KEY_PRIORITY, 0);
                    if (attempt.candidate.lowLatency && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
                    }
                }
                for (int i = 0; i < buffers.length; i++) {
                    // Each attempt wraps a fresh copy, so the stored buffers are never handed to a
                    // codec directly.
                    format.setByteBuffer("csd-" + i, ByteBuffer.wrap(buffers[i].clone()));
                }
                phase = "configure";
                codec.configure(format, surface, null, 0);
                phase = "start";
                codec.start();
                success = true;
                trace.append("selected: ").append(attempt.key()).append('\n');
                return codec;
            } catch (Exception | LinkageError error) {
                trace.append(attempt.key()).append(' ').append(phase).append(": ").append(describe(error)).append('\n');
                // Rethrown so DecoderFallback marks this attempt failed; the finally block first
                // releases any partly built codec.
                throw error;
            } finally {
                if (!success && codec != null) release(codec);
            }
        }, (attempt, error) -> {});
    }

    /**
     * Reports a later failure of the opened decoder and marks its attempt failed, so the next open
     * moves on to the following attempt.
     */
    void rejectActive(String phase, Throwable error) {
        DecoderFallback.Attempt active = fallback.active();
        trace.append(active == null ? "decoder" : active.key()).append(' ').append(phase).append(": ")
                .append(describe(error)).append('\n');
        fallback.rejectActive();
    }

    String diagnostic() {
        return trace.toString();
    }

    String failureMessage() {
        String label = codec == 3 ? "HEVC" : "H.264";
        if (configurationError != null) return label + " 视频配置无效，请复制解码诊断。";
        // The hint differs when no decoder was listed, in which case only the default attempts
        // ran.
        return label + " 解码启动失败（" + width + " × " + height + "）。\n"
                + (listed == 0 ? "当前运行环境未列出可用解码器，默认解码器也未能启动。"
                : "已尝试可用解码器及兼容参数，仍无法显示画面。")
                + "\n请点“复制解码诊断”，用于检查鸿蒙或兼容环境支持情况。";
    }

    static String describe(Throwable error) {
        String text = error.getClass().getSimpleName() + ": " + error.getMessage();
        if (error instanceof MediaCodec.CodecException) {
            MediaCodec.CodecException codec = (MediaCodec.CodecException) error;
            text += " [" + codec.getDiagnosticInfo() + ", recoverable=" + codec.isRecoverable()
                    + ", transient=" + codec.isTransient() + "]";
        }
        // Capped at 768 characters to keep each trace line bounded.
        return text.length() > 768 ? text.substring(0, 768) : text;
    }

    static void release(MediaCodec codec) {
        // Each call is guarded separately, so release still runs when stop throws, for example on
        // a codec that never started.
        try { codec.stop(); } catch (Exception | LinkageError ignored) {}
        try { codec.release(); } catch (Exception | LinkageError ignored) {}
    }
}
