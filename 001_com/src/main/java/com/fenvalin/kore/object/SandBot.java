/*
 * Runs a placed bot block that drops falling blocks under a square of matching blocks beneath it,
 * paying for each drop from a prepaid balance and, if autoAdd is set, refilling that balance from
 * the owner's account. The constructor stores the settings, writes them to the config, and
 * schedules a main-thread task. That task loads the chunk, scans the layer under the bot, builds
 * the hopper GUI, sets the block's type and builds the hologram. Each doSpawn call makes one
 * spawning pass, and its result says whether the bot keeps running. spawnLocations, mainBlock, gui
 * and hologram stay null until that task has run, so the methods that use them depend on it.
 */
package com.fenvalin.kore.object;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.NMS;
import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.feature.SandBotFeature;
import com.fenvalin.kore.integration.hologram.Hologram;
import com.fenvalin.kore.util.InvUtil;
import com.fenvalin.kore.util.MS;
import com.fenvalin.kore.util.NMSVersion;
import com.fenvalin.kore.util.StringUtil;
import com.fenvalin.kore.util.XMaterial;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Represents a sand bot
 */
public class SandBot 
{
    /**
     * Positions in the layer one below the bot whose block type was in checkFor. Each spawn
     * happens one block below one of these positions.
     */
    @Getter
    private Set<Location> spawnLocations;
    @Getter
    private Block mainBlock;
    @Getter
    private Location location;
    @Getter
    private String id;
    /**
     * Half-width of the scanned square. A radius of 2 covers x and z from -2 to +2, which is 5 × 5
     * = 25 columns.
     */
    private int radius;
    private Set<Material> checkFor;
    private SandBotFeature sandBotFeature;
    private SandBotMode sandBotMode;
    @Getter
    private Hologram hologram;
    /**
     * millisSinceActive is recomputed on every doSpawn call as the time since lastSpawnMillis.
     */
    private long lastSpawnMillis, millisSinceActive;
    private boolean isOn;
    /**
     * Counts prepaid spawns. Each falling block takes one away, and each refill adds addPerClick.
     */
    @Getter @Setter
    private int balance;
    private Config config;
    private Plugin plugin;
    @Getter
    private Inventory gui;
    /**
     * The cost of one refill is pricePerSand × addPerClick. For example, 5 × 64 = 320 buys 64
     * spawns.
     */
    private int pricePerSand, addPerClick;
    /**
     * Measured in milliseconds. A value of -1 turns off the inactivity shutoff in doSpawn.
     */
    private long disableAfterInactivity;
    /**
     * Velocity of one block per tick straight down, given to each spawned falling block.
     */
    private Vector vector;
    private boolean autoAdd;

    /**
     * Fields are assigned before the scheduled task, which reads them. The config is written at
     * once, but the block, GUI and hologram only exist once the task has run.
     */
    public SandBot(boolean autoAdd, int pricePerSand, int addPerClick, Location location, int radius, int balance, Set<Material> checkFor, String id, SandBotMode sandBotMode, boolean isOn, Plugin plugin, long disableAfterInactivity, Config config)
    {
        this.radius = radius;
        this.autoAdd = autoAdd;
        this.sandBotFeature = FactionsKore.get().getFeature(SandBotFeature.class);
        this.balance = balance;
        this.location = location;
        this.disableAfterInactivity = disableAfterInactivity;
        this.checkFor = checkFor;
        this.pricePerSand = pricePerSand;
        this.addPerClick = addPerClick;
        this.isOn = isOn;
        this.id = id;
        this.config = config;
        this.sandBotMode = sandBotMode;
        this.millisSinceActive = 0;
        // Starting at the creation time, and not at 0, makes the inactivity timer count from
        // construction rather than skipping the check.
        this.lastSpawnMillis = System.currentTimeMillis();
        this.plugin = plugin;

        vector = new Vector(0, -1, 0);

        //Base location at the bottom of the block to check for places where sand can spawn
        final Location baseCheckLocation = new Location(location.getWorld(), location.getBlockX(),
                location.getBlockY() - 1, location.getBlockZ());
        //Synchronous since block getting must be run synchronously
        new BukkitRunnable()
        {
            @Override
            public void run()
            {
                //Load chunk when trying to get the blocks
                location.getChunk().load();
                // Read after the chunk load above so that the block and the scan below see loaded
                // terrain.
                mainBlock = location.getBlock();
                spawnLocations = getApplicableBlocks(baseCheckLocation);
                gui = formInventory();

                // If sandBotPlacedType matches no material, get() throws and the hologram below is
                // never created.
                mainBlock.setType(
                    XMaterial.matchXMaterial(sandBotFeature.sandBotPlacedType.toUpperCase(Locale.ROOT)).get().parseMaterial()
                );

                //Calculate the base spawn location to the center of the block
                final Location baseSpawnLocation = new Location(location.getWorld(), location.getX() + .5, location.getY() + 1.4, location.getZ() + .5);

                //Grab the feature again
                SandBotFeature feature = FactionsKore.get().getFeature(SandBotFeature.class);

                // When the feature defines no hologram lines, no hologram is made and the field
                // stays null.
                if (!feature.getSandBotHologram().isEmpty())
                {
                    //Increase the height by 0.23 for each line added
                    baseSpawnLocation.add(0, .23 * (feature.getSandBotHologram().size() - 1), 0);

                    hologram = FactionsKore.get().getHologramProvider().createHologram(baseSpawnLocation);

                    for (String string : feature.getSandBotHologram())
                    {
                        // Fills {FACTION} with the owner's tag, {MODE} with the mode name and
                        // {STATUS} with a colour-coded ON or OFF.
                        hologram.addLine(MS.parseSingle(string.replace("{FACTION}", FactionsKore.getIntegration().getTagFromId(id)).replace("{MODE}",
                                sandBotMode.getModeName()).replace("{STATUS}", isOn ? "&aON" : "&cOFF")));
                    }
                }
            }
        }.runTask(plugin);
        //Set the config values
        {
            config.set("id", id);
            config.set("balance", balance);
            config.set("mode", sandBotMode.name());
            config.set("status", isOn);

            // Saved asynchronously here, while save() writes synchronously.
            config.saveConfigAsync();
        }
    }

    /**
     * In the five-slot hopper, every slot gets the filler first. Slot 0 then becomes the add
     * button showing addPerClick, and slot 4 becomes the info button showing balance, mode and
     * status.
     */
    private Inventory formInventory()
    {
        Inventory toReturn = Bukkit.createInventory(null, InventoryType.HOPPER, MS.parseSingle(sandBotFeature.sandBotControlGUI));
        InvUtil.fillInventory(toReturn, sandBotFeature.controlFiller.getStack(), false);
        toReturn.setItem(0, sandBotFeature.addButton.placeholderAll("ADD", StringUtil.parseCommas(addPerClick + "")).getStack());

        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("BALANCE", StringUtil.parseCommas(balance + ""));
        placeholders.put("MODE", sandBotMode.getModeName());
        placeholders.put("STATUS", isOn ? "&aON" : "&cOFF");
        toReturn.setItem(4, sandBotFeature.infoButton.placeholderMap(placeholders).getStack());

        return toReturn;
    }

    /**
     * Rewrites slots 0 and 4 of the existing inventory instead of making a new one, so players who
     * have it open see the new values. It then redraws the hologram, all inside a task on the main
     * thread.
     */
    public void updateInventory()
    {
        new BukkitRunnable() {
            @Override
            public void run()
            {
                Inventory toReturn = gui;
                toReturn.setItem(0, sandBotFeature.addButton.placeholderAll("ADD",
                        StringUtil.parseCommas(addPerClick + "")).getStack());

                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("BALANCE", StringUtil.parseCommas(balance + ""));
                placeholders.put("MODE", sandBotMode.getModeName());
                placeholders.put("STATUS", isOn ? "&aON" : "&cOFF");
                toReturn.setItem(4, sandBotFeature.infoButton.placeholderMap(placeholders).getStack());

                gui = toReturn;
                // Each viewer is cast to Player and sent an inventory refresh.
                toReturn.getViewers().forEach(z -> ((Player) z).updateInventory());

                //Calculate the base spawn location to the center of the block
                final Location baseSpawnLocation = new Location(location.getWorld(), location.getX() + .5, location.getY() + 1.4, location.getZ() + .5);

                //Grab the feature again
                SandBotFeature feature = FactionsKore.get().getFeature(SandBotFeature.class);

                if (!feature.getSandBotHologram().isEmpty()) {
                    //Increase the height by 0.23 for each line added
                    baseSpawnLocation.add(0, .23 * (feature.getSandBotHologram().size() - 1), 0);

                    // A hologram that was deleted, for example by delete(), is rebuilt at the
                    // raised position before its lines are replaced.
                    if (hologram.isDeleted())
                        hologram = FactionsKore.get().getHologramProvider().createHologram(baseSpawnLocation);

                    hologram.clearLines();

                    for (String string : feature.getSandBotHologram()) {
                        hologram.addLine(MS.parseSingle(string.replace("{FACTION}", FactionsKore.getIntegration().getTagFromId(id)).replace("{MODE}",
                                sandBotMode.getModeName()).replace("{STATUS}", isOn ? "&aON" : "&cOFF")));
                    }
                }
            }
        }.runTask(plugin);
    }

    /**
     * @return the mode of the sand bot
     */
    public SandBotMode getMode()
    {
        return sandBotMode;
    }

    /**
     * Redraws only the hologram, and does it right away on the calling thread. The GUI's info slot
     * keeps the old mode until updateInventory runs.
     */
    public void setSandBotMode(SandBotMode sandBotMode)
    {
        this.sandBotMode = sandBotMode;
        //Calculate the base spawn location to the center of the block
        final Location baseSpawnLocation = new Location(location.getWorld(), location.getX() + .5, location.getY() + 1.4, location.getZ() + .5);

        //Grab the feature again
        SandBotFeature feature = FactionsKore.get().getFeature(SandBotFeature.class);

        if (!feature.getSandBotHologram().isEmpty()) {
            //Increase the height by 0.23 for each line added
            baseSpawnLocation.add(0, .23 * (feature.getSandBotHologram().size() - 1), 0);

            if (hologram.isDeleted())
                hologram = FactionsKore.get().getHologramProvider().createHologram(baseSpawnLocation);

            hologram.clearLines();

            for (String string : feature.getSandBotHologram()) {
                hologram.addLine(MS.parseSingle(string.replace("{FACTION}", FactionsKore.getIntegration().getTagFromId(id)).replace("{MODE}",
                        sandBotMode.getModeName()).replace("{STATUS}", isOn ? "&aON" : "&cOFF")));
            }
        }
    }

    /**
     * Writes the same four keys as the constructor but blocks until the file is saved.
     */
    public void save()
    {
        config.set("id", id);
        config.set("balance", balance);
        config.set("mode", sandBotMode.name());
        config.set("status", isOn);

        config.saveConfig();
    }

    /**
     * The state is saved before the block and hologram are removed. The viewers are copied to a
     * new list because closing an inventory changes its viewer list while it is being walked.
     */
    public void shutDown()
    {
        //Save the sandbot
        save();
        //Delete the hologram and block
        delete();

        //Remove all from the inventory (forcefully)
        List<HumanEntity> list = new ArrayList<>(getGui().getViewers());
        list.forEach(HumanEntity::closeInventory);
    }

    /**
     * Puts the configured block type back if the bot's block was changed, and leaves it alone if
     * it already matches.
     */
    public void checkPlacement()
    {
        //Run sync to set the blocks
        new BukkitRunnable()
        {
            @Override
            public void run()
            {
                Material material = XMaterial.matchXMaterial(
                        sandBotFeature.sandBotPlacedType.toUpperCase(Locale.ROOT)).get().parseMaterial();
                if (mainBlock.getType() != material)
                    mainBlock.setType(material);
            }
        }.runTask(plugin);
    }

    /**
     * Runs on the calling thread. It clears the block and deletes the hologram, but the bot's
     * state and GUI are kept.
     */
    public void delete()
    {
        //Remove the block and the hologram
        mainBlock.setType(XMaterial.AIR.parseMaterial());
        if (hologram != null)
            hologram.delete();
    }

    /**
     * @param balance the balance to add
     */
    public void addBalance(int balance)
    {
        this.balance += balance;
    }

    /**
     * Do the logic of spawning sand for this bot.
     * @return true if the sand bot can continue, false if it cannot
     */
    public boolean doSpawn()
    {
        //Stop this if the sand bot is offline
        if (!isOn)
            return false;

        // For example, a last spawn 10,000 ms ago with a limit of 600,000 ms keeps the bot on.
        // After setOn has zeroed lastSpawnMillis, this check is skipped until the next spawn.
        millisSinceActive = System.currentTimeMillis() - lastSpawnMillis;
        //Check the disable after inactivity and if the last spawned millis is not 0.
        // Note: The last spawned millis is 0 when the sand bot was purposefully disabled by the owner.
        if (disableAfterInactivity != -1 && millisSinceActive >= disableAfterInactivity && lastSpawnMillis != 0)
        {
            // Zeroing both fields means later calls skip the inactivity check. The hologram below
            // is redrawn so it shows OFF.
            isOn = false;
            millisSinceActive = 0;
            lastSpawnMillis = 0;
            //Calculate the base spawn location to the center of the block
            final Location baseSpawnLocation = new Location(location.getWorld(), location.getX() + .5, location.getY() + 1.4, location.getZ() + .5);

            //Grab the feature again
            SandBotFeature feature = FactionsKore.get().getFeature(SandBotFeature.class);

            if (!feature.getSandBotHologram().isEmpty()) {
                //Increase the height by 0.23 for each line added
                baseSpawnLocation.add(0, .23 * (feature.getSandBotHologram().size() - 1), 0);

                if (hologram.isDeleted())
                    hologram = FactionsKore.get().getHologramProvider().createHologram(baseSpawnLocation);

                hologram.clearLines();

                for (String string : feature.getSandBotHologram()) {
                    hologram.addLine(MS.parseSingle(string.replace("{FACTION}", FactionsKore.getIntegration().getTagFromId(id)).replace("{MODE}",
                            sandBotMode.getModeName()).replace("{STATUS}", isOn ? "&aON" : "&cOFF")));
                }
            }
            return false;
        }

        //If only active in loaded chunks, and this chunk isn't loaded.
        if (sandBotFeature.isOnlyActiveInLoadedChunks() &&
                !location.getWorld().isChunkLoaded(location.getBlockX() >> 4, location.getBlockZ() >> 4))
        {
            return true;
        }

        XMaterial spawnType = sandBotMode.getType();
        // This loop variable hides the bot's own location field inside the loop.
        for (Location location : spawnLocations)
        {
            Location toCheck = location.clone().add(0, -1, 0);
            Block block = toCheck.getBlock();

            // Only air or a liquid under a matched block gets a falling block. Any other block
            // skips that column.
            if (!block.isLiquid() && block.getType() != XMaterial.AIR.parseMaterial())
                continue;

            // The balance is checked for every column, so one pass can refill partway through and
            // keep going.
            if (balance <= 0)
            {
                // Without autoAdd the bot turns off. Only online members with a role above NORMAL
                // get the ran-out message, and the hologram is not redrawn here.
                if (!autoAdd)
                {
                    isOn = false;
                    //Grab online members to alert them that they're out of balance
                    for (Player player : FactionsKore.getIntegration().getOnlineMembers(id))
                    {
                        if (FactionsKore.getIntegration().getRole(player).isGreaterThan(TranslatedRole.NORMAL))
                            sandBotFeature.msg(player, sandBotFeature.getSandbotRanOut());
                    }
                    return false;
                }

                // The refill price uses the same product as the GUI's add amount. For example, 5 ×
                // 64 = 320 is taken for 64 spawns.
                int amountToTake = pricePerSand * addPerClick;
                //No money, so return false
                if (!(FactionsKore.getIntegration().getBalance(id) >= amountToTake))
                {
                    isOn = false;
                    //Grab online members to alert them that they're out of balance
                    for (Player player : FactionsKore.getIntegration().getOnlineMembers(id))
                    {
                        if (FactionsKore.getIntegration().getRole(player).isGreaterThan(TranslatedRole.NORMAL))
                            sandBotFeature.msg(player, sandBotFeature.getSandbotRanOut());
                    }
                    return false;
                }else
                {
                    //Subtract money from the account of the faction
                    FactionsKore.getIntegration().subtractBalance(id, amountToTake);
                    // Higher-ranked online members are told how much money was taken. The bot's
                    // balance then grows by addPerClick.
                    for (Player player : FactionsKore.getIntegration().getOnlineMembers(id))
                    {
                        if (FactionsKore.getIntegration().getRole(player).isGreaterThan(TranslatedRole.NORMAL))
                            sandBotFeature.msg(player, sandBotFeature.getSandbotRefilled(),
                                    "MONEY", StringUtil.parseCommas(amountToTake));
                    }
                }
                //Otherwise, add the amount of balance
                balance += addPerClick;
            }

            Location spawnLocation = toCheck.clone();
            // On 1.18 the spawn point is moved to the centre of the block. On other versions it
            // stays at the block's corner coordinates.
            if (FactionsKore.get().getNmsVersion().majorEquals(NMSVersion.v1_18))
                spawnLocation.add(.5, 0, .5);

            FallingBlock fallingBlock = NMS.getTheNMS().getMagicEntities().spawnFallingBlock(spawnLocation, spawnType.parseMaterial(), spawnType.getData());
            // Keeps the falling block from dropping an item if it cannot land.
            fallingBlock.setDropItem(false);
            fallingBlock.setVelocity(vector);
            // Each spawn restarts the inactivity timer, so only passes that spawn nothing move the
            // bot toward shutoff.
            lastSpawnMillis = System.currentTimeMillis();
            //Subtract balance for spawning the sand
            balance--;
        }
        // True is returned even when every column was blocked and nothing spawned.
        return true;
    }

    /**
     * Zeroing lastSpawnMillis holds off the inactivity shutoff until the next spawn. Neither the
     * hologram nor the GUI is refreshed here.
     */
    public void setOn(boolean on)
    {
        this.isOn = on;
        //Reset the millisSinceActive and lastSpawnMillis
        this.millisSinceActive = this.lastSpawnMillis = 0L;
    }

    public boolean isOn()
    {
        return isOn;
    }

    public String getOwner()
    {
        return id;
    }

    /**
     * Works on the set built by the constructor task, so it is only usable after that task has
     * run.
     */
    public void addSpawnLocation(Location location)
    {
        this.spawnLocations.add(location);
    }

    public void removeSpawnLocation(Location location)
    {
        this.spawnLocations.remove(location);
    }

    /**
     * Scans one horizontal layer at the height of baseCheck, (2 × radius + 1)² blocks in all, and
     * keeps the whole-block locations whose type is in checkFor.
     */
    private Set<Location> getApplicableBlocks(Location baseCheck)
    {
        Set<Location> set = new HashSet<>();
        for (int x = baseCheck.getBlockX() - radius; x <= baseCheck.getBlockX() + radius; x++)
        {
            for (int z = baseCheck.getBlockZ() - radius; z <= baseCheck.getBlockZ() + radius; z++)
            {
                Block blockAt = baseCheck.getWorld().getBlockAt(x, baseCheck.getBlockY(), z);
                if (checkFor.contains(blockAt.getType()))
                    set.add(blockAt.getLocation());
            }
        }
        return set;
    }

    /**
     * Two bots are equal when they sit at the same location, whatever their owner, mode or
     * balance. hashCode uses the same field so sets and maps stay consistent.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SandBot sandBot = (SandBot) o;
        return Objects.equals(location, sandBot.location);
    }

    @Override
    public int hashCode()
    {
        return location.hashCode();
    }
}
