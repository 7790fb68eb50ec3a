/*
 * A server-to-client packet carrying a request id string; on a client, handling it logs the id and
 * calls ClientEvents.forceRescan.
 */
package es.ellatia.hackdetected.network;

import es.ellatia.hackdetected.HackDetectedMod;
import es.ellatia.hackdetected.events.ClientEvents;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * CLIENTBOUND Packet: Server → Client
 * Requests the client to send its mod manifest.
 */
public class ManifestRequestPacket {

    private final String requestId;

    public ManifestRequestPacket() {
        // The default id is the current time in milliseconds, written as a decimal string.
        this.requestId = String.valueOf(System.currentTimeMillis());
    }

    public ManifestRequestPacket(String requestId) {
        this.requestId = requestId;
    }

    public static void encode(ManifestRequestPacket msg, FriendlyByteBuf buf) {
        // encode and decode use the same limit of 64, and the two must stay equal for the string
        // to be read back.
        buf.m_130072_(msg.requestId, 64);
    }

    public static ManifestRequestPacket decode(FriendlyByteBuf buf) {
        return new ManifestRequestPacket(buf.m_130136_(64));
    }

    /**
     * Handle on client side only
     */
    public static void handle(ManifestRequestPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // DistExecutor runs this body only on a client, so ClientEvents is never reached on a
            // dedicated server; there the packet is only marked handled.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                HackDetectedMod.LOGGER.info("[INDL-HACK] Server requested manifest (requestId: {})", msg.requestId);

                // Force re-scan
                ClientEvents.forceRescan();
            });
        });
        ctx.get().setPacketHandled(true);
    }
}
