// Stand-in for the FactionsUUID API (com.massivecraft.factions.FPlayer): a player's faction, role and bypass mode, in memory.
package com.massivecraft.factions;

import com.massivecraft.factions.struct.Role;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class FPlayer {
    private final String id;
    private String factionId = "0";
    private Role role = Role.NORMAL;
    private boolean adminBypassing;

    FPlayer(String id) {
        this.id = id;
    }

    /** @return the player's UUID, as a string */
    public String getId() {
        return id;
    }

    public String getName() {
        return Bukkit.getOfflinePlayer(UUID.fromString(id)).getName();
    }

    /** @return the player if online, else null */
    public Player getPlayer() {
        return Bukkit.getPlayer(UUID.fromString(id));
    }

    public boolean isOnline() {
        return getPlayer() != null;
    }

    public String getFactionId() {
        return factionId;
    }

    /** @return the player's faction, the wilderness if none */
    public Faction getFaction() {
        Faction faction = Factions.getInstance().getFactionById(factionId);
        return faction != null ? faction : Factions.getInstance().getWilderness();
    }

    public void setFaction(Faction faction) {
        this.factionId = faction.getId();
    }

    public boolean hasFaction() {
        return getFaction().isNormal();
    }

    /** Leaves the faction: back to the wilderness with the role NORMAL. */
    public void resetFactionData() {
        factionId = "0";
        role = Role.NORMAL;
    }

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        this.role = role;
    }

    public boolean isAdminBypassing() {
        return adminBypassing;
    }

    public void setIsAdminBypassing(boolean adminBypassing) {
        this.adminBypassing = adminBypassing;
    }
}
