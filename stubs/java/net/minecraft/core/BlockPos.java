// Stand-in for Minecraft's BlockPos: a block position; SRG names as the mod calls them, their meaning in brackets.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;

public final class BlockPos {
    private final int x;
    private final int y;
    private final int z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** [getX] */
    public int m_123341_() {
        return x;
    }

    /** [getY] */
    public int m_123342_() {
        return y;
    }

    /** [getZ] */
    public int m_123343_() {
        return z;
    }

    /** [offset: a copy moved by dx, dy, dz] */
    public BlockPos m_7918_(int dx, int dy, int dz) {
        return new BlockPos(x + dx, y + dy, z + dz);
    }

    /** [immutable: this stand-in is never mutable] */
    public BlockPos m_7949_() {
        return this;
    }

    /** [every position in the box of ±dx, ±dy, ±dz around center] */
    public static Iterable<BlockPos> m_121925_(BlockPos center, int dx, int dy, int dz) {
        List<BlockPos> box = new ArrayList<>();
        for (int x = -dx; x <= dx; x++) {
            for (int y = -dy; y <= dy; y++) {
                for (int z = -dz; z <= dz; z++) {
                    box.add(center.m_7918_(x, y, z));
                }
            }
        }
        return box;
    }

    // Written out rather than a record's, whose first call costs milliseconds of a tick's budget.
    @Override
    public boolean equals(Object other) {
        return other instanceof BlockPos pos && pos.x == x && pos.y == y && pos.z == z;
    }

    @Override
    public int hashCode() {
        return (y * 31 + z) * 31 + x;
    }

    @Override
    public String toString() {
        return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
