// Stand-in for the host (Minecraft 1.21.1): text measuring with a fixed width per character.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    private static final int CHAR_WIDTH = 6;

    public final int lineHeight = 9;

    public Font() {
    }

    public int width(String text) {
        // Every code point counts as 6 wide here, whereas the real font measures each glyph's own
        // width, so text fits differently than in the game.
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(text.text());
    }

    /** Wraps on spaces (and breaks on newlines); a word wider than maxWidth gets a line of its own. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        String all = text.getString();
        if (all.isEmpty()) {
            return lines;
        }
        for (String paragraph : all.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" +")) {
                if (word.isEmpty()) continue;
                if (line.length() > 0 && width(line + " " + word) > maxWidth) {
                    addLine(lines, line.toString());
                    line.setLength(0);
                }
                if (line.length() > 0) line.append(' ');
                line.append(word);
            }
            addLine(lines, line.toString());
        }
        return lines;
    }

    private static void addLine(List<FormattedCharSequence> lines, String line) {
        lines.add(() -> line);
    }
}
