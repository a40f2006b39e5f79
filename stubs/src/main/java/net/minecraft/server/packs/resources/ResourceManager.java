// Stand-in for the host (Minecraft 1.21.1): the client's resources: every assets/<namespace>/ folder on the class path.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

public class ResourceManager {
    private final List<Path> assetRoots = new ArrayList<>();

    /** Finds the assets/ folders of the class path. */
    public ResourceManager() {
        try {
            for (URL url : Collections.list(Thread.currentThread().getContextClassLoader().getResources("assets"))) {
                // Only file URLs are kept, so assets inside jars on the class path are never
                // found, unlike the game, which reads packs from jars too.
                if ("file".equals(url.getProtocol())) {
                    assetRoots.add(Path.of(url.toURI()));
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot list the class path's assets", e);
        }
    }

    public Optional<Resource> getResource(ResourceLocation location) {
        for (Path root : assetRoots) {
            Path file = root.resolve(location.getNamespace()).resolve(location.getPath());
            if (Files.isRegularFile(file)) {
                return Optional.of(new Resource(file));
            }
        }
        return Optional.empty();
    }

    /** Every file under assets/<namespace>/<path>/ whose location passes the filter. */
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new LinkedHashMap<>();
        for (Path root : assetRoots) {
            try (Stream<Path> namespaces = Files.list(root)) {
                for (Path namespaceDir : namespaces.toList()) {
                    Path dir = namespaceDir.resolve(path);
                    if (!Files.isDirectory(dir)) {
                        continue;
                    }
                    try (Stream<Path> files = Files.walk(dir)) {
                        files.filter(Files::isRegularFile).forEach(file -> {
                            String relative = namespaceDir.relativize(file).toString().replace('\\', '/');
                            ResourceLocation location = ResourceLocation.fromNamespaceAndPath(namespaceDir.getFileName().toString(), relative);
                            if (filter.test(location)) {
                                // With duplicates, the first root on the class path wins; the game
                                // gives the highest-priority pack's file.
                                found.putIfAbsent(location, new Resource(file));
                            }
                        });
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return found;
    }
}
