/*
 * Carries a client's list of mods and unknown classes to the server and acts on it there. On the
 * client, fromManifest copies IntegrityManifest entries into ModEntryData with cleaned,
 * length-capped strings. encode then serialises them with a DataOutputStream, GZIP-compresses the
 * bytes and writes them behind an int length, dropping trailing mods until the blob fits. On the
 * server, decode reverses this under size and count caps. handle then rate-limits the report,
 * validates each hash, reclassifies each entry with TrustClassifier and stores the result in
 * PlayerModData. It passes the levels to processResults, which logs, notifies admins and may
 * punish, depending on config.
 */
package es.ellatia.hackdetected.network;

import es.ellatia.hackdetected.HackDetectedMod;
import es.ellatia.hackdetected.config.ModConfig;
import es.ellatia.hackdetected.detection.IntegrityManifest;
import es.ellatia.hackdetected.detection.TrustClassifier;
import es.ellatia.hackdetected.server.AdminNotifier;
import es.ellatia.hackdetected.server.BanManager;
import es.ellatia.hackdetected.server.LogManager;
import es.ellatia.hackdetected.server.PlayerModData;
import es.ellatia.hackdetected.server.StatsManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * SERVERBOUND Packet: Client → Server
 * Contains the compressed manifest of client mods
 * and unknown injected classes.
 */
public class ManifestReportPacket {

    /**
     * These caps are applied on both sides: encode writes at most this many items and decode reads
     * at most this many, so a count above the cap is clamped.
     */
    private static final int MAX_MODS = 500;
    private static final int MAX_STRING_LENGTH = 128;
    private static final int MAX_UNKNOWN_CLASSES = 50;
    /**
     * Per-mod cap on findings; extra findings are dropped, not merged.
     */
    private static final int MAX_FINDINGS = 10;
    private static final int MAX_DECOMPRESSED_SIZE = 1024 * 1024; // 1MB max after decompression (anti zip bomb)
    /**
     * encode keeps shrinking its mod list until the compressed blob is at or under this size.
     */
    private static final int MAX_COMPRESSED_SIZE = 32000; // the largest manifest decode accepts

    // Valid SHA-256 hash pattern
    private static final Pattern SHA256_PATTERN = Pattern.compile("^[a-f0-9]{64}$");

    /**
     * Both lists are stored as given. fromManifest and decode pass newly built lists, while
     * encode's shrink step passes a subList view of the caller's list.
     */
    private final List<ModEntryData> modEntries;
    private final List<String> unknownClasses;

    /**
     * Lightweight DTO for mod entry data in packets
     */
    public static class ModEntryData {
        /**
         * Filled by fromManifest or decode. Both paths yield non-null strings: sanitize maps null
         * to "" and readString never returns null.
         */
        public String fileName;
        public String sha256Hash;
        public long fileSize;
        public String modId;
        public String modName;
        public String modVersion;
        public String modAuthors;
        public String modDescription;
        /**
         * Initialised here so fromManifest and decode can append without a null check.
         */
        public List<String> suspiciousFindings = new ArrayList<>();
    }

    public ManifestReportPacket(List<ModEntryData> modEntries, List<String> unknownClasses) {
        this.modEntries = modEntries;
        this.unknownClasses = unknownClasses;
    }

    /**
     * Build from detection manifest data
     */
    public static ManifestReportPacket fromManifest(List<IntegrityManifest.ModEntry> manifest,
                                                     List<String> unknownClasses) {
        List<ModEntryData> entries = new ArrayList<>();
        for (IntegrityManifest.ModEntry mod : manifest) {
            ModEntryData data = new ModEntryData();
            // Each string goes through sanitize with its own cap: 128 for file name, id and name,
            // 64 for hash, authors and description, and 32 for version. A 200-character
            // description is sent as its first 64 kept characters.
            data.fileName = sanitize(mod.fileName, MAX_STRING_LENGTH);
            data.sha256Hash = sanitize(mod.sha256Hash, 64); // SHA-256 is always 64 chars
            data.fileSize = mod.fileSize;
            data.modId = sanitize(mod.modId, MAX_STRING_LENGTH);
            data.modName = sanitize(mod.modName, MAX_STRING_LENGTH);
            data.modVersion = sanitize(mod.modVersion, 32);
            data.modAuthors = sanitize(mod.modAuthors, 64);
            data.modDescription = sanitize(mod.modDescription, 64);
            // Only the first MAX_FINDINGS findings are copied, each cut to 128 characters.
            for (int i = 0; i < Math.min(mod.suspiciousFindings.size(), MAX_FINDINGS); i++) {
                data.suspiciousFindings.add(sanitize(mod.suspiciousFindings.get(i), MAX_STRING_LENGTH));
            }
            entries.add(data);
        }

        List<String> sanitizedClasses = new ArrayList<>();
        // Only the first 50 unknown class names are kept; the rest are dropped.
        for (int i = 0; i < Math.min(unknownClasses.size(), MAX_UNKNOWN_CLASSES); i++) {
            sanitizedClasses.add(sanitize(unknownClasses.get(i), MAX_STRING_LENGTH));
        }

        return new ManifestReportPacket(entries, sanitizedClasses);
    }

    /**
     * Inside the GZIP stream the layout is: an int mod count; then, per mod, seven length-prefixed
     * strings with the long file size after the hash, an int finding count and the findings; then
     * an int class count and the class names. The outer buffer gets an int byte length and the
     * compressed bytes, or a lone 0 when an IOException occurs.
     */
    public static void encode(ManifestReportPacket msg, FriendlyByteBuf buf) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // Write mod entries
            int modCount = Math.min(msg.modEntries.size(), MAX_MODS);
            // The clamped count is written, so a list of 600 mods is sent as 500 entries, and
            // decode reads exactly that many.
            dos.writeInt(modCount);

            // The field order here must match decode's reads exactly, since nothing in the stream
            // marks where one field ends except the length prefixes.
            for (int i = 0; i < modCount; i++) {
                ModEntryData entry = msg.modEntries.get(i);
                writeString(dos, entry.fileName);
                writeString(dos, entry.sha256Hash);
                dos.writeLong(entry.fileSize);
                writeString(dos, entry.modId);
                writeString(dos, entry.modName);
                writeString(dos, entry.modVersion);
                writeString(dos, entry.modAuthors);
                writeString(dos, entry.modDescription);

                // Write findings
                int findingCount = Math.min(entry.suspiciousFindings.size(), MAX_FINDINGS);
                dos.writeInt(findingCount);
                for (int j = 0; j < findingCount; j++) {
                    writeString(dos, entry.suspiciousFindings.get(j));
                }
            }

            // Write unknown classes
            int classCount = Math.min(msg.unknownClasses.size(), MAX_UNKNOWN_CLASSES);
            dos.writeInt(classCount);
            for (int i = 0; i < classCount; i++) {
                writeString(dos, msg.unknownClasses.get(i));
            }

            dos.flush();
            byte[] rawData = baos.toByteArray();

            // GZIP compress
            ByteArrayOutputStream compressedBaos = new ByteArrayOutputStream();
            // Closing the GZIP stream through try-with-resources writes its trailer; reading
            // compressedBaos before the close would give an incomplete stream.
            try (GZIPOutputStream gzip = new GZIPOutputStream(compressedBaos)) {
                gzip.write(rawData);
            }
            byte[] compressedData = compressedBaos.toByteArray();
            // The retry count is modCount scaled by the ratio of the limit to the actual size,
            // computed in long. For example, 400 mods compressing to 40000 bytes retry with 400 *
            // 32000 / 40000 = 320. Since the size is over the limit, each retry has fewer mods, so
            // passes repeat until the blob fits or no mods remain. The unknown class list is
            // passed through unchanged, and with zero mods the blob is written whatever its size.
            if (compressedData.length > MAX_COMPRESSED_SIZE && modCount > 0) {
                // decode drops a larger manifest whole, so the last mods are left out until it fits
                encode(new ManifestReportPacket(msg.modEntries.subList(0,
                        (int) ((long) modCount * MAX_COMPRESSED_SIZE / compressedData.length)), msg.unknownClasses), buf);
                // The recursive call has already written the whole packet to buf, so this
                // oversized attempt must not be written too.
                return;
            }

            HackDetectedMod.LOGGER.debug("[INDL-HACK] Manifest packet: {}KB raw -> {}KB compressed ({} mods)",
                    rawData.length / 1024, compressedData.length / 1024, modCount);

            // Write compressed data
            buf.writeInt(compressedData.length);
            buf.writeBytes(compressedData);

        } catch (IOException e) {
            HackDetectedMod.LOGGER.error("[INDL-HACK] Error encoding manifest packet: {}", e.getMessage());
            // A lone 0 length makes decode return an empty manifest, since it rejects lengths of 0
            // or below.
            buf.writeInt(0);
        }
    }

    /**
     * Reads encode's layout back. Malformed input yields an empty manifest instead of an
     * exception. That covers a length outside 1 to 32000, more than 1 MB after inflating, and any
     * IOException such as a bad GZIP header or data that ends early.
     */
    public static ManifestReportPacket decode(FriendlyByteBuf buf) {
        try {
            int compressedLength = buf.readInt();
            // The length is checked before any array is allocated, so a claimed length cannot
            // force a buffer larger than 32000 bytes.
            if (compressedLength <= 0 || compressedLength > MAX_COMPRESSED_SIZE) {
                // Invalid packet - empty manifest
                return new ManifestReportPacket(new ArrayList<>(), new ArrayList<>());
            }

            byte[] compressedData = new byte[compressedLength];
            buf.readBytes(compressedData);

            // GZIP decompress with size limit (anti zip bomb)
            ByteArrayInputStream bais = new ByteArrayInputStream(compressedData);
            ByteArrayOutputStream decompressed = new ByteArrayOutputStream();

            // Inflating in 4096-byte chunks with a running total lets decode stop as soon as the
            // output passes 1 MB, without inflating the whole stream first.
            try (GZIPInputStream gzip = new GZIPInputStream(bais)) {
                byte[] buffer = new byte[4096];
                int bytesRead;
                int totalRead = 0;

                while ((bytesRead = gzip.read(buffer)) != -1) {
                    totalRead += bytesRead;
                    // The check runs before the chunk is appended, so decompressed never holds
                    // more than MAX_DECOMPRESSED_SIZE bytes.
                    if (totalRead > MAX_DECOMPRESSED_SIZE) {
                        HackDetectedMod.LOGGER.warn("[INDL-HACK] Manifest packet exceeded max decompressed size ({}B) - possible zip bomb!", MAX_DECOMPRESSED_SIZE);
                        return new ManifestReportPacket(new ArrayList<>(), new ArrayList<>());
                    }
                    decompressed.write(buffer, 0, bytesRead);
                }
            }

            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(decompressed.toByteArray()));

            // Read mod entries
            int modCount = Math.min(dis.readInt(), MAX_MODS);
            // Because the count above is clamped with Math.min, a negative count gives an empty
            // loop and a huge one reads at most 500 entries.
            List<ModEntryData> entries = new ArrayList<>();

            for (int i = 0; i < modCount; i++) {
                ModEntryData entry = new ModEntryData();
                entry.fileName = readString(dis);
                entry.sha256Hash = readString(dis);
                entry.fileSize = dis.readLong();
                entry.modId = readString(dis);
                entry.modName = readString(dis);
                entry.modVersion = readString(dis);
                entry.modAuthors = readString(dis);
                entry.modDescription = readString(dis);

                // Clamped the same way: a negative count reads no findings, and a larger one reads
                // at most 10.
                int findingCount = Math.min(dis.readInt(), MAX_FINDINGS);
                for (int j = 0; j < findingCount; j++) {
                    entry.suspiciousFindings.add(readString(dis));
                }
                entries.add(entry);
            }

            // Read unknown classes
            int classCount = Math.min(dis.readInt(), MAX_UNKNOWN_CLASSES);
            List<String> unknownClasses = new ArrayList<>();
            for (int i = 0; i < classCount; i++) {
                unknownClasses.add(readString(dis));
            }

            return new ManifestReportPacket(entries, unknownClasses);

        } catch (IOException e) {
            HackDetectedMod.LOGGER.error("[INDL-HACK] Error decoding manifest packet: {}", e.getMessage());
            return new ManifestReportPacket(new ArrayList<>(), new ArrayList<>());
        }
    }

    /**
     * Writes the UTF-8 byte length as a 16-bit prefix, then the bytes; null is written as an empty
     * string. For example, "Café" is 5 bytes in UTF-8 and goes out as the prefix 5 followed by
     * those bytes.
     */
    private static void writeString(DataOutputStream dos, String s) throws IOException {
        byte[] bytes = (s != null ? s : "").getBytes(StandardCharsets.UTF_8);
        dos.writeShort(bytes.length);
        dos.write(bytes);
    }

    private static String readString(DataInputStream dis) throws IOException {
        // The prefix is read as unsigned, giving 0 to 65535. readFully throws EOFException if
        // fewer bytes remain, and decode turns that into an empty manifest.
        int length = dis.readUnsignedShort();
        byte[] bytes = new byte[length];
        dis.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Process the manifest on SERVER side
     */
    public static void handle(ManifestReportPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The queued work runs on the server's main thread, so the rate check, storage and
        // punishment all happen there rather than on the network thread.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // Without a sender, nothing is checked or stored.
            if (player == null) return;

            // Rate limit check
            if (!RateLimiter.tryConsume(player.m_20148_())) {
                // tryConsume refuses a report when this key already had ten accepted reports, or
                // when the last accepted one is under 30 seconds old. A refused report is dropped
                // before any classification or storage.
                HackDetectedMod.LOGGER.warn("[INDL-HACK] Rate limited manifest from {}",
                        player.m_7755_().getString());
                return;
            }

            // These counts are the received ones, before any entry is skipped for a bad hash.
            HackDetectedMod.LOGGER.info("[INDL-HACK] Received manifest from {} ({} mods, {} unknown classes)",
                    player.m_7755_().getString(),
                    msg.modEntries.size(),
                    msg.unknownClasses.size());

            // Convert to ModEntry list with classification data
            List<IntegrityManifest.ModEntry> playerMods = new ArrayList<>();
            // An entry whose hash is null or not exactly 64 lower-case hex characters is logged
            // and skipped. It is then not classified, not stored and not part of the overall
            // level; an upper-case hash is skipped this way too.
            for (ModEntryData data : msg.modEntries) {
                // Validate hash format
                if (data.sha256Hash == null || !SHA256_PATTERN.matcher(data.sha256Hash).matches()) {
                    HackDetectedMod.LOGGER.warn("[INDL-HACK] Invalid hash from {}: '{}' for mod '{}'",
                            player.m_7755_().getString(), data.sha256Hash, data.fileName);
                    continue;
                }

                // The DTO carries no risk data, so each entry starts fresh and classify is given
                // the server's mod hashes and whitelists. processResults later reads riskLevel and
                // riskReason from these entries.
                IntegrityManifest.ModEntry entry = new IntegrityManifest.ModEntry(
                        data.fileName, data.sha256Hash, data.fileSize);
                entry.modId = data.modId;
                entry.modName = data.modName;
                entry.modVersion = data.modVersion;
                entry.modAuthors = data.modAuthors;
                entry.modDescription = data.modDescription;
                // The findings are copied into a new list so the entry does not share the DTO's
                // list.
                entry.suspiciousFindings = new ArrayList<>(data.suspiciousFindings);

                // Re-classify on server side
                TrustClassifier.classify(entry,
                        PlayerModData.getServerModHashes(),
                        PlayerModData.getWhitelistHashes(),
                        PlayerModData.getWhitelistNames());

                playerMods.add(entry);
            }

            // Store in player data
            PlayerModData.setPlayerMods(player.m_20148_(),
                    player.m_7755_().getString(), playerMods, msg.unknownClasses);

            // Record scan stats
            StatsManager.recordScan();

            // Check overall level and notify
            int overallLevel = TrustClassifier.getOverallLevel(playerMods);
            HackDetectedMod.LOGGER.info("[INDL-HACK] {} classified: Level {} ({})",
                    player.m_7755_().getString(),
                    overallLevel,
                    TrustClassifier.getLevelName(overallLevel));

            // Process results based on levels
            processResults(player, playerMods, overallLevel);
        });
        // The packet is marked handled right after queuing, before the queued work has run.
        ctx.get().setPacketHandled(true);
    }

    /**
     * Handle detection results based on trust levels
     */
    private static void processResults(ServerPlayer player,
                                        List<IntegrityManifest.ModEntry> mods,
                                        int overallLevel) {
        // One pass counts LEVEL_CONFIRMED_THREAT and LEVEL_UNKNOWN_HIGH entries, builds a "file
        // (reason)" label for each and records stats per hit. Entries at any other level take no
        // part here.
        int level4Count = 0;
        int level5Count = 0;
        List<String> threatNames = new ArrayList<>();
        List<String> suspectNames = new ArrayList<>();

        for (IntegrityManifest.ModEntry mod : mods) {
            if (mod.riskLevel == TrustClassifier.LEVEL_CONFIRMED_THREAT) {
                level5Count++;
                threatNames.add(mod.fileName + " (" + mod.riskReason + ")");
                StatsManager.recordDetection();
                StatsManager.recordLevel5();
            } else if (mod.riskLevel == TrustClassifier.LEVEL_UNKNOWN_HIGH) {
                level4Count++;
                suspectNames.add(mod.fileName + " (" + mod.riskReason + ")");
                StatsManager.recordDetection();
                StatsManager.recordLevel4();
            }
        }

        // Handle Level 5 (Blacklisted)
        if (level5Count > 0) {
            // If reading the config throws, KICK is used, so blacklisted mods lead to
            // handlePunishment by default. Any other value only logs and, if allowed, notifies.
            String responseLevel;
            try {
                responseLevel = ModConfig.RESPONSE_LEVEL_BLACKLISTED.get();
            } catch (Exception e) {
                responseLevel = "KICK";
            }

            // Always log Level 5 detections
            LogManager.logDetection(player, TrustClassifier.LEVEL_CONFIRMED_THREAT, threatNames);

            HackDetectedMod.LOGGER.warn("[INDL-HACK] LEVEL 5 THREAT: {} has {} blacklisted mod(s): {}",
                    player.m_7755_().getString(), level5Count, String.join(", ", threatNames));

            // At level 5, admins are notified whenever shouldNotify allows, whatever the response
            // level.
            if (shouldNotify()) {
                AdminNotifier.notifyThreat(player, threatNames, TrustClassifier.LEVEL_CONFIRMED_THREAT);
            }

            if ("KICK".equalsIgnoreCase(responseLevel)) {
                handlePunishment(player, threatNames);
            }
        }

        // Handle Level 4 (Suspect - Unknown)
        if (level4Count > 0) {
            // Falls back to NOTIFY. NOTIFY and KICK, compared without regard to case, both notify;
            // only KICK also punishes, and any other value just logs. This block runs
            // independently of the level 5 block, with its own list.
            String responseLevel;
            try {
                responseLevel = ModConfig.RESPONSE_LEVEL_UNKNOWN_HIGH.get();
            } catch (Exception e) {
                responseLevel = "NOTIFY";
            }

            // Log Level 4 detections
            LogManager.logDetection(player, TrustClassifier.LEVEL_UNKNOWN_HIGH, suspectNames);

            HackDetectedMod.LOGGER.warn("[INDL-HACK] LEVEL 4 SUSPECT: {} has {} suspicious mod(s): {}",
                    player.m_7755_().getString(), level4Count, String.join(", ", suspectNames));

            if ("NOTIFY".equalsIgnoreCase(responseLevel) || "KICK".equalsIgnoreCase(responseLevel)) {
                if (shouldNotify()) {
                    AdminNotifier.notifyThreat(player, suspectNames, TrustClassifier.LEVEL_UNKNOWN_HIGH);
                }
            }

            if ("KICK".equalsIgnoreCase(responseLevel)) {
                handlePunishment(player, suspectNames);
            }
        }

        // Player is clean
        if (level4Count == 0 && level5Count == 0 && overallLevel <= TrustClassifier.LEVEL_UNKNOWN_LOW) {
            // The clean message is logged only when both counts are zero and the overall level is
            // at most LEVEL_UNKNOWN_LOW. A player with neither count but a higher overall level
            // gets no message here.
            HackDetectedMod.LOGGER.info("[INDL-HACK] {} is clean ({} mods, all Level 1-3)",
                    player.m_7755_().getString(),
                    mods.size());
        }
    }

    /**
     * Handle punishment (kick or strike)
     */
    private static void handlePunishment(ServerPlayer player, List<String> modNames) {
        // If the config cannot be read, both flags default to true. With autoKick off nothing
        // happens. With strikes on, addStrike gets the comma-joined names; otherwise scheduleKick
        // gets the list and ACTION_DELAY_SECONDS, or 5 if that read fails.
        boolean autoKick;
        boolean useStrikes;
        try {
            autoKick = ModConfig.AUTO_KICK.get();
            useStrikes = ModConfig.USE_STRIKE_SYSTEM.get();
        } catch (Exception e) {
            autoKick = true;
            useStrikes = true;
        }

        if (!autoKick) return;

        if (useStrikes) {
            BanManager.addStrike(player, String.join(", ", modNames));
        } else {
            int delay;
            try {
                delay = ModConfig.ACTION_DELAY_SECONDS.get();
            } catch (Exception e) {
                delay = 5;
            }
            BanManager.scheduleKick(player, modNames, delay);
        }
    }

    /**
     * Returns true when the config value cannot be read, so admins are notified by default.
     */
    private static boolean shouldNotify() {
        try {
            return ModConfig.NOTIFY_ADMINS.get();
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Sanitize input strings (keeps printable ASCII, § and Spanish accented characters)
     */
    private static String sanitize(String input, int maxLength) {
        // Null becomes "", so every field sent is non-null.
        if (input == null) return "";
        // Removes each character outside printable ASCII and the listed extra characters, then
        // cuts the result to maxLength chars. For example, "Mod\tName™" becomes "ModName".
        String sanitized = input.replaceAll("[^\\x20-\\x7E§àáéíóúñÀÁÉÍÓÚÑüÜ¿¡]", "");
        if (sanitized.length() > maxLength) {
            sanitized = sanitized.substring(0, maxLength);
        }
        return sanitized;
    }
}
