/*
 * Edits the chat overlay's YouTube settings on a layout object and saves it on close. The layout
 * is either passed in or loaded from StreamOverlayStore; the toggle and cycle buttons write into
 * it as soon as they change, while the two text fields are copied only in onClose. onClose also
 * turns chat on when there is a key and YouTubeLiveChatClient.extractVideoId gets a non-blank id
 * from the video field, then saves and returns to the parent screen. The nearest helpers snap
 * stored values onto the fixed choices each cycle button offers.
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

public final class YouTubeChatSettingsScreen extends Screen {
	private final Screen parent;
	private final StreamOverlayLayout layoutData;
	private HeaderAndFooterLayout screenLayout;
	private EditBox apiKeyBox;
	private EditBox videoBox;
	public YouTubeChatSettingsScreen(Screen parent) {
		this(parent, null);
	}
	public YouTubeChatSettingsScreen(Screen parent, StreamOverlayLayout layout) {
		super(Component.literal("YouTube Live Chat"));
		this.parent = parent;
		// With no layout given, the stored one is loaded, so edits are saved through the store in
		// both cases.
		this.layoutData = layout != null ? layout : StreamOverlayStore.load();
	}

	@Override
	protected void init() {
		// The header is 30 px tall and the footer 38 px; fields are at most 420 px wide and leave
		// 20 px on each side on narrow screens.
		this.screenLayout = new HeaderAndFooterLayout(this, 30, 38);
		this.screenLayout.addTitleHeader(this.title, this.font);
		LinearLayout content = LinearLayout.vertical().spacing(7);
		content.defaultCellSetting().alignHorizontallyCenter();
		int fieldWidth = Math.min(420, this.width - 40);

		content.addChild(new StringWidget(
			fieldWidth,
			12,
			Component.literal("Real comments • author names • profile pictures"),
			this.font
		).alignCenter());

		this.apiKeyBox = new EditBox(this.font, 0, 0, fieldWidth, 20, Component.literal("YouTube Data API Key"));
		this.apiKeyBox.setMaxLength(256);
		this.apiKeyBox.setValue(this.layoutData.youtubeApiKey);
		this.apiKeyBox.setHint(Component.literal("YouTube Data API v3 key"));
		content.addChild(this.apiKeyBox);

		this.videoBox = new EditBox(this.font, 0, 0, fieldWidth, 20, Component.literal("Live Video URL / ID"));
		this.videoBox.setMaxLength(512);
		this.videoBox.setValue(this.layoutData.youtubeVideo);
		this.videoBox.setHint(Component.literal("https://youtube.com/watch?v=... or video ID"));
		content.addChild(this.videoBox);

		// There is no cancel path: changes go into layoutData at once and are saved by onClose.
		content.addChild(CycleButton.onOffBuilder(this.layoutData.chatProfilePictures).create(
			0,
			0,
			fieldWidth,
			20,
			Component.literal("Profile Pictures"),
			(button, value) -> this.layoutData.chatProfilePictures = value
		));

		List<Integer> opacityValues = List.of(20, 40, 60, 80, 100);
		// Opacity is stored as a fraction but shown in percent; for example, a stored 0.55 rounds
		// to 55, which snaps to 60, and choosing 80 stores 0.8.
		content.addChild(CycleButton.builder(
			(Integer value) -> Component.literal(value + "%")
		).withValues(opacityValues).withInitialValue(nearestOpacity(Math.round(this.layoutData.chatPanelOpacity * 100.0F))).create(
			0,
			0,
			fieldWidth,
			20,
			Component.literal("Panel Opacity"),
			(button, value) -> this.layoutData.chatPanelOpacity = value / 100.0F
		));

		List<Integer> countValues = List.of(3, 5, 7, 10);
		// A stored count between choices rounds up, so 6 is shown as 7 and anything above 7 as 10.
		content.addChild(CycleButton.builder(
			(Integer value) -> Component.literal(Integer.toString(value))
		).withValues(countValues).withInitialValue(nearestCount(this.layoutData.chatMaxMessages)).create(
			0,
			0,
			fieldWidth,
			20,
			Component.literal("Max Comments"),
			(button, value) -> this.layoutData.chatMaxMessages = value
		));

		List<Integer> timeValues = List.of(6, 10, 12, 20, 30);
		content.addChild(CycleButton.builder(
			(Integer value) -> Component.literal(value + " sec")
		).withValues(timeValues).withInitialValue(nearestLifetime(this.layoutData.chatLifetimeSeconds)).create(
			0,
			0,
			fieldWidth,
			20,
			Component.literal("Comment Lifetime"),
			(button, value) -> this.layoutData.chatLifetimeSeconds = value
		));

		this.screenLayout.addToContents(content);
		// visitWidgets registers every laid-out widget, including the Done button, for rendering
		// and input.
		this.screenLayout.addToFooter(Button.builder(CommonComponents.GUI_DONE, button -> onClose()).width(200).build());
		this.screenLayout.visitWidgets(widget -> {
			this.addRenderableWidget(widget);
		});
		repositionElements();
	}

	@Override
	protected void repositionElements() {
		if (this.screenLayout != null) {
			this.screenLayout.arrangeElements();
		}
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		super.render(graphics, mouseX, mouseY, partialTick);
		// The hint is drawn 52 px above the bottom edge, just above the footer.
		graphics.drawCenteredString(
			this.font,
			Component.literal("Enable YouTube Data API v3 for the key • key is stored locally"),
			this.width / 2,
			this.height - 52,
			0x8C8C8C
		);
	}

	@Override
	public void onClose() {
		// The null checks cover onClose being called before init has built the fields.
		if (this.apiKeyBox != null) {
			this.layoutData.youtubeApiKey = this.apiKeyBox.getValue().trim();
		}
		if (this.videoBox != null) {
			this.layoutData.youtubeVideo = this.videoBox.getValue().trim();
		}
		// Chat is only switched on here, never off, so clearing the fields leaves chatEnabled
		// unchanged.
		if (!this.layoutData.youtubeApiKey.isBlank()
			&& !YouTubeLiveChatClient.extractVideoId(this.layoutData.youtubeVideo).isBlank()) {
			this.layoutData.chatEnabled = true;
		}
		StreamOverlayStore.save(this.layoutData);
		if (this.minecraft != null) {
			this.minecraft.setScreen(this.parent);
		}
	}

	/**
	 * Rounds up to the next choice rather than to the nearest one: 4 gives 5 and 8 gives 10.
	 */
	private static int nearestCount(int value) {
		if (value <= 3) {
			return 3;
		}
		if (value <= 5) {
			return 5;
		}
		if (value <= 7) {
			return 7;
		}
		return 10;
	}

	/**
	 * Picks the closest choice, and a tie keeps the lower value because only a strictly smaller
	 * distance replaces best; for example, 50 gives 40.
	 */
	private static int nearestOpacity(int value) {
		int[] values = {20, 40, 60, 80, 100};
		int best = values[0];
		int bestDistance = Math.abs(value - best);
		for (int candidate : values) {
			int distance = Math.abs(value - candidate);
			if (distance < bestDistance) {
				best = candidate;
				bestDistance = distance;
			}
		}
		return best;
	}

	/**
	 * Uses the same rule for seconds: 11 is 1 away from both 10 and 12, so 10 wins, and 16 gives
	 * 12 over 20.
	 */
	private static int nearestLifetime(int value) {
		int[] values = {6, 10, 12, 20, 30};
		int best = values[0];
		int bestDistance = Math.abs(value - best);
		for (int candidate : values) {
			int distance = Math.abs(value - candidate);
			if (distance < bestDistance) {
				best = candidate;
				bestDistance = distance;
			}
		}
		return best;
	}
}
