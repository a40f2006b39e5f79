// Stand-in for the host (Minecraft 1.21.1): a saved world's data, here its name.
package net.minecraft.world.level.storage;

public interface WorldData {
    String getLevelName();
}
