// Stand-in for Ars Nouveau's Spell: an ordered recipe of effects, each followed by its augments.
package com.hollingsworth.arsnouveau.api.spell;

import java.util.ArrayList;
import java.util.List;

public final class Spell {
    public final List<AbstractSpellPart> recipe;

    public Spell(AbstractSpellPart... parts) {
        this(List.of(parts));
    }

    public Spell(List<AbstractSpellPart> recipe) {
        this.recipe = new ArrayList<>(recipe);
    }

    @Override
    public Spell clone() {
        return new Spell(recipe);
    }

    public boolean isEmpty() {
        return recipe.isEmpty();
    }
}
