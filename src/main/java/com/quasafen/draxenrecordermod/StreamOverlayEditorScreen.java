/*
 * Lets the user place four stream overlays (LIVE timer, custom text, image, YouTube chat) inside a
 * scaled 16:9 preview and saves them through StreamOverlayStore. Positions and sizes live in one
 * shared StreamOverlayLayout as fractions of the preview, so rect turns them into pixels for
 * drawing and hit tests, and mouse drags turn pixels back into fractions. A press on an element
 * starts a move or resize, each drag event updates the layout, and release saves it. Tab toggles,
 * the text box, dropped images, the chat setup button and closing also write to or save that same
 * layout object.
 */
package com.quasafen.draxenrecordermod;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class StreamOverlayEditorScreen extends Screen {
    private final Screen parent;
    /**
     * Loaded once in the constructor and changed in place; the chat settings screen receives this
     * same instance.
     */
    private StreamOverlayLayout layout;
    /**
     * Element that gets the outline and grip when drawn and that drags act on; starts as LIVE and
     * is never set to null.
     */
    private Element selected = Element.LIVE;
    private boolean dragging;
    private boolean resizing;
    /**
     * Mouse distance from the element's top-left at press time, so a move keeps the grabbed point
     * under the cursor instead of snapping the corner to it.
     */
    private double grabOffsetX;
    private double grabOffsetY;
    /**
     * Fractional size and mouse position captured at press; resizing adds the total mouse travel
     * since then to these, rather than summing per-event deltas.
     */
    private float startW;
    private float startH;
    private double dragStartMouseX;
    private double dragStartMouseY;
    /**
     * Pixel bounds of the preview, recomputed whenever widgets are built; every fraction-to-pixel
     * conversion uses them.
     */
    private int previewX;
    private int previewY;
    private int previewW;
    private int previewH;
    private EditBox textBox;
    private Button liveButton;
    private Button textButton;
    private Button imageButton;
    private Button chatButton;
    private String status = "Drag overlays to move • bottom-right corner resizes";

    public StreamOverlayEditorScreen(Screen parent) {
        super(Component.literal("Stream Overlay Editor"));
        this.parent = parent;
        // The loaded layout is edited directly and is only written back on release, file drop,
        // close or the chat setup button.
        layout = StreamOverlayStore.load();
    }

    @Override
    protected void init() {
        computePreview();

        // The text box is at most 330 px wide and keeps 20 px margins on narrow screens.
        int inputW = Math.min(330, width - 40);
        textBox = new EditBox(font, width / 2 - inputW / 2, height - 108, inputW, 20, Component.literal("Overlay text"));
        textBox.setMaxLength(120);
        textBox.setValue(layout.text);
        textBox.setHint(Component.literal("Custom text overlay"));
        // Every edit writes straight into the layout; typing non-blank text also switches the text
        // overlay on, while clearing it leaves the toggle as it was.
        textBox.setResponder(value -> {
            layout.text = value;
            if (!value.isBlank()) layout.textEnabled = true;
            refreshButtons();
        });
        addRenderableWidget(textBox);

        int tabGap = 5;
        int tabAreaW = Math.min(width - 24, 500);
        // Four tabs share the row with three gaps; with a 500 px area each tab is (500 - 15) / 4 =
        // 121 px, and integer division drops the remainder.
        int tabW = (tabAreaW - tabGap * 3) / 4;
        int leftTabs = width / 2 - tabAreaW / 2;
        int tabY = height - 82;
        // Each tab flips its overlay and selects it, even when switching it off, then relabels all
        // tabs.
        liveButton = addRenderableWidget(Button.builder(Component.empty(), b -> {
            layout.liveEnabled = !layout.liveEnabled;
            selected = Element.LIVE;
            refreshButtons();
        }).bounds(leftTabs, tabY, tabW, 20).build());
        textButton = addRenderableWidget(Button.builder(Component.empty(), b -> {
            layout.textEnabled = !layout.textEnabled;
            selected = Element.TEXT;
            refreshButtons();
        }).bounds(leftTabs + tabW + tabGap, tabY, tabW, 20).build());
        imageButton = addRenderableWidget(Button.builder(Component.empty(), b -> {
            layout.imageEnabled = !layout.imageEnabled;
            selected = Element.IMAGE;
            refreshButtons();
        }).bounds(leftTabs + (tabW + tabGap) * 2, tabY, tabW, 20).build());
        chatButton = addRenderableWidget(Button.builder(Component.empty(), b -> {
            layout.chatEnabled = !layout.chatEnabled;
            selected = Element.CHAT;
            refreshButtons();
        }).bounds(leftTabs + (tabW + tabGap) * 3, tabY, tabW, 20).build());

        // The two footer buttons split the same row width, with one gap between them.
        int footerW = (tabAreaW - tabGap) / 2;
        addRenderableWidget(Button.builder(Component.literal("YouTube Chat Setup..."), b -> {
            // Text and layout are saved before leaving, and the settings screen gets this screen
            // as its parent along with the same layout object.
            if (textBox != null) layout.text = textBox.getValue();
            StreamOverlayStore.save(layout);
            if (minecraft != null) minecraft.setScreen(new YouTubeChatSettingsScreen(this, layout));
        }).bounds(leftTabs, tabY + 25, footerW, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Reset Positions"), b -> {
            // Only coordinates and sizes are reset; toggles, text and image path stay, and nothing
            // is saved until the next release, drop or close.
            layout.resetPositions();
            status = "Overlay positions reset";
        }).bounds(leftTabs + footerW + tabGap, tabY + 25, footerW, 20).build());

        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose()).bounds(width / 2 - 100, height - 31, 200, 20).build());
        // The buttons were built with empty messages, so their labels are filled in from the
        // layout here.
        refreshButtons();
    }

    @Override
    protected void repositionElements() {
        // Widgets are thrown away and rebuilt so their positions follow the new screen size.
        computePreview();
        clearWidgets();
        init();
    }

    // Fits a 16:9 preview area between the title and the controls.
    private void computePreview() {
        // Reserves 30 px at the top and 128 px below for the status line, text box, tabs and Done
        // button; the available area never drops below 160x90.
        int topY = 30;
        int controlsH = 128;
        int availableW = Math.max(160, width - 32);
        int availableH = Math.max(90, height - topY - controlsH);
        int w = availableW;
        // Starts from the full width and shrinks to fit the height: with availableW 608 and
        // availableH 300, h = 342 is too tall, so h = 300 and w = round(533.33) = 533.
        int h = Math.round(w * 9f / 16f);
        if (h > availableH) {
            h = availableH;
            w = Math.round(h * 16f / 9f);
        }
        previewW = Math.max(160, w);
        previewH = Math.max(90, h);
        previewX = (width - previewW) / 2;
        previewY = topY;
    }

    @Override
    public void render(GuiGraphics gui, int mouseX, int mouseY, float delta) {
        super.render(gui, mouseX, mouseY, delta);
        gui.drawCenteredString(font, title, width / 2, 10, 0xFFFFFF);
        // A one-pixel grey border, drawn as a slightly larger fill behind the dark preview fill.
        gui.fill(previewX - 1, previewY - 1, previewX + previewW + 1, previewY + previewH + 1, 0xFF6A6A6A);
        gui.fill(previewX, previewY, previewX + previewW, previewY + previewH, 0xFF15171A);
        gui.drawString(font, "STREAM PREVIEW", previewX + 7, previewY + 6, 0xFF6E747C, false);
        gui.drawString(font, "Minecraft gameplay", previewX + 7, previewY + previewH - 14, 0xFF50565E, false);

        // Overlays are drawn in LIVE, TEXT, IMAGE, CHAT order, so later ones paint over earlier
        // ones; the timer text is a fixed sample.
        if (layout.liveEnabled) drawElement(gui, Element.LIVE, 0xE8C51F32, "● LIVE  00:12:34", 0xFFFFFFFF);
        if (layout.textEnabled) drawElement(gui, Element.TEXT, 0xB8000000, layout.text == null || layout.text.isBlank() ? "Custom Text" : layout.text, 0xFFFFFFFF);
        if (layout.imageEnabled) {
            // Only the file name of the stored path is shown.
            String label = layout.imagePath == null || layout.imagePath.isBlank() ? "DROP IMAGE HERE" : "IMAGE • " + Path.of(layout.imagePath).getFileName();
            drawElement(gui, Element.IMAGE, 0xB82A2F38, label, 0xFFE8E8E8);
        }
        if (layout.chatEnabled) {
            // Opacity 0..1 maps to an alpha of 26..255, so the panel never fully vanishes; 0.80
            // gives 204, while 0.05 gives 13 and is raised to 26.
            int alpha = Math.max(26, Math.min(255, Math.round(layout.chatPanelOpacity * 255f)));
            // Alpha goes in the top byte over a fixed dark RGB.
            drawElement(gui, Element.CHAT, (alpha << 24) | 0x1A1D22, "YOUTUBE CHAT • panel stays visible", 0xFFFFFFFF);
        }

        gui.drawCenteredString(font, status, width / 2, height - 121, 0xFF9AA0A6);
        gui.drawCenteredString(font, "Drop PNG/JPG for image • YouTube chat is stream-only", width / 2, height - 15, 0xFF777D84);
    }

    private void drawElement(GuiGraphics gui, Element element, int baseColor, String label, int textColor) {
        Rect r = rect(element);
        gui.fill(r.x, r.y, r.x + r.w, r.y + r.h, baseColor);
        // Centers the 9 px font line vertically, but never less than 2 px below the top.
        int textY = r.y + Math.max(2, (r.h - 9) / 2);
        // Leaves 5 px padding on each side, matching the r.x + 5 text position.
        String shown = trimToWidth(label, Math.max(1, r.w - 10));
        gui.drawString(font, shown, r.x + 5, textY, textColor, false);
        if (selected == element) {
            gui.renderOutline(r.x - 1, r.y - 1, r.w + 2, r.h + 2, 0xFFFFFFFF);
            // The drawn grip is a 6–9 px square (a third of the height); the resize hit area in
            // mouseClicked is 8–12 px.
            int grip = Math.max(6, Math.min(9, r.h / 3));
            gui.fill(r.x + r.w - grip, r.y + r.h - grip, r.x + r.w, r.y + r.h, 0xFFFFFFFF);
        }
    }

    /**
     * Returns the value unchanged if it fits; otherwise keeps the longest prefix that fits in maxW
     * minus the ellipsis width, then appends the ellipsis.
     */
    private String trimToWidth(String value, int maxW) {
        if (font.width(value) <= maxW) return value;
        String suffix = "…";
        int available = Math.max(1, maxW - font.width(suffix));
        StringBuilder trimmed = new StringBuilder();
        // Stops at the first character that would overflow; if even the first one does, the result
        // is only the ellipsis.
        for (int i = 0; i < value.length(); i++) {
            String next = trimmed.toString() + value.charAt(i);
            if (font.width(next) > available) break;
            trimmed.append(value.charAt(i));
        }
        return trimmed + suffix;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only left clicks inside the preview can grab overlays; anything else goes to the
        // widgets.
        if (button == 0 && insidePreview(mouseX, mouseY)) {
            // Tests the topmost first, the reverse of draw order, and skips disabled overlays so
            // hidden ones can't be grabbed.
            for (Element element : new Element[]{Element.CHAT, Element.IMAGE, Element.TEXT, Element.LIVE}) {
                if (!enabled(element)) continue;
                Rect r = rect(element);
                if (contains(r, mouseX, mouseY)) {
                    selected = element;
                    // A press in the bottom-right square, 8–12 px depending on height, starts a
                    // resize; anywhere else in the rect starts a move.
                    int grip = Math.max(8, Math.min(12, r.h / 3));
                    resizing = mouseX >= r.x + r.w - grip && mouseY >= r.y + r.h - grip;
                    dragging = true;
                    grabOffsetX = mouseX - r.x;
                    grabOffsetY = mouseY - r.y;
                    dragStartMouseX = mouseX;
                    dragStartMouseY = mouseY;
                    startW = getW(element);
                    startH = getH(element);
                    status = resizing ? "Resizing " + label(element) : "Moving " + label(element);
                    // Consuming the click keeps any widget under the preview from also receiving
                    // it.
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (button == 0 && dragging && selected != null) {
            if (resizing) {
                // Mouse travel since the press, as a fraction of preview size, is added to the
                // size captured at press.
                float dx = (float) ((mouseX - dragStartMouseX) / previewW);
                float dy = (float) ((mouseY - dragStartMouseY) / previewH);
                // Minimum sizes differ per element; the maximum keeps the right and bottom edges
                // inside the preview, so chat at chatX 0.625 can grow to a width of 0.375 at most.
                float minW = selected == Element.IMAGE ? 0.05f : selected == Element.CHAT ? 0.16f : 0.08f;
                float minH = selected == Element.IMAGE ? 0.05f : selected == Element.CHAT ? 0.12f : 0.04f;
                // clamp applies the minimum last, so when the minimum is larger than the room
                // left, the minimum wins.
                float nw = clamp(startW + dx, minW, 1f - getX(selected));
                float nh = clamp(startH + dy, minH, 1f - getY(selected));
                setW(selected, nw);
                setH(selected, nh);
            } else {
                // The new top-left keeps the grab offset and is converted to a fraction of the
                // preview.
                float nx = (float) ((mouseX - grabOffsetX - previewX) / previewW);
                float ny = (float) ((mouseY - grabOffsetY - previewY) / previewH);
                // Uses the element's current size to keep the whole element within the preview.
                setX(selected, clamp(nx, 0f, 1f - getW(selected)));
                setY(selected, clamp(ny, 0f, 1f - getH(selected)));
            }
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Saves once per drag rather than on every motion event; the release is only consumed when
        // a drag started here.
        if (button == 0 && dragging) {
            dragging = false;
            resizing = false;
            StreamOverlayStore.save(layout);
            status = label(selected) + " saved";
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    public void onFilesDrop(List<Path> paths) {
        // Imports the first path that importImage accepts and then stops; a path whose import
        // throws is skipped and the next one is tried.
        if (paths == null || paths.isEmpty()) return;
        for (Path path : paths) {
            try {
                Path imported = StreamOverlayStore.importImage(path);
                // The layout stores the path returned by importImage, not the dropped path.
                layout.imagePath = imported.toString();
                layout.imageEnabled = true;
                selected = Element.IMAGE;
                StreamOverlayStore.save(layout);
                status = "Image added: " + imported.getFileName();
                refreshButtons();
                return;
            } catch (Exception ignored) {
            }
        }
        // Reached only when no path could be imported.
        status = "Couldn't import image • use PNG/JPG under 32 MB";
    }

    @Override
    public void onClose() {
        // Copies the text box value in again before the final save, although the responder already
        // does this on each edit.
        if (textBox != null) layout.text = textBox.getValue();
        StreamOverlayStore.save(layout);
        if (minecraft != null) minecraft.setScreen(parent);
    }

    private void refreshButtons() {
        // Each button is null-checked, so this can run before all four tabs exist.
        if (liveButton != null) liveButton.setMessage(Component.literal("LIVE: " + (layout.liveEnabled ? "ON" : "OFF")));
        if (textButton != null) textButton.setMessage(Component.literal("Text: " + (layout.textEnabled ? "ON" : "OFF")));
        if (imageButton != null) imageButton.setMessage(Component.literal("Image: " + (layout.imageEnabled ? "ON" : "OFF")));
        if (chatButton != null) chatButton.setMessage(Component.literal("Chat: " + (layout.chatEnabled ? "ON" : "OFF")));
    }

    private boolean insidePreview(double x, double y) {
        // All edges are inclusive, so the pixel just past the right and bottom border still
        // counts.
        return x >= previewX && x <= previewX + previewW && y >= previewY && y <= previewY + previewH;
    }

    private boolean enabled(Element element) {
        return switch (element) {
            case LIVE -> layout.liveEnabled;
            case TEXT -> layout.textEnabled;
            case IMAGE -> layout.imageEnabled;
            case CHAT -> layout.chatEnabled;
        };
    }

    private Rect rect(Element element) {
        // Converts fractions to pixels from the preview origin; liveX 0.035 on a 533 px preview
        // gives round(18.655) = 19 px in.
        int x = previewX + Math.round(getX(element) * previewW);
        int y = previewY + Math.round(getY(element) * previewH);
        // Sizes never drop below 12x10 px, so the drawn and hit-tested rect can be larger than the
        // stored fraction.
        int w = Math.max(12, Math.round(getW(element) * previewW));
        int h = Math.max(10, Math.round(getH(element) * previewH));
        return new Rect(x, y, w, h);
    }

    private static boolean contains(Rect r, double x, double y) {
        return x >= r.x && x <= r.x + r.w && y >= r.y && y <= r.y + r.h;
    }

    private String label(Element element) {
        return switch (element) {
            case LIVE -> "LIVE timer";
            case TEXT -> "text";
            case IMAGE -> "image";
            case CHAT -> "YouTube chat";
        };
    }

    /**
     * The get and set switches map each Element to its four layout fields, so a new element has to
     * be added to every one of them.
     */
    private float getX(Element element) {
        return switch (element) {
            case LIVE -> layout.liveX;
            case TEXT -> layout.textX;
            case IMAGE -> layout.imageX;
            case CHAT -> layout.chatX;
        };
    }

    private float getY(Element element) {
        return switch (element) {
            case LIVE -> layout.liveY;
            case TEXT -> layout.textY;
            case IMAGE -> layout.imageY;
            case CHAT -> layout.chatY;
        };
    }

    private float getW(Element element) {
        return switch (element) {
            case LIVE -> layout.liveW;
            case TEXT -> layout.textW;
            case IMAGE -> layout.imageW;
            case CHAT -> layout.chatW;
        };
    }

    private float getH(Element element) {
        return switch (element) {
            case LIVE -> layout.liveH;
            case TEXT -> layout.textH;
            case IMAGE -> layout.imageH;
            case CHAT -> layout.chatH;
        };
    }

    private void setX(Element element, float value) {
        switch (element) {
            case LIVE -> layout.liveX = value;
            case TEXT -> layout.textX = value;
            case IMAGE -> layout.imageX = value;
            case CHAT -> layout.chatX = value;
        }
    }

    private void setY(Element element, float value) {
        switch (element) {
            case LIVE -> layout.liveY = value;
            case TEXT -> layout.textY = value;
            case IMAGE -> layout.imageY = value;
            case CHAT -> layout.chatY = value;
        }
    }

    private void setW(Element element, float value) {
        switch (element) {
            case LIVE -> layout.liveW = value;
            case TEXT -> layout.textW = value;
            case IMAGE -> layout.imageW = value;
            case CHAT -> layout.chatW = value;
        }
    }

    private void setH(Element element, float value) {
        switch (element) {
            case LIVE -> layout.liveH = value;
            case TEXT -> layout.textH = value;
            case IMAGE -> layout.imageH = value;
            case CHAT -> layout.chatH = value;
        }
    }

    /**
     * When min is above max, min is returned.
     */
    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private enum Element { LIVE, TEXT, IMAGE, CHAT }
    /**
     * Pixel rectangle in screen coordinates, with its origin at the top-left.
     */
    private record Rect(int x, int y, int w, int h) {}
}
