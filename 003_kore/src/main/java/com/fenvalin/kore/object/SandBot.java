/*
 * Runs a sand bot placed at a block: it sets an enchantment table there and, on each doSpawn call,
 * drops falling blocks of the current mode's material at columns within a square radius. Each
 * dropped block costs one unit of the bot's sand balance, and that balance can be refilled from
 * the faction bank. The constructor defers all world work (placing the block, scanning spawn
 * columns, building the hopper GUI, creating the hologram) to a main-thread task, so gui, botLoc,
 * block and hologram stay null until that task runs. Balance, mode and status are shared by the
 * GUI, the hologram text and the saved config. The plain setters do not redraw anything, so
 * updateInventory must be called to refresh the displays.
 */
package com.fenvalin.kore.object;

import com.gmail.filoghost.holographicdisplays.api.Hologram;
import com.gmail.filoghost.holographicdisplays.api.HologramsAPI;
import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.feature.SandBotFeature;
import com.fenvalin.kore.util.InvUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class SandBot 
{
	private Inventory gui;
	/**
	 * Locations one block below the bot's level whose block matches blockReplaces; falling blocks
	 * are spawned one further block beneath each of them.
	 */
	private volatile Set<Location> botLoc;
	private volatile Block block;
	private volatile Location location;
	private String id;
	private int radius;
	private Material blockReplaces;
	private SandBotMode sandBotMode;
	private Hologram hologram;
	/**
	 * lastSpawn is the time of the latest drop, where 0 means the timer is reset; lastOn holds the
	 * milliseconds elapsed since that drop, as computed in doSpawn.
	 */
	private long lastSpawn, lastOn;
	private boolean isOn, autoReplenish;
	private int balance;
	private Config config;
	private Plugin plugin;
	private int botPrice;
	private int sandAmount;
	/**
	 * A value of -1 turns off the inactivity auto-disable in doSpawn.
	 */
	private long autoDisableTime;
	/**
	 * Straight-down velocity given to every spawned falling block.
	 */
	private Vector v;

	public SandBot(boolean autoReplenish, int botPrice, int sandAmount, Location location, int radius, int balance, Material blockReplaces, String id, SandBotMode sandBotMode, boolean isOn, Plugin plugin, long autoDisableTime, Config config)
	{
		this.radius = radius;
		this.autoReplenish = autoReplenish;
		this.balance = balance;
		this.location = location;
		this.autoDisableTime = autoDisableTime;
		this.blockReplaces = blockReplaces;
		this.botPrice = botPrice;
		this.sandAmount = sandAmount;
		this.isOn = isOn;
		this.id = id;
		this.config = config;
		this.sandBotMode = sandBotMode;
		this.lastOn = 0;
		// Starting at the current time makes the inactivity timer count from creation rather than
		// from the epoch.
		this.lastSpawn = System.currentTimeMillis();
		this.plugin = plugin;
		this.v = new Vector(0, -1, 0);
		// The radius scan runs one layer below the bot block.
		Location locCheck = new Location(location.getWorld(), location.getBlockX(), location.getBlockY()-1, location.getBlockZ());

		// Block and world access happens inside runTask on the main thread, so the getters can
		// return null if they are called before this task has run.
		new BukkitRunnable() {
			@Override
			public void run() {
				block = location.getBlock();
				botLoc = getLocation(locCheck);
				gui = formInventory();
				block.setType(Material.ENCHANTMENT_TABLE);

				Location loc = new Location(location.getWorld(), location.getX()+0.5, location.getY()+1.4, location.getZ()+0.5);
				SandBotFeature fct = FactionsKore.get().getFeature(SandBotFeature.class);
				if (fct.getSandBotHologram().size() != 0)
				{
					// Lifts the hologram 0.23 for each line after the first, keeping its bottom
					// near the table; with 3 lines it rises 0.46, to y+1.86.
					loc.add(0, 0.23*((double)fct.getSandBotHologram().size()-1), 0);
					hologram = HologramsAPI.createHologram(plugin, loc);
					for (String s : fct.getSandBotHologram())
						hologram.appendTextLine(FactionsKore.c(s.replace("{FACTION}", FactionsKore.getIntegration().getTagFromId(id)).replace("{MODE}", sandBotMode.getModeName()).replace("{STATUS}", (isOn) ? "On" : "Off")));
				}
			}
		}.runTask(plugin);

		// Persists the constructor values right away; unlike save(), this write is asynchronous.
		config.set("id", id);
		config.set("balance", balance);
		config.set("mode", sandBotMode.name());
		config.set("status", isOn);
		config.saveConfigAsync();
	}

	public Location getLocation() {
		return location;
	}

	public Inventory getGui() {
		return gui;
	}

	/**
	 * Builds a 5-slot hopper filled with gray panes, with the add-sand item in slot 0 and the info
	 * item in slot 4; updateInventory later edits these two slots in place.
	 */
	private Inventory formInventory()
	{
		Inventory inv = Bukkit.createInventory(null, InventoryType.HOPPER, FactionsKore.c("&6&lSand Bot"));

		InvUtil.fillInventory(inv, new ItemStack(Material.STAINED_GLASS_PANE, 1, (short) 7), true);

		ItemStack s = new ItemStack(Material.STAINED_CLAY, 1, (short) 5);
		ItemMeta meta = s.getItemMeta();
		meta.setDisplayName(FactionsKore.c("&a&lAdd Sand"));
		meta.setLore(Collections.singletonList(FactionsKore.c("&7Click to add &6" + sandAmount + " &7sand.")));
		s.setItemMeta(meta);

		ItemStack info = new ItemStack(Material.STAINED_CLAY, 1, (short) 7);
		meta = info.getItemMeta();
		meta.setDisplayName(FactionsKore.c("&7&lBot Info"));
		meta.setLore(Arrays.asList(FactionsKore.c("&7Balance: &a" + balance), FactionsKore.c("&7"), FactionsKore.c("&e&lLeft-Click &7to toggle modes!"), FactionsKore.c("&7Mode: " + sandBotMode.getModeName()), FactionsKore.c("&7"), FactionsKore.c("&e&lRight-Click &7to toggle status!"), FactionsKore.c("&7Status: " + ((isOn) ? "&aON" : "&cOFF"))));
		info.setItemMeta(meta);

		inv.setItem(0, s);
		inv.setItem(4, info);

		return inv;
	}

	/**
	 * Re-applies the lore of slots 0 and 4 from the current sandAmount, balance, mode and status,
	 * then rebuilds the hologram lines, all on the main thread.
	 */
	public void updateInventory()
	{
		new BukkitRunnable() {
			@Override
			public void run() {
				Inventory inv = gui;

				ItemStack s2 = inv.getItem(0);
				ItemMeta meta = s2.getItemMeta();
				meta.setLore(Collections.singletonList(FactionsKore.c("&7Click to add &6" + sandAmount + " &7sand.")));
				s2.setItemMeta(meta);

				ItemStack info = inv.getItem(4);
				meta = info.getItemMeta();

				meta.setLore(Arrays.asList(FactionsKore.c("&7Balance: &a" + balance), FactionsKore.c("&7"), FactionsKore.c("&e&lLeft-Click &7to toggle modes!"), FactionsKore.c("&7Mode: " + sandBotMode.getModeName()), FactionsKore.c("&7"), FactionsKore.c("&e&lRight-Click &7to toggle status!"), FactionsKore.c("&7Status: " + ((isOn) ? "&aON" : "&cOFF"))));
				info.setItemMeta(meta);

				inv.setItem(0, s2);
				inv.setItem(4, info);

				gui = inv;

				// Resends the inventory to each player who has it open so the new lore shows
				// without reopening.
				inv.getViewers().forEach(x -> ((Player) x).updateInventory());


				Location loc = new Location(location.getWorld(), location.getX()+0.5, location.getY()+1.4, location.getZ()+0.5);
				SandBotFeature fct = FactionsKore.get().getFeature(SandBotFeature.class);
				if (fct.getSandBotHologram().size() != 0)
				{
					loc.add(0, 0.23*((double)fct.getSandBotHologram().size()-1), 0);
					// If the hologram was deleted, for example by delete(), a new one is created
					// at the recomputed position before its lines are rewritten.
					if (hologram.isDeleted())
						hologram = HologramsAPI.createHologram(plugin, loc);
					hologram.clearLines();
					for (String s : fct.getSandBotHologram())
						hologram.appendTextLine(FactionsKore.c(s.replace("{FACTION}", FactionsKore.getIntegration().getTagFromId(id)).replace("{MODE}", sandBotMode.getModeName()).replace("{STATUS}", (isOn) ? "On" : "Off")));
				}
			}
		}.runTask(plugin);
	}

	public SandBotMode getMode()
	{
		return sandBotMode;
	}

	/**
	 * Redraws the hologram right away on the caller's thread, but the GUI info item keeps the old
	 * mode until updateInventory runs.
	 */
	public void setSandBotMode(SandBotMode sandBotMode)
	{
		this.sandBotMode = sandBotMode;
		Location loc = new Location(location.getWorld(), location.getX()+0.5, location.getY()+1.4, location.getZ()+0.5);
		SandBotFeature fct = FactionsKore.get().getFeature(SandBotFeature.class);
		if (fct.getSandBotHologram().size() != 0)
		{
			loc.add(0, 0.23*((double)fct.getSandBotHologram().size()-1), 0);
			if (hologram.isDeleted())
				hologram = HologramsAPI.createHologram(plugin, loc);
			hologram.clearLines();
			for (String s : fct.getSandBotHologram())
				hologram.appendTextLine(FactionsKore.c(s.replace("{FACTION}", FactionsKore.getIntegration().getTagFromId(id)).replace("{MODE}", sandBotMode.getModeName()).replace("{STATUS}", (isOn) ? "On" : "Off")));
		}
	}

	/**
	 * Writes the same keys as the constructor but saves synchronously, so the data is on disk
	 * before shutDown goes on.
	 */
	public void save()
	{
		config.set("id", id);
		config.set("balance", balance);
		config.set("mode", sandBotMode.name());
		config.set("status", isOn);
		config.saveConfig();
	}	

	/**
	 * Saves before removing the block and hologram. The viewer list is copied first because
	 * closing an inventory removes the player from the live list.
	 */
	public void shutDown()
	{
		save();
		delete();
		List<HumanEntity> ent = new ArrayList<>(getGui().getViewers());
		ent.forEach(x -> x.closeInventory());
	}

	/**
	 * Puts the enchantment table back on the main thread if the bot block has been changed.
	 */
	public void checkPlacement()
	{
		new BukkitRunnable() {
			@Override
			public void run() {
				if (block.getType() != Material.ENCHANTMENT_TABLE)
					block.setType(Material.ENCHANTMENT_TABLE);
			}
		}.runTask(plugin);
	}

	public void delete()
	{
		this.block.setType(Material.AIR);
		if (this.hologram != null)
			this.hologram.delete();
	}

	public int getBalance() {
		return balance;
	}	

	public void setBalance(int balance)
	{
		this.balance = balance;
	}

	/**
	 * Adds to the sand balance without any bound, so negative amounts subtract.
	 */
	public void addBalance(int balance)
	{
		this.balance+=balance;
	}

	@SuppressWarnings("deprecation")
	public boolean doSpawn()
	{
		if (!isOn)
			return false;

		// With autoDisableTime 60000 and the last drop 70000 ms ago, lastOn is 70000 and the bot
		// turns off. The lastSpawn != 0 check skips this after a reset, when now minus 0 would be
		// huge.
		lastOn = System.currentTimeMillis()-lastSpawn;
		
		//Find the time they were inactive. If it reaches the disable time then turn the bot off.
		if (autoDisableTime != -1 && autoDisableTime <= lastOn && lastSpawn != 0)
		{
			this.isOn = false;
			lastOn = 0;
			lastSpawn = 0;
			Location loc = new Location(location.getWorld(), location.getX()+0.5, location.getY()+1.4, location.getZ()+0.5);
			SandBotFeature fct = FactionsKore.get().getFeature(SandBotFeature.class);
			if (fct.getSandBotHologram().size() != 0)
			{
				loc.add(0, 0.23*((double)fct.getSandBotHologram().size()-1), 0);
				if (hologram.isDeleted())
					hologram = HologramsAPI.createHologram(plugin, loc);
				hologram.clearLines();
				for (String s : fct.getSandBotHologram())
					hologram.appendTextLine(FactionsKore.c(s.replace("{FACTION}", FactionsKore.getIntegration().getTagFromId(id)).replace("{MODE}", sandBotMode.getModeName()).replace("{STATUS}", (isOn) ? "On" : "Off")));
			}
			return false;
		}
		
		// Mode material and data byte are read once, so every drop in this call uses the same
		// block.
		Material blockType = sandBotMode.getType();
		byte blockValue = sandBotMode.getValue();

		for (Location loc : botLoc)
		{
			// Spawns one block below each stored location and skips the column unless that block
			// is air or liquid.
			Location toSpawn = loc.getBlock().getRelative(BlockFace.DOWN).getLocation();
			if (!toSpawn.getBlock().isLiquid() && toSpawn.getBlock().getType() != Material.AIR)
				continue;
				
			// Balance is checked before every single drop, so an auto-refill can happen partway
			// through the loop.
			if (balance <= 0)
			{
				//If there is no auto restore, turn off the sand bot.
				if (!autoReplenish) 
				{
					isOn = false;
					for (Player p : FactionsKore.getIntegration().getOnlineMembers(id))
					{
						if (FactionsKore.getIntegration().getRole(p).isGreaterThan(TranslatedRole.NORMAL))
							p.sendMessage(FactionsKore.c("&cOne of your faction's sandbots just ran out of sand!"));
					}
					return false;
				}

				// Buys a whole batch at once: with botPrice 2 and sandAmount 64, 128 is taken from
				// the faction bank and 64 sand is added.
				int price = botPrice*sandAmount;
				//If a faction doesn't have enough money, turn off the sandbot.
				if (FactionsKore.getIntegration().getBalance(id) < price)
				{
					isOn = false;
					for (Player p : FactionsKore.getIntegration().getOnlineMembers(id))
					{
						if (FactionsKore.getIntegration().getRole(p).isGreaterThan(TranslatedRole.NORMAL))
							p.sendMessage(FactionsKore.c("&cOne of your faction's sandbots just ran out of sand!"));
					}
					return false;
				}

				//Take the refill cost from the faction bank and add the bought sand to the balance.
				FactionsKore.getIntegration().subtractBalance(id, price);
				for (Player p : FactionsKore.getIntegration().getOnlineMembers(id))
				{
					if (FactionsKore.getIntegration().getRole(p).isGreaterThan(TranslatedRole.NORMAL))
						p.sendMessage(FactionsKore.c("&eOne of your sandbots auto-refilled. This cost your faction &a$" + price));
				}
				balance += sandAmount;
			}
			
			// With dropItem false, the block leaves no item if it cannot land.
			FallingBlock sand = toSpawn.getWorld().spawnFallingBlock(toSpawn, blockType, blockValue);
			sand.setDropItem(false);
			sand.setVelocity(v);
			// lastSpawn moves only when a block is actually dropped, so a bot whose columns are
			// all filled keeps ageing toward auto-disable.
			lastSpawn = System.currentTimeMillis();
			balance -= 1;
		}
		return true;
	}

	public String getId()
	{
		return id;
	}

	public Hologram getHologram()
	{
		return hologram;
	}

	/**
	 * Resetting lastSpawn to 0 suspends the auto-disable check until the next drop sets a real
	 * time.
	 */
	public void setOn(boolean status)
	{
		this.isOn = status;
		this.lastOn = 0;
		this.lastSpawn = 0;
	}

	public boolean isOn()
	{
		return isOn;
	}

	public Block getMainBlock() {
		return block;
	}

	public String getOwner() {
		return id;
	}

	/**
	 * Returns the live set, so changes made through it or through the add and remove methods
	 * affect the next doSpawn.
	 */
	public Set<Location> getSpawnLocations() {
		return botLoc;
	}

	public void addSpawnLocation(Location loc)
	{
		this.botLoc.add(loc);
	}

	public void removeSpawnLocation(Location loc)
	{
		this.botLoc.remove(loc);
	}

	/**
	 * Scans the (2r+1)² square at location2's Y, which is 25 blocks for radius 2, and keeps only
	 * blocks whose type equals blockReplaces.
	 */
	private Set<Location> getLocation(Location location2) {
		Set<Location> locs = new HashSet<>();
		for (int x = location2.getBlockX()-radius; x <= location2.getBlockX()+radius; x++)
		{
			for (int z = location2.getBlockZ()-radius; z <= location2.getBlockZ()+radius; z++)
			{
				Block relative = location2.getWorld().getBlockAt(x, location2.getBlockY(), z);
				if (!(relative.getType() == blockReplaces))
					continue;
				locs.add(relative.getLocation());
			}
		} 
		return locs;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		SandBot sandBot = (SandBot) o;
		return radius == sandBot.radius &&
				lastOn == sandBot.lastOn &&
				lastSpawn == sandBot.lastSpawn &&
				isOn == sandBot.isOn &&
				balance == sandBot.balance &&
				botPrice == sandBot.botPrice &&
				sandAmount == sandBot.sandAmount &&
				Objects.equals(botLoc, sandBot.botLoc) &&
				Objects.equals(block, sandBot.block) &&
				Objects.equals(location, sandBot.location) &&
				Objects.equals(id, sandBot.id) &&
				blockReplaces == sandBot.blockReplaces &&
				sandBotMode == sandBot.sandBotMode &&
				Objects.equals(hologram, sandBot.hologram) &&
				Objects.equals(config, sandBot.config) &&
				Objects.equals(plugin, sandBot.plugin) &&
				Objects.equals(gui, sandBot.gui);
	}

	@Override
	public int hashCode() {
		// Hashes only the location, which stays consistent with equals because equal bots always
		// share a location.
		return location.hashCode();
	}
}
