// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_19_R3.inventory.CraftMetaPotion): a potion's meta.
package org.bukkit.craftbukkit.v1_19_R3.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class CraftMetaPotion extends CraftMetaItem implements PotionMeta {
    private List<PotionEffect> customEffects = new ArrayList<>();

    public CraftMetaPotion(CraftMetaItem meta) {
        super(meta);
        if (meta instanceof CraftMetaPotion)
            customEffects = new ArrayList<>(((CraftMetaPotion) meta).customEffects);
    }

    @Override
    public List<PotionEffect> getCustomEffects() {
        return new ArrayList<>(customEffects);
    }

    @Override
    public boolean addCustomEffect(PotionEffect effect, boolean overwrite) {
        for (int i = 0; i < customEffects.size(); i++) {
            if (customEffects.get(i).getType() == effect.getType()) {
                if (!overwrite)
                    return false;
                customEffects.set(i, effect);
                return true;
            }
        }
        customEffects.add(effect);
        return true;
    }

    @Override
    public boolean setMainEffect(PotionEffectType type) {
        for (int i = 0; i < customEffects.size(); i++) {
            if (customEffects.get(i).getType() == type) {
                // This stub moves the found effect to the front and returns true even when it is
                // already first; CraftBukkit swaps it with the first effect and returns false when
                // it is already first.
                customEffects.add(0, customEffects.remove(i));
                return true;
            }
        }
        return false;
    }

    @Override
    public CraftMetaPotion clone() {
        CraftMetaPotion clone = (CraftMetaPotion) super.clone();
        clone.customEffects = new ArrayList<>(customEffects);
        return clone;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && customEffects.equals(((CraftMetaPotion) o).customEffects);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + customEffects.hashCode();
    }

    @Override
    public String toString() {
        String base = super.toString();
        return customEffects.isEmpty() ? base : base + (base.isEmpty() ? "" : ", ") + "effects=" + customEffects;
    }
}
