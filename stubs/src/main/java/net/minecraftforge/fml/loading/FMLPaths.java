package net.minecraftforge.fml.loading;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for Forge's {@code FMLPaths}, the mod loader's folders: not Forge's code.
 * The game directory is the working directory, as when the game runs.
 */
public enum FMLPaths {
    CONFIGDIR;

    public Path get() {
        // Forge uses the game directory it was launched with, not the working directory.
        return Paths.get("config").toAbsolutePath();
    }
}
