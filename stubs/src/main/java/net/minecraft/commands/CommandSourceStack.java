// Stand-in of Minecraft 1.20.1, not the game: the members the mod calls, under their SRG names.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;

import java.util.function.Consumer;

/** Who runs a command: the console (no entity, level 4) or a player. */
public class CommandSourceStack {
    private final MinecraftServer server;
    private final Entity entity;
    private final String name;
    private final int permissionLevel;
    private final Consumer<Component> output;

    public CommandSourceStack(MinecraftServer server, Entity entity, String name, int permissionLevel,
                              Consumer<Component> output) {
        this.server = server;
        this.entity = entity;
        this.name = name;
        this.permissionLevel = permissionLevel;
        this.output = output;
    }

    /** hasPermission */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** sendSystemMessage */
    public void m_243053_(Component message) {
        output.accept(message);
    }

    /** getTextName */
    public String m_81368_() {
        return name;
    }

    /** getServer */
    public MinecraftServer m_81377_() {
        return server;
    }

    /** getEntity: null for the console */
    public Entity m_81373_() {
        return entity;
    }
}
