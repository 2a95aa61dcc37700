/*
 * Tests /drain, which moves money from faction members into the draining officer's balance. A
 * single member can be drained down to an amount, or every member at once with drainall. The setup
 * disables the roster, puts ann as leader of Drainers with bob and cal as members, and leaves dan
 * without a faction. All four hold the drain permission. Balances are set directly through the
 * Vault economy before each test, so results do not depend on test order.
 */
package com.fenvalin.kore.economy;

import com.fenvalin.kore.FactionsKore;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * drain: officers drain their members' balances into their own with /drain drain (player) [amount] and /drain drainall.
 */
class DrainTest extends EconomyTest {

    @BeforeAll
    static void faction() {
        // Anyone may join a faction.
        run("kore disable roster", "join ann", "join bob", "join cal", "join dan");
        for (String player : new String[]{"ann", "bob", "cal", "dan"})
            run("perm " + player + " factionskore.base.drain");
        run("as ann /f create Drainers", "as bob /f join Drainers", "as cal /f join Drainers");
    }

    /**
     * Withdraws the whole current balance and then deposits the amount, so the balance ends at
     * exactly amount; for example 4000 becomes 0 and then 10000.
     */
    static void setBalance(String player, double amount) {
        FactionsKore.getEconomy().withdrawPlayer(Bukkit.getOfflinePlayer(player), balance(player));
        FactionsKore.getEconomy().depositPlayer(Bukkit.getOfflinePlayer(player), amount);
    }

    @Test
    void theLeaderDrainsOneMemberDownToAnAmountThenAll() {
        setBalance("ann", 0);
        setBalance("bob", 10000);
        setBalance("cal", 4000);
        // Draining bob down to 1000 takes 10000 − 1000 = 9000 into ann's empty balance.
        assertPrinted(run("as ann /drain drain bob 1000", "wait 1"), "[to ann] Successfully drained bob for a total of $9,000.");
        assertEquals(1000, balance("bob"));
        assertEquals(9000, balance("ann"));
        // drainall also works through /f, and it takes bob's 1000 and cal's 4000 for 5000, so ann
        // has 9000 + 5000 = 14000.
        assertPrinted(run("as ann /f drain drainall", "wait 1"), "[to ann] Successfully drained 2 members for a total of $5,000.");
        assertEquals(0, balance("bob") + balance("cal"));
        assertEquals(14000, balance("ann"));
    }

    @Test
    void refusedDrainsMoveNoMoney() throws Exception {
        setBalance("bob", 500);
        setBalance("dan", 500);
        // bob is a plain member, below the Moderator rank needed.
        assertPrinted(run("as bob /drain drain cal", "wait 1"), "[to bob] You need to be at least a Moderator to use this!");
        assertPrinted(run("as dan /drain drainall", "wait 1"), "[to dan] You need a faction to use this command!");
        assertPrinted(run("as ann /drain drain ann", "wait 1"), "[to ann] You can't drain yourself!");
        // dan is not in ann's faction.
        assertPrinted(run("as ann /drain drain dan", "wait 1"), "[to ann] You can't drain that person!");
        // Narrowing the drainable roles to NORMAL and below still refuses bob at role Normal.
        editConfig("drain", "roleAndBelowEffected: MODERATOR", "roleAndBelowEffected: NORMAL");
        assertPrinted(run("as ann /drain drain bob", "wait 1"), "[to ann] You can't drain players with the role Normal or above!");
        // drainall under the narrowed setting moves no money, which the balances below confirm.
        run("as ann /drain drainall", "wait 1");
        // The original setting is restored before the asserts, so the other test drains as before.
        editConfig("drain", "roleAndBelowEffected: NORMAL", "roleAndBelowEffected: MODERATOR");
        assertEquals(500, balance("bob"));
        assertEquals(500, balance("dan"));
    }
}
