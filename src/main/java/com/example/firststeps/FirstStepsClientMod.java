package com.example.firststeps;

import com.example.firststeps.config.ModConfig;
import com.example.firststeps.modmenu.ModMenuIntegration.ConfigScreen;
import com.example.firststeps.network.NetworkPackets;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.Level;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The client half: turns the server's packets into the entry notice (title, subtitle, prefix)
 * drawn on the HUD and the enter sound. Every method runs on the client thread.
 */
public final class FirstStepsClientMod {
    /**
     * Sync keys arrive as "server_config.<key>" and are stored without this prefix, so
     * "server_config.title.color" is kept as "title.color".
     */
    private static final String SERVER_KEY_PREFIX = "server_config.";
    /**
     * Lives in the config directory beside firststeps.json and holds only the mode 2 records.
     */
    private static final String SEEN_FILE_NAME = "firststeps_seen.json";
    private static final Gson GSON = new Gson();
    private static final Type SEEN_TYPE = new TypeToken<Map<String, Set<String>>>() { }.getType();
    private static FirstStepsClientMod instance;

    /** A remote server's style values by key without "server_config."; empty when not connected. */
    private final Map<String, String> serverStyle = new HashMap<>();
    /** Ids shown while first-time mode 1 was on, for this run of the game. */
    private final Set<String> seenThisSession = new HashSet<>();
    /** World key to the ids shown there while mode 2 was on; read from the file on first use. */
    private Map<String, Set<String>> seenPerWorld;
    private String serverVersion;

    private String structureInView;
    private ModConfig.Personalization notice;
    private String prefixText;
    private String titleText;
    private String subtitleText;
    private int titleTicksLeft;
    private int subtitleTicksLeft;

    private FirstStepsClientMod() {
        // Registered once per instance; getOrCreateInstance keeps it to one, so the notice is
        // drawn once per frame.
        NeoForge.EVENT_BUS.addListener(this::onRenderGui);
    }

    /** Null until client setup has created the instance. */
    public static FirstStepsClientMod getInstance() {
        return instance;
    }

    public static FirstStepsClientMod getOrCreateInstance() {
        if (instance == null) {
            instance = new FirstStepsClientMod();
        }
        return instance;
    }

    public void handleHelloPacket(NetworkPackets.HelloPacket packet) {
        serverVersion = packet.version();
        FirstStepLog.info("server runs First Steps {}", serverVersion);
    }

    /**
     * Keys without the "server_config." prefix are ignored, and so is every key in single player,
     * where the integrated server's config is this client's own and its login copy would go stale.
     */
    public void handleStyleSyncPacket(NetworkPackets.StyleSyncPacket packet) {
        // Every part must hold before a value is stored. A null key or value, a key without the
        // prefix, or any packet in single player leaves the map unchanged.
        if (Minecraft.getInstance().getSingleplayerServer() == null && packet.key() != null && packet.key().startsWith(SERVER_KEY_PREFIX) && packet.value() != null) {
            serverStyle.put(packet.key().substring(SERVER_KEY_PREFIX.length()), packet.value());
        }
    }

    /**
     * A null id clears the structure in view without hiding a notice still on screen; an id seen
     * but not visible changes nothing; a visible id other than the one in view becomes the one in
     * view and may start a notice.
     */
    public void handleStructureDataPacket(NetworkPackets.StructureDataPacket packet) {
        String id = packet.structureId();
        if (id == null) {
            structureInView = null;
            return;
        }
        // A repeated packet for the structure already in view does nothing, so one entry gives one
        // notice however often detection reports it.
        if (!packet.visible() || id.equals(structureInView)) {
            return;
        }
        // Set before the notice starts. If startNotice throws, the id still counts as in view and
        // is not retried until another id or a null arrives.
        structureInView = id;
        try {
            startNotice(id);
        } catch (Exception e) {
            FirstStepLog.error("failed to start the notice for " + id, e);
        }
    }

    /**
     * Runs after every client tick. Without a world (menus, after leaving) the state resets and
     * the server's values are dropped.
     */
    public void onNeoForgeTick(Minecraft minecraft) {
        // Clearing serverStyle and serverVersion here keeps one server's style from carrying over
        // to the next connection or to single player.
        if (minecraft.level == null || minecraft.player == null) {
            resetState();
            serverStyle.clear();
            serverVersion = null;
            return;
        }
        // One step per client tick. At zero the line stops drawing, but the notice is kept until
        // resetState.
        if (titleTicksLeft > 0) titleTicksLeft--;
        if (subtitleTicksLeft > 0) subtitleTicksLeft--;
    }

    /** Forgets the structure in view and the notice, so changed settings apply from the next entry. */
    public void resetState() {
        structureInView = null;
        notice = null;
        titleTicksLeft = 0;
        subtitleTicksLeft = 0;
    }

    /**
     * Single player only: runs detection at the player's position on the integrated server's
     * thread, which records observed radii for the structure list.
     */
    public void warmObservedStructureRadiiAroundPlayer() {
        Minecraft minecraft = Minecraft.getInstance();
        IntegratedServer server = minecraft.getSingleplayerServer();
        FirstStepsServerMod serverMod = FirstStepsServerMod.getInstance();
        if (minecraft.player == null || server == null || serverMod == null) {
            return;
        }
        // Dimension and position are read on the client thread before the task is queued, so the
        // server task never touches the client player.
        ResourceKey<Level> dimension = minecraft.player.level().dimension();
        BlockPos pos = minecraft.player.blockPosition();
        server.execute(() -> {
            try {
                ServerLevel level = server.getLevel(dimension);
                if (level != null) {
                    serverMod.detectStructureSnapshot(level, pos);
                }
            } catch (Exception e) {
                FirstStepLog.error("failed to warm observed structure radii", e);
            }
        });
    }

    private void startNotice(String id) {
        ModConfig cfg = ModConfig.getInstance();
        ModConfig.Personalization p = getEffectiveSettings(cfg, id);
        boolean soundOff = isSoundDisabled(p.sound, p.volume);
        // Returning before markFirstTime keeps a structure with title, subtitle and sound all off
        // from being recorded as seen.
        if (!Boolean.TRUE.equals(p.showTitle) && !Boolean.TRUE.equals(p.showSubtitle) && soundOff) {
            return;
        }
        if (!markFirstTime(cfg.firstTimeMode, id)) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        ResourceLocation location = ResourceLocation.parse(id);
        String prefixKey = "firststeps.prefix." + location.getNamespace();
        // Without a lang entry the prefix is the bare namespace, so "minecraft:village_plains"
        // gives "minecraft".
        prefixText = I18n.exists(prefixKey) ? I18n.get(prefixKey) : location.getNamespace();
        String nameKey = "structure." + location.getNamespace() + "." + StructureFilterRules.pathToTranslationSegments(location.getPath());
        titleText = I18n.exists(nameKey) ? I18n.get(nameKey) : ConfigScreen.formatStructureNameForList(id);
        String dimensionKey = minecraft.player == null ? null
                : "firststeps." + minecraft.player.level().dimension().location().getPath();
        // The subtitle comes from the player's dimension path, e.g. "firststeps.overworld". Any
        // dimension without a lang entry gets "firststeps.unknown".
        subtitleText = I18n.get(dimensionKey != null && I18n.exists(dimensionKey) ? dimensionKey : "firststeps.unknown");
        notice = p;
        // A line that is switched off gets 0 ticks, so it never draws even though the notice is
        // set.
        titleTicksLeft = Boolean.TRUE.equals(p.showTitle) ? p.titleStay : 0;
        subtitleTicksLeft = Boolean.TRUE.equals(p.showSubtitle) ? p.subtitleStay : 0;
        if (!soundOff) {
            ResourceLocation sound = ResourceLocation.parse(p.sound.trim());
            // The third argument is the volume and the pitch stays 1.0. The default volume 10
            // plays at 0.1.
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvent.createVariableRangeEvent(sound), 1.0F, p.volume / 100.0F));
        }
    }

    /**
     * The global values (the server's in their place while connected), all off for a structure
     * the lang file marks show=false or one hidden for its size, then the set parent's custom
     * entry, then the structure's own; each non-null field overrides. Same layering as the config
     * screen.
     */
    private ModConfig.Personalization getEffectiveSettings(ModConfig cfg, String id) {
        ModConfig.Personalization p = new ModConfig.Personalization();
        p.showTitle = serverBoolean("showtitle", cfg.showTitle);
        // The specific server key wins over the shared one: "title.color" first, then "color",
        // then the local value.
        p.titleColor = serverInt("title.color", serverInt("color", cfg.titleColor));
        p.titleOpacity = serverInt("title.opacity", serverInt("opacity", cfg.titleOpacity));
        p.titlePosX = serverInt("title.posx", serverInt("posx", cfg.titlePosX));
        p.titlePosY = serverInt("title.posy", serverInt("posy", cfg.titlePosY));
        p.titleScale = serverInt("title.scale", serverInt("scale", cfg.titleScale));
        // Stay times, shadows and the prefix are never taken from the server, only from the local
        // config.
        p.titleStay = cfg.titleStay;
        p.titleShadow = cfg.titleShadow;
        p.showSubtitle = serverBoolean("showsubtitle", cfg.showSubtitle);
        p.subtitleColor = serverInt("subtitle.color", cfg.subtitleColor);
        p.subtitleOpacity = serverInt("subtitle.opacity", cfg.subtitleOpacity);
        p.subtitlePosX = serverInt("subtitle.posx", cfg.subtitlePosX);
        p.subtitlePosY = serverInt("subtitle.posy", cfg.subtitlePosY);
        p.subtitleScale = serverInt("subtitle.scale", cfg.subtitleScale);
        p.subtitleStay = cfg.subtitleStay;
        p.subtitleShadow = cfg.subtitleShadow;
        p.showPrefix = cfg.showPrefix;
        p.prefixColor = cfg.prefixColor;
        p.sound = serverStyle.getOrDefault("sound", cfg.enterSound);
        p.volume = serverInt("volume", cfg.soundVolume);
        // This only sets the base. A custom entry merged below can still switch a lang-hidden or
        // size-hidden structure back on.
        if (isLangDisabled(id) || StructureFilterRules.isAutoDisabledSmallStructureId(id)) {
            p.showTitle = false;
            p.showSubtitle = false;
            p.sound = "";
            p.volume = 0;
        }
        String parent = StructureFilterRules.getStructureSetParent(id);
        if (parent != null) {
            // The parent is merged first so that the structure's own entry, merged last, wins over
            // its set's.
            ConfigScreen.mergePersonalizationWithBase(p, cfg.customStructures.get(parent));
        }
        return ConfigScreen.mergePersonalizationWithBase(p, cfg.customStructures.get(id));
    }

    private boolean serverBoolean(String key, boolean fallback) {
        String value = serverStyle.get(key);
        return value == null ? fallback : Boolean.parseBoolean(value.trim());
    }

    /**
     * "#RRGGBB" colours read as hex, everything else as a decimal; an unreadable value keeps the
     * local one.
     */
    private int serverInt(String key, int fallback) {
        String value = serverStyle.get(key);
        if (value == null) {
            return fallback;
        }
        try {
            String v = value.trim();
            // A leading "#" means hex, so "#FFAA00" gives 16755200. "0xFFAA00" and eight hex
            // digits such as "#FFFFFFFF" overflow or fail to parse and keep the fallback.
            return v.startsWith("#") ? Integer.parseInt(v.substring(1), 16) : Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * The lang key "structure.<ns>.<path>.show", slashes as dots, set to false/no/0, looked up as the
     * config screen's isLangDisabledStructure does.
     */
    private static boolean isLangDisabled(String id) {
        int separator = id.indexOf(':');
        // An id without a colon takes the "minecraft" namespace. "minecraft:village/plains" gives
        // "structure.minecraft.village.plains.show".
        String key = "structure." + StructureFilterRules.pathToTranslationSegments(separator >= 0 ? id.substring(0, separator) + "." + id.substring(separator + 1) : "minecraft." + id) + ".show";
        if (!I18n.exists(key)) {
            return false;
        }
        String value = I18n.get(key).trim().toLowerCase(Locale.ROOT);
        return value.equals("false") || value.equals("no") || value.equals("0");
    }

    /** Off for a null, blank or "minecraft:empty" id, or a volume of 0 or less. */
    private static boolean isSoundDisabled(String sound, Integer volume) {
        // A null volume does not turn the sound off; only a set value of 0 or less does.
        return sound == null || sound.isBlank() || "minecraft:empty".equals(sound) || (volume != null && volume <= 0);
    }

    /**
     * Whether the first-time mode lets the id show now, recording it when it does. Mode 1 keeps
     * the ids in memory; mode 2 keeps them per world in config/firststeps_seen.json. Ids are only
     * recorded while their mode is on.
     */
    private boolean markFirstTime(int mode, String id) {
        if (mode == 1) {
            // Set.add is false for an id already shown this session, which blocks the repeat.
            return seenThisSession.add(id);
        }
        if (mode != 2) {
            return true;
        }
        if (seenPerWorld == null) {
            seenPerWorld = readSeenFile();
        }
        // The file is written only when an id is new for this world key, not on every entry.
        if (!seenPerWorld.computeIfAbsent(getWorldKey(), key -> new LinkedHashSet<>()).add(id)) {
            return false;
        }
        writeSeenFile();
        return true;
    }

    /** The integrated server's world name in single player, the server's address otherwise. */
    private static String getWorldKey() {
        Minecraft minecraft = Minecraft.getInstance();
        IntegratedServer server = minecraft.getSingleplayerServer();
        if (server != null) {
            // Worlds are told apart by level name alone, and servers by address. Every connection
            // without a current server shares "unknown".
            return "singleplayer:" + server.getWorldData().getLevelName();
        }
        return minecraft.getCurrentServer() != null ? "server:" + minecraft.getCurrentServer().ip : "unknown";
    }

    private static Map<String, Set<String>> readSeenFile() {
        Path file = FMLPaths.CONFIGDIR.get().resolve(SEEN_FILE_NAME);
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                Map<String, Set<String>> loaded = GSON.fromJson(reader, SEEN_TYPE);
                if (loaded != null) {
                    return new HashMap<>(loaded);
                }
            } catch (Exception e) {
                // A bad file is logged and treated as empty. The next write replaces it with only
                // the ids recorded since.
                FirstStepLog.error("failed to read " + file, e);
            }
        }
        return new HashMap<>();
    }

    private void writeSeenFile() {
        Path file = FMLPaths.CONFIGDIR.get().resolve(SEEN_FILE_NAME);
        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            GSON.toJson(seenPerWorld, SEEN_TYPE, writer);
        } catch (Exception e) {
            FirstStepLog.error("failed to write " + file, e);
        }
    }

    private void onRenderGui(RenderGuiEvent.Post event) {
        if (notice == null || (titleTicksLeft <= 0 && subtitleTicksLeft <= 0)) {
            return;
        }
        GuiGraphics graphics = event.getGuiGraphics();
        Font font = Minecraft.getInstance().font;
        float centerX = graphics.guiWidth() / 2.0F;
        float centerY = graphics.guiHeight() / 2.0F;
        ModConfig.Personalization p = notice;
        if (titleTicksLeft > 0) {
            String prefix = Boolean.TRUE.equals(p.showPrefix) ? prefixText + " " : "";
            // The offset centres prefix and title together as one string; the title then starts
            // after the prefix's width.
            int left = -font.width(prefix + titleText) / 2;
            PoseStack pose = graphics.pose();
            pose.pushPose();
            pose.translate(centerX + p.titlePosX, centerY + p.titlePosY, 0.0F);
            pose.scale(p.titleScale / 100.0F, p.titleScale / 100.0F, 1.0F);
            // The title's baseline sits one line above the centre. The subtitle is drawn 2 pixels
            // below it.
            int top = -font.lineHeight;
            if (!prefix.isEmpty()) {
                // The prefix has its own colour but uses the title's opacity and shadow.
                drawLine(graphics, font, prefixText, left, top, p.prefixColor, p.titleOpacity, p.titleShadow);
            }
            drawLine(graphics, font, titleText, left + font.width(prefix), top, p.titleColor, p.titleOpacity, p.titleShadow);
            pose.popPose();
        }
        if (subtitleTicksLeft > 0) {
            PoseStack pose = graphics.pose();
            pose.pushPose();
            pose.translate(centerX + p.subtitlePosX, centerY + p.subtitlePosY + 2.0F, 0.0F);
            pose.scale(p.subtitleScale / 100.0F, p.subtitleScale / 100.0F, 1.0F);
            drawLine(graphics, font, subtitleText, -font.width(subtitleText) / 2, 0, p.subtitleColor, p.subtitleOpacity, p.subtitleShadow);
            pose.popPose();
        }
    }

    /**
     * Opacity 0..100 becomes the colour's alpha. Nothing is drawn below alpha 4, because the font
     * draws such colours fully opaque.
     */
    private static void drawLine(GuiGraphics graphics, Font font, String text, int x, int y, int rgb, int opacity, boolean shadow) {
        // Opacity is clamped, then scaled to 0..255. For example, 50 gives round(127.5) = 128 and
        // 1 gives 3, which is not drawn.
        int alpha = Math.round(Math.max(0, Math.min(100, opacity)) * 255 / 100.0F);
        if (alpha < 4) {
            return;
        }
        // The top byte of the configured colour is discarded and replaced by the computed alpha.
        graphics.drawString(font, text, x, y, (alpha << 24) | (rgb & 0xFFFFFF), shadow);
    }
}
