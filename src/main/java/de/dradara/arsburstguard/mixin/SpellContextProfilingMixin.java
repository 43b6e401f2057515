/*
 * Counts SpellContext clones and child-context creations through BurstProfiling. Clones are
 * counted at the head of clone(), so every call counts even if it later throws; child contexts are
 * counted at return, so only completed calls count.
 */
package de.dradara.arsburstguard.mixin;

import com.hollingsworth.arsnouveau.api.spell.SpellContext;

import de.dradara.arsburstguard.BurstProfiling;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = SpellContext.class, remap = false)
public abstract class SpellContextProfilingMixin {
    @Inject(method = "clone()Lcom/hollingsworth/arsnouveau/api/spell/SpellContext;", at = @At("HEAD"), remap = false)
    private void arsBurstGuard$recordClone(final CallbackInfoReturnable<SpellContext> callback) {
        BurstProfiling.recordSpellContextClone();
    }

    @Inject(method = "makeChildContext()Lcom/hollingsworth/arsnouveau/api/spell/SpellContext;", at = @At("RETURN"), remap = false)
    private void arsBurstGuard$recordChildContext(final CallbackInfoReturnable<SpellContext> callback) {
        BurstProfiling.recordChildContext();
    }
}
