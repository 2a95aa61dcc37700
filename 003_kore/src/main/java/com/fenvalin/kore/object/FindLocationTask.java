/*
 * Runs on a timer every 2 ticks to find a random wilderness spot for one player and teleport them
 * there. The constructor registers the task as a listener and starts the timer. Each run first
 * counts down the warmup, then tries one random column. A try that fails simply returns and is
 * retried on the next run. Quitting, moving during warmup, success, or running out of iterations
 * all go through cancel(), which unregisters the listener, and then finish() reports back to
 * WildFeature.
 */
package com.fenvalin.kore.object;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.feature.WildFeature;

import java.util.Random;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

public class FindLocationTask extends BukkitRunnable implements Listener {
	
	private final WorldData worldData;
	private final int maxIterations;
	private int currentIterations = 0;
	private static final Random random = new Random();
	private final Player player;
	private long warmup;
	private final WildFeature factionsWild;
	private final UUID playerUUID;
	boolean attemptSent = false, isAdmin;
	
	public FindLocationTask(WildFeature factionsWild, WorldData worldData, int maxIterations, Player player, long warmup) {
		this.worldData = worldData;
		this.maxIterations = maxIterations;
		this.currentIterations = 0;
		this.player = player;
		this.factionsWild = factionsWild;
		this.playerUUID = player.getUniqueId();
		this.isAdmin = factionsWild.hasAdminPermission(player);
		
		Bukkit.getServer().getPluginManager().registerEvents(this, FactionsKore.get());
		this.runTaskTimer(FactionsKore.get(), 0L, 2L);
		// Ten runs of 2 ticks make one second, so the warmup is counted in runs; admins skip it.
		this.warmup = isAdmin ? 0 : warmup * 10;
	}

	@Override
	public void run() {
		if(warmup > 0) {
			// Sends the countdown once per second, e.g. warmup 30 shows "3", then 20 shows "2".
			if(warmup % 10 == 0) {
				player.sendMessage(WildFeature.Messages.FindTask.WARMUP
									.replace("{SECONDS}", (warmup / 10) + ""));
			}
			warmup--;
			return;
		}
		
		if(!attemptSent) {
			player.sendMessage(WildFeature.Messages.FindTask.ATTEMPT_TO_FIND);
			attemptSent = true;
		}
		
		// Every run counts, including rejected samples, so maxIterations 5 gives only four sampled
		// columns.
		currentIterations++;
		
		//If we've reached the maximum number of iterations, stop.
		if(currentIterations >= maxIterations) {
			player.sendMessage(WildFeature.Messages.FindTask.NO_LOCATIONS);
			cancel();
			finish(true);
			return;
		}
		
		//Get a random location
		int x = (random.nextInt(worldData.getMax() - worldData.getMin())
				+ worldData.getMin()) * ((random.nextInt(2) == 1) ? 1 : -1);
		int y = 255;
		int z = (random.nextInt(worldData.getMax() - worldData.getMin())
				+ worldData.getMin()) * ((random.nextInt(2) == 1) ? 1 : -1);
		
		Location loc = new Location(worldData.getWorld(), x, y, z);
		if(!FactionsKore.getIntegration().isWildernessAt(loc))
			return;
		
		//Check the chunk and surrounding chunks
		int chunkX = loc.getChunk().getX(), chunkZ = loc.getChunk().getZ();
		
		// Checks the corner block of each chunk in a square of radius minDistanceFromClaims, e.g.
		// radius 2 checks 25 chunks; any claimed chunk rejects the sample.
		for(int fX = chunkX - worldData.getMinDistanceFromClaims();
				fX <= chunkX + worldData.getMinDistanceFromClaims(); fX++) {
			for(int fZ = chunkZ - worldData.getMinDistanceFromClaims();
				fZ <= chunkZ + worldData.getMinDistanceFromClaims(); fZ++) {
				
				Location interim = new Location(worldData.getWorld(), 
						(fX << 4), 0.0, (fZ << 4));
				if(!FactionsKore.getIntegration().isWildernessAt(interim)) {
					return;
				}
			}
		}
		
		/*
		 * Find a location in this column of blocks to teleport the player.
		 */
		for(; y >= 0; y--) {
			// Scans down from the top, so the first non-air block is the surface; a column of only
			// air leaves the task running.
			Block blockAt = worldData.getWorld().getBlockAt(x, y, z);
			if(blockAt.getType() != Material.AIR) {
				if(factionsWild.checkBlacklist(blockAt.getType())) {
					return;
				}
				// Resistance lasts 100 ticks (5 seconds) at amplifier 49.
				player.addPotionEffect(new PotionEffect(PotionEffectType.DAMAGE_RESISTANCE, 100, 49));
				player.teleport(blockAt.getLocation().add(0,2,0));
				player.sendMessage(WildFeature.Messages.FindTask.FOUND_LOCATION);
				HandlerList.unregisterAll(this);
				cancel();
				// Success passes isAdmin, while the failure paths pass true.
				finish(isAdmin);
				return;
			}
		}
	}
	
	@Override
	public synchronized void cancel() throws IllegalStateException {
		HandlerList.unregisterAll(this);
		super.cancel();
	}
	
	@EventHandler
	public void onQuit(PlayerQuitEvent e) {
		// The quit event fires for every player, so it is filtered by UUID.
		if(!e.getPlayer().getUniqueId().equals(player.getUniqueId()))
			return;
		
		cancel();
		finish(true);
	}
	
	@EventHandler
	public void onMove(PlayerMoveEvent e) {
		if(warmup <= 0)
			return;
		
		Location from = e.getFrom();
		Location to = e.getTo();
		// Compares position only, so turning the head does not cancel the warmup.
		if(from.getX() != to.getX() || from.getY() != to.getY() || from.getZ() != to.getZ()) {
			e.getPlayer().sendMessage(WildFeature.Messages.FindTask.WARMUP_CANCELED);
			cancel();
			finish(true);
		}
	}
	
	
	private void finish(boolean admin) {
		// Uses the stored UUID, which is still valid after the player has quit.
		this.factionsWild.finish(playerUUID, admin);
	}
}
