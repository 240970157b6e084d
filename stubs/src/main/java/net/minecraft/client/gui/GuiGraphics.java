// Stand-in for Minecraft's GuiGraphics: fills are drawn as scissored clears at the GUI scale; text is not drawn.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

import org.lwjgl.opengl.GL11;

public class GuiGraphics {
    private final int scale;
    private final int framebufferHeight;

    public GuiGraphics(int scale, int framebufferHeight) {
        this.scale = scale;
        this.framebufferHeight = framebufferHeight;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        int alpha = color >>> 24;
        // Any nonzero alpha paints fully opaque with no blending, unlike Minecraft, which blends
        // translucent fills.
        if (alpha == 0 || x2 <= x1 || y2 <= y1) return;
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor(x1 * scale, framebufferHeight - y2 * scale, (x2 - x1) * scale, (y2 - y1) * scale);
        GL11.glClearColor((color >> 16 & 255) / 255f, (color >> 8 & 255) / 255f, (color & 255) / 255f, 1f);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y, x + 1, y + height, color);
        fill(x + width - 1, y, x + width, y + height, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        return x + font.width(text);
    }
}
