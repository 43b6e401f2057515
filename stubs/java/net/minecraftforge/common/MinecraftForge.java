// Stand-in for Forge's MinecraftForge: the game's main event bus, new for each start of the stand-in server.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.EventBus;

public final class MinecraftForge {
    public static EventBus EVENT_BUS = new EventBus();

    private MinecraftForge() {
    }
}
