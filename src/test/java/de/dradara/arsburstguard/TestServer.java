package de.dradara.arsburstguard;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.fml.ModLoadingContext;

/**
 * The stand-in server started in a world folder whose config holds the given burst_mining lines;
 * the mod's log lines are collected while it runs. The time budget is off, so that a cold JVM
 * does not change how many targets a tick resolves.
 */
final class TestServer implements AutoCloseable {
    final MinecraftServer server;
    final ServerLevel level;
    final ModLoadingContext mod;
    private final Path world;
    private final PrintStream console = System.out;
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();

    TestServer(Path world, String config) throws Exception {
        this.world = world;
        writeConfig(config);
        System.setOut(new PrintStream(log, true, StandardCharsets.UTF_8));
        server = new MinecraftServer(world);
        level = server.m_129783_();
        mod = server.start();
    }

    void writeConfig(String config) throws IOException {
        Files.createDirectories(world.resolve("serverconfig"));
        Files.writeString(world.resolve("serverconfig/ars_burst_guard-server.toml"), "[burst_mining]\nmaxWorkMillis = 0.0\n" + config);
    }

    void run(String... commands) {
        for (String command : commands) {
            Main.execute(server, command);
        }
    }

    int broken() {
        return level.blocksBroken();
    }

    String log() {
        return log.toString(StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        server.stop();
        System.setOut(console);
    }
}
