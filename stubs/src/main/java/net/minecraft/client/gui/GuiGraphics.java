// Stand-in for the host (Minecraft 1.21.1): the 2D draw context; it records what is drawn instead of rendering.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    /** A string as it lands on screen: position mapped through the pose, with the pose's scale. */
    public record DrawnString(String text, float x, float y, float scale, int color, boolean shadow) {
    }

    /** A filled rectangle in screen coordinates. */
    public record Fill(int x1, int y1, int x2, int y2, int color) {
    }

    private final int guiWidth;
    private final int guiHeight;
    private final PoseStack pose = new PoseStack();
    /** Active scissor rectangles {x1, y1, x2, y2} in screen coordinates; something drawn wholly outside the top one is not recorded. */
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final List<DrawnString> drawnStrings = new ArrayList<>();
    private final List<Fill> fills = new ArrayList<>();

    public GuiGraphics(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public PoseStack pose() {
        return pose;
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (text == null) {
            return 0;
        }
        int width = font.width(text);
        float sx = pose.screenX(x);
        float sy = pose.screenY(y);
        if (visible(sx, sy, pose.screenX(x + width), pose.screenY(y + font.lineHeight))) {
            drawnStrings.add(new DrawnString(text, sx, sy, pose.scale(), color, dropShadow));
        }
        return x + width;
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.text(), x, y, color, dropShadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        int ax = Math.round(pose.screenX(Math.min(x1, x2)));
        int ay = Math.round(pose.screenY(Math.min(y1, y2)));
        int bx = Math.round(pose.screenX(Math.max(x1, x2)));
        int by = Math.round(pose.screenY(Math.max(y1, y2)));
        if (ax < bx && ay < by && visible(ax, ay, bx, by)) {
            fills.add(new Fill(ax, ay, bx, by, color));
        }
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        int[] rect = {Math.round(pose.screenX(x1)), Math.round(pose.screenY(y1)), Math.round(pose.screenX(x2)), Math.round(pose.screenY(y2))};
        int[] outer = scissors.peekLast();
        if (outer != null) {
            rect = new int[] {Math.max(rect[0], outer[0]), Math.max(rect[1], outer[1]), Math.min(rect[2], outer[2]), Math.min(rect[3], outer[3])};
        }
        scissors.addLast(rect);
    }

    public void disableScissor() {
        if (scissors.isEmpty()) {
            throw new IllegalStateException("Scissor stack underflow");
        }
        scissors.removeLast();
    }

    /** Stand-in read-back: every string drawn so far, in order. */
    public List<DrawnString> drawnStrings() {
        return drawnStrings;
    }

    /** Stand-in read-back: every fill drawn so far, in order. */
    public List<Fill> fills() {
        return fills;
    }

    /**
     * In this stub a string or fill that only partly overlaps the scissor is recorded whole,
     * whereas the real game clips its pixels at the scissor edge.
     */
    private boolean visible(float x1, float y1, float x2, float y2) {
        int[] s = scissors.peekLast();
        return s == null || (x2 > s[0] && x1 < s[2] && y2 > s[1] && y1 < s[3]);
    }
}
