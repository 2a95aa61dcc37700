// Stand-in for the CombatTagPlus API (net.minelink.ctplus.TagManager): only the members FactionsKore calls.
package net.minelink.ctplus;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TagManager {
    // When each tag runs out, in millis
    private final Map<UUID, Long> tagEnds = new ConcurrentHashMap<>();

    /** Tags a player for the given number of seconds. */
    public void tag(UUID player, int seconds) {
        tagEnds.put(player, System.currentTimeMillis() + seconds * 1000L);
    }

    public boolean isTagged(UUID player) {
        Long end = tagEnds.get(player);
        return end != null && end > System.currentTimeMillis();
    }

    public void untag(UUID player) {
        tagEnds.remove(player);
    }
}
