// Stand-in for Minecraft's Pack: a resource pack read from its pack.mcmeta.
package net.minecraft.server.packs.repository;

import com.google.gson.JsonParser;

import java.io.IOException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;

public final class Pack {
    private static final System.Logger LOGGER = System.getLogger(Pack.class.getName());

    private final PackLocationInfo location;
    private final PackSelectionConfig selectionConfig;
    private final Compatibility compatibility;

    private Pack(PackLocationInfo location, PackSelectionConfig selectionConfig, Compatibility compatibility) {
        this.location = location;
        this.selectionConfig = selectionConfig;
        this.compatibility = compatibility;
    }

    /**
     * Returns null when pack.mcmeta is missing or holds no numeric pack.pack_format.
     */
    public static Pack readMetaAndCreate(
            PackLocationInfo location,
            ResourcesSupplier resources,
            PackType type,
            PackSelectionConfig selectionConfig
    ) {
        try {
            String metadata = resources.readRootFile("pack.mcmeta");
            if (metadata == null) {
                return null;
            }
            int packFormat = JsonParser.parseString(metadata).getAsJsonObject()
                    .getAsJsonObject("pack").getAsJsonPrimitive("pack_format").getAsInt();
            Compatibility compatibility = packFormat < type.getPackFormat() ? Compatibility.TOO_OLD
                    : packFormat > type.getPackFormat() ? Compatibility.TOO_NEW
                    : Compatibility.COMPATIBLE;
            return new Pack(location, selectionConfig, compatibility);
        } catch (IOException | RuntimeException exception) {
            LOGGER.log(System.Logger.Level.WARNING, "Could not read metadata of pack " + location.id(), exception);
            return null;
        }
    }

    public String getId() {
        return location.id();
    }

    public Component getTitle() {
        return location.title();
    }

    public Compatibility getCompatibility() {
        return compatibility;
    }

    public boolean isRequired() {
        return selectionConfig.required();
    }

    public Position getDefaultPosition() {
        return selectionConfig.defaultPosition();
    }

    public enum Position {
        TOP,
        BOTTOM
    }

    public enum Compatibility {
        TOO_OLD,
        TOO_NEW,
        COMPATIBLE;

        public boolean isCompatible() {
            return this == COMPATIBLE;
        }
    }

    /**
     * Opens a pack's files; a root file that does not exist reads as null.
     */
    public interface ResourcesSupplier {
        String readRootFile(String name) throws IOException;
    }
}
