/*
 * Creates the mod's single SimpleChannel and registers its eleven message types on it, each with
 * an encode, decode and handle method. register hands out ids 0 to 10 in call order through
 * nextId. Since the id selects which decoder reads a message, both peers must register the same
 * classes in the same order. The channel accepts a peer only when it reports the same protocol
 * version string.
 */
package es.ellatia.hackdetected.network;

import es.ellatia.hackdetected.HackDetectedMod;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Holds only static state; register is the one entry point, and the channel exists once the class
 * is loaded.
 */
public class NetworkHandler {

    /**
     * Both version predicates compare against this exact string, so a peer reporting any other
     * value is refused.
     */
    private static final String PROTOCOL_VERSION = "1";

    /**
     * The channel name is MODID with the path "main". The supplier reports PROTOCOL_VERSION, and
     * the two predicates accept client and server versions only by exact equality.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation(HackDetectedMod.MODID, "main"),
            () -> PROTOCOL_VERSION,
            PROTOCOL_VERSION::equals,
            PROTOCOL_VERSION::equals
    );

    /**
     * This counter is shared by every register call and never reset, so a second call to register
     * would number the same classes from 11 onward.
     */
    private static int packetId = 0;

    /**
     * Post-increment returns the current value first: the first call gives 0 and the eleventh
     * gives 10.
     */
    private static int nextId() {
        return packetId++;
    }

    /**
     * Ids follow the order of these calls, so inserting or removing a message shifts the id of
     * every message after it. ManifestRequestPacket is 0, ManifestReportPacket is 1 and
     * ScanRequestPacket is 2.
     */
    public static void register() {
        // === Manifest packets (core system) ===

        // Server -> Client: Request manifest
        CHANNEL.registerMessage(nextId(),
                ManifestRequestPacket.class,
                ManifestRequestPacket::encode,
                ManifestRequestPacket::decode,
                ManifestRequestPacket::handle
        );

        // Client -> Server: Send manifest
        CHANNEL.registerMessage(nextId(),
                ManifestReportPacket.class,
                ManifestReportPacket::encode,
                ManifestReportPacket::decode,
                ManifestReportPacket::handle
        );

        // Server -> Client: Force re-scan
        CHANNEL.registerMessage(nextId(),
                ScanRequestPacket.class,
                ScanRequestPacket::encode,
                ScanRequestPacket::decode,
                ScanRequestPacket::handle
        );

        // === Admin panel packets ===

        // Player list response
        CHANNEL.registerMessage(nextId(),
                AdminScreenPackets.PlayerListResponsePacket.class,
                AdminScreenPackets.PlayerListResponsePacket::encode,
                AdminScreenPackets.PlayerListResponsePacket::decode,
                AdminScreenPackets.PlayerListResponsePacket::handle
        );

        // Request player list
        CHANNEL.registerMessage(nextId(),
                AdminScreenPackets.PlayerListRequestPacket.class,
                AdminScreenPackets.PlayerListRequestPacket::encode,
                AdminScreenPackets.PlayerListRequestPacket::decode,
                AdminScreenPackets.PlayerListRequestPacket::handle
        );

        // Whitelist action
        CHANNEL.registerMessage(nextId(),
                AdminScreenPackets.WhitelistActionPacket.class,
                AdminScreenPackets.WhitelistActionPacket::encode,
                AdminScreenPackets.WhitelistActionPacket::decode,
                AdminScreenPackets.WhitelistActionPacket::handle
        );

        // Open admin screen
        CHANNEL.registerMessage(nextId(),
                AdminScreenPackets.OpenAdminScreenPacket.class,
                AdminScreenPackets.OpenAdminScreenPacket::encode,
                AdminScreenPackets.OpenAdminScreenPacket::decode,
                AdminScreenPackets.OpenAdminScreenPacket::handle
        );

        // Blacklist action
        CHANNEL.registerMessage(nextId(),
                AdminScreenPackets.BlacklistActionPacket.class,
                AdminScreenPackets.BlacklistActionPacket::encode,
                AdminScreenPackets.BlacklistActionPacket::decode,
                AdminScreenPackets.BlacklistActionPacket::handle
        );

        // Kick player
        CHANNEL.registerMessage(nextId(),
                AdminScreenPackets.KickPlayerPacket.class,
                AdminScreenPackets.KickPlayerPacket::encode,
                AdminScreenPackets.KickPlayerPacket::decode,
                AdminScreenPackets.KickPlayerPacket::handle
        );

        // Ban player
        CHANNEL.registerMessage(nextId(),
                AdminScreenPackets.BanPlayerPacket.class,
                AdminScreenPackets.BanPlayerPacket::encode,
                AdminScreenPackets.BanPlayerPacket::decode,
                AdminScreenPackets.BanPlayerPacket::handle
        );

        // Force scan player
        CHANNEL.registerMessage(nextId(),
                AdminScreenPackets.ForceScanPlayerPacket.class,
                AdminScreenPackets.ForceScanPlayerPacket::encode,
                AdminScreenPackets.ForceScanPlayerPacket::decode,
                AdminScreenPackets.ForceScanPlayerPacket::handle
        );

        // Logged once all eleven registrations have returned.
        HackDetectedMod.LOGGER.info("[INDL-HACK] Network packets registered");
    }
}
