/*
 * Runs a bard class for players in the set of active bards. Holding a configured item gives potion
 * effects to the holder, to nearby faction allies, or to both, and using a configured item spends
 * power for a one-shot effect on self, allies or enemies. The constructor reads both item tables
 * from the feature config, addToBard and removeFromBard manage membership, and tick is expected to
 * run repeatedly to regenerate power, count down cooldowns, reapply base and hold effects and drop
 * players who no longer qualify. When a bard effect overrides a weaker but longer effect of the
 * same type, a delayed task is stored in activeHoldOver to give the longer effect back once the
 * bard effect ends.
 */
package com.fenvalin.kore.classes;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.NMS;
import com.fenvalin.kore.event.classes.BardUseEffectEvent;
import com.fenvalin.kore.feature.ClassesFeature;
import com.fenvalin.kore.object.TranslatedRelation;
import com.fenvalin.kore.util.CapitalUtil;
import com.fenvalin.kore.util.EnchantUtils;
import com.fenvalin.kore.util.MS;
import com.fenvalin.kore.util.PlayerUtil;
import com.fenvalin.kore.util.Triple;
import com.fenvalin.kore.util.XMaterial;
import com.fenvalin.nms.struct.Hand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Represents the FactionsKore Bard class (or sorta)
 */
public class Bard
{
    /**
     * Effects fired by attemptUse, keyed by the material of the item used; one material can carry
     * several abilities, each with its own cost and targets.
     */
    private Map<Material, Set<Ability>> effectMap;
    /**
     * Effects reapplied by handleHold while the keyed material is held, built from the
     * hold-effects config section.
     */
    private Map<Material, Set<HoldAbility>> holdAbilityMap;
    /**
     * Current power per bard, created at 0 by addToBard and removed by removeFromBard; tick raises
     * it and attemptUse spends it.
     */
    private Map<Player, Integer> powerMap;
    /**
     * Remaining cooldown per bard, counted down by one on every tick and removed when it reaches
     * zero, so having a key means being on cooldown.
     */
    private Map<Player, Integer> cooldownMap;
    /**
     * Effects every bard keeps while in the class; applyBase reapplies them and removal strips
     * their types.
     */
    private Set<PotionEffect> baseEffects;
    /**
     * Players currently in the class; tick iterates it, so changes to it during tick are deferred.
     */
    private Set<Player> inBard;
    private int maxPower;
    /**
     * Half-size of the box passed to getNearbyEntities in each of the three axes when collecting
     * ally or enemy targets.
     */
    private int abilityRadius;
    private int powerPerSecond;
    private String disable;
    private String enable;
    private String cooldownMessage;
    private String useMessage;
    /**
     * Value put in cooldownMap after a successful use, counted in tick calls rather than time.
     */
    private int cooldownLength;
    /**
     * When false, playerHasPermission lets every player in without a permission check.
     */
    private boolean requiresPermission;
    private ClassesFeature feature;

    /**
     * Creates a new bard class with the given power storage and cooldown
     * @param feature the classes feature
     * @param maxPower the maximum power they can have
     * @param powerPerSecond how much power is regenerated per second
     * @param baseEffects a set of "always on" effects
     * @param abilityRadius the radius abilities work in
     * @param enable the message to send when power is enabled
     * @param disable the message to send when power is disabled
     * @param use the message when an ability is used
     * @param cooldown the cooldown message
     * @param cooldownLength how long overall the cooldown is
     */
    public Bard(ClassesFeature feature, int maxPower, int powerPerSecond, Set<PotionEffect> baseEffects, int abilityRadius, String enable, String disable, String use, String cooldown, int cooldownLength, boolean requiresPermission)
    {
        // Only stores settings and builds the two item tables; nothing is scheduled and no player
        // is touched until addToBard or tick is called.
        this.enable = enable;
        this.feature = feature;
        this.disable = disable;
        this.abilityRadius = abilityRadius;
        this.cooldownMessage = cooldown;
        this.useMessage = use;

        this.maxPower = maxPower;
        this.powerPerSecond = powerPerSecond;
        this.baseEffects = baseEffects;

        // Membership, power and cooldown start empty; players enter through addToBard.
        this.inBard = new HashSet<Player>();
        this.powerMap = new HashMap<Player, Integer>();
        this.cooldownMap = new HashMap<Player, Integer>();

        this.cooldownLength = cooldownLength;

        holdAbilityMap = new HashMap<>();
        effectMap = new HashMap<>();
        this.requiresPermission = requiresPermission;

        // Each key under hold-effects is a material name, and each key under that is a potion
        // effect type name with its own amplifier and effect-holder flag.
        for (String material : feature.getConfig().getConfigurationSection("feature.bard.hold-effects").getKeys(false))
        {
            Set<HoldAbility> set = new HashSet<>();
            // The set is put into the map before it is filled, so a material with no effect keys
            // still ends up mapped to an empty set and handleHold does nothing for it.
            holdAbilityMap.put(XMaterial.matchXMaterial(material.toUpperCase()).get().parseMaterial(), set);
            for (String potEffect : feature.getConfig().getConfigurationSection("feature.bard.hold-effects." + material).getKeys(false))
            {
                // Hold effects always last a fixed 100 ticks; handleHold reapplies them on every
                // tick, so they keep running while the item stays in hand.
                PotionEffect potionEffect = new PotionEffect(PotionEffectType.getByName(potEffect.toUpperCase()), 100, feature.getConfig().getInt("feature.bard.hold-effects." + material + "." + potEffect + ".amplifier"));
                // effect-holder decides whether the holder is a target; allies are added
                // separately in handleHold whatever this flag says.
                set.add(new HoldAbility(potionEffect, feature.getConfig().getBoolean("feature.bard.hold-effects." + material + "." + potEffect + ".effect-holder")));
            }
        }

        // Each key under active-effects is a material, and each key under that is a potion effect
        // type with amplifier, optional length, effect-who list and cost.
        for (String material : feature.getConfig().getConfigurationSection("feature.bard.active-effects").getKeys(false))
        {
            Set<Ability> set = new HashSet<>();
            Material key = XMaterial.matchXMaterial(material.toUpperCase()).get().parseMaterial();
            effectMap.put(key, set);
            for (String potEffect : feature.getConfig().getConfigurationSection("feature.bard.active-effects." + material).getKeys(false))
            {
                int amplifier = feature.getConfig().getInt("feature.bard.active-effects." + material + "." + potEffect + ".amplifier");
                // Duration falls back to 100 ticks when the length key is absent.
                int duration = feature.getConfig().contains("feature.bard.active-effects." + material + "." + potEffect + ".length") ? feature.getConfig().getInt("feature.bard.active-effects." + material + "." + potEffect + ".length") : 100;
                PotionEffect potionEffect = new PotionEffect(PotionEffectType.getByName(potEffect.toUpperCase()), duration, amplifier);

                Set<Possibility> possibilities = new HashSet<>();

                // Each effect-who entry is upper-cased and matched to a Possibility constant with
                // valueOf, so a name with no matching constant throws and stops construction.
                feature.getConfig().getStringList("feature.bard.active-effects." + material + "." + potEffect + ".effect-who").forEach((who) -> {
                    possibilities.add(Possibility.valueOf(who.toUpperCase()));
                });

                // Display name joins the capitalized effect type name with a Roman numeral of
                // amplifier plus one; for example amplifier 1 gives level II, shown as II.
                set.add(new Ability(potionEffect, possibilities, key, CapitalUtil.capitalize(potionEffect.getType().getName()) + " " +
                        EnchantUtils.toRomanNumerals(amplifier + 1), feature.getConfig().getInt("feature.bard.active-effects." + material + "." + potEffect + ".cost")));
            }
        }
    }

    public boolean playerHasPermission(Player player)
    {
        // Grants access when permission is not required, otherwise defers to the player's
        // permission node.
        return !requiresPermission || player.hasPermission("factionskore.base.classes.bard");
    }

    /**
     * Shuts down the bard, removes all potion effects for the base and set of those who are in bard.
     */
    public void shutdown()
    {
        // Strips base effect types and sends the disable message to each bard; power, cooldown,
        // membership and pending restore tasks are left as they are.
        for (Player player : inBard)
        {
            for (PotionEffect potionEffect : baseEffects)
            {
                player.removePotionEffect(potionEffect.getType());
            }

            feature.msg(player, disable);
        }
    }

    /**
     * @param player the player
     * @return true if the player is in bard
     */
    public boolean isInBard(Player player)
    {
        return this.inBard.contains(player);
    }

    /**
     * Removes a player from bard
     * @param player the player
     */
    public void removeFromBard(Player player)
    {
        // Clears every per-player structure before touching effects, so a later tick no longer
        // sees this player as a bard.
        this.powerMap.remove(player);
        this.cooldownMap.remove(player);
        this.inBard.remove(player);

        for (PotionEffect potionEffect : baseEffects)
        {
            player.removePotionEffect(potionEffect.getType());
        }

        feature.msg(player, disable);

        // Cancels every pending restore task for the player and drops the entry, so the longer
        // effects those tasks held are not given back.
        if (activeHoldOver.containsKey(player.getUniqueId()))
        {
            for (Triple<BukkitTask, Integer, Integer> value : activeHoldOver.get(player.getUniqueId()).values())
            {
                value.a.cancel();
            }
            activeHoldOver.remove(player.getUniqueId());
        }
    }

    /**
     * Runs one step for every bard: qualification checks, hold effects, cooldown countdown, power
     * regeneration, action bar and base effects, with disqualified players removed only at the
     * end.
     */
    public void tick()
    {
        // Players to drop are collected here because removeFromBard changes inBard, and changing
        // it inside the loop over it would break the iteration.
        Set<Player> toRemove = new HashSet<>();
        for (Player player : inBard)
        {
            // A player in a blacklisted region is still processed for this step and only removed
            // after the loop.
            if (feature.inBlacklistedRegion(player))
            {
                toRemove.add(player);
            }

            // Any worn piece whose armor tier differs from the configured bard tier disqualifies
            // the player; empty slots reported as null are skipped and the first mismatch ends the
            // scan.
            for (ItemStack itemStack : player.getInventory().getArmorContents())
            {
                if (itemStack != null)
                {
                    ClassesFeature.ArmorTier armorTier = ClassesFeature.ArmorTier.fromType(itemStack.getType());
                    if (armorTier != feature.getBardArmorType())
                    {
                        toRemove.add(player);
                        break;
                    }
                }
            }

            // Hold effects are renewed on every tick, which keeps the fixed 100-tick hold
            // durations from running out while the item stays in hand.
            if (player.getItemInHand() != null)
            {
                handleHold(player, player.getItemInHand());
            }

            // Counts down by one per call; for example a cooldown of 1 is removed rather than
            // stored as 0, so containsKey alone marks a player as on cooldown.
            if (cooldownMap.containsKey(player))
            {
                int cooldown = cooldownMap.get(player);
                if (cooldown - 1 == 0)
                    cooldownMap.remove(player);
                else
                    cooldownMap.replace(player, cooldown - 1);
            }

            // Adds the regeneration amount and caps it at the maximum; for example power 95 with
            // 10 per step and maximum 100 becomes 100.
            powerMap.replace(player, Math.min(powerMap.get(player) + this.powerPerSecond, this.maxPower));

            // An empty configured message turns the action bar off; otherwise POWER is replaced
            // with the updated power before sending.
            if(!feature.getActionBarMessage().isEmpty())
            {
                PlayerUtil.sendActionBarUncolored(MS.parseSingle(feature.getActionBarMessage(), "POWER", powerMap.get(player)), player);
            }

            // Base effects are reapplied last on every step so they never lapse while the player
            // stays a bard.
            applyBase(player);
        }

        // Removal runs after iteration, once per player, even if both the region check and the
        // armor check flagged them.
        toRemove.forEach(this::removeFromBard);
    }

    /**
     * Reapplies each base effect unless the player already has that type at an equal or higher
     * amplifier, in which case the existing effect is left alone.
     */
    public void applyBase(Player player)
    {
        for (PotionEffect effect : baseEffects)
        {
            boolean hasStrongerEffect = false;
            for (PotionEffect potionEffect : player.getActivePotionEffects())
            {
                // Only the amplifier is compared here, not duration; for example an existing level
                // 0 effect blocks a base effect of level 0 but not one of level 1.
                if(potionEffect.getType().equals(effect.getType()) && potionEffect.getAmplifier() >= effect.getAmplifier())
                {
                    hasStrongerEffect = true;
                }
            }

            if (!hasStrongerEffect)
            {
                // The old effect of that type is removed first so the base effect's duration and
                // amplifier replace it rather than merge with it.
                player.removePotionEffect(effect.getType());
                player.addPotionEffect(new PotionEffect(effect.getType(), effect.getDuration(), effect.getAmplifier()));
            }
        }
    }

    /**
     * Applies every hold ability of the held material to its targets, saving any weaker but longer
     * effect a target already has so it can be restored when the hold effect ends.
     */
    public void handleHold(Player player, ItemStack itemStack)
    {
        if (itemStack != null)
        {
            // Spectators neither receive nor give hold effects.
            if (player.getGameMode() == GameMode.SPECTATOR) return;

            if(holdAbilityMap.containsKey(itemStack.getType()))
            {
                Set<HoldAbility> holdAbilities = holdAbilityMap.get(itemStack.getType());

                // Checked once per call; without a faction the holder gets no allies, so only the
                // effect-holder flag can produce a target.
                boolean hasFaction = FactionsKore.getIntegration().hasFaction(player);

                for(HoldAbility holdAbility : holdAbilities)
                {
                    Set<Player> toEffect = new HashSet<>();
                    // When the flag is false and the holder has no faction the target set is empty
                    // and this ability does nothing.
                    if (holdAbility.isEffectHolder())
                    {
                        toEffect.add(player);
                    }

                    // Allies are nearby players other than the holder whose relation to the holder
                    // ranks above NEUTRAL.
                    if(hasFaction)
                    {
                        for (Entity entity : player.getNearbyEntities(abilityRadius, abilityRadius, abilityRadius))
                        {
                            if (entity instanceof Player && !entity.equals(player))
                            {
                                if (FactionsKore.getIntegration().getRelationToPlayer(player, (Player) entity).isGreaterThan(TranslatedRelation.NEUTRAL))
                                {
                                    toEffect.add((Player) entity);
                                }
                            }
                        }
                    }

                    // Each target is handled on its own, so a player can have restore tasks for
                    // several effect types at once.
                    for(Player effect : toEffect)
                    {
                        boolean hasStrongerEffect = false;
                        for (PotionEffect potionEffect : effect.getActivePotionEffects())
                        {
                            // An existing effect wins if it has a higher amplifier, or the same
                            // amplifier with a longer duration; for example an existing level 1
                            // effect at 200 ticks beats a level 1 hold effect at 100 ticks.
                            if(potionEffect.getType().equals(holdAbility.getPotionEffect().getType()) && (potionEffect.getAmplifier() > holdAbility.getPotionEffect().getAmplifier() ||
                                    (potionEffect.getAmplifier() == holdAbility.getPotionEffect().getAmplifier() && potionEffect.getDuration() > holdAbility.getPotionEffect().getDuration())))
                            {
                                hasStrongerEffect = true;
                            }
                        }

                        if(hasStrongerEffect) continue;

                        // First case: the target has no saved effects yet, so a new per-type map
                        // is created only if something is worth saving.
                        if(!activeHoldOver.containsKey(effect.getUniqueId()))
                        {
                            int duration = 0;
                            int amplifier = 0;
                            // Looks for an effect of the same type that lasts longer than the hold
                            // effect; having passed the stronger check, such an effect must have a
                            // lower amplifier.
                            for (PotionEffect potionEffect : effect.getActivePotionEffects())
                            {
                                if(potionEffect.getType().equals(holdAbility.getPotionEffect().getType()) && potionEffect.getDuration() > holdAbility.getPotionEffect().getDuration())
                                {
                                    duration = potionEffect.getDuration();
                                    amplifier = potionEffect.getAmplifier();
                                    break;
                                }
                            }

                            // Zero means nothing longer was found, so nothing is saved and the
                            // hold effect simply replaces whatever was there.
                            if(duration != 0)
                            {
                                int appliedDuration = duration;
                                int appliedAmplifier = amplifier;
                                // The restore fires 10 ticks after the hold effect's duration; for
                                // example a saved level 0 effect at 2400 ticks under a 100-tick
                                // hold effect is given back at tick 110 with duration 2400 and
                                // amplifier 0.
                                BukkitTask task = new BukkitRunnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // The task removes its own entry first, and the player's
                                        // whole map once it is empty, so a later call starts again
                                        // from the first case.
                                        if(activeHoldOver.containsKey(effect.getUniqueId()))
                                        {
                                            Map<PotionEffectType, Triple<BukkitTask, Integer, Integer>> holdOver = activeHoldOver.get(effect.getUniqueId());
                                            holdOver.remove(holdAbility.getPotionEffect().getType());
                                            if (holdOver.isEmpty())
                                            {
                                                activeHoldOver.remove(effect.getUniqueId());
                                            }
                                        }

                                        // Bookkeeping is done even for an offline target; only the
                                        // effect itself is skipped.
                                        if (!effect.isOnline()) return;
                                        effect.addPotionEffect(new PotionEffect(holdAbility.getPotionEffect().getType(), appliedDuration, appliedAmplifier), true);
                                    }
                                }.runTaskLater(FactionsKore.get(), holdAbility.getPotionEffect().getDuration() + 10);

                                // A new map is only created in this case, when no map exists for
                                // the target.
                                Map<PotionEffectType, Triple<BukkitTask, Integer, Integer>> map = new HashMap<>();
                                map.put(holdAbility.getPotionEffect().getType(), new Triple<>(task, appliedDuration, appliedAmplifier));
                                activeHoldOver.put(effect.getUniqueId(), map);
                            }

                        } else if(!activeHoldOver.get(effect.getUniqueId()).containsKey(holdAbility.getPotionEffect().getType()))
                        {
                            // Second case: the target already has saved effects of other types;
                            // the same search runs and any result is added to the existing map.
                            int duration = 0;
                            int amplifier = 0;
                            for (PotionEffect potionEffect : effect.getActivePotionEffects())
                            {
                                if(potionEffect.getType().equals(holdAbility.getPotionEffect().getType()) && potionEffect.getDuration() > holdAbility.getPotionEffect().getDuration())
                                {
                                    duration = potionEffect.getDuration();
                                    amplifier = potionEffect.getAmplifier();
                                    break;
                                }
                            }

                            if(duration != 0)
                            {
                                int appliedDuration = duration;
                                int appliedAmplifier = amplifier;
                                BukkitTask task = new BukkitRunnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if(activeHoldOver.containsKey(effect.getUniqueId()))
                                        {
                                            Map<PotionEffectType, Triple<BukkitTask, Integer, Integer>> holdOver = activeHoldOver.get(effect.getUniqueId());
                                            holdOver.remove(holdAbility.getPotionEffect().getType());
                                            if (holdOver.isEmpty())
                                            {
                                                activeHoldOver.remove(effect.getUniqueId());
                                            }
                                        }

                                        if (!effect.isOnline()) return;
                                        effect.addPotionEffect(new PotionEffect(holdAbility.getPotionEffect().getType(), appliedDuration, appliedAmplifier), true);
                                    }
                                }.runTaskLater(FactionsKore.get(), holdAbility.getPotionEffect().getDuration() + 10);

                                // Added beside the target's other saved types without replacing
                                // them.
                                activeHoldOver.get(effect.getUniqueId()).put(holdAbility.getPotionEffect().getType(), new Triple<>(task, appliedDuration, appliedAmplifier));
                            }

                        }
                        else
                        {
                            // Third case: an effect of this type is already saved, so it is kept
                            // and only its restore time is moved.
                            Triple<BukkitTask, Integer, Integer> savedTriple = activeHoldOver.get(effect.getUniqueId()).get(holdAbility.getPotionEffect().getType());
                            BukkitTask existingTask = savedTriple.a;
                            // The old task is cancelled so the saved effect is given back once,
                            // after the newest hold effect, rather than in the middle of it.
                            existingTask.cancel();
                            BukkitTask task = new BukkitRunnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (activeHoldOver.containsKey(effect.getUniqueId()))
                                    {
                                        Map<PotionEffectType, Triple<BukkitTask, Integer, Integer>> holdOver = activeHoldOver.get(effect.getUniqueId());
                                        holdOver.remove(holdAbility.getPotionEffect().getType());
                                        if (holdOver.isEmpty()){
                                            activeHoldOver.remove(effect.getUniqueId());
                                        }
                                    }

                                    if (!effect.isOnline())
                                        return;
                                    // Restores the values saved when the effect was first
                                    // overridden, not anything the target has at the time this
                                    // task runs.
                                    effect.addPotionEffect(new PotionEffect(holdAbility.getPotionEffect().getType(), savedTriple.b, savedTriple.c), true);
                                }
                            }.runTaskLater(FactionsKore.get(), holdAbility.getPotionEffect().getDuration() + 10);

                            // Only the task inside the stored triple is replaced, so the saved
                            // duration and amplifier carry over from one renewal to the next.
                            activeHoldOver.get(effect.getUniqueId()).get(holdAbility.getPotionEffect().getType()).a = task;
                        }

                        // Removes the old effect before adding, so the hold effect's duration and
                        // amplifier replace it rather than merge with it.
                        effect.removePotionEffect(holdAbility.getPotionEffect().getType());
                        effect.addPotionEffect(new PotionEffect(holdAbility.getPotionEffect().getType(),
                                holdAbility.getPotionEffect().getDuration(), holdAbility.getPotionEffect().getAmplifier()));
                    }
                }
            }
        }
    }

    /**
     * Adds the player to the bard map
     * @param player the player
     */
    public void addToBard(Player player)
    {
        // Power starts at zero, which is why attemptUse and tick can read powerMap for any bard
        // without a null check.
        this.powerMap.put(player, 0);
        this.inBard.add(player);
        applyBase(player);

        // The held item is handled at once so hold effects start without waiting for the next
        // tick.
        if (player.getItemInHand() != null)
            handleHold(player, player.getItemInHand());

        feature.msg(player, enable);
    }

    // Per player: tasks that give back a longer effect (duration, amplifier) after the bard effect replacing it runs out
    private final Map<UUID, Map<PotionEffectType, Triple<BukkitTask, Integer, Integer>>> activeHoldOver = new HashMap<>();

    /**
     * Treats the item as coming from the main hand, which decides which slot is cleared when the
     * last item is used up.
     */
    public void attemptUse(Player player, ItemStack itemStack)
    {
        attemptUse(player, itemStack, Hand.MAIN);
    }

    /**
     * Fires each ability of the used material in turn, each one checked for power and cooldown,
     * and on success applies it, consumes one item, charges power and starts the cooldown; the
     * player must already be a bard so that a power entry exists.
     */
    public void attemptUse(Player player, ItemStack itemStack, Hand usedHand)
    {
        if(effectMap.containsKey(itemStack.getType()))
        {
            // Spectators are ignored only for materials that carry abilities; any other item
            // returns without a message.
            if (player.getGameMode() == GameMode.SPECTATOR) return;

            Set<Ability> abilities = effectMap.get(itemStack.getType());
            // The cooldown state is taken once before the loop over this item's abilities.
            boolean onCooldown = cooldownMap.containsKey(player);
            for (Ability ability : abilities)
            {
                // The power check comes before the cooldown check, so a player short on power gets
                // the not-enough-power message even while on cooldown.
                if(powerMap.get(player) >= ability.getCost())
                {
                    if(!onCooldown)
                    {
                        boolean hasFaction = FactionsKore.getIntegration().hasFaction(player);

                        Set<Player> toEffect = new HashSet<>();
                        // Targets combine freely; an ability listing SELF, TEAM and ENEMY gathers
                        // all three groups into one set.
                        if(ability.getPossibility().contains(Possibility.SELF))
                        {
                            toEffect.add(player);
                        }

                        // Allies need the user to have a faction and a relation above NEUTRAL;
                        // unlike handleHold the user is not excluded here.
                        if(ability.getPossibility().contains(Possibility.TEAM) && hasFaction)
                        {
                            for(Entity entity : player.getNearbyEntities(abilityRadius, abilityRadius, abilityRadius))
                            {
                                if(entity instanceof Player)
                                {
                                    if(FactionsKore.getIntegration().getRelationToPlayer(player,
                                            (Player) entity).isGreaterThan(TranslatedRelation.NEUTRAL))
                                    {
                                        toEffect.add((Player) entity);
                                    }
                                }
                            }
                        }

                        // Enemies do not require the user to have a faction; a nearby player
                        // counts if canWorkThere allows it and the target has no faction or a
                        // relation of NEUTRAL or lower.
                        if(ability.getPossibility().contains(Possibility.ENEMY))
                        {
                            for(Entity entity : player.getNearbyEntities(abilityRadius, abilityRadius, abilityRadius))
                            {
                                if (entity instanceof Player && ClassesFeature.canWorkThere(player, (Player) entity))
                                {
                                    if(!FactionsKore.getIntegration().hasFaction((Player) entity)
                                            ||
                                            !FactionsKore.getIntegration().getRelationToPlayer(player, (Player) entity).isGreaterThan(TranslatedRelation.NEUTRAL))
                                    {
                                        toEffect.add((Player) entity);
                                    }
                                }
                            }
                        }

                        // Listeners get a copy of the targets and may cancel the use or change the
                        // affected list.
                        BardUseEffectEvent event = new BardUseEffectEvent(player, ability, new ArrayList<>(toEffect), itemStack);
                        Bukkit.getPluginManager().callEvent(event);

                        // A cancelled event or an empty target list ends the attempt with no item
                        // used, no power spent and no cooldown started.
                        if(!event.isCancelled() && !event.getAffectedPlayers().isEmpty())
                        {
                            // Listener changes to the affected list take effect here, and
                            // duplicates are dropped by copying into a set.
                            toEffect = new HashSet<>(event.getAffectedPlayers());
                            for(Player effect : toEffect)
                            {
                                boolean hasStrongerEffect = false;
                                for (PotionEffect potionEffect : effect.getActivePotionEffects())
                                {
                                    if(potionEffect.getType().equals(ability.getEffect().getType()) && (potionEffect.getAmplifier() > ability.getEffect().getAmplifier() ||
                                            (potionEffect.getAmplifier() == ability.getEffect().getAmplifier() && potionEffect.getDuration() > ability.getEffect().getDuration())))
                                    {
                                        hasStrongerEffect = true;
                                    }
                                }

                                // A target with a stronger or equally strong but longer effect is
                                // skipped, but the item, power and cooldown are still charged
                                // below.
                                if(hasStrongerEffect) continue;


                                // Same three-case save and restore as handleHold, timed from this
                                // ability's configured duration plus 10 ticks instead of the fixed
                                // hold duration.
                                if(!activeHoldOver.containsKey(effect.getUniqueId()))
                                {
                                    int duration = 0;
                                    int amplifier = 0;
                                    for (PotionEffect potionEffect : effect.getActivePotionEffects())
                                    {
                                        if(potionEffect.getType().equals(ability.getEffect().getType()) && potionEffect.getDuration() > ability.getEffect().getDuration())
                                        {
                                            duration = potionEffect.getDuration();
                                            amplifier = potionEffect.getAmplifier();
                                            break;
                                        }
                                    }

                                    if(duration != 0)
                                    {
                                        int appliedDuration = duration;
                                        int appliedAmplifier = amplifier;
                                        BukkitTask task = new BukkitRunnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                if(activeHoldOver.containsKey(effect.getUniqueId()))
                                                {
                                                    Map<PotionEffectType, Triple<BukkitTask, Integer, Integer>> holdOver = activeHoldOver.get(effect.getUniqueId());
                                                    holdOver.remove(ability.getEffect().getType());
                                                    if (holdOver.isEmpty()){
                                                        activeHoldOver.remove(effect.getUniqueId());
                                                    }
                                                }
                                                if (!effect.isOnline()) return;
                                                effect.addPotionEffect(new PotionEffect(ability.getEffect().getType(), appliedDuration, appliedAmplifier), true);
                                            }
                                        }.runTaskLater(FactionsKore.get(), ability.getEffect().getDuration() + 10);

                                        Map<PotionEffectType, Triple<BukkitTask, Integer, Integer>> map = new HashMap<>();
                                        map.put(ability.getEffect().getType(), new Triple<>(task, appliedDuration, appliedAmplifier));
                                        activeHoldOver.put(effect.getUniqueId(), map);
                                    }

                                } else if(!activeHoldOver.get(effect.getUniqueId()).containsKey(ability.getEffect().getType()))
                                {
                                    int duration = 0;
                                    int amplifier = 0;
                                    for (PotionEffect potionEffect : effect.getActivePotionEffects())
                                    {
                                        if(potionEffect.getType().equals(ability.getEffect().getType()) && potionEffect.getDuration() > ability.getEffect().getDuration())
                                        {
                                            duration = potionEffect.getDuration();
                                            amplifier = potionEffect.getAmplifier();
                                            break;
                                        }
                                    }

                                    if(duration != 0)
                                    {
                                        int appliedDuration = duration;
                                        int appliedAmplifier = amplifier;
                                        BukkitTask task = new BukkitRunnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                if(activeHoldOver.containsKey(effect.getUniqueId()))
                                                {
                                                    Map<PotionEffectType, Triple<BukkitTask, Integer, Integer>> holdOver = activeHoldOver.get(effect.getUniqueId());
                                                    holdOver.remove(ability.getEffect().getType());
                                                    if (holdOver.isEmpty())
                                                    {
                                                        activeHoldOver.remove(effect.getUniqueId());
                                                    }
                                                }

                                                if (!effect.isOnline()) return;
                                                effect.addPotionEffect(new PotionEffect(ability.getEffect().getType(), appliedDuration, appliedAmplifier), true);
                                            }
                                        }.runTaskLater(FactionsKore.get(), ability.getEffect().getDuration() + 10);

                                        activeHoldOver.get(effect.getUniqueId()).put(ability.getEffect().getType(), new Triple<>(task, appliedDuration, appliedAmplifier));
                                    }

                                } else
                                {
                                    // An effect already saved for this type, whether from holding
                                    // or from an earlier use, keeps its saved values while its
                                    // restore is moved to after this ability's effect.
                                    Triple<BukkitTask, Integer, Integer> savedTriple = activeHoldOver.get(effect.getUniqueId()).get(ability.getEffect().getType());
                                    BukkitTask existingTask = savedTriple.a;
                                    existingTask.cancel();
                                    BukkitTask task = new BukkitRunnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            if(activeHoldOver.containsKey(effect.getUniqueId()))
                                            {
                                                Map<PotionEffectType, Triple<BukkitTask, Integer, Integer>> holdOver = activeHoldOver.get(effect.getUniqueId());
                                                holdOver.remove(ability.getEffect().getType());
                                                if (holdOver.isEmpty())
                                                {
                                                    activeHoldOver.remove(effect.getUniqueId());
                                                }
                                            }

                                            if (!effect.isOnline()) return;
                                            effect.addPotionEffect(new PotionEffect(ability.getEffect().getType(), savedTriple.b, savedTriple.c), true);
                                        }
                                    }.runTaskLater(FactionsKore.get(), ability.getEffect().getDuration() + 10);

                                    activeHoldOver.get(effect.getUniqueId()).get(ability.getEffect().getType()).a = task;
                                }

                                // The old effect is removed before adding so the ability's
                                // duration and amplifier replace it rather than merge with it.
                                effect.removePotionEffect(ability.getEffect().getType());
                                effect.addPotionEffect(new PotionEffect(ability.getEffect().getType(),
                                        ability.getEffect().getDuration(), ability.getEffect().getAmplifier()));
                            }

                            // Exactly one item is consumed per successful ability; for example a
                            // stack of 3 becomes 2.
                            int amount = itemStack.getAmount();
                            if(amount <= 1)
                            {
                                // A single item is removed by clearing the slot of the hand used
                                // rather than setting the amount to 0.
                                NMS.getTheNMS().getMagicItems().setItemInHand(player, usedHand, null);
                            } else
                            {
                                itemStack.setAmount(itemStack.getAmount() - 1);
                            }

                            // POWER_LEFT is computed before the deduction; for example power 50
                            // and cost 30 report 20.
                            feature.msg(player, useMessage,
                                    "ABILITY", ability.getName(),
                                    "POWER", ability.getCost(),
                                    "POWER_LEFT", powerMap.get(player) - ability.getCost());
                            // Cannot go negative, since the power check above required power at
                            // least equal to the cost.
                            powerMap.replace(player, powerMap.get(player) - ability.getCost());
                            // The cooldown counts down in tick, one step per call.
                            this.cooldownMap.put(player, cooldownLength);
                        }
                    } else
                    {
                        // SECONDS shows the raw cooldown counter, which tick lowers by one per
                        // call.
                        feature.msg(player, cooldownMessage,
                                "SECONDS", cooldownMap.get(player));
                    }
                } else
                {
                    // Shows the ability's cost next to current power; for example cost 30 with
                    // power 12 reports both numbers and changes nothing.
                    feature.msg(player, feature.getNotEnoughEnergyMessage(),
                            "COST", ability.getCost(),
                            "POWER", powerMap.get(player));
                }
            }
        }
    }
}
