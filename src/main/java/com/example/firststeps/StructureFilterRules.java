package com.example.firststeps;

import com.example.firststeps.config.ModConfig;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Static rules shared by the server's detection and the config screen's structure list:
 * structure sets and aliases, underground and range checks, visibility thresholds and the
 * small-structure filter. Settings come from ModConfig.getInstance().
 */
public final class StructureFilterRules {
    /**
     * Matched on the path alone, so a structure with one of these paths in any namespace counts as
     * underground.
     */
    private static final Set<String> UNDERGROUND_PATHS = Set.of("ancient_city", "mineshaft", "mineshaft_mesa", "stronghold", "trial_chambers");

    /** Set parent id to its members, in list order. */
    private static final Map<String, Set<String>> STRUCTURE_SETS = new LinkedHashMap<>();
    /** Member id to its set parent. */
    private static final Map<String, String> STRUCTURE_SET_PARENTS = new LinkedHashMap<>();

    /**
     * The non-vanilla ids that FirstStepsServerMod.calculateStructurePriority lists on one case
     * line, per namespace; the first of each group is the canonical id.
     */
    private static final Map<String, List<List<String>>> ALIAS_GROUPS = Map.of(
            "qraftyfied", List.of(
                    List.of("plains", "plains_village", "plains_fort"),
                    List.of("savanna_watchtower", "savanna_tower"),
                    List.of("farmers_fort", "farmer_fort"),
                    List.of("orbital_station", "station", "space_station"),
                    List.of("tree_village", "jungle_tree_village", "jungle_village"),
                    List.of("desert_outpost", "desert_watchtower"),
                    List.of("taiga_outpost", "taiga_camp"),
                    List.of("snowy_outpost", "snowy_camp")),
            "qrafty", List.of(
                    List.of("plains", "plains_village"),
                    List.of("savanna_watchtower", "savanna_tower"),
                    List.of("farmers_fort", "farmer_fort"),
                    List.of("orbital_station", "space_station"),
                    List.of("jungle_tree_village", "jungle_village")));

    static {
        addStructureSet("minecraft:village", "village_plains", "village_desert", "village_savanna", "village_snowy", "village_taiga");
        addStructureSet("minecraft:ocean_ruin", "ocean_ruin_cold", "ocean_ruin_warm");
    }

    private StructureFilterRules() {
    }

    private static void addStructureSet(String parentId, String... memberPaths) {
        Set<String> members = new LinkedHashSet<>();
        for (String path : memberPaths) {
            String memberId = "minecraft:" + path;
            members.add(memberId);
            // A member added to a second set would take the later parent; each member keeps one
            // parent.
            STRUCTURE_SET_PARENTS.put(memberId, parentId);
        }
        // Callers get a read-only view, so the set lists cannot change after class loading.
        STRUCTURE_SETS.put(parentId, Collections.unmodifiableSet(members));
    }

    /**
     * The server's tick count, the clock the server tick handler uses for the chunk cache, so
     * entries made through detectStructureSnapshot expire on the same clock.
     */
    public static long getCompatibleCacheTickTime(ServerLevel level) {
        return level.getServer().getTickCount();
    }

    /**
     * This class keeps no cache derived from the config; the rules read ModConfig on every call.
     */
    public static void onConfigChanged() {
    }

    /**
     * '/' becomes '.', the inverse of the screen's structureTranslationKeyToId:
     * "village/plains" gives "village.plains".
     */
    public static String pathToTranslationSegments(String path) {
        return path == null ? "" : path.replace('/', '.');
    }

    public static boolean isStructureSet(String id) {
        return STRUCTURE_SETS.containsKey(id);
    }

    /**
     * The members of a set parent in list order; empty for an id that is not a set.
     */
    public static Set<String> getStructureSetMembers(String parentId) {
        return STRUCTURE_SETS.getOrDefault(parentId, Set.of());
    }

    /**
     * The set parent of a member id, or null when it belongs to no set.
     */
    public static String getStructureSetParent(String memberId) {
        return STRUCTURE_SET_PARENTS.get(memberId);
    }

    /**
     * The ids that name one structure, canonical first; an id without aliases gives a set of
     * itself.
     */
    public static Set<String> getEquivalentStructureIdsForList(String id) {
        Set<String> equivalents = new LinkedHashSet<>();
        int separator = id == null ? -1 : id.indexOf(':');
        if (separator >= 0) {
            String namespace = id.substring(0, separator);
            String path = id.substring(separator + 1);
            for (List<String> group : ALIAS_GROUPS.getOrDefault(namespace, List.of())) {
                // The first group that contains the path wins. The result includes the given id,
                // since it is in that group.
                if (group.contains(path)) {
                    group.forEach(alias -> equivalents.add(namespace + ":" + alias));
                    return equivalents;
                }
            }
        }
        // With a null id the result is a one-element set holding null.
        equivalents.add(id);
        return equivalents;
    }

    /**
     * Ancient cities, mineshafts, strongholds, trial chambers, and any path with the word
     * "underground" in it.
     */
    public static boolean isUndergroundStructure(String path) {
        if (path == null) {
            return false;
        }
        // Whole words split on "_" and "/" are checked: "ruined_underground_base" matches and
        // "undergroundruin" does not.
        return UNDERGROUND_PATHS.contains(path) || List.of(path.split("[_/]")).contains("underground");
    }

    /**
     * By path, or, in the overworld, when the box's top lies below the Y level depthThreshold.
     */
    public static boolean isUndergroundStructure(Level level, BoundingBox boundingBox, String path, int depthThreshold) {
        if (isUndergroundStructure(path)) {
            return true;
        }
        // The top is compared strictly: with the default threshold of 64, a box topping out at Y
        // 63 counts and one at Y 64 does not.
        return level != null && Level.OVERWORLD.equals(level.dimension()) && boundingBox != null && boundingBox.maxY() < depthThreshold;
    }

    /**
     * An underground structure seen from below the surface, or from a dimension without one
     * (surfaceY Integer.MIN_VALUE).
     */
    public static boolean shouldUseUndergroundStyle(Level level, BlockPos pos, boolean structureUnderground, int surfaceY) {
        return structureUnderground && (surfaceY == Integer.MIN_VALUE || pos.getY() < surfaceY);
    }

    /**
     * The range is detectionRangeOtherDimension without a surface (surfaceY Integer.MIN_VALUE),
     * else detectionRangeUnderground or detectionRangeAboveGround. The distance to the nearest
     * piece box (the structure box when there are none) is horizontal above ground and 3D
     * underground and in other dimensions; within when it is at most the range.
     */
    public static boolean isWithinDetectionRange(Level level, BlockPos pos, BoundingBox boundingBox, List<BoundingBox> pieceBoxes, boolean underground, int surfaceY) {
        ModConfig cfg = ModConfig.getInstance();
        boolean noSurface = surfaceY == Integer.MIN_VALUE;
        int range = noSurface ? cfg.detectionRangeOtherDimension
                : underground ? cfg.detectionRangeUnderground : cfg.detectionRangeAboveGround;
        // Above ground the vertical distance is ignored, so the player's height never moves them
        // out of range.
        boolean useY = underground || noSurface;
        double best = Double.MAX_VALUE;
        for (BoundingBox box : boxesOf(boundingBox, pieceBoxes)) {
            double dx = distanceToRange(pos.getX(), box.minX(), box.maxX());
            double dy = useY ? distanceToRange(pos.getY(), box.minY(), box.maxY()) : 0;
            double dz = distanceToRange(pos.getZ(), box.minZ(), box.maxZ());
            // Squared distances avoid a square root. With range 85, dx 60 and dz 60 give 7200 ≤
            // 7225, which is within range.
            best = Math.min(best, dx * dx + dy * dy + dz * dz);
        }
        // The cast makes the square a double, so a large range cannot overflow int.
        return best <= (double) range * range;
    }

    /**
     * Underground style: inside a piece box in 3D; above ground: inside a piece box's x/z
     * footprint at any height. The structure box stands in when there are no pieces.
     */
    public static boolean isInsideStructureBounds(BlockPos pos, BoundingBox boundingBox, List<BoundingBox> pieceBoxes, boolean undergroundStyle) {
        for (BoundingBox box : boxesOf(boundingBox, pieceBoxes)) {
            boolean inFootprint = pos.getX() >= box.minX() && pos.getX() <= box.maxX()
                    && pos.getZ() >= box.minZ() && pos.getZ() <= box.maxZ();
            if (inFootprint && (!undergroundStyle || (pos.getY() >= box.minY() && pos.getY() <= box.maxY()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * False only for underground style when the one box known is the structure's own fallback
     * box (no pieces, or one piece equal to the box), which is too coarse to stand inside.
     */
    public static boolean shouldAllowInsideStructureVisibility(boolean undergroundStyle, BoundingBox boundingBox, List<BoundingBox> pieceBoxes) {
        if (!undergroundStyle) {
            return true;
        }
        boolean fallbackOnly = pieceBoxes == null || pieceBoxes.isEmpty()
                || (pieceBoxes.size() == 1 && pieceBoxes.get(0).equals(boundingBox));
        return !fallbackOnly;
    }

    public static boolean shouldShortCircuitVisibilityWhenInside(boolean inside) {
        return inside;
    }

    /**
     * Inside any direction counts (-1.0); underground a half-space in front (0.0); above ground a
     * cone of 60 degrees around the look (0.5).
     */
    public static double getVisibilityMinDot(boolean underground, boolean inside) {
        if (inside) {
            return -1.0;
        }
        return underground ? 0.0 : 0.5;
    }

    /**
     * 1 inside, 2 underground, 1 above ground.
     */
    public static int getRequiredVisibleSamples(boolean underground, boolean inside) {
        if (inside) {
            return 1;
        }
        return underground ? 2 : 1;
    }

    /**
     * The hit block lies in the box grown by one block, or in the box itself when inside.
     */
    public static boolean isVisibilityRayHitVisible(BlockPos hitPos, BoundingBox box, boolean inside) {
        // The hit block may lie one block outside the box, so a ray stopped by the outer face of a
        // wall still counts.
        int padding = inside ? 0 : 1;
        return hitPos.getX() >= box.minX() - padding && hitPos.getX() <= box.maxX() + padding
                && hitPos.getY() >= box.minY() - padding && hitPos.getY() <= box.maxY() + padding
                && hitPos.getZ() >= box.minZ() - padding && hitPos.getZ() <= box.maxZ() + padding;
    }

    /**
     * Auto-hide on and the start's horizontal radius at most smallStructureMaxHorizontalRadius.
     */
    public static boolean isAutoHiddenSmallStructure(String id, BoundingBox boundingBox, List<BoundingBox> pieceBoxes) {
        ModConfig cfg = ModConfig.getInstance();
        return cfg.autoHideSmallStructuresBySize
                && getHorizontalRadius(boundingBox, pieceBoxes) <= cfg.smallStructureMaxHorizontalRadius;
    }

    /**
     * Auto-hide on and the radius recorded for the id at most smallStructureMaxHorizontalRadius;
     * an id never observed is not disabled.
     */
    public static boolean isAutoDisabledSmallStructureId(String id) {
        ModConfig cfg = ModConfig.getInstance();
        Integer radius = cfg.observedStructureHorizontalRadii.get(id);
        return cfg.autoHideSmallStructuresBySize && radius != null && radius <= cfg.smallStructureMaxHorizontalRadius;
    }

    /**
     * Records the start's radius for the id when it is larger than the one recorded (or none) and
     * returns true. The listeners are not called: the caller drops its answers for that id, and
     * the map is written with the next save of the config.
     */
    public static boolean recordObservedStructureRadius(String id, BoundingBox boundingBox, List<BoundingBox> pieceBoxes) {
        if (id == null) {
            return false;
        }
        int radius = getHorizontalRadius(boundingBox, pieceBoxes);
        Map<String, Integer> observed = ModConfig.getInstance().observedStructureHorizontalRadii;
        Integer previous = observed.get(id);
        // An equal radius is not a change: nothing is written and false is returned.
        if (previous != null && radius <= previous) {
            return false;
        }
        // Writes into the live config map; it becomes persistent only when ModConfig.save runs.
        observed.put(id, radius);
        return true;
    }

    /**
     * ceil(max(x span, z span) / 2) of the union of the piece boxes (the box when none), spans
     * counted inclusive of both ends: a 13 x 9 footprint gives 7.
     */
    private static int getHorizontalRadius(BoundingBox boundingBox, List<BoundingBox> pieceBoxes) {
        BoundingBox union = BoundingBox.encapsulatingBoxes(boxesOf(boundingBox, pieceBoxes)).orElse(boundingBox);
        int span = Math.max(union.maxX() - union.minX() + 1, union.maxZ() - union.minZ() + 1);
        // With the default limit of 6, a 12-block span (radius 6) is small and a 13-block span
        // (radius 7) is not.
        return (span + 1) / 2;
    }

    private static List<BoundingBox> boxesOf(BoundingBox boundingBox, List<BoundingBox> pieceBoxes) {
        // Never returns an empty list, so callers always have at least the structure box to test.
        return pieceBoxes == null || pieceBoxes.isEmpty() ? List.of(boundingBox) : pieceBoxes;
    }

    private static int distanceToRange(int value, int min, int max) {
        // Zero inside min..max, else the gap to the nearer end. Value 5 against 10..20 gives 5.
        return value < min ? min - value : Math.max(0, value - max);
    }
}
