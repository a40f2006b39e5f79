// Stand-in for the host (Minecraft 1.21.1): client-side translation lookup.
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

public class I18n {
    private I18n() {
    }

    public static String get(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    public static boolean exists(String key) {
        return Language.getInstance().has(key);
    }
}
