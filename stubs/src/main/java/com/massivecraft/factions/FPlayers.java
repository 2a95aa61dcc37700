// Stand-in for the FactionsUUID API (com.massivecraft.factions.FPlayers): the FPlayer of each player, in memory.
package com.massivecraft.factions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.OfflinePlayer;

public class FPlayers {
    static FPlayers instance = new FPlayers();

    private final Map<String, FPlayer> fPlayers = new LinkedHashMap<>();

    public static FPlayers getInstance() {
        return instance;
    }

    /** @param id the player's UUID, as a string */
    public FPlayer getById(String id) {
        return fPlayers.computeIfAbsent(id, FPlayer::new);
    }

    public FPlayer getByOfflinePlayer(OfflinePlayer player) {
        return getById(player.getUniqueId().toString());
    }

    public Collection<FPlayer> getAllFPlayers() {
        return new ArrayList<>(fPlayers.values());
    }
}
