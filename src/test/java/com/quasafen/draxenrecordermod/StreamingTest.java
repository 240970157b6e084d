/*
 * Drives one scripted game session in the @BeforeAll setup, then checks what it leaves behind: the
 * console text kept by TestGame, the FLV file that an ffmpeg listener records from the stream, and
 * PNG frames decoded from that file into FRAMES. The script breaks one precondition at a time to
 * provoke each refusal. It starts the listener before pressing F7, so the game has a server to
 * publish to. The tests only read FRAMES, dir and TestGame.printed().
 */
package com.quasafen.draxenrecordermod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.youtube.YouTubeApiServer;

/**
 * Refusals, then one livestream from the stand-in game (F7) to an FFmpeg RTMP listener on loopback with
 * the stand-in microphone (440 Hz), game sound reported as the mixins would (1 kHz), all overlays and
 * chat from the YouTube API stand-in. The received file is decoded: frames at 2 fps from the first
 * captured one, audio as PCM.
 */
class StreamingTest {
    /**
     * Pictures 0.5 s apart, in time order. The setup drops leading frames until one has a pixel
     * whose red + green + blue exceeds 60, so index 0 is the first captured picture.
     */
    static final List<BufferedImage> FRAMES = new ArrayList<>();
    static Path dir;

    @BeforeAll
    static void refuseThenStream() throws Exception {
        dir = Files.createTempDirectory("quasafen-stream");
        // 30 s of stereo 16-bit audio at 48 kHz is 48,000 × 30 × 2 channels × 2 bytes = 5,760,000
        // bytes, little-endian to match the format given below.
        ByteBuffer mic = ByteBuffer.allocate(48_000 * 30 * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 48_000 * 30; i++) mic.putShort(wave(8000, 440, i)).putShort(wave(8000, 440, i));
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(mic.array()), new AudioFormat(48_000f, 16, 2, true, false), 48_000 * 30),
                AudioFileFormat.Type.WAVE, dir.resolve("mic.wav").toFile());
        System.setProperty("standin.microphones", "Desk Mic=" + dir.resolve("mic.wav"));
        YouTubeApiServer api = YouTubeApiServer.start(0, "ytkey", List.of("standinLive1"));
        System.setProperty("quasafen.youtubeApi", api.base());
        int port;
        // Port 0 asks the system for a free port; the socket closes at once so that the ffmpeg
        // listener can bind that port later.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        String url = "rtmp://127.0.0.1:" + port + "/live";
        TestGame test = TestGame.start("streamUrl = \"" + url + "\"", "streamKey = \"secretkey\"", "microphoneName = \"Desk Mic\"",
                "streamFps = 30", "streamWidth = 640", "streamHeight = 360", "requireFullscreen = false");
        BufferedImage logo = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        logo.setRGB(0, 0, 0xFF00FF);
        ImageIO.write(logo, "png", dir.resolve("logo.png").toFile());
        // Read as fractions of the 640x360 frame, image.x/y/w/h put the logo at x 480..608 and y
        // 18..90, whose centre (544, 54) is the point the compositor test samples.
        Files.writeString(test.dir.resolve("config/quasafen-overlays.properties"), String.join("\n", "live.enabled=true",
                "text.enabled=true", "text.value=Hello", "image.enabled=true", "image.path=" + dir.resolve("logo.png"), "image.x=0.75",
                "image.y=0.05", "image.w=0.2", "image.h=0.2", "chat.enabled=true", "chat.youtubeApiKey=ytkey",
                "chat.youtubeVideo=standinLive1", "chat.lifetimeSeconds=3", "chat.profilePictures=false"));

        // With no URL, the first F7 should give the URL-and-key refusal; after leave, F7 should
        // give the join-a-world refusal, and join restores the world for the steps that follow.
        RecorderConfig.STREAM_URL.set("");
        test.run("press F7", "leave", "press F7", "join");
        RecorderConfig.STREAM_URL.set(url);
        RecorderConfig.STREAM_FFMPEG_PATH.set("/nonexistent/ffmpeg");
        test.run("press F7");
        RecorderConfig.STREAM_FFMPEG_PATH.set("");
        // F7 while the F9 recording runs gives 'Stop recording (F9) before streaming'; the second
        // F9 ends the recording so that streaming can start later.
        test.run("press F9", "wait 1", "press F7", "press F9", "wait 1");

        // With -listen 1, ffmpeg acts as the RTMP server for one publisher at the URL plus stream
        // key, and copies its streams to FLV without re-encoding.
        Process listener = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-listen", "1", "-i", url + "/secretkey", "-c", "copy",
                dir.resolve("received.flv").toString()).redirectErrorStream(true).redirectOutput(dir.resolve("listener.log").toFile()).start();
        Thread.sleep(1500);
        test.run("press F7");
        short[] tone = new short[4800];
        // 4800 samples is 0.1 s at 48 kHz, which at 1 kHz is exactly 100 cycles with amplitude
        // 6000.
        for (int i = 0; i < tone.length; i++) tone[i] = wave(6000, 1000, i);
        StreamRulesTest.playStatic(7, 1f, true, tone);
        test.run("wait 1");
        api.post("Alice", "hello chat");
        // Six more seconds outlasts the 3 s chat lifetime, so the last frames show the panel empty
        // again; F9 while live gives the recording refusal, and the last F7 ends the stream.
        test.run("wait 6", "press F9", "wait 1", "press F7");
        assertTrue(listener.waitFor(15, TimeUnit.SECONDS));
        run("ffmpeg", "-loglevel", "error", "-i", dir.resolve("received.flv").toString(), "-vf", "fps=2", dir.resolve("f%02d.png").toString());
        for (int i = 1; Files.exists(dir.resolve(String.format("f%02d.png", i))); i++) FRAMES.add(ImageIO.read(dir.resolve(String.format("f%02d.png", i)).toFile()));
        // The stream opens on black until the first captured frame arrives, however long that takes; the picture checks start there.
        while (!FRAMES.isEmpty() && bright(FRAMES.getFirst(), 0, 0, 640, 360, 60) == 0) FRAMES.removeFirst();
        test.game.quit();
        api.stop();
    }

    @Test
    void refusalsShowAsOverlayMessages() {
        assertTrue(List.of("Set the RTMP URL and stream key under Streaming (F8)", "Join a world to stream", "Stop recording (F9) before streaming",
                "FFmpeg not found: set its path under Streaming > Advanced Streaming", "Stop the livestream (F7) before recording")
                .stream().allMatch(refusal -> TestGame.printed().contains("[overlay] " + refusal)), TestGame.printed());
    }

    @Test
    void streamReachesTheLoopbackServerWithVideoMicrophoneAndGameSound() throws Exception {
        String log = TestGame.printed();
        assertTrue(log.contains("AUTO encoder resolved from active Minecraft GPU to SOFTWARE") && log.contains("encoder=libx264"), log);
        assertTrue(TestGame.printed().contains("[overlay] Livestream started") && TestGame.printed().contains("[overlay] Livestream stopped"));
        assertFalse(log.contains("secretkey"));
        Matcher stopped = Pattern.compile("videoFramesWritten=(\\d+), .*audioSampleFrames=(\\d+), .*failure=null").matcher(log);
        // The stop summary must show 1600 audio sample frames per video frame, which is 48,000 Hz
        // / 30 fps; for example, 240 video frames needs exactly 384,000.
        assertTrue(stopped.find() && Long.parseLong(stopped.group(1)) * 1600 == Long.parseLong(stopped.group(2)), log);

        String flv = dir.resolve("received.flv").toString();
        String streams = new String(run("ffprobe", "-v", "error", "-count_packets", "-show_entries",
                "stream=codec_name,width,height,r_frame_rate,sample_rate,channels,nb_read_packets", "-of", "compact", flv));
        assertTrue(streams.contains("codec_name=h264|width=640|height=360|r_frame_rate=30/1"), streams);
        assertTrue(streams.contains("codec_name=aac|sample_rate=48000|channels=2"), streams);
        // Greedy .*h264 reaches the video stream's line, and the lazy .*? then takes the next
        // nb_read_packets rather than the audio stream's count.
        int videoFrames = Integer.parseInt(streams.replaceAll("(?s).*h264.*?nb_read_packets=(\\d+).*", "$1"));
        ByteBuffer pcm = ByteBuffer.wrap(run("ffmpeg", "-loglevel", "error", "-i", flv, "-ac", "1", "-f", "s16le", "-")).order(ByteOrder.LITTLE_ENDIAN);
        short[] audio = new short[pcm.remaining() / 2];
        pcm.asShortBuffer().get(audio);
        assertTrue(videoFrames > 150, streams);
        // Video and audio durations must agree within 0.15 s; for example, 240 frames is 8.0 s, so
        // the audio needs 376,800 to 391,200 samples.
        assertEquals(videoFrames / 30.0, audio.length / 48_000.0, 0.15);
        assertTrue(level(audio, 440) > 3000, "microphone " + level(audio, 440));
        assertTrue(level(audio, 1000) > 2000, "game sound " + level(audio, 1000));
        assertTrue(level(audio, 700) < 300, "noise " + level(audio, 700));

        BufferedImage first = FRAMES.get(0);
        // The sky fill 0x4A90E2 is red 74, blue 226, and the grass fill 0x3C8C28 is red 60, green
        // 140, blue 40, both well inside the margins checked below.
        Color sky = new Color(first.getRGB(320, 150)), grass = new Color(first.getRGB(320, 300));
        assertTrue(sky.getBlue() > 180 && sky.getBlue() > sky.getRed() + 80, sky.toString());
        assertTrue(grass.getGreen() > grass.getRed() + 40 && grass.getGreen() > grass.getBlue() + 40, grass.toString());
        // The square is 360 / 6 = 60 pixels tall around y 90, so it fills y 60..120. Starting at
        // row 92 keeps clear of the logo box, and 720 counts only near-white pixels (white sums to
        // 765).
        assertTrue(bright(first, 0, 92, 640, 130, 720) > 300, "white square in the top half");
        assertEquals(0, bright(first, 0, 180, 640, 360, 720));
    }

    @Test
    void compositorDrawsOverlaysWhereThePropertiesPlaceThem() {
        BufferedImage frame = FRAMES.get(4), last = FRAMES.get(FRAMES.size() - 1);
        // Sampled above y = 60, where the moving square never passes under the panels.
        Color live = new Color(frame.getRGB(27, 28)), text = new Color(frame.getRGB(27, 53));
        Color image = new Color(frame.getRGB(544, 54)), chat = new Color(frame.getRGB(410, 210));
        assertTrue(live.getRed() > 160 && live.getGreen() < 80 && live.getBlue() < 100, "LIVE badge " + live);
        assertTrue(text.getRed() < 60 && text.getBlue() < 130, "text box " + text);
        assertTrue(image.getRed() > 200 && image.getGreen() < 60 && image.getBlue() > 200, "image " + image);
        assertTrue(chat.getRed() < 50 && chat.getGreen() < 60 && chat.getBlue() < 50, "chat panel " + chat);
        assertTrue(bright(frame, 22, 16, 140, 41, 600) > 20 && bright(frame, 22, 49, 214, 76, 600) > 20, "LIVE timer and text");
        assertFalse(Arrays.equals(frame.getRGB(22, 16, 118, 25, null, 0, 118), last.getRGB(22, 16, 118, 25, null, 0, 118)), "LIVE timer runs");
    }

    @Test
    void chatMessagesShowInTheStreamPanelAndLeaveAfterTheirLifetime() {
        int[] chat = FRAMES.stream().mapToInt(frame -> bright(frame, 400, 196, 618, 335, 450)).toArray();
        String seen = Arrays.toString(chat);
        assertTrue(chat[0] == 0 && Arrays.stream(chat).anyMatch(n -> n > 50), seen);
        // The last three frames, covering 1.5 s, must be empty again once the 3 s lifetime has
        // passed.
        assertTrue(Arrays.stream(chat, chat.length - 3, chat.length).allMatch(n -> n == 0), seen);
    }

    /**
     * Evaluated in double from 2 * Math.PI onward, so hz * i never overflows int. For example, hz
     * 1000 and i 12 is a quarter cycle: sin = 1, which gives the full amplitude.
     */
    static short wave(int amplitude, int hz, int i) {
        return (short) Math.round(amplitude * Math.sin(2 * Math.PI * hz * i / 48_000));
    }

    /** Amplitude of one frequency over the second from 3 s on. */
    static double level(short[] samples, int hz) {
        // Correlates one second of samples with a cosine and a sine at hz, and 2 · |sum| / 48,000
        // recovers the amplitude; for example, a pure 440 Hz sine of amplitude 8000 gives 8000.
        // Needs at least 192,000 samples, or the loop throws.
        double re = 0, im = 0;
        for (int i = 3 * 48_000; i < 4 * 48_000; i++) { re += samples[i] * Math.cos(2 * Math.PI * hz * i / 48_000); im += samples[i] * Math.sin(2 * Math.PI * hz * i / 48_000); }
        return 2 * Math.hypot(re, im) / 48_000;
    }

    /** Pixels in [x0,x1) x [y0,y1) whose red + green + blue exceeds the threshold. */
    static int bright(BufferedImage image, int x0, int y0, int x1, int y1, int threshold) {
        // The threshold is compared with a sum from 0 to 765: white is 765, sky is 74 + 144 + 226
        // = 444, and black is 0.
        int n = 0;
        for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) {
            Color c = new Color(image.getRGB(x, y));
            if (c.getRed() + c.getGreen() + c.getBlue() > threshold) n++;
        }
        return n;
    }

    static byte[] run(String... command) throws Exception {
        // Discarding stderr keeps the process from stalling on a full error pipe while only stdout
        // is read to its end.
        return new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start().getInputStream().readAllBytes();
    }
}
