/*
 * Keeps, for each faction, a ban count and a list of banned player UUIDs in that faction's data
 * config, fed by a LiteBans listener. onEnable registers the listener; entryAdded raises the count
 * and appends the UUID, while entryRemoved lowers the count (clamped at zero) and removes the
 * UUID; onDisable unregisters it. Placeholder requests and getFactionBans read the stored count,
 * creating a zeroed config for unknown factions, and the disband event deletes the faction's data.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.Placeholder;
import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.integration.event.KFactionDisbandEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import litebans.api.Entry;
import litebans.api.Events;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.plugin.Plugin;

/**
 * Counts the amount of members that are currently banned in the faction.
 */
public class FactionBanCounterFeature extends Feature {
    /**
     * Stays null until registerEvents runs, so onDisable can skip unregistering when the listener
     * was never registered.
     */
    private Object listener;

    public FactionBanCounterFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
        super(plugin, name, description, basePermDesc, adminPermDesc);

        setDependencies("LiteBans");
        setDataFolder();
        setLoadPost();

        addPlaceholder(new Placeholder(this, "<faction>", "Gets the faction specified's bans"));
    }

    @Override
    public void onDisable() {
        if(listener == null)
            return;

        Events.get().unregister((Events.Listener) listener);
    }

    @Override
    public void onEnable() {
        registerEvents();
    }

    @Override
    public String onPlaceholderRequest(Player player, String params) {
        // The placeholder parameter is a faction tag; an unknown tag yields an empty string rather
        // than zero.
        String id = FactionsKore.getIntegration().getIdFromTag(params);
        if(id == null)
            return "";

        // getFactionBans creates a missing data config, so asking about a faction with no data
        // writes a new file holding bans 0.
        return getFactionBans(id) + "";
    }

    @EventHandler
    public void onDisband(KFactionDisbandEvent e) {
        if (hasDataOn(e.getFaction()))
            deleteFactionData(e.getFaction());
    }

    public void getNamedBannedPlayers(CommandSender sender, String id) {
        if(!hasDataOn(id)) {
            sender.sendMessage(FactionsKore.c("&cThat faction doesn't have any banned players!"));
            return;
        }

        Config config = getDataConfig(id);
        // A stored count of zero gets the same reply as having no data at all.
        if(config.getInt("bans") == 0) {
            sender.sendMessage(FactionsKore.c("&cThat faction doesn't have any banned players!"));
            return;
        }

        sender.sendMessage(FactionsKore.c("&e" + FactionsKore.getIntegration().getTagFromId(id) + " &ahas &e" + config.getInt("bans") + " &atotal faction bans."));
        List<String> stringList = config.getStringList("banned-uuids");
        // The total is already sent at this point, so a faction with a count but no UUID list,
        // such as one set through setFactionBans, shows only the total.
        if(stringList == null || stringList.isEmpty())
            return;

        sender.sendMessage(FactionsKore.c("&aBanned Players:"));
        for(String suuid : stringList) {
            UUID uuid = UUID.fromString(suuid);
            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(uuid);
            sender.sendMessage(FactionsKore.c("&7- &e" + offlinePlayer.getName()));
        }
    }

    public int getFactionBans(String id) {
        if (!hasDataOn(id))
            createFactionData(id);

        return getDataConfig(id).getInt("bans");
    }

    /**
     * Overwrites only the count and leaves the UUID list untouched. It saves asynchronously,
     * unlike the listener's saves.
     */
    public void setFactionBans(String id, int bans) {
        if (!hasDataOn(id))
            createFactionData(id);

        Config config = getDataConfig(id);
        config.set("bans", bans);
        config.saveConfigAsync();
    }

    private void deleteFactionData(String id) {
        if (!hasDataOn(id))
            return;

        removeDataConfig(id);
    }

    /**
     * Saves synchronously, so the file holds bans 0 before the caller reads or changes it.
     */
    private Config createFactionData(String id) {
        Config config = createDataConfig(id);
        config.set("bans", 0);
        config.saveConfig();

        return config;
    }

    public void registerEvents() {
        Events.get().register((Events.Listener) (listener = new Events.Listener() {
            @Override
            public void entryAdded(Entry entry) {
                // Entries of any type other than "ban" are ignored.
                if (!entry.getType().equals("ban"))
                    return;

                if (entry.getUuid() == null)
                    return;

                String uuid = entry.getUuid();
                // Values containing "CONSOLE" are dropped here, before they would reach
                // UUID.fromString.
                if (uuid.contains("CONSOLE"))
                    return;

                OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(UUID.fromString(uuid));
                if (!FactionsKore.getIntegration().hasFaction(offlinePlayer))
                    return;

                String id = FactionsKore.getIntegration().getPlayerFactionId(offlinePlayer);

                Config config;
                int bans;
                // A new config was just written with 0, so the count starts at 1 directly.
                if (!hasDataOn(id)) {
                    config = createFactionData(id);
                    bans = 1;
                } else {
                    config = getDataConfig(id);
                    bans = config.getInt("bans") + 1;
                }

                config.set("bans", bans);

                List<String> uuids = config.getStringList("banned-uuids");
                if (uuids == null)
                    uuids = new ArrayList<>();

                // Nothing checks for duplicates, so banning the same player twice gives bans 2 and
                // two copies of the UUID.
                uuids.add(entry.getUuid());
                config.set("banned-uuids", uuids);
                config.saveConfig();
            }

            @Override
            public void entryRemoved(Entry entry) {
                // Removals run by "Console" change neither the count nor the list. entryAdded has
                // no matching check.
                if (entry.getExecutorName() != null && entry.getExecutorName().equals("Console"))
                    return;

                if (!entry.getType().equals("ban"))
                    return;

                if (entry.getUuid() == null)
                    return;

                String uuid = entry.getUuid();
                if (uuid.contains("CONSOLE"))
                    return;

                OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(UUID.fromString(uuid));
                if (!FactionsKore.getIntegration().hasFaction(offlinePlayer))
                    return;

                String id = FactionsKore.getIntegration().getPlayerFactionId(offlinePlayer);
                Config config;
                int bans;
                if (!hasDataOn(id)) {
                    config = createFactionData(id);
                    bans = 0;
                } else {
                    config = getDataConfig(id);
                    // Clamps the count, so removing a ban when the count is 0 leaves 0 instead of
                    // -1.
                    bans = Math.max(config.getInt("bans") - 1, 0);
                }

                List<String> uuids = config.getStringList("banned-uuids");
                if (uuids == null)
                    uuids = new ArrayList<>();
                // List.remove(Object) drops only the first match, so a UUID added twice keeps one
                // copy after one unban.
                uuids.remove(entry.getUuid());

                config.set("banned-uuids", uuids);
                config.set("bans", bans);
                config.saveConfig();
            }
        }));
    }
}
