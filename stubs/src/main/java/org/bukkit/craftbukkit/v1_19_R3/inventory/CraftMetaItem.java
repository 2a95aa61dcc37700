// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_19_R3.inventory.CraftMetaItem): an item's meta in memory.
package org.bukkit.craftbukkit.v1_19_R3.inventory;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Display name, lore, enchantments, flags, unbreakable, custom model data, and the item's other tags as an
 * NBT-like map of names to values (strings, numbers, booleans, lists and maps of these).
 */
public class CraftMetaItem implements ItemMeta {
    private String displayName;
    private List<String> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private boolean unbreakable;
    private Integer customModelData;
    private Map<String, Object> nbt = new LinkedHashMap<>();

    public CraftMetaItem() {
    }

    /** Copies what the given meta holds. */
    public CraftMetaItem(CraftMetaItem meta) {
        this.displayName = meta.displayName;
        this.lore = meta.lore == null ? null : new ArrayList<>(meta.lore);
        this.enchants = new LinkedHashMap<>(meta.enchants);
        this.flags = flags(meta.flags);
        this.unbreakable = meta.unbreakable;
        this.customModelData = meta.customModelData;
        this.nbt = copy(meta.nbt);
    }

    private static Set<ItemFlag> flags(Set<ItemFlag> flags) {
        return flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : EnumSet.copyOf(flags);
    }

    @SuppressWarnings("unchecked")
    private static <T> T copy(T value) {
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(k, copy(v)));
            return (T) map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) value).forEach(v -> list.add(copy(v)));
            return (T) list;
        }
        return value;
    }

    /** The item's other tags (the NBT compound beside display, enchantments and flags); changes need setItemMeta. */
    public Map<String, Object> getNbt() {
        return nbt;
    }

    @Override
    public String getDisplayName() {
        return displayName == null ? "" : displayName;
    }

    @Override
    public void setDisplayName(String name) {
        this.displayName = name;
    }

    @Override
    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public boolean hasEnchants() {
        return !enchants.isEmpty();
    }

    @Override
    public boolean hasEnchant(Enchantment ench) {
        return enchants.containsKey(ench);
    }

    @Override
    public int getEnchantLevel(Enchantment ench) {
        return enchants.getOrDefault(ench, 0);
    }

    @Override
    public Map<Enchantment, Integer> getEnchants() {
        return new LinkedHashMap<>(enchants);
    }

    @Override
    public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        if (ench == null)
            throw new IllegalArgumentException("Enchantment cannot be null");
        if (!ignoreLevelRestriction && (level < 1 || level > ench.getMaxLevel()))
            return false;
        Integer old = enchants.put(ench, level);
        return old == null || old != level;
    }

    @Override
    public boolean removeEnchant(Enchantment ench) {
        return enchants.remove(ench) != null;
    }

    @Override
    public void addItemFlags(ItemFlag... itemFlags) {
        for (ItemFlag flag : itemFlags)
            flags.add(flag);
    }

    @Override
    public void removeItemFlags(ItemFlag... itemFlags) {
        for (ItemFlag flag : itemFlags)
            flags.remove(flag);
    }

    @Override
    public void setUnbreakable(boolean unbreakable) {
        this.unbreakable = unbreakable;
    }

    @Override
    public void setCustomModelData(Integer data) {
        this.customModelData = data;
    }

    @Override
    public Spigot spigot() {
        return new Spigot(this);
    }

    /** The base meta's values; what the kinds of meta add (skull owner, potion effects, colour) is not kept. */
    @Override
    public Map<String, Object> serialize() {
        // This stub writes no meta-type entry, unlike CraftBukkit, whose map names the meta's kind
        // so that deserializing rebuilds the same class. It also puts other tags under a plain nbt
        // map, where CraftBukkit writes an encoded internal entry.
        Map<String, Object> result = new LinkedHashMap<>();
        if (displayName != null)
            result.put("display-name", displayName);
        if (lore != null)
            result.put("lore", new ArrayList<>(lore));
        Map<String, Integer> enchantments = new LinkedHashMap<>();
        enchants.forEach((enchantment, level) -> enchantments.put(enchantment.getName(), level));
        if (!enchantments.isEmpty())
            result.put("enchants", enchantments);
        if (!flags.isEmpty())
            result.put("ItemFlags", flags.stream().map(Enum::name).collect(Collectors.toList()));
        if (unbreakable)
            result.put("Unbreakable", true);
        if (customModelData != null)
            result.put("custom-model-data", customModelData);
        if (!nbt.isEmpty())
            result.put("nbt", copy(nbt));
        return result;
    }

    @SuppressWarnings("unchecked")
    public static CraftMetaItem deserialize(Map<String, Object> args) {
        CraftMetaItem meta = new CraftMetaItem();
        meta.displayName = (String) args.get("display-name");
        meta.lore = args.containsKey("lore") ? new ArrayList<>((List<String>) args.get("lore")) : null;
        ((Map<String, Integer>) args.getOrDefault("enchants", Map.of()))
                .forEach((name, level) -> meta.enchants.put(Enchantment.getByName(name), level));
        ((List<String>) args.getOrDefault("ItemFlags", List.of())).forEach(flag -> meta.flags.add(ItemFlag.valueOf(flag)));
        meta.unbreakable = Boolean.TRUE.equals(args.get("Unbreakable"));
        meta.customModelData = (Integer) args.get("custom-model-data");
        if (args.containsKey("nbt"))
            meta.nbt = copy((Map<String, Object>) args.get("nbt"));
        return meta;
    }

    @Override
    public CraftMetaItem clone() {
        try {
            CraftMetaItem clone = (CraftMetaItem) super.clone();
            clone.lore = lore == null ? null : new ArrayList<>(lore);
            clone.enchants = new LinkedHashMap<>(enchants);
            clone.flags = flags(flags);
            clone.nbt = copy(nbt);
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || o.getClass() != getClass())
            return false;
        CraftMetaItem other = (CraftMetaItem) o;
        return Objects.equals(getDisplayName(), other.getDisplayName()) && Objects.equals(hasLore() ? lore : null, other.hasLore() ? other.lore : null)
                && enchants.equals(other.enchants) && flags.equals(other.flags) && unbreakable == other.unbreakable
                && Objects.equals(customModelData, other.customModelData) && nbt.equals(other.nbt);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getDisplayName(), hasLore() ? lore : null, enchants, flags, unbreakable, customModelData, nbt);
    }

    @Override
    public String toString() {
        // Only the values that are set are listed. A meta named Sword that is unbreakable gives
        // name="Sword", unbreakable. CraftBukkit instead prints the meta's kind followed by its
        // serialized map.
        StringBuilder out = new StringBuilder();
        if (displayName != null && !displayName.isEmpty())
            out.append("name=\"").append(displayName).append('"');
        if (hasLore())
            out.append(out.length() > 0 ? ", " : "").append("lore=").append(lore);
        if (hasEnchants()) {
            out.append(out.length() > 0 ? ", " : "").append("enchants={");
            boolean first = true;
            for (Map.Entry<Enchantment, Integer> entry : enchants.entrySet()) {
                out.append(first ? "" : ", ").append(entry.getKey().getName()).append('=').append(entry.getValue());
                first = false;
            }
            out.append('}');
        }
        if (!flags.isEmpty())
            out.append(out.length() > 0 ? ", " : "").append("flags=").append(flags);
        if (unbreakable)
            out.append(out.length() > 0 ? ", " : "").append("unbreakable");
        if (customModelData != null)
            out.append(out.length() > 0 ? ", " : "").append("model=").append(customModelData);
        if (!nbt.isEmpty())
            out.append(out.length() > 0 ? ", " : "").append("nbt=").append(nbt);
        return out.toString();
    }
}
