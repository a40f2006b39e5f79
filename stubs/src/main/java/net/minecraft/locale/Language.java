// Stand-in for the host (Minecraft 1.21.1): the loaded en_us translations.
package net.minecraft.locale;

import java.io.IOException;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModFileInfo;

/**
 * Unlike the game, where the instance is replaced on each resource reload and holds the chosen
 * language, this stub builds it once, on first use, from every en_us.json in file-system assets
 * folders, skipping jars. A later file overrides an earlier one on the same key. Non-string values
 * are skipped rather than rejected.
 */
public class Language {
    private static Language instance;

    private final Map<String, String> storage;

    private Language(Map<String, String> storage) {
        this.storage = storage;
    }

    public static synchronized Language getInstance() {
        if (instance == null) {
            instance = new Language(loadClassPath());
        }
        return instance;
    }

    public String getOrDefault(String key) {
        return storage.getOrDefault(key, key);
    }

    public boolean has(String key) {
        return storage.containsKey(key);
    }

    /**
     * Reads assets/<namespace>/lang/en_us.json from every class path directory that has an assets folder and, as
     * the game loads every mod file as a resource pack, from the assets folder of each file in ModList.
     */
    private static Map<String, String> loadClassPath() {
        Set<URL> roots = new LinkedHashSet<>();
        for (ClassLoader loader : new ClassLoader[] {ClassLoader.getSystemClassLoader(), Thread.currentThread().getContextClassLoader()}) {
            if (loader == null) continue;
            try {
                roots.addAll(Collections.list(loader.getResources("assets")));
            } catch (IOException ignored) {
            }
        }
        for (IModFileInfo modFile : ModList.get().getModFiles()) {
            Path assets = modFile.getFile().getSecureJar().getRootPath().resolve("assets");
            try {
                if (Files.isDirectory(assets)) roots.add(assets.toUri().toURL());
            } catch (IOException ignored) {
            }
        }
        Map<String, String> result = new HashMap<>();
        for (URL root : roots) {
            if (!"file".equals(root.getProtocol())) continue;
            try (Stream<Path> namespaces = Files.list(Path.of(root.toURI()))) {
                for (Path ns : namespaces.sorted().toList()) {
                    Path file = ns.resolve("lang").resolve("en_us.json");
                    if (Files.isRegularFile(file)) {
                        read(file, result);
                    }
                }
            } catch (IOException | URISyntaxException ignored) {
            }
        }
        return result;
    }

    private static void read(Path file, Map<String, String> into) {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                if (entry.getValue().isJsonPrimitive()) {
                    into.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
        } catch (Exception ignored) {
            // A broken file is skipped, the other languages still load.
        }
    }
}
