// Stand-in host (not Minecraft's client): a player's client in the current folder, with no world:
// it loads the mods, joins the server, ticks, shows the mod's screens and reads its console.
package stubs.host;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.network.NetworkRegistry;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * java -Dhost.server=localhost:25565 -cp "stubs/target/lib/*" stubs.host.ClientMain NAME
 * Console lines: /COMMAND, click X Y, scroll X Y DELTA, type TEXT, screenshot FILE, quit.
 */
public class ClientMain {
    private static final Logger LOGGER = LogManager.getLogger();
    /** The connection to the server; SimpleChannel.sendToServer writes to it. */
    public static Connection connection;
    /** Work for the client thread: server messages and console lines. */
    private static final BlockingQueue<Runnable> TASKS = new LinkedBlockingQueue<>();

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Loader.load(Dist.CLIENT, Paths.get(System.getProperty("user.dir")));
        String[] address = System.getProperty("host.server", "localhost:25565").split(":");
        connection = new Connection(new Socket(address[0], Integer.parseInt(address[1])));
        connection.send(Connection.LOGIN, args[0]);
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        daemon("Client connection", ClientMain::readServer);
        daemon("Client console", ClientMain::readConsole);
        // 20 ticks a second on this, the client thread
        while (true) {
            long tickEnd = System.currentTimeMillis() + 50;
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            for (Runnable task; (task = TASKS.poll()) != null; ) {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    LOGGER.error("Client task failed", e);
                }
            }
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            Thread.sleep(Math.max(0, tickEnd - System.currentTimeMillis()));
        }
    }

    private static void daemon(String name, Runnable work) {
        Thread thread = new Thread(work, name);
        thread.setDaemon(true);
        thread.start();
    }

    private static void readServer() {
        String reason = "Connection lost";
        try {
            while (true) {
                Connection.Frame frame = connection.read();
                if (frame.type() == Connection.CHAT) {
                    TASKS.add(() -> System.out.println("[CHAT] " + ChatFormatting.m_126649_(frame.text())));
                } else if (frame.type() == Connection.PACKET) {
                    NetworkRegistry.receive(frame, connection, null, TASKS::add);
                } else if (frame.type() == Connection.DISCONNECT) {
                    reason = frame.text();
                }
            }
        } catch (IOException e) {
            String message = "Disconnected: " + ChatFormatting.m_126649_(reason);
            TASKS.add(() -> leave(message));
        }
    }

    private static void readConsole() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
            for (String line; (line = in.readLine()) != null; ) {
                String command = line.strip();
                TASKS.add(() -> console(command));
            }
        } catch (IOException e) {
            // standard input closed: the client plays on
        }
    }

    private static void leave(String message) {
        System.out.println(message);
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        connection.close();
        // The whole process ends here, while the game's client stays open after a disconnect and
        // shows a screen.
        System.exit(0);
    }

    private static void console(String line) {
        String[] words = line.split(" ");
        Screen screen = Minecraft.m_91087_().f_91080_;
        if (line.startsWith("/")) {
            connection.send(Connection.COMMAND, line.substring(1));
        } else if (line.equals("quit")) {
            leave("Left the server");
        } else if (screen == null) {
            System.out.println("No screen is open");
        } else if (words[0].equals("click")) {
            // Sends only a left-button press (button 0), with no release; the game's mouse handler
            // also calls mouseReleased when the button comes up.
            screen.m_6375_(Double.parseDouble(words[1]), Double.parseDouble(words[2]), 0);
        } else if (words[0].equals("scroll")) {
            screen.m_6050_(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]));
        } else if (words[0].equals("type")) {
            textBox(screen).m_94144_(line.substring(words[0].length()).strip());
        } else if (words[0].equals("screenshot")) {
            screenshot(screen, words[1]);
        } else {
            System.out.println("Unknown console line: " + line);
        }
    }

    /** The text box last clicked, else the first one. */
    private static EditBox textBox(Screen screen) {
        if (screen.m_7222_() instanceof EditBox focused) {
            return focused;
        }
        for (AbstractWidget widget : screen.m_6702_()) {
            if (widget instanceof EditBox box) {
                return box;
            }
        }
        throw new IllegalStateException("The screen has no text box");
    }

    /** Renders the screen into a PNG and prints every string drawn. */
    private static void screenshot(Screen screen, String file) {
        BufferedImage image = new BufferedImage(Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT, BufferedImage.TYPE_INT_ARGB);
        GuiGraphics graphics = new GuiGraphics(image);
        // Draws once with the pointer at -1, -1 and a partial tick of 0, where the game passes the
        // pointer's real position each frame.
        screen.m_88315_(graphics, -1, -1, 0);
        try {
            ImageIO.write(image, "png", new File(file));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.out.println("Screenshot " + file + ":");
        graphics.drawnStrings.forEach(text -> System.out.println("  " + text));
    }
}
