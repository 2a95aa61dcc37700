package com.fenvalin.kore.bosses;

/**
 * The kinds of attack a boss can do, as named in the config.
 */
public enum AttackType {
    EXPLOSIVE_SHOT("Explosive Shot"),
    FIREBALL_FRENZY("Fireball Frenzy"),
    FLURRY_OF_PUNCHES("Flurry of Punches"),
    GROUND_POUND("Ground Pound"),
    MINION_SPAWN("Minion Spawn"),
    POTION_SPLASH("Potion Splash"),
    THROW("Throw"),
    TIME_WARP("Time Warp");

    private final String name;

    AttackType(String name) {
        this.name = name;
    }

    /**
     * @return The name players are shown for this attack
     */
    public String getName() {
        return name;
    }
}
