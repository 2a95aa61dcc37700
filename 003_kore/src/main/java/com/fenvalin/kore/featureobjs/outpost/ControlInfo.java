package com.fenvalin.kore.featureobjs.outpost;

import com.fenvalin.kore.object.Outpost;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The outposts a faction controls, each with the time it was captured.
 */
public class ControlInfo {
    private final Map<String, Outpost> outposts = new LinkedHashMap<>();
    private final Map<String, Long> capturedAt = new LinkedHashMap<>();

    public ControlInfo(String factionId) {
    }

    public boolean doesControl(Outpost outpost) {
        return outpost != null && outposts.containsKey(outpost.getName());
    }

    /**
     * Records that the faction controls an outpost.
     *
     * @param outpost       the outpost
     * @param timeOfCapture when it was captured, in millis
     */
    public void addControls(Outpost outpost, long timeOfCapture) {
        outposts.put(outpost.getName(), outpost);
        capturedAt.put(outpost.getName(), timeOfCapture);
    }

    public void removeControl(Outpost outpost) {
        outposts.remove(outpost.getName());
        capturedAt.remove(outpost.getName());
    }

    public int getControlledCount() {
        return outposts.size();
    }

    /**
     * @return the names of the outposts the faction controls
     */
    public Collection<String> getControlledOutposts() {
        return outposts.keySet();
    }

    /**
     * Gets how long the faction has held an outpost.
     *
     * @param outpost the outpost
     * @return the millis since it was captured, 0 if the faction doesn't hold it
     */
    public long getHeldLength(Outpost outpost) {
        Long time = capturedAt.get(outpost.getName());
        return time == null ? 0 : System.currentTimeMillis() - time;
    }

    /**
     * Gets the XP boost the controlled outposts give.
     *
     * @param accumulate true to multiply the boosts of all of them, false to take the highest
     * @return the multiplier, 1 for none
     */
    public double getTotalXPBoost(boolean accumulate) {
        double total = 1;
        for (Outpost outpost : outposts.values())
            total = accumulate ? total * outpost.getXpBoost() : Math.max(total, outpost.getXpBoost());
        return total;
    }

    /**
     * Gets the spawner boost the controlled outposts give.
     *
     * @param accumulate true to multiply the boosts of all of them, false to take the highest
     * @return the multiplier, 1 for none
     */
    public double getTotalSpawnerBoost(boolean accumulate) {
        double total = 1;
        for (Outpost outpost : outposts.values())
            total = accumulate ? total * outpost.getSpawnerBoost() : Math.max(total, outpost.getSpawnerBoost());
        return total;
    }
}
