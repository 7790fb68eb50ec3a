package es.ellatia.hackdetected;

import es.ellatia.hackdetected.detection.HackModDatabase;
import es.ellatia.hackdetected.network.NetworkHandler;
import es.ellatia.hackdetected.network.RateLimiter;
import es.ellatia.hackdetected.server.BanManager;
import es.ellatia.hackdetected.server.CommandsHandler;
import es.ellatia.hackdetected.server.PlayerModData;
import es.ellatia.hackdetected.server.ServerWhitelist;
import es.ellatia.hackdetected.server.StatsManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * HACK DETECTED — Client Mod Whitelist & Detector v1.1.0
 * Server-side mod that:
 * 1. Auto-whitelists server-side mods (Level 1 - Server Core)
 * 2. Verifies client mods against a whitelist (Level 2 - Verified Client)
 * 3. Detects unknown mods (Level 3 - Unknown)
 * 4. Flags suspicious/hack mods (Level 4 - Unknown High Risk)
 * 5. Blocks confirmed hack mods (Level 5 - Confirmed Threat)
 * 6. Scans JAR contents for hack-related classes and packages
 * 7. Maintains a hash database of known hack mods
 */
@Mod(HackDetectedMod.MODID)
public class HackDetectedMod {

    public static final String MODID = "indl_hack_detected";
    public static final String VERSION = "1.1.0";
    public static final Logger LOGGER = LogManager.getLogger();

    /** Scheduler for periodic auto-saves */
    private static ScheduledExecutorService periodicSaveScheduler;

    public HackDetectedMod() {
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();

        // Register config
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, es.ellatia.hackdetected.config.ModConfig.SPEC,
                "hackdetected-common.toml");

        // Register common setup
        modEventBus.addListener(this::commonSetup);

        // Register Forge event bus
        MinecraftForge.EVENT_BUS.register(this);

        LOGGER.info("[INDL-HACK] HACK DETECTED v{} initialized!", VERSION);
    }

    /**
     * Only work that needs no running server happens here. Whitelist and player data wait for
     * onServerStarting because ServerWhitelist.initialize takes the server instance.
     */
    private void commonSetup(final FMLCommonSetupEvent event) {
        NetworkHandler.register();

        // Initialize hash database
        HackModDatabase.initialize();

        // Initialize stats and bans
        StatsManager.initialize();
        BanManager.initialize();

        LOGGER.info("[INDL-HACK] All subsystems initialized");
    }

    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        // Initialize whitelist
        ServerWhitelist.initialize(event.getServer());

        // Initialize player data manager
        PlayerModData.initialize();

        // Register commands
        CommandsHandler.register(event.getServer().m_129892_().m_82094_());

        // Start periodic save task (every 5 minutes)
        periodicSaveScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "INDL-PeriodicSave");
            // A daemon thread cannot keep the JVM alive if the scheduler is never shut down.
            t.setDaemon(true);
            return t;
        });
        // The first save comes 5 minutes after start, then one every 5 minutes at a fixed rate.
        periodicSaveScheduler.scheduleAtFixedRate(() -> {
            // Exceptions are caught inside the task because one escaping scheduleAtFixedRate
            // cancels every later run.
            try {
                StatsManager.saveStats();
                LOGGER.debug("[INDL-HACK] Auto-saved stats");
            } catch (Exception e) {
                LOGGER.error("[INDL-HACK] Error auto-saving stats: {}", e.getMessage());
            }
        }, 5, 5, TimeUnit.MINUTES);

        LOGGER.info("[INDL-HACK] Server ready");
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // Shutdown periodic scheduler
        if (periodicSaveScheduler != null) {
            // shutdown stops future runs but lets a save already in progress finish. Nulling the
            // field lets the next server start create a fresh scheduler, and the null check makes
            // a stop with no prior start harmless.
            periodicSaveScheduler.shutdown();
            periodicSaveScheduler = null;
        }

        // Save all data before shutdown
        StatsManager.saveStats();
        ServerWhitelist.save();
        LOGGER.info("[INDL-HACK] Data saved");
    }

    @SubscribeEvent
    public void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only ServerPlayer entities are cleaned up. Both stores are cleared with the same id, so
        // neither keeps an entry for a player who left.
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            // Clean up player data
            PlayerModData.removePlayer(serverPlayer.m_20148_());
            RateLimiter.cleanup(serverPlayer.m_20148_());
            LOGGER.debug("[INDL-HACK] Cleaned up data for {}", serverPlayer.m_7755_().getString());
        }
    }
}
