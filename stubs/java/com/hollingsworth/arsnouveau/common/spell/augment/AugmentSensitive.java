// Stand-in for Ars Nouveau's Sensitive augment: makes a burst target blocks.
package com.hollingsworth.arsnouveau.common.spell.augment;

import com.hollingsworth.arsnouveau.api.spell.AbstractAugment;

public final class AugmentSensitive extends AbstractAugment {
    public static final AugmentSensitive INSTANCE = new AugmentSensitive();

    private AugmentSensitive() {
    }
}
