/*
 * Records real gameplay from the running game twice: once through the compatibility recorder,
 * giving MJPEG, and once through the FFmpeg path, giving H.264. The saved files are then inspected
 * with ffprobe and ffmpeg. Both tests share one game started in start(), with a generated tone
 * registered as the microphone. Each test drives the game with key presses and waits, then takes
 * the newest .mov in the clips folder.
 */
package com.quasafen.draxenrecordermod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RecordingTest {
    private static TestGame test;

    @BeforeAll
    static void start() throws Exception {
        Path tone = Files.createTempFile("tone", ".wav");
        // Twenty seconds of a 440 Hz sine, mono at 44.1 kHz, a different rate and channel count
        // from the 48 kHz stereo track checked later.
        ffmpeg("-f", "lavfi", "-i", "sine=f=440:d=20", "-ar", "44100", "-ac", "1", tone.toString());
        System.setProperty("standin.microphones", "Desk Mic=" + tone);
        test = TestGame.start("requireFullscreen = false", "targetFps = 30", "maxOutputWidth = 640",
                "microphoneName = \"Desk Mic\"", "outputDirectory = \"clips\"");
    }

    @Test
    void compatibilityRecorderRecordsPausesAndRefuses() throws Exception {

        test.run("leave", "press F9", "join");
        RecorderConfig.REQUIRE_FULLSCREEN.set(true);
        test.run("press F9");
        RecorderConfig.REQUIRE_FULLSCREEN.set(false);
        // The first F10 comes before recording starts; then comes 2 s of recording, 1 s paused and
        // 1 s of recording.
        test.run("press F10", "press F9", "wait 2", "press F10", "wait 1", "press F10", "wait 1", "press F9");
        String printed = TestGame.printed();
        assertTrue(printed.contains("[overlay] Join a world to record"), printed);
        assertTrue(printed.contains("[overlay] Switch to fullscreen (F11) to record"), printed);
        assertTrue(printed.matches("(?s).*overlay] Recording started.*overlay] Recording paused.*overlay] Recording resumed.*overlay] Recording saved.*"), printed);

        String file = newestRecording();
        assertTrue(file.matches(".*/recording-\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.mov"), file);
        String video = ffprobe("v", file);
        assertTrue(video.startsWith("mjpeg,640,360,30/1,"), video);
        // 3 s unpaused plus the presses' tick latency; the 1 s pause is left out.
        double seconds = Double.parseDouble(video.split(",")[4]);
        assertTrue(seconds > 2.95 && seconds < 3.7, video);
        assertTrue(ffprobe("a", file).startsWith("pcm_s16le,48000,2,"));
        String volume = ffmpeg("-i", file, "-map", "0:a", "-af", "volumedetect", "-f", "null", "-");
        double mean = Double.parseDouble(volume.replaceAll("(?s).*mean_volume: (-?[0-9.]+) dB.*", "$1"));
        // A mean volume above -30 dB shows that the audio track is not silent.
        assertTrue(mean > -30, volume);
        assertSkyAboveGrass(file);
    }

    @Test
    void ffmpegPathRecordsUprightH264() throws Exception {
        // The property is set only around this recording and cleared right after, so later
        // recordings are not affected.
        System.setProperty("quasafen.allowSoftwareFfmpeg", "true");
        test.run("press F9", "wait 2", "press F9");
        System.clearProperty("quasafen.allowSoftwareFfmpeg");
        String file = newestRecording();
        assertTrue(ffprobe("v", file).startsWith("h264,640,360,30/1,"), ffprobe("v", file));
        assertTrue(ffprobe("a", file).startsWith("pcm_s16le,48000,2,"));
        assertSkyAboveGrass(file);
    }

    private static String newestRecording() throws Exception {
        try (var list = Files.list(test.dir.resolve("clips"))) {
            // File names embed a zero-padded, year-first timestamp, so the lexically greatest path
            // is the latest recording.
            return list.map(Path::toString).filter(name -> name.endsWith(".mov")).max(String::compareTo).orElseThrow();
        }
    }

    private static void assertSkyAboveGrass(String file) throws Exception {
        Path frame = test.dir.resolve("frame.rgb");
        // Scales the first frame down to one column of two pixels, averaging the top half and the
        // bottom half into 6 bytes of rgb24.
        ffmpeg("-i", file, "-frames:v", "1", "-vf", "scale=1:2", "-f", "rawvideo", "-pix_fmt", "rgb24", frame.toString());
        byte[] pixels = Files.readAllBytes(frame);
        // Byte 2 is the top pixel's blue; bytes 4 and 5 are the bottom pixel's green and blue. The
        // check wants blue sky above green grass, which fails if the picture is upside down.
        assertTrue((pixels[2] & 255) > 180 && (pixels[4] & 255) > 100 && (pixels[5] & 255) < 80, "sky above grass");
    }

    static String ffmpeg(String... args) throws Exception {
        List<String> command = new java.util.ArrayList<>(List.of("ffmpeg", "-v", "info", "-nostats", "-y"));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), output);
        return output;
    }

    static String ffprobe(String stream, String file) throws Exception {
        // Fields a stream lacks are left out, so a video line reads codec, width, height, frame
        // rate, duration, making field 4 the duration.
        Process process = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", stream, "-show_entries",
                "stream=codec_name,width,height,sample_rate,channels,r_frame_rate,duration", "-of", "csv=p=0", file).start();
        String output = new String(process.getInputStream().readAllBytes()).trim();
        process.waitFor();
        return output;
    }
}
