// Stand-in for the host (Minecraft 1.21.1): the kinds of surface height a level answers.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public enum Types {
        MOTION_BLOCKING_NO_LEAVES
    }
}
