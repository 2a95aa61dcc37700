// Stand-in for the Bukkit API (org.bukkit.inventory.meta.FireworkMeta): only the members FactionsKore calls.
package org.bukkit.inventory.meta;

import org.bukkit.FireworkEffect;

public interface FireworkMeta extends ItemMeta {
    void addEffect(FireworkEffect effect);
}
