/*
 * Builds three lookup tables that map TranslatedRelation, PlayerLeaveReason and PlayerJoinReason
 * constants, by ordinal, to small case numbers. On first use of the class, the static initializer
 * loads switchCodes, then creates each array at its enum's values().length and fills the listed
 * constants. The arrays are package-private statics, so they can be read by ordinal() from
 * elsewhere in the package.
 */
package com.fenvalin.kore.integration;

import com.fenvalin.kore.object.TranslatedRelation;
import com.massivecraft.factions.event.FPlayerJoinEvent;
import com.massivecraft.factions.event.FPlayerLeaveEvent;

/**
 * Ordinal-to-case lookup tables for the enum switches in {@link UUIDIntegration}.
 */
class UUIDIntegration$1 {
    /**
     * Three of the PlayerJoinReason slots are set, for CREATE, COMMAND and LEADER; the rest keep
     * the int default 0.
     */
    static final int[] $SwitchMap$com$massivecraft$factions$event$FPlayerJoinEvent$PlayerJoinReason;
    static final int[] $SwitchMap$com$massivecraft$factions$event$FPlayerLeaveEvent$PlayerLeaveReason;
    static final int[] $SwitchMap$com$fenvalin$kore$object$TranslatedRelation;
    /**
     * Shared source of the codes written into every table. It must be non-null before the first
     * table entry is assigned.
     */
    private static int[] switchCodes;

    static {
        // Fills switchCodes ahead of the table writes below, which would otherwise read a null
        // array.
        initSwitchCodes();
        // Taking the size from the loaded enum keeps every ordinal() index in bounds, even if the
        // enum grows.
        $SwitchMap$com$fenvalin$kore$object$TranslatedRelation = new int[TranslatedRelation.values().length];
        // A constant missing from the loaded enum is skipped.
        try {
            // MEMBER is stored as switchCodes[0], which equals 1. The following entries for ENEMY
            // and NEUTRAL hold 2 and 3.
            $SwitchMap$com$fenvalin$kore$object$TranslatedRelation[TranslatedRelation.MEMBER.ordinal()] = UUIDIntegration$1.switchCodes[0];
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$fenvalin$kore$object$TranslatedRelation[TranslatedRelation.ENEMY.ordinal()] = UUIDIntegration$1.switchCodes[1];
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$fenvalin$kore$object$TranslatedRelation[TranslatedRelation.NEUTRAL.ordinal()] = UUIDIntegration$1.switchCodes[2];
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$fenvalin$kore$object$TranslatedRelation[TranslatedRelation.ALLY.ordinal()] = UUIDIntegration$1.switchCodes[3];
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$fenvalin$kore$object$TranslatedRelation[TranslatedRelation.TRUCE.ordinal()] = UUIDIntegration$1.switchCodes[4];
        } catch (NoSuchFieldError e) {
        }
        // DISBAND, LEAVE and RESET map to 1, 2 and 3, and JOINOTHER takes switchCodes[3]. Other
        // leave reasons stay 0.
        $SwitchMap$com$massivecraft$factions$event$FPlayerLeaveEvent$PlayerLeaveReason = new int[FPlayerLeaveEvent.PlayerLeaveReason.values().length];
        try {
            $SwitchMap$com$massivecraft$factions$event$FPlayerLeaveEvent$PlayerLeaveReason[FPlayerLeaveEvent.PlayerLeaveReason.DISBAND.ordinal()] = UUIDIntegration$1.switchCodes[0];
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$massivecraft$factions$event$FPlayerLeaveEvent$PlayerLeaveReason[FPlayerLeaveEvent.PlayerLeaveReason.LEAVE.ordinal()] = UUIDIntegration$1.switchCodes[1];
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$massivecraft$factions$event$FPlayerLeaveEvent$PlayerLeaveReason[FPlayerLeaveEvent.PlayerLeaveReason.RESET.ordinal()] = UUIDIntegration$1.switchCodes[2];
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$massivecraft$factions$event$FPlayerLeaveEvent$PlayerLeaveReason[FPlayerLeaveEvent.PlayerLeaveReason.JOINOTHER.ordinal()] = UUIDIntegration$1.switchCodes[3];
        } catch (NoSuchFieldError e) {
        }
        // Only the first three codes are used for join reasons, giving CREATE 1, COMMAND 2 and
        // LEADER 3.
        $SwitchMap$com$massivecraft$factions$event$FPlayerJoinEvent$PlayerJoinReason = new int[FPlayerJoinEvent.PlayerJoinReason.values().length];
        try {
            $SwitchMap$com$massivecraft$factions$event$FPlayerJoinEvent$PlayerJoinReason[FPlayerJoinEvent.PlayerJoinReason.CREATE.ordinal()] = UUIDIntegration$1.switchCodes[0];
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$massivecraft$factions$event$FPlayerJoinEvent$PlayerJoinReason[FPlayerJoinEvent.PlayerJoinReason.COMMAND.ordinal()] = UUIDIntegration$1.switchCodes[1];
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$massivecraft$factions$event$FPlayerJoinEvent$PlayerJoinReason[FPlayerJoinEvent.PlayerJoinReason.LEADER.ordinal()] = UUIDIntegration$1.switchCodes[2];
        } catch (NoSuchFieldError e) {
        }
    }

    /**
     * Five slots cover indices 0 to 4 used by the relation table. String lengths supply 1, 2 and
     * 3, and XOR expressions supply the last two.
     */
    private static void initSwitchCodes() {
        UUIDIntegration$1.switchCodes = new int[5];
        UUIDIntegration$1.switchCodes[0] = " ".length();
        UUIDIntegration$1.switchCodes[1] = "  ".length();
        UUIDIntegration$1.switchCodes[2] = "   ".length();
        UUIDIntegration$1.switchCodes[3] = (0xc ^ 8);
        UUIDIntegration$1.switchCodes[4] = (0xa3 ^ 0xa6);
    }
}
