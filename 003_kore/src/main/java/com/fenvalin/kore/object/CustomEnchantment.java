package com.fenvalin.kore.object;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.util.EnchantUtils;

import de.tr7zw.kore.nbtapi.NBTItem;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * A custom enchantment.
 */
public class CustomEnchantment {
	
	private int level;
	private String name, rarity, description, displayName;
	private ItemStack item;
	private List<String> abilities;
	private Config config;
	private int maxLevel;
	private int price;
	
	private ItemStack listItem;
	
	public CustomEnchantment(int level, String name, String rarity, String description, String displayName,
			List<String> abilities, Config config) {
		this.level = level;
		this.maxLevel = config.getInt("feature.enchants." + rarity + ".enchantments." + name + ".max-level");
		this.name = name;
		this.rarity = rarity;
		this.description = description;
		this.displayName = displayName;
		this.abilities = abilities;
		
		this.price = config.getInt("feature.enchants." + rarity + ".buy-price");
		this.config = config;
		
		//Set the display item so we don't have to keep setting display stuff
		ItemStack i = new ItemStack(Material.ENCHANTED_BOOK);
		NBTItem nbti = new NBTItem(i);
		nbti.setInteger("se.level", level);
		nbti.setString("se.name", name);
		nbti.setString("se.rarity", rarity);
		
		List<String> itemsApplicableList = config.getStringList("feature.enchants." + rarity + ".enchantments." + name + ".applicable-to");
		StringBuilder itemsBuilder = new StringBuilder();
		
		for (Iterator<String> iterator = itemsApplicableList.iterator(); iterator.hasNext();) {
			String str = iterator.next();
			if (!iterator.hasNext()) {
				itemsBuilder.append(str.substring(0, 1).toUpperCase()).append(str.substring(1));
			} else {
				itemsBuilder.append(str.substring(0, 1).toUpperCase()).append(str.substring(1)).append(", ");
			}
		}
		String itemsApplicableTo = itemsBuilder.toString();
		
		//Initialize the display item to its fanciness.
		i = nbti.getItem();
		ItemMeta im = i.getItemMeta();
		
		im.setDisplayName(FactionsKore.c(
						config.getString("feature.enchants." + rarity + ".enchant-format.display-name")
							.replace("{ENCHANT_NAME}", this.displayName)
							.replace("{ENCHANT_LEVEL}", EnchantUtils.toRomanNumerals(this.level))));
		im.setLore(config.getStringList("feature.enchants." + rarity + ".enchant-format.lore").stream()
				.map((str) -> str = FactionsKore.c(str.replace("{ENCHANT_DESCRIPTION}",
					config.getString("feature.enchants." + rarity + ".enchantments." + name + ".description"))
						.replace("{TYPES_APPLICABLE}", itemsApplicableTo) ) ).collect(Collectors.toList()));
		
		if(config.getBoolean("feature.enchants." + rarity + ".enchant-format.is-glowing")) {
			im.addEnchant(Enchantment.DIG_SPEED, 1, true);
			im.addItemFlags(ItemFlag.HIDE_ENCHANTS);
		}
		
		i.setItemMeta(im);
		this.item = i;
	}
	
	/**
	 * @return The item stack associated with this custom enchantment.
	 */
	public ItemStack getItem() {
		return this.item;
	}
	
	/**
	 * @return The icon in any enchantment lists.
	 */
	public ItemStack getListItem() {
		if(this.listItem == null) {
			//Set the list item so we don't have to keep setting the list stuff.
			ItemStack i = new ItemStack(Material.ENCHANTED_BOOK);
			NBTItem nbti = new NBTItem(i);
			nbti.setString("se.buy-name", this.name);
			nbti.setString("se.rarity", this.rarity);
			nbti.setInteger("se.price", price);
			
			List<String> itemsApplicableList = config.getStringList("feature.enchants." + rarity + ".enchantments." + name + ".applicable-to");
			StringBuilder itemsBuilder = new StringBuilder();
			
			for (Iterator<String> iterator = itemsApplicableList.iterator(); iterator.hasNext();) {
				String str = iterator.next();
				if (!iterator.hasNext()) {
					itemsBuilder.append(str.substring(0, 1).toUpperCase()).append(str.substring(1));
				} else {
					itemsBuilder.append(str.substring(0, 1).toUpperCase()).append(str.substring(1)).append(", ");
				}
			}
			String itemsApplicableTo = itemsBuilder.toString();
			
			//Initialize the list item to its fanciness.
			i = nbti.getItem();
			ItemMeta im = i.getItemMeta();
			
			String headerFormat = config.getString("feature.enchants." + rarity + ".enchant-format.display-name")
					.replace("{ENCHANT_NAME}", this.displayName);
			if(this.maxLevel > 1) {
				headerFormat = headerFormat.replace("{ENCHANT_LEVEL}", 
						"I-" + EnchantUtils.toRomanNumerals(this.maxLevel));
			} else {
				headerFormat = headerFormat.replace("{ENCHANT_LEVEL}", "I");
			}
			
			im.setDisplayName(FactionsKore.c(headerFormat));
			im.setLore(config.getStringList("feature.enchants." + rarity + ".enchant-format.lore").stream()
					.map((str) -> str = FactionsKore.c(str
					.replace("{ENCHANT_DESCRIPTION}",
						config.getString("feature.enchants." + rarity + ".enchantments." + name + ".description"))
							.replace("{TYPES_APPLICABLE}", itemsApplicableTo))).collect(Collectors.toList()));
			
			if(config.getBoolean("feature.enchants." + rarity + ".enchant-format.is-glowing")) {
				im.addEnchant(Enchantment.DIG_SPEED, 1, true);
				im.addItemFlags(ItemFlag.HIDE_ENCHANTS);
			}
			
			i.setItemMeta(im);
			this.listItem = i;
		}
		return this.listItem;
	}
	
	/**
	 * @return The current level of the custom enchant
	 *  that this class represents.
	 */
	public int getLevel() {
		return this.level;
	}
	
	/**
	 * Sets the level of the enchantment.
	 * @param newLevel the new level.
	 */
	public void setLevel(int newLevel) {
		//Store the new level then change the display name
		this.level = newLevel;
		ItemMeta im = this.item.getItemMeta();
		im.setDisplayName(FactionsKore.c(
				this.config.getString("feature.enchants." + this.rarity + ".enchant-format.display-name")
						.replace("{ENCHANT_NAME}", this.displayName)
						.replace("{ENCHANT_LEVEL}", EnchantUtils.toRomanNumerals(newLevel))));
		this.item.setItemMeta(im);
		
		//Set the new level in the enchant item
		NBTItem nbti = new NBTItem(this.item);
		nbti.setInteger("se.level", newLevel);
		this.item = nbti.getItem();
	}
	
	/**
	 * @return The name (registered name) of the enchantment
	 */
	public String getName() {
		return this.name;
	}
	
	/**
	 * @return The name that is displayed to players.
	 */
	public String getDisplayName() {
		return this.displayName;
	}
	
	/**
	 * Removes the tool (essentially sets the type to air).
	 */
	public void remove() {
		this.item.setType(Material.AIR);
	}
	
	/**
	 * @return The rarity 
	 */
	public String getRarity() {
		return this.rarity;
	}
	
	/**
	 * @return The description the enchantment has.
	 */
	public String getDescription() {
		return this.description;
	}
	
	/**
	 * @return The abilities the enchantment has.
	 */
	public List<String> getAbilities() {
		return this.abilities;
	}
}
