/*
 * Tests paging through a faction's chest log. saveLog writes a log file straight into the plugin's
 * data folder under the faction's id, then reloads the feature so it reads that file. The pages
 * are checked for ten numbered lines each, for both /chestlogs and /f chestlogs, along with the
 * messages for an empty log, a missing page and a player without a faction.
 */
package com.fenvalin.kore.factioninfo;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.KoreServerTest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * chestlogs: /chestlogs [page] (and /f chestlogs) pages through a faction's chest log, ten lines a page.
 */
class ChestLogsTest extends KoreServerTest {

    /** Gives the faction a saved log of the given number of lines, newest first, and reloads the feature. */
    private static void saveLog(String tag, int lines) throws IOException {
        // The file is named after the faction id looked up from the tag, not the tag itself.
        Path file = dir.resolve("plugins/FactionsKore/data/chestlogs/" + FactionsKore.getIntegration().getIdFromTag(tag) + ".yml");
        // Each line i is written as the YAML list entry "ann added i DIRT" under saves, so 12
        // lines make two pages, 10 and 2.
        Files.writeString(file, "saves:\n" + IntStream.rangeClosed(1, lines)
                .mapToObj(i -> "- \"ann added " + i + " DIRT\"\n").collect(Collectors.joining()));
        // The reload reads the new file, and the two-tick wait lets that finish before the next
        // command.
        run("kore reload chestlogs", "wait 2");
    }

    @Test
    void theLogIsShownTenLinesAPage() throws IOException {
        run("join ann", "as ann /f create Reds");
        saveLog("Reds", 12);

        List<String> first = run("as ann /chestlogs");
        assertPrinted(first, "[to ann] ----- Chest logs (1/2) -----");
        assertPrinted(first, "[to ann] 1. ann added 1 DIRT");
        assertPrinted(first, "[to ann] 10. ann added 10 DIRT");
        // No line numbered 11 appears on the first page.
        assertFalse(first.stream().anyMatch(line -> line.contains("11.")));

        // The /f subcommand with a page number shows the same log.
        List<String> second = run("as ann /f chestlogs 2");
        assertPrinted(second, "[to ann] 11. ann added 11 DIRT");
        assertPrinted(second, "[to ann] 12. ann added 12 DIRT");
    }

    @Test
    void wrongPagesAndPlayersWithoutLogsAreTold() throws IOException {
        run("join bob", "join cid", "as bob /f create Blues");
        assertPrinted(run("as bob /chestlogs"), "[to bob] There are no logs to display!");
        saveLog("Blues", 3);
        // Three lines fit on page 1, so page 2 doesn't exist.
        assertPrinted(run("as bob /chestlogs 2"), "[to bob] That page doesn't exist!");
        // cid has no faction to read a log from.
        assertPrinted(run("as cid /chestlogs"), "[to cid] You must have a faction to use this!");
    }
}
