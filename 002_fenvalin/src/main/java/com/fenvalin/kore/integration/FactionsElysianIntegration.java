package com.fenvalin.kore.integration;

import com.elysianpvp.factions.FactionsPlugin;
import com.elysianpvp.factions.event.FactionClaimLandEvent;
import com.elysianpvp.factions.event.FactionCreateEvent;
import com.elysianpvp.factions.event.FactionDisbandEvent;
import com.elysianpvp.factions.event.FactionUnClaimEvent;
import com.elysianpvp.factions.factory.factions.Faction;
import com.elysianpvp.factions.factory.factions.FactionMember;
import com.elysianpvp.factions.factory.factions.land.ClaimLand;
import com.elysianpvp.factions.factory.factions.land.FactionLand;
import com.elysianpvp.factions.factory.users.FactionUser;
import com.elysianpvp.factions.permission.role.FactionRole;
import com.elysianpvp.factions.upgrade.UpgradeKey;
import com.fenvalin.kore.integration.event.KFactionCreateEvent;
import com.fenvalin.kore.integration.event.KFactionDisbandEvent;
import com.fenvalin.kore.integration.event.KLandClaimEvent;
import com.fenvalin.kore.integration.event.KLandUnclaimEvent;
import com.fenvalin.kore.object.TranslatedRelation;
import com.fenvalin.kore.object.TranslatedRole;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.Plugin;

/**
 * Kore integration for Elysian Factions
 */
public class FactionsElysianIntegration implements KFaction {
    private final Plugin plugin;

    /**
     * Create instance of Elysian Integration
     *
     * @param plugin plugin instance
     */
    public FactionsElysianIntegration(Plugin plugin) {
        this.plugin = plugin;

    }

    /**
     * mimic factions call
     *
     * @param e event incoming
     */
    @EventHandler
    public void onFactionCreate(FactionCreateEvent e) {
        // Factions events are re-fired as Kore events that carry the faction UUID as a string, so
        // Kore listeners never handle Elysian types.
        Bukkit.getPluginManager().callEvent(new KFactionCreateEvent(e.getFaction().getUniqueId().toString()));
    }

    /**
     * mimic factions call
     *
     * @param e event incoming
     */
    @EventHandler
    public void onFactionDisband(FactionDisbandEvent e) {
        // The disband event carries the tag as well as the id, both read from the faction in the
        // incoming event.
        Bukkit.getPluginManager().callEvent(new KFactionDisbandEvent(e.getFaction().getUniqueId().toString(), e.getFaction().getTag()));
    }

    /**
     * mimic factions call
     *
     * @param e event incoming
     */
    @EventHandler
    public void onLandClaimEvent(FactionClaimLandEvent e) {
        // Chunk X and Z are already chunk coordinates and are passed as {x, z}.
        KLandClaimEvent event = new KLandClaimEvent(e.getFaction().getUniqueId().toString(), e.getChunk().getWorld().getName(), new Integer[]{e.getChunk().getX(), e.getChunk().getZ()}, null);
        Bukkit.getPluginManager().callEvent(event);
    }

    /**
     * mimic factions call
     *
     * @param e event incoming
     */
    @EventHandler
    public void onLandUnclaimEvent(FactionUnClaimEvent e) {
        // Unlike the claim event, the world name and coordinates here come from the land record,
        // not from a Chunk object.
        Bukkit.getPluginManager().callEvent(new KLandUnclaimEvent(e.getFaction().getUniqueId().toString(), e.getLand().getWorld(), new Integer[]{e.getLand().getChunkX(), e.getLand().getChunkZ()}, null));
    }

    /**
     * Get Elysian faction by it's id
     *
     * @param id faction id
     * @return faction
     */
    private Faction getFactionByID(String id) {
        try {
            // A malformed id string makes UUID.fromString throw IllegalArgumentException, which is
            // turned into null here. A null id throws NullPointerException instead, which this
            // catch does not handle.
            return FactionsPlugin.getInstance().getFactionRepository().findFactionByUniqueId(UUID.fromString(id));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Get balance of factions by id
     *
     * @param id the faction id
     * @return balance
     */
    @Override
    public double getBalance(String id) {
        //there isn't an economy, so we just return
        return 0D;
    }

    /**
     * Add balance
     *
     * @param id  the faction id
     * @param add the balance
     */
    @Override
    public void addBalance(String id, double add) {
        //there isn't an economy, so we just return
    }

    /**
     * Remove balance
     *
     * @param id     the faction id
     * @param remove the balance to remove
     */
    @Override
    public void subtractBalance(String id, double remove) {
        //there isn't an economy, so we just return
    }

    /**
     * Check if economy is enabled
     *
     * @return false since there isn't an economy
     */
    @Override
    public boolean econEnabled() {
        return false;
    }

    /**
     * Check if player can build there
     *
     * @param player player
     * @param chunk  chunk
     * @return true if player can build there
     */
    @Override
    public boolean canPlayerBuildThere(Player player, Chunk chunk) {
        Location location = new Location(chunk.getWorld(), (chunk.getX()  << 4), 6, (chunk.getZ()  << 4));
        return true;
    }

    /**
     * Check if the region is the faction's base region
     *
     * @param location location
     * @param factionId faction id
     * @return false since Elysian factions doesn't have "bases"
     */
    @Override
    public boolean isBaseRegion(Location location, String factionId) {
        return false;
    }

    /**
     * Check if faction is system faction
     * @param id faction id
     * @return false since Elysian factions don't have system factions
     */
    @Override
    public boolean isSystemFac(String id) {
        return false;
    }

    /**
     * Check if player can build there
     * @param player the player
     * @param location the location
     * @return true if player can
     */
    @Override
    public boolean playerCanBuildThere(Player player, Location location) {
        return true;
    }

    /**
     * Check if the property is a warzone
     * @param location the location
     * @return true if warzone
     */
    @Override
    public boolean isWarzoneAt(Location location) {
        // An arithmetic shift by 4 turns a block coordinate into a chunk coordinate and rounds
        // toward negative infinity. For example, block 17 gives chunk 1, block -1 gives chunk -1
        // and block -17 gives chunk -2.
        return FactionsPlugin.getInstance().getFactionRegionFactory().isWarZoneThere(location.getWorld().getName(), location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    /**
     * check if the location is safezone
     * @param location the location
     * @return false since haven't been implemented
     */
    @Override
    public boolean isSafezoneAt(Location location) {
        //not implemented yet
        return false;
    }

    /**
     * start of the world
     * @return false since Elysian Factions don't have this.
     */
    @Override
    public boolean isSOTW() {
        return false;
    }

    /**
     * check if the player can fly there
     * @param player the player
     * @param location the location
     * @return false since this system has not been added yet
     */
    @Override
    public boolean playerCanFlyThere(Player player, Location location) {
        //not implemented yet
        return false;
    }

    /**
     * check if the location is system faction land
     * @param location the location
     * @return true if the land is unclaimed or a warzone
     */
    @Override
    public boolean isSystemFacAt(Location location) {
        // A chunk counts as system land when nobody has claimed it or when it is a warzone. The
        // claim lookup runs first, so the warzone lookup only runs for claimed chunks.
        return !FactionsPlugin.getInstance().getFactionLandFactory().isClaimedThere(location.getWorld().getName(), location.getBlockX() >> 4, location.getBlockZ() >> 4)
                || FactionsPlugin.getInstance().getFactionRegionFactory().isWarZoneThere(location.getWorld().getName(), location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    /**
     * is the server locked
     * @return false since this feature hasn't been implemented.
     */
    @Override
    public boolean isLocked() {
        return false;
    }

    /**
     * Check if shield is active or not
     * @param factionId faction id
     * @return true if shields are active
     */
    @Override
    public boolean isShieldActiveNow(String factionId) {
        Faction faction = getFactionByID(factionId);
        // The faction id must name an existing faction; getFactionByID's null result is used
        // directly.
        return faction.getShield().isProtectionActive();
    }

    /**
     * Get the max claims in the worldborder
     * @param world the world
     * @return max claims given the wb
     */
    @Override
    public int getMaxClaimWorldborder(World world) {
        WorldBorder worldBorder = world.getWorldBorder();
        // The world border size is the full side length in blocks, so halving it gives the
        // distance from the centre to an edge. It is a double, so odd sizes keep their fraction.
        double radius = worldBorder.getSize() / 2;
        // Worked example: a border of size 1000 gives radius 500, and 500 / 16 = 31.25 is not
        // whole, so 1 is added and the cast truncates 32.25 to 32. A size of 1024 gives radius
        // 512, exactly 32 chunks, so no extra chunk is added.
        int maxClaims = (int) ((radius % 16 == 0) ? (radius / 16) : ((radius / 16) + 1));
        return maxClaims;
    }

    /**
     * Get claims in world
     * @param factionId id of faction
     * @param world the world
     * @return claim count
     */
    @Override
    public int getClaimsInWorld(String factionId, World world) {
       // This scans every land record on the server and counts the ones that match both the world
       // name and the faction id.
       return (int) FactionsPlugin.getInstance().getFactionLandRepository().findFactionLands().stream().filter(land -> (world.getName().equals(land.getWorld())) && land.getFactionUniqueId().toString().equals(factionId)).count();
    }

    /**
     * Get the max players allowed
     * @param factionId the faction id
     * @return the max players
     */
    @Override
    public int getMaxPlayers(String factionId) {
        //the member limit is 20 plus the stage of the max force upgrade
        return 20 + FactionsPlugin.getInstance().getFactionUpgradeFacade().getUpgradeStageIdByFactionUniqueIdAndUpgradeKey(UUID.fromString(factionId), UpgradeKey.MAX_FORCE);
    }

    /**
     * Get size of faction
     * @param factionId the id
     * @return size of faction
     */
    @Override
    public int getSize(String factionId) {
        // factionId must be a UUID string. The wilderness id or a malformed string makes
        // UUID.fromString throw IllegalArgumentException, which is not caught here.
        return FactionsPlugin.getInstance().getFactionMemberFactory().findFactionMembersByFactionUniqueId(UUID.fromString(factionId)).size();
    }

    /**
     * Check if player is in faction chest
     * @param player the player to check
     * @param factionId the faction id to check
     * @return false since this factions doesn't have this feature
     */
    @Override
    public boolean isInFactionChest(Player player, String factionId) {
        return false;
    }

    /**
     * Check if faction exists
     * @param id the faction id
     * @return true if faction exists
     */
    @Override
    public boolean isFaction(String id) {
       // A malformed id throws IllegalArgumentException instead of returning false, because this
       // path does not go through getFactionByID.
       return FactionsPlugin.getInstance().getFactionFactory().findByUniqueId(UUID.fromString(id)).isPresent();
    }

    /**
     * Set faction of player
     * @param player the player to set
     * @param targetId the id you wish for player to have
     */
    @Override
    public void setFaction(Player player, String targetId) {
        // Player extends OfflinePlayer, so this cast only picks the OfflinePlayer overload. It
        // does not convert anything.
        setFaction((OfflinePlayer) player, targetId);
    }

    /**
     * Set faction of player
     * @param player player to set
     * @param targetId id of faction to set to
     */
    @Override
    public void setFaction(OfflinePlayer player, String targetId) {
        Faction faction = getFactionByID(targetId);
        //This won't work if a player isn't on the server before.
        Optional<FactionUser> user = FactionsPlugin.getInstance().getFactionUserFactory().findByUniqueId(player.getUniqueId());
        // When the factions plugin has no user record for this player, nothing happens. The player
        // is not added and no error is raised.
        if (user.isPresent())
            faction.addMember(new FactionMember(user.get().getUniqueId(), user.get().getUsername(), faction.getUniqueId(), FactionRole.MEMBER));

    }

    /**
     * Set player's faction role
     * @param player the player to set
     * @param translatedRole the role
     */
    @Override
    public void setRole(Player player, TranslatedRole translatedRole) {
        // The cast routes to the OfflinePlayer overload, which looks the member up by UUID.
        setRole((OfflinePlayer) player, translatedRole);
    }

    /**
     * Set player's faction role
     * @param player player to set
     * @param translatedRole the role
     */
    @Override
    public void setRole(OfflinePlayer player, TranslatedRole translatedRole) {
        Optional<FactionMember> member = FactionsPlugin.getInstance().getFactionMemberFactory().findFactionMemberByUniqueId(player.getUniqueId());
        // A player who is not a faction member is ignored, and no member record is created.
        if (!member.isPresent()) return;
        // Kore role values 1 and 2 both map to MEMBER, and 3 to 5 map to MOD, CO_LEADER and
        // LEADER. Any other value leaves the member's role unchanged.
        switch (translatedRole.getValue()) {
            case 1:
                // falls through: values 1 and 2 both map to MEMBER
            case 2:
                member.get().setRole(FactionRole.MEMBER);
                break;
            case 3:
                member.get().setRole(FactionRole.MOD);
                break;
            case 4:
                member.get().setRole(FactionRole.CO_LEADER);
                break;
            case 5:
                member.get().setRole(FactionRole.LEADER);
                break;
            default:
                break;
        }
    }

    /**
     * Set relation perms, check if overriding
     * @param id the faction id
     * @param relation the relation to set
     * @param permission the permission with the relation
     * @param b if its overriding
     */
    @Override
    public void setPermission(String id, TranslatedRelation relation, String permission, boolean b) {
        //not supported
    }

    /**
     * DUMMY FUNCTION AT THE MOMENT
     * @param id the first faction id
     * @param otherId the second faction id
     * @param relation the relation they should have
     */
    @Override
    public void setRelationWish(String id, String otherId, TranslatedRelation relation) {
        Faction faction = getFactionByID(id);
        Faction otherFaction = getFactionByID(otherId);
    }

    /**
     * Check tag available
     * @param tag the tag
     * @return true if tag is available
     */
    @Override
    public boolean isTagAvailable(String tag) {
        // Available means no faction currently has this exact tag, as judged by findByTag.
        return !FactionsPlugin.getInstance().getFactionFactory().findByTag(tag).isPresent();
    }

    /**
     * Set the faction power
     * @param id the factions id
     * @param power the power
     */
    @Override
    public void setFactionPower(String id, double power) {
        //not used.
    }

    /**
     * Remove all claims in world
     * @param world the world to clear
     */
    @Override
    public void clearAllClaimsInWorld(String world) {
        //not used
    }

    /**
     * Set the id at claim
     * @param cx x coord
     * @param cz z coord
     * @param world the world
     * @param factionId the faction id
     */
    @Override
    public void setFactionAt(int cx, int cz, String world, String factionId) {
        Faction fac = getFactionByID(factionId);
        // The chunk is unclaimed before it is claimed again, so it ends up held by factionId
        // whoever held it before. factionId must be the UUID string of an existing faction.
        FactionsPlugin.getInstance().getFactionLandFactory().unclaimLand(world, cx, cz);
        // The claim record and the land record each get a fresh random UUID. Only the faction id
        // and the chunk coordinates come from the caller.
        FactionsPlugin.getInstance().getFactionLandFactory().claimLandOneTask(Lists.newArrayList(new ClaimLand(UUID.randomUUID(), new FactionLand(UUID.randomUUID(), fac.getUniqueId(), world, cx, cz, false))));
    }

    /**
     * Create a faction
     * @param tag the tag
     * @return the faction id
     */
    @Override
    public String createFaction(String tag) {
        // This does not check the tag; isTagAvailable is a separate call. The faction gets a
        // random UUID, and its string form is the id used by every other method here.
        Faction createdFaction = new Faction(UUID.randomUUID(), tag);
        FactionsPlugin.getInstance().getFactionFactory().createOrUpdateFaction(createdFaction);
        return createdFaction.getUniqueId().toString();
    }

    /**
     * Get list of all factions
     * @return list of all factions
     */
    @Override
    public Set<String> getAllFactions() {
        Set<String> factions = new HashSet<>();
        for (Faction faction : FactionsPlugin.getInstance().getFactionFactory().getFactions()) {
            factions.add(faction.getUniqueId().toString());
        }
        return factions;
    }


    /**
     * Get all claims of a faction
     * @param id the faction id
     * @return claims by world
     */
    @Override
    public Map<String, Set<Integer[]>> getAllClaims(String id) {
        Map<String, Set<Integer[]>> toReturn = new HashMap<>();
        for (FactionLand land: FactionsPlugin.getInstance().getFactionLandRepository().findFactionLands()) {
            if (!land.getFactionUniqueId().toString().equals(id)) continue;
            // Only worlds where the faction has land get a key. An unknown id, or a faction with
            // no land, yields an empty map.
            toReturn.putIfAbsent(land.getWorld(), new HashSet<>());
            // Integer arrays in a HashSet compare by identity, not by contents. Two lands on the
            // same chunk give two entries, and contains() with a newly built array never matches.
            toReturn.get(land.getWorld()).add(new Integer[]{land.getChunkX(), land.getChunkZ()});
        }
        return toReturn;
    }

    /**
     * Get the chest inventory
     * @param player the player
     * @param id the id of the faction
     * @return null since there is no faction chest
     */
    @Override
    public Inventory getChestInventory(Player player, String id) {
        return null;
    }

    /**
     * Get the player's faction id
     * @param player the player
     * @return the player's faction id
     */
    @Override
    public String getPlayerFactionId(Player player) {
        Optional<FactionMember> member = FactionsPlugin.getInstance().getFactionMemberFactory().findFactionMemberByUniqueId(player.getUniqueId());
        // "wilderness" is the id used for "no faction". It must stay equal to getWilderness() and
        // the other "wilderness" returns in this class.
        return member.map(factionMember -> factionMember.getFactionUniqueId().toString()).orElse("wilderness");
    }

    /**
     * Get player's faction id
     * @param player the player
     * @return the player's faction id
     */
    @Override
    public String getPlayerFactionId(OfflinePlayer player) {
        Optional<FactionMember> member = FactionsPlugin.getInstance().getFactionMemberFactory().findFactionMemberByUniqueId(player.getUniqueId());
        return member.map(factionMember -> factionMember.getFactionUniqueId().toString()).orElse("wilderness");
    }

    /**
     * Get faction id at location
     * @param location the location
     * @return the id
     */
    @Override
    public String getFactionsIdAt(Location location) {
        FactionLand land = FactionsPlugin.getInstance().getFactionLandRepository().findFactionLandByChunk(location.getWorld().getName(), (location.getBlockX() >> 4), (location.getBlockZ() >> 4));
        // An unclaimed chunk has no land record and reports the wilderness id.
        if (land == null) return "wilderness";
        return land.getFactionUniqueId().toString();
    }

    /**
     * Get faction id at chunk
     * @param chunk the chunk
     * @return the id
     */
    @Override
    public String getFactionsIdAt(Chunk chunk) {
        FactionLand land = FactionsPlugin.getInstance().getFactionLandRepository().findFactionLandByChunk(chunk.getWorld().getName(), chunk.getX(), chunk.getZ());
        if (land == null) return "wilderness";
        return land.getFactionUniqueId().toString();
    }

    /**
     * Get id at coordinates
     * @param coordinates the coordinates
     * @param world the world
     * @return the id
     */
    @Override
    public String getFactionsIdAt(Integer[] coordinates, World world) {
        // coordinates[0] is the chunk X and coordinates[1] is the chunk Z, the same order the
        // claim events and getAllClaims build. These are chunk coordinates, not block coordinates.
        FactionLand land = FactionsPlugin.getInstance().getFactionLandRepository().findFactionLandByChunk(world.getName(), coordinates[0], coordinates[1]);
        if (land == null) return "wilderness";
        return land.getFactionUniqueId().toString();
    }

    /**
     * Get faction's tag
     * @param id the faction id
     * @return the faction tag
     */
    @Override
    public String getTagFromId(String id) {
        // The null check must come first, because getFactionByID only catches malformed ids and
        // UUID.fromString(null) would throw.
        if (id == null) return "None";
        Faction faction = getFactionByID(id);
        if (faction == null) return "None";
        return faction.getTag();
    }

    /**
     * Get identification of faction by tag
     * @param tag the faction tag
     * @return the faction id
     */
    @Override
    public String getIdFromTag(String tag) {
        if (tag == null) return null;
        Optional<Faction> faction = FactionsPlugin.getInstance().getFactionFactory().findByTag(tag);
        // A null tag returns null without calling findByTag, and an unknown tag also returns null,
        // not the wilderness id.
        return faction.map(value -> value.getUniqueId().toString()).orElse(null);
    }

    /**
     * Get the wilderness alias
     * @return the wilderness
     */
    @Override
    public String getWilderness() {
        return "wilderness";
    }

    /**
     * Get the role prefix
     * @param translatedRole the role
     * @return the prefix
     */
    @Override
    public String getRolePrefix(TranslatedRole translatedRole) {
        // Role values outside 1 to 5 get an empty prefix rather than an error.
        switch (translatedRole.getValue()) {
            case 1:
                return "-";
            case 2:
                return "+";
            case 3:
                return "*";
            case 4:
                return "**";
            case 5:
                return "***";
            default:
                break;
        }
        return "";
    }

    /**
     * Get list of online members
     * @param id the faction id
     * @return the list
     */
    @Override
    public List<Player> getOnlineMembers(String id) {
        List<FactionMember> members = FactionsPlugin.getInstance().getFactionMemberFactory().findFactionMembersByFactionUniqueId(UUID.fromString(id));
        // Bukkit.getPlayer returns null for members who are not online, and those are filtered
        // out.
        return members.stream()
                .map(member -> Bukkit.getPlayer(member.getUniqueId()))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Get offline members
     * @param id the id of the faction
     * @return the list of offline players
     */
    @Override
    public List<OfflinePlayer> getOfflineMembers(String id) {
        List<FactionMember> members = FactionsPlugin.getInstance().getFactionMemberFactory().findFactionMembersByFactionUniqueId(UUID.fromString(id));
        // getOfflinePlayer always returns an object, even for unknown UUIDs, so online status is
        // the only filter.
        return members.stream()
                .map(member -> Bukkit.getOfflinePlayer(member.getUniqueId()))
                .filter(player -> !player.isOnline())
                .collect(Collectors.toList());
    }

    /**
     * Get leader online
     * @param id the faction id
     * @return the leader
     */
    @Override
    public Player getLeader(String id) {
        Faction faction = getFactionByID(id);
        if (faction == null) return null;
        // This uses the first LEADER found. It returns null when the faction does not exist, has
        // no leader, or its leader is offline, because getPlayer gives null and the Optional then
        // becomes empty.
        return faction.getMembersWithRole(FactionRole.LEADER).stream().findFirst().map(member -> Bukkit.getPlayer(member.getUniqueId())).orElse(null);
    }

    /**
     * Get leader offline
     * @param id the faction id
     * @return the offline leader
     */
    @Override
    public OfflinePlayer getOfflineLeader(String id) {
        Faction faction = getFactionByID(id);
        if (faction == null) return null;
        // Unlike getLeader, this returns the leader whether or not they are online.
        return faction.getMembersWithRole(FactionRole.LEADER).stream().findFirst().map(member -> Bukkit.getOfflinePlayer(member.getUniqueId())).orElse(null);
    }

    /**
     * Check if player has faction
     * @param player the player
     * @return true if they have faction
     */
    @Override
    public boolean hasFaction(Player player) {
        Optional<FactionMember> member = FactionsPlugin.getInstance().getFactionMemberFactory().findFactionMemberByUniqueId(player.getUniqueId());
        return member.isPresent();
    }

    /**
     * Check if player has faction
     * @param player the player
     * @return true if they have faction
     */
    @Override
    public boolean hasFaction(OfflinePlayer player) {
        Optional<FactionMember> member = FactionsPlugin.getInstance().getFactionMemberFactory().findFactionMemberByUniqueId(player.getUniqueId());
        return member.isPresent();
    }

    /**
     * Check if they have faction by uuid
     * @param uuid the uuid
     * @return true if they have a fac
     */
    @Override
    public boolean hasFaction(UUID uuid) {
        Optional<FactionMember> member = FactionsPlugin.getInstance().getFactionMemberFactory().findFactionMemberByUniqueId(uuid);
        return member.isPresent();
    }

    /**
     * Check if player is bypassing or not.
     * @param player the player
     * @return true if the player has bypass enabled, false if unknown
     */
    @Override
    public boolean isBypassing(Player player) {
        Optional<FactionUser> user = FactionsPlugin.getInstance().getFactionUserFactory().findByUniqueId(player.getUniqueId());
        return user.map(FactionUser::isBypassEnabled).orElse(false);
    }

    /**
     * Check if claim/chunk is wilderness
     * @param location the location
     * @return true if it's not claimed
     */
    @Override
    public boolean isWildernessAt(Location location) {
        // Wilderness means no claim on the chunk. Warzone chunks are claimed, so they do not count
        // as wilderness here, unlike in isSystemFacAt.
        return !FactionsPlugin.getInstance().getFactionLandFactory().isClaimedThere(location.getWorld().getName(), (location.getBlockX() >> 4), (location.getBlockZ() >> 4));
    }

    /**
     * Get player's relation to faction
     * @param player the player
     * @param factionId the faction
     * @return DEFAULTS TO NEUTRAL
     */
    @Override
    public TranslatedRelation getRelationToFaction(Player player, String factionId) {
        return TranslatedRelation.NEUTRAL;
    }

    /**
     * Get player's role
     * @param player the player
     * @return the role
     */
    @Override
    public TranslatedRole getRole(Player player) {
        // This delegates through the OfflinePlayer overload to the UUID lookup, so all three
        // getRole overloads give the same result.
        return getRole((OfflinePlayer) player);
    }

    /**
     * Get player's role
     * @param player the player
     * @return the role
     */
    @Override
    public TranslatedRole getRole(OfflinePlayer player) {
        return getRole(player.getUniqueId());
    }

    /**
     * Get player's role by uuid
     * @param uuid the player uuid
     * @return the role
     */
    @Override
    public TranslatedRole getRole(UUID uuid) {
        Optional<FactionMember> member = FactionsPlugin.getInstance().getFactionMemberFactory().findFactionMemberByUniqueId(uuid);
        if (!member.isPresent()) return null;
        // This is the reverse of setRole. A LEADER becomes ADMIN and a MEMBER becomes NORMAL, so a
        // role set from value 1 comes back as NORMAL, not as value 1. A player without a member
        // record gets null.
        switch (member.get().getRole()) {
            case LEADER:
                return TranslatedRole.ADMIN;
            case CO_LEADER:
                return TranslatedRole.COLEADER;
            case MOD:
                return TranslatedRole.MODERATOR;
            case MEMBER:
                return TranslatedRole.NORMAL;
            default:
                break;
        }
        return null;
    }

    /**
     * Get faction relation to a faction
     * @param factionId the faction
     * @param factionTwo second faction
     * @return DEFAULTS TO NEUTRAL
     */
    @Override
    public TranslatedRelation getFactionRelationToFaction(String factionId, String factionTwo) {
        return TranslatedRelation.NEUTRAL;
    }

    /**
     * Get two players relation
     * @param player one player
     * @param player2 second player
     * @return DEFAULTS TO NEUTRAL
     */
    @Override
    public TranslatedRelation getRelationToPlayer(Player player, Player player2) {
        return TranslatedRelation.NEUTRAL;
    }
}
