/*
 * Works sand bots (enchanting tables given by root) through placements, GUI slot clicks and waits.
 * In a bot's own GUI, slot 0 adds sand, left-clicking slot 4 switches the sand type and
 * right-clicking it toggles the bot. In the faction GUI from /sandbot, slot 50 toggles every bot
 * and slot 0 is the first bot. A bot's sand balance and is-bot flag travel on the item as NBT.
 * Each test uses its own players and a claim about 200 blocks from the others.
 */
package com.fenvalin.kore.cannoning;

import com.massivecraft.factions.Factions;

import de.tr7zw.kore.nbtapi.NBT;

import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * sandbot: sand bots placed in a faction's land spawn sand under the sponges around them, paid by the player or the
 * faction bank; a GUI per bot and one for the faction's bots control them.
 */
class SandBotTest extends CannoningTest {

    @BeforeAll
    static void players() {
        run("join root", "op root");
    }

    /**
     * A new player who may use sand bots and leads a new faction that claims the chunk at x z; the player holds a sand bot.
     */
    private static void leaderWithBot(String player, String faction, int x, int z) {
        // Each leader claims the chunk at x,z from height 70, then receives one bot.
        run("join " + player, "perm " + player + " factionskore.base.sandbot", "tp " + player + " " + x + " 70 " + z,
                "as " + player + " /f create " + faction, "as " + player + " /f claim", "as root /sandbot give " + player + " 1");
    }

    @Test
    void aBotWithBoughtSandSpawnsItUnderTheSpongesAroundIt() {
        leaderWithBot("ann", "Sandy", 100, 100);
        // The sponge at 102,65 has stone at 61, leaving room below it. The sponge at 98,65 has
        // stone right under it at 64, so no sand can go there.
        run("eco give ann 1500", "place ann SPONGE 102 65 100", "place ann STONE 102 61 100",
                "place ann SPONGE 98 65 103", "place ann STONE 98 64 103");
        assertPrinted(run("place ann ENCHANTING_TABLE 100 66 100", "wait 2"), "[to ann] Successfully placed a sand-bot!");
        assertEquals(Material.ENCHANTING_TABLE, typeAt(100, 66, 100));

        assertPrinted(run("use ann 100 66 100"), "[to ann] Opening sand bot GUI...");
        // A bot with no sand can't be switched on.
        assertPrinted(run("click ann 4 RIGHT"), "[to ann] You can't switch this bot on! Its balance is 0!");
        // $1,500 buys one 500-sand batch for $1,000, and the $500 left can't buy a second batch.
        assertPrinted(run("click ann 0"), "[to ann] Successfully added 500 sand to the sand bot for $1,000");
        assertPrinted(run("click ann 0"), "[to ann] You need $1,000 to add more sand to this sand bot!");
        // One left-click switches from sand to red sand, so red sand is what later appears under
        // the sponge.
        assertPrinted(run("click ann 4"), "[to ann] Switched this sand bot's mode to: Red Sand!");
        assertPrinted(run("click ann 4 RIGHT"), "[to ann] Toggled this bot: ON");
        run("close ann", "wait 40");

        assertEquals(Material.RED_SAND, typeAt(102, 62, 100));
        assertEquals(Material.RED_SAND, typeAt(102, 63, 100));
        // The sponge with stone directly below gets no sand.
        assertEquals(Material.STONE, typeAt(98, 64, 103));
        assertEquals(500, balance("ann"));
    }

    @Test
    void botsArePlacedOnlyByFactionMembersWithPermissionInTheirOwnLand() {
        // bob's chunk at 300 spans blocks 288 to 303, so x 342 is outside his land.
        leaderWithBot("bob", "Bobs", 300, 300);
        run("join cid", "join dan", "perm dan factionskore.base.sandbot", "as root /sandbot give cid 1", "as root /sandbot give dan 1");
        // cid lacks the permission, and dan has it but no faction. None of the three tables stays.
        assertPrinted(run("place cid ENCHANTING_TABLE 340 66 300"), "[to cid] You don't have permission to use sand bots!");
        assertPrinted(run("place dan ENCHANTING_TABLE 341 66 300"), "[to dan] You must have a faction to use a sand bot!");
        assertPrinted(run("place bob ENCHANTING_TABLE 342 66 300"), "[to bob] You must place this in your own territory!");
        run("wait 2");
        for (int x = 340; x <= 342; x++)
            assertEquals(Material.AIR, typeAt(x, 66, 300));
    }

    @Test
    void theFactionGuiIsForOfficersAndPicksBotsUpWithTheirSand() {
        leaderWithBot("eve", "Eves", 500, 500);
        // fox joins Eves as a plain member, and gil has no faction.
        run("join fox", "perm fox factionskore.base.sandbot", "as eve /roster add fox", "wait 1", "as fox /f join Eves",
                "join gil", "perm gil factionskore.base.sandbot", "place eve ENCHANTING_TABLE 500 66 500", "wait 2");
        assertPrinted(run("as fox /sandbot"), "[to fox] You must be Officer+ to use this!");
        assertPrinted(run("as gil /sandbot"), "[to gil] You must be in a faction to use this!");

        assertPrinted(run("as eve /sandbot", "click eve 50"), "[to eve] Toggled all sandbots: ON");
        // Shift-right-clicking slot 0 picks the bot up into eve's slot 0. The item keeps its
        // is-bot flag and its balance of 0.
        run("click eve 0 SHIFT_RIGHT", "close eve", "wait 1");
        assertEquals(Material.AIR, typeAt(500, 66, 500));
        assertEquals(0, NBT.readNbt(server.getPlayer("eve").getInventory().getItem(0)).getInteger("kore.sandbot.balance"));
        assertTrue(NBT.readNbt(server.getPlayer("eve").getInventory().getItem(0)).getBoolean("kore.sandbot.is-bot"));
    }

    @Test
    void anEmptyBotBuysSandFromTheFactionBankOrTurnsOff() {
        leaderWithBot("hal", "Hals", 700, 700);
        run("place hal SPONGE 702 65 700", "place hal ENCHANTING_TABLE 700 66 700", "wait 2");
        // Turned on with no sand and a faction bank with no money set, the bot runs out and the
        // faction is told.
        assertPrinted(run("as hal /sandbot", "click hal 0 RIGHT", "close hal", "wait 20"), "[to hal] One of your faction's sandbots just ran out of sand!");

        // With $2,500 in the bank, the empty bot refills for $1,000, leaving 1500.
        Factions.getInstance().getByTag("Hals").setBalance(2500);
        assertPrinted(run("as hal /sandbot", "click hal 0 RIGHT", "close hal", "wait 20"),
                "[to hal] One of your sandbots auto-refilled. This cost your faction $1,000");
        assertEquals(1500, Factions.getInstance().getByTag("Hals").getBalance());
    }

    @Test
    void aBrokenBotDropsAsAnItemWithItsSand() {
        leaderWithBot("ida", "Idas", 900, 900);
        // ida adds 500 sand for $1,000 before breaking the bot.
        run("eco give ida 1000", "place ida ENCHANTING_TABLE 900 66 900", "wait 2", "use ida 900 66 900", "click ida 0", "close ida");
        assertPrinted(run("break ida 900 66 900"), "[to ida] Removed sand bot.");
        assertEquals(Material.AIR, typeAt(900, 66, 900));
        Item dropped = server.getWorld("world").getEntities().stream().filter(Item.class::isInstance).map(Item.class::cast)
                .filter(item -> item.getLocation().getBlockX() == 900 && item.getLocation().getBlockZ() == 900).findFirst().orElseThrow();
        assertEquals(500, NBT.readNbt(dropped.getItemStack()).getInteger("kore.sandbot.balance"));
    }

    @Test
    void onlyAdminsGiveBotsToOnlinePlayers() {
        run("join jay");
        // jay lacks the give permission, nobody is offline and "two" is not a number. The two bots
        // given land stacked in slot 0.
        assertPrinted(run("as jay /sandbot give jay 1"), "[to jay] You don't have permission to do this!");
        assertPrinted(run("as root /sandbot give nobody 1"), "[to root] nobody isn't online!");
        assertPrinted(run("as root /sandbot give jay two"), "[to root] two isn't a valid number!");
        assertPrinted(run("as root /sandbot give jay 2"), "[to jay] You have been given 2 sand bots!");
        assertEquals(2, server.getPlayer("jay").getInventory().getItem(0).getAmount());
    }

    @Test
    void botsToggledOnFromTheFactionGuiSpawnSand() {
        leaderWithBot("kim", "Kims", 1100, 1100);
        // kim adds 500 sand. Since the mode is never switched, plain sand is what appears at 62.
        run("eco give kim 1000", "place kim SPONGE 1102 65 1100", "place kim STONE 1102 61 1100",
                "place kim ENCHANTING_TABLE 1100 66 1100", "wait 2", "use kim 1100 66 1100", "click kim 0", "close kim");
        assertPrinted(run("as kim /sandbot", "click kim 50"), "[to kim] Toggled all sandbots: ON");
        run("close kim", "wait 40");
        assertEquals(Material.SAND, typeAt(1102, 62, 1100));
    }
}
