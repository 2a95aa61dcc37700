// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerFishEvent): only the members FactionsKore calls.
package org.bukkit.event.player;

import org.bukkit.entity.FishHook;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * A player casts, reels in or catches something with a fishing rod.
 */
public class PlayerFishEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private final FishHook hook;
    private final State state;
    private boolean cancel;

    public PlayerFishEvent(Player player, FishHook hook, State state) {
        super(player);
        this.hook = hook;
        this.state = state;
    }

    public State getState() {
        return state;
    }

    /** The hook of the fishing rod. */
    public FishHook getHook() {
        return hook;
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

    /** What the cast did. */
    public enum State {
        FISHING, CAUGHT_FISH, CAUGHT_ENTITY, IN_GROUND, FAILED_ATTEMPT, REEL_IN
    }
}
