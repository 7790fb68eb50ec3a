// Stand-in of Forge 47 (Minecraft 1.20.1), not Forge: the members the mod calls.
package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;

import java.util.concurrent.Executor;

import stubs.host.Connection;

public class NetworkEvent {
    public static class Context {
        /** The connection the message came by; a reply goes back on it. */
        public final Connection connection;
        private final ServerPlayer sender;
        private final Executor mainThread;

        public Context(Connection connection, ServerPlayer sender, Executor mainThread) {
            this.connection = connection;
            this.sender = sender;
            this.mainThread = mainThread;
        }

        /** Runs the work on the main thread of this side. */
        public void enqueueWork(Runnable work) {
            mainThread.execute(work);
        }

        public void setPacketHandled(boolean handled) {
        }

        /** The player who sent it, on the server; null on the client. */
        public ServerPlayer getSender() {
            return sender;
        }
    }
}
