// Stand-in for Ars Nouveau's AOE augment: raises the effect's area by one.
package com.hollingsworth.arsnouveau.common.spell.augment;

import com.hollingsworth.arsnouveau.api.spell.AbstractAugment;

public final class AugmentAOE extends AbstractAugment {
    public static final AugmentAOE INSTANCE = new AugmentAOE();

    private AugmentAOE() {
    }
}
