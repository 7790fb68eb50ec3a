// Stand-in of Forge 47 (Minecraft 1.20.1), not Forge: the members the mod calls.
package net.minecraftforge.network.simple;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import stubs.host.ClientMain;
import stubs.host.Connection;

/**
 * Each message goes as its registered id followed by what its encoder writes; the other end reads
 * it with the decoder registered under that id and calls the handler.
 */
public class SimpleChannel {
    private static final Logger LOGGER = LogManager.getLogger();

    private record Message<M>(int id, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {}

    private final String name;
    private final Map<Integer, Message<?>> byId = new ConcurrentHashMap<>();
    private final Map<Class<?>, Message<?>> byType = new ConcurrentHashMap<>();

    public SimpleChannel(String name) {
        this.name = name;
    }

    public <M> void registerMessage(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        Message<M> message = new Message<>(id, encoder, decoder, handler);
        byId.put(id, message);
        byType.put(type, message);
    }

    public <M> void sendToServer(M message) {
        ClientMain.connection.send(Connection.PACKET, name, encode(message));
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        target.player().f_8906_.connection.send(Connection.PACKET, name, encode(message));
    }

    public <M> void reply(M message, NetworkEvent.Context context) {
        context.connection.send(Connection.PACKET, name, encode(message));
    }

    @SuppressWarnings("unchecked")
    private <M> byte[] encode(M message) {
        Message<M> registered = (Message<M>) byType.get(message.getClass());
        if (registered == null) {
            throw new IllegalArgumentException("Unregistered message " + message.getClass().getName());
        }
        ByteBuf bytes = Unpooled.buffer();
        FriendlyByteBuf buffer = new FriendlyByteBuf(bytes);
        // The id goes as a four-byte int, so any int id round-trips; Forge's SimpleChannel writes
        // only the low byte of the index as its discriminator.
        buffer.writeInt(registered.id());
        registered.encoder().accept(message, buffer);
        return ByteBufUtil.getBytes(bytes);
    }

    /** Host: a message that can't be read is dropped. */
    @SuppressWarnings("unchecked")
    public void receive(byte[] data, NetworkEvent.Context context) {
        try {
            FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.wrappedBuffer(data));
            Message<Object> registered = (Message<Object>) byId.get(buffer.readInt());
            registered.handler().accept(registered.decoder().apply(buffer), () -> context);
        } catch (RuntimeException e) {
            LOGGER.warn("Dropped a message on {}: {}", name, e.toString());
        }
    }
}
