// Stand-in for Ars Nouveau's ANFakePlayer: the caster of spells that no player casts.
package com.hollingsworth.arsnouveau.api;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public final class ANFakePlayer extends LivingEntity {
    private ANFakePlayer() {
    }

    public static ANFakePlayer getPlayer(ServerLevel level) {
        return new ANFakePlayer();
    }
}
