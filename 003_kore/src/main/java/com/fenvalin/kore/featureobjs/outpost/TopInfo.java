package com.fenvalin.kore.featureobjs.outpost;

import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.object.Outpost;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

/**
 * How many seconds a faction has held each outpost, kept in the faction's data config (named by its id).
 */
public class TopInfo {
    private final String factionID;
    private final Map<String, Long> secondsHeld = new HashMap<>();

    public TopInfo(Config config) {
        this.factionID = config.getFileName();

        ConfigurationSection section = config.getConfigurationSection("held-seconds");
        if (section != null)
            for (String outpost : section.getKeys(false))
                secondsHeld.put(outpost, section.getLong(outpost));
    }

    /**
     * Counts one more second held for an outpost.
     *
     * @param outpost the outpost held
     */
    public void tickTime(Outpost outpost) {
        secondsHeld.merge(outpost.getName(), 1L, Long::sum);
    }

    /**
     * @param outpost the name of the outpost
     * @return the seconds the faction has held it
     */
    public long getTimeOf(String outpost) {
        return secondsHeld.getOrDefault(outpost, 0L);
    }

    /**
     * @return the seconds the faction has held outposts, all added up
     */
    public long getTimeOfAll() {
        long total = 0;
        for (long seconds : secondsHeld.values())
            total += seconds;
        return total;
    }

    public String getFactionID() {
        return factionID;
    }

    /**
     * Writes the held times to the faction's data config.
     *
     * @param config the faction's data config
     */
    public void saveData(Config config) {
        for (Map.Entry<String, Long> entry : secondsHeld.entrySet())
            config.set("held-seconds." + entry.getKey(), entry.getValue());
        config.saveConfig();
    }
}
