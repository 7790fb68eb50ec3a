/*
 * Exercises the server side with the mod loaded into a server started in this JVM, where each
 * player is a bare socket connection sending hand-made reports, commands and raw packets. All
 * tests share one server, its config folder and the mod's static state. Several tests therefore
 * undo what they add, because later assertions such as the status counts depend on it. JUnit runs
 * unordered tests at a middle default order, so the two tests with the highest order values run
 * last: they check the written files, reload them and stop the server.
 */
package es.ellatia.hackdetected;

import static es.ellatia.hackdetected.Game.await;
import static es.ellatia.hackdetected.Game.console;
import static es.ellatia.hackdetected.Game.mod;
import static es.ellatia.hackdetected.Game.sha256;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.ellatia.hackdetected.config.ModConfig;
import es.ellatia.hackdetected.detection.HackModDatabase;
import es.ellatia.hackdetected.detection.IntegrityManifest;
import es.ellatia.hackdetected.network.ManifestReportPacket;
import es.ellatia.hackdetected.server.BanManager;
import es.ellatia.hackdetected.server.PlayerModData;
import es.ellatia.hackdetected.server.ServerWhitelist;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.Connection;

/** The server jobs: the stand-in server runs the mod jar in this JVM; players are bare connections. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerTest {
    @TempDir
    static Path root;
    static Path dir;
    static MinecraftServer server;

    @BeforeAll
    static void start() throws Exception {
        // autoBan is on and the action delay is zero, so strikes, kicks and bans follow a report
        // at once.
        dir = Game.folder(root, "server", "[actions]\nautoBan = true\nactionDelaySeconds = 0\n");
        // Admin is the only operator; other players get the unknown-command reply to /hkd.
        Files.writeString(dir.resolve("ops.txt"), "Admin\n");
        server = Game.startServer(dir);
    }

    static UUID uuid(String name) throws InterruptedException {
        // Login is handled asynchronously, so this polls the name lookup until it finds the player
        // before reading the UUID.
        await(() -> server.m_6846_().m_11255_(name) != null);
        return server.m_6846_().m_11255_(name).m_20148_();
    }

    static PlayerModData.PlayerManifest manifest(UUID uuid) throws InterruptedException {
        // The report is handled after login, so the stored manifest is polled for as well.
        await(() -> PlayerModData.getPlayerManifest(uuid) != null);
        return PlayerModData.getPlayerManifest(uuid);
    }

    static void gone(String name) throws InterruptedException {
        // Waits until the previous connection under that name has left, so the next login starts a
        // fresh player.
        await(() -> server.m_6846_().m_11255_(name) == null);
    }

    @Test
    void loadsTheModWithItsConfig() throws Exception {
        // Both values come from the TOML written in start, showing the mod read that file.
        assertTrue(ModConfig.AUTO_BAN.get());
        assertEquals(0, ModConfig.ACTION_DELAY_SECONDS.get());
        // values missing from the file are written back with their defaults
        assertTrue(Files.readString(dir.resolve("config/hackdetected-common.toml")).contains("strikesBeforeKick = 2"));
    }

    @Test
    void classifiesAReportAndRateLimitsTheNext() throws Exception {
        try (Game.Player alex = new Game.Player(server, "Alex")) {
            // The asserted levels 1 to 5 follow report order: the mod jar's own hash is a server
            // mod, minimap has nothing against it, tools carries a finding and wurst matches a
            // blacklisted name.
            alex.report(mod("hackdetected-1.1.0.jar", sha256(Files.readAllBytes(Game.MOD_JAR))),
                mod("sodium-0.5.jar", sha256("sodium".getBytes())),
                mod("minimap.jar", sha256("minimap".getBytes())),
                mod("tools.jar", sha256("tools".getBytes()), "Suspicious class: KillAura (matched: KillAura)"),
                mod("wurst-7.jar", sha256("wurst".getBytes())));
            PlayerModData.PlayerManifest stored = manifest(uuid("Alex"));
            assertEquals(List.of(1, 2, 3, 4, 5), stored.mods.stream().map(m -> m.riskLevel).toList());
            assertEquals(5, stored.overallLevel);

            // Sent right after the first report and dropped by the rate limit; the command reply
            // is awaited so the server has read this report before the count is checked.
            alex.report(mod("minimap.jar", sha256("minimap".getBytes())));
            alex.command("hkd status");
            alex.await(Connection.CHAT, "Unknown or incomplete command");
            assertEquals(5, PlayerModData.getPlayerManifest(uuid("Alex")).mods.size());
        }
    }

    @Test
    void respondsToAThreat() throws Exception {
        // Its name contains 'wurst', the same blacklisted-name match that gives level 5 above.
        ManifestReportPacket.ModEntryData hack = mod("wurst-client.jar", sha256("wurst-client".getBytes()));
        try (Game.Player admin = new Game.Player(server, "Admin")) {
            // Admin is logged in first so the alert below can reach him.
            uuid("Admin");
            UUID mallory;
            try (Game.Player player = new Game.Player(server, "Mallory")) {
                player.report(hack);
                admin.await(Connection.CHAT, "AMENAZA CONFIRMADA");
                admin.await(Connection.CHAT, "Mallory");
                mallory = uuid("Mallory");
                // The strike is recorded apart from the alert, so it is polled for.
                await(() -> BanManager.getStrikeCount(mallory) == 1);
            }
            Path logs = dir.resolve("config/hackdetected/logs");
            String day = LocalDate.now().toString();
            // Logs are named by the current date: one global file and one per player.
            assertTrue(Files.readString(logs.resolve("global_" + day + ".log")).contains("Mallory"));
            assertTrue(Files.exists(logs.resolve("player_Mallory_" + day + ".log")));
            gone("Mallory");
            try (Game.Player player = new Game.Player(server, "Mallory")) {
                player.report(hack);
                // Second strike leads to a kick, matching the strikesBeforeKick = 2 written back
                // to the config.
                player.await(Connection.DISCONNECT, "Mod no autorizado detectado");
            }
            gone("Mallory");
            try (Game.Player player = new Game.Player(server, "Mallory")) {
                player.report(hack);
                // The third offence, with autoBan on, bans Mallory instead.
                player.await(Connection.DISCONNECT, "You are banned");
            }
            assertTrue(BanManager.isBanned(mallory));
            try (Game.Player player = new Game.Player(server, "Mallory")) {
                // No report is sent: the ban alone refuses the login.
                player.await(Connection.DISCONNECT, "You are banned");
            }
        }
    }

    @Test
    void infoCommandsAreForOperatorsOnly() throws Exception {
        try (Game.Player bob = new Game.Player(server, "Bob")) {
            // One mod with nothing against it, so the list line below shows Bob at level 3,
            // labelled Unknown (Low Risk).
            bob.report(mod("minimap.jar", sha256("minimap".getBytes())));
            manifest(uuid("Bob"));
            assertTrue(console(server, "hkd help").contains("/hkd inspect <player>"));
            String status = console(server, "hackdetected status");
            assertTrue(status.contains("Server Mods (Nivel 1): 1"), status);
            // The name count holds only while other tests leave the name blacklist as they found
            // it, which blacklistByHashOrName does by removing its entry.
            assertTrue(status.contains("Blacklist Nombres: 13"), status);
            assertTrue(console(server, "hkd stats").contains("Escaneos realizados"));
            assertTrue(console(server, "hkd list").contains("Bob | Unknown (Low Risk) | 1 mods"));
            assertTrue(console(server, "hkd inspect Bob").contains("minimap.jar"));
            assertTrue(console(server, "hkd inspect Nobody").contains("No player was found"));

            // The same command from a non-operator is refused as unknown.
            bob.command("hkd list");
            bob.await(Connection.CHAT, "Unknown or incomplete command");
        }
    }

    @Test
    void whitelistByHashOrName() throws Exception {
        String hash = sha256("approved".getBytes());
        // Adding by hash updates both the manual whitelist and the hashes PlayerModData reports.
        console(server, "hkd whitelist add " + hash);
        assertTrue(ServerWhitelist.isManuallyWhitelisted(hash));
        assertTrue(PlayerModData.getWhitelistHashes().contains(hash));
        assertTrue(console(server, "hkd whitelist list").contains("Approved via command"));
        console(server, "hkd whitelist remove " + hash);
        assertFalse(ServerWhitelist.isManuallyWhitelisted(hash));

        try (Game.Player dave = new Game.Player(server, "Dave")) {
            // Adding by name needs a connected player who reported the mod: 'tinymap' resolves to
            // the reported 'tinymap.jar' and its hash is whitelisted.
            dave.report(mod("tinymap.jar", sha256("tinymap".getBytes())));
            manifest(uuid("Dave"));
            assertTrue(console(server, "hkd whitelist add tinymap").contains("'tinymap.jar'"));
            assertTrue(ServerWhitelist.isManuallyWhitelisted(sha256("tinymap".getBytes())));
            // Removal also accepts the full file name.
            console(server, "hkd whitelist remove tinymap.jar");
            assertFalse(ServerWhitelist.isManuallyWhitelisted(sha256("tinymap".getBytes())));
            assertTrue(console(server, "hkd whitelist add nosuchmod").contains("No se encontró el mod 'nosuchmod'"));
        }
    }

    @Test
    void blacklistByHashOrName() throws Exception {
        String hash = sha256("cheat".getBytes());
        // Added in upper case yet found by the lowercase hash, so hashes are stored without case.
        console(server, "hkd blacklist add " + hash.toUpperCase());
        console(server, "hkd blacklist add SuperCheat");
        assertTrue(HackModDatabase.isKnownHack(hash));
        // The name is kept in lower case and matched inside a longer file name.
        assertTrue(HackModDatabase.isBlacklistedName("supercheat-2.jar"));
        String list = console(server, "hkd blacklist list");
        assertTrue(list.contains("Added via command") && list.contains("supercheat"), list);
        assertTrue(Files.readString(dir.resolve("config/hackdetected/blacklist_names.txt")).contains("supercheat"));

        console(server, "hkd blacklist remove " + hash);
        // Removal takes the name in its original case too.
        console(server, "hkd blacklist remove SuperCheat");
        assertFalse(HackModDatabase.isKnownHack(hash));
        assertFalse(HackModDatabase.isBlacklistedName("supercheat-2.jar"));
    }

    @Test
    void kickAndStrikes() throws Exception {
        try (Game.Player carol = new Game.Player(server, "Carol")) {
            // wurst.jar reaches level 5 by name, which with autoBan on gives Carol a first strike.
            carol.report(mod("wurst.jar", sha256("wurst.jar".getBytes())));
            UUID uuid = uuid("Carol");
            await(() -> BanManager.getStrikeCount(uuid) == 1);
            assertTrue(console(server, "hkd strikes Carol").contains("Total: 1"));
            console(server, "hkd strikes Carol clear");
            assertEquals(0, BanManager.getStrikeCount(uuid));
            assertTrue(console(server, "hkd strikes Carol").contains("Carol no tiene strikes"));

            assertTrue(console(server, "hkd kick Carol Bye for now").contains("Carol ha sido kickeado"));
            // The kick reason reaches the player with the §c colour prefix added.
            assertEquals("§cBye for now", carol.await(Connection.DISCONNECT, ""));
        }
    }

    /** After the tests that see the first run's files as the server wrote them. */
    @Test
    @Order(Integer.MAX_VALUE - 1)
    void reloadReadsTheEditedFiles() throws Exception {
        // Overwriting blacklist_hashes.txt with one hash=name line and reloading replaces the
        // whole hash blacklist, hence the count of 1.
        String hash = sha256("reloaded".getBytes());
        Files.writeString(dir.resolve("config/hackdetected/blacklist_hashes.txt"), hash + "=Reloaded Hack\n");
        String reloaded = console(server, "hkd reload");
        assertTrue(reloaded.contains("Blacklist hashes: 1") && reloaded.contains("Server mods: 1"), reloaded);
        assertEquals("Reloaded Hack", HackModDatabase.getHackName(hash));
        // Removed again to leave the hash blacklist empty.
        console(server, "hkd blacklist remove " + hash);

        // a whitelist that fails to parse is kept as the admin wrote it
        Path whitelist = dir.resolve("config/hackdetected/whitelist.json");
        Files.writeString(whitelist, "{\"" + hash + "\": \"Mine\",");
        console(server, "hkd reload");
        // This add comes after the failed parse, and the comparison shows it did not overwrite the
        // admin's text.
        console(server, "hkd whitelist add " + sha256("other".getBytes()));
        assertEquals("{\"" + hash + "\": \"Mine\",", Files.readString(whitelist));
        // Reset to an empty object so later loads parse.
        Files.writeString(whitelist, "{}");

        // the config file changed, read again as Forge does: the server mods are not whitelisted
        Path config = dir.resolve("config/hackdetected-common.toml");
        String toml = Files.readString(config);
        // Only this key is flipped; the original text is kept for restoring.
        Files.writeString(config, toml.replace("autoWhitelistServerMods = true", "autoWhitelistServerMods = false"));
        ModConfig.SPEC.load(config);
        assertTrue(console(server, "hkd reload").contains("Server mods: 0"));
        // Restoring and reloading is needed for startsAndStops, which expects the mod jar to be a
        // server mod again.
        Files.writeString(config, toml);
        ModConfig.SPEC.load(config);
        console(server, "hkd reload");
    }

    @Test
    void reportsAreValidatedAndCapped() throws Exception {
        IntegrityManifest.ModEntry good = new IntegrityManifest.ModEntry("good.jar", sha256("good".getBytes()), 1);
        // 200 characters and 12 findings exceed the caps the asserts show: names are cut to 128
        // characters and findings to 10.
        good.modName = "n".repeat(200);
        for (int i = 0; i < 12; i++) {
            good.suspiciousFindings.add("finding " + i);
        }
        // This malformed hash and the uppercase hash below both make entries the server drops,
        // leaving only good.jar.
        IntegrityManifest.ModEntry bad = new IntegrityManifest.ModEntry("bad.jar", "not-a-hash", 1);
        IntegrityManifest.ModEntry upper = new IntegrityManifest.ModEntry("upper.jar", sha256("up".getBytes()).toUpperCase(), 1);
        // 60 class names, of which the server keeps 50.
        List<String> classes = Collections.nCopies(60, "net.injected");
        try (Game.Player frank = new Game.Player(server, "Frank")) {
            frank.report(ManifestReportPacket.fromManifest(List.of(good, bad, upper), classes));
            PlayerModData.PlayerManifest stored = manifest(uuid("Frank"));
            assertEquals(List.of("good.jar"), stored.mods.stream().map(m -> m.fileName).toList());
            assertEquals(128, stored.mods.get(0).modName.length());
            assertEquals(10, stored.mods.get(0).suspiciousFindings.size());
            assertEquals(50, stored.unknownClasses.size());
        }

        // a large modpack that does not fit in one packet: the mods that fit are still classified
        List<IntegrityManifest.ModEntry> pack = new ArrayList<>();
        for (int i = 0; i < 400; i++) {
            IntegrityManifest.ModEntry mod = new IntegrityManifest.ModEntry("mod" + i + ".jar", sha256(("mod" + i).getBytes()), 1);
            // Two random UUIDs make each description hard to compress, so 400 entries do not fit
            // in one packet.
            mod.modDescription = UUID.randomUUID() + " " + UUID.randomUUID();
            pack.add(mod);
        }
        try (Game.Player yara = new Game.Player(server, "Yara")) {
            yara.report(ManifestReportPacket.fromManifest(pack, List.of()));
            List<IntegrityManifest.ModEntry> stored = manifest(uuid("Yara")).mods;
            // The size bounds show some but not all mods arrived, and mod0.jar first shows their
            // order is kept.
            assertTrue(stored.size() > 100 && stored.size() < 400, "" + stored.size());
            assertEquals("mod0.jar", stored.get(0).fileName);
        }

        // more than 1 MB once decompressed: read as an empty manifest
        ByteArrayOutputStream bomb = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bomb)) {
            // Two MiB of zeros compress to a small fraction of that but expand past the 1 MB
            // limit.
            gzip.write(new byte[2 * 1024 * 1024]);
        }
        // Built by hand as two ints, the second being the compressed length, followed by the gzip
        // bytes.
        ByteBuffer packet = ByteBuffer.allocate(8 + bomb.size()).putInt(1).putInt(bomb.size()).put(bomb.toByteArray());
        try (Game.Player zed = new Game.Player(server, "Zed")) {
            zed.connection.send(Connection.PACKET, "indl_hack_detected:main", packet.array());
            assertTrue(manifest(uuid("Zed")).mods.isEmpty());
        }
    }

    @Test
    void strikesResetAfterTheConfiguredHours() throws Exception {
        try (Game.Player grace = new Game.Player(server, "Grace")) {
            UUID uuid = uuid("Grace");
            ServerPlayer player = server.m_6846_().m_11259_(uuid);
            // addStrike runs on the server thread through onServer, which waits for it to finish.
            onServer(() -> BanManager.addStrike(player, "first"));
            // Moving the last strike 169 hours back resets the count, while 167 hours below does
            // not, so the reset period lies between them; 169 * 3_600_000L is 608,400,000 ms,
            // computed as a long.
            BanManager.getStrikes(uuid).lastStrikeTime -= 169 * 3_600_000L;
            onServer(() -> BanManager.addStrike(player, "a week later"));
            assertEquals(1, BanManager.getStrikeCount(uuid));

            BanManager.getStrikes(uuid).lastStrikeTime -= 167 * 3_600_000L;
            onServer(() -> BanManager.addStrike(player, "within the week"));
            assertEquals(2, BanManager.getStrikeCount(uuid));
            // The second strike within the period leads to the kick.
            grace.await(Connection.DISCONNECT, "Mod no autorizado detectado");
        }
    }

    static void onServer(Runnable task) throws Exception {
        // Runs the task on the server thread and waits up to 10 seconds, throwing if it has not
        // finished by then.
        CompletableFuture.runAsync(task, server::execute).get(10, TimeUnit.SECONDS);
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void startsAndStops() throws Exception {
        // Runs last because it stops the shared server; the mod jar counts as a server mod again
        // only because the reload test restored the config.
        Path data = dir.resolve("config/hackdetected");
        for (String file : List.of("blacklist_hashes.txt", "blacklist_names.txt", "whitelist.json")) {
            assertTrue(Files.exists(data.resolve(file)), file);
        }
        assertTrue(ServerWhitelist.isServerMod(IntegrityManifest.computeSHA256(Game.MOD_JAR.toFile())));
        // Both command names must exist as children of the command tree's root.
        assertTrue(server.m_129892_().m_82094_().getRoot().getChild("hackdetected") != null);
        assertTrue(server.m_129892_().m_82094_().getRoot().getChild("hkd") != null);

        console(server, "stop");
        // Stopping the server writes the stats file with its scan total.
        assertTrue(Files.readString(data.resolve("stats.json")).contains("\"totalScans\""));
    }
}
