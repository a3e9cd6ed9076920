// Stand-in for Minecraft's Registry, written for Cactus Limiter.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Entries by id. */
public class Registry<T> {
    private final Map<Identifier, T> entries = new HashMap<>();

    public static <T> T register(Registry<? super T> registry, ResourceKey<T> key, T value) {
        registry.entries.put(key.location(), value);
        return value;
    }

    /** The entry registered under the id, or null. */
    public T getValue(Identifier id) {
        return entries.get(id);
    }
}
