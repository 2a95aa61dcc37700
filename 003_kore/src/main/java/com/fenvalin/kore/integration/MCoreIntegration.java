/*
 * Adapts MassiveCore Factions 2.x to Kore's MKFaction interface. The event handlers turn
 * MassiveCore membership, chunk and disband events into Kore events and raise them through the
 * Bukkit plugin manager. The query and command methods look factions up by id in FactionColl and
 * chunk owners in BoardColl. Relations and roles are converted in both directions by the private
 * switch helpers and the ROLES table. The only state is the static ROLES table, and features
 * MassiveCore lacks get fixed false or null answers.
 */
package com.fenvalin.kore.integration;

import com.fenvalin.kore.integration.event.KFactionCreateEvent;
import com.fenvalin.kore.integration.event.KFactionDisbandEvent;
import com.fenvalin.kore.integration.event.KLandClaimEvent;
import com.fenvalin.kore.integration.event.KLandUnclaimEvent;
import com.fenvalin.kore.integration.event.KPlayerLeaveEvent;
import com.fenvalin.kore.object.TranslatedRelation;
import com.fenvalin.kore.object.TranslatedRole;
import com.massivecraft.factions.Rel;
import com.massivecraft.factions.entity.BoardColl;
import com.massivecraft.factions.entity.Faction;
import com.massivecraft.factions.entity.FactionColl;
import com.massivecraft.factions.entity.MPlayer;
import com.massivecraft.factions.event.EventFactionsChunkChangeType;
import com.massivecraft.factions.event.EventFactionsChunksChange;
import com.massivecraft.factions.event.EventFactionsDisband;
import com.massivecraft.factions.event.EventFactionsMembershipChange;
import com.massivecraft.massivecore.ps.PS;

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
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.inventory.Inventory;

/**
 * Kore integration for MassiveCore Factions 2.x.
 */
public class MCoreIntegration implements MKFaction {
    /** The MassiveCore role of each Kore role value, 1 to 5. */
    private static final Rel[] ROLES = {Rel.RECRUIT, Rel.MEMBER, Rel.OFFICER, Rel.COLEADER, Rel.LEADER};

    /**
     * mimic factions call
     *
     * @param e event incoming
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMembershipChange(EventFactionsMembershipChange e) {
        // Only CREATE, KICK and LEAVE raise anything. CREATE reports the id of the new faction.
        // KICK and LEAVE report the faction the MPlayer holds when this MONITOR handler runs, so
        // they see the result every earlier handler settled on. Any reason not listed here falls
        // through and does nothing.
        switch (e.getReason()) {
            case CREATE:
                call(new KFactionCreateEvent(e.getNewFaction().getId()));
                break;
            case KICK:
            case LEAVE:
                call(new KPlayerLeaveEvent(e.getMPlayer().getFaction().getId(), e.getMPlayer().getId()));
                break;
            case JOIN:
            case DISBAND:
                // joining is nothing for Kore; a disband is reported once by onDisband
                break;
        }
    }

    /**
     * mimic factions call; cancelling a Kore claim event cancels the change
     *
     * @param e event incoming
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChunksChange(EventFactionsChunksChange e) {
        // The null check shows a change can arrive without an MPlayer, so the Kore events may then
        // carry a null player.
        Player player = e.getMPlayer() == null ? null : e.getMPlayer().getPlayer();
        e.getChunkType().forEach((chunk, type) -> {
            // Chunk x and z go into a two-element array, x at index 0 and z at index 1, the layout
            // getAllClaims and getFactionsIdAt(Integer[], World) also use.
            Integer[] location = {chunk.getChunkX(), chunk.getChunkZ()};
            // The owner is read while the change can still be cancelled, so this is the faction
            // the chunk is being taken from, reported in any unclaim event below.
            String old = BoardColl.get().getFactionAt(chunk).getId();
            switch (type) {
                case BUY:
                case CONQUER:
                case PILLAGE:
                    // A buy, conquer or pillage is a claim by the new faction. If any Kore
                    // listener cancels this claim, the whole chunks-change event is cancelled, so
                    // one refused chunk stops every chunk in the batch.
                    KLandClaimEvent claim = new KLandClaimEvent(e.getNewFaction().getId(), chunk.getWorld(), location, player);
                    call(claim);
                    // When the claim stands, CONQUER and PILLAGE take land from an owner, so that
                    // previous owner also gets an unclaim event. BUY only raises the claim event.
                    if (claim.isCancelled())
                        e.setCancelled(true);
                    else if (type != EventFactionsChunkChangeType.BUY)
                        call(new KLandUnclaimEvent(old, chunk.getWorld(), location, player));
                    break;
                case SELL:
                    // Selling only releases land, so only the old owner is reported. NONE raises
                    // nothing.
                    call(new KLandUnclaimEvent(old, chunk.getWorld(), location, player));
                    break;
                case NONE:
                    break;
            }
        });
    }

    /**
     * mimic factions call
     *
     * @param e event incoming
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDisband(EventFactionsDisband e) {
        // Runs at MONITOR with ignoreCancelled, so only a disband no other handler cancelled
        // reaches Kore. Both the id and the name are read from the faction at this point.
        call(new KFactionDisbandEvent(e.getFaction().getId(), e.getFaction().getName()));
    }

    private static void call(Event event) {
        // Bukkit dispatches events synchronously, so a listener's cancel is visible as soon as
        // this returns. onChunksChange depends on that when it reads isCancelled.
        Bukkit.getPluginManager().callEvent(event);
    }

    private static Faction faction(String id) {
        // Looks the faction up by id. isFaction and the other null checks treat a null result as
        // an unknown id.
        return FactionColl.get().get(id);
    }

    private static Faction factionAt(Location location) {
        // Turns a block location into a PS and asks the board which faction owns it.
        return BoardColl.get().getFactionAt(PS.valueOf(location));
    }

    /**
     * Only the four faction-to-faction relations map by name. Any other Rel, including the role
     * values held in ROLES, becomes MEMBER.
     */
    private static TranslatedRelation translate(Rel rel) {
        switch (rel) {
            case TRUCE:
                return TranslatedRelation.TRUCE;
            case ALLY:
                return TranslatedRelation.ALLY;
            case NEUTRAL:
                return TranslatedRelation.NEUTRAL;
            case ENEMY:
                return TranslatedRelation.ENEMY;
            default:
                return TranslatedRelation.MEMBER;
        }
    }

    /**
     * OFFICER becomes MODERATOR, LEADER becomes ADMIN and MEMBER becomes NORMAL. RECRUIT and any
     * unlisted value fall to RECRUIT.
     */
    private static TranslatedRole translateRole(Rel rel) {
        switch (rel) {
            case OFFICER:
                return TranslatedRole.MODERATOR;
            case COLEADER:
                return TranslatedRole.COLEADER;
            case LEADER:
                return TranslatedRole.ADMIN;
            case MEMBER:
                return TranslatedRole.NORMAL;
            case RECRUIT:
            default:
                return TranslatedRole.RECRUIT;
        }
    }

    /**
     * Converts the other way from translate. NEUTRAL and anything unlisted give Rel.NEUTRAL.
     */
    private static Rel toRel(TranslatedRelation relation) {
        switch (relation) {
            case MEMBER:
                return Rel.MEMBER;
            case ENEMY:
                return Rel.ENEMY;
            case ALLY:
                return Rel.ALLY;
            case TRUCE:
                return Rel.TRUCE;
            case NEUTRAL:
            default:
                return Rel.NEUTRAL;
        }
    }

    @Override
    public double getBalance(String id) {
        // The id must name an existing faction, because the result of the lookup is used directly.
        return faction(id).getMoney();
    }

    @Override
    public void addBalance(String id, double add) {
        // Reads the faction's money and writes back the sum. A negative add lowers the balance.
        faction(id).setMoney(faction(id).getMoney() + add);
    }

    @Override
    public void subtractBalance(String id, double remove) {
        // Mirrors addBalance with the sign flipped.
        faction(id).setMoney(faction(id).getMoney() - remove);
    }

    @Override
    public boolean canPlayerBuildThere(Player player, Chunk chunk) {
        // An overriding player may always build, because the check short-circuits. Otherwise the
        // chunk's x and z, which are chunk coordinates, form a PS, and the owning faction's
        // "build" permission is checked for this MPlayer.
        return MPlayer.get(player).isOverriding() || BoardColl.get().getFactionAt(PS.valueOf(chunk.getWorld().getName(), chunk.getX(), chunk.getZ())).isPermitted("build", MPlayer.get(player));
    }

    @Override
    public boolean isBaseRegion(Location location, String factionId) {
        // Fixed answer; no region lookup is made for MassiveCore.
        return false;
    }

    @Override
    public boolean isSystemFac(String id) {
        // An unknown id is not a system faction. A known faction is one when MassiveCore does not
        // mark it normal.
        return faction(id) != null && !faction(id).isNormal();
    }

    @Override
    public boolean playerCanBuildThere(Player player, Location location) {
        // Same rule as canPlayerBuildThere, but starting from a block location.
        return MPlayer.get(player).isOverriding() || factionAt(location).isPermitted("build", MPlayer.get(player));
    }

    @Override
    public boolean isWarzoneAt(Location location) {
        // Compares by reference against the collection's warzone faction object, not by id.
        return factionAt(location) == FactionColl.get().getWarzone();
    }

    @Override
    public boolean isSafezoneAt(Location location) {
        return factionAt(location) == FactionColl.get().getSafezone();
    }

    @Override
    public boolean isSOTW() {
        return false;
    }

    @Override
    public boolean isSystemFacAt(Location location) {
        // Any owner at the location that is not a normal faction counts.
        return !factionAt(location).isNormal();
    }

    @Override
    public boolean isLocked() {
        return false;
    }

    @Override
    public boolean isShieldActiveNow(String factionId) {
        return false;
    }

    @Override
    public int getMaxClaimWorldborder(World world) {
        double radius = world.getWorldBorder().getSize() / 2;
        // Gives the number of chunks from the centre to the border edge, rounded up. For a border
        // of size 1000, radius 500 and 500 % 16 is 4, so 31.25 + 1 is truncated to 32. For size
        // 1024, radius 512 divides evenly and gives 32.
        return (int) ((radius % 16 == 0) ? (radius / 16) : ((radius / 16) + 1));
    }

    @Override
    public int getClaimsInWorld(String factionId, World world) {
        // Counts this faction's chunks whose PS world name equals the Bukkit world's name.
        return (int) BoardColl.get().getChunks(faction(factionId)).stream().filter(chunk -> chunk.getWorld().equals(world.getName())).count();
    }

    @Override
    public int getSize(String factionId) {
        // Counts every MPlayer in the faction, whether online or not.
        return faction(factionId).getMPlayers().size();
    }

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
        // A Player is an OfflinePlayer, so the cast hands the work to the OfflinePlayer overload.
        setRole((OfflinePlayer) player, translatedRole);
    }

    @Override
    public void setRole(OfflinePlayer player, TranslatedRole translatedRole) {
        // Subtracting one turns a Kore role value into an index. Value 3 gives ROLES[2], which is
        // OFFICER. A value outside 1 to 5 throws ArrayIndexOutOfBoundsException.
        MPlayer.get(player).setRole(ROLES[translatedRole.getValue() - 1]);
    }

    @Override
    public void setPermission(String id, TranslatedRelation relation, String permission, boolean b) {
        // The permission string goes to MassiveCore unchanged, and toRel converts the relation.
        faction(id).setRelationPermitted(permission, toRel(relation), b);
    }

    @Override
    public void setRelationWish(String id, String otherId, TranslatedRelation relation) {
        // Both ids are looked up, and the wish is stored on the first faction toward the second.
        faction(id).setRelationWish(faction(otherId), toRel(relation));
    }

    @Override
    public boolean isTagAvailable(String tag) {
        // A tag is free when no faction has that name.
        return FactionColl.get().getByName(tag) == null;
    }

    @Override
    public void setFactionPower(String id, double power) {
        // Stored as MassiveCore's power boost on the faction.
        faction(id).setPowerBoost(power);
    }

    @Override
    public void clearAllClaimsInWorld(String world) {
        // Every chunk any faction holds in the named world is given to the none faction, the same
        // faction getWilderness reports.
        for (Faction faction : FactionColl.get().getAll()) {
            for (PS chunk : BoardColl.get().getChunks(faction)) {
                if (chunk.getWorld().equals(world))
                    BoardColl.get().setFactionAt(chunk, FactionColl.get().getNone());
            }
        }
    }

    @Override
    public void setFactionAt(int cx, int cz, String world, String factionId) {
        // cx and cz are chunk coordinates, and the target faction is found by id.
        BoardColl.get().setFactionAt(PS.valueOf(world, cx, cz), faction(factionId));
    }

    @Override
    public String createFaction(String tag) {
        // MassiveCore creates the faction with the tag as its name, and the id it assigns is
        // returned.
        return FactionColl.get().create(tag).getId();
    }

    @Override
    public Set<String> getAllFactions() {
        return FactionColl.get().getAll().stream().map(Faction::getId).collect(Collectors.toSet());
    }

    @Override
    public Map<String, Set<Integer[]>> getAllClaims(String id) {
        Map<String, Set<Integer[]>> toReturn = new HashMap<>();
        // Groups the faction's chunks by world name as {x, z} arrays. Arrays hash by identity, so
        // each chunk returned adds its own entry.
        for (PS chunk : BoardColl.get().getChunks(faction(id)))
            toReturn.computeIfAbsent(chunk.getWorld(), world -> new HashSet<>()).add(new Integer[]{chunk.getChunkX(), chunk.getChunkZ()});
        return toReturn;
    }

    @Override
    public Inventory getChestInventory(Player player, String id) {
        return null;
    }

    @Override
    public String getPlayerFactionId(Player player) {
        // Reads the id of the faction the MPlayer holds. The OfflinePlayer overload below does the
        // same.
        return MPlayer.get(player).getFaction().getId();
    }

    @Override
    public String getPlayerFactionId(OfflinePlayer player) {
        return MPlayer.get(player).getFaction().getId();
    }

    @Override
    public String getFactionsIdAt(Location location) {
        return factionAt(location).getId();
    }

    @Override
    public String getFactionsIdAt(Chunk chunk) {
        // Chunk coordinates and the world name form the PS to look up.
        return BoardColl.get().getFactionAt(PS.valueOf(chunk.getWorld().getName(), chunk.getX(), chunk.getZ())).getId();
    }

    @Override
    public String getFactionsIdAt(Integer[] coordinates, World world) {
        // coordinates must hold chunk x at index 0 and z at index 1.
        return BoardColl.get().getFactionAt(PS.valueOf(world.getName(), coordinates[0], coordinates[1])).getId();
    }

    @Override
    public String getTagFromId(String id) {
        Faction faction = faction(id);
        // An unknown id yields the literal name "None" instead of null.
        return faction == null ? "None" : faction.getName();
    }

    @Override
    public String getIdFromTag(String tag) {
        Faction faction = FactionColl.get().getByName(tag);
        // Returns null, not an id, when no faction has that name.
        return faction == null ? null : faction.getId();
    }

    @Override
    public String getWilderness() {
        // The wilderness is MassiveCore's none faction, and its id is returned.
        return FactionColl.get().getNone().getId();
    }

    @Override
    public List<Player> getOnlineMembers(String id) {
        Faction faction = faction(id);
        // An unknown id gives a new empty list.
        return faction == null ? new ArrayList<>() : faction.getOnlinePlayers();
    }

    @Override
    public List<OfflinePlayer> getOfflineMembers(String id) {
        // A member counts as offline when its MPlayer gives no online Player. Its id is parsed as
        // a UUID to fetch the OfflinePlayer.
        return faction(id).getMPlayers().stream().filter(mPlayer -> mPlayer.getPlayer() == null)
                .map(mPlayer -> Bukkit.getOfflinePlayer(UUID.fromString(mPlayer.getId()))).collect(Collectors.toList());
    }

    @Override
    public OfflinePlayer getOfflineLeader(String id) {
        // Returns null when the faction is unknown or has no leader.
        MPlayer leader = faction(id) == null ? null : faction(id).getLeader();
        return leader == null ? null : Bukkit.getOfflinePlayer(UUID.fromString(leader.getId()));
    }

    @Override
    public boolean hasFaction(Player player) {
        return MPlayer.get(player).hasFaction();
    }

    @Override
    public boolean hasFaction(OfflinePlayer player) {
        return MPlayer.get(player).hasFaction();
    }

    @Override
    public boolean hasFaction(UUID uuid) {
        // Finds the MPlayer by UUID directly.
        return MPlayer.get(uuid).hasFaction();
    }

    @Override
    public boolean isBypassing(Player player) {
        // Bypassing is MassiveCore's override mode.
        return MPlayer.get(player).isOverriding();
    }

    @Override
    public boolean isWildernessAt(Location location) {
        // True when the owner at the location is the none faction.
        return factionAt(location).isNone();
    }

    @Override
    public TranslatedRelation getRelationToFaction(Player player, String factionId) {
        Faction faction = faction(factionId);
        // An unknown target faction reads as NEUTRAL. Otherwise the relation from the player's own
        // faction to it is translated.
        return faction == null ? TranslatedRelation.NEUTRAL : translate(MPlayer.get(player).getFaction().getRelationTo(faction));
    }

    @Override
    public TranslatedRole getRole(Player player) {
        // The MPlayer's Rel role is mapped by translateRole, as in the two overloads below.
        return translateRole(MPlayer.get(player).getRole());
    }

    @Override
    public TranslatedRole getRole(OfflinePlayer player) {
        return translateRole(MPlayer.get(player).getRole());
    }

    @Override
    public TranslatedRole getRole(UUID uuid) {
        return translateRole(MPlayer.get(uuid).getRole());
    }

    @Override
    public TranslatedRelation getFactionRelationToFaction(String factionId, String factionTwo) {
        Faction faction = faction(factionId), other = faction(factionTwo);
        // Either id unknown gives NEUTRAL.
        return faction == null || other == null ? TranslatedRelation.NEUTRAL : translate(faction.getRelationTo(other));
    }

    @Override
    public TranslatedRelation getRelationToPlayer(Player player, Player player2) {
        // Two players relate through their factions, so the relation is taken between the two
        // MPlayer factions.
        return translate(MPlayer.get(player).getFaction().getRelationTo(MPlayer.get(player2).getFaction()));
    }
}
