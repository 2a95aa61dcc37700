// Stand-in for the UltimateFactions API (de.ultimate.factions.faction.FactionModule): only its permission check, which FactionsKore calls by reflection.
package de.ultimate.factions.faction;

import de.ultimate.factions.faction.rank.Rank;
import de.ultimate.factions.faction.rank.RankPermission;
import de.ultimate.factions.faction.relation.RelationPermission;

import org.bukkit.entity.Player;

public class FactionModule {

    /** A player may act in the wilderness and, from member up, in their own faction's land. */
    private boolean check(Player player, Faction faction, RelationPermission relationPermission, RankPermission rankPermission) {
        if (faction == null)
            return true;
        Rank rank = faction.getRank(player);
        return rank != null && rank != Rank.NEWBIE;
    }
}
