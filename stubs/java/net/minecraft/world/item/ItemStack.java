// Stand-in for Minecraft's ItemStack: the item a spell is cast with.
package net.minecraft.world.item;

public final class ItemStack {
    /** [EMPTY] */
    public static final ItemStack f_41583_ = new ItemStack();

    private ItemStack() {
    }
}
