// Stand-in for Forge's ServerLifecycleEvent: an event about the server starting or stopping.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerLifecycleEvent {
    private final MinecraftServer server;

    ServerLifecycleEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
