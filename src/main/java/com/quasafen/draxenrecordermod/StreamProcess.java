/*
 * Runs an FFmpeg child process that reads raw BGRA video and 16-bit stereo 48 kHz PCM from two
 * loopback TCP server sockets, encodes H.264 and AAC, and sends FLV to the configured destination.
 * start() must come first: it finds the executable, picks an encoder, binds ephemeral ports,
 * spawns FFmpeg, accepts both connections and writes one black frame and one matching silence
 * chunk. Callers then pass frames to enqueueVideo, and attachAudioMixer starts the single pump
 * thread. On each fps tick the pump takes the newest queued frame or repeats the last one,
 * overlays it, mixes one audio chunk and writes both pipes. The running flag, the frame queue and
 * the atomic counters are shared by caller threads, the pump and close(), which tears everything
 * down and logs the audio/video clock drift.
 */
package com.quasafen.draxenrecordermod;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * Streaming export layer.
 *
 * <p>Starts FFmpeg and feeds one composited BGRA video frame and one stereo PCM
 * chunk per tick over separate local TCP channels, encoding to FLV for live
 * RTMP delivery.
 */
public final class StreamProcess implements AutoCloseable {
    private static final int VIDEO_QUEUE_CAPACITY = 3;

    private final StreamingSettings settings;
    private final int framebufferWidth;
    private final int framebufferHeight;
    private final StreamOverlayCompositor overlayCompositor;
    /**
     * Bounded hand-off from capture callers to the pump. A full queue makes enqueueVideo drop the
     * new frame instead of blocking, and close() releases whatever is still queued.
     */
    private final BlockingQueue<VideoFrame> videoQueue = new ArrayBlockingQueue<>(16);
    /**
     * start() overwrites this directly, while isRunning and the pump fill it only when it is still
     * empty, so an earlier reason is kept.
     */
    private final AtomicReference<String> failureMessage = new AtomicReference<>();
    private final AtomicLong videoFramesWritten = new AtomicLong();
    private final AtomicLong videoFramesDropped = new AtomicLong();
    private final AtomicLong audioChunksWritten = new AtomicLong();
    /**
     * Counts stereo sample frames of 4 bytes each; close() compares it with videoFramesWritten to
     * report clock drift.
     */
    private final AtomicLong audioSampleFramesWritten = new AtomicLong();

    /**
     * Volatile because close(), the pump and isRunning all change it from different threads; the
     * pump loop exits once it reads false.
     */
    private volatile boolean running;
    private ServerSocket videoServer;
    private ServerSocket audioServer;
    private Socket videoSocket;
    private Socket audioSocket;
    private Process process;
    private Thread mediaWriterThread;
    /** Single-writer master clock source. Mixing happens on the media pump thread only. */
    private volatile StreamAudioMixer audioMixer;
    private Thread diagnosticsThread;
    private String chosenEncoder;

    /**
     * Only stores values. The framebuffer size fixes every video write at width*height*4 bytes.
     */
    public StreamProcess(StreamingSettings settings, int framebufferWidth, int framebufferHeight) {
        this.settings = settings;
        this.framebufferWidth = framebufferWidth;
        this.framebufferHeight = framebufferHeight;
        this.overlayCompositor = new StreamOverlayCompositor(framebufferWidth, framebufferHeight);
    }

    /**
     * Returns true at once if already running. Any throwable records a message, calls close() and
     * returns false, so a failed start leaves no sockets, process or threads behind.
     */
    public boolean start() {
        if (running) return true;
        String destination = settings.destination();
        if (destination.isBlank()) {
            failureMessage.set("Stream URL is empty");
            return false;
        }
        String ffmpeg = resolveFfmpeg(settings.ffmpegPath());
        if (ffmpeg == null) {
            failureMessage.set("FFmpeg was not found. Set its path in Streaming Settings or put ffmpeg.exe on PATH.");
            return false;
        }
        try {
            chosenEncoder = chooseEncoder(ffmpeg, settings.encoder());
            videoServer = new ServerSocket();
            audioServer = new ServerSocket();
            InetAddress loopback = InetAddress.getByName("127.0.0.1");
            // Port 0 lets the OS pick a free port, which is then written into the FFmpeg input
            // URLs.
            videoServer.bind(new InetSocketAddress(loopback, 0));
            audioServer.bind(new InetSocketAddress(loopback, 0));
            // With an 8 s accept timeout, an FFmpeg that never connects makes accept throw, and
            // start() fails through the catch block.
            videoServer.setSoTimeout(8000);
            audioServer.setSoTimeout(8000);

            List<String> command = buildCommand(ffmpeg, videoServer.getLocalPort(), audioServer.getLocalPort(), chosenEncoder, destination);
            ProcessBuilder builder = new ProcessBuilder(command);
            builder.redirectInput(ProcessBuilder.Redirect.PIPE);
            // FFmpeg must be running before accept(), because FFmpeg is the client that connects
            // to both server sockets.
            process = builder.start();
            running = true;

            // Stderr is read on its own thread so FFmpeg cannot block on a full pipe; each line is
            // logged with the stream key redacted.
            diagnosticsThread = new Thread(() -> drainDiagnostics(process.getErrorStream()), "Draxen Stream FFmpeg Log");
            diagnosticsThread.setDaemon(true);
            diagnosticsThread.setPriority(Thread.MIN_PRIORITY);
            diagnosticsThread.start();

            // Video is accepted and fed first, matching the order of the two -i inputs in
            // buildCommand.
            videoSocket = videoServer.accept();
            videoSocket.setTcpNoDelay(true);
            /*
             * Warm up the muxer with one black frame and one matching
             * silence chunk before the media pump starts.
             */
            OutputStream videoWarmup = videoSocket.getOutputStream();
            // One all-zero BGRA frame; at 1920x1080 that is 1920*1080*4 = 8,294,400 bytes.
            videoWarmup.write(new byte[framebufferWidth * framebufferHeight * 4]);
            videoWarmup.flush();
            audioSocket = audioServer.accept();
            audioSocket.setTcpNoDelay(true);
            // One tick of silence is 48000/fps sample frames * 2 channels * 2 bytes; at 60 fps
            // that is 800 * 4 = 3,200 bytes. Math.max keeps an fps of 0 from dividing by zero.
            byte[] silence = new byte[(48_000 / Math.max(1, settings.fps())) * 2 * 2];
            OutputStream audioWarmup = audioSocket.getOutputStream();
            audioWarmup.write(silence);
            audioWarmup.flush();
            // The warm-up counts as one written tick on both sides, e.g. 1 frame and 800 sample
            // frames at 60 fps, so the drift figure starts level.
            videoFramesWritten.incrementAndGet();
            audioChunksWritten.incrementAndGet();
            audioSampleFramesWritten.addAndGet(silence.length / 4);
            QuasaFen.LOGGER.info(
                    "Streaming FFmpeg connected: encoder={}, input={}x{}, output={}x{}@{}fps, bitrate={}kbps, destinationBase='{}'",
                    chosenEncoder,
                    framebufferWidth,
                    framebufferHeight,
                    settings.outputWidth(),
                    settings.outputHeight(),
                    settings.fps(),
                    settings.bitrateKbps(),
                    settings.safeDestinationLabel()
            );
            return true;
        } catch (Throwable throwable) {
            failureMessage.set(throwable.getClass().getSimpleName() + ": " + safeMessage(throwable));
            QuasaFen.LOGGER.error("Could not start streaming FFmpeg", throwable);
            close();
            return false;
        }
    }

    /**
     * Never blocks; true means the frame is queued and the pump now owns it. When not running or
     * given null, the release callback runs at once; when the queue is full, the drop is counted
     * and the frame is released.
     */
    public boolean enqueueVideo(byte[] bgra, long presentationTimestampMicros, Runnable onReleased) {
        if (!running || bgra == null) {
            if (onReleased != null) onReleased.run();
            return false;
        }
        VideoFrame frame = new VideoFrame(bgra, presentationTimestampMicros, onReleased);
        if (videoQueue.offer(frame)) return true;
        videoFramesDropped.incrementAndGet();
        frame.release();
        return false;
    }

    /** Starts the only writer for video and audio pipes. */
    public synchronized void attachAudioMixer(StreamAudioMixer mixer) {
        // Only the first non-null mixer while running starts the pump; later calls return because
        // the thread field is set, and synchronized stops two callers from both starting it. No
        // video goes to FFmpeg after the warm-up until this runs.
        if (!running || mixer == null || mediaWriterThread != null) return;
        audioMixer = mixer;
        mediaWriterThread = new Thread(this::writeMedia, "Draxen Unified Stream Media Pump");
        mediaWriterThread.setDaemon(true);
        mediaWriterThread.setPriority(Thread.NORM_PRIORITY);
        mediaWriterThread.start();
        QuasaFen.LOGGER.info("Unified stream media pump active: one master clock, {} fps, {} PCM frames/video-frame",
                settings.fps(), mixer.framesPerVideoFrame());
    }

    public boolean enqueueAudio(short[] interleavedPcm) {
        /* Compatibility no-op; audio is mixed by the media pump. */
        return false;
    }

    public void discardQueuedAudio() {
        /* Compatibility no-op; there is no separate audio queue. */
    }

    /**
     * Notices a dead FFmpeg lazily: clears running and records the exit code, unless an earlier
     * failure reason is already stored.
     */
    public boolean isRunning() {
        if (!running) return false;
        Process current = process;
        if (current != null && !current.isAlive()) {
            running = false;
            if (failureMessage.get() == null) failureMessage.set("FFmpeg exited with code " + current.exitValue());
            return false;
        }
        return true;
    }

    public String failureMessage() { return failureMessage.get(); }
    public String chosenEncoder() { return chosenEncoder == null ? "unknown" : chosenEncoder; }
    public int fps() { return Math.max(1, settings.fps()); }

    @Override
    public void close() {
        // Cleared first so the pump loop stops, and the write errors caused by closing the sockets
        // below are not reported as failures.
        running = false;
        try { overlayCompositor.close(); } catch (Throwable ignored) {}
        VideoFrame drained;
        while ((drained = videoQueue.poll()) != null) drained.release();
        // Closing the sockets breaks any pump write that is blocked and ends FFmpeg's inputs
        // before it is asked to exit.
        closeQuietly(videoSocket);
        closeQuietly(audioSocket);
        closeQuietly(videoServer);
        closeQuietly(audioServer);
        if (process != null) {
            try { process.getOutputStream().close(); } catch (IOException ignored) {}
            try {
                // Waits 1.8 s for a normal exit, then sends destroy and waits 0.7 s more, then
                // forces. An interrupt forces at once and restores the interrupt flag.
                if (!process.waitFor(1800, TimeUnit.MILLISECONDS)) {
                    process.destroy();
                    if (!process.waitFor(700, TimeUnit.MILLISECONDS)) process.destroyForcibly();
                }
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                process.destroyForcibly();
            }
            process = null;
        }
        // The pump is joined after FFmpeg is gone; its finally block releases the frame it still
        // holds.
        joinQuietly(mediaWriterThread, 1200);
        joinQuietly(diagnosticsThread, 500);
        mediaWriterThread = null;
        audioMixer = null;
        diagnosticsThread = null;
        long videos = videoFramesWritten.get();
        long audioFrames = audioSampleFramesWritten.get();
        // For example, 600 video frames at 60 fps are 10 s, and 480,000 sample frames / 48,000 are
        // 10 s, so the logged delta is 0 ms.
        double expectedSeconds = (double) videos / Math.max(1, settings.fps());
        double audioSeconds = audioFrames / 48_000.0;
        QuasaFen.LOGGER.info(
                "Streaming stopped: videoFramesWritten={}, videoFramesDropped={}, audioChunksWritten={}, audioSampleFrames={}, mediaClockDeltaMs={}, syncMode=unified-frame-locked-media-pump, failure={}",
                videos,
                videoFramesDropped.get(),
                audioChunksWritten.get(),
                audioFrames,
                Math.round((audioSeconds - expectedSeconds) * 1000.0),
                failureMessage.get()
        );
    }

    /**
     * Fixed-rate clock: nextVideoNanos advances by one period per tick instead of resetting to
     * now, so after a stall the late ticks run back-to-back until it catches up.
     */
    private void writeMedia() {
        // Integer period, e.g. 1,000,000,000 / 60 = 16,666,666 ns.
        long videoFrameNanos = 1_000_000_000L / Math.max(1, settings.fps());
        long nextVideoNanos = System.nanoTime() + videoFrameNanos;
        VideoFrame latestVideo = null;
        boolean latestVideoOverlayed = false;
        byte[] emptyVideo = new byte[framebufferWidth * framebufferHeight * 4];
        byte[] audioBytes = null;
        try (OutputStream videoOut = new BufferedOutputStream(videoSocket.getOutputStream(), 1024 * 1024);
             OutputStream audioOut = audioSocket.getOutputStream()) {
            while (running) {
                long now = System.nanoTime();
                if (now < nextVideoNanos) {
                    long wait = nextVideoNanos - now;
                    // Sleeps whole milliseconds when at least 1.5 ms remain, e.g. 5.9 ms left
                    // sleeps 5 ms; shorter waits only yield and re-check.
                    if (wait >= 1_500_000L) Thread.sleep(Math.max(1L, wait / 1_000_000L));
                    else Thread.yield();
                    continue;
                }
                nextVideoNanos += videoFrameNanos;

                // At most one frame is taken per tick, so callers faster than fps fill the queue
                // and get drops. With no new frame the last one is sent again, and before any
                // frame a black buffer is sent.
                VideoFrame newest = videoQueue.poll();
                if (newest != null) {
                    if (latestVideo != null) latestVideo.release();
                    latestVideo = newest;
                    latestVideoOverlayed = false;
                }
                byte[] outgoingVideo = latestVideo == null ? emptyVideo : latestVideo.bgra();
                // Each distinct frame is overlaid once, so repeating a frame does not composite
                // onto the same buffer twice.
                if (latestVideo != null && !latestVideoOverlayed) {
                    overlayCompositor.apply(outgoingVideo);
                    latestVideoOverlayed = true;
                }

                StreamAudioMixer mixer = audioMixer;
                // Without a mixer, silence sized like the warm-up chunk keeps audio advancing at
                // the video rate.
                short[] pcm = mixer == null
                        ? new short[(48_000 / Math.max(1, settings.fps())) * 2]
                        : mixer.mixForVideoFrame();
                int audioByteCount = pcm.length * 2;
                // The byte buffer grows only when needed and is reused, which is why the write
                // below passes an explicit length.
                if (audioBytes == null || audioBytes.length < audioByteCount) audioBytes = new byte[audioByteCount];
                int audioOffset = 0;
                for (short sample : pcm) {
                    // s16le puts the low byte first: sample 0x1234 becomes 0x34, 0x12, and -1
                    // becomes 0xFF, 0xFF.
                    audioBytes[audioOffset++] = (byte) (sample & 0xFF);
                    audioBytes[audioOffset++] = (byte) ((sample >>> 8) & 0xFF);
                }

                /*
                 * Video and audio are written together per tick, so both
                 * pipes advance from the same frame counter.
                 */
                videoOut.write(outgoingVideo);
                videoOut.flush();
                audioOut.write(audioBytes, 0, audioByteCount);
                audioOut.flush();
                videoFramesWritten.incrementAndGet();
                audioChunksWritten.incrementAndGet();
                // Interleaved stereo holds two shorts per sample frame, so 1,600 shorts count as
                // 800 frames.
                audioSampleFramesWritten.addAndGet(pcm.length / 2L);
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        } catch (Throwable throwable) {
            // After close() has cleared running, errors from the closed sockets are expected and
            // are not recorded.
            if (running) {
                failureMessage.compareAndSet(null, "Unified media pipe: " + safeMessage(throwable));
                QuasaFen.LOGGER.warn("Unified streaming media pump stopped", throwable);
            }
        } finally {
            if (latestVideo != null) latestVideo.release();
            // Clearing running here makes enqueueVideo and isRunning reject work once the pump has
            // died.
            running = false;
        }
    }

    /**
     * Input options must come before the -i they describe; video is input 0 and audio is input 1.
     */
    private List<String> buildCommand(String ffmpeg, int videoPort, int audioPort, String encoder, String destination) {
        List<String> command = new ArrayList<>();
        command.add(ffmpeg);
        command.add("-hide_banner");
        command.add("-loglevel");
        command.add("warning");
        command.add("-nostdin");

        command.add("-thread_queue_size"); command.add("8");
        command.add("-f"); command.add("rawvideo");
        command.add("-pixel_format"); command.add("bgra");
        // Must match the size of every buffer written, or FFmpeg splits the byte stream at the
        // wrong frame boundaries.
        command.add("-video_size"); command.add(framebufferWidth + "x" + framebufferHeight);
        command.add("-framerate"); command.add(Integer.toString(settings.fps()));
        command.add("-i"); command.add("tcp://127.0.0.1:" + videoPort);

        command.add("-thread_queue_size"); command.add("8");
        // Opened from the warm-up chunk; the default probe waits for ~1 s of audio and stalls video.
        command.add("-probesize"); command.add("32");
        command.add("-f"); command.add("s16le");
        command.add("-ar"); command.add("48000");
        command.add("-ac"); command.add("2");
        command.add("-i"); command.add("tcp://127.0.0.1:" + audioPort);

        // Flips the image vertically and scales it from the framebuffer size to the output size.
        command.add("-vf"); command.add("vflip,scale=" + settings.outputWidth() + ":" + settings.outputHeight() + ":flags=fast_bilinear");
        command.add("-c:v"); command.add(encoder);
        if ("libx264".equals(encoder)) {
            command.add("-preset"); command.add("veryfast");
            command.add("-tune"); command.add("zerolatency");
        }
        command.add("-b:v"); command.add(settings.bitrateKbps() + "k");
        command.add("-maxrate"); command.add(settings.bitrateKbps() + "k");
        // Rate-control buffer of twice the bitrate, e.g. 6000 kbps gives 12000k.
        command.add("-bufsize"); command.add((settings.bitrateKbps() * 2) + "k");
        // Keyframe interval of two seconds of frames, never below 2; e.g. 30 fps gives 60.
        command.add("-g"); command.add(Integer.toString(Math.max(2, settings.fps() * 2)));
        command.add("-pix_fmt"); command.add("yuv420p");

        command.add("-c:a"); command.add("aac");
        command.add("-b:a"); command.add(settings.audioBitrateKbps() + "k");
        command.add("-ar"); command.add("48000");
        command.add("-ac"); command.add("2");
        // Keep audio and video packets tightly interleaved and flushed promptly.
        command.add("-max_interleave_delta"); command.add("100000");
        command.add("-flush_packets"); command.add("1");
        command.add("-f"); command.add("flv"); // RTMP/RTMPS destination.
        command.add(destination);
        return command;
    }

    /**
     * Maps friendly names to FFmpeg encoder names; unknown names are lowercased and used as they
     * are. A name is accepted when it appears anywhere in the lowercased -encoders output. If
     * probing fails, that output is empty and the result is "h264".
     */
    private static String chooseEncoder(String ffmpeg, String requested) {
        // null means AUTO; " nvidia " becomes "NVIDIA".
        String wanted = requested == null ? "AUTO" : requested.trim().toUpperCase(Locale.ROOT);
        String encoders = probeEncoders(ffmpeg);
        if (!"AUTO".equals(wanted)) {
            String explicit = switch (wanted) {
                case "NVIDIA", "NVENC", "H264_NVENC" -> "h264_nvenc";
                case "AMD", "AMF", "H264_AMF" -> "h264_amf";
                case "INTEL", "QSV", "H264_QSV" -> "h264_qsv";
                case "SOFTWARE", "X264", "LIBX264" -> "libx264";
                default -> wanted.toLowerCase(Locale.ROOT);
            };
            if (encoders.contains(explicit)) return explicit;
            QuasaFen.LOGGER.warn("Requested stream encoder '{}' is not listed by FFmpeg; falling back to software H.264", explicit);
            return encoders.contains("libx264") ? "libx264" : "h264";
        }
        // AUTO uses software H.264, preferring libx264 when it is listed.
        return encoders.contains("libx264") ? "libx264" : "h264";
    }

    private static String probeEncoders(String ffmpeg) {
        try {
            Process probe = new ProcessBuilder(ffmpeg, "-hide_banner", "-encoders")
                    .redirectErrorStream(true)
                    .start();
            // Stderr is merged into stdout. readAllBytes returns once the probe closes its output,
            // and only then is the exit awaited for up to 4 s.
            byte[] output = probe.getInputStream().readAllBytes();
            probe.waitFor(4, TimeUnit.SECONDS);
            return new String(output, StandardCharsets.UTF_8).toLowerCase(Locale.ROOT);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * A configured path to an existing file is returned as an absolute path; any other configured
     * text is kept only if it runs. A blank setting tries "ffmpeg", then "ffmpeg.exe" on Windows.
     * null means not found.
     */
    private static String resolveFfmpeg(String configured) {
        String explicit = configured == null ? "" : configured.trim();
        if (!explicit.isEmpty()) {
            Path path = Path.of(explicit);
            if (Files.isRegularFile(path)) return path.toAbsolutePath().toString();
            return canRun(explicit) ? explicit : null;
        }
        if (canRun("ffmpeg")) return "ffmpeg";
        if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) {
            if (canRun("ffmpeg.exe")) return "ffmpeg.exe";
        }
        return null;
    }

    private static boolean canRun(String executable) {
        try {
            Process probe = new ProcessBuilder(executable, "-version").redirectErrorStream(true).start();
            // Counts as runnable only if "-version" exits with code 0 within 3 s; a hung probe is
            // killed.
            if (!probe.waitFor(3, TimeUnit.SECONDS)) { probe.destroyForcibly(); return false; }
            return probe.exitValue() == 0;
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Runs until FFmpeg closes stderr. CR is skipped so CRLF output splits like LF, and characters
     * past 4,000 in one line are dropped until the next newline.
     */
    private void drainDiagnostics(InputStream input) {
        try (InputStream stream = input) {
            StringBuilder line = new StringBuilder();
            int value;
            while ((value = stream.read()) >= 0) {
                char c = (char) value;
                if (c == '\r') continue;
                if (c == '\n') {
                    logFfmpegLine(line.toString());
                    line.setLength(0);
                } else if (line.length() < 4000) {
                    line.append(c);
                }
            }
            if (!line.isEmpty()) logFfmpegLine(line.toString());
        } catch (IOException ignored) {
        }
    }

    private void logFfmpegLine(String raw) {
        String safe = redactKey(raw);
        if (safe.isBlank()) return;
        QuasaFen.LOGGER.warn("FFmpeg stream: {}", safe);
    }

    /**
     * Replaces every occurrence of the trimmed key; with no key set, lines pass through unchanged.
     */
    private String redactKey(String value) {
        String key = settings.streamKey() == null ? "" : settings.streamKey().trim();
        if (key.isEmpty()) return value;
        return value.replace(key, "<STREAM_KEY_REDACTED>");
    }

    private static String safeMessage(Throwable throwable) {
        String message = throwable.getMessage();
        // Uses toString() when the message is null or blank, so the user always sees at least the
        // exception type.
        return message == null || message.isBlank() ? throwable.toString() : message;
    }

    private static void closeQuietly(AutoCloseable closeable) {
        if (closeable == null) return;
        try { closeable.close(); } catch (Exception ignored) {}
    }

    private static void joinQuietly(Thread thread, long timeoutMillis) {
        if (thread == null) return;
        try { thread.join(timeoutMillis); }
        catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); }
    }

    private record VideoFrame(byte[] bgra, long presentationTimestampMicros, Runnable releaser) {
        void release() { if (releaser != null) releaser.run(); }
    }

    /** Compatibility hooks for the previous public streaming service contract. */
    public boolean canAcceptVideo() {
        return running && videoQueue.remainingCapacity() > 0;
    }

    public boolean enqueueRawVideo(byte[] bgra, int width, int height, int stride, int captureHeight, long ptsMicros, Consumer<byte[]> releaser) {
        // width, height, stride and captureHeight are not used. The buffer goes straight to
        // enqueueVideo.
        return enqueueVideo(bgra, ptsMicros, new StreamPixelRelease(bgra, releaser));
    }
}
