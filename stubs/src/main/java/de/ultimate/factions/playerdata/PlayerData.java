// Stand-in for the UltimateFactions API (de.ultimate.factions.playerdata.PlayerData): only the members FactionsKore calls.
package de.ultimate.factions.playerdata;

import de.ultimate.factions.faction.Faction;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;

public class PlayerData {
    private static final Map<UUID, PlayerData> loaded = new ConcurrentHashMap<>();
    private Faction faction;

    /** @return the data of the player, made on first use */
    public static PlayerData loadData(OfflinePlayer player) {
        return loaded.computeIfAbsent(player.getUniqueId(), id -> new PlayerData());
    }

    /** @return the player's faction, or null */
    public Faction getFaction() {
        return faction;
    }

    public void setFaction(Faction faction) {
        this.faction = faction;
    }
}
