// Stand-in host (not Forge's loader): loads the mods of a game folder as Forge does, on one side.
package stubs.host;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Loader {
    private static final Logger LOGGER = LogManager.getLogger();
    /** The side the mods were loaded for; DistExecutor runs code only there. */
    public static Dist side;

    /**
     * One class loader over every jar in mods/, each of their classes loaded (so their packages
     * are defined, as in the game); then each @Mod class is built, each @Mod.EventBusSubscriber
     * class of this side registered, the configs loaded from config/, and the setup events posted
     * on the mod bus.
     */
    public static void load(Dist dist, Path gameDir) throws Exception {
        side = dist;
        List<Path> jars;
        try (Stream<Path> files = Files.list(gameDir.resolve("mods"))) {
            jars = files.filter(file -> file.toString().endsWith(".jar")).sorted().toList();
        }
        URL[] urls = new URL[jars.size()];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = jars.get(i).toUri().toURL();
        }
        ClassLoader loader = new URLClassLoader(urls, Loader.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(loader);

        List<Class<?>> mods = new ArrayList<>();
        List<Class<?>> subscribers = new ArrayList<>();
        for (Path jar : jars) {
            try (JarFile file = new JarFile(jar.toFile())) {
                for (Enumeration<JarEntry> entries = file.entries(); entries.hasMoreElements(); ) {
                    String name = entries.nextElement().getName();
                    if (!name.endsWith(".class") || name.endsWith("module-info.class")) {
                        continue;
                    }
                    try {
                        Class<?> type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader);
                        if (type.isAnnotationPresent(Mod.class)) {
                            mods.add(type);
                        }
                        if (type.isAnnotationPresent(Mod.EventBusSubscriber.class)) {
                            subscribers.add(type);
                        }
                    } catch (LinkageError | ClassNotFoundException e) {
                        LOGGER.debug("Skipped {} in {}: {}", name, jar.getFileName(), e.toString());
                    }
                }
            }
        }
        LOGGER.info("Loading {} jar(s) from mods/ for {}: {} mod(s)", jars.size(), dist, mods.size());

        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        for (Class<?> mod : mods) {
            mod.getConstructor().newInstance();
        }
        for (Class<?> subscriber : subscribers) {
            Mod.EventBusSubscriber annotation = subscriber.getAnnotation(Mod.EventBusSubscriber.class);
            if (Arrays.asList(annotation.value()).contains(dist)) {
                (annotation.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(subscriber);
            }
        }
        ModLoadingContext.get().configs.forEach((fileName, spec) -> spec.load(FMLPaths.CONFIGDIR.get().resolve(fileName)));
        modBus.post(new FMLCommonSetupEvent());
        if (dist == Dist.CLIENT) {
            modBus.post(new FMLClientSetupEvent());
        }
    }
}
