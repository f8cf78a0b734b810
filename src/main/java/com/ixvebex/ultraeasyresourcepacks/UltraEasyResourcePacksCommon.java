/*
 * Holds the mod id shared by the other classes and creates the mod's own folder at <game
 * directory>/config/<mod id>, then logs and returns that path. A null game directory throws at
 * once, and a failure to create the folder is rethrown as UncheckedIOException.
 */
package com.ixvebex.ultraeasyresourcepacks;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

public final class UltraEasyResourcePacksCommon {
    public static final String MOD_ID = "ultraeasyresourcepacks";

    private static final System.Logger LOGGER = System.getLogger(UltraEasyResourcePacksCommon.class.getName());

    private UltraEasyResourcePacksCommon() {
    }

    public static Path initializeConfigDirectory(Path gameDirectory) {
        Objects.requireNonNull(gameDirectory, "gameDirectory");

        Path configDirectory = gameDirectory.resolve("config").resolve(MOD_ID);
        try {
            // createDirectories succeeds when the folder already exists, so repeated calls just
            // return the same path.
            Files.createDirectories(configDirectory);
        } catch (IOException exception) {
            throw new UncheckedIOException(
                    "Could not create the resource pack directory: " + configDirectory,
                    exception
            );
        }

        LOGGER.log(System.Logger.Level.INFO, "Resource pack directory: {0}", configDirectory);
        return configDirectory;
    }
}
