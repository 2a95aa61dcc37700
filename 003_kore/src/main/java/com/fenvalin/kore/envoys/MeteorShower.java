package com.fenvalin.kore.envoys;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.util.StringUtil;

import java.util.List;

import org.bukkit.Bukkit;

public class MeteorShower {
    private int secondsToSpawn;
    private final List<Meteor> toSpawn;
    private final String format;

    /**
     * Creates a meteor shower.
     * @param secondsToSpawn The seconds to spawn.
     * @param meteors The meteor types to spawn after that.
     */
    public MeteorShower(int secondsToSpawn, List<Meteor> meteors, String format) {
        this.secondsToSpawn = secondsToSpawn;
        this.toSpawn = meteors;
        this.format = format;
    }
    
    /**
     * Get the meteors that should be spawned in.
     * @return The meteors that will spawn in.
     */
    public List<Meteor> getToSpawn() {
        return toSpawn;
    }
    
    public boolean checkSeconds() {
        secondsToSpawn--;
        if (secondsToSpawn != 0 && secondsToSpawn % 30 == 0) Bukkit.broadcastMessage(FactionsKore.c(format.replace("{TIME}", StringUtil.timeFormatted(this.secondsToSpawn, true))));
        
        return secondsToSpawn <= 0;
    }
    
}
