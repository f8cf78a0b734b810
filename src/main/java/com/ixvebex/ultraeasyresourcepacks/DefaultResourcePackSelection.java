/*
 * Adds discovered packs to the selected pack list one time only, unless disable-auto-selection.txt
 * exists in the config directory or the automatic marker already exists. Candidates come first
 * from the packs that ConfigResourcePackRepositorySource loaded from the config directory, with
 * the game's resourcepacks folder as a fallback, and only IDs that the repository knows and
 * reports as compatible are kept. addResourcePacksToInitialSelection only changes the list.
 * markInitialized writes the marker in a separate call, so the caller decides when the one-time
 * selection counts as done.
 */
package com.ixvebex.ultraeasyresourcepacks;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;

/**
 * Automatically adds discovered resource packs to the initial selection.
 */
public final class DefaultResourcePackSelection {
    private static final String DISABLE_AUTO_SELECTION = "disable-auto-selection.txt";
    private static final System.Logger LOGGER = System.getLogger(DefaultResourcePackSelection.class.getName());

    private DefaultResourcePackSelection() {
    }

    public static boolean addResourcePacksToInitialSelection(
            Path gameDirectory,
            List<String> selectedPackIds,
            PackRepository repository
    ) {
        Objects.requireNonNull(selectedPackIds, "selectedPackIds");
        Objects.requireNonNull(repository, "repository");
        Path configDirectory = UltraEasyResourcePacksCommon.initializeConfigDirectory(gameDirectory);
        Path disableAutoSelection = configDirectory.resolve(DISABLE_AUTO_SELECTION);
        // Only the presence of the file matters; its contents are never read.
        if (Files.exists(disableAutoSelection, LinkOption.NOFOLLOW_LINKS)) {
            return false;
        }

        Path marker = ResourcePackSelectionState.automaticMarker(gameDirectory);
        if (Files.exists(marker, LinkOption.NOFOLLOW_LINKS)) {
            return false;
        }

        // This depends on loadPacks having already run for the config directory; otherwise the
        // list is empty and the fallback below is used.
        Set<String> availablePackIds = ConfigResourcePackRepositorySource
                .getDiscoveredPackIds(configDirectory).stream()
                .filter(id -> isAvailableAndCompatible(repository, id))
                .collect(Collectors.toCollection(LinkedHashSet::new));
        Path sourceDirectory = configDirectory;
        if (availablePackIds.isEmpty()) {
            // The fallback lists files without reading metadata, so its IDs keep the full file
            // name, such as file/foo.zip, and pass through the same repository filter.
            sourceDirectory = gameDirectory.resolve("resourcepacks");
            availablePackIds = ConfigResourcePackRepositorySource.getPackCandidateIds(sourceDirectory).stream()
                    .filter(id -> isAvailableAndCompatible(repository, id))
                    .collect(Collectors.toCollection(LinkedHashSet::new));
        }
        if (availablePackIds.isEmpty()) {
            return false;
        }

        // New IDs are appended to the end of the list in scan order, and IDs that are already
        // selected keep their place, so calling this again adds no duplicates.
        for (String packId : availablePackIds) {
            if (!selectedPackIds.contains(packId)) {
                selectedPackIds.add(packId);
            }
        }
        LOGGER.log(
                System.Logger.Level.INFO,
                "Added resource packs from {0} to the initial selection: {1}",
                sourceDirectory,
                availablePackIds
        );
        // true is returned whenever compatible packs were found, even if every one of them was
        // already selected and nothing was added.
        return true;
    }

    public static void markInitialized(Path gameDirectory) {
        Path marker = ResourcePackSelectionState.automaticMarker(gameDirectory);
        try {
            // createFile fails when the marker already exists, which counts as already initialized
            // and returns without logging. Any other failure, such as a missing state directory,
            // is logged and rethrown unchecked.
            Files.createFile(marker);
        } catch (FileAlreadyExistsException ignored) {
            return;
        } catch (IOException exception) {
            String message = "Could not store initial resource pack selection state: " + marker;
            LOGGER.log(System.Logger.Level.ERROR, message, exception);
            throw new UncheckedIOException(message, exception);
        }
        LOGGER.log(System.Logger.Level.INFO, "Stored initial resource pack selection state: {0}", marker);
    }

    /**
     * An ID that the repository does not know counts as unavailable.
     */
    private static boolean isAvailableAndCompatible(PackRepository repository, String packId) {
        Pack pack = repository.getPack(packId);
        return pack != null && pack.getCompatibility().isCompatible();
    }
}
