// Stand-in for Minecraft's PathPackResources: reads a pack's root files out of a folder.
package net.minecraft.server.packs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.packs.repository.Pack;

public final class PathPackResources {
    private PathPackResources() {
    }

    public record PathResourcesSupplier(Path root) implements Pack.ResourcesSupplier {
        @Override
        public String readRootFile(String name) throws IOException {
            Path file = root.resolve(name);
            return Files.isRegularFile(file) ? Files.readString(file, StandardCharsets.UTF_8) : null;
        }
    }
}
