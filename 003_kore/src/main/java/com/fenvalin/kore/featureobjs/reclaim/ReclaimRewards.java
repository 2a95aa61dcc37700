package com.fenvalin.kore.featureobjs.reclaim;

import java.util.List;

/**
 * A rank that can be reclaimed once: the console commands that give its rewards.
 */
public class ReclaimRewards {
    private final String key;
    private final String name;
    private final List<String> commands;
    private final int groupPriority;

    /**
     * @param key           the rank's key in the config, also the permission factionskore.reclaim.(key)
     * @param name          the name shown to the player
     * @param commands      the console commands run on reclaim, {PLAYER} is the player's name
     * @param group         the group of ranks of which only the highest held is reclaimed (kept by the feature)
     * @param groupPriority the rank's place in its group, highest first
     */
    public ReclaimRewards(String key, String name, List<String> commands, String group, int groupPriority) {
        this.key = key;
        this.name = name;
        this.commands = commands;
        this.groupPriority = groupPriority;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public List<String> getCommands() {
        return commands;
    }

    public int getGroupPriority() {
        return groupPriority;
    }
}
