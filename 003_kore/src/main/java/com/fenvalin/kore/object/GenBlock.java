/*
 * Drives one gen block: after initiate charges the owner and marks the source block, each
 * performGeneration call places one block a step further in genDirection from memLocation until
 * maxDistance generations are done or a check flags it. check looks one step ahead and only sets
 * the shared toRemove flag, so a failure ends the run on the following call, before that block is
 * placed. cancel turns the same loop around by switching the type to air and reversing the
 * direction, so later calls clear placed blocks back toward source. remove and removeAfterCancel
 * unregister the block from the GenBlockFeature and reset the source block.
 */
package com.fenvalin.kore.object;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.event.GenBlockEndEvent;
import com.fenvalin.kore.feature.GenBlockFeature;
import com.fenvalin.kore.feature.GenBlockFeature.GenBlockDirection;
import com.fenvalin.kore.util.PlayerUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.v1_8_R3.block.CraftBlock;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;

@SuppressWarnings("deprecation")
public class GenBlock {
	private Material type;
	private GenBlockDirection genDirection;
	private int maxDistance, completedGenerations;
	private double enemyCheckRadius;
	private int checkPerGenerations;
	private Location memLocation, source;
	private Player player;
	private String id;
	private UUID uuid;
	private boolean bypass, isPseudo;
	private short data;
	private World world;
	private int cost;
	private boolean useSource;
	private List<Integer> ignoredTypes;
	private TranslatedRelation translatedRelation;
	
	private boolean overrideBuildCheck;
	
	private Plugin plugin;
	
	private GenBlock self;
	
	private GenBlockFeature gbf;
	
	/**
	 * These bounds are read only by the border test in check, which is skipped when
	 * overrideBuildCheck is set; in every other case the constructor fills them from the world
	 * border.
	 */
	private double xMax = Double.MAX_VALUE, xMin = Double.MIN_VALUE, zMax = Double.MAX_VALUE, zMin = Double.MIN_VALUE;
	
	private int typeId;

	/**
	 * originalType and originalData are what remove writes back onto the source block; the
	 * constructor starts them at the gen type and damage.
	 */
	public void setOriginalData(int originalData) {
		this.originalData = originalData;
	}

	public void setOriginalType(Material originalType) {
		this.originalType = originalType;
		this.originalTypeId = originalType.getId();
	}

	public Material getOriginalType() {
		return originalType;
	}

	public int getOriginalData() {
		return originalData;
	}

	/**
	 * Ignored materials are stored as numeric ids so partTwo can compare them with getTypeId
	 * results. Vertical directions (V_U, V_D) set overrideBuildCheck, which skips the enemy, build
	 * and border tests and turns on the height test. For a border of size 1000 centred at 0, r is
	 * 500, which gives xMin -500 and xMax 499.
	 */
	public GenBlock(Player owner, Material type, GenBlockDirection direction, Location memLocation, int distance, int cost,
					Block source, String factionID, double checkRadius, int checkPerGenerations, short damage, TranslatedRelation minRelation,
					List<Material> ignoredTypes, boolean bypass, boolean isPseudo, boolean useSource, UUID uuid,
					Plugin plugin, GenBlockFeature genBlockFeature)
	{
		this.plugin = plugin;
		this.feature = genBlockFeature;
		this.cost = cost;
		data = damage;
		this.originalData = damage;
		this.originalTypeId = type.getId();
		this.originalType = type;
		this.ignoredTypes = new ArrayList<>();
		typeId = type.getId();
		for(Material material : ignoredTypes)
			this.ignoredTypes.add(material.getId());
		enemyCheckRadius = checkRadius;
		this.translatedRelation = minRelation;
		this.checkPerGenerations = checkPerGenerations;
		this.type = type;
		genDirection = direction;
		maxDistance = distance;
		this.memLocation = memLocation;
		completedGenerations += 1;
		this.source = source.getLocation();
		player = owner;
		id = factionID;
		this.bypass = bypass;
		this.isPseudo = isPseudo;
		this.useSource = useSource;
		this.uuid = uuid;
		world = source.getWorld();
		self = this;
		this.gbf = genBlockFeature;
		
		if(genDirection.equals(GenBlockDirection.V_U) || genDirection.equals(GenBlockDirection.V_D))
			overrideBuildCheck = true;
		
		if(!overrideBuildCheck) {
			WorldBorder wb = world.getWorldBorder();
			double r = wb.getSize() / 2;
			xMin = wb.getCenter().getX() - r;
			xMax = wb.getCenter().getX() + r - 1;
			
			zMin = wb.getCenter().getZ() - r;
			zMax = wb.getCenter().getZ() + r - 1;
		}
	}
	
	/**
	 * A cost of -1 means free; otherwise a balance below the cost sends a message and returns
	 * before registration, so the gen block never runs. The source block becomes wool with data 14
	 * when cancelling, wool with data 5 when useSource is set, or the gen type and damage
	 * otherwise. The first step from source is then checked with no entity scan.
	 */
	public void initiate() {
		new BukkitRunnable() {
			public void run() {
				if(GenBlock.this.cost != -1) {
					if(FactionsKore.getEconomy().getBalance(player) - cost < 0) {
						player.sendMessage(FactionsKore.c("&cYou don't have enough money to use this gen-block!"));
						return;
					}
					FactionsKore.getEconomy().withdrawPlayer(player, cost);
					player.sendMessage(FactionsKore.c("&aSuccessfully used a gen block for $" + cost + "."));
				}
				
				if(cancelling) {
					source.getBlock().setTypeIdAndData(Material.WOOL.getId(), ((byte) 14), false);
				} else {
					Block block = source.getBlock();
					int typeId = useSource ? Material.WOOL.getId() : GenBlock.this.typeId;
					int damageId = useSource ? 5 : getDamage();
					block.setTypeIdAndData(typeId, (byte) damageId, false);
				}
				
				gbf.addGenBlockToIteration(self);
				
				Location next = source.getBlock().getLocation();
				genDirection.setupNext(next);
				
				check(next, new ArrayList<>());
			}
		}.runTask(plugin);
	}
	
	public Location getSource() {
		return source;
	}
	
	public boolean isCancelling() {
		return cancelling;
	}
	
	public void setCancelling(boolean cancelling) {
		this.cancelling = cancelling;
	}
	
	/**
	 * check sets this flag, often for a location one step ahead. The next performGeneration reads
	 * it at its start and removes the gen block instead of placing.
	 */
	private final AtomicBoolean toRemove = new AtomicBoolean(false);
	
	/**
	 * The look-ahead check runs only while at least two generations remain; with maxDistance 10 it
	 * runs until completedGenerations reaches 8. Nearby players are gathered only when
	 * completedGenerations is a multiple of checkPerGenerations, so a value of 3 scans at 3, 6 and
	 * 9, and a value of 0 disables scanning and avoids a modulo by zero.
	 */
	public void performGeneration() {
		if(toRemove.get()) {
			remove();
			return;
		}
		
		Location nextActive = memLocation.clone();
		genDirection.setupNext(nextActive);
		
		if((completedGenerations + 2) <= maxDistance) {
			Location allocateLocation = nextActive.clone();
			genDirection.setupNext(allocateLocation);
			
			List<Entity> toIterate;
			if(checkPerGenerations != 0 && (completedGenerations % checkPerGenerations) == 0) {
				toIterate = nextActive.getWorld().getNearbyEntities(allocateLocation, enemyCheckRadius, enemyCheckRadius, enemyCheckRadius)
						.stream().filter(z -> z instanceof Player).collect(Collectors.toList());
			} else {
				toIterate = new ArrayList<>();
			}
			check(allocateLocation, toIterate);
		}
		partTwo(nextActive);
	}

	/**
	 * Holds the chunk of the last placed block; when placement moves into another chunk, the
	 * previous one is unloaded with saving.
	 */
	private Chunk memChunk = null;
	
	private void partTwo(Location nextActive) {
		Block active = nextActive.getBlock();
		
		int currentType = active.getTypeId();
		
		// Outside a reversal, a normal gen block continues only into ignored types. A pseudo one
		// also continues through air and through blocks already of its own type.
		if(!cancelling && ((!ignoredTypes.contains(currentType) && !isPseudo) || (currentType != 0 && currentType != typeId && isPseudo && !ignoredTypes.contains(currentType)))){
			remove();
			return;
		}
		
		Chunk toSet = active.getChunk();
		
		if(!toSet.isLoaded())
			toSet.load();
		
		if(memChunk != null && (toSet.getX() != memChunk.getX() || toSet.getZ() != memChunk.getZ()))
			memChunk.unload(true, true);
		
		memChunk = toSet;
		
		// Physics is off on both paths; the four-argument CraftBlock overload is tried first.
		if(isWine) {
			//If we can use NMS to set the block, then use it
			try {
				((CraftBlock) active).setTypeIdAndData(type.getId(), (byte) data, false, false);
			} catch(NoSuchMethodError exc) {
				//If not, fall back to the Bukkit method
				isWine = false;
				active.setTypeIdAndData(type.getId(), (byte) data, false);
				exc.printStackTrace();
			}
		} else {
			active.setTypeIdAndData(type.getId(), (byte) data, false);
		}
		
		// Reaching maxDistance ends the run: a reversal clears the source block through
		// removeAfterCancel, and a forward run restores it through remove.
		completedGenerations++;
		if(completedGenerations < maxDistance) {
			memLocation = nextActive;
		} else {
			if(cancelling)
				removeAfterCancel();
			else
				remove();
		}
	}

	/**
	 * Shared by all instances, so the first NoSuchMethodError switches every gen block to the
	 * Bukkit call.
	 */
	private static boolean isWine = true;
	
	/**
	 * Checks the specified location for nearby enemies, build permission, the world border and the height limit,
	 * and flags this gen block for removal if any of them fails.
	 * @param nextActive the location to check.
	 */
	private void check(Location nextActive, List<Entity> toIterate) {
		// The enemy, build and border tests apply only to runs that are not bypassing, not
		// vertical and not reversing; the height test below still runs for vertical ones. A nearby
		// player stops the run only if their relation is not above translatedRelation, the owner
		// is online, and the owner can see them.
		if(!bypass && !overrideBuildCheck && !cancelling) {
			for(Entity entity : toIterate) {
				if(!(entity.equals(player))) {
					boolean buildCheck = player != null && player.isOnline();
					
					TranslatedRelation tm = FactionsKore.getIntegration().getRelationToPlayer((Player) entity, player);
					if(!tm.isGreaterThan(translatedRelation) && buildCheck && player.canSee((Player) entity)) {
						toRemove.set(true);
						player.sendMessage(FactionsKore.c("&cYour gen bucket at " + nextActive.getX() + "X " + nextActive.getY() + "Y " + nextActive.getZ() + "Z stopped because of an nearby enemy player!"));
						return;
					}
				}
			}
	
			if(player != null && player.isOnline()) {
				if(!PlayerUtil.canPlayerBuildThere(player, nextActive)) {
					toRemove.set(true);
					return;
				}
			} else {
				// With the owner offline, faction land is compared instead: the location must
				// belong to the faction id given at creation.
				String baseDataFac = FactionsKore.getIntegration().getFactionsIdAt(nextActive);
				if(!baseDataFac.equals(id)) {
					toRemove.set(true);
					return;
				}
			}
			
			double x = nextActive.getX();
			double z = nextActive.getZ();
			// The bounds are inclusive, so with the example in the constructor x 499 passes and x
			// 499.5 fails.
			if(!(x <= xMax && x >= xMin && z <= zMax && z >= zMin)) {
				toRemove.set(true);
				return;
			}
		}
		
		// Vertical runs stop once the checked location reaches y 255.
		if(nextActive.getY() >= 255.0 && overrideBuildCheck) {
			toRemove.set(true);
		}
	}
	
	public short getDamage() {
		return data;
	}
	
	public String getId(){
		return id;
	}
	
	public UUID getUuid() {
		return uuid;
	}
	
	/**
	 * Right after construction this is maxDistance - 1, because the constructor raises
	 * completedGenerations to 1.
	 */
	public int getRemainingGenerations() {
		return maxDistance - completedGenerations;
	}
	
	public Material getMaterial() {
		return type;
	}
	
	public GenBlockDirection getGenDirection() {
		return genDirection;
	}
	
	public Location getActiveLocation() {
		return memLocation;
	}
	
	public Player getPlayer() {
		return player;
	}
	
	public boolean isPseudoGenBlock() {
		return isPseudo;
	}
	
	public boolean willBypass() {
		return bypass;
	}
	
	/**
	 * Unregisters, fires GenBlockEndEvent, then restores the original type and data to the source
	 * block that initiate overwrote.
	 */
	public void remove() {
		gbf.removeGenBlockFromIteration(self);
		GenBlockEndEvent genBlockEndEvent = new GenBlockEndEvent(player, id, self);
		Bukkit.getPluginManager().callEvent(genBlockEndEvent);
		getSource().getBlock().setType(originalType, false);
		getSource().getBlock().setData((byte) originalData, false);
	}
	
	/**
	 * Ends a reversal: no end event is fired, and the source block becomes air instead of being
	 * restored.
	 */
	public void removeAfterCancel() {
		gbf.removeGenBlockFromIteration(self);
		getSource().getBlock().setType(Material.AIR, false);
	}
	
	private boolean cancelling;
	private int originalTypeId;
	private Material originalType;
	private int originalData;
	private final GenBlockFeature feature;
	
	/**
	 * A second call while reversing does nothing; without allowReverse the run ends at once
	 * through remove.
	 */
	public void cancel() {
		if(cancelling) return;
		
		if(!feature.allowReverse()) {
			remove();
			return;
		}
		
		// Gives the source block the same data that initiate uses while cancelling.
		getSource().getBlock().setData((byte) 14, false);
		genDirection = genDirection.opposite();
		
		// From here partTwo writes air, so each later step clears a block instead of placing one.
		typeId = 0;
		type = Material.AIR;
		data = 0;
		// The last placed block is cleared here; if memLocation is still the source, there is
		// nothing to walk back.
		memLocation.getBlock().setType(Material.AIR, false);
		
		if(memLocation.equals(source)) {
			removeAfterCancel();
			return;
		}
		
		// The offsets are summed before abs, and the result becomes the step count. If memLocation
		// is 5 above source and each step moves one block back, then completedGenerations 1 and
		// maxDistance 5 clear 4, 3, 2 and 1 above, and removeAfterCancel then clears the source.
		int totalDist = Math.abs((memLocation.getBlockX() - getSource().getBlockX()) +
									((memLocation.getBlockY() - getSource().getBlockY()) +
											(memLocation.getBlockZ() - getSource().getBlockZ())));
		
		completedGenerations = 1;
		maxDistance = totalDist;
		
		if(player != null && player.isOnline()) {
			player.sendMessage(FactionsKore.c("&cSuccessfully reversing that gen-block!"));
		}
		
		cancelling = true;
	}
	
	/**
	 * Progress fields are compared too, so the same gen block is unequal to a copy taken at
	 * another step; uuid, cost and plugin are not compared.
	 */
	@Override
	public boolean equals(Object o) {
		if(this == o) return true;
		if(o == null || getClass() != o.getClass()) return false;
		GenBlock genBlock = (GenBlock) o;
		return maxDistance == genBlock.maxDistance &&
				completedGenerations == genBlock.completedGenerations &&
				Double.compare(genBlock.enemyCheckRadius, enemyCheckRadius) == 0 &&
				checkPerGenerations == genBlock.checkPerGenerations &&
				(bypass == genBlock.bypass) &&
				(isPseudo == genBlock.isPseudo) &&
				data == genBlock.data &&
				type == genBlock.type &&
				genDirection == genBlock.genDirection &&
				Objects.equals(memLocation, genBlock.memLocation) &&
				Objects.equals(source, genBlock.source) &&
				Objects.equals(player, genBlock.player) &&
				Objects.equals(id, genBlock.id) &&
				Objects.equals(world, genBlock.world) &&
				Objects.equals(ignoredTypes, genBlock.ignoredTypes) &&
				translatedRelation == genBlock.translatedRelation;
	}
	
	/**
	 * Hashes the same fields that equals compares, so the value changes as completedGenerations
	 * and memLocation advance.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(type, genDirection, maxDistance, completedGenerations, enemyCheckRadius, checkPerGenerations,
				memLocation, source, player, id, bypass, isPseudo, data, world, ignoredTypes, translatedRelation);
	}
}
