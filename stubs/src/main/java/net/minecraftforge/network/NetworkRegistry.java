// Stand-in of Forge 47 (Minecraft 1.20.1), not Forge: the members the mod calls.
package net.minecraftforge.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.simple.SimpleChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.Predicate;
import java.util.function.Supplier;

import stubs.host.Connection;

public class NetworkRegistry {
    private static final Map<String, SimpleChannel> CHANNELS = new ConcurrentHashMap<>();

    /** The stand-in does not compare protocol versions: both ends run the same mod jar. */
    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
                                                 Predicate<String> clientAcceptedVersions,
                                                 Predicate<String> serverAcceptedVersions) {
        SimpleChannel channel = new SimpleChannel(name.toString());
        CHANNELS.put(name.toString(), channel);
        return channel;
    }

    /** Host: hands a packet frame to its channel; sender is null on the client. */
    public static void receive(Connection.Frame frame, Connection from, ServerPlayer sender, Executor mainThread) {
        SimpleChannel channel = CHANNELS.get(frame.text());
        if (channel != null) {
            channel.receive(frame.data(), new NetworkEvent.Context(from, sender, mainThread));
        }
    }
}
