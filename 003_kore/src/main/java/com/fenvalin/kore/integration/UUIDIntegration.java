/*
 * Adapts FactionsUUID to Kore's KFaction interface, and the integrations for its forks reuse it.
 * The event handlers turn FactionsUUID join, leave, claim, unclaim and disband events into Kore
 * events raised through the Bukkit plugin manager. The query and command methods resolve ids
 * through Factions, players through FPlayers and land through Board. Subclasses adjust the mapping
 * of Kore values through the protected toRole and toRelation, as StellarIntegration does. Roles
 * and relations read from FactionsUUID are converted by enum name.
 */
package com.fenvalin.kore.integration;

import com.fenvalin.kore.integration.event.KFactionCreateEvent;
import com.fenvalin.kore.integration.event.KFactionDisbandEvent;
import com.fenvalin.kore.integration.event.KLandClaimEvent;
import com.fenvalin.kore.integration.event.KLandUnclaimEvent;
import com.fenvalin.kore.integration.event.KLandUnclaimallEvent;
import com.fenvalin.kore.integration.event.KPlayerLeaveEvent;
import com.fenvalin.kore.object.TranslatedRelation;
import com.fenvalin.kore.object.TranslatedRole;
import com.massivecraft.factions.Board;
import com.massivecraft.factions.FLocation;
import com.massivecraft.factions.FPlayer;
import com.massivecraft.factions.FPlayers;
import com.massivecraft.factions.Faction;
import com.massivecraft.factions.Factions;
import com.massivecraft.factions.event.FPlayerJoinEvent;
import com.massivecraft.factions.event.FPlayerLeaveEvent;
import com.massivecraft.factions.event.FactionDisbandEvent;
import com.massivecraft.factions.event.LandClaimEvent;
import com.massivecraft.factions.event.LandUnclaimAllEvent;
import com.massivecraft.factions.event.LandUnclaimEvent;
import com.massivecraft.factions.perms.PermissibleAction;
import com.massivecraft.factions.struct.Relation;
import com.massivecraft.factions.struct.Role;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.inventory.Inventory;

/**
 * Kore integration for FactionsUUID; the integrations for its forks extend it.
 */
public class UUIDIntegration implements KFaction {

    /**
     * mimic factions call: a player creating a faction is the first to join it
     *
     * @param e event incoming
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onJoin(FPlayerJoinEvent e) {
        // The join reason separates a new faction from an existing one. Only CREATE is reported,
        // with the id of the faction joined.
        switch (e.getReason()) {
            case CREATE:
                Bukkit.getPluginManager().callEvent(new KFactionCreateEvent(e.getFaction().getId()));
                break;
            case COMMAND:
            case LEADER:
                // joining a faction that exists already: nothing for Kore
                break;
        }
    }

    /**
     * mimic factions call
     *
     * @param e event incoming
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onLeave(FPlayerLeaveEvent e) {
        // Each departure listed here raises one Kore leave event, carrying the event's faction id
        // and the FPlayer's id. Those departures are leaving, reset, joining another faction, a
        // kick and a ban.
        switch (e.getReason()) {
            case DISBAND:
                // reported once for the whole faction by onDisband
                break;
            case LEAVE:
            case RESET:
            case JOINOTHER:
            case KICKED:
            case BANNED:
                Bukkit.getPluginManager().callEvent(new KPlayerLeaveEvent(e.getFaction().getId(), e.getfPlayer().getId()));
                break;
        }
    }

    /**
     * mimic factions call; cancelling the Kore event cancels the claim
     *
     * @param e event incoming
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onLandClaim(LandClaimEvent e) {
        // Built from the claimed FLocation: its world name, an {x, z} pair, and the online Player
        // or null.
        KLandClaimEvent event = new KLandClaimEvent(e.getFaction().getId(), e.getLocation().getWorldName(), coordinates(e.getLocation()), player(e.getfPlayer()));
        // Dispatch is synchronous, so the cancel flag is final when the next line reads it.
        // Running at HIGH lets this cancel the claim before MONITOR listeners see the outcome.
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled())
            e.setCancelled(true);
    }

    /**
     * mimic factions call
     *
     * @param e event incoming
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onLandUnclaim(LandUnclaimEvent e) {
        // With ignoreCancelled at MONITOR, only unclaims that went ahead are reported.
        Bukkit.getPluginManager().callEvent(new KLandUnclaimEvent(e.getFaction().getId(), e.getLocation().getWorldName(), coordinates(e.getLocation()), player(e.getfPlayer())));
    }

    /**
     * mimic factions call
     *
     * @param e event incoming
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onLandUnclaimAll(LandUnclaimAllEvent e) {
        // Unclaiming everything yields one Kore event for the faction, not one per chunk.
        Bukkit.getPluginManager().callEvent(new KLandUnclaimallEvent(e.getFaction().getId()));
    }

    /**
     * mimic factions call
     *
     * @param e event incoming
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDisband(FactionDisbandEvent e) {
        // Reports both the id and the tag, read from the faction being disbanded.
        Bukkit.getPluginManager().callEvent(new KFactionDisbandEvent(e.getFaction().getId(), e.getFaction().getTag()));
    }

    private static Integer[] coordinates(FLocation location) {
        // Packs the FLocation's x and z as a two-element array. These are the same values
        // setFactionAt and getFactionsIdAt feed back into an FLocation.
        return new Integer[]{location.getX(), location.getZ()};
    }

    private static Player player(FPlayer fPlayer) {
        // Returns null when the event has no FPlayer; otherwise returns whatever getPlayer()
        // gives.
        return fPlayer == null ? null : fPlayer.getPlayer();
    }

    private static Faction faction(String id) {
        // Looks up by id. The null checks in isFaction and getTagFromId treat a null result as an
        // unknown id.
        return Factions.getInstance().getFactionById(id);
    }

    private static FPlayer fPlayer(OfflinePlayer player) {
        // Player calls reach this through a cast, since a Player is an OfflinePlayer.
        return FPlayers.getInstance().getByOfflinePlayer(player);
    }

    private static Faction factionAt(Location location) {
        // Converts a block location into its FLocation and asks the board for the owner.
        return Board.getInstance().getFactionAt(new FLocation(location));
    }

    /**
     * Translate a Kore relation into the plugin's relation
     *
     * @param relation the Kore relation
     * @return the plugin's relation
     */
    protected Relation toRelation(TranslatedRelation relation) {
        // Maps each Kore relation by name. NEUTRAL and anything unlisted give Relation.NEUTRAL.
        switch (relation) {
            case MEMBER:
                return Relation.MEMBER;
            case ENEMY:
                return Relation.ENEMY;
            case ALLY:
                return Relation.ALLY;
            case TRUCE:
                return Relation.TRUCE;
            case NEUTRAL:
            default:
                return Relation.NEUTRAL;
        }
    }

    /**
     * Translate a Kore role into the plugin's role
     *
     * @param role the Kore role
     * @return the plugin's role
     */
    protected Role toRole(TranslatedRole role) {
        // Needs a Role constant with the same name as the Kore role; otherwise Enum.valueOf throws
        // IllegalArgumentException. StellarIntegration replaces this with an explicit switch.
        return Role.valueOf(role.name());
    }

    @Override
    public double getBalance(String id) {
        // The id must name an existing faction, because the lookup result is used directly.
        return faction(id).getBalance();
    }

    @Override
    public void addBalance(String id, double add) {
        // Reads the faction's balance and writes back the sum. A negative add lowers it.
        faction(id).setBalance(faction(id).getBalance() + add);
    }

    @Override
    public void subtractBalance(String id, double remove) {
        // Mirrors addBalance with the sign flipped.
        faction(id).setBalance(faction(id).getBalance() - remove);
    }

    @Override
    public boolean canPlayerBuildThere(Player player, Chunk chunk) {
        FPlayer fPlayer = fPlayer(player);
        // The chunk's x and z are chunk coordinates, the form FLocation takes here.
        Faction at = Board.getInstance().getFactionAt(new FLocation(chunk.getWorld().getName(), chunk.getX(), chunk.getZ()));
        // Admin bypass wins outright. Otherwise the owning faction decides whether this FPlayer
        // has the BUILD action.
        return fPlayer.isAdminBypassing() || at.hasAccess(fPlayer, PermissibleAction.BUILD);
    }

    /**
     * @return false since FactionsUUID has no base regions
     */
    @Override
    public boolean isBaseRegion(Location location, String factionId) {
        return false;
    }

    @Override
    public boolean isSystemFac(String id) {
        Faction faction = faction(id);
        // An unknown id is not a system faction. A known faction is one when it is not normal.
        return faction != null && !faction.isNormal();
    }

    @Override
    public boolean playerCanBuildThere(Player player, Location location) {
        FPlayer fPlayer = fPlayer(player);
        // Same rule as canPlayerBuildThere, starting from a block location.
        return fPlayer.isAdminBypassing() || factionAt(location).hasAccess(fPlayer, PermissibleAction.BUILD);
    }

    @Override
    public boolean isWarzoneAt(Location location) {
        // Delegates to the owning faction's own warzone flag.
        return factionAt(location).isWarZone();
    }

    @Override
    public boolean isSafezoneAt(Location location) {
        return factionAt(location).isSafeZone();
    }

    /**
     * @return false since FactionsUUID has no start of the world
     */
    @Override
    public boolean isSOTW() {
        return false;
    }

    @Override
    public boolean isSystemFacAt(Location location) {
        // Any owner at the location that is not a normal faction counts.
        return !factionAt(location).isNormal();
    }

    /**
     * @return false since FactionsUUID cannot be locked
     */
    @Override
    public boolean isLocked() {
        return false;
    }

    /**
     * @return false since FactionsUUID has no shields
     */
    @Override
    public boolean isShieldActiveNow(String factionId) {
        return false;
    }

    @Override
    public int getMaxClaimWorldborder(World world) {
        double radius = world.getWorldBorder().getSize() / 2;
        // Counts chunks from the centre to the border edge, rounded up. For size 100, radius 50
        // and 50 % 16 is 2, so 3.125 + 1 is truncated to 4. For size 60000000, radius 30000000
        // divides evenly and gives 1875000.
        return (int) ((radius % 16 == 0) ? (radius / 16) : ((radius / 16) + 1));
    }

    @Override
    public int getClaimsInWorld(String factionId, World world) {
        // Counts this faction's claims whose world name equals the Bukkit world's name.
        return (int) Board.getInstance().getAllClaims(faction(factionId)).stream().filter(claim -> claim.getWorldName().equals(world.getName())).count();
    }

    @Override
    public int getSize(String factionId) {
        // Counts every member, whether online or not.
        return faction(factionId).getFPlayers().size();
    }

    /**
     * @return false since FactionsUUID has no faction chest
     */
    @Override
    public boolean isInFactionChest(Player player, String factionId) {
        return false;
    }

    @Override
    public boolean isFaction(String id) {
        return faction(id) != null;
    }

    @Override
    public void setRole(Player player, TranslatedRole translatedRole) {
        // A Player is an OfflinePlayer, so the cast hands the work to the overload below.
        setRole((OfflinePlayer) player, translatedRole);
    }

    @Override
    public void setRole(OfflinePlayer player, TranslatedRole translatedRole) {
        // Goes through the overridable toRole, so fork subclasses can change the mapping.
        fPlayer(player).setRole(toRole(translatedRole));
    }

    @Override
    public void setPermission(String id, TranslatedRelation relation, String permission, boolean b) {
        // permission must be the exact name of a PermissibleAction constant; otherwise valueOf
        // throws IllegalArgumentException.
        faction(id).setPermission(toRelation(relation), PermissibleAction.valueOf(permission), b);
    }

    @Override
    public void setRelationWish(String id, String otherId, TranslatedRelation relation) {
        // The wish is stored on the first faction toward the second.
        faction(id).setRelationWish(faction(otherId), toRelation(relation));
    }

    @Override
    public boolean isTagAvailable(String tag) {
        // Inverts FactionsUUID's taken check.
        return !Factions.getInstance().isTagTaken(tag);
    }

    @Override
    public void setFactionPower(String id, double power) {
        faction(id).setPowerBoost(power);
    }

    @Override
    public void clearAllClaimsInWorld(String world) {
        for (Faction faction : Factions.getInstance().getAllFactions()) {
            for (FLocation claim : Board.getInstance().getAllClaims(faction)) {
                // Matching claims are removed from the board, which returns that land to no owner.
                if (claim.getWorldName().equals(world))
                    Board.getInstance().removeAt(claim);
            }
        }
    }

    @Override
    public void setFactionAt(int cx, int cz, String world, String factionId) {
        // FactionsUUID takes the faction first and then the chunk-coordinate FLocation.
        Board.getInstance().setFactionAt(faction(factionId), new FLocation(world, cx, cz));
    }

    @Override
    public String createFaction(String tag) {
        Faction faction = Factions.getInstance().createFaction();
        // The tag is set on the new faction before its id is returned, so the caller can find it
        // by tag at once.
        faction.setTag(tag);
        return faction.getId();
    }

    @Override
    public Set<String> getAllFactions() {
        return Factions.getInstance().getAllFactions().stream().map(Faction::getId).collect(Collectors.toSet());
    }

    @Override
    public Map<String, Set<Integer[]>> getAllClaims(String id) {
        Map<String, Set<Integer[]>> toReturn = new HashMap<>();
        // Groups the claims by world name as {x, z} arrays. Arrays hash by identity, so each claim
        // returned adds its own entry.
        for (FLocation claim : Board.getInstance().getAllClaims(faction(id)))
            toReturn.computeIfAbsent(claim.getWorldName(), world -> new HashSet<>()).add(coordinates(claim));
        return toReturn;
    }

    /**
     * @return null since FactionsUUID has no faction chest
     */
    @Override
    public Inventory getChestInventory(Player player, String id) {
        return null;
    }

    @Override
    public String getPlayerFactionId(Player player) {
        // A Player is an OfflinePlayer, so the cast reuses the overload below.
        return getPlayerFactionId((OfflinePlayer) player);
    }

    @Override
    public String getPlayerFactionId(OfflinePlayer player) {
        return fPlayer(player).getFaction().getId();
    }

    @Override
    public String getFactionsIdAt(Location location) {
        // Reads the owner's id straight from the board without fetching the Faction.
        return Board.getInstance().getIdAt(new FLocation(location));
    }

    @Override
    public String getFactionsIdAt(Chunk chunk) {
        return Board.getInstance().getIdAt(new FLocation(chunk.getWorld().getName(), chunk.getX(), chunk.getZ()));
    }

    @Override
    public String getFactionsIdAt(Integer[] coordinates, World world) {
        // coordinates must hold chunk x at index 0 and z at index 1.
        return Board.getInstance().getIdAt(new FLocation(world.getName(), coordinates[0], coordinates[1]));
    }

    @Override
    public String getTagFromId(String id) {
        Faction faction = faction(id);
        // An unknown id yields the literal tag "None" instead of null.
        if (faction == null) return "None";
        return faction.getTag();
    }

    @Override
    public String getIdFromTag(String tag) {
        Faction faction = Factions.getInstance().getByTag(tag);
        // Returns null when no faction has that tag.
        return faction == null ? null : faction.getId();
    }

    @Override
    public String getWilderness() {
        return Factions.getInstance().getWilderness().getId();
    }

    @Override
    public List<Player> getOnlineMembers(String id) {
        Faction faction = faction(id);
        // An unknown id gives a new empty list.
        return faction == null ? new ArrayList<>() : faction.getOnlinePlayers();
    }

    @Override
    public List<OfflinePlayer> getOfflineMembers(String id) {
        // Members not online become OfflinePlayers, found by parsing each FPlayer id as a UUID.
        return faction(id).getFPlayers().stream()
                .filter(member -> !member.isOnline())
                .map(member -> Bukkit.getOfflinePlayer(UUID.fromString(member.getId())))
                .collect(Collectors.toList());
    }

    @Override
    public OfflinePlayer getOfflineLeader(String id) {
        Faction faction = faction(id);
        // The FPlayer admin is the leader. Returns null when the faction is unknown or has no
        // admin.
        FPlayer admin = faction == null ? null : faction.getFPlayerAdmin();
        return admin == null ? null : Bukkit.getOfflinePlayer(UUID.fromString(admin.getId()));
    }

    @Override
    public boolean hasFaction(Player player) {
        return hasFaction((OfflinePlayer) player);
    }

    @Override
    public boolean hasFaction(OfflinePlayer player) {
        return fPlayer(player).hasFaction();
    }

    @Override
    public boolean hasFaction(UUID uuid) {
        // FPlayers are keyed by UUID strings here, which matches how getOfflineMembers parses ids
        // back.
        return FPlayers.getInstance().getById(uuid.toString()).hasFaction();
    }

    @Override
    public boolean isBypassing(Player player) {
        // Reports the FPlayer's admin bypass flag.
        return fPlayer(player).isAdminBypassing();
    }

    @Override
    public boolean isWildernessAt(Location location) {
        // Delegates to the owning faction's wilderness flag.
        return factionAt(location).isWilderness();
    }

    @Override
    public TranslatedRelation getRelationToFaction(Player player, String factionId) {
        Faction faction = faction(factionId);
        if (faction == null) return TranslatedRelation.NEUTRAL;
        // An unknown target reads as NEUTRAL. Otherwise the FactionsUUID relation is mapped by
        // constant name, so both enums must share it.
        return TranslatedRelation.valueOf(fPlayer(player).getFaction().getRelationTo(faction).name());
    }

    @Override
    public TranslatedRole getRole(Player player) {
        return getRole((OfflinePlayer) player);
    }

    @Override
    public TranslatedRole getRole(OfflinePlayer player) {
        // Maps by constant name, so a Role without a same-named TranslatedRole throws
        // IllegalArgumentException.
        return TranslatedRole.valueOf(fPlayer(player).getRole().name());
    }

    @Override
    public TranslatedRole getRole(UUID uuid) {
        return TranslatedRole.valueOf(FPlayers.getInstance().getById(uuid.toString()).getRole().name());
    }

    @Override
    public TranslatedRelation getFactionRelationToFaction(String factionId, String factionTwo) {
        Faction faction = faction(factionId), other = faction(factionTwo);
        // Either id unknown gives NEUTRAL.
        if (faction == null || other == null) return TranslatedRelation.NEUTRAL;
        return TranslatedRelation.valueOf(faction.getRelationTo(other).name());
    }

    @Override
    public TranslatedRelation getRelationToPlayer(Player player, Player player2) {
        // Two players relate through their factions, mapped by constant name.
        return TranslatedRelation.valueOf(fPlayer(player).getFaction().getRelationTo(fPlayer(player2).getFaction()).name());
    }

    /**
     * Put TNT into the faction's TNT bank
     *
     * @param id     the faction id
     * @param amount the amount of TNT
     * @return the amount that went in
     */
    @Override
    public long addTnT(String id, int amount) {
        Faction faction = faction(id);
        // Adds amount to the faction's TNT bank.
        faction.setTntBank(faction.getTntBank() + amount);
        // Always reports the full requested amount as stored.
        return amount;
    }
}
