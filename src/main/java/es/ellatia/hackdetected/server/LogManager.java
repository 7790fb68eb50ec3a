/*
 * Formats detection results and general events as text entries and sends them to the console
 * logger, to dated files under config/hackdetected/logs, or to both, as two config flags decide.
 * logDetection writes each file entry twice: once to the global file and once to a per-player
 * file. logEvent writes only to the global file. File names carry the current date, so a new file
 * starts each day, and every write appends. The log directory is resolved lazily on first use.
 */
package es.ellatia.hackdetected.server;

import es.ellatia.hackdetected.HackDetectedMod;
import es.ellatia.hackdetected.config.ModConfig;
import es.ellatia.hackdetected.detection.TrustClassifier;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Manages server-side logging of detected mods.
 * Logs to both console and files.
 */
public class LogManager {

    /**
     * Null until ensureLogDir first runs.
     */
    private static Path logDir;
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter FILE_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /**
     * Logs a full detection result for a player.
     */
    public static void logDetection(ServerPlayer player, int level, List<String> modDetails) {
        boolean logToFile, logToConsole;
        try {
            logToFile = ModConfig.LOG_TO_FILE.get();
            logToConsole = ModConfig.LOG_TO_CONSOLE.get();
        } catch (Exception e) {
            // If the config cannot be read, both outputs stay on.
            logToFile = true;
            logToConsole = true;
        }

        String timestamp = DATE_FORMAT.format(LocalDateTime.now());
        String levelName = TrustClassifier.getLevelName(level);
        String playerName = player.m_7755_().getString();
        String playerUUID = player.m_20148_().toString();

        // Build log entry
        StringBuilder logEntry = new StringBuilder();
        // Entry shape: "[timestamp] Level <n> (<name>) - <player> (<uuid>)", then one "  > detail"
        // line per detail, then a "---" separator.
        logEntry.append("[").append(timestamp).append("] ");
        logEntry.append("Level ").append(level).append(" (").append(levelName).append(") - ");
        logEntry.append(playerName).append(" (").append(playerUUID).append(")\n");

        for (String detail : modDetails) {
            logEntry.append("  > ").append(detail).append("\n");
        }
        logEntry.append("---\n");

        // Console log
        if (logToConsole) {
            // The console gets a single line with the details joined by commas, not the multi-line
            // file entry.
            HackDetectedMod.LOGGER.warn("[INDL-HACK] Detection: Level {} - {} - {}",
                    level, playerName, String.join(", ", modDetails));
        }

        // File log
        if (logToFile) {
            // The per-player file is named by display name, not UUID, so one UUID can be split
            // across files after a rename.
            writeToLogFile("global", logEntry.toString());
            // Also write to per-player log
            writeToLogFile("player_" + playerName, logEntry.toString());
        }
    }

    /**
     * Logs a general event.
     */
    public static void logEvent(String event) {
        boolean logToFile;
        try {
            logToFile = ModConfig.LOG_TO_FILE.get();
        } catch (Exception e) {
            logToFile = true;
        }

        // The console flag is not consulted here, so general events go only to the file.
        if (logToFile) {
            String timestamp = DATE_FORMAT.format(LocalDateTime.now());
            String entry = "[" + timestamp + "] " + event + "\n";
            writeToLogFile("global", entry);
        }
    }

    /**
     * Writes content to a log file.
     */
    private static void writeToLogFile(String logName, String content) {
        try {
            ensureLogDir();
            String dateStr = FILE_DATE_FORMAT.format(LocalDateTime.now());
            // The date is taken at write time, for example logName "global" writes to
            // "global_<yyyy-MM-dd>.log".
            Path logFile = logDir.resolve(logName + "_" + dateStr + ".log");
            // CREATE with APPEND makes the file on the first write of the day and appends to it
            // after that.
            Files.writeString(logFile, content, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // I/O errors are logged instead of thrown, so a failed write never stops the caller.
            HackDetectedMod.LOGGER.error("[INDL-HACK] Error writing to log file {}: {}", logName, e.getMessage());
        }
    }

    private static void ensureLogDir() throws IOException {
        if (logDir == null) {
            logDir = FMLPaths.CONFIGDIR.get().resolve("hackdetected").resolve("logs");
        }
        // Runs on every write; it does nothing if the directory already exists and recreates it if
        // it has been deleted.
        Files.createDirectories(logDir);
    }

    /**
     * Returns the log directory path.
     */
    public static Path getLogDir() {
        try {
            ensureLogDir();
        } catch (IOException ignored) {}
        // The path is returned even when the directory could not be created; after the first call
        // it is never null.
        return logDir;
    }
}
