// Stand-in for Minecraft's dedicated server, playing Forge's part too: constructs the mod, reads its server config, posts the events.
package net.minecraft.server;

import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.nio.file.Path;
import java.util.function.Function;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;

/**
 * One flat overworld in a world folder. Each start loads the mod as a fresh game start would, so
 * servers started one after another in one JVM do not share event handlers.
 */
public class MinecraftServer {
    private static final String MOD_CLASS = "de.dradara.arsburstguard.ArsBurstGuard";
    private final Path worldFolder;
    private final ServerLevel overworld = new ServerLevel(this, new ResourceKey<>("minecraft:overworld"));
    private ModLoadingContext mod;

    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder;
    }

    public ModLoadingContext start() throws ReflectiveOperationException {
        MinecraftForge.EVENT_BUS = new EventBus();
        mod = ModLoadingContext.construct(Class.forName(MOD_CLASS));
        loadConfigs(ModConfigEvent.Loading::new);
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(this));
        return mod;
    }

    public void reload() {
        loadConfigs(ModConfigEvent.Reloading::new);
    }

    /** Each config is read from serverconfig/ in the world folder; a missing file gives the defaults. */
    private void loadConfigs(Function<ModConfig, ModConfigEvent> event) {
        for (ModConfig config : mod.configs) {
            Path file = worldFolder.resolve("serverconfig").resolve(config.getFileName());
            config.getSpec().load(TomlFormat.instance().createParser().parse(file, FileNotFoundAction.READ_NOTHING));
            mod.modEventBus.post(event.apply(config));
        }
    }

    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }

    public void stop() {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(this));
    }

    /** [getLevel: the loaded level of that dimension, or null] */
    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        return dimension == overworld.m_46472_() ? overworld : null;
    }

    /** [overworld] */
    public ServerLevel m_129783_() {
        return overworld;
    }
}
