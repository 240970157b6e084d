/*
 * Entry point constructed on both sides. It registers the recorder configuration as a client
 * config and adds a common-setup listener that only logs that the mod loaded.
 */
package com.quasafen.draxenrecordermod;

import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

import org.slf4j.Logger;

@Mod(QuasaFen.MODID)
public class QuasaFen {
    public static final String MODID = "quasafen";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * This entry point loads on both sides; client-only setup lives in QuasaFenClient.
     */
    public QuasaFen(IEventBus modEventBus, ModContainer modContainer) {
        modEventBus.addListener(this::commonSetup);
        // As a CLIENT config, RecorderConfig.SPEC holds per-client values, which the settings
        // screens and recorder read through RecorderConfig.
        modContainer.registerConfig(ModConfig.Type.CLIENT, RecorderConfig.SPEC);
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        LOGGER.info("Draxen Recorder loaded");
    }
}
