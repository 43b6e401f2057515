// Stand-in for Forge's ModConfig: one config file that a mod registered, with its spec.
package net.minecraftforge.fml.config;

import net.minecraftforge.common.ForgeConfigSpec;

public final class ModConfig {
    public enum Type {
        SERVER
    }

    private final ForgeConfigSpec spec;
    private final String fileName;

    /** Every config of the stand-in is a server config, read from the world's serverconfig folder. */
    public ModConfig(Type type, ForgeConfigSpec spec, String fileName) {
        this.spec = spec;
        this.fileName = fileName;
    }

    public ForgeConfigSpec getSpec() {
        return spec;
    }

    public String getFileName() {
        return fileName;
    }
}
