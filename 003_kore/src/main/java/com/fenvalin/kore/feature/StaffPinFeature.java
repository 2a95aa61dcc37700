/*
 * Locks permission-holding players in place after they join until they set or enter a staff pin,
 * and blocks accounts after too many wrong entries. Pin records live in pinDataMap, keyed by UUID.
 * They are loaded from per-player data configs in onEnable and written back on set, block, unblock
 * and onDisable. Players who are still locked are tracked in inPin. The event handlers cancel most
 * actions for those players, and a repeating async task reminds them to enter a pin. attemptSet
 * and attemptPin are the only ways shown to leave inPin apart from quitting.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.command.StaffPinCommand;
import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.object.PinData;
import com.fenvalin.kore.util.PlayerUtil;
import com.fenvalin.kore.util.StringUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class StaffPinFeature extends Feature{
	/**
	 * The players that are currently in the pin.
	 */
	private volatile Set<Player> inPin;
	/**
	 * The pin data of users that have registered a pin.
	 */
	private Map<UUID, PinData> pinDataMap;
	
	/**
	 * Built from the block-message lines joined with newlines; used as kick text, with {INCORRECT}
	 * replaced by the wrong-attempt count.
	 */
	private String blockMessage;
	/**
	 * A block happens once the wrong count reaches this value: a value of 3 blocks on the third
	 * miss.
	 */
	private int blockAfterAttempts;
	private boolean caseSensitive;
	
	private List<String> pinMessage;
	private List<String> incorrectMessage;
	private List<String> setPinMessage;
	private List<String> correctMessage;
	private List<String> notSetPinMessage;
	
	private boolean onlyAllowConsole;
	/**
	 * Inclusive length bounds, used both to reject typed pins and to discard stored pins on load.
	 */
	private int minChar;
	private int maxChar;
	
	/**
	 * Repeating reminder task started by runSend and cancelled first in onDisable.
	 */
	private BukkitTask bukkitTask;
	
	
	public StaffPinFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
		super(plugin, name, description, basePermDesc, adminPermDesc);
		
		// Runs in the constructor, so it comes before onEnable reads the per-player data configs.
		this.setDataFolder();
	}

	
	@Override
	public void onDisable() {
		this.cancelTask(bukkitTask);
		
		// Persists every entry in memory, including wrong counts reset by a correct pin, which
		// attemptPin does not save itself.
		for(UUID id : pinDataMap.keySet()) {
			PinData data = pinDataMap.get(id);
			Config config;
			if(hasDataOn(id.toString()))
				config = this.getDataConfig(id.toString());
			else
				config = this.createDataConfig(id.toString());
			
			config.set("wrong", data.getWrongAttempts());
			config.set("is-blocked", data.isBlocked());
			config.set("pin", data.getPin());
			config.saveConfig();
		}
	}


	@Override
	public void onEnable() {
		this.pinDataMap = new HashMap<>();
		this.inPin = ConcurrentHashMap.newKeySet();
		
		this.blockMessage = "";
		StringBuilder builder = new StringBuilder();
		// Joins the lines without a trailing newline; for example ["a", "b"] becomes "a\nb".
		Iterator<String> it = this.getConfig().getStringList("feature.block-message").iterator();
		while(it.hasNext()) {
			builder.append(it.next());
			if(it.hasNext()) {
				builder.append("\n");
			}
		}
		this.blockMessage = builder.toString();
		this.setPinMessage = this.getConfig().getStringList("feature.set-pin-message");
		this.notSetPinMessage = this.getConfig().getStringList("feature.not-set-pin-message");
		this.blockAfterAttempts = this.getConfig().getInt("feature.block-account-on-nth-wrong-attempt");
		this.pinMessage = this.getConfig().getStringList("feature.pin-message");
		this.caseSensitive = this.getConfig().getBoolean("feature.pins-case-sensitive");
		this.onlyAllowConsole = this.getConfig().getBoolean("feature.only-allow-admin-commands-from-console");
		this.correctMessage = this.getConfig().getStringList("feature.correct-message");
		this.incorrectMessage = this.getConfig().getStringList("feature.incorrect-message");
		this.minChar = this.getConfig().getInt("feature.min-length");
		this.maxChar = this.getConfig().getInt("feature.max-length");
		
		
		// Must run after the config reads above, because it compares stored data against minChar,
		// maxChar and blockAfterAttempts.
		loadAllData();
		runSend();
	}
	
	private void loadAllData() {
		// Stored pins whose length is outside the configured bounds are discarded after loading.
		Set<UUID> toRemove = new HashSet<>();
		
		// Each data config key is parsed as a UUID; UUID.fromString throws
		// IllegalArgumentException for any other name.
		for(String str : this.getDataConfigs().keySet()) {
			Config config = this.getDataConfig(str);
			UUID uuid = UUID.fromString(str);
			PinData data = new PinData(uuid, config.getInt("wrong"), config.getBoolean("is-blocked"), config.getString("pin"));
			
			// Flagged entries are still processed and added below; they are only removed after the
			// loop.
			if(data.getPin().length() > maxChar
					|| data.getPin().length() < minChar) {
				toRemove.add(uuid);
			}
			
			// The blocked flag is recomputed from the count and re-saved. With a limit of 3, a
			// stored count of 3 loads as blocked, and a count of 2 loads as unblocked whatever the
			// file said.
			if(data.getWrongAttempts() >= this.blockAfterAttempts) {
				data.setBlocked(true);
				
				config.set("is-blocked", true);
				config.saveConfig();
			} else if(data.getWrongAttempts() < this.blockAfterAttempts) {
				data.setBlocked(false);
							
				config.set("is-blocked", false);
				config.saveConfig();

			}
			pinDataMap.put(uuid, data);
        }
        // Removal also deletes the data config, so such players must register a new pin.
        toRemove.forEach(removed -> {
            pinDataMap.remove(removed);
            this.removeDataConfig(removed.toString());
        });

	}
	
	private void runSend() {
		BukkitRunnable runnable = new BukkitRunnable() {

			@Override
			public void run() {
				// Uses the concurrent set's weakly consistent iterator, so changes from other
				// threads during the loop do not throw.
				final Iterator<Player> it = StaffPinFeature.this.inPin.iterator();
				while(it.hasNext()) {
					final Player p = it.next();
					
					// Registered players get the enter-pin prompt, and the others get the set-pin
					// prompt.
					if(StaffPinFeature.this.hasRegistered(p)) {
						final Iterator<String> msgIt = StaffPinFeature.this.pinMessage.iterator();
						while(msgIt.hasNext()) {
							final String rawMessage = msgIt.next();
							
							final String message = FactionsKore.c(rawMessage);
							
							StringUtil.sendCenteredMessage(p, message);
						}
					} else {
						final Iterator<String> msgIt = StaffPinFeature.this.notSetPinMessage.iterator();
						while(msgIt.hasNext()) {
							final String rawMessage = msgIt.next();
							
							final String message = FactionsKore.c(rawMessage);
							
							StringUtil.sendCenteredMessage(p, message);
						}
						
					}
					p.playSound(p.getLocation(), Sound.SUCCESSFUL_HIT, 2, 2);
				}
			}
			
		};
		
		// Starts with no delay and repeats every 200 ticks, which is 10 seconds at 20 ticks per
		// second, off the main thread.
		this.bukkitTask = runnable.runTaskTimerAsynchronously(this.getPlugin(), 0L, 200L);
		
	}
	
	/**
	 * Checks run in this order: already registered, then too short, then too long. Each failure
	 * sends a message and returns without changing any state.
	 */
	public void attemptSet(Player p, String input) { 
		if(hasRegistered(p)) {
			p.sendMessage(FactionsKore.c("&c&l[!] &7Your pin has already been set!"));
			return;
		}
		
		if(input.length() < minChar) {
			p.sendMessage(FactionsKore.c("&c&l[!] &7The pin must be at least &c&l&n" + minChar + "&7 characters long."));
			return;
		}
		
		if(input.length() > maxChar) {
			p.sendMessage(FactionsKore.c("&c&l[!] &7The pin must be less than &c&l&n" + maxChar + "&7 characters long."));
			return;
		}
		
		// A new record starts with zero wrong attempts and unblocked.
		PinData data = new PinData(p.getUniqueId(), 0, 0 != 0, input);
		pinDataMap.put(p.getUniqueId(), data);
		
		Iterator<String> stringIt = this.setPinMessage.iterator();
		while(stringIt.hasNext()) {
			String str = stringIt.next();
			str = FactionsKore.c(str);
			
			StringUtil.sendCenteredMessage(p, str);
		}
		p.playSound(p.getLocation(), Sound.NOTE_STICKS, 1, 2);
		p.removePotionEffect(PotionEffectType.BLINDNESS);
		// Leaving inPin ends the event cancellations and the reminders for this player.
		this.inPin.remove(p);
		
		// The saved fields are the same three that loadAllData reads back.
		Config config = this.createDataConfig(p.getUniqueId().toString());
		config.set("wrong", 0);
		config.set("is-blocked", false);
		config.set("pin", input);
		config.saveConfig();
		
	}
	
	public boolean onlyAllowConsole() {
		return onlyAllowConsole;
	}
	
	public boolean isInPin(Player p) {return this.inPin.contains(p);}
	
	public boolean hasRegistered(Player p) {
		return this.pinDataMap.containsKey(p.getUniqueId());
	}

	/**
	 * The same length checks run before the comparison, so an out-of-range entry neither counts as
	 * a wrong attempt nor unlocks the player.
	 */
	public void attemptPin(Player p, String input) {
		if(!this.pinDataMap.containsKey(p.getUniqueId())) {
			p.sendMessage(FactionsKore.c("&c&l[!] &7You need to register your pin first!"));
			return;
		}
		
		if(input.length() < minChar) {
			p.sendMessage(FactionsKore.c("&c&l[!] &7The pin must be at least &c&l&n" + minChar + "&7 characters long."));
			return;
		}
		
		if(input.length() > maxChar) {
			p.sendMessage(FactionsKore.c("&c&l[!] &7The pin must be less than &c&l&n" + maxChar + "&7 characters long."));
			return;
		}
		
		PinData data = this.pinDataMap.get(p.getUniqueId());
		// The comparison uses equalsIgnoreCase unless pins-case-sensitive is set; with it off,
		// "AbC" matches a stored "abc".
		if((caseSensitive ? data.getPin().equals(input) : data.getPin().equalsIgnoreCase(input))) {
			this.inPin.remove(p);
			data.setWrongAttempts(0);
			
			Iterator<String> stringIt = this.correctMessage.iterator();
			while(stringIt.hasNext()) {
				String str = stringIt.next();
				str = FactionsKore.c(str);
				
				StringUtil.sendCenteredMessage(p, str);
			}
			
			p.removePotionEffect(PotionEffectType.BLINDNESS);
			p.playSound(p.getLocation(), Sound.NOTE_PIANO, 2, 2);
			
			return;
		}
		
		
		// Each miss adds one. With a limit of 3, the third miss brings the count to 3 and triggers
		// blockPlayer.
		data.setWrongAttempts(data.getWrongAttempts() + 1);
		
		if(data.getWrongAttempts() >= this.blockAfterAttempts) {
			this.blockPlayer(p);
		}
		
		// The incorrect message is still sent after blocking, because the kick is only scheduled
		// and happens on a later tick.
		Iterator<String> stringIt = this.incorrectMessage.iterator();
		while(stringIt.hasNext()) {
			String str = stringIt.next();
			str = FactionsKore.c(str);
			str = str.replace("{INCORRECT}", data.getWrongAttempts() + "");
			
			StringUtil.sendCenteredMessage(p, str); 
		}
		p.playSound(p.getLocation(), Sound.NOTE_BASS, 1, 1);
		
	}

	/**
	 * Drops the pin from memory and disk, so the player is treated as unregistered and must set a
	 * new pin.
	 */
	public void resetPlayer(Player p) {
		this.pinDataMap.remove(p.getUniqueId());
		
		if(this.hasDataOn(p.getUniqueId().toString()))
			this.removeDataConfig(p.getUniqueId().toString());
	}
	
	/**
	 * Does nothing for UUIDs without a record. Otherwise it clears both the flag and the count, in
	 * memory and in the data config.
	 */
	public void unblockPlayer(Player p) {
		if(!this.pinDataMap.containsKey(p.getUniqueId()))
			return;
		
		pinDataMap.get(p.getUniqueId()).setBlocked(false);
		pinDataMap.get(p.getUniqueId()).setWrongAttempts(0);
		
		Config config = this.getDataConfig(p.getUniqueId().toString());
		config.set("is-blocked", false);
		config.set("wrong", 0);
		config.saveConfig();
	}
	
	/**
	 * Same as the Player overload, but for a player who may be offline.
	 */
	public void resetPlayer(OfflinePlayer p) {
		this.pinDataMap.remove(p.getUniqueId());
		
		if(this.hasDataOn(p.getUniqueId().toString()))
			this.removeDataConfig(p.getUniqueId().toString());
	}

	public void unblockPlayer(OfflinePlayer p) {
		if(!this.pinDataMap.containsKey(p.getUniqueId()))
			return;
		
		pinDataMap.get(p.getUniqueId()).setBlocked(false);
		pinDataMap.get(p.getUniqueId()).setWrongAttempts(0);
		
		Config config = this.getDataConfig(p.getUniqueId().toString());
		config.set("is-blocked", false);
		config.set("wrong", 0);
		config.saveConfig();
	}
	
	/**
	 * The block is saved to disk at once. The in-memory flag, the removal of blindness and flight,
	 * and the kick run in a task scheduled with runTask, which executes on the server's main
	 * thread.
	 */
	private void blockPlayer(Player p) {
		Config config = this.getDataConfig(p.getUniqueId().toString());
		config.set("is-blocked", true);
		config.set("wrong", this.pinDataMap.get(p.getUniqueId()).getWrongAttempts());
		config.saveConfig();
		
		new BukkitRunnable() {

			@Override
			public void run() {
				StaffPinFeature.this.pinDataMap.get(p.getUniqueId()).setBlocked(true);
				p.removePotionEffect(PotionEffectType.BLINDNESS);
				p.setFlying(false);
				p.setAllowFlight(false);
				
				p.kickPlayer(FactionsKore.c(StaffPinFeature.this.blockMessage).replace("{INCORRECT}", StaffPinFeature.this.pinDataMap.get(p.getUniqueId()).getWrongAttempts() + ""));
			}
			
		}.runTask(this.getPlugin());
	}
	
	/**
	 * Runs during the async pre-login phase and rejects blocked UUIDs before they join. The
	 * disallow message, with {INCORRECT} filled in, replaces the one set just before it.
	 */
	@EventHandler
	public void onJoin(AsyncPlayerPreLoginEvent e) {
		if(!this.pinDataMap.containsKey(e.getUniqueId()))
			return;
		
		if(this.pinDataMap.get(e.getUniqueId()).isBlocked()) {
			e.setKickMessage(FactionsKore.c(this.blockMessage));
			e.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, FactionsKore.c(this.blockMessage).replace("{INCORRECT}", this.pinDataMap.get(e.getUniqueId()).getWrongAttempts() + ""));
		}
	}
	
	@EventHandler
	public void onChat(AsyncPlayerChatEvent e) {
		// Chat from locked players is cancelled.
		if(this.inPin.contains(e.getPlayer()))
			e.setCancelled(!false);
	}
	
	@EventHandler
	public void onRealJoin(PlayerJoinEvent e) {
		// Only players with the feature's permission are locked at join; everyone else is ignored.
		if(!this.hasPermission(e.getPlayer()))
			return;
		
		this.inPin.add(e.getPlayer());
		
		
		// Amplifier 0 blindness is kept on until a pin is set or entered, or the player quits.
		PlayerUtil.addPermPotionEffect(e.getPlayer(), PotionEffectType.BLINDNESS, 0);
		// The first prompt is delayed by 10 ticks. It shows the set-pin message only when the
		// player has neither a data config nor a map entry.
		new BukkitRunnable() {

			@Override
			public void run() {
				if(!StaffPinFeature.this.hasDataOn(e.getPlayer().getUniqueId().toString()) && !StaffPinFeature.this.pinDataMap.containsKey(e.getPlayer().getUniqueId())) {
					Iterator<String> stringIt = StaffPinFeature.this.notSetPinMessage.iterator();
					while(stringIt.hasNext()) {
						String str = stringIt.next();
						str = FactionsKore.c(str);
						
						StringUtil.sendCenteredMessage(e.getPlayer(), str);
					}
				} else {
					
					Iterator<String> stringIt = StaffPinFeature.this.pinMessage.iterator();
					while(stringIt.hasNext()) {
						String str = stringIt.next();
						str = FactionsKore.c(str);
						
						StringUtil.sendCenteredMessage(e.getPlayer(), str);
					}
					
				}
				e.getPlayer().playSound(e.getPlayer().getLocation(), Sound.SUCCESSFUL_HIT, 2, 2);
			}
		}.runTaskLater(this.getPlugin(), 10L);
	}
	
	@EventHandler
	public void onQuit(PlayerQuitEvent e) {
		// Blindness is removed only if the player was still locked, so it is not left on across
		// sessions.
		if(this.inPin.contains(e.getPlayer())) {
			e.getPlayer().removePotionEffect(PotionEffectType.BLINDNESS); 
		}		
		this.inPin.remove(e.getPlayer());
	}
	
	@EventHandler
	public void onMove(PlayerMoveEvent e) {
		if(!this.inPin.contains(e.getPlayer()))
			return;
		// Compares block coordinates only, so a locked player can still look around but cannot
		// change blocks.
		if(e.getTo().getBlockX() != e.getFrom().getBlockX() || e.getTo().getBlockY() != e.getFrom().getBlockY() || e.getTo().getBlockZ() != e.getFrom().getBlockZ())
			e.setCancelled(!false);
	}
	
	@EventHandler
	public void onDamage(EntityDamageEvent e) {
		// Locked players take no damage.
		if(this.inPin.contains(e.getEntity()))
			e.setCancelled(!false);
	}
	
	@EventHandler
	public void onEntityDamage(EntityDamageByEntityEvent e) {
		// Locked players cannot deal damage to entities.
		if(this.inPin.contains(e.getDamager()))
			e.setCancelled(!false);
	}
	
	@EventHandler
	public void onTeleport(PlayerTeleportEvent e) {
		// Teleports of locked players are cancelled.
		if(this.inPin.contains(e.getPlayer()))
			e.setCancelled(!false);
	}
	
	@EventHandler
	public void onCommand(PlayerCommandPreprocessEvent e) {
		if(!this.inPin.contains(e.getPlayer()))
			return;
		
		// The message is lowercased and split on spaces, so "/PIN 1234" gives a first token of
		// "/pin".
		String[] cmdSplit = e.getMessage().toLowerCase().split(" ");
		
		StaffPinCommand mainCommand = (StaffPinCommand) FactionsKore.get().getKoreCommand("pin");
		// substring(1) removes the leading slash before checking the pin command's aliases.
		if(mainCommand.getAliases().contains(cmdSplit[0].substring(1).toLowerCase()))
			return;
		
		if(cmdSplit[0].equals("/pin"))
			return;
		
		for(String msg : pinMessage) {
			StringUtil.sendCenteredMessage(e.getPlayer(), msg);
		}
		// Every other command is cancelled after the pin prompt is sent.
		e.setCancelled(true);
	}
	
	/**
	 * LOWEST priority runs this handler before other listeners, so they see the placement already
	 * cancelled.
	 */
	@EventHandler(priority = EventPriority.LOWEST)
	public void onPlace(BlockPlaceEvent e) {
		if(this.inPin.contains(e.getPlayer()))
			e.setCancelled(!false);
	}
	
	@EventHandler
	public void onBreak(BlockBreakEvent e) {
		if(this.inPin.contains(e.getPlayer()))
			e.setCancelled(!false);
	}
	
	/**
	 * Interactions by locked players are cancelled.
	 */
	@EventHandler
	public void onInteract(PlayerInteractEvent e) {
		if(this.inPin.contains(e.getPlayer()))
			e.setCancelled(!false);
	}

}
