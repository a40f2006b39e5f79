/*
 * Given a position in a server level, it asks the structure manager for every structure whose
 * references cover that position. For each referenced chunk it loads that chunk from the level and
 * queries that structure's start there.
 */
package com.example.firststeps;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.levelgen.structure.Structure;

public class TestWidget {
    public void test(ServerLevel serverLevel, BlockPos blockPos) {
        StructureManager structureManager = serverLevel.structureManager();

        // Each key is a structure; its value is the set of packed chunk positions that hold
        // references to it.
        Map<Structure, LongSet> all = structureManager.getAllStructuresAt(blockPos);
        for (Map.Entry<Structure, LongSet> structureLongSetEntry : all.entrySet()) {
            Structure structure = structureLongSetEntry.getKey();
            LongSet chunks = structureLongSetEntry.getValue();

            for (long chunk : chunks) {
                // Each long packs a chunk x and z; the ChunkPos(long) constructor unpacks them.
                ChunkPos chunkPos = new ChunkPos(chunk);
                // SectionPos.of(chunkPos, 0) uses section Y 0 as the lookup position.
                structureManager.getStartForStructure(SectionPos.of(chunkPos, 0), structure, serverLevel.getChunk(chunkPos.x, chunkPos.z));
            }
        }
    }
}
