/*
 * Gives out fishing rods tagged through NBT with a use count, where -1 means infinite, and makes a
 * hidden creeper explode where a permitted player's hook ends up. onEnable creates the cooldown
 * map and starts a repeating asynchronous task that counts each player's remaining seconds down;
 * onDisable cancels that task. fishEvent checks the hook state, claim, tags, a cancellable
 * ExplosiveRodUseEvent and the cooldown. It then lowers the uses for non-admins, spawns the
 * explosion and starts a cooldown. giveRod builds the tagged rod from the configured name and
 * lore.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.event.ExplosiveRodUseEvent;
import com.fenvalin.kore.util.PlayerUtil;
import com.fenvalin.kore.util.XSound;

import de.tr7zw.kore.nbtapi.NBTEntity;
import de.tr7zw.kore.nbtapi.NBTItem;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Allows players with a particular permission to use an explosive fishing rod that causes an explosion where the hook lands.
 */
public class ExplosiveRodFeature extends Feature {

    /** A map of players on cooldown */
    private Map<Player, Integer> cooldownMap;
    /** The task that counts down the seconds */
    private BukkitTask bukkitTask;

    public ExplosiveRodFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
        super(plugin, name, description, basePermDesc, adminPermDesc);
    }

    @Override
    public void onDisable() {
        cancelTask(bukkitTask);
    }

    @Override
    public void onEnable() {
        // A concurrent map is needed because the countdown task runs off the main thread and edits
        // entries while fishEvent reads and adds them.
        cooldownMap = new ConcurrentHashMap<>();

        runCooldown();
    }

    private void makeExplosion(Location spawnLocation) {
        // The explosion is a real creeper whose Fuse tag is set to 0 so it goes off almost at
        // once; invisibility for 100000 ticks hides it until then.
        final Creeper creeper = (Creeper) spawnLocation.getWorld().spawnEntity(spawnLocation, EntityType.CREEPER);
        creeper.setPowered(getConfig().getBoolean("feature.creeper-is-charged"));

        final NBTEntity nbtEntity = new NBTEntity(creeper);
        nbtEntity.setInteger("Fuse", 0);

        creeper.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, 100000, 1));
    }

    private void breakRod(Player player) {
        // Clearing the held item removes the rod whose uses have just reached zero; the break
        // sound plays at volume and pitch 5.
        player.setItemInHand(null);
        player.playSound(player.getLocation(), XSound.ENTITY_ITEM_BREAK.parseSound(), 5, 5);
        player.sendMessage(FactionsKore.c(getConfig().getString("feature.break-message")));
    }

    @ConfigValue(name = "given-rod-message", isDefault = true)
    private String givenRodMessage = "&aYou were given &e{AMOUNT} &aexplosive rods!";

    public String getGivenRodMessage() {
        return givenRodMessage;
    }

    @ConfigValue(name = "gave-rod-message", isDefault = true)
    private String gaveRodMessage = "&aGave &e{AMOUNT} &aexplosive rods to &e{PLAYER}&a.";

    public String getGaveRodMessage() {
        return gaveRodMessage;
    }

    public void giveRod(Player player, int amount, int uses) {
        final NBTItem nbtItem = new NBTItem(new ItemStack(Material.FISHING_ROD));

        nbtItem.setBoolean("kore.explosive-rod.is-rod", true);
        nbtItem.setInteger("kore.explosive-rod.uses", uses);

        final ItemStack toGive = nbtItem.getItem();

        final ItemMeta itemMeta = toGive.getItemMeta();
        final String displayName = getConfig().getString("feature.rod-item.display-name");

        // A use count of -1 is shown as "Infinite", any other count as its number, for example 3
        // shows as "3".
        itemMeta.setDisplayName(FactionsKore.c(displayName.replace("{USES}", uses == -1 ? "Infinite" : (uses + ""))));
        itemMeta.setLore(getConfig().getStringList("feature.rod-item.lore").stream().map(str -> FactionsKore.c(str).replace("{USES}", uses == -1 ? "Infinite" : (uses + ""))).collect(Collectors.toList()));
        // Unbreakable, so durability loss never destroys the rod; wear is tracked only through the
        // uses tag.
        itemMeta.spigot().setUnbreakable(true);

        // The glow comes from an enchantment that is hidden from the tooltip.
        if(getConfig().getBoolean("feature.rod-item.is-glowing")) {
            itemMeta.addEnchant(Enchantment.ARROW_INFINITE, 1, true);
            itemMeta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }

        toGive.setItemMeta(itemMeta);

        // The same stack is handed over once per requested rod, so amount 0 gives nothing.
        for(int i = 0; i < amount; i++) {
            PlayerUtil.givePlayerItemSafe(player, toGive);
        }
    }

    @EventHandler(priority = EventPriority.LOW)
    public void fishEvent(PlayerFishEvent e) {
        if(!hasPermission(e.getPlayer())) return;

        final Player player = e.getPlayer();
        if(e.isCancelled()) return;
        if(player.getItemInHand() == null) return;
        if(!player.getItemInHand().getType().equals(Material.FISHING_ROD)) return;
        if(e.getHook() == null) return;
        // Only a hook that landed, hooked an entity, caught a fish or was reeled in empty
        // triggers; other states such as casting are ignored.
        if (!(e.getState().equals(PlayerFishEvent.State.IN_GROUND) || e.getState().equals(PlayerFishEvent.State.CAUGHT_ENTITY)
                || e.getState().equals(PlayerFishEvent.State.FAILED_ATTEMPT) || e.getState().equals(PlayerFishEvent.State.CAUGHT_FISH)))
            return;
        if(e.getHook().getLocation() == null) return;
        final Location toSpawn = e.getHook().getLocation();

        // Wilderness is always allowed; on land held by a system faction only admins may explode.
        if(!FactionsKore.getIntegration().isWildernessAt(toSpawn) && FactionsKore.getIntegration().isSystemFacAt(toSpawn))
            if(!hasAdminPermission(player))
                return;

        final NBTItem nbtItem = new NBTItem(player.getItemInHand());
        // Plain fishing rods lack the tag and are left alone.
        if(!nbtItem.getBoolean("kore.explosive-rod.is-rod")) return;

        final int uses = nbtItem.getInteger("kore.explosive-rod.uses");
        final ExplosiveRodUseEvent event = new ExplosiveRodUseEvent(e.getPlayer());
        Bukkit.getPluginManager().callEvent(event);

        // If another listener cancels the use event, no use is spent and no cooldown starts.
        if(event.isCancelled()) return;

        final boolean finite = uses != -1;
        boolean shouldBreak = false;

        // The cooldown check runs after the use event has fired, so a player on cooldown still
        // triggers that event.
        if(cooldownMap.containsKey(player)) {
            player.sendMessage(FactionsKore.c(getConfig().getString("feature.cooldown-message").replace("{SECONDS}", cooldownMap.get(player) + "")));
            return;
        }

        // Admins neither spend uses nor get a cooldown. For example, with 1 use left the tag drops
        // to 0, the name shows 0 and shouldBreak is set, so the rod is removed after exploding.
        if(finite && !hasAdminPermission(player)) {
            nbtItem.setInteger("kore.explosive-rod.uses", uses - 1);
			
			// The meta comes from the NBT copy that holds the lowered uses value and is set on the
			// held stack together with the new name and lore.
			ItemMeta itemMeta = nbtItem.getItem().getItemMeta();
			
			itemMeta.setDisplayName(FactionsKore.c(getConfig().getString("feature.rod-item.display-name")
					.replace("{USES}", (uses - 1) + "")));

			itemMeta.setLore(getConfig().getStringList("feature.rod-item.lore").stream()
				.map(str -> FactionsKore.c(str).replace("{USES}", (uses - 1) + ""))
					.collect(Collectors.toList()));
			
            player.getItemInHand().setItemMeta(itemMeta);

            if(uses - 1 == 0)
                shouldBreak = true;
        }

        player.sendMessage(FactionsKore.c(getConfig().getString("feature.use-message")));

        makeExplosion(toSpawn);
        // The cooldown length in seconds is read from config on every use.
        if(!hasAdminPermission(player))
            cooldownMap.put(player, getConfig().getInt("feature.cooldown-in-seconds"));

        if(shouldBreak)
            breakRod(player);
    }

    private void runCooldown() {
        BukkitRunnable bukkitRunnable = new BukkitRunnable() {
            private static final int steps = 1;

            @Override
            public void run() {
                // Each pass lowers a count by one and removes the entry only on the pass after it
                // reaches 0. A cooldown of 3 goes 2, 1, 0 and ends on the fourth pass, so the
                // cooldown message can show 0 seconds.
                for(Iterator<Player> iterator = cooldownMap.keySet().iterator(); iterator.hasNext();) {
                    final Player player = iterator.next();

                    final int timeLeft = cooldownMap.get(player);
                    if(timeLeft > 0) {
                        cooldownMap.replace(player, timeLeft - steps);
                    } else {
                        cooldownMap.remove(player);
                    }
                }
            }
        };
        // No start delay and a period of 20 ticks, so the countdown runs about once per second.
        bukkitTask = bukkitRunnable.runTaskTimerAsynchronously(getPlugin(), 0L, 20L);
    }

}
