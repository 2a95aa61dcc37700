// Stand-in for the Essentials plugin (net.ess3.api.events.teleport.PreTeleportEvent): only the members FactionsKore calls.
package net.ess3.api.events.teleport;

import com.earth2me.essentials.ITarget;

import net.ess3.api.IUser;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * An Essentials teleport (/tpa, /home...) is about to happen; if cancelled, it doesn't.
 */
public class PreTeleportEvent extends Event implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private final IUser teleporter;
    private final IUser teleportee;
    private final ITarget target;
    private boolean cancel;

    public PreTeleportEvent(IUser teleporter, IUser teleportee, ITarget target) {
        this.teleporter = teleporter;
        this.teleportee = teleportee;
        this.target = target;
    }

    public IUser getTeleporter() {
        return teleporter;
    }

    public IUser getTeleportee() {
        return teleportee;
    }

    public ITarget getTarget() {
        return target;
    }

    @Override
    public boolean isCancelled() {
        return cancel;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancel = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
