// Stand-in for Minecraft's AudioStream: a declaration only, so ChannelMixin compiles.
package net.minecraft.client.sounds;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

public interface AudioStream {
    AudioFormat getFormat();

    ByteBuffer read(int size) throws IOException;
}
