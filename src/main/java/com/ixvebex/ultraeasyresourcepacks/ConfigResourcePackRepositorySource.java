/*
 * Supplies client resource packs from one directory to the game's pack repository, and records
 * which pack IDs it supplied so the selection classes can look them up later. loadPacks gets
 * entries from findPackCandidates, which returns direct children that are plain folders or .zip
 * files, skips symbolic links and sorts by file name. loadPack turns each entry into a Pack, and
 * loadPacks stores the accepted IDs in a static map keyed by the absolute, normalized directory.
 * getDiscoveredPackIds reads that map, so it returns an empty list until loadPacks has run for the
 * same directory. getPackCandidateIds lists the same entries without reading any metadata.
 */
package com.ixvebex.ultraeasyresourcepacks;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.repository.RepositorySource;

/**
 * Resolves file packs (folders and zip archives) from a given directory.
 */
public final class ConfigResourcePackRepositorySource implements RepositorySource {
    private static final System.Logger LOGGER = System.getLogger(ConfigResourcePackRepositorySource.class.getName());
    /**
     * Shared by every instance and thread, and keyed through normalizeDirectory so that relative
     * and absolute spellings of one directory reach the same entry. Each loadPacks call replaces
     * the earlier list for its directory.
     */
    private static final Map<Path, List<String>> DISCOVERED_PACK_IDS = new ConcurrentHashMap<>();
    /**
     * Packs built here are not required, default to the top position and do not have a fixed
     * position.
     */
    private static final PackSelectionConfig SELECTION_CONFIG = new PackSelectionConfig(false, Pack.Position.TOP, false);

    private final Path directory;

    public ConfigResourcePackRepositorySource(Path directory) {
        this.directory = Objects.requireNonNull(directory, "directory");
    }

    @Override
    public void loadPacks(Consumer<Pack> packConsumer) {
        Objects.requireNonNull(packConsumer, "packConsumer");
        // packIds rejects a second entry that resolves to an ID already accepted in this scan;
        // discoveredPackIds keeps the accepted IDs in sorted scan order.
        Set<String> packIds = new HashSet<>();
        Set<String> discoveredPackIds = new LinkedHashSet<>();

        for (Path path : findPackCandidates(directory)) {
            String packId = loadPack(path, packIds, packConsumer);
            if (packId != null) {
                discoveredPackIds.add(packId);
            }
        }
        // List.copyOf stores an unmodifiable list, so callers of getDiscoveredPackIds cannot
        // change the recorded IDs.
        DISCOVERED_PACK_IDS.put(normalizeDirectory(directory), List.copyOf(discoveredPackIds));
    }

    public static List<String> getDiscoveredPackIds(Path directory) {
        return DISCOVERED_PACK_IDS.getOrDefault(normalizeDirectory(directory), List.of());
    }

    /**
     * Returns the IDs of packs currently present on disk, including packs skipped by the loader.
     * This method does not read pack metadata.
     */
    public static List<String> getPackCandidateIds(Path directory) {
        Objects.requireNonNull(directory, "directory");
        // A missing directory yields an empty list instead of the scan error that
        // findPackCandidates would log and throw.
        if (Files.notExists(directory, LinkOption.NOFOLLOW_LINKS)) {
            return List.of();
        }

        Set<String> packIds = new LinkedHashSet<>();
        for (Path path : findPackCandidates(directory)) {
            // The ID keeps the full file name, so the archive foo.zip gives file/foo.zip here,
            // while loadPack registers it as file/foo.
            packIds.add("file/" + path.getFileName());
        }
        return List.copyOf(packIds);
    }

    private static Path normalizeDirectory(Path directory) {
        return Objects.requireNonNull(directory, "directory").toAbsolutePath().normalize();
    }

    private static List<Path> findPackCandidates(Path directory) {
        // Files.list is not recursive, and try-with-resources closes the stream. Sorting on the
        // file name string makes the load order, and so the recorded ID order, the same on every
        // run over unchanged contents.
        try (Stream<Path> entries = Files.list(directory)) {
            return entries
                    .filter(ConfigResourcePackRepositorySource::isPackCandidate)
                    .sorted(Comparator.comparing(path -> path.getFileName().toString()))
                    .toList();
        } catch (IOException exception) {
            String message = "Could not scan resource pack directory: " + directory;
            LOGGER.log(System.Logger.Level.ERROR, message, exception);
            throw new UncheckedIOException(message, exception);
        } catch (UncheckedIOException exception) {
            String message = "Could not scan resource pack directory: " + directory;
            LOGGER.log(System.Logger.Level.ERROR, message, exception);
            throw exception;
        }
    }

    /**
     * Symbolic links are rejected outright, and the later checks also use NOFOLLOW_LINKS. The .zip
     * test ignores case, so Pack.ZIP qualifies, but other regular files do not.
     */
    private static boolean isPackCandidate(Path path) {
        if (Files.isSymbolicLink(path)) {
            return false;
        }
        if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            return true;
        }
        return Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
                && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".zip");
    }

    private String loadPack(Path path, Set<String> packIds, Consumer<Pack> packConsumer) {
        // Candidates are only directories or .zip files, so a regular file is taken as an archive
        // and four characters are cut for the extension: Pack.ZIP gives the display name Pack.
        boolean archive = Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS);
        String fileName = path.getFileName().toString();
        String packName = archive ? fileName.substring(0, fileName.length() - 4) : fileName;
        String packId = getPackId(path);
        // The first entry in sorted order wins. A folder Foo and an archive Foo.zip both map to
        // file/Foo, and Foo sorts before Foo.zip, so the folder is kept and the archive is skipped
        // with a warning.
        if (packIds.contains(packId)) {
            LOGGER.log(System.Logger.Level.WARNING, "Skipping resource pack at {0}: duplicate pack ID {1}", path, packId);
            return null;
        }

        Pack.ResourcesSupplier resourcesSupplier = archive
                ? new FilePackResources.FileResourcesSupplier(path)
                : new PathPackResources.PathResourcesSupplier(path);
        PackLocationInfo location = new PackLocationInfo(
                packId,
                Component.literal(packName),
                PackSource.DEFAULT,
                Optional.empty()
        );
        // The pack metadata is read through the supplier; a null result is logged as metadata that
        // could not be loaded and is handled below.
        Pack pack = Pack.readMetaAndCreate(
                location,
                resourcesSupplier,
                PackType.CLIENT_RESOURCES,
                SELECTION_CONFIG
        );
        if (pack == null) {
            LOGGER.log(System.Logger.Level.WARNING, "Skipping resource pack at {0}: client pack metadata could not be loaded", path);
            return null;
        }

        // The ID is reserved only after a pack has been created, so a skipped entry does not block
        // a later entry with the same ID.
        packIds.add(packId);
        packConsumer.accept(pack);
        return packId;
    }

    /**
     * A .zip suffix in any case is stripped from the name of any entry, folder or file, and file/
     * is prefixed: MyPack.Zip gives file/MyPack.
     */
    private static String getPackId(Path path) {
        String fileName = path.getFileName().toString();
        String packName = fileName.toLowerCase(Locale.ROOT).endsWith(".zip")
                ? fileName.substring(0, fileName.length() - 4)
                : fileName;
        return "file/" + packName;
    }
}
