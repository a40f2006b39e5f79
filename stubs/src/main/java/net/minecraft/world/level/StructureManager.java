// Stand-in for the host (Minecraft 1.21.1): structure lookups over a level's chunks.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
    private final ServerLevel level;

    public StructureManager(ServerLevel level) {
        this.level = level;
    }

    /** Every structure whose box reaches the chunk at pos, with the packed positions of its start chunks. */
    public Map<Structure, LongSet> getAllStructuresAt(BlockPos pos) {
        return level.getChunk(pos).getAllReferences();
    }

    /** The structure's start held by the given chunk, or null. */
    public StructureStart getStartForStructure(SectionPos sectionPos, Structure structure, ChunkAccess chunk) {
        return chunk.getStartForStructure(structure);
    }
}
