/*
 * Builds a settings screen for the livestream URL, key and a quality preset, with resolution,
 * frame rate and bitrate held in fields copied from RecorderConfig when the screen is constructed.
 * The preset cycle button changes only those fields. save writes them and the trimmed text of both
 * edit boxes back to RecorderConfig. It runs before the overlay editor or advanced screen opens,
 * and on close, which then returns to the parent screen. refreshFromAdvanced re-reads only the
 * bitrate from config.
 */
package com.quasafen.draxenrecordermod;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.layouts.HeaderAndFooterLayout;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/** Streaming-only settings screen. */
public final class StreamingSettingsScreen extends Screen {
    private final Screen parent;
    private HeaderAndFooterLayout layout;
    private EditBox urlBox;
    private EditBox keyBox;
    /**
     * Working copies of the stream settings; presets change them, and they reach config only
     * through save.
     */
    private int streamWidth, streamHeight, streamFps, bitrate;

    public StreamingSettingsScreen(Screen parent) {
        super(Component.literal("Streaming"));
        this.parent = parent;
        streamWidth = RecorderConfig.STREAM_WIDTH.get();
        streamHeight = RecorderConfig.STREAM_HEIGHT.get();
        streamFps = RecorderConfig.STREAM_FPS.get();
        bitrate = RecorderConfig.STREAM_BITRATE_KBPS.get();
    }

    @Override
    protected void init() {
        layout = new HeaderAndFooterLayout(this, 30, 38);
        layout.addTitleHeader(title, font);
        LinearLayout content = LinearLayout.vertical().spacing(7);
        content.defaultCellSetting().alignHorizontallyCenter();
        // Rows are at most 400 pixels wide, with a 20-pixel margin on each side of narrow windows;
        // a 300-pixel-wide screen gives 260-pixel rows.
        int rowWidth = Math.min(400, width - 40);
        content.addChild(new StringWidget(rowWidth, 12, Component.literal("Connection"), font).alignCenter());
        urlBox = new EditBox(font, 0, 0, rowWidth, 20, Component.literal("RTMP URL"));
        urlBox.setMaxLength(512); urlBox.setValue(RecorderConfig.STREAM_URL.get());
        urlBox.setHint(Component.literal("RTMP server URL")); content.addChild(urlBox);
        keyBox = new EditBox(font, 0, 0, rowWidth, 20, Component.literal("Stream Key"));
        keyBox.setMaxLength(512); keyBox.setValue(RecorderConfig.STREAM_KEY.get());
        keyBox.setHint(Component.literal("Stream key")); content.addChild(keyBox);
        content.addChild(new StringWidget(rowWidth, 12, Component.literal("Quality"), font).alignCenter());
        List<String> presets = List.of("720p30", "720p60", "1080p30", "1080p60");
        // The initial value is derived from the current fields, so the button shows the stored
        // settings. Picking a value only rewrites the fields through applyPreset, which also
        // replaces any custom bitrate.
        content.addChild(CycleButton.builder((String v) -> Component.literal(presetLabel(v))).withValues(presets)
                .withInitialValue(currentPreset()).create(0, 0, rowWidth, 22, Component.literal("Preset"),
                        (b, v) -> applyPreset(v)));
        content.addChild(Button.builder(Component.literal("Overlay Editor..."), b -> {
            // Saving first lets the child screen read the edited values from config. It also keeps
            // typed text, because init reloads both boxes from config when this screen is shown
            // again.
            save();
            if (minecraft != null) minecraft.setScreen(new StreamOverlayEditorScreen(this));
        }).bounds(0, 0, rowWidth, 20).build());
        content.addChild(Button.builder(Component.literal("Advanced Streaming..."), b -> {
            save();
            if (minecraft != null) minecraft.setScreen(new StreamingAdvancedSettingsScreen(this));
        }).bounds(0, 0, rowWidth, 20).build());
        layout.addToContents(content);
        layout.addToFooter(Button.builder(CommonComponents.GUI_DONE, b -> onClose()).width(200).build());
        // Every widget in the layout must be registered here, or it is neither drawn nor given
        // input.
        layout.visitWidgets(widget -> addRenderableWidget(widget));
        repositionElements();
    }

    @Override
    protected void repositionElements() { if (layout != null) layout.arrangeElements(); }

    @Override
    public void render(GuiGraphics g, int mx, int my, float delta) {
        super.render(g, mx, my, delta);
        // The hint sits 52 pixels above the bottom edge, just above the 38-pixel footer, in grey.
        g.drawCenteredString(font, Component.literal("F7 starts / stops your livestream"), width / 2,
                height - 52, 0x8c8c8c);
    }

    @Override
    public void onClose() { save(); if (minecraft != null) minecraft.setScreen(parent); }

    private void save() {
        // The null checks cover save running before init has created the boxes; in that case the
        // URL and key are stored as empty strings.
        RecorderConfig.STREAM_URL.set(urlBox == null ? "" : urlBox.getValue().trim());
        RecorderConfig.STREAM_KEY.set(keyBox == null ? "" : keyBox.getValue().trim());
        RecorderConfig.STREAM_WIDTH.set(streamWidth);
        RecorderConfig.STREAM_HEIGHT.set(streamHeight);
        RecorderConfig.STREAM_FPS.set(streamFps);
        RecorderConfig.STREAM_BITRATE_KBPS.set(bitrate);
    }

    /**
     * Only the bitrate is re-read, so width, height and frame rate edited on this screen are kept.
     */
    void refreshFromAdvanced() {
        bitrate = RecorderConfig.STREAM_BITRATE_KBPS.get();
    }

    private String currentPreset() {
        // Either dimension at 1080p size counts as 1080p, and any rate below 60 maps to 30; for
        // example, 1920x800 at 50 fps gives "1080p30".
        boolean p1080 = streamWidth >= 1920 || streamHeight >= 1080;
        boolean fps60 = streamFps >= 60;
        if (p1080) return fps60 ? "1080p60" : "1080p30";
        return fps60 ? "720p60" : "720p30";
    }

    private void applyPreset(String preset) {
        switch (preset) {
            case "1080p60" -> { streamWidth = 1920; streamHeight = 1080; streamFps = 60; bitrate = 8000; }
            case "1080p30" -> { streamWidth = 1920; streamHeight = 1080; streamFps = 30; bitrate = 6000; }
            case "720p60" -> { streamWidth = 1280; streamHeight = 720; streamFps = 60; bitrate = 4500; }
            // The default branch covers "720p30" and any unrecognised value.
            default -> { streamWidth = 1280; streamHeight = 720; streamFps = 30; bitrate = 2500; }
        }
    }

    /**
     * Unknown keys get the 720p 30 FPS label, matching applyPreset's default.
     */
    private static String presetLabel(String preset) {
        return switch (preset) {
            case "1080p60" -> "1080p • 60 FPS";
            case "1080p30" -> "1080p • 30 FPS";
            case "720p60" -> "720p • 60 FPS";
            default -> "720p • 30 FPS";
        };
    }
}
