/*
 * Bridges Bukkit's EntityPotionEffectEvent to KorePotionEvent for living entities. It maps the
 * Bukkit action onto a Kore action, passes the old and new effects through, fires the Kore event
 * via the plugin manager and copies a cancellation back onto the Bukkit event.
 */
package com.fenvalin.v1_19_R3.event;

import com.fenvalin.nms.event.KorePotionEvent;

import org.bukkit.Bukkit;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPotionEffectEvent;

public class NewPotionEffectEventAdapter implements Listener {
    @EventHandler
    public void onEffect(EntityPotionEffectEvent event) {
        if (!(event.getEntity() instanceof LivingEntity))
            return;

        KorePotionEvent.Action action = null;
        switch (event.getAction()) {
            case ADDED -> action = KorePotionEvent.Action.ADDED;
            case CHANGED -> action = KorePotionEvent.Action.CHANGED;
            // CLEARED and REMOVED both become REMOVED; any other Bukkit action leaves action null
            // in the fired event.
            case CLEARED, REMOVED -> action = KorePotionEvent.Action.REMOVED;
        }

        KorePotionEvent potionEvent =
                new KorePotionEvent((LivingEntity) event.getEntity(), event.getOldEffect(), event.getNewEffect(), action);
        Bukkit.getPluginManager().callEvent(potionEvent);
        // Cancellation only flows one way: an uncancelled Kore event never un-cancels the Bukkit
        // event.
        if (potionEvent.isCancelled())
            event.setCancelled(true);
    }
}
