// Stand-in host (not Minecraft's server): starts the stand-in server in the current folder.
package stubs.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import net.minecraft.server.MinecraftServer;

/**
 * java -Dhost.port=25565 -cp "stubs/target/lib/*" stubs.host.ServerMain
 * Each line of standard input runs as a console command; "stop" ends the server.
 */
public class ServerMain {
    public static void main(String[] args) throws Exception {
        MinecraftServer server = MinecraftServer.start(Integer.getInteger("host.port", 25565));
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String command = line;
                    server.execute(() -> server.m_129892_().m_230957_(server.m_129893_(), command));
                }
            } catch (Exception e) {
                // standard input closed: the server runs on until stopped
            }
        }, "Server console");
        console.setDaemon(true);
        console.start();
        server.awaitStop();
        System.exit(0);
    }
}
