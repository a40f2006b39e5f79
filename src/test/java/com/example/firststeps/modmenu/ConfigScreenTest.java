/*
 * Loads a mod folder from a temporary game directory and sends input to the mod's config screen.
 * Then it checks both the saved firststeps.json and ModConfig's instance in memory. Each test
 * resets the config and opens the screen with a fixed parent. Text labels are turned into widgets,
 * and wheel scrolls, clicks and keystrokes go to whatever screen is current, with a render after
 * clicks and typing. The tests cover global settings, reset confirmation, own ids, search, single
 * and batch personalization, village sets, structures with hidden titles, registry-listed
 * structures and the error page.
 */
package com.example.firststeps.modmenu;

import static org.junit.jupiter.api.Assertions.*;

import com.example.firststeps.config.ModConfig;
import com.example.firststeps.network.NetworkPackets.StructureDataPacket;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.GuiGraphics.DrawnString;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Launcher;

/** Drives the config screen opened from the registered factory, by clicks and typing. */
class ConfigScreenTest {
    /**
     * Static, so all the tests share one directory, mod folder and config file; only the reset in
     * fresh() separates their config state.
     */
    @TempDir static Path game;
    static ModContainer mod;
    /**
     * A bare parent screen; assertSame against it proves that closing the config screen hands back
     * exactly this object.
     */
    static final Screen MODS = new Screen(Component.literal("Mods")) {};

    @BeforeAll
    static void load() throws Exception {
        // A plain folder laid out like a jar root: one structure definition under data and an
        // English name under assets, which the listing test expects to find as "Cloud Spire".
        Path jar = game.resolve("mods/skymod");
        Files.createDirectories(jar.resolve("data/skymod/worldgen/structure"));
        Files.writeString(jar.resolve("data/skymod/worldgen/structure/sky_tower.json"), "{}");
        Files.createDirectories(jar.resolve("assets/skymod/lang"));
        Files.writeString(jar.resolve("assets/skymod/lang/en_us.json"), "{\"structure.skymod.sky_tower\": \"Cloud Spire\"}");
        // Registers the folder as a mod file; the innermost lambda returns the folder path.
        ModList.get().addModFile(() -> () -> () -> jar);
        mod = Launcher.loadMod(game, Dist.CLIENT);
    }

    @BeforeEach
    void fresh() {
        // Reset before opening, so the screen is built from defaults and not from what the
        // previous test saved.
        ModConfig.reset();
        open();
    }

    static void open() {
        // orElseThrow fails the test if the mod registered no config screen factory; setScreen
        // initialises the screen at the window's 427x240 GUI size.
        Minecraft.getInstance().setScreen(mod.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(mod, MODS));
    }

    static Screen s() {
        return Minecraft.getInstance().screen;
    }

    static void render() {
        // Renders into a temporary 427x240 context of the same size the screen was opened at; the
        // drawn output is not kept.
        s().render(new GuiGraphics(427, 240), 0, 0, 0);
    }

    /**
     * Finds a widget by the start of its label among the current screen's children, counting only
     * active widgets; index skips earlier matches in child order, and no match gives null.
     */
    static <T extends AbstractWidget> T find(Class<T> type, String text, int index) {
        return s().children().stream().filter(type::isInstance).map(type::cast)
                .filter(w -> w.active && w.getMessage().getString().startsWith(text)).skip(index).findFirst().orElse(null);
    }

    /** Scrolls the wheel until the widget lies wholly above the bottom of the list area. */
    static AbstractWidget reveal(String text) {
        // Scrolls at most 60 notches, with the wheel over the list at (200, 120). A widget from y
        // 200 with height 20 spans 200 to 220 and crosses 205, so the loop scrolls again, while
        // one ending at 205 or starting at 205 or lower is taken.
        for (int i = 0; i < 60; i++) {
            AbstractWidget w = find(AbstractWidget.class, text, 0);
            if (w != null && (w.getY() >= 205 || w.getY() + w.getHeight() <= 205)) return w; // fixed below, or shown whole
            s().mouseScrolled(200, 120, 0, -1);
        }
        // fail throws, and its generic return type only lets it stand as the return value.
        return fail("no widget " + text);
    }

    static void click(AbstractWidget w) {
        // Clicks the centre with the left button; the assert requires the screen to report the
        // click as handled, so a click that lands on nothing fails the test.
        assertTrue(s().mouseClicked(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0, 0));
        // Skips rendering when the click left no screen open.
        if (s() != null) render();
    }

    static void click(String text) {
        click(reveal(text));
    }

    static void type(String box, int index, String text) {
        EditBox b = find(EditBox.class, box, index);
        click(b);
        // Key code 259 is GLFW's backspace; 30 presses clear a value of up to 30 characters before
        // the new text goes in one character at a time.
        for (int i = 0; i < 30; i++) s().keyPressed(259, 0, 0);
        text.chars().forEach(c -> s().charTyped((char) c, 0));
        render();
    }

    static boolean shown(String text) {
        // Unlike find, this matches the whole label exactly and also counts inactive widgets; it
        // casts every child to AbstractWidget.
        return s().children().stream().anyMatch(w -> ((AbstractWidget) w).getMessage().getString().equals(text));
    }

    static JsonObject saved() throws Exception {
        // Reads the file each time, so it sees only what the screen has already saved, not unsaved
        // changes in memory.
        return JsonParser.parseString(Files.readString(game.resolve("config/firststeps.json"))).getAsJsonObject();
    }

    static JsonObject custom() throws Exception {
        return saved().getAsJsonObject("customStructures");
    }

    static void personalize(String... names) {
        click("Structures");
        for (String name : names) {
            // Searches by the first word of the label in lower case, for example "woodland" for
            // Woodland Mansion or "village" for Village (5), and then clicks the entry to select
            // it.
            type("Search", 0, name.split(" ")[0].toLowerCase());
            click(name);
        }
        // Opens personalization for everything selected by the loop.
        click("Personalize");
    }

    @Test
    void globalToggleAndInputAreSavedAndOutsideClicksMissTheList() throws Exception {
        // The value has 38 characters, so reading it back in full shows the screen gave the box a
        // larger limit.
        String sound = "minecraft:entity.experience_orb.pickup"; // longer than an EditBox's default 32
        ModConfig.getInstance().enterSound = sound;
        ModConfig.getInstance().firstTimeMode = 1;
        open();
        click("First Time Only"); // Per Session -> Per World
        s().mouseScrolled(200, 120, 0, -2); // Show Title now straddles the list top (y 50)
        // x 213 is the middle of the 427-wide screen and y 40 lies above the list top, where only
        // the scrolled-out part of Show Title sits; that click must go unhandled.
        assertFalse(s().mouseClicked(213, 40, 0));
        assertEquals(sound, ((EditBox) reveal("Sound")).getValue());
        reveal("Opacity");
        type("Opacity", 0, "55");
        // Done saves and returns to the parent; the file then holds Per World as 2, showTitle
        // still true and the typed opacity.
        click("Done");
        assertSame(MODS, s());
        JsonObject saved = saved();
        assertEquals(2, saved.get("firstTimeMode").getAsInt());
        assertTrue(saved.get("showTitle").getAsBoolean());
        assertEquals(55, saved.get("titleOpacity").getAsInt());
    }

    @Test
    void resetAllNeedsASecondClick() throws Exception {
        reveal("Volume");
        type("Volume", 0, "50");
        // Checked before any Done, so typing alone already wrote the volume to disk.
        assertEquals(50, saved().get("soundVolume").getAsInt());
        // Presses the scrollbar at x 411, drags it 187 down from y 52 to 239, the last row of the
        // 240-high GUI, and releases, which brings Reset All into view.
        assertTrue(s().mouseClicked(411, 52, 0)); // drag the scrollbar to the bottom
        s().mouseDragged(411, 239, 0, 0, 187);
        s().mouseReleased(411, 239, 0);
        AbstractWidget reset = find(Button.class, "Reset All", 0);
        click(reset);
        // The first click only arms the button and changes nothing; the second resets and saves,
        // with 10 as the default volume.
        assertEquals(50, ModConfig.getInstance().soundVolume);
        click(reset);
        assertEquals(10, saved().get("soundVolume").getAsInt());
    }

    @Test
    void addAndDeleteOwnId() throws Exception {
        click("Structures");
        type("Search", 0, "repurposed_structures:village_badlands"); // longer than an EditBox's default 32
        // The id is stored exactly as typed, and the list shows it under a name made from its
        // path, Village Badlands; Delete removes it from both the file and the list.
        click("Add");
        assertEquals("[\"repurposed_structures:village_badlands\"]", saved().get("addedStructures").toString());
        assertNotNull(find(Button.class, "Village Badlands", 0));
        click("Delete");
        assertEquals("[]", saved().get("addedStructures").toString());
        assertNull(find(Button.class, "Village Badlands", 0));
    }

    @Test
    void searchNarrowsByIdAndNameAndCountsFollow() {
        click("Structures");
        type("Search", 0, "temple"); // name only: the id is jungle_pyramid
        assertNotNull(find(Button.class, "Jungle Temple", 0));
        // The count labels follow the filter: one structure from one mod.
        assertTrue(shown("Structures: 1") && shown("Mods: 1"));
        type("Search", 0, "pyramid");
        assertNotNull(find(Button.class, "Desert Pyramid", 0));
        // "pyramid" matches jungle_pyramid by id and Desert Pyramid by name, giving 2.
        assertTrue(shown("Structures: 2"));
        // All selects every entry in the filtered list; a selected entry's label ends in a tick.
        click("All");
        assertTrue(find(Button.class, "Jungle Temple", 0).getMessage().getString().endsWith("✔"));
    }

    @Test
    void personalizeOneStructureWritesACompactEntry() throws Exception {
        personalize("Igloo");
        click("Show Title");
        reveal("Sound");
        type("Sound", 0, "minecraft:ui.toast.challenge_complete");
        click("Apply");
        // Only the two fields that were changed are written under the igloo; everything left
        // untouched is missing from the entry.
        assertEquals("{\"minecraft:igloo\":{\"showTitle\":false,\"sound\":\"minecraft:ui.toast.challenge_complete\"}}", custom().toString());
    }

    @Test
    void batchAppliesOnlyTouchedFields() throws Exception {
        ModConfig.Personalization p = new ModConfig.Personalization();
        p.titleOpacity = 50;
        // Gives the igloo an existing override, so the test can check that a batch edit keeps
        // fields it did not touch.
        ModConfig.getInstance().customStructures.put("minecraft:igloo", p);
        personalize("Igloo", "Woodland Mansion");
        type("Color", 0, "FF0000");
        click("Apply");
        // FF0000 is 16711680; the igloo keeps its opacity 50 and gains the colour, while the
        // mansion, stored as minecraft:mansion, gets only the colour.
        assertEquals("{\"titleColor\":16711680,\"titleOpacity\":50}", custom().get("minecraft:igloo").toString());
        assertEquals("{\"titleColor\":16711680}", custom().get("minecraft:mansion").toString());
    }

    @Test
    void wholeSetStoresItsOverrideOnTheParent() throws Exception {
        ModConfig.Personalization p = new ModConfig.Personalization();
        p.titleOpacity = 50;
        // A member override placed before the whole set is edited.
        ModConfig.getInstance().customStructures.put("minecraft:village_plains", p);
        personalize("Village (5)");
        click("Show Title");
        click("Apply");
        // The whole map is compared, so the plains member's own entry is gone and a single entry
        // on minecraft:village stands in for the set.
        assertEquals("{\"minecraft:village\":{\"showTitle\":false}}", custom().toString());

        // Both resets of the whole set remove the parent's entry.
        click("Personalize");
        click("Reset");
        assertEquals("{}", custom().toString());
        // After Reset the toggle is back to ON.
        assertNotNull(find(AbstractWidget.class, "Show Title: ON", 0));
        click("Show Title");
        click("Apply");
        // Reset Selected, run from the structure list while the set is still selected, also clears
        // the parent entry.
        click("Reset Selected");
        assertEquals("{}", custom().toString());

        // Part of a set is stored on each member.
        click("Global");
        // Searching "plains" and then "desert" selects two members of the set separately instead
        // of the set entry.
        personalize("Plains Village", "Desert Village");
        click("Show Title");
        click("Apply");
        assertEquals(JsonParser.parseString("{\"minecraft:village_plains\":{\"showTitle\":false},"
                + "\"minecraft:village_desert\":{\"showTitle\":false}}"), custom());
    }

    @Test
    void turningAHiddenStructureBackOnIsKept() throws Exception {
        IntegratedServer server = new IntegratedServer("World");
        ServerLevel level = new ServerLevel(server, Level.OVERWORLD);
        // Places an igloo whose box, x 120 to 126 and z 80 to 86, contains the player's position
        // set below.
        Launcher.placeStructure(level, "minecraft:igloo", new BoundingBox(120, 63, 80, 126, 67, 86));
        ServerPlayer player = new ServerPlayer(server, level, "Dev");
        player.setPos(123.5, 64.0, 83.5);
        ClientLevel clientLevel = new ClientLevel(Level.OVERWORLD, server.registryAccess());
        Minecraft.getInstance().joinWorld(server, null, clientLevel, new LocalPlayer(clientLevel, "Dev"));
        server.getPlayerList().placeNewPlayer(player);
        try {
            for (int i = 0; i < 110; i++) Launcher.tick(server);
            // After 110 ticks the last packet the player received names no structure, even though
            // the player stands inside the igloo.
            assertEquals(new StructureDataPacket(null, false), player.clientReceived.get(player.clientReceived.size() - 1));
            ModConfig.getInstance().addedStructures.add("testpack:hidden_den"); // show=false in the test lang file
            ModConfig.getInstance().addedStructures.add("testpack:dens/deep_den"); // its lang keys take dotted segments
            // Reopened so the screen picks up the two added ids.
            open();

            personalize("Deep Den");
            // Both dens open with Show Title OFF while customStructures is still empty, so that
            // state comes from the language data and not from an override.
            assertNotNull(find(AbstractWidget.class, "Show Title: OFF", 0));
            open();
            personalize("Hidden Den");
            assertNotNull(find(AbstractWidget.class, "Show Title: OFF", 0));
            click("Show Title");
            click("Apply");
            // Turning the title on is stored as an explicit true, because off is what the
            // structure otherwise gets.
            assertEquals("{\"testpack:hidden_den\":{\"showTitle\":true}}", custom().toString());
            PacketDistributor.sendToPlayer(player, new StructureDataPacket("testpack:hidden_den", true));
            // Once the server reports entering the den, the client draws its title and nothing
            // else.
            assertEquals(List.of("Hidden Den"), Launcher.tick(server).drawnStrings().stream().map(DrawnString::text).toList());
            Minecraft.getInstance().getSoundManager().played().clear();
            PacketDistributor.sendToPlayer(player, new StructureDataPacket("testpack:dens/deep_den", true));
            Launcher.tick(server);
            // Entering the deep den, still off, plays no sound.
            assertTrue(Minecraft.getInstance().getSoundManager().played().isEmpty());

            // Show Disabled brings structures hidden this way into the list, marked with a cross.
            click("Show Disabled"); // the igloo's radius 4 is hidden for its size
            type("Search", 0, "igloo");
            click("✖ Igloo");
            click("Personalize");
            assertNotNull(find(AbstractWidget.class, "Show Title: OFF", 0));
            click("Show Title");
            click("Apply");
            assertEquals("{\"showTitle\":true}", custom().get("minecraft:igloo").toString());
            Minecraft.getInstance().getSoundManager().played().clear();
            for (int i = 0; i < 30; i++) Launcher.tick(server);
            // Within 30 ticks of the override, the server reports the igloo as entered, so the
            // setting took effect on the server side too.
            assertEquals(new StructureDataPacket("minecraft:igloo", true), player.clientReceived.get(player.clientReceived.size() - 1));
            assertEquals(List.of("Igloo"), Launcher.tick(server).drawnStrings().stream().map(DrawnString::text).toList());
            assertTrue(Minecraft.getInstance().getSoundManager().played().isEmpty());
            click("Personalize");
            // The stored true is read back when personalization opens again.
            assertNotNull(find(AbstractWidget.class, "Show Title: ON", 0));
        } finally {
            // Removes the player and leaves the world even on failure, so later tests start with
            // no world and no server.
            server.getPlayerList().remove(player);
            Minecraft.getInstance().disconnect();
        }
    }

    @Test
    void leavingPersonalizationWithoutApplyRestores() throws Exception {
        personalize("Igloo");
        click("Show Title");
        click("Global");
        // Switching tabs without Apply drops the change, so the stored map stays empty.
        assertTrue(ModConfig.getInstance().customStructures.isEmpty());
        click("Done"); // the parent is handed on through every tab switch
        assertSame(MODS, s());
        assertEquals("{}", custom().toString());
    }

    @Test
    void installedModFileAndLevelRegistryStructuresAreListed() {
        // A registry holding only regmod:deep_vault; with no name for it in any language file, the
        // list is expected to show Deep Vault.
        RegistryAccess access = new RegistryAccess();
        access.registry(Registries.STRUCTURE).register(ResourceLocation.parse("regmod:deep_vault"), new Structure());
        ClientLevel level = new ClientLevel(Level.OVERWORLD, access);
        // Joins as a client with neither an integrated server nor server data, so registry
        // structures have to come from the client level.
        Minecraft.getInstance().joinWorld(null, null, level, new LocalPlayer(level, "Dev"));
        try {
            click("Structures");
            // "spire" matches only the name from the mod folder's language file, not the id
            // sky_tower.
            type("Search", 0, "spire");
            assertNotNull(find(Button.class, "Cloud Spire", 0));
            type("Search", 0, "deep");
            assertNotNull(find(Button.class, "Deep Vault", 0));
        } finally {
            Minecraft.getInstance().disconnect();
        }
    }

    @Test
    void errorPageResetButtonResetsTheConfig() throws Exception {
        ModConfig.getInstance().enabled = false;
        ModConfig.save();
        // The file still holds enabled false from the save above, while the instance in memory now
        // has a null map.
        ModConfig.getInstance().observedStructureHorizontalRadii = null; // makes the build throw
        open();
        // No Global tab means the screen showed its error page instead of the normal layout.
        assertNull(find(Button.class, "Global", 0));
        // Clicks the first active button that is not Done, which on the error page is its reset
        // button.
        click(s().children().stream().filter(Button.class::isInstance).map(Button.class::cast).filter(b -> b.active && !b.getMessage().getString().equals("Done")).findFirst().orElseThrow());
        // The reset saved defaults, and the screen was rebuilt normally, as the Enabled: ON toggle
        // shows.
        assertTrue(saved().get("enabled").getAsBoolean());
        assertNotNull(find(AbstractWidget.class, "Enabled: ON", 0));
    }
}
