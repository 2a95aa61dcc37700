// Stand-in for the Elysian Factions API (com.elysianpvp.factions.factory.factions.Faction): only the members FactionsKore calls.
package com.elysianpvp.factions.factory.factions;

import com.elysianpvp.factions.permission.role.FactionRole;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class Faction {
    private final UUID uniqueId;
    private final String tag;
    private final List<FactionMember> members = new CopyOnWriteArrayList<>();
    private final Shield shield = new Shield();

    public Faction(UUID uniqueId, String tag) {
        this.uniqueId = uniqueId;
        this.tag = tag;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public String getTag() {
        return tag;
    }

    public Shield getShield() {
        return shield;
    }

    public void addMember(FactionMember member) {
        members.add(member);
    }

    List<FactionMember> getMembers() {
        return members;
    }

    public List<FactionMember> getMembersWithRole(FactionRole role) {
        return members.stream().filter(member -> member.getRole() == role).collect(Collectors.toList());
    }

    /** The faction's shield against raids. */
    public static class Shield {
        private long protectedUntil;

        public boolean isProtectionActive() {
            return protectedUntil > System.currentTimeMillis();
        }
    }
}
