// Stand-in of Forge 47 (Minecraft 1.20.1), not Forge: the members the mod calls.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** The listener gets each posted event of the type it takes. */
    <T> void addListener(Consumer<T> listener);

    /**
     * A class: its static @SubscribeEvent methods; an object: its instance ones. Each gets the
     * posted events its parameter type fits.
     */
    void register(Object target);

    void post(Object event);
}
