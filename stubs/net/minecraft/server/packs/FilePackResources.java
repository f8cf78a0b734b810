// Stand-in for Minecraft's FilePackResources: reads a pack's root files out of a zip archive.
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.server.packs.repository.Pack;

public final class FilePackResources {
    private FilePackResources() {
    }

    public record FileResourcesSupplier(Path file) implements Pack.ResourcesSupplier {
        @Override
        public String readRootFile(String name) throws IOException {
            try (ZipFile zip = new ZipFile(file.toFile())) {
                ZipEntry entry = zip.getEntry(name);
                if (entry == null) {
                    return null;
                }
                try (InputStream input = zip.getInputStream(entry)) {
                    return new String(input.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
    }
}
