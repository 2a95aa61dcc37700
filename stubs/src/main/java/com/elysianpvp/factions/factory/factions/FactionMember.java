// Stand-in for the Elysian Factions API (com.elysianpvp.factions.factory.factions.FactionMember): only the members FactionsKore calls.
package com.elysianpvp.factions.factory.factions;

import com.elysianpvp.factions.permission.role.FactionRole;

import java.util.UUID;

public class FactionMember {
    private final UUID uniqueId;
    private final UUID factionUniqueId;
    private FactionRole role;

    public FactionMember(UUID uniqueId, String username, UUID factionUniqueId, FactionRole role) {
        this.uniqueId = uniqueId;
        this.factionUniqueId = factionUniqueId;
        this.role = role;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public UUID getFactionUniqueId() {
        return factionUniqueId;
    }

    public FactionRole getRole() {
        return role;
    }

    public void setRole(FactionRole role) {
        this.role = role;
    }
}
