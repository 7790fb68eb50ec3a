// Stand-in of Forge 47 (Minecraft 1.20.1), not Forge: the members the mod calls.
package net.minecraftforge.client.event;

public class ClientPlayerNetworkEvent {
    public static class LoggingIn extends ClientPlayerNetworkEvent {
    }

    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
