/*
 * Assigns each scanned mod entry a risk level from 1 to 5 with a reason text, folds a list of
 * entries into its worst level, and maps levels to display names and icons. classify tests in a
 * fixed order and stops at the first hit: known-hack hash, blacklisted name, server hash,
 * whitelisted hash, whitelisted name, earlier suspicious findings, then file-name keywords, with
 * level 3 for anything left. Because threat checks run first, a whitelisted mod whose hash or name
 * is blacklisted still ends at level 5.
 */
package es.ellatia.hackdetected.detection;

import es.ellatia.hackdetected.HackDetectedMod;
import es.ellatia.hackdetected.config.ModConfig;

import java.util.List;
import java.util.Locale;
import java.util.Set;

public class TrustClassifier {

    /**
     * Higher numbers mean higher risk; getOverallLevel depends on this order by taking the
     * maximum.
     */
    public static final int LEVEL_SERVER_CORE = 1;
    public static final int LEVEL_VERIFIED_CLIENT = 2;
    public static final int LEVEL_UNKNOWN_LOW = 3;
    public static final int LEVEL_UNKNOWN_HIGH = 4;
    public static final int LEVEL_CONFIRMED_THREAT = 5;

    public static void classify(IntegrityManifest.ModEntry entry,
                                 Set<String> serverModHashes,
                                 Set<String> whitelistHashes,
                                 Set<String> whitelistNames) {

        // The hash is lowercased before every lookup, so the sets passed in must hold lowercase
        // hashes to match.
        String hash = entry.sha256Hash.toLowerCase(Locale.ROOT);
        String fileNameLower = entry.fileName.toLowerCase(Locale.ROOT);
        String modIdLower = entry.modId.toLowerCase(Locale.ROOT);

        // Where the config can't be read, the hash database stays in use.
        boolean useHashDatabase;
        try {
            useHashDatabase = ModConfig.USE_HASH_DATABASE.get();
        } catch (Exception e) {
            useHashDatabase = true;
        }

        if (useHashDatabase && HackModDatabase.isKnownHack(hash)) {
            entry.riskLevel = LEVEL_CONFIRMED_THREAT;
            entry.riskReason = "Hash en blacklist: " + HackModDatabase.getHackName(hash);
            HackDetectedMod.LOGGER.warn("[INDL-HACK] LEVEL 5 - {}: {}", entry.fileName, entry.riskReason);
            return;
        }

        // An empty mod id is skipped, so a jar without readable metadata is judged here by its
        // file name alone.
        if (HackModDatabase.isBlacklistedName(fileNameLower) ||
            (!modIdLower.isEmpty() && HackModDatabase.isBlacklistedName(modIdLower))) {
            entry.riskLevel = LEVEL_CONFIRMED_THREAT;
            entry.riskReason = "Nombre en blacklist";
            HackDetectedMod.LOGGER.warn("[INDL-HACK] LEVEL 5 - {}: {}", entry.fileName, entry.riskReason);
            return;
        }

        // Null sets are skipped, so callers may pass null when no server list or whitelist exists.
        if (serverModHashes != null && serverModHashes.contains(hash)) {
            entry.riskLevel = LEVEL_SERVER_CORE;
            entry.riskReason = "Mod sincronizado con el servidor";
            return;
        }

        if (whitelistHashes != null && whitelistHashes.contains(hash)) {
            entry.riskLevel = LEVEL_VERIFIED_CLIENT;
            entry.riskReason = "Hash aprobado manualmente por admin";
            return;
        }

        // Names approved in the config match the file name or mod id, case-insensitive and
        // partial, as the blacklisted-name check reads them.
        if (whitelistNames != null) {
            for (String name : whitelistNames) {
                String nameLower = name.toLowerCase(Locale.ROOT);
                if (fileNameLower.contains(nameLower) || modIdLower.contains(nameLower)) {
                    entry.riskLevel = LEVEL_VERIFIED_CLIENT;
                    entry.riskReason = "Nombre aprobado en whitelist: " + name;
                    return;
                }
            }
        }

        // Findings come from the jar analysis that must run before classification; the reason
        // gives the count and only the first finding, e.g. three findings give "3 hallazgo(s)
        // sospechoso(s): " plus the first.
        if (!entry.suspiciousFindings.isEmpty()) {
            entry.riskLevel = LEVEL_UNKNOWN_HIGH;
            entry.riskReason = entry.suspiciousFindings.size() + " hallazgo(s) sospechoso(s): " +
                               entry.suspiciousFindings.get(0);
            HackDetectedMod.LOGGER.warn("[INDL-HACK] LEVEL 4 - {}: {}", entry.fileName, entry.riskReason);
            return;
        }

        String keywordMatch = checkFilenameKeywords(fileNameLower);
        if (keywordMatch != null) {
            entry.riskLevel = LEVEL_UNKNOWN_HIGH;
            entry.riskReason = "Keyword sospechosa en nombre: '" + keywordMatch + "'";
            HackDetectedMod.LOGGER.warn("[INDL-HACK] LEVEL 4 - {}: {}", entry.fileName, entry.riskReason);
            return;
        }

        entry.riskLevel = LEVEL_UNKNOWN_LOW;
        entry.riskReason = "Mod desconocido, sin indicios de riesgo";
    }

    public static int getOverallLevel(List<IntegrityManifest.ModEntry> entries) {
        // Starting at level 1 means an empty list reports Server Core.
        int worst = LEVEL_SERVER_CORE;
        for (IntegrityManifest.ModEntry entry : entries) {
            if (entry.riskLevel > worst) worst = entry.riskLevel;
        }
        return worst;
    }

    public static String getLevelName(int level) {
        switch (level) {
            case LEVEL_SERVER_CORE: return "Server Core";
            case LEVEL_VERIFIED_CLIENT: return "Verified Client";
            case LEVEL_UNKNOWN_LOW: return "Unknown (Low Risk)";
            case LEVEL_UNKNOWN_HIGH: return "Unknown (HIGH RISK)";
            case LEVEL_CONFIRMED_THREAT: return "CONFIRMED THREAT";
            default: return "Unknown";
        }
    }

    public static String getLevelIcon(int level) {
        switch (level) {
            case LEVEL_SERVER_CORE:      return "●";
            case LEVEL_VERIFIED_CLIENT:  return "✔";
            case LEVEL_UNKNOWN_LOW:      return "○";
            case LEVEL_UNKNOWN_HIGH:     return "⚠";
            case LEVEL_CONFIRMED_THREAT: return "☠";
            default: return "?";
        }
    }

    /**
     * Returns the first configured keyword, in list order, contained in the name; with no readable
     * config there is no fallback list, so this check is skipped and null is returned.
     */
    private static String checkFilenameKeywords(String fileNameLower) {
        List<? extends String> keywords;
        try {
            keywords = ModConfig.BLACKLIST_KEYWORDS.get();
        } catch (Exception e) {
            return null;
        }

        for (String keyword : keywords) {
            if (fileNameLower.contains(keyword.toLowerCase(Locale.ROOT))) {
                return keyword;
            }
        }
        return null;
    }
}
