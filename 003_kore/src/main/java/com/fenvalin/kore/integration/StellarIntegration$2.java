/*
 * Builds four lookup tables that turn an enum constant's ordinal into a small case number: for
 * PlayerJoinReason, PlayerLeaveReason, TranslatedRole and TranslatedRelation. The static
 * initializer runs once, on first use of the class. It first fills the private switchCodes array.
 * It then sizes each table to its enum's values().length and writes a code at each listed
 * constant's ordinal. The tables are package-private, so other classes in the package can index
 * them with a constant's ordinal() and branch on the int they get back.
 */
package com.fenvalin.kore.integration;

import com.fenvalin.kore.object.TranslatedRelation;
import com.fenvalin.kore.object.TranslatedRole;
import com.massivecraft.factions.event.FPlayerJoinEvent;
import com.massivecraft.factions.event.FPlayerLeaveEvent;

/**
 * Ordinal-to-case lookup tables for the enum switches in {@link StellarIntegration}.
 */
class StellarIntegration$2 {
    /**
     * Has one slot per PlayerJoinReason constant. Only CREATE, COMMAND and LEADER receive codes;
     * any other slot keeps the int default 0.
     */
    static final int[] $SwitchMap$com$massivecraft$factions$event$FPlayerJoinEvent$PlayerJoinReason;
    static final int[] $SwitchMap$com$massivecraft$factions$event$FPlayerLeaveEvent$PlayerLeaveReason;
    static final int[] $SwitchMap$com$fenvalin$kore$object$TranslatedRole;
    static final int[] $SwitchMap$com$fenvalin$kore$object$TranslatedRelation;
    /**
     * Holds the five case codes that all four tables draw from. It stays null until
     * initSwitchCodes runs, so it must be filled before any table entry is written.
     */
    private static int[] switchCodes;

    static {
        // Must come first because every assignment below reads switchCodes. Called later, class
        // initialization would fail with a NullPointerException.
        initSwitchCodes();
        // Sizing by values().length of the enum loaded at run time keeps every ordinal in range.
        // Indexing by ordinal() rather than a fixed position keeps entries correct if the
        // constants are reordered.
        $SwitchMap$com$fenvalin$kore$object$TranslatedRelation = new int[TranslatedRelation.values().length];
        // A constant missing from the loaded enum is skipped.
        try {
            // MEMBER gets switchCodes[0], which is " ".length(), so 1; ENEMY then gets 2 and
            // NEUTRAL 3.
            $SwitchMap$com$fenvalin$kore$object$TranslatedRelation[TranslatedRelation.MEMBER.ordinal()] = StellarIntegration$2.switchCodes[0];
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$fenvalin$kore$object$TranslatedRelation[TranslatedRelation.ENEMY.ordinal()] = StellarIntegration$2.switchCodes[1];
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$fenvalin$kore$object$TranslatedRelation[TranslatedRelation.NEUTRAL.ordinal()] = StellarIntegration$2.switchCodes[2];
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$fenvalin$kore$object$TranslatedRelation[TranslatedRelation.ALLY.ordinal()] = StellarIntegration$2.switchCodes[3];
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$fenvalin$kore$object$TranslatedRelation[TranslatedRelation.TRUCE.ordinal()] = StellarIntegration$2.switchCodes[4];
        } catch (NoSuchFieldError e) {
        }
        // Roles reuse the same five codes in the same order, so RECRUIT and MEMBER both get 1.
        // Each enum has its own array, so equal codes never collide.
        $SwitchMap$com$fenvalin$kore$object$TranslatedRole = new int[TranslatedRole.values().length];
        try {
            $SwitchMap$com$fenvalin$kore$object$TranslatedRole[TranslatedRole.RECRUIT.ordinal()] = StellarIntegration$2.switchCodes[0];
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$fenvalin$kore$object$TranslatedRole[TranslatedRole.NORMAL.ordinal()] = StellarIntegration$2.switchCodes[1];
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$fenvalin$kore$object$TranslatedRole[TranslatedRole.MODERATOR.ordinal()] = StellarIntegration$2.switchCodes[2];
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$fenvalin$kore$object$TranslatedRole[TranslatedRole.COLEADER.ordinal()] = StellarIntegration$2.switchCodes[3];
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$fenvalin$kore$object$TranslatedRole[TranslatedRole.ADMIN.ordinal()] = StellarIntegration$2.switchCodes[4];
        } catch (NoSuchFieldError e) {
        }
        // Leave reasons take codes from switchCodes[0] through [3]: DISBAND 1, LEAVE 2, RESET 3,
        // then JOINOTHER.
        $SwitchMap$com$massivecraft$factions$event$FPlayerLeaveEvent$PlayerLeaveReason = new int[FPlayerLeaveEvent.PlayerLeaveReason.values().length];
        try {
            $SwitchMap$com$massivecraft$factions$event$FPlayerLeaveEvent$PlayerLeaveReason[FPlayerLeaveEvent.PlayerLeaveReason.DISBAND.ordinal()] = StellarIntegration$2.switchCodes[0];
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$massivecraft$factions$event$FPlayerLeaveEvent$PlayerLeaveReason[FPlayerLeaveEvent.PlayerLeaveReason.LEAVE.ordinal()] = StellarIntegration$2.switchCodes[1];
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$massivecraft$factions$event$FPlayerLeaveEvent$PlayerLeaveReason[FPlayerLeaveEvent.PlayerLeaveReason.RESET.ordinal()] = StellarIntegration$2.switchCodes[2];
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$massivecraft$factions$event$FPlayerLeaveEvent$PlayerLeaveReason[FPlayerLeaveEvent.PlayerLeaveReason.JOINOTHER.ordinal()] = StellarIntegration$2.switchCodes[3];
        } catch (NoSuchFieldError e) {
        }
        // Join reasons need only the first three codes: CREATE 1, COMMAND 2, LEADER 3.
        $SwitchMap$com$massivecraft$factions$event$FPlayerJoinEvent$PlayerJoinReason = new int[FPlayerJoinEvent.PlayerJoinReason.values().length];
        try {
            $SwitchMap$com$massivecraft$factions$event$FPlayerJoinEvent$PlayerJoinReason[FPlayerJoinEvent.PlayerJoinReason.CREATE.ordinal()] = StellarIntegration$2.switchCodes[0];
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$massivecraft$factions$event$FPlayerJoinEvent$PlayerJoinReason[FPlayerJoinEvent.PlayerJoinReason.COMMAND.ordinal()] = StellarIntegration$2.switchCodes[1];
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$massivecraft$factions$event$FPlayerJoinEvent$PlayerJoinReason[FPlayerJoinEvent.PlayerJoinReason.LEADER.ordinal()] = StellarIntegration$2.switchCodes[2];
        } catch (NoSuchFieldError e) {
        }
    }

    /**
     * Fills the five-slot code table. The first three entries are string lengths 1, 2 and 3; the
     * last two come from XOR expressions over hex constants.
     */
    private static void initSwitchCodes() {
        StellarIntegration$2.switchCodes = new int[5];
        StellarIntegration$2.switchCodes[0] = " ".length();
        StellarIntegration$2.switchCodes[1] = "  ".length();
        StellarIntegration$2.switchCodes[2] = "   ".length();
        StellarIntegration$2.switchCodes[3] = (0x7a ^ 0x7e);
        StellarIntegration$2.switchCodes[4] = (0x86 ^ 0x83);
    }
}
