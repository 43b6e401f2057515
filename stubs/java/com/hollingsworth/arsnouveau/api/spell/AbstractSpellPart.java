// Stand-in for Ars Nouveau's spell part: one glyph of a spell's recipe.
package com.hollingsworth.arsnouveau.api.spell;

public abstract class AbstractSpellPart {
}
