/*
 * Holds the settings for one boss phase: the attacks it may use, its arrow and physical
 * immunities, and its beginning and ending bounds. It also holds the stats for that phase:
 * knockback resistance, move speed, attack damage and attack frequency. All values come in through
 * the constructor, and no field is reassigned afterwards. How the bounds and stats are applied
 * depends entirely on the code that reads them through the getters.
 */
package com.fenvalin.kore.bosses;

import java.util.List;

/**
 * Phase is what happens to the boss when it passes a percentage of its health
 *
 * See Attack and Boss for more info.
 */
public class Phase
{
    private List<Attack> attacks;
    private boolean immuneToArrows;
    private boolean immuneToPhysical;
    private int beginning;
    private int ending;
    private double kbres;
    private double moveSpeed;
    private double attackDamage;
    private int attackFrequency;
    /**
     * The parameter order differs from the field order: attackDamage comes before kbres and
     * moveSpeed, so callers must pass arguments in this order.
     */
    public Phase(List<Attack> attacks, boolean immuneToArrows, boolean immuneToPhysical, int beginning, int ending, double attackDamage, double kbres, double moveSpeed, int attackFrequency)
    {
        this.attacks = attacks;
        this.immuneToArrows = immuneToArrows;
        this.immuneToPhysical = immuneToPhysical;
        this.beginning = beginning;
        this.ending = ending;
        this.kbres = kbres;
        this.moveSpeed = moveSpeed;
        this.attackDamage = attackDamage;
        this.attackFrequency = attackFrequency;
    }

    public boolean isImmuneToArrows()
    {
        return immuneToArrows;
    }
    public boolean isImmuneToPhysical()
    {
        return immuneToPhysical;
    }
    /**
     * This returns the stored list itself rather than a copy, so any change a caller makes to it
     * changes this phase's attacks.
     */
    public List<Attack> getAttacks()
    {
        return attacks;
    }
    public int getBeginning()
    {
        return beginning;
    }
    public int getEnding()
    {
        return ending;
    }
    public double getKbres()
    {
        return kbres;
    }
    public double getMoveSpeed()
    {
        return moveSpeed;
    }
    public double getAttackDamage()
    {
        return attackDamage;
    }
    public int getAttackFrequency()
    {
        return attackFrequency;
    }

}
