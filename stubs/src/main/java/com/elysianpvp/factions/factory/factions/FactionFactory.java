// Stand-in for the Elysian Factions API (its faction factory, repository, member factory and upgrade facade): only the members FactionsKore calls.
package com.elysianpvp.factions.factory.factions;

import com.elysianpvp.factions.upgrade.UpgradeKey;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class FactionFactory {
    private final Map<UUID, Faction> factions = new ConcurrentHashMap<>();
    // Upgrade stages reached, by faction id
    private final Map<UUID, Map<UpgradeKey, Integer>> upgrades = new ConcurrentHashMap<>();

    public void createOrUpdateFaction(Faction faction) {
        factions.put(faction.getUniqueId(), faction);
    }

    public Collection<Faction> getFactions() {
        return factions.values();
    }

    public Optional<Faction> findByUniqueId(UUID id) {
        return Optional.ofNullable(factions.get(id));
    }

    /** @return the faction, or null */
    public Faction findFactionByUniqueId(UUID id) {
        return factions.get(id);
    }

    public Optional<Faction> findByTag(String tag) {
        return factions.values().stream().filter(faction -> faction.getTag().equalsIgnoreCase(tag)).findFirst();
    }

    public List<FactionMember> findFactionMembersByFactionUniqueId(UUID factionId) {
        Faction faction = factions.get(factionId);
        return faction == null ? List.of() : faction.getMembers();
    }

    public Optional<FactionMember> findFactionMemberByUniqueId(UUID player) {
        return factions.values().stream().flatMap(faction -> faction.getMembers().stream())
                .filter(member -> member.getUniqueId().equals(player)).findFirst();
    }

    /** @return the stage the faction reached in the upgrade, 0 if none */
    public int getUpgradeStageIdByFactionUniqueIdAndUpgradeKey(UUID factionId, UpgradeKey key) {
        return upgrades.getOrDefault(factionId, Map.of()).getOrDefault(key, 0);
    }
}
