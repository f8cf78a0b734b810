/*
 * Keeps per-instance selection state in an ultraeasyresourcepacks-state directory under the game
 * directory, and supplies the paths the selection classes use for the automatic marker and the
 * manual pattern state. initialize creates that directory, writes a bilingual notice file once,
 * and moves state files from their older places under config into the new directory. Any I/O
 * failure during initialization is logged and rethrown unchecked.
 */
package com.ixvebex.ultraeasyresourcepacks;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Objects;
import java.util.UUID;

/**
 * Stores local initial-selection state outside resourcepacks and modpack configuration.
 */
public final class ResourcePackSelectionState {
    private static final String STATE_DIRECTORY = "ultraeasyresourcepacks-state";
    private static final String AUTOMATIC_MARKER = ".selection-initialized";
    private static final String MANUAL_STATE = ".ultraeasyresourcepacks-manual-selection";
    private static final String NOTICE_FILE = "do_not_export_this_folder.txt";
    /**
     * The notice is written only when it does not exist yet, so changes to this text do not reach
     * instances that already have the file.
     */
    private static final String NOTICE = """
            This folder contains local resource pack selection state for this Minecraft instance.
            Do not export it with a modpack: each player needs their own initial selection.
            Keep the config/ultraeasyresourcepacks.json configuration and any intended resource packs.

            Esta carpeta contiene el estado local de seleccion de resource packs de esta instancia.
            No la exportes con un modpack: cada jugador necesita su propia seleccion inicial.
            Conserva la configuracion config/ultraeasyresourcepacks.json y los packs que quieras distribuir.
            """;
    private static final System.Logger LOGGER = System.getLogger(ResourcePackSelectionState.class.getName());

    private ResourcePackSelectionState() {
    }

    public static void initialize(Path gameDirectory) {
        Objects.requireNonNull(gameDirectory, "gameDirectory");
        Path directory = gameDirectory.resolve(STATE_DIRECTORY);
        try {
            // createDirectories accepts an existing directory, so initialize can run on every
            // launch.
            Files.createDirectories(directory);
            createNotice(directory);
            migrate(
                    gameDirectory.resolve("config").resolve("ultraeasyresourcepacks").resolve(AUTOMATIC_MARKER),
                    automaticMarker(gameDirectory)
            );
            migrate(
                    gameDirectory.resolve("config").resolve(".ultraeasyresourcepacks-manual-selection"),
                    manualState(gameDirectory)
            );
        } catch (IOException exception) {
            String message = "Could not initialize resource pack selection state: " + directory;
            LOGGER.log(System.Logger.Level.ERROR, message, exception);
            throw new UncheckedIOException(message, exception);
        }
    }

    public static Path automaticMarker(Path gameDirectory) {
        return gameDirectory.resolve(STATE_DIRECTORY).resolve(AUTOMATIC_MARKER);
    }

    public static Path manualState(Path gameDirectory) {
        return gameDirectory.resolve(STATE_DIRECTORY).resolve(MANUAL_STATE);
    }

    private static void createNotice(Path directory) throws IOException {
        Path notice = directory.resolve(NOTICE_FILE);
        try {
            // CREATE_NEW leaves an existing notice as it is. An existing path is accepted only if
            // it is a regular file, so a directory or a symbolic link with that name makes
            // initialization fail.
            Files.writeString(notice, NOTICE, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
        } catch (FileAlreadyExistsException exception) {
            if (!Files.isRegularFile(notice, LinkOption.NOFOLLOW_LINKS)) {
                throw exception;
            }
        }
    }

    /**
     * The legacy file is moved to destination unless destination already exists. In that case the
     * existing state is kept, and the legacy file goes into a legacy subfolder under a name with a
     * random UUID suffix, so successive archived copies get distinct names.
     */
    private static void migrate(Path legacyFile, Path destination) throws IOException {
        if (Files.notExists(legacyFile, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        if (!Files.isRegularFile(legacyFile, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Legacy resource pack state is not a regular file: " + legacyFile);
        }
        // The !notExists test treats an entry whose existence cannot be determined as present, so
        // it is preserved rather than overwritten.
        if (!Files.notExists(destination, LinkOption.NOFOLLOW_LINKS)) {
            Path archiveDirectory = destination.getParent().resolve("legacy");
            Files.createDirectories(archiveDirectory);
            Path archivedFile = archiveDirectory.resolve(legacyFile.getFileName() + "." + UUID.randomUUID());
            Files.move(legacyFile, archivedFile);
            LOGGER.log(
                    System.Logger.Level.WARNING,
                    "Kept existing resource pack state at {0}; archived conflicting legacy state at {1}",
                    destination,
                    archivedFile
            );
            return;
        }
        // Destination is absent at this point, so a plain move without replace options is enough.
        Files.move(legacyFile, destination);
        LOGGER.log(System.Logger.Level.INFO, "Migrated resource pack selection state from {0} to {1}", legacyFile, destination);
    }
}
