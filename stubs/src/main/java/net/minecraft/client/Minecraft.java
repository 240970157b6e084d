// Stand-in for Minecraft's client: a GLFW window with a real GL context, a world, the open screen and the frame loop.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWVidMode;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL30;

public class Minecraft {
    private static final long TICK_NANOS = 50_000_000L;
    private static final long FRAME_NANOS = 1_000_000_000L / 100;
    private static Minecraft instance;

    /**
     * Starts non-null, so the game begins inside a world, whereas Minecraft's level is null until
     * one is joined.
     */
    public volatile Object level = new Object();
    public final Gui gui = new Gui();
    public volatile Screen screen;
    public final File gameDirectory;
    public final Options options = new Options();
    public final Font font = new Font();
    public volatile long ticks;
    private final Window window = new Window();
    private final RenderTarget mainRenderTarget = new RenderTarget();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final long handle;
    private final int windowedWidth;
    private final int windowedHeight;
    private final long startNanos = System.nanoTime();
    private volatile boolean running = true;
    private int guiScale = 1;

    /**
     * Takes its size and fullscreen flag directly, unlike Minecraft, whose constructor takes a
     * GameConfig.
     */
    public Minecraft(File gameDirectory, int width, int height, boolean fullscreen) {
        instance = this;
        this.gameDirectory = gameDirectory;
        this.windowedWidth = width;
        this.windowedHeight = height;
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not start (is DISPLAY set?)");
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        handle = GLFW.glfwCreateWindow(width, height, "Minecraft* 1.21.1 (stand-in)", 0L, 0L);
        if (handle == 0L) throw new IllegalStateException("No GL 3.2 core context");
        GLFW.glfwMakeContextCurrent(handle);
        GL.createCapabilities();
        GLFW.glfwSwapInterval(0);
        GLFW.glfwSetKeyCallback(handle, (window, key, scancode, action, mods) -> {
            if (action != GLFW.GLFW_REPEAT) KeyMapping.set(key, action == GLFW.GLFW_PRESS);
            if (key == GLFW.GLFW_KEY_ESCAPE && action == GLFW.GLFW_PRESS && screen != null) screen.onClose();
        });
        if (fullscreen) setFullscreen(true);
        resizeIfNeeded();
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    /**
     * Any open pause screen counts here, whereas Minecraft also requires a singleplayer game that
     * is not opened to LAN.
     */
    public boolean isPaused() {
        Screen open = screen;
        return open != null && open.isPauseScreen();
    }

    /**
     * The outgoing screen gets no removed() call here, unlike Minecraft's setScreen.
     */
    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) screen.init(this, guiWidth(), guiHeight());
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void setFullscreen(boolean fullscreen) {
        long monitor = GLFW.glfwGetPrimaryMonitor();
        GLFWVidMode mode = GLFW.glfwGetVideoMode(monitor);
        if (fullscreen) GLFW.glfwSetWindowMonitor(handle, monitor, 0, 0, mode.width(), mode.height(), mode.refreshRate());
        else GLFW.glfwSetWindowMonitor(handle, 0L, 0, 0, windowedWidth, windowedHeight, GLFW.GLFW_DONT_CARE);
        window.fullscreen = fullscreen;
    }

    public void stop() {
        running = false;
    }

    /** Runs frames until stop() or the window closes. */
    public void run() {
        long nextTick = System.nanoTime();
        while (running && !GLFW.glfwWindowShouldClose(handle)) {
            long frameStart = System.nanoTime();
            GLFW.glfwPollEvents();
            for (Runnable task; (task = tasks.poll()) != null; ) task.run();
            resizeIfNeeded();
            for (int i = 0; i < 10 && frameStart >= nextTick; i++, nextTick += TICK_NANOS) {
                NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
                ticks++;
            }
            nextTick = Math.max(nextTick, frameStart - TICK_NANOS);
            renderFrame();
            long sleep = FRAME_NANOS - (System.nanoTime() - frameStart);
            if (sleep > 0) {
                try {
                    Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
                } catch (InterruptedException e) {
                    running = false;
                }
            }
        }
        GLFW.glfwDestroyWindow(handle);
    }

    private void renderFrame() {
        RenderTarget target = mainRenderTarget;
        target.bindWrite();
        GuiGraphics graphics = new GuiGraphics(1, target.height);
        // Sky blue top half, grass green bottom half, and a white square moving left to right.
        graphics.fill(0, 0, target.width, target.height / 2, 0xFF4A90E2);
        graphics.fill(0, target.height / 2, target.width, target.height, 0xFF3C8C28);
        int size = target.height / 6;
        double phase = ((System.nanoTime() - startNanos) % 4_000_000_000L) / 4_000_000_000.0;
        int x = (int) (phase * (target.width - size));
        graphics.fill(x, target.height / 4 - size / 2, x + size, target.height / 4 + size / 2, 0xFFFFFFFF);
        Screen open = screen;
        if (open != null) open.render(new GuiGraphics(guiScale, target.height), -1, -1, 0f);
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post());
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, target.frameBufferId);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, 0);
        GL30.glBlitFramebuffer(0, 0, target.width, target.height, 0, 0, target.width, target.height,
                GL30.GL_COLOR_BUFFER_BIT, GL30.GL_NEAREST);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        GLFW.glfwSwapBuffers(handle);
    }

    private void resizeIfNeeded() {
        int[] width = new int[1];
        int[] height = new int[1];
        GLFW.glfwGetFramebufferSize(handle, width, height);
        if (width[0] <= 0 || height[0] <= 0 || width[0] == mainRenderTarget.width && height[0] == mainRenderTarget.height) return;
        mainRenderTarget.resize(width[0], height[0]);
        // The automatic GUI scale: the largest that keeps at least 320x240 GUI pixels.
        guiScale = 1;
        while (width[0] / (guiScale + 1) >= 320 && height[0] / (guiScale + 1) >= 240) guiScale++;
        if (screen != null) screen.resize(this, guiWidth(), guiHeight());
    }

    private int guiWidth() {
        return mainRenderTarget.width / guiScale;
    }

    private int guiHeight() {
        return mainRenderTarget.height / guiScale;
    }
}
