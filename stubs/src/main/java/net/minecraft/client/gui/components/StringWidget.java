// Stand-in for Minecraft's StringWidget: a line of text.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class StringWidget extends AbstractWidget {
    public StringWidget(int width, int height, Component message, Font font) {
        super(0, 0, width, height, message);
        active = false;
    }

    public StringWidget alignCenter() {
        return this;
    }

    /**
     * Draws nothing, unlike Minecraft, which draws the text.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }
}
