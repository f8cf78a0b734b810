/*
 * Reorders the selected pack list by glob patterns read from pack-priority.txt in the config
 * directory, one pattern per line. Each pack gets the index of the first pattern that matches its
 * name, unmatched packs come after all patterns, and vanilla comes after those, so it ends up at
 * the bottom. When there are no patterns and applyDefaultOrder is set, packs are instead sorted by
 * title, with vanilla last. compileGlob, getPriority and getPackName are also used by
 * ManualResourcePackSelection.
 */
package com.ixvebex.ultraeasyresourcepacks;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;

/**
 * Applies wildcard pack priorities in the user-controlled selected resource pack layer.
 */
public final class ResourcePackPriority {
    private static final String CONFIG_FILE = "pack-priority.txt";
    private static final System.Logger LOGGER = System.getLogger(ResourcePackPriority.class.getName());

    private ResourcePackPriority() {
    }

    /**
     * Reorders the selected packs by the configured priorities, or by title when none are
     * configured and {@code applyDefaultOrder} is set.
     */
    public static boolean apply(
            Path gameDirectory,
            List<String> selectedPackIds,
            PackRepository repository,
            boolean applyDefaultOrder
    ) {
        Objects.requireNonNull(gameDirectory, "gameDirectory");
        Objects.requireNonNull(selectedPackIds, "selectedPackIds");
        Objects.requireNonNull(repository, "repository");
        Path configFile = UltraEasyResourcePacksCommon.initializeConfigDirectory(gameDirectory).resolve(CONFIG_FILE);
        List<Pattern> priorities = readPriorities(configFile);
        // With no patterns and no default order requested, the list is left untouched.
        if (priorities.isEmpty() && !applyDefaultOrder) {
            return false;
        }

        // The list is sorted in reversed form so that the lowest priority index ends up on top
        // once it is reversed back. Ties keep their existing order because the sort is stable.
        List<String> displayOrder = new ArrayList<>(selectedPackIds);
        Collections.reverse(displayOrder);
        if (priorities.isEmpty()) {
            // Titles are compared ignoring case first, then with case to separate pairs such as
            // Alpha and alpha, then by the name taken from the ID, so the order is fully
            // determined.
            displayOrder.sort(Comparator
                    .<String>comparingInt(packId -> isDefaultPack(packId) ? 1 : 0)
                    .thenComparing(packId -> getPackTitle(packId, repository), String.CASE_INSENSITIVE_ORDER)
                    .thenComparing(packId -> getPackTitle(packId, repository))
                    .thenComparing(ResourcePackPriority::getPackName));
        } else {
            displayOrder.sort(Comparator.comparingInt(packId -> getPriority(packId, priorities)));
        }
        Collections.reverse(displayOrder);
        // false is returned when the computed order equals the current one, so callers can tell
        // whether anything changed.
        if (selectedPackIds.equals(displayOrder)) {
            return false;
        }

        selectedPackIds.clear();
        selectedPackIds.addAll(displayOrder);
        return true;
    }

    private static List<Pattern> readPriorities(Path configFile) {
        if (Files.notExists(configFile, LinkOption.NOFOLLOW_LINKS)) {
            return List.of();
        }

        try {
            // After trimming, blank lines and lines that start with # are ignored. The remaining
            // lines keep their file order, and that order defines priority.
            return Files.readAllLines(configFile, StandardCharsets.UTF_8).stream()
                    .map(String::trim)
                    .filter(line -> !line.isEmpty() && !line.startsWith("#"))
                    .map(ResourcePackPriority::compileGlob)
                    .toList();
        } catch (IOException exception) {
            String message = "Could not read resource pack priority configuration: " + configFile;
            LOGGER.log(System.Logger.Level.ERROR, message, exception);
            throw new UncheckedIOException(message, exception);
        }
    }

    /**
     * Only * is a wildcard, standing for any run of characters including none. Everything else is
     * quoted literally, and the match is anchored and case-sensitive. Example: Faithful*x32
     * becomes ^\QFaithful\E.*\Qx32\E$.
     */
    static Pattern compileGlob(String glob) {
        StringBuilder regex = new StringBuilder("^");
        int segmentStart = 0;
        for (int index = 0; index < glob.length(); index++) {
            if (glob.charAt(index) == '*') {
                regex.append(Pattern.quote(glob.substring(segmentStart, index))).append(".*");
                segmentStart = index + 1;
            }
        }
        regex.append(Pattern.quote(glob.substring(segmentStart))).append('$');
        return Pattern.compile(regex.toString());
    }

    /**
     * With two patterns, a matching name gets 0 or 1, an unmatched pack gets 2 and vanilla gets 3,
     * so vanilla sorts below unmatched packs.
     */
    static int getPriority(String packId, List<Pattern> priorities) {
        if (isDefaultPack(packId)) {
            return priorities.size() + 1;
        }

        String packName = getPackName(packId);
        for (int index = 0; index < priorities.size(); index++) {
            if (priorities.get(index).matcher(packName).matches()) {
                return index;
            }
        }
        return priorities.size();
    }

    private static boolean isDefaultPack(String packId) {
        // Both the plain and the namespaced ID count as the vanilla pack.
        return "vanilla".equals(packId) || "minecraft:vanilla".equals(packId);
    }

    private static String getPackTitle(String packId, PackRepository repository) {
        Pack pack = repository.getPack(packId);
        // When the repository does not know the ID, the name taken from the ID is used as the
        // title.
        return pack == null ? getPackName(packId) : pack.getTitle().getString();
    }

    static String getPackName(String packId) {
        // file/Pack.zip gives Pack. IDs without the file/ prefix are kept as they are, apart from
        // the .zip check.
        String packName = packId.startsWith("file/") ? packId.substring("file/".length()) : packId;
        if (packName.toLowerCase(Locale.ROOT).endsWith(".zip")) {
            return packName.substring(0, packName.length() - ".zip".length());
        }
        return packName;
    }
}
