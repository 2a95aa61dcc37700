package com.fenvalin.nms.struct;

/**
 * A hand of a player.
 */
public enum Hand {
    MAIN, OFF_HAND
}
