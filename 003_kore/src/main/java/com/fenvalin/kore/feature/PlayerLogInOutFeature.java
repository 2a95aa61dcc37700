/*
 * Announces each join and quit to the player's faction: both handlers pass the player and the
 * matching message to notifyMembers, which resolves the faction through the integration and
 * messages its online members other than the player.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.config.annotation.ConfigValue;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

/**
 * Tells the online members of a player's faction when he logs in or out.
 */
public class PlayerLogInOutFeature extends Feature {
    @ConfigValue(name = "log-in-message")
    private String logInMessage;

    @ConfigValue(name = "log-out-message")
    private String logOutMessage;

    public PlayerLogInOutFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
        super(plugin, name, description, basePermDesc, adminPermDesc);
    }

    @Override
    public void onDisable() {

    }

    @Override
    public void onEnable() {

    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        notifyMembers(e.getPlayer(), logInMessage);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        notifyMembers(e.getPlayer(), logOutMessage);
    }

    /**
     * Sends the message to the player's online faction members, himself excluded.
     */
    private void notifyMembers(Player player, String message) {
        // Players without a faction cause no lookups and no message.
        if (!FactionsKore.getIntegration().hasFaction(player))
            return;

        String id = FactionsKore.getIntegration().getPlayerFactionId(player);
        // Copied into a new list so that removing the player leaves the collection returned by the
        // integration unchanged.
        List<Player> members = new ArrayList<>(FactionsKore.getIntegration().getOnlineMembers(id));
        members.remove(player);

        // PLAYER and FACTION are given as name-value pairs, the faction shown by the tag looked up
        // from its id.
        msg(members, message, "PLAYER", player.getName(), "FACTION", FactionsKore.getIntegration().getTagFromId(id));
    }
}
