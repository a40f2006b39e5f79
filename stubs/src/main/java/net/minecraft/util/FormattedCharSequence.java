// Stand-in for the host (Minecraft 1.21.1): a line of display text as Font.split and Component hand it out.
package net.minecraft.util;

/** The real one streams styled code points; here it only gives back its plain text. */
@FunctionalInterface
public interface FormattedCharSequence {
    String text();
}
