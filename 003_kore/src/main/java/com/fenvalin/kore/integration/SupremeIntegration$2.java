/*
 * Builds three ordinal-indexed lookup tables, for TranslatedRelation, PlayerLeaveReason and
 * PlayerJoinReason, mapping listed constants to small case numbers. The static initializer fills
 * switchCodes once, then allocates each table at its enum's size and stores a code at each listed
 * constant's ordinal. Any constant that is not listed, or is absent from the loaded enum, reads
 * back as 0.
 */
package com.fenvalin.kore.integration;

import com.fenvalin.kore.object.TranslatedRelation;
import com.massivecraft.factions.event.FPlayerJoinEvent;
import com.massivecraft.factions.event.FPlayerLeaveEvent;

/**
 * Ordinal-to-case lookup tables for the enum switches in {@link SupremeIntegration}.
 */
class SupremeIntegration$2 {
    /**
     * Only CREATE, COMMAND and LEADER are set in this array, to switchCodes[0], [1] and [2]. Every
     * other PlayerJoinReason slot reads 0.
     */
    static final int[] $SwitchMap$com$massivecraft$factions$event$FPlayerJoinEvent$PlayerJoinReason;
    static final int[] $SwitchMap$com$massivecraft$factions$event$FPlayerLeaveEvent$PlayerLeaveReason;
    static final int[] $SwitchMap$com$fenvalin$kore$object$TranslatedRelation;
    /**
     * Private source of the five codes, shared by all three tables. It is null until
     * initSwitchCodes assigns it.
     */
    private static int[] switchCodes;

    static {
        // Runs before any table is built, since each entry copies a value out of switchCodes.
        initSwitchCodes();
        // The length comes from the enum present at run time, so ordinal() is always a valid index
        // into this array.
        $SwitchMap$com$fenvalin$kore$object$TranslatedRelation = new int[TranslatedRelation.values().length];
        // A constant missing from the loaded enum is skipped.
        try {
            // Relations run in code order: MEMBER 1 (" ".length()), ENEMY 2, NEUTRAL 3, then ALLY
            // and TRUCE from slots 3 and 4.
            $SwitchMap$com$fenvalin$kore$object$TranslatedRelation[TranslatedRelation.MEMBER.ordinal()] = SupremeIntegration$2.switchCodes[0];
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$fenvalin$kore$object$TranslatedRelation[TranslatedRelation.ENEMY.ordinal()] = SupremeIntegration$2.switchCodes[1];
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$fenvalin$kore$object$TranslatedRelation[TranslatedRelation.NEUTRAL.ordinal()] = SupremeIntegration$2.switchCodes[2];
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$fenvalin$kore$object$TranslatedRelation[TranslatedRelation.ALLY.ordinal()] = SupremeIntegration$2.switchCodes[3];
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$fenvalin$kore$object$TranslatedRelation[TranslatedRelation.TRUCE.ordinal()] = SupremeIntegration$2.switchCodes[4];
        } catch (NoSuchFieldError e) {
        }
        // The four leave reasons reuse codes 0 to 3 from the relation table. Separate arrays keep
        // DISBAND and MEMBER both at 1 without conflict.
        $SwitchMap$com$massivecraft$factions$event$FPlayerLeaveEvent$PlayerLeaveReason = new int[FPlayerLeaveEvent.PlayerLeaveReason.values().length];
        try {
            $SwitchMap$com$massivecraft$factions$event$FPlayerLeaveEvent$PlayerLeaveReason[FPlayerLeaveEvent.PlayerLeaveReason.DISBAND.ordinal()] = SupremeIntegration$2.switchCodes[0];
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$massivecraft$factions$event$FPlayerLeaveEvent$PlayerLeaveReason[FPlayerLeaveEvent.PlayerLeaveReason.LEAVE.ordinal()] = SupremeIntegration$2.switchCodes[1];
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$massivecraft$factions$event$FPlayerLeaveEvent$PlayerLeaveReason[FPlayerLeaveEvent.PlayerLeaveReason.RESET.ordinal()] = SupremeIntegration$2.switchCodes[2];
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$massivecraft$factions$event$FPlayerLeaveEvent$PlayerLeaveReason[FPlayerLeaveEvent.PlayerLeaveReason.JOINOTHER.ordinal()] = SupremeIntegration$2.switchCodes[3];
        } catch (NoSuchFieldError e) {
        }
        // Join reasons take only the first three codes, so CREATE reads 1 and LEADER reads 3.
        $SwitchMap$com$massivecraft$factions$event$FPlayerJoinEvent$PlayerJoinReason = new int[FPlayerJoinEvent.PlayerJoinReason.values().length];
        try {
            $SwitchMap$com$massivecraft$factions$event$FPlayerJoinEvent$PlayerJoinReason[FPlayerJoinEvent.PlayerJoinReason.CREATE.ordinal()] = SupremeIntegration$2.switchCodes[0];
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$massivecraft$factions$event$FPlayerJoinEvent$PlayerJoinReason[FPlayerJoinEvent.PlayerJoinReason.COMMAND.ordinal()] = SupremeIntegration$2.switchCodes[1];
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$massivecraft$factions$event$FPlayerJoinEvent$PlayerJoinReason[FPlayerJoinEvent.PlayerJoinReason.LEADER.ordinal()] = SupremeIntegration$2.switchCodes[2];
        } catch (NoSuchFieldError e) {
        }
    }

    /**
     * Allocates exactly five slots, matching the highest index read above, switchCodes[4]. Slots 0
     * to 2 hold 1, 2 and 3 from string lengths.
     */
    private static void initSwitchCodes() {
        SupremeIntegration$2.switchCodes = new int[5];
        SupremeIntegration$2.switchCodes[0] = " ".length();
        SupremeIntegration$2.switchCodes[1] = "  ".length();
        SupremeIntegration$2.switchCodes[2] = "   ".length();
        SupremeIntegration$2.switchCodes[3] = (0xc4 ^ 0xc0);
        SupremeIntegration$2.switchCodes[4] = (0x6b ^ 0x6e);
    }
}
