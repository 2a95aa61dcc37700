package com.fenvalin.kore.object;

/**
 * What a booster multiplies; the names are the {@code type} values of the booster config.
 */
public enum BoosterType {
    /** XP dropped by mobs. */
    EXP,
    /** Mob coins gained from kills. */
    MOB_COIN,
    /** Items dropped by mobs. */
    MOB_DROP,
    /** The spawn rate of spawners. */
    SPAWNER
}
