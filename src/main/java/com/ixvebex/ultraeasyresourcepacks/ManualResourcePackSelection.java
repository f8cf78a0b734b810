/*
 * Moves packs whose names match the configured glob patterns to the top of the selected pack list,
 * ordered by the first pattern each one matches. The work is skipped when enforceEveryLaunch is
 * off and the patterns, serialized to JSON by Gson, equal the stored manual state. markApplied
 * writes that JSON, so apply followed by markApplied takes effect once for each change of
 * patterns. Only managed packs are moved, added or removed: the IDs loaded from the config
 * directory plus the files in the resourcepacks folder. Required and unmanaged packs keep their
 * relative order.
 */
package com.ixvebex.ultraeasyresourcepacks;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;

/**
 * Applies explicit resource pack patterns at the top of the user-selected resource packs.
 */
public final class ManualResourcePackSelection {
    private static final System.Logger LOGGER = System.getLogger(ManualResourcePackSelection.class.getName());
    private static final Gson GSON = new Gson();

    private ManualResourcePackSelection() {
    }

    public static boolean apply(
            Path gameDirectory,
            List<String> selectedPackIds,
            PackRepository repository,
            ResourcePackSettings settings
    ) {
        String selectionState = GSON.toJson(settings.patterns());
        Path stateFile = ResourcePackSelectionState.manualState(gameDirectory);
        try {
            // The state file is read only when it might exist. A pattern list that differs from
            // the stored JSON, even only in order, triggers the work again.
            if (!settings.enforceEveryLaunch()
                    && !Files.notExists(stateFile)
                    && Files.readString(stateFile, StandardCharsets.UTF_8).equals(selectionState)) {
                return false;
            }
        } catch (IOException exception) {
            String message = "Could not read manual resource pack selection state: " + stateFile;
            LOGGER.log(System.Logger.Level.ERROR, message, exception);
            throw new UncheckedIOException(message, exception);
        }

        Path configDirectory = UltraEasyResourcePacksCommon.initializeConfigDirectory(gameDirectory);
        // The LinkedHashSet lists config-directory IDs first, then resourcepacks IDs, and drops
        // duplicates.
        Set<String> managed = new LinkedHashSet<>(ConfigResourcePackRepositorySource.getDiscoveredPackIds(configDirectory));
        managed.addAll(ConfigResourcePackRepositorySource.getPackCandidateIds(gameDirectory.resolve("resourcepacks")));
        List<Pattern> patterns = settings.patterns().stream()
                .map(ResourcePackPriority::compileGlob)
                .toList();
        // Work is done on the reversed list, with the top pack at index 0, and the list is
        // reversed back before it is stored.
        List<String> ordered = new ArrayList<>(selectedPackIds);
        Collections.reverse(ordered);

        List<String> selectedManaged = new ArrayList<>();
        // The first pass keeps managed packs that are already selected and match some pattern,
        // meaning a priority below patterns.size(), in their current order and without a
        // compatibility check.
        for (String id : ordered) {
            Pack pack = repository.getPack(id);
            if (managed.contains(id)
                    && pack != null
                    && !pack.isRequired()
                    && ResourcePackPriority.getPriority(id, patterns) < patterns.size()) {
                selectedManaged.add(id);
            }
        }

        // The second pass adds matching managed packs that are not selected yet, but only
        // compatible ones.
        for (String id : managed) {
            Pack pack = repository.getPack(id);
            if (pack != null
                    && !pack.isRequired()
                    && pack.getCompatibility().isCompatible()
                    && ResourcePackPriority.getPriority(id, patterns) < patterns.size()
                    && !selectedManaged.contains(id)) {
                selectedManaged.add(id);
            }
        }

        // patternIndex is an effectively final copy for the lambda. The loop only warns for each
        // pattern that matches no compatible managed pack, and it does not change the selection.
        for (int index = 0; index < patterns.size(); index++) {
            int patternIndex = index;
            if (managed.stream().noneMatch(id -> {
                Pack pack = repository.getPack(id);
                return pack != null
                        && pack.getCompatibility().isCompatible()
                        && patterns.get(patternIndex).matcher(ResourcePackPriority.getPackName(id)).matches();
            })) {
                LOGGER.log(
                        System.Logger.Level.WARNING,
                        "Manual resource pack pattern matched no compatible pack: {0}",
                        settings.patterns().get(index)
                );
            }
        }
        // List.sort is stable, so packs with the same priority keep the order built above.
        selectedManaged.sort(Comparator.comparingInt(id -> ResourcePackPriority.getPriority(id, patterns)));

        // Every managed pack that is not required is removed, including packs that match no
        // pattern, so unmatched managed packs end up deselected.
        ordered.removeIf(id -> {
            Pack pack = repository.getPack(id);
            return managed.contains(id) && pack != null && !pack.isRequired();
        });
        // Example with patterns [a*, b*] and the selection [vanilla, file/b1, file/a1]: reversing
        // and removing gives [vanilla], inserting gives [a1, b1, vanilla], and reversing back
        // stores [vanilla, b1, a1].
        ordered.addAll(0, selectedManaged);

        Collections.reverse(ordered);
        selectedPackIds.clear();
        selectedPackIds.addAll(ordered);
        // true is returned whenever the list was rebuilt, even if the order did not change.
        return true;
    }

    public static void markApplied(Path gameDirectory, ResourcePackSettings settings) {
        Path stateFile = ResourcePackSelectionState.manualState(gameDirectory);
        try {
            // The state file is overwritten with the same JSON that apply compares against.
            Files.writeString(stateFile, GSON.toJson(settings.patterns()), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            String message = "Could not store manual resource pack selection state: " + stateFile;
            LOGGER.log(System.Logger.Level.ERROR, message, exception);
            throw new UncheckedIOException(message, exception);
        }
    }
}
