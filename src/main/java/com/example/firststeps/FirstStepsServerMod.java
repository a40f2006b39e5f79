/*
 * Works out, on the server, which structure each player is in or near and whether they can see it,
 * and sends changes to that player's client as packets. A tick listener handles a slice of the
 * online players each tick. For each one it reuses the stored result while it is still valid, or
 * else runs a full detection. Full detection takes priority-sorted candidates, cached per chunk,
 * from the player's chunk and then its eight neighbours, and follows with a ray-based visibility
 * test. Per-player maps keep the last sent result, the detection state, the chunk entry time, the
 * active structure and the join tick. onInitialize must run first, and any config change clears
 * every cache.
 */
package com.example.firststeps;

import com.example.firststeps.config.ModConfig;
import com.example.firststeps.network.NetworkPackets;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * All state lives in instance fields of the one object that onInitialize publishes through the
 * static instance. The maps are plain HashMaps that the tick listener, the join and leave hooks
 * and the snapshot methods read and write directly.
 */
public class FirstStepsServerMod {
    /**
     * Set only by onInitialize, so getInstance returns null until that has run.
     */
    private static FirstStepsServerMod instance;
    /**
     * Non-empty chunk candidate lists stay cached for 1200 ticks. Empty ones are kept for only 40,
     * so a chunk whose structure data was not ready yet is looked at again soon.
     */
    private static final int STRUCTURE_CANDIDATE_CACHE_TICKS = 1200;
    private static final int EMPTY_STRUCTURE_CANDIDATE_CACHE_TICKS = 40;
    /**
     * Cap on cached chunk entries summed over all dimensions. Pruning trims down to one below
     * this, leaving room for the entry about to be stored.
     */
    private static final int MAX_CHUNK_CACHE_ENTRIES = 512;
    /**
     * A radius of 1 means the fallback search covers the 3x3 block of chunks around the player,
     * without the centre chunk, which is searched first.
     */
    private static final int STRUCTURE_SEARCH_CHUNK_RADIUS = 1;
    /**
     * Ticks a player must spend in a new chunk column and 16-block section before a full detection
     * runs there.
     */
    private static final int SERVER_CHUNK_STABLE_TICKS = 4;
    /**
     * Length in blocks of the single ray cast along the player's look direction in
     * hasDirectLookAtStructure.
     */
    private static final double STRUCTURE_VISIBILITY_TRACE_DISTANCE = 128.0;
    /**
     * At most this many of the nearest piece boxes are tested for visibility, both underground and
     * above ground.
     */
    private static final int UNDERGROUND_VISIBILITY_BOX_LIMIT = 4;
    private static final int ABOVEGROUND_VISIBILITY_BOX_LIMIT = 4;
    /**
     * Structures with more pieces than this keep a representative subset chosen by
     * selectRepresentativePieceBoxes.
     */
    private static final int MAX_RECORDED_PIECE_BOXES = 96;
    /**
     * Only the structure-reference path in buildChunkCandidates stops at this count; the
     * direct-starts fallback has no cap.
     */
    private static final int MAX_CANDIDATES_PER_CHUNK = 32;
    /**
     * Floors for the re-detection interval when the player moves fast or very fast.
     * getMovementAdjustedCheckInterval never lowers a configured interval that is already larger.
     */
    private static final int FAST_MOVE_CHECK_INTERVAL = 100;
    private static final int VERY_FAST_MOVE_CHECK_INTERVAL = 180;
    /**
     * Ticks after joining during which the tick listener skips the player entirely.
     */
    private static final int JOIN_DETECTION_GRACE_TICKS = 100;
    /**
     * How often, in ticks, visibility is recomputed for a structure the player is still inside, by
     * movement speed.
     */
    private static final int ACTIVE_STRUCTURE_VISIBILITY_RECHECK_TICKS = 20;
    private static final int FAST_MOVE_ACTIVE_STRUCTURE_VISIBILITY_RECHECK_TICKS = 40;
    private static final int VERY_FAST_MOVE_ACTIVE_STRUCTURE_VISIBILITY_RECHECK_TICKS = 60;
    /**
     * Squared horizontal movement per tick, compared with x*x + z*z of the delta so no square root
     * is needed: 0.1225 is 0.35 squared and 0.81 is 0.9 squared.
     */
    private static final double FAST_MOVE_HORIZONTAL_SPEED_SQR = 0.12249999999999998;
    private static final double VERY_FAST_MOVE_HORIZONTAL_SPEED_SQR = 0.81;
    /**
     * Pruning runs at most once per this many ticks of the time value passed to
     * maybePruneChunkStructureCache.
     */
    private static final long CHUNK_CACHE_PRUNE_INTERVAL_TICKS = 200L;
    /**
     * Read once at class load from the JVM system property; when true, every visibility ray and
     * direct hit is logged, on top of the debug summaries.
     */
    private static final boolean DETAILED_VISIBILITY_LOGGING =
            Boolean.getBoolean("firststeps.debugVisibilityLogs");

    /**
     * The candidate list is already sorted by priority. The entry counts as fresh while
     * expiresAtGameTime is greater than or equal to the current time, so the expiry tick itself is
     * still served.
     */
    private record ChunkStructureCacheEntry(List<StructureCandidate> candidates, long expiresAtGameTime) {}

    /**
     * The structure the player was last matched to, with its dimension, the tick its visibility
     * was last recomputed and that visibility result.
     */
    private record ActiveStructureState(String dimensionId, StructureCandidate candidate, int lastRecheckTick, boolean visible) {}

    /**
     * The last result for a player, tied to a chunk column (chunkKey) and 16-block section
     * (sectionY). checkedTick is when the result was computed, and the check interval is measured
     * from it.
     */
    private record PlayerDetectionState(String dimensionId, long chunkKey, int sectionY, String structureId, boolean visible, int checkedTick) {}

    /**
     * firstSeenTick is the tick the player entered this chunk column and section. It is kept
     * unchanged while they stay there, so stability is measured from entry.
     */
    private record PlayerChunkObservation(String dimensionId, int chunkX, int chunkZ, long chunkKey, int sectionY, int firstSeenTick) {}

    /**
     * Identifies a start by id and exact box, so the same start reached through several reference
     * entries becomes only one candidate.
     */
    private record StructureCandidateKey(String id, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {}

    private String describePlayer(ServerPlayer player) {
        return player.getName().getString() + "(" + player.getUUID() + ")";
    }

    private String describePos(BlockPos pos) {
        return pos == null ? "null" : pos.getX() + "," + pos.getY() + "," + pos.getZ();
    }

    private String describeChunk(String dimensionId, int chunkX, int chunkZ, int sectionY) {
        return dimensionId + " chunk(" + chunkX + "," + chunkZ + ") sectionY=" + sectionY;
    }

    /**
     * Accepts null so debug lines can be built before a structure is known.
     */
    private String describeStructureCandidate(StructureCandidate candidate) {
        if (candidate == null) {
            return "null";
        }
        BoundingBox box = candidate.boundingBox();
        return candidate.id() + " box=[" + box.minX() + "," + box.minY() + "," + box.minZ() + " -> "
                + box.maxX() + "," + box.maxY() + "," + box.maxZ() + "] priority=" + candidate.priority();
    }

    private String describeDetectionState(PlayerDetectionState state) {
        if (state == null) {
            return "null";
        }
        return "dim=" + state.dimensionId()
                + ", chunkKey=" + state.chunkKey()
                + ", sectionY=" + state.sectionY()
                + ", structure=" + state.structureId()
                + ", checkedTick=" + state.checkedTick();
    }

    /**
     * The debug check runs before the prefix is concatenated, so no string is built when debug
     * logging is off; args fill the {} placeholders.
     */
    private void logServer(String message, Object... args) {
        if (FirstStepLog.isDebugEnabled()) {
            FirstStepLog.info("server " + message, args);
        }
    }

    /**
     * Errors are logged whether or not debug logging is on.
     */
    private void logServerError(String message, Throwable throwable) {
        FirstStepLog.error("server " + message, throwable);
    }

    /**
     * Falls back to "dev" when no mod container is registered under MOD_ID.
     */
    private String getHelloVersion() {
        return ModList.get()
                .getModContainerById(FirstStepsNeoForge.MOD_ID)
                .map(container -> container.getModInfo().getVersion().toString())
                .orElse("dev");
    }

    /**
     * Looks a structure's registry id up once and memoizes it, failures included. This map is
     * never cleared, not even by onConfigChanged.
     */
    private ResourceLocation getCachedStructureId(ServerLevel level, Structure structure) {
        // containsKey, not a null check on get, so a cached null answer is returned without
        // querying the registry again.
        if (structureRLCache.containsKey(structure)) return structureRLCache.get(structure);
        try {
            Registry<Structure> reg = level
                    .registryAccess()
                    .registryOrThrow(Registries.STRUCTURE);
            ResourceLocation res = reg.getKey(structure);
            if (res != null) {
                structureRLCache.put(structure, res);
                return res;
            }
        } catch (Exception ignored) {}
        structureRLCache.put(structure, null); // Cache failures too
        return null;
    }

    /**
     * chunkX goes in the high 32 bits and chunkZ in the low 32. The mask stops a negative Z from
     * sign-extending over X: (1, -1) gives 0x00000001FFFFFFFF, where an unmasked -1 would XOR
     * every high bit and turn X into -2.
     */
    private long toChunkKey(int chunkX, int chunkZ) {
        return (((long) chunkX) << 32) ^ (chunkZ & 0xffffffffL);
    }

    /**
     * Sound counts as off for a null or blank id, for the "minecraft:empty" id, or for a volume of
     * zero or less.
     */
    private boolean isSoundDisabled(String soundId, int volume) {
        return soundId == null || soundId.isBlank() || "minecraft:empty".equals(soundId) || volume <= 0;
    }

    /**
     * A missing or blank namespace becomes minecraft and both parts are lowercased: (null,
     * "Igloo") gives "minecraft:igloo", and a null path leaves "minecraft:".
     */
    private String toStructureId(String ns, String path) {
        String namespace = (ns == null || ns.isBlank()) ? "minecraft" : ns.toLowerCase(Locale.ROOT);
        String structurePath = path == null ? "" : path.toLowerCase(Locale.ROOT);
        return namespace + ":" + structurePath;
    }

    private boolean isAutoDisabledSmallStructureBySetting(String ns, String path) {
        return StructureFilterRules.isAutoDisabledSmallStructureId(toStructureId(ns, path));
    }

    /**
     * True when the layered entry actively turns on an output: an explicit TRUE for title or
     * subtitle, or a non-empty sound with positive volume. Explicit FALSE values do not count.
     */
    private boolean hasEnabledStructurePersonalization(String ns, String path) {
        ModConfig cfg = ModConfig.getInstance();
        if (cfg == null || cfg.customStructures == null) return false;
        ModConfig.Personalization p = getLayeredPersonalization(cfg, ns + ":" + path);
        if (p == null) return false;
        // A null personal volume falls back to the global volume, so sound "x" with volume null
        // and a global volume of 0 is not enabled.
        int effectiveVolume = p.volume != null ? p.volume : cfg.soundVolume;
        boolean soundEnabled = p.sound != null && !p.sound.isBlank() && !"minecraft:empty".equals(p.sound) && effectiveVolume > 0;
        return Boolean.TRUE.equals(p.showTitle) || Boolean.TRUE.equals(p.showSubtitle) || soundEnabled;
    }

    /**
     * The structure's own entry, each field it leaves unset taken from its set parent's entry, as
     * the client layers them; null when neither has one.
     */
    private static ModConfig.Personalization getLayeredPersonalization(ModConfig cfg, String id) {
        // The parent id comes from StructureFilterRules. When at most one of the two entries
        // exists, that entry (or null) is returned as it is, with nothing merged.
        ModConfig.Personalization own = cfg.customStructures.get(id);
        ModConfig.Personalization parent = cfg.customStructures.get(StructureFilterRules.getStructureSetParent(id));
        if (own == null || parent == null) return own != null ? own : parent;
        // The inherited fields are written into the object returned by own.copy(), not into own,
        // so the entry stored in customStructures keeps its own nulls.
        ModConfig.Personalization p = own.copy();
        if (p.showTitle == null) p.showTitle = parent.showTitle;
        if (p.showSubtitle == null) p.showSubtitle = parent.showSubtitle;
        if (p.sound == null) p.sound = parent.sound;
        if (p.volume == null) p.volume = parent.volume;
        return p;
    }

    /**
     * Only the StructureFilterRules id list decides the default here; size plays no part.
     */
    private boolean isStructureDisabledByDefault(String ns, String path) {
        return isAutoDisabledSmallStructureBySetting(ns, path);
    }

    /**
     * True when title, subtitle and sound all end up off for this id. The answer is cached per
     * "ns:path" until onConfigChanged or invalidateStructureFilterCaches removes it.
     */
    private boolean isStructureDetectionDisabled(String ns, String path) {
        String cacheKey = ns + ":" + path;
        if (disabledStructureCache.containsKey(cacheKey)) {
            return disabledStructureCache.get(cacheKey);
        }

        ModConfig cfg = ModConfig.getInstance();
        // The personalization lookup is skipped when the config or its structure map is null, and
        // the globals below are then treated as off.
        ModConfig.Personalization p = cfg != null && cfg.customStructures != null ? getLayeredPersonalization(cfg, cacheKey) : null;
        boolean disabledByDefault = isStructureDisabledByDefault(ns, path);
        // An explicit personal value always wins. Otherwise the global flag applies, unless the id
        // is disabled by default, which forces false.
        boolean shouldShowTitle = p != null && p.showTitle != null ? p.showTitle : (!disabledByDefault && cfg != null && cfg.showTitle);
        boolean shouldShowSubtitle = p != null && p.showSubtitle != null ? p.showSubtitle : (!disabledByDefault && cfg != null && cfg.showSubtitle);
        // Any non-null personal sound counts, even a blank one, and isSoundDisabled then turns a
        // blank id off. Without one, a default-disabled id gets "", which also means off.
        boolean hasPersonalizedSound = p != null && p.sound != null;
        String soundId = hasPersonalizedSound ? p.sound : (disabledByDefault ? "" : (cfg != null ? cfg.enterSound : ""));
        int effectiveVolume = p != null && p.volume != null ? p.volume : (cfg != null ? cfg.soundVolume : 0);
        boolean soundEnabled = !isSoundDisabled(soundId, effectiveVolume);

        // Example: with no entry, global title on, and the id not disabled by default,
        // shouldShowTitle is true, so the result is false and detection continues.
        boolean result = !shouldShowTitle && !shouldShowSubtitle && !soundEnabled;
        disabledStructureCache.put(cacheKey, result);
        return result;
    }

    /**
     * Removes the filter caches for one id after its observed size changes, so the next check
     * recomputes it. The key is lowercased to match the "ns:path" form the caches use.
     */
    private void invalidateStructureFilterCaches(ResourceLocation id) {
        if (id == null) {
            return;
        }

        String cacheKey = id.toString().toLowerCase(Locale.ROOT);
        smallStructureCache.remove(cacheKey);
        disabledStructureCache.remove(cacheKey);
    }

    /**
     * An enabled personalization always exempts the id from size-based hiding; otherwise
     * StructureFilterRules decides from the id, box and piece boxes.
     */
    private boolean isAutoHiddenSmallStructure(ResourceLocation id, BoundingBox boundingBox, List<BoundingBox> pieceBoxes) {
        if (id != null && hasEnabledStructurePersonalization(id.getNamespace(), id.getPath())) {
            return false;
        }
        return StructureFilterRules.isAutoHiddenSmallStructure(id != null ? id.toString() : null, boundingBox, pieceBoxes);
    }

    /**
     * Cached per "ns:path". Detection turned off wins outright. Otherwise an enabled
     * personalization yields false, and the default-disabled list decides only when none is
     * enabled.
     */
    private boolean isSmallStructure(String ns, String path) {
        String cacheKey = ns + ":" + path;
        if (smallStructureCache.containsKey(cacheKey)) {
            return smallStructureCache.get(cacheKey);
        }

        boolean result = false;

        if (isStructureDetectionDisabled(ns, path)) {
            result = true;
        } else if (!hasEnabledStructurePersonalization(ns, path)) {
            result = isAutoDisabledSmallStructureBySetting(ns, path);
        }

        smallStructureCache.put(cacheKey, result);
        return result;
    }
    private boolean isUndergroundStructure(String path) {
        return StructureFilterRules.isUndergroundStructure(path);
    }

    /**
     * The depth threshold is read from the live config on every call, so it assumes
     * ModConfig.getInstance() is not null here.
     */
    private boolean isUndergroundStructure(Level level, BoundingBox boundingBox, String path) {
        return StructureFilterRules.isUndergroundStructure(
                level,
                boundingBox,
                path,
                ModConfig.getInstance().undergroundDepthThreshold
        );
    }

    /**
     * Priorities are cached by full id string. A lower number means more important, since
     * candidates are sorted ascending and the smallest is picked.
     */
    private int getStructurePriority(ResourceLocation id) {
        String cacheKey = id.toString();
        if (priorityCache.containsKey(cacheKey)) {
            return priorityCache.get(cacheKey);
        }
        int result = calculateStructurePriority(id);
        priorityCache.put(cacheKey, result);
        return result;
    }

    /**
     * Maps an id to a fixed rank. Two namespaces get their own tables and every other namespace
     * goes by path alone.
     */
    private int calculateStructurePriority(ResourceLocation id) {
        String path = id.getPath();
        String ns = id.getNamespace();
        // Named paths in this namespace rank between 14 and 16, level with vanilla villages and
        // outposts.
        if (ns.equals("qraftyfied")) {
            return switch (path) {
                case "plains", "plains_village", "plains_fort" -> 15;
                case "savanna_watchtower", "savanna_tower" -> 15;
                case "farmers_fort", "farmer_fort" -> 15;
                case "orbital_station", "station", "space_station" -> 14;
                case "tree_village", "jungle_tree_village", "jungle_village" -> 15;
                case "desert_outpost", "desert_watchtower" -> 15;
                case "taiga_outpost", "taiga_camp" -> 16;
                case "snowy_outpost", "snowy_camp" -> 16;
                // Unlisted paths rank 20 when they contain one of the keywords and 45 otherwise:
                // "big_fort" gives 20, "well" gives 45.
                default -> (path.contains("village") || path.contains("fort") || path.contains("station") || path.contains("outpost")) ? 20 : 45;
            };
        }
        if (ns.equals("qrafty")) {
            return switch (path) {
                case "plains", "plains_village" -> 15;
                case "savanna_watchtower", "savanna_tower" -> 15;
                case "farmers_fort", "farmer_fort" -> 15;
                case "orbital_station", "space_station" -> 14;
                case "jungle_tree_village", "jungle_village" -> 15;
                // Same scheme as above with fewer named paths, and "outpost" is not one of the
                // keywords here.
                default -> (path.contains("village") || path.contains("fort") || path.contains("station")) ? 20 : 45;
            };
        }
        // Only the path is compared, so a path such as "stronghold" in any other namespace also
        // ranks 2. Anything unlisted ranks 50.
        return switch (path) {
            case "ancient_city" -> 1;
            case "stronghold" -> 2;
            case "monument" -> 3;
            case "mansion" -> 4;
            case "mineshaft", "mineshaft_mesa" -> 5;
            case "trial_chambers" -> 6;
            case "buried_treasure" -> 7;
            case "ruined_portal", "ruined_portal_desert", "ruined_portal_jungle",
                 "ruined_portal_mountain", "ruined_portal_nether",
                 "ruined_portal_ocean", "ruined_portal_swamp" -> 8;
            case "shipwreck", "shipwreck_beached" -> 9;
            case "ocean_ruin_cold", "ocean_ruin_warm" -> 10;
            case "igloo" -> 11;
            case "desert_pyramid" -> 12;
            case "jungle_pyramid" -> 13;
            case "swamp_hut" -> 14;
            case "pillager_outpost" -> 15;
            case "village_plains", "village_desert", "village_savanna",
                 "village_snowy", "village_taiga", "village" -> 16;
            case "nether_fossil" -> 17;
            case "bastion_remnant" -> 18;
            case "fortress" -> 19;
            case "end_city" -> 20;
            default -> 50;
        };
    }

    /**
     * Thin wrapper; the actual range rules, including the use of surfaceY, live in
     * StructureFilterRules.
     */
    private boolean isWithinDetectionRange(ServerLevel level, BlockPos pos, BoundingBox boundingBox, List<BoundingBox> pieceBoxes, boolean isUnderground, int surfaceY) {
        return StructureFilterRules.isWithinDetectionRange(
                level,
                pos,
                boundingBox,
                pieceBoxes,
                isUnderground,
                surfaceY
        );
    }

    /**
     * Decides visibility in a fixed order. First the inside-structure rules are applied: if the
     * player is inside and not allowed, the result is false; if the inside short-circuit applies,
     * it is true. After that comes a single direct look ray, and only when that misses, the
     * sampled line-of-sight test.
     */
    private boolean canPlayerSeeStructure(ServerLevel level, ServerPlayer player, StructureCandidate candidate) {
        if (candidate == null) {
            return false;
        }
        // Outside the overworld surfaceY is Integer.MIN_VALUE, and StructureFilterRules receives
        // that value as given.
        int surfaceY = getSurfaceYForDetection(level, player.blockPosition());
        boolean undergroundStyle = StructureFilterRules.shouldUseUndergroundStyle(
                level,
                player.blockPosition(),
                candidate.underground(),
                surfaceY
        );

        // The style depends on the player's position as well as the candidate's own underground
        // flag, so the same structure can be tested either way from different spots.
        List<BoundingBox> visibilityBoxes = getVisibilityBoxes(candidate, player.blockPosition(), undergroundStyle);
        boolean playerInsideStructure = isPlayerInsideStructureBounds(player.blockPosition(), candidate.boundingBox(), candidate.pieceBoxes(), undergroundStyle);
        // Being inside normally counts as seeing it. This branch blocks that when
        // StructureFilterRules refuses, for example when only a fallback box is available.
        if (playerInsideStructure
                && !StructureFilterRules.shouldAllowInsideStructureVisibility(
                undergroundStyle,
                candidate.boundingBox(),
                candidate.pieceBoxes()
        )) {
            if (FirstStepLog.isDebugEnabled()) {
                logServer(
                        "visibility summary id={} player={} pos={} inside={} underground={} blockedByFallbackBox=true structureBox=[{}, {}, {} -> {}, {}, {}] pieceBoxes={}",
                        candidate.id(),
                        describePlayer(player),
                        describePos(player.blockPosition()),
                        true,
                        undergroundStyle,
                        candidate.boundingBox().minX(), candidate.boundingBox().minY(), candidate.boundingBox().minZ(),
                        candidate.boundingBox().maxX(), candidate.boundingBox().maxY(), candidate.boundingBox().maxZ(),
                        candidate.pieceBoxes() == null ? 0 : candidate.pieceBoxes().size()
                );
            }
            return false;
        }

        if (StructureFilterRules.shouldShortCircuitVisibilityWhenInside(playerInsideStructure)) {
            if (FirstStepLog.isDebugEnabled()) {
                logServer(
                        "visibility summary id={} player={} pos={} inside=true underground={} surfaceY={} result=true reason=inside structureBox=[{}, {}, {} -> {}, {}, {}] pieceBoxes={}",
                        candidate.id(),
                        describePlayer(player),
                        describePos(player.blockPosition()),
                        undergroundStyle,
                        surfaceY,
                        candidate.boundingBox().minX(), candidate.boundingBox().minY(), candidate.boundingBox().minZ(),
                        candidate.boundingBox().maxX(), candidate.boundingBox().maxY(), candidate.boundingBox().maxZ(),
                        candidate.pieceBoxes() == null ? 0 : candidate.pieceBoxes().size()
                );
            }
            return true;
        }

        // The sampled rays run only when the direct ray failed, since a hit there already decides
        // the result.
        boolean directVisible = hasDirectLookAtStructure(level, player, visibilityBoxes);
        boolean lineVisible = !directVisible && hasLineOfSightToStructure(level, player, visibilityBoxes, undergroundStyle, playerInsideStructure);
        if (FirstStepLog.isDebugEnabled()) {
            logServer(
                    "visibility summary id={} player={} pos={} inside={} underground={} surfaceY={} boxes={} pieceBoxes={} direct={} line={} structureBox=[{}, {}, {} -> {}, {}, {}]",
                    candidate.id(),
                    describePlayer(player),
                    describePos(player.blockPosition()),
                    playerInsideStructure,
                    undergroundStyle,
                    surfaceY,
                    visibilityBoxes.size(),
                    candidate.pieceBoxes() == null ? 0 : candidate.pieceBoxes().size(),
                    directVisible,
                    lineVisible,
                    candidate.boundingBox().minX(), candidate.boundingBox().minY(), candidate.boundingBox().minZ(),
                    candidate.boundingBox().maxX(), candidate.boundingBox().maxY(), candidate.boundingBox().maxZ()
            );
        }
        return directVisible || lineVisible;
    }

    /**
     * Shared by visibility, active-state and candidate checks, so all of them agree on what
     * "inside" means.
     */
    private boolean isPlayerInsideStructureBounds(BlockPos pos, BoundingBox structureBox, List<BoundingBox> pieceBoxes, boolean undergroundStyle) {
        return StructureFilterRules.isInsideStructureBounds(pos, structureBox, pieceBoxes, undergroundStyle);
    }

    /**
     * Casts rays from the eyes to sample points around up to four piece boxes. Samples are counted
     * over all boxes together, and the method returns true as soon as the required count from
     * StructureFilterRules is reached.
     */
    private boolean hasLineOfSightToStructure(ServerLevel level, ServerPlayer player, List<BoundingBox> visibilityBoxes, boolean isUnderground, boolean playerInsideStructure) {
        Vec3 eyePos = player.getEyePosition();
        Vec3 lookVec = player.getLookAngle();
        // Both the view-cone threshold and the sample count depend on style and on being inside,
        // so a looser or stricter test can apply to the same box.
        double minDot = StructureFilterRules.getVisibilityMinDot(isUnderground, playerInsideStructure);
        int visibleSamples = 0;
        int requiredVisibleSamples = StructureFilterRules.getRequiredVisibleSamples(isUnderground, playerInsideStructure);

        for (BoundingBox visibilityBox : visibilityBoxes) {
            for (Vec3 sample : buildStructureVisibilitySamples(eyePos, visibilityBox, isUnderground, playerInsideStructure)) {
                Vec3 toSample = sample.subtract(eyePos);
                double distanceSq = toSample.lengthSqr();
                // A sample within 0.01 blocks of the eye counts as seen without a ray, since
                // normalizing a near-zero vector gives no usable direction.
                if (distanceSq < 1.0E-4) {
                    if (++visibleSamples >= requiredVisibleSamples) {
                        return true;
                    }
                    continue;
                }

                // The dot product of the look vector with the unit direction to the sample;
                // samples outside the view cone are skipped without a ray.
                double dot = lookVec.dot(toSample.normalize());
                if (dot < minDot) {
                    continue;
                }

                // The OUTLINE shape with fluids ignored, so water or lava never blocks the ray.
                BlockHitResult hit = level.clip(new ClipContext(
                        eyePos,
                        sample,
                        ClipContext.Block.OUTLINE,
                        ClipContext.Fluid.NONE,
                        player
                ));

                // Only a block hit can add to the count, and StructureFilterRules decides whether
                // the hit block belongs to the box. A ray that reaches its sample without hitting
                // any block is not counted.
                if (hit.getType() == HitResult.Type.BLOCK) {
                    BlockPos hitPos = hit.getBlockPos();
                    boolean visible = StructureFilterRules.isVisibilityRayHitVisible(hitPos, visibilityBox, playerInsideStructure);
                    if (DETAILED_VISIBILITY_LOGGING) {
                        logServer(
                                "visibility ray block hit player={} hit={} visible={} inside={} underground={} dot={} visibleSamples={}/{} box=[{}, {}, {} -> {}, {}, {}] sample=({}, {}, {})",
                                describePlayer(player),
                                describePos(hitPos),
                                visible,
                                playerInsideStructure,
                                isUnderground,
                                dot,
                                visibleSamples,
                                requiredVisibleSamples,
                                visibilityBox.minX(), visibilityBox.minY(), visibilityBox.minZ(),
                                visibilityBox.maxX(), visibilityBox.maxY(), visibilityBox.maxZ(),
                                sample.x, sample.y, sample.z
                        );
                    }
                    if (!visible) {
                        continue;
                    }
                    if (++visibleSamples >= requiredVisibleSamples) {
                        return true;
                    }
                    continue;
                }

            }
        }

        // Reached when every sample across every box was checked without reaching the required
        // count.
        return false;
    }

    /**
     * Succeeds only if the first block along the look direction lies on the outer shell of one of
     * the boxes. With a box from 0 to 10 on each axis, a hit at (5,10,3) is on the top face and
     * counts; (5,5,5) lies inside, not on a face, and does not.
     */
    private boolean hasDirectLookAtStructure(ServerLevel level, ServerPlayer player, List<BoundingBox> visibilityBoxes) {
        Vec3 eyePos = player.getEyePosition();
        // The ray ends 128 blocks along the look vector from the eyes.
        Vec3 traceEnd = eyePos.add(player.getLookAngle().scale(STRUCTURE_VISIBILITY_TRACE_DISTANCE));
        BlockHitResult hit = level.clip(new ClipContext(
                eyePos,
                traceEnd,
                ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE,
                player
        ));

        boolean visible = hit.getType() == HitResult.Type.BLOCK
                && isOnAnyBoundingBoxSurface(hit.getBlockPos(), visibilityBoxes);
        if (DETAILED_VISIBILITY_LOGGING) {
            logServer(
                    "visibility direct hit player={} type={} hit={} visible={} boxes={}",
                    describePlayer(player),
                    hit.getType(),
                    hit.getType() == HitResult.Type.BLOCK ? describePos(hit.getBlockPos()) : "none",
                    visible,
                    visibilityBoxes.size()
            );
        }
        return visible;
    }

    /**
     * With no pieces, the overall structure box stands in as the only visibility box.
     */
    private List<BoundingBox> getVisibilityBoxes(StructureCandidate candidate, BlockPos playerPos, boolean isUnderground) {
        if (candidate.pieceBoxes() == null || candidate.pieceBoxes().isEmpty()) {
            return List.of(candidate.boundingBox());
        }

        ArrayList<BoundingBox> orderedBoxes = new ArrayList<>(candidate.pieceBoxes());
        // The sort runs on a copy, nearest first by squared gap to each box. List.sort is stable,
        // so boxes at equal distance keep their piece order.
        orderedBoxes.sort(Comparator.comparingDouble(box -> distanceToBoundingBoxSqr(playerPos, box)));

        int limit = Math.min(isUnderground ? UNDERGROUND_VISIBILITY_BOX_LIMIT : ABOVEGROUND_VISIBILITY_BOX_LIMIT, orderedBoxes.size());
        if (limit <= 0) {
            return List.of(candidate.boundingBox());
        }

        ArrayList<BoundingBox> selected = new ArrayList<>(limit);
        for (int i = 0; i < limit; i++) {
            selected.add(orderedBoxes.get(i));
        }
        // An immutable list of at most four boxes.
        return List.copyOf(selected);
    }

    private boolean isOnAnyBoundingBoxSurface(BlockPos pos, List<BoundingBox> boundingBoxes) {
        for (BoundingBox boundingBox : boundingBoxes) {
            if (isOnBoundingBoxSurface(pos, boundingBox)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Inclusive block bounds, so a position on any min or max plane of the box counts as surface.
     */
    private boolean isOnBoundingBoxSurface(BlockPos pos, BoundingBox boundingBox) {
        if (!isInsideBoundingBox(pos, boundingBox, 0)) {
            return false;
        }

        return pos.getX() == boundingBox.minX()
                || pos.getX() == boundingBox.maxX()
                || pos.getY() == boundingBox.minY()
                || pos.getY() == boundingBox.maxY()
                || pos.getZ() == boundingBox.minZ()
                || pos.getZ() == boundingBox.maxZ();
    }

    /**
     * Collects every piece box and returns an immutable list; past MAX_RECORDED_PIECE_BOXES (96)
     * it returns the representative selection of that many.
     * With no usable pieces it falls back to the structure box, or an empty list when that is null
     * too.
     */
    private List<BoundingBox> collectPieceBoxes(StructureStart start, BoundingBox fallbackBox) {
        // An exception partway through the pieces ends the loop, but the boxes gathered up to that
        // point are kept.
        ArrayList<BoundingBox> boxes = new ArrayList<>();
        if (start != null) {
            try {
                for (StructurePiece piece : start.getPieces()) {
                    if (piece == null) {
                        continue;
                    }
                    BoundingBox pieceBox = piece.getBoundingBox();
                    if (pieceBox == null) {
                        continue;
                    }
                    boxes.add(pieceBox);
                }
            } catch (Exception ignored) {}
        }

        // The fallback box is the start's overall box, so a structure with no readable pieces
        // still has one box.
        if (boxes.isEmpty()) {
            if (fallbackBox != null) {
                boxes.add(fallbackBox);
            }
            return List.copyOf(boxes);
        }

        if (boxes.size() <= MAX_RECORDED_PIECE_BOXES) {
            return List.copyOf(boxes);
        }

        return List.copyOf(selectRepresentativePieceBoxes(boxes, MAX_RECORDED_PIECE_BOXES));
    }

    /**
     * Picks up to limit distinct boxes that cover the structure's outer edges first and then fill
     * in evenly. With limit 96, edgeQuota is max(8, 8) = 8 for each X and Z extreme and 4 for each
     * Y extreme, so up to 40 edge boxes, with the rest spread across the list.
     */
    private List<BoundingBox> selectRepresentativePieceBoxes(List<BoundingBox> boxes, int limit) {
        // Keyed by coordinates, so identical boxes are taken once, and insertion order is the pick
        // order.
        LinkedHashMap<BoundingBoxKey, BoundingBox> selected = new LinkedHashMap<>();
        int edgeQuota = Math.max(8, limit / 12);

        addRepresentativeBoxesByComparator(selected, boxes, Comparator.comparingInt(BoundingBox::minX), edgeQuota, limit);
        addRepresentativeBoxesByComparator(selected, boxes, Comparator.comparingInt(BoundingBox::maxX).reversed(), edgeQuota, limit);
        addRepresentativeBoxesByComparator(selected, boxes, Comparator.comparingInt(BoundingBox::minZ), edgeQuota, limit);
        addRepresentativeBoxesByComparator(selected, boxes, Comparator.comparingInt(BoundingBox::maxZ).reversed(), edgeQuota, limit);
        addRepresentativeBoxesByComparator(selected, boxes, Comparator.comparingInt(BoundingBox::minY), Math.max(4, edgeQuota / 2), limit);
        addRepresentativeBoxesByComparator(selected, boxes, Comparator.comparingInt(BoundingBox::maxY).reversed(), Math.max(4, edgeQuota / 2), limit);
        // Fills whatever the edge passes left open.
        addEvenlyDistributedBoxes(selected, boxes, limit);

        return new ArrayList<>(selected.values());
    }

    /**
     * Adds up to count new boxes that lead under comparator. Boxes already selected are passed
     * over and do not count toward the quota.
     */
    private void addRepresentativeBoxesByComparator(Map<BoundingBoxKey, BoundingBox> selected, List<BoundingBox> boxes, Comparator<BoundingBox> comparator, int count, int limit) {
        if (selected.size() >= limit || count <= 0 || boxes.isEmpty()) {
            return;
        }

        ArrayList<BoundingBox> ordered = new ArrayList<>(boxes);
        // The tie-breaks on every coordinate make the order, and so the pick, independent of the
        // incoming list order.
        ordered.sort(comparator
                .thenComparingInt(BoundingBox::minX)
                .thenComparingInt(BoundingBox::minY)
                .thenComparingInt(BoundingBox::minZ)
                .thenComparingInt(BoundingBox::maxX)
                .thenComparingInt(BoundingBox::maxY)
                .thenComparingInt(BoundingBox::maxZ));

        int added = 0;
        for (BoundingBox box : ordered) {
            int previousSize = selected.size();
            addPieceBoxSelection(selected, box, limit);
            if (selected.size() > previousSize && ++added >= count) {
                return;
            }
            if (selected.size() >= limit) {
                return;
            }
        }
    }

    /**
     * Takes boxes at a fixed stride through the list, then fills any slots still open, caused by
     * duplicates, in list order.
     */
    private void addEvenlyDistributedBoxes(Map<BoundingBoxKey, BoundingBox> selected, List<BoundingBox> boxes, int limit) {
        if (selected.size() >= limit || boxes.isEmpty()) {
            return;
        }

        int remaining = limit - selected.size();
        // Example: 200 boxes and 56 slots left give a step of about 3.57, so the indexes are
        // floor(0.5*3.57)=1, floor(1.5*3.57)=5, floor(2.5*3.57)=8, and so on.
        double step = Math.max(1.0, (double) boxes.size() / Math.max(1, remaining));
        for (int i = 0; i < boxes.size() && selected.size() < limit; i++) {
            int index = Math.min(boxes.size() - 1, (int) Math.floor((i + 0.5) * step));
            addPieceBoxSelection(selected, boxes.get(index), limit);
            // Once the stride is clamped to the last box, further passes would only repeat it.
            if (index >= boxes.size() - 1 && selected.size() >= remaining) {
                break;
            }
        }

        for (BoundingBox box : boxes) {
            if (selected.size() >= limit) {
                return;
            }
            addPieceBoxSelection(selected, box, limit);
        }
    }

    /**
     * putIfAbsent keeps the first box seen for a given set of coordinates, and nothing is added
     * past limit.
     */
    private void addPieceBoxSelection(Map<BoundingBoxKey, BoundingBox> selected, BoundingBox box, int limit) {
        if (box == null || selected.size() >= limit) {
            return;
        }
        selected.putIfAbsent(new BoundingBoxKey(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ()), box);
    }

    /**
     * Per axis the gap is 0 inside the box's range and otherwise the distance to the nearer face.
     * For position (0,64,0) and a box with x 5..10, y 60..70, z -3..3: dx=5, dy=0, dz=0, which
     * gives 25.
     */
    private double distanceToBoundingBoxSqr(BlockPos pos, BoundingBox boundingBox) {
        double dx = pos.getX() < boundingBox.minX() ? boundingBox.minX() - pos.getX() : (pos.getX() > boundingBox.maxX() ? pos.getX() - boundingBox.maxX() : 0.0);
        double dy = pos.getY() < boundingBox.minY() ? boundingBox.minY() - pos.getY() : (pos.getY() > boundingBox.maxY() ? pos.getY() - boundingBox.maxY() : 0.0);
        double dz = pos.getZ() < boundingBox.minZ() ? boundingBox.minZ() - pos.getZ() : (pos.getZ() > boundingBox.maxZ() ? pos.getZ() - boundingBox.maxZ() : 0.0);
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Builds sample points around one box. Inside the box there are seven more: one just past each
     * face level with the player, plus the centre. All cases get three points on the faces nearest
     * the eye and the top. Underground adds three near-face points; above ground adds four top
     * corners and a raised point on the near Z face.
     */
    private List<Vec3> buildStructureVisibilitySamples(Vec3 eyePos, BoundingBox boundingBox, boolean isUnderground, boolean playerInsideStructure) {
        double minX = boundingBox.minX();
        double minY = boundingBox.minY();
        double minZ = boundingBox.minZ();
        // Block boxes are inclusive, so adding 1 to the maxima gives the far edge of the last
        // block in world coordinates.
        double maxX = boundingBox.maxX() + 1.0;
        double maxY = boundingBox.maxY() + 1.0;
        double maxZ = boundingBox.maxZ() + 1.0;
        double centerX = (minX + maxX) * 0.5;
        double centerY = (minY + maxY) * 0.5;
        double centerZ = (minZ + maxZ) * 0.5;
        // The eye is projected into the box shrunk by half a block. For a box 0..9 in X (edges 0
        // and 10) and eye x=20, clampedX is 9.5.
        double clampedX = clampToRange(eyePos.x, minX + 0.5, maxX - 0.5);
        double clampedY = clampToRange(eyePos.y, minY + 0.5, maxY - 0.5);
        double clampedZ = clampToRange(eyePos.z, minZ + 0.5, maxZ - 0.5);
        // Picks the face toward the eye, 0.25 outside it. With the same box the centre is 5, so
        // eye x=20 gives faceX=10.25 and eye x=2 gives -0.25.
        double faceX = eyePos.x <= centerX ? minX - 0.25 : maxX + 0.25;
        double faceZ = eyePos.z <= centerZ ? minZ - 0.25 : maxZ + 0.25;
        double topY = maxY + 0.25;
        // Keeps the height in the box's upper half, from the centre to just under the top.
        double upperY = clampToRange(eyePos.y, centerY, maxY - 0.25);

        List<Vec3> samples = new ArrayList<>(playerInsideStructure ? 13 : (isUnderground ? 6 : 8));
        if (playerInsideStructure) {
            addVisibilitySample(samples, minX - 0.25, clampedY, clampedZ);
            addVisibilitySample(samples, maxX + 0.25, clampedY, clampedZ);
            addVisibilitySample(samples, clampedX, clampedY, minZ - 0.25);
            addVisibilitySample(samples, clampedX, clampedY, maxZ + 0.25);
            addVisibilitySample(samples, clampedX, minY - 0.25, clampedZ);
            addVisibilitySample(samples, clampedX, maxY + 0.25, clampedZ);
            addVisibilitySample(samples, centerX, centerY, centerZ);
        }
        addVisibilitySample(samples, faceX, upperY, clampedZ);
        addVisibilitySample(samples, clampedX, upperY, faceZ);
        addVisibilitySample(samples, centerX, topY, centerZ);

        if (isUnderground) {
            addVisibilitySample(samples, clampedX, clampedY, faceZ);
            addVisibilitySample(samples, faceX, clampedY, clampedZ);
            addVisibilitySample(samples, centerX, clampToRange(eyePos.y, minY + 1.0, maxY - 0.25), centerZ);
            return samples;
        }

        addVisibilitySample(samples, minX + 1.0, topY, minZ + 1.0);
        addVisibilitySample(samples, minX + 1.0, topY, maxZ - 1.0);
        addVisibilitySample(samples, maxX - 1.0, topY, minZ + 1.0);
        addVisibilitySample(samples, maxX - 1.0, topY, maxZ - 1.0);
        addVisibilitySample(samples, centerX, clampToRange(centerY + 2.0, minY + 1.0, maxY - 0.25), faceZ);
        return samples;
    }

    private void addVisibilitySample(List<Vec3> samples, double x, double y, double z) {
        samples.add(new Vec3(x, y, z));
    }

    /**
     * Example: a one-block box has edges 0 and 1, so the range 0.5..0.5 pins any value to 0.5. If
     * min ever exceeds max, min is returned.
     */
    private double clampToRange(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private boolean isInsideAnyBoundingBox(BlockPos pos, List<BoundingBox> boundingBoxes, int padding) {
        for (BoundingBox boundingBox : boundingBoxes) {
            if (isInsideBoundingBox(pos, boundingBox, padding)) {
                return true;
            }
        }
        return false;
    }

    private boolean isInsideBoundingBox(BlockPos pos, BoundingBox boundingBox, int padding) {
        return pos.getX() >= boundingBox.minX() - padding
                && pos.getX() <= boundingBox.maxX() + padding
                && pos.getY() >= boundingBox.minY() - padding
                && pos.getY() <= boundingBox.maxY() + padding
                && pos.getZ() >= boundingBox.minZ() - padding
                && pos.getZ() <= boundingBox.maxZ() + padding;
    }

    private int distanceToRange(int value, int min, int max) {
        if (value < min) {
            return min - value;
        }
        if (value > max) {
            return value - max;
        }
        return 0;
    }

    /**
     * Returns the cached list for the chunk while it is fresh, otherwise rebuilds it and stores it
     * with an expiry of gameTime plus the TTL.
     */
    private List<StructureCandidate> getOrBuildChunkCandidates(ServerLevel level, int chunkX, int chunkZ, long gameTime) {
        String dimensionId = level.dimension().location().toString();
        long chunkKey = toChunkKey(chunkX, chunkZ);
        Long2ObjectOpenHashMap<ChunkStructureCacheEntry> dimensionCache = chunkStructureCache.get(dimensionId);
        ChunkStructureCacheEntry cachedEntry = dimensionCache != null ? dimensionCache.get(chunkKey) : null;
        if (cachedEntry != null && cachedEntry.expiresAtGameTime() >= gameTime) {
            return cachedEntry.candidates();
        }

        List<StructureCandidate> candidates = buildChunkCandidates(level, chunkX, chunkZ);
        // Example: at time 1000 an empty result expires at 1040 and a non-empty one at 2200.
        long cacheTtl = candidates.isEmpty()
                ? EMPTY_STRUCTURE_CANDIDATE_CACHE_TICKS
                : STRUCTURE_CANDIDATE_CACHE_TICKS;
        if (dimensionCache == null) {
            dimensionCache = new Long2ObjectOpenHashMap<>();
            chunkStructureCache.put(dimensionId, dimensionCache);
        }
        dimensionCache.put(chunkKey, new ChunkStructureCacheEntry(candidates, gameTime + cacheTtl));
        if (FirstStepLog.isDebugEnabled()) {
            logServer(
                    "server chunk candidate cache store chunk=({}, {}) count={} ttl={} expiresAt={}",
                    chunkX,
                    chunkZ,
                    candidates.size(),
                    cacheTtl,
                    gameTime + cacheTtl
            );
        }
        return candidates;
    }

    /**
     * First drops expired entries and any dimension map left empty. Then, if the total still
     * exceeds the cap, it removes entries in hash iteration order until 511 remain, with no regard
     * for age.
     */
    private void pruneChunkStructureCache(long gameTime) {
        int totalEntries = 0;
        Iterator<Map.Entry<String, Long2ObjectOpenHashMap<ChunkStructureCacheEntry>>> dimensionIterator =
                chunkStructureCache.entrySet().iterator();
        while (dimensionIterator.hasNext()) {
            Map.Entry<String, Long2ObjectOpenHashMap<ChunkStructureCacheEntry>> dimensionEntry = dimensionIterator.next();
            Long2ObjectOpenHashMap<ChunkStructureCacheEntry> dimensionCache = dimensionEntry.getValue();
            ObjectIterator<Long2ObjectMap.Entry<ChunkStructureCacheEntry>> iterator =
                    dimensionCache.long2ObjectEntrySet().fastIterator();
            while (iterator.hasNext()) {
                Long2ObjectMap.Entry<ChunkStructureCacheEntry> entry = iterator.next();
                if (entry.getValue().expiresAtGameTime() < gameTime) {
                    iterator.remove();
                }
            }
            if (dimensionCache.isEmpty()) {
                dimensionIterator.remove();
                continue;
            }
            totalEntries += dimensionCache.size();
        }

        // Example: 600 live entries give an overflow of 600 - 512 + 1 = 89, leaving 511.
        int overflow = totalEntries - MAX_CHUNK_CACHE_ENTRIES + 1;
        if (overflow <= 0) {
            return;
        }

        dimensionIterator = chunkStructureCache.entrySet().iterator();
        while (overflow > 0 && dimensionIterator.hasNext()) {
            Map.Entry<String, Long2ObjectOpenHashMap<ChunkStructureCacheEntry>> dimensionEntry = dimensionIterator.next();
            Long2ObjectOpenHashMap<ChunkStructureCacheEntry> dimensionCache = dimensionEntry.getValue();
            ObjectIterator<Long2ObjectMap.Entry<ChunkStructureCacheEntry>> iterator =
                    dimensionCache.long2ObjectEntrySet().fastIterator();
            while (overflow > 0 && iterator.hasNext()) {
                iterator.next();
                iterator.remove();
                overflow--;
            }
            if (dimensionCache.isEmpty()) {
                dimensionIterator.remove();
            }
        }
    }

    /**
     * Prunes at most once per interval. onConfigChanged resets the deadline to 0 so the next call
     * prunes at once.
     */
    private void maybePruneChunkStructureCache(long gameTime) {
        if (gameTime < nextChunkCachePruneGameTime) {
            return;
        }
        pruneChunkStructureCache(gameTime);
        nextChunkCachePruneGameTime = gameTime + CHUNK_CACHE_PRUNE_INTERVAL_TICKS;
    }

    /**
     * Returns the start only when its chunk is already loaded and the start is valid. getChunkNow
     * does not load chunks, so an unloaded start chunk yields null, and any exception also yields
     * null.
     */
    private StructureStart resolveStructureStart(ServerLevel level, ChunkAccess playerChunk, Structure structure, int startChunkX, int startChunkZ) {
        LevelChunk startChunk = level.getChunkSource().getChunkNow(startChunkX, startChunkZ);
        if (startChunk == null) {
            return null;
        }
        try {
            Map<Structure, StructureStart> allStarts = startChunk.getAllStarts();
            if (allStarts == null || allStarts.isEmpty()) {
                return null;
            }
            StructureStart directStart = allStarts.get(structure);
            if (directStart == null || !directStart.isValid()) {
                return null;
            }
            return directStart;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Builds the filtered, priority-sorted candidates for one loaded chunk. The main path follows
     * the chunk's structure references to their start chunks. Only a chunk with no references
     * falls back to starts stored in the chunk itself. An unloaded chunk yields an empty list,
     * which is cached for the short TTL.
     */
    private List<StructureCandidate> buildChunkCandidates(ServerLevel level, int chunkX, int chunkZ) {
        LevelChunk playerChunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
        if (playerChunk == null) {
            logServer("buildChunkCandidates skipped because chunk not loaded chunk=({}, {})", chunkX, chunkZ);
            return List.of();
        }
        // Read once per build; this assumes the config instance is not null.
        boolean autoHideBySize = ModConfig.getInstance().autoHideSmallStructuresBySize;
        Map<Structure, LongSet> references = playerChunk.getAllReferences();
        if (references != null && !references.isEmpty()) {
            List<StructureCandidate> candidates = new ArrayList<>(references.size());
            Set<StructureCandidateKey> seen = new HashSet<>();
            for (Map.Entry<Structure, LongSet> entry : references.entrySet()) {
                try {
                    Structure structure = entry.getKey();
                    ResourceLocation res = getCachedStructureId(level, structure);
                    if (res == null) continue;
                    LongSet starts = entry.getValue();
                    if (starts == null || starts.isEmpty()) continue;
                    // Computed once per structure, since every start of the same structure shares
                    // its id.
                    int priority = getStructurePriority(res);
                    LongIterator iterator = starts.iterator();
                    while (iterator.hasNext()) {
                        long startChunkPos = iterator.next();
                        // Each reference value is a packed chunk position of a start, decoded here
                        // into chunk coordinates.
                        int startChunkX = ChunkPos.getX(startChunkPos);
                        int startChunkZ = ChunkPos.getZ(startChunkPos);
                        StructureStart start = resolveStructureStart(level, playerChunk, structure, startChunkX, startChunkZ);
                        if (start == null || !start.isValid()) {
                            continue;
                        }

                        BoundingBox boundingBox = start.getBoundingBox();
                        if (boundingBox == null) continue;

                        StructureCandidateKey candidateKey = new StructureCandidateKey(
                                res.toString(),
                                boundingBox.minX(),
                                boundingBox.minY(),
                                boundingBox.minZ(),
                                boundingBox.maxX(),
                                boundingBox.maxY(),
                                boundingBox.maxZ()
                        );
                        // The same start can be referenced more than once, so it is skipped after
                        // its first use.
                        if (!seen.add(candidateKey)) {
                            continue;
                        }

                        List<BoundingBox> pieceBoxes = collectPieceBoxes(start, boundingBox);
                        // When the size-based setting is on, every built start reports its
                        // observed size. If StructureFilterRules reports a change, the id's cached
                        // filter answers are dropped so the checks below see the new size.
                        if (autoHideBySize && StructureFilterRules.recordObservedStructureRadius(res.toString(), boundingBox, pieceBoxes)) {
                            invalidateStructureFilterCaches(res);
                        }

                        // The switched-off filter runs whatever the setting; only the size-based
                        // hiding answers false with autoHideSmallStructuresBySize off.
                        if (isAutoHiddenSmallStructure(res, boundingBox, pieceBoxes) || isSmallStructure(res.getNamespace(), res.getPath())) {
                            continue;
                        }
                        // Underground is fixed per candidate here from its box, path and the
                        // configured depth.
                        boolean underground = isUndergroundStructure(level, boundingBox, res.getPath());
                        candidates.add(new StructureCandidate(res.toString(), res.getPath(), boundingBox, pieceBoxes, priority, underground));
                        // Stops at 32 candidates and returns them sorted. Remaining references in
                        // this chunk are not examined.
                        if (candidates.size() >= MAX_CANDIDATES_PER_CHUNK) {
                            candidates.sort(Comparator.comparingInt(StructureCandidate::priority));
                            return List.copyOf(candidates);
                        }
                        if (FirstStepLog.isDebugEnabled()) {
                            logServer(
                                    "add structure candidate chunk=({}, {}) id={} priority={} underground={} box=[{}, {}, {} -> {}, {}, {}]",
                                    chunkX,
                                    chunkZ,
                                    res,
                                    priority,
                                    underground,
                                    boundingBox.minX(), boundingBox.minY(), boundingBox.minZ(),
                                    boundingBox.maxX(), boundingBox.maxY(), boundingBox.maxZ()
                            );
                        }
                    }
                } catch (Exception e) {
                    // One structure's failure is logged and the loop goes on with the next
                    // structure.
                    logServerError("buildChunkCandidates failed in chunk (" + chunkX + ", " + chunkZ + ")", e);
                }
            }
            if (candidates.isEmpty()) {
                logServer("buildChunkCandidates produced no candidates chunk=({}, {})", chunkX, chunkZ);
                return List.of();
            }
            // Sorted ascending, so the lowest number (most important) comes first.
            candidates.sort(Comparator.comparingInt(StructureCandidate::priority));
            logServer("buildChunkCandidates complete chunk=({}, {}) totalCandidates={}", chunkX, chunkZ, candidates.size());
            return List.copyOf(candidates);
        }

        // Reached only when the chunk has no references at all.
        logServer("buildChunkCandidates found no structure references chunk=({}, {}) fallback=direct_starts", chunkX, chunkZ);
        Map<Structure, StructureStart> starts = playerChunk.getAllStarts();
        if (starts == null || starts.isEmpty()) {
            return List.of();
        }

        List<StructureCandidate> directCandidates = new ArrayList<>(starts.size());
        Set<StructureCandidateKey> directSeen = new HashSet<>();
        // Each start stored in this chunk goes through the same dedupe, size recording and filters
        // as the reference path.
        for (Map.Entry<Structure, StructureStart> entry : starts.entrySet()) {
            try {
                Structure structure = entry.getKey();
                StructureStart start = entry.getValue();
                if (start == null || !start.isValid()) {
                    continue;
                }

                ResourceLocation res = getCachedStructureId(level, structure);
                if (res == null) continue;
                BoundingBox boundingBox = start.getBoundingBox();
                if (boundingBox == null) continue;

                StructureCandidateKey candidateKey = new StructureCandidateKey(
                        res.toString(),
                        boundingBox.minX(),
                        boundingBox.minY(),
                        boundingBox.minZ(),
                        boundingBox.maxX(),
                        boundingBox.maxY(),
                        boundingBox.maxZ()
                );
                if (!directSeen.add(candidateKey)) {
                    continue;
                }

                List<BoundingBox> pieceBoxes = collectPieceBoxes(start, boundingBox);
                if (autoHideBySize && StructureFilterRules.recordObservedStructureRadius(res.toString(), boundingBox, pieceBoxes)) {
                    invalidateStructureFilterCaches(res);
                }

                if (isAutoHiddenSmallStructure(res, boundingBox, pieceBoxes) || isSmallStructure(res.getNamespace(), res.getPath())) {
                    continue;
                }

                boolean underground = isUndergroundStructure(level, boundingBox, res.getPath());
                int priority = getStructurePriority(res);
                directCandidates.add(new StructureCandidate(res.toString(), res.getPath(), boundingBox, pieceBoxes, priority, underground));
            } catch (Exception e) {
                logServerError("buildChunkCandidates direct starts fallback failed in chunk (" + chunkX + ", " + chunkZ + ")", e);
            }
        }

        if (directCandidates.isEmpty()) {
            return List.of();
        }

        directCandidates.sort(Comparator.comparingInt(StructureCandidate::priority));
        logServer("buildChunkCandidates direct starts fallback produced {} candidates chunk=({}, {})", directCandidates.size(), chunkX, chunkZ);
        return List.copyOf(directCandidates);
    }

    /**
     * Surface heights per chunk column, overworld only. The first queried block's height stands
     * for the whole chunk until the map is cleared.
     */
    private final Long2IntOpenHashMap surfaceYCache = new Long2IntOpenHashMap();

    /**
     * Returns Integer.MIN_VALUE outside the overworld, which is also the value used internally for
     * a missing entry.
     */
    private int getSurfaceYForDetection(ServerLevel level, BlockPos pos) {
        if (!level.dimension().equals(Level.OVERWORLD)) {
            return Integer.MIN_VALUE;
        }

        // The same packing as toChunkKey, computed from block coordinates; >> binds tighter than
        // &, so Z is shifted before it is masked.
        long key = (((long) (pos.getX() >> 4)) << 32) ^ (pos.getZ() >> 4 & 0xffffffffL);
        int cached = surfaceYCache.getOrDefault(key, Integer.MIN_VALUE);
        if (cached != Integer.MIN_VALUE) {
            return cached;
        }

        int height = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                pos.getX(), pos.getZ());
        surfaceYCache.put(key, height);
        // When it grows past 256 entries the whole map is cleared rather than trimmed, right after
        // the new value is stored.
        if (surfaceYCache.size() > 256) {
            surfaceYCache.clear();
        }
        return height;
    }

    /**
     * The squared X/Z velocity per tick; vertical motion is ignored, so falling does not count as
     * fast movement.
     */
    private double getHorizontalSpeedSqr(ServerPlayer player) {
        if (player == null) {
            return 0.0;
        }
        Vec3 delta = player.getDeltaMovement();
        return delta.x * delta.x + delta.z * delta.z;
    }

    /**
     * Example: base 10 at 0.2 squared speed (fast) gives max(10, 100) = 100; at 1.0 (very fast),
     * 180; a base of 200 stays 200 either way; a base of 0 becomes 1.
     */
    private int getMovementAdjustedCheckInterval(double horizontalSpeedSqr, int baseInterval) {
        int interval = Math.max(1, baseInterval);
        if (horizontalSpeedSqr >= VERY_FAST_MOVE_HORIZONTAL_SPEED_SQR) {
            return Math.max(interval, VERY_FAST_MOVE_CHECK_INTERVAL);
        }
        if (horizontalSpeedSqr >= FAST_MOVE_HORIZONTAL_SPEED_SQR) {
            return Math.max(interval, FAST_MOVE_CHECK_INTERVAL);
        }
        return interval;
    }

    /**
     * Faster movement means fewer visibility rechecks: 20, 40 or 60 ticks.
     */
    private int getActiveStructureVisibilityRecheckInterval(double horizontalSpeedSqr) {
        if (horizontalSpeedSqr >= VERY_FAST_MOVE_HORIZONTAL_SPEED_SQR) {
            return VERY_FAST_MOVE_ACTIVE_STRUCTURE_VISIBILITY_RECHECK_TICKS;
        }
        if (horizontalSpeedSqr >= FAST_MOVE_HORIZONTAL_SPEED_SQR) {
            return FAST_MOVE_ACTIVE_STRUCTURE_VISIBILITY_RECHECK_TICKS;
        }
        return ACTIVE_STRUCTURE_VISIBILITY_RECHECK_TICKS;
    }

    /**
     * Keeps the existing observation, and so its firstSeenTick, while dimension, chunk and section
     * all match. Any change starts a new observation at currentTick.
     */
    private PlayerChunkObservation observePlayerChunk(UUID playerId, String dimensionId, int chunkX, int chunkZ, long chunkKey, int sectionY, int currentTick) {
        PlayerChunkObservation observation = playerChunkObservations.get(playerId);
        if (observation != null
                && observation.dimensionId().equals(dimensionId)
                && observation.chunkX() == chunkX
                && observation.chunkZ() == chunkZ
                && observation.chunkKey() == chunkKey
                && observation.sectionY() == sectionY) {
            return observation;
        }

        PlayerChunkObservation updated = new PlayerChunkObservation(dimensionId, chunkX, chunkZ, chunkKey, sectionY, currentTick);
        playerChunkObservations.put(playerId, updated);
        return updated;
    }

    /**
     * Example: entering at tick 1000 is stable from tick 1004, with SERVER_CHUNK_STABLE_TICKS at
     * 4.
     */
    private boolean isChunkObservationStable(PlayerChunkObservation observation, int currentTick) {
        return observation != null && currentTick - observation.firstSeenTick() >= SERVER_CHUNK_STABLE_TICKS;
    }

    private StructureCandidate getActiveStructureCandidate(UUID playerId, ServerLevel level, BlockPos pos) {
        ActiveStructureState activeState = playerActiveStructures.get(playerId);
        if (activeState == null || !activeState.dimensionId().equals(level.dimension().location().toString())) {
            return null;
        }

        StructureCandidate candidate = activeState.candidate();
        boolean isUnderground = candidate.underground();
        boolean insideStructure = isPlayerInsideStructureBounds(pos, candidate.boundingBox(), candidate.pieceBoxes(), isUnderground);
        int surfaceY = getSurfaceYForDetection(level, pos);
        if (!insideStructure && !isWithinDetectionRange(level, pos, candidate.boundingBox(), candidate.pieceBoxes(), isUnderground, surfaceY)) {
            playerActiveStructures.remove(playerId);
            return null;
        }

        return candidate;
    }

    /**
     * A null candidate clears the active state. Otherwise the state is replaced and its recheck
     * tick set to currentTick.
     */
    private void updateActiveStructureState(UUID playerId, String dimensionId, StructureCandidate candidate, boolean visible, int currentTick) {
        if (candidate == null) {
            playerActiveStructures.remove(playerId);
            return;
        }
        playerActiveStructures.put(playerId, new ActiveStructureState(dimensionId, candidate, currentTick, visible));
    }

    /**
     * Stores the player's state, then sends a StructureDataPacket only when the id or visibility
     * differs from what was last sent. Example: for a new player with nothing detected, the stored
     * id is null and matches, but the stored visibility is null and does not match false, so one
     * packet with "" and false goes out.
     */
    private void syncPlayerDetectionState(ServerPlayer player, String dimensionId, long chunkKey, int sectionY, String structureId, boolean visible, int checkedTick) {
        UUID playerId = player.getUUID();
        // Visibility without an id is forced to false, so the client never receives visible=true
        // with an empty id.
        boolean effectiveVisible = structureId != null && visible;
        PlayerDetectionState newState = new PlayerDetectionState(dimensionId, chunkKey, sectionY, structureId, effectiveVisible, checkedTick);
        PlayerDetectionState existingState = playerDetectionState.get(playerId);
        if (!newState.equals(existingState)) {
            playerDetectionState.put(playerId, newState);
        }

        String lastId = playerLastStructure.get(playerId);
        Boolean lastVisible = playerLastVisibility.get(playerId);

        // Unchanged results send nothing, which lets callers re-sync every tick without flooding
        // the client.
        if (Objects.equals(lastId, structureId) && Objects.equals(lastVisible, effectiveVisible)) {
            return;
        }

        // A null id is sent as the empty string.
        PacketDistributor.sendToPlayer(
                player,
                new NetworkPackets.StructureDataPacket(structureId != null ? structureId : "", effectiveVisible)
        );

        if (structureId != null && effectiveVisible && FirstStepLog.isDebugEnabled()) {
            FirstStepLog.info("sync structure to player {}: {}", describePlayer(player), structureId);
        }

        // Recorded only after sending, so these maps always hold what the client last received.
        playerLastStructure.put(playerId, structureId);
        playerLastVisibility.put(playerId, effectiveVisible);
    }

    /**
     * Returns the lowest-priority-number candidate in the chunk that the player is inside or
     * within range of, or null.
     */
    private StructureCandidate findBestCandidateInChunk(ServerLevel level, BlockPos pos, int chunkX, int chunkZ, int surfaceY, long gameTime) {
        List<StructureCandidate> candidates = getOrBuildChunkCandidates(level, chunkX, chunkZ, gameTime);
        if (candidates.isEmpty()) {
            return null;
        }

        StructureCandidate bestCandidate = null;
        int bestPriority = Integer.MAX_VALUE;
        for (StructureCandidate candidate : candidates) {
            boolean isUnderground = candidate.underground();
            boolean undergroundStyle = StructureFilterRules.shouldUseUndergroundStyle(
                    level,
                    pos,
                    isUnderground,
                    surfaceY
            );
            // The inside test uses the position-dependent style, while the range test uses the
            // candidate's own underground flag.
            boolean insideStructure = isPlayerInsideStructureBounds(pos, candidate.boundingBox(), candidate.pieceBoxes(), undergroundStyle);
            if (!insideStructure && !isWithinDetectionRange(level, pos, candidate.boundingBox(), candidate.pieceBoxes(), isUnderground, surfaceY)) {
                continue;
            }
            // Strict <, so among equal priorities the earlier candidate, in sorted order, is kept.
            if (bestCandidate == null || candidate.priority() < bestPriority) {
                bestCandidate = candidate;
                bestPriority = candidate.priority();
            }
        }
        return bestCandidate;
    }

    /**
     * The player's own chunk wins whenever it has a match, even if a neighbour has a more
     * important structure. Only without one are the eight neighbours searched.
     */
    private StructureCandidate detectStructure(ServerLevel level, BlockPos pos, int chunkX, int chunkZ, long gameTime) {
        int surfaceY = getSurfaceYForDetection(level, pos);
        StructureCandidate currentChunkCandidate = findBestCandidateInChunk(level, pos, chunkX, chunkZ, surfaceY, gameTime);
        if (currentChunkCandidate != null) {
            return currentChunkCandidate;
        }

        // Neighbours are scanned by X and then Z ascending; on equal priority the first found is
        // kept.
        StructureCandidate bestCandidate = null;
        int bestPriority = Integer.MAX_VALUE;
        for (int searchChunkX = chunkX - STRUCTURE_SEARCH_CHUNK_RADIUS; searchChunkX <= chunkX + STRUCTURE_SEARCH_CHUNK_RADIUS; searchChunkX++) {
            for (int searchChunkZ = chunkZ - STRUCTURE_SEARCH_CHUNK_RADIUS; searchChunkZ <= chunkZ + STRUCTURE_SEARCH_CHUNK_RADIUS; searchChunkZ++) {
                if (searchChunkX == chunkX && searchChunkZ == chunkZ) {
                    continue;
                }

                StructureCandidate candidate = findBestCandidateInChunk(level, pos, searchChunkX, searchChunkZ, surfaceY, gameTime);
                if (candidate != null && (bestCandidate == null || candidate.priority() < bestPriority)) {
                    bestCandidate = candidate;
                    bestPriority = candidate.priority();
                }
            }
        }

        return bestCandidate;
    }

    /**
     * Null until onInitialize has run.
     */
    public static FirstStepsServerMod getInstance() {
        return instance;
    }

    /**
     * A filtered structure ready for detection; priority orders candidates and underground selects
     * range and visibility rules.
     */
    private record StructureCandidate(String id, String path, BoundingBox boundingBox, List<BoundingBox> pieceBoxes, int priority, boolean underground) {}

    /**
     * The public view of a detected structure; it leaves out priority.
     */
    public record DetectedStructureSnapshot(String id, String path, BoundingBox boundingBox, List<BoundingBox> pieceBoxes, boolean underground) {}

    /**
     * Used to dedupe boxes by their coordinates.
     */
    private record BoundingBoxKey(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {}

    /**
     * Filter and priority caches keyed by "ns:path"; all are cleared by onConfigChanged.
     */
    private final Map<String, Boolean> smallStructureCache = new HashMap<>();
    private final Map<String, Boolean> disabledStructureCache = new HashMap<>();
    private final Map<String, Integer> priorityCache = new HashMap<>();
    /**
     * Per dimension id, a map from packed chunk key to cached candidates.
     */
    private final Map<String, Long2ObjectOpenHashMap<ChunkStructureCacheEntry>> chunkStructureCache = new HashMap<>();
    /**
     * What was last sent to each client; syncPlayerDetectionState compares against these two maps.
     */
    private final Map<UUID, String> playerLastStructure = new HashMap<>();
    private final Map<UUID, Boolean> playerLastVisibility = new HashMap<>();
    /**
     * Position at the player's last full detection, used to detect a move of 4 or more blocks.
     */
    private final Map<UUID, BlockPos> playerLastPos = new HashMap<>();
    private final Map<UUID, PlayerDetectionState> playerDetectionState = new HashMap<>();
    private final Map<UUID, PlayerChunkObservation> playerChunkObservations = new HashMap<>();
    private final Map<UUID, ActiveStructureState> playerActiveStructures = new HashMap<>();
    /**
     * Server tick at join, for the detection grace period.
     */
    private final Map<UUID, Integer> playerJoinTicks = new HashMap<>();
    private long nextChunkCachePruneGameTime = 0L;

    /**
     * Runs a detection for any position outside the per-player flow: no visibility test, no
     * budget, and no player state touched. It returns null for a null level or position, or when
     * nothing is found.
     */
    public DetectedStructureSnapshot detectStructureSnapshot(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            return null;
        }
        // Cache expiry and pruning here use the tick time from StructureFilterRules; the tick
        // listener uses the server tick count.
        long gameTime = StructureFilterRules.getCompatibleCacheTickTime(level);
        maybePruneChunkStructureCache(gameTime);
        StructureCandidate detected = detectStructure(level, pos, pos.getX() >> 4, pos.getZ() >> 4, gameTime);
        if (detected == null) {
            return null;
        }
        return new DetectedStructureSnapshot(
                detected.id(),
                detected.path(),
                detected.boundingBox(),
                detected.pieceBoxes(),
                detected.underground()
        );
    }

    /**
     * Reads the active structure without checking dimension or range; null if the player has none.
     */
    public DetectedStructureSnapshot getCachedStructureSnapshot(UUID playerId) {
        ActiveStructureState state = playerActiveStructures.get(playerId);
        if (state == null) return null;
        StructureCandidate c = state.candidate();
        return new DetectedStructureSnapshot(c.id(), c.path(), c.boundingBox(), c.pieceBoxes(), c.underground());
    }

    /**
     * After a config change every filter decision, priority and candidate list may differ, so all
     * of them are dropped. Clearing the last-sent maps makes the next sync resend each player's
     * result.
     */
    private void onConfigChanged() {
        playerLastStructure.clear();
        playerLastVisibility.clear();
        playerDetectionState.clear();
        playerChunkObservations.clear();
        playerActiveStructures.clear();
        priorityCache.clear();
        smallStructureCache.clear();
        disabledStructureCache.clear();
        chunkStructureCache.clear();
        surfaceYCache.clear();
        nextChunkCachePruneGameTime = 0L;
        StructureFilterRules.onConfigChanged();
    }

    /**
     * Must run once before anything else: it publishes the instance, loads the config, subscribes
     * to config changes and registers the tick and logout listeners.
     */
    public void onInitialize() {
        instance = this;
        ModConfig.load();
        ModConfig.addOnConfigChangedListener(this::onConfigChanged);

        logServer("mod initialized");

        // Runs after each server tick. It is skipped when the mod is disabled or no players are
        // online, and it processes at most 20 players and 16 full detections per tick.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> {
            MinecraftServer server = event.getServer();
            int currentTick = server.getTickCount();
            ModConfig cfg = ModConfig.getInstance();
            if (!cfg.enabled) return;

            List<ServerPlayer> allPlayers = server.getPlayerList().getPlayers();
            if (allPlayers.isEmpty()) return;

            int playerCount = allPlayers.size();

            // The detection budget is per tick, so it is reset before the slice is processed.
            serverDetectionCount = 0;
            long gameTime = currentTick;
            maybePruneChunkStructureCache(gameTime);

            // The offset can be past the end if players left since the last tick.
            if (playerScanOffset >= playerCount) {
                playerScanOffset = 0;
            }
            // Round robin: with 45 players the slices are 0-19, then 20-39, then 40-44, and then
            // back to 0.
            int endIndex = Math.min(playerScanOffset + MAX_PLAYERS_PER_TICK, playerCount);
            List<ServerPlayer> players = allPlayers.subList(playerScanOffset, endIndex);
            playerScanOffset = endIndex;
            if (playerScanOffset >= playerCount) {
                playerScanOffset = 0;
            }

            for (ServerPlayer player : players) {
                // Spectators get a cleared result and lose their per-player state. Since the
                // last-sent maps are kept, only the first spectator tick sends a packet.
                if (player.isSpectator()) {
                    UUID spectatorId = player.getUUID();
                    syncPlayerDetectionState(player, "", Long.MIN_VALUE, Integer.MIN_VALUE, null, false, currentTick);
                    playerDetectionState.remove(spectatorId);
                    playerChunkObservations.remove(spectatorId);
                    playerActiveStructures.remove(spectatorId);
                    playerJoinTicks.remove(spectatorId);
                    continue;
                }

                try {
                    UUID playerId = player.getUUID();
                    BlockPos pos = player.blockPosition();
                    ServerLevel serverLevel = (ServerLevel) player.level();
                    String dimensionId = serverLevel.dimension().location().toString();
                    Integer joinTick = playerJoinTicks.get(playerId);
                    // Example: joining at tick 500 means the player is skipped through tick 599.
                    if (joinTick != null && currentTick - joinTick < JOIN_DETECTION_GRACE_TICKS) {
                        continue;
                    }
                    int chunkX = pos.getX() >> 4;
                    int chunkZ = pos.getZ() >> 4;
                    long chunkKey = toChunkKey(chunkX, chunkZ);
                    // sectionY is the 16-block vertical section, so climbing or digging into a new
                    // section also counts as a move.
                    int sectionY = pos.getY() >> 4;

                    PlayerDetectionState cachedState = playerDetectionState.get(playerId);
                    boolean sameChunkSection = cachedState != null
                            && cachedState.dimensionId().equals(dimensionId)
                            && cachedState.chunkKey() == chunkKey
                            && cachedState.sectionY() == sectionY;

                    double horizontalSpeedSqr = getHorizontalSpeedSqr(player);
                    int effectiveCheckInterval = getMovementAdjustedCheckInterval(horizontalSpeedSqr, cfg.getEffectiveCheckInterval());
                    BlockPos lastDetectionPos = playerLastPos.get(playerId);
                    // A move of 4 or more blocks since the last full detection (distSqr at least
                    // 16) forces a new check, but only when the stored result is not visible.
                    boolean movedFarWithoutVisibleStructure = cachedState != null
                            && !cachedState.visible()
                            && lastDetectionPos != null
                            && lastDetectionPos.distSqr(pos) >= 16.0;
                    // Reuses the stored result while the player stays in the same dimension, chunk
                    // and section, has not made such a move, and the interval since checkedTick
                    // has not run out.
                    if (sameChunkSection
                            && !movedFarWithoutVisibleStructure
                            && currentTick - cachedState.checkedTick() < effectiveCheckInterval) {
                        syncPlayerDetectionState(player, dimensionId, chunkKey, sectionY, cachedState.structureId(), cachedState.visible(), cachedState.checkedTick());
                        continue;
                    }

                    ActiveStructureState activeState = playerActiveStructures.get(playerId);
                    if (activeState != null && activeState.dimensionId().equals(dimensionId)) {
                        StructureCandidate active = activeState.candidate();
                        int surfaceY = getSurfaceYForDetection(serverLevel, pos);
                        // ?: binds more loosely than ||, so underground structures use only the
                        // range test, while others count inside-or-in-range.
                        boolean stillInside = active.underground()
                                ? isWithinDetectionRange(serverLevel, pos, active.boundingBox(), active.pieceBoxes(), true, surfaceY)
                                : isPlayerInsideStructureBounds(pos, active.boundingBox(), active.pieceBoxes(), false)
                                || isWithinDetectionRange(serverLevel, pos, active.boundingBox(), active.pieceBoxes(), false, surfaceY);
                        if (stillInside) {
                            // The interval is measured from the last visibility recheck, not from
                            // the last sync.
                            boolean needsRecheck = currentTick - activeState.lastRecheckTick() >= getActiveStructureVisibilityRecheckInterval(horizontalSpeedSqr);
                            if (!needsRecheck) {
                                // Re-syncs the stored visibility with checkedTick set to
                                // currentTick, which restarts the check interval for the
                                // cached-state path.
                                syncPlayerDetectionState(player, dimensionId, chunkKey, sectionY, active.id(), activeState.visible(), currentTick);
                                continue;
                            }

                            // Marks the recheck as done, then falls through to a full detection,
                            // which replaces this state.
                            playerActiveStructures.put(playerId, new ActiveStructureState(dimensionId, active, currentTick, activeState.visible()));
                        } else {
                            // Leaving the range drops the active structure before the new
                            // detection.
                            playerActiveStructures.remove(playerId);
                        }
                    }

                    PlayerChunkObservation observation = observePlayerChunk(playerId, dimensionId, chunkX, chunkZ, chunkKey, sectionY, currentTick);
                    // After entering a new chunk section the old result is kept until the player
                    // has been there for 4 ticks; with no stored result nothing is sent.
                    if (!sameChunkSection && !isChunkObservationStable(observation, currentTick)) {
                        if (cachedState != null) {
                            syncPlayerDetectionState(player, dimensionId, chunkKey, sectionY, cachedState.structureId(), cachedState.visible(), cachedState.checkedTick());
                        }
                        continue;
                    }

                    // Once 16 detections have run this tick, the rest keep their stored results
                    // and are retried on a later tick.
                    if (serverDetectionCount >= MAX_DETECTIONS_PER_TICK) {
                        if (cachedState != null) {
                            syncPlayerDetectionState(player, dimensionId, chunkKey, sectionY, cachedState.structureId(), cachedState.visible(), cachedState.checkedTick());
                        }
                        continue;
                    }
                    serverDetectionCount++;

                    // Visibility is tested only when a candidate was found; otherwise it is false.
                    StructureCandidate detected = detectStructure(serverLevel, pos, chunkX, chunkZ, gameTime);

                    boolean detectedVisible = detected != null && canPlayerSeeStructure(serverLevel, player, detected);
                    // Stored only after a full detection, so the 4-block move test measures from
                    // here.
                    playerLastPos.put(playerId, pos.immutable());
                    updateActiveStructureState(playerId, dimensionId, detected, detectedVisible, currentTick);
                    syncPlayerDetectionState(player, dimensionId, chunkKey, sectionY, detected != null ? detected.id() : null, detectedVisible, currentTick);

                } catch (Exception e) {
                    logServerError("failed while processing player tick for " + describePlayer(player), e);
                }
            }
        });

        // Drops every per-player map entry for the leaving player, so a rejoin starts fresh, grace
        // period included.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                UUID uuid = player.getUUID();
                logServer("player disconnect cleanup {}", describePlayer(player));
                playerLastStructure.remove(uuid);
                playerLastVisibility.remove(uuid);
                playerLastPos.remove(uuid);
                playerDetectionState.remove(uuid);
                playerChunkObservations.remove(uuid);
                playerActiveStructures.remove(uuid);
                playerJoinTicks.remove(uuid);
            }
        });
    }

    /**
     * Sends each server style setting as a key and string value. Colours are sent as #RRGGBB with
     * the top byte masked off, so 0xFF12AB34 becomes "#12AB34".
     */
    private void sendServerStyleOverrides(MinecraftServer server, ServerPlayer player) {
        try {
            try {
                ModConfig cfg = ModConfig.getInstance();
                if (FirstStepLog.isDebugEnabled()) {
                    logServer("send server style overrides showTitle={} showSubtitle={} titleColor={} subtitleColor={} volume={} sound={}",
                            cfg.showTitle,
                            cfg.showSubtitle,
                            String.format("#%06X", cfg.titleColor & 0xFFFFFF),
                            String.format("#%06X", cfg.subtitleColor & 0xFFFFFF),
                            cfg.soundVolume,
                            cfg.enterSound);
                }
                // The first group carries the separate title and subtitle settings.
                sendToPlayer(player, new NetworkPackets.StyleSyncPacket("server_config.showtitle", String.valueOf(cfg.showTitle)));
                sendToPlayer(player, new NetworkPackets.StyleSyncPacket("server_config.showsubtitle", String.valueOf(cfg.showSubtitle)));
                sendToPlayer(player, new NetworkPackets.StyleSyncPacket("server_config.title.color", String.format("#%06X", cfg.titleColor & 0xFFFFFF)));
                sendToPlayer(player, new NetworkPackets.StyleSyncPacket("server_config.title.opacity", String.valueOf(cfg.titleOpacity)));
                sendToPlayer(player, new NetworkPackets.StyleSyncPacket("server_config.title.posx", String.valueOf(cfg.titlePosX)));
                sendToPlayer(player, new NetworkPackets.StyleSyncPacket("server_config.title.posy", String.valueOf(cfg.titlePosY)));
                sendToPlayer(player, new NetworkPackets.StyleSyncPacket("server_config.title.scale", String.valueOf(cfg.titleScale)));
                sendToPlayer(player, new NetworkPackets.StyleSyncPacket("server_config.subtitle.color", String.format("#%06X", cfg.subtitleColor & 0xFFFFFF)));
                sendToPlayer(player, new NetworkPackets.StyleSyncPacket("server_config.subtitle.opacity", String.valueOf(cfg.subtitleOpacity)));
                sendToPlayer(player, new NetworkPackets.StyleSyncPacket("server_config.subtitle.posx", String.valueOf(cfg.subtitlePosX)));
                sendToPlayer(player, new NetworkPackets.StyleSyncPacket("server_config.subtitle.posy", String.valueOf(cfg.subtitlePosY)));
                sendToPlayer(player, new NetworkPackets.StyleSyncPacket("server_config.subtitle.scale", String.valueOf(cfg.subtitleScale)));
                // These ungrouped keys repeat the title's colour, opacity, position and scale.
                sendToPlayer(player, new NetworkPackets.StyleSyncPacket("server_config.color", String.format("#%06X", cfg.titleColor & 0xFFFFFF)));
                sendToPlayer(player, new NetworkPackets.StyleSyncPacket("server_config.opacity", String.valueOf(cfg.titleOpacity)));
                sendToPlayer(player, new NetworkPackets.StyleSyncPacket("server_config.posx", String.valueOf(cfg.titlePosX)));
                sendToPlayer(player, new NetworkPackets.StyleSyncPacket("server_config.posy", String.valueOf(cfg.titlePosY)));
                sendToPlayer(player, new NetworkPackets.StyleSyncPacket("server_config.scale", String.valueOf(cfg.titleScale)));
                sendToPlayer(player, new NetworkPackets.StyleSyncPacket("server_config.volume", String.valueOf(cfg.soundVolume)));
                // A null sound is sent as the empty string.
                sendToPlayer(player, new NetworkPackets.StyleSyncPacket("server_config.sound", cfg.enterSound != null ? cfg.enterSound : ""));

            } catch (Exception e) {
                logServerError("failed while sending server style overrides", e);
            }
        } catch (Exception e) {
            logServerError("failed entering sendServerStyleOverrides", e);
        }
    }

    private void sendToPlayer(ServerPlayer player, NetworkPackets.StyleSyncPacket packet) {
        PacketDistributor.sendToPlayer(player, packet);
    }
    private void sendToPlayer(ServerPlayer player, NetworkPackets.HelloPacket packet) {
        PacketDistributor.sendToPlayer(player, packet);
    }

    /**
     * Starts the join grace period, then sends the hello with the mod version, followed by the
     * style overrides. Failures are logged and do not stop the join.
     */
    public void onNeoForgePlayerJoin(ServerPlayer player) {
        try {
            MinecraftServer server = player.server;
            logServer("player {} joined - sending hello packet", describePlayer(player));
            playerJoinTicks.put(player.getUUID(), server.getTickCount());
            sendToPlayer(player, new NetworkPackets.HelloPacket(getHelloVersion()));
            sendServerStyleOverrides(server, player);
        } catch (Exception e) {
            logServerError("failed during join sync for " + describePlayer(player), e);
        }
    }

    public void onNeoForgeTick(MinecraftServer server) {
    }

    /**
     * Clears the same per-player entries as the logout listener.
     */
    public void onNeoForgePlayerLeave(ServerPlayer player) {
        UUID uuid = player.getUUID();
        playerLastStructure.remove(uuid);
        playerLastVisibility.remove(uuid);
        playerLastPos.remove(uuid);
        playerDetectionState.remove(uuid);
        playerChunkObservations.remove(uuid);
        playerActiveStructures.remove(uuid);
        playerJoinTicks.remove(uuid);
    }

    private boolean isStyleKey(String key) {
        if (key.startsWith("_")) return false;
        if (key.startsWith("firststeps.config.")) return false;
        if (key.startsWith("firststeps.overworld")) return false;
        if (key.startsWith("firststeps.the_")) return false;
        if (key.startsWith("firststeps.unknown")) return false;
        if (key.startsWith("firststeps.prefix.")) return false;
        if (key.startsWith("structure.")) return true;
        return key.endsWith(".show")
            || key.endsWith(".showtitle")
            || key.endsWith(".showsubtitle")
            || key.endsWith(".color")
            || key.endsWith(".opacity")
            || key.endsWith(".scale")
            || key.endsWith(".sound")
            || key.endsWith(".volume")
            || key.endsWith(".fadein")
            || key.endsWith(".stay")
            || key.endsWith(".fadeout")
            || key.endsWith(".posx")
            || key.endsWith(".posy")
            || key.endsWith(".bold")
            || key.endsWith(".italic")
            || key.endsWith(".underline")
            || key.endsWith(".strikethrough");
    }

    /**
     * Reset at the start of each tick listener run and checked against MAX_DETECTIONS_PER_TICK.
     */
    private int serverDetectionCount = 0;
    /**
     * Index of the first player in the next slice; wrapped to 0 when it reaches the end of the
     * list.
     */
    private int playerScanOffset = 0;
    private static final int MAX_DETECTIONS_PER_TICK = 16;
    private static final int MAX_PLAYERS_PER_TICK = 20;

    /**
     * Registry ids per structure object, null for lookups that failed; filled by
     * getCachedStructureId.
     */
    private final Map<Structure, ResourceLocation> structureRLCache = new HashMap<>();
}
