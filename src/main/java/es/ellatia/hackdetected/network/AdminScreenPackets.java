/*
 * Defines the admin-screen messages for the mod's network channel. Server-to-client packets open
 * the screen and carry a per-player mod summary; client-to-server packets ask for that summary or
 * request whitelist, blacklist, kick, ban and forced-scan actions. Every packet is a static
 * encode/decode/handle triple, and each handle queues its work through enqueueWork and marks the
 * packet handled at once. Each server-side handler returns early unless the sender exists and
 * passes m_20310_(2). The list and list-editing requests answer with a fresh
 * PlayerListResponsePacket built from PlayerModData, while client-side handling passes through
 * ClientScreenHandler under DistExecutor into AdminScreen.
 */
package es.ellatia.hackdetected.network;

import es.ellatia.hackdetected.HackDetectedMod;
import es.ellatia.hackdetected.detection.HackModDatabase;
import es.ellatia.hackdetected.detection.IntegrityManifest;
import es.ellatia.hackdetected.gui.AdminScreen;
import es.ellatia.hackdetected.server.BanManager;
import es.ellatia.hackdetected.server.PlayerModData;
import es.ellatia.hackdetected.server.ServerWhitelist;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Paquetes para la pantalla de administración
 */
public class AdminScreenPackets {

    // ==========================================
    // Server → Client: Abrir pantalla admin
    // ==========================================
    public static class OpenAdminScreenPacket {
        /**
         * The packet carries no payload, so its arrival is the whole message, and decode reads
         * nothing.
         */
        public static void encode(OpenAdminScreenPacket msg, FriendlyByteBuf buf) {}

        public static OpenAdminScreenPacket decode(FriendlyByteBuf buf) {
            return new OpenAdminScreenPacket();
        }

        public static void handle(OpenAdminScreenPacket msg, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                // safeRunWhenOn runs the reference only on the client dist, so server-side
                // handling never reaches the screen code.
                DistExecutor.safeRunWhenOn(Dist.CLIENT, () -> ClientScreenHandler::openAdminScreen);
            });
            // The packet is marked handled right away, before the queued work has run.
            ctx.get().setPacketHandled(true);
        }
    }

    // ==========================================
    // Server → Client: Datos de jugadores para la pantalla
    // ==========================================
    public static class PlayerListResponsePacket {
        /**
         * Filled either from the server's player-data map or from a decoded buffer, depending on
         * which constructor is used.
         */
        private final List<PlayerSummary> players;

        /**
         * A flat copy of one player's state made for transport, so the client needs no server-side
         * types.
         */
        public static class PlayerSummary {
            public String name;
            public UUID uuid;
            public int overallLevel;
            /**
             * Copied from mods.size() when the packet is built and sent as its own field. Encode
             * caps the mod list at 500, so a player with 600 mods arrives with modCount 600 but
             * only 500 entries in mods.
             */
            public int modCount;
            public int strikeCount;
            public long lastStrikeTime;
            public boolean isBanned;
            public List<ModSummary> mods;

            public PlayerSummary() {
                this.mods = new ArrayList<>();
            }
        }

        /**
         * The fields mirror IntegrityManifest.ModEntry one for one; encode sends any null string
         * as an empty one.
         */
        public static class ModSummary {
            public String fileName;
            public String modId;
            public String modName;
            public String modVersion;
            public String sha256Hash;
            public int riskLevel;
            public String riskReason;
        }

        /**
         * Built on the server. Strike count, last strike time and ban state are read from
         * BanManager once per UUID at this point, so the packet is a snapshot, and player order
         * follows the map's iteration order.
         */
        public PlayerListResponsePacket(Map<UUID, PlayerModData.PlayerManifest> data) {
            this.players = new ArrayList<>();

            for (Map.Entry<UUID, PlayerModData.PlayerManifest> entry : data.entrySet()) {
                PlayerSummary summary = new PlayerSummary();
                summary.uuid = entry.getKey();
                summary.name = entry.getValue().playerName;
                summary.overallLevel = entry.getValue().overallLevel;
                summary.modCount = entry.getValue().mods.size();
                summary.strikeCount = BanManager.getStrikeCount(entry.getKey());
                summary.lastStrikeTime = BanManager.getLastStrikeTime(entry.getKey());
                summary.isBanned = BanManager.isBanned(entry.getKey());

                for (IntegrityManifest.ModEntry mod : entry.getValue().mods) {
                    ModSummary modSum = new ModSummary();
                    modSum.fileName = mod.fileName;
                    modSum.modId = mod.modId;
                    modSum.modName = mod.modName;
                    modSum.modVersion = mod.modVersion;
                    modSum.sha256Hash = mod.sha256Hash;
                    modSum.riskLevel = mod.riskLevel;
                    modSum.riskReason = mod.riskReason;
                    summary.mods.add(modSum);
                }

                this.players.add(summary);
            }
        }

        // Constructor desde packet decode (para uso interno)
        public PlayerListResponsePacket(List<PlayerSummary> players) {
            // Stores the given list as is, without copying; decode passes in a list it has just
            // built.
            this.players = players;
        }

        public List<PlayerSummary> getPlayers() {
            // Returns the internal list itself, not a copy.
            return players;
        }

        public static void encode(PlayerListResponsePacket msg, FriendlyByteBuf buf) {
            // Wire layout per player: name, uuid, overallLevel, modCount, strikeCount,
            // lastStrikeTime, isBanned, mod count, then seven fields per mod. decode must read the
            // same fields in the same order with the same length and count limits.
            List<PlayerSummary> players = msg.players.subList(0, Math.min(msg.players.size(), 200));
            // At most 200 players are sent. With 250 in the list, the count written is 200 and
            // only the first 200 follow, because subList is a view over those entries.
            buf.writeInt(players.size());
            for (PlayerSummary player : players) {
                // Each string is written with the same limit that decode reads it with; a mismatch
                // would misread every later field.
                buf.m_130072_(player.name, 64);
                buf.m_130077_(player.uuid);
                buf.writeInt(player.overallLevel);
                buf.writeInt(player.modCount);
                buf.writeInt(player.strikeCount);
                buf.writeLong(player.lastStrikeTime);
                buf.writeBoolean(player.isBanned);
                // The per-player mod list is capped at 500 in the same way, and the capped size
                // goes on the wire instead of modCount.
                List<ModSummary> mods = player.mods.subList(0, Math.min(player.mods.size(), 500));
                buf.writeInt(mods.size());

                for (ModSummary mod : mods) {
                    // Null mod fields go out as empty strings, so no mod string is ever written as
                    // null.
                    buf.m_130072_(mod.fileName != null ? mod.fileName : "", 256);
                    buf.m_130072_(mod.modId != null ? mod.modId : "", 128);
                    buf.m_130072_(mod.modName != null ? mod.modName : "", 128);
                    buf.m_130072_(mod.modVersion != null ? mod.modVersion : "", 64);
                    buf.m_130072_(mod.sha256Hash != null ? mod.sha256Hash : "", 64);
                    buf.writeInt(mod.riskLevel);
                    buf.m_130072_(mod.riskReason != null ? mod.riskReason : "", 256);
                }
            }
        }

        public static PlayerListResponsePacket decode(FriendlyByteBuf buf) {
            // The count comes from the sender. Math.min bounds the loop at 200 whatever value
            // arrives, and a negative count reads no players.
            int playerCount = buf.readInt();
            List<PlayerSummary> players = new ArrayList<>();

            for (int i = 0; i < Math.min(playerCount, 200); i++) {
                PlayerSummary player = new PlayerSummary();
                player.name = buf.m_130136_(64);
                player.uuid = buf.m_130259_();
                player.overallLevel = buf.readInt();
                player.modCount = buf.readInt();
                player.strikeCount = buf.readInt();
                player.lastStrikeTime = buf.readLong();
                player.isBanned = buf.readBoolean();

                int modCount = buf.readInt();
                // The same limit applies per player: at most 500 mods are read, and a negative
                // count reads none.
                for (int j = 0; j < Math.min(modCount, 500); j++) {
                    ModSummary mod = new ModSummary();
                    mod.fileName = buf.m_130136_(256);
                    mod.modId = buf.m_130136_(128);
                    mod.modName = buf.m_130136_(128);
                    mod.modVersion = buf.m_130136_(64);
                    mod.sha256Hash = buf.m_130136_(64);
                    mod.riskLevel = buf.readInt();
                    mod.riskReason = buf.m_130136_(256);
                    player.mods.add(mod);
                }

                players.add(player);
            }

            return new PlayerListResponsePacket(players);
        }

        public static void handle(PlayerListResponsePacket msg, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                // This runs only on the client, where the decoded list goes on to the admin
                // screen.
                DistExecutor.safeRunWhenOn(Dist.CLIENT, () ->
                    () -> ClientScreenHandler.receivePlayerData(msg.getPlayers()));
            });
            ctx.get().setPacketHandled(true);
        }
    }

    // ==========================================
    // Client → Server: Pedir lista de jugadores
    // ==========================================
    public static class PlayerListRequestPacket {
        public static void encode(PlayerListRequestPacket msg, FriendlyByteBuf buf) {}

        public static PlayerListRequestPacket decode(FriendlyByteBuf buf) {
            return new PlayerListRequestPacket();
        }

        public static void handle(PlayerListRequestPacket msg, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer sender = ctx.get().getSender();
                // With no sending player on the context, the request is dropped.
                if (sender == null) return;
                // Senders who fail the level-2 check get a warning logged under their name; the
                // action handlers below drop such senders silently instead.
                if (!sender.m_20310_(2)) {
                    HackDetectedMod.LOGGER.warn("[INDL-HACK] Non-OP {} tried to access admin GUI",
                        sender.m_7755_().getString());
                    return;
                }

                Map<UUID, PlayerModData.PlayerManifest> allData = PlayerModData.getAllPlayerData();

                PlayerListResponsePacket response = new PlayerListResponsePacket(allData);
                // reply sends the response back to the client that asked, using the same context.
                NetworkHandler.CHANNEL.reply(response, ctx.get());
            });
            ctx.get().setPacketHandled(true);
        }
    }

    // ==========================================
    // Client → Server: Add/Remove from whitelist
    // ==========================================
    public static class WhitelistActionPacket {
        /**
         * The hash travels with a 64-character limit, the length of a SHA-256 digest written in
         * hex.
         */
        private final String modHash;
        private final String modName;
        private final boolean add; // true = add to whitelist, false = remove from whitelist

        public WhitelistActionPacket(String modHash, String modName, boolean add) {
            this.modHash = modHash;
            this.modName = modName;
            this.add = add;
        }

        public static void encode(WhitelistActionPacket msg, FriendlyByteBuf buf) {
            buf.m_130072_(msg.modHash, 64);
            buf.m_130072_(msg.modName, 128);
            buf.writeBoolean(msg.add);
        }

        public static WhitelistActionPacket decode(FriendlyByteBuf buf) {
            return new WhitelistActionPacket(
                buf.m_130136_(64),
                buf.m_130136_(128),
                buf.readBoolean()
            );
        }

        public static void handle(WhitelistActionPacket msg, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer sender = ctx.get().getSender();
                if (sender == null || !sender.m_20310_(2)) {
                    return;
                }

                // Adding to the whitelist also removes the hash from the blacklist database, so
                // one hash does not sit on both lists; BlacklistActionPacket does the reverse.
                if (msg.add) {
                    ServerWhitelist.addManualWhitelist(msg.modHash, msg.modName);
                    HackModDatabase.removeHash(msg.modHash); // Quitar de blacklist si estaba
                    HackDetectedMod.LOGGER.info("[INDL-HACK] {} added '{}' to whitelist",
                        sender.m_7755_().getString(), msg.modName);
                } else {
                    // Removal only touches the manual whitelist and does not put the hash back on
                    // the blacklist.
                    ServerWhitelist.removeManualWhitelist(msg.modHash);
                    HackDetectedMod.LOGGER.info("[INDL-HACK] {} removed '{}' from whitelist",
                        sender.m_7755_().getString(), msg.modName);
                }

                // Recalcular niveles de riesgo
                PlayerModData.reclassifyAll();

                // Enviar datos actualizados
                Map<UUID, PlayerModData.PlayerManifest> allData = PlayerModData.getAllPlayerData();
                // The reply is built after reclassifyAll, so the admin sees the recalculated risk
                // levels straight away.
                PlayerListResponsePacket response = new PlayerListResponsePacket(allData);
                NetworkHandler.CHANNEL.reply(response, ctx.get());
            });
            ctx.get().setPacketHandled(true);
        }
    }

    // ==========================================
    // Client → Server: Add/Remove from blacklist
    // ==========================================
    public static class BlacklistActionPacket {
        private final String modHash;
        private final String modName;
        private final boolean add; // true = add to blacklist, false = remove from blacklist

        public BlacklistActionPacket(String modHash, String modName, boolean add) {
            this.modHash = modHash;
            this.modName = modName;
            this.add = add;
        }

        public static void encode(BlacklistActionPacket msg, FriendlyByteBuf buf) {
            buf.m_130072_(msg.modHash, 64);
            buf.m_130072_(msg.modName, 128);
            buf.writeBoolean(msg.add);
        }

        public static BlacklistActionPacket decode(FriendlyByteBuf buf) {
            return new BlacklistActionPacket(
                buf.m_130136_(64),
                buf.m_130136_(128),
                buf.readBoolean()
            );
        }

        public static void handle(BlacklistActionPacket msg, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer sender = ctx.get().getSender();
                if (sender == null || !sender.m_20310_(2)) {
                    return;
                }

                if (msg.add) {
                    // The hash is blacklisted first and then removed from the manual whitelist,
                    // the mirror image of the whitelist handler.
                    HackModDatabase.addHash(msg.modHash, msg.modName);
                    ServerWhitelist.removeManualWhitelist(msg.modHash); // Quitar de whitelist si estaba
                    // Only the first 8 characters of the hash are logged; Math.min handles shorter
                    // hashes, so a 3-character hash is logged whole.
                    HackDetectedMod.LOGGER.info("[INDL-HACK] {} blacklisted '{}' ({})",
                        sender.m_7755_().getString(), msg.modName,
                        msg.modHash.substring(0, Math.min(8, msg.modHash.length())));
                } else {
                    // Removal only touches the blacklist database and leaves the whitelist
                    // unchanged.
                    HackModDatabase.removeHash(msg.modHash);
                    HackDetectedMod.LOGGER.info("[INDL-HACK] {} removed '{}' from blacklist",
                        sender.m_7755_().getString(), msg.modName);
                }

                // Recalcular niveles de riesgo
                PlayerModData.reclassifyAll();

                // Enviar datos actualizados
                Map<UUID, PlayerModData.PlayerManifest> allData = PlayerModData.getAllPlayerData();
                // As in the whitelist handler, the reply follows reclassification so the screen
                // shows updated risk levels.
                PlayerListResponsePacket response = new PlayerListResponsePacket(allData);
                NetworkHandler.CHANNEL.reply(response, ctx.get());
            });
            ctx.get().setPacketHandled(true);
        }
    }

    // ==========================================
    // Client → Server: Kick player action
    // ==========================================
    public static class KickPlayerPacket {
        private final UUID targetUUID;

        public KickPlayerPacket(UUID targetUUID) {
            this.targetUUID = targetUUID;
        }

        /**
         * Only the target UUID is sent; the handler finds the player on the server.
         */
        public static void encode(KickPlayerPacket msg, FriendlyByteBuf buf) {
            buf.m_130077_(msg.targetUUID);
        }

        public static KickPlayerPacket decode(FriendlyByteBuf buf) {
            return new KickPlayerPacket(buf.m_130259_());
        }

        public static void handle(KickPlayerPacket msg, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer sender = ctx.get().getSender();
                if (sender == null || !sender.m_20310_(2)) {
                    return;
                }

                // The target is looked up through m_20194_().m_6846_().m_11259_. A null result
                // makes the request a silent no-op: no kick and no log line.
                ServerPlayer target = sender.m_20194_().m_6846_().m_11259_(msg.targetUUID);
                if (target != null) {
                    // The leading §c is a legacy Minecraft formatting code applied to the kick
                    // message.
                    target.f_8906_.m_9942_(Component.m_237113_("§c[INDL-HACK] Expulsado por un administrador"));
                    HackDetectedMod.LOGGER.info("[INDL-HACK] {} kicked {} via admin GUI",
                        sender.m_7755_().getString(), target.m_7755_().getString());
                }
            });
            ctx.get().setPacketHandled(true);
        }
    }

    // ==========================================
    // Client → Server: Ban player action
    // ==========================================
    public static class BanPlayerPacket {
        private final UUID targetUUID;

        public BanPlayerPacket(UUID targetUUID) {
            this.targetUUID = targetUUID;
        }

        public static void encode(BanPlayerPacket msg, FriendlyByteBuf buf) {
            buf.m_130077_(msg.targetUUID);
        }

        public static BanPlayerPacket decode(FriendlyByteBuf buf) {
            return new BanPlayerPacket(buf.m_130259_());
        }

        public static void handle(BanPlayerPacket msg, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer sender = ctx.get().getSender();
                if (sender == null || !sender.m_20310_(2)) {
                    return;
                }

                ServerPlayer target = sender.m_20194_().m_6846_().m_11259_(msg.targetUUID);
                if (target != null) {
                    // The ban goes through BanManager.scheduleBan with a fixed reason string, and
                    // only for a target that the lookup found.
                    BanManager.scheduleBan(target, "Baneado por admin via GUI");
                    HackDetectedMod.LOGGER.info("[INDL-HACK] {} banned {} via admin GUI",
                        sender.m_7755_().getString(), target.m_7755_().getString());
                }
            });
            ctx.get().setPacketHandled(true);
        }
    }

    // ==========================================
    // Client → Server: Force scan on player
    // ==========================================
    public static class ForceScanPlayerPacket {
        private final UUID targetUUID;

        public ForceScanPlayerPacket(UUID targetUUID) {
            this.targetUUID = targetUUID;
        }

        public static void encode(ForceScanPlayerPacket msg, FriendlyByteBuf buf) {
            buf.m_130077_(msg.targetUUID);
        }

        public static ForceScanPlayerPacket decode(FriendlyByteBuf buf) {
            return new ForceScanPlayerPacket(buf.m_130259_());
        }

        public static void handle(ForceScanPlayerPacket msg, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer sender = ctx.get().getSender();
                if (sender == null || !sender.m_20310_(2)) {
                    return;
                }

                ServerPlayer target = sender.m_20194_().m_6846_().m_11259_(msg.targetUUID);
                if (target != null) {
                    // Enviar solicitud de scan al cliente objetivo
                    NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> target),
                        new ScanRequestPacket("Admin forced scan via GUI"));
                    HackDetectedMod.LOGGER.info("[INDL-HACK] {} forced scan on {} via admin GUI",
                        sender.m_7755_().getString(), target.m_7755_().getString());
                }
            });
            ctx.get().setPacketHandled(true);
        }
    }

    // ==========================================
    // Client-side handler helper
    // ==========================================
    public static class ClientScreenHandler {

        /**
         * Abre la pantalla de administración en el cliente
         */
        public static void openAdminScreen() {
            // Called only through DistExecutor on the client, from the main-thread work queued by
            // OpenAdminScreenPacket.
            AdminScreen.open();
        }

        /**
         * Recibe los datos de jugadores y actualiza la pantalla si está abierta
         */
        public static void receivePlayerData(List<PlayerListResponsePacket.PlayerSummary> players) {
            // Receives the list on the main thread because the response handler queued it with
            // enqueueWork.
            AdminScreen.receivePlayerData(players);
        }
    }
}
