// Stand-in for the host (NeoForge 21.1 on Minecraft 1.21.1): the launcher, doing FML's and the game's part.
/*
 * It loads the mod as FML does, builds a small overworld, lets a player walk up to a village and away again
 * while the server and client tick, prints what the client receives, draws and plays, then opens the mod's
 * config screen.
 */
package standin;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforgespi.language.IModInfo;

public final class Launcher {
    private Launcher() {}

    /**
     * Does FML's part for one side: reads modId and version from META-INF/neoforge.mods.toml, builds
     * the mod bus and container, constructs every @Mod class of that id meant for the side (common
     * first), then posts RegisterPayloadHandlersEvent, FMLCommonSetupEvent and, on the client,
     * FMLClientSetupEvent, running their queued work on this thread.
     */
    public static ModContainer loadMod(Path gameDir, Dist dist) throws Exception {
        FMLPaths.loadAbsolutePaths(gameDir);
        URL toml = Launcher.class.getClassLoader().getResource("META-INF/neoforge.mods.toml");
        Path tomlFile = Path.of(toml.toURI());
        Path root = tomlFile.getParent().getParent();
        // Reads only the first [[mods]] entry and only double-quoted values; FML parses the file
        // as TOML and loads every [[mods]] entry.
        String modsSection = Files.readString(tomlFile).split("\\[\\[mods]]", 2)[1];
        String modId = tomlValue(modsSection, "modId");
        ArtifactVersion version = new DefaultArtifactVersion(tomlValue(modsSection, "version"));

        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer(new IModInfo() {
            @Override
            public String getModId() {
                return modId;
            }

            @Override
            public ArtifactVersion getVersion() {
                return version;
            }
        });
        ModList.get().addContainer(container);
        ModList.get().addModFile(() -> () -> () -> root);

        for (Class<?> modClass : findModClasses(root, modId, dist)) {
            // Needs a constructor taking exactly (IEventBus, ModContainer); FML also accepts these
            // parameters in other orders, fewer of them, or a Dist parameter.
            modClass.getDeclaredConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
        }
        modBus.post(new RegisterPayloadHandlersEvent());
        // Handlers run one after another on this thread; FML dispatches these setup events to mods
        // on worker threads, then runs the queued work on the main thread.
        modBus.post(new FMLCommonSetupEvent()).runQueuedWork();
        if (dist == Dist.CLIENT) {
            modBus.post(new FMLClientSetupEvent()).runQueuedWork();
        }
        return container;
    }

    private static String tomlValue(String section, String key) {
        Matcher matcher = Pattern.compile("(?m)^\\s*" + key + "\\s*=\\s*\"([^\"]*)\"").matcher(section);
        if (!matcher.find()) {
            throw new IllegalStateException("neoforge.mods.toml has no " + key);
        }
        return matcher.group(1);
    }

    private static List<Class<?>> findModClasses(Path root, String modId, Dist dist) throws Exception {
        List<Class<?>> found = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class") && !f.toString().contains("$")).toList()) {
                String name = root.relativize(file).toString().replace('\\', '/').replace('/', '.').replaceAll("\\.class$", "");
                Class<?> type = Class.forName(name, false, Launcher.class.getClassLoader());
                Mod mod = type.getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(modId) && Arrays.asList(mod.dist()).contains(dist)) {
                    found.add(type);
                }
            }
        }
        found.sort(Comparator.comparing(type -> type.getAnnotation(Mod.class).dist().length == 1));
        return found;
    }

    /**
     * World building: registers the structure id (once), places a start whose pieces are the boxes
     * given, makes each piece's outer shell solid and loads the chunks the structure touches.
     */
    public static StructureStart placeStructure(ServerLevel level, String id, BoundingBox... pieces) {
        Registry<Structure> registry = level.getServer().registryAccess().registry(Registries.STRUCTURE);
        ResourceLocation location = ResourceLocation.parse(id);
        Structure structure = registry.get(location) != null ? registry.get(location) : registry.register(location, new Structure());
        List<StructurePiece> pieceList = Arrays.stream(pieces).map(StructurePiece::new).toList();
        BoundingBox box = BoundingBox.encapsulatingBoxes(Arrays.asList(pieces)).orElseThrow();
        StructureStart start = new StructureStart(structure, new ChunkPos(box.minX() >> 4, box.minZ() >> 4), pieceList);
        level.addStructureStart(start);
        for (BoundingBox piece : pieces) {
            for (int x = piece.minX(); x <= piece.maxX(); x++) {
                for (int y = piece.minY(); y <= piece.maxY(); y++) {
                    for (int z = piece.minZ(); z <= piece.maxZ(); z++) {
                        boolean shell = x == piece.minX() || x == piece.maxX() || y == piece.minY() || y == piece.maxY()
                                || z == piece.minZ() || z == piece.maxZ();
                        level.setSolid(new BlockPos(x, y, z), shell);
                    }
                }
            }
        }
        for (int cx = box.minX() >> 4; cx <= box.maxX() >> 4; cx++) {
            for (int cz = box.minZ() >> 4; cz <= box.maxZ() >> 4; cz++) {
                level.loadChunk(cx, cz);
            }
        }
        return start;
    }

    /** One tick of the whole game: server tick, client tick, one HUD frame; returns the frame. */
    public static GuiGraphics tick(IntegratedServer server) {
        // Here hasTime always answers true, and the server tick, client tick and one HUD frame run
        // in order on one thread; in the game the integrated server ticks on its own thread and
        // frames are drawn apart from ticks.
        server.tickServer(() -> true);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        Minecraft minecraft = Minecraft.getInstance();
        GuiGraphics graphics = new GuiGraphics(minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics));
        return graphics;
    }

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of(args.length > 0 ? args[0] : System.getProperty("firststeps.gameDir", "target/run"));
        ModContainer mod = loadMod(gameDir, Dist.CLIENT);
        System.out.println("Loaded " + mod.getModId() + " " + mod.getModInfo().getVersion() + ", game folder " + gameDir.toAbsolutePath());

        IntegratedServer server = new IntegratedServer("New World");
        ServerLevel level = new ServerLevel(server, Level.OVERWORLD);
        level.setSurfaceHeight(64);
        placeStructure(level, "minecraft:village_plains",
                new BoundingBox(200, 63, 0, 215, 72, 15),
                new BoundingBox(216, 63, 4, 227, 70, 11),
                new BoundingBox(204, 63, 16, 211, 69, 27));
        placeStructure(level, "minecraft:igloo", new BoundingBox(120, 63, 80, 126, 67, 86));
        for (int cx = 0; cx <= 16; cx++) {
            for (int cz = -2; cz <= 6; cz++) {
                level.loadChunk(cx, cz);
            }
        }

        ServerPlayer player = new ServerPlayer(server, level, "Dev");
        LocalPlayer localPlayer = new LocalPlayer(new ClientLevel(Level.OVERWORLD, server.registryAccess()), "Dev");
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.joinWorld(server, null, (ClientLevel) localPlayer.level(), localPlayer);
        server.getPlayerList().placeNewPlayer(player);

        double x = 40.0;
        double step = 0.3;
        List<String> lastFrame = List.of();
        int seenPayloads = 0;
        int seenSounds = 0;
        for (int tick = 1; tick <= 900; tick++) {
            if (tick == 600) {
                step = -0.3;
                System.out.println("[tick " + tick + "] player turns around");
            } else if (tick < 600 && x >= 185.0) {
                step = 0.0;
            }
            x += step;
            float yaw = step < 0 ? 90.0F : -90.0F;
            for (var entity : List.of(player, localPlayer)) {
                entity.setPos(x, 64.0, 8.0);
                entity.setYRot(yaw);
                entity.setDeltaMovement(new Vec3(step, 0.0, 0.0));
            }
            GuiGraphics frame = tick(server);

            for (; seenPayloads < player.clientReceived.size(); seenPayloads++) {
                System.out.println("[tick " + tick + "] client received " + player.clientReceived.get(seenPayloads));
            }
            List<SoundInstance> sounds = minecraft.getSoundManager().played();
            for (; seenSounds < sounds.size(); seenSounds++) {
                System.out.println("[tick " + tick + "] sound " + sounds.get(seenSounds).getLocation() + " volume " + sounds.get(seenSounds).getVolume());
            }
            List<String> drawn = frame.drawnStrings().stream().map(String::valueOf).toList();
            if (!drawn.equals(lastFrame)) {
                System.out.println("[tick " + tick + "] HUD at x=" + String.format("%.1f", x) + (drawn.isEmpty() ? ": nothing" : ":"));
                drawn.forEach(line -> System.out.println("    " + line));
                lastFrame = drawn;
            }
        }

        IConfigScreenFactory factory = mod.getCustomExtension(IConfigScreenFactory.class).orElseThrow();
        Screen screen = factory.createScreen(mod, null);
        minecraft.setScreen(screen);
        System.out.println("Config screen " + screen.getTitle().getString() + " widgets:");
        for (GuiEventListener child : screen.children()) {
            if (child instanceof AbstractWidget widget) {
                String kind = widget.getClass().isAnonymousClass() ? "Label" : widget.getClass().getSimpleName();
                System.out.println("    " + kind + " '" + widget.getMessage().getString() + "' at "
                        + widget.getX() + "," + widget.getY() + (widget.active ? "" : " (inactive)"));
            }
        }
    }
}
