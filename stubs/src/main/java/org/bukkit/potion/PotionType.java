// Stand-in for the Bukkit API (org.bukkit.potion.PotionType): only the members FactionsKore calls.
package org.bukkit.potion;

public enum PotionType {
    INSTANT_HEAL(PotionEffectType.HEAL);

    private final PotionEffectType effectType;

    PotionType(PotionEffectType effectType) {
        this.effectType = effectType;
    }

    public PotionEffectType getEffectType() {
        return effectType;
    }
}
