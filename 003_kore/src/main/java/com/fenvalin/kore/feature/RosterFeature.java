/*
 * Keeps one roster per faction in a concurrent map that onEnable loads from the feature's data
 * configs, and save writes a faction's roster and kick count back to disk after each change.
 * Methods that change a roster go through getOrCreateRosterFaction, so the first change to a
 * faction gives it an empty roster with the configured starting kicks. getPlayerRole and
 * setPlayerRole read the map directly and expect both the roster and the player to be there. The
 * join-command listener lets only rostered players join and later sets their roster rank, and a
 * disband drops the roster and its config. The map is only created in onEnable, so the other
 * methods need it to have run.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.integration.event.KFactionDisbandEvent;
import com.fenvalin.kore.object.TranslatedRole;
import com.fenvalin.kore.roster.RosterFaction;
import com.fenvalin.kore.roster.RosterGUI;
import com.fenvalin.kore.roster.RosterPlayer;
import com.fenvalin.kore.util.Wait;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.plugin.Plugin;

/**
 * Handles a faction's roster: only the players on it may join the faction, with the rank it gives them.
 * Outside the grace period, removing players from the roster uses up the faction's kicks.
 */
public class RosterFeature extends Feature {
    /**
     * The first word of the command is lowercased before it is compared, so "/F JOIN" matches too;
     * only these three aliases are checked.
     */
    private static final List<String> FACTION_COMMANDS = Arrays.asList("/f", "/faction", "/factions");

    //Faction id -> its roster, saved in the faction's data config.
    private Map<String, RosterFaction> rosterFactions;

    /**
     * Only exposed through getMaxRosterSize; nothing in this class compares a roster's size with
     * it.
     */
    @ConfigValue(name = "max-roster-size")
    private int maxRosterSize;

    //Kicks a faction starts with.
    @ConfigValue(name = "kicks-per-faction")
    private int kicksPerFaction;

    //The lowest faction role that may manage the roster.
    @ConfigValue(name = "officer-role")
    private String officerRole;

    //The rank of players added to a roster.
    @ConfigValue(name = "default-rank")
    private String defaultRank;

    /**
     * The message fields from here on are exposed through getters; this class itself sends only
     * noFactionMessage, emptyRosterMessage and notOnRosterJoinMessage.
     */
    @ConfigValue(name = "not-officer-message")
    private String notOfficerMessage;

    @ConfigValue(name = "already-on-roster-message")
    private String alreadyOnRoster;

    @ConfigValue(name = "roster-full-message")
    private String rosterFullMessage;

    @ConfigValue(name = "added-player-message")
    private String addedPlayerToRoster;

    @ConfigValue(name = "isnt-on-roster-message")
    private String isntOnRoster;

    @ConfigValue(name = "cant-kick-message")
    private String cantKickMessage;

    @ConfigValue(name = "removed-player-message")
    private String removedPlayerFromRoster;

    @ConfigValue(name = "search-no-rosters-message")
    private String searchNoRostersMessage;

    @ConfigValue(name = "search-list-header")
    private String searchListMessageHeader;

    @ConfigValue(name = "search-list-format")
    private String searchListMessageBodyFormat;

    @ConfigValue(name = "cant-set-self-message")
    private String cantSetSelfMessage;

    @ConfigValue(name = "cant-set-higher-message")
    private String cantSetHigherMessage;

    @ConfigValue(name = "set-player-role-message")
    private String setPlayerRoleMessage;

    @ConfigValue(name = "set-kicks-message")
    private String setKicksMessage;

    @ConfigValue(name = "no-faction-message")
    private String noFactionMessage;

    @ConfigValue(name = "empty-roster-message")
    private String emptyRosterMessage;

    @ConfigValue(name = "not-on-roster-join-message")
    private String notOnRosterJoinMessage;

    public RosterFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
        super(plugin, name, description, basePermDesc, adminPermDesc);
        // Sets up the folder of per-faction data configs that onEnable reads and save writes.
        setDataFolder();
    }

    @Override
    public void onDisable() {
        // The map is null if the feature is disabled before it was ever enabled.
        if (rosterFactions != null)
            rosterFactions.clear();
    }

    @Override
    public void onEnable() {
        // A fresh map on each enable, so a re-enable rereads every roster from disk instead of
        // merging with the old one.
        rosterFactions = new ConcurrentHashMap<>();

        //Loads every saved roster, stored as "uuid:RANK" lines.
        for (Map.Entry<String, Config> entry : getDataConfigs().entrySet()) {
            // The config's key is the faction id; a line such as "uuid:ADMIN" splits at the colon
            // into the UUID and a TranslatedRole constant name, and a line without a colon, a bad
            // UUID or an unknown role name throws and stops the loading.
            String factionId = entry.getKey();
            // LinkedHashMap keeps the players in the order they are saved in.
            LinkedHashMap<UUID, RosterPlayer> players = new LinkedHashMap<>();
            for (String encoded : entry.getValue().getStringList("roster")) {
                String[] split = encoded.split(":");
                UUID uuid = UUID.fromString(split[0]);
                players.put(uuid, new RosterPlayer(factionId, uuid, TranslatedRole.valueOf(split[1])));
            }
            // Uses the saved remaining kicks, not kicksPerFaction, so kicks that were used stay
            // used across restarts.
            rosterFactions.put(factionId, new RosterFaction(players, entry.getValue().getInt("kicks")));
        }
    }

    /**
     * @return the roster of the faction, or null if it has none.
     */
    public RosterFaction getRosterFaction(String factionId) {
        // Null if the faction never had a roster or was disbanded.
        return rosterFactions.get(factionId);
    }

    private RosterFaction getOrCreateRosterFaction(String factionId) {
        // computeIfAbsent creates the roster only once, even with concurrent calls: with
        // kicks-per-faction 3, a faction's first add or remove gives it a roster with 3 kicks.
        return rosterFactions.computeIfAbsent(factionId, id -> new RosterFaction(new LinkedHashMap<>(), kicksPerFaction));
    }

    private void save(String factionId) {
        // Expects the roster to be in the map; every caller in this class either creates it first
        // or has already read it.
        RosterFaction rosterFaction = rosterFactions.get(factionId);
        // Reuses the faction's config, or creates it on the faction's first save.
        Config config = hasDataOn(factionId) ? getDataConfig(factionId) : createDataConfig(factionId);
        config.set("roster", rosterFaction.getRosterEncoded());
        config.set("kicks", rosterFaction.getKicks());
        config.saveConfig();
    }

    public boolean isOnRoster(String factionId, UUID uuid) {
        RosterFaction rosterFaction = rosterFactions.get(factionId);
        // A faction without a roster counts as having nobody on it.
        return rosterFaction != null && rosterFaction.getRosterPlayers().containsKey(uuid);
    }

    public boolean isOnRoster(String factionId, Player player) {
        return isOnRoster(factionId, player.getUniqueId());
    }

    public void addPlayerToRoster(String factionId, Player player) {
        // The default-rank name must match a TranslatedRole constant exactly, or valueOf throws
        // before anything is added or saved.
        getOrCreateRosterFaction(factionId).addRosterPlayer(new RosterPlayer(factionId, player.getUniqueId(), TranslatedRole.valueOf(defaultRank)));
        save(factionId);
    }

    public void removePlayerFromRoster(String factionId, UUID uuid) {
        // Does not touch the kick count; decrementKicks is a separate call.
        getOrCreateRosterFaction(factionId).removePlayer(uuid);
        save(factionId);
    }

    public TranslatedRole getPlayerRole(String factionId, UUID uuid) {
        // Throws NullPointerException if the faction has no roster or the player isn't on it, so
        // callers check isOnRoster first, as onJoinCommand does.
        return rosterFactions.get(factionId).getRosterPlayers().get(uuid).getRank();
    }

    public void setPlayerRole(String factionId, UUID uuid, TranslatedRole role) {
        // Same precondition as getPlayerRole; the new rank is written to disk at once.
        rosterFactions.get(factionId).getRosterPlayers().get(uuid).setRank(role);
        save(factionId);
    }

    /**
     * @return true if the player's faction role may manage the roster.
     */
    public boolean isModRole(Player player) {
        // Players bypassing the factions plugin always count as able to manage any roster,
        // whatever their role.
        if (FactionsKore.getIntegration().isBypassing(player))
            return true;

        TranslatedRole role = FactionsKore.getIntegration().getRole(player);
        // A player with no faction role gets null here and is refused.
        return role != null && role.isGreaterThanOrEqualTo(getOfficerRole());
    }

    public TranslatedRole getOfficerRole() {
        // Parsed on each call, so the configured name must match a TranslatedRole constant exactly
        // or this throws.
        return TranslatedRole.valueOf(officerRole);
    }

    public boolean canFactionKick(String factionId, Player player) {
        if (FactionsKore.getIntegration().isBypassing(player))
            return true;

        RosterFaction rosterFaction = rosterFactions.get(factionId);
        // With 1 kick left this is true; after one decrementKicks it is 0 and false. A faction
        // that never had a roster also gets false, even though creating one would give it
        // kicksPerFaction.
        return rosterFaction != null && rosterFaction.getKicks() > 0;
    }

    public void decrementKicks(String factionId) {
        RosterFaction rosterFaction = getOrCreateRosterFaction(factionId);
        // Clamped at zero, so a faction at 0 stays at 0 instead of going to -1.
        rosterFaction.setKicks(Math.max(0, rosterFaction.getKicks() - 1));
        save(factionId);
    }

    public void setKicks(String factionId, int kicks) {
        // Stores the value as given, with no clamping, so it can be set below zero.
        getOrCreateRosterFaction(factionId).setKicks(kicks);
        save(factionId);
    }

    public int getMaxRosterSize() {
        return maxRosterSize;
    }

    /**
     * @return the ids of the factions whose roster has the player.
     */
    public List<String> getRosters(UUID player) {
        List<String> rosters = new ArrayList<>();
        // Scans every roster, and the order of the ids follows the concurrent map's iteration, not
        // the order the players were added.
        for (Map.Entry<String, RosterFaction> entry : rosterFactions.entrySet()) {
            if (entry.getValue().getRosterPlayers().containsKey(player))
                rosters.add(entry.getKey());
        }
        return rosters;
    }

    /**
     * Opens the roster of the player's own faction.
     */
    public void openInventory(Player player) {
        // Without a faction there is no faction id to open a roster for.
        if (!FactionsKore.getIntegration().hasFaction(player)) {
            msg(player, noFactionMessage);
            return;
        }

        openInventoryOfFaction(player, FactionsKore.getIntegration().getPlayerFactionId(player));
    }

    public void openInventoryOfFaction(Player player, String factionId) {
        RosterFaction rosterFaction = rosterFactions.get(factionId);
        // A missing roster and an empty one both send the empty-roster message, with the faction's
        // tag as FACTION.
        if (rosterFaction == null || rosterFaction.getRosterPlayers().isEmpty()) {
            msg(player, emptyRosterMessage, "FACTION", FactionsKore.getIntegration().getTagFromId(factionId));
            return;
        }

        // The GUI gets a new list of the roster players, in the order FactionsKore.sortByValues
        // puts them, not the roster's own map.
        new RosterGUI(factionId, this, new ArrayList<>(FactionsKore.sortByValues(rosterFaction.getRosterPlayers()).values())).openInventory(player);
    }

    /**
     * Only players on a faction's roster may join it; they get the rank the roster gives them.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onJoinCommand(PlayerCommandPreprocessEvent e) {
        // Split on single spaces, so "/f join Tag" gives ["/f", "join", "Tag"]; shorter messages,
        // other commands and other subcommands are left alone.
        String[] args = e.getMessage().split(" ");
        if (args.length < 3 || !FACTION_COMMANDS.contains(args[0].toLowerCase()) || !args[1].equalsIgnoreCase("join"))
            return;

        Player player = e.getPlayer();
        // An unknown tag gives a null id and the command goes on unchanged; bypassing players skip
        // the roster check entirely.
        String factionId = FactionsKore.getIntegration().getIdFromTag(args[2]);
        if (factionId == null || FactionsKore.getIntegration().isBypassing(player))
            return;

        if (!isOnRoster(factionId, player)) {
            // At LOW priority this cancels the join before listeners at normal or higher priority
            // see the command.
            e.setCancelled(true);
            msg(player, notOnRosterJoinMessage, "FACTION", FactionsKore.getIntegration().getTagFromId(factionId));
            return;
        }

        // isOnRoster has just passed, so the roster and the player exist here.
        TranslatedRole rank = getPlayerRole(factionId, player.getUniqueId());
        //The faction has only one leader, so a leader rank isn't given by joining.
        if (rank == TranslatedRole.ADMIN)
            return;

        // The role is set later through Wait, after the join command has run, and only if the
        // player is then in this faction, so a join that failed sets no role.
        Wait.wait(() -> {
            if (factionId.equals(FactionsKore.getIntegration().getPlayerFactionId(player)))
                FactionsKore.getIntegration().setRole(player, rank);
        });
    }

    @EventHandler
    public void onDisband(KFactionDisbandEvent e) {
        // Removes both the roster in memory and its data config, so onEnable no longer loads it.
        rosterFactions.remove(e.getFaction());
        if (hasDataOn(e.getFaction()))
            removeDataConfig(e.getFaction());
    }

    /**
     * Getters for the messages that this class does not send itself.
     */
    public String getNotOfficerMessage() {
        return notOfficerMessage;
    }

    public String getAlreadyOnRoster() {
        return alreadyOnRoster;
    }

    public String getRosterFullMessage() {
        return rosterFullMessage;
    }

    public String getAddedPlayerToRoster() {
        return addedPlayerToRoster;
    }

    public String getIsntOnRoster() {
        return isntOnRoster;
    }

    public String getCantKickMessage() {
        return cantKickMessage;
    }

    public String getRemovedPlayerFromRoster() {
        return removedPlayerFromRoster;
    }

    public String getSearchNoRostersMessage() {
        return searchNoRostersMessage;
    }

    public String getSearchListMessageHeader() {
        return searchListMessageHeader;
    }

    public String getSearchListMessageBodyFormat() {
        return searchListMessageBodyFormat;
    }

    public String getCantSetSelfMessage() {
        return cantSetSelfMessage;
    }

    public String getCantSetHigherMessage() {
        return cantSetHigherMessage;
    }

    public String getSetPlayerRoleMessage() {
        return setPlayerRoleMessage;
    }

    public String getSetKicksMessage() {
        return setKicksMessage;
    }
}
