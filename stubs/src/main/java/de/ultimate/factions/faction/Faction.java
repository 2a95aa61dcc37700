// Stand-in for the UltimateFactions API (de.ultimate.factions.faction.Faction): only the members FactionsKore calls.
package de.ultimate.factions.faction;

import de.ultimate.factions.faction.rank.Rank;
import de.ultimate.factions.faction.relation.Relation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public class Faction {
    private final UUID id;
    private final String name;
    private final Level level = new Level();
    // Ranks of the members, by player id
    private final Map<UUID, Rank> ranks = new ConcurrentHashMap<>();
    private final List<Relation> relations = new CopyOnWriteArrayList<>();
    private double balance;
    private boolean besieged;

    public Faction(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public Level getLevel() {
        return level;
    }

    public boolean isBesieged() {
        return besieged;
    }

    public List<OfflinePlayer> getMembers() {
        List<OfflinePlayer> members = new ArrayList<>();
        ranks.keySet().forEach(player -> members.add(Bukkit.getOfflinePlayer(player)));
        return members;
    }

    public void addMember(OfflinePlayer player) {
        ranks.put(player.getUniqueId(), Rank.NEWBIE);
    }

    public void removeMember(OfflinePlayer player) {
        ranks.remove(player.getUniqueId());
    }

    /** @return the member's rank, or null for a player outside the faction */
    public Rank getRank(OfflinePlayer player) {
        return ranks.get(player.getUniqueId());
    }

    public void setRank(OfflinePlayer player, Rank rank) {
        ranks.replace(player.getUniqueId(), rank);
    }

    /** @return the leader, or null */
    public OfflinePlayer getLeader() {
        return getMembers().stream().filter(member -> getRank(member) == Rank.LEADER).findFirst().orElse(null);
    }

    public List<Relation> getRelations() {
        return relations;
    }

    /** What the faction's level unlocks. */
    public static class Level {
        private boolean fly;

        public boolean hasFly() {
            return fly;
        }
    }
}
