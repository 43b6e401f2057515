// Stand-in for Minecraft's Direction: the face of a block that a hit lands on.
package net.minecraft.core;

public enum Direction {
    UP
}
