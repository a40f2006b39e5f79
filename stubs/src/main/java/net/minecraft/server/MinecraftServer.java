// Stand-in for the host (Minecraft 1.21.1): the game server: its tick count, levels, players and task queue.
package net.minecraft.server;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.function.BooleanSupplier;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.WorldData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final PlayerList playerList = new PlayerList();
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Queue<Runnable> pendingTasks = new ArrayDeque<>();
    private final WorldData worldData;
    private int tickCount;

    public MinecraftServer(String levelName) {
        this.worldData = () -> levelName;
    }

    public int getTickCount() {
        return tickCount;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public WorldData getWorldData() {
        return worldData;
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    /** World side: called by a new ServerLevel. */
    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
    }

    /** Queues a task for the server thread; it runs at the start of the next tick. */
    public void execute(Runnable task) {
        // Always queued; the real server runs it at once on its own thread.
        pendingTasks.add(task);
    }

    /** One server tick: the count goes up, queued tasks run, then ServerTickEvent.Post is posted. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        tickCount++;
        Runnable task;
        while ((task = pendingTasks.poll()) != null) {
            task.run();
        }
        // No Pre event is posted, unlike the real tick.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(hasTimeLeft, this));
    }
}
