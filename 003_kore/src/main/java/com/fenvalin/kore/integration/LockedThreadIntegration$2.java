/*
 * Builds three lookup tables for the Factions join reason, the Factions leave reason and
 * TranslatedRelation, each indexed by a constant's ordinal and holding a case number from 1
 * upward. The static initializer fills caseIndexes first and then copies values out of it into
 * each table, so all three tables are complete once the class has loaded. Any constant not written
 * keeps 0.
 */
package com.fenvalin.kore.integration;

import com.fenvalin.kore.object.TranslatedRelation;
import com.massivecraft.factions.event.FPlayerJoinEvent;
import com.massivecraft.factions.event.FPlayerLeaveEvent;

class LockedThreadIntegration$2 {
    /**
     * Indexed by PlayerJoinReason ordinal: CREATE, COMMAND and LEADER read 1, 2 and 3, and any
     * other reason reads 0.
     */
    static final int[] $SwitchMap$com$massivecraft$factions$event$FPlayerJoinEvent$PlayerJoinReason;
    /**
     * Indexed by PlayerLeaveReason ordinal: DISBAND, LEAVE, RESET and JOINOTHER read 1 to 4.
     */
    static final int[] $SwitchMap$com$massivecraft$factions$event$FPlayerLeaveEvent$PlayerLeaveReason;
    /**
     * Indexed by TranslatedRelation ordinal: MEMBER, ENEMY, NEUTRAL, ALLY and TRUCE read 1 to 5.
     */
    static final int[] $SwitchMap$com$fenvalin$kore$object$TranslatedRelation;
    /**
     * Shared source of case numbers, where entry i holds i + 1. Every table reads from index 0 up,
     * so numbering restarts at 1 in each table.
     */
    private static int[] caseIndexes;

    // Each entry is skipped when the constant is missing from the loaded version.
    static {
        // Must run before any table is filled. The try blocks catch only NoSuchFieldError, so
        // reading a null caseIndexes would throw NullPointerException and fail class
        // initialization.
        initCaseIndexes();
        // The array is sized from the enum as loaded at run time, so the ordinal of any constant
        // that resolves is in range.
        $SwitchMap$com$fenvalin$kore$object$TranslatedRelation = new int[TranslatedRelation.values().length];
        try {
            $SwitchMap$com$fenvalin$kore$object$TranslatedRelation[TranslatedRelation.MEMBER.ordinal()] = LockedThreadIntegration$2.caseIndexes[0];
        } catch (NoSuchFieldError e) {
        }
        try {
            // For example, ENEMY takes caseIndexes[1], which is 2, so a lookup at ENEMY's ordinal
            // yields 2.
            $SwitchMap$com$fenvalin$kore$object$TranslatedRelation[TranslatedRelation.ENEMY.ordinal()] = LockedThreadIntegration$2.caseIndexes[1];
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$fenvalin$kore$object$TranslatedRelation[TranslatedRelation.NEUTRAL.ordinal()] = LockedThreadIntegration$2.caseIndexes[2];
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$fenvalin$kore$object$TranslatedRelation[TranslatedRelation.ALLY.ordinal()] = LockedThreadIntegration$2.caseIndexes[3];
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$fenvalin$kore$object$TranslatedRelation[TranslatedRelation.TRUCE.ordinal()] = LockedThreadIntegration$2.caseIndexes[4];
        } catch (NoSuchFieldError e) {
        }
        // Numbering starts again at caseIndexes[0] here, so DISBAND gets 1, the same number MEMBER
        // got above.
        $SwitchMap$com$massivecraft$factions$event$FPlayerLeaveEvent$PlayerLeaveReason = new int[FPlayerLeaveEvent.PlayerLeaveReason.values().length];
        try {
            LockedThreadIntegration$2.$SwitchMap$com$massivecraft$factions$event$FPlayerLeaveEvent$PlayerLeaveReason[FPlayerLeaveEvent.PlayerLeaveReason.DISBAND.ordinal()] = LockedThreadIntegration$2.caseIndexes[0];
        } catch (NoSuchFieldError e) {
        }
        try {
            LockedThreadIntegration$2.$SwitchMap$com$massivecraft$factions$event$FPlayerLeaveEvent$PlayerLeaveReason[FPlayerLeaveEvent.PlayerLeaveReason.LEAVE.ordinal()] = LockedThreadIntegration$2.caseIndexes[1];
        } catch (NoSuchFieldError e) {
        }
        try {
            LockedThreadIntegration$2.$SwitchMap$com$massivecraft$factions$event$FPlayerLeaveEvent$PlayerLeaveReason[FPlayerLeaveEvent.PlayerLeaveReason.RESET.ordinal()] = LockedThreadIntegration$2.caseIndexes[2];
        } catch (NoSuchFieldError e) {
        }
        try {
            LockedThreadIntegration$2.$SwitchMap$com$massivecraft$factions$event$FPlayerLeaveEvent$PlayerLeaveReason[FPlayerLeaveEvent.PlayerLeaveReason.JOINOTHER.ordinal()] = LockedThreadIntegration$2.caseIndexes[3];
        } catch (NoSuchFieldError e) {
        }
        // Only the first three case numbers are used in this table.
        $SwitchMap$com$massivecraft$factions$event$FPlayerJoinEvent$PlayerJoinReason = new int[FPlayerJoinEvent.PlayerJoinReason.values().length];
        try {
            LockedThreadIntegration$2.$SwitchMap$com$massivecraft$factions$event$FPlayerJoinEvent$PlayerJoinReason[FPlayerJoinEvent.PlayerJoinReason.CREATE.ordinal()] = LockedThreadIntegration$2.caseIndexes[0];
        } catch (NoSuchFieldError e) {
        }
        try {
            LockedThreadIntegration$2.$SwitchMap$com$massivecraft$factions$event$FPlayerJoinEvent$PlayerJoinReason[FPlayerJoinEvent.PlayerJoinReason.COMMAND.ordinal()] = LockedThreadIntegration$2.caseIndexes[1];
        } catch (NoSuchFieldError e) {
        }
        try {
            LockedThreadIntegration$2.$SwitchMap$com$massivecraft$factions$event$FPlayerJoinEvent$PlayerJoinReason[FPlayerJoinEvent.PlayerJoinReason.LEADER.ordinal()] = LockedThreadIntegration$2.caseIndexes[2];
        } catch (NoSuchFieldError e) {
        }
    }

    /**
     * Fills indexes 0 to 4 with 1 to 5. A length of 5 covers the largest table here,
     * TranslatedRelation, so no read goes past index 4.
     */
    private static void initCaseIndexes() {
        caseIndexes = new int[5];
        caseIndexes[0] = 1;
        caseIndexes[1] = 2;
        caseIndexes[2] = 3;
        caseIndexes[3] = 4;
        caseIndexes[4] = 5;
    }
}
