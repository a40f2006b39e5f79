// Stand-in for the host (NeoForge 21.1): the loaded mods and the files they came from.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.neoforged.neoforgespi.language.IModFileInfo;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModContainer> containers = new LinkedHashMap<>();
    private final List<IModFileInfo> modFiles = new ArrayList<>();

    public static ModList get() {
        return INSTANCE;
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }

    public List<IModFileInfo> getModFiles() {
        return List.copyOf(modFiles);
    }

    /** Loader side: records a constructed mod. */
    public void addContainer(ModContainer container) {
        containers.put(container.getModId(), container);
    }

    /** Loader side: records a mod file found on the game's class path or in its mods folder. */
    public void addModFile(IModFileInfo modFile) {
        modFiles.add(modFile);
    }
}
