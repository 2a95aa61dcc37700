package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.Placeholder;
import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.integration.event.KFactionDisbandEvent;
import com.fenvalin.kore.object.SetChunksCallback;
import com.fenvalin.kore.object.TranslatedRole;
import com.fenvalin.kore.util.InvUtil;

import de.tr7zw.kore.nbtapi.NBTItem;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class ShieldFeature extends Feature {
	//Map of faction IDs to shield timers, stored as "min:max" hours on a 24 hour clock.
	private Map<String, String> shieldMap;
	//Map of faction IDs to their core chunks.
	private Map<String, List<String>> coreChunks;
	//Map of faction IDs to world names. 
	private Map<String, String> world;
	private List<String> settingCore;
	private List<String> onShield;
	private int maxShieldDuration;
	private int maxCoreChunkDiameter;
	private ZoneId zoneId;
	
	private Inventory configInventory;
	
	//Callback message
	@ConfigValue(name = "message-on-set-time")
	private String messageOnThing;
	
	private boolean eotw;
	

	private static final int MAX_DEPTH = 5000;
	private BukkitTask bukkitTask;
	private static final RaidClaimFeature raidClaimFeature;

	static{
		raidClaimFeature = (RaidClaimFeature) FactionsKore.get().getFeature("raid-claim");
	}
	
	public ShieldFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
		super(plugin, name, description, basePermDesc, adminPermDesc);
		
		setDataFolder();
		
		addPlaceholder(new Placeholder(this, "<faction>", "Returns the faction's shield status"));
		addPlaceholder(new Placeholder(this, "sb", "Returns the player's shield status"));
	}
	
	/**
	 * @return the inventory on which players can set their shield time.
	 */
	public Inventory getConfigInventory(){
		return configInventory;
	}
	
	/**
	 * Check if a chunk is in the shield area of a particular faction.
	 * @param chunk the encoded chunk, "x:z"
	 * @param world the world the chunk is in
	 * @param factionId the faction to check
	 * @return if this chunk is within the faction's shield area, false otherwise.
	 */
	public boolean isInShieldArea(String chunk, World world, String factionId){
		//If the coreData isn't setup.
		if(!coreChunks.containsKey(factionId))
			return false;
		//If the world isn't setup
		if(!this.world.containsKey(factionId))
			return false;
		if(world == null)
			return false;
		
		String coreWorld = this.world.get(factionId);
		
		//If the world is null, something went wrong... NPE here
		if(coreWorld == null)
			return false;
		
		List<String> cores = coreChunks.get(factionId);
		
		//If the core chunks are null
		if(cores == null)
			return false;
		
		// Both the world name and the "x:z" key must match the faction's stored core.
		return coreWorld.equals(world.getName()) && cores.contains(chunk);
	}
	
	private Inventory buildConfigureInventory(){
		Inventory toReturn = Bukkit.createInventory(null, 54, FactionsKore.c("&a&lConfigure Shield"));
		
		ItemStack filler = new ItemStack(Material.STAINED_GLASS_PANE, 1, (short) 8);
		ItemMeta itemMeta = filler.getItemMeta();
		itemMeta.setDisplayName(FactionsKore.c("&7"));
		// The hidden enchantment gives the panes a glint without an enchant line.
		itemMeta.addEnchant(Enchantment.ARROW_INFINITE, 1, true);
		itemMeta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
		filler.setItemMeta(itemMeta);
		
		//Fill the inventory with filler to get that sexy look.
		for(int i = 0; i < toReturn.getSize(); i++){
			toReturn.setItem(i, filler);
		}
		
		//Create the watch that will let players click on it to set their shield time.
		ItemStack time = new ItemStack(Material.WATCH);
		ItemMeta timeMeta = time.getItemMeta();
		timeMeta.setLore(Arrays.asList(
				FactionsKore.c("&7Click to set your shield time!"),
				FactionsKore.c("&cWARNING: You may only configure once!")));
		
		// One button per start hour, 0-23, so the offset slot list must hold at least 24 slots.
		List<Integer> offsetInts = InvUtil.getSlotsWithOffset(toReturn, 1);
		for(int i = 0; i < 24; i++){
			//Wrap the end hour around midnight.
			int maxShieldTime = i + maxShieldDuration < 24 ? i + maxShieldDuration : i + maxShieldDuration - 24;
			String[] conversion = convert(i, maxShieldTime);
			String formattedTimeMin = conversion[0];
			String formattedTimeMax = conversion[1];
			
			timeMeta.setDisplayName(FactionsKore.c(
					"&e" + formattedTimeMin + " - " + formattedTimeMax + " " + zoneId.getId()));
			
			time.setItemMeta(timeMeta);
			
			// Each button carries its own start and end hour. The click handler reads them back
			// and trusts them over the label.
			NBTItem nbtItem = new NBTItem(time);
			nbtItem.setInteger("kore.shield.min-hour", i);
			nbtItem.setInteger("kore.shield.max-hour", i + maxShieldDuration < 24 ? 
					i + maxShieldDuration : i + maxShieldDuration - 24);
			
			nbtItem.setBoolean("kore.shield.is-selection-button", true);
			
			time = nbtItem.getItem();
			toReturn.setItem(offsetInts.get(i), time);
		}
		
		return toReturn;
	}
	
	//Converts 24 hour clock hours into "hh:00 AM/PM" strings.
	private String[] convert(int min, int max) {
        // Turns a 0-23 hour into a padded 12 hour label. For example, convert(0, 13) gives "12:00
        // AM" and "01:00 PM", and 12 becomes "12:00 PM" through the 24 mapping.
        String[] toReturn = new String[2];
        
        //Map noon to 24 and midnight to 12 so the AM/PM labels come out right.
        if (min == 12) min = 24;
        if (max == 12) max = 24;
        if (min == 0) min = 12;
        if (max == 0) max = 12;
        
        String minString;
        String maxString;
        if (min < 10) minString = "0" + min + ":00 AM";
        else minString = min + ":00 AM";
        if (max < 10) maxString = "0" + max + ":00 AM";
        else maxString = max + ":00 AM";
        if (max >= 13) {
            if ((max - 12) < 10) {
                maxString = "0" + (max - 12) + ":00 PM";
            } else {
                maxString = (max - 12) + ":00 PM";
            }
        }
        if (min >= 13) {
            if ((min - 12) < 10) {
                minString = "0" + (min - 12) + ":00 PM";
            } else {
                minString = (min - 12) + ":00 PM";
            }
        }
        toReturn[0] = minString;
        toReturn[1] = maxString;
        return toReturn;
    }
	
	@Override
	public void onDisable() {
		// Stops the repeating shield task started in onEnable.
		cancelTask(bukkitTask);
	}
	
	/**
	 * Set the EOTW value and save it to the local data config.
	 * @param flag
	 */
	public void setEOTW(boolean flag){
		// Persisted so the EOTW state survives a restart. While it is true, onExplode cancels
		// nothing.
		this.eotw = flag;
		
		if(hasDataOn("local-data-cfg")){
			Config dataConfig = getDataConfig("local-data-cfg");
			dataConfig.set("eotw", flag);
			dataConfig.saveConfig();
		} else{
			Config config = createDataConfig("local-data-cfg");
			config.set("eotw", flag);
			config.saveConfig();
		}
	}
	
	/**
	 * @return if the server is in eotw status
	 */
	public boolean isEOTW(){
		return eotw;
	}
	
	@Override
	public void onEnable() {
		settingCore = new ArrayList<>();
		coreChunks = new HashMap<>();
		// zoneId and maxShieldDuration must be set before buildConfigureInventory, which uses
		// both.
		zoneId = ZoneId.of(getConfig().getString("feature.time-zone"));
		shieldMap = new HashMap<>();
		onShield = new LinkedList<>();
		maxShieldDuration = getConfig().getInt("feature.shield-duration");
		maxCoreChunkDiameter = getConfig().getInt("feature.max-core-claims-chunk-diameter");
		
		configInventory = buildConfigureInventory();
		
		if(!hasDataOn("local-data-cfg")){
			Config eotwConfig = createDataConfig("local-data-cfg");
			eotwConfig.set("eotw", false);
			eotwConfig.saveConfig();
			
			eotw = false;
		} else{
			Config eotwConfig = getDataConfig("local-data-cfg");
			eotw = eotwConfig.getBoolean("eotw");
		}
		
		world = new HashMap<>();
		
		//Grabs and inputs data from the file.
		loadAllData();
		
		//Start the repeating shield check.
		runFactionShieldTask();
	}
	
	@EventHandler
	public void onDisband(KFactionDisbandEvent e){
		if(hasDataOn(e.getFaction()))
			unregisterFaction(e.getFaction());
	}
	
	@EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
	public void onExplode(ExplosionPrimeEvent e){
		//If the server is in eotw status just let them raid.
		if(eotw) return;
		
		//Faction that owns the exploding location.
		String chunk = FactionsKore.getIntegration().getFactionsIdAt(e.getEntity().getLocation());
		
		// Here chunk holds the faction id at the explosion, not a chunk key. The explosion is
		// cancelled only if that faction is fully set up, currently shielded, in its core world,
		// and the chunk is in its core list.
		if(!isSetup(chunk))
			return;
		
		if(onShield.contains(chunk)){
			Chunk currentChunk = e.getEntity().getLocation().getChunk();
			//If the world is the same...
			if(world.get(chunk).equals(e.getEntity().getWorld().getName())){
				// The key is built as "x:z" chunk coordinates, the same format doClaimSearch
				// stores.
				if(coreChunks.get(chunk).contains(currentChunk.getX() + ":" + currentChunk.getZ())){
					e.setCancelled(true);
					
					//Remove any tnt close by.
					for(Entity entity : e.getEntity().getNearbyEntities(0.5, 0.5, 0.5)){
						// Primed TNT within half a block of the cancelled explosion is removed as
						// well.
						if(entity instanceof TNTPrimed){
							entity.remove();
						}
					}
				}
			}
		}
	}
	
	@EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
	public void onClick(InventoryClickEvent e){
		//If the inventory is null don't do anything.
		if(configInventory == null) return;
		//If there aren't any viewers don't do anything.
		if(configInventory.getViewers() == null) return;
		//If it doesn't contain them don't do anything.
		if(!configInventory.getViewers().contains(e.getWhoClicked())) return;
		//If the clicked inventory is null don't do anything.
		if(e.getClickedInventory() == null) return;
		//If the item is null don't do anything.
		if(e.getCurrentItem() == null) return;
		//If there isn't an item meta don't do anything.
		if(e.getCurrentItem().getItemMeta() == null) return;
		//Get the player.
		Player player = (Player) e.getWhoClicked();
		
		//If they don't have a faction don't do anything.
		if(!FactionsKore.getIntegration().hasFaction(player))
			return;
		
		//Cancel the click.
		e.setCancelled(true);
		
		//Get the faction ID.
		String id = FactionsKore.getIntegration().getPlayerFactionId(player);
		//Get the role of the player
		TranslatedRole translatedRole = FactionsKore.getIntegration().getRole(player);
		
		//If they're < CoLeader don't do anything.
		if(!translatedRole.isGreaterThan(TranslatedRole.MODERATOR)){
			player.sendMessage(FactionsKore.c(
					"&cYou need to be CoLeader+ to configure your faction's shield!"));
			player.closeInventory();
			return;
		}
		
		
		//Get the config.
		if(!hasDataOn(id))
			registerFaction(id);
		// registerFaction above guarantees a data config exists before it is read here.
		Config config = getDataConfig(id);
		
		//Actually do stuff
		NBTItem nbtItem = new NBTItem(e.getCurrentItem());
		//If it isn't a selection button don't do anything.
		if(!nbtItem.getBoolean("kore.shield.is-selection-button")) return;
		//If the faction has already configured don't do anything.
		if(config.getBoolean("has-configured")){
			player.sendMessage(FactionsKore.c("&cYour faction has already configured the shield!"));
			return;
		}
		
		// The hours come from the NBT written in buildConfigureInventory, not from the display
		// name.
		int minHour = nbtItem.getInteger("kore.shield.min-hour");
		int maxHour = nbtItem.getInteger("kore.shield.max-hour");
		
		//If the chosen shield time is active right now, mark the faction as shielded.
		if(checkShield((minHour + ":" + maxHour).split(":"))){
			// Marks the faction at once instead of waiting up to a minute for the repeating task.
			// onExplode still ignores it until core chunks are set.
			onShield.add(id);
		}
		
		// has-configured makes the choice one-time. Later clicks stop at the check above.
		config.set("has-configured", true);
		config.set("hour-start", minHour);
		config.saveConfigAsync();
		
		// The configured message may hold several lines separated by "new__line". {TIME_SET}
		// becomes the clicked button's name.
		player.sendMessage(FactionsKore.c(
				messageOnThing.replace("{TIME_SET}", e.getCurrentItem().getItemMeta().getDisplayName())).split("new__line"));
		player.closeInventory();
	}
	
	private List<String> doClaimSearch(String forId, World inWorld, Integer[] startingPosition, SetChunksCallback callback){
		Set<String> found = new HashSet<>();
		List<String> claims = new ArrayList<>();
		
		//Iterative search over neighbouring claims, using the list as a stack.
		List<Integer[]> toIterateOn = new ArrayList<>();
		//Add the starting position to the iterate on queue.
		toIterateOn.add(startingPosition);
		String startID = startingPosition[0] + ":" + startingPosition[1];
		boolean tooBig = false;
		
		// A chunk enters found the moment it is pushed, so a chunk reachable from several
		// neighbours is queued and listed only once.
		found.add(startID);
		claims.add(startID);
		
		int maxRadius = (int) (maxCoreChunkDiameter / 2);
		
		// Caps the search at 5002 pops. If the cap is hit, the claims found so far are returned
		// unless tooBig was already set.
		int depth = 0;
		//Begin our search.
		for(int index = toIterateOn.size() - 1; index >= 0; --index){
			Integer[] current = toIterateOn.remove(index);
			
			//Get the current chunkX and chunkZ
			int chunkX = current[0];
			int chunkZ = current[1];
			//Integer[] representing chunkX and chunkZ
			//This is West (-1 chunkX)
			Integer[] wPos = new Integer[]{chunkX - 1, chunkZ};
			String wID = wPos[0] + ":" + wPos[1];
			String wFac = FactionsKore.getIntegration().getFactionsIdAt(wPos, inWorld);
			//This is East (+1 chunkX)
			Integer[] ePos = new Integer[]{chunkX + 1, chunkZ};
			String eID = ePos[0] + ":" + ePos[1];
			String eFac = FactionsKore.getIntegration().getFactionsIdAt(ePos, inWorld);
			//This is North (-1 chunkZ)
			Integer[] nPos = new Integer[]{chunkX, chunkZ - 1};
			String nID = nPos[0] + ":" + nPos[1];
			String nFac = FactionsKore.getIntegration().getFactionsIdAt(nPos, inWorld);
			//This is South (+1 chunkZ)
			Integer[] sPos = new Integer[]{chunkX, chunkZ + 1};
			String sID = sPos[0] + ":" + sPos[1];
			String sFac = FactionsKore.getIntegration().getFactionsIdAt(sPos, inWorld);
			
			// The radius is measured from the starting chunk and checked only in the direction of
			// the step. With a diameter of 5, maxRadius is 2, so an own claim 3 chunks west of the
			// start sets tooBig rather than being searched.
			boolean wMax = startingPosition[0] - wPos[0] <= maxRadius;
			if(!wMax && wFac.equals(forId)) tooBig = true;
			if(wFac.equals(forId) && !found.contains(wID) && wMax){
				toIterateOn.add(wPos);
				found.add(wID);
				claims.add(wID);
				++index;
			}
			
			boolean eMax = ePos[0] - startingPosition[0] <= maxRadius;
			if(!eMax && eFac.equals(forId)) tooBig = true;
			if(eFac.equals(forId) && !found.contains(eID) && eMax){
				toIterateOn.add(ePos);
				found.add(eID);
				claims.add(eID);
				++index;
			}
			
			boolean nMax = startingPosition[1] - nPos[1] <= maxRadius;
			if(!nMax && nFac.equals(forId)) tooBig = true;
			if(nFac.equals(forId) && !found.contains(nID) && nMax){
				toIterateOn.add(nPos);
				found.add(nID);
				claims.add(nID);
				++index;
			}
			
			boolean sMax = sPos[1] - startingPosition[1] <= maxRadius;
			if(!sMax && sFac.equals(forId)) tooBig = true;
			if(sFac.equals(forId) && !found.contains(sID) && sMax){
				toIterateOn.add(sPos);
				found.add(sID);
				claims.add(sID);
				++index;
			}
			
			
			//Break from our loop if we reach max depth.
			if(depth++ > MAX_DEPTH)
				break;
		}
		
		// A single own claim beyond the radius fails the whole search, and the caller gets null
		// after failure("too-big").
		if(tooBig){
			callback.failure("too-big");
			return null;
		}
		
		return claims;
	}
	
	public void setCoreChunks(Location location, String factionId, SetChunksCallback setChunksCallback){
		// Only one core search may run per faction at a time. Every exit below removes the id
		// again, so a failed attempt does not lock the faction out.
		if(settingCore.contains(factionId)){
			setChunksCallback.failure("already-syncing");
			return;
		}
		
		settingCore.add(factionId);
		
		//If the faction doesn't have any data. that's weird, that's odd.
		if(!hasDataOn(factionId)){
			setChunksCallback.failure("config-error");
			settingCore.remove(factionId);
			return;
		}
		
		Config config = getDataConfig(factionId);
		
		// Core chunks can be set only after a shield time has been chosen, and only once.
		if(!config.getBoolean("has-configured") || config.getBoolean("has-set-core-chunks")){
			setChunksCallback.failure("config-error");
			settingCore.remove(factionId);
			return;
		}
		
		//Get the faction ID of this location.
		String facAt = FactionsKore.getIntegration().getFactionsIdAt(location);
		
		//If they are not in their faction claims, fail.
		if(!facAt.equals(factionId)){
			setChunksCallback.failure("not-in-claims");
			settingCore.remove(factionId);
			return;
		}
		
		Chunk currentChunk = location.getChunk();
		int x = currentChunk.getX();
		int z = currentChunk.getZ();
		
		World world = location.getWorld();
		
		int max = FactionsKore.getIntegration().getMaxClaimWorldborder(world);
		
		//If they are outside of the claimable world border.
		if(Math.abs(z) > max || Math.abs(x) > max){
			setChunksCallback.failure("outside-border");
			settingCore.remove(factionId);
			return;
		}
		
		
		List<String> location2DList = doClaimSearch(factionId, world, new Integer[]{x, z}, setChunksCallback);
		if(location2DList == null){
			settingCore.remove(factionId);
			return;
		}
		
		//Set the values
		config.set("core-chunks", location2DList);
		config.set("has-set-core-chunks", true);
		config.set("world", location.getWorld().getName());
		config.saveConfig();
		settingCore.remove(factionId);
		this.world.put(factionId, world.getName());
		coreChunks.put(factionId, location2DList);
		
		int hourStart = config.getInt("hour-start");
		// Same wrap as the inventory buttons: start 20 with duration 8 gives 28 - 24 = 4. Only one
		// 24 is subtracted.
		int hourMax = hourStart + maxShieldDuration < 24 ? hourStart + maxShieldDuration : hourStart + maxShieldDuration - 24;
		shieldMap.put(factionId, hourStart + ":" + hourMax);
		
		setChunksCallback.success();
	}
	
	/**
	 * Check if a given factionId has been setup. This will not check if
	 * the shields of the given factionID are actually active.
	 * @param factionId
	 * @return if this faction can have their shield activated.
	 */
	public boolean isSetup(String factionId){
		if(!hasDataOn(factionId))
			return false;
		
		Config cfg = getDataConfig(factionId);
		boolean hasTime = cfg.getBoolean("has-configured");
		boolean hasCoreChunks = cfg.getBoolean("has-set-core-chunks");
		return hasTime && hasCoreChunks;
	}
	
	/**
	 * Check if a given factionId has configured their time.
	 * @param factionId
	 * @return if the time has been configured.
	 */
	public boolean isTimeConfigured(String factionId){
		if(!hasDataOn(factionId))
			return false;
		
		Config cfg = getDataConfig(factionId);
		return cfg.getBoolean("has-configured");
	}
	
	//Registers a file with the given key. It will be initially "nulled out"
	private void registerFaction(String id){
		//Don't overwrite existing data.
		if(hasDataOn(id))
			return;
		
		Config config = createDataConfig(id);
		config.set("has-configured", false);
		config.set("has-set-core-chunks", false);
		config.set("world", "no-world");
		config.set("core-chunks", new ArrayList<>());
		config.saveConfigAsync();
	}

	/**
	 * Unregister a faction from the list of tracked factions.
	 * 
	 * Basic cleanup.
	 * @param factionId
	 */
	public void unregisterFaction(String factionId){
		//if the faction doesn't have any data just leave...
		if(!hasDataOn(factionId))
			return;
		
		//We don't really need to update anything on the disc because its getting nuked.
		removeDataConfig(factionId);
		
		// The data file is removed first. These maps are then cleared so the shield stops applying
		// straight away.
		shieldMap.remove(factionId);
		coreChunks.remove(factionId);
		onShield.remove(factionId);
	}	
	
	/**
	 * Get the shield data for a particular faction. This will have color and everything.
	 * @param factionId
	 * @param isPlaceholder
	 * @return the time for the shield for this factionId.
	 */
	public String getShieldData(String factionId, boolean isPlaceholder){
		// Null means the faction has no core chunks set yet, even if a time was chosen.
		if(!shieldMap.containsKey(factionId))
			return null;
		
		if(isPlaceholder){
			// The placeholder form leaves out the zone id. Green means the shield is active now
			// and red means it is not.
			String[] split = shieldMap.get(factionId).split(":");
			int i = Integer.parseInt(split[0]);
			int j = Integer.parseInt(split[1]);
			
			String[] converted = convert(i, j);
			String s1 = converted[0];
			String s2 = converted[1];
			
			String finalStr = s1 + " - " + s2;
			
			return FactionsKore.c(checkShield(split) ? "&a" + finalStr : "&c" + finalStr);
		}
		
		String[] split = shieldMap.get(factionId).split(":");
		int i = Integer.parseInt(split[0]);
		int j = Integer.parseInt(split[1]);
		
		String[] converted = convert(i, j);
		String s1 = converted[0];
		String s2 = converted[1];
		
		String finalStr = s1 + " - " + s2 + " " + zoneId.getId();
		
		return FactionsKore.c(checkShield(split) ? "&a" + finalStr : "&c" + finalStr);
	}
	
	/**
	 * Get the shield data for a particular faction. Time will be inserted as a string such XX:XX AM - XX:XX PM (EST)
	 * @param factionId
	 * @return the colored shield time, or null if the faction has none.
	 */
	public String getShieldData(String factionId){
		return getShieldData(factionId, false);
	}
	
	/**
	 * Checks if a shield is active for a particular faction.
	 * @param factionId
	 * @return if the shield is active at the moment, false otherwise. If they're not setup it'll be false.
	 */
	public boolean isShieldActive(String factionId){
		if(!shieldMap.containsKey(factionId))
			return false;
		
		return checkShield(shieldMap.get(factionId).split(":"));
	}
	
	//Check if the local time is within the shield time.
	private boolean checkShield(String[] split){
		ZonedDateTime now = ZonedDateTime.now(zoneId);
		int hour = now.getHour();
		
		// Hours form a half-open window on the 24 hour clock: the start hour counts and the end
		// hour does not. When end equals start, no hour matches.
		int i = Integer.parseInt(split[0]);
		int j = Integer.parseInt(split[1]);
		
		//If they "overlap"
		if(j < i){
			// The window crosses midnight, so this is the same as hour >= i || hour < j. With
			// start 20 and end 4, hours 20-23 and 0-3 are shielded.
			return !((hour < i) && !(hour < j));
		} else{
			return hour >= i &&
					hour < j;
		}
	}
	
	//Check if the local time is within the shield time.
	private boolean checkShield(Integer[] split){
		ZonedDateTime now = ZonedDateTime.now(zoneId);
		int hour = now.getHour();
		
		// Same rule as the String version, taking the hours already parsed.
		int i = split[0];
		int j = split[1];
		
		//If they "overlap"
		if(j < i){
			return !((hour < i) && !(hour < j));
		} else{
			return hour >= i &&
					hour < j;
		}
	}
	
	//This will load all data. Setting the correct values for the shieldMap and the core chunk map.
	private void loadAllData(){
		// Runs one tick after enable. Only factions with both a time and core chunks are loaded
		// into the maps.
		new BukkitRunnable(){

			@Override
			public void run() {
				for(String factionResort : getDataConfigs().keySet()){
					Config cfg = getDataConfig(factionResort);
					//If there isn't any data for this faction don't do anything.
					if(!cfg.getBoolean("has-configured")) continue;
					
					//If the faction doesn't have a set of core chunks, DISREGARD EVERYTHING AND continue
					if(!cfg.getBoolean("has-set-core-chunks")) continue;
					
					int hourStart = cfg.getInt("hour-start");
					List<String> coreData = cfg.getStringList("core-chunks");
					
					coreChunks.put(factionResort, coreData);
					world.put(factionResort, cfg.getString("world"));
					
					//Load the max time
					int hourMax = hourStart + maxShieldDuration < 24 ? hourStart + maxShieldDuration : hourStart + maxShieldDuration - 24;
					shieldMap.put(factionResort, hourStart + ":" + hourMax);
					
					if(checkShield(new Integer[]{
							hourStart,
							hourMax
					})){
						onShield.add(factionResort);
					}
				}
				
			}
			
		}.runTask(getPlugin());
	}
	
	//Repeating task that adds/removes factions from the onShield list every 1200 ticks.
	private void runFactionShieldTask(){
		BukkitRunnable ru = new BukkitRunnable(){

			@Override
			public void run() {
				//Iterate through the shield map.
				for(String key : shieldMap.keySet()){
					String times = shieldMap.get(key);
					String[] split = times.split(":");
					
					if(checkShield(split)){
						//Check if they're already there, if they are. Do nothing.
						//If not add them.
						if(!onShield.contains(key))
							onShield.add(key);
					} else{
						//If we can't remove them its okay, they aren't there anyway.
						onShield.remove(key);
					}
				}
			}
			
		};
		
		// Starts at once and repeats every 1200 ticks, about 60 seconds at 20 ticks a second, so
		// onShield can trail an hour change by up to that long.
		bukkitTask = ru.runTaskTimer(getPlugin(), 0L, 1200L);
	}
	
	@Override
	public String onPlaceholderRequest(Player player, String params) {
		// The first "_" part is either "sb", for the viewing player's own faction, or a faction
		// tag.
		String[] split = params.split("_");
		String factionId = FactionsKore.getIntegration().getIdFromTag(split[0]);
		
		//Means their faction tag was essentially <faction>_sb
		if(split[0].equalsIgnoreCase("sb")){
			//No Faction.
			if(!FactionsKore.getIntegration().hasFaction(player))
				return FactionsKore.c("&cNo Faction");
			
			String id = FactionsKore.getIntegration().getPlayerFactionId(player);
			
			String st = getShieldData(id, true);
			
			return FactionsKore.c(st == null ? 
					"&cUnset" : st);
		} 
		
		String shieldTime = getShieldData(factionId);
		
		return FactionsKore.c(
				(isShieldActive(factionId) ? "&aON" : "&cOFF") + (shieldTime == null ? 
						" &cUnset" : " " + shieldTime));
	}

}
