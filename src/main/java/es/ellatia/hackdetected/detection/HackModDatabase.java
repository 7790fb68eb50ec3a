/*
 * Keeps two static in-memory blacklists, backed by two text files in a "hackdetected" folder under
 * the Forge config directory: a map from lowercase 64-character hash strings to mod names, and a
 * set of lowercase name fragments. initialize must run first because it sets both file paths;
 * until then, loads and saves return without touching disk. Lookups lowercase their argument, so
 * matching ignores case. Each add or remove rewrites the whole matching file from memory, keeping
 * only the fixed header lines and the current entries. reload clears both collections and reads
 * the files again.
 */
package es.ellatia.hackdetected.detection;

import es.ellatia.hackdetected.HackDetectedMod;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Local Hack Mod Database — [INDL-HACK]
 * 
 * Maintains a local database of known hack mod SHA-256 hashes and names.
 * Files are generated on first run and can be edited by hand.
 * 
 * blacklist_hashes.txt → SHA-256 hashes of known hack mods
 * blacklist_names.txt  → Known hack mod names (case-insensitive partial match)
 */
public class HackModDatabase {

    /**
     * Keys are lowercase and, when loaded from disk, exactly 64 characters long; values are
     * display names, or "Unknown" for lines that had no '=' part.
     */
    private static final Map<String, String> knownHashes = new HashMap<>();
    /**
     * Every writer shown stores entries lowercased, so they can be compared directly against a
     * lowercased mod name.
     */
    private static final Set<String> blacklistedNames = new HashSet<>();

    /**
     * Both paths stay null until initialize succeeds, and every load and save method returns early
     * while they are null.
     */
    private static Path hashFilePath;
    private static Path namesFilePath;

    /**
     * Initializes the database, creating files if they don't exist.
     */
    public static void initialize() {
        try {
            Path configDir = FMLPaths.CONFIGDIR.get().resolve("hackdetected");
            Files.createDirectories(configDir);

            hashFilePath = configDir.resolve("blacklist_hashes.txt");
            namesFilePath = configDir.resolve("blacklist_names.txt");

            // If the hash file is missing, an example file containing only comments is written and
            // nothing is loaded; if the names file is missing, the default names are written and
            // then loaded.
            loadHashFile();
            loadNamesFile();

            HackDetectedMod.LOGGER.info("[INDL-HACK] Hack mod database: {} hashes, {} names loaded",
                knownHashes.size(), blacklistedNames.size());
        } catch (IOException e) {
            // If createDirectories throws, the paths are never assigned, so both lists stay empty
            // and later adds change memory only.
            HackDetectedMod.LOGGER.error("[INDL-HACK] Failed to initialize hack mod database: {}", e.getMessage());
        }
    }

    /**
     * Checks if a SHA-256 hash matches a known hack mod.
     */
    public static boolean isKnownHack(String sha256Hash) {
        // The argument is lowercased before lookup, so an uppercase hex digest matches a stored
        // lowercase key; a null argument throws NullPointerException.
        return knownHashes.containsKey(sha256Hash.toLowerCase(Locale.ROOT));
    }

    /**
     * Gets the name of the hack mod for a given hash (if known).
     */
    public static String getHackName(String sha256Hash) {
        // Returns "Unknown Hack" for an absent hash, which differs from the "Unknown" the loader
        // stores for a hash listed without a name.
        return knownHashes.getOrDefault(sha256Hash.toLowerCase(Locale.ROOT), "Unknown Hack");
    }

    /**
     * Checks if a mod name matches any blacklisted name (partial match).
     */
    public static boolean isBlacklistedName(String modName) {
        // Substring match: "Meteor-Client-0.5" lowercases to "meteor-client-0.5", which contains
        // the entry "meteor-client", so it returns true; likewise, any name containing "impact"
        // matches.
        String nameLower = modName.toLowerCase(Locale.ROOT);
        for (String blacklisted : blacklistedNames) {
            if (nameLower.contains(blacklisted.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a hash to the database.
     */
    public static void addHash(String sha256Hash, String modName) {
        // No 64-character check is made here, so a key of any other length is kept in memory and
        // saved, but the loader skips it on the next load.
        knownHashes.put(sha256Hash.toLowerCase(Locale.ROOT), modName);
        // Saving straight away rewrites the whole hash file from the map.
        saveHashFile();
    }

    /**
     * Adds a blacklisted name.
     */
    public static void addBlacklistedName(String name) {
        blacklistedNames.add(name.toLowerCase(Locale.ROOT));
        saveNamesFile();
    }

    /**
     * Removes a hash from the database.
     */
    public static void removeHash(String sha256Hash) {
        knownHashes.remove(sha256Hash.toLowerCase(Locale.ROOT));
        saveHashFile();
    }

    /**
     * Removes a blacklisted name.
     */
    public static void removeBlacklistedName(String name) {
        blacklistedNames.remove(name.toLowerCase(Locale.ROOT));
        saveNamesFile();
    }

    /**
     * Gets the number of known hashes.
     */
    public static int getHashCount() {
        return knownHashes.size();
    }

    /**
     * Gets the number of blacklisted names.
     */
    public static int getNameCount() {
        return blacklistedNames.size();
    }

    /**
     * Reloads the database from files.
     */
    public static void reload() {
        // Clearing first makes lines deleted from the files disappear from memory instead of
        // lingering.
        knownHashes.clear();
        blacklistedNames.clear();
        loadHashFile();
        loadNamesFile();
        HackDetectedMod.LOGGER.info("[INDL-HACK] Database reloaded: {} hashes, {} names",
            knownHashes.size(), blacklistedNames.size());
    }

    // ========== File I/O ==========

    private static void loadHashFile() {
        // Returning right after creating the example file loads nothing, which matches the file's
        // content, since every line of the example is a comment.
        if (hashFilePath == null || !Files.exists(hashFilePath)) {
            createExampleHashFile();
            return;
        }

        try {
            List<String> lines = Files.readAllLines(hashFilePath);
            for (String line : lines) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;

                // Format: sha256hash=ModName
                String[] parts = line.split("=", 2);
                // With a split limit of 2, everything after the first '=' belongs to the name, so
                // "hash=Foo=Bar" yields the name "Foo=Bar".
                String hash = parts[0].trim().toLowerCase(Locale.ROOT);
                String name = parts.length > 1 ? parts[1].trim() : "Unknown";

                // 64 hex characters encode 256 bits; only the length is checked, so any
                // 64-character key is accepted.
                if (hash.length() == 64) { // Valid SHA-256 length
                    knownHashes.put(hash, name);
                }
            }
        } catch (IOException e) {
            HackDetectedMod.LOGGER.error("[INDL-HACK] Error reading hash file: {}", e.getMessage());
        }
    }

    /**
     * Each non-blank line that does not start with '#' is trimmed and lowercased as one whole
     * entry, inner spaces included.
     */
    private static void loadNamesFile() {
        // If the file is missing, the defaults are written to disk and then loaded.
        if (namesFilePath == null) return;
        if (!Files.exists(namesFilePath)) {
            createExampleNamesFile();
        }

        try {
            List<String> lines = Files.readAllLines(namesFilePath);
            for (String line : lines) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                blacklistedNames.add(line.toLowerCase(Locale.ROOT));
            }
        } catch (IOException e) {
            HackDetectedMod.LOGGER.error("[INDL-HACK] Error reading names file: {}", e.getMessage());
        }
    }

    private static void saveHashFile() {
        if (hashFilePath == null) return;
        try {
            List<String> lines = new ArrayList<>();
            lines.add("# [INDL-HACK] Hack Mod Database - SHA-256 Hashes");
            lines.add("# Format: sha256hash=ModName");
            lines.add("# Add known hack mod hashes here for Level 5 (Confirmed Threat) detection.");
            lines.add("");
            // HashMap iteration order is unspecified, so line order in the saved file can change
            // from one save to the next.
            knownHashes.forEach((hash, name) -> lines.add(hash + "=" + name));
            // Files.write with no options creates the file or truncates it, so any hand-written
            // comments beyond the fixed header are lost.
            Files.write(hashFilePath, lines);
        } catch (IOException e) {
            HackDetectedMod.LOGGER.error("[INDL-HACK] Error saving hash file: {}", e.getMessage());
        }
    }

    private static void saveNamesFile() {
        if (namesFilePath == null) return;
        try {
            List<String> lines = new ArrayList<>();
            lines.add("# [INDL-HACK] Blacklisted Mod Names");
            lines.add("# One name per line. Case-insensitive partial match.");
            lines.add("");
            // HashSet order is unspecified, so names are not written back in the order they were
            // read.
            blacklistedNames.forEach(lines::add);
            Files.write(namesFilePath, lines);
        } catch (IOException e) {
            HackDetectedMod.LOGGER.error("[INDL-HACK] Error saving names file: {}", e.getMessage());
        }
    }

    private static void createExampleHashFile() {
        if (hashFilePath == null) return;
        try {
            List<String> lines = new ArrayList<>();
            lines.add("# [INDL-HACK] Hack Mod Database - SHA-256 Hashes");
            lines.add("# Format: sha256hash=ModName");
            lines.add("# Add known hack mod hashes here for Level 5 (Confirmed Threat) detection.");
            lines.add("# Example:");
            // The example line starts with '#', so the loader ignores it.
            lines.add("# a1b2c3d4e5f6...=Wurst Client 7.35");
            lines.add("");
            Files.write(hashFilePath, lines);
        } catch (IOException e) {
            HackDetectedMod.LOGGER.error("[INDL-HACK] Error creating hash file: {}", e.getMessage());
        }
    }

    private static void createExampleNamesFile() {
        if (namesFilePath == null) return;
        try {
            List<String> lines = new ArrayList<>();
            lines.add("# [INDL-HACK] Blacklisted Mod Names");
            lines.add("# One name per line. Case-insensitive partial match.");
            lines.add("# These mods will be classified as Level 5 (Confirmed Threat).");
            lines.add("");
            // These defaults are read back straight away by loadNamesFile and matched as
            // substrings.
            lines.add("wurst");
            lines.add("meteor-client");
            lines.add("impact");
            lines.add("aristois");
            lines.add("huzuni");
            lines.add("sigma");
            lines.add("liquidbounce");
            lines.add("nodus");
            lines.add("wolfram");
            lines.add("rusherhack");
            lines.add("salhack");
            lines.add("phobos");
            lines.add("future-client");
            Files.write(namesFilePath, lines);
        } catch (IOException e) {
            HackDetectedMod.LOGGER.error("[INDL-HACK] Error creating names file: {}", e.getMessage());
        }
    }

    /**
     * Returns the list of blacklisted names (unmodifiable).
     */
    public static Set<String> getBlacklistedNames() {
        // Returns a read-only view, so callers see later adds and removes but cannot change the
        // set.
        return Collections.unmodifiableSet(blacklistedNames);
    }

    /**
     * Returns the map of known hashes (unmodifiable).
     */
    public static Map<String, String> getKnownHashes() {
        return Collections.unmodifiableMap(knownHashes);
    }
}
