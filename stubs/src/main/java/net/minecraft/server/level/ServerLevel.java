// Stand-in for the host (Minecraft 1.21.1): a server dimension in plain maps: chunks, structures, solid blocks, surface.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final StructureManager structureManager = new StructureManager(this);
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Set<Long> loadedChunks = new HashSet<>();
    private final Set<BlockPos> solidBlocks = new HashSet<>();
    private int surfaceHeight = 64;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, server.registryAccess());
        this.server = server;
        // Registers itself with the server, which the game's constructor does not do; there the
        // server fills its level map when it creates the levels.
        server.addLevel(this);
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public StructureManager structureManager() {
        return structureManager;
    }

    /** The chunk at pos, loading it when needed. */
    public ChunkAccess getChunk(BlockPos pos) {
        ChunkPos chunkPos = new ChunkPos(pos);
        return getChunk(chunkPos.x, chunkPos.z);
    }

    /** The chunk at the chunk coordinates, loading it when needed. */
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        loadChunk(chunkX, chunkZ);
        return chunk(chunkX, chunkZ);
    }

    /** The first free Y above the surface; one height serves every column. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // Ignores the heightmap type and the column, so every x and z gives the same
        // surfaceHeight, which starts at 64, while the game reads that column's heightmap from its
        // chunk.
        return surfaceHeight;
    }

    /**
     * Walks the ray block by block (voxel traversal) from its start to its end and returns the first
     * solid block it enters, or a miss at the end point.
     */
    public BlockHitResult clip(ClipContext context) {
        // Ignores the context's block and fluid modes and treats each solid position as a full
        // cube, where the game tests each block's collision or outline shape and, unless the fluid
        // mode is NONE, fluids too.
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        int x = (int) Math.floor(from.x);
        int y = (int) Math.floor(from.y);
        int z = (int) Math.floor(from.z);
        int endX = (int) Math.floor(to.x);
        int endY = (int) Math.floor(to.y);
        int endZ = (int) Math.floor(to.z);
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double dz = to.z - from.z;
        int stepX = (int) Math.signum(dx);
        int stepY = (int) Math.signum(dy);
        int stepZ = (int) Math.signum(dz);
        double deltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dx);
        double deltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dy);
        double deltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dz);
        double nextX = stepX == 0 ? Double.MAX_VALUE : deltaX * (stepX > 0 ? x + 1 - from.x : from.x - x);
        double nextY = stepY == 0 ? Double.MAX_VALUE : deltaY * (stepY > 0 ? y + 1 - from.y : from.y - y);
        double nextZ = stepZ == 0 ? Double.MAX_VALUE : deltaZ * (stepZ > 0 ? z + 1 - from.z : from.z - z);
        double t = 0.0;
        while (true) {
            BlockPos pos = new BlockPos(x, y, z);
            if (solidBlocks.contains(pos)) {
                return new BlockHitResult(from.add(dx * t, dy * t, dz * t), pos, false);
            }
            if (x == endX && y == endY && z == endZ) {
                return new BlockHitResult(to, BlockPos.containing(to.x, to.y, to.z), true);
            }
            if (nextX <= nextY && nextX <= nextZ) {
                if (nextX > 1.0) break;
                t = nextX;
                x += stepX;
                nextX += deltaX;
            } else if (nextY <= nextZ) {
                if (nextY > 1.0) break;
                t = nextY;
                y += stepY;
                nextY += deltaY;
            } else {
                if (nextZ > 1.0) break;
                t = nextZ;
                z += stepZ;
                nextZ += deltaZ;
            }
        }
        return new BlockHitResult(to, BlockPos.containing(to.x, to.y, to.z), true);
    }

    // ---- World side: what the launcher uses to build the level ----

    public void setSurfaceHeight(int height) {
        surfaceHeight = height;
    }

    public void setSolid(BlockPos pos, boolean solid) {
        if (solid) {
            solidBlocks.add(pos);
        } else {
            solidBlocks.remove(pos);
        }
    }

    public void loadChunk(int chunkX, int chunkZ) {
        chunk(chunkX, chunkZ);
        loadedChunks.add(ChunkPos.asLong(chunkX, chunkZ));
    }

    /** Places a start in its chunk and a reference to it in every chunk its box touches. */
    public void addStructureStart(StructureStart start) {
        ChunkPos startChunk = start.getChunkPos();
        chunk(startChunk.x, startChunk.z).setStartForStructure(start.getStructure(), start);
        BoundingBox box = start.getBoundingBox();
        for (int cx = box.minX() >> 4; cx <= box.maxX() >> 4; cx++) {
            for (int cz = box.minZ() >> 4; cz <= box.maxZ() >> 4; cz++) {
                chunk(cx, cz).addReferenceForStructure(start.getStructure(), startChunk.toLong());
            }
        }
    }

    LevelChunk loadedChunk(int chunkX, int chunkZ) {
        long key = ChunkPos.asLong(chunkX, chunkZ);
        return loadedChunks.contains(key) ? chunks.get(key) : null;
    }

    private LevelChunk chunk(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(ChunkPos.asLong(chunkX, chunkZ), key -> new LevelChunk(new ChunkPos(chunkX, chunkZ)));
    }
}
