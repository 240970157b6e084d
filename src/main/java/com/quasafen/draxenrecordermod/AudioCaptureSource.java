package com.quasafen.draxenrecordermod;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

/**
 * Captures one input device on a daemon thread and converts whatever 16-bit PCM the line gives to
 * the target rate and channel count. Samples go into a ring that drops the oldest data when full,
 * and callers poll whole chunks of chunkFrames frames, as with WasapiLoopbackCapture.
 */
public final class AudioCaptureSource implements AutoCloseable {
    private final String label;
    private final String deviceName;
    private final List<String> deviceTerms;
    private final AudioFormat targetFormat;
    private final int channels;
    private final int chunkFrames;
    private final boolean fallbackToDefault;
    private final Object bufferLock = new Object();
    private final short[] ring;
    private int ringRead;
    private int ringWrite;
    private int ringSize;
    private volatile TargetDataLine line;
    private volatile Thread thread;
    private volatile boolean running;
    private volatile String activeDeviceName = "";
    private volatile String failureMessage;

    /**
     * The device is the configured name, else the first capture device matching deviceTerms, else
     * the system default when both are blank. With fallbackToDefault, a device that is missing or
     * cannot be opened is replaced by the system default instead of failing start().
     */
    public AudioCaptureSource(String label, String deviceName, List<String> deviceTerms, AudioFormat targetFormat,
                              int chunkFrames, boolean fallbackToDefault) {
        this.label = label;
        this.deviceName = deviceName == null ? "" : deviceName.trim();
        this.deviceTerms = deviceTerms == null ? List.of() : deviceTerms;
        this.targetFormat = targetFormat;
        this.channels = Math.max(1, targetFormat.getChannels());
        this.chunkFrames = Math.max(1, chunkFrames);
        this.fallbackToDefault = fallbackToDefault;
        // Whole chunks, at least 250 of them and at least 32768 samples, as for WASAPI loopback.
        int chunkSamples = this.chunkFrames * channels;
        this.ring = new short[chunkSamples * Math.max(250, (32768 + chunkSamples - 1) / chunkSamples)];
    }

    public boolean start() {
        Mixer.Info requested = AudioDevices.resolveInputMixer(deviceName);
        if (requested == null) requested = AudioDevices.findTargetMixerByTerms(deviceTerms);
        boolean specific = !deviceName.isEmpty() || !deviceTerms.isEmpty();
        // Null stands for the system default device.
        List<Mixer.Info> candidates = new ArrayList<>();
        if (requested != null) candidates.add(requested);
        if (requested == null && !specific || fallbackToDefault) candidates.add(null);

        StringBuilder failures = new StringBuilder();
        if (requested == null && specific) {
            failures.append("No input device matches '").append(deviceName.isEmpty() ? deviceTerms : deviceName).append("'");
        }
        for (Mixer.Info candidate : candidates) {
            try {
                line = AudioDevices.openTargetLine(candidate, targetFormat);
                activeDeviceName = candidate == null ? AudioDevices.displayInputName(AudioDevices.DEFAULT_DEVICE) : candidate.getName();
                break;
            } catch (Throwable error) {
                if (failures.length() > 0) failures.append("; ");
                failures.append(error.getMessage() == null ? error.toString() : error.getMessage());
            }
        }

        TargetDataLine opened = line;
        if (opened == null) {
            failureMessage = failures.toString();
            QuasaFen.LOGGER.warn("{} capture unavailable: {}", label, failureMessage);
            return false;
        }
        if (failures.length() > 0) {
            QuasaFen.LOGGER.warn("{}: {}; using {}", label, failures, activeDeviceName);
        }
        QuasaFen.LOGGER.info("{} capture: '{}' as {}", label, activeDeviceName, opened.getFormat());
        failureMessage = null;
        running = true;
        // Started last, so the line's buffer does not fill before the reader runs.
        opened.start();
        thread = new Thread(() -> capture(opened), "Draxen " + label + " Capture");
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    public String activeDeviceName() {
        return activeDeviceName;
    }

    public String failureMessage() {
        return failureMessage;
    }

    public short[] pollChunk() {
        return take(Integer.MAX_VALUE);
    }

    /**
     * Keeps at most maximumBacklogChunks whole chunks, counting the one returned. For example, with
     * 10 waiting and a limit of 3, 7 are skipped, one is returned and 2 remain.
     */
    public short[] pollStreamChunk(int maximumBacklogChunks) {
        return take(Math.max(1, maximumBacklogChunks));
    }

    public void discardBufferedAudio() {
        synchronized (bufferLock) {
            ringRead = 0;
            ringWrite = 0;
            ringSize = 0;
        }
    }

    @Override
    public void close() {
        running = false;
        TargetDataLine current = line;
        line = null;
        // Closing the line ends a read in progress, so the join rarely waits.
        if (current != null) {
            try {
                current.stop();
                current.close();
            } catch (Throwable ignored) {
            }
        }
        Thread existing = thread;
        thread = null;
        if (existing != null && existing != Thread.currentThread()) {
            try {
                existing.join(750L);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        discardBufferedAudio();
    }

    private short[] take(int keepChunks) {
        int chunkSamples = chunkFrames * channels;
        synchronized (bufferLock) {
            if (ringSize < chunkSamples) return null;
            int samplesToSkip = Math.max(0, ringSize / chunkSamples - keepChunks) * chunkSamples;
            ringRead = (ringRead + samplesToSkip) % ring.length;
            ringSize -= samplesToSkip;
            short[] chunk = new short[chunkSamples];
            for (int i = 0; i < chunkSamples; i++) {
                chunk[i] = ring[ringRead];
                ringRead = (ringRead + 1) % ring.length;
            }
            ringSize -= chunkSamples;
            return chunk;
        }
    }

    private void capture(TargetDataLine source) {
        AudioFormat format = source.getFormat();
        int inChannels = format.getChannels();
        int frameSize = format.getFrameSize();
        boolean bigEndian = format.isBigEndian();
        int inRate = Math.round(format.getSampleRate());
        int outRate = Math.round(targetFormat.getSampleRate());
        // About 10 ms per read.
        byte[] bytes = new byte[Math.max(1, inRate / 100) * frameSize];
        short[] out = new short[(int) ((long) (bytes.length / frameSize) * outRate / inRate + 2) * channels];
        int[] frame = new int[channels];
        int[] previous = new int[channels];
        // Linear resampling: output frames fall at phase / outRate between the previous input frame
        // and the current one. Starting at outRate emits nothing for the first frame, which has no
        // previous one.
        long phase = outRate;
        try {
            while (running) {
                int read = source.read(bytes, 0, bytes.length);
                if (read <= 0) {
                    if (!source.isOpen()) break;
                    Thread.sleep(5L);
                    continue;
                }
                int count = 0;
                for (int offset = 0; offset + frameSize <= read; offset += frameSize) {
                    if (channels == 1) {
                        int sum = 0;
                        for (int c = 0; c < inChannels; c++) sum += sample(bytes, offset + c * 2, bigEndian);
                        frame[0] = sum / inChannels;
                    } else {
                        // Mono is copied to every channel; extra input channels are dropped.
                        for (int c = 0; c < channels; c++) frame[c] = sample(bytes, offset + Math.min(c, inChannels - 1) * 2, bigEndian);
                    }
                    while (phase < outRate) {
                        for (int c = 0; c < channels; c++) {
                            out[count++] = (short) (previous[c] + (frame[c] - previous[c]) * phase / outRate);
                        }
                        phase += inRate;
                    }
                    phase -= outRate;
                    int[] swap = previous;
                    previous = frame;
                    frame = swap;
                }
                push(out, count);
            }
        } catch (Throwable error) {
            if (running) {
                failureMessage = "Capture stopped: " + error;
                QuasaFen.LOGGER.warn("{} capture stopped", label, error);
            }
        }
    }

    private static int sample(byte[] bytes, int index, boolean bigEndian) {
        return bigEndian ? (bytes[index] << 8) | (bytes[index + 1] & 0xff) : (bytes[index + 1] << 8) | (bytes[index] & 0xff);
    }

    private void push(short[] samples, int count) {
        synchronized (bufferLock) {
            for (int i = 0; i < count; i++) {
                // When the ring is full, the oldest sample is dropped so the newest audio is kept.
                if (ringSize == ring.length) {
                    ringRead = (ringRead + 1) % ring.length;
                    ringSize--;
                }
                ring[ringWrite] = samples[i];
                ringWrite = (ringWrite + 1) % ring.length;
                ringSize++;
            }
        }
    }
}
