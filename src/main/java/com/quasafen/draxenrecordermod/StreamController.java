/*
 * Runs one live-stream session at a time. start checks the world, the URL and the framebuffer,
 * resolves an AUTO encoder from the OpenGL vendor strings, launches a StreamProcess and attaches
 * an audio mixer. captureFrame runs from the render path, paces frames to the configured fps, and
 * passes each one to StreamGameFrameCapture with a microsecond timestamp. stop tears down the
 * audio, pending frame capture, and the process. Session fields are guarded by the instance lock.
 */
package com.quasafen.draxenrecordermod;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.util.Locale;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;

/** Owns live stream capture and encoding. */
public final class StreamController {
    private final FramebufferCapture framebufferCapture = new FramebufferCapture();
    private StreamProcess stream;
    private StreamAudioMixer audioMixer;
    private StreamingSettings streamingSettings;
    private long startNano;
    private long nextFrameNano;
    private volatile boolean streaming;

    public StreamController() { StreamGameFrameCapture.prewarm(); }

    public synchronized boolean isStreaming() { return streaming && stream != null && stream.isRunning(); }

    /**
     * Returns a translation key describing the outcome rather than throwing.
     */
    public synchronized String start(Minecraft minecraft, StreamingSettings requested,
                                   RecordingSettings recordingSettings) {
        if (streaming) return "quasafen.message.already_streaming";
        if (minecraft.level == null) return "quasafen.message.no_world_stream";
        if (requested.streamUrl() == null || requested.streamUrl().isBlank()) return "quasafen.message.stream_not_configured";
        RenderTarget target = minecraft.getMainRenderTarget();
        // A zero-size render target cannot be captured, so it is reported as a generic start
        // failure.
        if (target.width <= 0 || target.height <= 0) return "quasafen.message.stream_start_failed";

        // Resolve AUTO from the active Minecraft GPU.
        StreamingSettings settings = resolveAutomaticEncoder(requested);
        StreamProcess startedStream = new StreamProcess(settings, settings.outputWidth(), settings.outputHeight());
        if (!startedStream.start()) {
            QuasaFen.LOGGER.error("Streaming failed to start: {}", startedStream.failureMessage());
            startedStream.close();
            // A failure message mentioning "ffmpeg", in any case, maps to the missing-ffmpeg
            // message.
            return startedStream.failureMessage() != null &&
                    startedStream.failureMessage().toLowerCase().contains("ffmpeg")
                    ? "quasafen.message.ffmpeg_missing"
                    : "quasafen.message.stream_start_failed";
        }
        // Session fields are set only after the process has started, so a failed start leaves the
        // controller idle.
        stream = startedStream;
        streamingSettings = settings;
        startNano = System.nanoTime();
        nextFrameNano = startNano;
        streaming = true;
        framebufferCapture.reset();
        StreamGameFrameCapture.begin(minecraft);
        audioMixer = new StreamAudioMixer(recordingSettings, startedStream,
                this::timestampMicros, minecraft::isPaused);
        // The result is not checked; streaming goes on whether or not any audio source came up.
        audioMixer.start();
        QuasaFen.LOGGER.info(
                "Livestream started: {}x{}@{}fps, {}kbps, encoder={}, destinationBase='{}'",
                settings.outputWidth(), settings.outputHeight(), settings.fps(), settings.bitrateKbps(),
                startedStream.chosenEncoder(), settings.safeDestinationLabel());
        return "quasafen.message.stream_started";
    }

    public void stop() {
        StreamAudioMixer closingAudio;
        StreamProcess closingStream;
        // Fields are detached under the lock but closed outside it. captureFrame and isStreaming
        // therefore see the stop at once, and a slow shutdown does not hold the lock. Audio closes
        // first, then pending frames are flushed, then the process closes.
        synchronized (this) {
            // Nothing to do once the session is already torn down, so repeated calls return here.
            if (!streaming && stream == null) return;
            streaming = false;
            closingAudio = audioMixer;
            audioMixer = null;
            closingStream = stream;
            stream = null;
            streamingSettings = null;
        }
        if (closingAudio != null) closingAudio.close();
        StreamGameFrameCapture.flush();
        framebufferCapture.close();
        if (closingStream != null) closingStream.close();
        QuasaFen.LOGGER.info("Livestream stopped");
    }

    private synchronized long timestampMicros() {
        // Microseconds since the session started, or 0 when no session is active.
        return streaming ? Math.max(0L, (System.nanoTime() - startNano) / 1_000L) : 0L;
    }

    private static StreamingSettings resolveAutomaticEncoder(StreamingSettings settings) {
        if (!"AUTO".equalsIgnoreCase(settings.encoder())) return settings;
        String vendor = GL11.glGetString(GL11.GL_VENDOR);
        String renderer = GL11.glGetString(GL11.GL_RENDERER);
        String identity = ((vendor == null ? "" : vendor) + " " + (renderer == null ? "" : renderer))
                .toLowerCase(Locale.ROOT);
        // Substring tests run in order and the first match wins; no match falls back to SOFTWARE.
        String resolved = identity.contains("nvidia") ? "NVIDIA" :
                identity.contains("amd") || identity.contains("ati") || identity.contains("radeon") ? "AMD" :
                identity.contains("intel") ? "INTEL" : "SOFTWARE";
        QuasaFen.LOGGER.info("Stream AUTO encoder resolved from active Minecraft GPU to {} (GPU='{}')",
                resolved, identity.trim());
        // Copy in which only the encoder differs from the request.
        return new StreamingSettings(settings.ffmpegPath(), settings.streamUrl(), settings.streamKey(),
                settings.outputWidth(), settings.outputHeight(), settings.fps(), settings.bitrateKbps(),
                resolved, settings.audioBitrateKbps());
    }

    public synchronized void captureFrame(Minecraft minecraft) {
        if (!streaming || stream == null || streamingSettings == null) return;
        // A process that has exited ends the session here. The call to stop re-enters this
        // object's lock, which Java monitors allow.
        if (!stream.isRunning()) { stop(); return; }
        long now = System.nanoTime();
        // Whole nanoseconds per frame, with fps clamped to at least 1: 30 fps gives 33,333,333.
        long interval = 1_000_000_000L / Math.max(1, streamingSettings.fps());
        if (!FramePacer.shouldCapture(now, nextFrameNano, interval)) return;
        // The deadline moves forward in whole intervals until it passes now, so frames are skipped
        // after a stall rather than sent in a burst. At 30 fps, with now 100 ms past the deadline,
        // it advances four intervals.
        do { nextFrameNano += interval; } while (nextFrameNano <= now);
        // The timestamp is the deadline just crossed, one interval before the new one, measured
        // from start. Frames therefore sit on the fps grid rather than at their actual capture
        // time.
        long timestamp = Math.max(0L, (nextFrameNano - interval - startNano) / 1_000L);
        StreamGameFrameCapture.submit(minecraft, streamingSettings.outputWidth(), streamingSettings.outputHeight(),
                timestamp, stream);
    }
}
