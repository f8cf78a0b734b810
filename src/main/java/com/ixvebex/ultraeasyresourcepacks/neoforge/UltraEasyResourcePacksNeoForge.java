/*
 * Registers the NeoForge entry point under the shared mod id; its constructor listens on the mod
 * event bus and adds a pack source for the mod's config folder to the client's resource packs.
 */
package com.ixvebex.ultraeasyresourcepacks.neoforge;

import com.ixvebex.ultraeasyresourcepacks.ConfigResourcePackRepositorySource;
import com.ixvebex.ultraeasyresourcepacks.UltraEasyResourcePacksCommon;

import net.minecraft.server.packs.PackType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.AddPackFindersEvent;

@Mod(UltraEasyResourcePacksCommon.MOD_ID)
public final class UltraEasyResourcePacksNeoForge {
    public UltraEasyResourcePacksNeoForge(IEventBus modEventBus, ModContainer modContainer) {
        modEventBus.addListener(AddPackFindersEvent.class, event -> {
            if (event.getPackType() == PackType.CLIENT_RESOURCES) {
                event.addRepositorySource(new ConfigResourcePackRepositorySource(
                        UltraEasyResourcePacksCommon.initializeConfigDirectory(FMLPaths.GAMEDIR.get())));
            }
        });
    }
}
