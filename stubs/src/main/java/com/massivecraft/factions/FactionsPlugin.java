// Stand-in for the FactionsUUID plugin (com.massivecraft.factions.FactionsPlugin): keeps factions in memory and serves /f.
package com.massivecraft.factions;

import com.massivecraft.factions.event.FPlayerJoinEvent;
import com.massivecraft.factions.event.FPlayerJoinEvent.PlayerJoinReason;
import com.massivecraft.factions.event.FPlayerLeaveEvent;
import com.massivecraft.factions.event.FPlayerLeaveEvent.PlayerLeaveReason;
import com.massivecraft.factions.event.FactionDisbandEvent;
import com.massivecraft.factions.event.FactionPlayerEvent;
import com.massivecraft.factions.event.LandClaimEvent;
import com.massivecraft.factions.event.LandUnclaimAllEvent;
import com.massivecraft.factions.event.LandUnclaimEvent;
import com.massivecraft.factions.struct.Relation;
import com.massivecraft.factions.struct.Role;

import java.util.Comparator;
import java.util.Locale;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * /f create &lt;tag&gt;, join &lt;tag&gt;, leave, claim [safezone|warzone], unclaim, unclaimall,
 * relation &lt;tag&gt; &lt;ally|truce|neutral|enemy&gt;, disband, show|who [tag], bypass.
 * Each change fires its Factions event first and is dropped if the event is cancelled.
 */
public class FactionsPlugin extends JavaPlugin {
    private static final String USAGE = "/f create <tag> | join <tag> | leave | claim [safezone|warzone] | unclaim | unclaimall"
            + " | relation <tag> <ally|truce|neutral|enemy> | disband | show [tag] | bypass";

    @Override
    public void onLoad() {
        // Each load starts from new, empty in-memory registries, so nothing survives a restart,
        // whereas FactionsUUID loads its saved factions, players and board.
        Factions.instance = new Factions();
        Board.instance = new Board();
        FPlayers.instance = new FPlayers();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("Only players use /f.");
            return true;
        }
        Player player = (Player) sender;
        FPlayer fPlayer = FPlayers.getInstance().getByOfflinePlayer(player);
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        String arg = args.length > 1 ? args[1] : null;
        switch (sub) {
            case "create": create(fPlayer, arg); break;
            case "join": join(fPlayer, arg); break;
            case "leave": leave(fPlayer); break;
            case "claim": claim(fPlayer, arg); break;
            case "unclaim": unclaim(fPlayer); break;
            case "unclaimall": unclaimAll(fPlayer); break;
            case "relation": relation(fPlayer, arg, args.length > 2 ? args[2] : null); break;
            case "disband": disband(fPlayer); break;
            case "show": case "who": show(fPlayer, arg); break;
            case "bypass": bypass(fPlayer); break;
            default: player.sendMessage(ChatColor.YELLOW + USAGE);
        }
        return true;
    }

    private void create(FPlayer fPlayer, String tag) {
        if (tag == null) {
            tell(fPlayer, "Usage: /f create <tag>");
        } else if (fPlayer.hasFaction()) {
            tell(fPlayer, "You must leave your faction first.");
        } else if (Factions.getInstance().isTagTaken(tag)) {
            tell(fPlayer, "That tag is already taken.");
        } else {
            Faction faction = Factions.getInstance().createFaction();
            faction.setTag(tag);
            if (!call(new FPlayerJoinEvent(fPlayer, faction, PlayerJoinReason.CREATE))) {
                Factions.getInstance().removeFaction(faction.getId());
                return;
            }
            fPlayer.setFaction(faction);
            fPlayer.setRole(Role.ADMIN);
            tell(fPlayer, "You created the faction " + tag + ".");
        }
    }

    /**
     * Any player may join any normal faction here without an invitation, whereas FactionsUUID
     * makes an ordinary player wait for an invitation unless the faction is open.
     */
    private void join(FPlayer fPlayer, String tag) {
        Faction faction = tag == null ? null : Factions.getInstance().getByTag(tag);
        if (faction == null || !faction.isNormal()) {
            tell(fPlayer, "No faction has the tag " + tag + ".");
        } else if (faction == fPlayer.getFaction()) {
            tell(fPlayer, "You are already in " + faction.getTag() + ".");
        } else if (fPlayer.getRole() == Role.ADMIN && fPlayer.hasFaction()) {
            tell(fPlayer, "You lead your faction: leave or disband it first.");
        } else if ((!fPlayer.hasFaction() || call(new FPlayerLeaveEvent(fPlayer, fPlayer.getFaction(), PlayerLeaveReason.JOINOTHER)))
                && call(new FPlayerJoinEvent(fPlayer, faction, PlayerJoinReason.COMMAND))) {
            fPlayer.resetFactionData();
            fPlayer.setFaction(faction);
            tell(fPlayer, "You joined " + faction.getTag() + ".");
        }
    }

    /** The leader of a faction with other members hands the lead to the highest of them; a lone leader disbands. */
    private void leave(FPlayer fPlayer) {
        Faction faction = fPlayer.getFaction();
        if (!fPlayer.hasFaction()) {
            tell(fPlayer, "You are not in a faction.");
            return;
        }
        FPlayer successor = faction.getFPlayers().stream().filter(member -> member != fPlayer)
                .max(Comparator.comparing(FPlayer::getRole)).orElse(null);
        if (fPlayer.getRole() == Role.ADMIN && successor == null) {
            disband(fPlayer);
            return;
        }
        if (!call(new FPlayerLeaveEvent(fPlayer, faction, PlayerLeaveReason.LEAVE)))
            return;
        // FactionsUUID refuses to let a leader leave while other members remain and tells them to
        // pass the admin role first, but this stub hands the role to the highest-ranked other
        // member.
        if (fPlayer.getRole() == Role.ADMIN)
            successor.setRole(Role.ADMIN);
        fPlayer.resetFactionData();
        tell(fPlayer, "You left " + faction.getTag() + ".");
    }

    private void claim(FPlayer fPlayer, String systemFaction) {
        FLocation location = new FLocation(fPlayer.getPlayer().getLocation());
        Faction faction = fPlayer.getFaction();
        if (systemFaction != null) {
            if (!fPlayer.getPlayer().hasPermission("factions.admin")) {
                tell(fPlayer, "You may not claim for " + systemFaction + ".");
                return;
            }
            faction = systemFaction.equalsIgnoreCase("safezone") ? Factions.getInstance().getSafeZone() : Factions.getInstance().getWarZone();
        } else if (!mayManage(fPlayer)) {
            return;
        }
        // Only wilderness can be claimed here, with no power limit and no overclaiming, whereas
        // FactionsUUID refuses a claim once a faction's land reaches its power and lets it take
        // land from a faction whose power has fallen below its land.
        Faction owner = Board.getInstance().getFactionAt(location);
        if (owner == faction) {
            tell(fPlayer, faction.getTag() + " already owns this land.");
        } else if (!owner.isWilderness()) {
            tell(fPlayer, "This land is owned by " + owner.getTag() + ".");
        } else if (call(new LandClaimEvent(location, faction, fPlayer))) {
            Board.getInstance().setFactionAt(faction, location);
            tell(fPlayer, faction.getTag() + " claimed the land at " + location + ".");
        }
    }

    private void unclaim(FPlayer fPlayer) {
        FLocation location = new FLocation(fPlayer.getPlayer().getLocation());
        if (!mayManage(fPlayer))
            return;
        Faction faction = fPlayer.getFaction();
        if (Board.getInstance().getFactionAt(location) != faction) {
            tell(fPlayer, "Your faction does not own this land.");
        } else if (call(new LandUnclaimEvent(location, faction, fPlayer))) {
            Board.getInstance().removeAt(location);
            tell(fPlayer, faction.getTag() + " unclaimed the land at " + location + ".");
        }
    }

    private void unclaimAll(FPlayer fPlayer) {
        if (mayManage(fPlayer) && call(new LandUnclaimAllEvent(fPlayer.getFaction(), fPlayer))) {
            Board.getInstance().unclaimAll(fPlayer.getFactionId());
            tell(fPlayer, fPlayer.getFaction().getTag() + " unclaimed all its land.");
        }
    }

    private void relation(FPlayer fPlayer, String tag, String relationName) {
        Faction other = tag == null ? null : Factions.getInstance().getByTag(tag);
        Relation relation = null;
        for (Relation value : Relation.values()) {
            if (value != Relation.MEMBER && value.name().equalsIgnoreCase(relationName))
                relation = value;
        }
        if (other == null || relation == null) {
            tell(fPlayer, "Usage: /f relation <tag> <ally|truce|neutral|enemy>");
        } else if (mayManage(fPlayer)) {
            Faction faction = fPlayer.getFaction();
            if (other == faction || !other.isNormal()) {
                tell(fPlayer, "You cannot set a relation with " + other.getTag() + ".");
                return;
            }
            faction.setRelationWish(other, relation);
            tell(fPlayer, faction.getTag() + " wishes " + relation.name().toLowerCase(Locale.ROOT) + " with " + other.getTag()
                    + "; the relation is now " + faction.getRelationTo(other).name().toLowerCase(Locale.ROOT) + ".");
        }
    }

    private void disband(FPlayer fPlayer) {
        Faction faction = fPlayer.getFaction();
        if (!fPlayer.hasFaction()) {
            tell(fPlayer, "You are not in a faction.");
        } else if (fPlayer.getRole() != Role.ADMIN) {
            tell(fPlayer, "Only the leader may disband the faction.");
        } else if (call(new FactionDisbandEvent(faction, fPlayer))) {
            for (FPlayer member : faction.getFPlayers()) {
                call(new FPlayerLeaveEvent(member, faction, PlayerLeaveReason.DISBAND));
                member.resetFactionData();
            }
            Board.getInstance().unclaimAll(faction.getId());
            Factions.getInstance().removeFaction(faction.getId());
            tell(fPlayer, "You disbanded " + faction.getTag() + ".");
        }
    }

    private void show(FPlayer fPlayer, String tag) {
        Faction faction = tag == null ? fPlayer.getFaction() : Factions.getInstance().getByTag(tag);
        if (faction == null) {
            tell(fPlayer, "No faction has the tag " + tag + ".");
            return;
        }
        tell(fPlayer, "Faction " + faction.getTag() + " (id " + faction.getId() + "), relation to you: "
                + faction.getRelationTo(fPlayer.getFaction()).name().toLowerCase(Locale.ROOT));
        tell(fPlayer, "Members: " + faction.getFPlayers().stream().map(member -> member.getRole().getPrefix() + member.getName())
                .sorted().collect(Collectors.joining(", ")));
        tell(fPlayer, "Land: " + Board.getInstance().getAllClaims(faction).size() + ", power: " + faction.getPower()
                + ", bank: " + faction.getBalance() + ", TNT: " + faction.getTntBank());
    }

    private void bypass(FPlayer fPlayer) {
        if (!fPlayer.getPlayer().hasPermission("factions.bypass")) {
            tell(fPlayer, "You may not bypass claims.");
            return;
        }
        fPlayer.setIsAdminBypassing(!fPlayer.isAdminBypassing());
        tell(fPlayer, "Bypass mode " + (fPlayer.isAdminBypassing() ? "on." : "off."));
    }

    /** @return true if the player's faction is a real one and the player is at least a moderator in it */
    private boolean mayManage(FPlayer fPlayer) {
        if (!fPlayer.hasFaction()) {
            tell(fPlayer, "You are not in a faction.");
            return false;
        }
        if (!fPlayer.getRole().isAtLeast(Role.MODERATOR)) {
            tell(fPlayer, "Only moderators and above may do that.");
            return false;
        }
        return true;
    }

    /** @return true if no listener cancelled the event */
    private boolean call(FactionPlayerEvent event) {
        getServer().getPluginManager().callEvent(event);
        return !event.isCancelled();
    }

    private void tell(FPlayer fPlayer, String message) {
        fPlayer.getPlayer().sendMessage(ChatColor.YELLOW + message);
    }
}
