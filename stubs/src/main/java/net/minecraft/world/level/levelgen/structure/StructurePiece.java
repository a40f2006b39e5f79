// Stand-in for the host (Minecraft 1.21.1): one placed piece of a structure.
package net.minecraft.world.level.levelgen.structure;

public class StructurePiece {
    protected BoundingBox boundingBox;

    public StructurePiece(BoundingBox boundingBox) {
        this.boundingBox = boundingBox;
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }
}
