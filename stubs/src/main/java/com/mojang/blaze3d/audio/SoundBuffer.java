// Stand-in for Minecraft's OpenAL SoundBuffer: a declaration only, so SoundBufferMixin compiles.
package com.mojang.blaze3d.audio;

public class SoundBuffer {
}
