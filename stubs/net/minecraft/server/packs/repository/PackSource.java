// Stand-in for Minecraft's PackSource: the kinds of origin a pack can have.
package net.minecraft.server.packs.repository;

public enum PackSource {
    DEFAULT,
    BUILT_IN
}
