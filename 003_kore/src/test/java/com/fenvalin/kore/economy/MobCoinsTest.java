/*
 * Tests mob coins, which kills earn at a configured chance per mob type. Players can check, pay,
 * withdraw as items, redeem and spend them in a shop, and admins give and take them. The setup
 * makes every zombie give one coin with an immediate message. Each test joins its own players, and
 * balances are read straight from MobCoinsFeature. Refusals are checked to move no coins, and a
 * custom MobCoinGainEvent listener shows that other plugins can change a kill's gain.
 */
package com.fenvalin.kore.economy;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.event.MobCoinGainEvent;
import com.fenvalin.kore.feature.MobCoinsFeature;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * mobcoins: kills earn mob coins by a chance per mob type; /mobcoins balance|pay|withdraw|shop, admin give|take.
 */
class MobCoinsTest extends EconomyTest {

    /** Zombies always give a coin, and each coin is told at once. */
    @BeforeAll
    static void setUp() throws Exception {
        aCoinForEveryZombie();
    }

    static void join(String player) {
        run("join " + player, "perm " + player + " factionskore.base.mobcoins");
    }

    /**
     * Spawns the mob at the fixed spot 3 64 3 and kills it with 20 damage credited to the killer,
     * returning the printed lines.
     */
    static List<String> kill(EntityType type, String killer) {
        World world = server.getDefaultWorld();
        int id = world.spawnEntity(new Location(world, 3, 64, 3), type).getEntityId();
        return run("damage " + id + " 20 by " + killer);
    }

    static int coins(String player) {
        return FactionsKore.get().<MobCoinsFeature>getFeature("mobcoins").getPlayerBalance(player(player));
    }

    @Test
    void killsEarnCoinsThatPlayersPay() {
        join("bob");
        join("cal");
        // The coin chance of 100 makes the first kill give exactly one coin.
        assertPrinted(kill(EntityType.ZOMBIE, "bob"), "[to bob] +1 mob coin for killing a zombie, you have 1.");
        kill(EntityType.ZOMBIE, "bob");
        assertPrinted(run("as bob /mobcoins balance"), "[to bob] You have 2 mobcoins!");
        // bob pays all of his 2 coins, leaving 0.
        List<String> out = run("as bob /mobcoins pay cal 2");
        assertPrinted(out, "[to bob] Successfully paid 2 mobcoins to cal!");
        assertPrinted(out, "[to cal] You have received 2 mobcoins from bob!");
        assertEquals(0, coins("bob"));
        assertEquals(2, coins("cal"));
        // Mobs without a chance give nothing.
        assertNotPrinted(kill(EntityType.PIG, "bob"), "mob coin");
        // The pig kill left bob's balance at 0.
        assertEquals(0, coins("bob"));
    }

    @Test
    void listenersOfTheGainEventChangeWhatAKillGives() {
        join("dot");
        Listener doubler = new Listener() {
            @EventHandler
            public void onGain(MobCoinGainEvent event) {
                // Only natural gains are doubled, so other reasons are untouched.
                if (event.getReason() == MobCoinGainEvent.Reason.NATURAL)
                    event.setGained(event.getGained() * 2);
            }
        };
        // The listener is registered under the plugin and removed in finally, so later kills get
        // the normal single coin.
        Bukkit.getPluginManager().registerEvents(doubler, FactionsKore.get());
        try {
            // The doubled gain shows as +2, and the listener's change is what gets stored.
            assertPrinted(kill(EntityType.ZOMBIE, "dot"), "[to dot] +2 mob coin for killing a zombie, you have 2.");
        } finally {
            HandlerList.unregisterAll(doubler);
        }
    }

    @Test
    void refusedPaymentsWithdrawalsAndTakesMoveNoCoins() {
        join("fay");
        join("gil");
        assertPrinted(run("mobcoins give fay 10"), "Successfully gave 10 mobcoins to fay!");
        assertPrinted(run("as fay /mobcoins pay fay 5"), "[to fay] You can't pay yourself!");
        assertPrinted(run("as fay /mobcoins pay gil 11"), "[to fay] You can't pay 11 mobcoins, you only have 10!");
        assertPrinted(run("as fay /mobcoins withdraw 11"), "[to fay] You can't withdraw 11 mobcoins, you only have 10!");
        // Taking 11 from 10 would leave −1, so the take is refused.
        assertPrinted(run("mobcoins take fay 11"), "You can't take that many mobcoins, they would be negative!");
        // As a player, fay is not offered take and gets the pay usage line.
        assertPrinted(run("as fay /mobcoins take gil 1"), "/mobcoins pay (player) (amount)");
        assertEquals(10, coins("fay"));
        assertEquals(0, coins("gil"));
    }

    @Test
    void withdrawnCoinsAreItemsThatRedeem() {
        join("ivy");
        run("mobcoins give ivy 5");
        assertPrinted(run("as ivy /mobcoins withdraw 3"), "[to ivy] Successfully withdrew 3 mobcoins!");
        assertEquals(2, coins("ivy"));
        assertEquals(Material.GOLD_NUGGET, hand("ivy").getType());
        assertEquals(3, hand("ivy").getAmount());
        // Redeeming the 3 nuggets brings the balance back from 2 to 5 and empties the hand.
        assertPrinted(run("use ivy"), "[to ivy] You redeemed 3 mob coins, you have 5.");
        assertEquals(Material.AIR, hand("ivy").getType());
    }

    @Test
    void theShopSellsWhatPlayersCanAfford() {
        join("jo");
        run("mobcoins give jo 60", "as jo /mobcoins shop");
        // The item in slot 11 costs 50 of the 60 coins, leaving 10, and pays $25,000.
        assertPrinted(run("click jo 11"), "[to jo] Successfully purchased $25,000 item for 50 mobcoins!");
        assertEquals(10, coins("jo"));
        assertEquals(25000, balance("jo"));
        // The item in slot 15 costs more than the 10 coins left.
        assertPrinted(run("click jo 15"), "[to jo] You can't afford to purchase that!");
        // A click on slot 4 moves neither coins nor money.
        run("click jo 4");
        assertEquals(10, coins("jo"));
        assertEquals(25000, balance("jo"));
    }

    @Test
    void balancesAreKeptAcrossQuitAndJoin() {
        join("kit");
        // 9 given minus 2 taken leaves 7, which must survive the quit and rejoin.
        run("mobcoins give kit 9", "mobcoins take kit 2", "quit kit", "wait 1", "join kit");
        assertPrinted(run("as kit /mobcoins balance"), "[to kit] You have 7 mobcoins!");
    }
}
