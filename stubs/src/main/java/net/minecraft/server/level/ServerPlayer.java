// Stand-in of Minecraft 1.20.1, not the game: the members the mod calls, under their SRG names.
package net.minecraft.server.level;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import stubs.host.Connection;

public class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl f_8906_;
    private final MinecraftServer server;
    private final String name;
    private final UUID uuid;
    private final int permissionLevel;

    /** The UUID comes from the name, as on an offline-mode server. */
    public ServerPlayer(MinecraftServer server, String name, int permissionLevel, Connection connection) {
        this.server = server;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.permissionLevel = permissionLevel;
        this.f_8906_ = new ServerGamePacketListenerImpl(connection);
    }

    /** getUUID */
    public UUID m_20148_() {
        return uuid;
    }

    /** getName */
    public Component m_7755_() {
        return Component.m_237113_(name);
    }

    /** getServer */
    public MinecraftServer m_20194_() {
        return server;
    }

    /** hasPermissions */
    public boolean m_20310_(int level) {
        return permissionLevel >= level;
    }

    /** sendSystemMessage: printed by this player's client. */
    public void m_213846_(Component message) {
        f_8906_.connection.send(Connection.CHAT, message.getString());
    }

    /** hasDisconnected */
    public boolean m_9232_() {
        return f_8906_.connection.isClosed();
    }

    /** createCommandSourceStack: commands the player types run with the player's permission. */
    public CommandSourceStack m_20203_() {
        return new CommandSourceStack(server, this, name, permissionLevel, this::m_213846_);
    }
}
