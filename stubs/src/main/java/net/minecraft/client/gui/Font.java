// Stand-in for Minecraft's Font: a fixed 6-pixel advance per character.
package net.minecraft.client.gui;

public class Font {
    public int width(String text) {
        return text == null ? 0 : text.length() * 6;
    }
}
