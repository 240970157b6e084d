// Stand-in for NeoForge's ModList: the loaded mods' containers by id.
package net.neoforged.fml;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> containers = new LinkedHashMap<>();

    public static ModList get() {
        return INSTANCE;
    }

    public Optional<ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }

    public Collection<ModContainer> containers() {
        return containers.values();
    }

    public ModContainer add(ModContainer container) {
        containers.put(container.getModId(), container);
        return container;
    }
}
