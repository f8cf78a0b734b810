// Stand-in for NeoForge's ModContainer, handed to a mod's constructor; the mod reads nothing of it.
package net.neoforged.fml;

public class ModContainer {
}
