/*
 * Defines the mod's client configuration as NeoForge ModConfigSpec entries on one shared builder,
 * then builds them into SPEC. Static initializers run top to bottom, so every define call has
 * finished before BUILDER.build() runs. snapshot and streamingSnapshot read the current entry
 * values into RecordingSettings and StreamingSettings objects, one for recording and one for
 * streaming. Callers then work from that single read instead of querying the live entries. String
 * entries with a fixed set of choices carry validators that reject any other value.
 */
package com.quasafen.draxenrecordermod;

import java.util.Locale;
import java.util.Set;

import net.neoforged.neoforge.common.ModConfigSpec;

public class RecorderConfig {
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * Range 1 to 120. RecorderController divides one second by this value to get the frame
     * interval; for example, 60 fps gives 16,666,666 ns.
     */
    public static final ModConfigSpec.IntValue TARGET_FPS = BUILDER
            .comment("Output video FPS. Capture follows real gameplay time; if the game runs slower than this, frames are held so playback stays real-time.")
            .defineInRange("targetFps", 60, 1, 120);

    public static final ModConfigSpec.IntValue VIDEO_BITRATE = BUILDER
            .comment("Video bitrate in bits per second.")
            .defineInRange("videoBitrate", 12_000_000, 1_000_000, 100_000_000);

    /**
     * The range 2 to 120 keeps at least two frame slots.
     */
    public static final ModConfigSpec.IntValue FRAME_QUEUE_SIZE = BUILDER
            .comment("Maximum queued video frames. Larger values absorb short encoding spikes without dropping gameplay frames.")
            .defineInRange("frameQueueSize", 24, 2, 120);

    /**
     * RecorderController.outputWidth applies this percentage to the framebuffer width and clamps
     * it to 25..100 again.
     */
    public static final ModConfigSpec.IntValue CAPTURE_SCALE = BUILDER
            .comment("Recording resolution scale percentage before the max output width cap is applied.")
            .defineInRange("captureScale", 100, 25, 100);

    /**
     * outputWidth applies the cap only when it is positive. A 2560-wide framebuffer at 100%
     * becomes 1280, and its height is then derived from the source aspect ratio.
     */
    public static final ModConfigSpec.IntValue MAX_OUTPUT_WIDTH = BUILDER
            .comment("Maximum output video width. 1280 gives a sharp 720p-style recording on 16:9 screens without full-resolution lag. Set 0 to disable.")
            .defineInRange("maxOutputWidth", 1280, 0, 7680);

    /**
     * Limited to 0.35..0.95.
     */
    public static final ModConfigSpec.DoubleValue JPEG_QUALITY = BUILDER
            .comment("MOV Motion-JPEG image quality. Lower values reduce file size and recording lag.")
            .defineInRange("jpegQuality", 0.82, 0.35, 0.95);

    public static final ModConfigSpec.BooleanValue EXACT_COLOR_OUTPUT = BUILDER
            .comment("Use lossless PNG video frames inside MOV for exact colors. This creates very large files; leave false for smoother Motion-JPEG capture.")
            .define("exactColorOutput", false);

    /**
     * Stored as text rather than as an enum. The validator accepts only a String that equals,
     * ignoring case, the id of some RecordingColorProfile. The default is NEUTRAL's own id, so it
     * always passes.
     */
    public static final ModConfigSpec.ConfigValue<String> COLOR_PROFILE = BUILDER
            .comment("Recorded-video color preset only. GAMEPLAY_MATCH gently compensates common player/MJPEG color shifts; NEUTRAL keeps the current unprocessed framebuffer colors.")
            .define("colorProfile", RecordingColorProfile.NEUTRAL.id(), value -> {
                // Non-string values are rejected before the id loop.
                if (!(value instanceof String text)) {
                    return false;
                }
                for (RecordingColorProfile profile : RecordingColorProfile.values()) {
                    if (profile.id().equalsIgnoreCase(text)) {
                        return true;
                    }
                }
                return false;
            });

    public static final ModConfigSpec.BooleanValue REQUIRE_FULLSCREEN = BUILDER
            .comment("Require Minecraft fullscreen before recording.")
            .define("requireFullscreen", true);

    /**
     * Empty resolves to gameDirectory/recordings/quasafen in RecorderController.createOutputFile.
     * A relative path is resolved against the game directory.
     */
    public static final ModConfigSpec.ConfigValue<String> OUTPUT_DIRECTORY = BUILDER
            .comment("Output folder. Leave empty to use .minecraft/recordings/quasafen.")
            .define("outputDirectory", "");

    public static final ModConfigSpec.BooleanValue ENABLE_MICROPHONE = BUILDER
            .comment("Record input (microphone).")
            .define("enableMicrophone", true);

    /**
     * Matched as a case-insensitive substring of mixer names in MicrophoneCapture.openLine. Blank
     * means the system default input.
     */
    public static final ModConfigSpec.ConfigValue<String> MICROPHONE_NAME = BUILDER
            .comment("Input device (microphone). Leave empty for the system default input.")
            .define("microphoneName", "");

    /**
     * Multiplies each microphone sample. Values above 1.0 can clip, because MicrophoneCapture
     * clamps samples to the 16-bit range.
     */
    public static final ModConfigSpec.DoubleValue MICROPHONE_VOLUME = BUILDER
            .comment("Input (microphone) volume. 1.0 is unchanged, 2.0 is double.")
            .defineInRange("microphoneVolume", 1.0, 0.0, 2.0);

    /**
     * RecorderController creates an AudioMixer when this or enableMicrophone is true, so this flag
     * alone still leads to an audio start attempt.
     */
    public static final ModConfigSpec.BooleanValue ENABLE_GAME_AUDIO = BUILDER
            .comment("DISABLED: Game audio capture not supported in MC 1.21.1 (causes lag). Use microphone only.")
            .define("enableGameAudio", false);

    public static final ModConfigSpec.ConfigValue<String> GAME_AUDIO_NAME = BUILDER
            .comment("Vanilla OpenAL output device (same list as Minecraft Music & Sounds). Leave empty for system default speakers.")
            .define("gameAudioName", "");

    public static final ModConfigSpec.DoubleValue GAME_AUDIO_VOLUME = BUILDER
            .comment("Output (game sound) volume. 1.0 is unchanged, 2.0 is double.")
            .defineInRange("gameAudioVolume", 1.0, 0.0, 2.0);

    /**
     * MicrophoneCapture uses this both as the sample rate and as the frame rate of its PCM format.
     */
    public static final ModConfigSpec.IntValue AUDIO_SAMPLE_RATE = BUILDER
            .comment("Audio sample rate for microphone capture.")
            .defineInRange("audioSampleRate", 48_000, 8_000, 192_000);

    /**
     * Limited to mono or stereo, which gives a PCM frame size of 2 or 4 bytes in
     * MicrophoneCapture.
     */
    public static final ModConfigSpec.IntValue AUDIO_CHANNELS = BUILDER
            .comment("Audio channel count for microphone capture.")
            .defineInRange("audioChannels", 2, 1, 2);

    public static final ModConfigSpec.ConfigValue<String> STREAM_FFMPEG_PATH = BUILDER
            .comment("FFmpeg executable path for RTMP streaming. Leave blank to use ffmpeg from PATH.")
            .define("streamFfmpegPath", "");

    public static final ModConfigSpec.ConfigValue<String> STREAM_URL = BUILDER
            .comment("RTMP server base URL. Example: rtmp://server/app")
            .define("streamUrl", "");

    public static final ModConfigSpec.ConfigValue<String> STREAM_KEY = BUILDER
            .comment("Livestream key. Stored locally in the client config; Draxen Recorder never prints it to latest.log.")
            .define("streamKey", "");

    /**
     * Width and height are set independently; nothing here ties them to the screen's aspect ratio.
     */
    public static final ModConfigSpec.IntValue STREAM_WIDTH = BUILDER
            .comment("Livestream output width.")
            .defineInRange("streamWidth", 1280, 640, 3840);

    public static final ModConfigSpec.IntValue STREAM_HEIGHT = BUILDER
            .comment("Livestream output height.")
            .defineInRange("streamHeight", 720, 360, 2160);

    public static final ModConfigSpec.IntValue STREAM_FPS = BUILDER
            .comment("Livestream FPS. Prototype supports 30/60 from the in-game screen.")
            .defineInRange("streamFps", 60, 15, 60);

    public static final ModConfigSpec.IntValue STREAM_BITRATE_KBPS = BUILDER
            .comment("Livestream H.264 video bitrate in kbps.")
            .defineInRange("streamBitrateKbps", 6000, 500, 50000);

    public static final ModConfigSpec.IntValue STREAM_AUDIO_BITRATE_KBPS = BUILDER
            .comment("Livestream AAC audio bitrate in kbps.")
            .defineInRange("streamAudioBitrateKbps", 160, 64, 320);

    /**
     * The validator upper-cases before checking, so "auto" is accepted. streamingSnapshot
     * upper-cases again, so consumers see one of the five names exactly as listed.
     */
    public static final ModConfigSpec.ConfigValue<String> STREAM_ENCODER = BUILDER
            .comment("Streaming H.264 encoder: AUTO, NVIDIA, AMD, INTEL, or SOFTWARE.")
            .define("streamEncoder", "AUTO", value -> value instanceof String text
                    && Set.of("AUTO", "NVIDIA", "AMD", "INTEL", "SOFTWARE").contains(text.toUpperCase(Locale.ROOT)));

    /**
     * Package-private. It must be initialized after every entry, which its position as the last
     * static field guarantees.
     */
    static final ModConfigSpec SPEC = BUILDER.build();

    /**
     * Each value is read at call time and passed by position. The argument order must match the
     * RecordingSettings constructor parameters, or values of the same type would silently swap.
     */
    public static RecordingSettings snapshot() {
        return new RecordingSettings(
                TARGET_FPS.get(),
                VIDEO_BITRATE.get(),
                FRAME_QUEUE_SIZE.get(),
                CAPTURE_SCALE.get(),
                MAX_OUTPUT_WIDTH.get(),
                JPEG_QUALITY.get(),
                EXACT_COLOR_OUTPUT.get(),
                COLOR_PROFILE.get(),
                REQUIRE_FULLSCREEN.get(),
                OUTPUT_DIRECTORY.get(),
                ENABLE_MICROPHONE.get(),
                MICROPHONE_NAME.get(),
                MICROPHONE_VOLUME.get(),
                ENABLE_GAME_AUDIO.get(),
                GAME_AUDIO_NAME.get(),
                GAME_AUDIO_VOLUME.get(),
                AUDIO_SAMPLE_RATE.get(),
                AUDIO_CHANNELS.get()
        );
    }

    /**
     * The encoder choice is normalized to upper case here, so stored values in any case produce
     * the same setting.
     */
    public static StreamingSettings streamingSnapshot() {
        return new StreamingSettings(
                STREAM_FFMPEG_PATH.get(),
                STREAM_URL.get(),
                STREAM_KEY.get(),
                STREAM_WIDTH.get(),
                STREAM_HEIGHT.get(),
                STREAM_FPS.get(),
                STREAM_BITRATE_KBPS.get(),
                STREAM_ENCODER.get().toUpperCase(Locale.ROOT),
                STREAM_AUDIO_BITRATE_KBPS.get()
        );
    }
}
