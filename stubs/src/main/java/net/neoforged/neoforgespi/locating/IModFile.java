// Stand-in for the host (NeoForge 21.1): one mod file (jar or folder).
package net.neoforged.neoforgespi.locating;

import cpw.mods.jarhandling.SecureJar;

public interface IModFile {
    SecureJar getSecureJar();
}
