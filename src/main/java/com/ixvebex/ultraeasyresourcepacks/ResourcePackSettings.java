/*
 * Loads the mod's settings from a JSON file in the game directory's config folder, and writes a
 * default file first if none exists. The result is an immutable record of the mode, the enforce
 * flag and the trimmed patterns. load checks that the root is an object, and the small getters
 * supply defaults for missing keys while rejecting keys of the wrong JSON type. I/O failures are
 * logged and rethrown as UncheckedIOException, and malformed or invalid content is logged and
 * rethrown as IllegalStateException, so callers never receive partially read settings.
 */
package com.ixvebex.ultraeasyresourcepacks;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

public record ResourcePackSettings(Mode mode, boolean enforceEveryLaunch, List<String> patterns) {
    public ResourcePackSettings {
        // List.copyOf leaves the record's list unmodifiable, and a null list or null element
        // throws NullPointerException here.
        patterns = List.copyOf(patterns);
    }

    public static ResourcePackSettings load(Path gameDirectory) {
        Path configDirectory = gameDirectory.resolve("config");
        // The file name is the mod id plus ".json", a sibling of the config/<mod id> folder that
        // initializeConfigDirectory creates.
        Path configFile = configDirectory.resolve(UltraEasyResourcePacksCommon.MOD_ID + ".json");

        try {
            Files.createDirectories(configDirectory);

            if (Files.notExists(configFile)) {
                // These defaults match the fallbacks the getters use for missing keys, so a
                // freshly written file and an empty object load the same settings.
                JsonObject defaults = new JsonObject();
                defaults.addProperty("mode", "automatic");
                defaults.addProperty("enforceEveryLaunch", false);
                defaults.add("patterns", new JsonArray());

                try {
                    // CREATE_NEW makes the write fail instead of truncating a file that appeared
                    // after the check, which is what the catch below relies on.
                    Files.writeString(
                            configFile,
                            GSON.toJson(defaults) + System.lineSeparator(),
                            StandardCharsets.UTF_8,
                            StandardOpenOption.CREATE_NEW
                    );
                } catch (FileAlreadyExistsException ignored) {
                    // The file was created between the existence check and the write; keep it.
                }
            }

            try (Reader reader = Files.newBufferedReader(configFile, StandardCharsets.UTF_8)) {
                JsonElement root = JsonParser.parseReader(reader);
                // A file holding a valid JSON array or string still parses, so it is rejected here
                // and reaches the IllegalStateException path below.
                if (!root.isJsonObject()) {
                    throw new IllegalArgumentException("Expected a JSON object");
                }

                JsonObject object = root.getAsJsonObject();
                String modeValue = getString(object, "mode", "automatic");
                // Matching is case-sensitive, so "Manual" or "AUTOMATIC" throws instead of falling
                // back to the default.
                Mode mode = switch (modeValue) {
                    case "automatic" -> Mode.AUTOMATIC;
                    case "manual" -> Mode.MANUAL;
                    default -> throw new IllegalArgumentException(
                            "Invalid mode: " + modeValue
                    );
                };

                return new ResourcePackSettings(
                        mode,
                        getBoolean(object, "enforceEveryLaunch", false),
                        getPatterns(object)
                );
            }
        } catch (IOException exception) {
            String message = "Could not read or create resource pack configuration: " + configFile;
            LOGGER.log(System.Logger.Level.ERROR, message, exception);
            throw new UncheckedIOException(message, exception);
        } catch (JsonParseException | IllegalArgumentException exception) {
            String message = "Invalid resource pack configuration: " + configFile;
            LOGGER.log(System.Logger.Level.ERROR, message, exception);
            throw new IllegalStateException(message, exception);
        }
    }

    public enum Mode {
        AUTOMATIC,
        MANUAL
    }

    private static String getString(JsonObject object, String key, String defaultValue) {
        JsonElement element = object.get(key);
        if (element == null) {
            return defaultValue;
        }
        // Values are not coerced, so "mode": 1 throws rather than being read as the string "1".
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            throw new IllegalArgumentException(key + " must be a string");
        }
        return element.getAsString();
    }

    private static boolean getBoolean(JsonObject object, String key, boolean defaultValue) {
        JsonElement element = object.get(key);
        if (element == null) {
            return defaultValue;
        }
        // A quoted "true" is a string primitive, not a boolean, so it is rejected.
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isBoolean()) {
            throw new IllegalArgumentException(key + " must be a boolean");
        }
        return element.getAsBoolean();
    }

    private static List<String> getPatterns(JsonObject object) {
        JsonElement element = object.get("patterns");
        if (element == null) {
            return List.of();
        }
        if (!element.isJsonArray()) {
            throw new IllegalArgumentException("patterns must be an array of non-empty strings");
        }

        List<String> patterns = new ArrayList<>();
        for (JsonElement item : element.getAsJsonArray()) {
            // A JSON null item is not a primitive and fails here, and so does a whitespace-only
            // string such as "  ".
            if (!item.isJsonPrimitive()
                    || !item.getAsJsonPrimitive().isString()
                    || item.getAsString().trim().isEmpty()) {
                throw new IllegalArgumentException("patterns must contain non-empty strings");
            }
            // The trimmed value is stored, so " foo " becomes "foo", and duplicates are kept as
            // they appear.
            patterns.add(item.getAsString().trim());
        }
        return List.copyOf(patterns);
    }

    /**
     * Pretty printing affects only the default file written by load.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final System.Logger LOGGER = System.getLogger(ResourcePackSettings.class.getName());
}
