package com.fenvalin.kore.event;

import com.fenvalin.kore.bosses.Boss;

import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class BossDefeatEvent extends Event
{
    private static final HandlerList HANDLER_LIST = new HandlerList();
    public static HandlerList getHandlerList() { return HANDLER_LIST; }
    public HandlerList getHandlers() { return HANDLER_LIST; }

    private final Boss boss;
    private final List<Map.Entry<Player, Double>> damageList;

    public BossDefeatEvent(Boss boss, List<Map.Entry<Player, Double>> damageList) {
        this.boss = boss;
        this.damageList = damageList;
    }

    /**
     * @return The boss that was defeated.
     */
    public Boss getBoss() { return this.boss; }

    /**
     * Gets the players who fought the boss with the damage each did, the most damage first.
     *
     * @return The players and their damage.
     */
    public List<Map.Entry<Player, Double>> getDamageList() { return this.damageList; }
}
