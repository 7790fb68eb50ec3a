// Stand-in of Minecraft 1.20.1, not the game: the members the mod calls, under their SRG names.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Commands {
    private static final Logger LOGGER = LogManager.getLogger();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** The vanilla commands the mod relies on: ban NAME [REASON] and stop. */
    public Commands() {
        dispatcher.register(m_82127_("ban").requires(source -> source.m_6761_(3))
            .then(m_82129_("targets", StringArgumentType.word())
                .executes(context -> ban(context, "Banned by an operator."))
                .then(m_82129_("reason", StringArgumentType.greedyString())
                    .executes(context -> ban(context, StringArgumentType.getString(context, "reason"))))));
        dispatcher.register(m_82127_("stop").requires(source -> source.m_6761_(4))
            .executes(context -> {
                context.getSource().m_243053_(Component.m_237113_("Stopping the server"));
                context.getSource().m_81377_().stop();
                return 1;
            }));
    }

    /** Refuses the name's logins while the server runs, and disconnects the player if online. */
    private static int ban(CommandContext<CommandSourceStack> context, String reason) {
        // Any word counts as a name, online or not; the game resolves targets to known profiles
        // and fails on unknown players.
        String name = StringArgumentType.getString(context, "targets");
        PlayerList players = context.getSource().m_81377_().m_6846_();
        // The ban lives only in this in-memory set; the game saves bans to its ban list file.
        players.bannedNames.add(name.toLowerCase(Locale.ROOT));
        ServerPlayer player = players.m_11255_(name);
        if (player != null) {
            player.f_8906_.m_9942_(Component.m_237113_("You are banned from this server.\nReason: " + reason));
        }
        context.getSource().m_243053_(Component.m_237113_("Banned " + name + ": " + reason));
        // Returns 1 even for a name already banned; the game counts only new bans and fails when
        // none changed.
        return 1;
    }

    /** literal */
    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    /** argument */
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
        return new RequiredArgumentBuilder<>(name, type);
    }

    /** getDispatcher */
    public CommandDispatcher<CommandSourceStack> m_82094_() {
        return dispatcher;
    }

    /** performPrefixedCommand: errors go back to the source, as in the game. */
    public int m_230957_(CommandSourceStack source, String command) {
        String input = command.startsWith("/") ? command.substring(1) : command;
        try {
            return dispatcher.execute(input, source);
        } catch (CommandSyntaxException e) {
            source.m_243053_(Component.m_237113_("§c" + e.getMessage()));
        } catch (RuntimeException e) {
            LOGGER.error("Command '{}' failed", input, e);
            source.m_243053_(Component.m_237113_("§cAn unexpected error occurred trying to execute that command"));
        }
        return 0;
    }
}
