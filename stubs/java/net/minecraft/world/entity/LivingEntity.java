// Stand-in for Minecraft's LivingEntity: a caster of spells.
package net.minecraft.world.entity;

public class LivingEntity {
}
