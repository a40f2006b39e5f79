// Stand-in for the host (Minecraft 1.21.1): a chat/display text component.
package net.minecraft.network.chat;

import net.minecraft.util.FormattedCharSequence;

public interface Component {
    /** The full plain text: own contents (translated when translatable) followed by the siblings. */
    String getString();

    MutableComponent copy();

    /**
     * Plain text only; the real one keeps the styles.
     */
    default FormattedCharSequence getVisualOrderText() {
        String text = getString();
        return () -> text;
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }
}
