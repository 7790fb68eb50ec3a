// Stand-in of Minecraft 1.20.1, not the game: the members the mod calls, under their SRG names.
package net.minecraft.client.gui;

import net.minecraft.ChatFormatting;

/** The stand-in's own plain measure: 6 points a character, formatting codes left out. */
public class Font {
    private static final int CHAR_WIDTH = 6;

    /** width */
    public int m_92895_(String text) {
        return ChatFormatting.m_126649_(text).length() * CHAR_WIDTH;
    }
}
