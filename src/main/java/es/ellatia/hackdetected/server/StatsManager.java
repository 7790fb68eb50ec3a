/*
 * Keeps server-wide counters in one mutable Stats object, loaded from stats.json in the mod's
 * config folder during initialize and written back only by saveStats or resetStats. The record
 * methods only increment in memory, so counts since the last save are lost unless saveStats runs.
 * Loading replaces the whole object, so initialize should run before any counting.
 */
package es.ellatia.hackdetected.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import es.ellatia.hackdetected.HackDetectedMod;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Gestor de estadísticas del servidor
 */
public class StatsManager {
    
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Stays null until initialize gets past creating the folder; while null, loading and saving do
     * nothing.
     */
    private static Path statsFile;
    
    /** Estadísticas del servidor */
    public static class Stats {
        /**
         * Gson maps these fields by name, so renaming one drops its stored value on the next load;
         * keys missing from the file keep their initial zero.
         */
        public int totalScans = 0;
        public int totalDetections = 0;
        public int totalKicks = 0;
        public int totalBans = 0;
        public int level4Detections = 0;
        public int level5Detections = 0;
    }
    
    /**
     * Replaced wholesale by loadStats and resetStats, so a reference taken earlier from getStats
     * no longer reflects later counts.
     */
    private static Stats stats = new Stats();
    
    /**
     * Inicializa el gestor de estadísticas
     */
    public static void initialize() {
        try {
            Path configDir = FMLPaths.CONFIGDIR.get().resolve("hackdetected");
            Files.createDirectories(configDir);
            statsFile = configDir.resolve("stats.json");
            loadStats();
        } catch (IOException e) {
            HackDetectedMod.LOGGER.error("[INDL-HACK] Error initializing stats: {}", e.getMessage());
        }
    }
    
    /**
     * Registra un escaneo
     */
    public static void recordScan() {
        stats.totalScans++;
    }
    
    /**
     * Registra una detección
     */
    public static void recordDetection() {
        stats.totalDetections++;
    }
    
    /**
     * Registra un kick
     */
    public static void recordKick() {
        stats.totalKicks++;
    }
    
    /**
     * Registra un ban
     */
    public static void recordBan() {
        stats.totalBans++;
    }
    
    /**
     * Registra una detección nivel 4
     */
    public static void recordLevel4() {
        stats.level4Detections++;
    }
    
    /**
     * Registra una detección nivel 5
     */
    public static void recordLevel5() {
        stats.level5Detections++;
    }
    
    /**
     * Obtiene las estadísticas actuales
     */
    public static Stats getStats() {
        // Returns the live object, so any change a caller makes to it is what saveStats writes.
        return stats;
    }
    
    /**
     * Guarda las estadísticas en archivo
     */
    public static void saveStats() {
        if (statsFile == null) return;
        
        try {
            String json = GSON.toJson(stats);
            Files.writeString(statsFile, json);
        } catch (IOException e) {
            HackDetectedMod.LOGGER.error("[INDL-HACK] Error saving stats: {}", e.getMessage());
        }
    }
    
    /**
     * Carga las estadísticas desde archivo
     */
    private static void loadStats() {
        // With no file yet, counters start at zero and the file appears only at the first save.
        if (statsFile == null || !Files.exists(statsFile)) return;
        
        try {
            String json = Files.readString(statsFile);
            Stats loaded = GSON.fromJson(json, Stats.class);
            if (loaded != null) {
                // Gson yields null for an empty file, which keeps the current counters; a parse
                // error keeps them too.
                stats = loaded;
            }
        } catch (Exception e) {
            HackDetectedMod.LOGGER.error("[INDL-HACK] Error loading stats: {}", e.getMessage());
        }
    }
    
    /**
     * Resetea las estadísticas
     */
    public static void resetStats() {
        // Saves at once so a restart does not bring the old totals back.
        stats = new Stats();
        saveStats();
    }
}
