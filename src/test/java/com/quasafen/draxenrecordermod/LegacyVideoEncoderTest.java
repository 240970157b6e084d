/*
 * Runs LegacyVideoEncoder on small made-up BGRA frames and PCM chunks. It then reads the written
 * .mov file back through the ffprobe and ffmpeg command-line tools to check frame timing, audio
 * placement, queue back-pressure and exact colour. Each test builds an encoder on a file in a
 * JUnit temporary directory, enqueues data, may mark an end timestamp and closes the encoder
 * before probing, so every check sees a finished file. The frame helper paints the top colour into
 * the last rows, so reading the top rows back also checks that the picture comes out upright.
 */
package com.quasafen.draxenrecordermod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Writes small recordings and reads them back with ffprobe and ffmpeg.
 */
class LegacyVideoEncoderTest {
    private static final int WIDTH = 64;
    private static final int HEIGHT = 32;

    @TempDir
    Path dir;

    @Test
    void heldFramesAndEndMarkGiveConstantRateTrack() throws Exception {
        Path file = this.dir.resolve("held.mov");
        // Exact colour is off here, which the probe below expects to produce MJPEG; the queue
        // holds 8 frames.
        LegacyVideoEncoder encoder = new LegacyVideoEncoder(file, WIDTH, HEIGHT, settings(30, 8, false, "NEUTRAL"));
        // Red-topped frames at slots 0-4, blue-topped at 10-12: the gap holds frame 4 and the end
        // mark holds frame 12.
        for (int slot : new int[] {0, 1, 2, 3, 4, 10, 11, 12}) {
            byte[] bytes = slot < 10 ? frame(0xFF0000, 0x0000FF) : frame(0x0000FF, 0xFF0000);
            // Timestamps are in microseconds: slot 10 is 10 * 1,000,000 / 30 = 333,333, one 30 fps
            // slot per step.
            assertTrue(encoder.enqueueRawVideo(bytes, WIDTH, HEIGHT, WIDTH, HEIGHT, slot * 1_000_000L / 30, null));
        }
        // 1,010,000 µs at 30 fps spans 30.3 slots, so the track must hold 31 frames, with the last
        // one cut short to give a 1.01 s duration.
        encoder.markEndTimestamp(1_010_000L);
        encoder.close();
        assertNull(encoder.failureMessage());
        String probe = run("ffprobe", "-v", "error", "-select_streams", "v", "-show_entries",
            "stream=codec_name,width,height,r_frame_rate,nb_frames,duration", "-of", "default=nw=1", file.toString());
        for (String expected : List.of("codec_name=mjpeg", "width=64", "height=32", "r_frame_rate=30/1", "nb_frames=31", "duration=1.010000")) {
            assertTrue(probe.contains(expected), expected + " in " + probe);
        }
        byte[] rgb = decode(file, "-map", "0:v", "-f", "rawvideo", "-pix_fmt", "rgb24");
        for (int index = 0; index < 31; index++) {
            int top = pixel(rgb, index, 5, 2);
            // Red is above blue for frames 0-9, where slot 4 is held through 9, and blue is above
            // red from 10 to 30, where slot 12 is held to the end.
            assertEquals(index < 10, (top >> 16) > (top & 0xFF), "frame " + index);
        }
    }

    @Test
    void audioIsPlacedByTimestampWithSilentGaps() throws Exception {
        Path file = this.dir.resolve("audio.mov");
        LegacyVideoEncoder encoder = new LegacyVideoEncoder(file, WIDTH, HEIGHT, settings(30, 8, false, "NEUTRAL"));
        assertTrue(encoder.supportsAudio());
        // One all-black frame at time zero is the only video, yet the audio must still run to the
        // end mark.
        encoder.enqueueRawVideo(frame(0, 0), WIDTH, HEIGHT, WIDTH, HEIGHT, 0L, null);
        // 100 ms chunks at 0, 300 and 480 ms: the gaps stay silent and the last is cut at 500 ms.
        short[] chunk = new short[4800 * 2];
        // 4800 interleaved stereo frames at 48 kHz last 100 ms, and every sample is 1000.
        Arrays.fill(chunk, (short) 1000);
        for (long micros : new long[] {0L, 300_000L, 480_000L}) assertTrue(encoder.enqueueAudio(chunk, 48_000, 2, micros));
        encoder.markEndTimestamp(500_000L);
        encoder.close();
        assertNull(encoder.failureMessage());
        assertTrue(run("ffprobe", "-v", "error", "-select_streams", "a", "-show_entries", "stream=codec_name,sample_rate,channels",
            "-of", "default=nw=1", file.toString()).contains("codec_name=pcm_s16le\nsample_rate=48000\nchannels=2"));
        ByteBuffer pcm = ByteBuffer.wrap(decode(file, "-map", "0:a", "-f", "s16le")).order(ByteOrder.LITTLE_ENDIAN);
        // 500 ms at 48 kHz is 24,000 frames of two 16-bit samples, 4 bytes each.
        assertEquals(24_000 * 4, pcm.limit());
        for (int frame = 0; frame < 24_000; frame++) {
            // Sound is expected in frames 0-4800 (0-100 ms), 14,400-19,200 (300-400 ms) and
            // 23,040-24,000 (480-500 ms); the last chunk keeps only its first 960 frames. The
            // check reads only the left sample, at frame * 4.
            boolean sound = frame < 4800 || frame >= 14_400 && frame < 19_200 || frame >= 23_040;
            assertEquals(sound ? 1000 : 0, pcm.getShort(frame * 4), "frame " + frame);
        }
    }

    @Test
    void fullQueueRefusesAndEveryAcceptedBufferIsReleasedOnce() throws Exception {
        // A queue of only 2 frames, so a stalled writer fills it within a few enqueues.
        LegacyVideoEncoder encoder = new LegacyVideoEncoder(this.dir.resolve("queue.mov"), WIDTH, HEIGHT, settings(30, 2, false, "NEUTRAL"));
        // An identity map counts each array as itself, even when two arrays hold equal bytes.
        Map<byte[], Integer> released = new IdentityHashMap<>();
        CountDownLatch unblock = new CountDownLatch(1);
        Consumer<byte[]> releaser = bytes -> {
            // The first release blocks the writer, so the queue fills up.
            synchronized (released) {
                // Only the very first release blocks: a repeat release of the same array, or any
                // release once a second array is recorded, returns at once. A repeat is still
                // counted, which the final check catches.
                if (released.merge(bytes, 1, Integer::sum) > 1 || released.size() > 1) return;
            }
            // The 10 s bound keeps the test from hanging if the latch is never released.
            try { unblock.await(10, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
        };
        List<byte[]> accepted = new ArrayList<>();
        byte[] refused = null;
        // The loop stops at the first refusal or after five frames; slots are about one 30 fps
        // frame apart.
        for (int slot = 0; slot < 5 && refused == null; slot++) {
            byte[] bytes = frame(0xFFFFFF, 0);
            if (encoder.enqueueRawVideo(bytes, WIDTH, HEIGHT, WIDTH, HEIGHT, slot * 33_334L, releaser)) accepted.add(bytes);
            else refused = bytes;
        }
        assertTrue(refused != null, "a full queue refuses");
        unblock.countDown();
        encoder.close();
        // A refused buffer stays with the caller and is never handed to the releaser.
        assertFalse(released.containsKey(refused));
        for (byte[] bytes : accepted) assertEquals(1, released.get(bytes));
        // After close, enqueueing must fail without calling the releaser, which would throw here.
        assertFalse(encoder.enqueueRawVideo(frame(0, 0), WIDTH, HEIGHT, WIDTH, HEIGHT, 0L, bytes -> { throw new AssertionError(); }));
    }

    @Test
    void exactColourIsUprightLosslessPngWithProfileApplied() throws Exception {
        Path file = this.dir.resolve("exact.mov");
        // Exact colour is on with the WARM profile; the probe below expects PNG frames.
        LegacyVideoEncoder encoder = new LegacyVideoEncoder(file, WIDTH, HEIGHT, settings(30, 8, true, "WARM"));
        int top = 0xC86432;
        int bottom = 0x14283C;
        // A row stride wider than the picture must be skipped over.
        int stride = WIDTH + 8;
        // The fourth argument carries the 72-pixel row length; the 8 zero padding pixels per row
        // must not shift the picture.
        assertTrue(encoder.enqueueRawVideo(frame(top, bottom, stride), WIDTH, HEIGHT, stride, HEIGHT, 0L, null));
        encoder.markEndTimestamp(100_000L);
        encoder.close();
        assertNull(encoder.failureMessage());
        assertTrue(run("ffprobe", "-v", "error", "-select_streams", "v", "-show_entries", "stream=codec_name",
            "-of", "default=nw=1", file.toString()).contains("codec_name=png"));
        byte[] rgb = decode(file, "-map", "0:v", "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "rgb24");
        RecordingColorProfile warm = RecordingColorProfile.WARM;
        // The decoded pixel must equal the profile output exactly, masked to RGB, at y 2 in the
        // top half and at y 29 in the bottom half.
        assertEquals(warm.apply(top) & 0xFFFFFF, pixel(rgb, 0, 5, 2));
        assertEquals(warm.apply(bottom) & 0xFFFFFF, pixel(rgb, 0, 5, HEIGHT - 3));
        // Without this the test could pass vacuously: WARM must really change this colour.
        assertTrue(warm.apply(top) != top);
    }

    /**
     * Only the frame rate, queue length, exact-colour flag and profile name vary; the other
     * arguments are the same in every test.
     */
    private static RecordingSettings settings(int fps, int queue, boolean exact, String profile) {
        return new RecordingSettings(fps, 12_000_000, queue, 100, 0, 0.9, exact, profile, false, "",
            false, "", 1.0, false, "", 1.0, 48_000, 2);
    }

    private static byte[] frame(int top, int bottom) { return frame(top, bottom, WIDTH); }

    /**
     * BGRA rows bottom-up, as glReadPixels returns them: the top colour fills the last rows.
     */
    private static byte[] frame(int top, int bottom, int stride) {
        byte[] bytes = new byte[stride * HEIGHT * 4];
        for (int row = 0; row < HEIGHT; row++) {
            // Row 0 is the bottom of the picture, so rows 16-31 take the top colour.
            int rgb = row >= HEIGHT / 2 ? top : bottom;
            for (int x = 0; x < WIDTH; x++) {
                int index = (row * stride + x) * 4;
                // The byte order is B, G, R, A: 0xC86432 becomes 0x32, 0x64, 0xC8, 0xFF.
                bytes[index] = (byte) rgb;
                bytes[index + 1] = (byte) (rgb >> 8);
                bytes[index + 2] = (byte) (rgb >> 16);
                bytes[index + 3] = (byte) 0xFF;
            }
        }
        return bytes;
    }

    private static int pixel(byte[] rgb, int frame, int x, int y) {
        // Decoded frames are concatenated rgb24, so frame 1 at x 5, y 2 starts at
        // ((1*32+2)*64+5)*3 = 6543.
        int index = ((frame * HEIGHT + y) * WIDTH + x) * 3;
        // Returns 0xRRGGBB, masking each byte to undo sign extension.
        return (rgb[index] & 0xFF) << 16 | (rgb[index + 1] & 0xFF) << 8 | rgb[index + 2] & 0xFF;
    }

    private static byte[] decode(Path file, String... output) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-i", file.toString()));
        command.addAll(List.of(output));
        command.add("-");
        return runBytes(command.toArray(String[]::new));
    }

    private static String run(String... command) throws IOException, InterruptedException {
        // Drops carriage returns so the expectations joined with plain newlines match on any
        // platform.
        return new String(runBytes(command)).replace("\r", "");
    }

    private static byte[] runBytes(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Reading all output before waitFor keeps the child from blocking on a full pipe; stderr
        // is discarded, so only stdout fills.
        byte[] output = process.getInputStream().readAllBytes();
        assertEquals(0, process.waitFor(), String.join(" ", command));
        return output;
    }
}
