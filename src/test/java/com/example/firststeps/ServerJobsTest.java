/*
 * Runs the common side as a dedicated server. The mod is loaded once, and each test resets the
 * config and builds a new server and overworld holding a three-piece plains village with its
 * chunks loaded. Players join at a chosen position facing east and the server is ticked. The
 * StructureDataPackets in each player's received list show what was detected. The tests cover the
 * join grace, range, line of sight, sending only on change, underground pieces, priority,
 * filtering by config and size, spectators, logout, snapshots and the test widget.
 */
package com.example.firststeps;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.firststeps.config.ModConfig;
import com.example.firststeps.network.NetworkPackets;
import com.example.firststeps.network.NetworkPackets.StructureDataPacket;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Launcher;

/** The common side as NeoForge starts it on a dedicated server: jobs S1-S7. */
class ServerJobsTest {
    private static final String VILLAGE = "minecraft:village_plains";
    /**
     * One of the village's pieces; the snapshot test expects it among the piece boxes.
     */
    private static final BoundingBox VILLAGE_HALL = new BoundingBox(200, 63, 0, 215, 72, 15);

    @TempDir
    static Path gameDir;

    private MinecraftServer server;
    private ServerLevel level;

    @BeforeAll
    static void loadMod() throws Exception {
        Launcher.loadMod(gameDir, Dist.DEDICATED_SERVER);
    }

    @BeforeEach
    void buildWorld() {
        ModConfig.reset();
        server = new MinecraftServer("Test");
        level = new ServerLevel(server, Level.OVERWORLD);
        // Three pieces whose union is x 200-227, y 63-72, z 0-27, the box the snapshot test
        // expects.
        Launcher.placeStructure(level, VILLAGE, VILLAGE_HALL,
                new BoundingBox(216, 63, 4, 227, 70, 11), new BoundingBox(204, 63, 16, 211, 69, 27));
        // Loads chunks 0-16 in x and -2 to 6 in z, which covers blocks x 0-271 and z -32 to 111.
        for (int cx = 0; cx <= 16; cx++) {
            for (int cz = -2; cz <= 6; cz++) {
                level.loadChunk(cx, cz);
            }
        }
    }

    /** Logs a player in at (x, 64, z) looking east (towards +x) and waits out the join grace. */
    private ServerPlayer join(String name, double x, double z) {
        ServerPlayer player = new ServerPlayer(server, level, name);
        player.setPos(x, 64.0, z);
        // A yaw of -90 faces +x, towards the village for a player standing west of it.
        player.setYRot(-90.0F);
        server.getPlayerList().placeNewPlayer(player);
        // 110 ticks clears the grace: the join test sees nothing after 99 ticks and a detection by
        // 109.
        tick(110);
        return player;
    }

    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            // The supplier reports time left on every call.
            server.tickServer(() -> true);
        }
    }

    private static List<StructureDataPacket> structurePackets(ServerPlayer player) {
        return player.clientReceived.stream()
                .filter(StructureDataPacket.class::isInstance).map(StructureDataPacket.class::cast).toList();
    }

    private static StructureDataPacket last(ServerPlayer player) {
        List<StructureDataPacket> packets = structurePackets(player);
        // Latest structure packet, or null when the player has received none.
        return packets.isEmpty() ? null : packets.get(packets.size() - 1);
    }

    @Test
    void bootstrapBuildsServerModAndRegistersThePayloads() {
        assertNotNull(FirstStepsServerMod.getInstance());
        var registered = PayloadRegistrar.clientboundRegistrations();
        assertTrue(registered.keySet().containsAll(List.of(NetworkPackets.HelloPacket.TYPE,
                NetworkPackets.StyleSyncPacket.TYPE, StructureDataPacket.TYPE)));
        assertEquals("1.0.0", registered.get(StructureDataPacket.TYPE).version());
    }

    @Test
    void joinSendsHelloAndStyleThenWaitsOutTheGrace() {
        ModConfig.getInstance().titleColor = 0x12AB34;
        ModConfig.getInstance().soundVolume = 55;
        ModConfig.save();
        ServerPlayer player = new ServerPlayer(server, level, "Joiner");
        player.setPos(190.0, 64.0, 8.0);
        player.setYRot(-90.0F);
        server.getPlayerList().placeNewPlayer(player);

        // The hello carrying the version is the first packet, and all the others sent at login are
        // style packets, 19 of them.
        assertEquals(new NetworkPackets.HelloPacket("1.0.0"), player.clientReceived.get(0));
        List<?> style = player.clientReceived.subList(1, player.clientReceived.size());
        assertEquals(19, style.size());
        // Colours go out as # and six upper-case hex digits, and the volume as its integer.
        assertTrue(style.contains(new NetworkPackets.StyleSyncPacket("server_config.title.color", "#12AB34")));
        assertTrue(style.contains(new NetworkPackets.StyleSyncPacket("server_config.volume", "55")));

        // Tick 99 of the grace still sends nothing; ten more ticks reach detection.
        tick(99);
        assertTrue(structurePackets(player).isEmpty(), "no detection during the grace");
        tick(10);
        assertEquals(new StructureDataPacket(VILLAGE, true), last(player));
    }

    @Test
    void detectsInRangeWhenSeenSendsOnlyChangesAndClearsOnLeaving() {
        ServerPlayer far = join("Far", 40.0, 8.0);
        // allMatch is true for an empty list, so this holds whether Far got no structure packet or
        // only clearing ones.
        assertTrue(structurePackets(far).stream().allMatch(p -> p.structureId() == null), "out of range");

        ServerPlayer player = join("Walker", 190.0, 8.0);
        tick(200);
        // 200 more ticks in the same place add no packet, because only changes are sent.
        assertEquals(List.of(new StructureDataPacket(VILLAGE, true)), structurePackets(player), "sent once");

        // Facing west keeps the village in range but out of view, so the id stays and the flag
        // turns false.
        player.setYRot(90.0F);
        tick(100);
        assertEquals(new StructureDataPacket(VILLAGE, false), last(player), "in range but looking away");

        // At x 40 the village is out of range, which clears the id.
        player.setPos(40.0, 64.0, 8.0);
        tick(30);
        assertEquals(new StructureDataPacket(null, false), last(player));

        // Standing inside underground needs the piece boxes: past 96 pieces, and with auto-hide off.
        Launcher.placeStructure(level, "minecraft:mineshaft", IntStream.range(0, 120)
                .mapToObj(i -> new BoundingBox(5 * i, 18, 0, 5 * i + 4, 22, 4)).toArray(BoundingBox[]::new));
        // Pieces sit at x 5i to 5i+4, so x 577.5 is inside piece 115 (575-579), and y 19 lies
        // within 18-22.
        player.setPos(577.5, 19.0, 2.5);
        tick(30);
        assertEquals(new StructureDataPacket("minecraft:mineshaft", true), last(player), "inside piece 115 of 120");
        ModConfig.getInstance().autoHideSmallStructuresBySize = false;
        ModConfig.save();
        Launcher.placeStructure(level, "minecraft:ancient_city",
                new BoundingBox(0, -40, 0, 39, -25, 39), new BoundingBox(40, -40, 10, 79, -30, 29));
        // Inside the first piece, which spans x and z 0-39 and y -40 to -25.
        player.setPos(20.5, -35.0, 20.5);
        tick(30);
        assertEquals(new StructureDataPacket("minecraft:ancient_city", true), last(player));
    }

    @Test
    void lowerPriorityNumberWins() {
        Launcher.placeStructure(level, "minecraft:pillager_outpost", new BoundingBox(180, 63, 0, 199, 75, 15));
        // At x 195 the player is inside the outpost box and 5 blocks west of the village, and the
        // outpost is expected.
        ServerPlayer player = join("Between", 195.0, 8.0);
        assertEquals(new StructureDataPacket("minecraft:pillager_outpost", true), last(player));
    }

    @Test
    void disabledAndSmallStructuresAreFilteredUntilTheConfigChanges() {
        // An entry with both lines off and an empty sound counts as switched off, and the server
        // sends nothing for it.
        ModConfig.Personalization off = new ModConfig.Personalization();
        off.showTitle = false;
        off.showSubtitle = false;
        off.sound = "";
        ModConfig.getInstance().customStructures.put(VILLAGE, off);
        ModConfig.save();
        ServerPlayer player = join("Filtered", 190.0, 8.0);
        assertEquals(new StructureDataPacket(null, false), last(player));

        ModConfig.getInstance().customStructures.remove(VILLAGE);
        ModConfig.save();
        // The change reaches detection within 30 ticks, with no new login.
        tick(30);
        assertEquals(new StructureDataPacket(VILLAGE, true), last(player));

        Launcher.placeStructure(level, "minecraft:igloo", new BoundingBox(120, 63, 80, 126, 67, 86));
        // The igloo spans 7 blocks in x and z, giving radius ceil(7 / 2) = 4.
        ServerPlayer inIgloo = join("Igloo", 123.0, 83.0);
        assertEquals(new StructureDataPacket(null, false), last(inIgloo), "radius 4 is hidden");
        ModConfig.getInstance().autoHideSmallStructuresBySize = false;
        ModConfig.save();
        tick(30);
        assertEquals(new StructureDataPacket("minecraft:igloo", true), last(inIgloo));

        // Turning auto-hide off does not bring back a structure switched off by its entry.
        ModConfig.getInstance().customStructures.put(VILLAGE, off);
        ModConfig.save();
        tick(30);
        assertEquals(new StructureDataPacket(null, false), last(player), "switched off with auto-hide off too");

        // The tower box starts at x 192, 2 blocks from the player. Switching off the
        // minecraft:village set hides village_plains, leaving the tower.
        Launcher.placeStructure(level, "mymod:big_tower", new BoundingBox(192, 63, 0, 198, 90, 15));
        ModConfig.getInstance().customStructures.remove(VILLAGE);
        ModConfig.getInstance().customStructures.put("minecraft:village", off);
        ModConfig.save();
        tick(30);
        assertEquals(new StructureDataPacket("mymod:big_tower", true), last(player), "a whole set switched off");
    }

    @Test
    void spectatorIsClearedAndLogoutDropsState() {
        ServerPlayer player = join("Spectator", 190.0, 8.0);
        assertEquals(new StructureDataPacket(VILLAGE, true), last(player));
        // One tick in spectator mode is enough to send the clearing packet.
        player.setGameMode(GameType.SPECTATOR);
        tick(1);
        assertEquals(new StructureDataPacket(null, false), last(player));

        player.setGameMode(GameType.SURVIVAL);
        // Logout drops the player's detection state; without that, the unchanged village would not
        // be sent again after the new login.
        server.getPlayerList().remove(player);
        assertFalse(server.getPlayerList().getPlayers().contains(player));
        // Emptied so that last() sees only packets from the new login.
        player.clientReceived.clear();
        server.getPlayerList().placeNewPlayer(player);
        tick(110);
        assertEquals(new StructureDataPacket(VILLAGE, true), last(player), "a new login detects afresh");
    }

    @Test
    void snapshotsGiveIdBoxAndPieces() {
        ServerPlayer player = join("Snap", 190.0, 8.0);
        FirstStepsServerMod mod = FirstStepsServerMod.getInstance();
        // The cached snapshot from the player's detection and a fresh lookup at a position inside
        // the village must agree.
        for (var snapshot : List.of(mod.getCachedStructureSnapshot(player.getUUID()), mod.detectStructureSnapshot(level, new BlockPos(205, 64, 8)))) {
            assertEquals(VILLAGE, snapshot.id());
            // The box is the union of the three pieces.
            assertEquals(new BoundingBox(200, 63, 0, 227, 72, 27), snapshot.boundingBox());
            assertEquals(3, snapshot.pieceBoxes().size());
            assertTrue(snapshot.pieceBoxes().contains(VILLAGE_HALL));
        }
        // No structure at x 40 gives null.
        assertEquals(null, mod.detectStructureSnapshot(level, new BlockPos(40, 64, 8)));
    }

    @Test
    void testWidgetLooksUpTheStartsAtAPosition() {
        // Checks only that looking up starts does not throw, at a position with a structure and at
        // one without.
        assertDoesNotThrow(() -> new TestWidget().test(level, new BlockPos(205, 64, 8)), "a position with starts");
        assertDoesNotThrow(() -> new TestWidget().test(level, new BlockPos(40, 64, 8)), "a position without");
    }
}
