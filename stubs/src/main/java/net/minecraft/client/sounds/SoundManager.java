// Stand-in for the host (Minecraft 1.21.1): plays nothing, records what it was asked to play.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final List<SoundInstance> played = new ArrayList<>();

    public void play(SoundInstance sound) {
        played.add(sound);
    }

    /** Every sound asked for so far, in order. */
    public List<SoundInstance> played() {
        return played;
    }
}
