// Stand-in of Minecraft 1.20.1, not the game: the members the mod calls, under their SRG names.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import java.util.function.Consumer;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height);
        this.font = font;
    }

    /** setMaxLength */
    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
    }

    /** setHint: shown while the box is empty */
    public void m_257771_(Component hint) {
        this.hint = hint;
    }

    /** setResponder: told each new text */
    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    /** setValue: cut to the maximum length, then handed to the responder. */
    public void m_94144_(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) {
            responder.accept(value);
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280509_(x, y, x + width, y + height, 0xFF000000);
        if (!value.isEmpty()) {
            graphics.m_280488_(font, value, x + 4, y + (height - 8) / 2, 0xE0E0E0);
        } else if (hint != null) {
            graphics.m_280488_(font, hint.getString(), x + 4, y + (height - 8) / 2, 0x808080);
        }
    }
}
