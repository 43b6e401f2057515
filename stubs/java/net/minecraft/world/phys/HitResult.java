// Stand-in for Minecraft's HitResult: where a spell or projectile landed.
package net.minecraft.world.phys;

public abstract class HitResult {
}
