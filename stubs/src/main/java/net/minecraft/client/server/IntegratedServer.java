// Stand-in for the host (Minecraft 1.21.1): the server a single-player client runs in-process.
package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(String levelName) {
        super(levelName);
    }
}
