/*
 * Tests faction map points through console commands and the points placeholder. The @BeforeAll
 * setup runs once, so both tests share the same factions: Alpha for ann, Beta for bob, and cal
 * without a faction. Each test sets or gives points and then reads them back through the command
 * reply and the placeholder.
 */
package com.fenvalin.kore.economy;

import me.clip.placeholderapi.PlaceholderAPI;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * points: admins keep map points per faction with /points set|give|get, shown by %kore_points_fpoints%.
 */
class PointsTest extends EconomyTest {

    @BeforeAll
    static void factions() {
        // ann and bob each create a faction, and cal joins without one so the placeholder can be
        // checked for a factionless player.
        run("join ann", "as ann /f create Alpha", "join bob", "as bob /f create Beta", "join cal");
    }

    static String points(String player) {
        // The placeholder resolves against the player's own faction.
        return PlaceholderAPI.setPlaceholders(player(player), "%kore_points_fpoints%");
    }

    @Test
    void adminsSetAndGivePointsThatThePlaceholderShows() {
        assertPrinted(run("points set Alpha 10"), "Set alpha's map points to 10.");
        // The lowercase name still finds Alpha, and the give and set replies print the name in
        // lower case while get prints it as created.
        assertPrinted(run("points give alpha 5"), "Gave alpha 5 map points.");
        // The set value plus the given amount, 10 + 5, makes 15.
        assertPrinted(run("points get Alpha"), "Alpha has 15 map points.");
        assertEquals("15", points("ann"));
        // A player without a faction reads 0 rather than an empty string.
        assertEquals("0", points("cal"));
    }

    @Test
    void aGiveWithoutPointsShowsTheHelpAndChangesNothing() {
        run("points set Beta 7");
        assertPrinted(run("points give Beta"), "/points give (faction) (point)");
        // Beta still holds the 7 set above, because the give that has no amount was refused.
        assertEquals("7", points("bob"));
    }
}
