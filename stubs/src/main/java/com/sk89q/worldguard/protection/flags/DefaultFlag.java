// Stand-in for WorldGuard (com.sk89q.worldguard.protection.flags.DefaultFlag): only the flags FactionsKore reads.
package com.sk89q.worldguard.protection.flags;

public final class DefaultFlag {
    public static final StateFlag PVP = new StateFlag("pvp", true);

    private DefaultFlag() {
    }
}
