/*
 * Builds three static lookup tables, filled once when the class initializes. Each table is indexed
 * by an enum constant's ordinal() and holds a case number from 1 up for each listed constant, or 0
 * for any constant not listed. A switch can then branch on table[value.ordinal()] against fixed
 * numbers, whatever order the enum's constants are declared in. Each assignment is wrapped so that
 * a constant missing at run time leaves its slot at 0 instead of failing class initialization.
 */
package com.fenvalin.kore.integration;

import com.fenvalin.kore.object.TranslatedRelation;
import com.massivecraft.factions.event.FPlayerJoinEvent;
import com.massivecraft.factions.event.FPlayerLeaveEvent;

/**
 * Ordinal lookup tables for the enum switches in AtlasIntegration.
 */
class AtlasIntegration$2 {
    /**
     * Maps CREATE to 1, COMMAND to 2 and LEADER to 3; every other join reason reads 0.
     */
    static final int[] $SwitchMap$com$massivecraft$factions$event$FPlayerJoinEvent$PlayerJoinReason;
    /**
     * Maps DISBAND to 1, LEAVE to 2, RESET to 3 and JOINOTHER to 4.
     */
    static final int[] $SwitchMap$com$massivecraft$factions$event$FPlayerLeaveEvent$PlayerLeaveReason;
    static final int[] $SwitchMap$com$fenvalin$kore$object$TranslatedRelation;

    static {
        // Sized to values().length so every ordinal has a slot; for example, if MEMBER's ordinal
        // is 0, then slot 0 ends up holding 1.
        $SwitchMap$com$fenvalin$kore$object$TranslatedRelation = new int[TranslatedRelation.values().length];
        try {
            $SwitchMap$com$fenvalin$kore$object$TranslatedRelation[TranslatedRelation.MEMBER.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$fenvalin$kore$object$TranslatedRelation[TranslatedRelation.ENEMY.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$fenvalin$kore$object$TranslatedRelation[TranslatedRelation.NEUTRAL.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$fenvalin$kore$object$TranslatedRelation[TranslatedRelation.ALLY.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$fenvalin$kore$object$TranslatedRelation[TranslatedRelation.TRUCE.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$com$massivecraft$factions$event$FPlayerLeaveEvent$PlayerLeaveReason = new int[FPlayerLeaveEvent.PlayerLeaveReason.values().length];
        try {
            $SwitchMap$com$massivecraft$factions$event$FPlayerLeaveEvent$PlayerLeaveReason[FPlayerLeaveEvent.PlayerLeaveReason.DISBAND.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$massivecraft$factions$event$FPlayerLeaveEvent$PlayerLeaveReason[FPlayerLeaveEvent.PlayerLeaveReason.LEAVE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$massivecraft$factions$event$FPlayerLeaveEvent$PlayerLeaveReason[FPlayerLeaveEvent.PlayerLeaveReason.RESET.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$massivecraft$factions$event$FPlayerLeaveEvent$PlayerLeaveReason[FPlayerLeaveEvent.PlayerLeaveReason.JOINOTHER.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$com$massivecraft$factions$event$FPlayerJoinEvent$PlayerJoinReason = new int[FPlayerJoinEvent.PlayerJoinReason.values().length];
        try {
            $SwitchMap$com$massivecraft$factions$event$FPlayerJoinEvent$PlayerJoinReason[FPlayerJoinEvent.PlayerJoinReason.CREATE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$massivecraft$factions$event$FPlayerJoinEvent$PlayerJoinReason[FPlayerJoinEvent.PlayerJoinReason.COMMAND.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            // The last table filled; slot values depend only on this listing order, not on
            // ordinals.
            $SwitchMap$com$massivecraft$factions$event$FPlayerJoinEvent$PlayerJoinReason[FPlayerJoinEvent.PlayerJoinReason.LEADER.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }
}
