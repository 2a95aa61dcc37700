/*
 * Handles the custom-enchant command: anyone without admin permission, or anyone giving no
 * arguments, gets the enchant buy menu, while admins can give a player a custom enchant book by
 * enchant name and level. Three builder methods make enchanted-book buttons for the uncommon, rare
 * and epic tiers from the feature's config. Each button carries an NBT string under "se.button"
 * naming its tier, so the tier can be read back from the item. All config, enchant lookups and
 * messages come from the feature passed to the constructor.
 */
package com.fenvalin.kore.command;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.command.exception.ImproperArgumentException;
import com.fenvalin.kore.feature.CustomEnchantFeature;
import com.fenvalin.kore.featureobjs.customenchants.Enchant;
import com.fenvalin.kore.util.PlayerUtil;

import de.tr7zw.kore.nbtapi.NBTItem;

import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

public class CustomEnchantsCommand extends FactionsKoreCommand<CustomEnchantFeature>
{
	public CustomEnchantsCommand(Plugin main, String name, CustomEnchantFeature feature)
	{
		super(main, name, feature);
		// "ce" and "enchants" run this same command.
		setAliases(new String[]{"ce", "enchants"});

		addAdminCommand("givebook (player) (enchant) (level)", "Give a book to a player instantly");
	}

	@Override
	public void execute(CommandSender sender, String[] args) throws ImproperArgumentException
	{
		if(!hasPermission(sender, true))
			return;

		// For a non-admin the arguments are ignored entirely, so even "givebook ..." just opens
		// the menu.
		if(args.length == 0 || !hasAdminPermission(sender))
		{
			openEnchantMenu((Player) sender);
		}
		else if(args.length >= 4 && args[0].equalsIgnoreCase("givebook"))
		{
			// Reached only with at least four arguments (givebook, player, enchant, level);
			// anything past the fourth is ignored.
			Player player = getPlayerFromArg(args[1]);

			Enchant customEnchantment = getFeature().getEnchant(args[2]);

			// An unknown enchant name stops here, before any book is built or given.
			if (customEnchantment == null)
			{
				sender.sendMessage(FactionsKore.c("&cThat enchant doesn't exist!"));
				return;
			}

			// The level is parsed to an int for the book, but the raw args[3] text is what the
			// message below shows.
			ItemStack book = customEnchantment.getEnchantBook().getBookStack(parseInt(args[3]));

			PlayerUtil.givePlayerItemSafe(player, book);

			// The recipient gets the configured given-message with ENCHANT_NAME and LEVEL filled
			// in, and the sender gets a separate confirmation.
			msg(player, getFeature().getGivenMessage(), "ENCHANT_NAME", customEnchantment.getDisplayName(), "LEVEL", args[3]);
			sender.sendMessage(FactionsKore.c("&aGave &e" + player.getName() + " &aa custom enchant book."));
			return;
		}
		else
		{
			// An admin whose arguments do not match givebook gets help page 0.
			sendHelpMessage(sender, 0);
		}
	}

	public void openEnchantMenu(Player player)
	{
		getFeature().openEnchantBuyMenu(player);
	}

	public ItemStack uncommonEnchantGuiButton()
	{
		ItemStack toReturn = new ItemStack(Material.ENCHANTED_BOOK);
		ItemMeta im = toReturn.getItemMeta();

		im.setDisplayName(FactionsKore.c(getFeature().getConfig().getString("feature.enchants.uncommon.buy-item.display-name")));
		// Each lore line is colour-translated and then has {PRICE} replaced by the tier's
		// buy-price; with a buy-price of 500, "Cost: {PRICE}" becomes "Cost: 500".
		im.setLore(getFeature().getConfig().getStringList("feature.enchants.uncommon.buy-item.lore").stream()
				.map(line -> line = FactionsKore.c(line).replace("{PRICE}", getFeature()
						.getConfig()
						.getInt("feature.enchants.uncommon.buy-price") + ""))
				.collect(Collectors.toList()));

		if (getFeature().getConfig().getBoolean("feature.enchants.uncommon.buy-item.is-glowing"))
		{
			// The true flag allows the level regardless of restrictions, and HIDE_ENCHANTS hides
			// the enchant line, so only the glint shows.
			im.addEnchant(Enchantment.ARROW_DAMAGE, 1, true);

			im.addItemFlags(ItemFlag.HIDE_ENCHANTS);
		}

		// The meta must be stored before wrapping in NBTItem, or the name, lore and glow would be
		// missing from the result.
		toReturn.setItemMeta(im);

		NBTItem nbtItem = new NBTItem(toReturn);

		nbtItem.setString("se.button", "uncommon");

		// The NBT tag is on the item from getItem(), so that one is returned rather than toReturn.
		return nbtItem.getItem();
	}

	/**
	 * Same steps as the uncommon button, reading the rare config keys and tagging "rare".
	 */
	public ItemStack rareEnchantGuiButton()
	{
		ItemStack toReturn = new ItemStack(Material.ENCHANTED_BOOK);
		ItemMeta im = toReturn.getItemMeta();

		im.setDisplayName(FactionsKore.c(getFeature().getConfig().getString("feature.enchants.rare.buy-item.display-name")));
		im.setLore(getFeature().getConfig().getStringList("feature.enchants.rare.buy-item.lore").stream()
				.map(line -> line = FactionsKore.c(line).replace("{PRICE}", getFeature()
						.getConfig()
						.getInt("feature.enchants.rare.buy-price") + ""))
				.collect(Collectors.toList()));

		if (getFeature().getConfig().getBoolean("feature.enchants.rare.buy-item.is-glowing"))
		{
			im.addEnchant(Enchantment.ARROW_DAMAGE, 1, true);

			im.addItemFlags(ItemFlag.HIDE_ENCHANTS);
		}

		toReturn.setItemMeta(im);

		NBTItem nbtItem = new NBTItem(toReturn);

		nbtItem.setString("se.button", "rare");

		return nbtItem.getItem();
	}

	/**
	 * Same steps again for the epic keys, tagged "epic".
	 */
	public ItemStack epicEnchantGuiButton()
	{
		ItemStack toReturn = new ItemStack(Material.ENCHANTED_BOOK);
		ItemMeta im = toReturn.getItemMeta();

		im.setDisplayName(FactionsKore.c(getFeature().getConfig().getString("feature.enchants.epic.buy-item.display-name")));
		im.setLore(getFeature().getConfig().getStringList("feature.enchants.epic.buy-item.lore").stream()
				.map(line -> line = FactionsKore.c(line).replace("{PRICE}", getFeature()
						.getConfig()
						.getInt("feature.enchants.epic.buy-price") + ""))
				.collect(Collectors.toList()));

		if (getFeature().getConfig().getBoolean("feature.enchants.epic.buy-item.is-glowing"))
		{
			im.addEnchant(Enchantment.ARROW_DAMAGE, 1, true);

			im.addItemFlags(ItemFlag.HIDE_ENCHANTS);
		}

		toReturn.setItemMeta(im);

		NBTItem nbtItem = new NBTItem(toReturn);

		nbtItem.setString("se.button", "epic");

		return nbtItem.getItem();
	}
}
