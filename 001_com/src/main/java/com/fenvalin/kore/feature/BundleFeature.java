/*
 * Tracks which factions have been handed a configured bundle and whether they have claimed it. It
 * keeps an in-memory view in step with one data config per faction, named by the faction id.
 * onEnable must run first: it rebuilds the received set and the waiting map from those configs and
 * loads the bundle definitions, each a list of strings under feature.bundles, keyed in lower case.
 * giveFactionBundle adds a faction to both the memory view and a new data config, claimBundle
 * marks it claimed, and clearFactionData or a disband event removes all of it. The two list
 * builders turn this state into chat lines with hover text.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.NMS;
import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.integration.event.KFactionDisbandEvent;
import com.fenvalin.nms.struct.NMSMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.plugin.Plugin;

/**
 * Feature that gives factions bundles.
 */
public class BundleFeature extends Feature
{

    /**
     * Ids of factions that have been given a bundle.
     */
    private Set<String> receivedABundle;

    /**
     * Bundle name in lower case to its configured strings; these are shown as hover text and may
     * hold {PLAYER} and {TAG} placeholders.
     */
    private Map<String, List<String>> bundles;
    /**
     * Faction id to the bundle name it may still claim, stored in the case it was given in; a
     * faction leaves this map when it claims or its data is cleared.
     */
    private Map<String, String> bundleWaiting;

    public BundleFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc)
    {
        super(plugin, name, description, basePermDesc, adminPermDesc);
        this.setDataFolder();
    }

    @Override
    public void onDisable()
    {

    }

    @ConfigValue(name = "bundle-check-is-waiting", path = "messages", isDefault = true)
    public String bundleCheckIsWaiting = "&aYour faction has a bundle waiting!";

    @ConfigValue(name = "bundle-check-isnt-waiting", path = "messages", isDefault = true)
    public String bundleCheckIsntWaiting = "&cYour faction doesn't have a bundle waiting!";

    @ConfigValue(name = "cleared-data", path = "messages", isDefault = true)
    public String clearedData = "&aSuccessfully removed &e{FACTION}&a's bundle data.";

    @ConfigValue(name = "given-bundle", path = "messages", isDefault = true)
    public String givenBundle = "&aSuccessfully gave &e{FACTION} &aa &e{BUNDLE} &abundle.";

    @ConfigValue(name = "bundle-check-none", path = "messages", isDefault = true)
    public String bundleCheckNone = "&cYour faction doesn't have a bundle waiting!";


    @ConfigValue(name = "bundle-check-must-be-leader", path = "messages", isDefault = true)
    public String bundleCheckMustBeLeader = "&cYou must be the leader of your faction to claim a bundle!";


    @ConfigValue(name = "no-bundle-data", path = "messages", isDefault = true)
    public String noBundleData = "&cNo bundle data!";

    @Override
    public void onEnable()
    {
        this.receivedABundle = new HashSet<>();
        this.bundles = new HashMap<>();
        this.bundleWaiting = new HashMap<>();

        // Every data config counts as a received bundle, whether claimed or not; only unclaimed
        // ones re-enter the waiting map, so a restart keeps pending bundles claimable.
        for (Config config : this.getDataConfigs().values())
        {
            this.receivedABundle.add(config.getFileName());
            if (!config.getBoolean("claimed"))
                this.bundleWaiting.put(config.getFileName(), config.getString("waiting"));
        }
        // getKeys(false) reads only the direct children of the section, so each bundle name maps
        // to its own string list.
        for (String string : this.getConfig().getConfigurationSection("feature.bundles").getKeys(false))
        {
            this.bundles.put(string.toLowerCase(), this.getConfig().getStringList("feature.bundles." + string));
        }
    }

    /**
     * Removes the disbanded faction's bundle record from memory and disk, so it no longer appears
     * in the data listing.
     */
    @EventHandler
    public void onDisband(KFactionDisbandEvent e)
    {
        if (this.hasDataOn(e.getFaction()))
            this.clearFactionData(e.getFaction());
    }

    /**
     * Checks the in-memory received set, which onEnable fills from the data configs and
     * giveFactionBundle extends.
     */
    public boolean wasGivenBundleType(String id)
    {
        return this.receivedABundle.contains(id);
    }

    /**
     * Lower-cases the name before the lookup because bundle keys are stored in lower case, so
     * Starter and starter match the same bundle.
     */
    public boolean bundleExists(String bundle)
    {
        return this.bundles.containsKey(bundle.toLowerCase());
    }

    public boolean hasBundleWaiting(String id)
    {
        return this.bundleWaiting.containsKey(id);
    }

    /**
     * Returns null for an unknown bundle name, the same case in which bundleExists reports false.
     */
    public List<String> getBundleCommands(String bundle)
    {
        return this.bundles.get(bundle.toLowerCase());
    }

    public String getFactionBundle(String id)
    {
        return this.bundleWaiting.get(id);
    }

    /**
     * Only forgets the pending bundle in memory; the data config still reads unclaimed, so the
     * bundle is waiting again after onEnable reloads.
     */
    public void clearClaimableBundle(String id)
    {
        this.bundleWaiting.remove(id);
    }

    /**
     * Does nothing unless a data config exists for the id; otherwise it removes the id from both
     * in-memory collections and deletes its config.
     */
    public void clearFactionData(String id)
    {
        if (this.hasDataOn(id))
        {
            this.receivedABundle.remove(id);
            this.removeDataConfig(id);
            this.bundleWaiting.remove(id);
        }
    }

    /**
     * The waiting entry is removed even when no data config exists; the claim is persisted only
     * when one does, recording the claiming player's name.
     */
    public void claimBundle(String id, Player player)
    {
        this.bundleWaiting.remove(id);
        if (this.hasDataOn(id))
        {
            Config config = this.getDataConfig(id);
            config.set("claimed", true);
            config.set("user-claimed", player.getName());
            config.saveConfigAsync();
        }
    }

    @ConfigValue(name = "bundle-list-header", path = "messages", isDefault = true)
    private String bundleListHeader = "&7&m-----&r &4&lBundles&r &7&m-----";

    @ConfigValue(name = "bundle-list-format", path = "messages", isDefault = true)
    private String bundleListFormat = "&d{NUM}. {BUNDLE} &7&o(Hover for more info)";

    /**
     * Builds one header line plus one numbered line per configured bundle, whose strings, with
     * {PLAYER} and {TAG} filled in for the viewer, become that line's hover text. Numbering starts
     * at 1 because iterated is raised before use, and follows HashMap order.
     */
    public List<NMSMessage> getBundleData(Player player)
    {
        List<NMSMessage> strings = new ArrayList<>();
        int iterated = 0;
        strings.add(NMS.getTheNMS().wrapMessage(this.parseSingleString(this.bundleListHeader), Collections.emptyList()));
        for (String bundle : this.bundles.keySet())
        {
            iterated++;
            List<String> toPutIn = this.bundles.get(bundle).stream().map(z -> this.parseSingleString(z, "PLAYER", player.getName(), "TAG", FactionsKore.getIntegration().getTagFromId(FactionsKore.getIntegration().getPlayerFactionId(player)))).collect(Collectors.toList());
            String insertLine = this.parseSingleString(this.bundleListFormat, "NUM", iterated, "BUNDLE", bundle);
            strings.add(NMS.getTheNMS().wrapMessage(insertLine, toPutIn));
        }
        return strings;
    }

    @ConfigValue(name = "bundle-data-header", path = "messages", isDefault = true)
    private String bundleDataHeader = "&7&m-----&r &4&lBundle Data&r &7&m-----";

    @ConfigValue(name = "bundle-data-has-waiting", path = "messages", isDefault = true)
    private String bundleDataHasWaiting = "&d{NUM}. {FACTION} &ehas bundle &d{BUNDLE} &ewaiting for them!";

    @ConfigValue(name = "bundle-data-has-claimed", path = "messages", isDefault = true)
    private String bundleDataHasClaimed = "&c{NUM}. {FACTION} &eclaimed bundle &c{BUNDLE} &7&o(Hover for more info)";

    @ConfigValue(name = "bundle-doesnt-exist", path = "messages", isDefault = true)
    public String bundleDoesntExist = "&cThat bundle doesn't exist!";

    /**
     * Lists pending bundles first, then claimed ones, sharing one counter so numbers run on: two
     * waiting and one claimed give 1, 2, then 3. Claimed lines carry the bundle's strings as hover
     * text with {PLAYER} set to the recorded claimer.
     */
    public List<NMSMessage> getFactionData()
    {
        List<NMSMessage> toReturn = new ArrayList<>();
        toReturn.add(NMS.getTheNMS().wrapMessage(this.parseSingleString(this.bundleDataHeader), Collections.emptyList()));
        int z = 1;
        for (String string : this.bundleWaiting.keySet())
        {
            toReturn.add(NMS.getTheNMS().wrapMessage(this.parseSingleString(this.bundleDataHasWaiting, "NUM", z, "FACTION", FactionsKore.getIntegration().getTagFromId(string), "BUNDLE", this.bundleWaiting.get(string)), Collections.emptyList()));
            z++;
        }

        // The empty notice appears only when there are neither pending bundles nor any data
        // configs.
        if (this.bundleWaiting.isEmpty() && this.getDataConfigs().isEmpty())
        {
            toReturn.add(NMS.getTheNMS().wrapMessage(this.noBundleData, Collections.emptyList()));
        }

        for (String string : this.getDataConfigs().keySet())
        {
            Config config = this.getDataConfigs().get(string);
            if (config.getBoolean("claimed"))
            {
                // The stored bundle name is lower-cased to match the keys in bundles.
                List<String> toPutIn = this.bundles.get(config.getString("waiting").toLowerCase()).stream().map(za -> this.parseSingleString(za, "PLAYER", config.getString("user-claimed"))).collect(Collectors.toList());
                String insertLine = this.parseSingleString(this.bundleDataHasClaimed, "NUM", z, "FACTION", FactionsKore.getIntegration().getTagFromId(string), "BUNDLE", config.getString("waiting"));
                toReturn.add(NMS.getTheNMS().wrapMessage(insertLine, toPutIn));
                z++;
            }
        }
        return toReturn;
    }

    /**
     * Each guard returns silently, so a faction holds at most one bundle until its data is
     * cleared, and the caller is not told which check refused.
     */
    public void giveFactionBundle(String id, String bundle)
    {
        //If the bundle doesn't exist, return.
        if (!this.bundleExists(bundle))
        {
            return;
        }
        //If the faction was already given a bundle, return.
        if (this.wasGivenBundleType(id))
        {
            return;
        }
        //Likewise, if the faction has a bundle waiting, return.
        if (this.hasBundleWaiting(id))
        {
            return;
        }
        // Also refuses when a data config exists even if the in-memory set lacks the id.
        if (this.hasDataOn(id))
        {
            return;
        }
        //Add the bundle to a waiting list.
        this.bundleWaiting.put(id, bundle);

        // Memory is updated at once, while the data config is saved asynchronously, so the file on
        // disk may lag briefly.
        this.receivedABundle.add(id);
        Config config = this.createDataConfig(id);
        config.set("waiting", bundle);
        config.set("claimed", false);
        config.saveConfigAsync();
    }

    /**
     * Answers from the data configs rather than from the in-memory set used by wasGivenBundleType.
     */
    public boolean wasGivenBundle(String id)
    {
        return this.hasDataOn(id);
    }
}
