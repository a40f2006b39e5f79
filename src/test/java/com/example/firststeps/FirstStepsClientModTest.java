/*
 * Drives the client half of the mod end to end through one integrated server, server player,
 * client level and local player, all built once. Each test sends style and structure packets to
 * the player, ticks the launcher, and inspects the strings drawn in that frame and the sounds
 * played. Config is changed through ModConfig fields followed by ModConfig.save(). Every test
 * starts from a reset config, an empty sound list and a fresh singleplayer join. The tests cover
 * colour, opacity, layout, per-structure and per-set overrides, server-sent style, enter sounds,
 * first-time modes, stay times, leaving a world and radius warm-up.
 */
package com.example.firststeps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.firststeps.config.ModConfig;
import com.example.firststeps.network.NetworkPackets.StructureDataPacket;
import com.example.firststeps.network.NetworkPackets.StyleSyncPacket;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics.DrawnString;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Launcher;

/** C1-C5 through the loaded mod: packets sent to the player reach the HUD and the sound manager. */
class FirstStepsClientModTest {
    /**
     * Shared client whose sound manager, world join and disconnect the tests drive directly.
     */
    private static final Minecraft MC = Minecraft.getInstance();
    @TempDir
    static Path gameDir;
    static IntegratedServer server;
    static ServerLevel level;
    static ServerPlayer player;
    static ClientLevel clientLevel;
    static LocalPlayer localPlayer;

    /**
     * The client joins the world before the server player is placed, since placing the player is
     * the login at which the integrated server sends its style.
     */
    @BeforeAll
    static void loadMod() throws Exception {
        Launcher.loadMod(gameDir, Dist.CLIENT);
        server = new IntegratedServer("Test World");
        level = new ServerLevel(server, Level.OVERWORLD);
        player = new ServerPlayer(server, level, "Dev");
        clientLevel = new ClientLevel(Level.OVERWORLD, server.registryAccess());
        localPlayer = new LocalPlayer(clientLevel, "Dev");
        MC.joinWorld(server, null, clientLevel, localPlayer);
        server.getPlayerList().placeNewPlayer(player);
    }

    /** Default config, no sounds, and a tick out of the world so no state or server value is left. */
    @BeforeEach
    void fresh() {
        ModConfig.reset();
        MC.getSoundManager().played().clear();
        rejoin(server, null);
    }

    /**
     * Exactly one of singleplayer and remote is non-null in every call here. The tick between
     * disconnect and join lets the mod see the world being left, which clears its notice and
     * server-sent values. The tick always runs the shared server, even when joining another one.
     */
    private static void rejoin(IntegratedServer singleplayer, ServerData remote) {
        MC.disconnect();
        Launcher.tick(server);
        MC.joinWorld(singleplayer, remote, clientLevel, localPlayer);
    }

    private static void send(String key, String value) {
        PacketDistributor.sendToPlayer(player, new StyleSyncPacket(key, value));
    }

    /**
     * Sends an entering packet (second argument true) and runs one tick, so the list is the HUD
     * output of the frame that first reacts to it.
     */
    private static List<DrawnString> enter(String id) {
        PacketDistributor.sendToPlayer(player, new StructureDataPacket(id, true));
        return Launcher.tick(server).drawnStrings();
    }

    /**
     * Matches the whole text exactly; a miss fails with the frame listed, which shows what was
     * drawn instead.
     */
    private static DrawnString drawn(List<DrawnString> frame, String text) {
        return frame.stream().filter(s -> s.text().equals(text)).findFirst().orElseThrow(() -> new AssertionError(text + " not in " + frame));
    }

    /**
     * Creates the per-structure entry on first use; edits to it reach the mod only after
     * ModConfig.save().
     */
    private static ModConfig.Personalization entry(String id) {
        return ModConfig.getInstance().customStructures.computeIfAbsent(id, k -> new ModConfig.Personalization());
    }

    @Test
    void drawsTitleWithPrefixAndSubtitleInTheirColours() {
        ModConfig cfg = ModConfig.getInstance();
        cfg.showPrefix = true;
        cfg.titleColor = 0xFF0000;
        cfg.titleOpacity = 50;
        cfg.titleShadow = false;
        cfg.prefixColor = 0x00FF00;
        cfg.subtitleColor = 0x0000FF;
        ModConfig.save();

        List<DrawnString> frame = enter("minecraft:village_plains");
        DrawnString prefix = drawn(frame, "Minecraft");
        DrawnString title = drawn(frame, "Plains Village");
        DrawnString subtitle = drawn(frame, "Overworld");
        // titleOpacity 50 gives alpha 0x80 on both the prefix and the title, while the subtitle
        // keeps full alpha and, unlike the title, a shadow.
        assertEquals(0x8000FF00, prefix.color());
        assertEquals(0x80FF0000, title.color());
        assertEquals(false, title.shadow());
        assertEquals(0xFF0000FF, subtitle.color());
        assertEquals(true, subtitle.shadow());
        // Prefix and title are centred as one line. With 427 as width and 6 per character, the
        // prefix starts at 213 - 6*24/2 = 141 and the subtitle at 213 - 6*9/2 = 186, each within
        // 1.
        assertEquals(427 / 2 - 6 * "Minecraft Plains Village".length() / 2, prefix.x(), 1);
        assertEquals(427 / 2 - 6 * "Overworld".length() / 2, subtitle.x(), 1);
        assertTrue(prefix.x() < title.x() && title.y() < subtitle.y());

        // Outside the minecraft namespace the prefix is the namespace as written, and the title
        // comes from the path.
        frame = enter("mymod:sky_tower");
        assertEquals(0x8000FF00, drawn(frame, "mymod").color());
        assertEquals(0x80FF0000, drawn(frame, "Sky Tower").color());
    }

    @Test
    void structureEntryWinsOverSetParentWhichWinsOverGlobal() {
        ModConfig cfg = ModConfig.getInstance();
        cfg.titlePosY = -40;
        entry("minecraft:village").titleScale = 200;
        entry("minecraft:village").titleColor = 0x123456;
        entry("minecraft:village_snowy").titleColor = 0xABCDEF;
        entry("minecraft:igloo").showTitle = false;
        ModConfig.save();

        // village_desert has no entry of its own, so its scale and colour come from the
        // minecraft:village set entry.
        DrawnString desert = drawn(enter("minecraft:village_desert"), "Desert Village");
        assertEquals(2.0F, desert.scale());
        assertEquals(0xFF123456, desert.color());
        // The y values in these tests fit y = 120 + titlePosY - 9 × scale: 120 - 40 - 18 = 62
        // here, and 120 + 0 - 9 = 111 and 120 - 30 - 13.5 = 76.5 in the single-player test.
        assertEquals(120 - 40 - 18, desert.y(), 0.01);
        // Its own colour beats the set's, while the scale still comes from the set.
        DrawnString snowy = drawn(enter("minecraft:village_snowy"), "Snowy Village");
        assertEquals(2.0F, snowy.scale());
        assertEquals(0xFFABCDEF, snowy.color());
        // showTitle false leaves only the subtitle in the frame.
        List<DrawnString> igloo = enter("minecraft:igloo");
        assertEquals(List.of("Overworld"), igloo.stream().map(DrawnString::text).toList());
    }

    @Test
    void singlePlayerUsesItsOwnConfigAndARemoteServerStyleReplacesGlobalValues() {
        // The integrated server sends its style at login; a change saved later still shows.
        server.getPlayerList().remove(player);
        // Removing and placing the player again repeats the login, which resends the style.
        server.getPlayerList().placeNewPlayer(player);
        DrawnString before = drawn(enter("minecraft:monument"), "Ocean Monument");
        // Volume is soundVolume / 100 (40 gives 0.4 below), so 0.1 comes from the reset config's
        // setting.
        assertEquals(0.1F, MC.getSoundManager().played().get(0).getVolume(), 1e-6);
        ModConfig cfg = ModConfig.getInstance();
        cfg.titleColor = 0x55FF55;
        cfg.titleScale = 150;
        cfg.titlePosY = -30;
        cfg.soundVolume = 40;
        ModConfig.save();
        // Clears the client's notice state so that the same structure is entered afresh.
        FirstStepsClientMod.getInstance().resetState();
        DrawnString after = drawn(enter("minecraft:monument"), "Ocean Monument");
        assertEquals(List.of(0xFFFFFFFF, 1.0F, 111.0F), List.of(before.color(), before.scale(), before.y()));
        assertEquals(List.of(0xFF55FF55, 1.5F, 76.5F), List.of(after.color(), after.scale(), after.y()));
        assertEquals(0.4F, MC.getSoundManager().played().get(1).getVolume(), 1e-6);

        // From here a remote server's style packets replace the global values. The locally saved
        // igloo entry checks that per-structure values still beat them.
        rejoin(null, new ServerData("Remote", "play.example.net"));
        entry("minecraft:igloo").titleColor = 0x0000FF;
        ModConfig.save();
        send("server_config.title.color", "#00FF00");
        send("server_config.title.scale", "200");
        send("server_config.showsubtitle", "false");

        // showsubtitle false drops the subtitle, so the title is the only string drawn.
        List<DrawnString> frame = enter("minecraft:monument");
        assertEquals(List.of("Ocean Monument"), frame.stream().map(DrawnString::text).toList());
        assertEquals(0xFF00FF00, frame.get(0).color());
        assertEquals(2.0F, frame.get(0).scale());
        // The igloo's own colour from the local entry wins over the server's title colour.
        assertEquals(0xFF0000FF, drawn(enter("minecraft:igloo"), "Igloo").color());
    }

    @Test
    void playsEnterSoundAtVolumeOnceAndNoneWhenOff() {
        ModConfig cfg = ModConfig.getInstance();
        cfg.enterSound = "block.note_block.bell";
        cfg.soundVolume = 40;
        // minecraft:empty on the igloo means entering it plays nothing, as the last check shows.
        entry("minecraft:igloo").sound = "minecraft:empty";
        ModConfig.save();

        enter("minecraft:stronghold");
        // An extra tick while still inside must not play the sound again.
        Launcher.tick(server);
        List<SoundInstance> played = MC.getSoundManager().played();
        assertEquals(1, played.size());
        // The configured id has no namespace and is played as a minecraft: id.
        assertEquals("minecraft:block.note_block.bell", played.get(0).getLocation().toString());
        assertEquals(0.4F, played.get(0).getVolume(), 1e-6);

        assertEquals("Igloo", enter("minecraft:igloo").get(0).text());
        assertEquals(1, played.size());
    }

    @Test
    void sessionModeShowsEachStructureOncePerRun() {
        // firstTimeMode 1 remembers shown structures for the run: neither resetState nor joining
        // another world clears it, but a different structure still shows.
        ModConfig.getInstance().firstTimeMode = 1;
        ModConfig.save();
        FirstStepsClientMod client = FirstStepsClientMod.getInstance();

        assertEquals(2, enter("minecraft:desert_pyramid").size());
        client.resetState();
        assertEquals(List.of(), enter("minecraft:desert_pyramid"));
        rejoin(new IntegratedServer("Other World"), null);
        assertEquals(List.of(), enter("minecraft:desert_pyramid"));
        assertEquals(2, enter("minecraft:jungle_pyramid").size());
    }

    @Test
    void worldModeRemembersStructuresPerWorldAcrossRestarts() throws Exception {
        ModConfig.getInstance().firstTimeMode = 2;
        ModConfig.save();
        assertEquals(2, enter("minecraft:mansion").size());

        // A restart: the old client is left empty and a new one is made on the next packet.
        FirstStepsClientMod.getInstance().resetState();
        // Clearing the private static instance forces getInstance to build a new client, so the
        // remembered mansion must outlive the old object.
        Field instance = FirstStepsClientMod.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        assertEquals(List.of(), enter("minecraft:mansion"));
        // A different world (the remote server) has its own memory, so the mansion shows again.
        rejoin(null, new ServerData("Remote", "play.example.net"));
        assertEquals(2, enter("minecraft:mansion").size());
    }

    @Test
    void linesDisappearWhenTheirStayTimeRunsOut() {
        ModConfig cfg = ModConfig.getInstance();
        cfg.titleStay = 3;
        cfg.subtitleStay = 5;
        ModConfig.save();

        assertEquals(2, enter("minecraft:end_city").size());
        int[] sizes = new int[4];
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = Launcher.tick(server).drawnStrings().size();
        }
        // Counting the entering frame as the first, the title is drawn in frames 1-2 and the
        // subtitle in frames 1-4, giving 2, 1, 1, 0 for frames 2-5.
        assertEquals("[2, 1, 1, 0]", java.util.Arrays.toString(sizes));
    }

    @Test
    void leavingTheWorldClearsNoticeEntryAndServerValues() {
        ServerData remote = new ServerData("Remote", "play.example.net");
        rejoin(null, remote);
        send("server_config.title.color", "#00FF00");
        assertEquals(0xFF00FF00, drawn(enter("minecraft:igloo"), "Igloo").color());

        // Disconnect followed by a tick clears the visible notice; rejoining the same server
        // neither brings it back nor keeps the server colour.
        MC.disconnect();
        assertEquals(List.of(), Launcher.tick(server).drawnStrings());
        MC.joinWorld(null, remote, clientLevel, localPlayer);
        assertEquals(List.of(), Launcher.tick(server).drawnStrings());
        assertEquals(0xFFFFFFFF, drawn(enter("minecraft:igloo"), "Igloo").color());
    }

    @Test
    void warmUpRecordsTheRadiusOfTheStructureAroundThePlayer() {
        // The box spans 21 blocks in x (500-520) and 11 in z, so the recorded radius is ceil(21 /
        // 2) = 11.
        Launcher.placeStructure(level, "minecraft:trail_ruins", new BoundingBox(500, 60, 500, 520, 70, 510));
        localPlayer.setPos(505, 64, 505);
        try {
            FirstStepsClientMod.getInstance().warmObservedStructureRadiiAroundPlayer();
            assertEquals(null, ModConfig.getInstance().observedStructureHorizontalRadii.get("minecraft:trail_ruins"));
            // The warm-up takes effect only on the next tick; right after the call nothing is
            // recorded.
            Launcher.tick(server);
            assertEquals(11, ModConfig.getInstance().observedStructureHorizontalRadii.get("minecraft:trail_ruins"));
        } finally {
            // Put back so later tests see the player at the origin.
            localPlayer.setPos(0, 64, 0);
        }
    }
}
