/*
 * Runs one recording session at a time. start validates the world, fullscreen state and output
 * size, then creates the output file, the VideoEncoder and optionally an AudioMixer. captureFrame,
 * called repeatedly, paces frames to the target FPS and hands them to GameFrameCapture,
 * togglePause freezes the session clock, and stop tears everything down. Video frames and the
 * audio mixer share one clock, timestampMicros, which measures from startNano and subtracts paused
 * time. State is guarded by this object's monitor, but stop releases the monitor before closing
 * the encoder and mixer, so that shutdown work runs outside the lock.
 */
package com.quasafen.draxenrecordermod;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import net.minecraft.client.Minecraft;

public class RecorderController {

    private static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

    private VideoEncoder encoder;
    private AudioMixer audioMixer;
    private final FramebufferCapture framebufferCapture = new FramebufferCapture();
    private RecordingSettings settings;
    private long startNano;
    private long pauseStartedNano;
    private long pausedDurationNano;
    private long nextFrameNano;
    private boolean recording;
    private boolean paused;
    private Path outputFile;

    public RecorderController() {
        // GameFrameCapture is warmed once per controller, before any recording begins.
        GameFrameCapture.prewarm();
    }

    public synchronized boolean isRecording() {
        return recording;
    }

    /**
     * Returns a translation key describing the outcome. The checks run in order, so an active
     * recording is reported before a missing world.
     */
    public synchronized String start(Minecraft minecraft, RecordingSettings settings) {
        if (recording) {
            return "quasafen.message.already_recording";
        }
        if (minecraft.level == null) {
            return "quasafen.message.no_world";
        }
        if (settings.requireFullscreen() && !minecraft.getWindow().isFullscreen()) {
            return "quasafen.message.fullscreen_required";
        }

        RenderTarget target = minecraft.getMainRenderTarget();
        // For example, a 1920x1080 target at 100% with a 1280 cap gives a width of 1280 and a
        // height of round(1280 * 0.5625) = 720.
        int width = outputWidth(target.width, settings);
        int height = outputHeight(target.width, target.height, width);
        if (width <= 0 || height <= 0) {
            return "quasafen.message.invalid_size";
        }

        // An IOException reports start_failed. Any other Throwable, such as an Error from the
        // encoder, clears the encoder and file and reports encoder_unavailable.
        try {
            this.outputFile = createOutputFile(minecraft, settings);
            this.encoder = new VideoEncoder(outputFile, width, height, settings);
        } catch (IOException exception) {
            QuasaFen.LOGGER.error("Could not start recorder", exception);
            return "quasafen.message.start_failed";
        } catch (Throwable throwable) {
            QuasaFen.LOGGER.error("Recorder encoder is not available", throwable);
            encoder = null;
            outputFile = null;
            return "quasafen.message.encoder_unavailable";
        }

        this.settings = settings;
        this.startNano = System.nanoTime();
        this.pauseStartedNano = 0L;
        this.pausedDurationNano = 0L;
        // Pacing starts from the session start, so the first frame slot is at startNano.
        this.nextFrameNano = startNano;
        this.recording = true;
        this.paused = false;
        framebufferCapture.reset();
        GameFrameCapture.begin(minecraft);

        // && binds tighter than ||, so this reads as "(no microphone and no game audio) or the
        // encoder cannot take audio".
        if (!this.settings.enableMicrophone() && !this.settings.enableGameAudio() || !encoder.supportsAudio()) {
            QuasaFen.LOGGER.info("Recording started: {}", outputFile);
            return "quasafen.message.started";
        }

        // this::timestampMicros resolves to the no-argument overload, which fits LongSupplier, so
        // audio shares the video clock.
        audioMixer = new AudioMixer(this.settings, encoder, this::timestampMicros);
        // If the mixer fails, it is closed and recording continues as video only.
        if (!audioMixer.start()) {
            QuasaFen.LOGGER.warn("Recording will continue without audio");
            audioMixer.close();
            audioMixer = null;
            QuasaFen.LOGGER.info("Recording started without audio: {}", outputFile);
            return "quasafen.message.started_no_audio";
        }
        QuasaFen.LOGGER.info("Recording started with microphone ({}): {}", audioMixer.statusMessage(), outputFile);
        return "quasafen.message.started";
    }

    /**
     * Only the state swap is synchronized. The captured old objects are closed after the lock is
     * released.
     */
    public void stop() {
        AudioMixer oldAudioMixer;
        VideoEncoder oldEncoder;
        Path finishedFile;
        long endTimestampMicros;
        synchronized (this) {
            if (!recording) {
                return;
            }
            // Taken before paused is cleared, so an ongoing pause is still subtracted from the end
            // timestamp.
            endTimestampMicros = timestampMicros(System.nanoTime());
            recording = false;
            paused = false;
            oldAudioMixer = audioMixer;
            audioMixer = null;
            oldEncoder = encoder;
            encoder = null;
            finishedFile = outputFile;
            outputFile = null;
        }

        // Order matters: the encoder learns the end time first, then audio stops, then
        // GameFrameCapture is flushed, so pending frames reach the encoder before it closes.
        if (oldEncoder != null) {
            QuasaFen.LOGGER.info("Stopping recorder at {} microseconds ({} seconds)",
                endTimestampMicros, endTimestampMicros / 1_000_000.0);
            oldEncoder.markEndTimestamp(endTimestampMicros);
        }
        if (oldAudioMixer != null) {
            oldAudioMixer.close();
        }
        framebufferCapture.close();

        if (oldEncoder != null) {
            GameFrameCapture.flush();
            oldEncoder.close();
            if (oldEncoder.failureMessage() != null) {
                QuasaFen.LOGGER.error("Recording finished with encoder error: {}", oldEncoder.failureMessage());
            }
        }
        QuasaFen.LOGGER.info("Recording stopped: {}", finishedFile);
    }

    public synchronized boolean togglePause() {
        if (!recording) {
            // When no recording is active, the external backend is forced unpaused and false is
            // returned.
            ExternalCaptureBackend.setPaused(false);
            return false;
        }
        long now = System.nanoTime();
        if (paused) {
            // On resume, the length of this pause is added to the total. nextFrameNano moves to
            // now, so pacing does not try to catch up on intervals that passed during the pause.
            pausedDurationNano += now - pauseStartedNano;
            pauseStartedNano = 0L;
            nextFrameNano = now;
            paused = false;
        } else {
            pauseStartedNano = now;
            paused = true;
        }
        ExternalCaptureBackend.setPaused(paused);
        return paused;
    }

    public synchronized void captureFrame(Minecraft minecraft) {
        if (!recording || paused || encoder == null || settings == null) {
            return;
        }

        long nowNano = System.nanoTime();
        // The interval is recomputed on each call from the session's settings.
        long frameIntervalNano = frameIntervalNanos(settings);
        if (!FramePacer.shouldCapture(nowNano, nextFrameNano, frameIntervalNano)) {
            return;
        }
        // Always advance at least one interval, then skip any intervals already in the past
        do {
            nextFrameNano += frameIntervalNano;
        } while (nextFrameNano <= nowNano);

        // The timestamp belongs to the slot being captured. At 60 fps, with the next slot at 100
        // ms and now at 140 ms, the loop advances through 116.67 and 133.33 to 150, and the frame
        // is stamped at 133.33 ms.
        long timestampMicros = timestampMicros(nextFrameNano - frameIntervalNano);
        RenderTarget target = minecraft.getMainRenderTarget();
        // Size is recomputed from the current framebuffer on each frame, so a resized window
        // changes the dimensions passed to submit.
        int width = outputWidth(target.width, settings);
        int height = outputHeight(target.width, target.height, width);
        GameFrameCapture.submit(minecraft, width, height, timestampMicros, encoder);
    }

    private synchronized long timestampMicros() {
        return timestampMicros(System.nanoTime());
    }

    /**
     * While paused, the pause in progress also counts, so the clock stays frozen. The result is
     * converted to microseconds and floored at 0.
     */
    private synchronized long timestampMicros(long nowNano) {
        long totalPausedNano = pausedDurationNano;
        if (paused) {
            totalPausedNano += nowNano - pauseStartedNano;
        }
        return Math.max(0L, (nowNano - startNano - totalPausedNano) / 1_000L);
    }

    /**
     * An empty setting uses gameDirectory/recordings/quasafen. A relative path is resolved against
     * the game directory. createDirectories also succeeds when the folder already exists.
     */
    private static Path createOutputFile(Minecraft minecraft, RecordingSettings settings) throws IOException {
        String configuredDirectory = settings.outputDirectory().trim();
        Path outputDirectory;
        if (configuredDirectory.isEmpty()) {
            outputDirectory = minecraft.gameDirectory.toPath().resolve("recordings").resolve("quasafen");
        } else {
            Path configuredPath = Path.of(configuredDirectory);
            outputDirectory = configuredPath.isAbsolute() ? configuredPath : minecraft.gameDirectory.toPath().resolve(configuredPath);
        }
        Files.createDirectories(outputDirectory);
        return outputDirectory.resolve("recording-" + LocalDateTime.now().format(FILE_TIME) + ".mov");
    }

    /**
     * Integer division truncates, so 60 fps gives 16,666,666 ns and 120 fps gives 8,333,333 ns.
     * Math.max guards against dividing by zero.
     */
    private static long frameIntervalNanos(RecordingSettings settings) {
        return 1_000_000_000L / Math.max(1, settings.targetFps());
    }

    /**
     * For example, 1366 at 75% gives 1024. A width of at least 2 is kept, and odd results are
     * lowered, so 1001 becomes 1000.
     */
    private static int outputWidth(int sourceWidth, RecordingSettings settings) {
        int scale = Math.max(25, Math.min(100, settings.captureScale()));
        int width = Math.max(2, sourceWidth * scale / 100);
        int maxOutputWidth = settings.maxOutputWidth();
        if (maxOutputWidth > 0) {
            width = Math.min(width, maxOutputWidth);
        }
        return even(width);
    }

    private static int outputHeight(int sourceWidth, int sourceHeight, int outputWidth) {
        // Keeps the source aspect ratio. For example, 1024 wide from 1366x768 gives
        // round(575.7...) = 576.
        double ratio = sourceHeight / (double) sourceWidth;
        return even(Math.max(2, (int) Math.round(outputWidth * ratio)));
    }

    /**
     * Clears the lowest bit, so 721 becomes 720. Any input of at least 2 stays at least 2.
     */
    private static int even(int value) {
        return value - (value & 1);
    }
}
