// Stand-in for the host (Minecraft 1.21.1): a 16x16x16 section of a chunk.
package net.minecraft.core;

import net.minecraft.world.level.ChunkPos;

public class SectionPos extends Vec3i {
    private SectionPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static SectionPos of(ChunkPos chunkPos, int sectionY) {
        return new SectionPos(chunkPos.x, sectionY, chunkPos.z);
    }

    public ChunkPos chunk() {
        return new ChunkPos(getX(), getZ());
    }
}
