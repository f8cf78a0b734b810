package com.ixvebex.ultraeasyresourcepacks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each job through the game stand-in, started as the README starts it, in a JVM of its own.
 */
class GameStartTest {
    @TempDir
    Path game;

    record Run(int exitCode, String output) {
    }

    static Run start(Path game) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "net.neoforged.fml.loading.FMLLoader", "--gameDir", game.toString()
        ).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Run(process.waitFor(), output);
    }

    static void pack(Path directory, String name, int format) throws IOException {
        Files.createDirectories(directory.resolve(name));
        Files.writeString(directory.resolve(name).resolve("pack.mcmeta"), mcmeta(format));
    }

    static void zipPack(Path directory, String name, int format) throws IOException {
        Files.createDirectories(directory);
        try (OutputStream file = Files.newOutputStream(directory.resolve(name));
             ZipOutputStream zip = new ZipOutputStream(file)) {
            zip.putNextEntry(new ZipEntry("pack.mcmeta"));
            zip.write(mcmeta(format).getBytes(StandardCharsets.UTF_8));
        }
    }

    static String mcmeta(int format) {
        return "{\"pack\": {\"pack_format\": " + format + ", \"description\": \"test\"}}";
    }

    private Path configPacks() throws IOException {
        Path directory = game.resolve("config/ultraeasyresourcepacks");
        pack(directory, "Zeta", 34);
        zipPack(directory, "alpha.zip", 34);
        pack(directory, "Old", 15);
        Files.createDirectories(directory.resolve("NoMeta"));
        return directory;
    }

    private String options() throws IOException {
        return Files.readString(game.resolve("options.txt")).trim();
    }

    @Test
    void configPacksJoinThePackList() throws Exception {
        configPacks();
        Run run = start(game);
        assertEquals(0, run.exitCode(), run.output());
        assertTrue(run.output().contains("Pack file/Zeta \"Zeta\" compatible"), run.output());
        assertTrue(run.output().contains("Pack file/alpha \"alpha\" compatible"), run.output());
        assertTrue(run.output().contains("Pack file/Old \"Old\" incompatible"), run.output());
        assertTrue(run.output().contains("Skipping resource pack at " + game.resolve("config/ultraeasyresourcepacks/NoMeta")));
        assertFalse(run.output().contains("Pack file/NoMeta"), run.output());
    }

    @Test
    void firstStartSelectsCompatibleConfigPacksByTitleOnce() throws Exception {
        configPacks();
        Run run = start(game);
        assertTrue(run.output().contains("Selected packs: [vanilla, file/Zeta, file/alpha]"), run.output());
        assertEquals("resourcePacks:[\"file/Zeta\",\"file/alpha\"]", options());
        assertTrue(Files.exists(game.resolve("ultraeasyresourcepacks-state/.selection-initialized")));

        Files.writeString(game.resolve("options.txt"), "resourcePacks:[\"file/Zeta\"]");
        run = start(game);
        assertTrue(run.output().contains("Selected packs: [vanilla, file/Zeta]"), run.output());
        assertEquals("resourcePacks:[\"file/Zeta\"]", options());
    }

    @Test
    void priorityFileOrdersTheSelectionOnEveryStart() throws Exception {
        Path directory = configPacks();
        Files.writeString(directory.resolve("pack-priority.txt"), "# first is on top\nZet*\n");
        Files.createDirectories(game.resolve("ultraeasyresourcepacks-state"));
        Files.createFile(game.resolve("ultraeasyresourcepacks-state/.selection-initialized"));
        Files.writeString(game.resolve("options.txt"), "resourcePacks:[\"file/Zeta\",\"file/alpha\"]");
        Run run = start(game);
        assertTrue(run.output().contains("Selected packs: [vanilla, file/alpha, file/Zeta]"), run.output());
        assertEquals("resourcePacks:[\"file/alpha\",\"file/Zeta\"]", options());
    }

    @Test
    void manualModePutsMatchedPacksOnTopAndDeselectsTheOthers() throws Exception {
        Path directory = configPacks();
        pack(directory, "Beta", 34);
        Files.writeString(game.resolve("config/ultraeasyresourcepacks.json"),
                "{\"mode\": \"manual\", \"patterns\": [\"Zeta\", \"al*\"]}");
        Files.writeString(game.resolve("options.txt"), "resourcePacks:[\"file/Beta\"]");
        Run run = start(game);
        assertTrue(run.output().contains("Selected packs: [vanilla, file/alpha, file/Zeta]"), run.output());
        assertEquals("resourcePacks:[\"file/alpha\",\"file/Zeta\"]", options());
        assertEquals("[\"Zeta\",\"al*\"]",
                Files.readString(game.resolve("ultraeasyresourcepacks-state/.ultraeasyresourcepacks-manual-selection")));
    }

    @Test
    void settingsAreWrittenOnFirstStartAndAnInvalidFileStopsTheStart() throws Exception {
        Path settings = game.resolve("config/ultraeasyresourcepacks.json");
        assertEquals(0, start(game).exitCode());
        assertTrue(Files.readString(settings).contains("\"mode\": \"automatic\""), Files.readString(settings));

        Files.writeString(settings, "{\"mode\": \"Manual\"}");
        Run run = start(game);
        assertNotEquals(0, run.exitCode());
        assertTrue(run.output().contains("Invalid resource pack configuration: " + settings), run.output());
    }

    @Test
    void stateFolderGetsItsNoticeAndTheLegacyMarker() throws Exception {
        Path directory = configPacks();
        Files.createFile(directory.resolve(".selection-initialized"));
        Run run = start(game);
        assertTrue(run.output().contains("Selected packs: [vanilla]"), run.output());
        assertFalse(Files.exists(directory.resolve(".selection-initialized")));
        assertTrue(Files.exists(game.resolve("ultraeasyresourcepacks-state/.selection-initialized")));
        assertTrue(Files.readString(game.resolve("ultraeasyresourcepacks-state/do_not_export_this_folder.txt"))
                .contains("Do not export it with a modpack"));
    }
}
