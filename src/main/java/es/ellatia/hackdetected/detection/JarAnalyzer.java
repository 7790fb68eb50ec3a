package es.ellatia.hackdetected.detection;

import es.ellatia.hackdetected.HackDetectedMod;
import es.ellatia.hackdetected.config.ModConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

/**
 * Metadata files, class entries and the manifest are read from the jar, then blacklists are
 * applied to what was found. Every finding is added to entry.suspiciousFindings, and only strings
 * are stored.
 */
public class JarAnalyzer {

    /**
     * Analyze a JAR file and extract mod metadata + suspicious findings.
     */
    public static void analyzeJar(File jarFile, IntegrityManifest.ModEntry entry) {
        // The order of the steps matters. The manifest title fills modName only when the metadata
        // left it blank, and checkAuthor reads the modAuthors value that the metadata step set.
        // Any exception that escapes ends the scan, so the entry keeps only the results from
        // earlier steps.
        try (JarFile jar = new JarFile(jarFile)) {

            // 1. Read mod metadata files
            readModMetadata(jar, entry);

            // 2. Scan for suspicious class/package names
            scanClassNames(jar, entry);

            // 3. Check manifest for suspicious attributes
            checkManifest(jar, entry);

            // 4. Check author blacklist
            checkAuthor(entry);

        } catch (Exception e) {
            HackDetectedMod.LOGGER.debug("[INDL-HACK] Could not analyze JAR {}: {}", jarFile.getName(), e.getMessage());
        }
    }

    /**
     * Read mod metadata from mods.toml (Forge), mcmod.info, or fabric.mod.json.
     */
    private static void readModMetadata(JarFile jar, IntegrityManifest.ModEntry entry) {
        // Try Forge mods.toml
        var tomlEntry = jar.getJarEntry("META-INF/mods.toml");
        // The first file found wins, in this order: mods.toml, mcmod.info, fabric.mod.json. If
        // none is present, the metadata fields keep their previous values.
        if (tomlEntry != null) {
            readModsToml(jar, tomlEntry, entry);
            return;
        }

        // Try mcmod.info
        var infoEntry = jar.getJarEntry("mcmod.info");
        if (infoEntry != null) {
            readMcmodInfo(jar, infoEntry, entry);
            return;
        }

        // Try Fabric fabric.mod.json
        var fabricEntry = jar.getJarEntry("fabric.mod.json");
        if (fabricEntry != null) {
            readFabricMod(jar, fabricEntry, entry);
            return;
        }
    }

    /**
     * Parse mods.toml to extract modId, displayName, version, authors, description.
     */
    private static void readModsToml(JarFile jar, JarEntry tomlEntry, IntegrityManifest.ModEntry entry) {
        try (InputStream is = jar.getInputStream(tomlEntry);
             BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {

            // Read entire content for keyword checking
            String content = reader.lines().collect(Collectors.joining("\n"));

            // Simple TOML parsing (key = "value" or key='''value''')
            entry.modId = extractTomlValue(content, "modId");
            entry.modName = extractTomlValue(content, "displayName");
            entry.modVersion = extractTomlValue(content, "version");
            entry.modAuthors = extractTomlValue(content, "authors");
            entry.modDescription = extractTomlValue(content, "description");

            // Check for blacklisted keywords in the entire metadata
            checkMetadataKeywords(content, entry);

        } catch (Exception e) {
            HackDetectedMod.LOGGER.debug("[INDL-HACK] Error reading mods.toml from {}: {}", entry.fileName, e.getMessage());
        }
    }

    /**
     * Parse mcmod.info (JSON).
     */
    private static void readMcmodInfo(JarFile jar, JarEntry infoEntry, IntegrityManifest.ModEntry entry) {
        try (InputStream is = jar.getInputStream(infoEntry);
             BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {

            String content = reader.lines().collect(Collectors.joining("\n"));

            entry.modId = extractJsonValue(content, "modid");
            entry.modName = extractJsonValue(content, "name");
            entry.modVersion = extractJsonValue(content, "version");
            entry.modAuthors = extractJsonValue(content, "authorList");
            // The extract helpers return "" rather than null when a key is missing, so isEmpty is
            // enough to choose the fallback key.
            if (entry.modAuthors.isEmpty()) {
                entry.modAuthors = extractJsonValue(content, "authors");
            }
            entry.modDescription = extractJsonValue(content, "description");

            checkMetadataKeywords(content, entry);

        } catch (Exception e) {
            HackDetectedMod.LOGGER.debug("[INDL-HACK] Error reading mcmod.info from {}: {}", entry.fileName, e.getMessage());
        }
    }

    /**
     * Parse fabric.mod.json.
     */
    private static void readFabricMod(JarFile jar, JarEntry fabricEntry, IntegrityManifest.ModEntry entry) {
        try (InputStream is = jar.getInputStream(fabricEntry);
             BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {

            String content = reader.lines().collect(Collectors.joining("\n"));

            entry.modId = extractJsonValue(content, "id");
            entry.modName = extractJsonValue(content, "name");
            entry.modVersion = extractJsonValue(content, "version");
            entry.modAuthors = extractJsonValue(content, "authors");
            entry.modDescription = extractJsonValue(content, "description");

            checkMetadataKeywords(content, entry);

        } catch (Exception e) {
            HackDetectedMod.LOGGER.debug("[INDL-HACK] Error reading fabric.mod.json from {}: {}", entry.fileName, e.getMessage());
        }
    }

    /**
     * Scan class file names within the JAR for suspicious package/class names.
     */
    private static void scanClassNames(JarFile jar, IntegrityManifest.ModEntry entry) {
        List<? extends String> suspiciousClasses;
        List<? extends String> suspiciousPackages;

        try {
            suspiciousClasses = ModConfig.SUSPICIOUS_CLASSES.get();
            suspiciousPackages = ModConfig.SUSPICIOUS_PACKAGES.get();
        } catch (Exception e) {
            // Config not available, use fallback
            suspiciousClasses = List.of("KillAura", "Nuker", "SpeedHack", "FlyHack",
                "Xray", "ESP", "AimBot");
            suspiciousPackages = List.of("net.wurstclient", "meteordevelopment.meteorclient", "baritone");
        }

        // Limit the number of scanned entries
        int entriesScanned = 0;
        // Every jar entry counts toward this cap, not only .class files. Classes beyond the first
        // 10000 entries are never inspected.
        int maxEntries = 10000;

        Enumeration<JarEntry> entries = jar.entries();
        while (entries.hasMoreElements() && entriesScanned < maxEntries) {
            JarEntry jarEntry = entries.nextElement();
            entriesScanned++;

            String name = jarEntry.getName();

            // Only check .class files
            if (!name.endsWith(".class")) continue;

            // Convert path to package name
            String className = name.replace('/', '.').replace('\\', '.');
            // Remove .class extension
            if (className.endsWith(".class")) {
                // This strips the six characters of ".class". For example,
                // "a/b/Outer$KillAura.class" becomes "a.b.Outer$KillAura".
                className = className.substring(0, className.length() - 6);
            }

            // Check against suspicious packages
            for (String pkg : suspiciousPackages) {
                // This is a plain prefix test with no dot boundary, so "baritone" also matches a
                // package such as "baritonex".
                if (className.startsWith(pkg)) {
                    String finding = "Suspicious package: " + pkg + " (class: " + className + ")";
                    entry.suspiciousFindings.add(finding);
                    HackDetectedMod.LOGGER.debug("[INDL-HACK] {}", finding);
                    // The break means each class adds at most one package finding and, below, at
                    // most one class-name finding.
                    break;
                }
            }

            // Check against suspicious class names
            String simpleClassName = className.contains(".")
                ? className.substring(className.lastIndexOf('.') + 1)
                : className;

            // Inner classes keep their '$' in the simple name. '$' is not a letter, so it acts as
            // a boundary: "Outer$KillAura" matches "KillAura".
            for (String suspicious : suspiciousClasses) {
                if (matchesAsToken(simpleClassName, suspicious)) {
                    String finding = "Suspicious class: " + simpleClassName + " (matched: " + suspicious + ")";
                    entry.suspiciousFindings.add(finding);
                    HackDetectedMod.LOGGER.debug("[INDL-HACK] {}", finding);
                    break;
                }
            }
        }
    }

    /**
     * Word-boundary-aware matching for class names.
     *
     * Matches when the className equals the pattern (case-insensitive), or when
     * the pattern occurs with a word boundary on both sides. A boundary on the left
     * is the start of the name, a non-letter, or a lowercase-to-uppercase change;
     * on the right it is the end of the name, a non-letter, or an uppercase letter.
     *
     * Examples:
     * - "KillAura" matches "KillAura" ✓
     * - "FastAura" matches "Aura" ✓
     * - "EspressoManager" does NOT match "ESP" ✗
     * - "VelocityV2" matches "Velocity" ✓
     */
    private static boolean matchesAsToken(String className, String pattern) {
        // Exact match (case-insensitive)
        if (className.equalsIgnoreCase(pattern)) return true;

        // Indices found in classLower are used to read characters from className. This only lines
        // up while lowercasing keeps the length unchanged, which holds for ASCII names.
        String classLower = className.toLowerCase(Locale.ROOT);
        String patternLower = pattern.toLowerCase(Locale.ROOT);
        // Worked case: "EspressoManager" with "ESP" gives idx 0 and endIdx 3. The character at 3
        // is the lowercase 'r', so validEnd is false. No later occurrence exists, so the result is
        // false.
        int idx = classLower.indexOf(patternLower);
        while (idx >= 0) {
            int endIdx = idx + patternLower.length();
            // Char before the match: start of string, non-letter, or camelCase boundary
            boolean validStart = (idx == 0) || !Character.isLetter(className.charAt(idx - 1))
                || Character.isLowerCase(className.charAt(idx - 1)) && Character.isUpperCase(className.charAt(idx));
            // Check that the char after the match is an uppercase letter, end of string, or non-letter
            boolean validEnd = (endIdx >= className.length()) || !Character.isLetter(className.charAt(endIdx))
                || Character.isUpperCase(className.charAt(endIdx));
            if (validStart && validEnd) return true;
            // Searching again from idx + 1 lets a later occurrence with valid boundaries match
            // even when an earlier one did not.
            idx = classLower.indexOf(patternLower, idx + 1);
        }
        return false;
    }

    /**
     * Check JAR manifest for suspicious attributes.
     */
    private static void checkManifest(JarFile jar, IntegrityManifest.ModEntry entry) {
        try {
            Manifest manifest = jar.getManifest();
            if (manifest == null) return;

            Attributes attrs = manifest.getMainAttributes();
            if (attrs == null) return;

            // Check Implementation-Title
            String title = attrs.getValue("Implementation-Title");
            if (title != null && !title.isEmpty()) {
                String titleLower = title.toLowerCase(Locale.ROOT);
                checkStringForKeywords(titleLower, "Manifest title: " + title, entry);
            }

            // Use manifest title as fallback mod name
            if (entry.modName.isEmpty() && title != null) {
                entry.modName = title;
            }

        } catch (Exception e) {
            HackDetectedMod.LOGGER.debug("[INDL-HACK] Error reading manifest from {}: {}", entry.fileName, e.getMessage());
        }
    }

    /**
     * Check if the mod's author is in the blacklist.
     */
    private static void checkAuthor(IntegrityManifest.ModEntry entry) {
        if (entry.modAuthors.isEmpty()) return;

        List<? extends String> blacklistedAuthors;
        try {
            blacklistedAuthors = ModConfig.BLACKLIST_AUTHORS.get();
        } catch (Exception e) {
            blacklistedAuthors = List.of("wurstimperium", "alexander01998", "meteordevelopment");
        }

        String authorsLower = entry.modAuthors.toLowerCase(Locale.ROOT);
        for (String author : blacklistedAuthors) {
            // This is a substring test, so a blacklist entry matches anywhere in a comma-joined
            // author list. Each matching entry adds its own finding.
            if (authorsLower.contains(author.toLowerCase(Locale.ROOT))) {
                String finding = "Blacklisted author: " + author + " (found in: " + entry.modAuthors + ")";
                entry.suspiciousFindings.add(finding);
                HackDetectedMod.LOGGER.warn("[INDL-HACK] {}", finding);
            }
        }
    }

    /**
     * Check metadata content for blacklisted keywords.
     */
    private static void checkMetadataKeywords(String content, IntegrityManifest.ModEntry entry) {
        String contentLower = content.toLowerCase(Locale.ROOT);
        checkStringForKeywords(contentLower, "Metadata keyword match", entry);
    }

    /**
     * Check a string against the blacklist keywords list.
     */
    private static void checkStringForKeywords(String textLower, String context, IntegrityManifest.ModEntry entry) {
        List<? extends String> keywords;
        try {
            keywords = ModConfig.BLACKLIST_KEYWORDS.get();
        } catch (Exception e) {
            // This fallback is used only when the config lookup throws.
            keywords = List.of("wurst", "meteor", "killaura", "xray", "hack", "cheat", "nuker");
        }

        for (String keyword : keywords) {
            if (textLower.contains(keyword.toLowerCase(Locale.ROOT))) {
                String finding = context + " -> keyword '" + keyword + "'";
                // Avoid duplicate findings
                if (!entry.suspiciousFindings.contains(finding)) {
                    entry.suspiciousFindings.add(finding);
                }
            }
        }
    }

    // --- Simple parsing helpers ---

    private static String extractTomlValue(String content, String key) {
        // Match: key = "value" or key='''value''' or key = value
        int idx = content.indexOf(key + "=");
        // The first occurrence wins. Only "key=" and "key =" are recognised, so a key followed by
        // a tab or by several spaces returns "".
        if (idx == -1) idx = content.indexOf(key + " =");
        if (idx == -1) return "";

        int eqIdx = content.indexOf('=', idx);
        if (eqIdx == -1) return "";

        String afterEq = content.substring(eqIdx + 1).trim();

        // Multi-line string ('''...''')
        if (afterEq.startsWith("'''")) {
            int end = afterEq.indexOf("'''", 3);
            // An empty value '''''' gives end == 3. That falls through to the later branches
            // instead of returning "".
            if (end > 3) return afterEq.substring(3, end).trim();
        }

        // Double-quoted string
        if (afterEq.startsWith("\"")) {
            int end = afterEq.indexOf('"', 1);
            if (end > 0) return afterEq.substring(1, end);
        }

        // Just take until newline
        int newline = afterEq.indexOf('\n');
        // An unquoted value runs to the end of its line. For example, "version = 1.2 " gives
        // "1.2".
        if (newline > 0) return afterEq.substring(0, newline).trim().replace("\"", "");
        return afterEq.trim().replace("\"", "");
    }

    private static String extractJsonValue(String content, String key) {
        // Simple JSON value extraction - matches "key": "value" or "key": ["value"]
        String pattern = "\"" + key + "\"";
        int idx = content.indexOf(pattern);
        if (idx == -1) return "";

        int colonIdx = content.indexOf(':', idx + pattern.length());
        if (colonIdx == -1) return "";

        String afterColon = content.substring(colonIdx + 1).trim();

        if (afterColon.startsWith("\"")) {
            int end = afterColon.indexOf('"', 1);
            if (end > 0) return afterColon.substring(1, end);
        }

        if (afterColon.startsWith("[")) {
            int end = afterColon.indexOf(']');
            if (end > 0) {
                String array = afterColon.substring(1, end);
                // For example, ["a","b"] becomes "a, b". Numbers, booleans and objects fall
                // through and return "".
                return array.replace("\"", "").replace(",", ", ").trim();
            }
        }

        return "";
    }
}
