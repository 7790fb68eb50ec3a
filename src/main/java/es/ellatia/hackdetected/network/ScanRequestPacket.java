/*
 * A server-to-client packet carrying a reason text. On a client it logs the reason and calls
 * ClientEvents.forceRescan; elsewhere it is only marked handled.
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
 * Tells the client to force a re-scan.
 */
public class ScanRequestPacket {

    private final String reason;

    /**
     * The no-argument form sets a fixed default reason.
     */
    public ScanRequestPacket() {
        this.reason = "Admin requested scan";
    }

    public ScanRequestPacket(String reason) {
        this.reason = reason;
    }

    public static void encode(ScanRequestPacket msg, FriendlyByteBuf buf) {
        // encode and decode use the same limit of 128, and both must be kept equal.
        buf.m_130072_(msg.reason, 128);
    }

    public static ScanRequestPacket decode(FriendlyByteBuf buf) {
        return new ScanRequestPacket(buf.m_130136_(128));
    }

    public static void handle(ScanRequestPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // Uses the same client-only guard as ManifestRequestPacket; the two packets end in the
            // same forceRescan call and differ only in what they log.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                HackDetectedMod.LOGGER.info("[INDL-HACK] Server requested rescan: {}", msg.reason);
                ClientEvents.forceRescan();
            });
        });
        ctx.get().setPacketHandled(true);
    }
}
