/*
 * Answers the raid command. Players without admin permission, using anything but "history", get a
 * summary of the raids and grace entries involving their own faction. Admins get subcommands to
 * list, clear or remove raids, to grant or revoke grace and to start a raid. All state is read
 * from and written to the RaidClaimFeature passed to the constructor. That state is its active
 * raid list, its history lookup and its grace map, keyed by faction id, whose Pair holds a faction
 * passed to getTagFromId as the granter plus the minutes left. Ids become display tags through
 * FactionsKore's integration, and doGrace appends the grace map to listings.
 */
package com.fenvalin.kore.command;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.command.exception.ImproperArgumentException;
import com.fenvalin.kore.feature.RaidClaimFeature;
import com.fenvalin.kore.feature.RaidClaimFeature.Pair;
import com.fenvalin.kore.object.Raid;
import com.fenvalin.kore.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class RaidClaimCommand extends FactionsKoreCommand<RaidClaimFeature> {

    /**
     * Registers the help entries and aliases; "history" is the only entry added with addCommand
     * rather than addAdminCommand, matching the permission gate in execute.
     */
    public RaidClaimCommand(Plugin main, String name, RaidClaimFeature feature) {
        super(main, name, feature);
        addAdminCommand("raids", "Shows all active raids");
        addAdminCommand("clear", "Clears all active raids");
        addAdminCommand("remove (faction)", "Remove certain faction from the raid map. This only clears it if they are the ones raiding");
        addAdminCommand("setgrace (faction) (minutes)", "Set a faction's grace");
        addAdminCommand("start (world) (raiding) (raided) [time]", "Starts a raid from the raiding faction to the raided faction");
        addCommand("history (faction)", "Checks all raids that the given faction has conducted.");
        addFactionCommand();

        setAliases("raids", "raidtimer", "raidclaim");
    }

    @Override
    public void execute(CommandSender sender, String[] args) throws ImproperArgumentException {
        // A sender without admin permission takes this summary branch unless the first argument is
        // "history", so history is the only subcommand open to everyone, and admins never reach
        // the summary.
        if(!hasAdminPermission(sender) && !(args.length > 0 && args[0].equalsIgnoreCase("history"))) {
            // Non-player senders without admin permission stop here, since the summary needs the
            // player's faction id.
            if (!isPlayer(sender, true))
                return;

            Player player = (Player) sender;
            String id = FactionsKore.getIntegration().getPlayerFactionId(player);
            List<Raid> myRaids = new ArrayList<>();

            for (Raid raid : getFeature().getActiveRaids()) {
                // A raid on the player's faction is listed only when the feature makes raids
                // visible or the raid is discovered, while raids the faction started are listed
                // unconditionally; a raid matching on both sides is decided by this first test.
                if (raid.getRaided().equals(id)) {
                    if (getFeature().isVisibleRaids() || raid.isDiscovered())
                        myRaids.add(raid);
                } else if (raid.getFaction().equals(id))
                    myRaids.add(raid);
            }

            List<RaidClaimFeature.Pair<String, Integer>> list = new ArrayList<>();
            // Scans the grace map for the key equal to the player's faction id; because map keys
            // are unique, the list ends up with zero or one pair.
            for (String string : getFeature().getGrace().keySet()) {
                if (!string.equals(id))
                    continue;

                list.add(getFeature().getGrace().get(string));
            }

            // Nothing to show on either side, so a single notice replaces the header.
            if (myRaids.isEmpty() && list.isEmpty()) {
                sender.sendMessage(FactionsKore.c("&cYour faction isn't involved in any raids!"));
                return;
            }

            msg(sender, getFeature().getFactionRaidInfoHeader(), "FACTION", FactionsKore.getIntegration().getTagFromId(id));
            if (!myRaids.isEmpty()) {
                // PLACE is the 1-based position, so the third listed raid shows as 3.
                for (int i = 0; i < myRaids.size(); i++) {
                    Raid raid = myRaids.get(i);
                    String raider = FactionsKore.getIntegration().getTagFromId(raid.getFaction());
                    String raided = FactionsKore.getIntegration().getTagFromId(raid.getRaided());
                    Integer raidTimeMinutes = raid.getTimeSinceStart();
                    Integer raidTimeLeftMinutes = raid.getTimeLeft();
                    String msg;
                    boolean isRaidingOther = false;
                    // isRaidingOther decides which side is replaced by "your faction": if the
                    // player's faction raids X, RAIDER reads "your faction" and RAIDED reads X's
                    // tag; if X raids the player's faction the roles swap.
                    if (raid.getFaction().equals(id)) {
                        msg = raid.isPaused() ? getFeature().getFactionRaidingOtherPausedFormat() : getFeature().getFactionRaidingOtherActiveFormat();
                        isRaidingOther = true;
                    } else {
                        msg = raid.isPaused() ? getFeature().getFactionBeingRaidedPausedFormat() : getFeature().getFactionBeingRaidedActiveFormat();
                    }

                    getFeature().msg(sender, msg,
                            "PLACE", (i + 1),
                            "RAIDER", isRaidingOther ? "your faction" : raider,
                            "RAIDED", isRaidingOther ? raided : "your faction",
                            "RAID_MINUTES", raidTimeMinutes,
                            "RAID_MINUTES_LEFT", raidTimeLeftMinutes
                    );
                }
            }

            if (!list.isEmpty()) {
                for (RaidClaimFeature.Pair<String, Integer> pair : list) {
                    int minutesLeft = pair.getB();
                    // getA is the faction recorded as granting the grace, shown before the
                    // remaining minutes from getB.
                    sender.sendMessage(FactionsKore.c("&a" + FactionsKore.getIntegration().getTagFromId(pair.getA())
                            + ". &dput your faction on grace &ewith &d" + minutesLeft + " minutes &eleft."));
                }
            }
            // Ends the non-admin path so it never falls through into the admin subcommands below.
            return;
        }

        // An admin with no arguments only gets the help page.
        if(args.length == 0) {
            sendHelpMessage(sender, 0);
            return;
        }

        if(args[0].equalsIgnoreCase("history")) {
            if(args.length < 2) {
                sendHelpMessage(sender, 0);
                return;
            }

            String faction = getFactionId(args[1]);
            String factionTag = FactionsKore.getIntegration().getTagFromId(faction);
            List<Raid> raids = getFeature().getRaidHistoryForFaction(faction);

            if(raids.isEmpty()) {
                msg(sender, getFeature().getRaidHistoryNoRaids(), "FACTION", factionTag);
                return;
            }

            msg(sender, getFeature().getRaidHistoryMessageHeader(), "FACTION", factionTag);

            for(Raid raid : raids) {
                // Every history entry fills RAIDED_FACTION with the queried faction's tag and
                // RAIDING_FACTION with the raid's own faction; the percentage is computed by the
                // feature from the start and end values also shown.
                msg(sender, getFeature().getRaidHistoryFormat(),
                        "RAIDING_FACTION", FactionsKore.getIntegration().getTagFromId(raid.getFaction()),
                        "RAIDED_FACTION", factionTag,
                        "TIME", StringUtil.timeFormattedNoSecondsExtended(raid.getTimeSinceStart(), true),
                        "RAIDING_KILLS", raid.getRaidingKills(),
                        "RAIDED_KILLS", raid.getRaidedKills(),
                        "PERCENT_VALUE_LOST", getFeature().getPercent(raid.getValueAtStart(), raid.getValueAtEnd()),
                        "VALUE_BEFORE", raid.getValueAtStart(),
                        "VALUE_AFTER", raid.getValueAtEnd()
                        );
            }
        }else if(args[0].equalsIgnoreCase("raids")) {
            List<Raid> raids = getFeature().getActiveRaids();
            Map<String, Pair<String, Integer>> grace = getFeature().getGrace();
            // With no active raids the grace section is still printed after the empty notice, so
            // grace entries stay visible on their own.
            if(raids.isEmpty()) {
                getFeature().msg(sender, getFeature().getNoActiveRaids());
                doGrace(sender, grace);
                return;
            }

            getFeature().msg(sender, getFeature().getActiveRaidsHeader());

            // Counter for the 1-based PLACE placeholder, incremented after each line.
            int count = 1;
            for(Raid raid : raids) {
                String raider = FactionsKore.getIntegration().getTagFromId(raid.getFaction());
                String raided = FactionsKore.getIntegration().getTagFromId(raid.getRaided());
                Integer raidTimeMinutes = raid.getTimeSinceStart();
                Integer raidTimeLeftMinutes = raid.getTimeLeft();
                String msg = raid.isPaused() ? getFeature().getActiveRaidsPausedFormat() : getFeature().getActiveRaidsActiveFormat();

                getFeature().msg(sender, msg,
                        "PLACE", count,
                        "RAIDER", raider,
                        "RAIDED", raided,
                        "RAID_MINUTES", raidTimeMinutes,
                        "RAID_MINUTES_LEFT", raidTimeLeftMinutes
                );

                count++;
            }

            doGrace(sender, grace);
        }else if(args[0].equalsIgnoreCase("clear")) {
            getFeature().clearAllRaids();
            sender.sendMessage(FactionsKore.c("&eSuccessfully cleared all raid data."));
        }else if(args[0].equalsIgnoreCase("remove")) {
            if(args.length < 2) {
                sendHelpMessage(sender, 2);
                return;
            }

            String id = getFactionId(args[1]);
            // The faction argument is resolved to an id first, while the confirmation echoes the
            // raw argument the admin typed.
            getFeature().clearDataFromId(id);
            sender.sendMessage(FactionsKore.c("&eSuccessfully cleared &c" + args[1] + "&e's raid data."));
        }else if(args[0].equalsIgnoreCase("setgrace")) {
            // The enabled check comes before the argument count, so with grace disabled even a
            // malformed call gets this message.
            if(!getFeature().isGraceEnabled()) {
                sender.sendMessage(FactionsKore.c("&cGrace needs to be enabled in the raid-claim config for this to be enabled!"));
                return;
            }

            if(args.length < 3) {
                sendHelpMessage(sender, 3);
                return;
            }

            String id = getFactionId(args[1]);
            int toPutIn = parseInt(args[2], 0);
            String tag = FactionsKore.getIntegration().getTagFromId(id);

            // A value of zero or below, for example "setgrace X 0", revokes grace instead of
            // granting it.
            if (toPutIn <= 0) {
                Pair<String, Integer> value = getFeature().getGrace().remove(id);

                // The removal notice goes to the sender whether or not an entry existed.
                msg(sender, String.format("&cRemoved the grace period from %s", tag));

                // Online members hear the grace end lines only when an entry was actually removed.
                if(value != null) {
                    for (Player player : FactionsKore.getIntegration().getOnlineMembers(id))
                        getFeature().getGraceEndMessage().forEach(m -> msg(player, m, "FACTION_RAIDED", tag));
                }
                return;
            }

            // "none" fills the granter slot for admin grants; put replaces any existing entry, so
            // this resets the minutes rather than adding to them.
            getFeature().getGrace().put(id, new Pair<>("none", toPutIn));
            sender.sendMessage(FactionsKore.c("&eSuccessfully gave &d" + tag + " &efaction &d" + toPutIn + " minutes &eof grace!"));

            for(Player player : FactionsKore.getIntegration().getOnlineMembers(id)) {
                player.sendMessage("");
                StringUtil.sendCenteredMessage(player, "&d&lFACTION GRACE STARTED");
                player.sendMessage("");
                StringUtil.sendCenteredMessage(player, "&eYour faction is now on grace for &d" + toPutIn + " minutes&e!");
                player.sendMessage("");
            }
        }else if(args[0].equalsIgnoreCase("start")) {
            // Needs world, raiding faction and raided faction; with "start w A B 30" the optional
            // fifth argument passes 30, and without it -1 is passed.
            if(args.length < 4) {
                sendHelpMessage(sender, 0);
                return;
            }

            // Bukkit.getWorld returns null for an unknown world name, which ends the command with
            // an error message.
            World world = Bukkit.getWorld(args[1]);
            if(world == null) {
                msg(sender, "&cWorld {WORLD} doesn't exist.", "WORLD", args[1]);
                return;
            }

            String raiding = getFactionId(args[2]);
            String raided = getFactionId(args[3]);

            getFeature().startRaid(world, raiding, raided, true, null, args.length > 4 ? parseInt(args[4]) : -1);
        }else
            sendHelpMessage(sender, 0);
    }

    /**
     * Prints nothing for an empty map; otherwise a header and one numbered line per key, showing
     * the granter's tag from getA, the graced faction's tag from the key and the minutes from
     * getB.
     */
    private void doGrace(CommandSender sender, Map<String, Pair<String, Integer>> grace) {
        if(grace.isEmpty())
            return;

        sender.sendMessage(" ");
        sender.sendMessage(FactionsKore.c("&7&m-----&r &d&lActive Grace&r  &7&m-----"));
        int count2 = 1;
        for(String string : grace.keySet()) {
            Pair<String, Integer> minutesLeft = grace.get(string);
            sender.sendMessage(FactionsKore.c("&a" + count2 + ". &d" + FactionsKore.getIntegration().getTagFromId(minutesLeft.getA()) + " &eput &d" + FactionsKore.getIntegration().getTagFromId(string) + " &eon grace with &d"
                    + minutesLeft.getB() + " minutes &eleft."));
            count2++;
        }
    }
}
