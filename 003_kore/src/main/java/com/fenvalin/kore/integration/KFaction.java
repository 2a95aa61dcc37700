package com.fenvalin.kore.integration;

import com.fenvalin.kore.object.TranslatedRelation;
import com.fenvalin.kore.object.TranslatedRole;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;

/**
 * Kore's view of the installed Factions plugin. Factions are named by their id (a String);
 * an integration also translates the plugin's events into Kore's integration events.
 */
public interface KFaction extends Listener {

    /**
     * @param id the faction id
     * @return the balance of the faction's bank
     */
    double getBalance(String id);

    /**
     * @param id  the faction id
     * @param add the amount to add to the faction's bank
     */
    void addBalance(String id, double add);

    /**
     * @param id     the faction id
     * @param remove the amount to take from the faction's bank
     */
    void subtractBalance(String id, double remove);

    /**
     * @param player the player
     * @param chunk  the chunk
     * @return true if the player may build in the chunk
     */
    boolean canPlayerBuildThere(Player player, Chunk chunk);

    /**
     * @param location  the location
     * @param factionId the faction id
     * @return true if the location is inside the faction's base region
     */
    boolean isBaseRegion(Location location, String factionId);

    /**
     * @param id the faction id
     * @return true if the faction is a system faction (wilderness, safezone, warzone)
     */
    boolean isSystemFac(String id);

    /**
     * @param player   the player
     * @param location the location
     * @return true if the player may build at the location
     */
    boolean playerCanBuildThere(Player player, Location location);

    boolean isWarzoneAt(Location location);

    boolean isSafezoneAt(Location location);

    /**
     * @return true if it is the start of the world
     */
    boolean isSOTW();

    /**
     * @param location the location
     * @return true if the land at the location belongs to a system faction
     */
    boolean isSystemFacAt(Location location);

    /**
     * @return true if factions are locked
     */
    boolean isLocked();

    /**
     * @param factionId the faction id
     * @return true if the faction's shield is active now
     */
    boolean isShieldActiveNow(String factionId);

    /**
     * @param world the world
     * @return the number of claims from the centre to the world border
     */
    int getMaxClaimWorldborder(World world);

    /**
     * @param factionId the faction id
     * @param world     the world
     * @return the number of chunks the faction has claimed in the world
     */
    int getClaimsInWorld(String factionId, World world);

    /**
     * @param factionId the faction id
     * @return the number of members of the faction
     */
    int getSize(String factionId);

    /**
     * @param player    the player
     * @param factionId the faction id
     * @return true if the player is looking into the faction's chest
     */
    boolean isInFactionChest(Player player, String factionId);

    /**
     * @param id the faction id
     * @return true if a faction has this id
     */
    boolean isFaction(String id);

    void setRole(Player player, TranslatedRole translatedRole);

    void setRole(OfflinePlayer player, TranslatedRole translatedRole);

    /**
     * @param id         the faction id
     * @param relation   the relation the permission is for
     * @param permission the name of the permission, e.g. BUILD
     * @param b          true to allow it
     */
    void setPermission(String id, TranslatedRelation relation, String permission, boolean b);

    /**
     * @param id       the faction id
     * @param otherId  the id of the other faction
     * @param relation the relation the faction wishes with the other
     */
    void setRelationWish(String id, String otherId, TranslatedRelation relation);

    boolean isTagAvailable(String tag);

    void setFactionPower(String id, double power);

    /**
     * @param world the name of the world whose claims are all removed
     */
    void clearAllClaimsInWorld(String world);

    /**
     * @param cx        chunk x
     * @param cz        chunk z
     * @param world     the name of the world
     * @param factionId the faction that gets the chunk
     */
    void setFactionAt(int cx, int cz, String world, String factionId);

    /**
     * @param tag the tag of the new faction
     * @return the id of the new faction
     */
    String createFaction(String tag);

    /**
     * @return the ids of all factions
     */
    Set<String> getAllFactions();

    /**
     * @param id the faction id
     * @return the faction's claims ({x, z}) by world name
     */
    Map<String, Set<Integer[]>> getAllClaims(String id);

    Inventory getChestInventory(Player player, String id);

    String getPlayerFactionId(Player player);

    String getPlayerFactionId(OfflinePlayer player);

    String getFactionsIdAt(Location location);

    String getFactionsIdAt(Chunk chunk);

    /**
     * @param coordinates chunk coordinates {x, z}
     * @param world       the world
     * @return the id of the faction owning the chunk
     */
    String getFactionsIdAt(Integer[] coordinates, World world);

    /**
     * @param world  the world
     * @param chunkX chunk x
     * @param chunkZ chunk z
     * @return the id of the faction owning the chunk
     */
    default String getFactionsIdAt(World world, int chunkX, int chunkZ) {
        return getFactionsIdAt(new Integer[]{chunkX, chunkZ}, world);
    }

    String getTagFromId(String id);

    /**
     * @param tag the faction tag
     * @return the faction id, or null if no faction has the tag
     */
    String getIdFromTag(String tag);

    /**
     * @return the id of the wilderness
     */
    String getWilderness();

    List<Player> getOnlineMembers(String id);

    List<OfflinePlayer> getOfflineMembers(String id);

    OfflinePlayer getOfflineLeader(String id);

    boolean hasFaction(Player player);

    boolean hasFaction(OfflinePlayer player);

    boolean hasFaction(UUID uuid);

    /**
     * @param player the player
     * @return true if the player bypasses the claim permissions
     */
    boolean isBypassing(Player player);

    boolean isWildernessAt(Location location);

    TranslatedRelation getRelationToFaction(Player player, String factionId);

    TranslatedRole getRole(Player player);

    TranslatedRole getRole(OfflinePlayer player);

    TranslatedRole getRole(UUID uuid);

    TranslatedRelation getFactionRelationToFaction(String factionId, String factionTwo);

    TranslatedRelation getRelationToPlayer(Player player, Player player2);

    /**
     * @param id the faction id
     * @return the faction's strikes; none where the Factions plugin has no strikes
     */
    default int getStrikes(String id) {
        return 0;
    }

    /**
     * Puts TNT into the faction's TNT bank.
     *
     * @param id     the faction id
     * @param amount the amount of TNT
     * @return the amount that went in; none where the Factions plugin has no TNT bank
     */
    default long addTnT(String id, int amount) {
        return 0;
    }
}
