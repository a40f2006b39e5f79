// Stand-in for the host (NeoForge 21.1): a mod file's contents, seen from its root path.
package cpw.mods.jarhandling;

import java.nio.file.Path;

public interface SecureJar {
    Path getRootPath();
}
