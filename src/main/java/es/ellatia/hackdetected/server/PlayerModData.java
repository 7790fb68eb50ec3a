/*
 * Keeps the latest mod manifest each player reported, keyed by UUID, with server-wide sets of
 * server mod hashes, whitelisted hashes and whitelisted names that feed TrustClassifier.
 * setPlayerMods replaces a player's whole manifest and computes its overall level. reclassifyAll
 * runs TrustClassifier.classify again on every stored mod with the current sets, then recomputes
 * each overall level. The set setters copy their input, but the getters return the stored set
 * itself. Nothing here is persisted, and in this class the sets take effect only through
 * reclassifyAll.
 */
package es.ellatia.hackdetected.server;

import es.ellatia.hackdetected.HackDetectedMod;
import es.ellatia.hackdetected.detection.IntegrityManifest;
import es.ellatia.hackdetected.detection.TrustClassifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory store for player mod manifests.
 * Stores the full mod list per player for inspection on demand.
 */
public class PlayerModData {

    /**
     * Manifest data for a single player.
     */
    public static class PlayerManifest {
        public String playerName;
        public UUID playerUUID;
        public List<IntegrityManifest.ModEntry> mods;
        public List<String> unknownClasses;
        public int overallLevel;
        public long receivedAt;

        /**
         * Empty lists, LEVEL_SERVER_CORE and the current time are only starting values;
         * setPlayerMods overwrites all of them.
         */
        public PlayerManifest(String playerName, UUID playerUUID) {
            this.playerName = playerName;
            this.playerUUID = playerUUID;
            this.mods = new ArrayList<>();
            this.unknownClasses = new ArrayList<>();
            this.overallLevel = TrustClassifier.LEVEL_SERVER_CORE;
            this.receivedAt = System.currentTimeMillis();
        }
    }

    // Thread-safe map: playerUUID -> manifest
    private static final Map<UUID, PlayerManifest> playerData = new ConcurrentHashMap<>();

    // Server mod hashes for classification
    private static Set<String> serverModHashes = new HashSet<>();

    // Whitelist data
    private static Set<String> whitelistHashes = new HashSet<>();
    /**
     * Passed with the two hash sets to TrustClassifier.classify in reclassifyAll.
     */
    private static Set<String> whitelistNames = new HashSet<>();

    /**
     * Initializes the player data store.
     */
    public static void initialize() {
        // Only the manifests are cleared; server hashes and whitelist sets are kept.
        playerData.clear();
        HackDetectedMod.LOGGER.info("[INDL-HACK] PlayerModData initialized");
    }

    /**
     * Records a player's mod manifest.
     */
    public static void setPlayerMods(UUID playerUUID, String playerName,
                                      List<IntegrityManifest.ModEntry> mods,
                                      List<String> unknownClasses) {
        // The lists are stored as given, not copied, and overallLevel is derived from mods alone;
        // unknownClasses does not feed it.
        PlayerManifest manifest = new PlayerManifest(playerName, playerUUID);
        manifest.mods = mods;
        manifest.unknownClasses = unknownClasses;
        manifest.overallLevel = TrustClassifier.getOverallLevel(mods);
        manifest.receivedAt = System.currentTimeMillis();

        // put replaces any earlier manifest for this UUID completely.
        playerData.put(playerUUID, manifest);
    }

    /**
     * Gets the manifest for a specific player.
     */
    public static PlayerManifest getPlayerManifest(UUID playerUUID) {
        // Null when the player has sent no manifest or has been removed.
        return playerData.get(playerUUID);
    }

    /**
     * Removes a player's data.
     */
    public static void removePlayer(UUID playerUUID) {
        // Does nothing when there is no entry.
        playerData.remove(playerUUID);
    }

    /**
     * Gets all player data as a read-only view.
     */
    public static Map<UUID, PlayerManifest> getAllPlayerData() {
        // The read-only view follows later changes to the map, but the manifests inside it can
        // still be changed.
        return Collections.unmodifiableMap(playerData);
    }

    /**
     * Gets the number of players with mod data.
     */
    public static int getPlayerCount() {
        return playerData.size();
    }

    // --- Server mod hashes ---

    public static void setServerModHashes(Set<String> hashes) {
        // Copying keeps later changes to the caller's set out of the stored one.
        serverModHashes = new HashSet<>(hashes);
        HackDetectedMod.LOGGER.info("[INDL-HACK] Server mod hashes set: {} mods", hashes.size());
    }

    public static Set<String> getServerModHashes() {
        // Returns the stored set itself, not a copy.
        return serverModHashes;
    }

    // --- Whitelist ---

    public static void setWhitelistHashes(Set<String> hashes) {
        whitelistHashes = new HashSet<>(hashes);
    }

    public static Set<String> getWhitelistHashes() {
        return whitelistHashes;
    }

    public static void setWhitelistNames(Set<String> names) {
        whitelistNames = new HashSet<>(names);
    }

    public static Set<String> getWhitelistNames() {
        return whitelistNames;
    }

    public static void addWhitelistHash(String hash) {
        // Changes the current set in place; stored manifests keep their old classification until
        // reclassifyAll runs.
        whitelistHashes.add(hash);
    }

    public static void removeWhitelistHash(String hash) {
        whitelistHashes.remove(hash);
    }

    /**
     * Re-classifies all players' mods against the current server hashes and whitelist.
     */
    public static void reclassifyAll() {
        // Iterating the ConcurrentHashMap values does not lock; a manifest put in during the loop
        // may or may not be visited.
        for (PlayerManifest manifest : playerData.values()) {
            for (IntegrityManifest.ModEntry mod : manifest.mods) {
                // The return value of classify is not used here; only the overall level below is
                // recomputed from the same entries.
                TrustClassifier.classify(mod, serverModHashes, whitelistHashes, whitelistNames);
            }
            manifest.overallLevel = TrustClassifier.getOverallLevel(manifest.mods);
        }
        HackDetectedMod.LOGGER.info("[INDL-HACK] Reclassified all players ({} total)", playerData.size());
    }
}
