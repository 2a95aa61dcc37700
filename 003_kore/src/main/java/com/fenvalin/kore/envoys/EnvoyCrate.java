/*
 * Runs one envoy crate as an ender chest with a hologram that a player unlocks by looking at it.
 * Each look call adds progress and redraws a text progress bar. When progress reaches the unlock
 * threshold, unlockCrate plays the chest-open animation, runs the configured console commands and
 * starts a repeating task. That task sprays filler blocks and the rolled rewards, then closes the
 * chest and clears everything. activate must be called before look, unlockCrate or deactivate,
 * because those use the location, hologram and item set it creates.
 */
package com.fenvalin.kore.envoys;

import com.gmail.filoghost.holographicdisplays.api.Hologram;
import com.gmail.filoghost.holographicdisplays.api.HologramsAPI;
import com.gmail.filoghost.holographicdisplays.api.line.TextLine;
import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.feature.EnvoyFeature;
import com.fenvalin.kore.object.InstantFirework;
import com.fenvalin.kore.util.LocationUtil;

import de.tr7zw.kore.nbtapi.NBTItem;

import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.v1_8_R3.BlockPosition;
import net.minecraft.server.v1_8_R3.TileEntityEnderChest;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_8_R3.CraftWorld;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class EnvoyCrate
{
    /**
     * Rewards rolled once in the constructor; the spawn task drops and removes them from the front
     * until the list is empty.
     */
    final List<RewardItem> stacks;
    /**
     * Template for decorative drops; each drop is a clone, so this stack is never modified.
     */
    final ItemStack filler;
    /**
     * Console command templates run on unlock, with {PLAYER} and {LOCATION} replaced.
     */
    private final List<String> strings;

    final static Random random;

    //Data about the crate
    private final int takeToUnlock;
    //Filler drops since the last reward drop
    int since;

    //Location
    Location location;

    //Data about the crate
    private boolean activated;
    /**
     * Ten bar characters; getProgressBar inserts a colour switch into it at the progress point.
     */
    private static final String defaultBar;

    //Holograms
    Hologram hologram;

    //Feature associated with this crate
    final EnvoyFeature feature;

    //Hologram lines
    private final String nameLine;
    /**
     * Progress-bar line, null until the first look after activation or a reset; getProgressBar
     * treats null as zero progress.
     */
    private TextLine secondLine;

    /**
     * Set to zero on every accepted look and changed nowhere else here.
     */
    public int sinceLastActivity = 0;

    /**
     * Filler items, created fresh in activate, removed on deactivate or by the final cleanup task.
     */
    Set<Item> toRemoveAfter;

    /**
     * Repeating drop task; it cancels itself once the rewards run out.
     */
    private BukkitTask spawnTask;
    /**
     * Delayed cleanup task, scheduled 40 ticks after the last reward drops.
     */
    BukkitTask otherTask;

    public boolean isActivated()
    {
        return activated;
    }

    public Location getLocation()
    {
        return location;
    }

    //Shared numeric constants
    static int[] intSettings;

    /**
     * intSettings must be filled first, because the instance initializer of looking also reads it.
     */
    static
    {
        initIntSettings();
        defaultBar = "||||||||||";
        random = new Random();
    }

    /**
     * Index 3 is the ticks per second used to show seconds and pace the click sounds; index 7 is
     * the progress added per look.
     */
    private static void initIntSettings()
    {
        intSettings = new int[8];
        intSettings[0] = 0;
        intSettings[1] = 1;
        intSettings[2] = 15;
        intSettings[3] = 20;
        intSettings[4] = 3;
        intSettings[5] = 10;
        intSettings[6] = 100;
        intSettings[7] = 2;
    }

    /**
     * Crates start inactive with zero progress; nothing is placed until activate is called.
     */
    public EnvoyCrate(CrateInfo crateInfo, EnvoyFeature feature)
    {
        this.strings = crateInfo.getCommands();
        this.stacks = crateInfo.rollRewards();
        this.takeToUnlock = crateInfo.getTicksToOpen();
        this.nameLine = crateInfo.getName();
        this.feature = feature;
        this.since = intSettings[0];
        this.looking = intSettings[0];
        this.activated = intSettings[0] != 0;
        this.filler = new ItemStack(Material.WOOL, intSettings[1], (short) intSettings[2]);
    }

    /** Get the player that is currently looking, if any */
    public Player getLooker()
    {
        return looker;
    }

    /**
     * Does nothing unless activate has run; otherwise it stops both tasks, deletes the filler
     * items, the block and the hologram.
     */
    public void deactivate()
    {
        if (isZero(activated ? 1 : 0))
            return;
        if (isNotNull(otherTask))
            otherTask.cancel();
        if (isNotNull(spawnTask))
            spawnTask.cancel();
        toRemoveAfter.forEach(Entity::remove);
        location.getBlock().setType(Material.AIR);
        hologram.delete();
    }

    /**
     * Hologram lines are laid out as name at index 0, unlock time at 1 and a blank at 2; look
     * appends the progress bar as index 3.
     */
    public void activate(Location location)
    {
        this.location = location;
        toRemoveAfter = new HashSet<>();
        this.location.getBlock().setType(Material.ENDER_CHEST);
        activated = intSettings[1] != 0;
        hologram = HologramsAPI.createHologram(FactionsKore.get(), location.clone().add(0.5, 2, 0.5));
        hologram.appendTextLine(FactionsKore.c(nameLine));
        // Ticks become seconds via integer division by 20: 100 ticks shows 5, and 30 ticks shows
        // 1.
        hologram.appendTextLine(FactionsKore.c("&eThis will take &6" + (takeToUnlock / intSettings[3]) + " seconds &eto unlock!"));
        hologram.appendTextLine("");
    }

    private int looking = intSettings[0];
    private Player looker;

    /**
     * Removes only the progress line at index 3, keeping the three lines built in activate, and
     * zeroes progress so unlocking starts over.
     */
    public void resetLook()
    {
        looker = null;
        looking = intSettings[0];
        if (hologram.size() > intSettings[4])
            hologram.removeLine(intSettings[4]);
        secondLine = null;
    }

    private String getProgressBar()
    {
        if (isNull(secondLine))
            return "&7" + defaultBar;
        // Progress scaled to 0..10 bar cells, e.g. looking 50 of takeToUnlock 100 gives 5.0.
        float percentDone = ((looking / (float) takeToUnlock) * 10f);
        if (percentDone == 0)
            return "&7" + defaultBar;
        StringBuilder builder = new StringBuilder(defaultBar);
        // The cast truncates, so 5.0 gives "&a|||||&7|||||": green up to the cut, grey after it.
        return "&a" + builder.insert((int) percentDone, "&7");
    }

    /**
     * Returns true only on the call that unlocks the crate; an inactive crate returns false
     * without changing anything.
     */
    public boolean look(Player player)
    {
        if (isZero(activated ? 1 : 0))
            return intSettings[0] != 0;

        sinceLastActivity = intSettings[0];
        // secondLine is still null while the bar is built, so the first look shows an all-grey
        // bar.
        if (isNull(secondLine) && isZero(hologram.isDeleted() ? 1 : 0))
            secondLine = hologram.appendTextLine(FactionsKore.c("&bUnlocking: &3[" + getProgressBar() + "&3]"));
        else
            secondLine.setText(FactionsKore.c("&bUnlocking: &3[" + getProgressBar() + "&3]"));
        looker = player;
        // Slowness for 10 ticks and forced blindness for 100 ticks, both at amplifier 15, are
        // reapplied on every look.
        player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, intSettings[5], intSettings[2]));
        player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, intSettings[6], intSettings[2]), intSettings[1] != 0);
        // Progress goes up by 2 before the test, so takeToUnlock 100 unlocks on the 50th call.
        if (isAtLeast(looking += intSettings[7], takeToUnlock))
        {
            unlockCrate(player);
            return intSettings[1] != 0;
        }

        // Since progress moves in steps of 2, this plays a click every 10 looks (looking 20, 40,
        // ...).
        if (isZero(looking % intSettings[3]))
        {
            World world = location.getWorld();
            Location location = this.location;
            Sound sound = isZero(random.nextInt(intSettings[7]))
                            ?
                            Sound.WOOD_CLICK
                                            :
                            Sound.CLICK;
            world.playSound(location, sound, 1.5f, 1.5f);
        }
        return intSettings[0] != 0;
    }

    /**
     * Clears the hologram before spawnItems starts; the same hologram is deleted later by the
     * cleanup task.
     */
    public void unlockCrate(Player player)
    {
        hologram.clearLines();
        hologram.appendTextLine(FactionsKore.c("&aUnlocked by: " + player.getDisplayName()));

        player.removePotionEffect(PotionEffectType.BLINDNESS);

        World world = location.getWorld();

        world.playSound(location, Sound.NOTE_PIANO, 0.5f, 0.5f);

        // Block action 1 with value 1 on the ender chest tile opens its lid for everyone nearby;
        // spawnItems later sends value 0 to close it.
        net.minecraft.server.v1_8_R3.World nmsW = ((CraftWorld) world).getHandle();
        BlockPosition blockPosition = new BlockPosition(this.location.getBlockX(), this.location.getBlockY(), this.location.getBlockZ());
        TileEntityEnderChest tile = (TileEntityEnderChest) nmsW.getTileEntity(blockPosition);
        nmsW.playBlockAction(blockPosition,tile.w(),intSettings[1],intSettings[1]);

        spawnItems();

        for (String str : strings)
        {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), str.replace("{PLAYER}", player.getName()).replace("{LOCATION}", LocationUtil.locationToFancyString(location)));
        }
    }

    /**
     * One item drops every 3 ticks, starting at once; the location stays registered with the
     * feature until the cleanup task removes it.
     */
    private void spawnItems()
    {
        feature.addNoLocation(location);
        spawnTask = new BukkitRunnable()
        {

            int count = intSettings[0];

            // Centre of the block, just above its base.
            final Location spawnAt = location.clone().add(0.5, 0.9, 0.5);

            @Override
            public void run()
            {
                // Runs on the tick after the last reward: closes the lid, schedules cleanup and
                // stops this timer.
                if (stacks.isEmpty())
                {
                    net.minecraft.server.v1_8_R3.World nmsW = ((CraftWorld) location.getWorld()).getHandle();
                    BlockPosition blockPosition = new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());
                    TileEntityEnderChest tile = (TileEntityEnderChest) nmsW.getTileEntity(blockPosition);
                    nmsW.playBlockAction(blockPosition,tile.w(),intSettings[1],intSettings[0]);

                    otherTask = new BukkitRunnable()
                    {
                        @Override
                        public void run()
                        {
                            location.getBlock().setType(Material.AIR);
                            toRemoveAfter.forEach(Entity::remove);
                            hologram.delete();
                            feature.removeNoLocation(location);
                        }
                    }.runTaskLater(FactionsKore.get(), 40L);
                    cancel();
                    return;
                }
                // Small random sideways push in [-0.1, 0.1) on each axis.
                float ranX = ((random.nextFloat() - 0.5f) / 5f), ranZ = ((random.nextFloat() - 0.5f) / 5f);
                Item item;
                // Post-increment makes since 0..4 drop filler and 5 drop a reward, so each reward
                // follows five fillers, 18 ticks apart.
                if (isLess(since++, 5))
                {
                    ItemStack in = filler.clone();
                    NBTItem nbtItem = new NBTItem(in);
                    // A random UUID tag keeps each filler from merging with the others, so each
                    // one stays a separate item that can be tracked and removed.
                    nbtItem.setString("unstackable", UUID.randomUUID().toString());
                    in = nbtItem.getItem();
                    switch (random.nextInt(3))
                    {
                        case 0:
                            in.setType(Material.OBSIDIAN);
                            break;
                        case 1:
                            in.setType(Material.STAINED_GLASS);
                            in.setDurability((short) 15);
                            break;
                        default:
                            break;
                    }
                    item = location.getWorld().dropItem(spawnAt, in);
                    // A pickup delay of 500000 ticks stops filler from being collected before
                    // cleanup removes it.
                    item.setPickupDelay(500000);
                    location.getWorld().playSound(location, Sound.CHICKEN_EGG_POP, 1, 1);
                    toRemoveAfter.add(item);
                } else
                {
                    // Rewards are not added to toRemoveAfter, so cleanup leaves them on the
                    // ground.
                    RewardItem itemStack = stacks.get(intSettings[0]);
                    item = location.getWorld().dropItem(spawnAt, itemStack.getReward());
                    stacks.remove(intSettings[0]);

                    FireworkEffect.Builder builder = FireworkEffect.builder();
                    Color[] colors = new Color[2];
                    colors[intSettings[0]] = Color.BLACK;
                    colors[intSettings[1]] = Color.BLUE;
                    new InstantFirework(builder.withColor(colors).build(), spawnAt);

                    // Rewards can be picked up after 60 ticks, about 3 seconds.
                    item.setPickupDelay(60);
                    String displayName = itemStack.getReward().getItemMeta().getDisplayName();
                    if (isNotNull(displayName))
                    {
                        item.setCustomName(FactionsKore.c(displayName));
                        item.setCustomNameVisible(intSettings[1] != 0);
                    }
                    location.getWorld().playSound(location, Sound.LAVA_POP, 0.5f, 0.5f);
                    // Restarts the five-filler run before the next reward.
                    since = intSettings[0];
                }
                item.setVelocity(new Vector(ranX, 0.5, ranZ));
            }
        }.runTaskTimer(FactionsKore.get(), 0L, 3L);
    }

    private static boolean isAtLeast(int n, int comparingTo)
    {
        return n >= comparingTo;
    }

    private static boolean isLess(int n, int comparingTo)
    {
        return n < comparingTo;
    }

    private static boolean isNotNull(Object obj)
    {
        return !(isNull(obj));
    }

    private static boolean isNull(Object obj)
    {
        // Both tests reduce to obj == null.
        return (obj == null) || (((Object) obj) == ((Object) null));
    }

    private static boolean isZero(int n)
    {
        return n == 0;
    }

}
