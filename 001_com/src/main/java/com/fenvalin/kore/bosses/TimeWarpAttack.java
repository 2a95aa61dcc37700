/*
 * Rewinds nearby players through the positions and health the boss has recorded per server tick.
 * doAttack copies the boss's tick-keyed map and finds the latest recorded tick. It then marks the
 * boss as counting back and starts a task that runs once per tick. Each run teleports eligible
 * players to the snapshot one tick earlier and restores their health. The task stops when the boss
 * entity becomes invalid, when a tick has no snapshot, or after time ticks have been replayed.
 */
package com.fenvalin.kore.bosses;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.NMS;
import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.util.Pair;
import com.fenvalin.kore.util.XSound;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Map;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

public class TimeWarpAttack extends Attack
{
    private int time;

    public int getTime()
    {
        return time;
    }

    public TimeWarpAttack(int chance, Boss boss, AttackType attackType, Config config, int time)
    {
        super(chance, config, boss, attackType);
        // The constructor receives seconds and stores ticks at 20 per second; for example, 5
        // becomes 100.
        this.time = time * 20;
    }

    @Override
    public void doAttack()
    {
        // Playback uses a copy, so snapshots recorded into the boss's map while rewinding do not
        // affect which ticks are replayed.
        Long2ObjectMap<Map<Player, Pair<Location, Double>>> toIterateOn = new Long2ObjectOpenHashMap<>(getBoss().getTimeWarpMap());

        long currentTick = NMS.getTheNMS().getCurrentTick();

        //See if there is a map to throw the player back to.
        if(!toIterateOn.containsKey(currentTick)) {
            // If the current tick has not been recorded yet, the previous tick is tried; if
            // neither exists, the attack does nothing.
            currentTick -= 1;
            if(!toIterateOn.containsKey(currentTick))
                return;
        }
        long cloned = currentTick;

        getBoss().setCountingBack(true);
        new BukkitRunnable()
        {
            long myClone = cloned;
            // The target is clamped at 0 so it cannot go below the first tick.
            final long target = Math.max(cloned - time, 0);

            public void run()
            {
                if (!getBoss().getBaseEntity().isValid() || getBoss().getBaseEntity().isDead())
                {
                    cancel();
                    return;
                }
                if(myClone < 0)
                {
                    cancel();
                    getBoss().setCountingBack(false);
                    return;
                }
                //Each tick, put the players back one recorded tick, for up to the time desired
                Map<Player, Pair<Location, Double>> clone = toIterateOn.get(myClone--);
                if (clone == null || myClone < target)
                {
                    cancel();
                    getBoss().setCountingBack(false);
                    return;
                }
                for (Player player : clone.keySet())
                {
                    // Players who are dead, offline, in another world or more than 128 blocks from
                    // the boss are skipped for this tick only.
                    if (player.isDead() || !player.isOnline() || !player.getLocation().getWorld().equals(getBoss().getBaseEntity().getWorld()) || player.getLocation().distance(getBoss().getBaseEntity().getLocation()) > 128)
                        continue;
                    if (!FactionsKore.isPlayerTargetable(player))
                        continue;
                    player.playSound(player.getLocation(), XSound.ENTITY_ENDERMAN_TELEPORT.parseSound(), 2, 2);
                    player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 30, 1));
                    Pair<Location, Double> locationDoublePair = clone.get(player);
                    player.teleport(locationDoublePair.getA());
                    // Health is restored only when the recorded value is above 0 and no greater
                    // than the player's current maximum health.
                    if (locationDoublePair.getB() > 0 && locationDoublePair.getB() <=  player.getMaxHealth())
                    {
                        player.setHealth(locationDoublePair.getB());
                    }
                }
            }
        }.runTaskTimer(FactionsKore.get(), 0, 1);
    }
}
