// Stand-in for Ars Nouveau's Dampen augment: makes a burst's sphere hollow.
package com.hollingsworth.arsnouveau.common.spell.augment;

import com.hollingsworth.arsnouveau.api.spell.AbstractAugment;

public final class AugmentDampen extends AbstractAugment {
    public static final AugmentDampen INSTANCE = new AugmentDampen();

    private AugmentDampen() {
    }
}
