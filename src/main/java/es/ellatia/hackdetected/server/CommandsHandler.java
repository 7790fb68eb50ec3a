/*
 * Registers the administrative command tree for the hack detection system and implements each
 * subcommand as a static handler that reads or changes shared server state. register builds one
 * root literal behind a permission level of 2, then a short alias root that redirects to it, so
 * the main root must be registered first because the alias finds it by name in the dispatcher.
 * Each handler reads its arguments from the command context, reads or mutates ServerWhitelist,
 * HackModDatabase, PlayerModData, BanManager or StatsManager, and replies with chat lines to the
 * command source. Handlers that need fresh client data do not wait for it; they send a packet over
 * NetworkHandler.CHANNEL and return at once.
 */
package es.ellatia.hackdetected.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import es.ellatia.hackdetected.HackDetectedMod;
import es.ellatia.hackdetected.detection.HackModDatabase;
import es.ellatia.hackdetected.detection.IntegrityManifest;
import es.ellatia.hackdetected.detection.TrustClassifier;
import es.ellatia.hackdetected.network.AdminScreenPackets;
import es.ellatia.hackdetected.network.NetworkHandler;
import es.ellatia.hackdetected.network.ScanRequestPacket;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

/**
 * CommandsHandler
 *
 * Proporciona todos los comandos administrativos /hackdetected
 * y el alias corto /hkd.
 */
public class CommandsHandler {

    /**
     * Builds the whole tree in one chain; every handler is reached only through a literal path
     * under the root. The hashOrName and reason arguments are greedy strings, which take the rest
     * of the input including spaces, so each must stay the last node on its branch. The kick
     * branch has two executors: the bare player form passes an empty reason, which kickCommand
     * replaces with its default. The strikes branch runs strikesCommand on the player node alone
     * and clearStrikesCommand only when the literal clear follows.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {

        // ── Comando principal: /hackdetected ───────────────────────
        dispatcher.register(Commands.m_82127_("hackdetected")
            .requires(cs -> cs.m_6761_(2))

            .then(Commands.m_82127_("help")
                .executes(CommandsHandler::helpCommand))

            .then(Commands.m_82127_("status")
                .executes(CommandsHandler::statusCommand))

            .then(Commands.m_82127_("stats")
                .executes(CommandsHandler::statsCommand))

            .then(Commands.m_82127_("list")
                .executes(CommandsHandler::listCommand))

            .then(Commands.m_82127_("inspect")
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                .executes(CommandsHandler::inspectCommand)))

            .then(Commands.m_82127_("scan")
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                .executes(CommandsHandler::scanCommand)))

            .then(Commands.m_82127_("whitelist")
                .then(Commands.m_82127_("list")
                    .executes(CommandsHandler::whitelistListCommand))
                .then(Commands.m_82127_("add")
                    .then(Commands.m_82129_("hashOrName", StringArgumentType.greedyString())
                    .executes(CommandsHandler::whitelistAddCommand)))
                .then(Commands.m_82127_("remove")
                    .then(Commands.m_82129_("hashOrName", StringArgumentType.greedyString())
                    .executes(CommandsHandler::whitelistRemoveCommand))))

            .then(Commands.m_82127_("blacklist")
                .then(Commands.m_82127_("list")
                    .executes(CommandsHandler::blacklistListCommand))
                .then(Commands.m_82127_("add")
                    .then(Commands.m_82129_("hashOrName", StringArgumentType.greedyString())
                    .executes(CommandsHandler::blacklistAddCommand)))
                .then(Commands.m_82127_("remove")
                    .then(Commands.m_82129_("hashOrName", StringArgumentType.greedyString())
                    .executes(CommandsHandler::blacklistRemoveCommand))))

            .then(Commands.m_82127_("kick")
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                    .executes(ctx -> kickCommand(ctx, ""))
                    .then(Commands.m_82129_("reason", StringArgumentType.greedyString())
                        .executes(ctx -> kickCommand(ctx, StringArgumentType.getString(ctx, "reason"))))))

            .then(Commands.m_82127_("strikes")
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                    .executes(CommandsHandler::strikesCommand)
                    .then(Commands.m_82127_("clear")
                        .executes(CommandsHandler::clearStrikesCommand))))

            .then(Commands.m_82127_("reload")
                .executes(CommandsHandler::reloadCommand))

            .then(Commands.m_82127_("scanall")
                .executes(CommandsHandler::scanAllCommand))

            .then(Commands.m_82127_("gui")
                .executes(CommandsHandler::guiCommand))

        );

        // ── Alias corto: /hkd ──────────────────────────────────────
        dispatcher.register(Commands.m_82127_("hkd")
            .requires(cs -> cs.m_6761_(2))
            .redirect(dispatcher.getRoot().getChild("hackdetected")));

        // Runs after both roots exist, so the alias redirect has already been resolved against the
        // main root.
        HackDetectedMod.LOGGER.info("[INDL-HACK] Commands registered: /hackdetected, /hkd");
    }

    // ═══════════════════════════════════════════════════════════════════
    //  IMPLEMENTACIÓN DE COMANDOS
    // ═══════════════════════════════════════════════════════════════════

    private static int helpCommand(CommandContext<CommandSourceStack> ctx) {
        // Prints a fixed help text that is not generated from the tree built in register, so a new
        // or renamed subcommand must also be added here by hand. Always returns 1.
        CommandSourceStack src = ctx.getSource();
        src.m_243053_(Component.m_237113_(""));
        src.m_243053_(Component.m_237113_("\u00a76\u00a7l\u2550\u2550\u2550\u2550\u2550\u2550 [INDL-HACK] HACK DETECTED v1.1.0 \u2550\u2550\u2550\u2550\u2550\u2550"));
        src.m_243053_(Component.m_237113_("§e/hkd help §7- Mostrar esta ayuda"));
        src.m_243053_(Component.m_237113_("§e/hkd status §7- Ver configuración actual"));
        src.m_243053_(Component.m_237113_("§e/hkd stats §7- Ver estadísticas globales"));
        src.m_243053_(Component.m_237113_("§e/hkd list §7- Lista de jugadores con estado"));
        src.m_243053_(Component.m_237113_("§e/hkd inspect <player> §7- Ver mods del jugador"));
        src.m_243053_(Component.m_237113_("§e/hkd scan <player> §7- Forzar re-escaneo"));
        src.m_243053_(Component.m_237113_("§e/hkd whitelist list §7- Ver whitelist manual"));
        src.m_243053_(Component.m_237113_("§e/hkd whitelist add <hash o nombre> §7- Añadir a whitelist"));
        src.m_243053_(Component.m_237113_("§e/hkd whitelist remove <hash o nombre> §7- Quitar de whitelist"));
        src.m_243053_(Component.m_237113_("§e/hkd blacklist add <hash o nombre> §7- Añadir a blacklist"));
        src.m_243053_(Component.m_237113_("§e/hkd blacklist remove <hash o nombre> §7- Quitar de blacklist"));
        src.m_243053_(Component.m_237113_("§e/hkd kick <player> [reason] §7- Kickear jugador"));
        src.m_243053_(Component.m_237113_("§e/hkd strikes <player> §7- Ver strikes"));
        src.m_243053_(Component.m_237113_("§e/hkd strikes <player> clear §7- Limpiar strikes"));
        src.m_243053_(Component.m_237113_("§e/hkd reload §7- Recargar configuración"));
        src.m_243053_(Component.m_237113_("§e/hkd scanall §7- Re-escanear todos los jugadores"));
        src.m_243053_(Component.m_237113_("§e/hkd gui §7- Abrir panel de administración"));
        src.m_243053_(Component.m_237113_("§e/hkd blacklist list §7- Ver blacklist"));
        src.m_243053_(Component.m_237113_("\u00a76\u00a7l\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550"));
        return 1;
    }

    private static int statusCommand(CommandContext<CommandSourceStack> ctx) {
        // Only reads counters from five separate stores; nothing is changed. Each line reflects
        // the count at the moment it is read, so a concurrent reload could make the lines
        // disagree.
        CommandSourceStack src = ctx.getSource();

        src.m_243053_(Component.m_237113_(""));
        src.m_243053_(Component.m_237113_("§6§l[INDL-HACK] Estado de Configuración"));
        src.m_243053_(Component.m_237113_("§7Server Mods (Nivel 1): §f" + ServerWhitelist.getServerModCount()));
        src.m_243053_(Component.m_237113_("§7Whitelist Manual (Nivel 2): §f" + ServerWhitelist.getManualWhitelistCount()));
        src.m_243053_(Component.m_237113_("§7Blacklist Hashes: §f" + HackModDatabase.getHashCount()));
        src.m_243053_(Component.m_237113_("§7Blacklist Nombres: §f" + HackModDatabase.getNameCount()));
        src.m_243053_(Component.m_237113_("§7Jugadores con datos: §f" + PlayerModData.getPlayerCount()));
        src.m_243053_(Component.m_237113_("§7Jugadores con strikes: §f" + BanManager.getStrikeCount()));
        src.m_243053_(Component.m_237113_(""));

        return 1;
    }

    private static int statsCommand(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        // Takes the stats object once and prints its fields, so all six numbers come from the same
        // object.
        StatsManager.Stats s = StatsManager.getStats();

        src.m_243053_(Component.m_237113_(""));
        src.m_243053_(Component.m_237113_("§6§l[INDL-HACK] Estadísticas Globales"));
        src.m_243053_(Component.m_237113_("§7Escaneos realizados: §f" + s.totalScans));
        src.m_243053_(Component.m_237113_("§7Detecciones totales: §f" + s.totalDetections));
        src.m_243053_(Component.m_237113_("§7Kicks automáticos: §f" + s.totalKicks));
        src.m_243053_(Component.m_237113_("§7Bans automáticos: §f" + s.totalBans));
        src.m_243053_(Component.m_237113_("§7Detecciones Nivel 4: §e" + s.level4Detections));
        src.m_243053_(Component.m_237113_("§7Detecciones Nivel 5: §c" + s.level5Detections));
        src.m_243053_(Component.m_237113_(""));

        return 1;
    }

    private static int listCommand(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        // Lists every player that has a stored manifest, not only online players, in whatever
        // order the returned map iterates.
        Map<UUID, PlayerModData.PlayerManifest> allData = PlayerModData.getAllPlayerData();

        src.m_243053_(Component.m_237113_(""));
        src.m_243053_(Component.m_237113_("§6§l[INDL-HACK] Explorador de Jugadores §7(" + allData.size() + ")"));

        // The header with the count, here 0, is already sent; an empty store still counts as
        // success and returns 1.
        if (allData.isEmpty()) {
            src.m_243053_(Component.m_237113_("§7No hay datos de jugadores aún."));
            return 1;
        }

        src.m_243053_(Component.m_237113_("\u00a78\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500"));

        for (PlayerModData.PlayerManifest pm : allData.values()) {
            // The player's overall level picks the name colour, icon and label; the per-mod counts
            // below are computed separately from each mod entry.
            int level = pm.overallLevel;
            ChatFormatting nameColor = getLevelColor(level);
            String icon = TrustClassifier.getLevelIcon(level);
            String levelText = TrustClassifier.getLevelName(level);

            // Contar mods por nivel
            int l1 = 0, l2 = 0, l3 = 0, l4 = 0, l5 = 0;
            // Tallies mods by risk level with an arrow switch that has no default, so a riskLevel
            // matching none of the five constants is counted nowhere but still included in the
            // total mod count.
            for (IntegrityManifest.ModEntry mod : pm.mods) {
                switch (mod.riskLevel) {
                    case TrustClassifier.LEVEL_SERVER_CORE -> l1++;
                    case TrustClassifier.LEVEL_VERIFIED_CLIENT -> l2++;
                    case TrustClassifier.LEVEL_UNKNOWN_LOW -> l3++;
                    case TrustClassifier.LEVEL_UNKNOWN_HIGH -> l4++;
                    case TrustClassifier.LEVEL_CONFIRMED_THREAT -> l5++;
                }
            }

            // Línea de jugador
            MutableComponent line = Component.m_237113_(" " + icon + " ")
                .m_7220_(Component.m_237113_(pm.playerName).m_130940_(nameColor))
                .m_7220_(Component.m_237113_(" §7| " + levelText))
                .m_7220_(Component.m_237113_(" §7| §f" + pm.mods.size() + " mods"));

            // Only the suspicious and threat counts are appended, and only when nonzero. For
            // example, a manifest with 12 mods, two of them at LEVEL_UNKNOWN_HIGH and none at
            // LEVEL_CONFIRMED_THREAT, ends with "12 mods (2 sospechosos)".
            if (l4 > 0) line.m_7220_(Component.m_237113_(" §e(" + l4 + " sospechosos)"));
            if (l5 > 0) line.m_7220_(Component.m_237113_(" §c(" + l5 + " amenazas)"));

            src.m_243053_(line);
        }

        src.m_243053_(Component.m_237113_("\u00a78\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500"));
        src.m_243053_(Component.m_237113_("§7Usa §b/hkd inspect <player>§7 para detalles"));

        return 1;
    }

    private static int inspectCommand(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        // The argument must resolve to exactly one online player; otherwise the argument parser
        // throws CommandSyntaxException before any lookup happens.
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");

        PlayerModData.PlayerManifest pm = PlayerModData.getPlayerManifest(target.m_20148_());

        // A null manifest means the client has not reported yet. A scan request is sent and the
        // command returns 0 without waiting, so the admin has to run inspect again once the reply
        // has been stored.
        if (pm == null) {
            src.m_243053_(Component.m_237113_("§c[INDL-HACK] No hay datos de " + target.m_7755_().getString() + ". Esperando manifiesto..."));
            // Forzar re-escaneo
            NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> target),
                new ScanRequestPacket("Admin inspection"));
            return 0;
        }

        src.m_243053_(Component.m_237113_(""));
        src.m_243053_(Component.m_237113_("§6§l[INDL-HACK] Inspector de Manifiesto"));
        src.m_243053_(Component.m_237113_("§7Jugador: §f" + pm.playerName));
        src.m_243053_(Component.m_237113_("§7Estado: " + TrustClassifier.getLevelIcon(pm.overallLevel)
            + " §f" + TrustClassifier.getLevelName(pm.overallLevel)));
        src.m_243053_(Component.m_237113_("§7Total mods: §f" + pm.mods.size()));
        src.m_243053_(Component.m_237113_("\u00a78\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500"));

        // Listar todos los mods del manifiesto
        for (IntegrityManifest.ModEntry mod : pm.mods) {
            ChatFormatting color = getLevelColor(mod.riskLevel);
            String icon = TrustClassifier.getLevelIcon(mod.riskLevel);
            // Mods without a display name fall back to their file name, so every line has a label.
            String displayName = !mod.modName.isEmpty() ? mod.modName : mod.fileName;
            // The version is appended only when present, so an empty version leaves no stray " v".
            String version = !mod.modVersion.isEmpty() ? " v" + mod.modVersion : "";
            // Shows the first 8 characters of the hash followed by "..."; a full 64-character hash
            // becomes its first 8 characters, while a shorter string is shown whole.
            String hashShort = mod.sha256Hash.length() >= 8 ? mod.sha256Hash.substring(0, 8) : mod.sha256Hash;

            MutableComponent modLine = Component.m_237113_(" " + icon + " ")
                .m_7220_(Component.m_237113_(displayName + version).m_130940_(color))
                .m_7220_(Component.m_237113_(" §8[" + hashShort + "...]"));

            src.m_243053_(modLine);

            // Si es nivel 4 o 5, mostrar razón adicional
            if (mod.riskLevel >= 4 && !mod.riskReason.isEmpty()) {
                // The reason line appears only for mods at risk level 4 or higher and with a
                // nonempty reason, so lower levels never show one even when a reason is stored.
                src.m_243053_(Component.m_237113_("   §7→ " + mod.riskReason));
            }
        }

        // Clases inyectadas desconocidas
        if (!pm.unknownClasses.isEmpty()) {
            // The injected class section is printed only when the manifest lists at least one
            // class name.
            src.m_243053_(Component.m_237113_(""));
            src.m_243053_(Component.m_237113_("§c⚠ Clases inyectadas detectadas:"));
            for (String cls : pm.unknownClasses) {
                src.m_243053_(Component.m_237113_("   §c• " + cls));
            }
        }

        src.m_243053_(Component.m_237113_("\u00a78\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500"));
        return 1;
    }

    private static int scanCommand(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        // Sends the scan request and reports success at once; the reply is handled elsewhere, and
        // this command does not confirm that the client answered.
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");

        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> target),
            new ScanRequestPacket("Admin forced scan"));

        src.m_243053_(Component.m_237113_("§a[INDL-HACK] Re-escaneo enviado a " + target.m_7755_().getString()));
        return 1;
    }

    private static int whitelistListCommand(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        // Keys are treated as hashes and values as labels. Keys of 16 characters or more are cut
        // to their first 16 plus "...", shorter keys are shown whole.
        Map<String, String> whitelist = ServerWhitelist.getManualWhitelist();

        src.m_243053_(Component.m_237113_(""));
        src.m_243053_(Component.m_237113_("§6§l[INDL-HACK] Whitelist Manual §7(" + whitelist.size() + " entradas)"));

        if (whitelist.isEmpty()) {
            src.m_243053_(Component.m_237113_("§7(vacía)"));
        } else {
            for (Map.Entry<String, String> entry : whitelist.entrySet()) {
                String hashShort = entry.getKey().length() >= 16 ?
                    entry.getKey().substring(0, 16) + "..." : entry.getKey();
                src.m_243053_(Component.m_237113_("  §a✔ §f" + entry.getValue() + " §8[" + hashShort + "]"));
            }
        }

        // También mostrar cuántos mods del servidor hay (auto-whitelist nivel 1)
        src.m_243053_(Component.m_237113_("§7Server Core (auto): §f" + ServerWhitelist.getServerModCount() + " mods"));

        return 1;
    }

    private static int whitelistAddCommand(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        String input = StringArgumentType.getString(ctx, "hashOrName");

        // Si parece un hash SHA-256 (64 caracteres hex)
        if (input.matches("[a-fA-F0-9]{64}")) {
            // String.matches must match the whole input, so only exactly 64 hex characters take
            // this path; anything shorter or longer, such as 63 hex characters, is handled as a
            // name. The hash is stored exactly as typed, including any uppercase letters, with a
            // fixed label.
            ServerWhitelist.addManualWhitelist(input, "Approved via command");
            // Cutting the text to 16 characters is in range because this branch guarantees a
            // length of 64.
            src.m_243053_(Component.m_237113_("§a[INDL-HACK] Hash añadido a whitelist: " + input.substring(0, 16) + "..."));
            return 1;
        }

        // Es un nombre de mod - buscar en PlayerModData para obtener su hash
        boolean found = false;
        // Any other input is matched case-insensitively as a substring of the file name, mod id or
        // display name of every stored manifest. The first match wins and only its hash is
        // whitelisted, labelled with its file name; for example, "map" whitelists the first mod
        // whose file name, id or name contains "map", even if other versions or other mods also
        // match.
        for (PlayerModData.PlayerManifest pm : PlayerModData.getAllPlayerData().values()) {
            for (IntegrityManifest.ModEntry mod : pm.mods) {
                if (mod.fileName.toLowerCase().contains(input.toLowerCase()) ||
                    mod.modId.toLowerCase().contains(input.toLowerCase()) ||
                    mod.modName.toLowerCase().contains(input.toLowerCase())) {
                    ServerWhitelist.addManualWhitelist(mod.sha256Hash, mod.fileName);
                    src.m_243053_(Component.m_237113_("§a[INDL-HACK] '" + mod.fileName + "' añadido a whitelist"));
                    found = true;
                    // The inner break stops scanning this player's mods, and the check on found
                    // after the loop stops the outer loop, so at most one entry is added per
                    // command.
                    break;
                }
            }
            if (found) break;
        }

        // A miss sends a hint but still returns 1, so it does not count as a command failure.
        if (!found) {
            src.m_243053_(Component.m_237113_("§c[INDL-HACK] No se encontró el mod '" + input + "' en ningún manifiesto de jugador."));
            src.m_243053_(Component.m_237113_("§7Usa el hash SHA-256 completo o un nombre que coincida con un mod detectado."));
        }

        return 1;
    }

    private static int whitelistRemoveCommand(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        String input = StringArgumentType.getString(ctx, "hashOrName");

        // The hash form removes by key and reports removal whether or not the hash was present.
        if (input.matches("[a-fA-F0-9]{64}")) {
            ServerWhitelist.removeManualWhitelist(input);
            src.m_243053_(Component.m_237113_("§c[INDL-HACK] Hash eliminado de whitelist"));
            return 1;
        }

        // Buscar por nombre en la whitelist manual
        Map<String, String> wl = ServerWhitelist.getManualWhitelist();
        // The name form searches the labels in the manual whitelist, not the player manifests, and
        // removes only the first entry whose label contains the input case-insensitively. Entries
        // added by hash carry the fixed label "Approved via command", so they can be matched by
        // that text or removed by their full hash.
        String hashToRemove = null;
        for (Map.Entry<String, String> entry : wl.entrySet()) {
            if (entry.getValue().toLowerCase().contains(input.toLowerCase())) {
                hashToRemove = entry.getKey();
                break;
            }
        }

        if (hashToRemove != null) {
            ServerWhitelist.removeManualWhitelist(hashToRemove);
            src.m_243053_(Component.m_237113_("§c[INDL-HACK] '" + input + "' eliminado de whitelist"));
        } else {
            src.m_243053_(Component.m_237113_("§c[INDL-HACK] No se encontró '" + input + "' en la whitelist"));
        }

        return 1;
    }

    private static int blacklistListCommand(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();

        src.m_243053_(Component.m_237113_(""));
        src.m_243053_(Component.m_237113_("§6§l[INDL-HACK] Blacklist"));

        // Both counts are read before the lists, so they show totals even when the lists below are
        // cut short.
        int hashCount = HackModDatabase.getHashCount();
        int nameCount = HackModDatabase.getNameCount();

        src.m_243053_(Component.m_237113_("§7Hashes conocidos: §c" + hashCount));
        src.m_243053_(Component.m_237113_("§7Nombres bloqueados: §c" + nameCount));

        // Mostrar nombres bloqueados
        Set<String> names = HackModDatabase.getBlacklistedNames();
        if (!names.isEmpty()) {
            src.m_243053_(Component.m_237113_("\u00a78\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500"));
            src.m_243053_(Component.m_237113_("§c§lNombres bloqueados:"));
            int shown = 0;
            // Shows at most 20 names. The limit is checked before printing, so with 25 names
            // exactly 20 lines are printed and then "... y 5 más".
            for (String name : names) {
                if (shown >= 20) {
                    src.m_243053_(Component.m_237113_("§7  ... y " + (names.size() - 20) + " más"));
                    break;
                }
                src.m_243053_(Component.m_237113_("  §c✖ §f" + name));
                shown++;
            }
        }

        // Mostrar hashes conocidos
        Map<String, String> hashes = HackModDatabase.getKnownHashes();
        if (!hashes.isEmpty()) {
            src.m_243053_(Component.m_237113_("\u00a78\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500"));
            src.m_243053_(Component.m_237113_("§c§lHashes conocidos:"));
            int shown = 0;
            // The same 20-entry limit applies to hashes, each shown with its label and its first
            // 16 characters.
            for (Map.Entry<String, String> entry : hashes.entrySet()) {
                if (shown >= 20) {
                    src.m_243053_(Component.m_237113_("§7  ... y " + (hashes.size() - 20) + " más"));
                    break;
                }
                String hashShort = entry.getKey().length() >= 16 ? entry.getKey().substring(0, 16) + "..." : entry.getKey();
                src.m_243053_(Component.m_237113_("  §c✖ §f" + entry.getValue() + " §8[" + hashShort + "]"));
                shown++;
            }
        }

        src.m_243053_(Component.m_237113_("\u00a78\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500"));
        return 1;
    }

    private static int blacklistAddCommand(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        String input = StringArgumentType.getString(ctx, "hashOrName");

        // Input is classified the same way as for the whitelist: exactly 64 hex characters is
        // added as a hash with a fixed label, and any other text is added as a blocked name
        // exactly as typed, spaces included.
        if (input.matches("[a-fA-F0-9]{64}")) {
            HackModDatabase.addHash(input, "Added via command");
            src.m_243053_(Component.m_237113_("§a[INDL-HACK] Hash añadido a blacklist"));
        } else {
            HackModDatabase.addBlacklistedName(input);
            src.m_243053_(Component.m_237113_("§a[INDL-HACK] Nombre '" + input + "' añadido a blacklist"));
        }

        return 1;
    }

    private static int blacklistRemoveCommand(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        String input = StringArgumentType.getString(ctx, "hashOrName");

        // Removal uses the same split and always reports removal, whether or not the hash or name
        // was present.
        if (input.matches("[a-fA-F0-9]{64}")) {
            HackModDatabase.removeHash(input);
            src.m_243053_(Component.m_237113_("§c[INDL-HACK] Hash eliminado de blacklist"));
        } else {
            HackModDatabase.removeBlacklistedName(input);
            src.m_243053_(Component.m_237113_("§c[INDL-HACK] Nombre '" + input + "' eliminado de blacklist"));
        }

        return 1;
    }

    private static int kickCommand(CommandContext<CommandSourceStack> ctx, String reason) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");

        // Only the bare kick form passes an empty reason, which is replaced by the default text; a
        // typed reason is used as given.
        String kickReason = reason.isEmpty() ? "[INDL-HACK] Kick manual por admin" : reason;
        // Disconnects the target with the reason shown in red, then confirms to the admin and
        // writes the event to the log.
        target.f_8906_.m_9942_(Component.m_237113_("§c" + kickReason));

        src.m_243053_(Component.m_237113_("§a[INDL-HACK] " + target.m_7755_().getString() + " ha sido kickeado"));
        // Logs the name and final reason, including the default when none was typed, after the
        // disconnect has been requested.
        LogManager.logEvent("Admin kick: " + target.m_7755_().getString() + " - " + kickReason);

        return 1;
    }

    private static int strikesCommand(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");

        // A missing record and a record with a zero count give the same "no strikes" reply, and
        // both return 1.
        BanManager.StrikeData data = BanManager.getStrikes(target.m_20148_());
        if (data == null || data.count == 0) {
            src.m_243053_(Component.m_237113_("§a[INDL-HACK] " + target.m_7755_().getString() + " no tiene strikes"));
            return 1;
        }

        src.m_243053_(Component.m_237113_(""));
        src.m_243053_(Component.m_237113_("§6§l[INDL-HACK] Strikes de " + target.m_7755_().getString()));
        src.m_243053_(Component.m_237113_("§7Total: §c" + data.count));
        src.m_243053_(Component.m_237113_("§7Baneado: " + (data.banned ? "§cSí" : "§aNo")));

        // Shows at most 10 reasons; with 14 stored reasons, 10 are printed followed by "... y 4
        // más".
        int shown = 0;
        for (String reason : data.reasons) {
            if (shown >= 10) {
                src.m_243053_(Component.m_237113_("§7  ... y " + (data.reasons.size() - 10) + " más"));
                break;
            }
            src.m_243053_(Component.m_237113_("  §7• " + reason));
            shown++;
        }

        return 1;
    }

    private static int clearStrikesCommand(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");

        // Clears the strikes for the target's UUID; the log line records both the player and the
        // name of the command source.
        BanManager.clearStrikes(target.m_20148_());
        src.m_243053_(Component.m_237113_("§a[INDL] Strikes de " + target.m_7755_().getString() + " limpiados"));
        LogManager.logEvent("Strikes cleared for " + target.m_7755_().getString() + " by " + src.m_81368_());

        return 1;
    }

    private static int reloadCommand(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();

        // Reloads the whitelist first and then the hack database; the counts printed below are
        // read after both reloads, so they show the new state.
        ServerWhitelist.reload();
        HackModDatabase.reload();

        src.m_243053_(Component.m_237113_("§a[INDL] Configuración recargada"));
        src.m_243053_(Component.m_237113_("§7Server mods: " + ServerWhitelist.getServerModCount()));
        src.m_243053_(Component.m_237113_("§7Whitelist manual: " + ServerWhitelist.getManualWhitelistCount()));
        src.m_243053_(Component.m_237113_("§7Blacklist hashes: " + HackModDatabase.getHashCount()));
        src.m_243053_(Component.m_237113_("§7Blacklist nombres: " + HackModDatabase.getNameCount()));

        return 1;
    }

    private static int scanAllCommand(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        // Uses only the players online now; players known only from stored manifests are not
        // contacted.
        List<ServerPlayer> players = src.m_81377_().m_6846_().m_11314_();

        // With nobody online the command returns 0 and sends nothing.
        if (players.isEmpty()) {
            src.m_243053_(Component.m_237113_("§c[INDL-HACK] No hay jugadores conectados"));
            return 0;
        }

        int count = 0;
        for (ServerPlayer player : players) {
            // Each lambda captures its own loop variable, so every packet goes to a different
            // player; count ends equal to the number of online players.
            NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new ScanRequestPacket("Admin forced scan all"));
            count++;
        }

        src.m_243053_(Component.m_237113_("§a[INDL-HACK] Re-escaneo enviado a " + count + " jugadores"));
        return 1;
    }

    private static int guiCommand(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();

        // Only a player source can open the panel; console or other non-player sources get an
        // error and 0.
        if (!(src.m_81373_() instanceof ServerPlayer player)) {
            src.m_243053_(Component.m_237113_("§c[INDL-HACK] Este comando solo se puede ejecutar como jugador"));
            return 0;
        }

        // Sends a request to open the panel on the admin's own client; the screen itself is built
        // on the client side.
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
            new AdminScreenPackets.OpenAdminScreenPacket());

        src.m_243053_(Component.m_237113_("§a[INDL-HACK] Abriendo panel de administración..."));
        return 1;
    }

    // ── Helper ──────────────────────────────────────────────
    private static ChatFormatting getLevelColor(int level) {
        // Maps the five trust level constants to chat colours, and any other value to white. The
        // same mapping colours player names in list and mod lines in inspect.
        return switch (level) {
            case TrustClassifier.LEVEL_SERVER_CORE -> ChatFormatting.BLUE;
            case TrustClassifier.LEVEL_VERIFIED_CLIENT -> ChatFormatting.GREEN;
            case TrustClassifier.LEVEL_UNKNOWN_LOW -> ChatFormatting.GRAY;
            case TrustClassifier.LEVEL_UNKNOWN_HIGH -> ChatFormatting.YELLOW;
            case TrustClassifier.LEVEL_CONFIRMED_THREAT -> ChatFormatting.RED;
            default -> ChatFormatting.WHITE;
        };
    }
}
