// Stand-in for Minecraft's KeyMapping: isDown() is true while the player holds its key.
package net.minecraft.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();
    private final String name;
    private final int key;
    private final String category;
    private volatile boolean down;

    public KeyMapping(String name, InputConstants.Type type, int key, String category) {
        this.name = name;
        this.key = key;
        this.category = category;
        ALL.add(this);
    }

    public boolean isDown() {
        return down;
    }

    public String getName() {
        return name;
    }

    public int getKey() {
        return key;
    }

    /**
     * Takes a raw key code, unlike Minecraft's KeyMapping.set, which takes an InputConstants.Key.
     */
    public static void set(int key, boolean down) {
        for (KeyMapping mapping : ALL) if (mapping.key == key) mapping.down = down;
    }
}
