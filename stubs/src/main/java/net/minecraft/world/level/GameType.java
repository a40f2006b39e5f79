// Stand-in for the host (Minecraft 1.21.1): a player's game mode.
package net.minecraft.world.level;

/**
 * Holds two of the game's modes; CREATIVE and ADVENTURE are absent.
 */
public enum GameType {
    SURVIVAL,
    SPECTATOR
}
