/*
 * Drives client-side integrity reporting. At client setup, one daemon scanner thread pre-builds
 * the integrity manifest. Two seconds after each login it sends that manifest to the server, and
 * the tick handler asks for a regenerate-and-send each time the configured interval runs out.
 * Login and logout set the shared atomic flags and reset lastCheckTime, which the tick handler
 * reads to decide when a rescan is due. Every scan and send runs on SCANNER_EXECUTOR, so tasks run
 * one at a time in submission order and the game thread never waits on a scan; shutdown drains
 * that queue.
 */
package es.ellatia.hackdetected.events;

import es.ellatia.hackdetected.HackDetectedMod;
import es.ellatia.hackdetected.config.ModConfig;
import es.ellatia.hackdetected.detection.IntegrityManifest;
import es.ellatia.hackdetected.detection.ScanCache;
import es.ellatia.hackdetected.network.ManifestReportPacket;
import es.ellatia.hackdetected.network.NetworkHandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = HackDetectedMod.MODID, value = Dist.CLIENT)
public class ClientEvents {

    /**
     * With a single worker, the setup pre-load, the join send and rescans can never overlap and
     * always run in the order submitted; the daemon flag keeps this thread from holding the JVM
     * open on exit.
     */
    private static final ExecutorService SCANNER_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "INDL-HackScanner");
        t.setDaemon(true);
        return t;
    });

    /**
     * Time in milliseconds of the last send or scheduled rescan, or 0 after logout; both the game
     * thread and the scanner thread write it, which is why it is atomic.
     */
    private static final AtomicLong lastCheckTime = new AtomicLong(0);
    private static final AtomicBoolean hasJoinedServer = new AtomicBoolean(false);
    private static final AtomicBoolean isScanInProgress = new AtomicBoolean(false);
    private static final AtomicBoolean manifestSentOnJoin = new AtomicBoolean(false);

    @Mod.EventBusSubscriber(modid = HackDetectedMod.MODID, value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static class ModBusEvents {

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            HackDetectedMod.LOGGER.info("[INDL-HACK] === Client Setup: Pre-loading Integrity Manifest ===");
            SCANNER_EXECUTOR.submit(() -> {
                IntegrityManifest.generateManifest();
                HackDetectedMod.LOGGER.info("[INDL-HACK] Manifest pre-loaded: {} mods, {}ms",
                    IntegrityManifest.getManifest().size(),
                    IntegrityManifest.getGenerationTime());
            });
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(ClientPlayerNetworkEvent.LoggingIn event) {
        HackDetectedMod.LOGGER.info("[INDL-HACK] Player joined server - sending integrity manifest...");
        hasJoinedServer.set(true);
        manifestSentOnJoin.set(false);
        // Stamping the time at login keeps the tick handler from firing a rescan before the
        // delayed join send; the task stamps it again once the send is done.
        lastCheckTime.set(System.currentTimeMillis());

        SCANNER_EXECUTOR.submit(() -> {
            try {
                // The two-second wait happens on the scanner thread, so the game thread keeps
                // running meanwhile.
                TimeUnit.SECONDS.sleep(2);
                sendManifest();
                manifestSentOnJoin.set(true);
                lastCheckTime.set(System.currentTimeMillis());
            } catch (InterruptedException e) {
                // If shutdown interrupts this sleep, the send is skipped and the interrupt flag is
                // restored.
                Thread.currentThread().interrupt();
            }
        });
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        HackDetectedMod.LOGGER.info("[INDL-HACK] Player left server");
        hasJoinedServer.set(false);
        manifestSentOnJoin.set(false);
        lastCheckTime.set(0);
        ScanCache.cleanup();
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Checks run once per tick, in the END phase only, and only while a server session is
        // active.
        if (event.phase != TickEvent.Phase.END || !hasJoinedServer.get()) return;

        int intervalMinutes;
        try {
            // Any exception thrown while reading the config just skips this tick.
            intervalMinutes = ModConfig.CHECK_INTERVAL_MINUTES.get();
        } catch (Exception e) {
            return;
        }

        // A zero or negative interval turns periodic rescans off.
        if (intervalMinutes <= 0) return;

        // Example: 5 minutes gives 5 * 60 * 1000L = 300000 ms.
        long intervalMs = intervalMinutes * 60 * 1000L;
        long currentTime = System.currentTimeMillis();
        long lastCheck = lastCheckTime.get();

        if (currentTime - lastCheck >= intervalMs) {
            // The time is updated before scheduling so that later ticks don't trigger again while
            // this rescan waits in the queue.
            lastCheckTime.set(currentTime);
            scheduleRescan();
        }
    }

    private static void sendManifest() {
        try {
            // Builds the manifest here if none exists yet, so a send never depends on the setup
            // pre-load having succeeded.
            if (!IntegrityManifest.isGenerated()) {
                IntegrityManifest.generateManifest();
            }

            ManifestReportPacket packet = ManifestReportPacket.fromManifest(
                IntegrityManifest.getManifest(),
                IntegrityManifest.getUnknownClasses()
            );

            NetworkHandler.CHANNEL.sendToServer(packet);

            HackDetectedMod.LOGGER.info("[INDL-HACK] Manifest sent to server ({} mods)",
                IntegrityManifest.getManifest().size());

        } catch (Exception e) {
            // Only the message is logged and nothing is rethrown, so a failed send leaves the
            // scanner thread and the scan flag logic intact.
            HackDetectedMod.LOGGER.error("[INDL-HACK] Error sending manifest: {}", e.getMessage());
        }
    }

    private static void scheduleRescan() {
        // A cheap early exit on the caller's thread. The compareAndSet inside the task is the real
        // guard, because two submissions can both pass this check before either one runs.
        if (isScanInProgress.get()) return;

        SCANNER_EXECUTOR.submit(() -> {
            if (!isScanInProgress.compareAndSet(false, true)) return;
            try {
                IntegrityManifest.regenerate();
                sendManifest();
            } finally {
                // Clearing the flag in finally stops a failing regenerate from leaving it stuck at
                // true, which would block every later rescan.
                isScanInProgress.set(false);
            }
        });
    }

    public static void forceRescan() {
        HackDetectedMod.LOGGER.info("[INDL-HACK] Forced rescan requested");
        // The cache is cleared before the rescan is queued, so the clear always comes first.
        ScanCache.clearCache();
        scheduleRescan();
    }

    /**
     * Stops taking new tasks, waits up to 5 seconds for queued scans, then interrupts whatever is
     * still running; an interrupt during this wait also forces shutdownNow and passes the
     * interrupt on.
     */
    public static void shutdown() {
        SCANNER_EXECUTOR.shutdown();
        try {
            if (!SCANNER_EXECUTOR.awaitTermination(5, TimeUnit.SECONDS)) {
                SCANNER_EXECUTOR.shutdownNow();
            }
        } catch (InterruptedException e) {
            SCANNER_EXECUTOR.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
