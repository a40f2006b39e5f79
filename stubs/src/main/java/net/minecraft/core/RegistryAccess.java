// Stand-in for the host (Minecraft 1.21.1): the registries a world was loaded with.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;

public class RegistryAccess {
    private final Map<ResourceKey<?>, Registry<?>> registries = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        Registry<E> registry = (Registry<E>) registries.get(key);
        if (registry == null) {
            throw new IllegalStateException("Missing registry: " + key);
        }
        return registry;
    }

    /** World side: the registry for the key, created empty on first use. */
    @SuppressWarnings("unchecked")
    public <E> Registry<E> registry(ResourceKey<? extends Registry<E>> key) {
        // Unlike the game's Optional lookup, this creates the registry.
        return (Registry<E>) registries.computeIfAbsent(key, k -> new Registry<>());
    }
}
