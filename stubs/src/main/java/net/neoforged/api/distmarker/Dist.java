// Stand-in for the host (NeoForge 21.1): the physical side a class is loaded on.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
