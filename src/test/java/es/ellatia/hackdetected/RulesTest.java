/*
 * Checks the risk classifier and the jar analyzer directly, with no server. Each test first loads
 * a config TOML through the mod's spec. It then passes hand-built entries or jars to the
 * classifier or analyzer and compares the resulting levels, metadata and findings.
 */
package es.ellatia.hackdetected;

import static org.junit.jupiter.api.Assertions.assertEquals;

import es.ellatia.hackdetected.config.ModConfig;
import es.ellatia.hackdetected.detection.HackModDatabase;
import es.ellatia.hackdetected.detection.IntegrityManifest;
import es.ellatia.hackdetected.detection.JarAnalyzer;
import es.ellatia.hackdetected.detection.TrustClassifier;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the jobs rest on, with the config loaded from a file as the host loads it. */
class RulesTest {
    @TempDir
    Path dir;

    void config(String toml) throws Exception {
        // Named by the TOML's hash, so each distinct config gets its own file in the temp folder.
        Path file = Files.writeString(dir.resolve("config-" + toml.hashCode() + ".toml"), toml);
        ModConfig.SPEC.load(file);
    }

    /**
     * Builds one entry with the given hash, mod id and optional finding, classifies it against
     * fixed server, whitelist and configured-name sets, and returns the level it was given.
     */
    static int level(String fileName, String hash, String modId, String finding) {
        IntegrityManifest.ModEntry entry = new IntegrityManifest.ModEntry(fileName, hash, 1);
        entry.modId = modId;
        if (finding != null) {
            entry.suspiciousFindings.add(finding);
        }
        // 'server' is in both the first and second sets, and that hash gives level 1, so the first
        // set is checked before the second.
        TrustClassifier.classify(entry, Set.of("server"), Set.of("approved", "server", "known"), Set.of("Sodium"));
        return entry.riskLevel;
    }

    @Test
    void classifierChecksInOrder() throws Exception {
        config("");
        HackModDatabase.addHash("known", "Known Hack");
        HackModDatabase.addBlacklistedName("wurst");
        // blacklisted hash and name beat the server and whitelist checks
        assertEquals(5, level("a.jar", "KNOWN", "", null));
        assertEquals(5, level("b.jar", "approved", "wurst-addon", null));
        assertEquals(1, level("c.jar", "server", "", "finding"));
        assertEquals(2, level("d.jar", "approved", "", "finding"));
        // a configured name, in the file name or the mod id, beats the findings
        assertEquals(2, level("e.jar", "x", "sodium-extra", "finding"));
        // The configured 'Sodium' matches 'SODIUM.jar', so the name check ignores case too; g.jar,
        // with no finding and no matching name, falls to 3.
        assertEquals(2, level("SODIUM.jar", "x", "", null));
        assertEquals(4, level("f.jar", "x", "", "finding"));
        assertEquals(4, level("my-killaura.jar", "x", "", null));
        assertEquals(3, level("g.jar", "x", "", null));

        // with the hash database off, the same hash falls through to the whitelist
        config("[detection]\nuseHashDatabase = false\n");
        // The lowercase 'known' is also in the whitelist set, which is what gives level 2 here.
        assertEquals(2, level("a.jar", "known", "", null));
    }

    @Test
    void classNamesMatchAsTokensAndMetadataValuesAreRead() throws Exception {
        config("[detection]\nsuspiciousClasses = [\"ESP\", \"KillAura\"]\nsuspiciousPackages = [\"baritone\"]\n");
        // EspressoManager and Respawn hold 'esp' only inside other words and give no finding,
        // while the nested Outer$KillAura does; the package check, unlike the class check, accepts
        // baritonex for baritone.
        Path jar = Game.jar(dir.resolve("m.jar"), "META-INF/mods.toml",
            "modId =\"tok\"\nversion = 1.2\ndisplayName='''\n  Spaced Name\n'''\n",
            "a/ChestESP.class", "", "a/EspressoManager.class", "", "a/Respawn.class", "",
            "a/Outer$KillAura.class", "", "a/ESPModule.class", "", "baritonex/Thing.class", "");
        IntegrityManifest.ModEntry entry = new IntegrityManifest.ModEntry("m.jar", "h", 1);
        JarAnalyzer.analyzeJar(jar.toFile(), entry);
        assertEquals(List.of("tok", "Spaced Name", "1.2"), List.of(entry.modId, entry.modName, entry.modVersion));
        assertEquals(List.of("Suspicious class: ChestESP (matched: ESP)",
            "Suspicious class: Outer$KillAura (matched: KillAura)",
            "Suspicious class: ESPModule (matched: ESP)",
            "Suspicious package: baritone (class: baritonex.Thing)"), entry.suspiciousFindings);
    }
}
