/*
 * Holds a faction's roster as a UUID-keyed map of players, plus a kick count, and serializes that
 * roster to UUID-and-rank-name strings.
 */
package com.fenvalin.kore.roster;

import com.fenvalin.kore.FactionsKore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class RosterFaction {
	private int kicks;
	private LinkedHashMap<UUID, RosterPlayer> rosterPlayers;
	
	public RosterFaction(LinkedHashMap<UUID, RosterPlayer> rosterPlayers, int kicks) {
		this.rosterPlayers = rosterPlayers;
		this.kicks = kicks;
	}
	
	public int getKicks() {
		return kicks;
	}
	
	public void setKicks(int i) {
		kicks = i;
	}

	public Map<UUID, RosterPlayer> getRosterPlayers() {
		return rosterPlayers;
	}

	public List<String> getRosterEncoded(){
		List<String> toReturn = new ArrayList<>();
		// Order comes from the key set FactionsKore.sortByValues returns, but each rank is read
		// from this map, giving entries like "uuid:RANKNAME".
		for(UUID uuid : new ArrayList<>(FactionsKore.sortByValues(rosterPlayers).keySet())) {
			toReturn.add(uuid.toString() + ":" + rosterPlayers.get(uuid).getRank().name());
		}
		
		return toReturn;
	}

	public void addRosterPlayer(RosterPlayer rosterPlayer) {
		// Keyed by player UUID, so adding the same player again replaces the earlier entry.
		rosterPlayers.put(rosterPlayer.getPlayerUUID(), rosterPlayer);
	}

	public void removePlayer(UUID uuid) {
		rosterPlayers.remove(uuid);
	}
}
