/*
 * Tests faction rosters through /roster, /f join and the roster GUI. Roster commands run off the
 * main thread, so the roster() helper waits one tick for the reply, and the GUI waits four ticks.
 * Each test builds its own factions; the checks cover roster ranks on joining, officer-only
 * management, kicks outside the grace period, admin search and left-click promotion in the GUI.
 */
package com.fenvalin.kore.factioninfo;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.KoreServerTest;
import com.fenvalin.kore.feature.RosterFeature;
import com.fenvalin.kore.object.TranslatedRole;

import java.util.List;

import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * roster: only players on a faction's roster join it, with their roster rank; officers manage it by command
 * or in its GUI; outside the grace period removals use up the faction's kicks.
 */
class RosterTest extends KoreServerTest {

    /** /roster runs off the main thread: its answer comes with the next tick. */
    private static List<String> roster(String player, String args) {
        return run("as " + player + " /roster " + args, "wait 1");
    }

    private static String openItemName(String player, int slot) {
        // Reads from the top inventory, which is the open roster GUI.
        ItemStack item = player(player).getOpenInventory().getTopInventory().getItem(slot);
        // The display name has each § colour code and its following character removed before it is
        // compared.
        return item.getItemMeta().getDisplayName().replaceAll("§.", "");
    }

    @Test
    void onlyRosteredPlayersJoinWithTheirRosterRank() {
        run("join ann", "join bob", "join cid", "as ann /f create Reds");
        assertPrinted(roster("ann", "add bob"), "[to ann] Added bob to your roster.");
        assertPrinted(roster("ann", "set bob moderator"), "[to ann] Set bob's roster rank to Moderator.");

        // cid is not on the roster, so the join is refused and cid stays without a faction.
        assertPrinted(run("as cid /f join Reds"), "[to cid] You aren't on Reds's roster!");
        assertFalse(FactionsKore.getIntegration().hasFaction(player("cid")));
        assertPrinted(run("as bob /f join Reds", "wait 1"), "[to bob] You joined Reds.");
        // bob joins with his roster rank, Moderator, rather than a default rank.
        assertEquals(TranslatedRole.MODERATOR, FactionsKore.getIntegration().getRole(player("bob")));
    }

    @Test
    void onlyOfficersManageTheRoster() {
        run("join dan", "join eve", "join fay", "as dan /f create Blues");
        // eve joins Blues with the default Normal rank.
        roster("dan", "add eve");
        run("as eve /f join Blues", "wait 1");
        // eve is a normal member, fay has no faction.
        assertPrinted(roster("eve", "add fay"), "[to eve] You must be at least Moderator in a faction to manage its roster!");
        assertPrinted(roster("fay", "remove eve"), "[to fay] You must be at least Moderator in a faction to manage its roster!");
        // Adding a player who is already on the roster is refused.
        assertPrinted(roster("dan", "add eve"), "[to dan] eve is already on your roster!");
        assertPrinted(roster("dan", "remove fay"), "[to dan] fay isn't on your roster!");
        // Officers can't change their own roster rank.
        assertPrinted(roster("dan", "set dan normal"), "[to dan] You can't change your own rank!");
        // A role name that isn't known is refused.
        assertPrinted(roster("dan", "set eve king"), "[to dan] king isn't a valid role!");
    }

    @Test
    void removalsUseUpKicksOutsideTheGracePeriod() {
        run("op root", "join root", "join gus", "join hal", "join ian", "as gus /f create Greens");
        roster("gus", "add hal");
        roster("gus", "add ian");
        // root, an op, gives Greens exactly one kick.
        assertPrinted(roster("root", "setkicks Greens 1"), "[to root] Set Greens's kicks to 1.");
        assertPrinted(roster("gus", "remove hal"), "[to gus] Removed hal from your roster.");
        // The first removal used the only kick, so the second one is refused.
        assertPrinted(roster("gus", "remove ian"), "[to gus] Your faction has no kicks left!");

        // During the grace period a removal costs no kick; grace is turned off again afterwards so
        // the other tests run outside it.
        run("grace enable");
        assertPrinted(roster("gus", "remove ian"), "[to gus] Removed ian from your roster.");
        run("grace disable");
    }

    @Test
    void adminsSearchTheRostersOfAPlayer() {
        run("op boss", "join boss", "join jim", "join kim", "as jim /f create Yellows", "as kim /f create Purples");
        roster("jim", "add boss");
        roster("kim", "add boss");
        // The search lists every faction roster that holds the player.
        List<String> out = roster("boss", "search boss");
        assertPrinted(out, "[to boss] boss is on 2 roster(s):");
        assertPrinted(out, "[to boss] - Yellows");
        assertPrinted(out, "[to boss] - Purples");
        assertPrinted(roster("boss", "search jim"), "[to boss] jim isn't on any roster.");
    }

    @Test
    void theGuiPromotesOnLeftClick() {
        run("join lea", "join max", "as lea /f create Oranges");
        // An empty roster gets a message instead of a GUI.
        assertPrinted(run("as lea /f roster list", "wait 2"), "[to lea] Oranges's roster is empty.");

        roster("lea", "add max");
        run("as lea /f roster list", "wait 4");
        // max first shows at the default Normal rank in slot 0.
        assertEquals("max (Normal)", openItemName("lea", 0));
        // A left click promotes one rank, Normal to Moderator, and the wait lets the GUI redraw.
        run("click lea 0", "wait 4");
        assertEquals("max (Moderator)", openItemName("lea", 0));
        // The promotion is stored by the feature, not only shown in the GUI.
        assertEquals(TranslatedRole.MODERATOR, FactionsKore.get().getFeature(RosterFeature.class)
                .getPlayerRole(FactionsKore.getIntegration().getIdFromTag("Oranges"), player("max").getUniqueId()));
    }

    @Test
    void aClosedGuiNoLongerHandlesClicks() {
        run("join ned", "join ola", "as ned /f create Cyans");
        roster("ned", "add ola");
        // The first GUI is opened and then closed before a second one is opened.
        run("as ned /f roster list", "wait 4", "close ned");
        run("as ned /f roster list", "wait 4");
        run("click ned 0", "wait 4");
        // A single promotion, Normal to Moderator, shows the click was handled by the open GUI
        // alone and not also by the closed one.
        assertEquals("ola (Moderator)", openItemName("ned", 0));
    }
}
