package com.fenvalin.kore.envoys;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.NMS;
import com.fenvalin.kore.event.MeteorCollectEvent;
import com.fenvalin.kore.feature.EnvoyFeature;
import com.fenvalin.kore.integration.hologram.Hologram;
import com.fenvalin.kore.object.InstantFirework;
import com.fenvalin.kore.util.LocationUtil;
import com.fenvalin.kore.util.NMSVersion;
import com.fenvalin.kore.util.PlayerUtil;
import com.fenvalin.kore.util.XMaterial;
import com.fenvalin.kore.util.XSound;
import com.fenvalin.nms.struct.Position;
import com.fenvalin.nms.world.NMSWorld;

import de.tr7zw.kore.nbtapi.NBTItem;

import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import lombok.Getter;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class EnvoyCrate {

    //The location of the crate.
    @Getter private Location location;

    //The information the crate holds.
    @Getter private CrateInfo crateInfo;

    //The rewards for this crate.
    private final List<RewardItem> stacks;

    //The command strings to do when this crate is unlocked.
    private final List<String> strings;

    //A random instance.
    private static final Random random = new Random();

    //How many placeholder items were dropped since the last reward.
    private int since = 0;

    //How many ticks this crate has been looked at.
    private int looking = 0;

    //How many ticks until this can be unlocked.
    private final int takeToUnlock;

    @Getter private Player looker;

    //If this crate has been activated or not.
    @Getter private boolean activated = false;

    //The hologram this crate has.
    private Hologram hologram;

    //If the second line is currently visible.
    private boolean secondLineVisible = false;

    //The feature this crate was created by.
    private EnvoyFeature feature;

    //If the crate has been unlocked yet.
    @Getter private boolean unlocked = false;

    //If this is from a flare or not.
    @Getter private boolean fromFlare;

    //The previous material that was set.
    private Material replacedType;

    //The previous data that was set
    private byte replacedData;

    //How long since the last successful activity on this meteor.
    public int sinceLastActivity = 0;

    private static final String defaultBar = "||||||||||";

    //The set of items to remove after a crate has been unlocked.
    private Set<Item> toRemoveAfter;

    //The spawning task of this crate.
    private BukkitTask spawnTask;

    private Player opener;

    // The name line of the Envoy Crate.
    private final String nameLine;

    private BukkitTask otherTask;
    public EnvoyCrate(CrateInfo crateInfo, EnvoyFeature feature, boolean fromFlare) {
        this.crateInfo = crateInfo;
        this.strings = crateInfo.getCommands();
        this.fromFlare = fromFlare;
        this.stacks = crateInfo.rollRewards();
        this.takeToUnlock = crateInfo.getTicksToOpen();
        this.nameLine = crateInfo.getName();
        this.feature = feature;
    }

    /**
     * Deactivates this crate.
     */
    public void deactivate() {
        if(!activated)
            return;

        location.getChunk().load();
        NMS.getTheNMS().getWorld(location.getWorld()).setTypeQuickly(location, replacedType, replacedData);
        if(otherTask != null) otherTask.cancel();
        if(spawnTask != null) spawnTask.cancel();
        toRemoveAfter.forEach(Entity::remove);
        hologram.delete();
    }

    /**
     * Activates this crate at a given location.
     * @param location The location to activate at.
     */
    public void activate(Location location) {
        this.location = location;
        toRemoveAfter = new HashSet<>();
        replacedType = this.location.getBlock().getType();

        if(FactionsKore.get().getNmsVersion().majorEquals(NMSVersion.v1_8)) {
            replacedData = this.location.getBlock().getData();
        }

        this.location.getBlock().setType(crateInfo.getCrateMaterial().parseMaterial());
        activated = true;

        hologram = FactionsKore.get().getHologramProvider().createHologram(location.clone().add(0.5, 2 , 0.5));
        hologram.addLine(FactionsKore.c(nameLine));
        hologram.addLine(FactionsKore.c(feature.timeToOpenLine.replace("{TIME}", (takeToUnlock / 20) + "")));
        hologram.addLine("");
    }

    /**
     * Resets the given look.
     */
    public void resetLook() {
        looker = null;
        looking = 0;
        if(hologram.length() > 3)
            hologram.removeLine(3);
        secondLineVisible = false;
    }

    /**
     * Gets the progress bar for this crate.
     * @return The progress bar, or a fully grey bar if there is no progress.
     */
    private String getProgressBar() {
        if(!secondLineVisible)
            return "&7" + defaultBar;

        float percentDone = (((float) looking) / takeToUnlock) * 10;
        if(percentDone == 0) {
            return "&7" + defaultBar;
        }

        StringBuilder builder = new StringBuilder(defaultBar);
        return "&a" + builder.insert((int) percentDone, "&7").toString();
    }

    /**
     * Looks at this crate.
     * @param player The player who looked.
     * @return If this crate has unlocked successfully.
     */
    public boolean look(Player player) {
        if(!activated || canUnlockWithInteraction())
            return false;

        // Dynamically allocates a new line conditionally for unlocking this crate.
        if (!this.secondLineVisible && !hologram.isDeleted()) {
            this.secondLineVisible = true;
            hologram.addLine(FactionsKore.c(feature.unlocking.replace("{PROGRESS_BAR}", getProgressBar())));
        } else
            hologram.setLine(3, FactionsKore.c(feature.unlocking.replace("{PROGRESS_BAR}", getProgressBar())));
        looker = player;
        looking += 2;

        if(looking >= takeToUnlock) {
            unlockCrate(player);
            return true;
        }

        for(PotionEffect effect : getCrateInfo().getPotionEffects())
            player.addPotionEffect(effect, true);
        if(looking % 20 == 0)
            location.getWorld().playSound(location, random.nextInt(2) == 0 ? XSound.BLOCK_WOODEN_BUTTON_CLICK_ON.parseSound()
                : XSound.BLOCK_STONE_BUTTON_CLICK_ON.parseSound(), 1.5f, 1.5f);
        return false;
    }

    public boolean canUnlockWithInteraction() {
        return takeToUnlock <= 0;
    }

    public void unlockCrate(Player player) {
        if(isUnlocked()) return;
        unlocked = true;

        MeteorCollectEvent collectEvent = new MeteorCollectEvent(player, this);
        Bukkit.getPluginManager().callEvent(collectEvent);

        hologram.clearLines();
        hologram.addLine(FactionsKore.c(feature.unlockedBy.replace("{PLAYER}", player.getDisplayName())));

        this.opener = player;
        if (!canUnlockWithInteraction())
            for (PotionEffect effect : getCrateInfo().getPotionEffects())
                player.removePotionEffect(effect.getType());
        World world = location.getWorld();
        world.playSound(location, XSound.BLOCK_NOTE_BLOCK_PLING.parseSound(), 0.5f, 0.5f);

        if(crateInfo.getCrateMaterial().name().contains("CHEST")) {
            NMSWorld nmsWorld = NMS.getTheNMS().getWorld(getLocation().getWorld());
            nmsWorld.animateChest(nmsWorld.getTileEntity(new Position(location)), true);
        }

        spawnItems();
        for(String string : strings) {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), string
                .replace("{PLAYER}", player.getName())
                .replace("{LOCATION}", LocationUtil.locationToFancyString(location)));
        }
    }

    private void spawnItems() {
        this.feature.addNoLocation(this.location);
        spawnTask = new BukkitRunnable() {
            final Location spawnAt = EnvoyCrate.this.location.clone().add(0.5, 0.9, 0.5);
            @Override
            public void run() {
                if (stacks.isEmpty()) {
                    if (crateInfo.getCrateMaterial().name().contains("CHEST")) {
                        NMSWorld nmsWorld = NMS.getTheNMS().getWorld(getLocation().getWorld());
                        nmsWorld.animateChest(nmsWorld.getTileEntity(new Position(location)), false);
                    }
                    otherTask = new BukkitRunnable() {
                        @Override
                        public void run() {
                            location.getBlock().setType(XMaterial.AIR.parseMaterial());
                            toRemoveAfter.forEach(Entity::remove);
                            hologram.delete();
                            feature.removeNoLocation(location);
                        }
                    }.runTaskLater(FactionsKore.get(), 40L);
                    // Cancel the task, done spawning items.
                    this.cancel();
                    return;
                }
                // Get random x/z coordinates
                float ranX = (random.nextFloat() - 0.5F) / 5;
                float ranZ = (random.nextFloat() - 0.5F) / 5;

                Item item = null;

                if(since++ < 5) {
                    List<XMaterial> potentials = getCrateInfo().getPlaceholderItems();

                    if(!potentials.isEmpty()) {
                        ItemStack in = potentials.get(ThreadLocalRandom.current().nextInt(potentials.size())).parseItem();
                        NBTItem nbtItem = new NBTItem(in);
                        nbtItem.setString("unstackable", UUID.randomUUID().toString());

                        in = nbtItem.getItem();

                        location.getWorld().playSound(location, XSound.ENTITY_CHICKEN_EGG.parseSound(), 1f, 1f);
                        item = location.getWorld().dropItem(spawnAt, in);
                        item.setPickupDelay(500_000);
                        toRemoveAfter.add(item);
                    }
                } else {
                    RewardItem itemStack = stacks.get(0);

                    new InstantFirework(FireworkEffect.builder().withColor(Color.BLACK, Color.BLUE).build(), spawnAt);

                    if (feature.isDirectlyGiveRewards() && opener.isOnline()) {
                        PlayerUtil.givePlayerItemSafe(opener, itemStack.getReward());
                    } else {
                        item = location.getWorld().dropItem(spawnAt, itemStack.getReward());
                        item.setPickupDelay(60);

                        String displayName = itemStack.getReward().getItemMeta().getDisplayName();

                        if (displayName != null) {
                            item.setCustomName(FactionsKore.c(displayName));
                            item.setCustomNameVisible(true);
                        }
                    }
                    stacks.remove(0);
                    location.getWorld().playSound(location, XSound.BLOCK_LAVA_POP.parseSound(), 0.5f, 0.5f);
                    since = 0;
                }
                if (item != null)
                    item.setVelocity(new Vector(ranX, 0.5, ranZ));
            }
        }.runTaskTimer(FactionsKore.get(), 0L, 3L);
    }
}
