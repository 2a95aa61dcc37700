// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_19_R3.inventory.CraftMetaFirework): a firework's meta.
package org.bukkit.craftbukkit.v1_19_R3.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.FireworkEffect;
import org.bukkit.inventory.meta.FireworkMeta;

public class CraftMetaFirework extends CraftMetaItem implements FireworkMeta {
    private List<FireworkEffect> effects = new ArrayList<>();

    @Override
    public void addEffect(FireworkEffect effect) {
        effects.add(effect);
    }

    /** The bursts, in the order they were added. */
    public List<FireworkEffect> getEffects() {
        // This stub returns the live list, unlike CraftBukkit, which gives an unmodifiable copy.
        return effects;
    }

    @Override
    public CraftMetaFirework clone() {
        CraftMetaFirework clone = (CraftMetaFirework) super.clone();
        clone.effects = new ArrayList<>(effects);
        return clone;
    }
}
