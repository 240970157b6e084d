/*
 * Shows the top-level settings menu: a title header, a tagline, buttons that open the Recording,
 * Audio and Streaming screens and NeoForge's generic ConfigurationScreen for this mod, and a Done
 * footer. Each sub-screen receives this screen as its parent, so leaving one returns here. init
 * builds the widgets inside a HeaderAndFooterLayout, registers them through visitWidgets, and
 * positions them by arranging the layout.
 */
package com.quasafen.draxenrecordermod;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.layouts.HeaderAndFooterLayout;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;

public final class RecorderSettingsScreen extends Screen {
    private final Screen parent;
    private HeaderAndFooterLayout layout;

    public RecorderSettingsScreen(Screen parent) {
        super(Component.literal("Draxen Recorder"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        layout = new HeaderAndFooterLayout(this, 32, 38);
        layout.addTitleHeader(title, font);

        LinearLayout content = LinearLayout.vertical().spacing(8);
        content.defaultCellSetting().alignHorizontallyCenter();
        // Button width is capped at 300 and shrinks to leave 24 px on each side of narrow windows.
        int width = Math.min(300, this.width - 48);
        content.addChild(new StringWidget(width, 18, Component.literal("Record. Stream. Keep it simple."), font).alignCenter());
        content.addChild(Button.builder(Component.literal("Recording"), button -> {
            if (minecraft != null) minecraft.setScreen(new RecordingSettingsScreen(this));
        }).bounds(0, 0, width, 24).build());
        content.addChild(Button.builder(Component.literal("Audio"), button -> {
            if (minecraft != null) minecraft.setScreen(new AudioSettingsScreen(this));
        }).bounds(0, 0, width, 24).build());
        content.addChild(Button.builder(Component.literal("Streaming"), button -> {
            if (minecraft != null) minecraft.setScreen(new StreamingSettingsScreen(this));
        }).bounds(0, 0, width, 24).build());
        content.addChild(Button.builder(Component.literal("Advanced"), button -> {
            if (minecraft != null) {
                // orElseThrow throws if no mod container is registered under MODID.
                minecraft.setScreen(new ConfigurationScreen(ModList.get().getModContainerById(QuasaFen.MODID).orElseThrow(), this));
            }
        }).bounds(0, 0, width, 20).build());

        layout.addToContents(content);
        layout.addToFooter(Button.builder(CommonComponents.GUI_DONE, button -> onClose()).width(200).build());
        // Only widgets registered through addRenderableWidget are drawn and receive input.
        layout.visitWidgets(widget -> addRenderableWidget(widget));
        repositionElements();
    }

    @Override
    protected void repositionElements() {
        // layout exists only after init has run.
        if (layout != null) layout.arrangeElements();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Drawn after super.render so it appears on top, 52 px above the bottom edge and clear of
        // the 38 px footer.
        graphics.drawCenteredString(font, Component.literal("F7 Stream  •  F9 Record  •  F10 Pause"), width / 2, height - 52, 0x8C8C8C);
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one.
        if (minecraft != null) minecraft.setScreen(parent);
    }
}
