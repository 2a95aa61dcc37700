// Stand-in for the Bukkit API (org.bukkit.Particle): only the members FactionsKore calls.
package org.bukkit;

public enum Particle {
    EXPLOSION_HUGE, REDSTONE;

    /** The colour and size of a dust (REDSTONE) particle. */
    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }

        public Color getColor() {
            return color;
        }

        public float getSize() {
            return size;
        }
    }
}
