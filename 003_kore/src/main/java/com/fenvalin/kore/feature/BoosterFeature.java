/*
 * Runs faction boosters: right-clicking a tagged booster item starts a timed multiplier of one
 * type for the clicker's faction, held in an in-memory map keyed by faction ID and type. Death
 * handlers scale mob drops and experience, and the spawner handler shortens spawner delays through
 * reflection, each for the faction at the event's location. A once-per-second timer counts each
 * booster down, removes expired ones and tells online members. onDisable writes remaining boosters
 * into per-faction data configs, and onEnable rebuilds the map from them on the next tick.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.event.StackedEntityDeathEvent;
import com.fenvalin.kore.object.Booster;
import com.fenvalin.kore.object.BoosterType;
import com.fenvalin.kore.util.CapitalUtil;
import com.fenvalin.kore.util.ItemBuilder;
import com.fenvalin.kore.util.NMSUtil;
import com.fenvalin.kore.util.PlayerUtil;
import com.fenvalin.kore.util.StringUtil;

import de.tr7zw.kore.nbtapi.NBTItem;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.techcable.tacospigot.event.entity.SpawnerPreSpawnEvent;

import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class BoosterFeature extends Feature {
    /**
     * Faction ID to type to booster, so a faction holds at most one booster of each type; created
     * in onEnable and read by the timer and every handler.
     */
    private volatile Map<String, Map<BoosterType, Booster>> activeBoosterMap;
    
    /**
     * Reflection handles looked up in onEnable and used by onSpawn and onEntityDeath.
     */
    private Field spawnDelay;
    private Method getTileEntity;
    private Method getSpawner;
    private Method isStackedEntity;

    /**
     * {PLAYER}, {TYPE}, {MULTIPLIER} and {LENGTH} are replaced in onInteract before each line is
     * sent centered to every online faction member.
     */
    @ConfigValue(isDefault = true, name = "boost-message")
    private List<String> boostMessage = Arrays.asList("",
            "&b&lFACTION BOOSTER ACTIVATED",
            "",
            "&d{PLAYER} &ejust activated a faction booster!",
            "&eType: &d{TYPE}",
            "&eMulti: &d{MULTIPLIER}",
            "&eLength: &d{LENGTH}",
            "");
    
    @ConfigValue(isDefault = true, name = "booster-expire")
    private String boosterExpire = "&c(!) One of your faction boosters expired!";
    
    /**
     * Handle of the countdown timer from runTimer, kept so onDisable can cancel it.
     */
    private BukkitTask bukkitTask;

    public BoosterFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
        super(plugin, name, description, basePermDesc, adminPermDesc);
        this.setDataFolder();
    }

    @Override
    public void onDisable() {
        // The countdown stops first, so the seconds saved below are not lowered by a later timer
        // run.
        this.cancelTask(bukkitTask);
        
        for (String key : activeBoosterMap.keySet()) {
            Map<BoosterType, Booster> entryMap = activeBoosterMap.get(key);
            // Factions whose boosters have all expired keep an empty map and get no data file
            // written.
            if (entryMap.isEmpty()) continue;
            
            Config dataConfig = this.createDataConfig(key);
            for (BoosterType entrySetItem : entryMap.keySet()) {
                Booster booster = entryMap.get(entrySetItem);
                // Keys follow boosters.<TYPE>.multiplier and boosters.<TYPE>.time-left, which
                // loadAllData reads back.
                dataConfig.set("boosters." + entrySetItem.toString() + ".multiplier", booster.getMultiplier());
                dataConfig.set("boosters." + entrySetItem.toString() + ".time-left", booster.getSecondsLeft());
            }
            dataConfig.saveConfig();
        }
    }

    @Override
    public void onEnable() {
        // The map must exist before runTimer starts, since the timer walks it on its first run.
        this.activeBoosterMap = new HashMap<>();

        this.runTimer();

        try {
            // Server class names are built from NMSUtil.version(), so they resolve only against
            // the matching server internals.
            final Class<?> MOB_SPAWNER_ABSTRACT_CLASS = Class
                    .forName("net.minecraft.server." + NMSUtil.version() + ".MobSpawnerAbstract");

            this.getTileEntity = Class
                    .forName("org.bukkit.craftbukkit." + NMSUtil.version() + ".block.CraftCreatureSpawner")
                    .getMethod("getTileEntity", new Class<?>[0]);

            this.getSpawner = Class
                    .forName("net.minecraft.server." + NMSUtil.version() + ".TileEntityMobSpawner")
                    .getMethod("getSpawner", new Class<?>[0]);

            this.spawnDelay = MOB_SPAWNER_ABSTRACT_CLASS.getField("spawnDelay");

            final Class<?> mobStackingFeature = Class.forName("com.fenvalin.kore.expansionstacker.features.MobStackingFeature");
            // Resolved from the stacking expansion so onEntityDeath can ask whether a dying entity
            // is stacked.
            isStackedEntity = mobStackingFeature.getDeclaredMethod("isStackedEntity", LivingEntity.class);
        } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException exception) {
            // Saved boosters are loaded whether or not every reflective lookup succeeded.
            this.loadAllData();
            return;
        }

        this.loadAllData();
    }

    /**
     * Returns a new list, so callers can change it without touching the map; an unknown faction
     * gives an empty list.
     */
    public List<Booster> getBoosterData(String factionID) {
        if (!activeBoosterMap.containsKey(factionID)) return new ArrayList<>();
        return new ArrayList<>(activeBoosterMap.get(factionID).values());
    }

    /**
     * Returns null when the faction has no entry or no booster of that type, which every handler
     * checks before applying a multiplier.
     */
    public Booster getBooster(String factionID, BoosterType boosterType) {
        if (!activeBoosterMap.containsKey(factionID)) return null;
        if (!activeBoosterMap.get(factionID).containsKey(boosterType)) return null;
        return activeBoosterMap.get(factionID).get(boosterType);
    }

    private void loadAllData() {
        // runTask defers loading to the next server tick.
        new BukkitRunnable() {
            @Override
            public void run() {
                for (String key : BoosterFeature.this.getDataConfigs().keySet()) {
                    Config dataConfig = BoosterFeature.this.getDataConfig(key);
                    Map<BoosterType, Booster> typeMap = new HashMap<>();
                    ConfigurationSection configurationSection = dataConfig.getConfigurationSection("boosters");
                    // Each key under boosters is a type name as written by onDisable, turned back
                    // into a BoosterType by valueOf.
                    for (String id : configurationSection.getKeys(false)) {
                        BoosterType boosterType = BoosterType.valueOf(id);
                        Booster booster = new Booster(
                                key,
                                dataConfig.getInt("boosters." + id + ".time-left"),
                                dataConfig.getDouble("boosters." + id + ".multiplier"),
                                boosterType);
                        typeMap.put(boosterType, booster);
                    }
                    activeBoosterMap.put(key, typeMap);
                }
                // Called only after every stored config has been read into activeBoosterMap.
                BoosterFeature.this.removeDataConfigs();
            }
        }.runTask(this.getPlugin());
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onDeath(StackedEntityDeathEvent e) {
        // Boosts belong to the faction owning the land where the stacked entity died, not to the
        // killer.
        String factionsUUID = FactionsKore.getIntegration().getFactionsIdAt(e.getStackedEntity().getLocation());

        Booster boosterDrop = this.getBooster(factionsUUID, BoosterType.MOB_DROP);
        if (boosterDrop != null) {
            for (ItemStack itemStack : e.getStackedDrops().getDrops()) {
                // The product is truncated by the int cast: 3 items at multiplier 1.5 gives 4.5,
                // so 4 items drop.
                itemStack.setAmount((int) (itemStack.getAmount() * boosterDrop.getMultiplier()));
            }
        }

        Booster boosterMoney = this.getBooster(factionsUUID, BoosterType.EXP);
        if (boosterMoney == null) return;

        // The EXP booster scales the stack's experience the same way, truncated toward zero.
        e.getStackedDrops().setXp((int) (e.getStackedDrops().getXp() * boosterMoney.getMultiplier()));
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onEntityDeath(EntityDeathEvent e) throws InvocationTargetException, IllegalAccessException {
        Feature mobStackingFeature = FactionsKore.get().getFeature("mob-stacking");
        // Stacked entities return here, leaving their boosting to onDeath; isStackedEntity is
        // invoked only when the mob-stacking feature exists and is on.
        if(mobStackingFeature != null && mobStackingFeature.isOn()
                && ((Boolean) isStackedEntity.invoke(null, e.getEntity()))) return;
        
        String factionsUUID = FactionsKore.getIntegration().getFactionsIdAt(e.getEntity().getLocation());

        Booster boosterDrop = this.getBooster(factionsUUID, BoosterType.MOB_DROP);
        if (boosterDrop != null) {
            for (ItemStack itemStack : e.getDrops()) {
                itemStack.setAmount((int) (itemStack.getAmount() * boosterDrop.getMultiplier()));
            }
        }

        Booster boosterMoney = this.getBooster(factionsUUID, BoosterType.EXP);
        if (boosterMoney == null) return;

        // With an EXP multiplier of 2.0, 7 dropped experience becomes 14.
        e.setDroppedExp((int) (e.getDroppedExp() * boosterMoney.getMultiplier()));
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onSpawn(SpawnerPreSpawnEvent e) throws InvocationTargetException, IllegalAccessException {
        String factionsUUID = FactionsKore.getIntegration().getFactionsIdAt(e.getLocation());

        Booster booster = this.getBooster(factionsUUID, BoosterType.SPAWNER);
        if (booster == null) return;

        Block block = e.getLocation().getWorld().getBlockAt(e.getLocation());
        // The block at the spawn location is the spawner whose delay is changed.
        CreatureSpawner creatureSpawner = (CreatureSpawner) block.getState();

        // Walks from the Bukkit spawner state to the server tile entity and then to its spawner
        // logic, which holds the spawnDelay field.
        Object craftCreatureSpawner = getTileEntity.invoke(creatureSpawner);
        final Object tileEntityMobSpawner = getSpawner.invoke(craftCreatureSpawner);

        final double multiplier = booster.getMultiplier();
        // Shorten the spawner's next delay by the booster multiplier once the spawn has happened
        new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    // The current delay is divided by the multiplier and floored: a delay of 300
                    // at multiplier 1.5 becomes 200.
                    spawnDelay.set(tileEntityMobSpawner, (int) Math.floor(((int) spawnDelay.get(tileEntityMobSpawner)) / multiplier));
                } catch (IllegalAccessException ex) {
                    ex.printStackTrace();
                }
            }
        }.runTaskLaterAsynchronously(this.getPlugin(), 1);
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent e) {
        // Matching on "RIGHT" accepts both right-click-air and right-click-block actions.
        if (!e.getAction().toString().contains("RIGHT")) return;
        ItemStack itemStack = e.getItem();
        if (itemStack == null) return;
        if (!itemStack.hasItemMeta()) return;

        NBTItem nbtItem = new NBTItem(itemStack);
        // Only items tagged by giveBooster pass this check.
        if (!nbtItem.getBoolean("kore.booster.is-booster")) return;
        
        // The item's normal use is cancelled even when the permission or faction checks below
        // refuse activation.
        e.setCancelled(true);

        Player player = e.getPlayer();
        if (!this.hasPermission(player)) return;

        String factionsUUID = FactionsKore.getIntegration().getPlayerFactionId(player);
        // System factions are refused before any booster state is read or changed.
        if (FactionsKore.getIntegration().isSystemFac(factionsUUID)) {
            player.sendMessage(FactionsKore.c("&cYou can't use boosters while in a system faction!"));
            return;
        }

        String nbtValue = nbtItem.getString("kore.booster.booster");

        // The NBT value names a config section under feature.boosters, which supplies the type,
        // multiplier and length.
        BoosterType boosterType = BoosterType.valueOf(
                this.getConfig().getString("feature.boosters." + nbtValue + ".type"));

        if (activeBoosterMap.containsKey(factionsUUID)) {
            // A second booster of an active type is refused and the item is kept, so a running
            // booster is never replaced or stacked.
            if (activeBoosterMap.get(factionsUUID).containsKey(boosterType)) {
                Booster booster = activeBoosterMap.get(factionsUUID).get(boosterType);
                player.sendMessage(FactionsKore.c("&cYour faction already has an active booster " +
                        "of that type! It will expire in " + StringUtil.timeFormatted(booster.getSecondsLeft(), true) + "."));
                return;
            }
        }

        double multiplier = this.getConfig().getDouble("feature.boosters." + nbtValue + ".multiplier");
        // The length in seconds becomes the booster's starting countdown, lowered by one on each
        // timer run.
        int secondsLong = this.getConfig().getInt("feature.boosters." + nbtValue + ".seconds-long");

        Booster newBooster = new Booster(factionsUUID,
                secondsLong,
                multiplier,
                boosterType);

        // Every online member of the faction hears a sound and gets the announcement, with the
        // clicker's name filled in.
        for (Player target : FactionsKore.getIntegration().getOnlineMembers(factionsUUID)) {
            target.playSound(target.getLocation(), Sound.NOTE_PIANO, 0.5f, 0.5f);
            for (String s : boostMessage) {
                StringUtil.sendCenteredMessage(target, s
                        .replace("{PLAYER}", player.getName())
                        .replace("{TYPE}", CapitalUtil.capitalize(boosterType.toString()))
                        .replace("{MULTIPLIER}", multiplier + "")
                        .replace("{LENGTH}", StringUtil.timeFormatted(secondsLong, true)));
            }
        }
        // Factions seen for the first time get a new type map.
        if (activeBoosterMap.containsKey(factionsUUID)) {
            activeBoosterMap.get(factionsUUID).put(boosterType, newBooster);
        } else {
            Map<BoosterType, Booster> typeMap = new HashMap<>();
            typeMap.put(boosterType, newBooster);
            activeBoosterMap.put(factionsUUID, typeMap);
        }

        // Exactly one item is consumed: a single item clears the hand, a larger stack drops by
        // one.
        if (player.getItemInHand().getAmount() == 1) {
            player.setItemInHand(null);
        } else {
            player.getItemInHand().setAmount(player.getItemInHand().getAmount() - 1);
        }
    }

    public void removeFaction(String uuid) {
        // Drops all of the faction's active boosters at once, so none of them is saved in
        // onDisable.
        activeBoosterMap.remove(uuid);
    }

    public void giveBooster(Player player, int amount, String path) {
        // Unknown booster paths give nothing and send no message.
        if (!this.getConfig().contains("feature.boosters." + path)) return;

        ItemStack add = new ItemBuilder("feature.boosters." + path + ".item", this.getConfig())
                .setAmount(amount)
                .getStack();
        NBTItem nbtItem = new NBTItem(add);
        // These two tags are what onInteract reads to recognise the item and find its config
        // section.
        nbtItem.setBoolean("kore.booster.is-booster", true);
        nbtItem.setString("kore.booster.booster", path);
        add = nbtItem.getItem();

        PlayerUtil.givePlayerItemSafe(player, add);

        player.sendMessage(FactionsKore.c("&aYou have been given a booster!"));
    }

    private void runTimer() {
        BukkitRunnable bukkitRunnable = new BukkitRunnable() {
            @Override
            public void run() {
                // Each run covers every faction, including those whose maps are empty.
                for (String factionID : activeBoosterMap.keySet()) {
                    Set<Booster> boosters = new HashSet<>();
                    for (Booster booster : activeBoosterMap.get(factionID).values()) {
                        int timeLeft = booster.getSecondsLeft();
                        // A booster is removed on the run after it reaches zero: starting at 2, it
                        // counts to 1, then 0, and is removed on the third run.
                        if (timeLeft <= 0) {
                            boosters.add(booster);
                            continue;
                        }
                        booster.setSecondsLeft(timeLeft - 1);
                    }

                    // Expired boosters are gathered first and removed after the values loop,
                    // because removing from a HashMap while iterating its values throws.
                    boosters.forEach(booster -> {
                        activeBoosterMap.get(factionID).remove(booster.getBoosterType());
                        for (Player target : FactionsKore.getIntegration().getOnlineMembers(factionID)) {
                            target.sendMessage(FactionsKore.c(boosterExpire));
                        }
                    });
                }
            }
        };
        // No initial delay and a period of 20 ticks, about one second at the normal tick rate.
        this.bukkitTask = bukkitRunnable.runTaskTimer(this.getPlugin(), 0, 20);
    }
}
