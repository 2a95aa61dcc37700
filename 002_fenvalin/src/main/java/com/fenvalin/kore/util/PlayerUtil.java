package com.fenvalin.kore.util;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.NMS;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Permission checks here go through the NMS WorldGuard hook and the faction integration; potion,
 * experience and item helpers act on the player directly.
 */
public class PlayerUtil {

	/**
	 * Gets all WorldGuard regions that a player is in
	 *
	 * @param player The player to check
	 * @return A list of names of WG regions the player is in
	 */
	public static List<String> getRegions(Player player) {
		return NMS.getTheNMS().getWGHook().getRegions(player.getLocation());
	}

	/**
	 * Checks whether a player can take damage
	 *
	 * @param player The player to check
	 * @param entity The damaging entity, currently unused
	 * @return Can the player take the damage
	 */
	public static boolean canPlayerTakeDamage(Player player, Entity entity) {
		return NMS.getTheNMS().getWGHook().canBeDamaged(player);
	}

	/**
	 * Checks whether a player can build in a certain location
	 *
	 * @param player The player to check
	 * @param location The location to check
	 * @return Can they build there
	 */
	public static boolean canPlayerBuildThere(Player player, Location location) {
		// The faction integration is asked first, and its refusal is final. WorldGuard is only
		// consulted once the faction side has allowed the build.
		if (!FactionsKore.getIntegration().playerCanBuildThere(player, location)) {
			return false;
		}

		return NMS.getTheNMS().getWGHook().canPlayerBuild(player, location);
	}

	/**
	 * Checks whether a player can build in a certain location
	 *
	 * @param player The player to check
	 * @param location The location to check
	 * @param light Only check for faction permissions
	 * @return Can they build there
	 */
	public static boolean canPlayerBuildThere(Player player, Location location, boolean light) {
		if (!FactionsKore.getIntegration().playerCanBuildThere(player, location)) {
			return false;
		}

		// A light check stops after the faction check passes and never asks WorldGuard.
		if (light) {
			return true;
		}

		return NMS.getTheNMS().getWGHook().canPlayerBuild(player, location);
	}

	/**
	 * Adds a permanent potion effect to a player
	 *
	 * @param player    The player to add the effect to
	 * @param effect    The effect to add
	 * @param amplifier The effect's amplifier
	 */
	public static void addPermPotionEffect(Player player, PotionEffectType effect, int amplifier) {
		// Any existing effect of this type is removed first, so the new amplifier and duration are
		// what the player ends up with.
		player.removePotionEffect(effect);
		// 700000000 ticks at 20 ticks a second is 35,000,000 seconds, or about 405 days.
		player.addPotionEffect(new PotionEffect(effect, 700000000, amplifier));
	}

	/**
	 * Takes total xp from a player
	 *
	 * @param p      The player to remove xp from
	 * @param amount The amount to remove
	 */
	public static void takeTotalExperience(Player p, int amount) {
		// The difference goes straight to setTotalExperience. An amount larger than the current
		// total gives a negative value.
		SetExpFix.setTotalExperience(p, SetExpFix.getTotalExperience(p) - amount);
	}

	/**
	 * Gives a player an item in stacks of at most 64, dropping a stack at <br>
	 * their feet whenever their inventory has no empty slot
	 *
	 * @param player    the {@link Player} to give the items to
	 * @param itemStack the {@link ItemStack} to give
	 */
	public static void givePlayerItemSafe(Player player, ItemStack itemStack) {
		givePlayerItemSafe(player, itemStack, false);
	}

	/**
	 * Gives a player an item in stacks of at most 64, dropping a stack at <br>
	 * their feet whenever their inventory has no empty slot
	 *
	 * @param player    the {@link Player} to give the items to
	 * @param itemStack the {@link ItemStack} to give
	 * @param silent    should the player receive a message saying their inventory
	 *                  it full and should they check their feet?
	 */
	public static void givePlayerItemSafe(Player player, ItemStack itemStack, boolean silent) {
		final int total = itemStack.getAmount();
		// The stack is handed out in batches of 64. For example, 150 items become 64, 64 and 22.
		// The passed stack's amount is overwritten, so afterwards it holds the last batch size. An
		// amount of 0 or less gives nothing.
		for (int z = 0; z < total; z += 64) {
			final int toGiveThisTime = Math.min(64, total - z);
			itemStack.setAmount(toGiveThisTime);
			// With no empty slot, the whole batch is dropped, even if it could have merged into
			// partial stacks. The message is sent once per dropped batch.
			if (player.getInventory().firstEmpty() == -1) {
				// The stack is cloned because the same object is resized on the next pass.
				player.getWorld().dropItem(player.getLocation(), itemStack.clone());
				if (!silent) {
					player.sendMessage(FactionsKore.c("&cYour inventory was full. Check your feet!"));
				}
			} else {
				// addItem returns whatever did not fit. Those stacks are dropped silently.
				for (ItemStack leftover : player.getInventory().addItem(itemStack.clone()).values()) {
					player.getWorld().dropItem(player.getLocation(), leftover);
				}
			}
		}
	}

	/**
	 * Method used to drop all the items from a players inventory and
	 * their armor slots
	 *
	 * @param player - Player whose items are dropped
	 */
	public static void dropAllItems(Player player) {
		// Stacks are only dropped. This method never removes them from the inventory. Inventory
		// stacks scatter naturally, while armor falls exactly at the player's location.
		for (int i = 0; i < player.getInventory().getSize(); i++) {
			if (i >= 36 && i < 40) {
				continue; // armor slots are dropped below
			}
			ItemStack stack = player.getInventory().getItem(i);
			if (stack != null && stack.getType() != XMaterial.AIR.parseMaterial()) {
				player.getWorld().dropItemNaturally(player.getLocation(), stack);
			}
		}

		ItemStack[] items = player.getInventory().getArmorContents();

		// Exactly four armor entries are read.
		for (int i = 0; i < 4; i++) {

			ItemStack stack = items[i];
			if (stack != null && stack.getType() != XMaterial.AIR.parseMaterial())
				player.getWorld().dropItem(player.getLocation(), stack);
		}
	}

	/**
	 * Colour codes are translated first. The uncolored variant sends the text as given.
	 */
	public static void sendActionBar(String actionbar, Player player) {
		NMS.getTheNMS().sendActionBar(player, FactionsKore.c(actionbar));
	}

	public static void sendActionBarUncolored(String actionbar, Player player) {
		NMS.getTheNMS().sendActionBar(player, actionbar);
	}

	public static void sendTitleAndSubTitle(Player player, String title, String subTitle, int fadeInTime, int showTime, int fadeOutTime) {
		NMS.getTheNMS().sendTitle(player, title, subTitle, fadeInTime, showTime, fadeOutTime);
	}
}
