package com.fenvalin.nms.access;

import com.fenvalin.nms.struct.Hand;

import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffect;

/**
 * Access to item details that differ between server versions.
 */
public interface NMSMagicItems {
    /**
     * Get the entity type a spawner item spawns.
     *
     * @param itemStack the spawner item.
     * @return the entity type, or null if the item is not a spawner.
     */
    EntityType getSpawnerType(ItemStack itemStack);

    /**
     * Set the entity type a spawner item spawns.
     *
     * @param itemStack  the spawner item.
     * @param entityType the entity type.
     * @return the changed item.
     */
    ItemStack setSpawnerType(ItemStack itemStack, EntityType entityType);

    /**
     * Put an item in a hand of a player.
     *
     * @param player    the player.
     * @param hand      the hand.
     * @param itemStack the item, null to empty the hand.
     */
    void setItemInHand(Player player, Hand hand, ItemStack itemStack);

    /**
     * Get the item in a hand of a player.
     *
     * @param player the player.
     * @param hand   the hand.
     * @return the item.
     */
    ItemStack getItemInHand(Player player, Hand hand);

    /**
     * Set the main effect of a potion.
     *
     * @param potionMeta   the potion's meta.
     * @param potionEffect the effect.
     */
    void setMainPotionEffect(PotionMeta potionMeta, PotionEffect potionEffect);

    /**
     * Make an item (un)breakable.
     *
     * @param itemMeta    the item's meta.
     * @param unbreakable whether it is unbreakable.
     */
    void setUnbreakable(ItemMeta itemMeta, boolean unbreakable);

    /**
     * Set the custom model data of an item.
     *
     * @param itemMeta        the item's meta.
     * @param customModelData the custom model data.
     */
    void setCustomModelData(ItemMeta itemMeta, int customModelData);
}
