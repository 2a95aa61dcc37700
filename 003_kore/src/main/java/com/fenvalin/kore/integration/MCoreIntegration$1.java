/*
 * Builds four lookup tables, for the Factions Rel, membership change reason and chunk change type
 * enums and for TranslatedRelation. Each table is indexed by a constant's ordinal and holds a case
 * number starting at 1. The static initializer fills caseIndexes first and then copies from it
 * into the tables in a fixed order. Once the class has loaded, every listed constant has its
 * number, and constants not listed, or absent at run time, read 0.
 */
package com.fenvalin.kore.integration;

import com.fenvalin.kore.object.TranslatedRelation;
import com.massivecraft.factions.Rel;
import com.massivecraft.factions.event.EventFactionsChunkChangeType;
import com.massivecraft.factions.event.EventFactionsMembershipChange;

class MCoreIntegration$1 {
    /**
     * Indexed by chunk change type ordinal: BUY, SELL, PILLAGE, NONE and CONQUER read 1 to 5.
     */
    static final int[] $SwitchMap$com$massivecraft$factions$event$EventFactionsChunkChangeType;
    /**
     * Indexed by membership change reason ordinal: CREATE, JOIN, KICK, LEAVE and DISBAND read 1 to
     * 5.
     */
    static final int[] $SwitchMap$com$massivecraft$factions$event$EventFactionsMembershipChange$MembershipChangeReason;
    /**
     * Indexed by TranslatedRelation ordinal: MEMBER, ENEMY, NEUTRAL, ALLY and TRUCE read 1 to 5.
     */
    static final int[] $SwitchMap$com$fenvalin$kore$object$TranslatedRelation;
    /**
     * Indexed by Rel ordinal. OFFICER through ENEMY read 1 to 9 in the order written below, not in
     * Rel's own ordinal order.
     */
    static final int[] $SwitchMap$com$massivecraft$factions$Rel;
    /**
     * Shared source of case numbers, where entry i holds i + 1. Every table starts reading at
     * index 0, so numbers repeat across tables.
     */
    private static int[] caseIndexes;

    // Each entry is skipped when the constant is missing from the loaded version.
    static {
        // Must come first. Only NoSuchFieldError is caught below, so a null caseIndexes would
        // throw NullPointerException and abort class initialization.
        initCaseIndexes();
        // The array is sized from Rel as loaded at run time, so any constant that resolves has an
        // ordinal inside it. Unwritten slots stay 0.
        $SwitchMap$com$massivecraft$factions$Rel = new int[Rel.values().length];
        try {
            $SwitchMap$com$massivecraft$factions$Rel[Rel.OFFICER.ordinal()] = MCoreIntegration$1.caseIndexes[0];
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$massivecraft$factions$Rel[Rel.COLEADER.ordinal()] = MCoreIntegration$1.caseIndexes[1];
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$massivecraft$factions$Rel[Rel.LEADER.ordinal()] = MCoreIntegration$1.caseIndexes[2];
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$massivecraft$factions$Rel[Rel.MEMBER.ordinal()] = MCoreIntegration$1.caseIndexes[3];
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$massivecraft$factions$Rel[Rel.RECRUIT.ordinal()] = MCoreIntegration$1.caseIndexes[4];
        } catch (NoSuchFieldError e) {
        }
        try {
            // For example, TRUCE takes caseIndexes[5], which is 6, so the slot at TRUCE's ordinal
            // holds 6.
            $SwitchMap$com$massivecraft$factions$Rel[Rel.TRUCE.ordinal()] = MCoreIntegration$1.caseIndexes[5];
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$massivecraft$factions$Rel[Rel.ALLY.ordinal()] = MCoreIntegration$1.caseIndexes[6];
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$massivecraft$factions$Rel[Rel.NEUTRAL.ordinal()] = MCoreIntegration$1.caseIndexes[7];
        } catch (NoSuchFieldError e) {
        }
        try {
            // ENEMY reads the last entry, caseIndexes[8], which is 9. This is why caseIndexes
            // needs all nine entries.
            $SwitchMap$com$massivecraft$factions$Rel[Rel.ENEMY.ordinal()] = MCoreIntegration$1.caseIndexes[8];
        } catch (NoSuchFieldError e) {
        }
        // Numbering restarts at caseIndexes[0], so MEMBER here reads 1, the same value OFFICER
        // reads in the Rel table.
        $SwitchMap$com$fenvalin$kore$object$TranslatedRelation = new int[TranslatedRelation.values().length];
        try {
            MCoreIntegration$1.$SwitchMap$com$fenvalin$kore$object$TranslatedRelation[TranslatedRelation.MEMBER.ordinal()] = MCoreIntegration$1.caseIndexes[0];
        } catch (NoSuchFieldError e) {
        }
        try {
            MCoreIntegration$1.$SwitchMap$com$fenvalin$kore$object$TranslatedRelation[TranslatedRelation.ENEMY.ordinal()] = MCoreIntegration$1.caseIndexes[1];
        } catch (NoSuchFieldError e) {
        }
        try {
            MCoreIntegration$1.$SwitchMap$com$fenvalin$kore$object$TranslatedRelation[TranslatedRelation.NEUTRAL.ordinal()] = MCoreIntegration$1.caseIndexes[2];
        } catch (NoSuchFieldError e) {
        }
        try {
            MCoreIntegration$1.$SwitchMap$com$fenvalin$kore$object$TranslatedRelation[TranslatedRelation.ALLY.ordinal()] = MCoreIntegration$1.caseIndexes[3];
        } catch (NoSuchFieldError e) {
        }
        try {
            MCoreIntegration$1.$SwitchMap$com$fenvalin$kore$object$TranslatedRelation[TranslatedRelation.TRUCE.ordinal()] = MCoreIntegration$1.caseIndexes[4];
        } catch (NoSuchFieldError e) {
        }
        // Uses only the first five case numbers, so the values here are 1 to 5.
        $SwitchMap$com$massivecraft$factions$event$EventFactionsMembershipChange$MembershipChangeReason = new int[EventFactionsMembershipChange.MembershipChangeReason.values().length];
        try {
            MCoreIntegration$1.$SwitchMap$com$massivecraft$factions$event$EventFactionsMembershipChange$MembershipChangeReason[EventFactionsMembershipChange.MembershipChangeReason.CREATE.ordinal()] = MCoreIntegration$1.caseIndexes[0];
        } catch (NoSuchFieldError e) {
        }
        try {
            MCoreIntegration$1.$SwitchMap$com$massivecraft$factions$event$EventFactionsMembershipChange$MembershipChangeReason[EventFactionsMembershipChange.MembershipChangeReason.JOIN.ordinal()] = MCoreIntegration$1.caseIndexes[1];
        } catch (NoSuchFieldError e) {
        }
        try {
            MCoreIntegration$1.$SwitchMap$com$massivecraft$factions$event$EventFactionsMembershipChange$MembershipChangeReason[EventFactionsMembershipChange.MembershipChangeReason.KICK.ordinal()] = MCoreIntegration$1.caseIndexes[2];
        } catch (NoSuchFieldError e) {
        }
        try {
            MCoreIntegration$1.$SwitchMap$com$massivecraft$factions$event$EventFactionsMembershipChange$MembershipChangeReason[EventFactionsMembershipChange.MembershipChangeReason.LEAVE.ordinal()] = MCoreIntegration$1.caseIndexes[3];
        } catch (NoSuchFieldError e) {
        }
        try {
            MCoreIntegration$1.$SwitchMap$com$massivecraft$factions$event$EventFactionsMembershipChange$MembershipChangeReason[EventFactionsMembershipChange.MembershipChangeReason.DISBAND.ordinal()] = MCoreIntegration$1.caseIndexes[4];
        } catch (NoSuchFieldError e) {
        }
        // The chunk change types also take 1 to 5 from the first five entries.
        $SwitchMap$com$massivecraft$factions$event$EventFactionsChunkChangeType = new int[EventFactionsChunkChangeType.values().length];
        try {
            MCoreIntegration$1.$SwitchMap$com$massivecraft$factions$event$EventFactionsChunkChangeType[EventFactionsChunkChangeType.BUY.ordinal()] = MCoreIntegration$1.caseIndexes[0];
        } catch (NoSuchFieldError e) {
        }
        try {
            MCoreIntegration$1.$SwitchMap$com$massivecraft$factions$event$EventFactionsChunkChangeType[EventFactionsChunkChangeType.SELL.ordinal()] = MCoreIntegration$1.caseIndexes[1];
        } catch (NoSuchFieldError e) {
        }
        try {
            MCoreIntegration$1.$SwitchMap$com$massivecraft$factions$event$EventFactionsChunkChangeType[EventFactionsChunkChangeType.PILLAGE.ordinal()] = MCoreIntegration$1.caseIndexes[2];
        } catch (NoSuchFieldError e) {
        }
        try {
            // NONE still gets its own number, 4, so it reads differently from a constant that is
            // not written at all, which reads 0.
            MCoreIntegration$1.$SwitchMap$com$massivecraft$factions$event$EventFactionsChunkChangeType[EventFactionsChunkChangeType.NONE.ordinal()] = MCoreIntegration$1.caseIndexes[3];
        } catch (NoSuchFieldError e) {
        }
        try {
            MCoreIntegration$1.$SwitchMap$com$massivecraft$factions$event$EventFactionsChunkChangeType[EventFactionsChunkChangeType.CONQUER.ordinal()] = MCoreIntegration$1.caseIndexes[4];
        } catch (NoSuchFieldError e) {
        }
    }

    /**
     * Fills indexes 0 to 8 with 1 to 9. The length 9 matches the Rel table, the largest here,
     * which reads up to index 8.
     */
    private static void initCaseIndexes() {
        caseIndexes = new int[9];
        caseIndexes[0] = 1;
        caseIndexes[1] = 2;
        caseIndexes[2] = 3;
        caseIndexes[3] = 4;
        caseIndexes[4] = 5;
        caseIndexes[5] = 6;
        caseIndexes[6] = 7;
        caseIndexes[7] = 8;
        caseIndexes[8] = 9;
    }
}
