// Stand-in for the host (Minecraft 1.21.1): the transform stack, kept as 2D translate + scale.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    /** screen = offset + local * scale. */
    private record Pose(float offsetX, float offsetY, float scaleX, float scaleY) {
    }

    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.addLast(new Pose(0, 0, 1, 1));
    }

    public void pushPose() {
        poses.addLast(poses.getLast());
    }

    public void popPose() {
        if (poses.size() == 1) {
            throw new IllegalStateException("popPose without matching pushPose");
        }
        poses.removeLast();
    }

    /**
     * z is ignored here, unlike the real stack's 3D matrix.
     */
    public void translate(float x, float y, float z) {
        Pose p = poses.removeLast();
        poses.addLast(new Pose(p.offsetX + x * p.scaleX, p.offsetY + y * p.scaleY, p.scaleX, p.scaleY));
    }

    public void scale(float x, float y, float z) {
        Pose p = poses.removeLast();
        poses.addLast(new Pose(p.offsetX, p.offsetY, p.scaleX * x, p.scaleY * y));
    }

    /** Stand-in read-back for GuiGraphics: the screen x of a local x under the current pose. */
    public float screenX(float x) {
        Pose p = poses.getLast();
        return p.offsetX + x * p.scaleX;
    }

    /** Stand-in read-back for GuiGraphics: the screen y of a local y under the current pose. */
    public float screenY(float y) {
        Pose p = poses.getLast();
        return p.offsetY + y * p.scaleY;
    }

    /** Stand-in read-back for GuiGraphics: the current horizontal scale. */
    public float scale() {
        return poses.getLast().scaleX;
    }
}
