// Stand-in for WorldGuard (com.sk89q.worldguard.protection.regions.ProtectedRegion): only the members FactionsKore calls.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldguard.protection.flags.StateFlag;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A named region of a world, with flags.
 */
public abstract class ProtectedRegion {
    private final String id;
    private final Map<StateFlag, StateFlag.State> flags = new HashMap<>();

    protected ProtectedRegion(String id) {
        this.id = id.toLowerCase(Locale.ROOT);
    }

    public String getId() {
        return id;
    }

    /** Whether a block position is inside the region. */
    public abstract boolean contains(int x, int y, int z);

    /** The flag's value, or null if the region does not set it. */
    public StateFlag.State getFlag(StateFlag flag) {
        return flags.get(flag);
    }

    /** Sets the flag's value; null unsets it. */
    public void setFlag(StateFlag flag, StateFlag.State state) {
        if (state == null)
            flags.remove(flag);
        else
            flags.put(flag, state);
    }
}
