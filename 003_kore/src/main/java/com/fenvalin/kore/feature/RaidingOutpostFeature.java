/*
 * Runs the reward side of the raiding outpost for whichever faction owns the RaidOutpost built in
 * onEnable. Repeating tasks count down passive rewards, which are dispatched at once, and claim
 * rewards, which are queued in the routpost data file until an admin claims them through
 * executeCommands. A further task schedules the timed claim clear, and another reapplies the
 * configured potion effects to online owner members. Event handlers speed up spawners and scale
 * mob drops and xp on land owned by that faction, and they put max health back to 20 when members
 * quit or leave. onEnable must run before the handlers and placeholders, since they read the
 * raidOutpost, effects and toExecute that it creates; onDisable cancels the tasks and shuts the
 * outpost down.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.Placeholder;
import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.config.FeatureConfig;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.event.StackedEntityDeathEvent;
import com.fenvalin.kore.integration.event.KPlayerLeaveEvent;
import com.fenvalin.kore.object.TranslatedRole;
import com.fenvalin.kore.routpost.RaidOutpost;
import com.fenvalin.kore.util.GuiBuilder;
import com.fenvalin.kore.util.ItemBuilder;
import com.fenvalin.kore.util.NMSUtil;
import com.fenvalin.kore.util.StringUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.v1_8_R3.MobEffect;
import net.minecraft.server.v1_8_R3.Tuple;
import net.techcable.tacospigot.event.entity.SpawnerPreSpawnEvent;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * The raiding outpost feature: rewards, boosts and claim clearing for the faction owning the outpost.
 */
public class RaidingOutpostFeature extends Feature
{
    //Raiding outpost.
    private RaidOutpost raidOutpost;

    //Fields needed for boosting spawners.
    private Field spawnDelay;
    /**
     * Reflective handles resolved in onEnable: getTileEntity and getSpawner lead from a Bukkit
     * spawner state to the server's spawner logic object, whose spawnDelay field onSpawn rewrites.
     */
    private Method getTileEntity;
    private Method getSpawner;
    /**
     * Static check from the mob stacking feature. It stays null when that class cannot be found,
     * and onEntityDeath then skips the stacked-entity test.
     */
    private Method isStackedEntity;

    //Gui information
    private GuiBuilder guiBuilder;
    /**
     * Read from the info-gui section and exposed through isGuiEnabled and the is_gui_active
     * placeholder.
     */
    @ConfigValue(path = "feature.info-gui", name = "enabled") private boolean guiEnabled;

    //Clearing
    @ConfigValue(name = "clear-after-capture") private boolean clearOnCapture;

    //Potion effects to apply.
    private Map<PotionEffectType, Integer> effects;

    /**
     * Registers the placeholders that onPlaceholderRequest answers. clear_claims_timeleft is also
     * answered there but is not registered here.
     */
    public RaidingOutpostFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc)
    {
        super(plugin, name, description, basePermDesc, adminPermDesc);

        setDataFolder();

        // Placeholders.
        addPlaceholder(new Placeholder(this, "current_owner", "Gives the current owner of the raiding outpost"));
        addPlaceholder(new Placeholder(this, "grace_timeleft", "The time left on the raiding outpost's grace"));
        addPlaceholder(new Placeholder(this, "raiding_faction", "Returns the faction who is raiding the outpost"));
        addPlaceholder(new Placeholder(this, "raiding_timeleft", "Returns the current raid's time left"));
        addPlaceholder(new Placeholder(this, "next_reward", "Returns the minutes until the next reward to go to /routpost claim"));
        addPlaceholder(new Placeholder(this, "is_gui_active", "Returns whether or not the GUI is enabled"));
    }

    /**
     * @return if the info GUI is enabled in this feature.
     */
    public boolean isGuiEnabled()
    {
        return guiEnabled;
    }

    @Override
    public void onDisable()
    {
        // The passive reward task is cancelled first. When cancelTask reports false for it, the
        // method stops here and the other tasks and the outpost are left as they are.
        if (!cancelTask(bukkitTask)) return;
        cancelTask(clearTask);
        cancelTask(claimTask);
        cancelTask(bukkitPotionTask);

        if (raidOutpost != null)
        {
            // The outpost's own listeners are unregistered before it is shut down.
            HandlerList.unregisterAll(raidOutpost);
            raidOutpost.shutdown();

            // Owner members lose the extra max health the potion task gave them. This runs only
            // when HEALTH_BOOST is configured, because no other effect changes max health.
            if (raidOutpost.getOwner() != null && !effects.isEmpty())
            {
                if (!effects.containsKey(PotionEffectType.HEALTH_BOOST)) return;

                for (Player player : FactionsKore.getIntegration().getOnlineMembers(raidOutpost.getOwner()))
                    player.setMaxHealth(20);
            }
        }
    }

    @Override
    public void onEnable()
    {
        //Setup the raiding outpost.
        try
        {
            // An existing routpost data file is reused, so state kept there, such as queued
            // commands and the clear time, carries over; otherwise a new file is created.
            FeatureConfig config = getConfig();
            Config data;
            if (hasDataOn("routpost"))
                data = getDataConfig("routpost");
            else
                data = createDataConfig("routpost");

            this.raidOutpost = new RaidOutpost(config, data, this);
        }
        catch (Throwable exc)
        {
            // Any failure while building the outpost stops onEnable here, so no reward lists,
            // tasks or effects are set up.
            exc.printStackTrace();
            System.out.println("[FactionsKore] - There was an error setting up the raiding outpost!");
            if (raidOutpost != null)
                HandlerList.unregisterAll(raidOutpost);
            return;
        }

        //Create the toExecute list.
        toExecute = new ArrayList<>();
        // Claim-reward commands that were queued but not claimed before the last shutdown are
        // reloaded, so they can still be claimed.
        Config savedData = getDataConfig("routpost");
        if (savedData.contains("commands"))
            toExecute.addAll(savedData.getStringList("commands"));

        this.guiBuilder = new GuiBuilder("feature.info-gui", getConfig(), true);

        rewardWrappers = new ArrayList<>();
        claimRewardWrappers = new ArrayList<>();

        // Each entry has the form "minutes:command". For "30:give {FACTION_LEADER} diamond 1" the
        // time is 30 and the command is everything after the first colon, so colons inside the
        // command are kept. A line with no colon, or with nothing after it such as "30:", is
        // skipped. A non-numeric time makes parseInt throw.
        if (getConfig().contains("feature.reward.passive-commands"))
        {
            for (String line : getConfig().getStringList("feature.reward.passive-commands"))
            {
                String[] split = line.split(":");
                if (split.length < 2) continue;
                int time = Integer.parseInt(split[0]);
                int firstColon = -1;

                for (int i = 0; i < line.length(); i++)
                {
                    if (line.charAt(i) != ':') continue;
                    firstColon = i;
                    break;
                }

                if (firstColon != -1 && firstColon + 1 != line.length())
                {
                    String cmd = line.substring(firstColon+1);
                    rewardWrappers.add(new RewardWrapper(time, cmd));
                }
            }
        }

        // Parsed exactly like the passive commands above, but these wrappers feed runClaimRewards,
        // which queues due commands instead of dispatching them.
        if (getConfig().contains("feature.reward.claim-reward-commands"))
        {
            for (String line : getConfig().getStringList("feature.reward.claim-reward-commands"))
            {
                String[] split = line.split(":");
                if (split.length < 2) continue;
                int time = Integer.parseInt(split[0]);
                int firstColon = -1;

                for (int i = 0; i < line.length(); i++)
                {
                    if (line.charAt(i) != ':') continue;
                    firstColon = i;
                    break;
                }

                if (firstColon != -1 && firstColon + 1 != line.length())
                {
                    String cmd = line.substring(firstColon+1);
                    claimRewardWrappers.add(new RewardWrapper(time, cmd));
                }
            }
        }

        //Set up reflection things.
        try
        {
            // Class names are built from NMSUtil.version(), so the lookups follow the running
            // server package. The stacker lookup comes after the spawner lookups, so when only the
            // stacking class is missing the spawner handles are still set and isStackedEntity
            // stays null.
            Class<?> mobSpawnerAbstract = Class.forName("net.minecraft.server." + NMSUtil.version() + ".MobSpawnerAbstract");
            getTileEntity = Class.forName("org.bukkit.craftbukkit." + NMSUtil.version() + ".block.CraftCreatureSpawner").getMethod("getTileEntity");
            getSpawner = Class.forName("net.minecraft.server." + NMSUtil.version() + ".TileEntityMobSpawner").getMethod("getSpawner");
            spawnDelay = mobSpawnerAbstract.getField("spawnDelay");
            Class<?> clazz = Class.forName("com.fenvalin.kore.expansionstacker.features.MobStackingFeature");
            isStackedEntity = clazz.getDeclaredMethod("isStackedEntity", LivingEntity.class);

            duration = MobEffect.class.getDeclaredField("duration");
            duration.setAccessible(true);
        }
        catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException e)
        {
            //Ignored.
        }

        // Each timer uses a zero delay, so its first run comes on a later tick, after onEnable has
        // returned.
        runRewards();
        runClaimRewards();
        runClearer();


        effects = new HashMap<>();
        // Keys are potion type names, and names Bukkit does not know are dropped. For example,
        // SPEED set to 2 is stored as amplifier 1.
        if (getConfig().contains("feature.reward.pot-effects"))
        {
            for (String potion : getConfig().getConfigurationSection("feature.reward.pot-effects").getKeys(false))
                if (PotionEffectType.getByName(potion) != null)
                    effects.put(PotionEffectType.getByName(potion),
                                        getConfig().getInt("feature.reward.pot-effects." + potion) - 1);
            // - 1 here since the amplifier is one lower than the configured level.
        }
        runPotionGiver();
    }

    @EventHandler //Remove the player's max health upon leaving the faction owning the raiding outpost.
    public void onLeave(KPlayerLeaveEvent evt)
    {
        // Only HEALTH_BOOST changes max health, so without it there is nothing to reset. The
        // player id arrives as a UUID string, and players who are not online are skipped.
        if (effects.isEmpty() || raidOutpost.getOwner() == null) return;
        if (!raidOutpost.getOwner().equals(evt.getFaction())) return;
        if (!effects.containsKey(PotionEffectType.HEALTH_BOOST)) return;

        Player p = Bukkit.getPlayer(UUID.fromString(evt.getPlayer()));

        if (p != null && p.isOnline())
        {
            p.setMaxHealth(20);
        }
    }

    /** @return the clear-after-capture setting. */
    public boolean isClearOnCapture()
    {
        return clearOnCapture;
    }

    /**
     * Runs every 40 ticks and gives effects lasting 300 ticks. At 20 ticks per second, owner
     * members keep the effects while the faction holds the outpost, and the effects run out within
     * 15 seconds after it loses it.
     */
    private void runPotionGiver()
    {
        bukkitPotionTask = new BukkitRunnable()
        {
            public void run()
            {
                //If there's no owner, don't give the players any potion effects.
                if (raidOutpost.getOwner() == null) return;

                for (Player player : FactionsKore.getIntegration().getOnlineMembers(raidOutpost.getOwner()))
                {
                    for (PotionEffectType potionEffectType : effects.keySet())
                    {
                        int value = effects.get(potionEffectType);
                        if (potionEffectType.equals(PotionEffectType.HEALTH_BOOST))
                        {//Handle the health boost here instead.

                            // Health boost is applied as a direct max health change of 4 per level
                            // on top of 20, so level 2 (stored as 1) gives 20 + 2 * 4 = 28. A
                            // configured level of 0 is stored as -1 and leaves max health at 20.
                            player.setMaxHealth(20 + ((value + 1) * 4));
                            continue;
                        }
                        if (player.hasPotionEffect(potionEffectType))
                        {//Modify the existing potion effect to not have less time. This allows for overriding lesser potion effects.
                            // Only an active effect of the same type whose amplifier is not above
                            // the configured one is replaced, using the force flag. A stronger
                            // effect is left alone, and the loop ends after the first replacement.
                            // Math.max keeps the amplifier at 0 when the stored value is -1.
                            effectIteration:
                            {
                                for (PotionEffect potionEffect : player.getActivePotionEffects())
                                {
                                    if (!potionEffect.getType().equals(potionEffectType)) continue;
                                    if (potionEffect.getAmplifier() > value) continue;
                                    player.addPotionEffect(new PotionEffect(
                                            potionEffectType, 300, Math.max(value, 0)), true);
                                    break effectIteration;
                                }
                            }
                        }
                        else    //If there is not an active effect add the new effect.
                            player.addPotionEffect(new PotionEffect(potionEffectType, 300, Math.max(value, 0)));
                    }
                }
            }
        }.runTaskTimer(getPlugin(), 0L, 20L*2);
    }

    @EventHandler //Remove the player's max health upon quitting if they're in the faction owning the raiding outpost.
    public void onQuit(PlayerQuitEvent evt)
    {
        // The faction id is read only after membership is confirmed, and max health is reset only
        // for members of the current owner when HEALTH_BOOST is configured.
        if (!FactionsKore.getIntegration().hasFaction(evt.getPlayer())) return;
        String faction = FactionsKore.getIntegration().getPlayerFactionId(evt.getPlayer());

        if (raidOutpost.getOwner() == null || effects.isEmpty()) return;
        if (!effects.containsKey(PotionEffectType.HEALTH_BOOST)) return;

        //If the player quit is in the current owner of the outpost's faction, set their health to 20(defaulting it)
        if (faction.equals(raidOutpost.getOwner()))
            evt.getPlayer().setMaxHealth(20);
    }

    //GUI
    //Open the GUI.
    public void openInventory(Player player)
    {
        //Placeholder map.
        Map<String, String> placeHolderMap = new HashMap<>();
        // The map is handed to every item builder of the GUI before the inventory is rebuilt, so
        // the shown values are those at the time of this call.
        placeHolderMap.put("CURRENT_OWNER", FactionsKore.getIntegration().getTagFromId(this.raidOutpost.getOwner()));
        placeHolderMap.put("GRACE_TIMELEFT", raidOutpost.getGraceTime() > 0 ? (raidOutpost.getGraceTime() + " minutes") : "No Grace");
        // Here a raid counts only while its time left is above zero; otherwise "None" and "No
        // Raid" are shown.
        placeHolderMap.put("RAIDING_FACTION", this.raidOutpost.getRaid() != null && this.raidOutpost.getRaid().getTimeLeft() > 0 ?
                FactionsKore.getIntegration().getTagFromId(this.raidOutpost.getRaid().getFaction()) : "None");
        placeHolderMap.put("RAIDING_TIMELEFT", this.raidOutpost.getRaid() != null && this.raidOutpost.getRaid().getTimeLeft() > 0 ?
                (this.raidOutpost.getRaid().getTimeLeft() + " minutes") : "No Raid");
        // This is -1 until runClaimRewards has run once, and after that the minutes to the nearest
        // claim reward.
        placeHolderMap.put("NEXT_REWARD", this.minTimeTilNextReward + "");

        // Zero means the clear time has been reached or passed, and it is shown as "Momentarily".
        int secondsUntilClear = getSecondsUntilClaimClear();
        placeHolderMap.put("CLEAR_CLAIMS_TIMELEFT",
                secondsUntilClear == 0 ? "Momentarily" : StringUtil.timeFormatted(secondsUntilClear,
                true));

        for (ItemBuilder itemBuilder : guiBuilder.getItemBuilders())
        {
            itemBuilder.placeholderMap(placeHolderMap);
        }

        //Build the inventory.
        this.guiBuilder.updateInventory();

        //Open the inventory.
        player.openInventory(guiBuilder.getBuiltInventory());
    }

    //Get how many seconds until the claims of the outpost will be cleared.
    public int getSecondsUntilClaimClear()
    {
        // The stored value is an epoch time in milliseconds written by runClearer. Both it and the
        // current time are cut to whole seconds before subtracting: a stored 5,000,000 and a
        // current 4,880,500 give 5000 - 4880 = 120. A clear time in the past is clamped to 0.
        long time = System.currentTimeMillis();

        long timeLeft = Long.parseLong(getDataConfig("routpost").getString("to-clear-at-millis")) / 1000L;

        timeLeft -= time / 1000L;

        timeLeft = (timeLeft < 0L ? 0 : timeLeft);

        return (int) timeLeft;
    }

    //From a boolean, create a string of true or false.
    private String fromBool(boolean in)
    {
        return in ? "True" : "False";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String onPlaceholderRequest(Player invoker, String parameters)
    {
        // Lowercased so that parameter matching ignores case. Any unknown parameter yields an
        // empty string.
        parameters = parameters.toLowerCase();
        String parsed;

        switch (parameters)
        {
            case "current_owner":
                if (this.raidOutpost != null && this.raidOutpost.getOwner() != null)
                    parsed = FactionsKore.getIntegration().getTagFromId(this.raidOutpost.getOwner());
                else
                    parsed = "None";
                break;
            case "grace_timeleft":
                parsed = this.raidOutpost.getGraceTime() > 0 ? (this.raidOutpost.getGraceTime() + " minutes") : "No Grace";
                break;
            // Unlike the GUI, any existing raid is reported here whatever its time left.
            case "raiding_faction":
                parsed = this.raidOutpost.getRaid() != null ?
                        FactionsKore.getIntegration().getTagFromId(this.raidOutpost.getRaid().getFaction()) : "None";
                break;
            case "raiding_timeleft":
                parsed = this.raidOutpost.getRaid() != null ?
                        (this.raidOutpost.getRaid().getTimeLeft() + " minutes") : "No Raid";
                break;
            case "clear_claims_timeleft":
                int secondsUntilClear = getSecondsUntilClaimClear();
                parsed = secondsUntilClear == 0 ? "Momentarily" : StringUtil.timeFormatted(secondsUntilClear,
                        true);
                break;
            case "next_reward":
                parsed = this.minTimeTilNextReward + "";
                break;
            case "is_gui_active":
                parsed = fromBool(this.guiEnabled);
                break;
            default:
                parsed = "";
        }

        return parsed;
    }

    //Commands on capture.
    @ConfigValue(path = "feature.reward", name = "on-capture") public List<String> rewardCmds;

    //Commands that are waiting to be executed.
    private List<String> toExecute;

    //Execute the commands that are waiting to be executed.
    public void executeCommands(Player player)
    {
        // When there is nothing to claim, the player is told so and the data file is left
        // untouched.
        if (toExecute.isEmpty())
        {
            player.sendMessage(FactionsKore.c("&cThere are no rewards waiting for you!"));
            return;
        }

        for (String cmd : toExecute)
        {
            // Each queued command runs as the console. {FACTION} becomes the owner's tag, and
            // {FACTION_LEADER} becomes the name of the player who claims, not a name looked up
            // from the faction.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd.replace("{FACTION}",
                    FactionsKore.getIntegration().getTagFromId(this.raidOutpost.getOwner())).replace("{FACTION_LEADER}",
                            player.getName()));
        }
        //Clear the commands and remove the storage from the data config.
        toExecute.clear();

        // The saved copy is removed too, so the same rewards are not reloaded on the next enable.
        Config cfg = this.getDataConfig("routpost");
        cfg.removeKey("commands");
        cfg.saveConfig();

        player.sendMessage(FactionsKore.c("&aSuccessfully claimed your rewards!"));
    }

    //A class used for storing rewards and their time left.
    private static class RewardWrapper
    {
        /**
         * Minutes left before the command is due, counted down once per run of the timer that owns
         * the wrapper. maxTimeLeft is the configured value it goes back to on resetTime.
         */
        private int timeLeft;
        private final int maxTimeLeft;
        private final String command;

        public RewardWrapper(int timeLeft, String command)
        {
            this.timeLeft = timeLeft;
            this.maxTimeLeft = timeLeft;
            this.command = command;
        }

        public String getCommand()
        {
            return command;
        }

        public int getMaxTimeLeft()
        {
            return maxTimeLeft;
        }

        public int getTimeLeft()
        {
            return timeLeft;
        }

        public void setTimeLeft(int timeLeft)
        {
            this.timeLeft = timeLeft;
        }

        public void resetTime()
        {
            this.timeLeft = maxTimeLeft;
        }
    }
    //Passive reward rotations.
    private List<RewardWrapper> rewardWrappers;
    //Task.
    private BukkitTask bukkitTask;
    private Field duration;
    /**
     * Handles of the repeating tasks, kept so that onDisable can cancel them.
     */
    private BukkitTask bukkitPotionTask;
    private BukkitTask claimTask;
    private BukkitTask clearTask;
    //Claim rewards.
    private List<RewardWrapper> claimRewardWrappers;


    private void runRewards()
    {
        // Runs every 1200 ticks, one minute at 20 ticks per second. A wrapper whose time is above
        // zero is decremented, and one at zero fires and is reset. A configured 3 therefore fires
        // on the fourth run: 3 to 2, 2 to 1, 1 to 0, then it fires.
        bukkitTask = new BukkitRunnable()
        {
            public void run()
            {
                //No owner: reset the timers and stop here.
                if (raidOutpost.getOwner() == null)
                {
                    for (RewardWrapper rewardWrapper : rewardWrappers)
                        rewardWrapper.resetTime();
                    return;
                }

                // Due commands are collected first and dispatched only after the whole list is
                // checked, so the leader lookup runs once, and only when something is due.
                List<Tuple<String, RewardWrapper>> cmds = new ArrayList<>();
                for (RewardWrapper rewardWrapper : rewardWrappers)
                {
                    int time = rewardWrapper.getTimeLeft();
                    if (time-- > 0) rewardWrapper.setTimeLeft(time);
                    else
                    {
                        cmds.add(new Tuple<>(rewardWrapper.getCommand(), rewardWrapper));
                    }
                }

                if (cmds.isEmpty()) return;
                // Passive rewards run as the console right away. {FACTION_LEADER} is the owning
                // faction's leader, looked up as an offline player, so the leader need not be
                // online.
                OfflinePlayer player = FactionsKore.getIntegration().getOfflineLeader(raidOutpost.getOwner());
                for (Tuple<String, RewardWrapper> cmd : cmds)
                {
                    cmd.b().resetTime();
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd.a().replace("{FACTION}",
                            FactionsKore.getIntegration().getTagFromId(raidOutpost.getOwner())).replace("{FACTION_LEADER}",
                            player.getName()));
                }
            }
        }.runTaskTimer(getPlugin(), 0L, 20L*60L);
    }

    /**
     * Minutes to the nearest claim reward. It is -1 before the first run of runClaimRewards and
     * 100000 when no claim rewards are configured, since that is the start value of its minimum
     * search.
     */
    private int minTimeTilNextReward = -1;

    private void runClaimRewards()
    {
        claimTask = new BukkitRunnable()
        {
            public void run()
            {
                //No owner: reset the timers and stop here.
                if (raidOutpost.getOwner() == null)
                {
                    // With no owner every wrapper is reset, so the minimum is simply the smallest
                    // configured time.
                    int min = 100000;
                    for (RewardWrapper rewardWrapper : claimRewardWrappers)
                    {
                        rewardWrapper.resetTime();
                        if (rewardWrapper.getTimeLeft() < min)
                            min = rewardWrapper.getTimeLeft();
                    }
                    minTimeTilNextReward = min;
                    return;
                }

                List<Tuple<String, RewardWrapper>> cmds = new ArrayList<>();
                int min = 100000;
                // The minimum uses the decremented time for pending rewards and the full reset
                // time for rewards firing now. Times 5 and 0 with maxima 10 and 3 give min(4, 3) =
                // 3.
                for (RewardWrapper rewardWrapper : claimRewardWrappers)
                {
                    int time = rewardWrapper.getTimeLeft();
                    if (time-- > 0)
                    {
                        rewardWrapper.setTimeLeft(time);
                        if (time < min) min = time;
                    }
                    else
                    {
                        cmds.add(new Tuple<>(rewardWrapper.getCommand(), rewardWrapper));
                        if (rewardWrapper.getMaxTimeLeft() < min)
                            min = rewardWrapper.getMaxTimeLeft();
                    }
                }
                minTimeTilNextReward = min;

                if (cmds.isEmpty()) return;

                //Queue the due commands as rewards to claim.
                for (Tuple<String, RewardWrapper> cmd : cmds)
                {
                    cmd.b().resetTime();
                    // Due commands are appended rather than dispatched. A reward that fires twice
                    // before anyone claims is queued twice.
                    toExecute.add(cmd.a());
                }
                //Save the waiting commands.
                Config data = getDataConfig("routpost");
                // The whole queue is written back each time, so the data file matches toExecute
                // when onEnable reloads it.
                data.set("commands", toExecute);
                data.saveConfig();
            }
        }.runTaskTimer(getPlugin(), 0L, 20L*60L);
    }

    //Claim clear interval in hours.
    @ConfigValue(path = "feature.clear-claims-interval", name = "clear-every-x-hours") private int clearHourInterval;
    //Time to push back the clear time by.
    @ConfigValue(path = "feature.clear-claims-interval", name = "push-back-time-minutes") private int pushBackTime;
    //Message to send when pushing back clear time.
    @ConfigValue(path = "feature.clear-claims-interval", name = "push-back-message") private String pushBackMessage;
    //Message to send when clearing player claims.
    @ConfigValue(path = "feature.clear-claims-interval", name = "clear-claims-message") private String clearClaimsMessage;
    //Periodically clears the outpost claims, pushing back the clear while a raid is active.
    private void runClearer()
    {
        // Runs every 200 ticks, ten seconds at 20 ticks per second. The first run only schedules a
        // clear: an interval of 24 hours stores the current time plus 24 * 60 * 1000 * 60 =
        // 86,400,000 ms. The long literals keep this product in long arithmetic.
        clearTask = new BukkitRunnable()
        {
            public void run()
            {
                Config data = getDataConfig("routpost");
                if (!data.contains("to-clear-at-millis"))
                {
                    data.set("to-clear-at-millis", System.currentTimeMillis() + clearHourInterval * 60L * 1000L * 60L);
                    data.saveConfig();
                    return;
                }

                long lastCleared = Long.parseLong(data.getString("to-clear-at-millis"));
                // While a raid exists, a due clear is put off by pushBackTime minutes and checked
                // again on later runs; 30 minutes adds 1,800,000 ms.
                if (System.currentTimeMillis() > lastCleared)
                {
                    if (raidOutpost.getRaid() != null)
                    {
                        data.set("to-clear-at-millis", System.currentTimeMillis() + pushBackTime * 60L * 1000L);
                        data.saveConfig();
                        Bukkit.broadcastMessage(FactionsKore.c(pushBackMessage));
                        return;
                    }

                    // Players are expelled before the claims are reset. The next clear is
                    // scheduled a full interval from now, not from the due time that passed.
                    raidOutpost.expelPlayers();
                    raidOutpost.resetClaims();
                    Bukkit.broadcastMessage(FactionsKore.c(clearClaimsMessage));

                    data.set("to-clear-at-millis", System.currentTimeMillis() + clearHourInterval * 60L * 1000L * 60L);
                    data.saveConfig();
                }
            }
        }.runTaskTimer(getPlugin(), 0L, 20L*10L);
    }

    /**
     * Execute the on-capture commands for the given faction. This will reset the passive and claim reward timers.
     * @param faction the id of the faction to execute the commands for.
     */
    public void executeOnClaim(String faction)
    {
        // {FACTION_LEADER} comes from the leader of the given faction, looked up as an offline
        // player. {FACTION} comes from that faction's tag, not from the stored owner.
        OfflinePlayer player = FactionsKore.getIntegration().getOfflineLeader(faction);
        for (String cmd : rewardCmds)
        {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd.replace("{FACTION}",
                    FactionsKore.getIntegration().getTagFromId(faction)).replace("{FACTION_LEADER}",
                            player.getName()));
        }
        //Reset the passive reward rotations timer.
        for (RewardWrapper passiveRewardRotation : rewardWrappers)
            passiveRewardRotation.resetTime();
        //Reset the claim reward rotations timer.
        for (RewardWrapper claimRewardRotation : claimRewardWrappers)
            claimRewardRotation.resetTime();
    }


    /**
     * @return The Raiding Outpost.
     */
    public RaidOutpost getOutpost()
    {
        return raidOutpost;
    }

    //Spawner boost.(how many times faster should spawners be?)
    @ConfigValue(path = "feature.reward", name = "spawner-boost") public double spawnerBoost;

    /**
     * Only spawners on land owned by the outpost holder are changed, and a boost of exactly 1.0
     * leaves them alone.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onSpawn(SpawnerPreSpawnEvent evt) throws InvocationTargetException, IllegalAccessException
    {
        if (this.raidOutpost.getOwner() == null) return;
        if (spawnerBoost == 1.0) return;    //If the boost is 1.0x there is no boost.
        String faction = FactionsKore.getIntegration().getFactionsIdAt(evt.getLocation());
        if (!faction.equals(this.raidOutpost.getOwner())) return;

        Block blockSpawner = evt.getLocation().getWorld().getBlockAt(evt.getLocation());
        CreatureSpawner creatureSpawner = (CreatureSpawner) blockSpawner.getState();
        // Reflection goes from the Bukkit spawner state to its tile entity, and then to the
        // spawner logic that holds spawnDelay.
        Object tileEntityMobSpawner = getSpawner.invoke(getTileEntity.invoke(creatureSpawner));
        // The boost is copied, so the delayed task divides by the value it had when the event
        // fired. A delay of 400 ticks with a boost of 2.0 becomes floor(400 / 2.0) = 200, and a
        // boost below 1.0 makes the delay longer.
        double multiplier = spawnerBoost;
        //Divide the spawner's delay by the boost one tick later.
        new BukkitRunnable()
        {
            public void run()
            {
                try
                {
                    spawnDelay.set(tileEntityMobSpawner,
                            (int) Math.floor((Integer) spawnDelay.get(tileEntityMobSpawner) / multiplier));
                }
                catch (IllegalAccessException ex)
                {
                    ex.printStackTrace();
                }
            }
        }.runTaskLaterAsynchronously(getPlugin(), 1L);
    }

    public Map<PotionEffectType, Integer> getEffects()
    {
        return effects;
    }

    //Multiplier for the amount of mob drops coming in.
    @ConfigValue(path = "feature.reward", name = "mob-drop-boost") public double mobDropBoost;
    //Multiplier for the amount of xp coming in.
    @ConfigValue(path = "feature.reward", name = "xp-boost") public double xpBoost;

    @EventHandler(priority = EventPriority.HIGH)
    public void onDeath(StackedEntityDeathEvent evt)
    {
        // Stacked deaths carry their own drop totals. Both totals are multiplied and then
        // truncated by the int cast, so 3 items with a boost of 1.5 become 4, and 1 item with a
        // boost of 0.5 becomes 0.
        if (this.raidOutpost.getOwner() == null) return;
        if (xpBoost == 1.0 && mobDropBoost == 1.0) return;
        //id of the faction in the location.
        String faction = FactionsKore.getIntegration().getFactionsIdAt(evt.getStackedEntity().getLocation());
        if (!faction.equals(raidOutpost.getOwner())) return;

        evt.getStackedDrops().setXp((int) (evt.getStackedDrops().getXp() * xpBoost));
        for (ItemStack item : evt.getStackedDrops().getDrops())
            item.setAmount((int) (item.getAmount() * mobDropBoost));
    }

    private Feature mobStackingFeature;

    @EventHandler(priority = EventPriority.HIGH)
    public void onEntityDeath(EntityDeathEvent evt) throws InvocationTargetException, IllegalAccessException
    {
        if (this.raidOutpost.getOwner() == null) return;
        if (xpBoost == 1.0 && mobDropBoost == 1.0) return;

        // The mob-stacking feature is looked up once. When it is absent, this feature itself is
        // stored as a marker, so the lookup is not repeated on later deaths.
        if (mobStackingFeature == null)
        {
            Feature feature = FactionsKore.get().getFeature("mob-stacking");
            if (feature == null) mobStackingFeature = this;
            else mobStackingFeature = feature;
        }
        //Make sure stacked mobs aren't duplicated.
        if (mobStackingFeature != this && mobStackingFeature != null
                && mobStackingFeature.isOn() && isStackedEntity != null) {
            // isStackedEntity is invoked without a receiver, as a static method. Stacked entities
            // are left to onDeath, which scales the stacked totals.
            if ((Boolean) isStackedEntity.invoke(null, evt.getEntity()))
                return;
        }
        //id of the faction in the location.
        String faction = FactionsKore.getIntegration().getFactionsIdAt(evt.getEntity().getLocation());
        if (!faction.equals(raidOutpost.getOwner())) return;

        // Scaled and truncated the same way as in onDeath, so 10 xp with a boost of 1.5 gives 15.
        evt.setDroppedExp((int) (evt.getDroppedExp() * xpBoost));
        for (ItemStack item : evt.getDrops())
            item.setAmount((int) (item.getAmount() * mobDropBoost));
    }

    //Message to send when the rewards are waiting!
    @ConfigValue(name = "rewards-waiting-message") private String rewardsMessage;

    //Tell admins of the owning faction on join that rewards are waiting.
    @EventHandler public void onJoin(PlayerJoinEvent evt)
    {
        // Only members of the owning faction whose role value equals the admin role are told, and
        // only while queued claim rewards exist.
        if (!FactionsKore.getIntegration().hasFaction(evt.getPlayer())) return;
        String faction = FactionsKore.getIntegration().getPlayerFactionId(evt.getPlayer());

        if (raidOutpost.getOwner() == null || !raidOutpost.getOwner().equals(faction)) return;

        if (toExecute.isEmpty() || FactionsKore.getIntegration().getRole(evt.getPlayer()).getValue() != TranslatedRole.ADMIN.getValue()) return;
        evt.getPlayer().sendMessage(FactionsKore.c(rewardsMessage));
    }

}
