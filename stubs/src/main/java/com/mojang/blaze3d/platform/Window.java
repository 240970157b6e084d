// Stand-in for Minecraft's Window: whether the stand-in game's GLFW window is fullscreen.
package com.mojang.blaze3d.platform;

public class Window {
    public boolean fullscreen;

    public boolean isFullscreen() {
        return fullscreen;
    }
}
