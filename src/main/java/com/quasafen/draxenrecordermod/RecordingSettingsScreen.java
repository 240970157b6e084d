/*
 * Settings screen with one colour-mode selector and a button leading to the mod's full NeoForge
 * configuration screen. The chosen profile id lives in a field: it is loaded from RecorderConfig,
 * changed by the cycle button, and written back by save(). save() runs both on closing and before
 * opening the Advanced screen, so that screen sees the pending choice. init builds the layout,
 * registers its widgets as renderables, and arranges them.
 */
package com.quasafen.draxenrecordermod;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.layouts.HeaderAndFooterLayout;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;

public final class RecordingSettingsScreen extends Screen {
    private final Screen parent;
    private HeaderAndFooterLayout layout;
    private String colorProfile;

    public RecordingSettingsScreen(Screen parent) {
        super(Component.literal("Recording"));
        this.parent = parent;
        // Loaded in the constructor rather than in init, so a later run of init keeps the unsaved
        // choice.
        colorProfile = RecorderConfig.COLOR_PROFILE.get();
    }

    @Override
    protected void init() {
        // 32 and 38 are the header and footer heights in pixels.
        layout = new HeaderAndFooterLayout(this, 32, 38);
        layout.addTitleHeader(title, font);

        LinearLayout body = LinearLayout.vertical().spacing(8);
        body.defaultCellSetting().alignHorizontallyCenter();
        // Widgets are at most 320 px wide and keep 24 px free on each side of narrow screens; a
        // 300 px screen gives 252.
        int width = Math.min(320, this.width - 48);
        body.addChild(new StringWidget(width, 16, Component.literal("Recorded video appearance"), font).alignCenter());
        List<String> values = RecordingColorProfile.ids();
        body.addChild(CycleButton.builder((String value) -> Component.literal(RecordingColorProfile.fromId(value).displayName()))
                .withValues(values)
                .withInitialValue(values.contains(colorProfile) ? colorProfile : RecordingColorProfile.NEUTRAL.id())
                .create(0, 0, width, 22, Component.literal("Color Mode"), (button, value) -> colorProfile = value));
        body.addChild(new StringWidget(width, 28,
                Component.literal("Neutral is the smooth default. Exact Color and technical recording controls are under Advanced."), font)
                .alignCenter());
        body.addChild(Button.builder(Component.literal("Advanced Recording..."), button -> {
            // Saved first so the configuration screen, which returns to this one as its parent,
            // reads the current choice.
            save();
            if (minecraft != null) {
                minecraft.setScreen(new ConfigurationScreen(
                        ModList.get().getModContainerById(QuasaFen.MODID).orElseThrow(), this));
            }
        }).bounds(0, 0, width, 20).build());
        layout.addToContents(body);
        layout.addToFooter(Button.builder(CommonComponents.GUI_DONE, button -> onClose()).width(200).build());
        // Arranging the layout only positions its children; they must also be added as renderable
        // widgets to draw and take input.
        layout.visitWidgets(widget -> addRenderableWidget(widget));
        repositionElements();
    }

    @Override
    protected void repositionElements() {
        if (layout != null) layout.arrangeElements();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        save();
        if (minecraft != null) minecraft.setScreen(parent);
    }

    private void save() {
        // Normalised through fromId, so an unrecognised value is stored as NEUTRAL's id.
        RecorderConfig.COLOR_PROFILE.set(RecordingColorProfile.fromId(colorProfile).id());
    }
}
