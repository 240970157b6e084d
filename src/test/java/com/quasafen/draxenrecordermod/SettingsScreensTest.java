/*
 * Drives each settings screen of the mod through scripted commands (press, click, type, slide,
 * drag, drop, close). It checks both what the screens show and what they save to the mod config
 * and the overlay properties file. All tests share one game with two microphones registered to the
 * same silent WAV, and closeScreens runs before each test so every script starts with no screen
 * open. Some tests change persisted values, so other tests either read the current state first or
 * restore defaults at the end.
 */
package com.quasafen.draxenrecordermod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives each settings screen through the stand-in game as a player would. The overlay editor's
 * preview at the 427x240 GUI size (854x480 window, GUI scale 2) is 160x90 at (133, 30).
 */
class SettingsScreensTest {
    private static TestGame test;

    @BeforeAll
    static void start() throws Exception {
        Path wav = Files.createTempFile("mic", ".wav");
        AudioFormat format = new AudioFormat(48_000, 16, 2, true, false);
        // One second of silence: 48,000 stereo 16-bit frames of 4 bytes each make 192,000 zero
        // bytes.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[192_000]), format, 48_000), AudioFileFormat.Type.WAVE, wav.toFile());
        System.setProperty("standin.microphones", "Desk Mic=" + wav + ";Headset=" + wav);
        test = TestGame.start("requireFullscreen = false");
    }

    @BeforeEach
    void closeScreens() throws Exception {
        while (!test.run("screen").contains("[screen] none")) test.run("close");
    }

    @Test
    void hubOpensFromF8AndConfigWithoutStacking() throws Exception {
        assertTrue(test.run("config", "screen").contains("[screen] Draxen Recorder"));
        // Two F8 presses and one close leave no screen, so the second press does not add a second
        // hub.
        assertTrue(test.run("close", "press F8", "press F8", "close", "screen").contains("[screen] none"));
        String advanced = test.run("press F8", "click Advanced", "screen", "click Done", "screen");
        assertTrue(advanced.contains("[screen] quasafen configuration") && advanced.contains("[screen] Draxen Recorder"), advanced);
    }

    @Test
    void recordingScreenSavesColorMode() throws Exception {
        // One click on Color Mode moves it to Gameplay Match, and opening Advanced Recording
        // already writes that to the config file.
        String shown = test.run("press F8", "click Recording", "click Color Mode", "click Advanced Recording", "screen");
        assertTrue(shown.contains("[screen] quasafen configuration"), shown);
        assertTrue(test.config().contains("colorProfile = \"GAMEPLAY_MATCH\""));
        assertTrue(test.run("click Done", "screen").contains("Color Mode: Gameplay Match"));
        test.run("click Done");
        assertEquals("GAMEPLAY_MATCH", RecorderConfig.COLOR_PROFILE.get());
    }

    @Test
    void audioScreenSavesMicrophoneDevicesAndVolumes() throws Exception {
        // Two Input Device clicks end on Headset; slider positions 0.75 and 0.25 read as 150% and
        // 50%.
        test.run("press F8", "click Audio", "wait 1.5", "click Record Microphone", "click Input Device", "click Input Device",
                "slide Mic Volume = 0.75", "slide Game Volume = 0.25", "click Refresh Devices", "wait 1.5");
        String shown = test.run("screen");
        assertTrue(shown.contains("Record Microphone: OFF") && shown.contains("Input Device: Headset") && shown.contains("Mic Volume: 150%")
                && shown.contains("Output Device: Minecraft Current Speaker") && shown.contains("Game Volume: 50%"), shown);
        test.run("click Done");
        // Volumes are saved as fractions: 150% is 1.5 and 50% is 0.5.
        String config = test.config();
        for (String line : List.of("enableMicrophone = false", "microphoneName = \"Headset\"", "microphoneVolume = 1.5",
                "enableGameAudio = true", "gameAudioVolume = 0.5")) {
            assertTrue(config.contains(line), line);
        }
    }

    @Test
    void streamingScreenSavesUrlKeyAndPreset() throws Exception {
        // One Preset click selects 1080p at 30 FPS; going to the Overlay Editor and closing it
        // keeps the typed URL and key.
        test.run("press F8", "click Streaming", "type RTMP URL = rtmp://127.0.0.1:1935/live", "type Stream Key = secret",
                "click Preset", "click Overlay Editor", "close");
        assertTrue(test.run("screen").contains("Preset: 1080p • 30 FPS"));
        test.run("click Done");
        String config = test.config();
        for (String line : List.of("streamUrl = \"rtmp://127.0.0.1:1935/live\"", "streamKey = \"secret\"", "streamWidth = 1920",
                "streamHeight = 1080", "streamFps = 30", "streamBitrateKbps = 6000")) {
            assertTrue(config.contains(line), line);
        }
    }

    @Test
    void advancedStreamingSavesFfmpegEncoderAndBitrates() throws Exception {
        test.run("press F8", "click Streaming", "click Advanced Streaming", "type FFmpeg Path = /usr/bin/ffmpeg",
                "click Encoder", "click Video Bitrate", "click Audio Bitrate", "click Audio Bitrate", "click Done");
        // Done in Advanced Streaming returns to the Streaming screen instead of closing.
        assertTrue(test.run("screen").startsWith("[screen] Streaming"));
        test.run("click Done");
        String config = test.config();
        // Done hands the new video bitrate back to the Streaming screen, whose Done saves it again.
        for (String line : List.of("streamFfmpegPath = \"/usr/bin/ffmpeg\"", "streamEncoder = \"NVIDIA\"", "streamBitrateKbps = 8000",
                "streamAudioBitrateKbps = 256")) {
            assertTrue(config.contains(line), line);
        }
    }

    @Test
    void advancedStreamingSavesTheSnappedBitratesItShows() throws Exception {
        RecorderConfig.STREAM_BITRATE_KBPS.set(5000);
        RecorderConfig.STREAM_AUDIO_BITRATE_KBPS.set(300);
        String shown = test.run("press F8", "click Streaming", "click Advanced Streaming", "screen", "click Done");
        // The screen shows values snapped to its own steps: 5000 appears as 4500 and 300 as 256.
        assertTrue(shown.contains("Video Bitrate: 4500 kbps") && shown.contains("Audio Bitrate: 256 kbps"), shown);
        // Merely opening the screen and leaving with Done saves the snapped values.
        assertEquals(List.of(4500, 256), List.of(RecorderConfig.STREAM_BITRATE_KBPS.get(), RecorderConfig.STREAM_AUDIO_BITRATE_KBPS.get()));
        test.run("click Done");
        // Back to the defaults that the other streaming tests start from.
        RecorderConfig.STREAM_BITRATE_KBPS.set(6000);
        RecorderConfig.STREAM_AUDIO_BITRATE_KBPS.set(160);
    }

    @Test
    void overlayEditorTogglesDragsResizesImportsAndResets() throws Exception {
        Path png = Files.createTempFile("logo", ".png");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png.toFile());
        // LIVE starts at (139, 34) 30x10, its resize grip from (161, 36); the move puts it at (179, 64).
        String chat = test.run("press F8", "click Streaming", "click Overlay Editor", "screen").contains("Chat: ON") ? "Chat: OFF" : "Chat: ON";
        String shown = test.run("click LIVE", "click Image", "click Chat", "type Overlay text = Hello viewers",
                "drag 145 38 185 68", "drag 206 72 246 92", "drop " + png, "screen", "close");
        assertTrue(shown.contains("LIVE: ON") && shown.contains("Text: ON") && shown.contains("Image: ON") && shown.contains(chat), shown);
        Properties saved = overlays();
        // Positions are fractions of the 160x90 preview with five decimals: x is (179 - 133) / 160
        // = 0.28750 and y is (64 - 30) / 90 = 0.37778.
        assertEquals(List.of("0.28750", "0.37778", "0.43500", "0.29222", "Hello viewers"),
                List.of(saved.get("live.x"), saved.get("live.y"), saved.get("live.w"), saved.get("live.h"), saved.get("text.value")));
        // The image is copied into quasafen/overlays under the game directory with its file name
        // kept, and its absolute path is saved.
        Path imported = test.dir.resolve("quasafen/overlays").resolve(png.getFileName()).toAbsolutePath();
        assertEquals(imported.toString(), saved.get("image.path"));
        assertTrue(Files.isRegularFile(imported));
        // Reset Positions restores the default LIVE box and switches it back on.
        test.run("click Overlay Editor", "click Reset Positions", "click Done");
        assertEquals(List.of("0.03500", "0.04500", "0.18500", "true"),
                List.of(overlays().get("live.x"), overlays().get("live.y"), overlays().get("live.w"), overlays().get("live.enabled")));
    }

    @Test
    void youTubeChatScreenSavesSettingsAndSwitchesChatOn() throws Exception {
        // Chat is switched off first so the test can see Done turn it on.
        if (test.run("press F8", "click Streaming", "click Overlay Editor", "screen").contains("Chat: ON")) test.run("click Chat");
        test.run("click YouTube Chat Setup", "type YouTube Data API Key = KEY", "click Done");
        // An API key alone leaves chat off.
        assertEquals("false", overlays().get("chat.enabled"));
        // Once a video URL is set as well, Done switches chat on; each option is clicked once to
        // move it from its current value.
        String shown = test.run("click YouTube Chat Setup", "type Live Video URL = https://www.youtube.com/watch?v=dQw4w9WgXcQ",
                "click Profile Pictures", "click Panel Opacity", "click Max Comments", "click Comment Lifetime", "click Done", "screen");
        assertTrue(shown.contains("[screen] Stream Overlay Editor") && shown.contains("Chat: ON"), shown);
        Properties saved = overlays();
        assertEquals(List.of("true", "KEY", "https://www.youtube.com/watch?v=dQw4w9WgXcQ", "false", "1.00000", "7", "20"),
                List.of(saved.get("chat.enabled"), saved.get("chat.youtubeApiKey"), saved.get("chat.youtubeVideo"), saved.get("chat.profilePictures"),
                        saved.get("chat.panelOpacity"), saved.get("chat.maxMessages"), saved.get("chat.lifetimeSeconds")));
    }

    @Test
    void leavingTheWorldStopsARunningRecording() throws Exception {
        // An offset into the printed log, so only this test's messages are checked.
        int before = TestGame.printed().length();
        // Leaving the world stops the recording, and F9 outside a world is refused.
        test.run("press F9", "wait 1.5", "leave", "press F9");
        String printed = TestGame.printed().substring(before);
        assertTrue(printed.contains("[overlay] Recording started") && printed.contains("[overlay] Join a world to record")
                && !printed.contains("Recording saved"), printed);
        List<Path> files;
        // This game sets no output directory, and the single recording lands in
        // recordings/quasafen.
        try (var list = Files.list(test.dir.resolve("recordings/quasafen"))) {
            files = list.toList();
        }
        assertEquals(1, files.size());
        // ISO-8859-1 maps each byte to one char, so the search matches the moov atom bytes of a
        // finished QuickTime file.
        assertTrue(new String(Files.readAllBytes(files.getFirst()), StandardCharsets.ISO_8859_1).contains("moov"), "finished file");
        test.run("join", "press F9", "wait 1", "press F9");
        assertTrue(TestGame.printed().substring(before).contains("[overlay] Recording saved"));
    }

    private static Properties overlays() throws Exception {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(test.dir.resolve("config/quasafen-overlays.properties"))) {
            properties.load(reader);
        }
        return properties;
    }
}
