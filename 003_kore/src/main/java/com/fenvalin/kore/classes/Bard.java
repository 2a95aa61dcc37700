/*
 * Runs a power-based class for players listed in inBard, using effects read from config in the
 * constructor. addToBard sets a player's power to 0 and applies the base effects. Each call to
 * tick then checks the player's armour tier, refreshes passive effects from the held item, counts
 * down the cooldown, adds power up to maxPower, shows the power on the action bar and reapplies
 * base effects. attemptUse spends power and starts a cooldown to give an item's active effects to
 * the user, allies or enemies. It also schedules tasks that give back a longer effect the target
 * already had. Both tick and attemptUse unbox powerMap values, so a player must be added with
 * addToBard before either is called.
 */
package com.fenvalin.kore.classes;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.feature.ClassesFeature;
import com.fenvalin.kore.object.TranslatedRelation;
import com.fenvalin.kore.util.CapitalUtil;
import com.fenvalin.kore.util.EnchantUtils;
import com.fenvalin.kore.util.Triple;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.v1_8_R3.IChatBaseComponent;
import net.minecraft.server.v1_8_R3.PacketPlayOutChat;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class Bard {
    /**
     * Maps each configured item material to its active abilities, which are spent through
     * attemptUse.
     */
    private Map<Material, Set<Ability>> effectMap;
    /**
     * Maps each configured item material to its passive effects, which handleHold reapplies while
     * the item is held.
     */
    private Map<Material, Set<HoldAbility>> holdAbilityMap;

    /**
     * Effects every member keeps. They are applied on join and on each tick, and removed by type
     * on leave or shutdown.
     */
    private Set<PotionEffect> baseEffects;

    /**
     * Current power per member. It starts at 0 in addToBard and tick keeps it at or below
     * maxPower.
     */
    private Map<Player, Integer> powerMap;
    /**
     * Remaining cooldown per member, lowered by one on each tick. A player with no entry here is
     * not on cooldown.
     */
    private Map<Player, Integer> cooldownMap;

    private Set<Player> inBard;
    private int maxPower;
    private int abilityRadius;
    private int powerPerSecond;
    private String disable, enable;
    private String cooldownMessage;
    private String useMessage;

    private int cooldownLength;

    private ClassesFeature feature;

    /**
     * Reads hold effects from feature.bard.hold-effects.<material>.<effect> and active effects
     * from feature.bard.active-effects.<material>.<effect>. Material and effect keys are
     * upper-cased before lookup, and Material.valueOf throws IllegalArgumentException for an
     * unknown name.
     */
    public Bard(ClassesFeature feature, int maxPower, int powerPerSecond,
                Set<PotionEffect> baseEffects, int abilityRadius, String enable, String disable, String use, String cooldown, int cooldownLength)
    {
        this.enable = enable;
        this.feature = feature;
        this.disable = disable;
        this.abilityRadius = abilityRadius;
        this.cooldownMessage = cooldown;
        this.useMessage = use;
        this.maxPower = maxPower;
        this.powerPerSecond = powerPerSecond;
        this.baseEffects = baseEffects;
        inBard = new HashSet<>();
        powerMap = new HashMap<>();
        cooldownMap = new HashMap<>();
        this.cooldownLength = cooldownLength;


        holdAbilityMap = new HashMap<>();
        effectMap = new HashMap<>();
        for (String key: feature.getConfig().getConfigurationSection("feature.bard.hold-effects").getKeys(false))
        {
            Set<HoldAbility> holdAblitySet = new HashSet<>();
            holdAbilityMap.put(Material.valueOf(key.toUpperCase()), holdAblitySet);
            for (String potEffect: feature.getConfig().getConfigurationSection("feature.bard.hold-effects." + key).getKeys(false))
            {
                // Hold effects always last 100 ticks. They stay up only because tick keeps
                // reapplying them while the item is held.
                PotionEffect potionEffect = new PotionEffect(PotionEffectType.getByName(potEffect.toUpperCase()), 100,
                        feature.getConfig().getInt("feature.bard.hold-effects." + key + "." + potEffect + ".amplifier"));
                // effect-holder decides whether the holder gets the effect as well as nearby
                // allies.
                holdAblitySet.add(new HoldAbility(potionEffect,
                        feature.getConfig().getBoolean("feature.bard.hold-effects." + key + "." + potEffect + ".effect-holder")));
            }
        }

        for (String key: feature.getConfig().getConfigurationSection("feature.bard.active-effects").getKeys(false))
        {
            Set<Ability> holdAblitySet = new HashSet<>();
            Material keyy = Material.valueOf(key.toUpperCase());
            effectMap.put(keyy, holdAblitySet);
            for (String potEffect: feature.getConfig().getConfigurationSection("feature.bard.active-effects." + key).getKeys(false))
            {
                int amplifier = feature.getConfig().getInt("feature.bard.active-effects." + key + "." + potEffect + ".amplifier");
                int length;
                // length is optional and defaults to 100 ticks, the same duration hold effects
                // use.
                if (feature.getConfig().contains("feature.bard.active-effects." + key + "." + potEffect + ".length"))
                    length = feature.getConfig().getInt("feature.bard.active-effects." + key + "." + potEffect + ".length");
                else
                    length = 100;

                PotionEffect potionEffect = new PotionEffect(PotionEffectType.getByName(potEffect.toUpperCase()), length, amplifier);
                Set<Possibility> whoEffected = new HashSet<>();
                // Each effect-who entry is upper-cased and parsed, so "team" becomes
                // Possibility.TEAM. An unknown entry makes valueOf throw.
                feature.getConfig().getStringList("feature.bard.active-effects." + key + "." + potEffect + ".effect-who").forEach(z->whoEffected.add(Possibility.valueOf(z.toUpperCase())));

                // The display name adds 1 to the amplifier because amplifiers count from zero, so
                // amplifier 1 is shown as level two.
                holdAblitySet.add(new Ability(potionEffect, whoEffected, keyy, CapitalUtil.capitalize(potionEffect.getType().getName()) + " " +
                        EnchantUtils.toRomanNumerals(amplifier + 1),
                        feature.getConfig().getInt("feature.bard.active-effects." + key + "." + potEffect + ".cost")));
            }
        }
    }

    /**
     * Strips the base effects from every member and sends the disable message. The member set and
     * the power and cooldown maps are left as they are.
     */
    public void shutdown()
    {
        for (Player player: inBard)
        {
            for (PotionEffect effect: baseEffects)
                player.removePotionEffect(effect.getType());
            player.sendMessage(FactionsKore.c(disable));
        }
    }

    public boolean isInBard(Player player)
    {
        return inBard.contains(player);
    }

    /**
     * Clears power and cooldown so a later addToBard starts from zero. Base effects are removed by
     * type, so a same-type effect from another source is lost too.
     */
    public void removeFromBard(Player player)
    {
        powerMap.remove(player);
        cooldownMap.remove(player);

        inBard.remove(player);
        for (PotionEffect effect: baseEffects)
            player.removePotionEffect(effect.getType());
        player.sendMessage(FactionsKore.c(disable));
    }

    /**
     * Wraps the colour-translated text in a JSON chat component and sends it with position byte 2,
     * which the client shows above the hotbar.
     */
    private void sendActionBar(String message, Player player)
    {
        message = FactionsKore.c(message);
        PacketPlayOutChat bar = new PacketPlayOutChat(IChatBaseComponent.ChatSerializer.a("{\"text\":\"" + message
                + "\"}"), (byte) 2);
        ((CraftPlayer) player).getHandle().playerConnection.sendPacket(bar);
    }

    /**
     * Does one update pass over all members. Cooldowns go down by one on each call, and power goes
     * up by powerPerSecond on each call.
     */
    public void tick()
    {
        // Players are collected here and removed after the loop, because removing them from inBard
        // while iterating would throw ConcurrentModificationException.
        Set<Player> toRemove = new HashSet<>();

        for (Player player: inBard)
        {
            //Remove players wearing armor of another tier; empty slots are skipped.
            for (ItemStack stack: player.getInventory().getArmorContents())
            {
                if (stack == null)
                    continue;


                // A single piece from a different tier is enough to mark the player for removal.
                // The player still gets this pass's hold effects and power before being removed.
                if (ClassesFeature.ArmorTier.fromType(stack.getType()) != feature.getBardArmorType())
                {
                    toRemove.add(player);
                    break;
                }
            }

            if (player.getItemInHand() != null)
                handleHold(player, player.getItemInHand());

            if (cooldownMap.containsKey(player))
            {
                int cd = cooldownMap.get(player);
                // A value of 3 becomes 2, then 1, and is then removed instead of being stored as
                // 0, so a cooldown of N lasts N ticks.
                if (cd - 1 == 0)
                    cooldownMap.remove(player);
                else
                    cooldownMap.replace(player, cd - 1);
            }

            // Worked case: power 98, powerPerSecond 5, maxPower 100 gives min(103, 100) = 100.
            // replace only updates an existing key, so players not added through addToBard are
            // never given an entry.
            powerMap.replace(player, Math.min(powerMap.get(player) + powerPerSecond, maxPower));

            // {POWER} in the configured action-bar text is filled with the power just computed.
            sendActionBar(feature.getActionBarMessage().replace("{POWER}", powerMap.get(player) + ""), player);
            applyBase(player);
        }

        toRemove.forEach(this::removeFromBard);
    }

    /**
     * Adds a base effect only when the player has no same-type effect at an equal or higher
     * amplifier. An equal-level effect therefore runs until it expires, and a later tick applies
     * it again.
     */
    public void applyBase(Player player)
    {
        for (PotionEffect effect: baseEffects)
        {
            boolean apply = true;
            for (PotionEffect pre: player.getActivePotionEffects())
            {
                if (!pre.getType().equals(effect.getType()))
                    continue;

                if (pre.getAmplifier() >= effect.getAmplifier())
                {
                    apply = false;
                    break;
                }
            }

            if (!apply) continue;
            // The weaker same-type effect is removed first so the base effect replaces it.
            player.removePotionEffect(effect.getType());
            player.addPotionEffect(new PotionEffect(effect.getType(), effect.getDuration(), effect.getAmplifier()));
        }
    }

    /**
     * Gives the held item's passive effects to the holder (if the ability says so) and to nearby
     * allies.
     */
    public void handleHold(Player player, ItemStack stack)
    {
        if (stack == null) return;
        if (player.getGameMode() == GameMode.SPECTATOR) return;

        // Items with no configured hold effects do nothing.
        if (!holdAbilityMap.containsKey(stack.getType())) return;

        Set<HoldAbility> holdAbilities = holdAbilityMap.get(stack.getType());
        boolean hasFac = FactionsKore.getIntegration().hasFaction(player);
        for (HoldAbility ability: holdAbilities)
        {
            Set<Player> toEffect = new HashSet<>();
            if (ability.isEffectHolder())
                toEffect.add(player);

            // Allies are looked for only when the holder has a faction. A nearby player counts as
            // an ally when their relation ranks above NEUTRAL.
            if (hasFac)
            {
                // getNearbyEntities takes half-sizes of a box, so the range is a cube that reaches
                // abilityRadius blocks from the player along each axis.
                for (Entity other: player.getNearbyEntities(abilityRadius, abilityRadius, abilityRadius))
                {
                    if (!(other instanceof Player))
                        continue;
                    if (other.equals(player))
                        continue;
                    if (FactionsKore.getIntegration().getRelationToPlayer(player, (Player) other).isGreaterThan(TranslatedRelation.NEUTRAL))
                        toEffect.add((Player) other);
                }
            }

            for (Player other: toEffect)
            {
                boolean apply = true;
                for (PotionEffect pre: other.getActivePotionEffects())
                {
                    if (!pre.getType().equals(ability.getPotionEffect().getType()))
                        continue;

                    if (pre.getAmplifier() > ability.getPotionEffect().getAmplifier() ||
                    (pre.getAmplifier() == ability.getPotionEffect().getAmplifier() && pre.getDuration() > ability.getPotionEffect().getDuration()))
                    {
                        apply = false;
                        break;
                    }
                }

                if (!apply) continue;
                other.removePotionEffect(ability.getPotionEffect().getType());
                other.addPotionEffect(new PotionEffect(ability.getPotionEffect().getType(),
                        ability.getPotionEffect().getDuration(), ability.getPotionEffect().getAmplifier()));
            }
        }
    }

    /**
     * Sets power before adding to inBard so that tick never finds a member without a power entry.
     * The hold effects are then applied straight away instead of waiting for the next tick.
     */
    public void addToBard(Player player)
    {
        powerMap.put(player, 0);
        inBard.add(player);
        applyBase(player);
        if (player.getItemInHand() != null)
            handleHold(player, player.getItemInHand());
        player.sendMessage(FactionsKore.c(enable));
    }

    //Pending tasks that restore a player's previous effect, with its old duration and amplifier.
    private final Map<UUID, Map<PotionEffectType, Triple<BukkitTask, Integer, Integer>>> uuidMapMap = new HashMap<>();
    /**
     * Runs every ability bound to the item's material. Each ability checks cost and cooldown on
     * its own, takes its own cost and uses up one item. stack is assumed non-null, and the player
     * must already be a member.
     */
    public void attemptUse(Player player, ItemStack stack)
    {
        if (!effectMap.containsKey(stack.getType())) return;
        if (player.getGameMode() == GameMode.SPECTATOR) return;
        Set<Ability> effects = effectMap.get(stack.getType());
        // This is read once before the loop, so a cooldown started by one ability does not stop
        // the item's other abilities in the same call.
        boolean onCooldown = cooldownMap.containsKey(player);
        for (Ability ability: effects)
        {
            // The power check comes before the cooldown check, so a player who is both short of
            // power and on cooldown only sees the power message.
            if (powerMap.get(player) < ability.getCost())
            {
                player.sendMessage(FactionsKore.c("&cYou need at least " + ability.getCost() + " power to use this, you only have " + powerMap.get(player) + "!"));
                continue;
            }

            if (onCooldown)
            {
                player.sendMessage(FactionsKore.c(cooldownMessage).replace("{SECONDS}", cooldownMap.get(player) + ""));
                continue;
            }

            boolean hasFac = FactionsKore.getIntegration().hasFaction(player);
            Set<Player> toEffect = new HashSet<>();
            if (ability.getPossibility().contains(Possibility.SELF))
                toEffect.add(player);

            // Allies need the user to have a faction and a relation above NEUTRAL, the same rule
            // handleHold uses.
            if (ability.getPossibility().contains(Possibility.TEAM) && hasFac)
            {
                for (Entity other: player.getNearbyEntities(abilityRadius, abilityRadius, abilityRadius))
                {
                    if (!(other instanceof Player))
                        continue;
                    if (FactionsKore.getIntegration().getRelationToPlayer(player, (Player) other).isGreaterThan(TranslatedRelation.NEUTRAL))
                        toEffect.add((Player) other);
                }
            }

            // Enemies are players in range who pass canWorkThere and are not allies. A player with
            // no faction always counts as an enemy, whatever the relation.
            if (ability.getPossibility().contains(Possibility.ENEMY))
            {
                for (Entity other: player.getNearbyEntities(abilityRadius, abilityRadius, abilityRadius))
                {
                    if (!(other instanceof Player))
                        continue;
                    if (!ClassesFeature.canWorkThere(player, (Player) other))
                        continue;
                    if (FactionsKore.getIntegration().hasFaction((Player) other) && FactionsKore.getIntegration().getRelationToPlayer(player, (Player) other).isGreaterThan(TranslatedRelation.NEUTRAL))
                        continue;
                    toEffect.add((Player) other);
                }
            }

            for (Player other: toEffect)
            {
                boolean apply = true;
                // Uses the same rule as handleHold: a stronger effect, or one of equal level with
                // a longer time left, is kept and the target is skipped.
                for (PotionEffect pre: other.getActivePotionEffects())
                {
                    if (!pre.getType().equals(ability.getEffect().getType()))
                        continue;

                    if (pre.getAmplifier() > ability.getEffect().getAmplifier() ||
                            (pre.getAmplifier() == ability.getEffect().getAmplifier() && pre.getDuration() > ability.getEffect().getDuration()))
                    {
                        apply = false;
                        break;
                    }
                }

                if (!apply) continue;
                //Remember a longer effect that is already active so it can be restored afterwards.
                if (!uuidMapMap.containsKey(other.getUniqueId()))
                {
                    // Finds a same-type effect that outlasts the new one. oldDur stays 0 when
                    // there is nothing worth restoring.
                    int oldDur = 0;
                    int oldAmp = 0;
                    for (PotionEffect pot: other.getActivePotionEffects())
                    {
                        if (pot.getType().equals(ability.getEffect().getType()) && pot.getDuration() > ability.getEffect().getDuration())
                        {
                            oldDur = pot.getDuration();
                            oldAmp = pot.getAmplifier();
                            break;
                        }
                    }

                    if (oldDur != 0)
                    {
                        int oldDur_ = oldDur;
                        int oldAmp_ = oldAmp;
                        // The delay is the new effect's duration plus 10 ticks, so the restore
                        // happens only after the granted effect has run out.
                        BukkitTask task = new BukkitRunnable()
                        {
                            public void run()
                            {
                                // The task first removes its own entry, and the UUID's map if that
                                // leaves it empty, so the next use records the target's effect
                                // again.
                                if (uuidMapMap.containsKey(other.getUniqueId()))
                                {
                                    Map<PotionEffectType, Triple<BukkitTask, Integer, Integer>> map = uuidMapMap.get(other.getUniqueId());
                                    map.remove(ability.getEffect().getType());
                                    if (map.isEmpty())
                                        uuidMapMap.remove(other.getUniqueId());
                                }

                                // For an offline target the entry is still cleared, but the effect
                                // is not given back.
                                if (!other.isOnline())
                                    return;
                                other.addPotionEffect(new PotionEffect(ability.getEffect().getType(), oldDur_, oldAmp_));
                            }
                        }.runTaskLater(FactionsKore.get(), ability.getEffect().getDuration() + 10);

                        // This is the first pending restore for this target, so a new per-type map
                        // is created for it.
                        Map<PotionEffectType, Triple<BukkitTask, Integer, Integer>> map = new HashMap<>();
                        //The old duration and amplifier
                        map.put(ability.getEffect().getType(), new Triple<>(task, oldDur_, oldAmp_));
                        uuidMapMap.put(other.getUniqueId(), map);
                    }
                } else
                {
                    //No pending restore for this effect type yet.
                    if (!uuidMapMap.get(other.getUniqueId()).containsKey(ability.getEffect().getType()))
                    {
                        // The target already has restores pending for other types. This records
                        // one for the new type in the same way, only when a longer effect exists.
                        int oldDur = 0;
                        int oldAmp = 0;
                        for (PotionEffect pot: other.getActivePotionEffects())
                        {
                            if (pot.getType().equals(ability.getEffect().getType()) && pot.getDuration() > ability.getEffect().getDuration())
                            {
                                oldDur = pot.getDuration();
                                oldAmp = pot.getAmplifier();
                                break;
                            }
                        }

                        if (oldDur != 0)
                        {
                            int oldDur_ = oldDur;
                            int oldAmp_ = oldAmp;
                            BukkitTask task = new BukkitRunnable()
                            {
                                public void run()
                                {
                                    if (uuidMapMap.containsKey(other.getUniqueId()))
                                    {
                                        Map<PotionEffectType, Triple<BukkitTask, Integer, Integer>> map = uuidMapMap.get(other.getUniqueId());
                                        map.remove(ability.getEffect().getType());
                                        if (map.isEmpty())
                                            uuidMapMap.remove(other.getUniqueId());
                                    }

                                    if (!other.isOnline())
                                        return;
                                    other.addPotionEffect(new PotionEffect(ability.getEffect().getType(), oldDur_, oldAmp_));
                                }
                            }.runTaskLater(FactionsKore.get(), ability.getEffect().getDuration() + 10);

                            //Old duration and old amplifier.
                            uuidMapMap.get(other.getUniqueId()).put(ability.getEffect().getType(), new Triple<>(task, oldDur_, oldAmp_));
                        }
                    } else
                    {
                        //Cancel the old task and replace it with a new task.
                        Triple<BukkitTask, Integer, Integer> triple = uuidMapMap.get(other.getUniqueId()).get(ability.getEffect().getType());
                        // A restore is already pending for this type. Its task is cancelled and a
                        // new one is scheduled with the saved duration and amplifier. Reusing the
                        // saved values stops the effect just given from being taken as the
                        // target's own.
                        BukkitTask task = triple.a;
                        task.cancel();

                        BukkitTask newTask = new BukkitRunnable()
                        {
                            public void run()
                            {
                                if (uuidMapMap.containsKey(other.getUniqueId()))
                                {
                                    Map<PotionEffectType, Triple<BukkitTask, Integer, Integer>> map = uuidMapMap.get(other.getUniqueId());
                                    map.remove(ability.getEffect().getType());
                                    if (map.isEmpty())
                                        uuidMapMap.remove(other.getUniqueId());
                                }

                                if (!other.isOnline())
                                    return;
                                other.addPotionEffect(new PotionEffect(ability.getEffect().getType(), triple.b, triple.c));
                            }
                        }.runTaskLater(FactionsKore.get(), ability.getEffect().getDuration() + 10);

                        // Stores the new task in the same triple so the next use cancels the
                        // latest task and not one that is already cancelled.
                        uuidMapMap.get(other.getUniqueId()).get(ability.getEffect().getType()).a = newTask;
                    }
                }
                // The old same-type effect is removed first so the new one replaces it. Any longer
                // old effect was already saved above.
                other.removePotionEffect(ability.getEffect().getType());
                other.addPotionEffect(new PotionEffect(ability.getEffect().getType(), ability.getEffect().getDuration(), ability.getEffect().getAmplifier()));
            }

            // Takes one item from the main hand, not from the stack argument, and empties the hand
            // when the last one is used.
            int amount = player.getItemInHand().getAmount();
            if (amount <= 1)
            {
                player.setItemInHand(null);
            } else
            {
                player.getItemInHand().setAmount(amount - 1);
            }
            // {POWER_LEFT} is worked out before power is taken. For example, with 50 power and a
            // cost of 30 it shows 20.
            player.sendMessage(FactionsKore.c(useMessage)
            .replace("{ABILITY}", ability.getName())
                    .replace("{POWER}", ability.getCost() + "")
                    .replace("{POWER_LEFT}", (powerMap.get(player) - ability.getCost()) + ""));
            powerMap.replace(player, powerMap.get(player) - ability.getCost());
            // The cooldown starts at its full length after each ability that succeeds, and tick
            // counts it down.
            cooldownMap.put(player, cooldownLength);
        }
    }
}
