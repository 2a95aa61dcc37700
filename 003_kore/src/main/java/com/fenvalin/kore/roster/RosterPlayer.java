/*
 * Holds one player's faction membership: the faction name, the player's UUID and a rank that can
 * be replaced later. Players sort by the rank's numeric value, and serialize turns the three
 * fields into a Bukkit configuration map.
 */
package com.fenvalin.kore.roster;

import com.fenvalin.kore.object.TranslatedRole;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.jetbrains.annotations.NotNull;

public class RosterPlayer implements Comparable<RosterPlayer>, ConfigurationSerializable {
    private TranslatedRole rank;
    private String faction;
    private UUID playerUUID;

    public RosterPlayer(String faction, UUID uuid, TranslatedRole role) {
        this.faction = faction;
        this.rank = role;
        this.playerUUID = uuid;
    }

    public String getFaction() {
        return faction;
    }

    public UUID getPlayerUUID() {
        return playerUUID;
    }

    public void setRank(TranslatedRole role) {
        this.rank = role;
    }

    public TranslatedRole getRank() {
        return rank;
    }

    /**
     * Orders ascending by rank value: with this rank at 3 and the other at 5 the result is -1, so
     * lower values sort first, and equal values tie at 0 whatever the faction or UUID.
     */
    @Override
    public int compareTo(@NotNull RosterPlayer o) {
        //If the other rank is greater than this rank.
        if (o.getRank().getValue() > this.getRank().getValue())
            return -1;

        //If the other rank is less than this rank.
        if (o.getRank().getValue() < this.getRank().getValue())
            return 1;

        return 0;
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> serialized = new HashMap<>();
        serialized.put("rank", rank);
        serialized.put("faction", faction);
        serialized.put("playerUUID", playerUUID);

        return serialized;
    }
}
