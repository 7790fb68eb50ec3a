// Stand-in of Forge 47 (Minecraft 1.20.1), not Forge: the members the mod calls.
package net.minecraftforge.fml;

import net.minecraftforge.api.distmarker.Dist;

import java.util.function.Supplier;

import stubs.host.Loader;

/** Runs code only on the side it names: the side the host loaded the mods for. */
public class DistExecutor {
    public interface SafeRunnable extends Runnable {
    }

    public static void unsafeRunWhenOn(Dist dist, Supplier<Runnable> toRun) {
        if (Loader.side == dist) {
            toRun.get().run();
        }
    }

    public static void safeRunWhenOn(Dist dist, Supplier<SafeRunnable> toRun) {
        if (Loader.side == dist) {
            toRun.get().run();
        }
    }
}
