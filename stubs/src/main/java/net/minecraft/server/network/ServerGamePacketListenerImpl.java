// Stand-in of Minecraft 1.20.1, not the game: the members the mod calls, under their SRG names.
package net.minecraft.server.network;

import net.minecraft.network.chat.Component;

import stubs.host.Connection;

public class ServerGamePacketListenerImpl {
    public final Connection connection;

    public ServerGamePacketListenerImpl(Connection connection) {
        this.connection = connection;
    }

    /** disconnect: the client is told why, then the connection closes and the player leaves. */
    public void m_9942_(Component reason) {
        connection.send(Connection.DISCONNECT, reason.getString());
        connection.close();
    }
}
