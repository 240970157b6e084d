/*
 * Lets the player edit microphone and game-audio recording settings, holding edits in fields
 * copied from RecorderConfig at construction and writing them back through save() on close or
 * before a device refresh. The device pickers start with a single blank entry. init() launches one
 * asynchronous device scan; when it finishes, the lists are replaced and the widgets are rebuilt
 * on the client thread if this screen is still shown. Each volume slider maps its 0–1 position
 * onto a 0–2 volume.
 */
package com.quasafen.draxenrecordermod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.layouts.HeaderAndFooterLayout;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * Separate audio page.
 *
 * Top section: microphone.
 * Bottom section: game/system audio.
 */
public final class AudioSettingsScreen extends Screen {
    /**
     * Screen that onClose returns to.
     */
    private final Screen parent;
    private HeaderAndFooterLayout layout;

    /**
     * Working copies of the config values. The widget callbacks write only these fields, and
     * nothing reaches RecorderConfig until save() runs.
     */
    private boolean enableMicrophone;
    private String microphoneName;
    private String gameAudioName;
    private double microphoneVolume;
    private double gameAudioVolume;

    /**
     * Each list starts as one blank entry so the cycle buttons have a value before the first scan
     * finishes. The scan callbacks replace these lists wholesale.
     */
    private List<String> inputDevices = new ArrayList<>(List.of(""));
    private List<String> outputDevices = new ArrayList<>(List.of(""));
    /**
     * deviceScanStarted is true while a scan is in flight, and deviceScanComplete is set once the
     * output callback has run. Together they stop init() from rescanning when a finished scan
     * rebuilds the widgets.
     */
    private boolean deviceScanStarted;
    private boolean deviceScanComplete;

    public AudioSettingsScreen(Screen parent) {
        super(Component.literal("Audio"));
        this.parent = parent;
        this.enableMicrophone = RecorderConfig.ENABLE_MICROPHONE.get();
        this.microphoneName = RecorderConfig.MICROPHONE_NAME.get();
        this.gameAudioName = RecorderConfig.GAME_AUDIO_NAME.get();
        this.microphoneVolume = RecorderConfig.MICROPHONE_VOLUME.get();
        this.gameAudioVolume = RecorderConfig.GAME_AUDIO_VOLUME.get();
    }

    @Override
    protected void init() {
        // Only the first init() starts a scan. rebuildWidgets() after a finished scan calls init()
        // again, and without this check each rebuild would launch another scan.
        if (!deviceScanComplete && !deviceScanStarted) refreshDeviceLists();

        // The header is 28 pixels high and the footer 38.
        layout = new HeaderAndFooterLayout(this, 28, 38);
        layout.addTitleHeader(this.title, this.font);

        LinearLayout body = LinearLayout.vertical().spacing(3);
        body.defaultCellSetting().alignHorizontallyCenter();
        // The column is capped at 380 pixels and otherwise leaves a 20-pixel margin on each side,
        // so a 300-wide screen gives 260.
        int width = Math.min(380, this.width - 40);


        // Microphone section.
        body.addChild(new StringWidget(width, 10, Component.literal("Microphone"), this.font).alignCenter());
        body.addChild(CycleButton.onOffBuilder(enableMicrophone)
                .create(0, 0, width, 20, Component.literal("Record Microphone"), (button, value) -> enableMicrophone = value));

        // A saved microphone missing from the scan is appended, so normalizeInitial finds it and
        // the picker keeps showing it.
        List<String> inputs = preserveSelected(inputDevices, microphoneName);
        body.addChild(CycleButton.builder((String value) -> Component.literal(trimDevice(AudioDevices.displayInputName(value))))
                .withValues(inputs)
                .withInitialValue(normalizeInitial(inputs, microphoneName))
                .create(0, 0, width, 20, Component.literal("Input Device"), (button, value) -> microphoneName = value));

        // Because input is true, this slider's applyValue writes back to microphoneVolume.
        body.addChild(new VolumeSlider(0, 0, width, 20, microphoneVolume, true));

        // Game Audio section.
        body.addChild(new StringWidget(width, 10, Component.literal("Game Audio"), this.font).alignCenter());

        List<String> outputs = preserveSelected(outputDevices, gameAudioName);
        body.addChild(CycleButton.builder((String value) -> Component.literal(trimDevice(AudioDevices.displayOutputName(value))))
                .withValues(outputs)
                .withInitialValue(normalizeInitial(outputs, gameAudioName))
                .create(0, 0, width, 20, Component.literal("Output Device"), (button, value) -> gameAudioName = value));

        body.addChild(new VolumeSlider(0, 0, width, 20, gameAudioVolume, false));

        // The label is fixed when the widgets are built. On the first init the scan has just
        // started, so it shows the scanning text, and after the scan's rebuild it shows Refresh
        // Devices. A click saves the current choices first, then clears both flags so
        // refreshDeviceLists passes its guard.
        body.addChild(Button.builder(Component.literal(deviceScanStarted ? "Scanning Audio Devices..." : "Refresh Devices"), button -> {
            save();
            deviceScanComplete = false;
            deviceScanStarted = false;
            refreshDeviceLists();
        }).bounds(0, 0, width, 20).build());

        layout.addToContents(body);
        layout.addToFooter(Button.builder(CommonComponents.GUI_DONE, button -> onClose()).width(200).build());
        // Every widget in the layout is registered here so it renders and receives input;
        // arranging then places them.
        layout.visitWidgets(widget -> addRenderableWidget(widget));
        repositionElements();
    }

    /**
     * Starts one asynchronous enumeration, and a call made while one is in flight returns at once.
     * Inputs keep the saved microphone via preserveSelected, while an unlisted game-audio name is
     * dropped to blank. Only the output callback marks the scan complete and triggers the rebuild.
     */
    private void refreshDeviceLists() {
        if (deviceScanStarted) return;

        deviceScanStarted = true;
        deviceScanComplete = false;
        AudioDevices.enumerateDevicesAsync(inputs -> {
            inputDevices = preserveSelected(inputs, microphoneName);
        }, outputs -> {
            // Null or empty results still give a one-entry blank list so the output picker has a
            // value.
            List<String> safeOutputs = new ArrayList<>(outputs == null ? List.of() : outputs);
            if (safeOutputs.isEmpty()) safeOutputs.add("");
            // Unlike the microphone, a saved output that is not in the new list is reset to blank
            // rather than kept.
            if (gameAudioName == null || !safeOutputs.contains(gameAudioName)) gameAudioName = "";
            outputDevices = safeOutputs;
            deviceScanComplete = true;
            deviceScanStarted = false;

            if (this.minecraft != null) {
                // The rebuild is queued on the client thread and skipped if the player has left
                // this screen in the meantime.
                this.minecraft.execute(() -> {
                    if (this.minecraft.screen == this) this.rebuildWidgets();
                });
            }
        });
    }

    /**
     * Keep the saved device selected even if the OS did not return it in the
     * latest scan.
     */
    private static List<String> preserveSelected(List<String> devices, String selected) {
        // Copies the list, so the caller's list is left unchanged. Devices [A, B] with selected C
        // give [A, B, C], while a null or blank selection adds nothing.
        List<String> result = new ArrayList<>(devices == null ? List.of() : devices);
        if (result.isEmpty()) result.add("");
        if (selected != null && !selected.isBlank() && !result.contains(selected)) result.add(selected);
        return result;
    }

    /**
     * A null value is treated as blank. If that value is absent from the list, the first entry is
     * chosen instead.
     */
    private static String normalizeInitial(List<String> values, String value) {
        String selected = value == null ? "" : value;
        return values.contains(selected) ? selected : values.getFirst();
    }

    /**
     * Names over 48 characters keep their first 45 plus three dots, so the label never exceeds 48
     * characters.
     */
    private static String trimDevice(String name) {
        if (name == null) return "";
        return name.length() <= 48 ? name : name.substring(0, 45) + "...";
    }

    /**
     * A slider whose 0–1 position stands for a volume of 0–2. A stored 1.5 starts at 0.75 and
     * reads 150%. The input flag picks which working field and label it uses.
     */
    private final class VolumeSlider extends AbstractSliderButton {
        private final boolean input;

        VolumeSlider(int x, int y, int width, int height, double value, boolean input) {
            super(x, y, width, height, Component.empty(), value / 2.0);
            this.input = input;
            // Called here so the label shows the percentage before the first drag.
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            int percent = (int) Math.round(sliderValue() * 100.0);
            setMessage(Component.literal((input ? "Mic Volume: " : "Game Volume: ") + percent + "%"));
        }

        @Override
        protected void applyValue() {
            double volume = sliderValue();
            if (input) microphoneVolume = volume;
            else gameAudioVolume = volume;
        }

        private double sliderValue() {
            return value * 2.0;
        }
    }

    /**
     * Limits a saved volume to the range 0–2, so 2.4 is stored as 2.0 and -0.1 as 0.0.
     */
    private static double clampVolume(double value) {
        return Math.max(0.0, Math.min(2.0, value));
    }

    @Override
    protected void repositionElements() {
        // Guards against calls made before init() has created the layout.
        if (layout != null) layout.arrangeElements();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        // Saves before leaving, so edits persist without a separate apply step.
        save();
        if (this.minecraft != null) this.minecraft.setScreen(this.parent);
    }

    private void save() {
        RecorderConfig.ENABLE_MICROPHONE.set(enableMicrophone);
        // Game audio is switched on every time this screen saves, whatever its earlier value.
        RecorderConfig.ENABLE_GAME_AUDIO.set(true);
        // Null names are stored as blank strings.
        RecorderConfig.MICROPHONE_NAME.set(microphoneName == null ? "" : microphoneName);
        RecorderConfig.GAME_AUDIO_NAME.set(gameAudioName == null ? "" : gameAudioName);
        RecorderConfig.MICROPHONE_VOLUME.set(clampVolume(microphoneVolume));
        RecorderConfig.GAME_AUDIO_VOLUME.set(clampVolume(gameAudioVolume));
    }
}
