// Stand-in for Minecraft's ResourceKey: the name of a registry entry such as a dimension.
package net.minecraft.resources;

public final class ResourceKey<T> {
    private final String location;

    public ResourceKey(String location) {
        this.location = location;
    }

    /** [location] */
    public String m_135782_() {
        return location;
    }
}
