// Stand-in for Forge's FMLJavaModLoadingContext: the event bus of the Java mod under construction.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.fml.ModLoadingContext;

public final class FMLJavaModLoadingContext {
    private FMLJavaModLoadingContext() {
    }

    public static FMLJavaModLoadingContext get() {
        return new FMLJavaModLoadingContext();
    }

    public EventBus getModEventBus() {
        return ModLoadingContext.get().modEventBus;
    }
}
