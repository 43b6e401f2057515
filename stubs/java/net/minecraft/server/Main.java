// Stand-in for Minecraft's dedicated server start: the stand-in server in a world folder, with one console command a line.
package net.minecraft.server;

import com.hollingsworth.arsnouveau.api.ANFakePlayer;
import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.api.spell.SpellContext;
import com.hollingsworth.arsnouveau.api.spell.SpellResolver;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentAOE;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentDampen;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentSensitive;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectBreak;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectBurst;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class Main {
    private static final Map<String, AbstractSpellPart> GLYPHS = Map.of(
            "burst", EffectBurst.INSTANCE,
            "break", EffectBreak.INSTANCE,
            "sensitive", AugmentSensitive.INSTANCE,
            "dampen", AugmentDampen.INSTANCE,
            "aoe", AugmentAOE.INSTANCE);

    private Main() {
    }

    /**
     * Reads and runs commands from standard input in its own loop, unlike Minecraft's Main, which
     * starts the dedicated server and leaves console input to that server.
     */
    public static void main(String[] args) throws Exception {
        MinecraftServer server = new MinecraftServer(Path.of(args.length > 0 ? args[0] : "run"));
        server.start();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null) {
            try {
                if (!execute(server, line)) {
                    break;
                }
            } catch (NumberFormatException | IndexOutOfBoundsException exception) {
                System.out.println("Usage: cast X Y Z GLYPH... | tick [N] | reload | stop");
            }
            System.out.println("Blocks broken: " + server.m_129783_().blocksBroken());
        }
        server.stop();
        System.out.println("Server stopped. Blocks broken: " + server.m_129783_().blocksBroken());
    }

    /** Returns false for stop. */
    public static boolean execute(MinecraftServer server, String line) {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "cast" -> cast(server.m_129783_(), words);
            case "tick" -> {
                for (int tick = words.length > 1 ? Integer.parseInt(words[1]) : 1; tick > 0; tick--) {
                    server.tick();
                }
            }
            case "reload" -> server.reload();
            case "stop" -> {
                return false;
            }
            default -> System.out.println("Unknown command: " + line);
        }
        return true;
    }

    /** The fake player casts the glyphs at a block: cast X Y Z GLYPH... */
    private static void cast(ServerLevel level, String[] words) {
        List<AbstractSpellPart> parts = new ArrayList<>();
        for (int word = 4; word < words.length; word++) {
            if (!GLYPHS.containsKey(words[word])) {
                System.out.println("Unknown glyph: " + words[word]);
                return;
            }
            parts.add(GLYPHS.get(words[word]));
        }
        BlockPos pos = new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
        SpellContext context = SpellContext.fromEntity(new Spell(parts), ANFakePlayer.getPlayer(level), ItemStack.f_41583_);
        new SpellResolver(context).onResolveEffect(level, new BlockHitResult(new Vec3(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()), Direction.UP, pos, false));
    }
}
