// Stand-in for the host (NeoForge 21.1): marker for extensions a mod hands to its container.
package net.neoforged.fml;

public interface IExtensionPoint {
}
