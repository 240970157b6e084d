// Stand-in for Minecraft's OpenAL Channel: a declaration only, so ChannelMixin compiles.
package com.mojang.blaze3d.audio;

public class Channel {
}
