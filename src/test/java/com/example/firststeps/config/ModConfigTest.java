/*
 * Tests how ModConfig persists, using its static instance through reset, getInstance, save and
 * load. Before each test, FML's config directory is pointed at a new temporary game directory, so
 * firststeps.json starts out absent. The tests cover a save and load of scalar, list and map
 * fields, change listeners, null collections in the file, and malformed or missing files.
 */
package com.example.firststeps.config;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModConfigTest {
    /**
     * Taken from a newly built instance, so the assertions follow the field initializer's default
     * and not a number written into the test.
     */
    private static final int DEFAULT_VOLUME = new ModConfig().soundVolume;
    private Path file;

    @BeforeEach
    void freshGameDir(@TempDir Path gameDir) {
        // Resolving the absolute paths against the temporary directory makes CONFIGDIR point
        // inside it, so each test reads and writes its own firststeps.json.
        FMLPaths.loadAbsolutePaths(gameDir);
        file = FMLPaths.CONFIGDIR.get().resolve("firststeps.json");
    }

    @Test
    void saveThenLoadKeepsTheValues() {
        // Reset first, because the instance is static and could still hold fields changed by an
        // earlier test.
        ModConfig.reset();
        ModConfig cfg = ModConfig.getInstance();
        cfg.soundVolume = 42;
        cfg.enterSound = "block.bell.use";
        cfg.addedStructures.add("a:tower");
        ModConfig.Personalization p = new ModConfig.Personalization();
        p.showTitle = false;
        cfg.customStructures.put("a:tower", p);
        cfg.observedStructureHorizontalRadii.put("a:tower", 9);
        ModConfig.save();
        ModConfig.load();
        ModConfig loaded = ModConfig.getInstance();
        // Load builds a new instance instead of refreshing the old one, so the equal values below
        // can only have come back from the file.
        assertNotSame(cfg, loaded);
        assertEquals(42, loaded.soundVolume);
        assertEquals("block.bell.use", loaded.enterSound);
        assertEquals(List.of("a:tower"), loaded.addedStructures);
        assertEquals(Boolean.FALSE, loaded.customStructures.get("a:tower").showTitle);
        assertEquals(Map.of("a:tower", 9), loaded.observedStructureHorizontalRadii);
    }

    @Test
    void listenersRunOnSaveAndResetWhichRestoresDefaults() {
        AtomicInteger calls = new AtomicInteger();
        ModConfig.addOnConfigChangedListener(calls::incrementAndGet);
        ModConfig.getInstance().soundVolume = 42;
        ModConfig.save();
        assertEquals(1, calls.get());
        // Reset counts as a second change, and the load that follows still gives the default, so
        // reset also replaced the 42 saved on disk and not only the value in memory.
        ModConfig.reset();
        assertEquals(2, calls.get());
        assertEquals(DEFAULT_VOLUME, ModConfig.getInstance().soundVolume);
        ModConfig.load();
        assertEquals(DEFAULT_VOLUME, ModConfig.getInstance().soundVolume);
    }

    @Test
    void nullListsAndMapsLoadEmpty() throws Exception {
        // Each collection is written as an explicit JSON null; load has to turn each one into an
        // empty list or map so that callers can iterate without null checks.
        Files.writeString(file, "{\"soundVolume\": 42, \"addedStructures\": null, \"customStructures\": null,"
                + " \"autoDisabledStructures\": null, \"observedStructureHorizontalRadii\": null}");
        ModConfig.load();
        ModConfig cfg = ModConfig.getInstance();
        assertEquals(42, cfg.soundVolume);
        assertEquals(List.of(), cfg.addedStructures);
        assertEquals(Map.of(), cfg.customStructures);
        assertEquals(Map.of(), cfg.autoDisabledStructures);
        assertEquals(Map.of(), cfg.observedStructureHorizontalRadii);
    }

    @Test
    void brokenFileGivesDefaultsAndIsKeptMissingFileIsWritten() throws Exception {
        // JSON cut off after the first field, with no closing brace: load falls back to defaults
        // and, as the next asserts show, leaves the broken text on disk untouched.
        Files.writeString(file, "{\"soundVolume\": 42,");
        ModConfig.load();
        assertEquals(DEFAULT_VOLUME, ModConfig.getInstance().soundVolume);
        assertEquals("{\"soundVolume\": 42,", Files.readString(file));
        // The other branch: with no file at all, load writes a new one.
        Files.delete(file);
        ModConfig.load();
        assertEquals(DEFAULT_VOLUME, ModConfig.getInstance().soundVolume);
        assertTrue(Files.exists(file));
    }
}
