// Stand-in for Ars Nouveau's SpellStats: what the augments after an effect make of it.
package com.hollingsworth.arsnouveau.api.spell;

import com.hollingsworth.arsnouveau.common.spell.augment.AugmentAOE;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentSensitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SpellStats {
    private final List<AbstractAugment> augments;

    private SpellStats(List<AbstractAugment> augments) {
        this.augments = augments;
    }

    public boolean isSensitive() {
        return augments.contains(AugmentSensitive.INSTANCE);
    }

    public double getAoeMultiplier() {
        return Collections.frequency(augments, AugmentAOE.INSTANCE);
    }

    public boolean hasBuff(AbstractAugment augment) {
        return augments.contains(augment);
    }

    public static final class Builder {
        private final List<AbstractAugment> augments = new ArrayList<>();

        public Builder setSensitive() {
            return addAugment(AugmentSensitive.INSTANCE);
        }

        public Builder addAugment(AbstractAugment augment) {
            augments.add(augment);
            return this;
        }

        public SpellStats build() {
            return new SpellStats(List.copyOf(augments));
        }
    }
}
