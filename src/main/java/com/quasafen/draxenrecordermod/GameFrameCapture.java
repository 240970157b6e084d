/*
 * Copies rendered game frames on the render thread and turns them into raw BGRA pixel arrays for a
 * video encoder on a separate worker thread. On the render thread, submit blits the main
 * framebuffer into one of eight slot textures, fences the copy and queues a Job. A daemon worker,
 * running on a hidden GLFW window whose context shares objects with the game's context, takes jobs
 * in FIFO order, scales each slot into an output-sized renderbuffer and starts an asynchronous
 * glReadPixels into one of three pixel-pack buffers. The oldest read is later waited on, mapped,
 * copied into a pooled byte array and offered to the encoder, and its slot is then freed. Slot
 * busy flags, inFlight and the job queue are the state the two threads share; begin must run
 * before submit, and flush ends a session.
 */
package com.quasafen.draxenrecordermod;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;

/** Shared-OpenGL exact game-frame snapshot path.
 *
 *  Each submitted frame is copied from the main framebuffer into a private
 *  texture ring and guarded by a GL fence, then queued as a job.
 *
 *  A hidden GLFW context shared with the window reads that ring back through
 *  asynchronous PBO reads. Up to three reads remain in flight; the worker only
 *  maps a PBO after its fence and copies into a bounded pixel pool that is handed
 *  to the video encoder. */
public final class GameFrameCapture {
    /**
     * Number of snapshot textures, which is also the job queue capacity; when all eight are busy,
     * submit drops the frame.
     */
    private static final int SLOT_COUNT = 8;
    /**
     * Number of PBOs, and the most reads the worker keeps pending before it finishes the oldest.
     */
    private static final int READBACK_PIPELINE = 3;
    private static final int GL_TEXTURE_2D = 0x0DE1;
    private static final int GL_RGBA8 = 0x8058;
    private static final int GL_RGBA = 0x1908;
    private static final int GL_BGRA = 0x80E1;
    private static final int GL_UNSIGNED_BYTE = 0x1401;
    private static final int GL_TEXTURE_MIN_FILTER = 0x2801;
    private static final int GL_TEXTURE_MAG_FILTER = 0x2800;
    private static final int GL_TEXTURE_WRAP_S = 0x2802;
    private static final int GL_TEXTURE_WRAP_T = 0x2803;
    private static final int GL_NEAREST = 0x2600;
    private static final int GL_LINEAR = 0x2601;
    private static final int GL_CLAMP_TO_EDGE = 0x812F;
    private static final int GL_READ_FRAMEBUFFER = 0x8CA8;
    private static final int GL_DRAW_FRAMEBUFFER = 0x8CA9;
    private static final int GL_FRAMEBUFFER = 0x8D40;
    private static final int GL_COLOR_ATTACHMENT0 = 0x8CE0;
    private static final int GL_FRAMEBUFFER_COMPLETE = 0x8CD5;
    private static final int GL_COLOR_BUFFER_BIT = 0x00004000;
    private static final int GL_RENDERBUFFER = 0x8D41;
    private static final int GL_PIXEL_PACK_BUFFER = 0x88EB;
    private static final int GL_STREAM_READ = 0x88E1;
    private static final int GL_READ_ONLY = 0x88B8;
    private static final int GL_PACK_ALIGNMENT = 0x0D05;
    private static final int GL_SYNC_GPU_COMMANDS_COMPLETE = 0x9117;
    private static final int GL_SYNC_FLUSH_COMMANDS_BIT = 0x00000001;
    private static final int GL_ALREADY_SIGNALED = 0x911A;
    private static final int GL_CONDITION_SATISFIED = 0x911C;
    private static final long GL_TIMEOUT_IGNORED = -1L;
    private static final int GLFW_VISIBLE = 0x00020004;
    private static final int GLFW_FALSE = 0;
    private static final int GLFW_CLIENT_API = 0x00022001;
    private static final int GLFW_CONTEXT_VERSION_MAJOR = 0x00022002;
    private static final int GLFW_CONTEXT_VERSION_MINOR = 0x00022003;
    private static final int GLFW_OPENGL_FORWARD_COMPAT = 0x00022006;
    private static final int GLFW_OPENGL_PROFILE = 0x00022008;
    private static final int GLFW_CONTEXT_CREATION_API = 0x0002200B;

    /**
     * Each queued job holds a busy slot, so the queue never holds more jobs than there are slots.
     */
    private static final BlockingQueue<Job> jobs = new ArrayBlockingQueue<>(SLOT_COUNT);
    private static final int PIXEL_POOL_LIMIT = 4;
    /**
     * Reusable frame arrays, all the length stored in pixelPoolBytes; releasePixels refuses arrays
     * of any other length, and offer discards arrays beyond four.
     */
    private static final BlockingQueue<byte[]> pixelPool = new ArrayBlockingQueue<>(PIXEL_POOL_LIMIT);
    private static volatile int pixelPoolBytes;
    private static final AtomicBoolean initialized = new AtomicBoolean(false);
    private static final AtomicBoolean workerReady = new AtomicBoolean(false);
    private static final AtomicBoolean sessionActive = new AtomicBoolean(false);
    /**
     * Counts slots claimed by acquireFreeSlot and not yet released; resizes and flush wait for it
     * to reach zero.
     */
    private static final AtomicInteger inFlight = new AtomicInteger(0);
    private static final AtomicLong submitted = new AtomicLong();
    private static final AtomicLong dropped = new AtomicLong();
    private static final AtomicLong encoded = new AtomicLong();
    private static final Slot[] slots = new Slot[SLOT_COUNT];
    private static volatile long hiddenWindow;
    private static volatile Thread worker;
    private static volatile int sourceWidth;
    private static volatile int sourceHeight;
    /**
     * Where the next round-robin slot search starts.
     */
    private static volatile int nextSlot;
    /**
     * First recorded error; while non-null, submit returns at once and isActive is false, until
     * begin clears it.
     */
    private static volatile String failure;

    static {
        // Only the Java holders are created here; their GL objects come from ensureMainResources.
        for (int i = 0; i < SLOT_COUNT; i++) slots[i] = new Slot();
    }

    private GameFrameCapture() {
    }

    /** Installs the small hidden GLFW shared-context worker ahead of time. This
     *  moves first-call GLFW/GL/thread setup out of the first captured frame
     *  without allocating the texture ring yet. */
    public static void prewarm() {
        // The caller's thread must have the game context current, because initialization uses it
        // as the share parent and quietly does nothing without one.
        if (initialized.get()) {
            return;
        }
        tryInitializeSharedContext();
    }

    /**
     * The worker sets workerReady from its own thread, so submits made just after the context is
     * first created are ignored until the worker has started.
     */
    public static void begin(Minecraft mc) {
        sessionActive.set(true);
        failure = null;
        submitted.set(0);
        dropped.set(0);
        encoded.set(0);
        nextSlot = 0;
        // Emptying the pool makes the next readback relearn the frame byte size.
        pixelPool.clear();
        pixelPoolBytes = 0;
        if (!initialized.get()) {
            tryInitializeSharedContext();
        }
        // Checked again because initialization may have failed or found no current context.
        if (!initialized.get()) {
            System.out.println("[QuasaFen] Shared-GL capture could not initialize; exact game-frame path unavailable.");
            return;
        }
        try {
            RenderTarget target = mc.getMainRenderTarget();
            // Allocates the slot ring in the calling thread's current context at the current
            // framebuffer size.
            ensureMainResources(target.width, target.height);
            System.out.println("[QuasaFen] Exact game-frame capture active: shared OpenGL texture ring -> async PBO -> hardware encoder");
        } catch (Throwable t) {
            failure = safeMessage(t);
            System.out.println("[QuasaFen] Exact game-frame capture initialization failed: " + failure);
        }
    }

    /**
     * Output size is rounded by even, so 1281x721 becomes 1280x720, and negative timestamps become
     * 0.
     */
    public static void submit(Minecraft mc, int outWidth, int outHeight, long timestampMicros, VideoEncoder encoder) {
        if (!sessionActive.get() || !workerReady.get() || encoder == null || failure != null) return;
        RenderTarget target = mc.getMainRenderTarget();
        int srcWidth = target.width;
        int srcHeight = target.height;
        if (srcWidth <= 0 || srcHeight <= 0 || outWidth <= 0 || outHeight <= 0) return;
        // The ring is reallocated only when nothing is queued or in flight; otherwise this frame
        // is dropped and the next submit tries again.
        if (srcWidth != sourceWidth || srcHeight != sourceHeight) {
            if (inFlight.get() != 0 || !jobs.isEmpty()) { dropped.incrementAndGet(); return; }
            try {
                ensureMainResources(srcWidth, srcHeight);
            } catch (Throwable t) {
                failure = safeMessage(t);
                return;
            }
        }
        // From here on a slot is claimed and inFlight raised, so every failure path below must
        // clear busy and decrement inFlight.
        int slotIndex = acquireFreeSlot();
        if (slotIndex < 0) { dropped.incrementAndGet(); return; }
        Slot slot = slots[slotIndex];
        try {
            // Copy the main framebuffer into the private slot before the game draws over it.
            target.bindRead();
            try {
                // Same-size NEAREST blit, so the slot texture receives an exact pixel copy of the
                // main target.
                GL30.glBindFramebuffer(GL_DRAW_FRAMEBUFFER, slot.copyFbo);
                GL30.glBlitFramebuffer(0, 0, srcWidth, srcHeight, 0, 0, srcWidth, srcHeight,
                        GL_COLOR_BUFFER_BIT, GL_NEAREST);
                GL30.glBindFramebuffer(GL_DRAW_FRAMEBUFFER, 0);
            } finally {
                target.unbindRead();
            }
            // A fence left from an earlier use of this slot is deleted before a new one replaces
            // it.
            long old = slot.copyFence;
            if (old != 0) { GL32.glDeleteSync(old); slot.copyFence = 0; }
            // Marks the end of the blit in the game context's command stream; the worker waits on
            // it with glWaitSync before reading the texture.
            slot.copyFence = GL32.glFenceSync(GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
            Job job = new Job(slotIndex, srcWidth, srcHeight, even(outWidth), even(outHeight),
                    Math.max(0, timestampMicros), encoder);
            if (!jobs.offer(job)) {
                slot.busy.set(false);
                inFlight.decrementAndGet();
                dropped.incrementAndGet();
            } else {
                submitted.incrementAndGet();
            }
        } catch (Throwable t) {
            slot.busy.set(false);
            inFlight.decrementAndGet();
            failure = safeMessage(t);
            System.out.println("[QuasaFen] Exact game-frame submit failed: " + failure);
        }
    }

    /** Disables further exact submissions, then waits up to eight seconds for
     *  queued and in-flight frames to drain and logs the session stats. */
    public static void flush() {
        // Submissions are disabled first so no new job can extend the drain.
        sessionActive.set(false);
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(8L);
        // Polls every 2 ms until nothing is queued or in flight, or the deadline passes; an
        // interrupt restores the flag and ends the wait early.
        while ((inFlight.get() != 0 || !jobs.isEmpty()) && System.nanoTime() < deadline) {
            try { Thread.sleep(2L); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
        }
        System.out.println("[QuasaFen] Exact game-frame capture stats: submitted=" + submitted.get() +
                ", encoded=" + encoded.get() + ", dropped=" + dropped.get() + (failure == null ? "" : ", failure=" + failure));
    }

    /**
     * Also requires the worker to be running, because submit ignores frames until it is.
     */
    public static boolean isActive() { return sessionActive.get() && workerReady.get() && failure == null; }

    public static String failureMessage() { return failure; }

    /**
     * Synchronized so that concurrent prewarm and begin calls cannot create two hidden contexts.
     */
    private static synchronized void tryInitializeSharedContext() {
        if (initialized.get()) {
            return;
        }
        long parent = GLFW.glfwGetCurrentContext();
        if (parent == 0L) {
            return;
        }
        try {
            // These hints copy the current context's API, version, profile and
            // forward-compatible state so the hidden context can share with it.
            int api = GLFW.glfwGetWindowAttrib(parent, GLFW_CLIENT_API);
            int major = GLFW.glfwGetWindowAttrib(parent, GLFW_CONTEXT_VERSION_MAJOR);
            int minor = GLFW.glfwGetWindowAttrib(parent, GLFW_CONTEXT_VERSION_MINOR);
            int profile = GLFW.glfwGetWindowAttrib(parent, GLFW_OPENGL_PROFILE);
            int forwardCompat = GLFW.glfwGetWindowAttrib(parent, GLFW_OPENGL_FORWARD_COMPAT);
            int creationApi = GLFW.glfwGetWindowAttrib(parent, GLFW_CONTEXT_CREATION_API);
            // Resetting hints first keeps earlier hints from affecting this window, and the second
            // reset keeps these hints from affecting later windows.
            GLFW.glfwDefaultWindowHints();
            GLFW.glfwWindowHint(GLFW_VISIBLE, GLFW_FALSE);
            // Attributes that read as zero, or a negative minor version, are skipped so GLFW's
            // defaults apply.
            if (api != 0) GLFW.glfwWindowHint(GLFW_CLIENT_API, api);
            if (major > 0) GLFW.glfwWindowHint(GLFW_CONTEXT_VERSION_MAJOR, major);
            if (minor >= 0) GLFW.glfwWindowHint(GLFW_CONTEXT_VERSION_MINOR, minor);
            if (profile != 0) GLFW.glfwWindowHint(GLFW_OPENGL_PROFILE, profile);
            GLFW.glfwWindowHint(GLFW_OPENGL_FORWARD_COMPAT, forwardCompat);
            if (creationApi != 0) GLFW.glfwWindowHint(GLFW_CONTEXT_CREATION_API, creationApi);
            // Passing parent as the share window shares textures, buffers and sync objects;
            // framebuffer objects are not shared between OpenGL contexts, which is why each side
            // creates its own FBOs.
            long window = GLFW.glfwCreateWindow(1, 1, "Draxen Recorder Shared GL", 0L, parent);
            GLFW.glfwDefaultWindowHints();
            if (window == 0L) throw new IllegalStateException("GLFW shared context creation returned NULL");
            hiddenWindow = window;
            // initialized is set before the thread starts, while workerReady waits until the
            // worker has its context current.
            initialized.set(true);
            Thread thread = new Thread(GameFrameCapture::workerLoop, "Draxen Exact Frame Capture");
            // A daemon thread does not keep the JVM alive at exit.
            thread.setDaemon(true);
            thread.setPriority(Thread.NORM_PRIORITY);
            worker = thread;
            thread.start();
        } catch (Throwable t) {
            failure = safeMessage(t);
            // Cleared so a later prewarm or begin tries again; begin also clears failure first.
            initialized.set(false);
            System.out.println("[QuasaFen] Shared OpenGL context unavailable: " + failure);
        }
    }

    /**
     * Runs with the game context current and returns early if the ring already matches the size;
     * for each slot it creates an RGBA8 texture with no initial data, attaches it to the slot's
     * own draw FBO and checks completeness.
     */
    private static synchronized void ensureMainResources(int width, int height) {
        if (width == sourceWidth && height == sourceHeight && slots[0].texture != 0) return;
        // Deleting textures while the worker may still read them is refused, so callers must first
        // see an empty pipeline.
        if (inFlight.get() != 0 || !jobs.isEmpty()) throw new IllegalStateException("capture resources still busy during resize");
        releaseMainResources();
        for (Slot slot : slots) {
            slot.texture = GL11.glGenTextures();
            GL11.glBindTexture(GL_TEXTURE_2D, slot.texture);
            GL11.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
            GL11.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
            GL11.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
            GL11.glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA8, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE,
                    (ByteBuffer) null);
            GL11.glBindTexture(GL_TEXTURE_2D, 0);
            slot.copyFbo = GL30.glGenFramebuffers();
            GL30.glBindFramebuffer(GL_DRAW_FRAMEBUFFER, slot.copyFbo);
            GL30.glFramebufferTexture2D(GL_DRAW_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, slot.texture, 0);
            int copyStatus = GL30.glCheckFramebufferStatus(GL_DRAW_FRAMEBUFFER);
            GL30.glBindFramebuffer(GL_DRAW_FRAMEBUFFER, 0);
            if (copyStatus != GL_FRAMEBUFFER_COMPLETE)
                throw new IllegalStateException("snapshot framebuffer incomplete: 0x" + Integer.toHexString(copyStatus));
            // Fresh slots start free.
            slot.busy.set(false);
        }
        sourceWidth = width;
        sourceHeight = height;
    }

    /**
     * Deletes the slot objects in the current context and resets the recorded size.
     */
    private static void releaseMainResources() {
        for (Slot slot : slots) {
            if (slot.copyFence != 0) { GL32.glDeleteSync(slot.copyFence); slot.copyFence = 0; }
            if (slot.copyFbo != 0) { GL30.glDeleteFramebuffers(slot.copyFbo); slot.copyFbo = 0; }
            if (slot.texture != 0) { GL11.glDeleteTextures(slot.texture); slot.texture = 0; }
            slot.busy.set(false);
        }
        // Zero sizes make the next submit see a size mismatch and reallocate.
        sourceWidth = sourceHeight = 0;
    }

    /**
     * Round-robin claim using compareAndSet, so a slot being freed by the worker is claimed only
     * once; for example, with nextSlot 6 and slots 6 and 7 busy, it checks 6, 7, 0, claims 0 and
     * sets nextSlot to 1. Returns -1 when all slots are busy.
     */
    private static int acquireFreeSlot() {
        int start = nextSlot;
        for (int offset = 0; offset < SLOT_COUNT; offset++) {
            int candidate = (start + offset) % SLOT_COUNT;
            if (slots[candidate].busy.compareAndSet(false, true)) {
                nextSlot = (candidate + 1) % SLOT_COUNT;
                inFlight.incrementAndGet();
                return candidate;
            }
        }
        return -1;
    }

    private static void workerLoop() {
        Deque<PendingRead> pending = new ArrayDeque<>(READBACK_PIPELINE);
        try {
            // The hidden context is current only on this thread, and createCapabilities loads
            // LWJGL's GL functions for it.
            GLFW.glfwMakeContextCurrent(hiddenWindow);
            GL.createCapabilities();
            // These FBOs, the renderbuffer and the PBOs belong to the worker's context and are
            // used only on this thread.
            WorkerGL gl = new WorkerGL();
            workerReady.set(true);
            while (true) {
                // Waits 20 ms when idle but only 1 ms when reads are pending, so a pause in
                // submissions soon triggers finishing them.
                Job job = jobs.poll(pending.isEmpty() ? 20L : 1L, TimeUnit.MILLISECONDS);
                if (job != null) {
                    // Reads of another size finish before their PBOs are reallocated for this one.
                    while (!pending.isEmpty() && (job.outWidth != gl.width || job.outHeight != gl.height)) {
                        finishReadback(gl, pending.removeFirst());
                    }
                    try {
                        pending.addLast(issueReadback(gl, job));
                    } catch (Throwable t) {
                        dropped.incrementAndGet();
                        failure = safeMessage(t);
                        releaseSlot(job.slot);
                        System.out.println("[QuasaFen] Exact game-frame readback submit failed: " + failure);
                    }
                }
                // Trace: after three back-to-back jobs, pending holds three, so the oldest is
                // finished and two remain; with no job in a poll window, one pending read is
                // finished per window.
                if (pending.size() >= READBACK_PIPELINE || (job == null && !pending.isEmpty())) {
                    finishReadback(gl, pending.removeFirst());
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Throwable t) {
            failure = safeMessage(t);
            workerReady.set(false);
            System.out.println("[QuasaFen] Exact game-frame worker failed: " + failure);
        } finally {
            while (!pending.isEmpty()) {
                PendingRead remaining = pending.removeFirst();
                try { if (remaining.readFence != 0) GL32.glDeleteSync(remaining.readFence); } catch (Throwable ignored) {}
                releaseSlot(remaining.job.slot);
            }
            try { GLFW.glfwMakeContextCurrent(0L); } catch (Throwable ignored) {}
        }
    }

    /**
     * Waits on the slot's copy fence on the GPU, scales the slot texture into the output-sized
     * renderbuffer, then starts an asynchronous read into the next PBO and fences it; the slot
     * stays busy until finishReadback releases it.
     */
    private static PendingRead issueReadback(WorkerGL gl, Job job) {
        Slot slot = slots[job.slot];
        long sourceFence = slot.copyFence;
        if (sourceFence != 0) {
            // This waits on the worker context's GPU timeline only.
            GL32.glWaitSync(sourceFence, 0, GL_TIMEOUT_IGNORED);
        }
        gl.ensure(job.outWidth, job.outHeight);
        GL30.glBindFramebuffer(GL_READ_FRAMEBUFFER, gl.readFbo);
        // The shared slot texture is attached to the worker's own read FBO.
        GL30.glFramebufferTexture2D(GL_READ_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, slot.texture, 0);
        GL30.glBindFramebuffer(GL_DRAW_FRAMEBUFFER, gl.scaleFbo);
        // NEAREST keeps same-size frames exact; LINEAR is used when scaling, for example 2560x1440
        // to 1280x720.
        int filter = job.srcWidth == job.outWidth && job.srcHeight == job.outHeight ? GL_NEAREST : GL_LINEAR;
        GL30.glBlitFramebuffer(0, 0, job.srcWidth, job.srcHeight, 0, 0, job.outWidth, job.outHeight,
                GL_COLOR_BUFFER_BIT, filter);

        // Four bytes per BGRA pixel, so 1280x720 needs 3,686,400 bytes; multiplyExact throws
        // ArithmeticException on overflow, which workerLoop treats as a failed issue.
        int byteCount = Math.multiplyExact(Math.multiplyExact(job.outWidth, job.outHeight), 4);
        // A new frame size discards pooled arrays, and releasePixels then refuses arrays of the
        // old size.
        if (pixelPoolBytes != byteCount) {
            pixelPool.clear();
            pixelPoolBytes = byteCount;
        }
        // A size change reallocates all three PBOs; the drain in workerLoop finishes reads of
        // other sizes before this point, so no pending read's buffer is reallocated.
        int pboIndex = gl.acquirePbo(byteCount);
        GL30.glBindFramebuffer(GL_READ_FRAMEBUFFER, gl.scaleFbo);
        // Byte alignment makes rows tightly packed, so the PBO holds exactly width*height*4 bytes.
        GL11.glPixelStorei(GL_PACK_ALIGNMENT, 1);
        GL15.glBindBuffer(GL_PIXEL_PACK_BUFFER, gl.pbos[pboIndex]);
        // With a PBO bound, the data pointer is an offset and the call returns immediately.
        GL11.glReadPixels(0, 0, job.outWidth, job.outHeight, GL_BGRA, GL_UNSIGNED_BYTE, 0L);
        // Signals when the pixels have landed in the PBO; finishReadback waits on it before
        // mapping.
        long readFence = GL32.glFenceSync(GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
        GL15.glBindBuffer(GL_PIXEL_PACK_BUFFER, 0);
        GL30.glBindFramebuffer(GL_READ_FRAMEBUFFER, 0);
        GL30.glBindFramebuffer(GL_DRAW_FRAMEBUFFER, 0);
        return new PendingRead(job, pboIndex, byteCount, readFence);
    }

    /**
     * Blocks until the read completes, copies the mapped PBO into a pooled or new array and offers
     * it to the encoder with releasePixels as the return callback; the slot is released in finally
     * whatever the outcome.
     */
    private static void finishReadback(WorkerGL gl, PendingRead read) {
        Job job = read.job;
        byte[] bytes = null;
        try {
            waitForFence(read.readFence);
            GL32.glDeleteSync(read.readFence);
            GL15.glBindBuffer(GL_PIXEL_PACK_BUFFER, gl.pbos[read.pboIndex]);
            ByteBuffer mapped = GL15.glMapBuffer(GL_PIXEL_PACK_BUFFER, GL_READ_ONLY, read.bytes, null);
            if (mapped == null) throw new IllegalStateException("PBO map returned null");
            // A pooled array is reused only if its length matches this read; otherwise a new one
            // is allocated.
            bytes = pixelPool.poll();
            if (bytes == null || bytes.length != read.bytes) {
                bytes = new byte[read.bytes];
            }
            // The mapped range is exactly read.bytes long, so the bulk get fills the whole array
            // from the start.
            mapped.position(0);
            mapped.get(bytes);
            GL15.glUnmapBuffer(GL_PIXEL_PACK_BUFFER);
            GL15.glBindBuffer(GL_PIXEL_PACK_BUFFER, 0);
            boolean sent = false;
            long submitDeadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(100L);
            // Retries every 1 ms for about 100 ms while the encoder reports capacity; if it
            // reports none on the first check, the frame is dropped without an enqueue attempt.
            while (job.encoder.canAcceptVideo()) {
                sent = job.encoder.enqueueRawVideo(bytes, job.outWidth, job.outHeight, job.outWidth,
                        job.outHeight, job.timestampMicros, GameFrameCapture::releasePixels);
                if (sent) break;
                Thread.sleep(1L);
                if (System.nanoTime() >= submitDeadline) break;
            }
            if (sent) {
                // The array now belongs to the encoder, which returns it through releasePixels;
                // nulling it stops the finally block from pooling it a second time.
                bytes = null;
                encoded.incrementAndGet();
            } else {
                releasePixels(bytes);
                bytes = null;
                dropped.incrementAndGet();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            dropped.incrementAndGet();
        } catch (Throwable t) {
            dropped.incrementAndGet();
            failure = safeMessage(t);
            System.out.println("[QuasaFen] Exact game-frame processing failed: " + failure);
        } finally {
            // Reached only when an exception occurs after an array was obtained and before it was
            // handed on.
            if (bytes != null) releasePixels(bytes);
            releaseSlot(job.slot);
        }
    }

    /**
     * Undoes acquireFreeSlot: deletes the copy fence, frees the slot and lowers inFlight; each
     * claimed slot is released exactly once on the worker side.
     */
    private static void releaseSlot(int slotIndex) {
        Slot slot = slots[slotIndex];
        try { if (slot.copyFence != 0) { GL32.glDeleteSync(slot.copyFence); slot.copyFence = 0; } } catch (Throwable ignored) {}
        slot.busy.set(false);
        inFlight.decrementAndGet();
    }

    /**
     * Pools only arrays of the current frame length; others are left for the garbage collector.
     */
    private static void releasePixels(byte[] bytes) {
        if (bytes == null) return;
        int expected = pixelPoolBytes;
        if (expected <= 0 || bytes.length != expected) return;
        pixelPool.offer(bytes);
    }

    /**
     * Client-side wait in 5 ms (5,000,000 ns) steps, flushing on each call, and repeats on timeout
     * until the fence signals.
     */
    private static void waitForFence(long fence) {
        while (true) {
            int result = GL32.glClientWaitSync(fence, GL_SYNC_FLUSH_COMMANDS_BIT, 5_000_000L);
            if (result == GL_ALREADY_SIGNALED || result == GL_CONDITION_SATISFIED) return;
        }
    }

    /**
     * Clamps to at least 2 and clears the low bit: 1281 becomes 1280, while 1 and 0 become 2.
     */
    private static int even(int value) { return Math.max(2, value) & ~1; }
    /**
     * Produces text like "IllegalStateException: PBO map returned null", or only the class name
     * when the message is null or blank.
     */
    private static String safeMessage(Throwable t) {
        String m = t.getMessage();
        return t.getClass().getSimpleName() + (m == null || m.isBlank() ? "" : ": " + m);
    }

    /**
     * slot indexes slots, srcWidth and srcHeight give the snapshot size, and outWidth and
     * outHeight are the already-even encoder size.
     */
    private record Job(int slot, int srcWidth, int srcHeight, int outWidth, int outHeight,
                       long timestampMicros, VideoEncoder encoder) {}

    /**
     * bytes is the PBO byte count the read fills, and readFence marks its completion.
     */
    private record PendingRead(Job job, int pboIndex, int bytes, long readFence) {}

    /**
     * texture and copyFbo are created in the game context; only the render thread uses copyFbo,
     * while the worker reads the texture through its own FBO.
     */
    private static final class Slot {
        final AtomicBoolean busy = new AtomicBoolean(false);
        volatile int texture;
        volatile int copyFbo;
        volatile long copyFence;
    }

    /**
     * width, height and pboBytes start at zero, so the first ensure and acquirePbo allocate
     * storage.
     */
    private static final class WorkerGL {
        int readFbo;
        int scaleFbo;
        int scaleRenderbuffer;
        final int[] pbos = new int[READBACK_PIPELINE];
        int pboBytes;
        int nextPbo;
        int width;
        int height;

        WorkerGL() {
            readFbo = GL30.glGenFramebuffers();
            scaleFbo = GL30.glGenFramebuffers();
            scaleRenderbuffer = GL30.glGenRenderbuffers();
            for (int i = 0; i < pbos.length; i++) pbos[i] = GL15.glGenBuffers();
        }

        /**
         * Reallocates the scale renderbuffer only when the output size changes and checks that the
         * draw FBO is complete.
         */
        void ensure(int outWidth, int outHeight) {
            if (outWidth == width && outHeight == height) return;
            GL30.glBindRenderbuffer(GL_RENDERBUFFER, scaleRenderbuffer);
            GL30.glRenderbufferStorage(GL_RENDERBUFFER, GL_RGBA8, outWidth, outHeight);
            GL30.glBindRenderbuffer(GL_RENDERBUFFER, 0);
            GL30.glBindFramebuffer(GL_DRAW_FRAMEBUFFER, scaleFbo);
            GL30.glFramebufferRenderbuffer(GL_DRAW_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_RENDERBUFFER, scaleRenderbuffer);
            int status = GL30.glCheckFramebufferStatus(GL_DRAW_FRAMEBUFFER);
            GL30.glBindFramebuffer(GL_DRAW_FRAMEBUFFER, 0);
            if (status != GL_FRAMEBUFFER_COMPLETE)
                throw new IllegalStateException("worker scale framebuffer incomplete: 0x" + Integer.toHexString(status));
            width = outWidth;
            height = outHeight;
        }

        /**
         * Rotates through the three PBOs; because workerLoop finishes the oldest read once three
         * are pending, the index returned is not one still awaiting its read.
         */
        int acquirePbo(int bytes) {
            if (bytes != pboBytes) {
                for (int pbo : pbos) {
                    GL15.glBindBuffer(GL_PIXEL_PACK_BUFFER, pbo);
                    GL15.glBufferData(GL_PIXEL_PACK_BUFFER, bytes, GL_STREAM_READ);
                }
                GL15.glBindBuffer(GL_PIXEL_PACK_BUFFER, 0);
                pboBytes = bytes;
                nextPbo = 0;
            }
            int index = nextPbo;
            nextPbo = (nextPbo + 1) % pbos.length;
            return index;
        }
    }
}
