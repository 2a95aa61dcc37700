/*
 * Tests the booster feature on the scripted economy server. Admins give booster items and players
 * use them, then the tests check the broadcasts, /booster list, the multiplied mob coins, XP and
 * drops, the PlaceholderAPI answers and the expiry. The shared setup makes every zombie give one
 * coin and disables the roster, then forms Alpha (ann, bob) and Delta (dot) and leaves cal without
 * a faction. Tests that need an untouched faction create their own and clear it, disband it or
 * leave it at the end. Config edits shorten boosters so that a wait can outlast them.
 */
package com.fenvalin.kore.economy;

import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * booster: booster items multiply the mob coins, XP and drops of a faction (or of everyone) for a time;
 * /booster list, admin give|clear.
 */
class BoosterTest extends EconomyTest {

    /** Zombies always give a coin, told at once; ann leads Alpha with bob, dot leads Delta, cal has no faction. */
    @BeforeAll
    static void players() throws Exception {
        // With a certain single coin per kill, a boosted gain shows as an exact number such as +2.
        aCoinForEveryZombie();
        // Anyone may join a faction.
        run("kore disable roster");
        for (String player : new String[]{"ann", "bob", "cal", "dot"})
            run("join " + player, "perm " + player + " factionskore.base.booster", "perm " + player + " factionskore.base.mobcoins");
        run("as ann /f create Alpha", "as bob /f join Alpha", "as dot /f create Delta");
    }

    /**
     * Spawns a zombie where the killer stands, deals it 20 damage credited to the killer, and
     * returns every printed line so kill messages and drops can be asserted.
     */
    static List<String> killZombie(String killer) {
        World world = server.getDefaultWorld();
        Location at = player(killer).getLocation();
        int id = world.spawnEntity(at, EntityType.ZOMBIE).getEntityId();
        return run("damage " + id + " 20 by " + killer);
    }

    @Test
    void aFactionBoosterDoublesItsMembersMobCoins() {
        List<String> given = run("booster give ann mobcoins");
        assertPrinted(given, "Gave ann 1 mobcoins booster(s)!");
        assertPrinted(given, "[to ann] You have been given a Mob Coin booster!");
        // Using the booster prints lines for many players, and keeping only bob's lines shows that
        // the broadcast reached another member.
        List<String> toBob = run("use ann").stream().filter(line -> line.startsWith("[to bob]")).toList();
        assertPrinted(toBob, "ann just activated a faction booster!");
        assertPrinted(toBob, "Type: Mob Coin");
        assertPrinted(run("as bob /booster list"), "[to bob] Mob Coin booster with 2.0 multiplier 1h time left");
        // One base coin times the 2.0 multiplier gives 2.
        assertPrinted(killZombie("bob"), "[to bob] +2 mob coin for killing a zombie");
    }

    @Test
    void boostersAreRefusedWithoutAFactionOrWhileOneIsActive() {
        // A player without a faction is in the wilderness, a system faction.
        assertPrinted(run("booster give cal mobcoins", "use cal"), "[to cal] You can't use boosters while in a system faction!");
        // The refused booster item, a magma cream, is not consumed.
        assertEquals(Material.MAGMA_CREAM, hand("cal").getType());
        // dot gets two boosters of the same type, and the first use activates one.
        run("booster give dot mobcoins 2", "use dot");
        assertPrinted(run("use dot"), "[to dot] Your faction already has a booster of that type active! It will expire in");
        // The second use was refused, so one of the two items is still held.
        assertEquals(1, hand("dot").getAmount());
        assertPrinted(run("booster give dot gold"), "There is no booster named gold!");
    }

    @Test
    void theActiveBoosterPlaceholdersAnswerForEachType() {
        // gil makes a fresh faction, so other tests' boosters cannot change these answers.
        run("join gil", "perm gil factionskore.base.booster", "as gil /f create Golf", "booster give gil mobcoins", "use gil");
        assertEquals("2.00", placeholder("gil", "activebooster_faction_multi_MOB_COIN"));
        assertEquals("1h", placeholder("gil", "activebooster_any_time_any"));
        assertEquals("2.00", placeholder("gil", "totalmultiplier_MOB_COIN"));
        // No EXP booster is active for Golf, so that type answers No Booster.
        assertEquals("No Booster", placeholder("gil", "activebooster_faction_multi_EXP"));
        // Clearing and disbanding keeps Golf's booster out of later tests.
        run("booster clear Golf", "as gil /f disband");
    }

    private static String placeholder(String player, String params) {
        // Wraps the params in the plugin's booster prefix; for example multi_EXP becomes
        // %kore_booster_multi_EXP%.
        return PlaceholderAPI.setPlaceholders(player(player), "%kore_booster_" + params + "%");
    }

    @Test
    void adminsClearAFactionsBoosters() {
        run("as cal /f create Gamma", "booster give cal xp", "use cal");
        // After the clear, both a member's list and a second clear find no data for Gamma.
        assertPrinted(run("booster clear Gamma"), "Cleared Gamma's booster data.");
        assertPrinted(run("as cal /booster list"), "[to cal] That faction doesn't have any booster data!");
        assertPrinted(run("booster clear Gamma"), "That faction doesn't have any booster data!");
        // cal leaves Gamma and is again without a faction, as the setup left him.
        run("as cal /f leave");
    }

    @Test
    void aGlobalBoosterBoostsEveryone() throws Exception {
        // The booster block with multiplier 1.5 and 1800 seconds becomes 3.0 for 2 seconds, so the
        // global booster is strong and short.
        editConfig("booster", "multiplier: 1.5\n      seconds-long: 1800", "multiplier: 3.0\n      seconds-long: 2");
        run("join eve", "perm eve factionskore.base.mobcoins", "perm eve factionskore.base.booster", "as eve /f create Echo", "booster give eve global-mobcoins");
        // ann is in another faction, so her copy of the broadcast shows the booster is global.
        assertTrue(run("use eve").stream().anyMatch(line -> line.startsWith("[to ann]") && line.contains("eve just activated a global booster!")));
        assertPrinted(run("booster list global"), "Mob Coin booster with 3.0 multiplier");
        assertPrinted(killZombie("eve"), "[to eve] +3 mob coin for killing a zombie");
        run("wait 80");
        // The wait outlasts the 2-second booster, so the kill is back to the unboosted single
        // coin.
        assertPrinted(killZombie("eve"), "[to eve] +1 mob coin for killing a zombie");
    }

    @Test
    void xpAndDropsOnBoostedLandAreMultipliedUntilTheBoosterExpires() throws Exception {
        // Only the booster whose item is a BONE is shortened from an hour to 2 seconds.
        editConfig("booster", "seconds-long: 3600\n      item:\n        type: BONE", "seconds-long: 2\n      item:\n        type: BONE");
        run("join fay", "perm fay factionskore.base.booster", "as fay /f create Foxtrot", "as fay /f claim",
                "booster give fay xp", "use fay", "booster give fay drops", "use fay");
        // a zombie gives 5 XP and a rotten flesh
        assertPrinted(killZombie("fay"), "died: 10 XP, ROTTEN_FLESH x2");
        // Only one booster expires.
        assertPrinted(run("wait 80"), "[to fay] (!) One of your faction boosters expired!");
        // XP stays at 10 while the drops fall from x2 to x1, so the shortened booster was the
        // drops one.
        assertPrinted(killZombie("fay"), "died: 10 XP, ROTTEN_FLESH x1");
    }
}
