// Stand-in of Minecraft 1.20.1, not the game: the members the mod calls, under their SRG names.
package net.minecraft.server;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.network.NetworkRegistry;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import stubs.host.Connection;
import stubs.host.Loader;

/** The stand-in dedicated server: one server thread, its players and commands, clients on loopback. */
public class MinecraftServer {
    private static final Logger LOGGER = LogManager.getLogger();
    private final ExecutorService serverThread = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Server thread");
        thread.setDaemon(true);
        return thread;
    });
    private final Commands commands = new Commands();
    private final PlayerList playerList = new PlayerList();
    private final CountDownLatch stopped = new CountDownLatch(1);
    private final Set<String> operators;
    private final ServerSocket socket;

    private MinecraftServer(Set<String> operators, int port) throws IOException {
        this.operators = operators;
        this.socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    /**
     * Host: loads the mods in mods/ of the game folder (the current directory), posts
     * ServerStartingEvent, then takes clients at the port (0: any free one). Operators, at level 4,
     * are the names in ops.txt, one a line.
     */
    public static MinecraftServer start(int port) throws Exception {
        Path gameDir = Paths.get(System.getProperty("user.dir"));
        Loader.load(Dist.DEDICATED_SERVER, gameDir);
        Path ops = gameDir.resolve("ops.txt");
        Set<String> operators = Files.exists(ops)
            ? Files.readAllLines(ops).stream().map(name -> name.strip().toLowerCase(Locale.ROOT)).collect(Collectors.toSet())
            : Set.of();
        MinecraftServer server = new MinecraftServer(operators, port);
        server.serverThread.submit(() -> MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server))).get();
        Thread listener = new Thread(server::acceptClients, "Server listener");
        listener.setDaemon(true);
        listener.start();
        LOGGER.info("Listening on localhost:{}", server.getPort());
        return server;
    }

    /** getCommands */
    public Commands m_129892_() {
        return commands;
    }

    /** createCommandSourceStack: the console, whose messages are printed. */
    public CommandSourceStack m_129893_() {
        return new CommandSourceStack(this, null, "Server", 4,
            message -> System.out.println(ChatFormatting.m_126649_(message.getString())));
    }

    /** getPlayerList */
    public PlayerList m_6846_() {
        return playerList;
    }

    /** Runs the task on the server thread. */
    public void execute(Runnable task) {
        serverThread.execute(task);
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** Host: posts ServerStoppingEvent, closes every connection and stops taking clients. */
    public void stop() {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent());
        // Players get a literal message here, not the game's translated shutdown message.
        playerList.m_11314_().forEach(player -> player.f_8906_.m_9942_(Component.m_237113_("Server closed")));
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        stopped.countDown();
    }

    public void awaitStop() throws InterruptedException {
        stopped.await();
    }

    private void acceptClients() {
        while (!socket.isClosed()) {
            try {
                Connection connection = new Connection(socket.accept());
                Thread reader = new Thread(() -> serve(connection), "Server connection");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                // the socket closed: the server stops
            }
        }
    }

    /** A client logs in with its name, then sends commands and packets until it leaves. */
    private void serve(Connection connection) {
        ServerPlayer player = null;
        try {
            String name = connection.read().text();
            // Bans are looked up by lowercased name in a set kept only in memory, while the game
            // checks profiles and addresses against its banned-players.json and banned-ips.json
            // files.
            if (playerList.isBanned(name)) {
                connection.send(Connection.DISCONNECT, "You are banned from this server.");
                connection.close();
                return;
            }
            ServerPlayer joined = new ServerPlayer(this, name,
                operators.contains(name.toLowerCase(Locale.ROOT)) ? 4 : 0, connection);
            player = joined;
            // No PlayerLoggedInEvent is posted and no join message reaches the other players,
            // unlike Forge and the game; the join is only logged.
            execute(() -> {
                playerList.m_11314_().add(joined);
                LOGGER.info("{} joined the game", name);
            });
            while (true) {
                Connection.Frame frame = connection.read();
                if (frame.type() == Connection.COMMAND) {
                    execute(() -> commands.m_230957_(joined.m_20203_(), frame.text()));
                } else if (frame.type() == Connection.PACKET) {
                    NetworkRegistry.receive(frame, connection, joined, this::execute);
                }
            }
        } catch (IOException e) {
            connection.close();
            if (player != null) {
                ServerPlayer left = player;
                // Leaving is only logged here, not announced to the other players as the game
                // does.
                execute(() -> {
                    playerList.m_11314_().remove(left);
                    LOGGER.info("{} left the game", left.m_7755_().getString());
                    MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(left));
                });
            }
        }
    }
}
