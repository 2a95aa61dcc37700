// Stand-in for the Bukkit API (org.bukkit.Particle): only the members FactionsKore calls.
package org.bukkit;

public enum Particle {
    EXPLOSION_HUGE, REDSTONE;

    /** The colour and size of a dust (REDSTONE) particle; a stand-in world draws no particles, so neither is kept. */
    public static class DustOptions {
        public DustOptions(Color color, float size) {
        }
    }
}
