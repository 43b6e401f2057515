// Stand-in for Ars Nouveau's augment: a glyph that changes the effect before it.
package com.hollingsworth.arsnouveau.api.spell;

public abstract class AbstractAugment extends AbstractSpellPart {
}
