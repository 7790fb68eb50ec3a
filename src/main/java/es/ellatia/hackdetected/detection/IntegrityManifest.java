/*
 * Builds a list of ModEntry records for every .jar or .zip file directly inside the "mods" folder
 * of the working directory. Each file is hashed with SHA-256 and, when enabled, passed to
 * JarAnalyzer; a usable ScanCache result is reused instead of rescanning. After the file pass, it
 * can also match JVM package names against configured prefixes. Results live in static fields:
 * getManifest generates them lazily on first use, and regenerate resets them and scans again.
 * Config values are read inside try blocks, so built-in defaults apply when the config cannot be
 * read.
 */
package es.ellatia.hackdetected.detection;

import es.ellatia.hackdetected.HackDetectedMod;
import es.ellatia.hackdetected.config.ModConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Integrity Manifest — [INDL-HACK]
 *
 * Scans /mods and generates SHA-256 hashes of each JAR/ZIP file.
 * Checks the JVM's loaded packages for suspicious packages.
 */
public class IntegrityManifest {

    /**
     * Represents a single mod's entry, including metadata extracted
     * from JAR analysis.
     */
    public static class ModEntry {
        /**
         * Holds the bare file name, without a directory.
         */
        public final String fileName;
        /**
         * Lowercase hex text as produced by computeSHA256, or whatever ScanCache returned for a
         * cached entry.
         */
        public final String sha256Hash;
        public final long fileSize;

        // Metadata from JarAnalyzer
        public String modId = "";
        public String modName = "";
        public String modVersion = "";
        public String modAuthors = "";
        public String modDescription = "";
        /**
         * Stays at this default for fresh entries when content scanning is disabled, because only
         * JarAnalyzer receives the entry before it is cached.
         */
        public int riskLevel = TrustClassifier.LEVEL_UNKNOWN_LOW;

        public String riskReason = "";
        public List<String> suspiciousFindings = new ArrayList<>();

        public ModEntry(String fileName, String sha256Hash, long fileSize) {
            this.fileName = fileName;
            this.sha256Hash = sha256Hash;
            this.fileSize = fileSize;
        }

        @Override
        public String toString() {
            // computeSHA256 always yields 64 characters, so the first 8 give a short, readable
            // prefix.
            return fileName + " [" + sha256Hash.substring(0, 8) + "...]"
                + " (" + modId + " v" + modVersion + ") Lvl=" + riskLevel;
        }
    }

    // Immutable list of all JAR files found in /mods
    private static List<ModEntry> cachedManifest = null;
    /**
     * Replaced rather than cleared; getUnknownClasses hands out this same list object.
     */
    private static List<String> unknownClasses = new ArrayList<>();
    /**
     * Only set at the end of a full scan, so the early-return paths keep the previous value, which
     * is 0 on a first run.
     */
    private static long manifestGenerationTime = 0;
    /**
     * Gates lazy generation in getManifest and is set on every path through generateManifest,
     * including the empty ones.
     */
    private static boolean isGenerated = false;

    /**
     * Generates the integrity manifest on demand.
     */
    public static void generateManifest() {
        long startTime = System.currentTimeMillis();
        HackDetectedMod.LOGGER.info("[INDL-HACK] === Generating Integrity Manifest (Pre-Load) ===");

        List<ModEntry> manifest = new ArrayList<>();

        // Resolved against the process working directory, not the Forge game directory.
        String userDir = System.getProperty("user.dir");
        File modsDir = new File(userDir, "mods");

        HackDetectedMod.LOGGER.info("[INDL-HACK] Scanning mods folder: {}", modsDir.getAbsolutePath());

        // Early exits leave a mutable empty list and skip the package check, so unknownClasses
        // keeps its previous content.
        if (!modsDir.exists() || !modsDir.isDirectory()) {
            HackDetectedMod.LOGGER.warn("[INDL-HACK] Mods folder not found!");
            cachedManifest = manifest;
            isGenerated = true;
            return;
        }

        File[] files = modsDir.listFiles();
        if (files == null || files.length == 0) {
            HackDetectedMod.LOGGER.info("[INDL-HACK] No files in mods folder");
            cachedManifest = manifest;
            isGenerated = true;
            return;
        }

        HackDetectedMod.LOGGER.info("[INDL-HACK] Found {} files in /mods", files.length);

        // Get max JAR size from config
        int maxSizeMB = 50;
        // A missing or unreadable config value leaves the 50 MB default.
        try {
            maxSizeMB = ModConfig.MAX_JAR_SIZE_MB.get();
        } catch (Exception ignored) {}

        for (File file : files) {
            if (!file.isFile()) continue;

            String name = file.getName().toLowerCase(Locale.ROOT);
            if (!name.endsWith(".jar") && !name.endsWith(".zip")) continue;

            // Check file size limit
            long sizeMB = file.length() / (1024 * 1024);
            // Integer division truncates, so a 52,428,800-byte file is exactly 50 MB and is kept
            // at the default limit, while a 53,477,376-byte file is 51 MB and is skipped; a limit
            // of 0 or less disables the check.
            if (maxSizeMB > 0 && sizeMB > maxSizeMB) {
                HackDetectedMod.LOGGER.debug("[INDL-HACK] Skipping {} ({}MB > {}MB limit)",
                    file.getName(), sizeMB, maxSizeMB);
                continue;
            }

            try {
                // Check scan cache first
                if (ScanCache.isCached(file)) {
                    // A file reported as cached but returning null falls through to a fresh hash
                    // and analysis.
                    ModEntry cached = ScanCache.getCachedResult(file);
                    if (cached != null) {
                        manifest.add(cached);
                        HackDetectedMod.LOGGER.debug("[INDL-HACK] Cached: {}", cached);
                        continue;
                    }
                }

                String hash = computeSHA256(file);
                ModEntry entry = new ModEntry(file.getName(), hash, file.length());

                // Perform JAR content analysis
                boolean scanContent = true;
                // Content analysis defaults to on if the config cannot be read.
                try {
                    scanContent = ModConfig.SCAN_JAR_CONTENT.get();
                } catch (Exception ignored) {}

                if (scanContent) {
                    JarAnalyzer.analyzeJar(file, entry);
                }

                // Cache the scan result
                ScanCache.cacheResult(file, entry);

                manifest.add(entry);
                HackDetectedMod.LOGGER.debug("[INDL-HACK] Indexed: {}", entry);

            } catch (Exception e) {
                HackDetectedMod.LOGGER.error("[INDL-HACK] Error processing {}: {}",
                    file.getName(), e.getMessage());
            }
        }

        // Check for suspicious loaded packages
        boolean checkClasses = true;
        try {
            checkClasses = ModConfig.CHECK_LOADED_CLASSES.get();
        } catch (Exception ignored) {}

        if (checkClasses) {
            // Runs only after the file loop, and only when the check is enabled; otherwise the old
            // list is kept.
            unknownClasses = indexLoadedClasses(manifest);
            HackDetectedMod.LOGGER.info("[INDL-HACK] Found {} potentially injected classes",
                unknownClasses.size());
        }

        // On a full scan, callers get a read-only list.
        cachedManifest = Collections.unmodifiableList(manifest);
        manifestGenerationTime = System.currentTimeMillis() - startTime;
        isGenerated = true;

        HackDetectedMod.LOGGER.info("[INDL-HACK] === Manifest generated: {} mods indexed in {}ms ===",
            manifest.size(), manifestGenerationTime);
    }

    /**
     * Returns the cached manifest, generating it first if needed.
     */
    public static List<ModEntry> getManifest() {
        if (!isGenerated) {
            generateManifest();
        }
        // Guards the case where generation was marked done while the manifest was null.
        return cachedManifest != null ? cachedManifest : Collections.emptyList();
    }

    /**
     * Returns list of potentially injected/suspicious packages found in the JVM.
     */
    public static List<String> getUnknownClasses() {
        return unknownClasses;
    }

    /**
     * Was the manifest generated?
     */
    public static boolean isGenerated() {
        return isGenerated;
    }

    /**
     * Time taken to generate the manifest in ms.
     */
    public static long getGenerationTime() {
        return manifestGenerationTime;
    }

    /**
     * Forces regeneration of the manifest.
     */
    public static void regenerate() {
        // Clearing the flag first makes generateManifest rebuild everything;
        // manifestGenerationTime is not reset here.
        isGenerated = false;
        cachedManifest = null;
        unknownClasses = new ArrayList<>();
        generateManifest();
    }

    /**
     * Computes SHA-256 hash of a file.
     */
    public static String computeSHA256(File file) throws IOException, NoSuchAlgorithmException {
        // Every Java platform must support SHA-256, so NoSuchAlgorithmException is not expected in
        // practice.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream fis = new FileInputStream(file)) {
            // Reading in 8 KB chunks keeps memory flat, however large the JAR is.
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) != -1) {
                digest.update(buffer, 0, bytesRead);
            }
        }
        byte[] hashBytes = digest.digest();
        StringBuilder sb = new StringBuilder();
        for (byte b : hashBytes) {
            // Each of the 32 digest bytes becomes two hex digits, for 64 characters in all; a byte
            // of -1 formats as "ff".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Checks the current JVM's loaded packages against the suspicious
     * package prefixes.
     */
    private static List<String> indexLoadedClasses(List<ModEntry> manifest) {
        List<String> unknown = new ArrayList<>();

        try {
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            // Without a context class loader, no packages are checked and an empty list is
            // returned.
            if (classLoader == null) return unknown;

            Package[] packages = Package.getPackages();
            List<? extends String> suspiciousPackages;
            try {
                suspiciousPackages = ModConfig.SUSPICIOUS_PACKAGES.get();
            } catch (Exception e) {
                // Used when the config list cannot be read.
                suspiciousPackages = List.of(
                    "net.wurstclient", "meteordevelopment.meteorclient",
                    "baritone", "net.ccbluex.liquidbounce"
                );
            }

            for (Package pkg : packages) {
                String pkgName = pkg.getName();
                for (String suspicious : suspiciousPackages) {
                    // A plain prefix test: "baritone" also matches "baritonex", and a package
                    // matching two prefixes is added twice.
                    if (pkgName.startsWith(suspicious)) {
                        unknown.add(pkgName);
                        HackDetectedMod.LOGGER.warn(
                            "[INDL] Suspicious loaded package detected: {}", pkgName);
                    }
                }
            }

        } catch (Exception e) {
            // Errors are logged, and the packages found before the failure are still returned.
            HackDetectedMod.LOGGER.error("[INDL] Error indexing loaded classes: {}", e.getMessage());
        }

        return unknown;
    }
}
