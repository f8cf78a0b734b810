// Stand-in for Minecraft's PackType, with the pack format that Minecraft 1.21 expects of each.
package net.minecraft.server.packs;

public enum PackType {
    CLIENT_RESOURCES(34),
    SERVER_DATA(48);

    private final int packFormat;

    PackType(int packFormat) {
        this.packFormat = packFormat;
    }

    public int getPackFormat() {
        return packFormat;
    }
}
