// Stand-in for the host (Minecraft 1.21.1): the chat formatting codes the mod uses, with their colour.
package net.minecraft;

public enum ChatFormatting {
    GRAY(0xAAAAAA),
    GREEN(0x55FF55),
    RED(0xFF5555),
    YELLOW(0xFFFF55);

    private final Integer color;

    ChatFormatting(Integer color) {
        this.color = color;
    }

    public Integer getColor() {
        return color;
    }
}
