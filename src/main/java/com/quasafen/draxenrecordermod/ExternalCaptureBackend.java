/*
 * Records video by running an external FFmpeg process that grabs the display or a window and
 * encodes it with a hardware H.264 encoder, while game audio is written by a background thread to
 * a raw PCM file in a hidden working folder. The constructor starts the audio writer and then the
 * first FFmpeg segment. Callers feed audio through enqueueAudio, may set an end time with
 * markEndTimestamp, and finish with close. close stops FFmpeg, waits for the audio writer, joins
 * the segments and muxes audio into the output file, then deletes the working folder. Static
 * helpers locate FFmpeg, probe its filters and encoders, and pick capture rates and modes.
 */
package com.quasafen.draxenrecordermod;

import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;

/**
 * Implements VideoEncoder.Backend, but the frames passed in are never encoded here, because FFmpeg
 * captures the screen itself; the instance only keeps the capture process, the audio file and the
 * shared failure state.
 */
final class ExternalCaptureBackend implements VideoEncoder.Backend {
    /**
     * close clears this only when it still points to this instance, through compareAndSet, so a
     * newer backend stored here is left in place.
     */
    private static final java.util.concurrent.atomic.AtomicReference<ExternalCaptureBackend> ACTIVE = new java.util.concurrent.atomic.AtomicReference<>();
    private static final java.util.concurrent.atomic.AtomicBoolean PREWARM_STARTED = new java.util.concurrent.atomic.AtomicBoolean();
    /**
     * Written by probeToolchain; volatile so a result stored by one thread is seen by others.
     */
    private static volatile ProbeResult PROBE;
    private static volatile boolean ACTIVE_FAST;
    /**
     * Matches a TOML line such as streamFfmpegPath = "..." with optional spaces around the name
     * and the equals sign; group 1 is the quoted text, which cannot contain a quote.
     */
    private static final java.util.regex.Pattern TOML_FFMPEG = java.util.regex.Pattern.compile("^\\s*streamFfmpegPath\\s*=\\s*\"([^\"]*)\"");
    /**
     * Bounds the audio hand-off; when it is full, enqueueAudio drops the oldest packet to make
     * room.
     */
    private static final int AUDIO_QUEUE_CAPACITY = 16;

    static void prewarm() {
        // Disabled: no background probing is started.
    }

    static boolean isActive() {
        return false;
    }

    static void setPaused(boolean value) {
        // Pausing is not supported; intentionally a no-op.
    }

    static VideoEncoder.Backend tryCreate(Path outputPath, int width, int height, RecordingSettings settings) {
        // External capture is disabled.
        return null;
    }

    private final Path outputFile;
    private final Path workDir;
    private final Path ffmpegLog;
    private final Path audioPcm;
    private final String ffmpeg;
    private final String encoder;
    /**
     * "ddagrab" selects desktop duplication capture; any other value selects gfxcapture of the
     * game window.
     */
    private final String captureMode;
    private final boolean scaleD3d11;
    private final int width;
    private final int height;
    private final int fps;
    private final int captureFps;
    private final int bitrate;
    private final boolean audioEnabled;
    private final int audioSampleRate;
    private final int audioChannels;

    /**
     * Hand-off from enqueueAudio callers to the single audio writer thread.
     */
    private final BlockingQueue<AudioPacket> audioQueue = new ArrayBlockingQueue<>(AUDIO_QUEUE_CAPACITY);
    /**
     * Keeps only the first failure message; later ones are dropped by setFailure.
     */
    private final AtomicReference<String> failure = new AtomicReference<>();
    /**
     * Segments in start order; finalizeRecording joins them in this order.
     */
    private final List<Path> videoSegments = new ArrayList<>();
    private final Thread audioThread;

    /**
     * Cleared once by close; the audio writer keeps running until this is false and its queue is
     * empty.
     */
    private volatile boolean accepting = true;
    private volatile boolean paused = false;
    /**
     * -1 means no end time was set, so the final output is not trimmed.
     */
    private volatile long endTimestampMicros = -1L;
    /**
     * Frames already in the PCM file, including padded silence; only the audio writer thread
     * updates it.
     */
    private volatile long audioFramesWritten = 0L;
    private volatile Process videoProcess;
    private volatile int segmentIndex = 0;

    private ExternalCaptureBackend(Path outputPath,
                                   int width,
                                   int height,
                                   RecordingSettings settings,
                                   String ffmpeg,
                                   String encoder,
                                   String captureMode,
                                   boolean scaleD3d11) throws IOException {
        this.outputFile = outputPath;
        // Clearing the low bit rounds down to an even size, e.g. 1365 becomes 1364; an input of 1
        // becomes 0 and is raised to the minimum of 2.
        this.width = Math.max(2, width & ~1);
        this.height = Math.max(2, height & ~1);
        this.fps = Math.max(1, settings.targetFps());
        // Capture may run faster than the output rate; the fps filter in buildCaptureCommand
        // brings it back down to fps.
        this.captureFps = chooseCaptureFps(this.fps);
        this.bitrate = Math.max(1_000_000, settings.videoBitrate());
        // One PCM track is kept whenever either source is on; the sources are not stored apart.
        this.audioEnabled = settings.enableMicrophone() || settings.enableGameAudio();
        this.audioSampleRate = Math.max(8000, settings.audioSampleRate());
        this.audioChannels = Math.max(1, settings.audioChannels());
        this.ffmpeg = ffmpeg;
        this.encoder = encoder;
        this.captureMode = captureMode;
        this.scaleD3d11 = scaleD3d11;

        // getParent is null only for a root path; the current directory is then used.
        Path parent = outputPath.toAbsolutePath().getParent();
        if (parent == null) {
            parent = Path.of(".").toAbsolutePath();
        }
        Files.createDirectories(parent);
        // For an output named clip.mp4 the folder is .clip.mp4.draxen-ext next to it, so parallel
        // recordings to different files never share a folder.
        this.workDir = parent.resolve("." + outputPath.getFileName().toString() + ".draxen-ext");
        Files.createDirectories(this.workDir);
        this.ffmpegLog = this.workDir.resolve("external-capture.log");
        this.audioPcm = this.workDir.resolve("audio.s16le");

        // The writer thread is a low-priority daemon so it cannot keep the JVM alive; close joins
        // it before the PCM file is read.
        if (this.audioEnabled) {
            this.audioThread = new Thread(this::runAudioWriter, "Draxen External Audio Writer");
            this.audioThread.setDaemon(true);
            this.audioThread.setPriority(Thread.MIN_PRIORITY);
            this.audioThread.start();
        } else {
            this.audioThread = null;
        }

        // Runs last because it needs workDir and ffmpegLog to be set.
        startVideoSegment();
    }

    @Override
    public boolean supportsAudio() {
        return audioEnabled;
    }

    @Override
    public boolean canAcceptVideo() {
        // The volatile field is read once so the null check and isAlive test the same process;
        // while paused, capture counts as healthy even with no process running.
        Process process = videoProcess;
        return accepting && failure.get() == null && (paused || (process != null && process.isAlive()));
    }

    @Override
    public boolean enqueueRawVideo(byte[] rawBgra,
                                   int sourceWidth,
                                   int sourceHeight,
                                   int rowStride,
                                   int captureHeight,
                                   long minimumTimestampMicros,
                                   java.util.function.Consumer<byte[]> releaseBuffer) {
        // The buffer goes straight back to its owner because FFmpeg captures frames itself; the
        // return value only reports whether capture is still healthy.
        if (releaseBuffer != null && rawBgra != null) {
            try {
                releaseBuffer.accept(rawBgra);
            } catch (Throwable ignored) {
            }
        }
        return canAcceptVideo();
    }

    @Override
    public boolean enqueueAudio(short[] interleaved, int sampleRate, int channels, long timestampMicros) {
        // Audio is refused after close, when audio is off, for empty input, or once a failure is
        // recorded.
        if (!accepting || !audioEnabled || interleaved == null || interleaved.length == 0 || failure.get() != null) return false;
        AudioPacket packet = new AudioPacket(interleaved, Math.max(1, sampleRate), Math.max(1, channels), Math.max(0L, timestampMicros));
        // When the queue is full the oldest packet is dropped and the offer retried; the retry can
        // still fail if another producer took the slot first, and then false is returned.
        if (audioQueue.offer(packet)) return true;
        audioQueue.poll();
        return audioQueue.offer(packet);
    }

    @Override
    public void markEndTimestamp(long endMicros) {
        // Negative times clamp to zero, which makes finalizeRecording trim the output to zero
        // length.
        this.endTimestampMicros = Math.max(0L, endMicros);
    }

    @Override
    public String failureMessage() {
        return failure.get();
    }

    @Override
    public void close() {
        // A second call returns here, so the stop and finalize steps run once per instance.
        if (!accepting) return;
        // Clearing accepting before the join lets the audio writer leave its loop once it has
        // drained the queue.
        accepting = false;
        ACTIVE_FAST = false;
        ACTIVE.compareAndSet(this, null);

        // Holding the monitor keeps startVideoSegment from starting a process while this one is
        // being stopped.
        synchronized (this) {
            try { stopVideoSegment(); } catch (Throwable error) { setFailure("Stopping external video: " + safeMessage(error)); }
        }
        if (audioThread != null) {
            // Waits up to 3 seconds for the writer to flush the PCM file before finalizeRecording
            // reads it.
            try { audioThread.join(3000L); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        }
        try {
            finalizeRecording();
        } catch (Throwable error) {
            setFailure("Finalizing external recording: " + safeMessage(error));
        } finally {
            // The folder is removed even after a failure, so segments and the log are lost; the
            // failure message already includes the log tail.
            cleanupWorkDir();
        }
    }

    private synchronized void startVideoSegment() throws IOException {
        if (!accepting || paused) return;
        // Zero-padded names, e.g. index 3 gives video-0003.mp4; the index goes up even if the
        // start below throws.
        Path segment = workDir.resolve(String.format(Locale.ROOT, "video-%04d.mp4", segmentIndex++));
        List<String> command = buildCaptureCommand(segment);
        ProcessBuilder builder = new ProcessBuilder(command);
        // Both streams are appended to one log file, so the log covers every segment and FFmpeg
        // never blocks on an unread pipe.
        builder.redirectError(ProcessBuilder.Redirect.appendTo(ffmpegLog.toFile()));
        builder.redirectOutput(ProcessBuilder.Redirect.appendTo(ffmpegLog.toFile()));
        Process process = builder.start();
        setNormalPriority(process);
        // A segment is only listed after its process started, so a failed start adds nothing to
        // finalize.
        videoSegments.add(segment);
        this.videoProcess = process;
    }

    private List<String> buildCaptureCommand(Path segmentPath) {
        List<String> command = new ArrayList<>();
        java.util.Collections.addAll(command, ffmpeg, "-hide_banner", "-loglevel", "warning", "-y");

        // ddagrab is a lavfi input source and needs -f lavfi, while gfxcapture is used as the
        // first filter of a filter graph that matches any window whose title contains Minecraft,
        // ignoring case.
        if ("ddagrab".equals(captureMode)) {
            String source = "ddagrab=framerate=" + captureFps + ":draw_mouse=0:dup_frames=1";
            StringBuilder filter = new StringBuilder();
            // fps drops or repeats frames to hit the target rate, scale_d3d11 optionally resizes
            // on the GPU, and setpts restamps frame N at N/fps seconds, e.g. at 60 fps frame 120
            // sits at 2.0 s, giving evenly spaced timestamps.
            filter.append("fps=fps=").append(fps).append(":round=near,");
            if (scaleD3d11) {
                filter.append("scale_d3d11=width=").append(width).append(":height=").append(height).append(',');
            }
            filter.append("setpts=N/(").append(fps).append("*TB)");
            java.util.Collections.addAll(command, "-thread_queue_size", "64", "-f", "lavfi", "-i", source, "-an", "-vf", filter.toString(), "-c:v", encoder);
        } else {
            String source = "gfxcapture=window_title='(?i).*Minecraft.*':capture_cursor=0:capture_border=0:display_border=0:max_framerate=" + captureFps;
            StringBuilder filter = new StringBuilder();
            filter.append("fps=fps=").append(fps).append(":round=near,");
            if (scaleD3d11) {
                filter.append("scale_d3d11=width=").append(width).append(":height=").append(height).append(',');
            }
            filter.append("setpts=N/(").append(fps).append("*TB)");
            java.util.Collections.addAll(command, "-filter_complex", source + "," + filter, "-an", "-c:v", encoder);
        }

        // Each known encoder gets low-latency options with B-frames off; any other encoder name
        // gets no extra options.
        if ("h264_nvenc".equals(encoder)) {
            java.util.Collections.addAll(command, "-preset", "p1", "-tune", "ull", "-rc", "vbr", "-rc-lookahead", "0", "-cq", "18", "-bf", "0", "-zerolatency", "1");
        } else if ("h264_amf".equals(encoder)) {
            java.util.Collections.addAll(command, "-quality", "speed", "-usage", "ultralowlatency", "-bf", "0");
        } else if ("h264_qsv".equals(encoder)) {
            java.util.Collections.addAll(command, "-preset", "veryfast", "-look_ahead", "0", "-bf", "0");
        }

        // Long math avoids overflow: 8,000,000 gives a maxrate of 12,000,000; the result is capped
        // at 150,000,000 even when bitrate itself is higher.
        int maxRate = (int) Math.min(150_000_000L, Math.max(bitrate, Math.min(Integer.MAX_VALUE, bitrate * 3L / 2L)));
        // Buffer is twice the bitrate, e.g. 8,000,000 gives 16,000,000; above 100,000,000 the
        // value 200,000,000 is used directly, so bitrate * 2 is never computed where it could
        // overflow an int.
        int bufSize = (int) Math.min(200_000_000L, Math.max(bitrate, bitrate > 100_000_000 ? 200_000_000 : bitrate * 2));
        java.util.Collections.addAll(command, "-threads:v", "1");
        // With fps 60 the timescale is 60000, so each frame lasts exactly 1000 ticks.
        int exactTimescale = exactTrackTimescale(fps);
        // The GOP of fps * 2 frames puts a keyframe every two seconds, and passthrough keeps the
        // timestamps set by setpts.
        java.util.Collections.addAll(command,
                "-b:v", Integer.toString(bitrate),
                "-maxrate", Integer.toString(maxRate),
                "-bufsize", Integer.toString(bufSize),
                "-g", Integer.toString(Math.max(1, fps * 2)),
                "-enc_time_base", "1:" + fps,
                "-fps_mode", "passthrough",
                "-video_track_timescale", Integer.toString(exactTimescale),
                "-f", "mp4", segmentPath.toString());
        return command;
    }

    private synchronized void stopVideoSegment() {
        Process process = this.videoProcess;
        // The field is cleared first, so canAcceptVideo reports false unless paused while the
        // process stops.
        this.videoProcess = null;
        if (process == null) return;
        if (process.isAlive()) {
            try {
                java.io.OutputStream stdin = process.getOutputStream();
                // q on stdin asks FFmpeg to quit cleanly and finish the MP4; if it has not exited
                // after 2.5 seconds it is destroyed, then after 1.2 more seconds it is killed
                // forcibly.
                stdin.write('q');
                stdin.write('\n');
                stdin.flush();
            } catch (Throwable ignored) {}
            try {
                if (!process.waitFor(2500L, TimeUnit.MILLISECONDS)) {
                    process.destroy();
                    if (!process.waitFor(1200L, TimeUnit.MILLISECONDS)) {
                        process.destroyForcibly();
                    }
                }
            } catch (InterruptedException ignored) {
                // The interrupt flag is restored and the process killed, so no process outlives
                // the backend.
                Thread.currentThread().interrupt();
                process.destroyForcibly();
            }
        }
    }


    private void runAudioWriter() {
        try (java.io.BufferedOutputStream out = new java.io.BufferedOutputStream(
                Files.newOutputStream(audioPcm, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE), 256 * 1024)) {
            // The loop keeps draining the queue after close; the 25 ms poll timeout lets it see
            // accepting turn false.
            while (accepting || !audioQueue.isEmpty()) {
                AudioPacket packet = audioQueue.poll(25L, TimeUnit.MILLISECONDS);
                if (packet == null) continue;
                writeAudioPacket(out, packet);
            }
            out.flush();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        } catch (Throwable error) {
            setFailure("External audio writer failed: " + safeMessage(error));
        }
    }

    private void writeAudioPacket(OutputStream out, AudioPacket packet) throws IOException {
        // Only packets whose rate and channel count match the settings are written.
        if (packet.sampleRate != audioSampleRate || packet.channels != audioChannels) {
            // Packets in a different format are skipped rather than resampled.
            return;
        }

        // Timestamp to frame position, e.g. 500,000 µs at 48,000 Hz is frame 24,000; a gap after
        // the frames written so far is filled with silence so audio stays aligned to time.
        long startFrame = packet.timestampMicros * audioSampleRate / 1_000_000L;
        if (startFrame > audioFramesWritten) {
            writeSilence(out, startFrame - audioFramesWritten);
            audioFramesWritten = startFrame;
        }

        int inputFrames = packet.samples.length / audioChannels;
        long endFrame = startFrame + inputFrames;
        int firstOffset = 0;
        // Frames already covered are skipped, e.g. 24,100 written, start 24,000, 480 frames gives
        // offset 100, so 380 frames are written.
        if (startFrame < audioFramesWritten) {
            firstOffset = (int) Math.min(inputFrames, audioFramesWritten - startFrame);
        }

        int index = firstOffset * audioChannels;
        for (; index < packet.samples.length; index++) {
            short value = packet.samples[index];
            // Low byte first, the little-endian order the s16le input in finalizeRecording
            // expects.
            out.write(value & 255);
            out.write((value >>> 8) & 255);
        }
        // The count moves to the packet end but never backwards.
        audioFramesWritten = Math.max(audioFramesWritten, Math.max(endFrame, audioFramesWritten));
    }

    private void writeSilence(OutputStream out, long frames) throws IOException {
        byte[] zeros = new byte[8192];
        // Two bytes per sample per channel, e.g. 1000 stereo frames give 4000 bytes, written in
        // chunks of up to 8192.
        long bytesLeft = frames * audioChannels * 2L;
        while (bytesLeft > 0L) {
            int chunk = (int) Math.min(zeros.length, bytesLeft);
            out.write(zeros, 0, chunk);
            bytesLeft -= chunk;
        }
    }

    private void finalizeRecording() throws IOException, InterruptedException {
        List<Path> readySegments = new ArrayList<>();
        for (Path segment : videoSegments) {
            try {
                // Segments that are missing, 1024 bytes or smaller, or that raise an error while
                // checked are left out as having no usable video.
                if (Files.exists(segment) && Files.size(segment) > 1024L) readySegments.add(segment);
            } catch (Throwable ignored) {}
        }
        if (readySegments.isEmpty()) {
            throw new IOException("No external video segment was produced. " + readLogTail(ffmpegLog));
        }

        Path finalVideo = workDir.resolve("video-combined.mp4");
        if (readySegments.size() == 1) {
            // A single segment is copied as is, with no FFmpeg pass.
            Files.copy(readySegments.get(0), finalVideo, StandardCopyOption.REPLACE_EXISTING);
        } else {
            Path concatList = workDir.resolve("concat.txt");
            StringBuilder list = new StringBuilder();
            for (Path segment : readySegments) {
                // Each path goes in single quotes for the concat demuxer; an embedded quote
                // becomes close-quote, escaped quote, reopen; -safe 0 lets the list use absolute
                // paths.
                String absolute = segment.toAbsolutePath().toString().replace("'", "'\\''");
                list.append("file '").append(absolute).append("'\n");
            }
            Files.writeString(concatList, list.toString(), StandardCharsets.UTF_8);
            // Stream copy with no re-encode and the same timescale as the segments, limited to two
            // minutes.
            runChecked(List.of(ffmpeg, "-hide_banner", "-loglevel", "error", "-y",
                    "-f", "concat", "-safe", "0", "-i", concatList.toString(),
                    "-c", "copy", "-video_track_timescale", Integer.toString(exactTrackTimescale(fps)), finalVideo.toString()), 120_000L);
        }

        List<String> command = new ArrayList<>();
        java.util.Collections.addAll(command, ffmpeg, "-hide_banner", "-loglevel", "error", "-y", "-i", finalVideo.toString());
        // Audio is muxed only when the PCM file exists and is not empty; otherwise the output has
        // no audio track.
        boolean hasAudio = audioEnabled && Files.exists(audioPcm) && Files.size(audioPcm) > 0L;
        if (hasAudio) {
            // Raw PCM has no header, so its format, rate and channel count must be given before
            // the input.
            java.util.Collections.addAll(command,
                    "-f", "s16le", "-ar", Integer.toString(audioSampleRate), "-ac", Integer.toString(audioChannels),
                    "-i", audioPcm.toString());
        }
        // Video is copied as is; only the audio is encoded, as 192 kbps AAC.
        java.util.Collections.addAll(command, "-map", "0:v:0", "-c:v", "copy");
        if (hasAudio) {
            java.util.Collections.addAll(command, "-map", "1:a:0", "-c:a", "aac", "-b:a", "192k");
        } else {
            command.add("-an");
        }
        if (endTimestampMicros >= 0L) {
            command.add("-t");
            // Microseconds to seconds, e.g. 12,345,678 becomes 12.345678.
            command.add(String.format(Locale.ROOT, "%.6f", endTimestampMicros / 1_000_000.0D));
        }
        // faststart moves the MP4 index to the front of the file; the mux pass gets up to three
        // minutes.
        java.util.Collections.addAll(command, "-video_track_timescale", Integer.toString(exactTrackTimescale(fps)), "-movflags", "+faststart", outputFile.toString());
        runChecked(command, 180_000L);
    }


    private void cleanupWorkDir() {
        try {
            if (!Files.isDirectory(workDir)) return;
            try (var paths = Files.walk(workDir)) {
                // Reverse order puts files before their folder, so each folder is empty when it is
                // deleted; single failures are ignored.
                paths.sorted(java.util.Comparator.reverseOrder()).forEach(path -> {
                    try { Files.deleteIfExists(path); } catch (Throwable ignored) {}
                });
            }
        } catch (Throwable ignored) {}
    }

    private void setFailure(String message) {
        // Blank messages are dropped, and only the first message is kept.
        if (message == null || message.isBlank()) return;
        failure.compareAndSet(null, message);
    }

    private static int exactTrackTimescale(int fps) {
        // e.g. 60 fps gives 60000, capped at 2,000,000,000 so it fits an int.
        return (int) Math.min(2_000_000_000L, Math.max(1, fps) * 1000L);
    }

    private static int chooseCaptureFps(int targetFps) {
        int target = Math.max(1, targetFps);
        int display = detectDisplayRefresh();
        if (display <= 0) display = target;
        // The capture rate is the display refresh clamped between the target and twice the target,
        // at most 480: target 60 on 144 Hz gives 120, on 30 Hz gives 60, unknown refresh gives 60.
        return Math.max(target, Math.min(display, (int) Math.min(480L, target * 2L)));
    }

    private static int detectDisplayRefresh() {
        // Highest known refresh over all screens, or 0 when none is known or the screens cannot be
        // read.
        int best = 0;
        try {
            for (GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
                DisplayMode mode = device.getDisplayMode();
                if (mode == null) continue;
                int rate = mode.getRefreshRate();
                if (rate > best && rate != DisplayMode.REFRESH_RATE_UNKNOWN) best = rate;
            }
        } catch (Throwable ignored) {}
        return best;
    }

    private static String chooseEncoder(String encoders) {
        // Preference order is NVENC, then AMF, then QSV, matched as case-insensitive substrings of
        // the encoder list.
        if (containsToken(encoders, "h264_nvenc")) return "h264_nvenc";
        if (containsToken(encoders, "h264_amf")) return "h264_amf";
        if (containsToken(encoders, "h264_qsv")) return "h264_qsv";
        return null;
    }

    private static boolean containsToken(String text, String token) {
        return text != null && token != null && text.toLowerCase(Locale.ROOT).contains(token.toLowerCase(Locale.ROOT));
    }

    private static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    private static String findFfmpeg() {
        // Insertion order sets priority, a system property, then an environment variable, then a
        // config file value, then plain names looked up by the OS, and duplicates are tested once.
        java.util.LinkedHashSet<String> candidates = new java.util.LinkedHashSet<>();
        String explicit = System.getProperty("quasafen.ffmpeg");
        if (explicit != null && !explicit.isBlank()) candidates.add(explicit.trim());
        String env = System.getenv("DRAXEN_FFMPEG");
        if (env != null && !env.isBlank()) candidates.add(env.trim());
        String fromOtherConfig = findFfmpegInConfig();
        if (fromOtherConfig != null && !fromOtherConfig.isBlank()) candidates.add(fromOtherConfig.trim());
        candidates.add("ffmpeg");
        candidates.add("ffmpeg.exe");

        for (String candidate : candidates) {
            try {
                Process process = new ProcessBuilder(candidate, "-hide_banner", "-version")
                        .redirectErrorStream(true)
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                        .start();
                // The first candidate that exits with 0 within 4 seconds wins; a hung one is
                // killed before the next is tried.
                if (process.waitFor(4, TimeUnit.SECONDS) && process.exitValue() == 0) return candidate;
                process.destroyForcibly();
            } catch (Throwable ignored) {}
        }
        return null;
    }

    private static String findFfmpegInConfig() {
        // Scans at most 128 TOML files in the config folder of the working directory, in the order
        // the directory stream lists them; the first non-blank match wins, with doubled
        // backslashes collapsed.
        Path configDir = Path.of(System.getProperty("user.dir", "."), "config");
        if (!Files.isDirectory(configDir)) return null;
        try (java.nio.file.DirectoryStream<Path> stream = Files.newDirectoryStream(configDir, "*.toml")) {
            int inspected = 0;
            for (Path path : stream) {
                if (++inspected > 128) break;
                try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        Matcher matcher = TOML_FFMPEG.matcher(line);
                        if (matcher.find()) {
                            String value = matcher.group(1).replace("\\\\", "\\").trim();
                            if (!value.isBlank()) return value;
                        }
                    }
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        return null;
    }

    private static String runAndCapture(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        byte[] output;
        try (InputStream in = process.getInputStream()) {
            // readAllBytes blocks until the process closes its output, so the 10-second wait below
            // only runs after that.
            output = in.readAllBytes();
        }
        if (!process.waitFor(10, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IOException("Command timed out");
        }
        return new String(output, StandardCharsets.UTF_8);
    }

    private static void runChecked(List<String> command, long timeoutMillis) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The drain thread reads the merged output while the caller waits, so FFmpeg cannot stall
        // on a full pipe, and the text is kept for the error message.
        Thread drain = new Thread(() -> {
            try (InputStream in = process.getInputStream()) { in.transferTo(output); } catch (Throwable ignored) {}
        }, "Draxen FFmpeg Finalizer Log");
        drain.setDaemon(true);
        drain.setPriority(Thread.MIN_PRIORITY);
        drain.start();
        boolean complete = process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS);
        if (!complete) {
            process.destroyForcibly();
            throw new IOException("FFmpeg finalizer timed out");
        }
        // A short join lets the drain finish before the buffered output is read.
        try { drain.join(1000L); } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); throw interrupted; }
        if (process.exitValue() != 0) {
            throw new IOException("FFmpeg exited with " + process.exitValue() + ": " + output.toString(StandardCharsets.UTF_8));
        }
    }

    private static void setNormalPriority(Process process) {
        // On Windows, sets the FFmpeg process to the normal priority class.
        if (!isWindows() || process == null) return;
        try {
            long pid = process.pid();
            // The pid is put into a PowerShell command that is started without waiting for it, and
            // its output is discarded.
            new ProcessBuilder("powershell", "-NoProfile", "-NonInteractive", "-Command",
                    "$p=Get-Process -Id " + pid + " -ErrorAction SilentlyContinue; if($p){$p.PriorityClass='Normal'}")
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
        } catch (Throwable ignored) {}
    }

    private static String readLogTail(Path path) {
        try {
            if (path == null || !Files.exists(path)) return "";
            List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
            // Last 12 lines joined with " | ", or an empty string when the log is missing or
            // unreadable.
            return String.join(" | ", lines.subList(Math.max(0, lines.size() - 12), lines.size()));
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String safeMessage(Throwable error) {
        if (error == null) return "unknown error";
        String message = error.getMessage();
        // Falls back to the exception's class name when there is no message.
        return message == null || message.isBlank() ? error.getClass().getSimpleName() : message;
    }

    private static String selectCaptureMode(ProbeResult probe, int width, int height, boolean preferDesktop) {
        // ddagrab wins when it exists and either desktop capture is asked for or the size matches
        // a display, e.g. 1920x1080 on a 1920x1080 screen; otherwise gfxcapture is used if
        // present, and the last line picks whichever exists.
        if (probe.ddaAvailable && (preferDesktop || isLikelyFullscreen(width, height))) return "ddagrab";
        if (probe.gfxAvailable) return "gfxcapture";
        return probe.ddaAvailable ? "ddagrab" : "gfxcapture";
    }

    private static boolean isLikelyFullscreen(int width, int height) {
        try {
            for (GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
                DisplayMode mode = device.getDisplayMode();
                // A tolerance of 2 pixels absorbs the rounding to even sizes done in the
                // constructor.
                if (mode != null && Math.abs(mode.getWidth() - width) <= 2 && Math.abs(mode.getHeight() - height) <= 2) {
                    return true;
                }
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    // Probes FFmpeg for the capture filters and a hardware H.264 encoder and stores the result in PROBE.
    private static void probeToolchain() {
        // The probe counts as available only with at least one capture filter and a hardware
        // encoder; scale_d3d11 support is optional, and any error marks the probe unavailable.
        try {
            String ffmpegPath = findFfmpeg();
            if (ffmpegPath == null) {
                PROBE = ProbeResult.unavailable();
                return;
            }
            String filters = runAndCapture(ffmpegPath, "-hide_banner", "-filters");
            boolean gfx = containsToken(filters, "gfxcapture");
            boolean dda = containsToken(filters, "ddagrab");
            boolean scale = containsToken(filters, "scale_d3d11");
            String chosenEncoder = chooseEncoder(runAndCapture(ffmpegPath, "-hide_banner", "-encoders"));
            if ((!gfx && !dda) || chosenEncoder == null) {
                PROBE = ProbeResult.unavailable();
            } else {
                PROBE = new ProbeResult(ffmpegPath, chosenEncoder, gfx, dda, scale, true);
            }
        } catch (Throwable ignored) {
            PROBE = ProbeResult.unavailable();
        }
    }

    /**
     * available is true only in results built after a successful probe; unavailable() leaves every
     * field null or false.
     */
    private record ProbeResult(String ffmpeg, String encoder, boolean gfxAvailable, boolean ddaAvailable,
                               boolean scaleD3d11, boolean available) {
        static ProbeResult unavailable() {
            return new ProbeResult(null, null, false, false, false, false);
        }
    }

    /**
     * samples are interleaved by channel; timestampMicros is turned into a frame position in the
     * PCM file by writeAudioPacket.
     */
    private record AudioPacket(short[] samples, int sampleRate, int channels, long timestampMicros) {}
}
