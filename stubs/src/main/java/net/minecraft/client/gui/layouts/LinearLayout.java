// Stand-in for Minecraft's LinearLayout: a vertical column of widgets, centred on arrange.
package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;

public class LinearLayout {
    private final List<AbstractWidget> children = new ArrayList<>();
    private final LayoutSettings settings = new LayoutSettings();
    private int spacing;

    public static LinearLayout vertical() {
        return new LinearLayout();
    }

    public LinearLayout spacing(int spacing) {
        this.spacing = spacing;
        return this;
    }

    public LayoutSettings defaultCellSetting() {
        return settings;
    }

    public <T extends AbstractWidget> T addChild(T child) {
        children.add(child);
        return child;
    }

    public int height() {
        int height = 0;
        for (AbstractWidget child : children) height += child.getHeight() + spacing;
        return Math.max(0, height - spacing);
    }

    public void arrange(int centerX, int top) {
        int y = top;
        for (AbstractWidget child : children) {
            child.setX(centerX - child.getWidth() / 2);
            child.setY(y);
            y += child.getHeight() + spacing;
        }
    }

    public void visitWidgets(Consumer<AbstractWidget> visitor) {
        children.forEach(visitor);
    }

    public static class LayoutSettings {
        /**
         * Has no effect, since arrange always centres each child; Minecraft's LinearLayout aligns
         * children left unless this is set.
         */
        public LayoutSettings alignHorizontallyCenter() {
            return this;
        }
    }
}
