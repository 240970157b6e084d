// Stand-in for Minecraft's Component: literal, translatable (resolved through the loaded lang files) and empty text.
package net.minecraft.network.chat;

import java.util.HashMap;
import java.util.Map;

public interface Component {
    Map<String, String> LANGUAGE = new HashMap<>();

    String getString();

    static Component literal(String text) {
        return () -> text;
    }

    static Component translatable(String key) {
        return () -> LANGUAGE.getOrDefault(key, key);
    }

    static Component empty() {
        return literal("");
    }
}
