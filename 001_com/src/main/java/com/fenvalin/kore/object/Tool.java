/*
 * Clears blocks around a point with a configured trench-style tool. act refuses a tray used below
 * its depth limit, spends one use stored in the item's NBT and puts the result back in the
 * player's hand. It then decides whether WorldGuard can be skipped for each block and calls
 * getBlocks, which collects locations according to the tool type. finish fires a cancellable
 * post-use event, clears each filtered block through handleBlock, fires a break event, hands tray
 * results to fast drain and logs every removal to CoreProtect. checkRegion and the two region
 * lists are an independent allow/deny test.
 */
package com.fenvalin.kore.object;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.NMS;
import com.fenvalin.kore.event.TrenchToolBreakEvent;
import com.fenvalin.kore.event.TrenchToolPostUseEvent;
import com.fenvalin.kore.feature.FastDrainFeature;
import com.fenvalin.kore.feature.TrenchToolFeature;
import com.fenvalin.kore.util.ItemBuilder;
import com.fenvalin.kore.util.MS;
import com.fenvalin.kore.util.NMSVersion;
import com.fenvalin.kore.util.PlayerUtil;
import com.fenvalin.kore.util.XSound;
import com.fenvalin.nms.world.NMSWorld;
import com.google.common.collect.Lists;

import de.tr7zw.kore.nbtapi.NBT;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Getter;
import lombok.Setter;

import net.coreprotect.CoreProtect;
import net.coreprotect.CoreProtectAPI;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class Tool {
    private final int radius;
    private final ToolType toolType;
    private final ItemBuilder baseItem;
    private final String name;
    private final boolean convertIceToWater;
    private List<Material> whitelistedMaterials;
    private List<Material> blacklistedMaterials;
    private final int deny;
    private final CoreProtectAPI logger;
    private final boolean checkWhitelist;
    private final List<String> baseLore;
    private final String baseName;
    private final TrenchToolFeature trenchFeature;
    private boolean fireBPE;
    @Getter @Setter
    private boolean omniTool;
    
    @Getter @Setter
    private List<String> deniedRegions;
    
    @Getter @Setter
    private List<String> allowedRegions;
    
    /**
     * Walks the regions at the location in the order the hook returns them. The first region that
     * is allowed gives true, and the first that is denied gives false. With no match, the result
     * is true only when the allowed list is empty. Example: allowed [spawn] and regions [warzone]
     * gives false.
     */
    public boolean checkRegion(Location location) {
    	for(String region : NMS.getTheNMS().getWGHook().getRegions(location)) {
    		if(allowedRegions.contains(region))
    			return true;
    		if(deniedRegions.contains(region))
    			return false;
    	}
    	return allowedRegions.isEmpty();
    }

    /**
     * Both material lists are copied into new lists. Lore and name templates are read once so
     * handleUses can rebuild them with a new USES count. The CoreProtect API is fetched here, so
     * that plugin must already be loaded.
     */
    public Tool(boolean fireBPE, boolean convertIceToWater, ItemBuilder itemBuilder, ToolType toolType, int radius, String name,
                List<Material> whitelistedMaterials, List<Material> blacklistedMaterials, int deny, boolean checkWhitelist) {
        this.radius = radius;
        this.fireBPE = fireBPE;
        this.trenchFeature = FactionsKore.get().getFeature(TrenchToolFeature.class);
        this.convertIceToWater = convertIceToWater;
        this.toolType = toolType;
        this.baseItem = itemBuilder;
        this.name = name;
        this.deny = deny;
        this.checkWhitelist = checkWhitelist;

        this.baseLore = itemBuilder.getBaseLore();
        this.baseName = itemBuilder.getBaseName();

        this.blacklistedMaterials = new ArrayList<>(blacklistedMaterials);
        this.whitelistedMaterials = new ArrayList<>(whitelistedMaterials);

        this.logger = CoreProtect.getInstance().getAPI();
    }

    public void act(Location actAt, ItemStack actor, Player player) {
        // TRAY only: the depth check happens before any use is spent.
        if(toolType == ToolType.TRAY && actAt.getBlockY() < deny) {
            trenchFeature.msg(player, trenchFeature.getToolCantActBelowMessage(), "LEVEL", deny);
            return;
        }

        ItemStack itemStack = handleUses(actor);
        // Null means this use broke the tool. The hand is then cleared below, yet the blocks are
        // still processed for this final use.
        if(itemStack == null) {
            trenchFeature.msg(player, trenchFeature.getToolBrokeMessage());
            player.playSound(player.getLocation(), XSound.ENTITY_ITEM_BREAK.parseSound(), 1F, 1F);
        }

        player.setItemInHand(itemStack);

        // Per-block checks get the bypass when the config says so or when no location in the area
        // is denied by WorldGuard.
        getBlocks(actAt, player, trenchFeature.isBypassWorldguardChecks() || !requiresWorldguardBlockChecks(player, actAt));
    }

    private void finish(Location originalLocation, Set<Location> toNext, Player player) {
        TrenchToolPostUseEvent useEvent = new TrenchToolPostUseEvent(player, this, originalLocation.getBlock(), toNext);
        Bukkit.getPluginManager().callEvent(useEvent);
        // Cancelling the post-use event stops the action before any block is changed.
        if(useEvent.isCancelled()) return;
        Set<ThreadSafeBlock> toAct = new HashSet<>();
        
        toNext.forEach(z -> {
            Block block = z.getBlock();
            Material type = block.getType();

            // Skips every material whose name contains AIR, such as CAVE_AIR.
            if(type.toString().contains("AIR")) return;
            // The snapshot is taken before handleBlock changes the block, so the logged material
            // and data are the originals. The legacy data byte is read only before 1.9 and is 0
            // afterwards.
            ThreadSafeBlock threadSafeBlock = new ThreadSafeBlock(type, z,
                    FactionsKore.get().getNmsVersion().isAtOrAfter(NMSVersion.v1_9) ? (byte) 0 : block.getData());
            if(handleBlock(block, player)) toAct.add(threadSafeBlock);
        });

        // The break event receives a copy of the set, not toAct itself.
        TrenchToolBreakEvent event = new TrenchToolBreakEvent(player, this, new HashSet<>(toAct));
        Bukkit.getPluginManager().callEvent(event);

        if(this.toolType == ToolType.TRAY) {
        	FastDrainFeature fastDrainFeature = FactionsKore.get().getFeature(FastDrainFeature.class);
        	if(fastDrainFeature.isOn()) {
        		fastDrainFeature.handleNewBlocks(toAct);
        	}
        }
        
        // Logs the pre-break material for each block actually cleared.
        toAct.forEach(z -> logger.logRemoval(player.getName(), z.getLocation(), z.getMaterial(), z.getData()));
    }

    private void getBlocks(Location actAt, Player player, boolean bypassWorldGuardChecks) {
        Set<Location> toReturn = new HashSet<>();
        NMSWorld world = NMS.getTheNMS().getWorld(actAt.getWorld());

        if(this.toolType == ToolType.PILLAR) {
            // PILLAR: a single column from Y+radius down to Y-radius, capped at max height and one
            // above min height, with no per-block build check. For example, radius 3 at Y 64
            // covers y 67 down to 61.
            for(int y = Math.min(actAt.getWorld().getMaxHeight(), actAt.getBlockY() + radius); y >= Math.max(actAt.getBlockY() - radius, world.getMinHeight() + 1); y--)
                toReturn.add(new Location(actAt.getWorld(), actAt.getBlockX(), y, actAt.getBlockZ()));
            finish(actAt, toReturn, player);
            return;
        }

        // All other types scan a (2r+1) by (2r+1) square. TRENCH also spans Y ± radius, so radius
        // 1 gives 27 locations; the other types use only the clicked layer, giving 9.
        for(int x = actAt.getBlockX() - radius; x <= actAt.getBlockX() + radius; x++) {
            for(int z = actAt.getBlockZ() - radius; z <= actAt.getBlockZ() + radius; z++) {
                if(this.toolType == ToolType.TRENCH) {
                    for(int y = actAt.getBlockY() - radius; y <= actAt.getWorld().getMaxHeight() && y <= actAt.getBlockY() + radius; y++) {
                        Location location = new Location(actAt.getWorld(), x, y, z);
                        if(PlayerUtil.canPlayerBuildThere(player, location, bypassWorldGuardChecks))
                            toReturn.add(location);
                    }
                } else {
                    Location location = new Location(actAt.getWorld(), x, actAt.getBlockY(), z);
                    if(PlayerUtil.canPlayerBuildThere(player, location, bypassWorldGuardChecks))
                        toReturn.add(location);
                }
            }
        }

        finish(actAt, toReturn, player);
    }


    /**
     * @param itemStack the itemstack to handle uses on.
     * @return the itemstack if it can be used, null if the item broke.
     */
    public ItemStack handleUses(ItemStack itemStack) {
        // An AtomicInteger carries the count out of the lambda, where a plain local could not be
        // reassigned.
        AtomicInteger usesRemaining = new AtomicInteger(0);
        ItemStack toReturn = NBT.modify(itemStack, nbt -> {
            int uses = nbt.getInteger("kore.trenches.uses");
            // A negative count marks an infinite tool: the NBT is left unchanged and the lore is
            // not rewritten.
            if(uses < 0) {
                usesRemaining.set(uses);
                return itemStack; //We don't manipulate infinite-use tools.
            }

            uses -= 1;
            // A stored count of 1 becomes 0 here and yields null, meaning the tool broke.
            if(uses <= 0) return null;
            nbt.setInteger("kore.trenches.uses", uses);
            usesRemaining.set(uses);
            return itemStack;
        });

        if(toReturn == null) return null;
        if(usesRemaining.get() < 0) return itemStack;
        // Name and lore are rebuilt from the base templates, so a tool at 5 uses now shows 4.
        List<String> newLore = MS.parseAll(baseLore, "USES", usesRemaining.get());

        ItemMeta itemMeta = toReturn.getItemMeta();
        itemMeta.setDisplayName(MS.parseSingle(baseName, "USES", usesRemaining.get()));
        itemMeta.setLore(newLore);
        toReturn.setItemMeta(itemMeta);

        return toReturn;
    }

    /**
     * The blacklist is checked first, then the whitelist when enabled. Ice is turned into water or
     * air for any tool type that reaches the switch; other blocks are cleared unless the tool is
     * an ice wand.
     */
    private boolean handleBlock(Block blockAt, Player actor) {
        if(blacklistedMaterials.contains(blockAt.getType()))
            return false;

        if(checkWhitelist && !whitelistedMaterials.contains(blockAt.getType()))
            return false;

        switch(blockAt.getType()) {
            case ICE: {
                if(convertIceToWater)
                    blockAt.setType(Material.WATER);
                else blockAt.setType(Material.AIR);
                
                if(fireBPE) {
                	BlockBreakEvent blockBreakEvent = new BlockBreakEvent(blockAt, actor);
                	// The static flag is lowered only while the synthetic BlockBreakEvent is
                	// dispatched and raised again afterwards. The block has already changed, so
                	// the event's outcome is not used.
                	TrenchToolFeature.ignoreToolEvents = false;
                	Bukkit.getServer().getPluginManager().callEvent(blockBreakEvent);
                	TrenchToolFeature.ignoreToolEvents = true;
                }
                
                return true;
            }
        }

        //Ice wands only melt ice and remove nothing else.
        if(toolType == ToolType.ICE_WAND) return false;

        blockAt.setType(Material.AIR);
        
        if(fireBPE) {
        	BlockBreakEvent blockBreakEvent = new BlockBreakEvent(blockAt, actor);
        	TrenchToolFeature.ignoreToolEvents = false;
        	Bukkit.getServer().getPluginManager().callEvent(blockBreakEvent);
        	TrenchToolFeature.ignoreToolEvents = true;
        }

        return true;
    }

    private boolean requiresWorldguardBlockChecks(Player player, Location actedLocation) {
        // Only TRAY and TRENCH tools trigger WorldGuard area checks.
        if(this.toolType != ToolType.TRAY && this.toolType != ToolType.TRENCH) return false;
        if(!Bukkit.getPluginManager().isPluginEnabled("WorldGuard")) return false;

        List<Location> checkLocations = Lists.newArrayList();
        // Mirrors the area getBlocks scans: TRENCH spans Y ± radius, and TRAY uses one layer.
        int minY = this.toolType == ToolType.TRENCH ? actedLocation.getBlockY() - radius : actedLocation.getBlockY();
        int maxY = this.toolType == ToolType.TRENCH ? actedLocation.getBlockY() + radius : actedLocation.getBlockY();
        for(int x = actedLocation.getBlockX() - radius; x <= actedLocation.getBlockX() + radius; x++)
            for(int z = actedLocation.getBlockZ() - radius; z <= actedLocation.getBlockZ() + radius; z++)
                for(int y = minY; y <= maxY && y <= actedLocation.getWorld().getMaxHeight(); y++)
                    checkLocations.add(new Location(actedLocation.getWorld(), x, y, z));

        // Returns true on the first location where building is denied.
        for(Location location : checkLocations) {
            if(!NMS.getTheNMS().getWGHook().canPlayerBuild(player, location))
                return true;
        }

        return false;
    }

    /**
     * Gets the finished item based on the tool type.
     *
     * @param uses the number of uses to put on the item.
     * @return the finished item.
     */
    public ItemStack getNewItem(int uses) {
        // Only -1 displays as Infinite; any other value displays as its number.
        ItemStack itemStack = baseItem.placeholderAll("USES", uses == -1 ? "Infinite" : uses + "").getStack();
        NBT.modify(itemStack, nbt -> {
            nbt.setInteger("kore.trenches.uses", uses);
            // The tool name is stored so a held item can be matched back to this tool.
            nbt.setString("kore.trenches.id", getName());
        });
        ItemMeta itemMeta = itemStack.getItemMeta();
        // Unbreakable, so only the NBT use count limits the tool.
        NMS.getTheNMS().getMagicItems().setUnbreakable(itemMeta, true);
        itemStack.setItemMeta(itemMeta);

        return itemStack;
    }

    /**
     * @return The radius of this tool.
     */
    public int getRadius() {
        return radius;
    }

    /**
     * @return The {@link ToolType} of this tool.
     */
    public ToolType getToolType() {
        return toolType;
    }

    public String getName() {
        return name;
    }

    /**
     * LIGHTNING and ICE_WAND fall into the single-layer branch of getBlocks.
     */
    public enum ToolType {
        TRENCH,
        TRAY,
        PILLAR,
        LIGHTNING,
        ICE_WAND
    }
    
    /**
     * Immutable snapshot of a block's material, location and data byte, captured before the block
     * is cleared and passed to events, fast drain and logging.
     */
    public static class ThreadSafeBlock {
    	private final Material material;
    	private final Location location;
    	private final byte data;
    	
    	public Material getMaterial() {
    		return material;
    	}
    	
    	public Location getLocation() {
    		return location;
    	}
    	
    	public byte getData() {
    		return data;
    	}
    	
    	public ThreadSafeBlock(Material material, Location location, byte data) {
    		this.material = material;
    		this.location = location;
    		this.data = data;
    	}
    }
}
