// Stand-in of Minecraft 1.20.1, not the game: the members the mod calls, under their SRG names.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;

public abstract class AbstractWidget {
    protected final int x;
    protected final int y;
    protected final int width;
    protected final int height;

    protected AbstractWidget(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** render */
    public abstract void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);

    /** mouseClicked: a left click inside the widget is its own. */
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0 && mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height) {
            onClick();
            return true;
        }
        return false;
    }

    protected void onClick() {
    }
}
