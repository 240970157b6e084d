package com.quasafen.draxenrecordermod;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * The compatibility recorder. Writes a QuickTime MOV with a constant-rate Motion-JPEG video track
 * (PNG frames for exact colour output) and a 16-bit PCM audio track. One writer thread streams
 * samples into mdat as they come; the sample tables stay in memory and moov is appended on close.
 */
public final class LegacyVideoEncoder implements AutoCloseable {
    /**
     * Video media ticks per frame. The track timescale is fps × 1000, so the last frame can be
     * shortened to end exactly at the end mark.
     */
    private static final int FRAME_TICKS = 1000;
    private static final int MOVIE_SCALE = 1000;
    // ftyp takes the first 20 bytes; mdat follows with a 64-bit size patched on close.
    private static final long MDAT_START = 20L;
    private static final int[] MATRIX = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};

    private final int width;
    private final int height;
    private final int fps;
    private final boolean exactColor;
    private final RecordingColorProfile profile;
    private final boolean audioEnabled;
    private final int audioSampleRate;
    private final int audioChannels;
    private final RandomAccessFile file;
    private final ImageWriter imageWriter;
    private final ImageWriteParam writeParam;
    private final BlockingQueue<VideoFrame> videoQueue;
    private final BlockingQueue<AudioPacket> audioQueue = new ArrayBlockingQueue<>(128);
    private final Thread thread;
    private final AtomicReference<String> failure = new AtomicReference<>();

    private volatile boolean accepting = true;
    private volatile long endTimestampMicros = -1L;

    // Everything below is touched only by the writer thread.
    private final ByteArrayOutputStream encoded = new ByteArrayOutputStream();
    private final Table videoSizes = new Table();
    private final Table videoOffsets = new Table();
    private final Table audioOffsets = new Table();
    private final Table audioChunkFrames = new Table();
    private final byte[] silence = new byte[8192];
    private BufferedImage image;
    private BufferedImage scaled;
    private long videoSamples;
    private long lastOffset;
    private int lastSize;
    private long audioFrames;
    private int audioChunks;

    public LegacyVideoEncoder(Path path, int width, int height, RecordingSettings settings) throws IOException {
        this.width = Math.max(2, width);
        this.height = Math.max(2, height);
        this.fps = Math.max(1, settings.targetFps());
        this.exactColor = settings.exactColorOutput();
        this.profile = RecordingColorProfile.fromId(settings.colorProfile());
        this.audioEnabled = settings.enableMicrophone() || settings.enableGameAudio();
        this.audioSampleRate = Math.max(8000, settings.audioSampleRate());
        this.audioChannels = Math.max(1, settings.audioChannels());
        this.videoQueue = new ArrayBlockingQueue<>(Math.max(1, settings.frameQueueSize()));
        this.imageWriter = ImageIO.getImageWritersByFormatName(this.exactColor ? "png" : "jpeg").next();
        this.writeParam = this.imageWriter.getDefaultWriteParam();
        if (!this.exactColor) {
            this.writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            this.writeParam.setCompressionQuality((float) Math.max(0.0D, Math.min(1.0D, settings.jpegQuality())));
        }
        this.file = new RandomAccessFile(path.toFile(), "rw");
        this.file.setLength(0L);
        this.file.write(box("ftyp", "qt  ", 0x200, "qt  "));
        this.file.writeInt(1);
        this.file.writeBytes("mdat");
        this.file.writeLong(0L);
        this.thread = new Thread(this::runWriter, "Draxen Compatibility Recorder");
        this.thread.setDaemon(true);
        this.thread.start();
    }

    public boolean supportsAudio() { return this.audioEnabled; }

    public boolean canAcceptVideo() {
        return this.accepting && this.failure.get() == null && this.thread.isAlive();
    }

    /**
     * The buffer holds BGRA rows bottom-up, as glReadPixels returns them, each stride pixels long.
     * Only the first min(sourceHeight, captureHeight) rows are used. On false the caller keeps the
     * buffer; on true it comes back through the releaser exactly once.
     */
    public boolean enqueueRawVideo(byte[] bgra, int sourceWidth, int sourceHeight, int stride, int captureHeight, long timestampMicros, Consumer<byte[]> releaser) {
        int rows = Math.min(sourceHeight, captureHeight);
        if (!canAcceptVideo() || bgra == null || sourceWidth <= 0 || rows <= 0 || stride < sourceWidth) return false;
        if (bgra.length < ((long) (rows - 1) * stride + sourceWidth) * 4L) return false;
        VideoFrame frame = new VideoFrame(bgra, sourceWidth, rows, stride, Math.max(0L, timestampMicros), releaser);
        if (!this.videoQueue.offer(frame)) return false;
        // The writer drains the queue after clearing accepting or recording a failure, so a frame
        // that slipped in after that is taken back and stays the caller's.
        return !((!this.accepting || this.failure.get() != null) && this.videoQueue.remove(frame));
    }

    /**
     * Packets are taken to be at the configured rate, as AudioMixer sends them; channels are
     * mapped to the configured count.
     */
    public boolean enqueueAudio(short[] pcm, int sampleRate, int channels, long timestampMicros) {
        if (!this.accepting || !this.audioEnabled || pcm == null || pcm.length == 0 || this.failure.get() != null) return false;
        return this.audioQueue.offer(new AudioPacket(pcm, Math.max(1, channels), Math.max(0L, timestampMicros)));
    }

    public void markEndTimestamp(long timestampMicros) { this.endTimestampMicros = Math.max(0L, timestampMicros); }

    public String failureMessage() { return this.failure.get(); }

    /**
     * Stops intake and waits for the writer to drain both queues and finish the file.
     */
    @Override
    public void close() {
        this.accepting = false;
        try {
            this.thread.join(150_000L);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            setFailure("Interrupted while finalizing recording");
        }
        if (this.thread.isAlive()) {
            this.thread.interrupt();
            setFailure("Compatibility recorder did not finish");
        }
        releaseQueued();
    }

    private void runWriter() {
        try {
            while (this.accepting || !this.videoQueue.isEmpty() || !this.audioQueue.isEmpty()) {
                AudioPacket packet;
                while ((packet = this.audioQueue.poll()) != null) writeAudio(packet);
                VideoFrame frame = this.videoQueue.poll(10L, TimeUnit.MILLISECONDS);
                if (frame != null) writeVideo(frame);
            }
            finish();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            setFailure("Compatibility recorder was interrupted");
        } catch (Throwable ex) {
            setFailure("Compatibility recording failed: " + safeMessage(ex));
        } finally {
            releaseQueued();
            this.imageWriter.dispose();
            try { this.file.close(); } catch (Throwable ignored) {}
        }
    }

    /**
     * A frame fills the slot its timestamp rounds to. The previous frame is held over any skipped
     * slots, and the first frame also fills the slots before it. A frame for a slot already
     * written is dropped.
     */
    private void writeVideo(VideoFrame frame) throws IOException {
        long slot = (frame.timestampMicros * this.fps + 500_000L) / 1_000_000L;
        if (slot < this.videoSamples) {
            frame.release();
            return;
        }
        try {
            toImage(frame);
        } finally {
            frame.release();
        }
        BufferedImage source = this.image;
        if (source.getWidth() != this.width || source.getHeight() != this.height) {
            // A frame of another size, after a window resize, is scaled to the track size.
            if (this.scaled == null) this.scaled = new BufferedImage(this.width, this.height, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = this.scaled.createGraphics();
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.drawImage(source, 0, 0, this.width, this.height, null);
            graphics.dispose();
            source = this.scaled;
        }
        this.encoded.reset();
        try (ImageOutputStream stream = new MemoryCacheImageOutputStream(this.encoded)) {
            this.imageWriter.setOutput(stream);
            this.imageWriter.write(null, new IIOImage(source, null, null), this.writeParam);
        }
        if (this.videoSamples > 0L) holdUntil(slot);
        this.lastOffset = this.file.getFilePointer();
        this.lastSize = this.encoded.size();
        this.file.write(this.encoded.toByteArray());
        holdUntil(slot + 1L);
    }

    private void toImage(VideoFrame frame) {
        if (this.image == null || this.image.getWidth() != frame.width || this.image.getHeight() != frame.rows) {
            this.image = new BufferedImage(frame.width, frame.rows, BufferedImage.TYPE_INT_RGB);
        }
        int[] pixels = ((DataBufferInt) this.image.getRaster().getDataBuffer()).getData();
        byte[] bgra = frame.bgra;
        boolean neutral = this.profile.isNeutral();
        for (int y = 0; y < frame.rows; y++) {
            // The last buffer row is the top of the picture.
            int source = (frame.rows - 1 - y) * frame.stride * 4;
            int target = y * frame.width;
            for (int x = 0; x < frame.width; x++, source += 4) {
                int rgb = (bgra[source + 2] & 0xFF) << 16 | (bgra[source + 1] & 0xFF) << 8 | bgra[source] & 0xFF;
                pixels[target + x] = neutral ? rgb : this.profile.apply(rgb);
            }
        }
    }

    // A held frame reuses the last frame's bytes in mdat; only its table entries repeat.
    private void holdUntil(long samples) throws IOException {
        for (; this.videoSamples < samples; this.videoSamples++) {
            this.videoOffsets.writeLong(this.lastOffset);
            this.videoSizes.writeInt(this.lastSize);
        }
    }

    /**
     * Places the packet at its timestamp, as HardwareBackend's audio writer does: a gap before it
     * becomes silence and a part overlapping audio already written is trimmed.
     */
    private void writeAudio(AudioPacket packet) throws IOException {
        long target = packet.timestampMicros * this.audioSampleRate / 1_000_000L;
        int inputChannels = packet.channels;
        int frames = packet.samples.length / inputChannels;
        int first = (int) Math.min(frames, Math.max(0L, this.audioFrames - target));
        byte[] data = new byte[(frames - first) * this.audioChannels * 2];
        int index = 0;
        for (int frame = first; frame < frames; frame++) {
            int base = frame * inputChannels;
            for (int channel = 0; channel < this.audioChannels; channel++) {
                // Mono averages all input channels; otherwise extra output channels repeat the
                // last input channel.
                int value = 0;
                if (this.audioChannels == 1) {
                    for (int input = 0; input < inputChannels; input++) value += packet.samples[base + input];
                    value /= inputChannels;
                } else {
                    value = packet.samples[base + Math.min(channel, inputChannels - 1)];
                }
                data[index++] = (byte) value;
                data[index++] = (byte) (value >> 8);
            }
        }
        writeAudioChunk(Math.max(0L, target - this.audioFrames), data);
    }

    private void writeAudioChunk(long silentFrames, byte[] data) throws IOException {
        long frames = silentFrames + data.length / (this.audioChannels * 2);
        if (frames == 0L) return;
        this.audioOffsets.writeLong(this.file.getFilePointer());
        for (long remaining = silentFrames * this.audioChannels * 2L; remaining > 0L; remaining -= this.silence.length) {
            this.file.write(this.silence, 0, (int) Math.min(this.silence.length, remaining));
        }
        this.file.write(data);
        this.audioChunkFrames.writeInt((int) frames);
        this.audioChunks++;
        this.audioFrames += frames;
    }

    /**
     * Cuts both tracks at the end mark, holding the last frame and padding audio with silence up
     * to it, then appends moov and patches the mdat size. An audio track is only written when
     * audio arrived.
     */
    private void finish() throws IOException {
        long end = this.endTimestampMicros;
        long videoCount = this.videoSamples;
        long audioCount = this.audioFrames;
        int lastTicks = FRAME_TICKS;
        if (end >= 0L) {
            // Rounds up so the last frame covers the end time.
            long endFrame = (end * this.fps + 999_999L) / 1_000_000L;
            if (videoCount > 0L) holdUntil(endFrame);
            videoCount = Math.min(this.videoSamples, endFrame);
            // Example: 1,010,000 µs at 60 FPS gives 61 frames, the last one 600 of 1000 ticks.
            if (videoCount == endFrame) lastTicks = (int) Math.max(1L, end * this.fps / 1_000L - (endFrame - 1L) * FRAME_TICKS);
            long endAudio = end * this.audioSampleRate / 1_000_000L;
            if (audioCount > 0L) writeAudioChunk(Math.max(0L, endAudio - audioCount), new byte[0]);
            audioCount = Math.min(this.audioFrames, endAudio);
        }
        long moovOffset = this.file.getFilePointer();
        this.file.write(moov((int) videoCount, lastTicks, audioCount));
        this.file.seek(MDAT_START + 8L);
        this.file.writeLong(moovOffset - MDAT_START);
    }

    private byte[] moov(int videoCount, int lastTicks, long audioCount) throws IOException {
        ByteArrayOutputStream tracks = new ByteArrayOutputStream();
        long duration = 0L;
        int trackId = 0;
        if (videoCount > 0) {
            int timescale = this.fps * FRAME_TICKS;
            long ticks = (videoCount - 1L) * FRAME_TICKS + lastTicks;
            duration = ticks * MOVIE_SCALE / timescale;
            byte[] entry = box(this.exactColor ? "png " : "jpeg", new byte[6], (short) 1, (short) 0, (short) 0, 0, 0, 0x200,
                (short) this.width, (short) this.height, 0x480000, 0x480000, 0, (short) 1, new byte[32], (short) 24, (short) -1);
            Object[] stts = videoCount > 1 && lastTicks != FRAME_TICKS
                ? new Object[] {0, 2, videoCount - 1, FRAME_TICKS, 1, lastTicks}
                : new Object[] {0, 1, videoCount, videoCount > 1 ? FRAME_TICKS : lastTicks};
            tracks.write(track(++trackId, true, timescale, ticks, box("vmhd", 1, (short) 0x40, (short) 0x8000, (short) 0x8000, (short) 0x8000),
                box("stsd", 0, 1, entry),
                box("stts", stts),
                box("stsc", 0, 1, 1, 1, 1),
                box("stsz", 0, 0, videoCount, this.videoSizes.bytes(videoCount * 4)),
                box("co64", 0, videoCount, this.videoOffsets.bytes(videoCount * 8))));
        }
        if (audioCount > 0L) {
            // stsc lists only the chunks where the frames per chunk change; the chunk holding the
            // end is cut short.
            ByteBuffer chunkFrames = ByteBuffer.wrap(this.audioChunkFrames.bytes(this.audioChunks * 4));
            Table runs = new Table();
            int runCount = 0;
            int chunks = 0;
            long previous = -1L;
            for (long total = 0L; total < audioCount; chunks++) {
                long frames = Math.min(chunkFrames.getInt(), audioCount - total);
                total += frames;
                if (frames != previous) {
                    runs.writeInt(chunks + 1);
                    runs.writeInt((int) frames);
                    runs.writeInt(1);
                    runCount++;
                    previous = frames;
                }
            }
            int rate = this.audioSampleRate;
            int channels = this.audioChannels;
            // Version 0 stores the rate as 16.16 fixed point; higher rates need a version 2 entry.
            byte[] entry = rate <= 0xFFFF
                ? box("sowt", new byte[6], (short) 1, (short) 0, (short) 0, 0, (short) channels, (short) 16, (short) 0, (short) 0, rate << 16)
                : box("lpcm", new byte[6], (short) 1, (short) 2, (short) 0, 0, (short) 3, (short) 16, (short) -2, (short) 0, 0x10000, 72,
                    Double.doubleToLongBits(rate), channels, 0x7F000000, 16, 12, channels * 2, 1);
            duration = Math.max(duration, audioCount * MOVIE_SCALE / rate);
            tracks.write(track(++trackId, false, rate, audioCount, box("smhd", 0, 0),
                box("stsd", 0, 1, entry),
                box("stts", 0, 1, (int) audioCount, 1),
                box("stsc", 0, runCount, runs.bytes(runCount * 12)),
                box("stsz", 0, channels * 2, (int) audioCount),
                box("co64", 0, chunks, this.audioOffsets.bytes(chunks * 8))));
        }
        return box("moov", box("mvhd", 0, 0, 0, MOVIE_SCALE, (int) duration, 0x10000, (short) 0x100, new byte[10], MATRIX, new byte[24], trackId + 1),
            tracks.toByteArray());
    }

    private byte[] track(int id, boolean video, int timescale, long duration, byte[] mediaHeader, byte[]... sampleTable) throws IOException {
        return box("trak",
            box("tkhd", 7, 0, 0, id, 0, (int) (duration * MOVIE_SCALE / timescale), 0L, (short) 0, (short) 0, (short) (video ? 0 : 0x100), (short) 0,
                MATRIX, video ? this.width << 16 : 0, video ? this.height << 16 : 0),
            box("mdia",
                box("mdhd", 0, 0, 0, timescale, (int) duration, (short) 0, (short) 0),
                box("hdlr", 0, "mhlr", video ? "vide" : "soun", 0, 0, 0, new byte[1]),
                box("minf", mediaHeader,
                    box("dinf", box("dref", 0, 1, box("alis", 1))),
                    box("stbl", (Object[]) sampleTable))));
    }

    /**
     * Builds one atom: ints, shorts and longs are written big-endian, strings as ASCII.
     */
    private static byte[] box(String type, Object... fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);
        out.writeBytes(type);
        for (Object field : fields) {
            switch (field) {
                case Integer value -> out.writeInt(value);
                case Short value -> out.writeShort(value);
                case Long value -> out.writeLong(value);
                case String value -> out.writeBytes(value);
                case byte[] value -> out.write(value);
                case int[] values -> { for (int value : values) out.writeInt(value); }
                default -> throw new IllegalArgumentException("Unsupported atom field: " + field);
            }
        }
        byte[] result = bytes.toByteArray();
        ByteBuffer.wrap(result).putInt(result.length);
        return result;
    }

    private void releaseQueued() {
        VideoFrame stale;
        while ((stale = this.videoQueue.poll()) != null) stale.release();
    }

    private void setFailure(String message) { this.failure.compareAndSet(null, message == null ? "Unknown recorder failure" : message); }

    private static String safeMessage(Throwable throwable) {
        String message = throwable.getMessage();
        return message == null || message.isBlank() ? String.valueOf(throwable) : message;
    }

    private record AudioPacket(short[] samples, int channels, long timestampMicros) {}

    private record VideoFrame(byte[] bgra, int width, int rows, int stride, long timestampMicros, Consumer<byte[]> releaser) {
        void release() {
            if (this.releaser != null) {
                try { this.releaser.accept(this.bgra); } catch (Throwable ignored) {}
            }
        }
    }

    private static final class Table extends DataOutputStream {
        Table() { super(new ByteArrayOutputStream()); }
        byte[] bytes(int length) { return Arrays.copyOf(((ByteArrayOutputStream) this.out).toByteArray(), length); }
    }
}
