/*
 * Mixes microphone and game audio into fixed-size 16-bit PCM chunks and passes them to the
 * VideoEncoder with timestamps taken from the recording clock. start opens whichever sources are
 * enabled, trying WASAPI loopback first for game audio and falling back to Minecraft's own audio,
 * then runs mix on a daemon thread. That loop emits one chunk each time the clock moves a chunk
 * further ahead. If it falls too far behind, or the clock stops, it skips ahead and drops buffered
 * source audio. close stops the thread and then releases each source.
 */
package com.quasafen.draxenrecordermod;

import java.util.List;
import java.util.function.LongSupplier;

import javax.sound.sampled.AudioFormat;

public final class AudioMixer implements AutoCloseable {
    private static final int CHUNKS_PER_SECOND = 25;
    /**
     * Integer division gives 4 chunks, so at 25 chunks per second the loop may lag about 160 ms
     * before it skips ahead.
     */
    private static final int MAX_AUDIO_LAG_CHUNKS = CHUNKS_PER_SECOND / 6;

    private final RecordingSettings settings;
    private final VideoEncoder encoder;
    private final LongSupplier timestampMicros;
    private final int chunkFrames;

    private AudioCaptureSource microphone;
    private WasapiLoopbackCapture wasapiGameAudio;
    private boolean vanillaGameAudio;
    private AudioFormat targetFormat;
    private Thread thread;
    private volatile boolean running;
    private volatile String status = "isolated audio";

    public AudioMixer(RecordingSettings settings, VideoEncoder encoder, LongSupplier timestampMicros) {
        this.settings = settings;
        this.encoder = encoder;
        this.timestampMicros = timestampMicros;
        // One chunk is a twenty-fifth of a second: 48000 Hz gives 1920 frames, i.e. 40 ms.
        this.chunkFrames = Math.max(1, settings.audioSampleRate() / CHUNKS_PER_SECOND);
    }

    public boolean start() {
        int rate = Math.max(8_000, settings.audioSampleRate());
        int channels = Math.max(1, settings.audioChannels());
        // Every source is asked to deliver this format: signed 16-bit little-endian PCM, two bytes
        // per channel per frame.
        targetFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, rate, 16, channels, channels * 2, rate, false);

        int activeSources = 0;
        StringBuilder status = new StringBuilder();
        if (settings.enableMicrophone()) {
            // A microphone that fails to start is closed and dropped, so recording can go on with
            // game audio alone.
            microphone = new AudioCaptureSource("Microphone", settings.microphoneName(), List.of(), targetFormat, chunkFrames, true);
            if (microphone.start()) {
                activeSources++;
                status.append("microphone");
            } else {
                microphone.close();
                microphone = null;
            }
        }

        if (settings.enableGameAudio()) {
            // WASAPI loopback is tried before the Minecraft fallback; the fallback runs only if
            // this start fails.
            wasapiGameAudio = new WasapiLoopbackCapture(rate, channels, chunkFrames, settings.gameAudioName());
            if (wasapiGameAudio.start()) {
                activeSources++;
                if (status.length() > 0) status.append(" + ");
                status.append("game audio: isolated WASAPI");
            } else {
                wasapiGameAudio.close();
                wasapiGameAudio = null;

                // Fall back to capturing game audio directly from Minecraft.
                try {
                    VanillaGameAudioCapture.INSTANCE.start(targetFormat, chunkFrames);
                    vanillaGameAudio = true;
                    activeSources++;
                    if (status.length() > 0) status.append(" + ");
                    status.append("game audio: Minecraft Direct fallback");
                } catch (Throwable ignored) {
                    vanillaGameAudio = false;
                }
            }
        }

        // With no working source, everything opened so far is released and no mixing thread is
        // started.
        if (activeSources == 0) {
            close();
            return false;
        }

        this.status = status.length() == 0 ? "isolated audio" : status.toString();
        running = true;
        thread = new Thread(this::mix, "Draxen Recorder Isolated Audio");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
        return true;
    }

    public String statusMessage() {
        return status;
    }

    /**
     * When a WASAPI capture has failed or stopped, the game track goes silent instead of switching
     * to the Minecraft fallback.
     */
    private short[] readGameChunk() {
        if (wasapiGameAudio != null) {
            if (wasapiGameAudio.hasFailed() || !wasapiGameAudio.isRunning()) {
                return null;
            }
            return wasapiGameAudio.pollChunk();
        }
        if (vanillaGameAudio) {
            return VanillaGameAudioCapture.INSTANCE.readTargetChunk();
        }
        return null;
    }

    /**
     * Drops audio queued in every active source, so stale samples are not written after a clock
     * stall or a skip.
     */
    private void discardSourceBacklog() {
        if (microphone != null) {
            microphone.discardBufferedAudio();
        }
        if (wasapiGameAudio != null) {
            wasapiGameAudio.discardBufferedAudio();
        }
        if (vanillaGameAudio) {
            VanillaGameAudioCapture.INSTANCE.discardActivePlayback();
        }
    }

    private void mix() {
        int rate = Math.max(8_000, settings.audioSampleRate());
        int channels = Math.max(1, settings.audioChannels());
        int samplesPerChunk = chunkFrames * channels;
        double microphoneVolume = settings.microphoneVolume();
        double gameVolume = settings.gameAudioVolume();
        short[] mixed = new short[samplesPerChunk];

        // Keep the audio timeline in step with the recording clock.
        long framesWritten = microsToFrames(Math.max(0L, timestampMicros.getAsLong()), rate);
        long lastMicros = -1L;
        long frozenClockSince = 0L;
        while (running) {
            long micros = Math.max(0L, timestampMicros.getAsLong());
            long targetFrame = microsToFrames(micros, rate);
            // Detects a stalled recording clock. Sources keep producing audio during the stall, so
            // after 100 ms their backlog is dropped, and again every 100 ms while the stall lasts.
            if (micros == lastMicros) {
                if (frozenClockSince == 0L) {
                    frozenClockSince = System.nanoTime();
                }
                if (System.nanoTime() - frozenClockSince > 100_000_000L) {
                    discardSourceBacklog();
                    frozenClockSince = System.nanoTime();
                }
            } else {
                lastMicros = micros;
                frozenClockSince = 0L;
            }
            long lagFrames = targetFrame - framesWritten;
            // Waits until at least one whole chunk of clock time has passed since the last chunk
            // was written.
            if (lagFrames < chunkFrames) {
                sleepQuietly(2);
                continue;
            }

            // When the lag exceeds four chunks (7680 frames at 48000 Hz), the loop jumps to one
            // chunk behind the clock instead of catching up through the missed time.
            if (lagFrames > (long) chunkFrames * MAX_AUDIO_LAG_CHUNKS) {
                framesWritten = Math.max(0L, targetFrame - chunkFrames);
                discardSourceBacklog();
            }

            short[] mic = microphone == null ? null : microphone.pollChunk();
            short[] game = readGameChunk();
            // Chunks are stamped from the frame counter rather than the wall clock, so timestamps
            // run on without gaps between skips.
            short[] out = chooseOrMix(mic, game, mixed, samplesPerChunk, microphoneVolume, gameVolume);
            long sourceMicros = framesToMicros(framesWritten, rate);
            encoder.enqueueAudio(out, rate, channels, sourceMicros);
            framesWritten += chunkFrames;
            Thread.yield();
        }
    }

    /**
     * Returns a source array unchanged when it is the only source and its volume is 1. Otherwise
     * it builds a new array of scaled, summed and clamped samples. With no usable source it
     * returns the untouched silent buffer.
     */
    private static short[] chooseOrMix(short[] mic, short[] game, short[] mixed, int samplesPerChunk,
                                       double microphoneVolume, double gameVolume) {
        boolean hasMic = mic != null && mic.length >= samplesPerChunk;
        boolean hasGame = game != null && game.length >= samplesPerChunk;
        if (!hasMic && !hasGame) return mixed;
        if (hasMic && !hasGame && nearlyOne(microphoneVolume)) return mic;
        if (hasGame && !hasMic && nearlyOne(gameVolume)) return game;

        short[] result = new short[samplesPerChunk];
        for (int i = 0; i < samplesPerChunk; i++) {
            int sum = 0;
            if (hasMic) sum += (int) Math.round(mic[i] * microphoneVolume);
            if (hasGame) sum += (int) Math.round(game[i] * gameVolume);
            // Clamps to the 16-bit range: 30000 from the microphone plus 10000 from the game gives
            // 40000, which becomes 32767.
            if (sum > Short.MAX_VALUE) sum = Short.MAX_VALUE;
            else if (sum < Short.MIN_VALUE) sum = Short.MIN_VALUE;
            result[i] = (short) sum;
        }
        return result;
    }

    private static boolean nearlyOne(double value) {
        return Math.abs(value - 1.0) < 0.000001;
    }

    private static long microsToFrames(long micros, int rate) {
        if (micros <= 0) return 0L;
        // Truncates: 1,000,000 µs at 48000 Hz is 48000 frames.
        return micros * rate / 1_000_000L;
    }

    private static long framesToMicros(long frames, int rate) {
        if (frames <= 0) return 0L;
        // Rounds to the nearest microsecond: 1920 frames at 48000 Hz gives 40000 µs.
        return (frames * 1_000_000L + rate / 2L) / rate;
    }

    private static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        running = false;
        Thread existing = thread;
        thread = null;
        // Joining from the mixer thread itself would only wait out the 750 ms timeout, so that
        // join is skipped.
        if (existing != null && existing != Thread.currentThread()) {
            try {
                existing.join(750L);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        if (microphone != null) {
            microphone.close();
            microphone = null;
        }
        if (wasapiGameAudio != null) {
            wasapiGameAudio.close();
            wasapiGameAudio = null;
        }
        if (vanillaGameAudio) {
            VanillaGameAudioCapture.INSTANCE.stop();
            vanillaGameAudio = false;
        }
    }
}
