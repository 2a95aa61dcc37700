package com.fenvalin.kore.featureobjs.customenchants;

/**
 * The kinds of items an enchant can be applied to.
 */
public enum EnchantApplicationType {
    /**
     * Kept in alphabetical order, so ordinal() values shift when a constant is added.
     */
    ARMOR,
    AXE,
    BOOTS,
    BOW,
    CHESTPLATE,
    HELMET,
    LEGGINGS,
    PICKAXE,
    SWORD,
    TOOL,
    WEAPON
}
