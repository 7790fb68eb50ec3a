// Stand-in of Forge 47 (Minecraft 1.20.1), not Forge: the members the mod calls.
package net.minecraftforge.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER
}
