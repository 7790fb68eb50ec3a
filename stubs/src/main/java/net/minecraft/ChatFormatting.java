// Stand-in of Minecraft 1.20.1, not the game: the members the mod calls, under their SRG names.
package net.minecraft;

public enum ChatFormatting {
    RED, YELLOW, GRAY, BLUE, GREEN, WHITE;

    /** stripFormatting: the text without its §x formatting codes. */
    public static String m_126649_(String text) {
        return text.replaceAll("§.", "");
    }
}
