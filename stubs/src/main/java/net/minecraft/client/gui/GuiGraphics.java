// Stand-in of Minecraft 1.20.1, not the game: the members the mod calls, under their SRG names.
package net.minecraft.client.gui;

import net.minecraft.ChatFormatting;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/** Paints onto an image with java.awt, and keeps every string it drew. */
public class GuiGraphics {
    private final Graphics2D graphics;
    public final List<String> drawnStrings = new ArrayList<>();

    public GuiGraphics(BufferedImage image) {
        this.graphics = image.createGraphics();
    }

    /** fill: x2 and y2 are exclusive. */
    public void m_280509_(int x1, int y1, int x2, int y2, int argb) {
        graphics.setColor(new Color(argb, true));
        graphics.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** drawString: a colour with no alpha is opaque, as in the game. */
    public void m_280488_(Font font, String text, int x, int y, int color) {
        String plain = ChatFormatting.m_126649_(text);
        drawnStrings.add(plain);
        graphics.setColor(new Color((color & 0xFC000000) == 0 ? color | 0xFF000000 : color, true));
        graphics.drawString(plain, x, y + 8);
    }

    /** drawCenteredString */
    public void m_280137_(Font font, String text, int centerX, int y, int color) {
        m_280488_(font, text, centerX - font.m_92895_(text) / 2, y, color);
    }
}
