package com.fenvalin.kore.object;

import java.util.UUID;

/**
 * Simple class for keeping track of a player's cooldown and such.
 */
public class PlayerData {
    private final UUID uuid;
    private int cooldown;
    private final int maxCd;
    private boolean removeOnExit;

    public PlayerData(UUID uuid, int cd) {
        this.uuid = uuid;
        maxCd = cd;
        removeOnExit = false;
    }
    
    public boolean isRemoveOnExit() {
        return removeOnExit;
    }
    
    public int getCooldown() {
        return cooldown;
    }
    
    public void setRemoveOnExit(boolean b) {
        this.removeOnExit = b;
    }

    public boolean ableToUse() {
        return cooldown <= 0;
    }

    public void use() {
        cooldown = maxCd;
    }

    public UUID getUuid() {
        return uuid;
    }

    /**
     * Ticks the player's cooldown down by one, resetting it to the max once it runs out
     * @return Whether the cooldown is still being ticked
     */
    public boolean tickCd() {
        cooldown -= 1;
        if (cooldown > 0) {
            return true;
        } else {
            cooldown = maxCd;
            return false;
        }
    }

}
