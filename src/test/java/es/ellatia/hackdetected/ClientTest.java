/*
 * Writes three jars with Forge, legacy and Fabric metadata into a client's mods folder and starts
 * the client side in this JVM. It then polls until the scan has finished and checks the metadata
 * and findings recorded for each jar.
 */
package es.ellatia.hackdetected;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.ellatia.hackdetected.detection.IntegrityManifest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraftforge.api.distmarker.Dist;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.Loader;

/** The client's scan of its mods/ folder, started by the client setup as the game starts it. */
class ClientTest {
    @Test
    void scansItsModsFolder(@TempDir Path root) throws Exception {
        Path dir = Game.folder(root, "client", "");
        Path mods = dir.resolve("mods");
        // The 'xray' in this jar's metadata is its only trigger, giving exactly one keyword
        // finding.
        Path forge = Game.jar(mods.resolve("forge-mod.jar"), "META-INF/mods.toml",
            "modLoader=\"javafml\"\n[[mods]]\nmodId=\"xray_tools\"\nversion=\"2.0\"\ndisplayName=\"X Tools\"\n");
        Game.jar(mods.resolve("legacy.jar"), "mcmod.info",
            "[{\"modid\": \"oldmod\", \"name\": \"Old Mod\", \"authorList\": [\"WurstImperium\",\"b\"]}]");
        Game.jar(mods.resolve("fabric.jar"), "fabric.mod.json", "{\"id\": \"fab\", \"name\": \"Fab\", \"version\": \"3\"}",
            "me/aristois/Core.class", "", "net/x/ChestESP.class", "");

        // user.dir is pointed at the game folder before loading, as Game.startServer does for the
        // server.
        System.setProperty("user.dir", dir.toString());
        Loader.load(Dist.CLIENT, dir);
        // The scan finishes in the background, so the test polls until the manifest is marked
        // generated.
        Game.await(IntegrityManifest::isGenerated);
        Map<String, IntegrityManifest.ModEntry> scanned = IntegrityManifest.getManifest().stream()
            .collect(Collectors.toMap(m -> m.fileName, Function.identity()));

        // Three jars written here plus the mod jar that Game.folder copies in.
        assertEquals(4, scanned.size());
        IntegrityManifest.ModEntry forgeMod = scanned.get("forge-mod.jar");
        assertEquals(Game.sha256(Files.readAllBytes(forge)), forgeMod.sha256Hash);
        assertEquals(List.of("xray_tools", "X Tools", "2.0"), List.of(forgeMod.modId, forgeMod.modName, forgeMod.modVersion));
        assertEquals(List.of("Metadata keyword match -> keyword 'xray'"), forgeMod.suspiciousFindings);

        IntegrityManifest.ModEntry legacy = scanned.get("legacy.jar");
        // The legacy author list is joined with a comma and space; the author finding quotes it
        // lower-cased as the match and in full as the source.
        assertEquals(List.of("oldmod", "Old Mod", "WurstImperium, b"), List.of(legacy.modId, legacy.modName, legacy.modAuthors));
        assertTrue(legacy.suspiciousFindings.contains("Metadata keyword match -> keyword 'wurst'"));
        assertTrue(legacy.suspiciousFindings.contains("Blacklisted author: wurstimperium (found in: WurstImperium, b)"));

        IntegrityManifest.ModEntry fabric = scanned.get("fabric.jar");
        assertEquals(List.of("fab", "Fab", "3"), List.of(fabric.modId, fabric.modName, fabric.modVersion));
        // Compared as a list, so the order counts: the package finding comes before the class
        // finding.
        assertEquals(List.of("Suspicious package: me.aristois (class: me.aristois.Core)",
            "Suspicious class: ChestESP (matched: ChestESP)"), fabric.suspiciousFindings);
        assertTrue(scanned.get(Game.MOD_JAR.getFileName().toString()).suspiciousFindings.isEmpty());
    }
}
