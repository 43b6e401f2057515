// Stand-in for Forge's ServerStartedEvent: posted once the server has started.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public final class ServerStartedEvent extends ServerLifecycleEvent {
    public ServerStartedEvent(MinecraftServer server) {
        super(server);
    }
}
