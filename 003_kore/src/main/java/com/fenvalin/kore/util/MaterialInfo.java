/*
 * Equality and hashing both rest on the material and the data byte, so two instances built
 * separately from the same type and data match as map keys.
 */
package com.fenvalin.kore.util;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * A material and its data value, usable as a map key.
 */
public class MaterialInfo {
    private byte materialData;
    private Material material;

    public MaterialInfo(byte data, Material material) {
        this.material = material;
        this.materialData = data;
    }

    public static MaterialInfo fromStack(ItemStack stack) {
        // The short durability is narrowed to a byte, keeping only its low eight bits: 300 becomes
        // 44.
        return new MaterialInfo((byte) stack.getDurability(), stack.getType());
    }

    public Material getMaterial() {
        return material;
    }

    public byte getMaterialData() {
        return materialData;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MaterialInfo that = (MaterialInfo) o;
        // Material is an enum, so == matches its constants; two null materials count as equal.
        return materialData == that.materialData &&
                material == that.material;
    }

    @Override
    public int hashCode() {
        return Objects.hash(materialData, material);
    }
}
