package com.fenvalin.nms.struct;

/**
 * An attribute of a living entity.
 */
public enum EntityAttribute {
    ATTACK_DAMAGE, MOVEMENT_SPEED, KB_RESISTANCE
}
