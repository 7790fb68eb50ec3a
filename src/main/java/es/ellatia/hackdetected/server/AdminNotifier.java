package es.ellatia.hackdetected.server;

import es.ellatia.hackdetected.detection.TrustClassifier;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Sends in-chat notifications to online server admins (op level 2+)
 * when suspicious mods are detected on a player.
 */
public class AdminNotifier {

    /**
     * Sends a formatted alert message to all ops online.
     *
     * @param detectedPlayer The player whose mods were flagged
     * @param modDetails     List of detail strings
     * @param level          The overall severity level
     */
    public static void notifyThreat(ServerPlayer detectedPlayer, List<String> modDetails, int level) {
        // The server lookup can yield null; in that case no message is built and no one is
        // notified.
        MinecraftServer server = detectedPlayer.m_20194_();
        if (server == null) return;

        // Build the headline and its color depending on severity
        MutableComponent headline;
        ChatFormatting headlineColor;

        // Only levels 5 and 4 get their own headline. Every other value, including ones out of
        // range, falls into the grey unknown-mods branch.
        if (level == TrustClassifier.LEVEL_CONFIRMED_THREAT) {
            headline = Component.m_237113_("§4§l[INDL-HACK] §c§l☠ AMENAZA CONFIRMADA §4§l☠");
            headlineColor = ChatFormatting.RED;
        } else if (level == TrustClassifier.LEVEL_UNKNOWN_HIGH) {
            headline = Component.m_237113_("§6§l[INDL-HACK] §e§l⚠ RIESGO ALTO ⚠");
            headlineColor = ChatFormatting.YELLOW;
        } else {
            headline = Component.m_237113_("§7[INDL-HACK] §fℹ Mods desconocidos detectados");
            headlineColor = ChatFormatting.GRAY;
        }

        // Build the player info line
        MutableComponent playerInfo = Component.m_237113_("§7Jugador: ")
                .m_7220_(Component.m_237113_(detectedPlayer.m_7755_().getString())
                        .m_130940_(headlineColor));

        // The level label comes from TrustClassifier using the raw level. It can read differently
        // from a headline that came from the default branch.
        MutableComponent levelInfo = Component.m_237113_("§7Nivel: ")
                .m_7220_(Component.m_237113_(
                        TrustClassifier.getLevelIcon(level) + " " + TrustClassifier.getLevelName(level))
                        .m_130940_(headlineColor));

        // Send to all ops
        for (ServerPlayer op : server.m_6846_().m_11314_()) {
            // Only players at permission level 2 or higher receive any of these lines.
            if (op.m_20310_(2)) {
                // The blank lines before and after set the alert block apart from the surrounding
                // chat.
                op.m_213846_(Component.m_237113_(""));
                op.m_213846_(headline);
                op.m_213846_(playerInfo);
                op.m_213846_(levelInfo);

                // Show individual mod details (max 5 to avoid chat spam)
                int shown = 0;
                for (String detail : modDetails) {
                    // At most five details are listed. With 8 details, the sixth pass prints "...
                    // y 3 más" and stops. With exactly 5, no summary line appears.
                    if (shown >= 5) {
                        op.m_213846_(Component.m_237113_("§7  ... y " + (modDetails.size() - 5) + " más"));
                        break;
                    }
                    op.m_213846_(Component.m_237113_("§7  • §f" + detail));
                    shown++;
                }

                // The player name is inserted as-is so the suggested command can be typed
                // directly.
                op.m_213846_(Component.m_237113_("§7Usa §b/hkd inspect " +
                        detectedPlayer.m_7755_().getString() + "§7 para más detalles"));
                op.m_213846_(Component.m_237113_(""));
            }
        }
    }

    /**
     * Sends a simple informative message to all ops.
     */
    public static void notifyInfo(MinecraftServer server, String message) {
        for (ServerPlayer op : server.m_6846_().m_11314_()) {
            if (op.m_20310_(2)) {
                op.m_213846_(Component.m_237113_("§7[INDL-HACK] §f" + message));
            }
        }
    }
}
