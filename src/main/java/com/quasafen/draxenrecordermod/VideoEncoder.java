/*
 * Records raw BGRA frames and PCM audio to a video file through one of three backends, tried in a
 * fixed order: the external capture backend, then the FFmpeg hardware backend, then the legacy
 * compatibility recorder. VideoEncoder forwards every call to the backend it picked. The hardware
 * backend runs two writer threads that drain small bounded queues. Video is piped into a
 * long-running FFmpeg process. Audio is written to a raw PCM temp file. On close, both are muxed
 * into the output path. Callers enqueue data, optionally mark the end timestamp, then call close
 * once and check failureMessage.
 */
package com.quasafen.draxenrecordermod;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VideoEncoder implements AutoCloseable {
    /**
     * Chosen once in the constructor and never replaced, so each instance keeps one backend for
     * its whole life.
     */
    private final Backend backend;

    /**
     * Each tryCreate returns null when its backend cannot run here, which moves on to the next
     * choice. LegacyBackend is built without any probing, so some backend is always set unless its
     * constructor throws.
     */
    public VideoEncoder(Path path, int width, int height, RecordingSettings settings) throws IOException {
        Backend created = ExternalCaptureBackend.tryCreate(path, width, height, settings);
        if (created == null) {
            created = HardwareBackend.tryCreate(path, width, height, settings);
        }
        if (created == null) {
            created = new LegacyBackend(new LegacyVideoEncoder(path, width, height, settings));
            System.out.println("[QuasaFen] Hardware recording unavailable; using compatibility recorder.");
        }
        this.backend = created;
    }

    /**
     * Delegates to the chosen backend; the hardware backend reports true only when the microphone
     * or game audio is enabled in the settings.
     */
    public boolean supportsAudio() {
        return this.backend.supportsAudio();
    }

    /**
     * Lets the capture side skip reading pixels when the backend has stopped or failed, instead of
     * finding out from a false return after the work is done.
     */
    public boolean canAcceptVideo() {
        return this.backend.canAcceptVideo();
    }

    /**
     * Returns false when the frame was not queued. In the hardware backend, the releaser is then
     * never called for that buffer, so the caller still owns it.
     */
    public boolean enqueueRawVideo(
        byte[] bgra,
        int sourceWidth,
        int sourceHeight,
        int stride,
        int captureHeight,
        long timestampMicros,
        Consumer<byte[]> releaser
    ) {
        return this.backend.enqueueRawVideo(bgra, sourceWidth, sourceHeight, stride, captureHeight, timestampMicros, releaser);
    }

    /**
     * A false return means the samples were dropped; nothing here retries.
     */
    public boolean enqueueAudio(short[] pcm, int sampleRate, int channels, long timestampMicros) {
        return this.backend.enqueueAudio(pcm, sampleRate, channels, timestampMicros);
    }

    /**
     * Should be called before close so the writers can pad both streams to the same end time and
     * the mux can trim to it.
     */
    public void markEndTimestamp(long timestampMicros) {
        this.backend.markEndTimestamp(timestampMicros);
    }

    /**
     * Null while no failure has been recorded; otherwise the first failure message the backend
     * kept.
     */
    public String failureMessage() {
        return this.backend.failureMessage();
    }

    /**
     * Blocks until the backend finishes writing and finalizing, which for the hardware backend can
     * take minutes.
     */
    @Override
    public void close() {
        this.backend.close();
    }

    /**
     * close is redeclared without a checked exception so callers need no try/catch around it.
     */
    interface Backend extends AutoCloseable {
        boolean supportsAudio();
        boolean canAcceptVideo();
        boolean enqueueRawVideo(byte[] bgra, int sourceWidth, int sourceHeight, int stride, int captureHeight, long timestampMicros, Consumer<byte[]> releaser);
        boolean enqueueAudio(short[] pcm, int sampleRate, int channels, long timestampMicros);
        void markEndTimestamp(long timestampMicros);
        String failureMessage();
        @Override
        void close();
    }

    /**
     * Pure adapter: each method forwards unchanged to LegacyVideoEncoder.
     */
    private static final class LegacyBackend implements Backend {
        private final LegacyVideoEncoder delegate;
        LegacyBackend(LegacyVideoEncoder delegate) { this.delegate = delegate; }
        @Override public boolean supportsAudio() { return this.delegate.supportsAudio(); }
        @Override public boolean canAcceptVideo() { return this.delegate.canAcceptVideo(); }
        @Override public boolean enqueueRawVideo(byte[] bgra, int sourceWidth, int sourceHeight, int stride, int captureHeight, long timestampMicros, Consumer<byte[]> releaser) {
            return this.delegate.enqueueRawVideo(bgra, sourceWidth, sourceHeight, stride, captureHeight, timestampMicros, releaser);
        }
        @Override public boolean enqueueAudio(short[] pcm, int sampleRate, int channels, long timestampMicros) { return this.delegate.enqueueAudio(pcm, sampleRate, channels, timestampMicros); }
        @Override public void markEndTimestamp(long timestampMicros) { this.delegate.markEndTimestamp(timestampMicros); }
        @Override public String failureMessage() { return this.delegate.failureMessage(); }
        @Override public void close() { this.delegate.close(); }
    }

    /**
     * Pipes frames to an FFmpeg hardware H.264 encoder and writes audio to a separate raw file.
     * The two are joined only in muxFinalFile, which runs after both writer threads have stopped.
     * Frames are placed on a fixed timeline by timestamp, and gaps between captured frames are
     * filled with blended frames.
     */
    private static final class HardwareBackend implements Backend {
        /**
         * Only two frames can wait at once, so a slow encoder makes enqueueRawVideo return false
         * rather than pile up full-size frame buffers.
         */
        private static final int VIDEO_QUEUE_CAPACITY = 2;
        private static final int AUDIO_QUEUE_CAPACITY = 48;
        /**
         * Matches a line such as streamFfmpegPath = "C:\\tools\\ffmpeg.exe" in a TOML config and
         * captures the quoted text, which must contain no double quote.
         */
        private static final Pattern TOML_FFMPEG = Pattern.compile("^\\s*streamFfmpegPath\\s*=\\s*\"([^\"]*)\"");

        private final Path outputFile;
        /**
         * The video, audio and log temp files sit beside the output file, with dot-prefixed names;
         * the video and audio files are deleted in cleanupTemp.
         */
        private final Path tempVideo;
        private final Path tempAudio;
        private final Path ffmpegLog;
        private final String ffmpeg;
        private final String encoder;
        private final int width;
        private final int height;
        private final int fps;
        private final int bitrate;
        private final boolean audioEnabled;
        private final int audioSampleRate;
        private final int audioChannels;

        /**
         * Both queues are filled by caller threads and drained only by their own writer thread.
         */
        private final BlockingQueue<VideoPacket> videoQueue = new ArrayBlockingQueue<>(VIDEO_QUEUE_CAPACITY);
        private final BlockingQueue<AudioPacket> audioQueue = new ArrayBlockingQueue<>(AUDIO_QUEUE_CAPACITY);
        private final Thread videoThread;
        private final Thread audioThread;
        private final Process process;
        private final OutputStream videoInput;
        /**
         * Holds the first failure message only; later failures are ignored by setFailure.
         */
        private final AtomicReference<String> failure = new AtomicReference<>();

        /**
         * Cleared once by close; writers keep draining their queues after this goes false, then
         * finish up.
         */
        private volatile boolean accepting = true;
        /**
         * Stays -1 when markEndTimestamp is never called, which skips end padding in both writers
         * and the -t trim in the mux.
         */
        private volatile long endTimestampMicros = -1L;
        /**
         * Set by the audio thread only after a successful flush; close reads it after joining that
         * thread to decide whether audio goes into the mux.
         */
        private volatile long audioFramesWritten = 0L;

        /**
         * Reused blend buffer, touched only by the video thread, so interpolated frames do not
         * allocate per frame.
         */
        private byte[] smoothScratch;

        /**
         * Returns null so VideoEncoder falls back: when exact color output or a non-neutral color
         * profile is requested, when no FFmpeg runs, or when no listed encoder passes its
         * one-frame test and starts.
         */
        static HardwareBackend tryCreate(Path path, int width, int height, RecordingSettings settings) {
            if (settings.exactColorOutput()) return null;
            String profile = settings.colorProfile();
            if (profile != null && !profile.isBlank() && !profile.equalsIgnoreCase("neutral")) return null;
            String ffmpeg = findFfmpeg();
            if (ffmpeg == null) return null;
            String encoders = probeEncoders(ffmpeg);
            if (encoders.isEmpty()) return null;

            // Preference order is h264_nvenc, then h264_amf, then h264_qsv. The names are matched
            // as substrings of the lowercased -encoders output.
            List<String> preference = new ArrayList<>();
            if (encoders.contains("h264_nvenc")) preference.add("h264_nvenc");
            if (encoders.contains("h264_amf")) preference.add("h264_amf");
            if (encoders.contains("h264_qsv")) preference.add("h264_qsv");
            // libx264 is considered only when the system property quasafen.allowSoftwareFfmpeg is
            // the string true, since Boolean.getBoolean reads a property, not an environment
            // variable.
            if (Boolean.getBoolean("quasafen.allowSoftwareFfmpeg") && encoders.contains("libx264")) preference.add("libx264");

            // An encoder listed by FFmpeg may still fail on this machine, so each one is
            // test-encoded first. A constructor failure is logged and the next encoder is tried.
            for (String encoder : preference) {
                if (!testEncoder(ffmpeg, encoder)) continue;
                try {
                    return new HardwareBackend(path, width, height, settings, ffmpeg, encoder);
                } catch (Throwable t) {
                    System.out.println("[QuasaFen] Could not start " + encoder + ": " + t.getMessage());
                }
            }
            return null;
        }

        /**
         * Starts the FFmpeg process and both writer threads before returning, so frames can be
         * enqueued right away.
         */
        private HardwareBackend(Path outputFile, int width, int height, RecordingSettings settings, String ffmpeg, String encoder) throws IOException {
            this.outputFile = outputFile;
            // Dimensions are floored at 2 and fps at 1, so the frame size and GOP length are never
            // zero.
            this.width = Math.max(2, width);
            this.height = Math.max(2, height);
            this.fps = Math.max(1, settings.targetFps());
            this.ffmpeg = ffmpeg;
            this.encoder = encoder;
            this.audioEnabled = settings.enableMicrophone() || settings.enableGameAudio();
            this.audioSampleRate = Math.max(8000, settings.audioSampleRate());
            this.audioChannels = Math.max(1, settings.audioChannels());
            // Estimate of 0.24 bits per pixel per frame. For example, 1920x1080 at 60 fps gives
            // 2,073,600 × 60 × 0.24 = 29,859,840.
            long estimatedBitrate = (long) ((double) this.width * this.height * this.fps * 0.24D);
            // Bitrate is the largest of 1,000,000, the configured bitrate and the estimate, capped
            // at 100,000,000. The cap keeps the int casts and the doubling in buildVideoCommand
            // within range.
            this.bitrate = (int) Math.min(100_000_000L, Math.max(Math.max(1_000_000L, settings.videoBitrate()), estimatedBitrate));
            Path parent = outputFile.toAbsolutePath().getParent();
            if (parent == null) parent = Path.of(".").toAbsolutePath();
            Files.createDirectories(parent);
            // Characters outside letters, digits, dot, underscore and hyphen become underscores,
            // so the temp names are plain file names.
            String base = outputFile.getFileName().toString().replaceAll("[^A-Za-z0-9._-]", "_");
            // The base-36 nanoTime suffix keeps temp files of recordings with the same output name
            // apart.
            String suffix = Long.toUnsignedString(System.nanoTime(), 36);
            this.tempVideo = parent.resolve("." + base + "." + suffix + ".hwvideo.mkv");
            this.tempAudio = parent.resolve("." + base + "." + suffix + ".audio.pcm");
            this.ffmpegLog = parent.resolve("." + base + "." + suffix + ".ffmpeg.log");

            List<String> command = buildVideoCommand();
            ProcessBuilder builder = new ProcessBuilder(command);
            builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            // FFmpeg's stderr goes to the log file; readLogTail later quotes it in failure
            // messages.
            builder.redirectError(this.ffmpegLog.toFile());
            this.process = builder.start();
            // The 1 MiB buffer batches frame writes to the pipe; it must be closed for FFmpeg to
            // see end of input and finish the file.
            this.videoInput = new BufferedOutputStream(this.process.getOutputStream(), 1024 * 1024);

            // Daemon threads do not keep the JVM alive if close is never reached.
            this.videoThread = new Thread(this::runVideoWriter, "Draxen HW Recorder Video");
            this.videoThread.setDaemon(true);
            this.videoThread.setPriority(Thread.NORM_PRIORITY);
            this.videoThread.start();
            // With audio disabled, no audio thread or PCM file exists, and close skips the audio
            // join.
            if (this.audioEnabled) {
                this.audioThread = new Thread(this::runAudioWriter, "Draxen HW Recorder Audio");
                this.audioThread.setDaemon(true);
                this.audioThread.setPriority(Thread.MIN_PRIORITY);
                this.audioThread.start();
            } else {
                this.audioThread = null;
            }
            System.out.println("[QuasaFen] Dedicated hardware recording enabled: " + encoder + " | " + this.width + "x" + this.height + " @ " + this.fps + " FPS");
        }

        /**
         * Builds the command for FFmpeg reading raw BGRA frames of width × height from stdin and
         * encoding to a temporary NUT file with no audio.
         */
        private List<String> buildVideoCommand() {
            ArrayList<String> command = new ArrayList<>();
            Collections.addAll(command,
                this.ffmpeg,
                "-hide_banner",
                "-loglevel", "error",
                "-y",
                "-f", "rawvideo",
                "-pixel_format", "bgra",
                "-video_size", this.width + "x" + this.height,
                "-framerate", Integer.toString(this.fps),
                "-i", "pipe:0",
                "-an",
                // Captured rows arrive bottom-up (glReadPixels order), as on the stream path.
                "-vf", "vflip",
                "-c:v", this.encoder
            );
            // The per-encoder speed options match those used in testEncoder, except that libx264
            // also gets zerolatency here.
            if (this.encoder.equals("h264_nvenc")) {
                Collections.addAll(command, "-preset", "p1");
            } else if (this.encoder.equals("h264_amf")) {
                Collections.addAll(command, "-quality", "speed");
            } else if (this.encoder.equals("h264_qsv")) {
                Collections.addAll(command, "-preset", "veryfast");
            } else if (this.encoder.equals("libx264")) {
                Collections.addAll(command, "-preset", "ultrafast", "-tune", "zerolatency", "-threads", "1");
            }
            // maxrate is 1.5 × bitrate, computed in long and capped at 150,000,000. For a bitrate
            // of 29,859,840 it gives 44,789,760.
            int maxRate = Math.min(150_000_000, Math.max(this.bitrate, (int) Math.min(Integer.MAX_VALUE, this.bitrate * 3L / 2L)));
            // bufsize is 2 × bitrate, capped at 200,000,000; for 29,859,840 it gives 59,719,680.
            // The doubling fits in an int because bitrate is at most 100,000,000.
            int bufSize = Math.min(200_000_000, Math.max(this.bitrate * 2, this.bitrate));
            Collections.addAll(command,
                "-b:v", Integer.toString(this.bitrate),
                "-maxrate", Integer.toString(maxRate),
                "-bufsize", Integer.toString(bufSize),
                "-g", Integer.toString(Math.max(1, this.fps * 2)),
                "-pix_fmt", "yuv420p",
                "-f", "nut",
                this.tempVideo.toString()
            );
            // GameBarEncodeTuning.tune receives the finished list and the encoder name before the
            // command is returned.
            GameBarEncodeTuning.tune(command, this.encoder);
            return command;
        }

        @Override public boolean supportsAudio() { return this.audioEnabled; }
        /**
         * All four must hold: still accepting, no failure, video writer alive and FFmpeg process
         * alive.
         */
        @Override public boolean canAcceptVideo() {
            return this.accepting && this.failure.get() == null && this.videoThread.isAlive() && this.process.isAlive();
        }

        @Override
        public boolean enqueueRawVideo(
            byte[] bgra,
            int sourceWidth,
            int sourceHeight,
            int stride,
            int captureHeight,
            long timestampMicros,
            Consumer<byte[]> releaser
        ) {
            // Stride, source and capture sizes are not consulted. The buffer must already hold a
            // tightly packed frame of the encoder's width × height, since writeFrame sends its
            // first width × height × 4 bytes.
            if (!canAcceptVideo() || bgra == null) return false;
            int frameBytes = this.width * this.height * 4;
            if (bgra.length < frameBytes) return false;
            // offer never blocks; it returns false when two frames are already waiting.
            return this.videoQueue.offer(new VideoPacket(bgra, Math.max(0L, timestampMicros), releaser));
        }

        @Override
        public boolean enqueueAudio(short[] pcm, int sampleRate, int channels, long timestampMicros) {
            // Unlike video, audio keeps being accepted after the FFmpeg process dies, as long as
            // no failure has been recorded.
            if (!this.accepting || !this.audioEnabled || pcm == null || pcm.length == 0 || this.failure.get() != null) return false;
            // Sample rate and channels are floored at 1 and the timestamp at 0 before queuing.
            return this.audioQueue.offer(new AudioPacket(pcm, Math.max(1, sampleRate), Math.max(1, channels), Math.max(0L, timestampMicros)));
        }

        /**
         * Negative end times are clamped to 0, and a timestamp of 0 makes the mux skip -t.
         */
        @Override public void markEndTimestamp(long timestampMicros) { this.endTimestampMicros = Math.max(0L, timestampMicros); }
        @Override public String failureMessage() { return this.failure.get(); }

        /**
         * Writes exactly one frame per timeline slot. A frame slot is its timestamp rounded to the
         * nearest 1/fps. The first packet also fills all slots before it. Gaps between later
         * packets are filled with blended frames. Packets landing on a slot already written are
         * not sent to FFmpeg. Each packet's buffer is released once the next packet replaces it.
         */
        private void runVideoWriter() {
            VideoPacket previous = null;
            long writtenFrame = 0L;
            try {
                // The 20 ms poll lets the loop see accepting go false; the queue is still drained
                // before leaving.
                while (this.accepting || !this.videoQueue.isEmpty()) {
                    VideoPacket packet = this.videoQueue.poll(20L, TimeUnit.MILLISECONDS);
                    if (packet == null) {
                        // A dead process is an error only while recording. After close it is left
                        // for waitFor and the exit code below to judge.
                        if (!this.process.isAlive() && this.accepting) {
                            throw new IOException("FFmpeg hardware encoder stopped unexpectedly");
                        }
                        continue;
                    }
                    long currentFrame = timestampToFrame(packet.timestampMicros);
                    // First packet: slots 0 through its own slot all get this frame. A packet at
                    // slot 3 writes 4 frames, and one at slot 0 writes 1.
                    if (previous == null) {
                        long count = Math.max(1L, currentFrame + 1L - writtenFrame);
                        for (long i = 0; i < count; i++) {
                            writeFrame(packet.bgra);
                            writtenFrame++;
                        }
                        previous = packet;
                        continue;
                    }
                    // Fills the slots between previous and this packet with blends. At 60 fps,
                    // packets at slots 10 and 14 give blends for slots 11, 12 and 13.
                    while (writtenFrame < currentFrame) {
                        writeInterpolatedFrame(previous, packet, writtenFrame, currentFrame);
                        writtenFrame++;
                    }
                    // When the packet's slot is already behind writtenFrame, it is not written. It
                    // still becomes previous for the next blend.
                    if (writtenFrame == currentFrame) {
                        writeFrame(packet.bgra);
                        writtenFrame++;
                    }
                    // release is safe here because previous is no longer read after this point.
                    previous.release();
                    previous = packet;
                }
                long end = this.endTimestampMicros;
                if (previous != null && end >= 0L) {
                    // Pads with the last frame up to the end time rounded up to whole slots. At 60
                    // fps an end of 2,010,000 µs gives (120,600,000 + 999,999) / 1,000,000 = 121
                    // frames.
                    long endFrame = Math.max(writtenFrame, (end * fps + 999_999L) / 1_000_000L);
                    while (writtenFrame < endFrame) {
                        writeFrame(previous.bgra);
                        writtenFrame++;
                    }
                }
                if (previous != null) {
                    previous.release();
                    previous = null;
                }
                // Closing stdin signals end of input, which lets FFmpeg finish writing the temp
                // video before the wait below.
                this.videoInput.flush();
                this.videoInput.close();
                // 120 s is shorter than the 150 s join in close, so this timeout and its failure
                // message normally happen before close gives up on the thread.
                if (!this.process.waitFor(120, TimeUnit.SECONDS)) {
                    this.process.destroyForcibly();
                    throw new IOException("FFmpeg hardware encoder did not finish");
                }
                if (this.process.exitValue() != 0) {
                    throw new IOException("FFmpeg hardware encoder failed: " + readLogTail(this.ffmpegLog));
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                setFailure("Hardware recording thread was interrupted");
            } catch (Throwable ex) {
                setFailure("Hardware recording failed: " + safeMessage(ex));
                try { this.videoInput.close(); } catch (Throwable ignored) {}
                if (this.process.isAlive()) this.process.destroyForcibly();
            } finally {
                // Releases whatever is left on any exit path, including packets enqueued after the
                // loop ended, so the caller gets every buffer back.
                if (previous != null) previous.release();
                VideoPacket stale;
                while ((stale = this.videoQueue.poll()) != null) stale.release();
            }
        }

        /**
         * Writes interleaved signed 16-bit little-endian PCM at the configured rate and channel
         * count. Silence fills gaps up to each packet's timestamp. Overlapping leading samples are
         * dropped so the file stays on the timeline.
         */
        private void runAudioWriter() {
            long writtenFrames = 0L;
            try (OutputStream output = new BufferedOutputStream(Files.newOutputStream(this.tempAudio, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE), 256 * 1024)) {
                while (this.accepting || !this.audioQueue.isEmpty()) {
                    AudioPacket packet = this.audioQueue.poll(20L, TimeUnit.MILLISECONDS);
                    if (packet == null) continue;
                    // Converts the timestamp to a frame index at the configured rate, truncating:
                    // 500,000 µs at 48,000 Hz gives frame 24,000.
                    long targetFrame = packet.timestampMicros * this.audioSampleRate / 1_000_000L;
                    if (targetFrame > writtenFrames) {
                        writeSilence(output, targetFrame - writtenFrames);
                        writtenFrames = targetFrame;
                    }
                    int inputChannels = Math.max(1, packet.channels);
                    // A trailing partial frame, when the sample count does not divide by the
                    // channel count, is dropped by this integer division.
                    int frames = packet.samples.length / inputChannels;
                    // Skip the part of the packet that overlaps audio already written.
                    int packetStartFrame = (int) Math.min(frames, Math.max(0L, writtenFrames - targetFrame));
                    // If 24,100 frames are written and the packet starts at 24,000, the first 100
                    // frames are skipped.
                    int sampleIndex = packetStartFrame * inputChannels;
                    for (int frame = packetStartFrame; frame < frames; frame++) {
                        int base = frame * inputChannels;
                        // Mono output averages all input channels. The int sum cannot overflow for
                        // any realistic channel count.
                        if (this.audioChannels == 1) {
                            int sum = 0;
                            for (int channel = 0; channel < inputChannels; channel++) sum += packet.samples[base + channel];
                            writeShortLE(output, (short) (sum / inputChannels));
                        } else {
                            // Output channels beyond the input count repeat the last input
                            // channel, so mono into stereo duplicates the sample; extra input
                            // channels are dropped.
                            for (int channel = 0; channel < this.audioChannels; channel++) {
                                int source = base + Math.min(channel, inputChannels - 1);
                                writeShortLE(output, packet.samples[source]);
                            }
                        }
                    }
                    // Advances by the frames actually written, which is 0 when the whole packet
                    // overlapped.
                    writtenFrames += Math.max(0, frames - packetStartFrame);
                }
                // Pads audio with silence to the end timestamp so its length matches the padded
                // video.
                long end = this.endTimestampMicros;
                if (end >= 0L) {
                    long endFrame = end * this.audioSampleRate / 1_000_000L;
                    if (endFrame > writtenFrames) {
                        writeSilence(output, endFrame - writtenFrames);
                        writtenFrames = endFrame;
                    }
                }
                output.flush();
                // Reached only after a successful flush. An exception leaves this at 0, and the
                // mux then omits audio.
                this.audioFramesWritten = writtenFrames;
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                setFailure("Hardware audio writer was interrupted");
            } catch (Throwable ex) {
                setFailure("Hardware audio recording failed: " + safeMessage(ex));
            }
        }

        /**
         * Rounds to the nearest slot. At 60 fps, 25,000 µs gives (1,500,000 + 500,000) / 1,000,000
         * = 2; negative timestamps map to 0.
         */
        private long timestampToFrame(long timestampMicros) {
            return Math.max(0L, (timestampMicros * this.fps + 500_000L) / 1_000_000L);
        }

        private void writeFrame(byte[] bgra) throws IOException {
            this.videoInput.write(bgra, 0, this.width * this.height * 4);
        }

        /**
         * Writes frames × channels × 2 zero bytes in 8 KiB chunks. 1,000 stereo frames make 4,000
         * bytes.
         */
        private void writeSilence(OutputStream output, long frames) throws IOException {
            byte[] zero = new byte[8192];
            long remaining = frames * this.audioChannels * 2L;
            while (remaining > 0L) {
                int chunk = (int) Math.min(zero.length, remaining);
                output.write(zero, 0, chunk);
                remaining -= chunk;
            }
        }

        /**
         * Low byte first, matching the s16le format the mux declares for this file.
         */
        private static void writeShortLE(OutputStream output, short value) throws IOException {
            output.write(value & 0xFF);
            output.write((value >>> 8) & 0xFF);
        }

        /**
         * Stops intake, then waits for the writers to drain and finish. Audio gets up to 30 s and
         * video up to 150 s. Muxing runs only if no failure was recorded, and temp files are
         * always cleaned up.
         */
        @Override
        public void close() {
            this.accepting = false;
            try {
                // Audio is joined first; its frame count must be final before muxFinalFile reads
                // it.
                if (this.audioThread != null) this.audioThread.join(30_000L);
                this.videoThread.join(150_000L);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                setFailure("Interrupted while finalizing recording");
            }
            // A writer still alive after its join is interrupted and counted as a failure, which
            // also cancels the mux.
            if (this.audioThread != null && this.audioThread.isAlive()) {
                this.audioThread.interrupt();
                setFailure("Audio writer did not finish");
            }
            if (this.videoThread.isAlive()) {
                this.videoThread.interrupt();
                if (this.process.isAlive()) this.process.destroyForcibly();
                setFailure("Hardware video writer did not finish");
            }
            // When any failure was recorded, the output file is not written from this backend's
            // temp files.
            if (this.failure.get() == null) {
                try {
                    muxFinalFile();
                } catch (Throwable ex) {
                    setFailure("Could not finalize MOV file: " + safeMessage(ex));
                }
            }
            cleanupTemp();
        }

        /**
         * Copies the encoded video without re-encoding. Audio, when present, is encoded as
         * pcm_s16le. The result goes to the output path, with the moov data moved to the front by
         * faststart.
         */
        private void muxFinalFile() throws IOException, InterruptedException {
            // Audio is added only when the writer finished with frames and the file exists and is
            // non-empty; otherwise the output is video-only.
            boolean includeAudio = this.audioEnabled && this.audioFramesWritten > 0L && Files.exists(this.tempAudio) && Files.size(this.tempAudio) > 0L;
            List<String> command = new ArrayList<>();
            Collections.addAll(command, this.ffmpeg, "-hide_banner", "-loglevel", "error", "-y", "-i", this.tempVideo.toString());
            if (includeAudio) {
                Collections.addAll(command,
                    "-f", "s16le",
                    "-ar", Integer.toString(this.audioSampleRate),
                    "-ac", Integer.toString(this.audioChannels),
                    "-i", this.tempAudio.toString(),
                    "-map", "0:v:0",
                    "-map", "1:a:0",
                    "-c:v", "copy",
                    "-c:a", "pcm_s16le"
                );
            } else {
                Collections.addAll(command, "-map", "0:v:0", "-c:v", "copy", "-an");
            }
            // Trims to the marked end. For example, 2,010,000 µs becomes -t 2.010000, formatted
            // with Locale.ROOT so the decimal separator is always a dot.
            if (this.endTimestampMicros > 0L) {
                command.add("-t");
                command.add(String.format(Locale.ROOT, "%.6f", this.endTimestampMicros / 1_000_000.0D));
            }
            Collections.addAll(command, "-movflags", "+faststart", this.outputFile.toString());
            ProcessBuilder builder = new ProcessBuilder(command);
            builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            // Redirecting to the same log file starts it over, so a mux failure reports only the
            // mux's own stderr.
            builder.redirectError(this.ffmpegLog.toFile());
            Process mux = builder.start();
            if (!mux.waitFor(60, TimeUnit.SECONDS)) {
                mux.destroyForcibly();
                throw new IOException("FFmpeg mux timed out");
            }
            if (mux.exitValue() != 0) throw new IOException(readLogTail(this.ffmpegLog));
        }

        /**
         * Deletes the temp video and audio files every time. The FFmpeg log is kept only when a
         * failure was recorded, so its contents can be inspected.
         */
        private void cleanupTemp() {
            try { Files.deleteIfExists(this.tempVideo); } catch (Throwable ignored) {}
            try { Files.deleteIfExists(this.tempAudio); } catch (Throwable ignored) {}
            if (this.failure.get() == null) {
                try { Files.deleteIfExists(this.ffmpegLog); } catch (Throwable ignored) {}
            }
        }
        /**
         * compareAndSet keeps the first failure, so a later failure message cannot replace it.
         */
        private void setFailure(String message) { this.failure.compareAndSet(null, message == null ? "Unknown recorder failure" : message); }
        /**
         * Falls back to the throwable's toString when its message is null or blank, and returns
         * "null" for a null throwable.
         */
        private static String safeMessage(Throwable throwable) {
            String message = throwable == null ? null : throwable.getMessage();
            return message == null || message.isBlank() ? String.valueOf(throwable) : message;
        }

        /**
         * Candidates are tried in order: the quasafen.ffmpeg system property, the DRAXEN_FFMPEG
         * environment variable, a TOML config value, then plain ffmpeg and ffmpeg.exe. The
         * LinkedHashSet drops duplicates while keeping that order.
         */
        private static String findFfmpeg() {
            LinkedHashSet<String> candidates = new LinkedHashSet<>();
            String property = System.getProperty("quasafen.ffmpeg");
            if (property != null && !property.isBlank()) candidates.add(property.trim());
            String environment = System.getenv("DRAXEN_FFMPEG");
            if (environment != null && !environment.isBlank()) candidates.add(environment.trim());
            String configured = findFfmpegInConfig();
            if (configured != null && !configured.isBlank()) candidates.add(configured.trim());
            candidates.add("ffmpeg");
            candidates.add("ffmpeg.exe");
            // The first candidate that runs -version and exits with 0 within 4 s is used; launch
            // errors just move to the next one.
            for (String candidate : candidates) {
                try {
                    ProcessBuilder builder = new ProcessBuilder(candidate, "-hide_banner", "-version");
                    builder.redirectErrorStream(true);
                    builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
                    Process process = builder.start();
                    if (process.waitFor(4, TimeUnit.SECONDS) && process.exitValue() == 0) return candidate;
                    process.destroyForcibly();
                } catch (Throwable ignored) {}
            }
            return null;
        }

        /**
         * Looks in the config folder under the working directory. The first matching line with a
         * non-blank value, in the order the directory stream yields the files, is used.
         */
        private static String findFfmpegInConfig() {
            Path dir = Path.of(System.getProperty("user.dir", "."), "config");
            if (!Files.isDirectory(dir)) return null;
            try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.toml")) {
                int examined = 0;
                for (Path file : files) {
                    // At most 128 files are read, which bounds the scan in a large config folder.
                    if (++examined > 128) break;
                    try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            Matcher matcher = TOML_FFMPEG.matcher(line);
                            if (matcher.find()) {
                                // Doubled backslashes, as written in a TOML basic string, are
                                // turned into single ones.
                                String value = matcher.group(1).replace("\\\\", "\\").trim();
                                if (!value.isBlank()) return value;
                            }
                        }
                    } catch (Throwable ignored) {}
                }
            } catch (Throwable ignored) {}
            return null;
        }

        /**
         * Returns the lowercased listing of FFmpeg's encoders, or an empty string on any error,
         * which makes tryCreate give up.
         */
        private static String probeEncoders(String ffmpeg) {
            try {
                ProcessBuilder builder = new ProcessBuilder(ffmpeg, "-hide_banner", "-encoders");
                builder.redirectErrorStream(true);
                Process process = builder.start();
                // readAllBytes blocks until FFmpeg closes its output, so the wait below normally
                // returns at once.
                byte[] data = process.getInputStream().readAllBytes();
                if (!process.waitFor(8, TimeUnit.SECONDS)) process.destroyForcibly();
                return new String(data, StandardCharsets.UTF_8).toLowerCase(Locale.ROOT);
            } catch (Throwable ignored) {
                return "";
            }
        }

        /**
         * Encodes one 64x64 black frame to the null muxer. True only if FFmpeg exits with 0 within
         * 6 s, which proves the encoder can open on this machine.
         */
        private static boolean testEncoder(String ffmpeg, String encoder) {
            try {
                ArrayList<String> command = new ArrayList<>();
                Collections.addAll(command, ffmpeg, "-hide_banner", "-loglevel", "error", "-f", "lavfi", "-i", "color=c=black:s=64x64:r=1", "-frames:v", "1", "-an", "-c:v", encoder);
                if (encoder.equals("h264_nvenc")) Collections.addAll(command, "-preset", "p1");
                else if (encoder.equals("h264_amf")) Collections.addAll(command, "-quality", "speed");
                else if (encoder.equals("h264_qsv")) Collections.addAll(command, "-preset", "veryfast");
                else if (encoder.equals("libx264")) Collections.addAll(command, "-preset", "ultrafast", "-threads", "1");
                Collections.addAll(command, "-f", "null", "-");
                ProcessBuilder builder = new ProcessBuilder(command);
                builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
                builder.redirectError(ProcessBuilder.Redirect.DISCARD);
                Process process = builder.start();
                if (!process.waitFor(6, TimeUnit.SECONDS)) {
                    process.destroyForcibly();
                    return false;
                }
                return process.exitValue() == 0;
            } catch (Throwable ignored) {
                return false;
            }
        }

        /**
         * Returns at most the last 12,000 bytes of the log, trimmed, or a generic message when the
         * log is missing, blank or unreadable.
         */
        private static String readLogTail(Path path) {
            try {
                if (!Files.exists(path)) return "FFmpeg returned an error";
                byte[] data = Files.readAllBytes(path);
                int start = Math.max(0, data.length - 12_000);
                String text = new String(data, start, data.length - start, StandardCharsets.UTF_8).trim();
                return text.isBlank() ? "FFmpeg returned an error" : text;
            } catch (Throwable ignored) {
                return "FFmpeg returned an error";
            }
        }

        // Blends the two packets byte by byte, weighted by how far the frame lies between them.
        private void writeInterpolatedFrame(VideoPacket previous, VideoPacket next, long frame, long nextFrame) throws IOException {
            // The scratch buffer is reused when it is large enough and reallocated only when the
            // frame size grows.
            int frameBytes = this.width * this.height * 4;
            byte[] scratch = this.smoothScratch;
            if (scratch == null || scratch.length < frameBytes) {
                scratch = new byte[frameBytes];
                this.smoothScratch = scratch;
            }
            byte[] from = previous.bgra;
            byte[] to = next.bgra;
            long previousFrame = timestampToFrame(previous.timestampMicros);
            // span is measured from the previous packet's own slot, not from writtenFrame, and is
            // kept at least 1 to avoid division by zero.
            long span = nextFrame - previousFrame;
            if (span < 1L) span = 1L;
            // Weight is the rounded 1/256 share of the next frame. For previous slot 10 and next
            // slot 14, frame 11 gets (256 + 2) / 4 = 64, and frame 12 gets 128. The weight is then
            // clamped to 1..255.
            int weight = (int) (((frame - previousFrame) * 256L + span / 2L) / span);
            if (weight < 1) weight = 1;
            if (weight > 255) weight = 255;
            int inverse = 256 - weight;
            for (int i = 0; i < frameBytes; i++) {
                // Addition binds tighter than the shift, so 128 is added before dividing by 256,
                // rounding each blended byte to nearest.
                scratch[i] = (byte) ((from[i] & 0xFF) * inverse + (to[i] & 0xFF) * weight + 128 >> 8);
            }
            writeFrame(scratch);
        }

        private record AudioPacket(short[] samples, int sampleRate, int channels, long timestampMicros) {}

        /**
         * Holds a caller-owned frame buffer and the callback that hands it back when the writer is
         * done with it.
         */
        private static final class VideoPacket {
            final byte[] bgra;
            final long timestampMicros;
            final Consumer<byte[]> releaser;
            private boolean released;

            VideoPacket(byte[] bgra, long timestampMicros, Consumer<byte[]> releaser) {
                this.bgra = bgra;
                this.timestampMicros = timestampMicros;
                this.releaser = releaser;
            }

            /**
             * Synchronized and guarded by the flag, so the releaser runs at most once even when
             * the loop and the finally block both release. Exceptions from the releaser are
             * swallowed so they cannot stop the writer.
             */
            synchronized void release() {
                if (this.released) return;
                this.released = true;
                if (this.releaser != null) {
                    try { this.releaser.accept(this.bgra); } catch (Throwable ignored) {}
                }
            }
        }

    }
}
