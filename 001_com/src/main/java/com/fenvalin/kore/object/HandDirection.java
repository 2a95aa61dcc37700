/*
 * Declares a closed set of exactly two direction constants.
 */
package com.fenvalin.kore.object;

public enum HandDirection {
    /**
     * Declaration order fixes ordinals and compareTo order: LEFT is 0, RIGHT is 1.
     */
    LEFT, RIGHT;
}
