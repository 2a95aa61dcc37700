// Stand-in for WorldGuard (com.sk89q.worldguard.protection.flags.StateFlag): only the members FactionsKore calls.
package com.sk89q.worldguard.protection.flags;

/**
 * A region flag that allows or denies something.
 */
public class StateFlag {
    private final String name;
    private final boolean def;

    public StateFlag(String name, boolean def) {
        this.name = name;
        this.def = def;
    }

    /** Whether the flag allows where no region sets it. */
    public boolean getDefault() {
        return def;
    }

    public enum State {
        ALLOW, DENY
    }
}
