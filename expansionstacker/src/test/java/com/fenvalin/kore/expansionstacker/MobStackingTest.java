/*
 * Checks mob stacking through the shared server. Three spawns of one spawner should become a
 * single zombie with an amount of 3, and a kill should take one off it. A spawner stack of two
 * should spawn two at once, and when those die in a beacon's chunk the drops go to the collector.
 * Amounts are read from the saved amount tag through StackedEntity.getSavedStackedEntityAmount.
 */
package com.fenvalin.kore.expansionstacker;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.object.StackedEntity;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MobStackingTest extends StackerServerTest {

    /** The living zombies with x between from and to. */
    private static List<LivingEntity> zombies(int from, int to) {
        // The x window limits the count to zombies near this test's own spawner, and isValid drops
        // dead ones.
        return Bukkit.getWorlds().get(0).getEntities().stream()
                .filter(e -> e.getType() == EntityType.ZOMBIE && e.isValid() && e.getLocation().getX() >= from && e.getLocation().getX() <= to)
                .map(e -> (LivingEntity) e).collect(Collectors.toList());
    }

    /** The rotten flesh lying in the world with x between from and to. */
    private static int fleshOnTheGround(int from, int to) {
        // Adds up the item amounts, not the number of item entities.
        return Bukkit.getWorlds().get(0).getEntities().stream()
                .filter(e -> e instanceof Item && e.isValid() && e.getLocation().getX() >= from && e.getLocation().getX() <= to)
                .map(e -> ((Item) e).getItemStack()).filter(i -> i.getType() == Material.ROTTEN_FLESH).mapToInt(i -> i.getAmount()).sum();
    }

    @Test
    void spawnsStackIntoOneMobAndAKillTakesOneOffTheStack() {
        run("join ann", "spawner-stacking give ann ZOMBIE 1", "place ann SPAWNER 600 64 0", "wait 2");
        List<String> out = run("spawner 600 64 0", "spawner 600 64 0", "spawner 600 64 0");
        // Of the three spawns, the first becomes the stack and the other two merge into it; a
        // merge cancels its spawn, hence two "spawned nothing" lines.
        assertEquals(2, out.stream().filter(line -> line.contains("The spawner spawned nothing")).count());
        List<LivingEntity> zombies = zombies(590, 610);
        assertEquals(1, zombies.size());
        assertEquals(3, StackedEntity.getSavedStackedEntityAmount(zombies.get(0)));

        // After the kill the stack is expected to drop from 3 to 2, show "2x" in its name and
        // leave one rotten flesh on the ground.
        run("damage " + zombies.get(0).getEntityId() + " 100 by ann");
        zombies = zombies(590, 610);
        assertEquals(1, zombies.size());
        assertEquals(2, StackedEntity.getSavedStackedEntityAmount(zombies.get(0)));
        assertTrue(zombies.get(0).getCustomName().contains("2x"), zombies.get(0).getCustomName());
        assertEquals(1, fleshOnTheGround(590, 610));
    }

    @Test
    void aStackedSpawnerSpawnsItsSizeAndACollectorTakesTheDropsOfAStackKilledInItsChunk() {
        // The second spawner at x 661 joins the one at x 660, so a single spawn yields a stack of
        // 2.
        run("join bob", "perm bob factionskore.base.collectors", "tp bob 700 64 100", "as bob /f create Bobs", "as bob /f claim",
                "editshop ROTTEN_FLESH 5 2", "collectors give bob 1", "place bob BEACON 700 64 100",
                "spawner-stacking give bob ZOMBIE 2", "place bob SPAWNER 660 64 100", "wait 2", "place bob SPAWNER 661 64 100", "wait 2",
                "spawner 660 64 100");
        LivingEntity zombie = zombies(650, 670).get(0);
        assertEquals(2, StackedEntity.getSavedStackedEntityAmount(zombie));

        // The zombie is moved to 702 102, inside the beacon's chunk (688 to 703), before the kill,
        // so nothing lands on the ground and one zombie stays in the stack.
        run("tp " + zombie.getEntityId() + " 702 65 102", "damage " + zombie.getEntityId() + " 100 by bob");
        assertEquals(0, fleshOnTheGround(690, 710));
        assertEquals(1, StackedEntity.getSavedStackedEntityAmount(zombies(690, 710).get(0)));
        List<String> out = run("use bob 700 64 100", "click bob 0");
        assertPrinted(out, "[to bob] Sold $2 worth of items");
        assertEquals(2, FactionsKore.getEconomy().getBalance(Bukkit.getPlayer("bob")));
    }
}
