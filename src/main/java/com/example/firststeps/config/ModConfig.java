package com.example.firststeps.config;

import com.example.firststeps.FirstStepLog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.neoforged.fml.loading.FMLPaths;

/**
 * The mod's settings, kept as plain public fields and saved as pretty JSON in
 * config/firststeps.json. The config screen copies the whole object through Gson, so instance
 * fields stay plain data; the instance and the listeners are static and not serialized.
 */
public class ModConfig {
    private static final String FILE_NAME = "firststeps.json";
    /**
     * Only the file format is pretty-printed; Personalization.copy uses the same instance.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Copy-on-write lets save iterate over a snapshot while a listener is added during the loop.
     */
    private static final List<Runnable> LISTENERS = new CopyOnWriteArrayList<>();
    private static ModConfig instance;

    public boolean enabled = true;
    public boolean showTitle = true;
    public boolean showSubtitle = true;
    public boolean showPrefix = false;
    /** 0 shows on every entry, 1 once per structure per game session, 2 once per structure per world. */
    public int firstTimeMode = 0;
    /** Ticks between detections; see getEffectiveCheckInterval. */
    public int checkInterval = 20;
    public boolean fastDetection = true;

    public String enterSound = "entity.experience_orb.pickup";
    /** 0..100, played at volume / 100. */
    public int soundVolume = 10;

    public int titleColor = 0xFFFFFF;
    public int titleOpacity = 100;
    public int titlePosX = 0;
    public int titlePosY = 0;
    public int titleScale = 100;
    public int titleStay = 60;
    public boolean titleShadow = true;

    public int subtitleColor = 0xFFFFFF;
    public int subtitleOpacity = 100;
    public int subtitlePosX = 0;
    public int subtitlePosY = 0;
    public int subtitleScale = 100;
    public int subtitleStay = 60;
    public boolean subtitleShadow = true;

    public int prefixColor = 0xFFAA00;

    public int detectionRangeAboveGround = 85;
    public int detectionRangeUnderground = 75;
    public int detectionRangeOtherDimension = 75;
    /** Overworld structures whose top lies below this Y count as underground. */
    public int undergroundDepthThreshold = 64;

    public boolean autoHideSmallStructuresBySize = true;
    public int smallStructureMaxHorizontalRadius = 6;

    public List<String> addedStructures = new ArrayList<>();
    public Map<String, Personalization> customStructures = new HashMap<>();
    public Map<String, Personalization> autoDisabledStructures = new HashMap<>();
    /** Structure id to the largest horizontal radius seen for it. */
    public Map<String, Integer> observedStructureHorizontalRadii = new HashMap<>();

    /**
     * Per-structure overrides; a null field means "not overridden" and falls back to the global
     * value.
     */
    public static class Personalization {
        public Boolean showTitle;
        public Integer titleColor;
        public Integer titleOpacity;
        public Integer titlePosX;
        public Integer titlePosY;
        public Integer titleScale;
        public Integer titleStay;
        public Boolean titleShadow;

        public Boolean showSubtitle;
        public Integer subtitleColor;
        public Integer subtitleOpacity;
        public Integer subtitlePosX;
        public Integer subtitlePosY;
        public Integer subtitleScale;
        public Integer subtitleStay;
        public Boolean subtitleShadow;

        public Boolean showPrefix;
        public Integer prefixColor;

        public String sound;
        public Integer volume;

        public Personalization copy() {
            // The JSON round trip gives a field-by-field copy. Null fields are left out of the
            // JSON and stay null in the copy.
            return GSON.fromJson(GSON.toJson(this), Personalization.class);
        }
    }

    /**
     * The check interval clamped to 1..600 ticks.
     */
    public int getEffectiveCheckInterval() {
        // 0 or a negative value gives 1, and 1000 gives 600.
        return Math.max(1, Math.min(600, checkInterval));
    }

    /**
     * Loads the file on first use, so the result is never null.
     */
    public static ModConfig getInstance() {
        if (instance == null) {
            load();
        }
        return instance;
    }

    /**
     * A missing file gives the defaults, which are written out; an unreadable file gives the
     * defaults and leaves the file as it is. Null lists and maps from a hand-edited file become
     * empty.
     */
    public static void load() {
        Path file = getConfigFile();
        if (!Files.exists(file)) {
            instance = new ModConfig();
            // Writing the defaults at once means a file exists after the first start.
            write(instance);
            return;
        }
        ModConfig loaded = null;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            // Keys missing from the file keep the field initializers' defaults. An explicit null
            // in the file reaches the checks below.
            loaded = GSON.fromJson(reader, ModConfig.class);
        } catch (Exception e) {
            FirstStepLog.error("failed to read config " + file, e);
        }
        // After a read failure the bad file stays on disk until the next save overwrites it with
        // these defaults.
        instance = loaded != null ? loaded : new ModConfig();
        if (instance.addedStructures == null) instance.addedStructures = new ArrayList<>();
        if (instance.customStructures == null) instance.customStructures = new HashMap<>();
        if (instance.autoDisabledStructures == null) instance.autoDisabledStructures = new HashMap<>();
        if (instance.observedStructureHorizontalRadii == null) instance.observedStructureHorizontalRadii = new HashMap<>();
    }

    /**
     * Writes the file, then calls every listener so the change reaches the server's caches.
     */
    public static void save() {
        // getInstance first, so saving before any load writes the file's contents, or defaults,
        // instead of null.
        write(getInstance());
        for (Runnable listener : LISTENERS) {
            listener.run();
        }
    }

    /**
     * Back to the defaults, saved, listeners called.
     */
    public static void reset() {
        // Replaces the instance; code holding the old object keeps its old values.
        instance = new ModConfig();
        save();
    }

    public static void addOnConfigChangedListener(Runnable listener) {
        LISTENERS.add(listener);
    }

    private static Path getConfigFile() {
        return FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
    }

    private static void write(ModConfig config) {
        Path file = getConfigFile();
        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            GSON.toJson(config, writer);
        } catch (Exception e) {
            FirstStepLog.error("failed to write config " + file, e);
        }
    }
}
