package com.fenvalin.kore.object;

/**
 * A range of whole numbers that the loot of a stacked entity is drawn from, per material.
 * Nothing reads it yet: the loot tables are filled by the mob stacking expansion.
 */
public class RandIntRange {
}
