/*
 * Screen for editing the FFmpeg path, the encoder and the video and audio bitrates. The
 * constructor copies the current config into fields, and the widgets built in init change only
 * those fields. onClose writes all four values back to RecorderConfig, asks a
 * StreamingSettingsScreen parent to refresh, and returns to the parent, so leaving through onClose
 * always saves.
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

/** FFmpeg and bitrate settings. */
public final class StreamingAdvancedSettingsScreen extends Screen {
    private final Screen parent;
    private HeaderAndFooterLayout layout;
    private EditBox ffmpegBox;
    /**
     * Pending choices live in fields rather than widgets, so they survive when init runs again and
     * rebuilds every widget.
     */
    private int bitrate;
    private int audioBitrate;
    private String encoder;

    public StreamingAdvancedSettingsScreen(Screen parent) {
        super(Component.literal("Advanced Streaming"));
        this.parent = parent;
        this.bitrate = RecorderConfig.STREAM_BITRATE_KBPS.get();
        this.audioBitrate = RecorderConfig.STREAM_AUDIO_BITRATE_KBPS.get();
        this.encoder = RecorderConfig.STREAM_ENCODER.get();
    }

    @Override
    protected void init() {
        layout = new HeaderAndFooterLayout(this, 30, 38);
        layout.addTitleHeader(this.title, this.font);
        LinearLayout content = LinearLayout.vertical().spacing(7);
        content.defaultCellSetting().alignHorizontallyCenter();
        // Capped at 410 pixels, leaving 20 pixels on each side in narrow windows.
        int width = Math.min(410, this.width - 40);

        content.addChild(new StringWidget(width, 12, Component.literal("FFmpeg"), this.font).alignCenter());
        ffmpegBox = new EditBox(this.font, 0, 0, width, 20, Component.literal("FFmpeg Path"));
        ffmpegBox.setMaxLength(1024);
        ffmpegBox.setValue(RecorderConfig.STREAM_FFMPEG_PATH.get());
        ffmpegBox.setHint(Component.literal("Leave blank if ffmpeg is in Windows PATH"));
        content.addChild(ffmpegBox);

        List<String> encoders = List.of("AUTO", "NVIDIA", "AMD", "INTEL", "SOFTWARE");
        // A stored encoder outside these five is shown as AUTO.
        String initialEncoder = encoders.contains(encoder) ? encoder : "AUTO";
        content.addChild(CycleButton.builder((String value) -> Component.literal(value))
                .withValues(encoders)
                .withInitialValue(initialEncoder)
                .create(0,0,width,20, Component.literal("Encoder"), (button, value) -> encoder = value));

        List<Integer> bitrates = List.of(2500, 4500, 6000, 8000);
        // Snaps the stored value to the nearest preset, e.g. 5000 becomes 4500 (500 away rather
        // than 1000).
        bitrate = closest(bitrates, bitrate);
        content.addChild(CycleButton.builder((Integer value) -> Component.literal(value + " kbps"))
                .withValues(bitrates)
                .withInitialValue(bitrate)
                .create(0,0,width,20, Component.literal("Video Bitrate"), (button, value) -> bitrate = value));

        List<Integer> audioRates = List.of(128, 160, 192, 256);
        audioBitrate = closest(audioRates, audioBitrate);
        content.addChild(CycleButton.builder((Integer value) -> Component.literal(value + " kbps"))
                .withValues(audioRates)
                .withInitialValue(audioBitrate)
                .create(0,0,width,20, Component.literal("Audio Bitrate"), (button, value) -> audioBitrate = value));

        layout.addToContents(content);
        layout.addToFooter(Button.builder(CommonComponents.GUI_DONE, button -> onClose()).width(200).build());
        layout.visitWidgets(widget -> addRenderableWidget(widget));
        repositionElements();
    }

    @Override protected void repositionElements() { if (layout != null) layout.arrangeElements(); }
    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { super.render(graphics, mouseX, mouseY, partialTick); }

    @Override public void onClose() {
        // The path is saved trimmed; if init never ran, a blank path is saved.
        RecorderConfig.STREAM_FFMPEG_PATH.set(ffmpegBox == null ? "" : ffmpegBox.getValue().trim());
        RecorderConfig.STREAM_BITRATE_KBPS.set(bitrate);
        RecorderConfig.STREAM_AUDIO_BITRATE_KBPS.set(audioBitrate);
        RecorderConfig.STREAM_ENCODER.set(encoder);
        if (parent instanceof StreamingSettingsScreen settings) settings.refreshFromAdvanced();
        if (minecraft != null) minecraft.setScreen(parent);
    }

    /**
     * Returns the first value with the smallest distance, so ties go to the earlier entry: 3500
     * gives 2500, not 4500. The list must not be empty.
     */
    private static int closest(List<Integer> values, int target) {
        int best = values.getFirst();
        int distance = Math.abs(best - target);
        for (Integer value : values) {
            int next = Math.abs(value - target);
            if (next < distance) { best = value; distance = next; }
        }
        return best;
    }
}
