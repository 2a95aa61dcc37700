/*
 * Limits how often each button block can be pressed. When a player without admin permission
 * right-clicks a block whose material name contains "BUTTON", that block goes on cooldown for a
 * configured length. Further clicks during the cooldown are cancelled and the player is told the
 * time left. onEnable must run before any interaction is handled, because it creates the map and
 * reads the config. A ButtonCooldownStartEvent is fired before each cooldown starts, so other
 * listeners can veto it.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.event.buttoncooldown.ButtonCooldownStartEvent;
import com.fenvalin.kore.object.map.CooldownMap;

import java.text.DecimalFormat;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.plugin.Plugin;

/**
 * Feature for cooling down button spamming.
 */
public class ButtonCooldownFeature extends Feature
{

    private long cooldownLengthMillis;
    private CooldownMap<Block> cooldownMap;
    private String cooldownMessage;

    public ButtonCooldownFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc)
    {
        super(plugin, name, description, basePermDesc, adminPermDesc);
        this.setDefaultState(false);
    }

    @Override
    public void onDisable()
    {
    }

    @Override
    public void onEnable()
    {
        this.cooldownMap = new CooldownMap<>();
        // The config gives seconds as a double, so 2.5 becomes 2500 ms; the cast drops any
        // fraction of a millisecond.
        this.cooldownLengthMillis = (long) (this.getConfig().getDouble("feature.cooldown-length") * 1000);
        this.cooldownMessage = this.getConfig().getString("feature.message");
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onInteract(PlayerInteractEvent e)
    {
        if (this.hasAdminPermission(e.getPlayer()))
            return;

        if (e.getAction() != Action.RIGHT_CLICK_BLOCK)
            return;

        // Matching on a substring of the material name makes every button variant count without
        // listing them.
        if (!e.getClickedBlock().getType().toString().contains("BUTTON"))
            return;

        // The cooldown is keyed by block, not by player, so one player's press locks that button
        // for everyone.
        if (!this.cooldownMap.isOnCooldown(e.getClickedBlock()))
        {
            ButtonCooldownStartEvent startEvent = new ButtonCooldownStartEvent(e.getPlayer(), e.getClickedBlock());
            Bukkit.getPluginManager().callEvent(startEvent);

            // A vetoed start event leaves the block without a cooldown, and this press is not
            // cancelled.
            if(startEvent.isCancelled())
            {
                return;
            }

            this.cooldownMap.setCooldown(e.getClickedBlock(), cooldownLengthMillis);
        }
        else
        {
            // For example, 1530 ms remaining gives 1.53, formatted as "1.5"; 2000 ms gives "2",
            // because the pattern drops a trailing zero.
            String s = new DecimalFormat("##.#").format(((double) this.cooldownMap.getCooldownRemaining(e.getClickedBlock()) / 1000.0));
            this.msg(e.getPlayer(), cooldownMessage, "TIME_LEFT", s);
            e.setCancelled(true);
        }
    }

    public long getCooldownLengthMillis()
    {
        return cooldownLengthMillis;
    }

    public CooldownMap<Block> getCooldownMap()
    {
        return cooldownMap;
    }
}
