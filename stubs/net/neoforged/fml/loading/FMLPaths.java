// Stand-in for NeoForge's FMLPaths: the game directory, set by the loader at start-up.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR;

    private Path path;

    static void setup(Path gameDirectory) {
        GAMEDIR.path = gameDirectory.toAbsolutePath().normalize();
    }

    public Path get() {
        return path;
    }
}
