package es.ellatia.hackdetected.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import es.ellatia.hackdetected.HackDetectedMod;
import es.ellatia.hackdetected.config.ModConfig;
import es.ellatia.hackdetected.detection.IntegrityManifest;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Gestiona la lista blanca de mods a excluir del escaneo de jugadores
 * 
 * La lista blanca incluye:
 * 1. Mods instalados en el servidor (hashes SHA-256)
 * 2. Mods añadidos manualmente por el admin
 */
public class ServerWhitelist {
    
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    
    // Hashes de mods del servidor (calculados automáticamente)
    private static final Set<String> serverModHashes = new HashSet<>();
    
    // Hashes de mods añadidos manualmente por admin
    private static final Map<String, String> manualWhitelist = new LinkedHashMap<>();
    
    // Archivo de configuración
    private static Path whitelistFile;
    // Set while the file fails to parse, so that no save replaces the admin's entries in it
    private static boolean loadFailed;
    
    /**
     * Inicializa el sistema de whitelist
     */
    public static void initialize(MinecraftServer server) {
        try {
            Path configDir = FMLPaths.CONFIGDIR.get().resolve("hackdetected");
            Files.createDirectories(configDir);
            whitelistFile = configDir.resolve("whitelist.json");
            
            // Escanear mods del servidor
            if (autoWhitelistServerMods()) {
                scanServerMods();
            }
            
            // Cargar whitelist manual
            loadManualWhitelist();
            
            // Sincronizar con PlayerModData
            PlayerModData.setServerModHashes(serverModHashes);
            // Passes a snapshot of the keys; later add and remove calls update PlayerModData one
            // hash at a time.
            PlayerModData.setWhitelistHashes(new HashSet<>(manualWhitelist.keySet()));
            PlayerModData.setWhitelistNames(configuredWhitelistNames());
            
            HackDetectedMod.LOGGER.info("[INDL-HACK] Whitelist initialized: {} server mods, {} manual entries",
                    serverModHashes.size(), manualWhitelist.size());
            
        } catch (IOException e) {
            // Only directory creation throws here, so nothing else runs; whitelistFile may stay
            // null, and then every save is skipped.
            HackDetectedMod.LOGGER.error("[INDL-HACK] Error initializing whitelist: {}", e.getMessage());
        }
    }
    
    /**
     * Escanea los mods del servidor y calcula sus hashes
     */
    private static void scanServerMods() {
        serverModHashes.clear();
        
        // Obtener carpeta de mods del servidor
        String userDir = System.getProperty("user.dir");
        // The mods folder is resolved against the process working directory, not the FML paths
        // used for the config.
        File modsDir = new File(userDir, "mods");
        
        if (!modsDir.exists() || !modsDir.isDirectory()) {
            HackDetectedMod.LOGGER.warn("[INDL-HACK] Server mods folder not found: {}", modsDir.getAbsolutePath());
            return;
        }
        
        File[] files = modsDir.listFiles();
        // listFiles returns null on an I/O error; the set then stays empty.
        if (files == null) return;
        
        for (File file : files) {
            // Only regular files whose extension is .jar or .zip are hashed, in any letter case,
            // so "Mod.JAR" counts.
            if (file.isFile() && (file.getName().toLowerCase(Locale.ROOT).endsWith(".jar") || 
                                   file.getName().toLowerCase(Locale.ROOT).endsWith(".zip"))) {
                try {
                    String hash = IntegrityManifest.computeSHA256(file);
                    // Stored lowercase because isServerMod lowercases its argument before the
                    // lookup.
                    serverModHashes.add(hash.toLowerCase(Locale.ROOT));
                    HackDetectedMod.LOGGER.debug("[INDL-HACK] Server mod: {} -> {}", file.getName(), hash.substring(0, 16) + "...");
                } catch (Exception e) {
                    // A file that fails to hash is logged and skipped; the remaining files are
                    // still scanned.
                    HackDetectedMod.LOGGER.error("[INDL-HACK] Error hashing server mod {}: {}", file.getName(), e.getMessage());
                }
            }
        }
        
        HackDetectedMod.LOGGER.info("[INDL-HACK] Scanned {} server mods", serverModHashes.size());
    }
    
    /**
     * Carga la whitelist manual desde archivo
     */
    private static void loadManualWhitelist() {
        manualWhitelist.clear();
        loadFailed = false;
        
        // A missing file is created from the current, just cleared, map, so it holds an empty JSON
        // object.
        if (whitelistFile == null || !Files.exists(whitelistFile)) {
            saveManualWhitelist();
            return;
        }
        
        try {
            String json = Files.readString(whitelistFile);
            Type mapType = new TypeToken<Map<String, String>>(){}.getType();
            Map<String, String> loaded = GSON.fromJson(json, mapType);
            if (loaded != null) {
                // Keys are lowercased, as the lookups below lowercase theirs.
                loaded.forEach((hash, name) -> manualWhitelist.put(hash.toLowerCase(Locale.ROOT), name));
            }
        } catch (Exception e) {
            // On a parse error the map stays empty, and no save touches the file until a load
            // succeeds.
            loadFailed = true;
            HackDetectedMod.LOGGER.error("[INDL-HACK] Error loading whitelist: {}", e.getMessage());
        }
    }
    
    /**
     * Guarda la whitelist manual a archivo
     */
    private static void saveManualWhitelist() {
        if (whitelistFile == null || loadFailed) return;
        
        try {
            String json = GSON.toJson(manualWhitelist);
            Files.writeString(whitelistFile, json);
        } catch (IOException e) {
            HackDetectedMod.LOGGER.error("[INDL-HACK] Error saving whitelist: {}", e.getMessage());
        }
    }
    
    /**
     * Añade un mod a la whitelist manual
     */
    public static void addManualWhitelist(String hash, String modName) {
        // The same hash added twice keeps one entry, with the newer name.
        manualWhitelist.put(hash.toLowerCase(Locale.ROOT), modName);
        PlayerModData.addWhitelistHash(hash.toLowerCase(Locale.ROOT));
        saveManualWhitelist();
    }
    
    /**
     * Elimina un mod de la whitelist manual
     */
    public static void removeManualWhitelist(String hash) {
        manualWhitelist.remove(hash.toLowerCase(Locale.ROOT));
        PlayerModData.removeWhitelistHash(hash.toLowerCase(Locale.ROOT));
        saveManualWhitelist();
    }
    
    /**
     * Verifica si un hash está en la whitelist manual
     */
    public static boolean isManuallyWhitelisted(String hash) {
        return manualWhitelist.containsKey(hash.toLowerCase(Locale.ROOT));
    }
    
    /**
     * Verifica si un hash es un mod del servidor
     */
    public static boolean isServerMod(String hash) {
        return serverModHashes.contains(hash.toLowerCase(Locale.ROOT));
    }
    
    /**
     * Obtiene el mapa de whitelist manual
     */
    public static Map<String, String> getManualWhitelist() {
        // Read-only live view: it shows later adds and removes.
        return Collections.unmodifiableMap(manualWhitelist);
    }
    
    /**
     * Obtiene el conteo de mods del servidor
     */
    public static int getServerModCount() {
        return serverModHashes.size();
    }
    
    /**
     * Obtiene el conteo de whitelist manual
     */
    public static int getManualWhitelistCount() {
        return manualWhitelist.size();
    }
    
    /**
     * Guarda los datos de la whitelist al archivo
     * (Alias de saveManualWhitelist)
     */
    public static void save() {
        saveManualWhitelist();
    }
    
    /**
     * Recarga los mods del servidor y la whitelist manual
     */
    public static void reload() {
        // Re-escanear mods del servidor, como en initialize solo si la configuración lo permite
        serverModHashes.clear();
        if (autoWhitelistServerMods()) {
            scanServerMods();
        }
        
        // Recargar whitelist manual
        loadManualWhitelist();
        
        // Actualizar datos en PlayerModData
        PlayerModData.setServerModHashes(serverModHashes);
        PlayerModData.setWhitelistHashes(new HashSet<>(manualWhitelist.keySet()));
        PlayerModData.setWhitelistNames(configuredWhitelistNames());
        
        HackDetectedMod.LOGGER.info("[INDL-HACK] Whitelist reloaded");
    }
    
    /**
     * Cargar configuración: any failure reading the value falls back to scanning server mods
     * rather than skipping the scan.
     */
    private static boolean autoWhitelistServerMods() {
        try {
            return ModConfig.AUTO_WHITELIST_SERVER_MODS.get();
        } catch (Exception e) {
            return true;
        }
    }
    
    /**
     * Nombres de mods aprobados en la configuración (whitelistMods); ninguno si no se puede leer
     */
    private static Set<String> configuredWhitelistNames() {
        try {
            return new HashSet<>(ModConfig.WHITELIST_MODS.get());
        } catch (Exception e) {
            return Collections.emptySet();
        }
    }
}
