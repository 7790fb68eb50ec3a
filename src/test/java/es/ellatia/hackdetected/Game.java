package es.ellatia.hackdetected;

import static org.junit.jupiter.api.Assertions.fail;

import es.ellatia.hackdetected.network.ManifestReportPacket;
import es.ellatia.hackdetected.network.NetworkHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;

import stubs.host.ClientMain;
import stubs.host.Connection;

/** Test helper: game folders as the host runs them, the server in this JVM, and its players. */
final class Game {
    static final Path MOD_JAR = Paths.get(System.getProperty("mod.jar"));

    /** A game folder whose mods/ holds the built mod jar, and whose config/ holds the given TOML. */
    static Path folder(Path root, String name, String toml) throws IOException {
        Path dir = root.resolve(name);
        Files.createDirectories(dir.resolve("mods"));
        Files.createDirectories(dir.resolve("config"));
        Files.copy(MOD_JAR, dir.resolve("mods").resolve(MOD_JAR.getFileName()));
        Files.writeString(dir.resolve("config/hackdetected-common.toml"), toml);
        return dir;
    }

    /** A jar of text entries: name, content, name, content... */
    static Path jar(Path file, String... entries) throws IOException {
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new JarEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    static String sha256(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /** The stand-in server, started in this JVM in the game folder. */
    static MinecraftServer startServer(Path dir) throws Exception {
        System.setProperty("user.dir", dir.toString());
        return MinecraftServer.start(0);
    }

    /** Runs a console command on the server thread and returns what it printed. */
    static String console(MinecraftServer server, String command) throws Exception {
        StringBuilder printed = new StringBuilder();
        CommandSourceStack console = new CommandSourceStack(server, null, "Server", 4,
            message -> printed.append(ChatFormatting.m_126649_(message.getString())).append('\n'));
        CompletableFuture.runAsync(() -> server.m_129892_().m_230957_(console, command), server::execute)
            .get(10, TimeUnit.SECONDS);
        return printed.toString();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30_000; !condition.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
        }
    }

    static ManifestReportPacket.ModEntryData mod(String fileName, String hash, String... findings) {
        ManifestReportPacket.ModEntryData mod = new ManifestReportPacket.ModEntryData();
        mod.fileName = fileName;
        mod.sha256Hash = hash;
        mod.suspiciousFindings = new ArrayList<>(List.of(findings));
        return mod;
    }

    /** A player's connection with no client behind it: the test says what the client sends. */
    static final class Player implements AutoCloseable {
        final Connection connection;

        Player(MinecraftServer server, String name) throws IOException {
            Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getPort());
            socket.setSoTimeout(30_000);
            connection = new Connection(socket);
            connection.send(Connection.LOGIN, name);
        }

        /** Sends a manifest report through the mod's channel, as ClientEvents does. */
        void report(ManifestReportPacket.ModEntryData... mods) {
            report(new ManifestReportPacket(List.of(mods), List.of()));
        }

        void report(ManifestReportPacket packet) {
            ClientMain.connection = connection;
            NetworkHandler.CHANNEL.sendToServer(packet);
        }

        void command(String command) {
            connection.send(Connection.COMMAND, command);
        }

        /** The text of the next frame of that type containing the text. */
        String await(byte type, String text) throws IOException {
            while (true) {
                Connection.Frame frame = connection.read();
                if (frame.type() == type && frame.text().contains(text)) {
                    return frame.text();
                }
            }
        }

        @Override
        public void close() {
            connection.close();
        }
    }

    /** The stand-in client in a process of its own, in its game folder. */
    static final class Client implements AutoCloseable {
        final Process process;
        private final PrintWriter input;
        private final BlockingQueue<String> output = new LinkedBlockingQueue<>();

        Client(Path dir, String name, MinecraftServer server) throws IOException {
            process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dhost.server=localhost:" + server.getPort(), "-cp", System.getProperty("host.classpath"),
                "stubs.host.ClientMain", name).directory(dir.toFile()).redirectErrorStream(true).start();
            input = new PrintWriter(process.getOutputStream(), true);
            Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream()))
                .lines().forEach(output::add));
            reader.setDaemon(true);
            reader.start();
        }

        void send(String line) {
            input.println(line);
        }

        /** The next line of output containing the text. */
        String await(String text) throws InterruptedException {
            while (true) {
                String line = output.poll(30, TimeUnit.SECONDS);
                if (line == null) {
                    fail("no output containing " + text);
                }
                if (line.contains(text)) {
                    return line;
                }
            }
        }

        /** The strings drawn by the open panel, up to its last button. */
        List<String> panel() throws InterruptedException {
            send("screenshot panel.png");
            await("Screenshot panel.png:");
            List<String> drawn = new ArrayList<>();
            for (String line = await(""); !line.contains("Cerrar"); line = await("")) {
                drawn.add(line.strip());
            }
            return drawn;
        }

        /** The panel, once it draws the row (the server's answer may still be on its way). */
        List<String> panelWith(String row) throws InterruptedException {
            for (int tries = 0; tries < 60; tries++, Thread.sleep(250)) {
                List<String> drawn = panel();
                if (drawn.contains(row)) {
                    return drawn;
                }
            }
            return fail("the panel never drew " + row);
        }

        @Override
        public void close() {
            process.destroyForcibly();
        }
    }
}
