/*
 * Builds a Bukkit ItemStack from a configuration section and keeps enough state to re-render it as
 * placeholders or fields change. The main constructor picks a material from "type", then
 * "material", then a rainbow "types" list. It then creates the stack, including skull textures for
 * player heads, and reads potion data, flags, enchantments, colour and commands. It stores name
 * and lore twice: the working copies and baseName/baseLore, which the placeholder methods
 * substitute from. formStack writes the stored fields onto the stack; each setter calls it after
 * changing its field, and getStack hands out clones.
 */
package com.fenvalin.kore.util;

import com.deanveloper.skullcreator.SkullCreator;
import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.NMS;
import com.fenvalin.kore.config.Config;
import com.google.common.collect.Lists;

import de.tr7zw.kore.nbtapi.NBTItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.jetbrains.annotations.NotNull;

public class ItemBuilder
{
  private ItemStack toReturn;
  private String name;
  private Material type;
  private XMaterial xtype;
  private Integer amount;
  private short damage;
  private int customModelData = -1;

  private boolean isGlowing;
  private boolean isUnbreakable;

  private List<String> lore;
  private List<String> baseLore;
  private Map<Enchantment, Integer> enchantments;
  private String baseName;
  private String path;
  private String id;

  private ConfigurationSection configSection;

  private boolean rainbowDisplay;
  private Color itemColor;
  private List<Material> materials = new ArrayList<>();
  private Iterator<Material> materialIterator;
  private boolean skullMeta = false;

  private Object owner;

  private List<String> commands;

  private List<ItemFlag> itemFlags;

  public ItemBuilder(String configPath, Config config)
  {
    this(configPath, config, new HashMap<>());
  }

  public ItemBuilder(String configPath, Config config, Map<String, String> initialPlaceholders)
  {
    this(configPath, config, initialPlaceholders, null);
  }

  public ItemBuilder(String configPath, Config config, Map<String, String> initialPlaceholders, Object player)
  {
    this(config.getConfigurationSection(configPath), initialPlaceholders, player);
  }

  public ItemBuilder(ConfigurationSection section)
  {
    this(section, new HashMap<>(), null);
  }

  /**
   * Every other constructor ends here. When no material can be resolved and no rainbow list
   * applies, it returns early and leaves toReturn, name, lore and itemFlags null.
   */
  public ItemBuilder(ConfigurationSection section, Map<String, String> initialPlaceholders, Object player)
  {
    path = section.getCurrentPath();
    owner = player;
    configSection = section;
    // A lookup that throws NullPointerException or IllegalArgumentException falls through to the
    // next key, so "type" takes priority over "material".
    try
    {
      xtype = (XMaterial)((XMaterial.matchXMaterial(configSection.getString("type"))).get());
      type = xtype.parseMaterial();
    }
    catch (NullPointerException | IllegalArgumentException exc)
    {
      try
      {
        xtype = (XMaterial)(XMaterial.matchXMaterial(configSection.getString("material"))).get();
        type = xtype.parseMaterial();
      }
      catch (NullPointerException | IllegalArgumentException exc2)
      {
        // Rainbow mode needs both a "types" list and rainbow-display set to true; otherwise
        // construction stops here.
        if(!section.contains("types") || !section.getBoolean("rainbow-display"))
          return;

        List<String> materials = section.getStringList("types");

        // Each listed name is resolved in order, and the first becomes the starting type. xtype
        // stays null in this mode, so formStack takes durability only from "damage".
        materials.forEach(z -> this.materials.add(XMaterial.matchXMaterial(z).get().parseMaterial()));
        materialIterator = this.materials.iterator();
        type = materialIterator.next();
        rainbowDisplay = true;
      }
    }

    if (type == XMaterial.PLAYER_HEAD.parseMaterial())
      skullMeta = true;

    // Skull sources are tried in order: url, then name, then base64 texture. The first key present
    // wins.
    if (skullMeta && (section.getInt("damage") == 3 || xtype == XMaterial.PLAYER_HEAD))
    {
      if (getCustomKey("skull-url") != null)
        toReturn = SkullCreator.itemFromUrl("http://textures.minecraft.net/texture/" + getCustomKey("skull-url"));
      else if (getCustomKey("skull-name") != null)
      {
        String key = getCustomKey("skull-name").toString();
        // Substitutes the caller's initial placeholders into the skull name. For example,
        // "{target}" with target mapped to "Builder1" asks SkullCreator for "Builder1".
        for (Map.Entry<String, String> placeholders : initialPlaceholders.entrySet())
        {
          key = key.replace("{" + placeholders.getKey() + "}", placeholders.getValue());
        }
        toReturn = SkullCreator.itemFromName(key);
      }
      else if (getCustomKey("skull-texture") != null)
        toReturn = SkullCreator.itemFromBase64(getCustomKey("skull-texture").toString());

      // Used when no skull key is set or SkullCreator returned null, so a player head always gets
      // some stack.
      if (toReturn == null)
        toReturn = new ItemStack(type, 1, (short)section.getInt("damage"));

      // The amount is clamped to 1..64. A missing key reads as 0 and becomes 1, and 100 becomes
      // 64.
      toReturn.setAmount(Math.max(1, Math.min(64, section.getInt("amount"))));
    }
    else
    {
      toReturn = new ItemStack(type,
              Math.max(1, Math.min(64, section.getInt("amount"))),
              (short)section.getInt("damage"));
    }

    // Potion data holds a main effect and a list of side effects.
    if((type == XMaterial.SPLASH_POTION.parseMaterial() || type == XMaterial.POTION.parseMaterial()) && section.contains("potion-data"))
    {
      // A main effect goes through the NMS helper; each side effect is added as a custom effect,
      // overwriting any existing effect of the same type.
      PotionMeta meta = (PotionMeta) toReturn.getItemMeta();

      if(section.contains("potion-data.main-effect"))
        NMS.getTheNMS().getMagicItems().setMainPotionEffect(meta, EnchantUtils.deserializePotion(section.getString("potion-data.main-effect")));

      // Go through the side-effects to add them.
      if(section.contains("potion-data.side-effects"))
        section.getStringList("potion-data.side-effects").forEach(key -> meta.addCustomEffect(EnchantUtils.deserializePotion(key), true));

      toReturn.setItemMeta(meta);
    }

    // The value -1 marks custom model data as unset; formStack skips it.
    if (section.contains("custom-model-data"))
      customModelData = section.getInt("custom-model-data");

    this.itemFlags = new ArrayList<>();

    // Flag names are upper-cased before lookup. An unknown name is logged and skipped rather than
    // aborting the build.
    if(section.contains("item-flags"))
      for(String str : section.getStringList("item-flags"))
        try
        {
          this.itemFlags.add(ItemFlag.valueOf(str.toUpperCase()));

        }catch(IllegalArgumentException exc)
        {
          FactionsKore.get().getLogger().warning(String.format("Item flag %s is not valid", str));
        }

    id = section.getName();
    name = section.getString("name");
    // The clamped amount is stored again here because formStack resets the stack's amount from
    // this field.
    amount = Math.max(1, Math.min(64, section.getInt("amount")));
    isUnbreakable = section.getBoolean("unbreakable");
    damage = (short)section.getInt("damage");
    isGlowing = section.getBoolean("is-glowing");
    lore = section.getStringList("lore");

    enchantments = new HashMap<>();
    // Enchantments are keyed by their Bukkit name, and the level comes from enchants.<name>. Names
    // that Enchantment.getByName cannot resolve are silently dropped.
    if (section.contains("enchants"))
      for (String string : section.getConfigurationSection("enchants").getKeys(false))
        if (Enchantment.getByName(string) != null)
          enchantments.put(Enchantment.getByName(string), section.getInt("enchants." + string));

    // The colour is read as hexadecimal RGB, so "FF0000" parses to 16711680, which is pure red.
    if(section.contains("color"))
      itemColor = Color.fromRGB(Integer.valueOf(section.getString("color"), 16));

    // Unsafe enchanting allows levels above the vanilla maximum.
    toReturn.addUnsafeEnchantments(enchantments);

    // These snapshots are what every placeholder method substitutes from. baseLore is a copy, so
    // later reassignments of lore leave it unchanged.
    baseName = name;
    baseLore = new ArrayList<>(lore);

    this.commands = section.contains("commands") ? section.getStringList("commands") : Lists.newArrayList();

    formStack();
  }

  /**
   * Player is tested before OfflinePlayer so the Player overload of PlaceholderAPI is chosen. Any
   * other owner type, or null, leaves the text unchanged.
   */
  private String doPlaceholders(String in)
  {
    if(owner == null)
      return in;
    if(owner instanceof Player)
      return PlaceholderAPI.setPlaceholders((Player) owner, in);
    if(owner instanceof OfflinePlayer)
      return PlaceholderAPI.setPlaceholders((OfflinePlayer) owner, in);

    return in;
  }

  /**
   * Returns the raw config value under this section, or null when the key is absent.
   */
  public Object getCustomKey(String key)
  {
    return configSection.get(key);
  }

  /**
   * Reapplies every stored field onto the current stack, so it also overwrites whatever setItem or
   * setNBTItem installed.
   */
  private void formStack()
  {
    toReturn.setAmount(amount);
    toReturn.setType(type);
    // A nonzero "damage" wins; otherwise the durability falls back to the material's legacy data
    // value.
    if (damage != 0)
      toReturn.setDurability(damage);
    else if (xtype != null && xtype.getData() != 0)
      toReturn.setDurability((short)xtype.getData());

    ItemMeta itemMeta = toReturn.getItemMeta();
    if (name != null)
      itemMeta.setDisplayName(MS.parseSingle(doPlaceholders(name)));

    // Form lore of the item.
    if (lore != null && !lore.isEmpty())
      itemMeta.setLore(lore.stream()
                           .map(z -> MS.parseSingle(doPlaceholders(z)))
                           .collect(Collectors.toList()));
    if (isUnbreakable)
      NMS.getTheNMS().getMagicItems().setUnbreakable(itemMeta, true);
    if (customModelData != -1)
      NMS.getTheNMS().getMagicItems().setCustomModelData(itemMeta, customModelData);
    // The colour is applied to any leather armour meta, even when no "color" key was read.
    if(itemMeta instanceof LeatherArmorMeta)
    {
      LeatherArmorMeta lam = (LeatherArmorMeta) itemMeta;
      lam.setColor(itemColor);
    }

    if(!itemFlags.isEmpty())
      itemMeta.addItemFlags(itemFlags.toArray(new ItemFlag[0]));

    // Glowing is faked with a hidden Infinity enchantment, so the item shows the shimmer without
    // listing it.
    if (isGlowing)
    {
      itemMeta.addEnchant(Enchantment.ARROW_INFINITE, 1, true);
      itemMeta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
    }

    toReturn.setItemMeta(itemMeta);
  }

  /**
   * Advances to the next material and wraps to the start, so types [A, B, C] show A after
   * construction, then B, C, A on successive calls. Only the type changes; the meta is not
   * rebuilt.
   */
  public void updateRainbow()
  {
    if(!rainbowDisplay)
      return;
    if(!materialIterator.hasNext())
      materialIterator = materials.iterator();

    type = materialIterator.next();
    toReturn.setType(type);
  }

  public ItemBuilder setNBTItem(NBTItem nbtItem)
  {
    toReturn = nbtItem.getItem();

    return this;
  }

  public ItemBuilder setItem(ItemStack itemStack)
  {
    toReturn = itemStack;
    return this;
  }

  /**
   * Returns a clone so callers cannot alter the builder's stack.
   */
  public ItemStack getStack()
  {
    return toReturn.clone();
  }

  /**
   * Each setter stores its value and reruns formStack over the whole stack.
   */
  public ItemBuilder setLore(List<String> lore)
  {
    this.lore = lore;
    formStack();

    return this;
  }

  public ItemBuilder setData(short damage)
  {
    this.damage = damage;
    formStack();

    return this;
  }

  /**
   * Unlike the constructor, this does not clamp the amount to 1..64.
   */
  public ItemBuilder setAmount(int amount)
  {
    this.amount = amount;
    formStack();

    return this;
  }

  public ItemBuilder setName(String name)
  {
    this.name = name;
    formStack();

    return this;
  }

  /**
   * The placeholder is wrapped in braces and applied to baseName, not the current name. A second
   * call with another key therefore discards the first substitution; use placeholderMap for
   * several keys.
   */
  public ItemBuilder placeholderName(String from, String to)
  {
    ItemMeta itemMeta = toReturn.getItemMeta();

    from = "{" + from + "}";
    if (baseName != null)
    {
      name = baseName.replace(from, to);
      itemMeta.setDisplayName(MS.parseSingle(doPlaceholders(name)));
    }

    toReturn.setItemMeta(itemMeta);

    return this;
  }

  /**
   * Rebuilds lore from baseLore with one substitution, then applies owner placeholders and
   * MS.parseSingle to each line.
   */
  public ItemBuilder placeholderLore(String from, String to)
  {
    ItemMeta itemMeta = toReturn.getItemMeta();

    from = "{" + from + "}";
    String placeholder = from;
    lore = new ArrayList<>(baseLore).stream()
                                    .map(z -> z.replace(placeholder, to))
                                    .collect(Collectors.toList());
    itemMeta.setLore(lore.stream().map(z -> MS.parseSingle(doPlaceholders(z))).collect(Collectors.toList()));
    toReturn.setItemMeta(itemMeta);

    return this;
  }

  /**
   * Combines placeholderName and placeholderLore, writing both to the meta in a single setItemMeta
   * call.
   */
  public ItemBuilder placeholderAll(String from, String to)
  {
    ItemMeta itemMeta = toReturn.getItemMeta();

    from = "{" + from + "}";
    String placeholder = from;
    lore = new ArrayList<>(baseLore).stream()
                                    .map(z -> z.replace(placeholder, to))
                                    .collect(Collectors.toList());
    itemMeta.setLore(lore.stream().map(z -> MS.parseSingle(doPlaceholders(z))).collect(Collectors.toList()));

    if (baseName != null)
    {
      name = baseName.replace(placeholder, to);
      itemMeta.setDisplayName(MS.parseSingle(doPlaceholders(name)));
    }

    toReturn.setItemMeta(itemMeta);

    return this;
  }

  /**
   * Applies every mapping cumulatively to fresh copies of baseLore and baseName, so all keys stay
   * substituted together. The lore is always set, even when empty.
   */
  public ItemBuilder placeholderMap(Map<String, String> mappings)
  {
    List<String> newBase = new ArrayList<>(baseLore);
    String newBaseName = baseName;

    for (Map.Entry<String, String> entry : mappings.entrySet())
    {
      String from = "{" + entry.getKey() + "}";
      String to = entry.getValue();
      newBase = newBase.stream().map(z -> z.replace(from, to)).collect(Collectors.toList());
      if (newBaseName != null)
        newBaseName = newBaseName.replace(from, to);
    }


    ItemMeta itemMeta = toReturn.getItemMeta();

    name = newBaseName;
    lore = newBase;

    if (name != null)
      itemMeta.setDisplayName(MS.parseSingle(doPlaceholders(name)));
    itemMeta.setLore(lore.stream().map(z -> MS.parseSingle(doPlaceholders(z))).collect(Collectors.toList()));

    toReturn.setItemMeta(itemMeta);

    return this;
  }

  /**
   * Each lore line containing the placeholder is replaced as a whole by every replacement line;
   * the rest of that line is dropped. With preserveLore true it works from the current lore and
   * keeps earlier substitutions, otherwise from baseLore. Lines go through MS.parseAll without
   * owner placeholders.
   */
  public ItemBuilder placeholderMultiLine(@NotNull String placeholder, @NotNull List<String> replacement, boolean preserveLore)
  {
    if(baseLore == null || baseLore.isEmpty())
    {
      return this;
    }

    String formattedPlaceholder = String.format("{%s}", placeholder);
    List<String> formattedReplacement = MS.parseAll(replacement);

    List<String> reformattedLore = new ArrayList<>();
    for(String line : (preserveLore) ? lore : baseLore) {
      if (!line.contains(formattedPlaceholder)) {
        reformattedLore.add(line);
        continue;
      }

      reformattedLore.addAll(formattedReplacement);
    }

    this.lore = reformattedLore;

    ItemMeta itemMeta = toReturn.getItemMeta();
    itemMeta.setLore(MS.parseAll(this.lore));
    toReturn.setItemMeta(itemMeta);

    return this;
  }

  /**
   * Takes alternating key and value arguments, so ("a", "1", "b") maps a to 1 and drops the
   * unpaired trailing key. Fewer than two arguments change nothing.
   */
  public ItemBuilder placeholderMap(String ... placeholders)
  {
    if(placeholders.length <= 1)
      return this;

    Map<String, String> mappings = new HashMap<>();

    String[] formed = placeholders;
    if(placeholders.length % 2 != 0)
    {
      formed = new String[placeholders.length - 1];
      System.arraycopy(placeholders, 0, formed, 0, formed.length);
    }

    for(int index = 0; index + 1 < formed.length; index += 2)
    {
      mappings.put(formed[index], formed[index + 1]);
    }

    List<String> newBase = new ArrayList<>(baseLore);
    String newBaseName = baseName;

    for (Map.Entry<String, String> entry : mappings.entrySet())
    {
      String from = "{" + entry.getKey() + "}";
      String to = entry.getValue();
      newBase = newBase.stream().map(z -> z.replace(from, to)).collect(Collectors.toList());
      if (newBaseName != null)
        newBaseName = newBaseName.replace(from, to);
    }


    ItemMeta itemMeta = toReturn.getItemMeta();

    name = newBaseName;
    lore = newBase;

    if (name != null)
      itemMeta.setDisplayName(MS.parseSingle(doPlaceholders(name)));
    itemMeta.setLore(lore.stream().map(z -> MS.parseSingle(doPlaceholders(z))).collect(Collectors.toList()));

    toReturn.setItemMeta(itemMeta);

    return this;
  }

  /**
   * Returns the internal list itself, so changes made by callers alter what later placeholder
   * calls start from.
   */
  public List<String> getBaseLore()
  {
    return baseLore;
  }

  public String getBaseName()
  {
    return baseName;
  }

  public String getPath()
  {
    return path;
  }

  public String getId()
  {
    return id;
  }

  public boolean isRainbowDisplay()
  {
    return rainbowDisplay;
  }

  /**
   * Holds the section's "commands" list, or an empty list when the key is absent.
   */
  public List<String> getCommands()
  {
    return commands;
  }
}
