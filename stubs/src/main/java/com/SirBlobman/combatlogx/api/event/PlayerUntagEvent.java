// Stand-in for the CombatLogX 10 API (com.SirBlobman.combatlogx.api.event.PlayerUntagEvent): only what FactionsKore uses.
package com.SirBlobman.combatlogx.api.event;

public class PlayerUntagEvent {
    /** Why a player leaves combat. */
    public enum UntagReason {
        EXPIRE
    }
}
