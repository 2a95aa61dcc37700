// Stand-in for the FactionsUUID API (com.massivecraft.factions.Faction): a faction with its members, relations, permissions, bank and TNT bank, in memory.
package com.massivecraft.factions;

import com.massivecraft.factions.perms.PermissibleAction;
import com.massivecraft.factions.struct.Relation;
import com.massivecraft.factions.struct.Role;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.entity.Player;

public class Faction {
    /** The power each member brings. */
    public static final double MEMBER_POWER = 10.0;

    private final String id;
    private String tag;
    private final Map<String, Relation> relationWishes = new HashMap<>();
    private final Map<Relation, Set<PermissibleAction>> permissions = new EnumMap<>(Relation.class);
    private double balance;
    private double powerBoost;
    private int tntBank;

    Faction(String id, String tag) {
        this.id = id;
        this.tag = tag;
    }

    public String getId() {
        return id;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public boolean isWilderness() {
        return id.equals("0");
    }

    public boolean isSafeZone() {
        return id.equals("-1");
    }

    public boolean isWarZone() {
        return id.equals("-2");
    }

    /** @return false for the wilderness, the safezone and the warzone */
    public boolean isNormal() {
        return !isWilderness() && !isSafeZone() && !isWarZone();
    }

    /** @return the members, none for a system faction */
    public Set<FPlayer> getFPlayers() {
        if (!isNormal())
            return Set.of();
        return FPlayers.getInstance().getAllFPlayers().stream()
                .filter(fPlayer -> fPlayer.getFactionId().equals(id)).collect(Collectors.toSet());
    }

    public List<Player> getOnlinePlayers() {
        return getFPlayers().stream().filter(FPlayer::isOnline).map(FPlayer::getPlayer).collect(Collectors.toList());
    }

    /** @return the member with the role ADMIN, or null */
    public FPlayer getFPlayerAdmin() {
        return getFPlayers().stream().filter(fPlayer -> fPlayer.getRole() == Role.ADMIN).findFirst().orElse(null);
    }

    public Relation getRelationWish(Faction other) {
        return relationWishes.getOrDefault(other.getId(), Relation.NEUTRAL);
    }

    public void setRelationWish(Faction other, Relation relation) {
        if (relation == Relation.NEUTRAL)
            relationWishes.remove(other.getId());
        else
            relationWishes.put(other.getId(), relation);
    }

    /**
     * An enemy wish alone makes enemies; truce and ally need both factions to wish it.
     *
     * @return MEMBER to itself, NEUTRAL to and from system factions, else the less friendly of both wishes
     */
    public Relation getRelationTo(Faction other) {
        if (!isNormal() || !other.isNormal())
            return Relation.NEUTRAL;
        if (other == this)
            return Relation.MEMBER;
        Relation mine = getRelationWish(other);
        Relation theirs = other.getRelationWish(this);
        return mine.ordinal() < theirs.ordinal() ? mine : theirs;
    }

    public void setPermission(Relation relation, PermissibleAction action, boolean allowed) {
        Set<PermissibleAction> allowedActions = permissions.computeIfAbsent(relation, r -> EnumSet.noneOf(PermissibleAction.class));
        if (allowed)
            allowedActions.add(action);
        else
            allowedActions.remove(action);
    }

    /**
     * @return true if the player may do the action in this faction's land: anyone in the wilderness,
     * nobody in the safezone and warzone, members in their own land, others as the faction's permissions allow
     */
    public boolean hasAccess(FPlayer fPlayer, PermissibleAction action) {
        if (isWilderness())
            return true;
        if (!isNormal())
            return false;
        Relation relation = getRelationTo(fPlayer.getFaction());
        return relation == Relation.MEMBER || permissions.getOrDefault(relation, Set.of()).contains(action);
    }

    /** @return the money in the faction's bank */
    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public double getPower() {
        return getFPlayers().size() * MEMBER_POWER + powerBoost;
    }

    public void setPowerBoost(double powerBoost) {
        this.powerBoost = powerBoost;
    }

    /** @return the TNT in the faction's TNT bank */
    public int getTntBank() {
        return tntBank;
    }

    public void setTntBank(int tntBank) {
        this.tntBank = tntBank;
    }
}
