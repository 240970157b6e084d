/*
 * Captures microphone audio as signed 16-bit little-endian PCM on a daemon thread and passes
 * volume-scaled sample blocks to a caller-supplied AudioSink. start builds the format from
 * RecordingSettings, opens a line from either the system default input or the first mixer whose
 * name contains the configured text, and launches the reader thread only after the line has
 * started. close clears the running flag, stops and closes the line, and then waits briefly for
 * the thread. running and failureMessage are volatile because they are written on one thread and
 * read on another.
 */
package com.quasafen.draxenrecordermod;

import java.util.Locale;
import java.util.function.LongSupplier;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

public class MicrophoneCapture implements AutoCloseable {

    private final RecordingSettings settings;
    private final AudioSink sink;
    private final LongSupplier timestampMicros;
    private TargetDataLine line;
    private Thread thread;
    private volatile boolean running;
    private volatile String failureMessage;

    public MicrophoneCapture(RecordingSettings settings, AudioSink sink, LongSupplier timestampMicros) {
        this.settings = settings;
        this.sink = sink;
        this.timestampMicros = timestampMicros;
    }

    public boolean start() {
        // Frame size is channels times 2 bytes because each sample is 16 bits. The final false
        // selects little-endian order, which capture depends on when it builds each sample from
        // the low byte first.
        AudioFormat format = new AudioFormat(
                AudioFormat.Encoding.PCM_SIGNED,
                settings.audioSampleRate(),
                16,
                settings.audioChannels(),
                settings.audioChannels() * 2,
                settings.audioSampleRate(),
                false
        );

        // openLine only obtains the line. It must still be opened with the same format and started
        // before reads return data. On LineUnavailableException the message is kept for
        // failureMessage and no thread is started.
        try {
            line = openLine(format);
            line.open(format);
            line.start();
        } catch (LineUnavailableException exception) {
            failureMessage = exception.getMessage();
            QuasaFen.LOGGER.warn("Microphone capture unavailable", exception);
            return false;
        }

        // running is set before the thread starts, so the loop's first check sees true.
        running = true;
        thread = new Thread(() -> capture(format), "Draxen Recorder Microphone");
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    public String failureMessage() {
        return failureMessage;
    }

    @Override
    public void close() {
        // running is cleared first so the loop exits after its current read. Stopping or closing
        // the line makes a blocked read return early.
        running = false;
        if (line != null) {
            line.stop();
            line.close();
        }
        if (thread != null) {
            try {
                // Waits at most 2000 ms. If the reader has not finished by then, close returns
                // anyway.
                thread.join(2000L);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void capture(AudioFormat format) {
        // Holds 1/20 second of audio. At 48000 Hz stereo that is 48000 * 4 / 20 = 9600 bytes, or
        // 2400 frames per block.
        byte[] bytes = new byte[(int) format.getSampleRate() * format.getFrameSize() / 20];
        while (running) {
            int read = line.read(bytes, 0, bytes.length);
            if (read <= 0) {
                continue;
            }
            // A fresh array for each block, so the sink may keep it. A trailing odd byte is
            // dropped by read / 2.
            short[] samples = new short[read / 2];
            double volume = settings.microphoneVolume();
            for (int i = 0; i < samples.length; i++) {
                // The low byte is masked to 0..255, and the high byte stays signed so its sign
                // carries into the sample. For example, bytes 0x34, 0xFF give (-1 << 8) | 0x34 =
                // -204.
                int low = bytes[i * 2] & 0xff;
                int high = bytes[i * 2 + 1];
                int sample = (high << 8) | low;
                // Volumes above 1.0 can overflow 16 bits: 20000 * 2.0 = 40000, which clamps to
                // 32767.
                samples[i] = clampToShort((int) Math.round(sample * volume));
            }
            sink.accept(samples, settings.audioSampleRate(), settings.audioChannels(), timestampMicros.getAsLong());
        }
    }

    private TargetDataLine openLine(AudioFormat format) throws LineUnavailableException {
        DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);
        // A blank name selects the system default input. Otherwise matching is a case-insensitive
        // substring test, so "usb" matches a mixer named "USB Microphone".
        String requestedMixer = settings.microphoneName().trim().toLowerCase(Locale.ROOT);
        if (requestedMixer.isEmpty()) {
            return AudioSystem.getTargetDataLine(format);
        }

        // The first mixer in AudioSystem order that both matches and supports a capture line in
        // this format wins. Mixers that match but lack support are skipped.
        for (Mixer.Info mixerInfo : AudioSystem.getMixerInfo()) {
            if (mixerInfo.getName().toLowerCase(Locale.ROOT).contains(requestedMixer)) {
                var mixer = AudioSystem.getMixer(mixerInfo);
                if (mixer.isLineSupported(info)) {
                    return (TargetDataLine) mixer.getLine(info);
                }
            }
        }

        // start stores this message as failureMessage.
        throw new LineUnavailableException("No microphone mixer matched: " + settings.microphoneName());
    }

    /**
     * Saturates at the 16-bit limits instead of letting the cast wrap around.
     */
    private static short clampToShort(int value) {
        if (value > Short.MAX_VALUE) {
            return Short.MAX_VALUE;
        }
        if (value < Short.MIN_VALUE) {
            return Short.MIN_VALUE;
        }
        return (short) value;
    }

    @FunctionalInterface
    public interface AudioSink {
        void accept(short[] samples, int sampleRate, int channels, long timestampMicros);
    }
}
