// Stand-in host (not Minecraft's protocol): the loopback connection between a stand-in client and
// server, in frames of a type, a text and a block of bytes.
package stubs.host;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class Connection {
    /** client → server: the player's name */
    public static final byte LOGIN = 0;
    /** server → client: a chat line */
    public static final byte CHAT = 1;
    /** client → server: a command to run as the player */
    public static final byte COMMAND = 2;
    /** both ways: a SimpleChannel message (text: channel name; bytes: id and payload) */
    public static final byte PACKET = 3;
    /** server → client: why the server closes the connection */
    public static final byte DISCONNECT = 4;

    public record Frame(byte type, String text, byte[] data) {}

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;

    public Connection(Socket socket) throws IOException {
        this.socket = socket;
        this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    public void send(byte type, String text) {
        send(type, text, new byte[0]);
    }

    /** A frame that can't be written closes the connection. */
    public synchronized void send(byte type, String text, byte[] data) {
        try {
            out.writeByte(type);
            out.writeUTF(text);
            out.writeInt(data.length);
            out.write(data);
            out.flush();
        } catch (IOException e) {
            close();
        }
    }

    /** Blocks for the next frame; throws once the connection is closed. */
    public Frame read() throws IOException {
        byte type = in.readByte();
        String text = in.readUTF();
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return new Frame(type, text, data);
    }

    public boolean isClosed() {
        return socket.isClosed();
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
