/*
 * Tests the livestream pieces without the game. These are building the RTMP destination and
 * masking the key, refusing to start without a URL or an FFmpeg binary, and picking an H.264
 * encoder from what a binary lists. They also cover locking audio chunks to the video frame rate
 * and mixing the game audio reported by the sound hooks. The audio tests share the single
 * VanillaGameAudioCapture instance, stop it at their end and feed it calls in the order playStatic
 * describes.
 */
package com.quasafen.draxenrecordermod;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.sound.sampled.AudioFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the livestream rests on, without the game. */
class StreamRulesTest {
    static final VanillaGameAudioCapture CAPTURE = VanillaGameAudioCapture.INSTANCE;
    static final AudioFormat MONO = new AudioFormat(48_000f, 16, 1, true, false);

    static StreamingSettings settings(String ffmpeg, String url, String key, int fps) {
        // Fixed at 640x360, 1000 kbps video, the SOFTWARE encoder and 128 kbps audio; only the
        // FFmpeg path, URL, key and fps vary.
        return new StreamingSettings(ffmpeg, url, key, 640, 360, fps, 1000, "SOFTWARE", 128);
    }

    @Test
    void destinationKeyAndRefusals() throws Exception {
        // The URL and key are trimmed and joined with one slash, even when the URL already ends in
        // one; a blank key leaves the URL alone, and the label never shows the key.
        assertEquals("rtmp://h/live/k", settings("", " rtmp://h/live ", " k ", 30).destination());
        assertEquals("rtmp://h/live/k", settings("", "rtmp://h/live/", "k", 30).destination());
        assertEquals("rtmp://h/live", settings("", "rtmp://h/live", " ", 30).destination());
        assertEquals("rtmp://h/live", settings("", "rtmp://h/live", "k", 30).safeDestinationLabel());
        StreamProcess blank = new StreamProcess(settings("", " ", "", 30), 640, 360);
        StreamProcess missing = new StreamProcess(settings("/nonexistent/ffmpeg", "rtmp://127.0.0.1:1/live", "k", 30), 640, 360);
        // Both start calls run: the first returns false, so || goes on to the second.
        assertFalse(blank.start() || missing.start());
        assertEquals("Stream URL is empty", blank.failureMessage());
        // StreamController shows quasafen.message.ffmpeg_missing for a failure that names FFmpeg.
        assertTrue(missing.failureMessage().toLowerCase().contains("ffmpeg"), missing.failureMessage());

        // FFmpeg's own lines name the destination; the key is masked in the log.
        int port;
        // Binding port 0 and then closing the socket yields a free local port, so FFmpeg's
        // connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) { port = closed.getLocalPort(); }
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(log, true));
        try (StreamProcess refused = new StreamProcess(settings("", "rtmp://127.0.0.1:" + port + "/live", "secretkey", 30), 640, 360)) {
            // start succeeds, and then the process must stop on its own within 100 polls of 100
            // ms.
            assertTrue(refused.start(), refused.failureMessage());
            for (int i = 0; i < 100 && refused.isRunning(); i++) Thread.sleep(100);
            assertFalse(refused.isRunning());
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("/live/<STREAM_KEY_REDACTED>"), log.toString());
        assertFalse(log.toString().contains("secretkey"));
    }

    @Test
    void encoderChoiceFollowsWhatFfmpegLists(@TempDir Path dir) throws Exception {
        // chooseEncoder is private and static, so reflection opens it and invoke takes a null
        // receiver.
        Method choose = StreamProcess.class.getDeclaredMethod("chooseEncoder", String.class, String.class);
        choose.setAccessible(true);
        Path nvenc = Files.writeString(dir.resolve("nvenc"), "#!/bin/sh\necho ' V....D h264_nvenc NVENC'\necho ' V....D libx264 x264'\n");
        Path bare = Files.writeString(dir.resolve("bare"), "#!/bin/sh\necho ' V....D h264_vaapi VAAPI'\n");
        assertTrue(nvenc.toFile().setExecutable(true) && bare.toFile().setExecutable(true));
        // NVIDIA picks h264_nvenc when it is listed, AUTO picks libx264 even with NVENC listed,
        // AMD with only h264_vaapi listed gets h264, and SOFTWARE gives libx264.
        assertEquals("h264_nvenc", choose.invoke(null, nvenc.toString(), "NVIDIA"));
        assertEquals("libx264", choose.invoke(null, nvenc.toString(), "AUTO"));
        assertEquals("h264", choose.invoke(null, bare.toString(), "AMD"));
        assertEquals("libx264", choose.invoke(null, "ffmpeg", "SOFTWARE"));
    }

    @Test
    void audioIsFrameLockedToTheVideoRate() {
        RecordingSettings recording = new RecordingSettings(60, 1, 2, 100, 0, 0.8, false, "NEUTRAL", false, "",
                false, "", 1.0, true, "", 0.5, 48_000, 2);
        // 48 kHz stereo at 60 fps is 48,000 / 60 = 800 frames, or 1600 samples, per video frame.
        assertEquals(1600, new StreamAudioMixer(recording, new StreamProcess(settings("", "", "", 60), 640, 360), () -> 0, null).mixForVideoFrame().length);
        // 48,000 / 45 is not a whole number of frames, so 45 fps is refused.
        assertThrows(IllegalArgumentException.class, () -> new StreamAudioMixer(recording, new StreamProcess(settings("", "", "", 45), 640, 360), () -> 0, null));
        StreamAudioMixer mixer = new StreamAudioMixer(recording, new StreamProcess(settings("", "", "", 30), 640, 360), () -> 0, null);
        assertTrue(mixer.start());
        playStatic(1, 0.5f, false, new short[] {1000, -2000, 3000});
        short[] mixed = mixer.mixForVideoFrame();
        // At 30 fps each video frame gets 1600 frames, or 3200 samples.
        assertEquals(3200, mixed.length);
        // Source gain 0.5 and gameAudioVolume 0.5; mono sounds play on both channels.
        assertArrayEquals(new short[] {250, 250, -500, -500, 750, 750, 0, 0}, java.util.Arrays.copyOf(mixed, 8));
        mixer.close();
        assertFalse(CAPTURE.isCapturing());
    }

    @Test
    void vanillaCaptureMixesWhatTheMixinsReportInTheirOrder() {
        // Chunks of 4 stereo frames, which is 8 samples each.
        CAPTURE.start(new AudioFormat(48_000f, 16, 2, true, false), 4);
        playStatic(3, 1f, false, new short[] {100, 200, 300, 400, 500, 600});
        // A streamed sound: pumpBuffers reads the stream (redirect), wraps it in a SoundBuffer whose
        // releaseAlBuffer runs getAlBuffer (HEAD, RETURN) and releases the id; then play.
        CAPTURE.setSourceGain(4, 1f);
        ByteBuffer stream = pcm(new short[] {10, 20, 30, 40, 50, 60, 70, 80});
        CAPTURE.onStreamData(4, stream, MONO);
        Object streamBuffer = new Object();
        CAPTURE.rememberPendingBuffer(streamBuffer, stream, MONO);
        CAPTURE.bindAlBuffer(streamBuffer, 9);
        CAPTURE.discardAlBuffer(9);
        CAPTURE.onUnpause(4);
        CAPTURE.onPlay(4);
        // Source 3's 100-400 plus the stream's 10-40; releasing AL buffer 9 does not drop the
        // stream samples already queued.
        assertArrayEquals(new short[] {110, 110, 220, 220, 330, 330, 440, 440}, CAPTURE.readTargetChunk());
        CAPTURE.onPause(3);
        // With source 3 paused, only the stream plays, 50-80.
        assertArrayEquals(new short[] {50, 50, 60, 60, 70, 70, 80, 80}, CAPTURE.readTargetChunk());
        CAPTURE.onUnpause(3);
        CAPTURE.setExternallyPaused(true);
        // While externally paused the output is silence, and no source advances.
        assertArrayEquals(new short[8], CAPTURE.readTargetChunk());
        CAPTURE.setExternallyPaused(false);
        // Source 3 resumes at 500, where its pause left it; the stream is used up, so the rest is
        // zero.
        assertArrayEquals(new short[] {500, 500, 600, 600, 0, 0, 0, 0}, CAPTURE.readTargetChunk());
        CAPTURE.stop();
    }

    /** A static sound as SoundEngine reports it: pitch, volume, looping, attachStaticBuffer (getAlBuffer inside), play. */
    static void playStatic(int source, float gain, boolean looping, short[] monoSamples) {
        CAPTURE.setSourcePitch(source, 1f);
        CAPTURE.setSourceGain(source, gain);
        CAPTURE.setSourceLooping(source, looping);
        Object soundBuffer = new Object();
        CAPTURE.rememberPendingBuffer(soundBuffer, pcm(monoSamples), MONO);
        // AL buffer ids of 40 + source keep each source's buffer distinct.
        CAPTURE.bindAlBuffer(soundBuffer, 40 + source);
        CAPTURE.attachStaticBufferObject(source, soundBuffer);
        CAPTURE.onUnpause(source);
        CAPTURE.onPlay(source);
    }

    static ByteBuffer pcm(short[] samples) {
        ByteBuffer data = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (short sample : samples) data.putShort(sample);
        // Little-endian shorts, flipped so that reads start at position zero.
        return data.flip();
    }
}
