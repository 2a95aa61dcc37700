// Stand-in for the Bukkit API (org.bukkit.potion.PotionEffect): only the members FactionsKore calls.
package org.bukkit.potion;

import java.util.Objects;

public class PotionEffect {
    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;

    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public PotionEffectType getType() {
        return type;
    }

    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PotionEffect))
            return false;
        PotionEffect that = (PotionEffect) obj;
        return type == that.type && duration == that.duration && amplifier == that.amplifier;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, duration, amplifier);
    }

    @Override
    public String toString() {
        // For amplifier 1 and 200 ticks this gives "SPEEDx2, 200t" here; Bukkit writes
        // "SPEED:200t-x1".
        return type.getName() + (amplifier > 0 ? "x" + (amplifier + 1) : "") + ", " + duration + "t";
    }
}
