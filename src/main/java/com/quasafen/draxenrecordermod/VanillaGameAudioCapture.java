/*
 * Mirrors sounds that the game hands to OpenAL into an in-memory mixer and produces fixed-size
 * 16-bit PCM chunks for recording. For static sounds, rememberPendingBuffer followed by
 * bindAlBuffer converts a buffer's bytes to the target format and caches them by AL buffer id;
 * attach calls map sources to buffers, and onPlay starts a voice over that cache. onStreamData
 * instead queues converted chunks per source. Gain, pitch, looping and pause state are kept per
 * source id and also pushed into live voices. readTargetChunk mixes one chunk from all voices,
 * scales it by the master gain and clamps it, while onPlay and onStreamData do nothing until start
 * has enabled capture.
 */
package com.quasafen.draxenrecordermod;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.sound.sampled.AudioFormat;

/**
 * Captures vanilla OpenAL playback by mirroring Minecraft's sound hooks and mixing it into PCM chunks.
 */
public final class VanillaGameAudioCapture {
    public static final VanillaGameAudioCapture INSTANCE = new VanillaGameAudioCapture();

    /**
     * Converted PCM per AL buffer id. start and stop leave it intact, so sounds loaded before
     * capture began can still play.
     */
    private final Map<Integer, CachedBuffer> buffersByAlId = new ConcurrentHashMap<>();
    private final Map<Object, Integer> alBufferByObject = new ConcurrentHashMap<>();
    /**
     * Bytes and format are staged between rememberPendingBuffer and bindAlBuffer, keyed by the
     * game's buffer object; bindAlBuffer removes both entries.
     */
    private final Map<Object, byte[]> pendingBufferData = new ConcurrentHashMap<>();
    private final Map<Object, AudioFormat> pendingBufferFormat = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> sourceToBuffer = new ConcurrentHashMap<>();
    private final Map<Integer, Float> sourceGain = new ConcurrentHashMap<>();
    private final Map<Integer, Float> sourcePitch = new ConcurrentHashMap<>();
    private final Map<Integer, Boolean> sourceLooping = new ConcurrentHashMap<>();
    private final Set<Integer> pausedSources = ConcurrentHashMap.newKeySet();
    /**
     * A copy-on-write list lets the mixer iterate and remove finished voices while hook calls add
     * or remove voices.
     */
    private final CopyOnWriteArrayList<ActiveVoice> voices = new CopyOnWriteArrayList<>();
    private final Map<Integer, StreamingVoice> streams = new ConcurrentHashMap<>();

    private volatile boolean capturing;
    private volatile boolean externallyPaused;
    private volatile float masterGain = 1f;
    private final AtomicLong playEvents = new AtomicLong();
    private final AtomicLong streamEvents = new AtomicLong();
    private final AtomicLong chunksWithSignal = new AtomicLong();

    /**
     * Defaults to 48 kHz, 16-bit, stereo, signed, little-endian; start replaces it.
     */
    private AudioFormat targetFormat = new AudioFormat(48000f, 16, 2, true, false);
    /**
     * 960 frames is 20 ms at 48 kHz.
     */
    private int chunkFrames = 960;

    private VanillaGameAudioCapture() { }

    public synchronized void start(AudioFormat target, int frames) {
        // When GameFrameCapture reports active, start returns without changing any state or
        // enabling capture.
        if (GameFrameCapture.isActive()) return;
        targetFormat = target;
        // Clamped to 1 so a zero or negative count still yields non-empty chunks.
        chunkFrames = Math.max(1, frames);
        voices.clear();
        streams.clear();
        pausedSources.clear();
        externallyPaused = false;
        playEvents.set(0); streamEvents.set(0); chunksWithSignal.set(0);
        capturing = true;
        QuasaFen.LOGGER.info("Minecraft/OpenAL direct game audio started ({} Hz, {} ch, cachedBuffers={})",
                (int) target.getSampleRate(), target.getChannels(), buffersByAlId.size());
    }

    public synchronized void stop() {
        capturing = false;
        voices.clear();
        streams.clear();
        pausedSources.clear();
        QuasaFen.LOGGER.info("Minecraft/OpenAL direct game audio stopped: playEvents={}, streamBuffers={}, signalChunks={}",
                playEvents.get(), streamEvents.get(), chunksWithSignal.get());
    }

    /**
     * Clears only the playing voices and streams; source settings, the pause set and the capturing
     * flag are kept.
     */
    public synchronized void discardActivePlayback() {
        voices.clear();
        streams.clear();
    }

    public boolean isCapturing() { return capturing; }
    public void setExternallyPaused(boolean paused) { externallyPaused = paused; }
    /**
     * NaN or infinite gain resets to 1; other values are clamped to [0, 1], so 1.5 becomes 1.
     */
    public void setMasterGain(float gain) { masterGain = Float.isFinite(gain) ? Math.max(0f, Math.min(1f, gain)) : 1f; }

    public short[] readTargetChunk() {
        int channels = targetFormat.getChannels();
        int samples = chunkFrames * channels;
        // Callers always get chunkFrames times channels samples, silent when capture is off or
        // externally paused; 960 stereo frames give 1920 samples.
        float[] mix = new float[samples];
        if (capturing && !externallyPaused) {
            mixStaticVoices(mix, chunkFrames, channels);
            mixStreamingVoices(mix, chunkFrames, channels);
        }
        short[] out = new short[mix.length];
        boolean signal = false;
        float gain = masterGain;
        for (int i = 0; i < mix.length; i++) {
            out[i] = clamp(Math.round(mix[i] * gain));
            // A chunk counts as signal only if some sample's magnitude exceeds 2, ignoring
            // near-silence.
            if (!signal && Math.abs(out[i]) > 2) signal = true;
        }
        if (signal) chunksWithSignal.incrementAndGet();
        return out;
    }

    public void rememberPendingBuffer(Object soundBuffer, ByteBuffer data, AudioFormat format) {
        if (data == null || format == null) return;
        // A read-only view rewound to 0 copies the whole buffer up to its limit without moving the
        // caller's position.
        ByteBuffer copy = data.asReadOnlyBuffer();
        copy.rewind();
        byte[] bytes = new byte[copy.remaining()];
        copy.get(bytes);
        pendingBufferData.put(soundBuffer, bytes);
        pendingBufferFormat.put(soundBuffer, format);
    }

    public void bindAlBuffer(Object soundBuffer, int alBufferId) {
        byte[] bytes = pendingBufferData.remove(soundBuffer);
        AudioFormat format = pendingBufferFormat.remove(soundBuffer);
        // The staged entries are removed even when binding fails, so stale bytes are not reused
        // later.
        if (bytes == null || format == null || alBufferId <= 0) return;
        short[] converted = toTargetSamples(bytes, format);
        // Formats other than 16-bit convert to an empty array and are not cached.
        if (converted.length > 0) {
            buffersByAlId.put(alBufferId, new CachedBuffer(converted));
            alBufferByObject.put(soundBuffer, alBufferId);
        }
    }

    public void discardAlBuffer(int alBufferId) {
        buffersByAlId.remove(alBufferId);
        // Every mapping to this id is dropped so no source keeps pointing at a deleted buffer.
        alBufferByObject.entrySet().removeIf(e -> e.getValue() == alBufferId);
        sourceToBuffer.entrySet().removeIf(e -> e.getValue() == alBufferId);
    }
    public void attachStaticBuffer(int source, int alBufferId) { sourceToBuffer.put(source, alBufferId); }

    public void attachStaticBufferObject(int source, Object soundBuffer) {
        Integer buffer = alBufferByObject.get(soundBuffer);
        if (buffer != null) sourceToBuffer.put(source, buffer);
        else if (capturing) QuasaFen.LOGGER.debug("Minecraft/OpenAL direct: static SoundBuffer had no cached PCM mapping for source {}", source);
    }

    public void setSourceGain(int source, float gain) {
        sourceGain.put(source, gain);
        for (ActiveVoice v : voices) if (v.sourceId == source) v.gain = gain;
        StreamingVoice s = streams.get(source); if (s != null) s.gain = gain;
    }

    public void setSourcePitch(int source, float pitch) {
        // Pitch is clamped to 0.5–2 before storing, so 3 becomes 2; for static voices it is the
        // cursor step per output frame.
        float p = Math.max(0.5f, Math.min(2f, pitch));
        sourcePitch.put(source, p);
        for (ActiveVoice v : voices) if (v.sourceId == source) v.pitch = p;
        StreamingVoice s = streams.get(source); if (s != null) s.pitch = p;
    }

    public void setSourceLooping(int source, boolean looping) {
        sourceLooping.put(source, looping);
        for (ActiveVoice v : voices) if (v.sourceId == source) v.looping = looping;
    }

    public void onPause(int source) { pausedSources.add(source); }
    public void onUnpause(int source) { pausedSources.remove(source); }

    /**
     * Needs capture on, a source-to-buffer mapping and a cached buffer, or it is ignored.
     * Replaying a source replaces its existing voice and clears its pause; missing settings
     * default to gain 1, pitch 1 and no looping.
     */
    public void onPlay(int source) {
        if (!capturing) return;
        Integer bufferId = sourceToBuffer.get(source);
        if (bufferId == null) return;
        CachedBuffer buffer = buffersByAlId.get(bufferId);
        if (buffer == null) return;
        float gain = sourceGain.getOrDefault(source, 1f);
        float pitch = sourcePitch.getOrDefault(source, 1f);
        boolean looping = sourceLooping.getOrDefault(source, false);
        stopSourceVoices(source);
        pausedSources.remove(source);
        voices.add(new ActiveVoice(source, buffer.samples, gain, pitch, looping));
        if (playEvents.incrementAndGet() == 1) QuasaFen.LOGGER.info("Minecraft/OpenAL direct capture received its first static sound");
    }

    public void onStreamData(int source, ByteBuffer data, AudioFormat format) {
        if (!capturing || data == null || format == null) return;
        // Unlike rememberPendingBuffer, this copies from the current position to the limit,
        // without rewinding.
        ByteBuffer copy = data.asReadOnlyBuffer();
        byte[] bytes = new byte[copy.remaining()];
        copy.get(bytes);
        short[] converted = toTargetSamples(bytes, format);
        if (converted.length == 0) return;
        // Creates the per-source voice once; later chunks append to its queue and refresh gain and
        // pitch from the maps.
        StreamingVoice voice = streams.computeIfAbsent(source, s -> new StreamingVoice(s,
                sourceGain.getOrDefault(s, 1f), sourcePitch.getOrDefault(s, 1f)));
        voice.gain = sourceGain.getOrDefault(source, 1f);
        voice.pitch = sourcePitch.getOrDefault(source, 1f);
        voice.queue.add(converted);
        if (streamEvents.incrementAndGet() == 1) QuasaFen.LOGGER.info("Minecraft/OpenAL direct capture received its first streaming sound buffer");
    }

    /**
     * Forgets all per-source state so a reused source id starts fresh.
     */
    public void onStop(int source) {
        stopSourceVoices(source);
        streams.remove(source);
        sourceToBuffer.remove(source); sourceGain.remove(source); sourcePitch.remove(source);
        sourceLooping.remove(source); pausedSources.remove(source);
    }

    private void stopSourceVoices(int source) { voices.removeIf(v -> v.sourceId == source); }

    private void mixStaticVoices(float[] mix, int frames, int channels) {
        for (ActiveVoice voice : voices) {
            if (pausedSources.contains(voice.sourceId)) continue;
            for (int frame = 0; frame < frames; frame++) {
                // The cursor is a fractional frame position truncated to a whole frame; at pitch
                // 1.5 in stereo it reads frames 0, 1, 3, which are samples 0, 2 and 6.
                int src = ((int) voice.cursor) * channels;
                if (src + channels > voice.samples.length) {
                    // A looping voice wraps to frame 0 and retries the same output frame; the
                    // length check stops an endless loop on a buffer shorter than one frame.
                    // Otherwise the voice is marked finished and the rest of the chunk stays
                    // silent.
                    if (voice.looping && voice.samples.length >= channels) { voice.cursor = 0; frame--; continue; }
                    voice.finished = true; break;
                }
                for (int c = 0; c < channels; c++) mix[frame * channels + c] += voice.samples[src + c] * voice.gain;
                voice.cursor += voice.pitch;
            }
            // Removal during the loop is allowed because the copy-on-write iterator walks a
            // snapshot.
            if (voice.finished) voices.remove(voice);
        }
    }

    private void mixStreamingVoices(float[] mix, int frames, int channels) {
        for (StreamingVoice voice : streams.values()) {
            if (pausedSources.contains(voice.sourceId)) continue;
            for (int frame = 0; frame < frames; frame++) {
                // An empty queue ends this voice's mixing for the chunk; the remaining frames stay
                // silent.
                if (!voice.ensureCurrent()) break;
                // A chunk tail shorter than one frame is dropped, and the same output frame is
                // retried with the next chunk.
                if (voice.currentSample + channels > voice.current.length) { voice.current = null; voice.currentSample = 0; frame--; continue; }
                for (int c = 0; c < channels; c++) mix[frame * channels + c] += voice.current[voice.currentSample + c] * voice.gain;
                voice.currentSample += channels;
                if (voice.currentSample >= voice.current.length) { voice.current = null; voice.currentSample = 0; }
            }
        }
    }

    private short[] toTargetSamples(byte[] data, AudioFormat format) {
        // Source rate and channel count are floored at 1 to avoid dividing by zero.
        int srcRate = Math.max(1, (int) format.getSampleRate()); int srcCh = Math.max(1, format.getChannels()); int dstRate = Math.max(1, (int) targetFormat.getSampleRate()); int dstCh = targetFormat.getChannels(); boolean bigEndian = format.isBigEndian();
        if (format.getSampleSizeInBits() != 16) return new short[0];
        // Frames are at least 2 bytes per channel, and a trailing partial frame is dropped; 10
        // bytes of 4-byte stereo frames give 2 frames.
        int frameBytes = Math.max(srcCh * 2, format.getFrameSize()); int frames = data.length / frameBytes; if (frames <= 0) return new short[0];
        short[] decoded = new short[frames * srcCh];
        for (int f = 0; f < frames; f++) for (int c = 0; c < srcCh; c++) {
            int b = f * frameBytes + c * 2; if (b + 1 >= data.length) break;
            // The high byte keeps its sign and the low byte is masked with 255 to form a signed
            // 16-bit sample.
            decoded[f * srcCh + c] = (short) (bigEndian ? ((data[b] << 8) | (data[b + 1] & 255)) : ((data[b] & 255) | (data[b + 1] << 8)));
        }
        short[] channelAdapted = decoded;
        if (srcCh != dstCh) {
            channelAdapted = new short[frames * dstCh];
            for (int f = 0; f < frames; f++) for (int c = 0; c < dstCh; c++) {
                // Mono is duplicated to both stereo channels, and two or more channels going to
                // mono average the first two. Any other mix copies the same-index source channel,
                // or the last one if there are fewer.
                if (srcCh == 1 && dstCh == 2) channelAdapted[f * 2 + c] = decoded[f];
                else if (srcCh >= 2 && dstCh == 1) channelAdapted[f] = (short) ((decoded[f * srcCh] + decoded[f * srcCh + 1]) / 2);
                else channelAdapted[f * dstCh + c] = decoded[f * srcCh + Math.min(c, srcCh - 1)];
            }
        }
        if (srcRate == dstRate) return channelAdapted;
        // Linear interpolation resampling to the target rate
        int dstFrames = Math.max(1, (int) Math.round(frames * ((double) dstRate / srcRate)));
        short[] out = new short[dstFrames * dstCh];
        for (int f = 0; f < dstFrames; f++) {
            // Index i1 is clamped so the last frame repeats at the end. With 44100 to 48000 Hz, f
            // = 1 maps to 0.91875, giving i0 = 0, i1 = 1 and t of about 0.919.
            double source = f * ((double) srcRate / dstRate); int i0 = Math.min(frames - 1, (int) source); int i1 = Math.min(frames - 1, i0 + 1); double t = source - i0;
            for (int c = 0; c < dstCh; c++) { short a = channelAdapted[i0 * dstCh + c]; short b = channelAdapted[i1 * dstCh + c]; out[f * dstCh + c] = (short) Math.round(a + (b - a) * t); }
        }
        return out;
    }

    /**
     * Saturates mixed values to the 16-bit range instead of letting them wrap.
     */
    private static short clamp(int v) { return v > Short.MAX_VALUE ? Short.MAX_VALUE : v < Short.MIN_VALUE ? Short.MIN_VALUE : (short) v; }
    private record CachedBuffer(short[] samples) { }
    /**
     * Plays a cached sample array from a fractional cursor; the mixer sets finished when a
     * non-looping voice runs out.
     */
    private static final class ActiveVoice { final int sourceId; final short[] samples; float gain, pitch; double cursor; boolean finished; boolean looping; ActiveVoice(int s, short[] x, float g, float p, boolean l) { sourceId=s; samples=x; gain=g; pitch=p; looping=l; } }
    /**
     * ensureCurrent polls the next queued chunk whenever the current one is missing or used up,
     * skipping empty chunks. It returns false once the queue is empty.
     */
    private static final class StreamingVoice { final int sourceId; final ConcurrentLinkedQueue<short[]> queue = new ConcurrentLinkedQueue<>(); volatile float gain, pitch; short[] current; int currentSample; StreamingVoice(int s, float g, float p) { sourceId=s; gain=g; pitch=p; } boolean ensureCurrent() { while (current == null || currentSample >= current.length) { current = queue.poll(); currentSample = 0; if (current == null) return false; } return true; } }
}
