// Stand-in for Minecraft's HeaderAndFooterLayout: a title header, centred contents and a footer row.
package net.minecraft.client.gui.layouts;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class HeaderAndFooterLayout {
    private final Screen screen;
    private final int headerHeight;
    private final int footerHeight;
    private final LinearLayout header = LinearLayout.vertical();
    private final LinearLayout contents = LinearLayout.vertical().spacing(4);
    private final LinearLayout footer = LinearLayout.vertical().spacing(4);

    public HeaderAndFooterLayout(Screen screen, int headerHeight, int footerHeight) {
        this.screen = screen;
        this.headerHeight = headerHeight;
        this.footerHeight = footerHeight;
    }

    public void addTitleHeader(Component title, Font font) {
        header.addChild(new StringWidget(font.width(title.getString()), 9, title, font));
    }

    public void addToContents(LinearLayout layout) {
        // Copies the layout's current widgets, so ones added to it later are not placed, unlike
        // Minecraft, which keeps the layout itself as a child.
        layout.visitWidgets(contents::addChild);
    }

    public <T extends AbstractWidget> T addToFooter(T widget) {
        return footer.addChild(widget);
    }

    public void visitWidgets(Consumer<AbstractWidget> visitor) {
        header.visitWidgets(visitor);
        contents.visitWidgets(visitor);
        footer.visitWidgets(visitor);
    }

    public void arrangeElements() {
        int centerX = screen.width / 2;
        header.arrange(centerX, (headerHeight - header.height()) / 2);
        int space = screen.height - headerHeight - footerHeight;
        contents.arrange(centerX, headerHeight + Math.max(0, (space - contents.height()) / 2));
        footer.arrange(centerX, screen.height - footerHeight + (footerHeight - footer.height()) / 2);
    }
}
