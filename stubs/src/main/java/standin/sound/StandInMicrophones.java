// Stand-in: a microphone device for machines without a sound card; not part of the mod.
package standin.sound;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * One capture mixer per entry of -Dstandin.microphones="Desk Mic=/tmp/a.wav;Headset=/tmp/b.wav".
 * Each line plays its WAV file in real time, then silence. Like a microphone with a fixed native
 * format, it captures only at the file's own rate and channel count, as 16-bit signed PCM in
 * either byte order. The property is read on every query, so it may change at run time.
 */
public final class StandInMicrophones extends MixerProvider {
    public static final String PROPERTY = "standin.microphones";
    // Keyed by the whole entry, so each mixer keeps its identity across queries.
    private static final Map<String, Microphone> MIXERS = new ConcurrentHashMap<>();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return microphones().stream().map(Microphone::getMixerInfo).toArray(Mixer.Info[]::new);
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        for (Microphone microphone : microphones()) {
            if (microphone.getMixerInfo() == info) return microphone;
        }
        throw new IllegalArgumentException("Not a stand-in microphone: " + info);
    }

    private static List<Microphone> microphones() {
        List<Microphone> result = new ArrayList<>();
        for (String entry : System.getProperty(PROPERTY, "").split(";")) {
            int split = entry.indexOf('=');
            if (split < 0 || entry.substring(0, split).isBlank()) continue;
            String name = entry.substring(0, split).trim();
            String path = entry.substring(split + 1).trim();
            result.add(MIXERS.computeIfAbsent(name + "=" + path, key -> new Microphone(name, new File(path))));
        }
        return result;
    }

    /**
     * Plumbing shared by the mixer and its lines: no controls, no events.
     */
    private abstract static class Device implements Line {
        private final Line.Info info;
        protected volatile boolean open;

        Device(Line.Info info) {
            this.info = info;
        }

        @Override public Line.Info getLineInfo() { return info; }
        @Override public boolean isOpen() { return open; }
        @Override public Control[] getControls() { return new Control[0]; }
        @Override public boolean isControlSupported(Control.Type type) { return false; }
        @Override public Control getControl(Control.Type type) { throw new IllegalArgumentException("No controls: " + type); }
        @Override public void addLineListener(LineListener listener) { }
        @Override public void removeLineListener(LineListener listener) { }
    }

    private static final class Microphone extends Device implements Mixer {
        private final Mixer.Info mixerInfo;
        private final File file;
        private final DataLine.Info lineInfo;

        Microphone(String name, File file) {
            super(new Line.Info(Mixer.class));
            this.mixerInfo = new Mixer.Info(name, "Stand-in", "Stand-in microphone playing " + file.getName(), "1.0") { };
            this.file = file;
            // A file that cannot be read still shows as a device; opening its line then fails.
            AudioFormat source;
            try {
                source = AudioSystem.getAudioFileFormat(file).getFormat();
            } catch (Exception error) {
                source = new AudioFormat(48_000, 16, 2, true, false);
            }
            AudioFormat[] formats = {
                    new AudioFormat(source.getSampleRate(), 16, source.getChannels(), true, false),
                    new AudioFormat(source.getSampleRate(), 16, source.getChannels(), true, true)};
            this.lineInfo = new DataLine.Info(TargetDataLine.class, formats, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);
        }

        @Override public Mixer.Info getMixerInfo() { return mixerInfo; }
        @Override public Line.Info[] getSourceLineInfo() { return new Line.Info[0]; }
        @Override public Line.Info[] getTargetLineInfo() { return new Line.Info[] {lineInfo}; }
        @Override public Line.Info[] getSourceLineInfo(Line.Info info) { return new Line.Info[0]; }
        @Override public Line.Info[] getTargetLineInfo(Line.Info info) { return isLineSupported(info) ? getTargetLineInfo() : new Line.Info[0]; }
        @Override public boolean isLineSupported(Line.Info info) { return info.matches(lineInfo); }
        @Override public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
        @Override public Line[] getSourceLines() { return new Line[0]; }
        @Override public Line[] getTargetLines() { return new Line[0]; }
        @Override public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("Synchronization is not supported"); }
        @Override public void unsynchronize(Line[] lines) { throw new IllegalArgumentException("Synchronization is not supported"); }
        @Override public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
        @Override public void open() { open = true; }
        @Override public void close() { open = false; }

        @Override
        public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) throw new IllegalArgumentException("Unsupported line: " + info);
            return new FileLine(this);
        }
    }

    /**
     * The clock decides how many frames have been captured; frames the reader leaves unread beyond
     * the buffer are lost, as on an overrun.
     */
    private static final class FileLine extends Device implements TargetDataLine {
        private final Microphone microphone;
        private AudioFormat format;
        private AudioInputStream input;
        private int bufferSize;
        private boolean ended;
        private long startNanos;
        private long delivered;
        private volatile boolean running;

        FileLine(Microphone microphone) {
            super(microphone.lineInfo);
            this.microphone = microphone;
            this.format = microphone.lineInfo.getFormats()[0];
        }

        @Override
        public synchronized void open(AudioFormat requested, int bufferBytes) throws LineUnavailableException {
            if (open) return;
            if (!microphone.lineInfo.isFormatSupported(requested)) {
                throw new IllegalArgumentException("Unsupported format: " + requested);
            }
            try {
                input = AudioSystem.getAudioInputStream(requested, AudioSystem.getAudioInputStream(microphone.file));
            } catch (Exception error) {
                throw new LineUnavailableException("Cannot play " + microphone.file + ": " + error.getMessage());
            }
            format = requested;
            int frameSize = requested.getFrameSize();
            // Half a second unless asked otherwise.
            bufferSize = bufferBytes > 0 ? Math.max(frameSize, bufferBytes - bufferBytes % frameSize)
                    : (int) requested.getFrameRate() / 2 * frameSize;
            delivered = 0;
            ended = false;
            open = true;
        }

        @Override public void open(AudioFormat requested) throws LineUnavailableException { open(requested, AudioSystem.NOT_SPECIFIED); }
        @Override public void open() throws LineUnavailableException { open(format); }

        @Override
        public synchronized void close() {
            open = false;
            running = false;
            try {
                if (input != null) input.close();
            } catch (IOException ignored) {
            }
        }

        @Override
        public int read(byte[] buffer, int offset, int length) {
            int frameSize = format.getFrameSize();
            if (length % frameSize != 0) throw new IllegalArgumentException("Not a whole number of frames: " + length);
            int done = 0;
            while (done < length) {
                synchronized (this) {
                    if (!open || !running) break;
                    int ready = (int) Math.min(length - done, pending() * frameSize);
                    fill(buffer, offset + done, ready);
                    done += ready;
                }
                if (done < length) LockSupport.parkNanos(1_000_000L);
            }
            return done;
        }

        @Override
        public synchronized void start() {
            if (!open || running) return;
            // Capture resumes now; nothing is captured while stopped.
            startNanos = System.nanoTime() - (long) (delivered * 1e9 / format.getFrameRate());
            running = true;
        }

        @Override public void stop() { running = false; }
        @Override public synchronized void flush() { skip(pending()); }
        @Override public void drain() { }
        @Override public boolean isRunning() { return running; }
        @Override public boolean isActive() { return running; }
        @Override public AudioFormat getFormat() { return format; }
        @Override public int getBufferSize() { return bufferSize; }
        @Override public synchronized int available() { return (int) pending() * format.getFrameSize(); }
        @Override public int getFramePosition() { return (int) delivered; }
        @Override public long getLongFramePosition() { return delivered; }
        @Override public long getMicrosecondPosition() { return (long) (delivered * 1e6 / format.getFrameRate()); }
        @Override public float getLevel() { return AudioSystem.NOT_SPECIFIED; }

        private long pending() {
            if (!open || !running) return 0;
            long captured = (long) ((System.nanoTime() - startNanos) * (format.getFrameRate() / 1e9));
            long capacity = bufferSize / format.getFrameSize();
            if (captured - delivered > capacity) skip(captured - delivered - capacity);
            return captured - delivered;
        }

        private void skip(long frames) {
            byte[] scratch = new byte[4096 * format.getFrameSize()];
            for (long left = frames; left > 0; left -= 4096) {
                fill(scratch, 0, (int) Math.min(left, 4096) * format.getFrameSize());
            }
        }

        // Whole frames of the file, then silence.
        private void fill(byte[] buffer, int offset, int length) {
            int got = 0;
            if (!ended) {
                try {
                    got = Math.max(0, input.readNBytes(buffer, offset, length));
                } catch (IOException ignored) {
                }
                ended = got < length;
            }
            Arrays.fill(buffer, offset + got, offset + length, (byte) 0);
            delivered += length / format.getFrameSize();
        }
    }
}
