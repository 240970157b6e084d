/*
 * Builds two capture devices from WAV files written once into a temporary directory and named in
 * the standin.microphones system property, then drives AudioCaptureSource against them. Each test
 * opens a 48 kHz source in a chosen channel count and byte order, polls whole chunks, and checks
 * the samples it gets back. The Counter device stores each frame's own index, so order, skipped
 * data and downmixing can be read directly from the chunks.
 */
package com.quasafen.draxenrecordermod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs against the stand-in microphones (stubs/standin/sound): "Tone" is a 44.1 kHz mono 440 Hz
 * sine, "Counter" a 48 kHz stereo file whose frames hold their own index.
 */
class AudioCaptureSourceTest {
    /**
     * 4800 frames is 100 ms at the 48 kHz target rate.
     */
    private static final int CHUNK = 4800;

    @TempDir
    static Path dir;

    @BeforeAll
    static void devices() throws Exception {
        // Three seconds of a 440 Hz sine with peak 8000 at 44.1 kHz, so the source has to resample
        // to 48 kHz.
        short[] tone = new short[44_100 * 3];
        for (int i = 0; i < tone.length; i++) tone[i] = (short) Math.round(8000 * Math.sin(2 * Math.PI * 440 * i / 44_100));
        // Ten seconds of stereo: left holds the low 15 bits of the frame index and right the rest.
        // For frame 40000, left is 7232 and right is 1, and frame() rebuilds 7232 | 1 << 15 =
        // 40000.
        short[] counter = new short[48_000 * 10 * 2];
        for (int f = 0; f < counter.length / 2; f++) {
            counter[2 * f] = (short) (f & 0x7fff);
            counter[2 * f + 1] = (short) (f >> 15);
        }
        // Entries take the form Name=path and are separated by semicolons.
        System.setProperty("standin.microphones", "Tone=" + wav("tone.wav", tone, 44_100, 1) + ";Counter=" + wav("counter.wav", counter, 48_000, 2));
    }

    @Test
    void resamplesAndUpmixesToTargetFormat() throws Exception {
        try (AudioCaptureSource source = start("Tone", format(2, false))) {
            double power = 0;
            int crossings = 0;
            List<short[]> chunks = collect(source, 10);
            for (short[] chunk : chunks) {
                assertEquals(CHUNK * 2, chunk.length);
                for (int i = 0; i < chunk.length; i += 2) {
                    // A mono input copied to both output channels must give equal left and right
                    // samples.
                    assertEquals(chunk[i], chunk[i + 1]);
                    power += chunk[i] * (double) chunk[i];
                    if (i > 0 && (chunk[i - 2] < 0) != (chunk[i] < 0)) crossings++;
                }
            }
            // A sine with peak 8000 has an RMS of about 5657. Only left samples are summed, over
            // CHUNK * 10 frames.
            assertEquals(8000 / Math.sqrt(2), Math.sqrt(power / (CHUNK * 10)), 100);
            // Ten chunks are one second at 48 kHz, and each cycle crosses zero twice. Crossings
            // across chunk boundaries are not counted, which the tolerance of 5 absorbs.
            assertEquals(440, crossings / 2.0, 5);
        }
    }

    @Test
    void decodesBigEndianLineInOrder() throws Exception {
        try (AudioCaptureSource source = start("Counter", format(2, true))) {
            List<short[]> chunks = collect(source, 3);
            int first = frame(chunks.get(0), 0);
            // The first chunk should come from the start of the file, not from data that was
            // skipped.
            assertTrue(first < CHUNK, "starts near the beginning: " + first);
            for (int i = 0; i < CHUNK * 3; i++) assertEquals(first + i, frame(chunks.get(i / CHUNK), i % CHUNK));
        }
    }

    @Test
    void downmixesStereoToMono() throws Exception {
        try (AudioCaptureSource source = start("Counter", format(1, false))) {
            short[] chunk = collect(source, 1).get(0);
            // Left holds the frame index and right 0 this early, so each value is half the index.
            for (int i = 2; i < CHUNK; i++) assertEquals(chunk[i - 2] + 1, chunk[i]);
        }
    }

    @Test
    void streamPollKeepsOnlyTheAllowedBacklog() throws Exception {
        try (AudioCaptureSource source = start("Counter", format(2, false))) {
            // One second buffers about ten chunks. A limit of 3 skips the older ones and leaves
            // exactly two more, so the fourth poll returns null.
            Thread.sleep(1000);
            short[] newest = source.pollStreamChunk(3);
            short[] next = source.pollChunk();
            short[] last = source.pollChunk();
            assertNull(source.pollChunk());
            assertTrue(frame(newest, 0) >= 5 * CHUNK);
            assertEquals(frame(newest, 0) + CHUNK, frame(next, 0));
            assertEquals(frame(next, 0) + CHUNK, frame(last, 0));

            // Within the limit nothing is skipped.
            Thread.sleep(250);
            // 250 ms adds about 12,000 frames, 2.5 chunks, which is under the limit of 3. The
            // returned chunk should therefore directly follow the last one.
            assertEquals(frame(last, 0) + CHUNK, frame(source.pollStreamChunk(3), 0));
        }
    }

    @Test
    void discardDropsBufferedAudio() throws Exception {
        try (AudioCaptureSource source = start("Counter", format(2, false))) {
            short[] first = collect(source, 1).get(0);
            // 300 ms is about three chunks. After the discard, the next chunk must start at least
            // that far past the first one.
            Thread.sleep(300);
            source.discardBufferedAudio();
            assertNull(source.pollChunk());
            assertTrue(frame(collect(source, 1).get(0), 0) >= frame(first, 0) + 3 * CHUNK);
        }
    }

    @Test
    void fallsBackToDefaultOrFails() {
        AudioFormat format = format(2, false);
        // Nope matches nothing. Without fallback start fails and names Nope in its message; with
        // fallback the default device opens. The term count selects the Counter device by terms
        // alone.
        try (AudioCaptureSource strict = new AudioCaptureSource("Mic", "Nope", List.of(), format, CHUNK, false);
             AudioCaptureSource lenient = new AudioCaptureSource("Mic", "Nope", List.of(), format, CHUNK, true);
             AudioCaptureSource byTerms = new AudioCaptureSource("Mic", "", List.of("count"), format, CHUNK, false)) {
            assertFalse(strict.start());
            assertTrue(strict.failureMessage().contains("Nope"));
            assertTrue(lenient.start());
            assertEquals(AudioDevices.displayInputName(""), lenient.activeDeviceName());
            assertTrue(byTerms.start());
            assertEquals("Counter", byTerms.activeDeviceName());
        }
        String devices = System.getProperty("standin.microphones");
        // With no devices listed, even the default cannot open, so start fails despite fallback.
        // The finally block restores the property for the other tests.
        System.clearProperty("standin.microphones");
        try (AudioCaptureSource none = new AudioCaptureSource("Mic", "", List.of(), format, CHUNK, true)) {
            assertFalse(none.start());
            assertNotNull(none.failureMessage());
        } finally {
            System.setProperty("standin.microphones", devices);
        }
    }

    /**
     * Fallback is off, so a missing device fails the test instead of opening the default. The
     * active name must equal the requested one.
     */
    private static AudioCaptureSource start(String device, AudioFormat format) {
        AudioCaptureSource source = new AudioCaptureSource("Test", device, List.of(), format, CHUNK, false);
        assertTrue(source.start(), source.failureMessage());
        assertEquals(device, source.activeDeviceName());
        return source;
    }

    /**
     * Polls every 5 ms for up to five seconds and fails if fewer than count chunks arrive.
     */
    private static List<short[]> collect(AudioCaptureSource source, int count) throws InterruptedException {
        List<short[]> chunks = new ArrayList<>();
        long deadline = System.nanoTime() + 5_000_000_000L;
        while (chunks.size() < count && System.nanoTime() < deadline) {
            short[] chunk = source.pollChunk();
            if (chunk == null) Thread.sleep(5);
            else chunks.add(chunk);
        }
        assertEquals(count, chunks.size());
        return chunks;
    }

    // The Counter file's frame index, from a stereo chunk.
    private static int frame(short[] chunk, int frame) {
        return (chunk[2 * frame] & 0x7fff) | (chunk[2 * frame + 1] << 15);
    }

    private static AudioFormat format(int channels, boolean bigEndian) {
        return new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 48_000, 16, channels, channels * 2, 48_000, bigEndian);
    }

    /**
     * Writes 16-bit little-endian signed PCM. The frame length is samples.length / channels.
     */
    private static Path wav(String name, short[] samples, int rate, int channels) throws Exception {
        byte[] bytes = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            bytes[2 * i] = (byte) samples[i];
            bytes[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        AudioFormat format = new AudioFormat(rate, 16, channels, true, false);
        Path file = dir.resolve(name);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bytes), format, samples.length / channels),
                AudioFileFormat.Type.WAVE, file.toFile());
        return file;
    }
}
