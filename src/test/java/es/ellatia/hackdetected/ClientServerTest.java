/*
 * Drives the mod end to end: a server in this JVM and client processes, each in its own game
 * folder with the mod jar, connect over loopback and report their mod manifests. The static server
 * and clients are shared by every test. The order annotations matter because each test relies on
 * what the one before left behind: Alex must still be connected for the panel test, which kicks
 * him, and Admin stays connected until the last test makes him quit.
 */
package es.ellatia.hackdetected;

import static es.ellatia.hackdetected.Game.await;
import static es.ellatia.hackdetected.Game.console;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.ellatia.hackdetected.detection.HackModDatabase;
import es.ellatia.hackdetected.detection.IntegrityManifest;
import es.ellatia.hackdetected.server.PlayerModData;
import es.ellatia.hackdetected.server.ServerWhitelist;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The stand-in server in this JVM and stand-in clients in processes of their own, each with the
 * mod jar in its mods/. The steps run in order: Alex is kicked and Admin leaves at the end.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientServerTest {
    @TempDir
    static Path root;
    static MinecraftServer server;
    static Game.Client alex;
    static Game.Client admin;
    /**
     * SHA-256 of coolmod.jar as written to disk, compared with the whitelist and the hash database
     * after the panel clicks.
     */
    static String coolmodHash;

    @BeforeAll
    static void start() throws Exception {
        // A zero action delay makes kicks and bans happen as soon as they are ordered.
        Path dir = Game.folder(root, "server", "[actions]\nactionDelaySeconds = 0\n");
        // Only Admin is an operator, as the panel command and its actions need.
        Files.writeString(dir.resolve("ops.txt"), "Admin\n");
        server = Game.startServer(dir);
        Path alexDir = Game.folder(root, "alex", "");
        // The jar holds only one empty class entry, yet the first test expects it at level 4 and
        // its package among the unknown classes.
        Path coolmod = Game.jar(alexDir.resolve("mods/coolmod.jar"), "net/wurstclient/KillAura.class", "");
        coolmodHash = IntegrityManifest.computeSHA256(coolmod.toFile());
        alex = new Game.Client(alexDir, "Alex", server);
        admin = new Game.Client(Game.folder(root, "admin", ""), "Admin", server);
        alex.await("Manifest sent to server");
        admin.await("Manifest sent to server");
    }

    @AfterAll
    static void stop() {
        alex.close();
        admin.close();
    }

    static PlayerModData.PlayerManifest manifest(String name) throws InterruptedException {
        // Join and report arrive asynchronously, so this polls the name lookup first and then the
        // stored manifest.
        await(() -> server.m_6846_().m_11255_(name) != null);
        UUID uuid = server.m_6846_().m_11255_(name).m_20148_();
        await(() -> PlayerModData.getPlayerManifest(uuid) != null);
        return PlayerModData.getPlayerManifest(uuid);
    }

    @Test
    @Order(1)
    void clientSendsItsManifest() throws Exception {
        PlayerModData.PlayerManifest alexMods = manifest("Alex");
        // coolmod.jar plus the copy of the mod jar that Game.folder puts in every mods folder;
        // that copy is level 1 because the server runs the same jar.
        assertEquals(2, alexMods.mods.size());
        for (IntegrityManifest.ModEntry mod : alexMods.mods) {
            assertEquals(mod.fileName.equals("coolmod.jar") ? 4 : 1, mod.riskLevel, mod.fileName);
        }
        // the client's loaded packages are checked too
        assertEquals(List.of("net.wurstclient"), alexMods.unknownClasses);
    }

    @Test
    @Order(2)
    void scanAndScanAllRequestANewManifest() throws Exception {
        assertTrue(console(server, "hkd scan Alex").contains("Re-escaneo enviado a Alex"));
        alex.await("Server requested rescan: Admin forced scan");
        alex.await("Manifest sent to server");
        console(server, "hkd scanall");
        alex.await("Server requested rescan: Admin forced scan all");
        admin.await("Server requested rescan: Admin forced scan all");
    }

    @Test
    @Order(3)
    void adminPanelShowsPlayersAndActs() throws Exception {
        admin.send("/hkd gui");
        admin.await("Abriendo panel");
        // Retried until Alex's row is drawn, since the rows come from the server's answer.
        List<String> drawn = admin.panelWith("[L4] Alex");
        assertTrue(drawn.contains("[L1] Admin"));
        assertTrue(drawn.contains("[2]"), "Alex's mod count");

        // After filtering to Alex, the click and the emptied text are followed by his mods being
        // listed.
        admin.send("type alex");
        drawn = admin.panel();
        assertTrue(drawn.contains("[L4] Alex"));
        assertFalse(drawn.contains("[L1] Admin"));
        admin.send("click 50 76");
        admin.send("type");
        assertTrue(admin.panel().contains("[L4] coolmod.jar"));

        admin.send("click 300 38");
        drawn = admin.panel();
        assertTrue(drawn.contains("[L4] coolmod.jar"));
        assertFalse(drawn.contains("[L1] hackdetected-1.1.0.jar v1.1.0"));
        // Each click is checked only by its effect: first the whitelist holds coolmod's hash,
        // which drops its row to level 2, then the hash database knows it.
        admin.send("click 392 125");
        await(() -> ServerWhitelist.isManuallyWhitelisted(coolmodHash));
        admin.send("click 240 38");
        admin.panelWith("[L2] coolmod.jar");
        admin.send("click 434 125");
        await(() -> HackModDatabase.isKnownHack(coolmodHash));

        // These two clicks are confirmed on Alex's side: a forced rescan request, then the kick
        // message.
        admin.send("click 180 90");
        alex.await("Admin forced scan via GUI");
        admin.send("click 240 90");
        alex.await("Expulsado por un administrador");

        // a later opening asks the server again, and shows who joined since
        try (Game.Client bob = new Game.Client(Game.folder(root, "bob", ""), "Bob", server)) {
            manifest("Bob");
            admin.send("/hkd gui");
            admin.await("Abriendo panel");
            admin.panelWith("[L1] Bob");
            admin.send("type bob");
            admin.send("click 50 76");
            admin.send("click 300 90");
            bob.await("You are banned from this server");
        }
    }

    @Test
    @Order(4)
    void leavingClearsThePlayersData() throws Exception {
        // The UUID is read while Admin is still connected, because the name lookup in manifest
        // fails once he has left.
        UUID uuid = manifest("Admin").playerUUID;
        admin.send("quit");
        admin.process.waitFor();
        await(() -> PlayerModData.getPlayerManifest(uuid) == null);
    }
}
