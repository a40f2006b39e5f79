// Stand-in for the host (Minecraft 1.21.1): a chunk's structure starts and structure references.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public abstract class ChunkAccess {
    protected final ChunkPos chunkPos;
    private final Map<Structure, StructureStart> structureStarts = new LinkedHashMap<>();
    private final Map<Structure, LongSet> structuresReferences = new LinkedHashMap<>();

    protected ChunkAccess(ChunkPos chunkPos) {
        this.chunkPos = chunkPos;
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    public StructureStart getStartForStructure(Structure structure) {
        return structureStarts.get(structure);
    }

    /**
     * Only stores the start; Minecraft's chunk also marks itself unsaved here, as it does when
     * adding a reference.
     */
    public void setStartForStructure(Structure structure, StructureStart start) {
        structureStarts.put(structure, start);
    }

    public Map<Structure, StructureStart> getAllStarts() {
        return Collections.unmodifiableMap(structureStarts);
    }

    /** Adds the packed start-chunk position of a structure whose box reaches this chunk. */
    public void addReferenceForStructure(Structure structure, long reference) {
        structuresReferences.computeIfAbsent(structure, s -> new LongOpenHashSet()).add(reference);
    }

    public Map<Structure, LongSet> getAllReferences() {
        return Collections.unmodifiableMap(structuresReferences);
    }
}
