/*
 * Client-only entry point that registers the settings screen factory, four key mappings, and
 * listeners for the client tick and the end of each rendered frame. Each tick it edge-detects the
 * record, pause, stream and settings keys, allowing recording and streaming only one at a time.
 * After every frame both controllers get a chance to capture. Logging out stops both and clears
 * the recording latch.
 */
package com.quasafen.draxenrecordermod;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

@Mod(value = QuasaFen.MODID, dist = Dist.CLIENT)
@EventBusSubscriber(modid = QuasaFen.MODID, value = Dist.CLIENT)
public class QuasaFenClient {
    private static final String CATEGORY = "key.categories.quasafen";

    // Defaults: F9 record, F10 pause, F8 settings, F7 stream.
    private static final KeyMapping TOGGLE_RECORDING = new KeyMapping("key.quasafen.toggle_recording", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_F9, CATEGORY);
    private static final KeyMapping TOGGLE_PAUSE = new KeyMapping("key.quasafen.toggle_pause", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_F10, CATEGORY);
    private static final KeyMapping OPEN_SETTINGS = new KeyMapping("key.quasafen.open_settings", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_F8, CATEGORY);
    private static final KeyMapping TOGGLE_STREAM = new KeyMapping("key.quasafen.toggle_stream", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_F7, CATEGORY);

    /**
     * Both controllers are static, shared by the tick handler, the frame handler and the logout
     * handler.
     */
    private static final RecorderController CONTROLLER = new RecorderController();
    private static final StreamController STREAM_CONTROLLER = new StreamController();
    /**
     * Key states from the previous tick. An action fires only on the tick a key goes from up to
     * down, so holding a key triggers it once.
     */
    private static boolean recordingKeyWasDown;
    private static boolean pauseKeyWasDown;
    private static boolean settingsKeyWasDown;
    private static boolean streamKeyWasDown;
    /**
     * True only after a key press left the controller recording. While it is set, the next press
     * stops recording; failure and logout clear it.
     */
    private static boolean userSessionLatched;

    public QuasaFenClient(IEventBus modEventBus, ModContainer modContainer) {
        modContainer.registerExtensionPoint(IConfigScreenFactory.class, (container, parent) -> new RecorderSettingsScreen(parent));
        modEventBus.addListener(QuasaFenClient::registerKeyMappings);
        NeoForge.EVENT_BUS.addListener(QuasaFenClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(QuasaFenClient::onRenderFramePost);
    }

    private static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(TOGGLE_RECORDING);
        event.register(TOGGLE_PAUSE);
        event.register(OPEN_SETTINGS);
        event.register(TOGGLE_STREAM);
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        boolean recordingKeyDown = TOGGLE_RECORDING.isDown();
        if (recordingKeyDown && !recordingKeyWasDown) {
            try {
                if (userSessionLatched) {
                    QuasaFen.LOGGER.info("Recording toggle pressed: STOP");
                    CONTROLLER.stop();
                    userSessionLatched = false;
                    overlay("quasafen.message.stopped");
                } else {
                    if (STREAM_CONTROLLER.isStreaming()) {
                        overlay("quasafen.message.record_stop_stream_first");
                        // The return skips the pause, stream and settings checks for this tick.
                        // The previous key state is updated first so the held key does not fire
                        // again next tick.
                        recordingKeyWasDown = recordingKeyDown;
                        return;
                    }
                    QuasaFen.LOGGER.info("Recording toggle pressed: START");
                    String result = CONTROLLER.start(Minecraft.getInstance(), RecorderConfig.snapshot());
                    // start returns a message key that is shown either way, but the latch is set
                    // only if recording actually began.
                    if (CONTROLLER.isRecording()) userSessionLatched = true;
                    overlay(result);
                }
            } catch (Throwable error) {
                QuasaFen.LOGGER.error("Recorder toggle failed", error);
                // After any failure the controller is stopped and the latch cleared, so the next
                // press tries a fresh start.
                CONTROLLER.stop();
                userSessionLatched = false;
                overlay("quasafen.message.recorder_failed");
            }
        }
        recordingKeyWasDown = recordingKeyDown;

        boolean pauseKeyDown = TOGGLE_PAUSE.isDown();
        // Pause reacts only while recording. togglePause returns the new paused state.
        if (pauseKeyDown && !pauseKeyWasDown && CONTROLLER.isRecording()) {
            boolean paused = CONTROLLER.togglePause();
            overlay(paused ? "quasafen.message.paused" : "quasafen.message.resumed");
        }
        pauseKeyWasDown = pauseKeyDown;

        boolean streamKeyDown = TOGGLE_STREAM.isDown();
        if (streamKeyDown && !streamKeyWasDown) {
            try {
                if (STREAM_CONTROLLER.isStreaming()) {
                    STREAM_CONTROLLER.stop();
                    overlay("quasafen.message.stream_stopped");
                } else if (CONTROLLER.isRecording()) {
                    overlay("quasafen.message.stream_stop_recording_first");
                } else {
                    // Starting a stream passes both the streaming and the recorder snapshots, and
                    // the returned message key is shown.
                    overlay(STREAM_CONTROLLER.start(Minecraft.getInstance(), RecorderConfig.streamingSnapshot(), RecorderConfig.snapshot()));
                }
            } catch (Throwable error) {
                QuasaFen.LOGGER.error("Stream toggle failed", error);
                STREAM_CONTROLLER.stop();
                overlay("quasafen.message.stream_failed");
            }
        }
        streamKeyWasDown = streamKeyDown;

        boolean settingsKeyDown = OPEN_SETTINGS.isDown();
        if (settingsKeyDown && !settingsKeyWasDown) {
            Minecraft minecraft = Minecraft.getInstance();
            // A second settings screen is never stacked on an open one. The current screen becomes
            // its parent, so closing returns there.
            if (!(minecraft.screen instanceof RecorderSettingsScreen)) {
                minecraft.setScreen(new RecorderSettingsScreen(minecraft.screen));
            }
        }
        settingsKeyWasDown = settingsKeyDown;
    }

    private static void onRenderFramePost(RenderFrameEvent.Post event) {
        try {
            // Both captures share one try block, so if the recorder capture throws, the stream
            // capture is skipped for that frame. Either way, capture runs again on the next frame.
            CONTROLLER.captureFrame(Minecraft.getInstance());
            STREAM_CONTROLLER.captureFrame(Minecraft.getInstance());
        } catch (Throwable error) {
            QuasaFen.LOGGER.error("Recorder frame capture failed (will continue recording)", error);
            overlay("quasafen.message.capture_failed");
        }
    }

    /**
     * Takes a translation key and shows it as the action-bar overlay, doing nothing while the GUI
     * is not yet created.
     */
    private static void overlay(String key) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.gui != null) minecraft.gui.setOverlayMessage(Component.translatable(key), false);
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Stops both controllers and clears the latch, so the first record press after rejoining
        // starts a new recording.
        CONTROLLER.stop();
        STREAM_CONTROLLER.stop();
        userSessionLatched = false;
    }
}
