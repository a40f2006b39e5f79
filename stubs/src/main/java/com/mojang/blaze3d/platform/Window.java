// Stand-in for the host (Minecraft 1.21.1): the game window, fixed at 854x480 with GUI scale 2.
package com.mojang.blaze3d.platform;

public class Window {
    /**
     * Fixed here; the real size follows the window.
     */
    public int getGuiScaledWidth() {
        return 427;
    }

    public int getGuiScaledHeight() {
        return 240;
    }
}
