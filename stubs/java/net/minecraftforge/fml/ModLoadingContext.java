// Stand-in for Forge's ModLoadingContext: what the mod under construction registers, kept for the stand-in server.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;

public final class ModLoadingContext {
    private static ModLoadingContext constructing;

    public final String modId;
    public final EventBus modEventBus = new EventBus();
    public final List<ModConfig> configs = new ArrayList<>();
    public final Map<Class<?>, Supplier<?>> extensionPoints = new HashMap<>();

    private ModLoadingContext(String modId) {
        this.modId = modId;
    }

    /**
     * Non-null only during construct(...), and the field is static rather than per thread, whereas
     * Forge's get() keeps one context per thread and never gives null.
     */
    public static ModLoadingContext get() {
        return constructing;
    }

    /** Constructs a @Mod class with its own context current, as Forge's mod loader does. */
    public static ModLoadingContext construct(Class<?> modClass) throws ReflectiveOperationException {
        constructing = new ModLoadingContext(modClass.getAnnotation(Mod.class).value());
        try {
            modClass.getConstructor().newInstance();
            return constructing;
        } finally {
            constructing = null;
        }
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
        configs.add(new ModConfig(type, spec, fileName));
    }

    public <T extends IExtensionPoint<T>> void registerExtensionPoint(Class<T> point, Supplier<T> extension) {
        extensionPoints.put(point, extension);
    }
}
