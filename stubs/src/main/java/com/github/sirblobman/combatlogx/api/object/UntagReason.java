// Stand-in for the CombatLogX 11 API (com.github.sirblobman.combatlogx.api.object.UntagReason): only what FactionsKore uses.
package com.github.sirblobman.combatlogx.api.object;

/** Why a player leaves combat. */
public enum UntagReason {
    EXPIRE
}
