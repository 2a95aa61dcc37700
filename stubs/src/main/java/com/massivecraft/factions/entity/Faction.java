// Stand-in for the MassiveCore Factions API (com.massivecraft.factions.entity.Faction): a faction with its relations, permissions, money and power, in memory.
package com.massivecraft.factions.entity;

import com.massivecraft.factions.Rel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.entity.Player;

public class Faction {
    private final String id;
    private final String name;
    private final Map<String, Rel> relationWishes = new HashMap<>();
    private final Map<String, Set<Rel>> permitted = new HashMap<>();
    private double money;
    private double powerBoost;

    Faction(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isNone() {
        return this == FactionColl.get().getNone();
    }

    /** @return false for the wilderness, the safezone and the warzone */
    public boolean isNormal() {
        return !isNone() && this != FactionColl.get().getSafezone() && this != FactionColl.get().getWarzone();
    }

    public List<MPlayer> getMPlayers() {
        return isNone() ? List.of() : MPlayer.getAll().stream().filter(mPlayer -> mPlayer.getFaction() == this).collect(Collectors.toList());
    }

    public List<Player> getOnlinePlayers() {
        return getMPlayers().stream().map(MPlayer::getPlayer).filter(Objects::nonNull).collect(Collectors.toList());
    }

    public MPlayer getLeader() {
        return getMPlayers().stream().filter(mPlayer -> mPlayer.getRole() == Rel.LEADER).findFirst().orElse(null);
    }

    public void setRelationWish(Faction other, Rel rel) {
        relationWishes.put(other.getId(), rel);
    }

    /** @return MEMBER to itself, NEUTRAL with system factions, else the less friendly of both wishes */
    public Rel getRelationTo(Faction other) {
        if (other == this && isNormal())
            return Rel.MEMBER;
        if (!isNormal() || !other.isNormal())
            return Rel.NEUTRAL;
        Rel mine = relationWishes.getOrDefault(other.getId(), Rel.NEUTRAL);
        Rel theirs = other.relationWishes.getOrDefault(id, Rel.NEUTRAL);
        return mine.ordinal() > theirs.ordinal() ? mine : theirs;
    }

    public void setRelationPermitted(String perm, Rel rel, boolean permitted) {
        Set<Rel> rels = this.permitted.computeIfAbsent(perm.toLowerCase(), p -> new HashSet<>());
        if (permitted)
            rels.add(rel);
        else
            rels.remove(rel);
    }

    /** @return true if the player may use the permission (e.g. "build") in this faction's land */
    public boolean isPermitted(String perm, MPlayer mPlayer) {
        if (isNone())
            return true;
        if (!isNormal())
            return false;
        Rel rel = getRelationTo(mPlayer.getFaction());
        return rel == Rel.MEMBER || permitted.getOrDefault(perm.toLowerCase(), Set.of()).contains(rel);
    }

    public double getMoney() {
        return money;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    /**
     * The boost is stored but never read here, unlike Factions, where it adds to the faction's
     * power.
     */
    public void setPowerBoost(double powerBoost) {
        this.powerBoost = powerBoost;
    }
}
