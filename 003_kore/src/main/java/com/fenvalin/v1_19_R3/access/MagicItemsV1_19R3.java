/*
 * Item helpers built on the Bukkit API alone: spawner types are read and written through the block
 * state inside the item meta, hands map to the main and off-hand slots, and potion, unbreakable
 * and model data go straight to ItemMeta.
 */
package com.fenvalin.v1_19_R3.access;

import com.fenvalin.nms.access.NMSMagicItems;
import com.fenvalin.nms.struct.Hand;

import org.bukkit.block.CreatureSpawner;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffect;

public class MagicItemsV1_19R3 implements NMSMagicItems {
    public MagicItemsV1_19R3() {
    }

    @Override
    public EntityType getSpawnerType(ItemStack itemStack) {
        // A null item, or one whose meta holds no spawner state, yields null instead of a type.
        if (itemStack == null)
            return null;

        ItemMeta meta = itemStack.getItemMeta();
        if (!(meta instanceof BlockStateMeta) || !(((BlockStateMeta) meta).getBlockState() instanceof CreatureSpawner))
            return null;

        return ((CreatureSpawner) ((BlockStateMeta) meta).getBlockState()).getSpawnedType();
    }

    @Override
    public ItemStack setSpawnerType(ItemStack itemStack, EntityType entityType) {
        // Expects spawner item meta; any other item makes these casts throw ClassCastException.
        BlockStateMeta meta = (BlockStateMeta) itemStack.getItemMeta();
        CreatureSpawner spawner = (CreatureSpawner) meta.getBlockState();

        spawner.setSpawnedType(entityType);
        // The meta and the state are copies, so the state is put back into the meta and the meta
        // back onto the item, or the new type would be lost.
        meta.setBlockState(spawner);
        itemStack.setItemMeta(meta);

        return itemStack;
    }

    @Override
    public void setItemInHand(Player player, Hand hand, ItemStack itemStack) {
        // Any hand other than OFF_HAND, null included, means the main hand.
        if (hand == Hand.OFF_HAND)
            player.getInventory().setItemInOffHand(itemStack);
        else
            player.getInventory().setItemInMainHand(itemStack);
    }

    @Override
    public ItemStack getItemInHand(Player player, Hand hand) {
        if (hand == Hand.OFF_HAND)
            return player.getInventory().getItemInOffHand();

        return player.getInventory().getItemInMainHand();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void setMainPotionEffect(PotionMeta potionMeta, PotionEffect potionEffect) {
        // The main effect has to be one of the custom effects; setMainEffect moves it to the front.
        potionMeta.addCustomEffect(potionEffect, true);
        potionMeta.setMainEffect(potionEffect.getType());
    }

    @Override
    public void setUnbreakable(ItemMeta itemMeta, boolean unbreakable) {
        itemMeta.setUnbreakable(unbreakable);
    }

    @Override
    public void setCustomModelData(ItemMeta itemMeta, int customModelData) {
        itemMeta.setCustomModelData(customModelData);
    }
}
