// Stand-in for the host (Minecraft 1.21.1): a chunk of a level.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

public class LevelChunk extends ChunkAccess {
    public LevelChunk(ChunkPos chunkPos) {
        super(chunkPos);
    }
}
