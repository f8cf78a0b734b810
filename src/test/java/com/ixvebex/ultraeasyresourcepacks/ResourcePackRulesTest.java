package com.ixvebex.ultraeasyresourcepacks;

import static com.ixvebex.ultraeasyresourcepacks.GameStartTest.pack;
import static com.ixvebex.ultraeasyresourcepacks.GameStartTest.zipPack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.ixvebex.ultraeasyresourcepacks.neoforge.UltraEasyResourcePacksNeoForge;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.FolderRepositorySource;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.repository.RepositorySource;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.event.AddPackFindersEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The rules that the jobs rest on, through the mod's own classes.
 */
class ResourcePackRulesTest {
    @TempDir
    Path game;

    private PackRepository repository(Path configDirectory) {
        PackRepository repository = new PackRepository(
                new FolderRepositorySource(game.resolve("resourcepacks")),
                new ConfigResourcePackRepositorySource(configDirectory));
        repository.reload();
        return repository;
    }

    @Test
    void modAddsNoPackSourceForServerData() {
        IEventBus modBus = BusBuilder.builder().build();
        new UltraEasyResourcePacksNeoForge(modBus, new ModContainer());
        List<RepositorySource> sources = new ArrayList<>();
        modBus.post(new AddPackFindersEvent(PackType.SERVER_DATA, sources::add));
        assertEquals(List.of(), sources);
    }

    @Test
    void initialSelectionFallsBackToResourcepacksAndCanBeDisabled() throws IOException {
        Path config = UltraEasyResourcePacksCommon.initializeConfigDirectory(game);
        pack(config, "Old", 15);
        pack(game.resolve("resourcepacks"), "Local", 34);
        pack(game.resolve("resourcepacks"), "Older", 15);
        PackRepository repository = repository(config);
        List<String> selected = new ArrayList<>(List.of("vanilla"));
        assertTrue(DefaultResourcePackSelection.addResourcePacksToInitialSelection(game, selected, repository));
        assertEquals(List.of("vanilla", "file/Local"), selected);

        Files.createFile(config.resolve("disable-auto-selection.txt"));
        selected.remove("file/Local");
        assertFalse(DefaultResourcePackSelection.addResourcePacksToInitialSelection(game, selected, repository));
        assertEquals(List.of("vanilla"), selected);
    }

    @Test
    void packSourceSkipsDuplicatesLinksOtherFilesAndMissingMetadata() throws IOException {
        Path directory = game.resolve("packs");
        pack(directory, "Foo", 34);
        zipPack(directory, "Foo.zip", 34);
        Files.createDirectories(directory.resolve("Bar"));
        zipPack(directory, "Bar.ZIP", 34);
        Files.writeString(directory.resolve("notes.txt"), "not a pack");
        Files.createSymbolicLink(directory.resolve("Link"), directory.resolve("Foo"));

        List<String> loaded = new ArrayList<>();
        new ConfigResourcePackRepositorySource(directory).loadPacks(pack -> loaded.add(pack.getId() + " " + pack.getTitle().getString()));
        assertEquals(List.of("file/Bar Bar", "file/Foo Foo"), loaded);
        assertEquals(List.of("file/Bar", "file/Foo"), ConfigResourcePackRepositorySource.getDiscoveredPackIds(game.resolve("packs/../packs")));
        assertEquals(List.of("file/Bar", "file/Bar.ZIP", "file/Foo", "file/Foo.zip"),
                ConfigResourcePackRepositorySource.getPackCandidateIds(directory));
    }

    @Test
    void globsMatchWholeNamesAndRankByFirstMatch() {
        Pattern faith = ResourcePackPriority.compileGlob("Faith*");
        assertTrue(faith.matcher("Faithful").matches());
        assertFalse(faith.matcher("MyFaithful").matches());
        assertFalse(faith.matcher("faithful").matches());
        assertFalse(ResourcePackPriority.compileGlob("a.b").matcher("axb").matches());

        List<Pattern> patterns = List.of(faith, ResourcePackPriority.compileGlob("*ful"));
        assertEquals(0, ResourcePackPriority.getPriority("file/Faithful.zip", patterns));
        assertEquals(1, ResourcePackPriority.getPriority("file/Useful", patterns));
        assertEquals(2, ResourcePackPriority.getPriority("file/Other", patterns));
        assertEquals(3, ResourcePackPriority.getPriority("minecraft:vanilla", patterns));
        assertEquals("Foo", ResourcePackPriority.getPackName("Foo.ZIP"));
    }

    @Test
    void manualSelectionIsSkippedWhenUnchangedUnlessEnforced() throws IOException {
        Path config = UltraEasyResourcePacksCommon.initializeConfigDirectory(game);
        pack(config, "Foo", 34);
        ResourcePackSelectionState.initialize(game);
        PackRepository repository = repository(config);
        Files.writeString(game.resolve("config/ultraeasyresourcepacks.json"), "{\"mode\": \"manual\", \"patterns\": [\" Foo \"]}");
        ResourcePackSettings settings = ResourcePackSettings.load(game);
        ManualResourcePackSelection.markApplied(game, settings);

        List<String> selected = new ArrayList<>();
        assertFalse(ManualResourcePackSelection.apply(game, selected, repository, settings));
        assertEquals(List.of(), selected);
        ResourcePackSettings enforced = new ResourcePackSettings(settings.mode(), true, settings.patterns());
        assertTrue(ManualResourcePackSelection.apply(game, selected, repository, enforced));
        assertEquals(List.of("file/Foo"), selected);
    }

    @ParameterizedTest
    @ValueSource(strings = {"{", "[]", "{\"mode\": 1}", "{\"mode\": \"Manual\"}", "{\"enforceEveryLaunch\": \"true\"}",
            "{\"patterns\": \"Foo\"}", "{\"patterns\": [\"  \"]}", "{\"patterns\": [null]}"})
    void invalidSettingsNameTheFile(String json) throws IOException {
        Path file = game.resolve("config/ultraeasyresourcepacks.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
        IllegalStateException exception = assertThrows(IllegalStateException.class, () -> ResourcePackSettings.load(game));
        assertEquals("Invalid resource pack configuration: " + file, exception.getMessage());
    }

    @Test
    void conflictingLegacyStateIsArchivedAndANonFileFails() throws IOException {
        Path legacy = game.resolve("config/.ultraeasyresourcepacks-manual-selection");
        Files.createDirectories(legacy.getParent());
        Files.writeString(legacy, "[\"old\"]");
        Path state = ResourcePackSelectionState.manualState(game);
        Files.createDirectories(state.getParent());
        Files.writeString(state, "[\"new\"]");
        ResourcePackSelectionState.initialize(game);
        assertEquals("[\"new\"]", Files.readString(state));
        assertFalse(Files.exists(legacy));
        try (Stream<Path> archived = Files.list(state.resolveSibling("legacy"))) {
            List<Path> files = archived.toList();
            assertEquals(1, files.size());
            assertEquals("[\"old\"]", Files.readString(files.get(0)));
        }

        Files.createDirectories(legacy);
        assertThrows(UncheckedIOException.class, () -> ResourcePackSelectionState.initialize(game));
    }
}
