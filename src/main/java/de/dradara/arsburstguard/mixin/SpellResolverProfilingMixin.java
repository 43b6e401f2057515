/*
 * Counts SpellResolver constructions through BurstProfiling, injecting at the constructor's return
 * so that only constructions that finish normally are counted.
 */
package de.dradara.arsburstguard.mixin;

import com.hollingsworth.arsnouveau.api.spell.SpellResolver;

import de.dradara.arsburstguard.BurstProfiling;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SpellResolver.class, remap = false)
public abstract class SpellResolverProfilingMixin {
    @Inject(method = "<init>", at = @At("RETURN"), remap = false)
    private void arsBurstGuard$recordConstruction(final CallbackInfo callback) {
        BurstProfiling.recordSpellResolverCreated();
    }
}
