/*
 * Enforces per-player cooldowns on consumed items, keyed by material and damage value. onConsume
 * blocks an item still on cooldown, otherwise starts a cooldown from the feature.cooldowns
 * section, while an asynchronous timer started in onEnable counts every entry down each second and
 * drops finished ones. onDisable can save remaining times under feature.cached, which onEnable
 * reads back and then deletes. onPlaceholderRequest reads the same shared map to show the time
 * left.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.Placeholder;
import com.fenvalin.kore.util.StringUtil;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class ConsumeCooldownFeature extends Feature {
    /**
     * Player UUID to a map of amount-1 stacks (material plus damage) to seconds left; every key
     * here and every placeholder lookup is built with amount 1, so ItemStack equality lines them
     * up.
     */
    private Map<UUID, ConcurrentHashMap<ItemStack, Integer>> cooldownMap;
    private List<String> blacklistedWorlds;
    /**
     * Timer handle kept so onDisable can cancel it before saving.
     */
    private BukkitTask bukkitTask;

    /**
     * Create a new feature instance.
     *
     * @param plugin        The plugin to tie to the feature.
     * @param name          The name of the feature.
     * @param description   The description of the feature.
     * @param basePermDesc  The permission description.
     * @param adminPermDesc The admin permission description.
     */
    public ConsumeCooldownFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
        super(plugin, name, description, basePermDesc, adminPermDesc);

        this.addPlaceholder(new Placeholder(this, "cooldown_<type>", "Gets the cooldown time and returns it"));
    }

    @Override
    public void onDisable() {
        // Saving only happens when cancelTask returns true for the timer.
        if (!cancelTask(bukkitTask)) {
            return;
        }
        if (!getConfig().getBoolean("feature.persist-cooldown")) {
            return;
        }
        for (UUID uuid : cooldownMap.keySet()) {
            ConcurrentHashMap<ItemStack, Integer> cooldowns = cooldownMap.get(uuid);
            // Index per player, so entries are stored as feature.cached.<uuid>.0, .1 and so on,
            // each with time, material name and damage.
            int count = 0;
            for (ItemStack item : cooldowns.keySet()) {
                int timeleft = cooldowns.get(item);
                getConfig().set("feature.cached." + uuid.toString() + "." + count + ".time-left", timeleft);
                getConfig().set("feature.cached." + uuid.toString() + "." + count + ".item-material", item.getType().toString());
                getConfig().set("feature.cached." + uuid.toString() + "." + count + ".item-damage", item.getDurability());
                count++;
            }
        }
        getConfig().saveConfig();
    }

    @Override
    public void onEnable() {
        // The map is created before the timer starts because the timer reads it on its first run.
        this.cooldownMap = new ConcurrentHashMap<>();
        this.runCooldownTask();

        blacklistedWorlds = getConfig().getStringList("feature.no-cooldown-worlds");

        if (!getConfig().contains("feature.cached")) {
            return;
        }
        if (getConfig().get("feature.cached") == null) {
            return;
        }
        if (!getConfig().getBoolean("feature.persist-cooldown")) {
            return;
        }
        for (String uuid : getConfig().getConfigurationSection("feature.cached").getKeys(false)) {
            for (String count : getConfig().getConfigurationSection("feature.cached." + uuid).getKeys(false)) {
                // Damage is cast back to short and rebuilt into an amount-1 stack so restored keys
                // equal those made in onConsume.
                short itemDamage = (short) getConfig().getInt("feature.cached." + uuid + "." + count + ".item-damage");
                int timeLeft = getConfig().getInt("feature.cached." + uuid + "." + count + ".time-left");
                Material material = Material.valueOf(getConfig().getString("feature.cached." + uuid + "." + count + ".item-material"));
                ConcurrentHashMap<ItemStack, Integer> toBePlaced;
                if (cooldownMap.containsKey(UUID.fromString(uuid))) {
                    toBePlaced = cooldownMap.get(UUID.fromString(uuid));
                } else {
                    toBePlaced = new ConcurrentHashMap<>();
                }
                toBePlaced.put(new ItemStack(material, 1, itemDamage), timeLeft);
                cooldownMap.put(UUID.fromString(uuid), toBePlaced);
            }
        }
        // The cache is deleted after loading so a later enable without a fresh save doesn't
        // restore old times.
        getConfig().removeKey("feature.cached");
        getConfig().saveConfig();
    }

    @EventHandler
    public void onConsume(PlayerItemConsumeEvent e) {
        // Players with the admin permission skip all cooldown checks.
        if (hasAdminPermission(e.getPlayer()))
            return;
        ItemStack consumedItem = e.getItem();
        Player player = e.getPlayer();

        if (blacklistedWorlds.contains(player.getWorld().getName()))
            return;

        if (cooldownMap.containsKey(player.getUniqueId())) {
            for (ItemStack itemStack : cooldownMap.get(player.getUniqueId()).keySet()) {
                // Matches on type and durability instead of equals, so the consumed stack's amount
                // and other data don't matter.
                if (consumedItem.getType().equals(itemStack.getType()) && itemStack.getDurability() == consumedItem.getDurability()) {
                    player.sendMessage(FactionsKore.c(getConfig().getString("feature.cooldown-message").replace("{SECONDS}", StringUtil.timeFormatted(cooldownMap.get(player.getUniqueId()).get(itemStack), true))));
                    e.setCancelled(true);
                    return;
                }
            }
        }
        // Every configured key is checked; if two keys name the same material and damage, the
        // later one's time overwrites the earlier.
        for (String key : getConfig().getConfigurationSection("feature.cooldowns").getKeys(false)) {
            Material material = Material.valueOf(getConfig().getString("feature.cooldowns." + key + ".item-material"));
            short damage;
            if (getConfig().contains("feature.cooldowns." + key + ".damage")) {
                damage = (short) getConfig().getInt("feature.cooldowns." + key + ".damage");
            } else {
                // A key without a damage entry only matches items with durability 0.
                damage = 0;
            }
            int time = getConfig().getInt("feature.cooldowns." + key + ".time");

            if (consumedItem.getType().equals(material) && consumedItem.getDurability() == damage) {
                ConcurrentHashMap<ItemStack, Integer> cooldownPutin;
                if (cooldownMap.containsKey(player.getUniqueId())) {
                    cooldownPutin = cooldownMap.get(player.getUniqueId());
                } else {
                    cooldownPutin = new ConcurrentHashMap<>();
                }
                // A time of -1 means the item can't be consumed at all
                if (time == -1) {
                    player.sendMessage(FactionsKore.c("&cYou can't use that!"));
                    e.setCancelled(true);
                    return;
                }
                // Example: time 30 is stored as 30, the timer lowers it to 0 after 30 runs and
                // removes it on the 31st.
                cooldownPutin.put(new ItemStack(material, 1, damage), time);
                cooldownMap.put(player.getUniqueId(), cooldownPutin);
            }
        }
    }

    private void runCooldownTask() {
        BukkitRunnable run = new BukkitRunnable() {
            // One step per run; with a 20-tick period that is one second per step.
            private static final int decrement = 1;

            @Override
            public void run() {
                for (UUID uuid : cooldownMap.keySet()) {
                    OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
                    // With only-count-down-if-online set, an offline player's cooldowns freeze
                    // until they return.
                    if (getConfig().getBoolean("feature.only-count-down-if-online") && !player.isOnline()) {
                        continue;
                    }

                    for (ItemStack item : cooldownMap.get(uuid).keySet()) {
                        int timeLeft = cooldownMap.get(uuid).get(item);

                        // An entry that reaches 0 stays one more run and still blocks the item
                        // until it is removed.
                        if (timeLeft > 0) {
                            cooldownMap.get(uuid).replace(item, timeLeft - decrement);
                        } else {
                            cooldownMap.get(uuid).remove(item);
                        }
                    }
                    // Empty player maps are dropped so onConsume and the placeholder treat that
                    // player as having no cooldowns.
                    if (cooldownMap.get(uuid).size() == 0) {
                        cooldownMap.remove(uuid);
                    }
                }
            }
        };
        // Runs off the main thread from tick 0, every 20 ticks; ConcurrentHashMap lets this loop
        // and the event handler touch the maps without ConcurrentModificationException.
        bukkitTask = run.runTaskTimerAsynchronously(getPlugin(), 0, 20);
    }

    @Override
    public String onPlaceholderRequest(Player player, String params) {
        if (!cooldownMap.containsKey(player.getUniqueId()))
            return "";

        Map<ItemStack, Integer> cooldown = cooldownMap.get(player.getUniqueId());
        // The segment after the first underscore is the cooldowns key, e.g. "cooldown_gapple"
        // gives "gapple"; later segments are ignored.
        String requested = params.split("_")[1];

        if (!getConfig().contains("feature.cooldowns." + requested))
            return "";

        Material material = Material.valueOf(getConfig().getString("feature.cooldowns." + requested + ".item-material"));
        short damage = (short) getConfig().getInt("feature.cooldowns." + requested + ".damage");
        ItemStack formed = new ItemStack(material, 1, damage);
        // The time is shown only while the player has an active entry for that exact material and
        // damage.
        if (cooldown.containsKey(formed)) {
            return StringUtil.timeFormatted(cooldown.get(formed), true);
        }
        return "";
    }
}
