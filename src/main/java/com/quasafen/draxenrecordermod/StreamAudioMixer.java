/*
 * Builds one block of 16-bit stereo PCM at 48 kHz for each video frame of a stream, summing an
 * optional microphone and the Minecraft game audio from VanillaGameAudioCapture. The constructor
 * fixes the block size from the stream's fps. start() opens the sources and then hands this mixer
 * to the StreamProcess through attachAudioMixer. Each mixForVideoFrame call first forwards pause
 * state and master volume to the game capture, then pulls and sums one chunk per source. close()
 * stops both sources, and later mix calls return silence.
 */
package com.quasafen.draxenrecordermod;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundSource;

public final class StreamAudioMixer implements AutoCloseable {
    private static final int SAMPLE_RATE = 48_000;
    private static final int CHANNELS = 2;
    // Backlog limit, in video frames, passed to the microphone's stream poll.
    private static final int MIC_BACKLOG_FRAMES = 3;

    private final RecordingSettings settings;
    private final StreamProcess stream;
    private final BooleanSupplier gamePaused;
    private final int framesPerVideoFrame;
    private final int streamFps;
    private AudioCaptureSource microphone;
    private boolean vanillaGameAudio;
    private boolean started;
    private boolean previouslyPaused;

    public StreamAudioMixer(RecordingSettings settings, StreamProcess stream,
                            LongSupplier pipelineClockMicros, BooleanSupplier gamePaused) {
        this.settings = settings;
        this.stream = stream;
        // A null supplier counts as never paused.
        this.gamePaused = gamePaused == null ? () -> false : gamePaused;
        streamFps = Math.max(1, stream.fps());
        // A block must hold a whole number of sample frames. At 30 fps that is 1600 per video
        // frame, while 7 fps leaves a remainder and is rejected.
        if (SAMPLE_RATE % streamFps != 0) {
            throw new IllegalArgumentException(
                    "Stream FPS must divide 48000 exactly for frame-locked audio: " + streamFps);
        }
        framesPerVideoFrame = SAMPLE_RATE / streamFps;
    }

    public boolean start() {
        // Signed little-endian 16-bit samples, 4 bytes per frame (2 channels × 2 bytes).
        AudioFormat format = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
                SAMPLE_RATE, 16, CHANNELS, CHANNELS * 2, SAMPLE_RATE, false);

        // Reports whether any source came up. Because enableGameAudio is fixed to true, the
        // game-audio block sets it whatever happens to the microphone.
        boolean activeCapture = false;
        if (settings.enableMicrophone()) {
            microphone = new AudioCaptureSource("Stream Microphone", settings.microphoneName(),
                    List.of(), format, framesPerVideoFrame, true);
            if (microphone.start()) {
                activeCapture = true;
                QuasaFen.LOGGER.info("Stream microphone active: '{}'", microphone.activeDeviceName());
            } else {
                QuasaFen.LOGGER.warn("Stream microphone capture failed: {}", microphone.failureMessage());
                // A microphone that fails to start is closed and dropped, and mixing goes on
                // without it.
                microphone.close();
                microphone = null;
            }
        }

        if (settings.enableGameAudio()) {
            VanillaGameAudioCapture.INSTANCE.start(format, framesPerVideoFrame);
            vanillaGameAudio = true;
            activeCapture = true;
            QuasaFen.LOGGER.info(
                    "Stream game audio source: Minecraft/OpenAL direct; frame-locked={} samples/video-frame at {} fps",
                    framesPerVideoFrame, streamFps);
        }

        // Apply the current pause state immediately.
        previouslyPaused = gamePaused.getAsBoolean();
        if (vanillaGameAudio) {
            VanillaGameAudioCapture.INSTANCE.setExternallyPaused(previouslyPaused);
        }
        // Set only after the sources are ready; until then mixForVideoFrame returns silence.
        started = true;
        stream.attachAudioMixer(this);
        return activeCapture;
    }

    public short[] mixForVideoFrame() {
        // Interleaved samples, frames times channels: at 60 fps this is 800 × 2 = 1600 shorts. The
        // new array is all zeros, so a missing or short source leaves silence.
        short[] mixed = new short[framesPerVideoFrame * CHANNELS];
        if (!started) {
            return mixed;
        }
        boolean pausedNow = gamePaused.getAsBoolean();
        // Only changes are forwarded and logged, not the state on every frame.
        if (pausedNow != previouslyPaused) {
            if (vanillaGameAudio) {
                VanillaGameAudioCapture.INSTANCE.setExternallyPaused(pausedNow);
            }
            previouslyPaused = pausedNow;
            QuasaFen.LOGGER.info("Minecraft direct stream audio: {}",
                    pausedNow ? "PAUSED -> frame-locked game silence"
                            : "RESUMED -> frame-locked fresh game audio");
        }

        // Follow the vanilla master volume.
        if (vanillaGameAudio) {
            try {
                float master = Minecraft.getInstance().options.getSoundSourceVolume(SoundSource.MASTER);
                VanillaGameAudioCapture.INSTANCE.setMasterGain(master);
            } catch (Throwable ignored) {
                // Leave the previous gain in place.
            }
        }

        // Microphone backlog is capped at MIC_BACKLOG_FRAMES.
        short[] microphoneChunk = microphone == null ? null
                : microphone.pollStreamChunk(MIC_BACKLOG_FRAMES);
        short[] gameChunk = vanillaGameAudio ? VanillaGameAudioCapture.INSTANCE.readTargetChunk() : null;

        double microphoneVolume = settings.microphoneVolume();
        double gameVolume = settings.gameAudioVolume();
        for (int i = 0; i < mixed.length; i++) {
            int sample = 0;
            // A chunk shorter than the block supplies only its leading samples.
            if (microphoneChunk != null && i < microphoneChunk.length) {
                sample += (int) Math.round(microphoneChunk[i] * microphoneVolume);
            }
            if (gameChunk != null && i < gameChunk.length) {
                sample += (int) Math.round(gameChunk[i] * gameVolume);
            }
            // Two sources can together exceed 16 bits; 30000 + 10000 = 40000 is clamped to 32767
            // instead of wrapping to a negative value.
            mixed[i] = clampToShort(sample);
        }
        return mixed;
    }

    public int framesPerVideoFrame() {
        return framesPerVideoFrame;
    }

    @Override
    public void close() {
        // Cleared first so that any later mix call returns silence.
        started = false;
        if (microphone != null) {
            microphone.close();
            microphone = null;
        }
        if (vanillaGameAudio) {
            VanillaGameAudioCapture.INSTANCE.stop();
            vanillaGameAudio = false;
        }
    }

    private static short clampToShort(int value) {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
    }
}
