/*
 * Tests bosses on the test server: spawning them from items and by admin command, fighting through
 * phases, paying rewards and refusing wrong input. Bosses are found through the feature's
 * active-boss map, with last() picking the newest by entity id. Damage is dealt with the "damage"
 * command so the per-player totals and the rank rewards can be traced. Some tests edit the world,
 * WorldGuard regions or the bosses config, so the state they leave is shared by the later tests.
 */
package com.fenvalin.kore.events;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.KoreServerTest;
import com.fenvalin.kore.bosses.Boss;
import com.fenvalin.kore.bosses.PotionSplashAttack;
import com.fenvalin.kore.feature.BossFeature;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * bosses: spawn items and /bosses spawn bring a boss whose fight is fought in phases; the damage ranks share its rewards.
 */
class BossesTest extends KoreServerTest {

    @BeforeAll
    static void setUp() {
        // ann claims the chunk around the origin as warzone and places stone at 0 60 0 as the
        // block the spawn item is used on.
        run("join ann", "op ann", "tp ann 0 70 0", "as ann /f claim warzone", "give ann STONE 1", "place ann STONE 0 60 0", "join bob");
    }

    private static BossFeature feature() {
        return FactionsKore.get().getFeature(BossFeature.class);
    }

    /** The boss spawned last. */
    private static Boss last() {
        // The reduce keeps whichever boss has the higher base entity id, and orElseThrow fails the
        // test when no boss is active.
        return feature().getActiveBosses().values().stream().reduce((first, second) -> first.getBaseEntity().getEntityId()
                > second.getBaseEntity().getEntityId() ? first : second).orElseThrow();
    }

    @Test
    void aSpawnedBossIsFoughtAndPaysItsDamageRanks() {
        run("bosses give ann giant 1");
        // Using the item on the stone spawns the boss one block above it, at y 61, consumes the
        // one item, and tells the other players.
        List<String> out = run("use ann 0 60 0");
        assertPrinted(out, "[to bob] BOSS > ann spawned Giant at 0, 61, 0!");
        assertEquals(Material.AIR, hand("ann").getType());
        int id = last().getBaseEntity().getEntityId();

        // Each hit reports the attacker's running total for this boss.
        assertPrinted(run("damage " + id + " 100 by ann"), "[to ann] You just did 100 damage to Giant! (100 total)");
        // A total of 300 against the boss's 500 health moves it into phase 2.
        assertPrinted(run("damage " + id + " 200 by bob"), "[to bob] PHASE! The boss moved to phase 2!");
        // This hit brings the total to 550, which kills the boss, and the ranks are ordered by
        // damage: bob 100 + 200 + 250 = 450, ann 100.
        out = run("damage " + id + " 250 by bob");
        assertPrinted(out, "1st bob (450 dmg)");
        assertPrinted(out, "2nd ann (100 dmg)");
        // First place pays 50000 and second place pays 25000.
        assertEquals(50000, balance("bob"));
        assertEquals(25000, balance("ann"));
        assertEquals(450, feature().getBossDamage("giant", player("bob")));
        assertEquals(1, feature().getBossesKilled("giant", player("ann")));
        // The dead boss entity, or null once it has left the world, must no longer count as a
        // boss.
        assertFalse(feature().isBoss(server.getDefaultWorld().getEntities().stream().filter(e -> e.getEntityId() == id).findAny().orElse(null)));
    }

    @Test
    void spawnItemsWorkOnlyInTheWarzoneOutsideBlacklistedRegions() {
        // cal is at 200,70,200, outside ann's warzone claim, and holds a stack of two spawn items
        // selected in hotbar slot 1.
        run("join cal", "op cal", "tp cal 200 70 200", "give cal STONE 2", "place cal STONE 200 60 200",
                "bosses give cal giant 2", "hold cal 1");
        // A refused spawn takes no item, so the stack stays at 2.
        assertPrinted(run("use cal 200 60 200"), "[to cal] You can only spawn bosses in the warzone!");
        assertEquals(2, hand("cal").getAmount());

        run("as cal /f claim warzone");
        WorldGuardPlugin worldGuard = (WorldGuardPlugin) server.getPluginManager().getPlugin("WorldGuard");
        // The anonymous region answers contains for x and z from 190 to 210 at any height, so the
        // clicked block at 200,60,200 falls inside it.
        worldGuard.getRegionManager(server.getDefaultWorld()).addRegion(new ProtectedRegion("spawn") {
            @Override
            public boolean contains(int x, int y, int z) {
                return x >= 190 && x <= 210 && z >= 190 && z <= 210;
            }
        });
        assertPrinted(run("use cal 200 60 200"), "[to cal] You can't spawn that boss here!");
        assertEquals(2, hand("cal").getAmount());
    }

    @Test
    void thrownPotionsHitPlayersButNotTheBoss() {
        // A stone floor at y 60, x 45–58 and z 45–55, keeps both the boss and dot standing at y
        // 61.
        for (int x = 45; x <= 58; x++)
            for (int z = 45; z <= 55; z++)
                server.getDefaultWorld().getBlockAt(x, 60, z).setType(Material.STONE);
        // dot stands two blocks from the boss, within reach of the splash.
        run("bosses spawn giant 50 61 50 world", "join dot", "tp dot 52 61 50");
        Boss boss = last();
        // Phase 1's potion-splash attack is fired directly instead of waiting for the boss to pick
        // it; orElseThrow fails the test if that phase has none.
        boss.getPhaseMap().get(1).getAttacks().stream().filter(attack -> attack instanceof PotionSplashAttack).findAny().orElseThrow().doAttack();
        // 60 ticks gives the thrown potion time to land.
        run("wait 60");
        assertTrue(player("dot").hasPotionEffect(PotionEffectType.POISON));
        // The boss is within the splash but takes no poison.
        assertFalse(((LivingEntity) boss.getBaseEntity()).hasPotionEffect(PotionEffectType.POISON));
    }

    @Test
    void adminsSpawnListAndClearBosses() {
        // The console gets the spawn reply, and online players such as ann get the broadcast with
        // the location.
        List<String> out = run("bosses spawn giant 80 61 80 world");
        assertPrinted(out, "Spawned the Giant boss!");
        assertPrinted(out, "[to ann] The Giant has been spawned at 80 61 80 world!");
        // Each entry shows the name, the id, current/max health and the block location.
        assertPrinted(run("bosses list"), "Giant (giant) 500/500 at 80, 61, 80 world");
        assertPrinted(run("bosses clear"), "Successfully cleared all bosses.");
        assertPrinted(run("bosses list"), "There are no bosses alive.");
        // No living non-player entity is left at x 80 once the clear has run.
        assertTrue(server.getDefaultWorld().getEntities().stream().noneMatch(entity -> entity.getLocation().getBlockX() == 80
                && entity instanceof LivingEntity && !(entity instanceof Player)));
    }

    @Test
    void mistakesAreRefused() {
        run("join eve");
        assertPrinted(run("bosses give ann dragon 1"), "The dragon boss doesn't exist!");
        assertPrinted(run("bosses spawn dragon 0 61 0 world"), "The dragon boss doesn't exist!");
        assertPrinted(run("bosses spawn giant 0 61 0 nether2"), "That world doesn't exist!");
        // Anyone may ask when the next scheduled boss comes.
        assertPrinted(run("as eve /bosses when"), "[to eve] The next boss is spawning in");
    }

    @Test
    void aSlimeBossSpawns() throws java.io.IOException {
        // The boss's entity type is swapped to a slime of size 3 by editing the config text.
        editConfig("bosses", "entity-type: ZOMBIE", "entity-type: SLIME\n      slime-size: 3");
        assertPrinted(run("bosses spawn giant 120 61 120 world"), "Spawned the Giant boss!");
        assertPrinted(run("bosses list"), "Giant (giant) 500/500 at 120, 61, 120 world");
        // The config is put back and the boss cleared so the later tests again meet the zombie
        // Giant with nothing left alive.
        editConfig("bosses", "entity-type: SLIME\n      slime-size: 3", "entity-type: ZOMBIE");
        run("bosses clear");
    }
}
