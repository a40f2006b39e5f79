/*
 * Tests the static rules in StructureFilterRules directly against two bare levels, an overworld
 * and a nether sharing one server, with the config reset before each test. Covered are structure
 * sets and aliases, underground detection and style, and detection range per kind of place. Also
 * covered are inside checks, the one-block visibility margin, auto-hiding of small structures by
 * horizontal radius, and recording of observed radii.
 */
package com.example.firststeps;

import static com.example.firststeps.StructureFilterRules.*;
import static org.junit.jupiter.api.Assertions.*;

import com.example.firststeps.config.ModConfig;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StructureFilterRulesTest {
    /**
     * Passed as the surface height where a level has no surface, as for the nether.
     */
    private static final int NO_SURFACE = Integer.MIN_VALUE;
    /**
     * A 10-block cube from 0 to 9 on every axis, edges inclusive.
     */
    private static final BoundingBox CUBE = box(0, 0, 0, 9, 9, 9);
    private final ServerLevel overworld = new ServerLevel(new MinecraftServer("w"), Level.OVERWORLD);
    private final ServerLevel nether = new ServerLevel(overworld.getServer(), Level.NETHER);
    private ModConfig cfg;

    @TempDir
    static Path gameDir;

    @BeforeEach
    void defaults() {
        // Points the game paths at the temporary directory before the config is reset.
        FMLPaths.loadAbsolutePaths(gameDir);
        ModConfig.reset();
        cfg = ModConfig.getInstance();
    }

    private static BoundingBox box(int x0, int y0, int z0, int x1, int y1, int z1) {
        return new BoundingBox(x0, y0, z0, x1, y1, z1);
    }

    private static BlockPos at(int x, int y, int z) {
        return new BlockPos(x, y, z);
    }

    @Test
    void setsAndAliases() {
        assertTrue(isStructureSet("minecraft:village"));
        assertFalse(isStructureSet("minecraft:village_plains"));
        // Members come back in this order, cold before warm.
        assertEquals(List.of("minecraft:ocean_ruin_cold", "minecraft:ocean_ruin_warm"), List.copyOf(getStructureSetMembers("minecraft:ocean_ruin")));
        assertTrue(getStructureSetMembers("minecraft:igloo").isEmpty());
        assertEquals("minecraft:village", getStructureSetParent("minecraft:village_taiga"));
        assertNull(getStructureSetParent("minecraft:igloo"));
        // canonical first, only within the namespace
        assertEquals(List.of("qraftyfied:orbital_station", "qraftyfied:station", "qraftyfied:space_station"),
                List.copyOf(getEquivalentStructureIdsForList("qraftyfied:station")));
        // Another namespace with the same path has no aliases.
        assertEquals(List.of("qrafty:station"), List.copyOf(getEquivalentStructureIdsForList("qrafty:station")));
        assertEquals(List.of("minecraft:plains"), List.copyOf(getEquivalentStructureIdsForList("minecraft:plains")));
        // Slashes in the path become dots.
        assertEquals("village.plains", pathToTranslationSegments("village/plains"));
    }

    @Test
    void undergroundByPathByBoxAndStyle() {
        // Matching is by word: mineshaft_mesa and a path segment count, while undergrounds does
        // not, and neither does null.
        assertTrue(isUndergroundStructure("mineshaft_mesa"));
        assertTrue(isUndergroundStructure("old_underground/base"));
        assertFalse(isUndergroundStructure("undergrounds"));
        assertFalse(isUndergroundStructure((String) null));
        // overworld box top strictly below the threshold; path counts in any dimension
        assertTrue(isUndergroundStructure(overworld, box(0, -20, 0, 9, 63, 9), "igloo", 64));
        // A top at y 64 equals the threshold and so is not underground.
        assertFalse(isUndergroundStructure(overworld, box(0, -20, 0, 9, 64, 9), "igloo", 64));
        assertFalse(isUndergroundStructure(nether, box(0, 10, 0, 9, 20, 9), "fortress", 64));
        assertTrue(isUndergroundStructure(nether, box(0, 10, 0, 9, 20, 9), "stronghold", 64));
        // style: underground structure seen from below the surface or without one
        assertTrue(shouldUseUndergroundStyle(overworld, at(0, 62, 0), true, 63));
        assertFalse(shouldUseUndergroundStyle(overworld, at(0, 63, 0), true, 63));
        // A level with no surface uses the underground style at any height.
        assertTrue(shouldUseUndergroundStyle(nether, at(0, 200, 0), true, NO_SURFACE));
        assertFalse(shouldUseUndergroundStyle(overworld, at(0, 0, 0), false, 63));
    }

    @Test
    void rangeByKind() {
        cfg.detectionRangeAboveGround = 10;
        cfg.detectionRangeUnderground = 20;
        cfg.detectionRangeOtherDimension = 30;
        // above ground: horizontal only, exactly the range is within
        assertTrue(isWithinDetectionRange(overworld, at(19, 500, 0), CUBE, null, false, 64));
        // CUBE ends at x 9, so x 19 is 10 away (within) and x 20 is 11 away (outside); y 500 is
        // ignored.
        assertFalse(isWithinDetectionRange(overworld, at(20, 0, 0), CUBE, null, false, 64));
        // underground: 3D, 12-16-20 diagonal is exactly the range
        assertTrue(isWithinDetectionRange(overworld, at(21, 25, 0), CUBE, null, true, 64));
        // y 26 makes dy 17, and sqrt(144 + 289) ≈ 20.8 exceeds 20.
        assertFalse(isWithinDetectionRange(overworld, at(21, 26, 0), CUBE, null, true, 64));
        // other dimension: its own range, 3D
        assertTrue(isWithinDetectionRange(nether, at(0, 39, 0), CUBE, null, false, NO_SURFACE));
        // In the nether dy is 30 at y 39 (within) and 31 at y 40.
        assertFalse(isWithinDetectionRange(nether, at(0, 40, 0), CUBE, null, false, NO_SURFACE));
        // the nearest piece counts, not the structure box
        BoundingBox wide = box(0, 0, 0, 99, 9, 9);
        List<BoundingBox> ends = List.of(box(0, 0, 0, 9, 9, 9), box(90, 0, 0, 99, 9, 9));
        // At x 50 the nearest piece ends at 9, 41 blocks away, even though the point lies in the
        // structure box.
        assertFalse(isWithinDetectionRange(overworld, at(50, 0, 0), wide, ends, false, 64));
        // An empty piece list falls back to the box, which contains the point.
        assertTrue(isWithinDetectionRange(overworld, at(50, 0, 0), wide, List.of(), false, 64));
        // From x 80 the second piece starts 10 blocks away, exactly the range.
        assertTrue(isWithinDetectionRange(overworld, at(80, 0, 0), wide, ends, false, 64));
    }

    @Test
    void insideBoundsByStyle() {
        // Above-ground style checks only x and z, so y 50 over the cube counts as inside;
        // underground style also checks y.
        assertTrue(isInsideStructureBounds(at(5, 50, 5), CUBE, null, false));
        assertFalse(isInsideStructureBounds(at(5, 50, 5), CUBE, null, true));
        // Edges are inclusive, and an empty piece list falls back to the box.
        assertTrue(isInsideStructureBounds(at(9, 9, 0), CUBE, List.of(), true));
        assertFalse(isInsideStructureBounds(at(10, 5, 5), CUBE, null, false));
        // pieces replace the box
        assertFalse(isInsideStructureBounds(at(5, 5, 5), CUBE, List.of(box(0, 0, 0, 3, 3, 3)), false));
    }

    @Test
    void insideVisibilityNeedsRealPiecesUnderground() {
        BoundingBox piece = box(0, 0, 0, 3, 3, 3);
        // Outside the underground case the box alone allows it.
        assertTrue(shouldAllowInsideStructureVisibility(false, CUBE, null));
        assertFalse(shouldAllowInsideStructureVisibility(true, CUBE, null));
        assertFalse(shouldAllowInsideStructureVisibility(true, CUBE, List.of()));
        // A single piece equal to the box does not count as a real piece.
        assertFalse(shouldAllowInsideStructureVisibility(true, CUBE, List.of(box(0, 0, 0, 9, 9, 9))));
        assertTrue(shouldAllowInsideStructureVisibility(true, CUBE, List.of(piece)));
        // One piece smaller than the box is enough, even next to one equal to it.
        assertTrue(shouldAllowInsideStructureVisibility(true, CUBE, List.of(CUBE, piece)));
    }

    @Test
    void rayHitCountsWithinOneBlockOfTheBoxOutsideOnly() {
        // (10, 10, -1) is one block off the corner on every axis; two blocks out on x is not
        // visible.
        assertTrue(isVisibilityRayHitVisible(at(10, 10, -1), CUBE, false));
        assertFalse(isVisibilityRayHitVisible(at(11, 5, 5), CUBE, false));
        // With the third argument true, a point one block outside is not visible.
        assertFalse(isVisibilityRayHitVisible(at(10, 5, 5), CUBE, true));
    }

    @Test
    void smallStructuresByRadiusWithTheFlagOnAndOff() {
        cfg.smallStructureMaxHorizontalRadius = 6;
        // radius = ceil(widest inclusive span / 2): 12 -> 6 (hidden), 13 -> 7
        assertTrue(isAutoHiddenSmallStructure("a:s", box(0, 0, 0, 11, 40, 2), null));
        // x spans 3 and z spans 13, so radius 7 is over the limit of 6.
        assertFalse(isAutoHiddenSmallStructure("a:s", box(0, 0, 0, 2, 0, 12), null));
        // the union of the pieces counts (span 13), not the box (12) nor one piece (3)
        assertFalse(isAutoHiddenSmallStructure("a:s", box(0, 0, 0, 11, 0, 11), List.of(box(0, 0, 0, 2, 0, 2), box(10, 0, 10, 12, 0, 12))));
        // Recorded radii decide by id alone: 6 is within the limit, 7 is over, and an id never
        // recorded is never disabled.
        cfg.observedStructureHorizontalRadii.put("a:small", 6);
        cfg.observedStructureHorizontalRadii.put("a:big", 7);
        assertTrue(isAutoDisabledSmallStructureId("a:small"));
        assertFalse(isAutoDisabledSmallStructureId("a:big"));
        assertFalse(isAutoDisabledSmallStructureId("a:never"));
        cfg.autoHideSmallStructuresBySize = false;
        // With the flag off neither check hides anything, not even radius 6 or a recorded small
        // id.
        assertFalse(isAutoHiddenSmallStructure("a:s", box(0, 0, 0, 11, 0, 2), null));
        assertFalse(isAutoDisabledSmallStructureId("a:small"));
    }

    @Test
    void recordedRadiusOnlyGrows() {
        AtomicInteger calls = new AtomicInteger();
        // Counts config-change listener calls; recording is expected to fire none.
        ModConfig.addOnConfigChangedListener(calls::incrementAndGet);
        // Span 10 gives radius 5 and returns true as a new value; the same span, or a smaller one
        // (span 4, radius 2), returns false.
        assertTrue(recordObservedStructureRadius("a:x", box(0, 0, 0, 9, 0, 0), null));
        assertFalse(recordObservedStructureRadius("a:x", box(0, 0, 0, 9, 0, 0), null));
        assertFalse(recordObservedStructureRadius("a:x", box(0, 0, 0, 3, 0, 0), null));
        assertEquals(5, cfg.observedStructureHorizontalRadii.get("a:x"));
        // Span 11 in z raises it to 6, since the widest span counts.
        assertTrue(recordObservedStructureRadius("a:x", box(0, 0, 0, 0, 0, 10), null));
        assertEquals(6, cfg.observedStructureHorizontalRadii.get("a:x"));
        // A null id records nothing.
        assertFalse(recordObservedStructureRadius(null, CUBE, null));
        assertEquals(0, calls.get());
    }
}
