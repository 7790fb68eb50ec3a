/*
 * Memoizes per-file scan results, counting a stored result as valid only while the file's size and
 * last-modified time still match what was recorded. Callers look up with isCached or
 * getCachedResult before analysing and store with cacheResult; clearCache and cleanup both empty
 * the one static map.
 */
package es.ellatia.hackdetected.detection;

import es.ellatia.hackdetected.HackDetectedMod;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ScanCache {
    /**
     * Keyed by bare file name, so same-named files in different folders share one slot and the
     * later store wins; ConcurrentHashMap allows concurrent access without extra locking.
     */
    private static final Map<String, CachedEntry> cache = new ConcurrentHashMap<>();

    private static class CachedEntry {
        final long fileSize;
        final long lastModified;
        final IntegrityManifest.ModEntry result;

        CachedEntry(long fileSize, long lastModified, IntegrityManifest.ModEntry result) {
            this.fileSize = fileSize;
            this.lastModified = lastModified;
            this.result = result;
        }
    }

    public static boolean isCached(File file) {
        CachedEntry entry = cache.get(file.getName());
        if (entry == null) return false;
        return entry.fileSize == file.length() && entry.lastModified == file.lastModified();
    }

    public static IntegrityManifest.ModEntry getCachedResult(File file) {
        CachedEntry entry = cache.get(file.getName());
        // A size or timestamp mismatch returns null but leaves the stale entry in place until
        // overwritten or cleared.
        if (entry != null && entry.fileSize == file.length() && entry.lastModified == file.lastModified()) {
            return entry.result;
        }
        return null;
    }

    public static void cacheResult(File file, IntegrityManifest.ModEntry result) {
        cache.put(file.getName(), new CachedEntry(file.length(), file.lastModified(), result));
    }

    public static void clearCache() {
        int size = cache.size();
        cache.clear();
        HackDetectedMod.LOGGER.debug("[INDL-HACK] Scan cache cleared ({} entries)", size);
    }

    public static void cleanup() {
        cache.clear();
    }

    public static int getCacheSize() {
        return cache.size();
    }
}
