// Stand-in for Forge's TickEvent: the server tick, posted once in each phase.
package net.minecraftforge.event;

import net.minecraft.server.MinecraftServer;

public class TickEvent {
    public enum Phase {
        START,
        END
    }

    /**
     * Forge's TickEvent also has type and side fields; this one holds only the phase.
     */
    public final Phase phase;

    private TickEvent(Phase phase) {
        this.phase = phase;
    }

    public static final class ServerTickEvent extends TickEvent {
        private final MinecraftServer server;

        public ServerTickEvent(Phase phase, MinecraftServer server) {
            super(phase);
            this.server = server;
        }

        public MinecraftServer getServer() {
            return server;
        }
    }
}
