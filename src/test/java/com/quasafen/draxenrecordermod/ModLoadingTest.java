/*
 * Starts the game with targetFps set to 30 and checks what loading the mod sets up. Its four key
 * mappings must appear in order with their default keys, RecorderConfig.SPEC must be registered as
 * the client config, defaults must be written to the config file, and the settings hub must open.
 */
package com.quasafen.draxenrecordermod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class ModLoadingTest {
    @Test
    void loadsKeysConfigAndSettingsHub() throws Exception {
        TestGame test = TestGame.start("targetFps = 30");
        List<KeyMapping> keys = test.game.minecraft().options.keyMappings;
        assertEquals(List.of("key.quasafen.toggle_recording", "key.quasafen.toggle_pause", "key.quasafen.open_settings", "key.quasafen.toggle_stream"),
                keys.stream().map(KeyMapping::getName).toList());
        assertEquals(List.of(GLFW.GLFW_KEY_F9, GLFW.GLFW_KEY_F10, GLFW.GLFW_KEY_F8, GLFW.GLFW_KEY_F7),
                keys.stream().map(KeyMapping::getKey).toList());
        // This is an identity comparison: the registered client config must be this very spec
        // object.
        assertTrue(ModList.get().getModContainerById(QuasaFen.MODID).orElseThrow().getConfigs().get(ModConfig.Type.CLIENT) == RecorderConfig.SPEC);
        assertEquals(30, RecorderConfig.TARGET_FPS.get());
        assertTrue(test.config().contains("streamEncoder = \"AUTO\""));
        String hub = test.run("config", "screen");
        assertTrue(hub.contains("[screen] Draxen Recorder") && hub.contains("Streaming"), hub);
        // F8 with the hub already open leaves a single screen, so one close clears it.
        assertTrue(test.run("press F8", "close", "screen").contains("[screen] none"));
    }
}
