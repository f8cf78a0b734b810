// Stand-in for Minecraft's FolderRepositorySource: the packs in the game's resourcepacks/ folder,
// each a folder or a .zip archive with the ID "file/" and its whole file name.
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;

public final class FolderRepositorySource implements RepositorySource {
    private static final PackSelectionConfig SELECTION_CONFIG = new PackSelectionConfig(false, Pack.Position.TOP, false);

    private final Path folder;

    public FolderRepositorySource(Path folder) {
        this.folder = folder;
    }

    @Override
    public void loadPacks(Consumer<Pack> packConsumer) {
        if (!Files.isDirectory(folder)) {
            return;
        }
        try (Stream<Path> entries = Files.list(folder)) {
            entries.sorted().forEach(path -> {
                String fileName = path.getFileName().toString();
                Pack.ResourcesSupplier resources = Files.isDirectory(path)
                        ? new PathPackResources.PathResourcesSupplier(path)
                        : fileName.endsWith(".zip") ? new FilePackResources.FileResourcesSupplier(path) : null;
                if (resources != null) {
                    PackLocationInfo location = new PackLocationInfo(
                            "file/" + fileName, Component.literal(fileName), PackSource.DEFAULT, Optional.empty());
                    Pack pack = Pack.readMetaAndCreate(location, resources, PackType.CLIENT_RESOURCES, SELECTION_CONFIG);
                    if (pack != null) {
                        packConsumer.accept(pack);
                    }
                }
            });
        } catch (IOException exception) {
            throw new UncheckedIOException("Could not list resource packs in " + folder, exception);
        }
    }
}
