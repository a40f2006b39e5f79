// Stand-in for the host (Minecraft 1.21.1): the client singleton: world, player, screen, font, sounds, server.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    private static Minecraft instance;

    public final Font font = new Font();
    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    private final Window window = new Window();
    private final SoundManager soundManager = new SoundManager();
    private ResourceManager resourceManager;
    private IntegratedServer singleplayerServer;
    private ServerData currentServer;

    public static Minecraft getInstance() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    /** Closes the open screen and opens the new one at the window's GUI size. */
    public void setScreen(Screen screen) {
        if (this.screen != null) {
            this.screen.removed();
        }
        this.screen = screen;
        // In this stub a null screen simply leaves none open, whereas the real game opens the
        // title screen in its place when no world is loaded.
        if (screen != null) {
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public Window getWindow() {
        return window;
    }

    public ResourceManager getResourceManager() {
        if (resourceManager == null) {
            resourceManager = new ResourceManager();
        }
        return resourceManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    /** Client side: enters a world, in single player (server given) or on a remote server (serverData given). */
    public void joinWorld(IntegratedServer server, ServerData serverData, ClientLevel level, LocalPlayer player) {
        this.singleplayerServer = server;
        this.currentServer = serverData;
        this.level = level;
        this.player = player;
    }

    public void disconnect() {
        singleplayerServer = null;
        currentServer = null;
        level = null;
        player = null;
    }
}
