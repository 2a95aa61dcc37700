// Stand-in for the mcMMO API (com.gmail.nossr50.api.ExperienceAPI): only the members FactionsKore calls.
package com.gmail.nossr50.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Skill XP of players, kept in memory for the run.
 */
public final class ExperienceAPI {
    private static final Map<UUID, Map<String, Integer>> xp = new ConcurrentHashMap<>();

    private ExperienceAPI() {
    }

    /** Adds XP to one of the player's skills, e.g. "Herbalism". */
    public static void addXP(Player player, String skillType, int amount) {
        xp.computeIfAbsent(player.getUniqueId(), id -> new ConcurrentHashMap<>()).merge(skillType.toLowerCase(), amount, Integer::sum);
    }
}
