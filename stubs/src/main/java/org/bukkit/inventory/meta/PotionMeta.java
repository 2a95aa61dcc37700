// Stand-in for the Bukkit API (org.bukkit.inventory.meta.PotionMeta): only the members FactionsKore calls.
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public interface PotionMeta extends ItemMeta {
    List<PotionEffect> getCustomEffects();

    boolean addCustomEffect(PotionEffect effect, boolean overwrite);

    /** Moves the custom effect of the type to the front; false if there is none. */
    @Deprecated
    boolean setMainEffect(PotionEffectType type);

    @Override
    PotionMeta clone();
}
