// Stand-in for Minecraft's InputConstants: only the key type the mod names.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public enum Type { KEYSYM, SCANCODE, MOUSE }
}
