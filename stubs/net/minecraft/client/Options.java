// Stand-in for Minecraft's client Options: only the resource pack list, kept in options.txt as
// the line resourcePacks:[...].
package net.minecraft.client;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.packs.repository.PackRepository;

public class Options {
    private static final String RESOURCE_PACKS = "resourcePacks:";
    private static final Gson GSON = new Gson();

    public List<String> resourcePacks = new ArrayList<>();
    private final File optionsFile;

    public Options(File gameDirectory) {
        this.optionsFile = new File(gameDirectory, "options.txt");
        load();
    }

    public File getFile() {
        return optionsFile;
    }

    private void load() {
        if (!optionsFile.isFile()) {
            return;
        }
        try {
            for (String line : Files.readAllLines(optionsFile.toPath(), StandardCharsets.UTF_8)) {
                if (line.startsWith(RESOURCE_PACKS)) {
                    resourcePacks = GSON.fromJson(line.substring(RESOURCE_PACKS.length()),
                            new TypeToken<ArrayList<String>>() { }.getType());
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException("Could not read " + optionsFile, exception);
        }
    }

    public void save() {
        try {
            Files.writeString(optionsFile.toPath(), RESOURCE_PACKS + GSON.toJson(resourcePacks) + System.lineSeparator(),
                    StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new UncheckedIOException("Could not save " + optionsFile, exception);
        }
    }

    /**
     * Keeps the IDs that the repository knows, in their order, and selects them in it.
     */
    public void loadSelectedResourcePacks(PackRepository repository) {
        resourcePacks.removeIf(id -> repository.getPack(id) == null);
        repository.setSelected(resourcePacks);
    }
}
