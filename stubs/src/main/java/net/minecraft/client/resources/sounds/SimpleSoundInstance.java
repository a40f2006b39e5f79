// Stand-in for the host (Minecraft 1.21.1): a sound played as-is, e.g. a UI sound.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/**
 * forUI drops its pitch argument here, while the game's instance also keeps pitch, source and
 * attenuation.
 */
public class SimpleSoundInstance implements SoundInstance {
    private final ResourceLocation location;
    private final float volume;

    public SimpleSoundInstance(ResourceLocation location, float volume) {
        this.location = location;
        this.volume = volume;
    }

    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound.getLocation(), volume);
    }

    @Override
    public ResourceLocation getLocation() {
        return location;
    }

    @Override
    public float getVolume() {
        return volume;
    }
}
