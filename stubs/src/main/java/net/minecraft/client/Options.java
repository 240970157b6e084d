// Stand-in for Minecraft's Options: the registered key mappings; every sound category at full volume.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundSource;

public class Options {
    public final List<KeyMapping> keyMappings = new ArrayList<>();

    public float getSoundSourceVolume(SoundSource source) {
        return 1.0F;
    }
}
