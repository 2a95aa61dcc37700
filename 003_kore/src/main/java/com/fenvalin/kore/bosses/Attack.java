package com.fenvalin.kore.bosses;

import com.fenvalin.kore.config.Config;

/**
 * Represents an attack done by the boss
 */
public abstract class Attack{
    private AttackType attackType;
    private Boss boss;
    private Config config;
    private int chance;

    public Attack(int chance, Config config, Boss boss, AttackType attackType) {
        this.chance = chance;
        this.config = config;
        this.boss = boss;
        this.attackType = attackType;
    }

    /**
     * Gets the attack type of this attack
     * @return The attack type
     */
    public AttackType getAttackType() {
        return this.attackType;
    }

    /**
     * @return The config of this attack
     */
    public Config getConfig() {
        return config;
    }

    /**
     * Get the chance that this attack will be selected
     * @return The chance the attack will be selected
     */
    public int getChance() {
        return chance;
    }

    /**
     * @return The boss
     */
    public Boss getBoss() {
        return boss;
    }

    /**
     * Does the attack
     */
    public abstract void doAttack();
}
