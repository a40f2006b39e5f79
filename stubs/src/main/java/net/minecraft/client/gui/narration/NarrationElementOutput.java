// Stand-in for the host (Minecraft 1.21.1): the narration sink widgets write to (nothing is narrated here).
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {
}
