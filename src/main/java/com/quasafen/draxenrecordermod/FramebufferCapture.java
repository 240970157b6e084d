/*
 * Copies the game's main framebuffer into CPU memory without stalling, using a ring of eight pixel
 * pack buffers. Before copying, it can scale the image by blitting into an offscreen framebuffer.
 * Each capture call queues a readPixels into the next slot and sets a fence on it. Once enough
 * slots are queued, the call polls the oldest fence. When that fence has signalled, the call maps
 * the slot and copies it into a pooled array, which it returns as a CapturedFrame. Consumers hand
 * arrays back through release(). While two frames are unreleased, capture drops frames.
 * ensureBuffers rebuilds every GL object when a size changes. All GL calls need the current GL
 * context.
 */
package com.quasafen.draxenrecordermod;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.nio.ByteBuffer;
import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;

public class FramebufferCapture implements AutoCloseable {
    /**
     * Number of pixel pack buffer slots in the ring; oldestIndex wraps with it.
     */
    private static final int BUFFER_COUNT = 8;
    private static final int READBACK_LATENCY = 4;
    /**
     * Upper bound on how many released arrays are kept for reuse.
     */
    private static final int POOL_SIZE = 16;
    private static final int MAX_ENCODER_OUTSTANDING = 8;

    private final int[] pboIds = new int[BUFFER_COUNT];
    /**
     * Timestamp recorded when a slot is submitted, returned with that slot's frame.
     */
    private final long[] timestampsMicros = new long[BUFFER_COUNT];
    // GL fences per PBO slot. A non-zero fence lets us ask the GPU "are you done with
    // this readPixels yet?" each tick without ever blocking the render thread.
    private final long[] gpuFences = new long[BUFFER_COUNT];

    /**
     * Recycled pixel arrays. A concurrent deque and the atomic counters let releaseBuffer run on a
     * thread other than the one calling capture.
     */
    private final Deque<byte[]> bufferPool = new ConcurrentLinkedDeque<>();

    private int framebufferWidth;
    private int framebufferHeight;
    private int outputWidth;
    private int outputHeight;
    /**
     * Ring invariant: the pending slots are the pendingCount indices ending just before
     * nextWriteIndex, and pendingCount stays between 0 and BUFFER_COUNT.
     */
    private int nextWriteIndex;
    private int pendingCount;
    /**
     * Bytes per frame, four per BGRA pixel; 1920x1080 gives 8,294,400.
     */
    private int byteSize;

    /**
     * Zero when source and output sizes match and no scaling pass is needed.
     */
    private int scaleFramebuffer;
    private int scaleRenderbuffer;

    private final AtomicLong captureAttempts = new AtomicLong();
    /**
     * Frames handed out by tryReadOldest and not yet released.
     */
    private final AtomicInteger encoderOutstanding = new AtomicInteger();
    private final AtomicLong captureNulls = new AtomicLong();
    private final AtomicLong mapNulls = new AtomicLong();
    private long lastLogMillis = System.currentTimeMillis();

    public CapturedFrame capture(Minecraft minecraft, int targetWidth, int targetHeight, long timestampMicros) {
        RenderTarget mainTarget = minecraft.getMainRenderTarget();
        ensureBuffers(mainTarget.width, mainTarget.height, targetWidth, targetHeight);
        captureAttempts.incrementAndGet();

        // Back-pressure: with two frames unreleased, nothing is queued and this game frame is
        // dropped.
        if (encoderOutstanding.get() >= 2) {
            captureNulls.incrementAndGet();
            if (Boolean.getBoolean("quasafen.verbose")) maybeLogCaptureStats();
            return null;
        }

        // Do not submit another game frame while all slots are still pending;
        // only try to drain the oldest one.
        if (pendingCount >= BUFFER_COUNT) {
            // The ring is full, so no new readback is queued; only the oldest slot can free a
            // place.
            CapturedFrame oldest = tryReadOldest();
            if (oldest != null) {
                return oldest;
            }
            captureNulls.incrementAndGet();
            if (Boolean.getBoolean("quasafen.verbose")) maybeLogCaptureStats();
            return null;
        }

        int index = nextWriteIndex;

        // Makes the main render target the read source for the blit or readPixels below.
        mainTarget.bindRead();
        try {
            if (scaleFramebuffer != 0) {
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, scaleFramebuffer);
                // Scales the full source rectangle into the output-sized renderbuffer with linear
                // filtering, for example 2560x1440 down to 1920x1080.
                GL30.glBlitFramebuffer(
                    0, 0, framebufferWidth, framebufferHeight,
                    0, 0, outputWidth, outputHeight,
                    GL30.GL_COLOR_BUFFER_BIT, GL30.GL_LINEAR
                );
                // Switches the read source to the scaled image, so readPixels copies output-size
                // pixels rather than the original framebuffer.
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, scaleFramebuffer);
            }
            // Rows are packed without padding, so the buffer contents match byteSize exactly.
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, pboIds[index]);
            // With a pack buffer bound, the last argument is an offset into that buffer, so the
            // call queues the copy instead of waiting for pixels.
            GL11.glReadPixels(0, 0, outputWidth, outputHeight, GL12.GL_BGRA, GL11.GL_UNSIGNED_BYTE, 0L);
            // GPU-side fence (no CPU sync); polled later via tryReadOldest.
            if (gpuFences[index] != 0) GL32.glDeleteSync(gpuFences[index]);
            gpuFences[index] = GL32.glFenceSync(GL32.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, 0);
        } finally {
            // Restores the default bindings even if a GL call above throws, so later game
            // rendering is not left drawing into the scale framebuffer.
            if (scaleFramebuffer != 0) {
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, 0);
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, 0);
            }
            mainTarget.unbindRead();
        }

        timestampsMicros[index] = timestampMicros;
        // Advances around the ring, for example 7 wraps to 0.
        nextWriteIndex = (nextWriteIndex + 1) % BUFFER_COUNT;
        pendingCount++;

        // Wait until enough PBOs are queued, then return the oldest queued frame.
        if (pendingCount < 6) {
            captureNulls.incrementAndGet();
            if (Boolean.getBoolean("quasafen.verbose")) maybeLogCaptureStats();
            return null;
        }

        CapturedFrame out = tryReadOldest();
        if (out == null) captureNulls.incrementAndGet();
        if (Boolean.getBoolean("quasafen.verbose")) maybeLogCaptureStats();
        return out;
    }

    private CapturedFrame tryReadOldest() {
        // Nothing queued means there is nothing to read.
        if (pendingCount <= 0) return null;

        int oldest = oldestIndex();
        // Non-blocking fence poll. Returns one of:
        // - WAIT_FAILED (0x911D): GL error condition
        // - TIMEOUT_EXPIRED (0x911B): fence not signaled, GPU still busy, skip slot
        // - ALREADY_SIGNALED (0x911A): GPU done, proceed to map
        // - CONDITION_SATISFIED (0x911C): GPU done, proceed to map
        if (gpuFences[oldest] != 0) {
            // A zero timeout turns the wait into a pure poll that returns at once.
            int status = GL32.glClientWaitSync(gpuFences[oldest], 0, 0L);
            if (status == GL32.GL_TIMEOUT_EXPIRED) {
                return null;
            }
            if (status == GL32.GL_WAIT_FAILED) {
                mapNulls.incrementAndGet();
                clearFence(oldest);
                // Decrementing pendingCount drops the oldest slot, because oldestIndex is derived
                // from nextWriteIndex minus pendingCount.
                pendingCount--;
                return null;
            }
        }

        GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, pboIds[oldest]);
        // Maps exactly the byteSize bytes written by readPixels for this slot.
        ByteBuffer mapped = GL15.glMapBuffer(GL21.GL_PIXEL_PACK_BUFFER, GL15.GL_READ_ONLY, byteSize, null);

        // A failed map discards the slot the same way a failed fence does, so the ring cannot jam
        // on it.
        if (mapped == null) {
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, 0);
            mapNulls.incrementAndGet();
            clearFence(oldest);
            pendingCount--;
            return null;
        }

        // Synchronous copy of the mapped buffer into a pooled byte[].
        byte[] pixels = acquireBuffer();
        try {
            mapped.position(0);
            // Copies pixels.length bytes, which acquireBuffer guarantees equals byteSize.
            mapped.get(pixels);
        } finally {
            // Unmaps in finally, so the buffer is never left mapped for the next readPixels into
            // this slot.
            GL15.glUnmapBuffer(GL21.GL_PIXEL_PACK_BUFFER);
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, 0);
        }

        long timestamp = timestampsMicros[oldest];
        clearFence(oldest);
        pendingCount--;

        // Counts the frame toward back-pressure until its release() runs.
        encoderOutstanding.incrementAndGet();
        // Both size pairs hold the output size.
        return new CapturedFrame(
            pixels,
            outputWidth,
            outputHeight,
            outputWidth,
            outputHeight,
            timestamp,
            this::releaseBuffer
        );
    }

    /**
     * Deletes a slot's fence once, and zero marks the slot as having none.
     */
    private void clearFence(int index) {
        if (gpuFences[index] != 0) {
            GL32.glDeleteSync(gpuFences[index]);
            gpuFences[index] = 0;
        }
    }

    /**
     * Forgets every pending slot, so the next capture writes slot 0 into an empty ring; GL objects
     * and pooled arrays are kept.
     */
    public void reset() {
        pendingCount = 0;
        nextWriteIndex = 0;
    }

    @Override
    public void close() {
        for (int i = 0; i < pboIds.length; i++) {
            clearFence(i);
            if (pboIds[i] != 0) {
                GL15.glDeleteBuffers(pboIds[i]);
                pboIds[i] = 0;
            }
        }
        if (scaleRenderbuffer != 0) {
            GL30.glDeleteRenderbuffers(scaleRenderbuffer);
            scaleRenderbuffer = 0;
        }
        if (scaleFramebuffer != 0) {
            GL30.glDeleteFramebuffers(scaleFramebuffer);
            scaleFramebuffer = 0;
        }
        framebufferWidth = 0;
        framebufferHeight = 0;
        outputWidth = 0;
        outputHeight = 0;
        byteSize = 0;
        // Pooled arrays are sized for the old byteSize, so they are dropped here.
        bufferPool.clear();
        reset();
    }

    private byte[] acquireBuffer() {
        byte[] out = bufferPool.pollFirst();
        // Arrays of a stale length are discarded and a fresh one is allocated.
        if (out == null || out.length != byteSize) {
            return new byte[byteSize];
        }
        return out;
    }

    private void releaseBuffer(byte[] buffer) {
        // The decrement stops at zero, so extra release calls cannot push the count negative.
        encoderOutstanding.updateAndGet(value -> value > 0 ? value - 1 : 0);
        // Arrays from before a resize, or beyond the sixteen already pooled, are not kept.
        if (buffer == null || buffer.length != byteSize || bufferPool.size() >= POOL_SIZE) {
            return;
        }
        bufferPool.addLast(buffer);
    }

    private void ensureBuffers(int sourceFramebufferWidth, int sourceFramebufferHeight, int targetOutputWidth, int targetOutputHeight) {
        // Fast path: same sizes and buffers already allocated.
        if (sourceFramebufferWidth == framebufferWidth
            && sourceFramebufferHeight == framebufferHeight
            && targetOutputWidth == outputWidth
            && targetOutputHeight == outputHeight
            && pboIds[0] != 0) {
            return;
        }

        // Frees the old objects and resets the ring before allocating for the new sizes.
        close();
        framebufferWidth = sourceFramebufferWidth;
        framebufferHeight = sourceFramebufferHeight;
        outputWidth = targetOutputWidth;
        outputHeight = targetOutputHeight;
        byteSize = outputWidth * outputHeight * 4;

        // The scale framebuffer is built only when output and source sizes differ.
        if (sourceFramebufferWidth != targetOutputWidth || sourceFramebufferHeight != targetOutputHeight) {
            scaleFramebuffer = GL30.glGenFramebuffers();
            scaleRenderbuffer = GL30.glGenRenderbuffers();

            GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, scaleRenderbuffer);
            GL30.glRenderbufferStorage(GL30.GL_RENDERBUFFER, GL11.GL_RGBA8, targetOutputWidth, targetOutputHeight);

            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, scaleFramebuffer);
            GL30.glFramebufferRenderbuffer(
                GL30.GL_FRAMEBUFFER,
                GL30.GL_COLOR_ATTACHMENT0,
                GL30.GL_RENDERBUFFER,
                scaleRenderbuffer
            );
            int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
            GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, 0);
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
            // On an incomplete framebuffer, returns to the unallocated state before throwing, so a
            // later call retries from scratch.
            if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
                close();
                throw new IllegalStateException("Recorder scale framebuffer is incomplete: " + status);
            }
        }

        for (int i = 0; i < pboIds.length; i++) {
            pboIds[i] = GL15.glGenBuffers();
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, pboIds[i]);
            // Allocates each slot at byteSize with a stream-read hint: the GPU writes once and the
            // CPU reads once.
            GL15.glBufferData(GL21.GL_PIXEL_PACK_BUFFER, byteSize, GL15.GL_STREAM_READ);
        }
        GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, 0);
    }

    /**
     * Example: nextWriteIndex 2 with 5 pending gives -3, wrapped to 5, so slots 5, 6, 7, 0 and 1
     * are pending.
     */
    private int oldestIndex() {
        int index = nextWriteIndex - pendingCount;
        if (index < 0) {
            index += BUFFER_COUNT;
        }
        return index;
    }

    /**
     * One read-back BGRA frame plus its timestamp. The releaser returns the array to the pool
     * owned by this capture object.
     */
    public record CapturedFrame(
        byte[] bgra,
        int framebufferWidth,
        int framebufferHeight,
        int outputWidth,
        int outputHeight,
        long timestampMicros,
        Consumer<byte[]> releaser
    ) {
        /**
         * Call once per frame when done with bgra; until then the frame counts toward capture's
         * limit of two outstanding frames.
         */
        public void release() {
            if (releaser != null) {
                releaser.accept(bgra);
            }
        }
    }

    /**
     * Logs at most once per ten seconds. Callers invoke it only when the quasafen.verbose system
     * property is true.
     */
    private void maybeLogCaptureStats() {
        long now = System.currentTimeMillis();
        if (now - lastLogMillis < 10_000L) return;
        lastLogMillis = now;
        QuasaFen.LOGGER.info("FramebufferCapture stats: attempts={}, nullPending={}, mapNulls={}",
            captureAttempts.get(), captureNulls.get(), mapNulls.get());
    }
}
