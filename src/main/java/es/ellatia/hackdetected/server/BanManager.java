/*
 * Tracks strike records per player, keyed by UUID string, and saves them as pretty-printed JSON in
 * strikes.json under the config directory. Strike counts are turned into delayed kicks or bans.
 * addStrike first resets stale strikes, then increments and saves the count, reads thresholds from
 * ModConfig, and calls scheduleBan or scheduleKick. Those methods queue a task on one daemon
 * scheduler thread, and after the delay that task passes the real action to the server's executor.
 * initialize must run first to set strikesFile; until then load and save do nothing, so strikes
 * live only in memory. Every config read falls back to fixed defaults if it throws.
 */
package es.ellatia.hackdetected.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import es.ellatia.hackdetected.HackDetectedMod;
import es.ellatia.hackdetected.config.ModConfig;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Manages automatic kicks, bans, and the strike system.
 * Kicks/bans run in background threads with configurable delays.
 */
public class BanManager {

    /**
     * Pretty-printing keeps strikes.json readable when opened by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * A single thread runs every delayed kick and ban, so these tasks never run in parallel with
     * each other; being a daemon, it does not hold the JVM open, and tasks still pending at exit
     * never run.
     */
    private static final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "INDL-BanManager");
                t.setDaemon(true);
                return t;
            });

    /**
     * Keys are UUID.toString() so the map serializes with plain string keys; not final because
     * loadStrikes swaps in a whole new map.
     */
    private static Map<String, StrikeData> strikes = new ConcurrentHashMap<>();
    /**
     * Stays null until initialize succeeds, and while null both loadStrikes and saveStrikes return
     * at once.
     */
    private static Path strikesFile;

    /**
     * Gson reads and writes these public fields directly; the no-arg field defaults fill in
     * anything absent from the JSON. lastStrikeTime is epoch milliseconds, with 0 meaning no
     * strike yet.
     */
    public static class StrikeData {
        public int count = 0;
        public List<String> reasons = new ArrayList<>();
        public long lastStrikeTime = 0;
        public boolean banned = false;
    }

    /**
     * Initializes the ban manager and loads strikes from disk.
     */
    public static void initialize() {
        // Only createDirectories can throw here, because loadStrikes catches its own errors; on
        // that failure strikesFile stays null and strikes are never persisted.
        try {
            Path configDir = FMLPaths.CONFIGDIR.get().resolve("hackdetected");
            Files.createDirectories(configDir);
            strikesFile = configDir.resolve("strikes.json");
            loadStrikes();
            HackDetectedMod.LOGGER.info("[INDL-HACK] Ban manager initialized: {} players with strikes", strikes.size());
        } catch (IOException e) {
            HackDetectedMod.LOGGER.error("[INDL-HACK] Error initializing ban manager: {}", e.getMessage());
        }
    }

    /**
     * Adds a strike to a player and takes action if necessary.
     */
    public static void addStrike(ServerPlayer player, String reason) {

        String uuid = player.m_20148_().toString();
        // computeIfAbsent makes the entry on the first strike, so each player always has data by
        // the time the counters below change.
        StrikeData data = strikes.computeIfAbsent(uuid, k -> new StrikeData());

        // Auto-reset strikes after configured hours
        int resetHours;
        try {
            resetHours = ModConfig.STRIKE_RESET_HOURS.get();
        } catch (Exception e) {
            // Fallback window of 168 hours, one week.
            resetHours = 168;
        }
        // A reset window of 0 or less turns resetting off, and a player with no earlier strike
        // (time 0) is never reset; the banned flag is not touched by a reset.
        if (resetHours > 0 && data.lastStrikeTime > 0) {
            // Integer division truncates to whole hours. Example: with a 168-hour window, a gap of
            // 167h59m counts as 167 and keeps the count, while a gap of 170h clears it, so the
            // strike added below becomes strike 1.
            long hoursSinceLastStrike = (System.currentTimeMillis() - data.lastStrikeTime) / (60 * 60 * 1000);
            if (hoursSinceLastStrike >= resetHours) {
                data.count = 0;
                data.reasons.clear();
                HackDetectedMod.LOGGER.info("[INDL-HACK] Strikes reset for {} ({}h elapsed)",
                        player.m_7755_().getString(), hoursSinceLastStrike);
            }
        }

        // The strike is counted, stamped and saved before any action is chosen, so it is recorded
        // even when no kick or ban follows.
        data.count++;
        data.reasons.add("[" + new Date() + "] " + reason);
        data.lastStrikeTime = System.currentTimeMillis();
        saveStrikes();

        int strikeCount = data.count;

        int strikesBeforeKick, strikesBeforeBan;
        boolean autoBan;
        try {
            strikesBeforeKick = ModConfig.STRIKES_BEFORE_KICK.get();
            strikesBeforeBan = ModConfig.STRIKES_BEFORE_BAN.get();
            autoBan = ModConfig.AUTO_BAN.get();
        } catch (Exception e) {
            // Fallbacks: kick from strike 2, ban from strike 3, auto-ban off.
            strikesBeforeKick = 2;
            strikesBeforeBan = 3;
            autoBan = false;
        }

        HackDetectedMod.LOGGER.info("[INDL-HACK] Strike {} added to {}: {}",
                strikeCount, player.m_7755_().getString(), reason);

        // Check if should ban
        if (autoBan && strikeCount >= strikesBeforeBan) {
            // Ban takes priority and returns early, so a strike that reaches the ban threshold
            // does not also queue a kick. With auto-ban on and thresholds 2 and 3, strike 2 kicks
            // and strike 3 bans. The stat is recorded when the ban is scheduled, not when it runs.
            scheduleBan(player, reason);
            StatsManager.recordBan();
            return;
        }

        // Check if should kick
        if (strikeCount >= strikesBeforeKick) {
            // Every strike at or above the kick threshold queues another kick, and each carries
            // only this strike's reason.
            int delay;
            try {
                delay = ModConfig.ACTION_DELAY_SECONDS.get();
            } catch (Exception e) {
                delay = 5;
            }
            scheduleKick(player, List.of(reason), delay);
            // Counted when scheduled, so a kick skipped later because the player already left
            // still adds to the stat.
            StatsManager.recordKick();
        }
    }

    /**
     * Schedules a kick with configurable delay.
     */
    public static void scheduleKick(ServerPlayer player, List<String> reasons, int delaySeconds) {
        // The message is built now, at scheduling time, so a config change during the delay has no
        // effect on this kick.
        String kickMessage;
        try {
            kickMessage = ModConfig.KICK_MESSAGE.get();
        } catch (Exception e) {
            kickMessage = "§c[INDL-HACK] Mod no autorizado detectado.";
        }
        // Reasons go on a second line joined by commas, for example ["a", "b"] gives "\n§7Mods: a,
        // b"; an empty list adds nothing.
        String modInfo = reasons.isEmpty() ? "" : "\n§7Mods: " + String.join(", ", reasons);
        String finalMessage = "§c" + kickMessage + modInfo;

        HackDetectedMod.LOGGER.info("[INDL-HACK] Scheduling kick for {} in {}s", player.m_7755_().getString(), delaySeconds);

        // The captured player object is checked when the delay ends, on the scheduler thread,
        // before any work goes to the server.
        scheduler.schedule(() -> {
            // Guard: skip if player has no server or already disconnected
            if (player.m_20194_() == null || player.m_9232_()) {
                HackDetectedMod.LOGGER.info("[INDL-HACK] Skipped kick for {} (already disconnected)",
                        player.m_7755_().getString());
                return;
            }
            // The action runs through the server's executor instead of the scheduler thread, and
            // the check inside is repeated because the state can change while the task waits in
            // that queue.
            player.m_20194_().execute(() -> {
                // Double-check still connected inside server thread
                if (!player.m_9232_()) {
                    player.f_8906_.m_9942_(Component.m_237113_(finalMessage));
                    HackDetectedMod.LOGGER.info("[INDL-HACK] Kicked: {}", player.m_7755_().getString());
                }
            });
        }, delaySeconds, TimeUnit.SECONDS);
    }

    /**
     * Schedules a ban with configurable delay.
     */
    public static void scheduleBan(ServerPlayer player, String reason) {
        // Same fallback approach as scheduleKick: fixed message and a 5-second delay.
        String banMessage;
        try {
            banMessage = ModConfig.BAN_MESSAGE.get();
        } catch (Exception e) {
            banMessage = "§c[INDL-HACK] Baneado por uso de mods de hack.";
        }
        int delay;
        try {
            delay = ModConfig.ACTION_DELAY_SECONDS.get();
        } catch (Exception e) {
            delay = 5;
        }

        // banned is set and saved at once, before the delay, so isBanned reports true even if the
        // later task is skipped. When the player has no strike entry, for example when this is
        // called without addStrike, nothing is recorded.
        String uuid = player.m_20148_().toString();
        StrikeData data = strikes.get(uuid);
        if (data != null) {
            data.banned = true;
            saveStrikes();
        }

        // The reason appears both in this message and in the ban command text below.
        String finalMessage = "§c" + banMessage + "\n§7Razón: " + reason;

        HackDetectedMod.LOGGER.warn("[INDL-HACK] Scheduling ban for {} in {}s", player.m_7755_().getString(), delay);

        // Same two-stage check as scheduleKick: first on the scheduler thread, then again on the
        // server's executor.
        scheduler.schedule(() -> {
            // Guard: skip if player has no server or already disconnected
            if (player.m_20194_() == null || player.m_9232_()) {
                HackDetectedMod.LOGGER.info("[INDL-HACK] Skipped ban for {} (already disconnected)",
                        player.m_7755_().getString());
                return;
            }
            player.m_20194_().execute(() -> {
                if (!player.m_9232_()) {
                    // Run the vanilla ban command as the server
                    player.m_20194_().m_129892_().m_230957_(
                        player.m_20194_().m_129893_(),
                        "ban " + player.m_7755_().getString() + " [INDL-HACK] " + reason
                    );
                    // Logged after the command call whatever the command's result.
                    HackDetectedMod.LOGGER.warn("[INDL-HACK] Banned: {}", player.m_7755_().getString());
                }
            });
        }, delay, TimeUnit.SECONDS);
    }

    /**
     * Get strike data for a player.
     */
    public static StrikeData getStrikes(UUID playerUUID) {
        // Returns the live object held in the map, or null when there is none; changes to it reach
        // disk only at the next saveStrikes.
        return strikes.get(playerUUID.toString());
    }

    /**
     * Get strike count for a player.
     */
    public static int getStrikeCount(UUID playerUUID) {
        // The count is reported as stored; an expired window is applied only in addStrike, so an
        // old count shows here until the next strike.
        StrikeData data = strikes.get(playerUUID.toString());
        return data != null ? data.count : 0;
    }

    /**
     * Get the timestamp of the last strike for a player.
     * Returns 0 if no strikes.
     */
    public static long getLastStrikeTime(UUID playerUUID) {
        // 0 both for no entry and for an entry that has never been stamped.
        StrikeData data = strikes.get(playerUUID.toString());
        return data != null ? data.lastStrikeTime : 0;
    }

    /**
     * Checks if a player is banned (by the strike system).
     */
    public static boolean isBanned(UUID playerUUID) {
        // Reflects only this class's flag, set in scheduleBan.
        StrikeData data = strikes.get(playerUUID.toString());
        return data != null && data.banned;
    }

    /**
     * Clears strikes for a player.
     */
    public static void clearStrikes(UUID playerUUID) {
        // Removing the entry drops count, reasons and the banned flag together, and the change is
        // saved immediately; a ban already issued by command is not touched here.
        strikes.remove(playerUUID.toString());
        saveStrikes();
    }

    /**
     * Gets the total number of players with strikes.
     */
    public static int getStrikeCount() {
        // Counts players with an entry, not the total number of strikes; overloaded by the UUID
        // version above.
        return strikes.size();
    }

    private static void loadStrikes() {
        // A missing file is normal on first run and leaves the current map as it is.
        if (strikesFile == null || !Files.exists(strikesFile)) return;
        try {
            String json = Files.readString(strikesFile);
            // The anonymous TypeToken subclass keeps the generic Map<String, StrikeData> type that
            // Gson needs to build StrikeData values.
            Type type = new TypeToken<Map<String, StrikeData>>(){}.getType();
            Map<String, StrikeData> loaded = GSON.fromJson(json, type);
            if (loaded != null) {
                // Copied into a ConcurrentHashMap so the shared map type stays the same; this
                // replaces the whole map, and on a parse error the old map is kept.
                strikes = new ConcurrentHashMap<>(loaded);
            }
        } catch (Exception e) {
            HackDetectedMod.LOGGER.error("[INDL-HACK] Error loading strikes: {}", e.getMessage());
        }
    }

    /**
     * The whole map is rewritten on every call, on the caller's thread; errors are logged and not
     * thrown to the caller.
     */
    private static void saveStrikes() {
        if (strikesFile == null) return;
        try {
            Files.writeString(strikesFile, GSON.toJson(strikes));
        } catch (IOException e) {
            HackDetectedMod.LOGGER.error("[INDL-HACK] Error saving strikes: {}", e.getMessage());
        }
    }
}
