// Stand-in for the game's client start as NeoForge runs it, after FMLLoader: constructs each mod
// with its own event bus, builds the client's pack repository (the built-in vanilla pack, the
// resourcepacks/ folder and the sources that mods add on AddPackFindersEvent), loads options.txt
// and its selected packs, then prints the available packs and the selection.
package net.minecraft.client.main;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.Options;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.FolderRepositorySource;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.repository.PackSource;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.AddPackFindersEvent;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws ReflectiveOperationException {
        Path gameDirectory = FMLPaths.GAMEDIR.get();
        List<IEventBus> modBuses = new ArrayList<>();
        for (String modClass : FMLLoader.getModClasses()) {
            IEventBus modBus = BusBuilder.builder().build();
            Class.forName(modClass).getConstructor(IEventBus.class, ModContainer.class)
                    .newInstance(modBus, new ModContainer());
            modBuses.add(modBus);
        }

        PackRepository repository = new PackRepository(
                Main::loadVanillaPack, new FolderRepositorySource(gameDirectory.resolve("resourcepacks")));
        AddPackFindersEvent event = new AddPackFindersEvent(PackType.CLIENT_RESOURCES, repository::addPackFinder);
        modBuses.forEach(modBus -> modBus.post(event));
        repository.reload();

        Options options = new Options(gameDirectory.toFile());
        options.loadSelectedResourcePacks(repository);
        for (Pack pack : repository.getAvailablePacks()) {
            System.out.println("Pack " + pack.getId() + " \"" + pack.getTitle().getString() + "\" "
                    + (pack.getCompatibility().isCompatible() ? "compatible" : "incompatible"));
        }
        System.out.println("Selected packs: " + repository.getSelectedIds());
    }

    private static void loadVanillaPack(Consumer<Pack> packConsumer) {
        PackLocationInfo location = new PackLocationInfo(
                "vanilla", Component.literal("Default"), PackSource.BUILT_IN, Optional.empty());
        String metadata = "{\"pack\": {\"pack_format\": " + PackType.CLIENT_RESOURCES.getPackFormat()
                + ", \"description\": \"The default look of Minecraft\"}}";
        packConsumer.accept(Pack.readMetaAndCreate(location, name -> "pack.mcmeta".equals(name) ? metadata : null,
                PackType.CLIENT_RESOURCES, new PackSelectionConfig(true, Pack.Position.BOTTOM, true)));
    }
}
