/*
 * Holds one factions-top NPC's entity UUID together with the ranking placement, holder, leader and
 * worth it currently shows, and compares by all five values.
 */
package com.fenvalin.kore.topexpansion.object;

import java.util.Objects;
import java.util.UUID;

/**
 * An object representing an NPC for factions top.
 */
public class TopNPC {
    /** The entity's UUID. */
    private UUID npcUUID;

    //Values associated with NPC
    private int placement;
    private String currentHolder;
    private String currentLeader;
    private long currentWorth;

    /**
     * Arguments come as UUID, worth, holder, leader, then placement, which is not the field order,
     * so callers must match this sequence.
     */
    public TopNPC(UUID uuid, int currentWorth, String currentHolder,
                  String currentLeader, int placement) {
        this.placement = placement;
        this.currentHolder = currentHolder;
        this.currentLeader = currentLeader;
        // The int worth widens to the long field.
        this.currentWorth = currentWorth;
        npcUUID = uuid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TopNPC topNPC = (TopNPC) o;
        return placement == topNPC.placement && currentWorth == topNPC.currentWorth && Objects.equals(npcUUID, topNPC.npcUUID) && Objects.equals(currentHolder, topNPC.currentHolder) && Objects.equals(currentLeader, topNPC.currentLeader);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal NPCs always share a hash.
        return Objects.hash(npcUUID, placement, currentHolder, currentLeader, currentWorth);
    }
}
