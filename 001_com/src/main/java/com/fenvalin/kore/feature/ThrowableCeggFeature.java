/*
 * Turns a configured item, tagged with an NBT flag in onEnable, into a throwable. Right-clicking
 * with it uses up one item and creates a ThrowableCegg, stored by the UUID of its item entity. A
 * timer calls doTick on each tracked cegg every tick and drops those for which it returns true,
 * and pickups of tracked item entities are cancelled. onDisable stops the timer, detonates the
 * ceggs still tracked and removes their item entities.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.NMS;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.event.ThrowableCeggThrowEvent;
import com.fenvalin.kore.object.ThrowableCegg;
import com.fenvalin.kore.util.ItemBuilder;
import com.fenvalin.kore.util.PlayerUtil;
import com.fenvalin.kore.util.XMaterial;

import de.tr7zw.kore.nbtapi.NBT;
import de.tr7zw.kore.nbtapi.NBTItem;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class ThrowableCeggFeature extends Feature
{
	@ConfigValue(name = "given-message", isDefault = true)
	private String givenMessage = "&aYou have been given &e{AMOUNT} &athrowable ceggs!";
	@ConfigValue(name = "gave-message", isDefault = true)
	private String gaveMessage = "&aSuccessfully gave &e{PLAYER} {AMOUNT} &athrowable ceggs!";

	@ConfigValue
	private int fuse;
	@ConfigValue
	private boolean isPowered;
	@ConfigValue(name = "speed-multiplier")
	private double speedMultiplier;
	@ConfigValue(name = "blacklist-webs", isDefault = true)
	private boolean blacklistWebs = true;

	private BukkitTask bukkitTask;

	public ThrowableCeggFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc)
	{
		super(plugin, name, description, basePermDesc, adminPermDesc);
	}

	/**
	 * Thrown ceggs still in flight, keyed by item entity UUID; the same keys serve the pickup
	 * checks.
	 */
	private Map<UUID, ThrowableCegg> preKnownSpeeds;

	private ItemBuilder itemBuilder;

	@Override
	public void onDisable()
	{
		cancelTask(bukkitTask);
		for (ThrowableCegg throwableCegg : preKnownSpeeds.values())
		{
			throwableCegg.detonate();
			throwableCegg.getItem().remove();
		}
	}

	@Override
	public void onEnable()
	{
		this.preKnownSpeeds = new HashMap<>();

		this.itemBuilder = new ItemBuilder("feature.cegg-item", getConfig());

		ItemStack itemStack = this.itemBuilder.getStack();

		// onInteract checks this NBT flag, so only stacks built from this template count as ceggs.
		NBT.modify(itemStack, (nbt) -> {
			nbt.setBoolean("kore.throwableceggs.is-cegg", true);
		});

		this.itemBuilder.setItem(itemStack);

		runRunner();
	}

	private void runRunner()
	{
		BukkitRunnable bukkitRunnable = new BukkitRunnable()
		{
			public void run()
			{
				Set<UUID> toRemove = new HashSet<>();

				// Finished entries are collected and removed after the loop, because removing from
				// a HashMap while iterating its key set throws ConcurrentModificationException.
				for (UUID uuid : preKnownSpeeds.keySet())
				{
					ThrowableCegg throwableCegg = preKnownSpeeds.get(uuid);
					if (throwableCegg.doTick())
						toRemove.add(uuid);
				}

				toRemove.forEach(preKnownSpeeds::remove);
			}
		};
		// Runs on the main thread every tick, starting at once.
		bukkitTask = bukkitRunnable.runTaskTimer(getPlugin(), 0, 1);
	}

	public void givePlayerTCegg(Player player, int amount)
	{
		// Clones the template so setting the amount leaves the template unchanged.
		ItemStack toGive = this.itemBuilder.getStack().clone();
		toGive.setAmount(amount);
		PlayerUtil.givePlayerItemSafe(player, toGive);
	}

	@EventHandler
	public void onInteract(PlayerInteractEvent e)
	{
		if (!hasPermission(e.getPlayer()))
			return;

		if(e.getItem() == null || e.getItem().getType() == Material.AIR)
			return;

		// Matches both RIGHT_CLICK_AIR and RIGHT_CLICK_BLOCK.
		if (!e.getAction().toString().contains("RIGHT"))
			return;

		if (e.getPlayer().getGameMode() == GameMode.SPECTATOR)
			return;

		NBTItem nbtItem = new NBTItem(e.getItem());

		if (!nbtItem.getBoolean("kore.throwableceggs.is-cegg"))
			return;

		// The event is cancelled before the web check, so right-clicking a cobweb with a cegg does
		// nothing at all.
		e.setCancelled(true);

		if (blacklistWebs && e.getClickedBlock() != null && e.getClickedBlock().getType() == XMaterial.COBWEB.parseMaterial())
			return;

		// Other listeners can cancel the throw, and then nothing is used up.
		ThrowableCeggThrowEvent throwEvent = new ThrowableCeggThrowEvent(e.getPlayer());
		Bukkit.getPluginManager().callEvent(throwEvent);

		if (throwEvent.isCancelled())
			return;

		// A last item clears the hand that was used; otherwise one is taken off the stack.
		if (e.getItem().getAmount() == 1)
			NMS.getTheNMS().getMagicItems().setItemInHand(e.getPlayer(), NMS.getTheNMS().getMagicEvents().getHand(e), null);
		else
			e.getItem().setAmount(e.getItem().getAmount() - 1);

		ThrowableCegg throwableCegg = new ThrowableCegg(e.getPlayer(), speedMultiplier, fuse, isPowered);
		preKnownSpeeds.put(throwableCegg.getItem().getUniqueId(), throwableCegg);
	}


	@EventHandler
	public void onPickup(PlayerPickupItemEvent e)
	{
		if (preKnownSpeeds.containsKey(e.getItem().getUniqueId()))
			e.setCancelled(true);
	}

	@EventHandler
	public void onInvPickup(InventoryPickupItemEvent e)
	{
		if (preKnownSpeeds.containsKey(e.getItem().getUniqueId()))
			e.setCancelled(true);
	}

	public String getGivenMessage() {
		return givenMessage;
	}

	public String getGaveMessage() {
		return gaveMessage;
	}


	public boolean isBlacklistWebs() {
		return blacklistWebs;
	}
}
