// Stand-in for the Essentials plugin (com.earth2me.essentials.PlayerTarget): only the members FactionsKore calls.
package com.earth2me.essentials;

import java.util.UUID;

/**
 * A teleport to a player; FactionsKore reads the player's id from its field {@code uuid}.
 */
public class PlayerTarget implements ITarget {
    private final UUID uuid;

    public PlayerTarget(UUID uuid) {
        this.uuid = uuid;
    }
}
