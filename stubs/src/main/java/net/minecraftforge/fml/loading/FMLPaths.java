// Stand-in of Forge 47 (Minecraft 1.20.1), not Forge: the members the mod calls.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;
import java.nio.file.Paths;

public enum FMLPaths {
    CONFIGDIR;

    /** config/ in the game folder, the current directory. */
    public Path get() {
        return Paths.get(System.getProperty("user.dir"), "config");
    }
}
