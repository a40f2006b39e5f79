package com.example.firststeps.modmenu;

import com.example.firststeps.FirstStepLog;
import com.example.firststeps.FirstStepsClientMod;
import com.example.firststeps.StructureFilterRules;
import com.example.firststeps.config.ModConfig;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModFileInfo;

/**
 * Mod menu / config screen integration
 */
public class ModMenuIntegration {

    /**
     * The screen keeps all three tabs' state in one instance, and init rebuilds every widget from
     * that state. Widgets are split into a scrolling group and a fixed group, and children()
     * exposes only the fixed ones plus the scrolling ones that are currently visible, so input
     * handling and drawing both follow the scroll position.
     */
    public static class ConfigScreen extends Screen {
        private final Screen parent;
        /**
         * Holds one of the TAB_ constants below, and init uses it to decide which build method
         * runs.
         */
        private int currentTab = 0; // 0: global, 1: personalization, 2: structure list
        /**
         * The number of pixels the scrolling content is shifted up. Each build method starts its y
         * at TOP_MARGIN minus this value, so a rebuild puts widgets back at the same scroll
         * position.
         */
        private int scrollOffset = 0;
        /**
         * Recomputed at the end of each build method from the last y it reached. The value 0 means
         * the content fits, and in that case no scrollbar is drawn and wheel input is ignored.
         */
        private int maxScrollOffset = 0;
        private boolean isDraggingScrollbar = false;
        /**
         * Records the distance between the pointer and the top of the thumb at the moment of the
         * press, so that dragging moves the thumb by its grab point and does not snap its top to
         * the pointer.
         */
        private double scrollbarDragOffsetY = 0;

        private static final int TAB_GLOBAL = 0;
        private static final int TAB_PERSONALIZATION = 1;
        private static final int TAB_STRUCTURE_LIST = 2;

        private static final int BUTTON_WIDTH = 200;
        private static final int BUTTON_HEIGHT = 20;
        private static final int COMPACT_INPUT_WIDTH = 90;
        private static final int COMPACT_INPUT_GAP = 12;
        private static final int SPACING = 28;
        private static final int TOP_MARGIN = 50;
        private static final int BOTTOM_MARGIN = 35;
        private static final int SCROLLBAR_VISUAL_WIDTH = 8;
        /**
         * The hit area is wider than the drawn bar and centred on it: (24 - 8) / 2 = 8 extra
         * pixels on each side.
         */
        private static final int SCROLLBAR_HITBOX_WIDTH = 24;
        private static final int SCROLLBAR_RIGHT_MARGIN = 12;

        /**
         * This is the smallest thumb height, so the thumb stays easy to grab when the content is
         * many times taller than the track.
         */
        private static final int SCROLLBAR_MIN_THUMB_HEIGHT = 20;
        /**
         * Static, so the bundled language file is parsed once by the first screen that needs it
         * and reused by every later instance. It is only assigned while it is still null.
         */
        private static Map<String, String> cachedBaseStructures = null;

        // Structure data
        private final Map<String, String> allStructures = new LinkedHashMap<>();
        /**
         * Maps an id to its resolved display name. It is cleared on every init and on every filter
         * refresh, so a language change takes effect at the next rebuild.
         */
        private final Map<String, String> displayNameCache = new HashMap<>();
        private final Map<String, String> buttonTextCache = new HashMap<>();
        /**
         * The key combines the id, the radius and the auto-hide flag, so changing either setting
         * misses the old entries even before the cache is cleared.
         */
        private final Map<String, Boolean> autoDisabledCache = new HashMap<>();
        /**
         * Holds the ids picked in the list. A structure set is never stored here as itself;
         * selecting a set adds or removes each of its members.
         */
        private final Set<String> selectedStructures = new HashSet<>();
        /**
         * This is true when Personalize was pressed with nothing selected. The editor then targets
         * every listed structure that is not auto-disabled, instead of the contents of
         * targetStructuresForPersonalization.
         */
        private boolean editingAllStructures = false;
        private List<String> targetStructuresForPersonalization = new ArrayList<>();
        /**
         * This is the draft that the personalization widgets write into. It remains valid only
         * while editorContextKey matches the current targets.
         */
        private ModConfig.Personalization editorPersonalization;
        private String editorContextKey = "";
        /**
         * Holds the names of the fields the user touched in the editor. Batch saves copy only
         * these fields onto each target, so untouched fields keep each structure's own value.
         */
        private final Set<String> dirtyPersonalizationFields = new HashSet<>();
        /**
         * A deep copy of the config made through a Gson round trip every time the personalization
         * tab is built. The draft is read from this copy, so the live config is left alone until
         * Apply.
         */
        private ModConfig editorCfg;
        /**
         * The time of the last radius warm-up, used to limit non-forced warm-ups from the list tab
         * to one every 1500 ms.
         */
        private long lastStructureListWarmAtMs = 0L;
        private String screenBuildError = null;

        // Search
        private EditBox searchBox;
        /**
         * The search responder stores this in lower case, and getFilteredStructures matches it as
         * a substring of the id or of the display name.
         */
        private String searchQuery = "";

        // Control flags
        private boolean showingDisabledStructures = false;

        // For displaying counts
        private int filteredStructureCount = 0;
        /**
         * Both counts are set by buildStructureButtons and shown by updateCountInfo. copyForTab
         * carries them over so that the new screen shows them before its own list is built.
         */
        private int filteredModCount = 0;

        // Personalization snapshot: store whole config before entering personalization tab, restore on cancel
        private String personalizationSnapshot = null;

        /**
         * These widgets move with scrollOffset and are hidden once they leave the scroll area.
         */
        private final List<AbstractWidget> scrollableWidgets = new ArrayList<>();
        /**
         * These widgets stay in place (tabs, Done, list controls, count labels, error text). They
         * are always part of children() and are drawn outside the scissor.
         */
        private final List<AbstractWidget> fixedWidgets = new ArrayList<>();
        /**
         * This is the list that children() returns, so the base Screen sends input only to these
         * widgets. It is refilled by updateScrollableWidgetsVisibility.
         */
        private final List<GuiEventListener> activeChildren = new ArrayList<>();
        /**
         * Tracks the two count labels so that updateCountInfo can remove them before adding new
         * ones, which keeps them from stacking up.
         */
        private final List<AbstractWidget> countInfoWidgets = new ArrayList<>();
        /**
         * Widget callbacks set this flag and render runs init on the next frame. The rebuild is
         * therefore deferred until after the callback has returned, instead of clearing widgets
         * while they are still handling input.
         */
        private boolean pendingInit = false;

        /**
         * Holds the same category keys, in the same order, that getStructureCategory tests and can
         * return.
         */
        private static final List<String> STRUCTURE_CATEGORY_ORDER = List.of(
            "settlements", "temples", "towers", "dungeons", "ruins","nature", "other"
        );

        /**
         * A new screen starts on the global tab with no targets and no draft.
         */
        public ConfigScreen(Screen parent) {
            super(Component.literal("First Steps Config"));
            this.parent = parent;
            resetPersonalizationEditorState();
        }

        /**
         * Used only by copyForTab to carry selection, search and editor targets into the screen
         * opened for another tab.
         */
        private ConfigScreen(
                Screen parent,
                int currentTab,
                int scrollOffset,
                Collection<String> selectedStructures,
                String searchQuery,
                boolean showingDisabledStructures,
                boolean editingAllStructures,
                Collection<String> targetStructuresForPersonalization
        ) {
            // Runs the public constructor first, so the fields assigned below replace its
            // defaults.
            this(parent);
            this.currentTab = currentTab;
            this.scrollOffset = scrollOffset;
            // Copies the ids into this instance's own set, so the old and the new screen never
            // share the selection.
            this.selectedStructures.addAll(selectedStructures);
            this.searchQuery = searchQuery;
            this.showingDisabledStructures = showingDisabledStructures;
            this.editingAllStructures = editingAllStructures;
            // Copies the targets into a new list, so a later clear() on either screen does not
            // affect the other.
            this.targetStructuresForPersonalization = new ArrayList<>(targetStructuresForPersonalization);
        }

        /**
         * Produces the screen opened by switchTab. Scroll is reset to 0, while selection, search,
         * the disabled-only view and the editor targets are kept.
         */
        private ConfigScreen copyForTab(int tabIndex) {
            ConfigScreen next = new ConfigScreen(
                    parent,
                    tabIndex,
                    0,
                    selectedStructures,
                    searchQuery,
                    showingDisabledStructures,
                    editingAllStructures,
                    targetStructuresForPersonalization
            );
            // Stays 0 until the new screen's build method measures its own content.
            next.maxScrollOffset = 0;
            next.filteredStructureCount = this.filteredStructureCount;
            next.filteredModCount = this.filteredModCount;
            // The snapshot is carried over with the rest of the state. buildPersonalizationTab
            // still replaces it with a fresh one each time that tab is built.
            next.personalizationSnapshot = this.personalizationSnapshot;
            return next;
        }

        /**
         * Keeps the current scroll offset. The widgets are rebuilt at the start of the next render
         * call.
         */
        private void requestRebuild() {
            this.pendingInit = true;
            // Lazy update
        }

        // Rebuild while keeping the given scroll offset
        private void requestRebuild(int preservedScrollOffset) {
            // A negative value is raised to 0. The upper clamp happens later, through
            // maxScrollOffset, when widgets are scrolled.
            this.scrollOffset = Math.max(0, preservedScrollOffset);
            this.pendingInit = true;
        }

        // Open the built-in English language file, preferring the resource manager over the classpath
        private static InputStream openBaseLanguageStream() {
            // The resource manager's copy is used when present. If there is no client, no resource
            // manager, no entry, or the lookup throws, the copy on the classpath is opened
            // instead.
            try {
                Minecraft minecraft = Minecraft.getInstance();
                if (minecraft != null && minecraft.getResourceManager() != null) {
                    Optional<Resource> resource =
                            minecraft.getResourceManager().getResource(ResourceLocation.parse("firststeps:lang/en_us.json"));
                    if (resource.isPresent()) {
                        return resource.get().open();
                    }
                }
            } catch (Exception ignored) {
            }
            // Returns null when the file is missing, and loadBaseStructuresFromJson treats that as
            // an empty list.
            return ConfigScreen.class.getResourceAsStream("/assets/firststeps/lang/en_us.json");
        }

        /**
         * Returns an unmodifiable map from structure id to display name, in the key order of the
         * language file, built only from its "structure." entries that are not setting keys.
         */
        private static Map<String, String> loadBaseStructuresFromJson() {
            // Structure ids and display names come from the base language file
            Map<String, String> loadedStructures = new LinkedHashMap<>();

            try (InputStream is = openBaseLanguageStream()) {
                // With no language file the base list is empty, and the other sources in
                // loadStructuresFromJson still add ids.
                if (is == null) {
                    return Collections.emptyMap();
                }
                try (InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
                    Gson gson = new Gson();
                    JsonObject json = gson.fromJson(reader, JsonObject.class);
                    // Gson yields null for an empty document, and that case also gives an empty
                    // map.
                    if (json == null) {
                        return Collections.emptyMap();
                    }
                    for (String key : json.keySet()) {
                        // Every structure name and every per-structure setting key shares this
                        // prefix. Anything else in the file is ignored.
                        if (!key.startsWith("structure.")) continue;
                        // Skip setting keys ending with .show/.color/etc.
                        if (key.endsWith(".show") || key.endsWith(".showtitle") || key.endsWith(".showsubtitle") ||
                            key.endsWith(".color") || key.endsWith(".opacity") || key.endsWith(".scale") ||
                            key.endsWith(".posx") || key.endsWith(".posy") || key.endsWith(".shadow") || key.endsWith(".stay") || key.endsWith(".fadein") ||
                            key.endsWith(".fadeout") || key.endsWith(".bold") || key.endsWith(".italic") || key.endsWith(".underline") || key.endsWith(".strikethrough") ||
                            key.endsWith(".volume") || key.endsWith(".sound")) {
                            // Setting entries such as "structure.minecraft.igloo.show" are not
                            // names, so they are skipped and never become list ids.
                            continue;
                        }
                        // For example, "structure.minecraft.ancient_city" becomes
                        // "minecraft:ancient_city".
                        String id = structureTranslationKeyToId(key);
                        if (id != null) {
                            // A value that is not a primitive throws here. The outer catch then
                            // ends the loop, and only the entries added so far are kept.
                            loadedStructures.put(id, json.get(key).getAsString());
                        }
                    }
                }
            } catch (Exception ignored) {
            }

            // Partial results are also returned when parsing fails halfway through, because the
            // catch falls through to this line.
            return Collections.unmodifiableMap(loadedStructures);
        }

        /**
         * Turns a translation key into an id: the first segment after the prefix is the namespace,
         * and the remaining dots become slashes. For example, "structure.mymod.a.b" becomes
         * "mymod:a/b", and "structure.igloo", which has no second dot, becomes "minecraft:igloo".
         */
        private static String structureTranslationKeyToId(String key) {
            if (key == null || !key.startsWith("structure.")) return null;
            String id = key.substring("structure.".length());
            int firstDot = id.indexOf('.');
            if (firstDot != -1) {
                String ns = id.substring(0, firstDot);
                String path = id.substring(firstDot + 1).replace('.', '/');
                return ns + ":" + path;
            }
            // Keys without a namespace default to minecraft
            return "minecraft:" + id.replace('.', '/');
        }

        /**
         * Builds a readable name from the id's path by capitalising each underscore-separated
         * word. For example, "minecraft:ancient_city" becomes "Ancient City". Slashes are not
         * split, so "mymod:dir/big_tree" becomes "Dir/big Tree".
         */
        public static String formatStructureNameForList(String id) {
            // A null id becomes the text "null" here, so the result is "Null" and not an
            // exception.
            String path = id != null && id.contains(":") ? id.substring(id.indexOf(':') + 1) : String.valueOf(id);
            String[] parts = path.split("_");
            StringBuilder result = new StringBuilder();
            for (String part : parts) {
                // Double or trailing underscores produce empty parts, and these are skipped
                // instead of adding extra spaces.
                if (part.isEmpty()) continue;
                if (result.length() > 0) result.append(' ');
                result.append(Character.toUpperCase(part.charAt(0)));
                if (part.length() > 1) {
                    result.append(part.substring(1).toLowerCase(Locale.ROOT));
                }
            }
            // When every part was empty, for example "minecraft:___", the id itself is returned.
            return result.length() > 0 ? result.toString() : String.valueOf(id);
        }

        /**
         * Feeds EditBox.setValue an empty string in place of null.
         */
        private static String safeInputValue(String value) {
            return value == null ? "" : value;
        }

        /**
         * Resolves the name shown in the list, in this order: the key "structure.<ns>.<path>",
         * then its lower-case form, then "<ns>.<path>" and its lower case. If none of these
         * resolves, the name built by formatStructureNameForList is used. I18n returns the key
         * itself when a translation is missing, so each step treats an answer equal to its key as
         * not found.
         */
        private String getStructureListDisplayName(String id) {
            // A null or blank id is returned as text and is not cached.
            if (id == null || id.isBlank()) return String.valueOf(id);
            String cached = displayNameCache.get(id);
            if (cached != null) return cached;
            int separator = id.indexOf(':');
            String ns = separator >= 0 ? id.substring(0, separator) : "minecraft";
            String path = separator >= 0 ? id.substring(separator + 1) : id;
            // The key is built the same way collectInstalledModStructures builds the keys it looks
            // up in mod language files, so both sources resolve the same entry.
            String translationPath = StructureFilterRules.pathToTranslationSegments(path);
            String key = "structure." + ns + "." + translationPath;
            String formatted = formatStructureNameForList(id);
            String result = formatted;

            try {
                String translated = I18n.get(key);
                if (translated != null && !translated.isEmpty() && !translated.equals(key)) {
                    result = translated;
                } else {
                    // Tries the lower-case key only when it differs from the key already tried,
                    // which avoids a second identical lookup.
                    String lowerKey = "structure." + ns.toLowerCase(Locale.ROOT) + "." + translationPath.toLowerCase(Locale.ROOT);
                    if (!lowerKey.equals(key)) {
                        translated = I18n.get(lowerKey);
                        if (translated != null && !translated.isEmpty() && !translated.equals(lowerKey)) {
                            result = translated;
                        }
                    }
                }

                // The shorter key form is tried only when the first stage found nothing better
                // than the key, the raw id or the formatted fallback.
                if (result == null || result.equals(key) || result.equals(id) || result.equals(formatted)) {
                    String altKey = ns + "." + translationPath;
                    translated = I18n.get(altKey);
                    if (translated != null && !translated.isEmpty() && !translated.equals(altKey)) {
                        result = translated;
                    } else {
                        String lowerAltKey = ns.toLowerCase(Locale.ROOT) + "." + translationPath.toLowerCase(Locale.ROOT);
                        if (!lowerAltKey.equals(altKey)) {
                            translated = I18n.get(lowerAltKey);
                            if (translated != null && !translated.isEmpty() && !translated.equals(lowerAltKey)) {
                                result = translated;
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
            }

            // The result is cached even when it is only the formatted fallback, so each id hits
            // I18n at most once between rebuilds.
            displayNameCache.put(id, result);
            return result;
        }

        /**
         * Trims, lower-cases and adds the default namespace. For example, " Igloo " becomes
         * "minecraft:igloo". Null or blank input gives "", which callers take as "skip".
         */
        private static String normalizeKnownStructureId(String rawId) {
            if (rawId == null) return "";
            String normalized = rawId.trim().toLowerCase(Locale.ROOT);
            if (normalized.isEmpty()) return "";
            if (!normalized.contains(":")) {
                normalized = "minecraft:" + normalized;
            }
            return normalized;
        }

        private void appendKnownStructureId(String rawId) {
            appendKnownStructureId(rawId, null);
        }

        /**
         * Uses putIfAbsent, so the first source to list an id decides its stored name. The call
         * order in loadStructuresFromJson therefore sets the precedence between sources.
         */
        private void appendKnownStructureId(String rawId, String fallbackName) {
            String normalized = normalizeKnownStructureId(rawId);
            if (normalized.isEmpty()) return;
            // Falls back to the formatted id when the caller has no name, or only a blank one.
            String fallback = fallbackName != null && !fallbackName.isBlank()
                    ? fallbackName
                    : formatStructureNameForList(normalized);
            allStructures.putIfAbsent(normalized, fallback);
        }

        /**
         * Removes nulls and duplicates while keeping first-seen order, so the order in which ids
         * are added to the list follows the source collection.
         */
        private void appendKnownStructureIds(Collection<String> ids) {
            if (ids == null) return;
            LinkedHashSet<String> uniqueIds = new LinkedHashSet<>();
            for (String id : ids) {
                if (id != null) uniqueIds.add(id);
            }
            for (String id : uniqueIds) {
                appendKnownStructureId(id);
            }
        }

        /**
         * Adds every structure the current world's registry knows, which can include datapack
         * structures. When no world is loaded there is no registry, and nothing is added.
         */
        private void appendRuntimeStructuresFromRegistry() {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft == null || minecraft.level == null) return;

            try {
                Registry<Structure> registry = minecraft.level.registryAccess().registryOrThrow(Registries.STRUCTURE);
                LinkedHashSet<String> runtimeIds = new LinkedHashSet<>();
                // A ResourceLocation's toString gives "namespace:path", which is already the id
                // format used in the list.
                registry.keySet().forEach(key -> {
                    if (key != null) {
                        runtimeIds.add(key.toString());
                    }
                });
                for (String id : runtimeIds) {
                    appendKnownStructureId(id);
                }
                // Deduplicates after each source, so that canonical duplicates collapse as they
                // arrive.
                dedupeStructureListPreservingOrder();
            } catch (Exception ignored) {
            }
        }

        /**
         * Adds structure definitions found under worldgen/structure in the loaded resources. For
         * example, "worldgen/structure/village/plains.json" in namespace "mymod" becomes
         * "mymod:village/plains".
         */
        private void appendRuntimeStructuresFromResources() {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft == null || minecraft.getResourceManager() == null) return;

            try {
                LinkedHashSet<String> resourceIds = new LinkedHashSet<>();
                Map<ResourceLocation, Resource> structureResources =
                        minecraft.getResourceManager().listResources(
                                "worldgen/structure",
                                location -> location.getPath().endsWith(".json")
                        );
                structureResources.keySet().forEach(location -> {
                    String path = location.getPath();
                    // This guard drops entries outside the folder, the folder entry itself and
                    // non-JSON files before slicing the path, so the substring call never gets an
                    // invalid range.
                    if (!path.startsWith("worldgen/structure/") || path.length() <= "worldgen/structure/".length()
                            || !path.endsWith(".json")) return;
                    String structurePath = path.substring(
                            "worldgen/structure/".length(),
                            path.length() - ".json".length()
                    );
                    if (!structurePath.isBlank()) {
                        resourceIds.add(location.getNamespace() + ":" + structurePath);
                    }
                });
                for (String id : resourceIds) {
                    appendKnownStructureId(id);
                }
                dedupeStructureListPreservingOrder();
            } catch (Exception ignored) {
            }
        }

        /**
         * Scans each loaded mod file's data folders on disk for structure JSON files and pairs
         * each one with a name from that mod's own language files when one exists.
         */
        private void appendInstalledModStructures() {
            try {
                LinkedHashMap<String, String> modStructures = new LinkedHashMap<>();

                for (IModFileInfo modFile : ModList.get().getModFiles()) {
                    Path rootPath = modFile.getFile().getSecureJar().getRootPath();
                    // Mod files without a root path are skipped.
                    if (rootPath == null) continue;

                    Path dataDir = rootPath.resolve("data");
                    if (!Files.isDirectory(dataDir)) continue;

                    // Files.list must be closed, and the try block closes it. A failure inside one
                    // mod's folder is swallowed, so the scan moves on to the next mod.
                    try (Stream<Path> namespaceStream = Files.list(dataDir)) {
                        namespaceStream.forEach(namespacePath -> collectInstalledModStructures(
                                modStructures,
                                rootPath,
                                namespacePath
                        ));
                    } catch (Exception ignored) {
                    }
                }

                // The name may be null when the mod has no translation for it, and
                // appendKnownStructureId then falls back to the formatted id.
                for (Map.Entry<String, String> entry : modStructures.entrySet()) {
                    appendKnownStructureId(entry.getKey(), entry.getValue());
                }
                dedupeStructureListPreservingOrder();
            } catch (Exception ignored) {
            }
        }

        /**
         * Collects "namespace:path" ids for every JSON file below <namespace>/worldgen/structure,
         * including subfolders, into out. Out keeps the first name recorded for each id.
         */
        private void collectInstalledModStructures(Map<String, String> out, Path rootPath, Path namespacePath) {
            try {
                if (!Files.isDirectory(namespacePath)) return;
                String namespace = String.valueOf(namespacePath.getFileName());
                if (namespace == null || namespace.isBlank()) return;

                Path structureRoot = namespacePath.resolve("worldgen").resolve("structure");
                if (!Files.isDirectory(structureRoot)) return;

                // The translations are read from the same jar root and namespace, so only that
                // namespace's own language files supply names here.
                Map<String, String> translations = loadInstalledStructureTranslations(rootPath, namespace);
                try (Stream<Path> fileStream = Files.walk(structureRoot)) {
                    fileStream.filter(Files::isRegularFile)
                            .filter(path -> path.getFileName() != null && path.getFileName().toString().endsWith(".json"))
                            .forEach(path -> {
                                Path relativePath = structureRoot.relativize(path);
                                // Relative paths use the platform's separator, so backslashes are
                                // turned into slashes to match the id format.
                                String structurePath = relativePath.toString().replace('\\', '/');
                                if (structurePath.endsWith(".json")) {
                                    structurePath = structurePath.substring(0, structurePath.length() - ".json".length());
                                }
                                if (structurePath.isBlank()) return;

                                String id = namespace + ":" + structurePath;
                                // Builds the same key shape that getStructureListDisplayName looks
                                // up, for example "structure.mymod.<converted path>".
                                String translationKey = "structure." + namespace + "." + StructureFilterRules.pathToTranslationSegments(structurePath);
                                // The first mod that provides an id wins, and its translation may
                                // be null.
                                out.putIfAbsent(id, translations.get(translationKey));
                            });
                }
            } catch (Exception ignored) {
            }
        }

        /**
         * Reads zh_cn.json first and en_us.json second. Both use putIfAbsent, so the zh_cn value
         * wins wherever both files define a key.
         */
        private Map<String, String> loadInstalledStructureTranslations(Path rootPath, String namespace) {
            LinkedHashMap<String, String> translations = new LinkedHashMap<>();
            loadInstalledStructureTranslationsFile(
                    translations,
                    rootPath.resolve("assets").resolve(namespace).resolve("lang").resolve("zh_cn.json")
            );
            loadInstalledStructureTranslationsFile(
                    translations,
                    rootPath.resolve("assets").resolve(namespace).resolve("lang").resolve("en_us.json")
            );
            return translations;
        }

        /**
         * Adds every string-valued "structure." entry from one language file to out without
         * replacing existing keys. A missing or unreadable file adds nothing.
         */
        private void loadInstalledStructureTranslationsFile(Map<String, String> out, Path langFile) {
            try {
                if (!Files.isRegularFile(langFile)) return;
                try (InputStream is = Files.newInputStream(langFile)) {
                    try (InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
                        Gson gson = new Gson();
                        JsonObject json = gson.fromJson(reader, JsonObject.class);
                        if (json == null) return;
                        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                            // Non-string values such as nested objects, numbers or nulls are
                            // skipped, so getAsString cannot throw here.
                            if (!(entry.getValue() instanceof JsonPrimitive primitive) || !primitive.isString()) continue;
                            String key = entry.getKey();
                            if (key == null || !key.startsWith("structure.")) continue;
                            out.putIfAbsent(key, primitive.getAsString());
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }

        /**
         * Rebuilds allStructures from scratch, in this order: bundled language file, ids the
         * config already refers to, installed mod files, resources, and the registry. The
         * auto-disabled map in the config is then recomputed from the new list. The config is
         * changed but not saved here.
         */
        private void loadStructuresFromJson() {
            allStructures.clear();
            // Only the first call in the process pays for the parse, and every later call copies
            // the cached map.
            if (cachedBaseStructures == null) {
                cachedBaseStructures = loadBaseStructuresFromJson();
            }
            allStructures.putAll(cachedBaseStructures); // Vanilla and other known mods from the lang file
            dedupeStructureListPreservingOrder();
            // Append user configured/known structures
            ModConfig cfg = ModConfig.getInstance();
            if (cfg != null) {
                // Ids the config refers to stay listed even when no installed source provides
                // them, so their settings remain editable and deletable.
                appendKnownStructureIds(cfg.addedStructures);
                appendKnownStructureIds(cfg.customStructures != null ? cfg.customStructures.keySet() : null);
                appendKnownStructureIds(cfg.autoDisabledStructures != null ? cfg.autoDisabledStructures.keySet() : null);
                appendKnownStructureIds(cfg.observedStructureHorizontalRadii != null ? cfg.observedStructureHorizontalRadii.keySet() : null);
            }
            appendInstalledModStructures();
            appendRuntimeStructuresFromResources();
            appendRuntimeStructuresFromRegistry();
            // A final pass collapses canonical duplicates that exist across sources.
            dedupeStructureListPreservingOrder();
            if (cfg != null) {
                // Refreshes cfg.autoDisabledStructures to match the current list and settings.
                rebuildAutoDisabledOnlyState(cfg);
            }
        }

        /**
         * Rebuilds the list keyed by canonical id. The first entry whose id maps to a canonical id
         * supplies that entry's name, and later equivalents are dropped. Null and blank ids are
         * removed as well.
         */
        private void dedupeStructureListPreservingOrder() {
            LinkedHashMap<String, String> deduped = new LinkedHashMap<>();
            for (Map.Entry<String, String> entry : allStructures.entrySet()) {
                String id = entry.getKey();
                if (id == null || id.isBlank()) continue;
                String canonicalId = getCanonicalStructureListId(id);
                if (deduped.containsKey(canonicalId)) continue;
                deduped.put(canonicalId, entry.getValue());
            }
            allStructures.clear();
            allStructures.putAll(deduped);
        }

        /**
         * Maps an id to the single id that represents it in the list. One fixed namespace prefix
         * is rewritten to its longer form. Otherwise, when StructureFilterRules reports two or
         * more equivalent ids, the first one its set yields is used.
         */
        private String getCanonicalStructureListId(String id) {
            if (id == null || id.isBlank()) return id;
            if (id.startsWith("qrafty:") && !id.startsWith("qraftyfied:")) {
                return "qraftyfied:" + id.substring("qrafty:".length());
            }
            Set<String> equivalents = StructureFilterRules.getEquivalentStructureIdsForList(id);
            if (equivalents != null && equivalents.size() > 1) {
                return equivalents.iterator().next();
            }
            return id;
        }

        /**
         * Registers the widget with the Screen so that it is drawn, and records it as scrollable
         * so that setScrollOffsetClamped moves it and the visibility pass can hide it.
         */
        private <T extends AbstractWidget> T addScrollableWidget(T widget) {
            super.addRenderableWidget(widget);
            scrollableWidgets.add(widget);
            return widget;
        }

        /**
         * Registers the widget with the Screen and records it as fixed: it is never moved by
         * scrolling and is always part of children().
         */
        private <T extends AbstractWidget> T addFixedWidget(T widget) {
            super.addRenderableWidget(widget);
            fixedWidgets.add(widget);
            return widget;
        }

        /**
         * Rebuilds activeChildren: all fixed widgets, plus the scrolling widgets that overlap the
         * scroll area by at least one pixel. For example, with a top of 50, a widget at y 35 with
         * height 20 ends at 55 > 50 and stays visible, and the scissor in render clips its upper
         * part.
         */
        private void updateScrollableWidgetsVisibility() {
            int scrollAreaTop = getScrollAreaTop();
            int scrollAreaBottom = getScrollAreaBottom();

            activeChildren.clear();
            activeChildren.addAll(fixedWidgets);

            for (AbstractWidget widget : scrollableWidgets) {
                boolean visible = widget.getY() + widget.getHeight() > scrollAreaTop && widget.getY() < scrollAreaBottom;
                widget.visible = visible;
                if (visible) {
                    activeChildren.add(widget);
                }
            }
        }

        /**
         * Scrolls by moving the existing widgets by the change in offset, without a rebuild. For
         * example, going from 40 to 60 moves every scrolling widget up 20 px. A request that
         * clamps to the current offset does nothing.
         */
        private void setScrollOffsetClamped(int newOffset) {
            int clampedOffset = Math.max(0, Math.min(newOffset, maxScrollOffset));
            int diff = clampedOffset - scrollOffset;
            if (diff == 0) return;

            scrollOffset = clampedOffset;
            for (AbstractWidget widget : scrollableWidgets) {
                widget.setY(widget.getY() - diff);
            }
            updateScrollableWidgetsVisibility();
        }

        /**
         * Copies the twenty global look settings into a new Personalization. This is the base that
         * structures without their own defaults are compared against.
         */
        private ModConfig.Personalization createPersonalizationFromGlobal(ModConfig cfg) {
            ModConfig.Personalization p = new ModConfig.Personalization();
            p.showTitle = cfg.showTitle;
            p.titleColor = cfg.titleColor;
            p.titleOpacity = cfg.titleOpacity;
            p.titlePosX = cfg.titlePosX;
            p.titlePosY = cfg.titlePosY;
            p.titleScale = cfg.titleScale;
            p.titleStay = cfg.titleStay;
            p.titleShadow = cfg.titleShadow;
            p.showSubtitle = cfg.showSubtitle;
            p.subtitleColor = cfg.subtitleColor;
            p.subtitleOpacity = cfg.subtitleOpacity;
            p.subtitlePosX = cfg.subtitlePosX;
            p.subtitlePosY = cfg.subtitlePosY;
            p.subtitleScale = cfg.subtitleScale;
            p.subtitleStay = cfg.subtitleStay;
            p.subtitleShadow = cfg.subtitleShadow;
            p.showPrefix = cfg.showPrefix;
            p.prefixColor = cfg.prefixColor;
            p.sound = cfg.enterSound;
            p.volume = cfg.soundVolume;
            return p;
        }

        /**
         * Returns false at once when auto-hide is off. Otherwise the answer comes from
         * StructureFilterRules and is cached under a key such as "minecraft:igloo|16|true", where
         * 16 is the radius setting.
         */
        private boolean isAutoDisabledSmallStructure(String id) {
            ModConfig cfg = ModConfig.getInstance();
            if (cfg == null || !cfg.autoHideSmallStructuresBySize) return false;
            String key = id + '|' + cfg.smallStructureMaxHorizontalRadius + '|' + cfg.autoHideSmallStructuresBySize;
            Boolean cached = autoDisabledCache.get(key);
            if (cached != null) return cached;
            boolean result = StructureFilterRules.isAutoDisabledSmallStructureId(id);
            autoDisabledCache.put(key, result);
            return result;
        }

        /**
         * Reads a per-structure flag from the language files, such as
         * "structure.minecraft.igloo.show". If that key does not parse, it retries with every part
         * lower-cased. It returns null when neither form holds a recognised boolean or when the
         * lookup throws.
         */
        private Boolean getStructureBooleanSetting(String id, String setting) {
            if (id == null || id.isBlank() || setting == null || setting.isBlank()) return null;
            int separator = id.indexOf(':');
            String ns = separator >= 0 ? id.substring(0, separator) : "minecraft";
            String path = StructureFilterRules.pathToTranslationSegments(separator >= 0 ? id.substring(separator + 1) : id);
            String key = "structure." + ns + "." + path + "." + setting;

            try {
                String translated = I18n.get(key);
                Boolean parsed = parseBool(translated, key);
                if (parsed != null) return parsed;

                String lowerKey = "structure." + ns.toLowerCase(Locale.ROOT) + "." + path.toLowerCase(Locale.ROOT) + "." + setting.toLowerCase(Locale.ROOT);
                // The lower-case key is only tried when it differs from the one already tried.
                if (lowerKey.equals(key)) return null;
                translated = I18n.get(lowerKey);
                parsed = parseBool(translated, lowerKey);
                return parsed;
            } catch (Exception ignored) {
            }
            return null;
        }

        /**
         * Accepts true/yes/1 and false/no/0 in any case and with surrounding spaces. Anything
         * else, including the unresolved key that I18n returns for a missing entry, gives null.
         */
        private Boolean parseBool(String value, String unresolvedKey) {
            if (value == null || value.isEmpty() || value.equals(unresolvedKey)) return null;
            String lower = value.trim().toLowerCase(Locale.ROOT);
            if (lower.equals("true") || lower.equals("yes") || lower.equals("1")) return true;
            if (lower.equals("false") || lower.equals("no") || lower.equals("0")) return false;
            return null;
        }

        private boolean isLangDisabledStructure(String id) {
            // Only an explicit false in the language file counts, so a missing or unparsable
            // setting leaves the structure shown.
            return Boolean.FALSE.equals(getStructureBooleanSetting(id, "show"));
        }

        private boolean isDefaultDisabledStructure(String id) {
            return isLangDisabledStructure(id);
        }

        private boolean isAutoDisabledOnly(String id) {
            return isAutoDisabledStructure(id);
        }

        /**
         * Decides the red "disabled" styling and what the disabled-only view lists. Structures
         * that the language file turns off are left out of this set. Others qualify when they are
         * hidden for their size, have their own entry that switches everything off, or have an
         * effective look that is all off.
         */
        private boolean isListedDisabledStructure(String id) {
            ModConfig cfg = ModConfig.getInstance();
            if (isLangDisabledStructure(id)) return false;
            return isAutoDisabledStructure(id)
                    || isStructureExplicitlyConfiguredDisabled(id)
                    || isEffectivelyDisabledStructure(cfg, id);
        }

        /**
         * Always returns an empty string, so buildStructureButtons shows only the custom
         * description.
         */
        private String getStructureDisableReason(String id) {
            return "";
        }

        /**
         * Refills cfg.autoDisabledStructures with an all-off entry for each listed structure that
         * is hidden for its size. It also creates both maps when they are null.
         */
        private void syncAutoDisabledSelection(ModConfig cfg) {
            if (cfg == null) return;
            if (cfg.autoDisabledStructures == null) {
                cfg.autoDisabledStructures = new HashMap<>();
            }
            if (cfg.customStructures == null) {
                cfg.customStructures = new HashMap<>();
            }

            cfg.autoDisabledStructures.clear();
            // Iterates over a copy of the keys, so the loop does not depend on allStructures
            // staying unchanged while the predicate runs.
            for (String id : new ArrayList<>(allStructures.keySet())) {
                if (isAutoDisabledSmallStructure(id)) {
                    cfg.autoDisabledStructures.put(id, createAutoDisabledPersonalization(cfg));
                }
            }
        }

        /**
         * Turns off the title, the subtitle and the sound (an empty sound id and volume 0).
         * Everything else comes from the global settings.
         */
        private ModConfig.Personalization createAutoDisabledPersonalization(ModConfig cfg) {
            ModConfig.Personalization p = createPersonalizationFromGlobal(cfg);
            p.showTitle = false;
            p.showSubtitle = false;
            p.sound = "";
            p.volume = 0;
            return p;
        }

        /**
         * Removes stored entries for structures the language file turns off, so they fall back to
         * their all-off default. Size-hidden structures are skipped, and so are entries that
         * switch the title, subtitle or sound back on.
         */
        private void pruneDefaultDisabledStructures(ModConfig cfg) {
            if (cfg == null || cfg.customStructures == null) return;
            Iterator<Map.Entry<String, ModConfig.Personalization>> iterator = cfg.customStructures.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, ModConfig.Personalization> entry = iterator.next();
                String id = entry.getKey();
                if (!isLangDisabledStructure(id) || isAutoDisabledOnly(id)) continue;
                // Keep entries that re-enable a structure disabled by default
                if (turnsStructureBackOn(entry.getValue())) continue;
                iterator.remove();
            }
        }

        /** The entry turns the title, the subtitle or the sound on. */
        private boolean turnsStructureBackOn(ModConfig.Personalization p) {
            // The sound counts as on only when its id is non-blank, is not "minecraft:empty", and
            // its volume is null or above 0.
            return p != null && (Boolean.TRUE.equals(p.showTitle) || Boolean.TRUE.equals(p.showSubtitle) || !isSoundDisabled(p.sound, p.volume));
        }

        /**
         * Every listed structure the language file disables loses its custom entry here, except
         * an entry that turns the title, the subtitle or the sound back on, as
         * pruneDefaultDisabledStructures keeps.
         */
        private void rebuildCustomStructureState(ModConfig cfg) {
            // Requires an existing map. Only ids currently in allStructures are checked, so
            // entries for unlisted ids stay as they are.
            if (cfg == null || cfg.customStructures == null) return;
            for (String id : new ArrayList<>(allStructures.keySet())) {
                if (isLangDisabledStructure(id) && !turnsStructureBackOn(cfg.customStructures.get(id))) {
                    cfg.customStructures.remove(id);
                }
            }
        }

        /**
         * Runs the clean-up passes in a fixed order: prune default-disabled entries, drop
         * redundant entries for listed ids, recompute the size-hidden map, remove empty entries,
         * and deduplicate the list. Every save path in the editor and the list tab ends here.
         */
        private void rebuildAllStructureState(ModConfig cfg) {
            if (cfg == null) return;
            pruneDefaultDisabledStructures(cfg);
            rebuildCustomStructureState(cfg);
            rebuildAutoDisabledOnlyState(cfg);
            normalizeCustomStructures(cfg);
            dedupeStructureListPreservingOrder();
        }

        /**
         * This is the all-off base for structures the language file turns off. Its content is the
         * same as the size-hidden entry, so both kinds of structure start from the same look.
         */
        private ModConfig.Personalization createDisabledDefaultPersonalization(ModConfig cfg) {
            ModConfig.Personalization p = createPersonalizationFromGlobal(cfg);
            p.showTitle = false;
            p.showSubtitle = false;
            p.sound = "";
            p.volume = 0;
            return p;
        }

        /**
         * Batch editors start from the all-off look only when every target is off by default. A
         * mixed selection starts from the global values.
         */
        private ModConfig.Personalization createPersonalizationBaseForTargets(ModConfig cfg, List<String> targets) {
            if (targets == null || targets.isEmpty()) {
                return createPersonalizationFromGlobal(cfg);
            }
            if (targets.stream().allMatch(this::isDefaultDisabledStructure)) {
                return createDisabledDefaultPersonalization(cfg);
            }
            return createPersonalizationFromGlobal(cfg);
        }

        /**
         * The base is the global values, or the all-off defaults for structures the language file
         * marks as show=false or that are hidden for their size. The set parent's stored override
         * is layered on top, so set members inherit it.
         */
        private ModConfig.Personalization getPersonalizationBaseForStructure(ModConfig cfg, String id) {
            // Without a config, an empty Personalization (all fields as the class initialises
            // them) is returned, so callers still get an object.
            if (cfg == null) {
                return new ModConfig.Personalization();
            }

            ModConfig.Personalization base = isDefaultDisabledStructure(id) || isAutoDisabledStructure(id)
                    ? createDisabledDefaultPersonalization(cfg)
                    : createPersonalizationFromGlobal(cfg);

            // If member is part of a structure set, use the set parent's personalization as the base
            try {
                String setParent = StructureFilterRules.getStructureSetParent(id);
                if (setParent != null && cfg.customStructures != null && cfg.customStructures.containsKey(setParent)) {
                    ModConfig.Personalization setOverride = cfg.customStructures.get(setParent);
                    if (setOverride != null) {
                        // The merge writes into base, which is a fresh object built above, so no
                        // stored entry is changed.
                        base = mergePersonalizationWithBase(base, setOverride);
                    }
                }
            } catch (Exception ignored) {
            }

            return base;
        }

        /**
         * Removes each target's own entry, and a set parent's entry once the targets hold all of
         * that set's members.
         */
        private void resetStructurePersonalization(ModConfig cfg, Collection<String> targets) {
            // Requires a non-null customStructures map. For example, clearing both members of a
            // two-member set removes each member's entry and, once both are in targets, the
            // parent's entry too.
            for (String id : targets) {
                cfg.customStructures.remove(id);
                String parent = StructureFilterRules.getStructureSetParent(id);
                if (parent != null && targets.containsAll(StructureFilterRules.getStructureSetMembers(parent))) {
                    cfg.customStructures.remove(parent);
                }
            }
        }

        /**
         * This requires at least two targets that all name the same parent and are all of that
         * parent's members. A single target is never treated as a set edit.
         */
        private String findCommonStructureSetParent(List<String> targets) {
            // Returns null for fewer than two targets.
            if (targets == null || targets.size() < 2) {
                return null;
            }

            String firstParent = StructureFilterRules.getStructureSetParent(targets.get(0));
            if (firstParent == null) {
                return null;
            }

            Set<String> expectedMembers = StructureFilterRules.getStructureSetMembers(firstParent);
            // Checking containment both ways means the targets, taken as a set, are exactly the
            // parent's members, neither more nor fewer.
            if (!expectedMembers.containsAll(targets) || !targets.containsAll(expectedMembers)) {
                return null;
            }

            for (String t : targets) {
                if (!firstParent.equals(StructureFilterRules.getStructureSetParent(t))) {
                    return null;
                }
            }
            return firstParent;
        }

        /**
         * For example, ("minecraft:empty", 50), ("", 50), (null, 50) and
         * ("entity.experience_orb.pickup", 0) all count as off, while a valid id with volume null
         * or 5 counts as on.
         */
        private boolean isSoundDisabled(String sound, Integer volume) {
            return sound == null || sound.isBlank() || "minecraft:empty".equals(sound) || (volume != null && volume <= 0);
        }

        /**
         * A structure counts as off when its merged look shows no title, no subtitle and no sound.
         * A null showTitle or showSubtitle counts as off here. The config's customStructures must
         * be non-null, and init's normalizeCustomStructures ensures it is.
         */
        private boolean isEffectivelyDisabledStructure(ModConfig cfg, String id) {
            if (cfg == null || id == null) return false;
            ModConfig.Personalization effective = mergePersonalizationWithBase(getPersonalizationBaseForStructure(cfg, id), cfg.customStructures.get(id));
            return !Boolean.TRUE.equals(effective.showTitle)
                    && !Boolean.TRUE.equals(effective.showSubtitle)
                    && isSoundDisabled(effective.sound, effective.volume);
        }

        /**
         * Lists everything that matches the search, including size-hidden structures, and keeps
         * only those that count as listed-disabled.
         */
        private List<String> getFilteredDisabledStructures() {
            return getFilteredStructures(true).stream()
                    .filter(this::isListedDisabledStructure)
                    .collect(Collectors.toList());
        }

        /**
         * True only when the structure has its own non-null entry and the merged result is all
         * off. A structure that is off purely by default does not count.
         */
        private boolean isStructureExplicitlyConfiguredDisabled(String id) {
            ModConfig cfg = ModConfig.getInstance();
            if (cfg == null || cfg.customStructures == null) return false;
            if (!cfg.customStructures.containsKey(id)) return false;
            ModConfig.Personalization personalization = cfg.customStructures.get(id);
            return personalization != null && isEffectivelyDisabledStructure(cfg, id);
        }

        private boolean isAutoDisabledStructure(String id) {
            return isAutoDisabledSmallStructure(id);
        }

        /**
         * Same content as syncAutoDisabledSelection: reuses the existing map when there is one,
         * clears it, and puts an all-off entry for each listed size-hidden id.
         */
        private void rebuildAutoDisabledOnlyState(ModConfig cfg) {
            if (cfg == null) return;
            if (cfg.autoDisabledStructures == null) {
                cfg.autoDisabledStructures = new HashMap<>();
            } else {
                cfg.autoDisabledStructures.clear();
            }
            for (String id : new ArrayList<>(allStructures.keySet())) {
                if (isAutoDisabledSmallStructure(id)) {
                    cfg.autoDisabledStructures.put(id, createAutoDisabledPersonalization(cfg));
                }
            }
        }

        /**
         * Returns the editor to global mode: no all-structures flag, no targets, no draft, no
         * dirty fields.
         */
        private void resetPersonalizationEditorState() {
            editingAllStructures = false;
            targetStructuresForPersonalization.clear();
            clearPersonalizationEditorDraft();
        }

        /**
         * Serialises the whole live config so that restorePersonalizationSnapshot can put the look
         * settings back later.
         */
        private void takePersonalizationSnapshot() {
            personalizationSnapshot = new Gson().toJson(ModConfig.getInstance());
        }

        private void clearPersonalizationSnapshot() {
            personalizationSnapshot = null;
        }

        /**
         * Copies back only the global look fields, customStructures, autoDisabledStructures and
         * addedStructures from the snapshot. Settings such as enabled, detection ranges and the
         * check interval keep their current values. The snapshot is dropped afterwards, even when
         * parsing failed.
         */
        private void restorePersonalizationSnapshot() {
            if (personalizationSnapshot == null) return;
            try {
                ModConfig snap = new Gson().fromJson(personalizationSnapshot, ModConfig.class);
                if (snap == null) return;
                ModConfig cfg = ModConfig.getInstance();
                cfg.showTitle = snap.showTitle;
                cfg.showSubtitle = snap.showSubtitle;
                cfg.showPrefix = snap.showPrefix;
                cfg.titleColor = snap.titleColor;
                cfg.titleOpacity = snap.titleOpacity;
                cfg.titlePosX = snap.titlePosX;
                cfg.titlePosY = snap.titlePosY;
                cfg.titleScale = snap.titleScale;
                cfg.titleStay = snap.titleStay;
                cfg.titleShadow = snap.titleShadow;
                cfg.subtitleColor = snap.subtitleColor;
                cfg.subtitleOpacity = snap.subtitleOpacity;
                cfg.subtitlePosX = snap.subtitlePosX;
                cfg.subtitlePosY = snap.subtitlePosY;
                cfg.subtitleScale = snap.subtitleScale;
                cfg.subtitleStay = snap.subtitleStay;
                cfg.subtitleShadow = snap.subtitleShadow;
                cfg.prefixColor = snap.prefixColor;
                cfg.enterSound = snap.enterSound;
                cfg.soundVolume = snap.soundVolume;
                // Each map and list gets a fresh container, and a missing one in the snapshot
                // becomes empty instead of null.
                cfg.customStructures = snap.customStructures != null ? new HashMap<>(snap.customStructures) : new HashMap<>();
                cfg.autoDisabledStructures = snap.autoDisabledStructures != null ? new HashMap<>(snap.autoDisabledStructures) : new HashMap<>();
                cfg.addedStructures = snap.addedStructures != null ? new ArrayList<>(snap.addedStructures) : new ArrayList<>();
            } catch (Exception ignored) {
            }
            personalizationSnapshot = null;
        }

        /**
         * Drops the draft and its context. The next getEditorPersonalization call then rebuilds
         * the draft from the config.
         */
        private void clearPersonalizationEditorDraft() {
            editorPersonalization = null;
            editorContextKey = "";
            dirtyPersonalizationFields.clear();
            editorCfg = null;
        }

        /**
         * Called when the auto-hide toggle or the radius changes: reloads the list, clears all
         * three caches so the new settings are read again, runs the clean-up passes, saves, and
         * resets the client mod's state. The screen is only rebuilt when rebuildScreen is true.
         */
        private void refreshStructureFilterState(boolean rebuildScreen) {
            ModConfig cfg = ModConfig.getInstance();
            loadStructuresFromJson();
            displayNameCache.clear();
            buttonTextCache.clear();
            autoDisabledCache.clear();
            rebuildAllStructureState(cfg);
            ModConfig.save();

            FirstStepsClientMod clientMod = FirstStepsClientMod.getInstance();
            if (clientMod != null) {
                clientMod.resetState();
            }
            // Zeroing the timestamp lets the next non-forced warm-up run at once.
            lastStructureListWarmAtMs = 0L;
            // Forced warm-ups ignore the 1500 ms limit. They run here when a rebuild is requested
            // or when the structure list tab is open.
            if (rebuildScreen || currentTab == TAB_STRUCTURE_LIST) {
                maybeWarmObservedStructureRadii(true);
            }

            if (rebuildScreen) {
                scrollOffset = 0;
                requestRebuild();
            }
        }

        /**
         * Asks the client mod to warm up observed radii around the player. For example, a call 900
         * ms after the previous one returns without doing anything unless force is true, while a
         * call at 1600 ms proceeds.
         */
        private void maybeWarmObservedStructureRadii(boolean force) {
            FirstStepsClientMod clientMod = FirstStepsClientMod.getInstance();
            if (clientMod == null) return;
            long now = System.currentTimeMillis();
            if (!force && now - lastStructureListWarmAtMs < 1500L) return;
            clientMod.warmObservedStructureRadiiAroundPlayer();
            lastStructureListWarmAtMs = now;
        }

        private boolean isEditingGlobalPersonalization() {
            // The global settings are being edited when neither the all-structures mode nor
            // explicit targets are set.
            return !editingAllStructures && targetStructuresForPersonalization.isEmpty();
        }

        private boolean isBatchPersonalizationEdit() {
            // Batch mode covers every-structure edits and any edit with two or more targets. A
            // single target edits the whole look.
            return editingAllStructures || getActivePersonalizationTargets().size() > 1;
        }

        /**
         * Drops nulls and duplicates, then sorts by display name, ignoring case.
         */
        private List<String> sortStructureIds(Collection<String> ids) {
            return ids.stream()
                    .filter(Objects::nonNull)
                    .distinct()
                    .sorted(Comparator.comparing(this::getStructureListDisplayName, String.CASE_INSENSITIVE_ORDER))
                    .collect(Collectors.toList());
        }

        private List<String> getActivePersonalizationTargets() {
            if (editingAllStructures) {
                // In all-structures mode, structures hidden for their size are excluded from the
                // targets.
                return sortStructureIds(allStructures.keySet()).stream()
                        .filter(id -> !isAutoDisabledStructure(id))
                        .collect(Collectors.toList());
            }
            return sortStructureIds(targetStructuresForPersonalization);
        }

        /**
         * Reads the translated label and strips its "%s" placeholder, together with a
         * parenthesised " (%s)" form. When the key has no translation, a fixed English label is
         * used.
         */
        private String getAllStructuresTargetText() {
            String translated = Component.translatable("firststeps.config.target.every_structure").getString();
            if ("firststeps.config.target.every_structure".equals(translated)) {
                return "All structures";
            }
            return translated.replace(" (%s)", "").replace("%s", "").trim();
        }

        /**
         * For example, "global", "all", or "minecraft:igloo|minecraft:swamp_hut" for a selection.
         * A change in the key discards the draft.
         */
        private String getPersonalizationEditorContextKey() {
            if (isEditingGlobalPersonalization()) return "global";
            if (editingAllStructures) return "all";
            return String.join("|", getActivePersonalizationTargets());
        }

        /**
         * The draft is created once per target set and then reused, so a rebuild of the tab keeps
         * the values already typed.
         */
        private ModConfig.Personalization getEditorPersonalization(ModConfig cfg) {
            String contextKey = getPersonalizationEditorContextKey();
            if (editorPersonalization == null || !Objects.equals(editorContextKey, contextKey)) {
                editorPersonalization = createInitialEditorPersonalization(cfg);
                editorContextKey = contextKey;
                dirtyPersonalizationFields.clear();
            }
            return editorPersonalization;
        }

        /**
         * Global mode and an empty target list start from the global values, one target starts
         * from its effective look, and several targets start from a merged batch view.
         */
        private ModConfig.Personalization createInitialEditorPersonalization(ModConfig cfg) {
            if (isEditingGlobalPersonalization()) {
                return createPersonalizationFromGlobal(cfg);
            }

            List<String> targets = getActivePersonalizationTargets();
            if (targets.isEmpty()) {
                return createPersonalizationFromGlobal(cfg);
            }
            if (targets.size() == 1) {
                return getEffectivePersonalization(cfg, targets.get(0));
            }

            return createBatchEditorPersonalization(cfg, targets);
        }

        /**
         * Each field shows the value all targets share, or the batch base's value when they
         * differ. This lets the user see which settings are common, while dirty tracking makes
         * sure only the fields actually changed are written back.
         */
        private ModConfig.Personalization createBatchEditorPersonalization(ModConfig cfg, List<String> targets) {
            ModConfig.Personalization fallback = createPersonalizationBaseForTargets(cfg, targets);
            List<ModConfig.Personalization> effectiveTargets = targets.stream()
                    .map(id -> getEffectivePersonalization(cfg, id))
                    .collect(Collectors.toList());

            ModConfig.Personalization editor = fallback.copy();
            editor.showTitle = resolveSharedPersonalizationValue(effectiveTargets, value -> value.showTitle, fallback.showTitle);
            editor.titleColor = resolveSharedPersonalizationValue(effectiveTargets, value -> value.titleColor, fallback.titleColor);
            editor.titleOpacity = resolveSharedPersonalizationValue(effectiveTargets, value -> value.titleOpacity, fallback.titleOpacity);
            editor.titlePosX = resolveSharedPersonalizationValue(effectiveTargets, value -> value.titlePosX, fallback.titlePosX);
            editor.titlePosY = resolveSharedPersonalizationValue(effectiveTargets, value -> value.titlePosY, fallback.titlePosY);
            editor.titleScale = resolveSharedPersonalizationValue(effectiveTargets, value -> value.titleScale, fallback.titleScale);
            editor.titleStay = resolveSharedPersonalizationValue(effectiveTargets, value -> value.titleStay, fallback.titleStay);
            editor.titleShadow = resolveSharedPersonalizationValue(effectiveTargets, value -> value.titleShadow, fallback.titleShadow);
            editor.showSubtitle = resolveSharedPersonalizationValue(effectiveTargets, value -> value.showSubtitle, fallback.showSubtitle);
            editor.subtitleColor = resolveSharedPersonalizationValue(effectiveTargets, value -> value.subtitleColor, fallback.subtitleColor);
            editor.subtitleOpacity = resolveSharedPersonalizationValue(effectiveTargets, value -> value.subtitleOpacity, fallback.subtitleOpacity);
            editor.subtitlePosX = resolveSharedPersonalizationValue(effectiveTargets, value -> value.subtitlePosX, fallback.subtitlePosX);
            editor.subtitlePosY = resolveSharedPersonalizationValue(effectiveTargets, value -> value.subtitlePosY, fallback.subtitlePosY);
            editor.subtitleScale = resolveSharedPersonalizationValue(effectiveTargets, value -> value.subtitleScale, fallback.subtitleScale);
            editor.subtitleStay = resolveSharedPersonalizationValue(effectiveTargets, value -> value.subtitleStay, fallback.subtitleStay);
            editor.subtitleShadow = resolveSharedPersonalizationValue(effectiveTargets, value -> value.subtitleShadow, fallback.subtitleShadow);
            editor.showPrefix = resolveSharedPersonalizationValue(effectiveTargets, value -> value.showPrefix, fallback.showPrefix);
            editor.prefixColor = resolveSharedPersonalizationValue(effectiveTargets, value -> value.prefixColor, fallback.prefixColor);
            editor.sound = resolveSharedPersonalizationValue(effectiveTargets, value -> value.sound, fallback.sound);
            editor.volume = resolveSharedPersonalizationValue(effectiveTargets, value -> value.volume, fallback.volume);
            return editor;
        }

        /**
         * The structure's own entry over its base; for an auto-disabled structure that base is
         * its all-off look.
         */
        private ModConfig.Personalization getEffectivePersonalization(ModConfig cfg, String id) {
            // A missing config or map simply means the structure has no override.
            ModConfig.Personalization overrides = null;
            if (cfg != null && cfg.customStructures != null) {
                overrides = cfg.customStructures.get(id);
            }

            return mergePersonalizationWithBase(getPersonalizationBaseForStructure(cfg, id), overrides);
        }

        /**
         * Returns the field value all entries agree on, otherwise the fallback. For example, title
         * opacities 80, 80, 80 give 80, while 80, 60 give the fallback. An empty list gives the
         * fallback.
         */
        private <T> T resolveSharedPersonalizationValue(List<ModConfig.Personalization> values, Function<ModConfig.Personalization, T> getter, T fallback) {
            if (values == null || values.isEmpty()) {
                return fallback;
            }
            T first = getter.apply(values.get(0));
            for (int i = 1; i < values.size(); i++) {
                if (!Objects.equals(first, getter.apply(values.get(i)))) {
                    return fallback;
                }
            }
            return first;
        }

        /**
         * Null or blank names are ignored. The set keeps one copy of each name however often the
         * field is edited.
         */
        private void markPersonalizationFieldDirty(String fieldName) {
            if (fieldName == null || fieldName.isBlank()) return;
            dirtyPersonalizationFields.add(fieldName);
        }

        /**
         * Writes each non-null field of overrides into merged and returns merged itself, so the
         * first argument is changed. A null overrides returns merged unchanged.
         */
        public static ModConfig.Personalization mergePersonalizationWithBase(ModConfig.Personalization merged, ModConfig.Personalization overrides) {
            if (overrides == null) {
                return merged;
            }

            if (overrides.showTitle != null) merged.showTitle = overrides.showTitle;
            if (overrides.titleColor != null) merged.titleColor = overrides.titleColor;
            if (overrides.titleOpacity != null) merged.titleOpacity = overrides.titleOpacity;
            if (overrides.titlePosX != null) merged.titlePosX = overrides.titlePosX;
            if (overrides.titlePosY != null) merged.titlePosY = overrides.titlePosY;
            if (overrides.titleScale != null) merged.titleScale = overrides.titleScale;
            if (overrides.titleStay != null) merged.titleStay = overrides.titleStay;
            if (overrides.titleShadow != null) merged.titleShadow = overrides.titleShadow;

            if (overrides.showSubtitle != null) merged.showSubtitle = overrides.showSubtitle;
            if (overrides.subtitleColor != null) merged.subtitleColor = overrides.subtitleColor;
            if (overrides.subtitleOpacity != null) merged.subtitleOpacity = overrides.subtitleOpacity;
            if (overrides.subtitlePosX != null) merged.subtitlePosX = overrides.subtitlePosX;
            if (overrides.subtitlePosY != null) merged.subtitlePosY = overrides.subtitlePosY;
            if (overrides.subtitleScale != null) merged.subtitleScale = overrides.subtitleScale;
            if (overrides.subtitleStay != null) merged.subtitleStay = overrides.subtitleStay;
            if (overrides.subtitleShadow != null) merged.subtitleShadow = overrides.subtitleShadow;

            if (overrides.showPrefix != null) merged.showPrefix = overrides.showPrefix;
            if (overrides.prefixColor != null) merged.prefixColor = overrides.prefixColor;

            if (overrides.sound != null) merged.sound = overrides.sound;
            if (overrides.volume != null) merged.volume = overrides.volume;
            return merged;
        }

        private ModConfig.Personalization compactPersonalization(ModConfig cfg, ModConfig.Personalization source) {
            // Compacts against the current global values instead of a per-structure base.
            return compactPersonalizationAgainstBase(createPersonalizationFromGlobal(cfg), source);
        }

        private ModConfig.Personalization compactPersonalizationForStructure(ModConfig cfg, String id, ModConfig.Personalization source) {
            // Compacts against this structure's own base, including the all-off defaults and any
            // set-parent override, so inherited values are not stored again.
            return compactPersonalizationAgainstBase(getPersonalizationBaseForStructure(cfg, id), source);
        }

        /**
         * Keeps only the fields of source that are set and differ from base. For example, a source
         * title opacity of 80 against a base of 100 is kept, while 100 against 100 is dropped. If
         * nothing differs, the result is null, which callers take as "remove the stored entry".
         */
        private ModConfig.Personalization compactPersonalizationAgainstBase(ModConfig.Personalization base, ModConfig.Personalization source) {
            if (source == null) {
                return null;
            }

            ModConfig.Personalization compact = new ModConfig.Personalization();
            if (source.showTitle != null && !Objects.equals(source.showTitle, base.showTitle)) compact.showTitle = source.showTitle;
            if (source.titleColor != null && !Objects.equals(source.titleColor, base.titleColor)) compact.titleColor = source.titleColor;
            if (source.titleOpacity != null && !Objects.equals(source.titleOpacity, base.titleOpacity)) compact.titleOpacity = source.titleOpacity;
            if (source.titlePosX != null && !Objects.equals(source.titlePosX, base.titlePosX)) compact.titlePosX = source.titlePosX;
            if (source.titlePosY != null && !Objects.equals(source.titlePosY, base.titlePosY)) compact.titlePosY = source.titlePosY;
            if (source.titleScale != null && !Objects.equals(source.titleScale, base.titleScale)) compact.titleScale = source.titleScale;
            if (source.titleStay != null && !Objects.equals(source.titleStay, base.titleStay)) compact.titleStay = source.titleStay;
            if (source.titleShadow != null && !Objects.equals(source.titleShadow, base.titleShadow)) compact.titleShadow = source.titleShadow;

            if (source.showSubtitle != null && !Objects.equals(source.showSubtitle, base.showSubtitle)) compact.showSubtitle = source.showSubtitle;
            if (source.subtitleColor != null && !Objects.equals(source.subtitleColor, base.subtitleColor)) compact.subtitleColor = source.subtitleColor;
            if (source.subtitleOpacity != null && !Objects.equals(source.subtitleOpacity, base.subtitleOpacity)) compact.subtitleOpacity = source.subtitleOpacity;
            if (source.subtitlePosX != null && !Objects.equals(source.subtitlePosX, base.subtitlePosX)) compact.subtitlePosX = source.subtitlePosX;
            if (source.subtitlePosY != null && !Objects.equals(source.subtitlePosY, base.subtitlePosY)) compact.subtitlePosY = source.subtitlePosY;
            if (source.subtitleScale != null && !Objects.equals(source.subtitleScale, base.subtitleScale)) compact.subtitleScale = source.subtitleScale;
            if (source.subtitleStay != null && !Objects.equals(source.subtitleStay, base.subtitleStay)) compact.subtitleStay = source.subtitleStay;
            if (source.subtitleShadow != null && !Objects.equals(source.subtitleShadow, base.subtitleShadow)) compact.subtitleShadow = source.subtitleShadow;

            if (source.showPrefix != null && !Objects.equals(source.showPrefix, base.showPrefix)) compact.showPrefix = source.showPrefix;
            if (source.prefixColor != null && !Objects.equals(source.prefixColor, base.prefixColor)) compact.prefixColor = source.prefixColor;

            if (source.sound != null && !Objects.equals(source.sound, base.sound)) compact.sound = source.sound;
            if (source.volume != null && !Objects.equals(source.volume, base.volume)) compact.volume = source.volume;
            return hasCustomValues(compact) ? compact : null;
        }

        /**
         * True when at least one of the twenty fields is set.
         */
        private boolean hasCustomValues(ModConfig.Personalization p) {
            return p != null && (
                p.showTitle != null ||
                p.titleColor != null || p.titleOpacity != null || p.titlePosX != null || p.titlePosY != null ||
                p.titleScale != null || p.titleStay != null || p.titleShadow != null ||
                p.showSubtitle != null ||
                p.subtitleColor != null || p.subtitleOpacity != null || p.subtitlePosX != null || p.subtitlePosY != null ||
                p.subtitleScale != null || p.subtitleStay != null || p.subtitleShadow != null ||
                p.showPrefix != null || p.prefixColor != null ||
                p.sound != null || p.volume != null);
        }

        /**
         * Creates the map when it is missing, and removes null entries and entries with no set
         * field, so only real overrides remain.
         */
        private void normalizeCustomStructures(ModConfig cfg) {
            if (cfg == null) return;
            if (cfg.customStructures == null) {
                cfg.customStructures = new HashMap<>();
                return;
            }
            Iterator<Map.Entry<String, ModConfig.Personalization>> iterator = cfg.customStructures.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, ModConfig.Personalization> entry = iterator.next();
                if (entry.getValue() == null || !hasCustomValues(entry.getValue())) {
                    iterator.remove();
                }
            }
        }

        /**
         * Copies the draft into the global fields. Any null draft field falls back to the same
         * defaults that resetGlobalPersonalization uses, for example 100 for opacity and 60 for
         * stay.
         */
        private void applyPersonalizationToGlobal(ModConfig cfg, ModConfig.Personalization p) {
            cfg.showTitle = p.showTitle != null ? p.showTitle : true;
            cfg.titleColor = p.titleColor != null ? p.titleColor : 0xFFFFFF;
            cfg.titleOpacity = p.titleOpacity != null ? p.titleOpacity : 100;
            cfg.titlePosX = p.titlePosX != null ? p.titlePosX : 0;
            cfg.titlePosY = p.titlePosY != null ? p.titlePosY : 0;
            cfg.titleScale = p.titleScale != null ? p.titleScale : 100;
            cfg.titleStay = p.titleStay != null ? p.titleStay : 60;
            cfg.titleShadow = p.titleShadow != null ? p.titleShadow : true;
            
            cfg.showSubtitle = p.showSubtitle != null ? p.showSubtitle : true;
            cfg.subtitleColor = p.subtitleColor != null ? p.subtitleColor : 0xFFFFFF;
            cfg.subtitleOpacity = p.subtitleOpacity != null ? p.subtitleOpacity : 100;
            cfg.subtitlePosX = p.subtitlePosX != null ? p.subtitlePosX : 0;
            cfg.subtitlePosY = p.subtitlePosY != null ? p.subtitlePosY : 0;
            cfg.subtitleScale = p.subtitleScale != null ? p.subtitleScale : 100;
            cfg.subtitleStay = p.subtitleStay != null ? p.subtitleStay : 60;
            cfg.subtitleShadow = p.subtitleShadow != null ? p.subtitleShadow : true;

            cfg.showPrefix = p.showPrefix != null ? p.showPrefix : false;
            cfg.prefixColor = p.prefixColor != null ? p.prefixColor : 0xFFAA00;

            cfg.enterSound = p.sound != null ? p.sound : "entity.experience_orb.pickup";
            cfg.soundVolume = p.volume != null ? p.volume : 10;
        }

        /**
         * Restores the built-in global look, then runs the clean-up passes so per-structure
         * entries are checked against the new globals.
         */
        private void resetGlobalPersonalization(ModConfig cfg) {
            cfg.showTitle = true;
            cfg.titleColor = 0xFFFFFF;
            cfg.titleOpacity = 100;
            cfg.titlePosX = 0;
            cfg.titlePosY = 0;
            cfg.titleScale = 100;
            cfg.titleStay = 60;
            cfg.titleShadow = true;

            cfg.showSubtitle = true;
            cfg.subtitleColor = 0xFFFFFF;
            cfg.subtitleOpacity = 100;
            cfg.subtitlePosX = 0;
            cfg.subtitlePosY = 0;
            cfg.subtitleScale = 100;
            cfg.subtitleStay = 60;
            cfg.subtitleShadow = true;

            cfg.showPrefix = false;
            cfg.prefixColor = 0xFFAA00;

            cfg.enterSound = "entity.experience_orb.pickup";
            cfg.soundVolume = 10;

            normalizeCustomStructures(cfg);
            rebuildAllStructureState(cfg);
        }

        /**
         * Resets whatever the editor targets: the global look, every stored structure entry, or
         * only the selected targets and, where a whole set is covered, the set's parent. The draft
         * is dropped first so the next build reads fresh values.
         */
        private void resetPersonalizationTargets(ModConfig cfg) {
            clearPersonalizationEditorDraft();
            if (isEditingGlobalPersonalization()) {
                resetGlobalPersonalization(cfg);
                return;
            }
            if (editingAllStructures) {
                cfg.customStructures.clear();
                rebuildAllStructureState(cfg);
                return;
            }
            resetStructurePersonalization(cfg, getActivePersonalizationTargets());
            rebuildAllStructureState(cfg);
        }

        /**
         * Leaving for the global or list tab restores the snapshot and clears the editor, so edits
         * that were not applied are undone. The config is saved before the new screen instance
         * replaces this one.
         */
        private void switchTab(int tabIndex) {
            if (tabIndex != TAB_PERSONALIZATION) {
                restorePersonalizationSnapshot();
                resetPersonalizationEditorState();
            }
            ModConfig.save();
            Minecraft.getInstance().setScreen(copyForTab(tabIndex));
        }

        /**
         * Rebuilds the whole screen: clears widgets, caches and drag state, reloads the structure
         * list, builds the current tab, then adds the tab row and Done. Any Throwable during the
         * build is logged and replaced by the error screen, so a broken config cannot stop the
         * screen from opening.
         */
        @Override
        protected void init() {
            this.clearWidgets();
            scrollableWidgets.clear();
            fixedWidgets.clear();
            activeChildren.clear();
            countInfoWidgets.clear();
            displayNameCache.clear();
            buttonTextCache.clear();
            autoDisabledCache.clear();
            isDraggingScrollbar = false;
            scrollbarDragOffsetY = 0;
            setDragging(false);
            screenBuildError = null;

            try {
                ModConfig cfg = ModConfig.getInstance();
                if (cfg == null) {
                    throw new IllegalStateException("Config unavailable");
                }
                // Runs before anything reads customStructures, so later code can assume the map
                // exists.
                normalizeCustomStructures(cfg);
                loadStructuresFromJson();

                if (currentTab == TAB_GLOBAL) {
                    buildGlobalTab();
                } else if (currentTab == TAB_PERSONALIZATION) {
                    buildPersonalizationTab();
                } else if (currentTab == TAB_STRUCTURE_LIST) {
                    buildStructureListTab();
                }

                int tabWidth = 110;
                int tabSpacing = 6;
                // Centres three 110 px tabs with 6 px gaps (342 px in all). For example, on a 400
                // px wide screen the first tab starts at 200 - 171 = 29.
                int startX = this.width / 2 - (tabWidth * 3 + tabSpacing * 2) / 2;

                Button tabGlobal = Button.builder(Component.translatable("firststeps.config.tab.global"),
                        btn -> switchTab(TAB_GLOBAL)
                ).bounds(startX, 10, tabWidth, BUTTON_HEIGHT).build();
                // The tab for the current view is shown inactive, so it cannot be clicked again.
                tabGlobal.active = currentTab != TAB_GLOBAL;
                addFixedWidget(tabGlobal);

                Button tabPers = Button.builder(Component.translatable("firststeps.config.tab.personalization"),
                        btn -> {
                            // Opening personalization from its tab always edits the global look,
                            // whatever targets were set before.
                            resetPersonalizationEditorState();
                            switchTab(TAB_PERSONALIZATION);
                        }
                ).bounds(startX + tabWidth + tabSpacing, 10, tabWidth, BUTTON_HEIGHT).build();
                tabPers.active = currentTab != TAB_PERSONALIZATION;
                addFixedWidget(tabPers);

                Button tabList = Button.builder(Component.translatable("firststeps.config.tab.structures"),
                        btn -> switchTab(TAB_STRUCTURE_LIST)
                ).bounds(startX + (tabWidth + tabSpacing) * 2, 10, tabWidth, BUTTON_HEIGHT).build();
                tabList.active = currentTab != TAB_STRUCTURE_LIST;
                addFixedWidget(tabList);

                int doneX = this.width / 2 - 100;
                int doneY = this.height - 27;
                // Runs after the list tab is built, because buildStructureButtons is what computes
                // the counts shown.
                if (currentTab == TAB_STRUCTURE_LIST) {
                    updateCountInfo();
                }

                addFixedWidget(Button.builder(Component.translatable("gui.done"),
                        btn -> {
                            // Saves before closing. onClose then restores any unapplied snapshot
                            // and saves again.
                            ModConfig.save();
                            this.onClose();
                        }
                ).bounds(doneX, doneY, BUTTON_WIDTH, BUTTON_HEIGHT).build());

                // Runs last, so children() contains every widget added above.
                updateScrollableWidgetsVisibility();
            } catch (Throwable throwable) {
                FirstStepLog.error("modmenu config screen init failed", throwable);
                buildErrorFallback(throwable);
            }
        }

        /**
         * Gives "SimpleClassName: message", or just the class name when the message is null or
         * blank. A null throwable gives "unknown".
         */
        private String summarizeThrowable(Throwable throwable) {
            if (throwable == null) return "unknown";
            String message = throwable.getMessage();
            if (message == null || message.isBlank()) {
                return throwable.getClass().getSimpleName();
            }
            return throwable.getClass().getSimpleName() + ": " + message;
        }

        /**
         * Replaces everything with fixed widgets only: a title, the wrapped error text, a reset
         * button and Done. Scrolling is switched off.
         */
        private void buildErrorFallback(Throwable throwable) {
            this.clearWidgets();
            scrollableWidgets.clear();
            fixedWidgets.clear();
            activeChildren.clear();

            screenBuildError = summarizeThrowable(throwable);
            maxScrollOffset = 0;
            scrollOffset = 0;

            int centerX = this.width / 2;
            int y = TOP_MARGIN + 2;
            String titleText = "First Steps 配置页加载失败";
            addFixedLabel(titleText, centerX - this.font.width(titleText) / 2, y, 0xFFFF8080);
            y += 18;

            // Wraps the message to 280 px. If wrapping yields no lines, one unwrapped line is
            // shown instead.
            List<FormattedCharSequence> lines = this.font.split(Component.literal(screenBuildError), 280);
            if (lines.isEmpty()) {
                lines = List.of(Component.literal(screenBuildError).getVisualOrderText());
            }
            for (FormattedCharSequence line : lines) {
                addFixedFormattedLabel(line, centerX - this.font.width(line) / 2, y, 0xFFE0E0E0);
                y += 11;
            }

            y += 12;
            // Resets the config to defaults, clears selection and search, reloads the list and
            // reopens on the global tab.
            addFixedWidget(Button.builder(Component.literal("重置 First Steps 配置"),
                    btn -> {
                        ModConfig.reset();
                        resetPersonalizationEditorState();
                        selectedStructures.clear();
                        searchQuery = "";
                        loadStructuresFromJson();
                        switchTab(TAB_GLOBAL);
                    }
            ).bounds(centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());

            y += SPACING;
            addFixedWidget(Button.builder(Component.translatable("gui.done"), btn -> this.onClose())
                    .bounds(centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());

            updateScrollableWidgetsVisibility();
        }
        
        /**
         * Every widget here writes straight into the live config. Only the sound and volume boxes
         * save on each change; everything else is saved by switchTab, Done or onClose.
         */
        private void buildGlobalTab() {
            ModConfig cfg = ModConfig.getInstance();
            int centerX = this.width / 2;
            // Starting at TOP_MARGIN minus the offset keeps a rebuilt tab at its scroll position.
            int y = TOP_MARGIN - scrollOffset;
            
            // Enabled
            addScrollableWidget(CycleButton.onOffBuilder(cfg.enabled)
                .create(centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT,
                    Component.translatable("firststeps.config.enabled"),
                    (button, value) -> cfg.enabled = value));
            y += SPACING;
            
            // Show Title
            addScrollableWidget(CycleButton.onOffBuilder(cfg.showTitle)
                .create(centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT,
                    Component.translatable("firststeps.config.show_title"),
                    (button, value) -> cfg.showTitle = value));
            y += SPACING;
            
            // Show Subtitle
            addScrollableWidget(CycleButton.onOffBuilder(cfg.showSubtitle)
                .create(centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT,
                    Component.translatable("firststeps.config.show_subtitle"),
                    (button, value) -> cfg.showSubtitle = value));
            y += SPACING;
            
            // Show Prefix
            addScrollableWidget(CycleButton.onOffBuilder(cfg.showPrefix)
                .create(centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT,
                    Component.translatable("firststeps.config.show_prefix"),
                    (button, value) -> cfg.showPrefix = value));
            y += SPACING;
            
            // First Time Mode
            addScrollableWidget(CycleButton.builder((Integer val) -> {
                // Maps the three stored mode values to their labels. Any other value would show
                // "Unknown".
                switch(val) {
                    case 0: return Component.translatable("firststeps.config.first_time_mode.off");
                    case 1: return Component.translatable("firststeps.config.first_time_mode.session");
                    case 2: return Component.translatable("firststeps.config.first_time_mode.world");
                    default: return Component.literal("Unknown");
                }
            }).withValues(0, 1, 2)
              .withInitialValue(cfg.firstTimeMode)
              .create(centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT,
                    Component.translatable("firststeps.config.first_time_mode"),
                    (button, value) -> cfg.firstTimeMode = value));
            y += SPACING;
            
            // Detection Speed
            y = addPersInput(centerX, y, Component.translatable("firststeps.config.detection_speed").getString() + " (ticks)", String.valueOf(cfg.checkInterval), val -> {
                try {
                    if (val == null || val.isBlank()) return;
                    int interval = Integer.parseInt(val);
                    cfg.checkInterval = Math.max(1, Math.min(600, interval));
                    cfg.fastDetection = (cfg.checkInterval <= 40);
                } catch (Exception e) {}
            });
            
            y += 4;
            
            // Enter Sound ID
            addTextLabel(Component.translatable("firststeps.config.sound").getString(), centerX - BUTTON_WIDTH / 2, y);
            y += 10;
            EditBox soundInput = new EditBox(this.font, centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT, Component.literal("Sound"));
            soundInput.setMaxLength(100);
            soundInput.setValue(safeInputValue(cfg.enterSound));
            soundInput.setResponder(val -> {
                // Saves on every keystroke, storing the trimmed text. An empty box stores "",
                // which isSoundDisabled treats as silent.
                cfg.enterSound = val == null ? "" : val.trim();
                ModConfig.save();
            });
            addScrollableWidget(soundInput);
            y += SPACING - 4;
            
            // Volume
            addTextLabel(Component.translatable("firststeps.config.volume").getString(), centerX - BUTTON_WIDTH / 2, y);
            y += 10;
            EditBox volumeInput = new EditBox(this.font, centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT, Component.literal("Volume"));
            volumeInput.setValue(String.valueOf(cfg.soundVolume));
            volumeInput.setMaxLength(3);
            volumeInput.setResponder(val -> {
                // An empty box means volume 0 and is saved at once. Otherwise the value is clamped
                // to 0..100, so "150" stores 100, and non-numbers are ignored.
                if (val == null || val.isBlank()) {
                    cfg.soundVolume = 0;
                    ModConfig.save();
                    return;
                }
                try {
                    cfg.soundVolume = Math.max(0, Math.min(100, Integer.parseInt(val.trim())));
                    ModConfig.save();
                } catch (NumberFormatException ignored) {
                }
            });
            addScrollableWidget(volumeInput);
            y += SPACING - 4;
            
            y += 10;
            // Global Title Parameters
            addTextLabel(Component.translatable("firststeps.config.section.global_title_params").getString(), centerX - BUTTON_WIDTH / 2, y);
            y += 20;
            
            // The colour is shown as six hex digits, for example 0xFF8800 as "FF8800". Input that
            // does not parse leaves the old value.
            y = addCompactGlobalInput(centerX, y, Component.translatable("firststeps.config.prop.color").getString(), String.format("%06X", cfg.titleColor),
                val -> { try { cfg.titleColor = parseHex(val); } catch(Exception e){} });
            y = addCompactGlobalInput(centerX, y, Component.translatable("firststeps.config.prop.opacity").getString(), String.valueOf(cfg.titleOpacity),
                val -> { try { cfg.titleOpacity = Integer.parseInt(val); } catch(Exception e){} });
            y = addCompactGlobalInput(centerX, y, Component.translatable("firststeps.config.prop.posx").getString(), String.valueOf(cfg.titlePosX),
                val -> { try { cfg.titlePosX = Integer.parseInt(val); } catch(Exception e){} });
            y = addCompactGlobalInput(centerX, y, Component.translatable("firststeps.config.prop.posy").getString(), String.valueOf(cfg.titlePosY),
                val -> { try { cfg.titlePosY = Integer.parseInt(val); } catch(Exception e){} });
            y = addCompactGlobalInput(centerX, y, Component.translatable("firststeps.config.prop.scale").getString(), String.valueOf(cfg.titleScale),
                val -> { try { cfg.titleScale = Integer.parseInt(val); } catch(Exception e){} });
            y = addCompactGlobalInput(centerX, y, Component.translatable("firststeps.config.prop.stay").getString(), String.valueOf(cfg.titleStay),
                val -> { try { cfg.titleStay = Integer.parseInt(val); } catch(Exception e){} });
            
            y += 10;
            y += 20;

            y = addCompactGlobalInput(centerX, y, Component.translatable("firststeps.config.detection_range.above_ground").getString(), String.valueOf(cfg.detectionRangeAboveGround),
                val -> {
                    try {
                        int v = Integer.parseInt(val);
                        // Values outside 0..300 and unparsable input both store the default 85, so
                        // this field never keeps an invalid number.
                        if (v < 0 || v > 300) v = 85;
                        cfg.detectionRangeAboveGround = v;
                    } catch (Exception e) { cfg.detectionRangeAboveGround = 85; }
                });
            y = addCompactGlobalInput(centerX, y, Component.translatable("firststeps.config.detection_range.underground").getString(), String.valueOf(cfg.detectionRangeUnderground),
                val -> {
                    try {
                        int v = Integer.parseInt(val);
                        // The same rule with a default of 75 applies to the underground and
                        // other-dimension ranges.
                        if (v < 0 || v > 300) v = 75;
                        cfg.detectionRangeUnderground = v;
                    } catch (Exception e) { cfg.detectionRangeUnderground = 75; }
                });
            y = addCompactGlobalInput(centerX, y, Component.translatable("firststeps.config.detection_range.other_dimension").getString(), String.valueOf(cfg.detectionRangeOtherDimension),
                val -> {
                    try {
                        int v = Integer.parseInt(val);
                        if (v < 0 || v > 300) v = 75;
                        cfg.detectionRangeOtherDimension = v;
                    } catch (Exception e) { cfg.detectionRangeOtherDimension = 75; }
                });
            y = addCompactGlobalInput(centerX, y, Component.translatable("firststeps.config.underground_depth_threshold").getString(), String.valueOf(cfg.undergroundDepthThreshold),
                val -> {
                    try {
                        int v = Integer.parseInt(val);
                        // The depth threshold allows 0..128, and anything else becomes 64.
                        if (v < 0 || v > 128) v = 64;
                        cfg.undergroundDepthThreshold = v;
                    } catch (Exception e) { cfg.undergroundDepthThreshold = 64; }
                });

            y += 10;
            addTextLabel(Component.translatable("firststeps.config.section.small_structure_filter").getString(), centerX - BUTTON_WIDTH / 2, y);
            y += 20;

            addScrollableWidget(CycleButton.onOffBuilder(cfg.autoHideSmallStructuresBySize)
                .create(centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT,
                    Component.translatable("firststeps.config.auto_hide_small_structures"),
                    (button, value) -> {
                        cfg.autoHideSmallStructuresBySize = value;
                        // Changing auto-hide changes which structures are size-hidden, so the list
                        // state is recomputed and saved at once, without rebuilding this tab.
                        refreshStructureFilterState(false);
                    }));
            y += SPACING;

            y = addCompactGlobalInput(centerX, y, Component.translatable("firststeps.config.small_structure_radius").getString(),
                String.valueOf(cfg.smallStructureMaxHorizontalRadius),
                val -> {
                    // Blank and non-numeric input is ignored. Numbers are clamped to 1..128, so
                    // "0" stores 1 and "500" stores 128, and each accepted value triggers the same
                    // refresh as the toggle.
                    if (val == null || val.isBlank()) return;
                    try {
                        int v = Integer.parseInt(val.trim());
                        if (v < 1) v = 1;
                        if (v > 128) v = 128;
                        cfg.smallStructureMaxHorizontalRadius = v;
                        refreshStructureFilterState(false);
                    } catch (Exception ignored) {
                    }
                });

            y += 25;
            // Reset button (confirm on second click)
            addScrollableWidget(Button.builder(Component.translatable("firststeps.config.button.reset_all"),
                btn -> {
                    // The first click appends a "❓" to the label, and only a click on a label that
                    // already has it resets the config. A rebuild creates a new button, so the
                    // confirmation step starts over after any rebuild.
                    if (btn.getMessage().getString().contains("❓")) {
                        ModConfig.reset();
                        targetStructuresForPersonalization.clear();
                        selectedStructures.clear(); scrollOffset = 0;
                        switchTab(TAB_GLOBAL);
                    } else {
                        btn.setMessage(btn.getMessage().copy().append(" ❓"));
                    }
                }
            ).bounds(centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());
            y += 25;
            
            // y is the final screen position of the content bottom. Adding scrollOffset gives the
            // unscrolled height, and the visible bottom plus 10 px of padding is subtracted. For
            // example, with height 240, offset 0 and a final y of 400, the result is 400 - 205 +
            // 10 = 205.
            maxScrollOffset = Math.max(0, y - (this.height - BOTTOM_MARGIN) + scrollOffset + 10);
        }
        
        /**
         * Each build takes a new snapshot and a new deep copy of the config, then binds every
         * widget to the draft p. Nothing reaches the live config until Apply calls savePers, and
         * Reset writes to it directly.
         */
        private void buildPersonalizationTab() {
            ModConfig cfg = ModConfig.getInstance();
            takePersonalizationSnapshot();
            editorCfg = new Gson().fromJson(new Gson().toJson(cfg), ModConfig.class);
            int centerX = this.width / 2;
            int y = TOP_MARGIN - scrollOffset;

            if (isEditingGlobalPersonalization()) {
               String allTargetText = Component.translatable("firststeps.config.target.all").getString();
               addTextLabel(allTargetText, centerX - this.font.width(allTargetText) / 2, y, 0xFFFFFF00);
               y += 15;
            } else if (editingAllStructures) {
               String allTargetText = getAllStructuresTargetText();
               addTextLabel(allTargetText, centerX - this.font.width(allTargetText) / 2, y, 0xFFFFFF00);
               y += 15;
            } else {
                // Groups the targets under their display namespace, so each mod's structures are
                // listed under a single heading.
                Map<String, List<String>> grouped = new LinkedHashMap<>();
                for (String t : getActivePersonalizationTargets()) {
                    String ns = getDisplayNamespace(t);
                    grouped.computeIfAbsent(ns, k -> new ArrayList<>()).add(t);
                }
                for (Map.Entry<String, List<String>> groupEntry : grouped.entrySet()) {
                    String nsLabel = groupEntry.getKey();
                    List<String> ids = groupEntry.getValue();
                    int nsW = this.font.width(nsLabel);
                    addTextLabel(nsLabel, centerX - nsW / 2, y, 0xFFFF80A0);
                    y += 12;
                    MutableComponent line = Component.literal("");
                    for (int i = 0; i < ids.size(); i++) {
                        if (i > 0) line.append(", ");
                        String name = getStructureListDisplayName(ids.get(i));
                        // Targets that count as listed-disabled are shown in red within the
                        // comma-separated line.
                        boolean disabled = isListedDisabledStructure(ids.get(i));
                        if (disabled) {
                            line.append(Component.literal(name).withStyle(ChatFormatting.RED));
                        } else {
                            line.append(Component.literal(name));
                        }
                    }
                    // Long target lines are wrapped at 300 px and each line is centred separately.
                    List<FormattedCharSequence> lines = this.font.split(line, 300);
                    for (FormattedCharSequence l : lines) {
                        int lw = this.font.width(l);
                        addTextLabel(l, centerX - lw / 2, y, 0xFFFFFF00);
                        y += 10;
                    }
                    y += 4;
                }
                y += 5;
            }

            // The draft is read from the deep copy when there is one, so it reflects the config as
            // it was when this build started.
            ModConfig.Personalization p = getEditorPersonalization(editorCfg != null ? editorCfg : cfg);

            // Main Title Section
            addTextLabel(Component.translatable("firststeps.config.section.maintitle").getString(), centerX - BUTTON_WIDTH / 2, y);
            y += 20;
            // A null showTitle is shown as off, matching how isEffectivelyDisabledStructure reads
            // it.
            addScrollableWidget(CycleButton.onOffBuilder(Boolean.TRUE.equals(p.showTitle))
                .create(centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT,
                    Component.translatable("firststeps.config.show_title"),
                    (button, value) -> { p.showTitle = value; markPersonalizationFieldDirty("showTitle"); }));
            y += SPACING;
            
            // Each input writes into the draft and marks its field dirty only after the value
            // parses, so a half-typed value does not count as an edit.
            y = addPersInput(centerX, y, Component.translatable("firststeps.config.prop.color").getString(), String.format("%06X", p.titleColor),
                val -> { try { p.titleColor = parseHex(val); markPersonalizationFieldDirty("titleColor"); } catch(Exception e){} });
            y = addPersInput(centerX, y, Component.translatable("firststeps.config.prop.opacity").getString(), String.valueOf(p.titleOpacity),
                val -> { try { p.titleOpacity = Integer.parseInt(val); markPersonalizationFieldDirty("titleOpacity"); } catch(Exception e){} });
            y = addPersInput(centerX, y, Component.translatable("firststeps.config.prop.posx").getString(), String.valueOf(p.titlePosX),
                val -> { try { p.titlePosX = Integer.parseInt(val); markPersonalizationFieldDirty("titlePosX"); } catch(Exception e){} });
            y = addPersInput(centerX, y, Component.translatable("firststeps.config.prop.posy").getString(), String.valueOf(p.titlePosY),
                val -> { try { p.titlePosY = Integer.parseInt(val); markPersonalizationFieldDirty("titlePosY"); } catch(Exception e){} });
            y = addPersInput(centerX, y, Component.translatable("firststeps.config.prop.scale").getString(), String.valueOf(p.titleScale),
                val -> { try { p.titleScale = Integer.parseInt(val); markPersonalizationFieldDirty("titleScale"); } catch(Exception e){} });
            y = addPersInput(centerX, y, Component.translatable("firststeps.config.prop.stay").getString(), String.valueOf(p.titleStay),
                val -> { try { p.titleStay = Integer.parseInt(val); markPersonalizationFieldDirty("titleStay"); } catch(Exception e){} });
            
            addScrollableWidget(CycleButton.onOffBuilder(Boolean.TRUE.equals(p.titleShadow))
                .create(centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT,
                    Component.translatable("firststeps.config.title_shadow"),
                    (button, value) -> { p.titleShadow = value; markPersonalizationFieldDirty("titleShadow"); }));
            y += SPACING;
            
            y += 10;
            // Subtitle Section
            addTextLabel(Component.translatable("firststeps.config.section.subtitle").getString(), centerX - BUTTON_WIDTH / 2, y);
            y += 20;
            addScrollableWidget(CycleButton.onOffBuilder(Boolean.TRUE.equals(p.showSubtitle))
                .create(centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT,
                    Component.translatable("firststeps.config.show_subtitle"),
                    (button, value) -> { p.showSubtitle = value; markPersonalizationFieldDirty("showSubtitle"); }));
            y += SPACING;
            
            y = addPersInput(centerX, y, Component.translatable("firststeps.config.prop.color").getString(), String.format("%06X", p.subtitleColor),
                val -> { try { p.subtitleColor = parseHex(val); markPersonalizationFieldDirty("subtitleColor"); } catch(Exception e){} });
            y = addPersInput(centerX, y, Component.translatable("firststeps.config.prop.opacity").getString(), String.valueOf(p.subtitleOpacity),
                val -> { try { p.subtitleOpacity = Integer.parseInt(val); markPersonalizationFieldDirty("subtitleOpacity"); } catch(Exception e){} });
            y = addPersInput(centerX, y, Component.translatable("firststeps.config.prop.posx").getString(), String.valueOf(p.subtitlePosX),
                val -> { try { p.subtitlePosX = Integer.parseInt(val); markPersonalizationFieldDirty("subtitlePosX"); } catch(Exception e){} });
            y = addPersInput(centerX, y, Component.translatable("firststeps.config.prop.posy").getString(), String.valueOf(p.subtitlePosY),
                val -> { try { p.subtitlePosY = Integer.parseInt(val); markPersonalizationFieldDirty("subtitlePosY"); } catch(Exception e){} });
            y = addPersInput(centerX, y, Component.translatable("firststeps.config.prop.scale").getString(), String.valueOf(p.subtitleScale),
                val -> { try { p.subtitleScale = Integer.parseInt(val); markPersonalizationFieldDirty("subtitleScale"); } catch(Exception e){} });
            y = addPersInput(centerX, y, Component.translatable("firststeps.config.prop.stay").getString(), String.valueOf(p.subtitleStay),
                val -> { try { p.subtitleStay = Integer.parseInt(val); markPersonalizationFieldDirty("subtitleStay"); } catch(Exception e){} });
                
            addScrollableWidget(CycleButton.onOffBuilder(Boolean.TRUE.equals(p.subtitleShadow))
                .create(centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT,
                    Component.translatable("firststeps.config.subtitle_shadow"),
                    (button, value) -> { p.subtitleShadow = value; markPersonalizationFieldDirty("subtitleShadow"); }));
            y += SPACING;
            
            y += 10;
            // Sound Section
            addTextLabel(Component.translatable("firststeps.config.section.sound").getString(), centerX - BUTTON_WIDTH / 2, y);
            y += 20;
            // When the draft has no sound, the global sound is shown. Typing stores the trimmed
            // text, and an empty box stores "", which counts as silent.
            y = addPersInput(centerX, y, Component.translatable("firststeps.config.prop.sound").getString(), p.sound != null ? p.sound : cfg.enterSound,
                val -> { p.sound = val == null ? "" : val.trim(); markPersonalizationFieldDirty("sound"); });
            y = addPersInput(centerX, y, Component.translatable("firststeps.config.prop.volume").getString(), String.valueOf(p.volume != null ? p.volume : cfg.soundVolume),
                val -> {
                    // An empty volume box counts as an edit to 0, so clearing it in a batch edit
                    // mutes every target.
                    if (val == null || val.isBlank()) {
                        p.volume = 0;
                        markPersonalizationFieldDirty("volume");
                        return;
                    }
                    try { p.volume = Integer.parseInt(val); markPersonalizationFieldDirty("volume"); } catch(Exception e){}
                });
            
            y += 10;
            // Personalization Reset Button
            addScrollableWidget(Button.builder(Component.translatable("firststeps.config.button.reset_pers"),
                btn -> { clearPersonalizationSnapshot(); resetPersonalizationTargets(cfg); ModConfig.save(); scrollOffset = 0; requestRebuild(); }
            ).bounds(centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());
            y += 25;
            // Back (Apply) Button
            addScrollableWidget(Button.builder(Component.translatable("firststeps.config.button.apply"),
                btn -> {
                    // The order matters: savePers writes into the live config, the snapshot is
                    // dropped so the tab switch does not restore over it, the config is saved, and
                    // the editor is cleared before returning to the list.
                    savePers(p);
                    clearPersonalizationSnapshot();
                    ModConfig.save();
                    resetPersonalizationEditorState();
                    scrollOffset = 0;
                    switchTab(TAB_STRUCTURE_LIST);
                }
            ).bounds(centerX - BUTTON_WIDTH / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());
            y += 25;
            
            maxScrollOffset = Math.max(0, y - (this.height - BOTTOM_MARGIN) + scrollOffset + 10);
        }
        
        /**
         * Lays out two fixed control rows at y 35 and 53 (search plus three selection buttons,
         * then four action buttons), then builds the scrolling list beneath them.
         */
        private void buildStructureListTab() {
            maybeWarmObservedStructureRadii(false);
            int centerX = this.width / 2;
            int y = TOP_MARGIN - scrollOffset;

            int controlsY = BOTTOM_MARGIN;
            int compactGap = 4;
            int searchWidth = 108;
            int selectAllW = 58;
            int selectDisabledW = 108;
            int deselectAllW = 58;
            // The selection buttons take 58 + 108 + 58 + 2 × 4 = 232 px, and with the 108 px
            // search box and an 8 px gap the row is 348 px wide, centred.
            int row1ButtonsWidth = selectAllW + selectDisabledW + deselectAllW + compactGap * 2;
            int row1TotalWidth = searchWidth + 8 + row1ButtonsWidth;
            int row1StartX = centerX - row1TotalWidth / 2;
            int row1ButtonsStartX = row1StartX + searchWidth + 8;

            searchBox = new EditBox(this.font, row1StartX, controlsY, searchWidth, 16, Component.translatable("firststeps.config.search"));
            searchBox.setMaxLength(100);
            searchBox.setValue(safeInputValue(searchQuery));
            // Each keystroke stores the lower-case query, returns to the top, and sets pendingInit
            // directly, so the list is rebuilt on the next frame.
            searchBox.setResponder(val -> {
                searchQuery = val == null ? "" : val.toLowerCase(Locale.ROOT);
                scrollOffset = 0;
                this.pendingInit = true;
            });
            addFixedWidget(searchBox);

            addFixedWidget(Button.builder(Component.translatable("firststeps.config.button.select_all"),
                    btn -> {
                        // Adds what the current view lists: only the disabled entries in disabled
                        // mode, otherwise every match that is not size-hidden.
                        if (showingDisabledStructures) {
                            selectedStructures.addAll(getFilteredDisabledStructures());
                        } else {
                            selectedStructures.addAll(getFilteredStructures());
                        }
                        scrollOffset = 0;
                        requestRebuild(); // Rebuild/Refresh
                    }
            ).bounds(row1ButtonsStartX, controlsY + 1, selectAllW, 14).build());

            addFixedWidget(Button.builder(Component.translatable("firststeps.config.button.select_disabled"),
                    btn -> {
                        // Switching between the full view and the disabled-only view also clears
                        // the selection, so no hidden ids stay selected.
                        showingDisabledStructures = !showingDisabledStructures;
                        selectedStructures.clear();
                        scrollOffset = 0;
                        requestRebuild();
                    }
            ).bounds(row1ButtonsStartX + selectAllW + compactGap, controlsY + 1, selectDisabledW, 14).build());

            addFixedWidget(Button.builder(Component.translatable("firststeps.config.button.deselect_all"),
                    btn -> {
                        selectedStructures.clear(); scrollOffset = 0;
                        requestRebuild();
                    }
            ).bounds(row1ButtonsStartX + selectAllW + compactGap + selectDisabledW + compactGap, controlsY + 1, deselectAllW, 14).build());

            int row2Y = controlsY + 18;
            int actionGap = 4;
            int personalizeW = 76;
            int resetW = 76;
            int addW = 72;
            int deleteW = 72;
            int row2StartX = centerX - (personalizeW + resetW + addW + deleteW + actionGap * 3) / 2;

            addFixedWidget(Button.builder(Component.translatable("firststeps.config.button.enable_pers"),
                btn -> {
                    // With nothing selected, the editor targets every listed structure. Otherwise
                    // it targets the selection, sorted by display name.
                    editingAllStructures = selectedStructures.isEmpty();
                    targetStructuresForPersonalization.clear();
                    if (!editingAllStructures) {
                        targetStructuresForPersonalization.addAll(sortStructureIds(selectedStructures));
                    }
                    switchTab(TAB_PERSONALIZATION);
                }
            ).bounds(row2StartX, row2Y, personalizeW, 14).build());

            addFixedWidget(Button.builder(Component.translatable("firststeps.config.button.reset_selected"),
                    btn -> {
                        ModConfig cfg = ModConfig.getInstance();
                        // Without a selection this button does nothing.
                        if (selectedStructures.isEmpty()) return;
                        resetStructurePersonalization(cfg, selectedStructures);
                        rebuildAllStructureState(cfg);
                        selectedStructures.clear();
                        ModConfig.save();
                        scrollOffset = 0;
                        requestRebuild();
                    }
            ).bounds(row2StartX + personalizeW + actionGap, row2Y, resetW, 14).build());

            addFixedWidget(Button.builder(Component.translatable("firststeps.config.button.add_struct"),
                    btn -> {
                        ModConfig cfg = ModConfig.getInstance();
                        // Uses the text in the search box as a structure id. For example, "Igloo"
                        // becomes "minecraft:igloo", which is stored in addedStructures once,
                        // listed under its own id, selected, and put into the search box.
                        String rawInput = searchBox != null ? searchBox.getValue() : searchQuery;
                        String val = normalizeStructureIdInput(rawInput);
                        if (!val.isEmpty()) {
                            if (!cfg.addedStructures.contains(val)) {
                                cfg.addedStructures.add(val);
                            }
                            allStructures.putIfAbsent(val, val);
                            selectedStructures.clear();
                            selectedStructures.add(val);
                            searchQuery = val;
                            if (searchBox != null) {
                                searchBox.setValue(val);
                            }
                            ModConfig.save();
                            scrollOffset = 0;
                            requestRebuild();
                        }
                    }
            ).bounds(row2StartX + personalizeW + actionGap + resetW + actionGap, row2Y, addW, 14).build());

            addFixedWidget(Button.builder(Component.translatable("firststeps.config.button.del_struct"),
                    btn -> {
                        ModConfig cfg = ModConfig.getInstance();
                        String rawInput = searchBox != null ? searchBox.getValue() : searchQuery;
                        String typedId = normalizeStructureIdInput(rawInput);

                        // Deletes the selected ids, or, with nothing selected, the id typed in the
                        // search box.
                        LinkedHashSet<String> targetsToDelete = new LinkedHashSet<>(selectedStructures);
                        if (targetsToDelete.isEmpty() && !typedId.isEmpty()) {
                            targetsToDelete.add(typedId);
                        }

                        boolean changed = false;
                        for (String id : targetsToDelete) {
                            // Only ids the user added themselves are deleted. Other ids in the
                            // selection are left in the list and in the config.
                            if (cfg.addedStructures.remove(id)) {
                                allStructures.remove(id);
                                cfg.customStructures.remove(id);
                                selectedStructures.remove(id);
                                changed = true;
                            }
                        }

                        if (changed) {
                            searchQuery = "";
                            if (searchBox != null) {
                                searchBox.setValue("");
                            }
                            ModConfig.save();
                            scrollOffset = 0;
                            requestRebuild();
                        }
                    }
            ).bounds(row2StartX + personalizeW + actionGap + resetW + actionGap + addW + actionGap, row2Y, deleteW, 14).build());

            buildStructureButtons();
        }
        
        /**
         * Rebuilds only the list and the count labels, without a full init, and returns focus to
         * the search box.
         */
        private void applySearchFilter() {
            for (AbstractWidget w : scrollableWidgets) {
                try { this.removeWidget(w); } catch (Exception ignored) {}
            }
            scrollableWidgets.clear();
            buildStructureButtons();
            scrollOffset = 0;
            maxScrollOffset = Math.max(0, maxScrollOffset);
            updateCountInfo();
            updateScrollableWidgetsVisibility();
            if (searchBox != null) {
                this.setFocused(searchBox);
            }
        }
        
        /**
         * Removes the previous count labels, then places two new ones on the Done row, stacked 10
         * px apart.
         */
        private void updateCountInfo() {
            for (AbstractWidget w : countInfoWidgets) {
                try { this.removeWidget(w); } catch (Exception ignored) {}
                fixedWidgets.remove(w);
            }
            countInfoWidgets.clear();
            if (currentTab != TAB_STRUCTURE_LIST) return;

            int doneX = this.width / 2 - 100;
            int doneY = this.height - 27;
            String totalText = Component.translatable("firststeps.config.info.total", filteredStructureCount).getString();
            String modText = Component.translatable("firststeps.config.info.modules", filteredModCount).getString();
            // The labels go 8 px to the right of Done, but are pulled left when the wider text
            // would otherwise run past the right edge minus 8 px.
            int infoX = Math.min(this.width - Math.max(this.font.width(totalText), this.font.width(modText)) - 8, doneX + BUTTON_WIDTH + 8);
            AbstractWidget w1 = new AbstractWidget(infoX, doneY + 1, this.font.width(totalText), 10, Component.literal(totalText)) {
                { this.active = false; }

                @Override
                protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {}

                @Override
                public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
                    graphics.drawString(Minecraft.getInstance().font, totalText, this.getX(), this.getY(), 0xFFFFFF99);
                }

                @Override
                public boolean mouseClicked(double mouseX, double mouseY, int button) {
                    return false;
                }
            };
            AbstractWidget w2 = new AbstractWidget(infoX, doneY + 11, this.font.width(modText), 10, Component.literal(modText)) {
                { this.active = false; }

                @Override
                protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {}

                @Override
                public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
                    graphics.drawString(Minecraft.getInstance().font, modText, this.getX(), this.getY(), 0xFFFFFF99);
                }

                @Override
                public boolean mouseClicked(double mouseX, double mouseY, int button) {
                    return false;
                }
            };
            countInfoWidgets.add(w1);
            countInfoWidgets.add(w2);
            super.addRenderableWidget(w1);
            super.addRenderableWidget(w2);
            fixedWidgets.add(w1);
            fixedWidgets.add(w2);
        }
        
        /**
         * Builds the list from y 73 (35 + 18 + 20) minus the scroll offset, one heading per group
         * and one 18 px row per structure, records the counts, then sets maxScrollOffset.
         */
        private void buildStructureButtons() {
            int centerX = this.width / 2;
            int controlsY = BOTTOM_MARGIN;
            int row2Y = controlsY + 18;
            int listStartY = row2Y + 20;
            int y = listStartY - scrollOffset;
            // The disabled-only view lists only disabled entries, while the normal view excludes
            // size-hidden structures.
            List<String> filtered = showingDisabledStructures ? getFilteredDisabledStructures() : getFilteredStructures();
            Map<String, List<String>> groupedStructures = groupStructuresByCategory(filtered);
            filteredStructureCount = filtered.size();
            // The mod count is the number of distinct display namespaces among the listed ids,
            // with every vanilla id counting as one.
            filteredModCount = (int) filtered.stream().map(this::getDisplayNamespace).distinct().count();
            ModConfig cfg = ModConfig.getInstance();
            for (Map.Entry<String, List<String>> entry : groupedStructures.entrySet()) {
                // Each group is sorted with the same comparator as the whole list, by namespace
                // and then by name.
                entry.getValue().sort(this::compareStructureListOrder);
                // Adds 4 px before every group heading except the first.
                if (y != listStartY - scrollOffset) y += 4;

                String categoryDisplayName = getStructureCategoryDisplayName(entry.getKey());
                addTextLabel(categoryDisplayName, centerX - this.font.width(categoryDisplayName) / 2, y, 0xFFFF80A0);
                y += 10;

                for (String id : entry.getValue()) {
                    // Determine set-aware selection state / styling
                    boolean isSet = StructureFilterRules.isStructureSet(id);
                    boolean isSelected;
                    boolean isDisabled;
                    String displayDesc;
                    if (isSet) {
                        Set<String> members = StructureFilterRules.getStructureSetMembers(id);
                        // A set shows as selected only when every one of its members is selected.
                        long selectedCount = members.stream().filter(selectedStructures::contains).count();
                        isSelected = selectedCount == members.size();
                        // Members selected state is handled by children; parent visually styled (gray)
                        isDisabled = false; // we'll render as a set instead
                        displayDesc = "";
                    } else {
                        isSelected = selectedStructures.contains(id);
                        isDisabled = isListedDisabledStructure(id);
                        String desc = getCustomDescription(cfg, id);
                        // Prefer a specific disabled reason when present
                        String disableReason = getStructureDisableReason(id);
                        // With an empty disable reason, the text shown is just the custom
                        // description.
                        displayDesc = disableReason.isEmpty() ? desc : (desc.isEmpty() ? disableReason : disableReason + "；" + desc);
                    }

                    // Rows are 310 px wide and centred. The click toggles the id, or for a set
                    // adds all members unless all are already selected, in which case it removes
                    // them all.
                    Button btn = new StructureButton(centerX - 155, y, 310, 16, getStructureListButtonText(id), isSelected, isDisabled, displayDesc, isSet, b -> {
                        // Selection toggle behavior; for sets toggle all members
                        if (isSet) {
                            Set<String> members = StructureFilterRules.getStructureSetMembers(id);
                            long selectedCount = members.stream().filter(selectedStructures::contains).count();
                            if (selectedCount == members.size()) {
                                selectedStructures.removeAll(members);
                            } else {
                                selectedStructures.addAll(members);
                            }
                        } else {
                            if (selectedStructures.contains(id)) {
                                selectedStructures.remove(id);
                            } else {
                                selectedStructures.add(id);
                            }
                        }
                        // Keeps the current scroll position for the rebuild, so clicking a row
                        // does not jump back to the top.
                        int savedScroll = scrollOffset;
                        requestRebuild(savedScroll);
                        if (maxScrollOffset > 0) scrollOffset = Math.min(savedScroll, maxScrollOffset);
                    });
                    addScrollableWidget(btn);
                    y += 18;
                }
            }
            y += 10;
            
            maxScrollOffset = Math.max(0, y - (this.height - BOTTOM_MARGIN) + scrollOffset + 10);
        }
        
        // Filter helpers
        private List<String> getFilteredStructures() { return getFilteredStructures(false); }
        /**
         * Collapses ids that share a namespace and display name, keeps those whose id or name
         * contains the query, hides size-hidden structures unless disabled-only output is wanted,
         * and sorts the result.
         */
        private List<String> getFilteredStructures(boolean showDisabledOnly) {
            String q = searchQuery == null ? "" : searchQuery.toLowerCase(Locale.ROOT);
            LinkedHashMap<String, String> uniqueByDisplayKey = new LinkedHashMap<>();

            for (String id : allStructures.keySet()) {
                if (id == null) continue;
                String canonicalId = getCanonicalStructureListId(id);
                String displayKey = getStructureNamespace(canonicalId).toLowerCase(Locale.ROOT)
                        + "|" + getStructureListDisplayName(canonicalId).toLowerCase(Locale.ROOT);
                // The first id with a given namespace and name wins. For example, two ids both
                // shown as "Big Tree" in the same namespace become a single row.
                uniqueByDisplayKey.putIfAbsent(displayKey, canonicalId);
            }

            return uniqueByDisplayKey.values().stream()
                    .filter(id -> {
                        String translatedName = getStructureListDisplayName(id);
                        if (translatedName == null) translatedName = id;
                        // An empty query is contained in every string, so an empty search lists
                        // everything.
                        return id.toLowerCase(Locale.ROOT).contains(q) || translatedName.toLowerCase(Locale.ROOT).contains(q);
                    })
                    .filter(id -> showDisabledOnly || !isAutoDisabledStructure(id))
                    .sorted(this::compareStructureListOrder)
                    .collect(Collectors.toList());
        }

        /**
         * Sorts vanilla ids first, then by display namespace and finally by display name, ignoring
         * case in both.
         */
        private int compareStructureListOrder(String left, String right) {
            boolean leftVanilla = "minecraft".equals(getStructureNamespace(left));
            boolean rightVanilla = "minecraft".equals(getStructureNamespace(right));
            if (leftVanilla != rightVanilla) {
                return leftVanilla ? -1 : 1;
            }

            int namespaceCompare = getDisplayNamespace(left).compareToIgnoreCase(getDisplayNamespace(right));
            if (namespaceCompare != 0) return namespaceCompare;

            return getStructureListDisplayName(left).compareToIgnoreCase(getStructureListDisplayName(right));
        }

        /**
         * An id without a colon, or a null or blank one, counts as vanilla.
         */
        private String getStructureNamespace(String id) {
            if (id == null || id.isBlank() || !id.contains(":")) return "minecraft";
            return id.substring(0, id.indexOf(':'));
        }

        /**
         * Returns a heading for a namespace. Vanilla and blank namespaces give "Minecraft", a
         * fixed set of namespaces have their own labels, and any other namespace is shown as it
         * is.
         */
        private String getDisplayNamespace(String id) {
            String namespace = getStructureNamespace(id);
            if (namespace == null || namespace.isBlank() || "minecraft".equalsIgnoreCase(namespace)) {
                return "Minecraft";
            }
            return switch (namespace.toLowerCase(Locale.ROOT)) {
                case "terralith" -> "Terralith";
                case "trek" -> "Trek";
                case "qraftyfied", "qrafty", "mr_qraftyfied" -> "qraftyfied: STRUCTURES";
                case "repurposed_structures" -> "Repurposed Structures";
                case "biomesoplenty" -> "BiomesOPlenty";
                case "mvs" -> "MVS - Moog's Voyager Structures";
                case "structory" -> "Structory";
                case "additionalstructures" -> "AdditionalStructures";
                case "dungeonsandtaverns" -> "Dungeons and Taverns";
                default -> namespace;
            };
        }

        /**
         * Returns the first category whose words match the id's path, checked in the order
         * settlements, temples, towers, dungeons, ruins, nature. For example,
         * "minecraft:desert_pyramid" matches "pyramid" and gives temples, and a path matching none
         * gives "other".
         */
        private String getStructureCategory(String id) {
            String normalized = normalizeKnownStructureId(id);
            String path = normalized.contains(":") ? normalized.substring(normalized.indexOf(':') + 1) : normalized;

            if (matchesCategoryRules(path, "village", "town", "city", "settlement", "camp", "campsite", "outpost",
                    "fort", "fortress", "castle", "keep", "manor", "mansion", "residence", "citadel", "lodge", "barn", "smithy")) {
                return "settlements";
            }
            if (matchesCategoryRules(path, "temple", "shrine", "pyramid", "monument", "church", "cathedral",
                    "monastery", "mausoleum", "sanctum", "sanctuary")) {
                return "temples";
            }
            if (matchesCategoryRules(path, "tower", "watchtower", "lighthouse", "spire", "obelisk", "windmill", "watermill")) {
                return "towers";
            }
            if (matchesCategoryRules(path, "dungeon", "crypt", "catacomb", "lair", "stronghold", "mineshaft",
                    "chambers", "cave", "bunker", "burrow", "sewer", "grotto", "vault")) {
                return "dungeons";
            }
            if (matchesCategoryRules(path, "ruin", "ruins", "rubble", "fossil", "wreck", "portal", "remains", "remain", "debris", "shipwreck")) {
                return "ruins";
            }
            if (matchesCategoryRules(path, "tree", "hive", "oasis", "spring", "waterfall", "island", "reef", "geode", "vent", "garden", "hill", "pool", "pit")) {
                return "nature";
            }
            return "other";
        }

        /**
         * Matches a rule only as a whole underscore-separated word, ignoring case.
         * "village_plains" matches "village", but "villages" does not, and "towers" does not match
         * "tower". A path such as "village/plains" has no underscores, so "village" does not match
         * it.
         */
        private boolean matchesCategoryRules(String path, String... rules) {
            if (path == null || path.isBlank() || rules == null) return false;
            String lowerPath = path.toLowerCase(Locale.ROOT);
            for (String rule : rules) {
                if (rule == null || rule.isBlank()) continue;
                String lowerRule = rule.toLowerCase(Locale.ROOT);
                if (lowerPath.equals(lowerRule)
                        || lowerPath.startsWith(lowerRule + "_")
                        || lowerPath.endsWith("_" + lowerRule)
                        || lowerPath.contains("_" + lowerRule + "_")) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Treats the group key as a namespace and returns its heading, so groups are labelled by
         * mod.
         */
        private String getStructureCategoryDisplayName(String categoryKey) {
            if (categoryKey == null || categoryKey.isBlank() || "minecraft".equalsIgnoreCase(categoryKey)) {
                return getDisplayNamespace("minecraft:any");
            }
            return getDisplayNamespace(categoryKey + ":any");
        }

        private String getStructureListModLabel(String id) {
            return getDisplayNamespace(id);
        }

        /**
         * Uses the display name, and for a set appends the member count, for example "Name (3)".
         * The result is cached until the next rebuild.
         */
        private String getStructureListButtonText(String id) {
            String cached = buttonTextCache.get(id);
            if (cached != null) return cached;
            String result = getStructureListDisplayName(id);
            try {
                if (StructureFilterRules.isStructureSet(id)) {
                    Set<String> members = StructureFilterRules.getStructureSetMembers(id);
                    result = result + " (" + members.size() + ")";
                }
            } catch (Exception ignored) {}
            buttonTextCache.put(id, result);
            return result;
        }

        /**
         * Groups the ids by canonical namespace, in first-seen order. The vanilla group is put
         * first in advance so it always leads, and empty groups are removed at the end.
         */
        private Map<String, List<String>> groupStructuresByCategory(List<String> ids) {
            LinkedHashMap<String, List<String>> grouped = new LinkedHashMap<>();
            grouped.put("minecraft", new ArrayList<>());

            LinkedHashSet<String> uniqueIds = new LinkedHashSet<>();
            if (ids != null) uniqueIds.addAll(ids);

            for (String id : uniqueIds) {
                String namespace = getStructureNamespace(id);
                if ("minecraft".equalsIgnoreCase(namespace)) {
                    grouped.computeIfAbsent("minecraft", key -> new ArrayList<>()).add(id);
                    continue;
                }
                String canonical = getCanonicalNamespace(namespace);
                grouped.computeIfAbsent(canonical, key -> new ArrayList<>()).add(id);
            }
            grouped.entrySet().removeIf(entry -> entry.getValue().isEmpty());
            return grouped;
        }

        /**
         * Folds two namespace aliases into one, so their structures share a group. Every other
         * namespace is just lower-cased.
         */
        private String getCanonicalNamespace(String namespace) {
            if (namespace == null || namespace.isBlank()) return "minecraft";
            return switch (namespace.toLowerCase(Locale.ROOT)) {
                case "qrafty", "mr_qraftyfied" -> "qraftyfied";
                default -> namespace.toLowerCase(Locale.ROOT);
            };
        }

        /**
         * Same normalisation as normalizeKnownStructureId: trimmed, lower-cased, and given
         * "minecraft:" when no namespace is typed.
         */
        private String normalizeStructureIdInput(String rawInput) {
            if (rawInput == null) return "";
            String val = rawInput.trim().toLowerCase(Locale.ROOT);
            if (val.isEmpty()) return "";
            if (!val.contains(":")) {
                val = "minecraft:" + val;
            }
            return val;
        }
        /**
         * Puts the label on the left and a 90 px, 16 px high box right-aligned to the 200 px
         * column. It returns y + 20 for the next row.
         */
        private int addCompactGlobalInput(int centerX, int y, String label, String value, Consumer<String> responder) {
            addTextLabel(label, centerX - BUTTON_WIDTH / 2, y + 4);
            int inputRightX = centerX + BUTTON_WIDTH / 2;
            int inputX = inputRightX - COMPACT_INPUT_WIDTH;
            EditBox input = new EditBox(this.font, inputX, y, COMPACT_INPUT_WIDTH, BUTTON_HEIGHT - 4, Component.literal(label));
            input.setValue(safeInputValue(value));
            input.setResponder(responder);
            addScrollableWidget(input);
            return y + SPACING - 8;
        }

        /**
         * Puts the label on the left half and a 100 px box on the right half of the 200 px column,
         * with a 100-character limit. It returns y + 20.
         */
        private int addPersInput(int centerX, int y, String label, String value, Consumer<String> responder) {
            addTextLabel(label, centerX - BUTTON_WIDTH / 2, y + 4);
            EditBox input = new EditBox(this.font, centerX - BUTTON_WIDTH / 2 + 100, y, 100, BUTTON_HEIGHT - 4, Component.literal(label));
            input.setMaxLength(100);
            input.setValue(safeInputValue(value));
            input.setResponder(responder);
            addScrollableWidget(input);
            return y + SPACING - 8;
        }
        
        /**
         * Adds a label that scrolls with the content. It is inactive and never handles clicks.
         */
        private void addTextLabel(FormattedCharSequence text, int x, int y, int color) {
            addScrollableWidget(new AbstractWidget(x, y, this.font.width(text), 10, Component.empty()) {
                { this.active = false; }

                @Override
                protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {}

                @Override
                public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
                    graphics.drawString(Minecraft.getInstance().font, text, this.getX(), this.getY(), color);
                }

                @Override
                public boolean mouseClicked(double mouseX, double mouseY, int button) {
                    return false;
                }
            });
        }

        /**
         * Same as the label above, but fixed, for wrapped error text that must stay in place.
         */
        private void addFixedFormattedLabel(FormattedCharSequence text, int x, int y, int color) {
            addFixedWidget(new AbstractWidget(x, y, this.font.width(text), 10, Component.empty()) {
                { this.active = false; }

                @Override
                protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {}

                @Override
                public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
                    graphics.drawString(Minecraft.getInstance().font, text, this.getX(), this.getY(), color);
                }

                @Override
                public boolean mouseClicked(double mouseX, double mouseY, int button) {
                    return false;
                }
            });
        }

        /**
         * A fixed plain-text label, used for the error screen's title.
         */
        private void addFixedLabel(String text, int x, int y, int color) {
            addFixedWidget(new AbstractWidget(x, y, this.font.width(text), 10, Component.literal(text)) {
                { this.active = false; }

                @Override
                protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {}

                @Override
                public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
                    graphics.drawString(Minecraft.getInstance().font, text, this.getX(), this.getY(), color);
                }

                @Override
                public boolean mouseClicked(double mouseX, double mouseY, int button) {
                    return false;
                }
            });
        }
        
        private void addTextLabel(String text, int x, int y) {
            addTextLabel(text, x, y, 0xFFFFFFFF);
        }

        private void addTextLabel(String text, int x, int y, int color) {
            addScrollableWidget(new AbstractWidget(x, y, this.font.width(text), 10, Component.literal(text)) {
                { this.active = false; }

                @Override
                protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {}

                @Override
                public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
                    graphics.drawString(Minecraft.getInstance().font, text, this.getX(), this.getY(), color);
                }

                @Override
                public boolean mouseClicked(double mouseX, double mouseY, int button) {
                    return false;
                }
            });
        }
        
        /**
         * Accepts an optional "#" and reads hexadecimal digits through a long. For example,
         * "#FF8800" gives 0xFF8800, and "FFFFFFFF" becomes -1 after the cast. Bad input throws
         * NumberFormatException, which every caller catches.
         */
        private int parseHex(String val) {
            return (int) Long.parseLong(val.replace("#", ""), 16);
        }
        
        /**
         * Writes the draft into the live config along one of four paths: global values, a whole
         * structure set through its parent, a batch edit applying only the dirty fields, or one
         * structure with its full draft.
         */
        private void savePers(ModConfig.Personalization p) {
            ModConfig cfg = ModConfig.getInstance();

            if (isEditingGlobalPersonalization()) {
                // The new globals are applied first. Each listed structure that is not size-hidden
                // is then rebuilt as its effective look under the new globals and compacted
                // against those globals. Stored fields that now match disappear, and a structure
                // whose own base is all off ends up with those off values stored explicitly.
                applyPersonalizationToGlobal(cfg, p);
                ModConfig.Personalization newBase = createPersonalizationFromGlobal(cfg);
                for (String id : sortStructureIds(allStructures.keySet())) {
                    if (isAutoDisabledStructure(id)) continue;
                    ModConfig.Personalization effective = getEffectivePersonalization(cfg, id);
                    ModConfig.Personalization compact = compactPersonalizationAgainstBase(newBase, effective);
                    if (compact == null) {
                        cfg.customStructures.remove(id);
                    } else {
                        cfg.customStructures.put(id, compact.copy());
                    }
                }
                clearPersonalizationEditorDraft();
                return;
            }

            List<String> targets = getActivePersonalizationTargets();
            // When the targets are exactly one set's members, the change is stored once on the
            // set's parent and the members' own entries are removed, so the members inherit it
            // through getPersonalizationBaseForStructure.
            String commonSetParent = findCommonStructureSetParent(targets);
            if (commonSetParent != null) {
                ModConfig.Personalization effective = getEffectivePersonalization(cfg, commonSetParent);
                if (isBatchPersonalizationEdit()) {
                    // Only the fields the user touched are laid over the parent's current
                    // effective look.
                    applyDirtyFieldsToPersonalization(effective, p);
                } else {
                    effective = mergePersonalizationWithBase(getPersonalizationBaseForStructure(cfg, commonSetParent), p);
                }

                ModConfig.Personalization compact = compactPersonalizationForStructure(cfg, commonSetParent, effective);
                if (compact == null) {
                    cfg.customStructures.remove(commonSetParent);
                } else {
                    cfg.customStructures.put(commonSetParent, compact.copy());
                }

                for (String target : targets) {
                    cfg.customStructures.remove(target);
                }
            } else if (isBatchPersonalizationEdit()) {
                for (String target : targets) {
                    ModConfig.Personalization effective = getEffectivePersonalization(cfg, target);
                    applyDirtyFieldsToPersonalization(effective, p);
                    ModConfig.Personalization compact = compactPersonalizationForStructure(cfg, target, effective);
                    if (compact == null) {
                        cfg.customStructures.remove(target);
                    } else {
                        cfg.customStructures.put(target, compact.copy());
                    }
                }
            } else {
                // With one target, the whole draft is compared with the target's base, so any
                // field that differs is stored.
                for (String target : targets) {
                    ModConfig.Personalization compact = compactPersonalizationForStructure(cfg, target, p);
                    if (compact == null) {
                        cfg.customStructures.remove(target);
                    } else {
                        cfg.customStructures.put(target, compact.copy());
                    }
                }
            }

            // The clean-up passes remove empty entries and redundant defaults, and the draft is
            // dropped so a later edit starts from the saved state.
            normalizeCustomStructures(cfg);
            rebuildAllStructureState(cfg);
            clearPersonalizationEditorDraft();
        }

        /**
         * Copies only the dirty fields from source to target. With no dirty fields, target is left
         * as it is.
         */
        private void applyDirtyFieldsToPersonalization(ModConfig.Personalization target, ModConfig.Personalization source) {
            if (dirtyPersonalizationFields.contains("showTitle")) target.showTitle = source.showTitle;
            if (dirtyPersonalizationFields.contains("titleColor")) target.titleColor = source.titleColor;
            if (dirtyPersonalizationFields.contains("titleOpacity")) target.titleOpacity = source.titleOpacity;
            if (dirtyPersonalizationFields.contains("titlePosX")) target.titlePosX = source.titlePosX;
            if (dirtyPersonalizationFields.contains("titlePosY")) target.titlePosY = source.titlePosY;
            if (dirtyPersonalizationFields.contains("titleScale")) target.titleScale = source.titleScale;
            if (dirtyPersonalizationFields.contains("titleStay")) target.titleStay = source.titleStay;
            if (dirtyPersonalizationFields.contains("titleShadow")) target.titleShadow = source.titleShadow;

            if (dirtyPersonalizationFields.contains("showSubtitle")) target.showSubtitle = source.showSubtitle;
            if (dirtyPersonalizationFields.contains("subtitleColor")) target.subtitleColor = source.subtitleColor;
            if (dirtyPersonalizationFields.contains("subtitleOpacity")) target.subtitleOpacity = source.subtitleOpacity;
            if (dirtyPersonalizationFields.contains("subtitlePosX")) target.subtitlePosX = source.subtitlePosX;
            if (dirtyPersonalizationFields.contains("subtitlePosY")) target.subtitlePosY = source.subtitlePosY;
            if (dirtyPersonalizationFields.contains("subtitleScale")) target.subtitleScale = source.subtitleScale;
            if (dirtyPersonalizationFields.contains("subtitleStay")) target.subtitleStay = source.subtitleStay;
            if (dirtyPersonalizationFields.contains("subtitleShadow")) target.subtitleShadow = source.subtitleShadow;

            if (dirtyPersonalizationFields.contains("showPrefix")) target.showPrefix = source.showPrefix;
            if (dirtyPersonalizationFields.contains("prefixColor")) target.prefixColor = source.prefixColor;

            if (dirtyPersonalizationFields.contains("sound")) target.sound = source.sound;
            if (dirtyPersonalizationFields.contains("volume")) target.volume = source.volume;
        }
        
        /**
         * Builds the short summary shown on hover for a list row. It returns the "manually
         * disabled" label when the structure's own entry turns everything off, "" when nothing
         * differs from the base, and otherwise per-section notes joined with "；".
         */
        private String getCustomDescription(ModConfig cfg, String id) {
            if (isStructureExplicitlyConfiguredDisabled(id)) {
                return Component.translatable("firststeps.config.label.manually_disabled").getString();
            }
            // Starts from the base, then lays the size-hidden entry and the structure's own entry
            // on top, so the summary describes what the structure would actually look like.
            ModConfig.Personalization source = getPersonalizationBaseForStructure(cfg, id);
            if (cfg != null) {
                if (isAutoDisabledStructure(id) && cfg.autoDisabledStructures != null) {
                    ModConfig.Personalization autoEntry = cfg.autoDisabledStructures.get(id);
                    if (autoEntry != null) {
                        source = mergePersonalizationWithBase(source, autoEntry);
                    }
                }
                if (cfg.customStructures != null) {
                    ModConfig.Personalization customEntry = cfg.customStructures.get(id);
                    if (customEntry != null) {
                        source = mergePersonalizationWithBase(source, customEntry);
                    }
                }
            }

            // Compacts against a freshly built base, because the merges above wrote into source.
            // Null means nothing differs. A structure that still has a stored entry then describes
            // that entry as stored.
            ModConfig.Personalization p = compactPersonalizationAgainstBase(getPersonalizationBaseForStructure(cfg, id), source);
            if (p == null) {
                if (cfg.customStructures == null || !cfg.customStructures.containsKey(id)) {
                    return "";
                }
                p = cfg.customStructures.get(id);
            }
            if (isStructureExplicitlyConfiguredDisabled(id)) {
                return Component.translatable("firststeps.config.label.manually_disabled").getString();
            }

            String shadowText = Component.translatable("firststeps.config.prop.shadow").getString();
            String onText = Component.translatable("firststeps.config.prop.on").getString();
            String offText = Component.translatable("firststeps.config.prop.off").getString();
            String volumeText = Component.translatable("firststeps.config.prop.volume").getString();

            List<String> titleChanged = new ArrayList<>();
            // A title that is switched off is reported only as "off", without its other title
            // fields.
            if (p.showTitle != null && !p.showTitle) {
                titleChanged.add(offText);
            } else {
                if (p.showTitle != null) titleChanged.add(onText);
                if (p.titleColor != null) titleChanged.add(Component.translatable("firststeps.config.prop.color").getString());
                if (p.titleOpacity != null) titleChanged.add(Component.translatable("firststeps.config.prop.opacity").getString());
                if (p.titlePosX != null) titleChanged.add(Component.translatable("firststeps.config.prop.posx").getString());
                if (p.titlePosY != null) titleChanged.add(Component.translatable("firststeps.config.prop.posy").getString());
                if (p.titleScale != null) titleChanged.add(Component.translatable("firststeps.config.prop.scale").getString());
                if (p.titleStay != null) titleChanged.add(Component.translatable("firststeps.config.prop.stay").getString());
                if (p.titleShadow != null) titleChanged.add(shadowText + (p.titleShadow ? onText : offText));
            }

            List<String> subtitleChanged = new ArrayList<>();
            if (p.showSubtitle != null && !p.showSubtitle) {
                subtitleChanged.add(offText);
            } else {
                if (p.showSubtitle != null) subtitleChanged.add(onText);
                if (p.subtitleColor != null) subtitleChanged.add(Component.translatable("firststeps.config.prop.color").getString());
                if (p.subtitleOpacity != null) subtitleChanged.add(Component.translatable("firststeps.config.prop.opacity").getString());
                if (p.subtitlePosX != null) subtitleChanged.add(Component.translatable("firststeps.config.prop.posx").getString());
                if (p.subtitlePosY != null) subtitleChanged.add(Component.translatable("firststeps.config.prop.posy").getString());
                if (p.subtitleScale != null) subtitleChanged.add(Component.translatable("firststeps.config.prop.scale").getString());
                if (p.subtitleStay != null) subtitleChanged.add(Component.translatable("firststeps.config.prop.stay").getString());
                if (p.subtitleShadow != null) subtitleChanged.add(shadowText + (p.subtitleShadow ? onText : offText));
            }

            List<String> prefixChanged = new ArrayList<>();
            if (p.showPrefix != null && !p.showPrefix) {
                prefixChanged.add(offText);
            } else {
                if (p.showPrefix != null) prefixChanged.add(onText);
                if (p.prefixColor != null) prefixChanged.add(Component.translatable("firststeps.config.prop.color").getString());
            }

            List<String> soundChanged = new ArrayList<>();
            // Sound and volume fall back to the merged look and then to "" and 0, so an entry that
            // changes only the volume is still judged against the effective sound.
            String effectiveSound = p.sound != null ? p.sound : (source.sound != null ? source.sound : "");
            Integer effectiveVolume = p.volume != null ? p.volume : (source.volume != null ? source.volume : 0);
            boolean soundIsOff = isSoundDisabled(effectiveSound, effectiveVolume);
            if (soundIsOff) {
                soundChanged.add(offText);
            } else {
                if (p.sound != null) soundChanged.add(Component.translatable("firststeps.config.prop.replace").getString());
                if (p.volume != null) soundChanged.add(volumeText + " " + p.volume);
            }

            List<String> sections = new ArrayList<>();
            if (!titleChanged.isEmpty()) sections.add(Component.translatable("firststeps.config.section.maintitle").getString() + "：" + String.join("/", titleChanged));
            if (!subtitleChanged.isEmpty()) sections.add(Component.translatable("firststeps.config.section.subtitle").getString() + "：" + String.join("/", subtitleChanged));
            if (!prefixChanged.isEmpty()) sections.add(Component.translatable("firststeps.config.show_prefix").getString() + "：" + String.join("/", prefixChanged));
            if (!soundChanged.isEmpty()) sections.add(Component.translatable("firststeps.config.section.sound").getString() + "：" + String.join("/", soundChanged));

            // Sections are joined with a full-width semicolon. If entries exist but no section has
            // anything to say, the generic "modified" label is used.
            String result = String.join("；", sections);
            return result.isEmpty() ? Component.translatable("firststeps.config.label.modified").getString() : result;
        }

        private boolean isPersonalizationFullyDisabled(ModConfig.Personalization p) {
            // Stricter than isEffectivelyDisabledStructure: the title and the subtitle must be
            // explicitly false, not merely null.
            return p != null
                    && Boolean.FALSE.equals(p.showTitle)
                    && Boolean.FALSE.equals(p.showSubtitle)
                    && isSoundDisabled(p.sound, p.volume);
        }

        private int getScrollAreaTop() {
            // On the list tab the scroll area starts 22 px lower, at 72, below the control rows.
            return currentTab == TAB_STRUCTURE_LIST ? TOP_MARGIN + 22 : TOP_MARGIN;
        }

        private int getScrollAreaBottom() {
            return this.height - BOTTOM_MARGIN;
        }

        private int getScrollbarVisualX() {
            return this.width - SCROLLBAR_RIGHT_MARGIN - SCROLLBAR_VISUAL_WIDTH;
        }

        private int getScrollbarHitboxLeft() {
            // Extends the hit area 8 px to the left of the drawn bar, so together with the right
            // side it is 24 px wide and centred.
            return getScrollbarVisualX() - Math.max(0, (SCROLLBAR_HITBOX_WIDTH - SCROLLBAR_VISUAL_WIDTH) / 2);
        }

        private int getScrollbarHitboxRight() {
            return getScrollbarHitboxLeft() + SCROLLBAR_HITBOX_WIDTH;
        }

        private int getScrollbarTrackHeight() {
            // Never returns less than 1, which keeps the thumb calculations free of a zero height.
            return Math.max(1, getScrollAreaBottom() - getScrollAreaTop());
        }

        /**
         * The thumb's share of the track equals the visible share of the content. For example, a
         * 150 px track with 150 px to scroll gives 150 / 300 × 150 = 75 px. Very tall content is
         * kept at a minimum of 20 px.
         */
        private int getThumbHeight(int trackHeight) {
            return Math.max(SCROLLBAR_MIN_THUMB_HEIGHT, (int) ((float) trackHeight / (maxScrollOffset + trackHeight) * trackHeight));
        }

        private int getThumbY(int scrollAreaTop, int trackHeight, int thumbHeight) {
            // Without scrollable content, or when the thumb fills the track, the thumb sits at the
            // top.
            if (maxScrollOffset <= 0) return scrollAreaTop;
            int travel = trackHeight - thumbHeight;
            if (travel <= 0) return scrollAreaTop;
            // For example, with an offset of 50 out of 150, a track top of 50 and 75 px of travel,
            // the thumb is drawn at 50 + 25 = 75.
            return scrollAreaTop + Math.round(((float) scrollOffset / maxScrollOffset) * travel);
        }

        private boolean isMouseOverScrollbar(double mouseX, double mouseY) {
            // The bar only takes clicks while there is something to scroll.
            return maxScrollOffset > 0
                    && mouseX >= getScrollbarHitboxLeft()
                    && mouseX <= getScrollbarHitboxRight()
                    && mouseY >= getScrollAreaTop()
                    && mouseY <= getScrollAreaBottom();
        }

        /**
         * Converts the pointer position into an offset. With 75 px of travel and a pointer 30 px
         * below the grab point's starting position, the fraction is 0.4, so the offset becomes 0.4
         * × maxScrollOffset. The fraction is clamped, so dragging past either end stops there.
         */
        private void updateScrollbarDrag(double mouseY) {
            int scrollAreaTop = getScrollAreaTop();
            int trackHeight = getScrollbarTrackHeight();
            int thumbHeight = getThumbHeight(trackHeight);
            int travel = trackHeight - thumbHeight;
            if (travel <= 0) {
                setScrollOffsetClamped(0);
                return;
            }

            double scrollFraction = (mouseY - scrollAreaTop - scrollbarDragOffsetY) / travel;
            scrollFraction = Math.max(0.0, Math.min(1.0, scrollFraction));
            setScrollOffsetClamped((int) Math.round(scrollFraction * maxScrollOffset));
        }
        
        /**
         * Runs any pending rebuild before drawing, dims the background, draws the visible
         * scrolling widgets inside a scissor limited to the scroll area, draws the fixed widgets
         * on top, and finally draws the scrollbar when there is something to scroll.
         */
        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            if (this.pendingInit) {
                // The flag is cleared before init runs, so that a request made during the rebuild
                // is kept for the next frame.
                this.pendingInit = false;
                this.init();
            }
            graphics.fill(0, 0, this.width, this.height, 0x60000000);

            int scrollAreaTop = getScrollAreaTop();
            int scrollAreaBottom = getScrollAreaBottom();

            graphics.enableScissor(0, scrollAreaTop, this.width, scrollAreaBottom);
            // activeChildren already excludes hidden scrolling widgets. Fixed widgets are skipped
            // here and drawn after the scissor is turned off, so they are never clipped.
            for (GuiEventListener widget : activeChildren) {
                if (!fixedWidgets.contains(widget)) {
                    ((AbstractWidget) widget).render(graphics, mouseX, mouseY, partialTick);
                }
            }
            graphics.disableScissor();

            for (AbstractWidget widget : fixedWidgets) {
                if (widget.visible) {
                    widget.render(graphics, mouseX, mouseY, partialTick);
                }
            }
            
            if (maxScrollOffset > 0) {
                int scrollBarX = getScrollbarVisualX();
                int trackHeight = getScrollbarTrackHeight();
                int thumbHeight = getThumbHeight(trackHeight);
                int thumbY = getThumbY(scrollAreaTop, trackHeight, thumbHeight);

                graphics.fill(scrollBarX, scrollAreaTop, scrollBarX + SCROLLBAR_VISUAL_WIDTH, scrollAreaBottom, 0xAA000000);
                graphics.fill(scrollBarX, thumbY, scrollBarX + SCROLLBAR_VISUAL_WIDTH, thumbY + thumbHeight, isDraggingScrollbar ? 0xFFE0C56A : 0xFFD8B84A);
            }
        }
        
        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            // A left click on the bar starts a drag and takes focus away from any text box. The
            // click is consumed, so nothing under the bar receives it.
            if (button == 0 && isMouseOverScrollbar(mouseX, mouseY)) {
                isDraggingScrollbar = true;
                setDragging(true);
                setFocused(null);
                // Saves where on the thumb the pointer grabbed it, for updateScrollbarDrag.
                scrollbarDragOffsetY = mouseY - getThumbY(getScrollAreaTop(), getScrollbarTrackHeight(), getThumbHeight(getScrollbarTrackHeight()));
                return true;
            }

            // Only forward clicks to children if they are in scrolled area OR they are fixed widgets
            int top = getScrollAreaTop();
            int bottom = getScrollAreaBottom();
            
            // Temporary filtering: if mouse is not in list area, only check fixed widgets
            List<GuiEventListener> temporarilyRemoved = new ArrayList<>();
            // Outside the scroll area, scrolling widgets are hidden from the base click handling,
            // so rows that extend under the header or footer cannot be clicked there. Afterwards
            // they are added back at the end, in reverse of their previous order.
            if (mouseY < top || mouseY > bottom) {
                for (int i = activeChildren.size() - 1; i >= 0; i--) {
                    GuiEventListener w = activeChildren.get(i);
                    if (!fixedWidgets.contains(w)) {
                        temporarilyRemoved.add(w);
                        activeChildren.remove(i);
                    }
                }
            }
            
            boolean handled = super.mouseClicked(mouseX, mouseY, button);
            
            if (!temporarilyRemoved.isEmpty()) {
                activeChildren.addAll(temporarilyRemoved);
            }
            
            return handled;
        }
        
        @Override
        public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
            // During a scrollbar drag, drag events move the list and are not passed to widgets.
            if (isDraggingScrollbar && button == 0) {
                updateScrollbarDrag(mouseY);
                return true;
            }
            return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
        }

        @Override
        public void mouseMoved(double mouseX, double mouseY) {
            // Also follows plain mouse movement while the bar is held.
            if (isDraggingScrollbar) {
                updateScrollbarDrag(mouseY);
            }
            super.mouseMoved(mouseX, mouseY);
        }
        
        @Override
        public boolean mouseReleased(double mouseX, double mouseY, int button) {
            // Releasing the mouse ends a scrollbar drag and consumes the event. Any other release
            // goes to the base class.
            if (isDraggingScrollbar) {
                isDraggingScrollbar = false;
                scrollbarDragOffsetY = 0;
                setDragging(false);
                return true;
            }
            return super.mouseReleased(mouseX, mouseY, button);
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            if (maxScrollOffset > 0) {
                // Each wheel notch moves 20 px. Scrolling up (positive scrollY) lowers the offset,
                // and the clamp keeps it within 0..maxScrollOffset.
                setScrollOffsetClamped(scrollOffset - (int) Math.round(scrollY * 20));
                return true;
            }
            // When everything fits, the wheel event is not consumed.
            return false;
        }
        
        @Override
        public List<? extends GuiEventListener> children() {
            // Returning the filtered list makes the base Screen's input dispatch and focus
            // handling see only fixed and currently visible widgets.
            return activeChildren;
        }

        @Override
        public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
            GuiEventListener focused = getFocused();
            // The focused widget, usually a text box, gets keys before the base handling.
            // Navigation keys therefore only reach the screen if the box does not use them.
            if (focused != null && focused.keyPressed(keyCode, scanCode, modifiers)) {
                return true;
            }
            return super.keyPressed(keyCode, scanCode, modifiers);
        }

        @Override
        public boolean charTyped(char codePoint, int modifiers) {
            GuiEventListener focused = getFocused();
            // Typed characters go to the focused widget first, for the same reason.
            if (focused != null && focused.charTyped(codePoint, modifiers)) {
                return true;
            }
            return super.charTyped(codePoint, modifiers);
        }
        
        @Override
        public void onClose() {
            // Undoes any personalization that was not applied, clears the editor and selection,
            // saves, resets the client mod's state, and returns to the screen that opened this
            // one.
            restorePersonalizationSnapshot();
            resetPersonalizationEditorState();
            selectedStructures.clear();
            ModConfig.save();
            FirstStepsClientMod clientMod = FirstStepsClientMod.getInstance();
            if (clientMod != null) {
                clientMod.resetState();
            }
            Minecraft.getInstance().setScreen(parent);
        }

        /**
         * A list row whose normal and hover labels are built once in the constructor. Rendering
         * then only picks one of the two according to hover, and draws it in grey for sets, red
         * for disabled entries, or white.
         */
        private class StructureButton extends Button {
            private final String baseText;
            private final String desc;
            private final boolean selected;
            private final boolean disabled;
            private final boolean isStructureSet;
            private final Component normalMessage;
            private final Component hoverMessage;

            public StructureButton(int x, int y, int width, int height, String baseText, boolean selected, boolean disabled, String desc, boolean isStructureSet, OnPress onPress) {
                super(x, y, width, height, Component.literal(baseText), onPress, DEFAULT_NARRATION);
                this.baseText = baseText;
                this.selected = selected;
                this.disabled = disabled;
                this.isStructureSet = isStructureSet;
                this.desc = desc;
                this.normalMessage = buildNormalMessage();
                this.hoverMessage = buildHoverMessage();
                this.setMessage(normalMessage);
            }

            private Component buildBaseLabel() {
                Component base;
                if (isStructureSet) {
                    base = Component.literal(baseText).withStyle(ChatFormatting.GRAY);
                } else if (disabled) {
                    // Disabled single structures get a "✖" prefix and red text.
                    base = Component.literal("✖ " + baseText).withStyle(ChatFormatting.RED);
                } else {
                    base = Component.literal(baseText);
                }
                return base;
            }

            private Component appendSelectionMarker(Component message) {
                if (selected) {
                    // The tick is yellow on set rows and green on single rows.
                    if (isStructureSet) {
                        return message.copy().append(Component.literal(" ✔").withStyle(ChatFormatting.YELLOW));
                    }
                    return message.copy().append(Component.literal(" ✔").withStyle(ChatFormatting.GREEN));
                }
                return message;
            }

            private Component buildNormalMessage() {
                Component base = buildBaseLabel();

                // The normal label adds only a short tag: "manually disabled" when that is the
                // description, otherwise the generic "modified". Set rows never get a tag.
                if (!isStructureSet && !desc.isEmpty()) {
                    String manualDisabledText = Component.translatable("firststeps.config.label.manually_disabled").getString();
                    String label = desc.equals(manualDisabledText) ? manualDisabledText : Component.translatable("firststeps.config.label.modified").getString();
                    base = base.copy().append(Component.literal(" " + label).withStyle(ChatFormatting.YELLOW));
                }

                return appendSelectionMarker(base);
            }

            /**
             * The hover label shows the full description. Rows without a description use their
             * normal label.
             */
            private Component buildHoverMessage() {
                if (desc.isEmpty()) {
                    return normalMessage;
                }

                String customizedText = Component.translatable("firststeps.config.label.modified").getString();
                String manualDisabledText = Component.translatable("firststeps.config.label.manually_disabled").getString();
                String hoverSuffix;
                if (desc.equals(manualDisabledText)) {
                    hoverSuffix = " " + manualDisabledText;
                } else if (desc.equals(customizedText)) {
                    hoverSuffix = " " + customizedText;
                } else {
                    hoverSuffix = " " + desc;
                }

                Component base = buildBaseLabel().copy().append(Component.literal(hoverSuffix).withStyle(ChatFormatting.YELLOW));
                return appendSelectionMarker(base);
            }

            @Override
            protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
                // Both labels are stored objects, so comparing references is enough, and
                // setMessage only runs when the hover state actually changes.
                Component expectedMessage = this.isHovered() && !desc.isEmpty() ? hoverMessage : normalMessage;
                if (this.getMessage() != expectedMessage) {
                    this.setMessage(expectedMessage);
                }
                int textColor;
                if (isStructureSet) {
                    textColor = 0xFFAAAAAA;
                } else if (disabled) {
                    textColor = 0xFFFF5555;
                } else {
                    textColor = this.active ? 0xFFFFFFFF : 0xFFA0A0A0;
                }
                // The text is centred in the row but never starts less than 4 px from the left
                // edge, so long names overflow to the right instead of to the left.
                int textX = this.getX() + Math.max(4, (this.getWidth() - font.width(expectedMessage)) / 2);
                int textY = this.getY() + (this.getHeight() - 8) / 2;
                graphics.drawString(font, expectedMessage, textX, textY, textColor);
            }
        }
    }
}
