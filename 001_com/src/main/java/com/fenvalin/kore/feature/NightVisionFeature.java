/*
 * Tracks which players have been given long-lasting night vision and keeps the effect on them.
 * Enabling creates an empty tracking set and, when feature.auto-enable is set, hands a pass over
 * all online players to Wait; joins also apply it under that setting. Players are added only with
 * the feature permission, respawns reapply it to tracked players, and disabling removes the effect
 * from tracked players and empties the set.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.util.Wait;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class NightVisionFeature extends Feature {
	/**
	 * Created in onEnable, so it is null until the first enable; onDisable checks for that.
	 */
	private Set<Player> playersInNightVision;

	public NightVisionFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
		super(plugin, name, description, basePermDesc, adminPermDesc);
	}

	@Override
	public void onDisable() {
		if (this.playersInNightVision == null) return;
		for (Player player : this.playersInNightVision) {
			player.removePotionEffect(PotionEffectType.NIGHT_VISION);
		}
		this.playersInNightVision.clear();
	}

	@Override
	public void onEnable() {
		this.playersInNightVision = new HashSet<>();

		if (getConfig().getBoolean("feature.auto-enable")) {
			Wait.wait(() -> {
					for (Player player : Bukkit.getOnlinePlayers()) {this.addPlayerToNightVision(player);}
				}
			);
		}
	}

	public boolean isInNightVision(Player player) {
		return this.playersInNightVision.contains(player);
	}

	public void addPlayerToNightVision(Player player) {
		if (!this.hasPermission(player)) return;
		this.playersInNightVision.add(player);
		// 70000000 ticks at 20 per second is about 40.5 days, so the effect lasts well beyond a
		// normal session; amplifier 0 is level I.
		player.addPotionEffect(new PotionEffect(PotionEffectType.NIGHT_VISION, 70000000, 0));
	}

	public void removePlayerFromNightVision(Player player) {
		this.playersInNightVision.remove(player);
		player.removePotionEffect(PotionEffectType.NIGHT_VISION);
	}

	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	public void onRespawn(PlayerRespawnEvent event) {
		// Respawning clears potion effects, so tracked players get the effect back;
		// addPlayerToNightVision rechecks permission first.
		Wait.until(0, () -> { if (this.playersInNightVision.contains(event.getPlayer())) {
				this.addPlayerToNightVision(event.getPlayer());
			}
		});
	}

	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent e) {
		if (!this.hasPermission(e.getPlayer())) return;
		Player player = e.getPlayer();
		if (getConfig().getBoolean("feature.auto-enable")) this.addPlayerToNightVision(player);
	}

	/**
	 * Returns the live set, not a copy, so changes made by callers alter tracking.
	 */
	public Set<Player> getPlayersInNightVision() {return this.playersInNightVision;}
}
