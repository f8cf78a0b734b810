/*
 * Registers the NeoForge entry point under the shared mod id; its constructor receives the mod
 * event bus and container but registers nothing.
 */
package com.ixvebex.ultraeasyresourcepacks.neoforge;

import com.ixvebex.ultraeasyresourcepacks.UltraEasyResourcePacksCommon;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

@Mod(UltraEasyResourcePacksCommon.MOD_ID)
public final class UltraEasyResourcePacksNeoForge {
    public UltraEasyResourcePacksNeoForge(IEventBus modEventBus, ModContainer modContainer) {
    }
}
