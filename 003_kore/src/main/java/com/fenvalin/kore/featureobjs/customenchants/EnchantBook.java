package com.fenvalin.kore.featureobjs.customenchants;

import com.fenvalin.kore.util.EnchantUtils;
import com.fenvalin.kore.util.ItemBuilder;

import de.tr7zw.kore.nbtapi.NBT;

import org.bukkit.inventory.ItemStack;

/**
 * The book of an enchant, which applies it to an item it is clicked on.
 */
public class EnchantBook {
    private final ItemBuilder builder;
    private final Enchant enchant;

    /**
     * @param builder the book's format ({ENCHANT_NAME}, {LEVEL}, {MAX_LEVEL} and {DESCRIPTION} in its name and lore)
     * @param enchant the enchant of the book
     */
    public EnchantBook(ItemBuilder builder, Enchant enchant) {
        this.builder = builder;
        this.enchant = enchant;
    }

    /**
     * @param level the level of the enchant
     * @return a new book of the enchant at the level
     */
    public ItemStack getBookStack(int level) {
        builder.placeholderMap("ENCHANT_NAME", enchant.getDisplayName(), "LEVEL", EnchantUtils.toRomanNumerals(level),
                "MAX_LEVEL", EnchantUtils.toRomanNumerals(enchant.getMaxLevel()), "DESCRIPTION", enchant.getDescription());
        ItemStack book = builder.getStack();

        NBT.modify(book, nbt -> {
            nbt.getOrCreateCompound("kore_customenchants_book").setString("id", enchant.getId());
            nbt.getOrCreateCompound("kore_customenchants_book").setInteger("level", level);
        });
        return book;
    }
}
