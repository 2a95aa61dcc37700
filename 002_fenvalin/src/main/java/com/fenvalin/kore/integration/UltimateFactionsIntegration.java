package com.fenvalin.kore.integration;

import com.fenvalin.kore.object.TranslatedRelation;
import com.fenvalin.kore.object.TranslatedRole;
import com.google.common.collect.Lists;

import de.ultimate.factions.UltimateFactions;
import de.ultimate.factions.chunk.ChunkPosition;
import de.ultimate.factions.faction.Faction;
import de.ultimate.factions.faction.FactionModule;
import de.ultimate.factions.faction.rank.Rank;
import de.ultimate.factions.faction.rank.RankPermission;
import de.ultimate.factions.faction.relation.Relation;
import de.ultimate.factions.faction.relation.RelationPermission;
import de.ultimate.factions.playerdata.PlayerData;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/**
 * Adapts the KFaction interface to UltimateFactions. Faction IDs passed in and returned are the
 * faction's UUID in string form, and a faction "tag" is its name. Most lookups parse the ID with
 * UUID.fromString, which throws on a malformed or null string.
 */
public class UltimateFactionsIntegration implements KFaction {

    // Reflective handle to FactionModule's non-public permission check.
    private final Method permissionCheck;

    public UltimateFactionsIntegration() throws NoSuchMethodException {
        // The lookup must match the exact parameter list of check, so the constructor throws
        // NoSuchMethodException when that signature is absent. setAccessible is required because
        // the method is not public; without it, invoke throws IllegalAccessException.
        permissionCheck = FactionModule.class.getDeclaredMethod("check", Player.class, Faction.class, RelationPermission.class, RankPermission.class);
        permissionCheck.setAccessible(true);
    }

    /**
     * Get the balance of a faction.
     *
     * @param id the identifier of the faction.
     */
    @Override
    public double getBalance(String id) {
        // The id must be a UUID string of an existing faction, or getBalance is called on the
        // lookup result regardless.
        Faction faction = UltimateFactions.getFactionManager().getFaction(UUID.fromString(id));
        return faction.getBalance();
    }

    /**
     * Add a balance to the faction.
     *
     * @param id  the identifier of a faction.
     * @param add the balance to add.
     */
    @Override
    public void addBalance(String id, double add) {
        Faction faction = UltimateFactions.getFactionManager().getFaction(UUID.fromString(id));
        // This reads the balance, then writes it back. Nothing here keeps the result from going
        // negative in subtractBalance, or bounds it in either direction. The id must name an
        // existing faction.
        faction.setBalance(faction.getBalance() + add);
    }

    /**
     * Subtract a balance from the faction.
     *
     * @param id     the identifier of a faction.
     * @param remove the balance to subtract.
     */
    @Override
    public void subtractBalance(String id, double remove) {
        Faction faction = UltimateFactions.getFactionManager().getFaction(UUID.fromString(id));
        faction.setBalance(faction.getBalance() - remove);
    }

    /**
     * Get if economy is enabled in the FactionsIntegration implementation.
     *
     * @return true if enabled, false otherwise.
     */
    @Override
    public boolean econEnabled() {
        return true;
    }

    /**
     * Same permission check as playerCanBuildThere, but it resolves the chunk through its corner
     * block instead of an arbitrary location.
     */
    @Override
    @SneakyThrows
    public boolean canPlayerBuildThere(Player player, Chunk chunk) {
        // Shifting left by 4 turns a chunk coordinate into the block coordinate of that chunk's
        // minimum corner. For example, chunk x 3 becomes block 48 and chunk x -2 becomes block
        // -32. The Y value of 0 only serves to name a point inside the chunk.
        ChunkPosition chunkPosition = UltimateFactions.getFactionManager().getUniverse().getChunkPosition(new Location(chunk.getWorld(), chunk.getX() << 4, 0, chunk.getZ() << 4));
        Faction faction = chunkPosition.getFaction();
        // The unclaimed case is not handled here: a null faction goes to check as is. The cast
        // unboxes the reflective result, so check must return a boolean. @SneakyThrows lets
        // reflective exceptions escape unchecked, including InvocationTargetException wrapping a
        // failure inside check.
        return (boolean) permissionCheck.invoke(UltimateFactions.getPlugin().getModule(FactionModule.class), player, faction, RelationPermission.BUILD, RankPermission.BUILD);
    }

    /**
     * Checks whether the location is a region composed of bases.
     *
     * @param location The location to check
     * @param baseType The type of base
     * @return true is the location is inside a base region, false otherwise
     */
    @Override
    public boolean isBaseRegion(Location location, String baseType) {
        return false;
    }

    /**
     * Check if a factionId is a system faction
     *
     * @param factionId The ID of the faction.
     * @return true if the ID belongs to the system factions.
     */
    @Override
    public boolean isSystemFac(String factionId) {
        return false;
    }

    /**
     * Checks whether a player can build at a location.
     *
     * @param player The player to check
     * @param location The location to check
     * @return true if the player may build at the location, false otherwise
     */
    @Override
    @SneakyThrows
    public boolean playerCanBuildThere(Player player, Location location) {
        ChunkPosition chunkPosition = UltimateFactions.getFactionManager().getUniverse().getChunkPosition(location);
        Faction faction = chunkPosition.getFaction();
        // Uses the same BUILD relation and rank permissions as canPlayerBuildThere, so both build
        // checks give the same answer for the same chunk.
        return (boolean) permissionCheck.invoke(UltimateFactions.getPlugin().getModule(FactionModule.class), player, faction, RelationPermission.BUILD, RankPermission.BUILD);
    }

    /**
     * Checks the location for a warzone.
     *
     * @param location the location to check.
     * @return true if the location is inside the warzone.
     */
    @Override
    public boolean isWarzoneAt(Location location) {
        return false;
    }

    /**
     * Checks the location for a safezone.
     *
     * @param location the location to check.
     * @return true if the location is inside the safezone.
     */
    @Override
    public boolean isSafezoneAt(Location location) {
        return false;
    }

    /**
     * Checks to see if it is currently SOTW.
     * @return true if it is SOTW.
     */
    @Override
    public boolean isSOTW() {
        return false;
    }

    /**
     * Checks to see if a player can fly in a location
     *
     * @param player The player to verify
     * @param location The location to check
     * @return true if the player can fly there, false otherwise
     */
    @Override
    public boolean playerCanFlyThere(Player player, Location location) {
        ChunkPosition chunkPosition = UltimateFactions.getFactionManager().getUniverse().getChunkPosition(location);
        Faction faction = chunkPosition.getFaction();
        // Unclaimed land never allows flight.
        if(faction == null)
            return false;
        PlayerData playerData = PlayerData.loadData(player);
        Faction pFaction = playerData.getFaction();

        // Flight needs four things: the player has a faction, that faction's level grants fly, the
        // faction is not besieged, and the land belongs to the player's own faction. The last test
        // compares references, so it relies on the manager handing out one instance per faction.
        return pFaction != null && pFaction.getLevel().hasFly() && (!pFaction.isBesieged() && faction == pFaction);
    }

    /**
     * Checks if the location is a system faction's claims.
     *
     * @param location the location to check.
     * @return true if the location is in a system faction's claims.
     */
    @Override
    public boolean isSystemFacAt(Location location) {
        return false;
    }

    /**
     * Is Factions locked?
     *
     * @return true if factions is locked.
     */
    @Override
    public boolean isLocked() {
        return false;
    }

    /**
     * Returns if the shield of the faction with the provided ID is active at this time
     *
     * @param factionId The ID of the faction.
     * @return true if the shield is running right now.
     */
    @Override
    public boolean isShieldActiveNow(String factionId) {
        return false;
    }

    /**
     * Get the maximum radius of claims that can be made in this world.
     *
     * @param world The world to get the claim radius from
     * @return The maximum radius of claims that can be made in this world
     */
    @Override
    public int getMaxClaimWorldborder(World world) {
        WorldBorder worldBorder = world.getWorldBorder();
        // getSize is the border's full width, so half of it is the radius in blocks.
        double radiusBlocks = worldBorder.getSize() / 2;
        // Converts the radius to chunks, rounding up. A size of 1000 gives a radius of 500, and
        // 500 / 16 = 31.25, which becomes 32. A size of 1024 gives a radius of 512, which is
        // exactly 32 chunks.
        return (int) (radiusBlocks % 16 == 0 ? (radiusBlocks / 16) : (radiusBlocks / 16) + 1);
    }

    /**
     * Get number of claims that a faction has.
     * @param factionId ID of the faction
     * @param world world to search within
     * @return the number of claims in WORLD for a faction.
     */
    @Override
    public int getClaimsInWorld(String factionId, World world) {
        return 0;
    }

    /**
     * Get the maximum number of players allowed in a faction.
     *
     * @param factionId the ID of the faction.
     * @return the amount of max players allowed
     */
    @Override
    public int getMaxPlayers(String factionId) {
        // Integer.MAX_VALUE reports no member cap for any faction.
        return Integer.MAX_VALUE;
    }

    /**
     * Get the amount of players in a faction.
     *
     * @param factionId the ID of the faction.
     * @return the player count of the faction.
     */
    @Override
    public int getSize(String factionId) {
        // The faction must exist; the lookup result is used without a null check.
        return UltimateFactions.getFactionManager().getFaction(UUID.fromString(factionId)).getMembers().size();
    }

    /**
     * Checks whether a player is viewing the chest of the given faction.
     *
     * @param player
     * @param factionId
     * @return true if the player is in the faction's chest.
     */
    @Override
    public boolean isInFactionChest(Player player, String factionId) {
        return false;
    }

    /**
     * Check whether a faction exists or not.
     *
     * @param factionId the ID of the faction
     * @return true if the faction exists
     */
    @Override
    public boolean isFaction(String factionId) {
        return UltimateFactions.getFactionManager().getFaction(UUID.fromString(factionId)) != null;
    }

    /**
     * Set a players faction.
     *
     * @param player the player.
     * @param factionId the ID of the faction.
     */
    @Override
    public void setFaction(Player player, String factionId) {
        Faction faction = UltimateFactions.getFactionManager().getFaction(UUID.fromString(factionId));
        PlayerData playerData = PlayerData.loadData(player);
        // The player is removed from the old faction's members before being added to the new one,
        // so they are never listed in both. The membership change comes before the player-data
        // update.
        if(playerData.getFaction() != null)
            playerData.getFaction().removeMember(player);
        faction.addMember(player);
        playerData.setFaction(faction);
    }

    /**
     * Set an offline players faction.
     *
     * @param player the player.
     * @param factionId the ID of the faction.
     */
    @Override
    public void setFaction(OfflinePlayer player, String factionId) {
        Faction faction = UltimateFactions.getFactionManager().getFaction(UUID.fromString(factionId));
        PlayerData playerData = PlayerData.loadData(player);
        // Same order as the online overload: leave the old faction, join the new one, then record
        // it in the player data.
        if(playerData.getFaction() != null)
            playerData.getFaction().removeMember(player);
        faction.addMember(player);
        playerData.setFaction(faction);
    }

    /**
     * Set a players faction role
     *
     * @param player the player.
     * @param role the role to set
     */
    @Override
    public void setRole(Player player, TranslatedRole role) {
        PlayerData playerData = PlayerData.loadData(player);
        // Maps role values onto the three ranks: 1 becomes NEWBIE, 2 to 4 become MEMBER, and 5
        // becomes LEADER. Any other value leaves the rank unchanged. For values 1 to 5 the player
        // must already belong to a faction.
        switch (role.getValue()) {
            case 1:
                playerData.getFaction().setRank(player, Rank.NEWBIE);
                break;
            case 2:
            case 3:
            case 4:
                playerData.getFaction().setRank(player, Rank.MEMBER);
                break;
            case 5:
                playerData.getFaction().setRank(player, Rank.LEADER);
                break;
        }
    }

    /**
     * Set an offline players faction role
     *
     * @param player the player.
     * @param role the role to set.
     */
    @Override
    public void setRole(OfflinePlayer player, TranslatedRole role) {
        PlayerData playerData = PlayerData.loadData(player);
        // Same mapping as the online overload. Values outside 1 to 5 change nothing.
        switch (role.getValue()) {
            case 1:
                playerData.getFaction().setRank(player, Rank.NEWBIE);
                break;
            case 2:
            case 3:
            case 4:
                playerData.getFaction().setRank(player, Rank.MEMBER);
                break;
            case 5:
                playerData.getFaction().setRank(player, Rank.LEADER);
                break;
        }
    }

    /**
     * Set the permissions for a relation.
     *
     * @param factionId the ID of the faction.
     * @param relation the relation to change the permissions for.
     * @param permission the permission to set for the relation.
     * @param value the value to set.
     */
    @Override
    public void setPermission(String factionId, TranslatedRelation relation, String permission, boolean value) {

    }

    /**
     * Set the relation wish for a faction.
     *
     * @param factionOneId the ID of the first faction/
     * @param factionTwoId the ID of the second faction.
     * @param relation the relation to set.
     */
    @Override
    public void setRelationWish(String factionOneId, String factionTwoId, TranslatedRelation relation) {

    }

    /**
     * Check if a faction tag is available for a faction.
     *
     * @param tag the tag to check.
     * @return true if the tag is available.
     */
    @Override
    public boolean isTagAvailable(String tag) {
        // A tag counts as available only when no faction has that name.
        return UltimateFactions.getFactionManager().getFaction(tag) == null;
    }

    /**
     * Set a factions power.
     *
     * @param factionId the ID of the faction.
     * @param power the power to set.
     */
    @Override
    public void setFactionPower(String factionId, double power) {

    }

    /**
     * Clear all claims in a world.
     *
     * @param world the world to clear.
     */
    @Override
    public void clearAllClaimsInWorld(String world) {

    }

    /**
     * Set the faction at these coordinates.
     *
     * @param x the x coordinate.
     * @param z the z coordinate.
     * @param world the world to set.
     * @param faction the factionId to set.
     */
    @Override
    public void setFactionAt(int x, int z, String world, String faction) {
        Faction toClaim = UltimateFactions.getFactionManager().getFaction(UUID.fromString(faction));
        // x and z are chunk coordinates, shifted to the chunk's corner block as in
        // canPlayerBuildThere. The world is looked up by name, so it must be loaded.
        ChunkPosition chunkPosition = UltimateFactions.getFactionManager().getUniverse().getChunkPosition(new Location(Bukkit.getWorld(world), x << 4, 0, z << 4));
        chunkPosition.setFaction(toClaim);
    }

    /**
     * Create a new faction.
     *
     * @param factionTag
     * @return null if not possible, else the id of the newly created faction.
     */
    @Override
    public String createFaction(String factionTag) {
        return null;
    }

    /**
     * Gets the names of all factions on the server.
     *
     * @return A set of faction names.
     */
    @Override
    public Set<String> getAllFactions() {
        // Collecting into a set merges factions that share a name.
        return UltimateFactions.getFactionManager().getFactions().stream().map(Faction::getName).collect(Collectors.toSet());
    }

    /**
     * Get all claims of a faction.
     *
     * @param factionId the ID of the faction.
     * @return a map of all claims (key = world name)
     */
    @Override
    public Map<String, Set<Integer[]>> getAllClaims(String factionId) {
        return null;
    }

    /**
     * Get the chest inventory of faction.
     *
     * @param player
     * @param factionId
     * @return the chest inventory.
     */
    @Override
    public Inventory getChestInventory(Player player, String factionId) {
        return null;
    }

    /**
     * Get the faction ID of a player.
     *
     * @param player the player to check.
     * @return the ID of the faction.
     */
    @Override
    public String getPlayerFactionId(Player player) {
        PlayerData playerData = PlayerData.loadData(player);
        return playerData.getFaction() != null ? playerData.getFaction().getId().toString() : null;
    }

    /**
     * Get the faction ID of an offline player.
     *
     * @param player the player to check.
     * @return the ID of the faction.
     */
    @Override
    public String getPlayerFactionId(OfflinePlayer player) {
        PlayerData playerData = PlayerData.loadData(player);
        return playerData.getFaction() != null ? playerData.getFaction().getId().toString() : null;
    }

    /**
     * Get a faction ID at a location.
     *
     * @param location the location to check.
     * @return the ID at the location.
     */
    @Override
    public String getFactionsIdAt(Location location) {
        Faction faction = UltimateFactions.getFactionManager().getFaction(location);
        return faction != null ? faction.getId().toString() : null;
    }

    /**
     * Get a faction ID in a chunk.
     *
     * @param location the chunk to check.
     * @return the ID at the chunk.
     */
    @Override
    public String getFactionsIdAt(Chunk location) {
        Faction faction = UltimateFactions.getFactionManager().getFaction(new Location(location.getWorld(), location.getX() << 4, 0, location.getZ() << 4));
        return faction != null ? faction.getId().toString() : null;
    }

    /**
     * Get the factionId at a x & z claim coordinate and in a world.
     *
     * @param claim claim coordinates [x, z]
     * @param world the world to find the claim in.
     * @return the ID of the faction with the claim.
     */
    @Override
    public String getFactionsIdAt(Integer[] claim, World world) {
        // claim[0] is the chunk x and claim[1] is the chunk z. The array needs at least two
        // non-null entries.
        Faction faction = UltimateFactions.getFactionManager().getFaction(new Location(world, claim[0] << 4, 0, claim[1] << 4));
        return faction != null ? faction.getId().toString() : null;
    }

    /**
     * Gets the tag of the faction with the given ID.
     *
     * @param factionId the ID of the faction we want to get the tag of.
     * @return the tag.
     */
    @Override
    public String getTagFromId(String factionId) {
        // Checked first because UUID.fromString throws on null.
        if(factionId == null)
            return null;
        Faction faction= UltimateFactions.getFactionManager().getFaction(UUID.fromString(factionId));
        return faction != null ? faction.getName() : null;
    }

    /**
     * Get the faction ID from a tag.
     *
     * @param tag the tag to get the ID of.
     * @return The ID.
     */
    @Override
    public String getIdFromTag(String tag) {
        if(tag == null)
            return null;
        Faction faction= UltimateFactions.getFactionManager().getFaction(tag);
        return faction != null ? faction.getId().toString() : null;
    }

    /**
     * Get a faction ID that is the wilderness faction.
     *
     * @return the ID of the faction.
     */
    @Override
    public String getWilderness() {
        return null;
    }

    /**
     * Get the prefix of a role.
     *
     * @param role the role to get the prefix of.
     * @return the prefix.
     */
    @Override
    public String getRolePrefix(TranslatedRole role) {
        return null;
    }

    /**
     * Get a list of the online members of a faction.
     *
     * @param factionId the ID of the faction.
     * @return a list of online members.
     */
    @Override
    public List<Player> getOnlineMembers(String factionId) {
        Faction faction = UltimateFactions.getFactionManager().getFaction(UUID.fromString(factionId));
        List<Player> onlineMembers = Lists.newArrayList();
        // Each member goes into exactly one of the two lists, online or offline, depending on
        // isOnline at the time of the call.
        faction.getMembers().forEach(factionMember -> {
            if (factionMember.isOnline())
                onlineMembers.add(Bukkit.getPlayer(factionMember.getUniqueId()));
        });
        return onlineMembers;
    }

    /**
     * Get a list of offline members of a faction.
     *
     * @param factionId the ID of the faction.
     * @return a list of offline members.
     */
    @Override
    public List<OfflinePlayer> getOfflineMembers(String factionId) {
        Faction faction = UltimateFactions.getFactionManager().getFaction(UUID.fromString(factionId));
        List<OfflinePlayer> offlinePlayers = Lists.newArrayList();
        faction.getMembers().forEach(factionMember -> {
            if (!factionMember.isOnline())
                offlinePlayers.add(Bukkit.getOfflinePlayer(factionMember.getUniqueId()));
        });
        return offlinePlayers;
    }

    /**
     * Get the leader of a faction (if online)
     *
     * @param factionId the id of the faction
     * @return the leader.
     */
    @Override
    public Player getLeader(String factionId) {
        Faction faction = UltimateFactions.getFactionManager().getFaction(UUID.fromString(factionId));
        // getLeader yields an OfflinePlayer. Bukkit.getPlayer returns null when that leader is not
        // online.
        return faction.getLeader() != null ? Bukkit.getPlayer(faction.getLeader().getUniqueId()) : null;
    }

    /**
     * Get the offline leader of a faction
     *
     * @param factionId the id of the faction
     * @return the leader.
     */
    @Override
    public OfflinePlayer getOfflineLeader(String factionId) {
        Faction faction = UltimateFactions.getFactionManager().getFaction(UUID.fromString(factionId));
        return faction.getLeader();
    }

    /**
     * Checks whether a player haves a faction in the implementation.
     *
     * @param player the player to check.
     * @return true if the player has a faction.
     */
    @Override
    public boolean hasFaction(Player player) {
        return PlayerData.loadData(player).getFaction() != null;
    }

    /**
     * Checks whether an offline player haves a faction in the implementation.
     *
     * @param player the offline player to check.
     * @return true if the player has a faction.
     */
    @Override
    public boolean hasFaction(OfflinePlayer player) {
        return PlayerData.loadData(player).getFaction() != null;
    }

    /**
     * Checks whether an offline player haves a faction in the implementation.
     *
     * @param uuid the UUID of the player to check.
     * @return true if the player has a faction.
     */
    @Override
    public boolean hasFaction(UUID uuid) {
        // Resolves the UUID through the offline-player lookup, so it works whether or not the
        // player is online.
        return PlayerData.loadData(Bukkit.getOfflinePlayer(uuid)).getFaction() != null;
    }

    /**
     * Whether the player is bypassing the claimed land permissions.
     *
     * @param player
     * @return true if bypassing.
     */
    @Override
    public boolean isBypassing(Player player) {
        return false;
    }

    /**
     * Checks for whether the location is of the wilderness.
     *
     * @param location
     * @return true if the location is of the wilderness.
     */
    @Override
    public boolean isWildernessAt(Location location) {
        // Wilderness means the chunk has no owning faction.
        return UltimateFactions.getFactionManager().getUniverse().getChunkPosition(location).getFaction() == null;
    }

    /**
     * Get the relation between the player and a faction's ID.
     *
     * @param player
     * @param factionId
     * @return the relation.
     */
    @Override
    public TranslatedRelation getRelationToFaction(Player player, String factionId) {
        PlayerData playerData = PlayerData.loadData(player);

        // A player without a faction is neutral toward everyone.
        if(playerData.getFaction() == null)
            return TranslatedRelation.NEUTRAL;

        Faction playerFaction = playerData.getFaction();
        Faction otherFaction;
        // Only ID parsing is guarded. A malformed or null ID gives NEUTRAL instead of an
        // exception.
        try {
            otherFaction = UltimateFactions.getFactionManager().getFaction(UUID.fromString(factionId));
        } catch (IllegalArgumentException | NullPointerException e) {
            return TranslatedRelation.NEUTRAL;
        }

        for (Relation relation : playerFaction.getRelations()) {
            // Relations are matched by reference to the other faction's instance.
            if(relation.getFaction() != otherFaction)
                continue;
            // SELF maps to MEMBER. The first relation with a known type wins, and other types keep
            // the search going.
            switch (relation.getType()) {
                case ALLY:
                    return TranslatedRelation.ALLY;
                case SELF:
                    return TranslatedRelation.MEMBER;
                case ENEMY:
                    return TranslatedRelation.ENEMY;
                case TRUCE:
                    return TranslatedRelation.TRUCE;
                    default:continue;
            }
        }

        // NEUTRAL is returned when the player's faction has no relation entry for the other
        // faction.
        return TranslatedRelation.NEUTRAL;
    }

    /**
     * Get the role of a player in their faction.
     *
     * @param player
     * @return the role.
     */
    @Override
    public TranslatedRole getRole(Player player) {
        PlayerData playerData = PlayerData.loadData(player);
        // A player with no faction is NORMAL. NEWBIE and any rank not listed below map to RECRUIT.
        if(playerData == null || playerData.getFaction() == null)
            return TranslatedRole.NORMAL;
        Rank rank = playerData.getFaction().getRank(player);

        if(rank == Rank.LEADER)
            return TranslatedRole.LEADER;
        if(rank == Rank.MEMBER)
            return TranslatedRole.MEMBER;
        if(rank == Rank.NEWBIE)
            return TranslatedRole.RECRUIT;

        return TranslatedRole.RECRUIT;
    }


    /**
     * Get the role of an offline player in their faction.
     *
     * @param player
     * @return the role.
     */
    @Override
    public TranslatedRole getRole(OfflinePlayer player) {
        PlayerData playerData = PlayerData.loadData(player);
        if(playerData == null || playerData.getFaction() == null)
            return TranslatedRole.NORMAL;
        Rank rank = playerData.getFaction().getRank(player);

        if(rank == Rank.LEADER)
            return TranslatedRole.LEADER;
        if(rank == Rank.MEMBER)
            return TranslatedRole.MEMBER;
        if(rank == Rank.NEWBIE)
            return TranslatedRole.RECRUIT;

        return TranslatedRole.RECRUIT;
    }

    /**
     * Get the role of an offline player in their faction.
     *
     * @param uuid
     * @return the role.
     */
    @Override
    public TranslatedRole getRole(UUID uuid) {
        OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
        PlayerData playerData = PlayerData.loadData(player);
        if(playerData == null || playerData.getFaction() == null)
            return TranslatedRole.NORMAL;
        Rank rank = playerData.getFaction().getRank(player);

        if(rank == Rank.LEADER)
            return TranslatedRole.LEADER;
        if(rank == Rank.MEMBER)
            return TranslatedRole.MEMBER;
        if(rank == Rank.NEWBIE)
            return TranslatedRole.RECRUIT;

        return TranslatedRole.RECRUIT;
    }

    /**
     * Get the relation between two factions.
     *
     * @param uuidOne
     * @param uuidTwo
     * @return the relation.
     */
    @Override
    public TranslatedRelation getFactionRelationToFaction(String uuidOne, String uuidTwo) {
        // Unlike getRelationToFaction, a malformed ID here throws from UUID.fromString rather than
        // giving NEUTRAL.
        Faction first = UltimateFactions.getFactionManager().getFaction(UUID.fromString(uuidOne));
        Faction second = UltimateFactions.getFactionManager().getFaction(UUID.fromString(uuidTwo));

        // An unknown ID on either side gives NEUTRAL.
        if(first == null || second == null)
            return TranslatedRelation.NEUTRAL;

        // Only the first faction's relation list is searched, so the result reflects how first
        // regards second.
        for (Relation relation : first.getRelations()) {
            if(relation.getFaction() != second)
                continue;
            switch (relation.getType()) {
                case ALLY:
                    return TranslatedRelation.ALLY;
                case SELF:
                    return TranslatedRelation.MEMBER;
                case ENEMY:
                    return TranslatedRelation.ENEMY;
                case TRUCE:
                    return TranslatedRelation.TRUCE;
                    default:continue;
            }
        }

        return TranslatedRelation.NEUTRAL;
    }

    /**
     * Get the relation between two players
     *
     * @param one
     * @param two
     * @return the relation
     */
    @Override
    public TranslatedRelation getRelationToPlayer(Player one, Player two) {
        PlayerData pDataFirst = PlayerData.loadData(one);
        PlayerData pDataSecond = PlayerData.loadData(two);

        Faction first = pDataFirst.getFaction();
        Faction second = pDataSecond.getFaction();
        // If either player has no faction the result is NEUTRAL. Otherwise the first player's
        // faction's relations decide, as in getFactionRelationToFaction.
        if(first == null || second == null)
            return TranslatedRelation.NEUTRAL;

        for (Relation relation : first.getRelations()) {
            if(relation.getFaction() != second)
                continue;
            switch (relation.getType()) {
                case ALLY: return TranslatedRelation.ALLY;
                case SELF: return TranslatedRelation.MEMBER;
                case ENEMY: return TranslatedRelation.ENEMY;
                case TRUCE: return TranslatedRelation.TRUCE;
                    default:continue;
            }
        }

        return TranslatedRelation.NEUTRAL;
    }


}
