/*
 * Tool items for Bukkit that each spend one stored use and clear blocks in an area shaped by the
 * tool type, then fire an event and log the removals to CoreProtect. act checks the TRAY height
 * floor and spends a use through handleUses, which works on a counter stored in the item's NBT.
 * getBlocks then gathers the locations the player may build at and hands them to finish, which
 * runs handleBlock on each non-air block. getNewItem writes the uses counter and tool name that
 * handleUses later reads. The FastDrainFeature reference is static, so all tools share it, and it
 * is looked up on the first TRAY use.
 */
package com.fenvalin.kore.object;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.NMS;
import com.fenvalin.kore.event.TrenchToolBreakEvent;
import com.fenvalin.kore.feature.FastDrainFeature;
import com.fenvalin.kore.feature.TrenchToolFeature;
import com.fenvalin.kore.util.ItemBuilder;
import com.fenvalin.kore.util.NMSVersion;
import com.fenvalin.kore.util.PlayerUtil;
import com.fenvalin.kore.util.XSound;
import com.fenvalin.nms.world.NMSWorld;

import de.tr7zw.kore.nbtapi.NBTItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.coreprotect.CoreProtectAPI;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

public class Tool {
    private final int radius;
    private final ToolType toolType;
    private final ItemBuilder baseItem;
    private final String name;

    private final boolean convertIceToWater;
    private List<Material> materialList;
    private List<Material> blacklistedMaterials;
    /**
     * Lowest Y at which a TRAY tool may act; act refuses any lower target with a message naming
     * this level.
     */
    private final int deny;
    private final CoreProtectAPI logger;
    private final Plugin plugin;
    /**
     * When true, only materials in materialList are cleared. The blacklist is checked first either
     * way.
     */
    private final boolean checkWhitelist;
    private final List<String> baseLore;
    private final String baseName;
    /**
     * When true, each block the tool changes also fires a BlockBreakEvent so other plugins can
     * react.
     */
    private boolean fireBPE;
    private boolean omniTool;

    public enum ToolType {
        TRENCH, TRAY, PILLAR, LIGHTNING,ICE_WAND,;
    }

    public void setOmniTool(boolean omniTool) {
        this.omniTool = omniTool;
    }

    public boolean isOmniTool() {
        return omniTool;
    }

    private TrenchToolFeature trenchFeature;

    private List<String> deniedRegions;
    private List<String> allowedRegions;

    public void setDeniedRegions(List<String> deniedRegions) {
        this.deniedRegions = deniedRegions;
    }

    public void setAllowRegions(List<String> allowedRegions) {
        this.allowedRegions = allowedRegions;
    }

    /**
     * Walks the regions at the location in the order the hook returns them, and the first region
     * found in either list decides. For example, regions [spawn, war] with spawn denied and war
     * allowed returns false, because spawn comes first. If no region matches, the result is true
     * only when the allowed list is empty. Both lists are null until their setters run.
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
     * The material lists are copied into new ArrayLists, so later changes to the caller's lists do
     * not change this tool. TrenchToolFeature must already be registered, because it is fetched
     * here.
     */
    public Tool(boolean fireBPE, boolean convertIceToWater, Plugin plugin, CoreProtectAPI logger, ItemBuilder itemBuilder, ToolType toolType, int radius, String name, List<Material> materialList, List<Material> blacklistedMats, int deny, boolean checkWhitelist) {
        this.radius = radius;
        this.fireBPE = fireBPE;
        trenchFeature = FactionsKore.get().getFeature(TrenchToolFeature.class);
        this.convertIceToWater = convertIceToWater;
        this.toolType = toolType;
        this.baseItem = itemBuilder;
        this.name = name;
        this.deny = deny;
        this.logger = logger;
        this.plugin = plugin;
        this.checkWhitelist = checkWhitelist;
        this.baseLore = itemBuilder.getBaseLore();
        this.baseName = itemBuilder.getBaseName();
        blacklistedMaterials = new ArrayList<>();
        this.materialList = new ArrayList<>();

        this.materialList.addAll(materialList);

        blacklistedMaterials.addAll(blacklistedMats);
    }

    public String getName() {
        return name;
    }

    /**
     * Snapshot of a block's type, location and legacy data, taken before handleBlock changes it,
     * so the event and the log see the original material.
     */
    public static class ThreadSafeBlock {
        private final Material material;
        private final Location location;
        private final byte data;

        private ThreadSafeBlock(Material material, Location location, byte data) {
            this.material = material;
            this.location = location;
            this.data = data;
        }

        public Location getLocation() {
            return location;
        }

        public byte getData() {
            return data;
        }

        public Material getMaterial() {
            return material;
        }
    }
    public int getRadius() {
        return radius;
    }

    public ToolType getToolType() {
        return toolType;
    }

    /**
     * When the last use is spent, handleUses returns null and the hand is set to null, which
     * removes the item. The blocks are still cleared on that final use.
     */
    public void act(Location actAt, final ItemStack actor, Player player) {
        if(toolType == ToolType.TRAY && actAt.getBlockY() < deny) {
            trenchFeature.msg(player, trenchFeature.getToolCantActBelowMessage(), "LEVEL", deny);
            return;
        }

        ItemStack itemStack = handleUses(actor);
        if(itemStack == null) {
            trenchFeature.msg(player, trenchFeature.getToolBrokeMessage());
            player.playSound(player.getLocation(), XSound.ENTITY_ITEM_BREAK.parseSound(), 1, 1);
        }

        player.setItemInHand(itemStack);

        getBlocks(actAt, player);

    }
    private static FastDrainFeature feature;
    /**
     * Only blocks that handleBlock actually changed go into toAct. The event, fast-drain and the
     * CoreProtect log all receive that same set.
     */
    private void finish(Set<Location> toNext, Player player) {

        Set<ThreadSafeBlock> toAct = new HashSet<>();
        toNext.forEach(z -> {
            Block block = z.getBlock();
            Material type = block.getType();
            if(type.toString().contains("AIR"))
                return;
            ThreadSafeBlock threadSafeBlock = new ThreadSafeBlock(type, z,
                    FactionsKore.get().getNmsVersion().isAtOrAfter(NMSVersion.v1_9) ? (byte) 0 : block.getData());

            if(handleBlock(block, player))
                toAct.add(threadSafeBlock);
        });

        // The event gets a copy of the set, so listeners that edit the event's set do not change
        // what is drained or logged.
        TrenchToolBreakEvent event = new TrenchToolBreakEvent(player, this, new HashSet<>(toAct));
        Bukkit.getPluginManager().callEvent(event);

        if(toolType == ToolType.TRAY){
            // The static field is filled on the first TRAY use and reused by every tool after
            // that.
            if(feature==null)
            feature = (FastDrainFeature) FactionsKore.get().getFeature("fast-drain");
            if(feature.isOn())
            feature.handleNewBlocks(toAct);
        }

        toAct.forEach(z -> {
            logger.logRemoval(player.getName(), z.getLocation(), z.getMaterial(), z.getData());
        });
    }

    /**
     * PILLAR builds one column from min(maxHeight, y+radius) down to max(y-radius, minHeight+1).
     * For example, y=64 with radius 5 gives 69 down to 59. All other types scan a square of side
     * 2r+1 around the target.
     */
    private void getBlocks(Location actAt, Player player) {

        Set<Location> toReturn = new HashSet<>();
        NMSWorld world = NMS.getTheNMS().getWorld(actAt.getWorld());
        if(toolType == ToolType.PILLAR) {

            for(int y = Math.min(actAt.getWorld().getMaxHeight(), actAt.getBlockY() + radius); y >= Math.max(actAt.getBlockY() - radius, world.getMinHeight() + 1); y--) {

                Location location = new Location(actAt.getWorld(), actAt.getBlockX(), y, actAt.getBlockZ());
                if(PlayerUtil.canPlayerBuildThere(player, location, trenchFeature.isBypassWorldguardChecks())) {
                    toReturn.add(location);
                }
            }

            finish(toReturn, player);
            return;
        }

        for (int x = actAt.getBlockX() - radius; x <= actAt.getBlockX() + radius; x++) {
            for (int z = actAt.getBlockZ() - radius; z <= actAt.getBlockZ() + radius; z++) {
                // TRENCH adds a vertical range at each column, so radius 2 checks up to 5×5×5=125
                // locations. The other types check one layer at the target's Y, which is 25
                // locations.
                if(toolType == ToolType.TRENCH) {

                    // The loop stops at whichever comes first, the world's max height or y+radius.
                    for (int y = actAt.getBlockY() - radius; y <= actAt.getWorld().getMaxHeight() && y <= actAt.getBlockY() + radius; y++) {
                        Location location = new Location(actAt.getWorld(), x, y, z);
                        if(PlayerUtil.canPlayerBuildThere(player, location, trenchFeature.isBypassWorldguardChecks())) {
                            toReturn.add(location);
                        }
                    }
                } else {
                    Location location = new Location(actAt.getWorld(), x, actAt.getBlockY(), z);
                    if(PlayerUtil.canPlayerBuildThere(player, location, trenchFeature.isBypassWorldguardChecks())) {
                        toReturn.add(location);
                    }
                }
            }
        }

        finish(toReturn, player);
    }

    /**
     * Returns the same stack for -1 (unlimited). Otherwise it returns a new stack with the counter
     * lowered by one, or null when the result reaches 0, which act treats as broken. For example,
     * 3 stored uses becomes 2, while 1 becomes 0 and returns null.
     */
    public ItemStack handleUses(ItemStack itemStack) {
        NBTItem nbtItem = new NBTItem(itemStack);

        Integer integer = nbtItem.getInteger("kore.trenches.uses");

        // -1 marks a tool with unlimited uses
        if(integer == -1)
            return itemStack;

        int value = integer - 1;

        if(value <= 0) {
            return null;
        }

        nbtItem.setInteger("kore.trenches.uses", value);
        ItemStack stack = nbtItem.getItem();

        // Name and lore are rebuilt from the base templates each time, so the {USES} placeholder
        // is still there to replace with the new count.
        List<String> newLore = new ArrayList<>(baseLore).stream().map(z -> FactionsKore.c(z).replace("{USES}", value + "")).collect(Collectors.toList());

        ItemMeta itemMeta = stack.getItemMeta();
        itemMeta.setDisplayName(FactionsKore.c(baseName.replace("{USES}", value + "")));
        itemMeta.setLore(newLore);
        stack.setItemMeta(itemMeta);

        return stack.clone();
    }

    /**
     * Returns true only when the block was changed. Blacklist and whitelist rejections leave it
     * untouched. ICE becomes water or air depending on convertIceToWater. Every other material
     * becomes air, except under an ICE_WAND, which touches nothing but ice.
     */
    private boolean handleBlock(Block blockAt, Player actor) {
        if(blacklistedMaterials.contains(blockAt.getType()))
            return false;

        if(checkWhitelist && !materialList.contains(blockAt.getType()))
            return false;

        switch(blockAt.getType()) {
            case ICE:
                if(convertIceToWater) {
                    blockAt.setType(Material.WATER);
                } else {
                    blockAt.setType(Material.AIR);
                }
                if(fireBPE) {
                    // The event is built after the block is already changed, so listeners see the
                    // new type.
                    BlockBreakEvent blockBreakEvent = new BlockBreakEvent(blockAt, actor);
                    // keep the tool's own listener from reacting to this synthetic event
                    TrenchToolFeature.listen = false;
                    Bukkit.getServer().getPluginManager().callEvent(blockBreakEvent);
                    TrenchToolFeature.listen = true;
                }
                return true;
            default:

                if(toolType == ToolType.ICE_WAND)
                    return false;
                blockAt.setType(Material.AIR);
                if(fireBPE) {
                    BlockBreakEvent blockBreakEvent = new BlockBreakEvent(blockAt, actor);
                    TrenchToolFeature.listen = false;
                    Bukkit.getServer().getPluginManager().callEvent(blockBreakEvent);
                    TrenchToolFeature.listen = true;
                }
                return true;
        }
    }
    /**
     * A uses value of -1 is shown as "Infinite" and stored as -1, which handleUses treats as
     * unlimited. The tool name is stored as the NBT id.
     */
    public ItemStack getNewItem(int uses) {
        ItemStack itemStack = baseItem.placeholderAll("USES", uses == -1 ? "Infinite" : uses + "").getStack();

        NBTItem nbtItem = new NBTItem(itemStack);
        nbtItem.setInteger("kore.trenches.uses", uses);
        nbtItem.setString("kore.trenches.id", getName());

        itemStack = nbtItem.getItem();



        ItemMeta itemMeta = itemStack.getItemMeta();
        // Marking the item unbreakable keeps vanilla durability from wearing it down, so only the
        // NBT use counter limits it.
        NMS.getTheNMS().getMagicItems().setUnbreakable(itemMeta, true);
        itemStack.setItemMeta(itemMeta);
        return itemStack;
    }

}
