// Stand-in for Minecraft's ServerLevel: a flat world, solid below y = 64 and air above, that counts the blocks broken in it.
package net.minecraft.server.level;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private static final int SURFACE_Y = 64;
    private final MinecraftServer server;
    private final ResourceKey<Level> dimension;
    private final Set<BlockPos> broken = new HashSet<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        this.server = server;
        this.dimension = dimension;
    }

    /** [getServer] */
    public MinecraftServer m_7654_() {
        return server;
    }

    /** [dimension] */
    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    /** [getSharedSpawnPos] */
    public BlockPos m_220360_() {
        return new BlockPos(0, SURFACE_Y, 0);
    }

    /** [getMaxBuildHeight] */
    public int m_151558_() {
        return 320;
    }

    public boolean isSolid(BlockPos pos) {
        return pos.m_123342_() < SURFACE_Y && !broken.contains(pos);
    }

    /** Turns a solid block into air; air stays air. */
    public void destroyBlock(BlockPos pos) {
        if (isSolid(pos)) {
            broken.add(pos);
        }
    }

    public int blocksBroken() {
        return broken.size();
    }
}
