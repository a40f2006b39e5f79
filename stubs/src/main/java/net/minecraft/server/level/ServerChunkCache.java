// Stand-in for the host (Minecraft 1.21.1): answers which chunks of a level are loaded.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /** The chunk when it is loaded, else null; never loads it. */
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return level.loadedChunk(chunkX, chunkZ);
    }
}
