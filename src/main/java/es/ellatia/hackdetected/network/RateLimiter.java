package es.ellatia.hackdetected.network;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Rate limiting for network packets from clients.
 * Prevents flooding the server with fake reports.
 */
public class RateLimiter {

    private static final long COOLDOWN_MS = 30_000; // 30 seconds between reports
    private static final int MAX_PER_SESSION = 10;  // Max reports per player session

    private static final Map<UUID, PlayerRateData> rateData = new ConcurrentHashMap<>();

    private static class PlayerRateData {
        long lastReportTime = 0;
        int reportCount = 0;
    }

    /**
     * Try to consume a report slot. Returns true if allowed, false if rate limited.
     */
    public static boolean tryConsume(UUID playerId) {
        PlayerRateData data = rateData.computeIfAbsent(playerId, k -> new PlayerRateData());
        long now = System.currentTimeMillis();

        // Check session limit
        if (data.reportCount >= MAX_PER_SESSION) {
            return false;
        }

        // Check cooldown
        if (now - data.lastReportTime < COOLDOWN_MS) {
            return false;
        }

        // Allow and update
        data.lastReportTime = now;
        data.reportCount++;
        return true;
    }

    /**
     * Remove rate data for a player
     */
    public static void remove(UUID playerId) {
        rateData.remove(playerId);
    }

    /**
     * Remove rate data for a player
     */
    public static void cleanup(UUID playerId) {
        rateData.remove(playerId);
    }

    /**
     * Clear all data
     */
    public static void clear() {
        rateData.clear();
    }
}
