// Stand-in for the MassiveCore Factions API (com.massivecraft.factions.entity.MPlayer): a player's faction, role and override mode, in memory.
package com.massivecraft.factions.entity;

import com.massivecraft.factions.Rel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public class MPlayer {
    private static final Map<String, MPlayer> players = new LinkedHashMap<>();

    private final String id;
    private String factionId = "none";
    private Rel role = Rel.MEMBER;
    private boolean overriding;

    private MPlayer(String id) {
        this.id = id;
    }

    /** @param player an OfflinePlayer, a UUID or a UUID string */
    public static MPlayer get(Object player) {
        String id = player instanceof OfflinePlayer ? ((OfflinePlayer) player).getUniqueId().toString() : player.toString();
        return players.computeIfAbsent(id, MPlayer::new);
    }

    static Collection<MPlayer> getAll() {
        return new ArrayList<>(players.values());
    }

    public String getId() {
        return id;
    }

    /** @return the player if online, else null */
    public Player getPlayer() {
        return Bukkit.getPlayer(UUID.fromString(id));
    }

    /** @return the player's faction, the wilderness if none */
    public Faction getFaction() {
        Faction faction = FactionColl.get().get(factionId);
        return faction != null ? faction : FactionColl.get().getNone();
    }

    public void setFaction(Faction faction) {
        this.factionId = faction.getId();
    }

    public boolean hasFaction() {
        return !getFaction().isNone();
    }

    public Rel getRole() {
        return role;
    }

    public void setRole(Rel role) {
        this.role = role;
    }

    public boolean isOverriding() {
        return overriding;
    }

    public void setOverriding(boolean overriding) {
        this.overriding = overriding;
    }
}
