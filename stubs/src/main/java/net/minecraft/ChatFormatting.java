// Stand-in for the host (Minecraft 1.21.1): the chat formatting codes the mod uses.
package net.minecraft;

/**
 * Only four of the real enum's codes.
 */
public enum ChatFormatting {
    GRAY,
    GREEN,
    RED,
    YELLOW
}
