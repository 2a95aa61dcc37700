/*
 * Holds cannon helpers for factions servers. attemptWaterCannon scans a cube of blocks around a
 * player and fills the air block in front of each dispenser with water, then reports the count and
 * the elapsed milliseconds. onBlow only acts when anti-cannon-blow is enabled. It strips the
 * block-damage list from primed TNT explosions that happen out of liquid inside the same
 * non-wilderness faction territory where the TNT was spawned. Both messages and flags come from
 * @ConfigValue fields rather than being read in onEnable.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.NMS;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.util.XMaterial;
import com.fenvalin.nms.block.NMSDispenser;
import com.fenvalin.nms.struct.Position;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.Dispenser;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.plugin.Plugin;

/**
 * Feature dealing with cannons
 */
public class CannonUtilsFeature extends Feature
{
    public CannonUtilsFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc)
    {
        super(plugin, name, description, basePermDesc, adminPermDesc);
        this.setDefaultState(false);
    }

    /**
     * The {DISPENSER_COUNT} and {TIME} placeholders are filled by the msg call at the end of
     * attemptWaterCannon.
     */
    @ConfigValue(name = "cannon-watered-message", isDefault = true)
    private String cannonWateredMessage = "&aSuccessfully placed water at &e{DISPENSER_COUNT} &adispensers in &e{TIME}ms&a.";

    @ConfigValue(name = "anti-cannon-blow")
    private boolean antiCannonBlow;

    @Override
    public void onDisable()
    {

    }

    @Override
    public void onEnable()
    {

    }

    public void attemptWaterCannon(Player player, int radius)
    {
        Location toStart = player.getLocation();
        int done = 0;
        long timeNow = System.currentTimeMillis();
        // The cube has side 2r+1 centred on the player's block, so radius 5 checks 11 × 11 × 11 =
        // 1331 blocks, and radius 0 checks only the block the player stands in.
        for (int x = toStart.getBlockX() - radius; x <= toStart.getBlockX() + radius; x++)
            for (int y = toStart.getBlockY() - radius; y <= toStart.getBlockY() + radius; y++)
                for (int z = toStart.getBlockZ() - radius; z <= toStart.getBlockZ() + radius; z++)
                {
                    Block block = toStart.getWorld().getBlockAt(x, y, z);
                    if (block.getState() instanceof Dispenser)
                    {
                        Position at = new Position(x, y, z);
                        // The dispenser handler is looked up by material; the facing of this
                        // specific dispenser is then read from its world position.
                        NMSDispenser dispenser = (NMSDispenser) NMS.getTheNMS().getBlock(XMaterial.DISPENSER.parseMaterial());
                        Position shifted = at.shift(dispenser.getFacing(at, NMS.getTheNMS().getWorld(block.getWorld())));
                        Location location = shifted.toLocation(block.getWorld());
                        // Only air is replaced, so existing blocks are never overwritten and done
                        // counts only real placements.
                        if (location.getBlock().getType() == XMaterial.AIR.parseMaterial())
                        {
                            location.getBlock().setType(XMaterial.WATER.parseMaterial());
                            done++;
                        }
                    }
                }
        long timeThen = System.currentTimeMillis();
        // The elapsed time covers the whole cube scan, not just the water placements.
        this.msg(player, this.cannonWateredMessage, "DISPENSER_COUNT", done, "TIME", timeThen - timeNow);
    }

    @SuppressWarnings("deprecation")
    @EventHandler(ignoreCancelled = true, priority = EventPriority.LOW)
    public void onBlow(EntityExplodeEvent e)
    {
        if(!this.antiCannonBlow)
        {
            return;
        }

        // An explosion inside liquid is left untouched, so vanilla behaviour applies.
        if(e.getEntity().getLocation().getBlock().isLiquid())
        {
            return;
        }

        if(e.getEntityType() != EntityType.PRIMED_TNT)
            return;

        TNTPrimed tntPrimed = (TNTPrimed) e.getEntity();
        // TNT with no recorded spawn location cannot be compared to a territory, so its explosion
        // is left as is.
        if(tntPrimed.getSourceLoc() == null)
            return;

        if(FactionsKore.getIntegration().isWildernessAt(tntPrimed.getSourceLoc()))
            return;

        String at = FactionsKore.getIntegration().getFactionsIdAt(e.getEntity().getLocation());
        String began = FactionsKore.getIntegration().getFactionsIdAt(tntPrimed.getSourceLoc());

        // For example, TNT primed in faction A's land and exploding in A's land has its block list
        // emptied, so no blocks break. The same TNT exploding in faction B's land keeps its block
        // list.
        if(at.equals(began))
        {
            e.blockList().clear();
        }
    }
}
