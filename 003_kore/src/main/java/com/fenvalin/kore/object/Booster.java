/*
 * Holds one faction's booster: its type, multiplier and remaining seconds. After construction only
 * the remaining seconds can change.
 */
package com.fenvalin.kore.object;

import java.util.Objects;

import lombok.Getter;

public class Booster {
    @Getter
    private BoosterType boosterType;


    @Getter
    private double multiplier;

    @Getter
    private int secondsLeft;

    @Getter
    private String faction;

    public Booster(String faction, int secondsLeft, double multiplier, BoosterType boosterType) {

        this.boosterType = boosterType;
        this.multiplier = multiplier;
        this.secondsLeft = secondsLeft;
        this.faction = faction;

    }

    public void setSecondsLeft(int secondsLeft) {

        this.secondsLeft = secondsLeft;
    }

    // secondsLeft is deliberately not part of equality
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Booster booster = (Booster) o;
        // Double.compare counts NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // how hashCode hashes the boxed multiplier.
        return Double.compare(booster.multiplier, multiplier) == 0
                && boosterType == booster.boosterType
                && Objects.equals(faction, booster.faction);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so a booster keeps its hash when setSecondsLeft
        // changes its time, for example while it sits in a hash set.
        return Objects.hash(boosterType, multiplier, faction);
    }

}
