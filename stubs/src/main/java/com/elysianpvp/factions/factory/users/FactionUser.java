// Stand-in for the Elysian Factions API (com.elysianpvp.factions.factory.users.FactionUser): a player known to the plugin.
package com.elysianpvp.factions.factory.users;

import java.util.UUID;

public class FactionUser {
    private final UUID uniqueId;
    private final String username;
    private boolean bypassEnabled;

    public FactionUser(UUID uniqueId, String username) {
        this.uniqueId = uniqueId;
        this.username = username;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public String getUsername() {
        return username;
    }

    public boolean isBypassEnabled() {
        return bypassEnabled;
    }
}
