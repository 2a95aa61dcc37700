// Stand-in for the Bukkit API (org.bukkit.potion.Potion, the pre-1.13 potion description): only the members FactionsKore calls.
package org.bukkit.potion;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;

@Deprecated
public class Potion {
    private final PotionType type;
    private int level = 1;
    private boolean splash;

    public Potion(PotionType type) {
        this.type = type;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setSplash(boolean splash) {
        this.splash = splash;
    }

    /** A potion item (splash or not) whose effect is the type's at the level. */
    public ItemStack toItemStack(int amount) {
        ItemStack stack = new ItemStack(splash ? Material.SPLASH_POTION : Material.POTION, amount);
        PotionMeta meta = (PotionMeta) stack.getItemMeta();
        meta.addCustomEffect(new PotionEffect(type.getEffectType(), 0, level - 1), true);
        stack.setItemMeta(meta);
        return stack;
    }
}
