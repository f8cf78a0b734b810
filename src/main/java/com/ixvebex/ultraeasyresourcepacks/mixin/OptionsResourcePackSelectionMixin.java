/*
 * Hooks the start and end of Options.loadSelectedResourcePacks to change the selected pack list
 * and then persist it. At the head it rereads the settings from disk. In manual mode it hands the
 * selection to ManualResourcePackSelection; otherwise it runs the default initial selection and
 * then priority ordering. Three per-instance fields carry the outcome to the return hook. That
 * hook saves the options, records the completion markers only after the save, and then clears the
 * fields so a later reload starts clean.
 */
package com.ixvebex.ultraeasyresourcepacks.mixin;

import com.ixvebex.ultraeasyresourcepacks.DefaultResourcePackSelection;
import com.ixvebex.ultraeasyresourcepacks.ManualResourcePackSelection;
import com.ixvebex.ultraeasyresourcepacks.ResourcePackPriority;
import com.ixvebex.ultraeasyresourcepacks.ResourcePackSelectionState;
import com.ixvebex.ultraeasyresourcepacks.ResourcePackSettings;

import java.nio.file.Path;

import net.minecraft.client.Options;
import net.minecraft.server.packs.repository.PackRepository;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Options.class)
public abstract class OptionsResourcePackSelectionMixin {
    /**
     * True only when the default initial selection reported that it added packs during the current
     * load.
     */
    @Unique
    private boolean ultraeasyresourcepacks$initialSelectionPending;

    @Unique
    private boolean ultraeasyresourcepacks$saveSelectionPending;

    /**
     * Holds the applied settings only when the manual selection reported a change, and stays null
     * otherwise.
     */
    @Unique
    private ResourcePackSettings ultraeasyresourcepacks$manualSelectionPending;

    @Inject(method = "loadSelectedResourcePacks(Lnet/minecraft/server/packs/repository/PackRepository;)V",
            at = @At("HEAD"), require = 1)
    private void ultraeasyresourcepacks$addInitialSelection(
            PackRepository repository,
            CallbackInfo callbackInfo
    ) {
        Options options = (Options) (Object) this;
        // The game directory is taken as the parent of the options file, and the path is made
        // absolute so that a bare relative name such as "options.txt" still has a parent.
        Path gameDirectory = options.getFile().toPath().toAbsolutePath().getParent();
        if (gameDirectory == null) {
            throw new IllegalStateException("Minecraft options file has no parent directory");
        }

        ResourcePackSelectionState.initialize(gameDirectory);
        // Settings are read from disk on every load, so edits to the file take effect on the next
        // call.
        ResourcePackSettings settings = ResourcePackSettings.load(gameDirectory);

        if (settings.mode() == ResourcePackSettings.Mode.MANUAL) {
            boolean applied = ManualResourcePackSelection.apply(
                    gameDirectory,
                    options.resourcePacks,
                    repository,
                    settings
            );
            // When the manual apply reports no change, nothing is saved and no marker is recorded.
            this.ultraeasyresourcepacks$manualSelectionPending = applied ? settings : null;
            this.ultraeasyresourcepacks$saveSelectionPending = applied;
            this.ultraeasyresourcepacks$initialSelectionPending = false;
            return;
        }

        this.ultraeasyresourcepacks$manualSelectionPending = null;
        this.ultraeasyresourcepacks$initialSelectionPending = DefaultResourcePackSelection
                .addResourcePacksToInitialSelection(gameDirectory, options.resourcePacks, repository);
        // Priority ordering learns whether an initial selection just happened, and a save is
        // needed if either step changed the list.
        boolean priorityChanged = ResourcePackPriority.apply(
                gameDirectory,
                options.resourcePacks,
                repository,
                this.ultraeasyresourcepacks$initialSelectionPending
        );
        this.ultraeasyresourcepacks$saveSelectionPending = this.ultraeasyresourcepacks$initialSelectionPending
                || priorityChanged;
    }

    @Inject(method = "loadSelectedResourcePacks(Lnet/minecraft/server/packs/repository/PackRepository;)V",
            at = @At("RETURN"), require = 1)
    private void ultraeasyresourcepacks$saveSelection(PackRepository repository, CallbackInfo callbackInfo) {
        // If nothing changed, the options file is not rewritten.
        if (!this.ultraeasyresourcepacks$saveSelectionPending) {
            return;
        }

        Options options = (Options) (Object) this;
        Path gameDirectory = options.getFile().toPath().toAbsolutePath().getParent();
        if (gameDirectory == null) {
            throw new IllegalStateException("Minecraft options file has no parent directory");
        }

        // Saving comes before marking, so if save throws, no marker is written and the work is
        // tried again on the next load.
        options.save();
        if (this.ultraeasyresourcepacks$initialSelectionPending) {
            DefaultResourcePackSelection.markInitialized(gameDirectory);
        }
        if (this.ultraeasyresourcepacks$manualSelectionPending != null) {
            ManualResourcePackSelection.markApplied(gameDirectory, this.ultraeasyresourcepacks$manualSelectionPending);
        }
        // Resetting every field stops a later call without changes from saving again or repeating
        // the markers.
        this.ultraeasyresourcepacks$manualSelectionPending = null;
        this.ultraeasyresourcepacks$initialSelectionPending = false;
        this.ultraeasyresourcepacks$saveSelectionPending = false;
    }
}
