/*
 * Captures each rendered game frame by blitting the main render target on the render thread into
 * one of eight snapshot textures, then passing a Job through a bounded queue to a daemon worker
 * thread. That worker owns a hidden window whose GL context shares objects with the game's. The
 * worker scales the snapshot into a renderbuffer and starts an asynchronous readback into one of
 * three pixel pack buffers. It later maps that buffer, copies the BGRA bytes into a pooled array
 * and offers them to the StreamProcess encoder. Fences order the work: a per-slot copy fence makes
 * the worker's GPU commands wait for the render-thread blit, and a per-read fence tells the
 * worker's CPU side when pixels are ready. Callers run prewarm or begin with the game's context
 * current, call submit once per frame, then call flush to end the session, while slot busy flags
 * and the inFlight counter gate slot reuse and resizing.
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

/**
 * Exact pixel-consistent game capture.
 *
 * <p>The render thread takes only a GPU-side blit from Minecraft's main
 * framebuffer into a ring of RGBA snapshot textures. A hidden
 * shared-context worker performs scaling, asynchronous PBO readback,
 * and hardware encoder submission behind GPU fences.
 */
public final class StreamGameFrameCapture {

    /**
     * Number of snapshot slots; the job queue has the same capacity, so it never holds more jobs
     * than there are slots.
     */
    private static final int SLOT_COUNT = 8;
    /**
     * Count of pixel pack buffers, and the most readbacks the worker keeps outstanding before it
     * must finish the oldest.
     */
    private static final int READBACK_PIPELINE = 3;
    /**
     * GL and GLFW enum values passed directly to the LWJGL calls below.
     */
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
     * Hand-off from the render thread to the worker; submit uses a non-blocking offer and counts a
     * refusal as a dropped frame.
     */
    private static final BlockingQueue<Job> jobs = new ArrayBlockingQueue<>(SLOT_COUNT);
    // Each BGRA frame is large; keep only a small bounded reuse set.
    private static final int PIXEL_POOL_LIMIT = 4;
    private static final BlockingQueue<byte[]> pixelPool = new ArrayBlockingQueue<>(PIXEL_POOL_LIMIT);
    /**
     * Byte length of the arrays the pool currently accepts; issueReadback resets it when the
     * output size changes, and releasePixels rejects arrays of any other length.
     */
    private static volatile int pixelPoolBytes;
    /**
     * initialized means the shared window exists and the worker was started; workerReady means the
     * worker has made its context current and built its objects; sessionActive spans begin to
     * flush.
     */
    private static final AtomicBoolean initialized = new AtomicBoolean(false);
    private static final AtomicBoolean workerReady = new AtomicBoolean(false);
    private static final AtomicBoolean sessionActive = new AtomicBoolean(false);
    /**
     * Slots claimed and not yet released; textures may only be reallocated when this is zero and
     * the queue is empty.
     */
    private static final AtomicInteger inFlight = new AtomicInteger(0);
    private static final AtomicLong submitted = new AtomicLong();
    private static final AtomicLong dropped = new AtomicLong();
    private static final AtomicLong encoded = new AtomicLong();
    private static final Slot[] slots = new Slot[SLOT_COUNT];

    private static volatile long hiddenWindow;
    private static volatile Thread worker;
    /**
     * Size the snapshot textures were allocated for, zero after they are released.
     */
    private static volatile int sourceWidth;
    private static volatile int sourceHeight;
    /**
     * Where the next round-robin slot search starts.
     */
    private static volatile int nextSlot;
    /**
     * First recorded error message; while set, submit ignores frames, until begin clears it.
     */
    private static volatile String failure;

    static {
        // Slot objects live for the whole process; only their GL names are recreated on resize.
        for (int i = 0; i < slots.length; i++) slots[i] = new Slot();
    }

    private StreamGameFrameCapture() {}

    /**
     * Does nothing once initialized; like begin, it needs a current GLFW context on the calling
     * thread.
     */
    public static void prewarm() {
        if (initialized.get()) return;
        tryInitializeSharedContext();
    }

    /**
     * Resets counters, the failure and the pixel pool for a new session; it must run with the
     * game's context current because it may create the shared window and allocates the snapshot
     * textures there.
     */
    public static void begin(Minecraft minecraft) {
        sessionActive.set(true);
        failure = null;
        submitted.set(0);
        dropped.set(0);
        encoded.set(0);
        nextSlot = 0;
        pixelPool.clear();
        pixelPoolBytes = 0;
        if (!initialized.get()) tryInitializeSharedContext();
        if (!initialized.get()) {
            System.out.println("[QuasaFen] Shared-GL capture could not initialize; exact game-frame path unavailable.");
            return;
        }
        try {
            // Allocating at the current size up front means the first submit normally needs no
            // resize.
            RenderTarget target = minecraft.getMainRenderTarget();
            ensureMainResources(target.width, target.height);
            System.out.println("[QuasaFen] Exact game-frame capture active: shared OpenGL texture ring -> async PBO -> hardware encoder");
        } catch (Throwable e) {
            failure = safeMessage(e);
            System.out.println("[QuasaFen] Exact game-frame capture initialization failed: " + failure);
        }
    }

    /** Copies Minecraft's main render target into a free snapshot slot and queues it for the worker. */
    public static void submit(Minecraft minecraft, int outWidth, int outHeight,
                              long timestampMicros, StreamProcess encoder) {
        // These early exits are not counted as drops: worker not ready yet, no encoder, or a prior
        // failure.
        if (!sessionActive.get() || !workerReady.get() || encoder == null || failure != null) return;
        RenderTarget target = minecraft.getMainRenderTarget();
        int srcW = target.width;
        int srcH = target.height;
        if (srcW <= 0 || srcH <= 0 || outWidth <= 0 || outHeight <= 0) return;

        // A new source size needs new textures, which is refused while any slot is busy or queued
        // because the worker may still read the old ones; such frames count as dropped until the
        // pipeline drains.
        if (srcW != sourceWidth || srcH != sourceHeight) {
            if (inFlight.get() != 0 || !jobs.isEmpty()) {
                dropped.incrementAndGet();
                return;
            }
            try {
                ensureMainResources(srcW, srcH);
            } catch (Throwable e) {
                failure = safeMessage(e);
                return;
            }
        }

        // Claiming a slot also increments inFlight, so every exit path below must give it back.
        int slotIndex = acquireFreeSlot();
        if (slotIndex < 0) {
            dropped.incrementAndGet();
            return;
        }
        Slot slot = slots[slotIndex];
        try {
            // A same-size rectangle with nearest filtering copies pixels unchanged; scaling is
            // left to the worker.
            target.bindRead();
            try {
                GL30.glBindFramebuffer(GL_DRAW_FRAMEBUFFER, slot.copyFbo);
                GL30.glBlitFramebuffer(0, 0, srcW, srcH, 0, 0, srcW, srcH,
                        GL_COLOR_BUFFER_BIT, GL_NEAREST);
                GL30.glBindFramebuffer(GL_DRAW_FRAMEBUFFER, 0);
            } finally {
                target.unbindRead();
            }
            // releaseSlot normally deletes this fence; this clears any that remains before it is
            // replaced.
            if (slot.copyFence != 0) {
                GL32.glDeleteSync(slot.copyFence);
                slot.copyFence = 0;
            }
            // Marks the end of the blit in the render context; the worker waits on it on the GPU,
            // so the render thread never blocks on the copy.
            slot.copyFence = GL32.glFenceSync(GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
            // even rounds sizes down to an even value of at least 2, e.g. 1281x721 becomes
            // 1280x720; negative timestamps become 0.
            Job job = new Job(slotIndex, srcW, srcH, even(outWidth), even(outHeight),
                    Math.max(0L, timestampMicros), encoder);
            // The worker will never see this slot, so it is released here at once.
            if (!jobs.offer(job)) {
                slot.busy.set(false);
                inFlight.decrementAndGet();
                dropped.incrementAndGet();
                return;
            }
            submitted.incrementAndGet();
        } catch (Throwable e) {
            // Any GL error sets failure, which stops submit for the rest of the session.
            slot.busy.set(false);
            inFlight.decrementAndGet();
            failure = safeMessage(e);
            System.out.println("[QuasaFen] Exact game-frame submit failed: " + failure);
        }
    }

    /**
     * Stops new frames, then checks every 2 ms for up to 8 seconds until all slots are released
     * and the queue is empty. The worker thread keeps running for later sessions, and frames still
     * pending at the deadline finish afterwards.
     */
    public static void flush() {
        sessionActive.set(false);
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(8);
        while ((inFlight.get() != 0 || !jobs.isEmpty()) && System.nanoTime() < deadline) {
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        System.out.println("[QuasaFen] Exact game-frame capture stats: submitted=" + submitted.get()
                + ", encoded=" + encoded.get() + ", dropped=" + dropped.get()
                + (failure == null ? "" : ", failure=" + failure));
    }

    public static boolean isActive() {
        return sessionActive.get() && workerReady.get() && failure == null;
    }

    public static String failureMessage() {
        return failure;
    }

    /**
     * Synchronized so concurrent prewarm and begin calls create at most one window and one worker.
     * The current context's attributes are copied into hints so the hidden context matches the
     * game's API, version, profile and creation API.
     */
    private static synchronized void tryInitializeSharedContext() {
        if (initialized.get()) return;
        long anchor = GLFW.glfwGetCurrentContext();
        // No current context on this thread means there is nothing to share with; begin will try
        // again later.
        if (anchor == 0) return;
        try {
            int clientApi = GLFW.glfwGetWindowAttrib(anchor, GLFW_CLIENT_API);
            int major = GLFW.glfwGetWindowAttrib(anchor, GLFW_CONTEXT_VERSION_MAJOR);
            int minor = GLFW.glfwGetWindowAttrib(anchor, GLFW_CONTEXT_VERSION_MINOR);
            int profile = GLFW.glfwGetWindowAttrib(anchor, GLFW_OPENGL_PROFILE);
            int forward = GLFW.glfwGetWindowAttrib(anchor, GLFW_OPENGL_FORWARD_COMPAT);
            int creation = GLFW.glfwGetWindowAttrib(anchor, GLFW_CONTEXT_CREATION_API);
            // Hints are reset before and after so these settings do not carry over to other
            // windows created through GLFW.
            GLFW.glfwDefaultWindowHints();
            GLFW.glfwWindowHint(GLFW_VISIBLE, GLFW_FALSE);
            if (clientApi != 0) GLFW.glfwWindowHint(GLFW_CLIENT_API, clientApi);
            if (major > 0) GLFW.glfwWindowHint(GLFW_CONTEXT_VERSION_MAJOR, major);
            if (minor >= 0) GLFW.glfwWindowHint(GLFW_CONTEXT_VERSION_MINOR, minor);
            if (profile != 0) GLFW.glfwWindowHint(GLFW_OPENGL_PROFILE, profile);
            GLFW.glfwWindowHint(GLFW_OPENGL_FORWARD_COMPAT, forward);
            if (creation != 0) GLFW.glfwWindowHint(GLFW_CONTEXT_CREATION_API, creation);
            // The last argument shares objects with the game's context, which lets the worker use
            // textures and fences made on the render thread.
            long window = GLFW.glfwCreateWindow(1, 1, "Draxen Recorder Shared GL", 0, anchor);
            GLFW.glfwDefaultWindowHints();
            if (window == 0) throw new IllegalStateException("GLFW shared context creation returned NULL");
            hiddenWindow = window;
            // submit still ignores frames until the worker itself sets workerReady.
            initialized.set(true);
            Thread thread = new Thread(StreamGameFrameCapture::workerLoop,
                    "Draxen Exact Frame Capture");
            thread.setDaemon(true);
            thread.setPriority(Thread.NORM_PRIORITY);
            worker = thread;
            thread.start();
        } catch (Throwable e) {
            failure = safeMessage(e);
            initialized.set(false);
            System.out.println("[QuasaFen] Shared OpenGL context unavailable: " + failure);
        }
    }

    /**
     * Runs on the render thread. It returns early when the size matches and textures exist;
     * otherwise it frees the old objects and builds eight RGBA8 textures, each attached to its own
     * draw framebuffer. It throws while slots are busy, the same condition submit checks first.
     */
    private static synchronized void ensureMainResources(int w, int h) {
        if (w == sourceWidth && h == sourceHeight && slots[0].texture != 0) return;
        if (inFlight.get() != 0 || !jobs.isEmpty()) throw new IllegalStateException("capture resources still busy during resize");
        releaseMainResources();
        for (Slot slot : slots) {
            slot.texture = GL11.glGenTextures();
            GL11.glBindTexture(GL_TEXTURE_2D, slot.texture);
            GL11.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
            GL11.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
            GL11.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
            // A null data pointer allocates storage only.
            GL11.glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA8, w, h, 0,
                    GL_RGBA, GL_UNSIGNED_BYTE, (ByteBuffer) null);
            GL11.glBindTexture(GL_TEXTURE_2D, 0);
            slot.copyFbo = GL30.glGenFramebuffers();
            GL30.glBindFramebuffer(GL_DRAW_FRAMEBUFFER, slot.copyFbo);
            GL30.glFramebufferTexture2D(GL_DRAW_FRAMEBUFFER, GL_COLOR_ATTACHMENT0,
                    GL_TEXTURE_2D, slot.texture, 0);
            int status = GL30.glCheckFramebufferStatus(GL_DRAW_FRAMEBUFFER);
            GL30.glBindFramebuffer(GL_DRAW_FRAMEBUFFER, 0);
            // Aborts the rebuild; sourceWidth stays zero from the release, so a later call
            // rebuilds from scratch.
            if (status != GL_FRAMEBUFFER_COMPLETE) {
                throw new IllegalStateException("snapshot framebuffer incomplete: 0x" + Integer.toHexString(status));
            }
            slot.busy.set(false);
        }
        sourceWidth = w;
        sourceHeight = h;
    }

    /**
     * Must run in the render context that created these objects; zeroed names tell
     * ensureMainResources, through slots[0].texture, that nothing is allocated.
     */
    private static void releaseMainResources() {
        for (Slot slot : slots) {
            if (slot.copyFence != 0) { GL32.glDeleteSync(slot.copyFence); slot.copyFence = 0; }
            if (slot.copyFbo != 0) { GL30.glDeleteFramebuffers(slot.copyFbo); slot.copyFbo = 0; }
            if (slot.texture != 0) { GL11.glDeleteTextures(slot.texture); slot.texture = 0; }
            slot.busy.set(false);
        }
        sourceWidth = sourceHeight = 0;
    }

    /**
     * Scans all slots starting at nextSlot and claims with compare-and-set, so a slot cannot be
     * claimed twice. For example, with nextSlot 6, slots 6 and 7 busy and slot 0 free, it returns
     * 0 and sets nextSlot to 1; it returns -1 when all are busy.
     */
    private static int acquireFreeSlot() {
        int start = nextSlot;
        for (int i = 0; i < SLOT_COUNT; i++) {
            int index = (start + i) % SLOT_COUNT;
            if (slots[index].busy.compareAndSet(false, true)) {
                nextSlot = (index + 1) % SLOT_COUNT;
                inFlight.incrementAndGet();
                return index;
            }
        }
        return -1;
    }

    /**
     * Binds the hidden context and loads GL capabilities for this thread, then loops forever. The
     * poll waits 20 ms when idle but only 1 ms while readbacks are pending, so they are finished
     * promptly.
     */
    private static void workerLoop() {
        Deque<PendingRead> pending = new ArrayDeque<>(READBACK_PIPELINE);
        try {
            GLFW.glfwMakeContextCurrent(hiddenWindow);
            GL.createCapabilities();
            WorkerGL state = new WorkerGL();
            workerReady.set(true);
            for (;;) {
                Job job = jobs.poll(pending.isEmpty() ? 20 : 1, TimeUnit.MILLISECONDS);
                if (job != null) {
                    // Reads of another size finish before their PBOs are reallocated for this one.
                    while (!pending.isEmpty() && (job.outWidth != state.width || job.outHeight != state.height)) {
                        finishReadback(state, pending.removeFirst());
                    }
                    try {
                        // Returns as soon as the GPU work is queued; the pixels are collected
                        // later by finishReadback.
                        pending.addLast(issueReadback(state, job));
                    } catch (Throwable e) {
                        // Nothing is pending for this job, so its slot is released right away.
                        dropped.incrementAndGet();
                        failure = safeMessage(e);
                        releaseSlot(job.slot);
                        System.out.println("[QuasaFen] Exact game-frame readback submit failed: " + failure);
                    }
                }
                // Finishes the oldest read when three are outstanding, or when no job arrived, so
                // reads drain while idle. With a steady stream, jobs A, B and C are issued; adding
                // C makes three, so A finishes; D then finishes B, and so on.
                if (pending.size() >= READBACK_PIPELINE || (job == null && !pending.isEmpty())) {
                    finishReadback(state, pending.removeFirst());
                }
            }
        } catch (InterruptedException e) {
            // An interrupt ends the loop without recording a failure.
            Thread.currentThread().interrupt();
        } catch (Throwable e) {
            // Clearing workerReady makes submit ignore frames; the worker is not restarted because
            // initialized stays true.
            failure = safeMessage(e);
            workerReady.set(false);
            System.out.println("[QuasaFen] Exact game-frame worker failed: " + failure);
        } finally {
            // Releases the slots of unfinished reads so inFlight returns to zero and flush or a
            // resize are not blocked.
            while (!pending.isEmpty()) {
                PendingRead p = pending.removeFirst();
                try { if (p.readFence != 0) GL32.glDeleteSync(p.readFence); } catch (Throwable ignored) {}
                releaseSlot(p.job.slot);
            }
            try { GLFW.glfwMakeContextCurrent(0); } catch (Throwable ignored) {}
        }
    }

    /**
     * Makes the GPU wait on the copy fence, scales the snapshot into the renderbuffer, then reads
     * it into a PBO and fences that read. Nearest filtering is used when the sizes match and
     * linear otherwise. For 1280x720 the byte count is 1280*720*4 = 3,686,400; multiplyExact
     * throws on overflow, which the caller treats as a failed submit.
     */
    private static PendingRead issueReadback(WorkerGL state, Job job) {
        Slot slot = slots[job.slot];
        // glWaitSync blocks this context's command stream, not the worker's CPU.
        if (slot.copyFence != 0) GL32.glWaitSync(slot.copyFence, 0, GL_TIMEOUT_IGNORED);
        state.ensure(job.outWidth, job.outHeight);
        GL30.glBindFramebuffer(GL_READ_FRAMEBUFFER, state.readFbo);
        GL30.glFramebufferTexture2D(GL_READ_FRAMEBUFFER, GL_COLOR_ATTACHMENT0,
                GL_TEXTURE_2D, slot.texture, 0);
        GL30.glBindFramebuffer(GL_DRAW_FRAMEBUFFER, state.scaleFbo);
        int filter = job.srcWidth == job.outWidth && job.srcHeight == job.outHeight
                ? GL_NEAREST : GL_LINEAR;
        GL30.glBlitFramebuffer(0, 0, job.srcWidth, job.srcHeight,
                0, 0, job.outWidth, job.outHeight, GL_COLOR_BUFFER_BIT, filter);
        int bytes = Math.multiplyExact(Math.multiplyExact(job.outWidth, job.outHeight), 4);
        // A new output size discards pooled arrays of the old size.
        if (pixelPoolBytes != bytes) {
            pixelPool.clear();
            pixelPoolBytes = bytes;
        }
        // workerLoop has already finished reads of any other size, so acquirePbo may reallocate
        // every buffer.
        int pbo = state.acquirePbo(bytes);
        GL30.glBindFramebuffer(GL_READ_FRAMEBUFFER, state.scaleFbo);
        // Rows are packed with no padding, matching the byte count used for the buffer and the
        // array.
        GL11.glPixelStorei(GL_PACK_ALIGNMENT, 1);
        GL15.glBindBuffer(GL_PIXEL_PACK_BUFFER, state.pbos[pbo]);
        // With a pack buffer bound, the last argument is an offset into it, so the call returns
        // without waiting for the pixels.
        GL11.glReadPixels(0, 0, job.outWidth, job.outHeight,
                GL_BGRA, GL_UNSIGNED_BYTE, 0L);
        long fence = GL32.glFenceSync(GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
        GL15.glBindBuffer(GL_PIXEL_PACK_BUFFER, 0);
        GL30.glBindFramebuffer(GL_READ_FRAMEBUFFER, 0);
        GL30.glBindFramebuffer(GL_DRAW_FRAMEBUFFER, 0);
        return new PendingRead(job, pbo, bytes, fence);
    }

    /**
     * Blocks until the read fence signals, maps the PBO read-only, copies into a pooled or new
     * array, unmaps, then hands the frame to the encoder. The finally block releases the slot on
     * every path.
     */
    private static void finishReadback(WorkerGL state, PendingRead p) {
        Job job = p.job;
        byte[] pixels = null;
        try {
            waitForFence(p.readFence);
            GL32.glDeleteSync(p.readFence);
            GL15.glBindBuffer(GL_PIXEL_PACK_BUFFER, state.pbos[p.pboIndex]);
            ByteBuffer mapped = GL15.glMapBuffer(GL_PIXEL_PACK_BUFFER, GL_READ_ONLY, p.bytes, null);
            if (mapped == null) throw new IllegalStateException("PBO map returned null");
            pixels = pixelPool.poll();
            // A pooled array is reused only when its length matches exactly.
            if (pixels == null || pixels.length != p.bytes) pixels = new byte[p.bytes];
            mapped.position(0);
            mapped.get(pixels);
            GL15.glUnmapBuffer(GL_PIXEL_PACK_BUFFER);
            GL15.glBindBuffer(GL_PIXEL_PACK_BUFFER, 0);
            boolean accepted = false;
            long blockDeadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(100);
            // While the encoder reports room, it retries the enqueue every 1 ms and gives up after
            // 100 ms; if there is no room at first, the frame is dropped at once. On success the
            // encoder holds the array and returns it through releasePixels.
            while (job.encoder.canAcceptVideo()) {
                accepted = job.encoder.enqueueRawVideo(pixels, job.outWidth, job.outHeight,
                        job.outWidth, job.outHeight, job.timestampMicros,
                        StreamGameFrameCapture::releasePixels);
                if (!accepted) Thread.sleep(1L);
                if (accepted || System.nanoTime() >= blockDeadline) break;
            }
            if (accepted) {
                // Clearing the reference stops the finally block from pooling an array the encoder
                // still holds.
                pixels = null;
                encoded.incrementAndGet();
            } else {
                releasePixels(pixels);
                pixels = null;
                dropped.incrementAndGet();
            }
        } catch (InterruptedException e) {
            // The restored flag makes the worker's next poll throw, which ends its loop.
            Thread.currentThread().interrupt();
            dropped.incrementAndGet();
        } catch (Throwable e) {
            dropped.incrementAndGet();
            failure = safeMessage(e);
            System.out.println("[QuasaFen] Exact game-frame processing failed: " + failure);
        } finally {
            if (pixels != null) releasePixels(pixels);
            releaseSlot(job.slot);
        }
    }

    /**
     * Clears busy and then decrements inFlight, which makes the slot claimable again by
     * acquireFreeSlot.
     */
    private static void releaseSlot(int index) {
        Slot slot = slots[index];
        try {
            if (slot.copyFence != 0) {
                GL32.glDeleteSync(slot.copyFence);
                slot.copyFence = 0;
            }
        } catch (Throwable ignored) {}
        slot.busy.set(false);
        inFlight.decrementAndGet();
    }

    /**
     * Keeps an array only if it matches the current frame size; offer discards it when four are
     * already pooled.
     */
    private static void releasePixels(byte[] pixels) {
        if (pixels == null) return;
        int expected = pixelPoolBytes;
        if (expected <= 0 || pixels.length != expected) return;
        pixelPool.offer(pixels);
    }

    /**
     * Waits in 5 ms slices with the flush bit set so pending commands are submitted; any other
     * result, including a timeout, waits again.
     */
    private static void waitForFence(long fence) {
        for (;;) {
            int result = GL32.glClientWaitSync(fence, GL_SYNC_FLUSH_COMMANDS_BIT, 5_000_000L);
            if (result == GL_ALREADY_SIGNALED || result == GL_CONDITION_SATISFIED) return;
        }
    }

    /**
     * Clamps to at least 2, then clears the low bit: 7 becomes 6, while 1 and 0 become 2.
     */
    private static int even(int value) {
        return Math.max(2, value) & ~1;
    }

    /**
     * E.g. "IllegalStateException: PBO map returned null"; a blank message leaves only the class
     * name.
     */
    private static String safeMessage(Throwable e) {
        String message = e.getMessage();
        return e.getClass().getSimpleName() + (message == null || message.isBlank() ? "" : ": " + message);
    }

    /**
     * Carries a claimed slot, its snapshot size, the even output size, the timestamp and the
     * target encoder from the render thread to the worker.
     */
    private record Job(int slot, int srcWidth, int srcHeight, int outWidth, int outHeight,
                       long timestampMicros, StreamProcess encoder) {}

    /**
     * A readback the GPU may still be writing: which PBO, how many bytes, and the fence that
     * signals completion.
     */
    private record PendingRead(Job job, int pboIndex, int bytes, long readFence) {}

    /**
     * The render thread sets busy and the worker clears it; GL names are written in
     * ensureMainResources and read by the worker, hence volatile.
     */
    private static final class Slot {
        final AtomicBoolean busy = new AtomicBoolean(false);
        volatile int texture;
        volatile int copyFbo;
        volatile long copyFence;
    }

    /**
     * Objects created and used only on the worker thread, so these fields need no synchronization.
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
         * Resizes the renderbuffer and reattaches it only when the output size changes; an
         * incomplete framebuffer throws, which is reported as a failed readback submit.
         */
        void ensure(int w, int h) {
            if (w == width && h == height) return;
            GL30.glBindRenderbuffer(GL_RENDERBUFFER, scaleRenderbuffer);
            GL30.glRenderbufferStorage(GL_RENDERBUFFER, GL_RGBA8, w, h);
            GL30.glBindRenderbuffer(GL_RENDERBUFFER, 0);
            GL30.glBindFramebuffer(GL_DRAW_FRAMEBUFFER, scaleFbo);
            GL30.glFramebufferRenderbuffer(GL_DRAW_FRAMEBUFFER, GL_COLOR_ATTACHMENT0,
                    GL_RENDERBUFFER, scaleRenderbuffer);
            int status = GL30.glCheckFramebufferStatus(GL_DRAW_FRAMEBUFFER);
            GL30.glBindFramebuffer(GL_DRAW_FRAMEBUFFER, 0);
            if (status != GL_FRAMEBUFFER_COMPLETE) {
                throw new IllegalStateException("worker scale framebuffer incomplete: 0x" + Integer.toHexString(status));
            }
            width = w;
            height = h;
        }

        /**
         * Hands out buffers round-robin 0, 1, 2, 0, and reallocates all of them, restarting at 0,
         * when the byte count changes. Because workerLoop keeps at most three reads outstanding,
         * the buffer picked is never one still awaiting finishReadback.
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
            int selected = nextPbo;
            nextPbo = (nextPbo + 1) % pbos.length;
            return selected;
        }
    }
}
