package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.Placeholder;
import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.event.RaidingOutpostAddClaimEvent;
import com.fenvalin.kore.event.RaidingOutpostClaimRewardEvent;
import com.fenvalin.kore.event.RaidingOutpostResetClaimsEvent;
import com.fenvalin.kore.event.StackedEntityDeathEvent;
import com.fenvalin.kore.integration.event.KPlayerLeaveEvent;
import com.fenvalin.kore.integration.shop.event.KoreShopSellItemEvent;
import com.fenvalin.kore.object.TranslatedRole;
import com.fenvalin.kore.routpost.RaidOutpost;
import com.fenvalin.kore.util.GuiBuilder;
import com.fenvalin.kore.util.ItemBuilder;
import com.fenvalin.kore.util.LocationUtil;
import com.fenvalin.kore.util.Pair;
import com.fenvalin.kore.util.StringUtil;
import com.fenvalin.kore.util.Wait;
import com.fenvalin.kore.util.XMaterial;
import com.fenvalin.nms.event.PreSpawnSpawnerEvent;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.BlockState;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

import de.tr7zw.kore.nbtapi.NBT;

public class RaidingOutpostFeature extends Feature
{
    private RaidOutpost raidOutpost;
    private Method isStackedEntity;
    
    @ConfigValue(name = "prevent-block-break-in-base-region", isDefault = true)
    private boolean preventBlockBreakInBaseRegion = false;
    @ConfigValue(name = "cant-break-blocks-in-base-region-message", isDefault = true)
    private String cantBreakBlocksInBaseRegionMessage = "&cYou can't break blocks in the raiding outpost base region.";
    @ConfigValue(name = "rtp-enabled", isDefault = true)
    private boolean rtpEnabled = true;
    @ConfigValue(name = "roles-can-claim-rewards", isDefault = true)
    private List<String> rolesCanClaimRewards = Lists.newArrayList("ADMIN");
    @ConfigValue(name = "reset-x-chunks-per-tick", isDefault = true)
    private int resetXChunksPerTick = 20;
    @ConfigValue(name = "world-clears-after-seconds")
    private int worldClearsAfterSeconds;
    @ConfigValue(name = "world-border-size", isDefault = true)
    private double worldBorderSize = 1500d;
    @ConfigValue(name = "allow-wither-raiding", isDefault = true)
    private boolean allowWitherRaiding = false;

    @ConfigValue(name = "enabled", path = "feature.info-gui")
    private boolean guiEnabled;
    @ConfigValue(name = "floor-y", isDefault = true)
    private int raidingOutpostFloorY = 64;
    @ConfigValue(name = "floor-material", isDefault = true)
    private String floorMaterial = "SANDSTONE";

    private List<String> potDisabledWorlds;

    @ConfigValue(name = "dont-start-raid-if-no-owner", isDefault = true)
    private boolean dontStartRaidIfNoOwner = true;

    @ConfigValue(name = "clear-essentials-homes-on-reset", isDefault = true)
    private boolean clearEssentialsHomesOnReset = false;

    @ConfigValue(name = "tp-start-warmup", isDefault = true)
    private String tpStartWarmup = "&eBeginning teleport warmup. Teleporting in &a{TIME} &eseconds! &cDon't move!";
    @ConfigValue(name = "cancel-moved-message", isDefault = true)
    private String cancelMovedMessage = "&cYou moved so the teleport was cancelled!";
    /**
     * Players in a warmup. Removal from this set cancels the pending teleport.
     */
    private Set<Player> toTeleport;
    /**
     * Latest warmup task id per player.
     */
    private final Map<Player, Integer> teleportTaskIds = new HashMap<>();
    @ConfigValue(name = "tp-warmup-ticks", isDefault = true)
    private int tpWarmupTicks = 100;

    @ConfigValue(name = "clear-after-capture")
    private boolean clearOnCapture;

    /**
     * Effect type mapped to its 0-based amplifier.
     */
    private Map<PotionEffectType, Integer> effects;
    private BukkitTask bukkitPotionTask;

    @ConfigValue(path = "feature.placeholder", name = "grace-timeleft-no-grace", isDefault = true)
    private String placeholderNoGrace = "No Grace";
    @ConfigValue(path = "feature.placeholder", name = "minutes-addition", isDefault = true)
    private String placeholderMinutes = " minutes";
    @ConfigValue(path = "feature.placeholder", name = "none", isDefault = true)
    private String placeholderNone = "None";
    @ConfigValue(path = "feature.placeholder", name = "no-raid", isDefault = true)
    private String placeholderNoRaid = "No Raid";
    @ConfigValue(path = "feature.placeholder", name = "no-raid-momentarily", isDefault = true)
    private String placeholderMomentarily = "Momentarily";

    private BukkitTask bukkitTask;
    private BukkitTask claimTask;
    private BukkitTask clearTask;
    private BukkitTask witherGCTask;

    /**
     * Various GUI elements.
     */
    private GuiBuilder guiBuilder;

    private List<RewardWrapper> rewardWrappers;
    
    private List<ClaimableReward> claimRewardWrappers;

    @ConfigValue(name = "no-rewards", path = "feature.messages", isDefault = true)
    private String noRewardsMessage = "&cThere are no rewards waiting for you!";
    @ConfigValue(name = "successfully-claimed-rewards", path = "feature.messages", isDefault = true)
    private String successfullyClaimedRewards = "&aSuccessfully claimed your rewards!";

    @ConfigValue(name = "set-owner", path = "feature.messages", isDefault = true)
    public String setOwnerMessage = "&aSet the owner of the raiding outpost to &c{FACTION}&a!";
    @ConfigValue(name = "currently-resetting", path = "feature.messages", isDefault = true)
    public String currentlyResettingMessage = "&cThe raiding outpost world is currently resetting!";
    @ConfigValue(name = "on-grace-message", path = "feature.messages", isDefault = true)
    private String onGraceMessage = "&cThe raid outpost is currently on grace for another {TIME} minutes!";
    @ConfigValue(name = "cant-claim-owner-message", path = "feature.messages", isDefault = true)
    private String cantClaimOwner = "&cYou can't claim here because you own the raiding outpost!";
    @ConfigValue(name = "cant-claim-max-claims-message", path = "feature.messages", isDefault = true)
    private String cantClaimMaxClaims = "&cYou are only allowed {MAX_CLAIMS} in the raid world!";
    @ConfigValue(name = "start-resetting", path = "feature.messages", isDefault = true)
    public String startResettingMessage = "&aResetting the raiding outpost world...";
    @ConfigValue(name = "finish-resetting", path = "feature.messages", isDefault = true)
    public String finishResettingMessage = "&aDone resetting!";
    @ConfigValue(name = "reset-ownership", path = "feature.messages", isDefault = true)
    public String resetOwnershipMessage = "&aSuccessfully reset raiding outpost ownership!";
    @ConfigValue(name = "claim-no-faction", path = "feature.messages", isDefault = true)
    public String claimNoFaction = "&cYou must have a faction to use this!";
    @ConfigValue(name = "claim-not-owner", path = "feature.messages", isDefault = true)
    public String claimNotOwner = "&cYou must own the raiding outpost to use this command!";
    @ConfigValue(name = "claim-not-leader", path = "feature.messages", isDefault = true)
    public String claimNotLeader = "&cYou must be leader to claim the raiding outpost rewards!";
    @ConfigValue(name = "grace-set", path = "feature.messages", isDefault = true)
    private String graceSetMessage = "&aSet the raiding outpost's grace to {MINUTES} minutes!";

    @ConfigValue(name = "sell-boost-message", isDefault = true)
    private String sellBoostMessage = "&7&oBoosted {BOOST}x";

    /**
     * Minutes until the next claim reward. It is -1 until the claim task first runs and 100000
     * when no claim rewards exist.
     */
    private int minTimeTilNextReward = -1;

    @ConfigValue(name = "clear-every-x-hours", path = "feature.clear-claims-interval")
    private int clearHourInterval;
    @ConfigValue(name = "push-back-time-minutes", path = "feature.clear-claims-interval")
    private int pushBackTime;
    @ConfigValue(name = "push-back-message", path = "feature.clear-claims-interval")
    private String pushBackMessage;
    @ConfigValue(name = "clear-claims-message", path = "feature.clear-claims-interval")
    private String clearClaimsMessage;

    @ConfigValue(name = "owner-tp-location", isDefault = true)
    private String ownerTPLoader = "0:256:0:raidworld";
    public Location ownerTPLocation;

    @ConfigValue(name = "allow-owning-faction-to-claim", isDefault = true)
    private boolean allowOwningFactionToClaim = true;

    /**
     * On a capture, what should be executed.
     */
    @ConfigValue(name = "on-capture", path = "feature.reward")
    public List<String> rewardCmds;

    @ConfigValue(name = "spawner-boost", path = "feature.reward")
    public double spawnerBoost;
    @ConfigValue(name = "mob-drop-boost", path = "feature.reward")
    public double mobDropBoost;
    @ConfigValue(name = "xp-boost", path = "feature.reward")
    public double xpBoost;
    @ConfigValue(name = "shop-boost", path = "feature.reward")
    public double shopSellBoost;
    @ConfigValue(name = "prevent-shop-sell-over-buy", path = "feature.reward")
    public boolean preventShopSellOverBuy;

    @ConfigValue(name = "rewards-waiting-message")
    private String rewardsMessage;

    /**
     * Null until first looked up. Set to this feature when no mob-stacking feature exists.
     */
    private Feature mobStackingFeature;

    /**
     * Players who placed a wither skull or soul sand since the last tick.
     */
    private Set<Player> eligibleWitherPlayers;
    
    public RaidingOutpostFeature(Plugin plugin, String name, String description, String basePermDesc,
            String adminPermDesc) {
        super(plugin, name, description, basePermDesc, adminPermDesc);

        setDataFolder();
        setDefaultState(false);
        
        this.addPlaceholder(new Placeholder(this, "current_owner", "Gives the current owner of the raiding outpost"));
        this.addPlaceholder(new Placeholder(this, "grace_timeleft", "The time left on the raiding outpost's grace"));
        this.addPlaceholder(new Placeholder(this, "raiding_faction", "Returns the faction who is raiding the outpost"));
        this.addPlaceholder(new Placeholder(this, "raiding_timeleft", "Returns the current raid's time left"));
        this.addPlaceholder(new Placeholder(this, "next_reward", "Returns the minutes until the next reward to go to /routpost claim"));
        this.addPlaceholder(new Placeholder(this, "is_gui_active", "Returns whether or not the GUI is enabled"));
        this.addPlaceholder(new Placeholder(this, "held_length", "Time the current faction has held the outpost"));
        this.addPlaceholder(new Placeholder(this, "on_grace", "Returns whether or not the faction is on the grace time"));
        this.addPlaceholder(new Placeholder(this, "being_raided", "Returns whether or not the faction is being raided"));
    }

    /**
     * Names in roles-can-claim-rewards must match TranslatedRole constants exactly. An unknown
     * name makes valueOf throw IllegalArgumentException.
     */
    public List<Integer> getCanClaimRewards() {
        List<Integer> toReturn = new ArrayList<>();
        rolesCanClaimRewards.forEach(str -> {
            toReturn.add(TranslatedRole.valueOf(str).getValue());
        });
        return toReturn;
    }

    public boolean isGuiEnabled() {
        return guiEnabled;
    }

    @Override
    public void onDisable() {
        if (!cancelTask(bukkitTask)) {
            return;
        }
        cancelTask(clearTask);
        cancelTask(claimTask);
        cancelTask(bukkitPotionTask);

        // Only countdowns are saved here. Commands already queued under unclaimed-commands stay in
        // the data config.
        List<String> pendingCommands = Lists.newArrayList();

        for (ClaimableReward wrapper : claimRewardWrappers) {
            // Raw command rewards have no id and can't be saved.
            if (wrapper.getId() == null)
                continue;
            // Saved as "minutesLeft:id", the format onEnable reads back.
            pendingCommands.add(String.format("%s:%s", wrapper.getTimeLeft(), wrapper.id));
        }

        Config dataConfig = getDataConfig("routpost");
        dataConfig.set("pending-commands", pendingCommands);
        dataConfig.saveConfig();

        if (raidOutpost != null) {
            HandlerList.unregisterAll(raidOutpost);
            raidOutpost.shutdown();
            if (this.raidOutpost.getOwner() == null || effects.isEmpty())
                return;
            // Max health is set directly on the player, so it is put back to 20 when the boost
            // stops. This is only done when HEALTH_BOOST is configured.
            if (!effects.containsKey(PotionEffectType.HEALTH_BOOST))
                return;
            for (Player player : FactionsKore.getIntegration().getOnlineMembers(this.raidOutpost.getOwner()))
                player.setMaxHealth(20);
        }
    }

    @Override
    public void onEnable() {
        if (spawnerBoost <= 0)
            spawnerBoost = 1d;

        eligibleWitherPlayers = new HashSet<>();
        // The set is emptied every tick. A skull or soul sand placement therefore only marks a
        // player for a wither that spawns before the next scheduler tick.
        this.witherGCTask = Bukkit.getScheduler().runTaskTimer(getPlugin(), () -> eligibleWitherPlayers.clear(), 0L, 1L);

        Wait.wait(() -> {
            try {
                this.raidOutpost = new RaidOutpost(this.getConfig(), hasDataOn("routpost") ? this.getDataConfig("routpost") : this.createDataConfig("routpost"), this);
            } catch (IllegalArgumentException exc) {
                exc.printStackTrace();
                Bukkit.getLogger().info("[FactionsKore] - There was an error setting up the raiding outpost! Make sure the raiding outpost world and all of the locations in raiding-outpost.yml are set properly!");
                // Listeners are removed before disabling so a half-built outpost stops receiving
                // events.
                if (this.raidOutpost != null)
                    HandlerList.unregisterAll(this.raidOutpost);
                this.disable();
                return;
            } catch (Throwable exc) {
                exc.printStackTrace();
                Bukkit.getLogger().info("[FactionsKore] - There was an error setting up the raiding outpost!");
                if (this.raidOutpost != null)
                    HandlerList.unregisterAll(this.raidOutpost);
                this.disable();
                return;
            }
            this.toTeleport = new HashSet<>();
            this.ownerTPLocation = LocationUtil.parseToLocation(this.ownerTPLoader);
            this.guiBuilder = new GuiBuilder("feature.info-gui", this.getConfig(), true);
            this.rewardWrappers = new ArrayList<>();
            this.claimRewardWrappers = new ArrayList<>();

            if (this.getConfig().contains("feature.reward.passive-commands")) {
                for (String string : this.getConfig().getStringList("feature.reward.passive-commands")) {
                    // Entries have the form "minutes:command". The split only checks that a colon
                    // exists. The command is everything after the first colon, so it may hold
                    // colons itself. Worked: "60:eco give {FACTION_LEADER} 100" gives 60 and "eco
                    // give {FACTION_LEADER} 100". The prefix must be an integer.
                    String[] split = string.split(":");
                    if (split.length < 2)
                        continue;

                    int time = Integer.parseInt(split[0]);
                    int indexSubString = -1;
                    for (int z = 0; z < string.length(); z++) {
                        if (string.charAt(z) == ':') {
                            indexSubString = z;
                            break;
                        }
                    }

                    // An entry that ends at its first colon has no command and is skipped.
                    if (indexSubString == -1 || (indexSubString + 1) == string.length())
                        continue;

                    String substring = string.substring(indexSubString + 1);

                    this.rewardWrappers.add(new RewardWrapper(time, substring));
                }
            }

            // When claim-reward-commands is a plain list it is copied under .commands, so the code
            // below reads one layout. With neither present, an empty list is written.
            if (!this.getConfig().contains("feature.reward.claim-reward-commands.commands")) {
                this.getConfig().set("feature.reward.claim-reward-commands.commands", this.getConfig().getStringList("feature.reward.claim-reward-commands"));
            }

            if (this.getConfig().contains("feature.reward.claim-reward-commands.commands")) {
                Map<String, Integer> savedTimes = Maps.newHashMap();

                Config dataConfig = getDataConfig("routpost");
                if (dataConfig.contains("pending-commands")) {
                    // Entries have the form "minutesLeft:id", as written by onDisable. Ids no
                    // longer defined under rewards are dropped.
                    for (String string : dataConfig.getStringList("pending-commands")) {
                        String[] split = string.split(":");
                        int timeRemaining = Integer.parseInt(split[0]);
                        String id = split[1];
                        if (!this.getConfig().contains("feature.reward.claim-reward-commands.rewards." + id))
                            continue;
                        savedTimes.put(id, timeRemaining);
                    }

                    // Removed once read, so saved countdowns are restored only on this enable.
                    dataConfig.removeKey("pending-commands");
                    dataConfig.saveConfig();
                }

                for (String string : this.getConfig().getStringList("feature.reward.claim-reward-commands.commands")) {
                    String[] split = string.split(":");
                    if (split.length < 2)
                        continue;

                    int time = Integer.parseInt(split[0]);
                    int indexSubString = -1;
                    for (int z = 0; z < string.length(); z++) {
                        if (string.charAt(z) == ':') {
                            indexSubString = z;
                            break;
                        }
                    }

                    if (indexSubString == -1 || (indexSubString + 1) == string.length())
                        continue;

                    String substring = string.substring(indexSubString + 1);

                    String key = substring;
                    List<String> commands;
                    // The text after the colon is a reward id when a list with that name exists
                    // under rewards. Otherwise it is one raw command with a null id, and its
                    // countdown is not saved across restarts.
                    if (!this
                            .getConfig()
                            .contains(
                                    "feature.reward.claim-reward-commands.rewards." + substring)) {
                        key = null;
                        commands = Lists.newArrayList(substring);

                        Bukkit.getLogger().info(String.format(
                                "[%s] Using raw command %s for claim-reward in raiding-outpost, saving pending commands is disabled! (Save old config and reset to see new syntax!)",
                                getPlugin().getName(), substring));
                    } else {
                        commands =
                                this
                                        .getConfig()
                                        .getStringList(
                                                "feature.reward.claim-reward-commands.rewards."
                                                        + substring);
                    }

                    ClaimableReward claimableReward =
                            new ClaimableReward(time, key, commands);
                    // Restores the countdown saved at the last shutdown so a restart does not
                    // start it over.
                    if (key != null && savedTimes.containsKey(key))
                        claimableReward.setTimeLeft(savedTimes.get(key));
                    this.claimRewardWrappers.add(claimableReward);
                }
            }

            Wait.wait(() -> {
                try {
                    Class<?> mobStackingFeature = Class.forName("com.fenvalin.kore.expansionstacker.features.MobStackingFeature");
                    this.isStackedEntity = mobStackingFeature.getDeclaredMethod("isStackedEntity", LivingEntity.class);
                } catch (ClassNotFoundException | NoSuchMethodException ignored) {

                }
            });

            this.runRewards();
            this.runClaimRewards();
            this.runClearer();

            this.effects = new HashMap<>();
            this.potDisabledWorlds = new ArrayList<>();
            if (this.getConfig().contains("feature.reward.pot-effects")) {
                for (String potion : this.getConfig().getConfigurationSection("feature.reward.pot-effects").getKeys(false)) {
                    PotionEffectType potionEffectType = PotionEffectType.getByName(potion);
                    if (potionEffectType == null)
                        continue;
                    // The config gives a 1-based level, stored here as a 0-based amplifier. Level
                    // 2 is amplifier 1. A level of 0 or below gives a negative amplifier, which
                    // the potion task raises to 0 for normal effects.
                    this.effects.put(potionEffectType, this.getConfig().getInt("feature.reward.pot-effects." + potion) - 1);
                }
                if (this.getConfig().contains("feature.reward.pot-effects-disabled-worlds"))
                    this.potDisabledWorlds = this.getConfig().getStringList("feature.reward.pot-effects-disabled-worlds");

            }
            this.runPotionGiver();
        });
    }

    /**
     * Admins go straight to the owner location with no warmup. Others wait tpWarmupTicks: members
     * of the owning faction go to ownerTPLocation and everyone else goes to the outpost's tp
     * location. A player without a faction never matches the owner.
     */
    public void startPlayerTP(Player player) {
        String id = FactionsKore.getIntegration().getPlayerFactionId(player);

        if (this.hasAdminPermission(player)) {
            player.teleport(ownerTPLocation);
            return;
        }

        final Location teleportLocation;
        if (this.raidOutpost.getOwner() == null || !this.raidOutpost.getOwner().equals(id)) {
            teleportLocation = this.raidOutpost.getTpLocation();
        } else {
            teleportLocation = this.ownerTPLocation;
        }

        this.toTeleport.add(player);
        // Shown in whole seconds: 100 ticks shows 5, and 30 ticks shows 1.
        this.msg(player, tpStartWarmup, "TIME", this.tpWarmupTicks / 20);
        teleportTaskIds.put(player, new BukkitRunnable() {
            public void run() {
                // Each new warmup for the same player overwrites the stored task id. An older
                // pending task then sees a different id and exits, so only the most recent warmup
                // can teleport.
                if (!Integer.valueOf(getTaskId()).equals(teleportTaskIds.get(player)))
                    return;
                teleportTaskIds.remove(player);
                // Moving, taking damage or quitting removes the player from toTeleport but leaves
                // the task scheduled. The task still runs, clears its own id and stops here
                // without teleporting.
                if (!toTeleport.contains(player))
                    return;
                toTeleport.remove(player);
                player.teleport(teleportLocation);
            }
        }.runTaskLater(this.getPlugin(), this.tpWarmupTicks).getTaskId());
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        // Only a change of block position counts. Turning the head or moving within one block does
        // not cancel.
        if (event.getTo().getBlockX() == event.getFrom().getBlockX() && event.getTo().getBlockY() == event.getFrom().getBlockY() && event.getTo().getBlockZ() == event.getFrom().getBlockZ())
            return;

        if (this.toTeleport.contains(event.getPlayer())) {
            this.msg(event.getPlayer(), this.cancelMovedMessage);
            this.toTeleport.remove(event.getPlayer());
        }
    }

    @EventHandler
    public void onMove(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player))
            return;

        Player player = (Player) event.getEntity();

        if (this.toTeleport.contains(player)) {
            this.msg(player, this.cancelMovedMessage);
            this.toTeleport.remove(player);
        }
    }

    @EventHandler
    public void onLeave(KPlayerLeaveEvent event) {
        // Same reset as on quit: a member leaving the owning faction stops getting the boost.
        if (this.effects.isEmpty() || this.raidOutpost.getOwner() == null)
            return;
        if (!this.raidOutpost.getOwner().equals(event.getFaction()))
            return;
        if (!effects.containsKey(PotionEffectType.HEALTH_BOOST))
            return;

        // The event carries the player's UUID as a string. Offline players are skipped.
        Player player = Bukkit.getPlayer(UUID.fromString(event.getPlayer()));
        if (player == null || !player.isOnline())
            return;
        player.setMaxHealth(20);
    }

    public boolean isClearOnCapture() {
        return clearOnCapture;
    }

    private void runPotionGiver() {
        this.bukkitPotionTask = new BukkitRunnable() {
            public void run() {
                if (RaidingOutpostFeature.this.raidOutpost.getOwner() == null)
                    return;
                for (Player player : FactionsKore.getIntegration().getOnlineMembers(RaidingOutpostFeature.this.raidOutpost.getOwner())) {
                    for (PotionEffectType potionEffectType : RaidingOutpostFeature.this.effects.keySet()) {
                        int amplifier = RaidingOutpostFeature.this.effects.get(potionEffectType);
                        if (potionEffectType.equals(PotionEffectType.HEALTH_BOOST)) {
                            if (potDisabledWorlds.contains(player.getWorld().getName())) {
                                // In a disabled world the owner's max health goes back to the
                                // default 20.
                                player.setMaxHealth(20);
                                continue;
                            }

                            // Worked: amplifier 1 gives 20 + 2 × 4 = 28 max health. Health boost
                            // is applied as max health rather than as a potion effect.
                            player.setMaxHealth(20d + ((amplifier + 1) * 4));
                            continue;
                        }

                        if (potDisabledWorlds.contains(player.getWorld().getName()))
                            continue;

                        // An existing effect with a higher amplifier is left alone; an equal or
                        // lower one is replaced.
                        if (player.hasPotionEffect(potionEffectType)) {
                            for (PotionEffect potionEffect : player.getActivePotionEffects()) {
                                if (potionEffect.getType().equals(potionEffectType)) {
                                    if (potionEffect.getAmplifier() > amplifier)
                                        break;

                                    // The force flag replaces the running effect. The 300-tick (15
                                    // s) duration is renewed every 40 ticks (2 s), so the effect
                                    // does not lapse while the faction owns the outpost.
                                    player
                                            .addPotionEffect(
                                                    new PotionEffect(potionEffectType, 300, Math.max(amplifier, 0)), true);
                                    break;
                                }
                            }
                            continue;
                        }
                        player.addPotionEffect(new PotionEffect(potionEffectType, 300, Math.max(amplifier, 0)));
                    }
                }
            }
        }.runTaskTimer(this.getPlugin(), 0l, 40l);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Removed before the faction checks, so a pending warmup is dropped for every quitting
        // player.
        toTeleport.remove(e.getPlayer());

        if (!FactionsKore.getIntegration().hasFaction(e.getPlayer()))
            return;
        String id = FactionsKore.getIntegration().getPlayerFactionId(e.getPlayer());
        if (this.raidOutpost.getOwner() == null || this.effects.isEmpty())
            return;
        if (!effects.containsKey(PotionEffectType.HEALTH_BOOST))
            return;
        // Quitting members of the owning faction get their max health reset to 20.
        if (id.equals(this.raidOutpost.getOwner()))
            e.getPlayer().setMaxHealth(20);
    }

    public void openInventory(Player player) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("CURRENT_OWNER",
                FactionsKore.getIntegration().getTagFromId(this.raidOutpost.getOwner()));
        placeholders
                .put(
                        "GRACE_TIMELEFT",
                        this.raidOutpost.getGraceTime() > 0 ? this.raidOutpost.getGraceTime() + " minutes"
                                : "No Grace");
        placeholders
                .put(
                        "RAIDING_FACTION",
                        this.raidOutpost.getRaid() != null
                                && this.raidOutpost.getRaid().getTimeLeft() > 0 ? FactionsKore.getIntegration().getTagFromId(
                                this.raidOutpost.getRaid().getFaction())
                                : "None");
        placeholders
                .put(
                        "RAIDING_TIMELEFT",
                        this.raidOutpost.getRaid() != null
                                && this.raidOutpost.getRaid().getTimeLeft() > 0 ? this.raidOutpost
                                .getRaid()
                                .getTimeLeft() + " minutes" : "No Raid");
        placeholders.put("NEXT_REWARD",
                StringUtil.timeFormattedNoSeconds(this.minTimeTilNextReward, true));

        int secondsUntilClaimClear = this.getSecondsUntilClaimClear();
        placeholders.put("CLEAR_CLAIMS_TIMELEFT", secondsUntilClaimClear == 0 ? "Momentarily"
                : StringUtil.timeFormatted(secondsUntilClaimClear, true));

        if (this.raidOutpost.getOwner() != null) {
            // Seconds since capture; 90,000 ms gives 90.
            placeholders
                    .put(
                            "HELD_LENGTH",
                            StringUtil
                                    .timeFormattedOptionalSeconds((int) ((System.currentTimeMillis() - this.raidOutpost.getLastCapturedAt()) / 1000)));
        } else {
            placeholders.put("HELD_LENGTH", "0s");
        }

        for (ItemBuilder itemBuilder : this.guiBuilder.getItemBuilders()) {
            itemBuilder.placeholderMap(placeholders);
        }

        this.guiBuilder.updateInventory();

        player.openInventory(this.guiBuilder.getBuiltInventory());
    }

    /**
     * Seconds until the stored claim clear, never negative. It needs to-clear-at-millis, which the
     * clearer task writes on its first run.
     */
    public int getSecondsUntilClaimClear() {
        // Both values are turned into whole seconds before subtracting. Worked: a deadline
        // 3,600,000 ms ahead gives 3600.
        long routpost =
                Long.parseLong(this.getDataConfig("routpost").getString("to-clear-at-millis")) / 1000l
                        - System.currentTimeMillis() / 1000l;
        return (int) (routpost < 0 ? 0 : routpost);
    }

    @Override
    public String onPlaceholderRequest(Player player, String params) {
        // Before setup finishes, every placeholder is empty.
        if (this.raidOutpost == null)
            return "";
        // Lowercased, so params match regardless of case.
        switch (params.toLowerCase()) {
            case "being_raided":
                return this.raidOutpost.isBeingRaided() ? "true" : "false";
            case "on_grace":
                return this.raidOutpost.getGraceTime() > 0 ? "true" : "false";
            case "is_gui_active":
                return StringUtil.capitalize(String.valueOf(this.isGuiEnabled()));
            case "current_owner": {
                if (this.raidOutpost.getOwner() == null)
                    return "None";
                return FactionsKore.getIntegration().getTagFromId(this.raidOutpost.getOwner());
            }
            case "grace_timeleft":
                return this.raidOutpost.getGraceTime() > 0 ? this.raidOutpost.getGraceTime()
                        + this.placeholderMinutes : this.placeholderNoGrace;
            case "raiding_faction":
                return this.raidOutpost.getRaid() != null ? FactionsKore.getIntegration().getTagFromId(
                        this.raidOutpost.getRaid().getFaction()) : this.placeholderNone;
            case "raiding_timeleft":
                return this.raidOutpost.getRaid() != null ? this.raidOutpost.getRaid().getTimeLeft()
                        + this.placeholderMinutes : this.placeholderNoRaid;
            case "clear_claims_timeleft":
                int secondsUntilClaimClear = this.getSecondsUntilClaimClear();
                return secondsUntilClaimClear == 0 ? this.placeholderMomentarily
                        : StringUtil.timeFormatted(secondsUntilClaimClear, true);
            case "held_length": {
                if (this.raidOutpost.getOwner() == null)
                    return "0s";

                // Minutes here, while the GUI shows seconds. Held for 90 minutes gives 5,400,000
                // ms / 60000 = 90.
                int time =
                        (int) ((System.currentTimeMillis() - this.raidOutpost.getLastCapturedAt()) / 60000);
                return StringUtil.timeFormattedNoSeconds(time, true);
            }
            case "next_reward":
                return StringUtil.timeFormattedNoSeconds(this.minTimeTilNextReward, true);
        }

        if (params.contains("top_control_time_")) {
            Integer.parseInt(params.replace("top_control_time_", ""));
        }

        return "";
    }

    /**
     * Runs the faction's stored claim commands as console, with {FACTION}, {FACTION_LEADER} and
     * {PLAYER} filled in. Does nothing for a player without a faction.
     */
    public void executeCommands(Player player) {
        String playerFactionID = FactionsKore.getIntegration().getPlayerFactionId(player);
        if (playerFactionID == null)
            return;

        Config routpost = this.getDataConfig("routpost");

        List<String> commandsForPlayer =
                routpost.getStringList("unclaimed-commands." + playerFactionID);
        if (commandsForPlayer.isEmpty()) {
            this.msg(player, this.noRewardsMessage);
            return;
        }

        RaidingOutpostClaimRewardEvent rewardEvent =
                new RaidingOutpostClaimRewardEvent(player, new ArrayList<>(commandsForPlayer));
        Bukkit.getPluginManager().callEvent(rewardEvent);

        if (rewardEvent.isCancelled())
            return;

        OfflinePlayer offlineLeader = FactionsKore.getIntegration().getOfflineLeader(playerFactionID);
        // With no known leader, {FACTION_LEADER} becomes the claiming player's name.
        String ownerName = (offlineLeader == null ? player.getName() : offlineLeader.getName());

        for (String string : rewardEvent.getCommandsToExecute()) {
            Bukkit.getLogger().info(
                    String.format("Player %s claimed command %s for faction %s for the raiding outpost.", player
                                    .getName(), string,
                            FactionsKore.getIntegration().getTagFromId(playerFactionID)));
            Bukkit
                    .dispatchCommand(
                            Bukkit.getConsoleSender(),
                            string
                                    .replace(
                                            "{FACTION}",
                                            FactionsKore.getIntegration().getTagFromId(
                                                    playerFactionID)).replace("{FACTION_LEADER}",
                                    ownerName).replace("{PLAYER}", player.getName()));
        }

        // The whole stored list is removed, including commands a listener took out of the execute
        // list.
        routpost.removeKey("unclaimed-commands." + playerFactionID);

        routpost.saveConfig();

        this.msg(player, this.successfullyClaimedRewards);
    }


    /**
     * Passive rewards count down once a minute while the outpost has an owner. Each one runs its
     * command as console when it reaches zero.
     */
    private void runRewards() {
        this.bukkitTask = new BukkitRunnable() {
            public void run() {
                // With no owner all countdowns go back to full, so a new owner always waits the
                // whole interval.
                if (RaidingOutpostFeature.this.raidOutpost.getOwner() == null) {
                    for (RewardWrapper rewardWrapper : RaidingOutpostFeature.this.rewardWrappers) {
                        rewardWrapper.resetTime();
                    }
                    
                    return;
                }
                List<Pair<String, RewardWrapper>> tuples = new ArrayList<>();
                for (RewardWrapper wrapper : RaidingOutpostFeature.this.rewardWrappers) {
                    int timeLeft = wrapper.getTimeLeft();
                    // A wrapper at 1 becomes due on this run, so a time of N fires N minutes after
                    // the countdown starts.
                    if (--timeLeft > 0) {
                        wrapper.setTimeLeft(timeLeft);
                        continue;
                    }
                    tuples.add(new Pair<>(wrapper.getCommand(), wrapper));
                }

                if (tuples.isEmpty())
                    return;

                OfflinePlayer offlinePlayer = FactionsKore.getIntegration().getOfflineLeader(RaidingOutpostFeature.this.raidOutpost.getOwner());
                // Without a leader the due rewards are neither reset nor run. They stay due and
                // are tried again next minute.
                if (offlinePlayer == null) {
                    return;
                }

                for (Pair<String, RewardWrapper> tuple : tuples) {
                    tuple.getB().resetTime();
                    // {ALL_ONLINE} runs the command once per online member of the owning faction,
                    // with that member's name put in.
                    if (tuple.getA().contains("{ALL_ONLINE}")) {
                        for (Player player : FactionsKore.getIntegration().getOnlineMembers(RaidingOutpostFeature.this.raidOutpost.getOwner())) {
                            Bukkit
                                    .dispatchCommand(
                                            Bukkit.getConsoleSender(),
                                            tuple
                                                    .getA()
                                                    .replace(
                                                            "{FACTION}",
                                                            FactionsKore.getIntegration().getTagFromId(
                                                                    RaidingOutpostFeature.this.raidOutpost.getOwner()))
                                                    .replace("{FACTION_LEADER}",
                                                            offlinePlayer.getName()).replace("{ALL_ONLINE}", player.getName()));
                        }
                        continue;
                    }

                    Bukkit
                            .dispatchCommand(
                                    Bukkit.getConsoleSender(),
                                    tuple
                                            .getA()
                                            .replace(
                                                    "{FACTION}",
                                                    FactionsKore.getIntegration().getTagFromId(
                                                            RaidingOutpostFeature.this.raidOutpost.getOwner()))
                                            .replace("{FACTION_LEADER}",
                                                    offlinePlayer.getName()));
                }

            }
        }.runTaskTimer(this.getPlugin(), 1200L, 1200L);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSellItem(KoreShopSellItemEvent event) {
        if (event.getSellAmount() <= 0)
            return;
        // A boost of exactly 1 changes nothing, so no message is sent.
        if (this.shopSellBoost == 1d)
            return;
        Player player = event.getPlayer();
        if (!FactionsKore.getIntegration().hasFaction(player))
            return;
        String factionID = FactionsKore.getIntegration().getPlayerFactionId(player);
        if (!factionID.equals(this.getOutpost().getOwner()))
            return;

        // Worked: a price of 10 with a boost of 1.5 becomes 15. With a buy price of 12 and the cap
        // on, it becomes 12. A buy price of 0 or less means no cap.
        double price = event.getPrice() * this.shopSellBoost;

        // Determine buy price and restrict price to it if feature is enabled.
        ItemStack soldItem = event.getSoldItem();
        // The amount is set to the number sold so the buy price covers the same quantity as the
        // sell price.
        soldItem.setAmount(event.getSellAmount());
        double buyPrice = FactionsKore.get().getShopProvider().getItemStackBuyPrice(soldItem);
        if (this.preventShopSellOverBuy && (price >= buyPrice) && buyPrice > 0)
            price = buyPrice;

        // Set the event price.
        event.setPrice(price);
        msg(player, sellBoostMessage, "BOOST", NumberFormat.getNumberInstance().format(this.shopSellBoost));
    }

    private void runClaimRewards() {
        this.claimTask = new BukkitRunnable() {
            public void run() {
                if (RaidingOutpostFeature.this.raidOutpost.getOwner() == null) {
                    // 100000 is the value left when no claim rewards exist.
                    int minTimeLeft = 100000;
                    for (ClaimableReward rewardWrapper : RaidingOutpostFeature.this.claimRewardWrappers) {
                        rewardWrapper.resetTime();
                        if (rewardWrapper.getTimeLeft() < minTimeLeft)
                            minTimeLeft = rewardWrapper.getTimeLeft();
                    }

                    RaidingOutpostFeature.this.minTimeTilNextReward = minTimeLeft;
                    return;
                }
                List<Pair<List<String>, ClaimableReward>> tuples = new ArrayList<>();
                int minTimeLeft = 100000;
                for (ClaimableReward wrapper : RaidingOutpostFeature.this.claimRewardWrappers) {
                    int timeLeft = wrapper.getTimeLeft();
                    if (--timeLeft > 0) {
                        wrapper.setTimeLeft(timeLeft);
                        if (timeLeft < minTimeLeft)
                            minTimeLeft = timeLeft;
                        continue;
                    }
                    tuples.add(new Pair<>(wrapper.getCommands(), wrapper));
                    // A due reward is about to be reset to its full time, so its full time counts
                    // toward the next-reward minimum.
                    if (wrapper.getMaxTimeLeft() < minTimeLeft)
                        minTimeLeft = wrapper.getMaxTimeLeft();
                }

                RaidingOutpostFeature.this.minTimeTilNextReward = minTimeLeft;

                if (tuples.isEmpty())
                    return;

                Config config = RaidingOutpostFeature.this.getDataConfig("routpost");
                // Stored under the owner's faction id. executeCommands and onJoin read the same
                // key.
                List<String> unclaimed =
                        config.getStringList("unclaimed-commands."
                                + RaidingOutpostFeature.this.getOutpost().getOwner());

                for (Pair<List<String>, ClaimableReward> tuple : tuples) {
                    tuple.getB().resetTime();

                    List<String> toAdd = tuple.getA();
                    RaidingOutpostAddClaimEvent event =
                            new RaidingOutpostAddClaimEvent(toAdd, RaidingOutpostFeature.this);
                    Bukkit.getPluginManager().callEvent(event);
                    // Commands are appended to the faction's stored list. Unclaimed rewards stack
                    // up, and the same command can appear many times. The event's result is not
                    // checked.
                    unclaimed.addAll(toAdd);
                }

                config.set(
                        "unclaimed-commands." + RaidingOutpostFeature.this.getOutpost().getOwner(),
                        unclaimed);
                config.saveConfig();
            }
        }.runTaskTimer(this.getPlugin(), 0L, 1200L);
    }

    private void runClearer() {
        this.clearTask = new BukkitRunnable() {
            public void run() {
                Config dataConfig = RaidingOutpostFeature.this.getDataConfig("routpost");
                // The first run only sets the deadline. getSecondsUntilClaimClear relies on this
                // key existing afterwards.
                if (!dataConfig.contains("to-clear-at-millis")) {
                    dataConfig.set("to-clear-at-millis", System.currentTimeMillis()
                            + RaidingOutpostFeature.this.clearHourInterval * 3600000l);
                    dataConfig.saveConfig();
                    return;
                }

                long toClearAt = Long.parseLong(dataConfig.getString("to-clear-at-millis"));
                if (System.currentTimeMillis() > toClearAt) {
                    // Claims are never cleared during a raid. The deadline moves pushBackTime
                    // minutes ahead and is checked again.
                    if (RaidingOutpostFeature.this.raidOutpost.getRaid() != null) {
                        dataConfig.set("to-clear-at-millis", System.currentTimeMillis()
                                + RaidingOutpostFeature.this.pushBackTime * 60000l);
                        dataConfig.saveConfig();
                        RaidingOutpostFeature.this.broadcast(RaidingOutpostFeature.this.pushBackMessage);
                        return;
                    }

                    RaidingOutpostResetClaimsEvent event = new RaidingOutpostResetClaimsEvent();
                    Bukkit.getPluginManager().callEvent(event);
                    if (event.isCancelled())
                    {
                        // A cancelled event with a positive new expiry moves the deadline. Without
                        // one, the past deadline stays and the event fires again on the next run,
                        // 10 seconds later.
                        if (event.getNewExpiryTimeMs() > 0)
                        {
                            dataConfig.set("to-clear-at-millis", event.getNewExpiryTimeMs());
                            dataConfig.saveConfig();
                        }
                        return;
                    }

                    RaidingOutpostFeature.this.raidOutpost.expelPlayers();
                    RaidingOutpostFeature.this.raidOutpost.resetClaims();
                    RaidingOutpostFeature.this.broadcast(RaidingOutpostFeature.this.clearClaimsMessage);

                    // A listener may set the next deadline even without cancelling. Otherwise the
                    // full interval starts from now.
                    long newTime = event.getNewExpiryTimeMs() > 0 ? event.getNewExpiryTimeMs() : System.currentTimeMillis() + RaidingOutpostFeature.this.clearHourInterval * 3600000l;
                    dataConfig.set("to-clear-at-millis", newTime);
                    dataConfig.saveConfig();
                }
            }
        }.runTaskTimer(this.getPlugin(), 0L, 200L);
    }

    public boolean isAllowOwningFactionToClaim() {
        return allowOwningFactionToClaim;
    }

    /**
     * Runs the on-capture commands for the new owner and restarts every passive and claim
     * countdown. Without a leader, {FACTION_LEADER} becomes "$UNKNOWN".
     */
    public void executeOnClaim(String id) {
        OfflinePlayer offlinePlayer = FactionsKore.getIntegration().getOfflineLeader(id);
        for (String string : rewardCmds) {
            if (offlinePlayer == null)
                Bukkit.getLogger().info(String.format("[%s] - Couldn't find a faction leader for faction %s!", FactionsKore.get().getName(), FactionsKore.getIntegration().getTagFromId(id)));
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), string
                    .replace("{FACTION}", FactionsKore.getIntegration().getTagFromId(id))
                    .replace("{FACTION_LEADER}", offlinePlayer == null ? "$UNKNOWN" : offlinePlayer.getName()));
        }

        for (RewardWrapper wrapper : this.rewardWrappers) {
            wrapper.resetTime();
        }

        for (ClaimableReward wrapper : this.claimRewardWrappers) {
            wrapper.resetTime();
        }
    }

    public RaidOutpost getOutpost() {
        return this.raidOutpost;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onSpawn(PreSpawnSpawnerEvent e) {
        // Duplicate events for one spawn are ignored so the delay is divided only once.
        if (e.isDuplicateEvent())
            return;

        if (this.raidOutpost.getOwner() == null || this.spawnerBoost == 1d)
            return;

        String idAt = FactionsKore.getIntegration().getFactionsIdAt(e.getLocation());
        if (!idAt.equals(this.raidOutpost.getOwner()))
            return;

        double multiplier = spawnerBoost;

        // Runs one tick later and reads the block again, so it changes the delay the spawner holds
        // after this spawn. If the block is no longer a spawner by then, nothing happens.
        new BukkitRunnable() {
            public void run() {
                BlockState blockState = e.getLocation().getWorld().getBlockAt(e.getLocation()).getState();
                
                if (!(blockState instanceof CreatureSpawner))
                    return;
                
                CreatureSpawner currentSpawner = (CreatureSpawner) blockState;
                // Worked: a delay of 400 ticks with a boost of 2 becomes 200, and with 1.5 it
                // becomes floor(266.67) = 266. onEnable turns a boost of zero or below into 1, so
                // this never divides by zero or makes the delay negative.
                currentSpawner.setDelay((int) Math.floor(currentSpawner.getDelay() / multiplier));
                currentSpawner.update();
            }
        }.runTaskLater(this.getPlugin(), 1L);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onDeath(StackedEntityDeathEvent e) {
        if (this.raidOutpost.getOwner() == null || (this.xpBoost == 1d && this.mobDropBoost == 1d))
            return;

        String idAt = FactionsKore.getIntegration().getFactionsIdAt(e.getStackedEntity().getLocation());
        if (!idAt.equals(this.raidOutpost.getOwner()))
            return;

        // Same truncation as the unstacked path: 25 xp with a boost of 1.5 gives 37.
        e.getStackedDrops().setXp((int) (e.getStackedDrops().getXp() * this.xpBoost));

        for (ItemStack itemStack : e.getStackedDrops().getDrops()) {
            itemStack.setAmount((int) (itemStack.getAmount() * this.mobDropBoost));
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onEntityDeath(EntityDeathEvent e) throws InvocationTargetException, IllegalAccessException {
        if (e.getEntity() instanceof Player)
            return;

        if (this.raidOutpost.getOwner() == null || (this.xpBoost == 1d && this.mobDropBoost == 1d))
            return;

        // The lookup happens once. This feature itself stands for "no mob-stacking feature", so
        // the lookup is not repeated on every death, and a feature that appears later is not seen.
        if (this.mobStackingFeature == null) {
            Feature mobStackingFeature = FactionsKore.get().getFeature("mob-stacking");
            if (mobStackingFeature == null)
                this.mobStackingFeature = this;
            else
                this.mobStackingFeature = mobStackingFeature;
        }

        // When the mob-stacking feature is present and on, boosts come through
        // StackedEntityDeathEvent instead, and this handler stops so they are not applied twice.
        if (this.mobStackingFeature != this && this.mobStackingFeature != null && this.mobStackingFeature.isOn()) {
            return;
        }

        String idAt = FactionsKore.getIntegration().getFactionsIdAt(e.getEntity().getLocation());
        if (!idAt.equals(this.raidOutpost.getOwner()))
            return;

        e.setDroppedExp((int) (e.getDroppedExp() * this.xpBoost));

        for (ItemStack itemStack : e.getDrops()) {
            // The product is truncated: 3 items with a boost of 1.5 gives 4.
            itemStack.setAmount((int) (itemStack.getAmount() * this.mobDropBoost));
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        if (!FactionsKore.getIntegration().hasFaction(e.getPlayer()))
            return;
        String id = FactionsKore.getIntegration().getPlayerFactionId(e.getPlayer());
        Config routpost = this.getDataConfig("routpost");
        if (routpost.contains("unclaimed-commands." + id)) {
            // Only members whose role value equals ADMIN are told, whatever
            // roles-can-claim-rewards holds.
            if (FactionsKore.getIntegration().getRole(e.getPlayer()).getValue() != TranslatedRole.ADMIN.getValue())
                return;
            this.msg(e.getPlayer(), this.rewardsMessage);
        }
    }

    @EventHandler( priority = EventPriority.HIGH, ignoreCancelled = true )
    public void onBlockBreak(BlockBreakEvent event) {
        if (!preventBlockBreakInBaseRegion)
            return;
        // Admins may still break blocks in the base region.
        if (this.hasAdminPermission(event.getPlayer()))
            return;
        if (this.raidOutpost.getBaseArea().insideRegion(event.getBlock().getLocation())) {
            this.msg(event.getPlayer(), this.cantBreakBlocksInBaseRegionMessage);
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onWitherBlockPlace(BlockPlaceEvent event) {
        if (!XMaterial.WITHER_SKELETON_SKULL.isSimilar(event.getItemInHand()) && !XMaterial.SOUL_SAND.isSimilar(event.getItemInHand()))
            return;

        eligibleWitherPlayers.add(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onWitherSpawn(CreatureSpawnEvent event) {
        if (event.getEntityType() != EntityType.WITHER)
            return;

        double closestDistance = 0d;
        Player closestEligiblePlayer = null;
        for (Player player : eligibleWitherPlayers) {
            // Location.distance throws IllegalArgumentException for locations in different worlds,
            // so players in other worlds are skipped first.
            if (player.getWorld() != event.getEntity().getWorld())
                continue;

            double distance = player.getLocation().distance(event.getLocation());
            // The first same-world player is always taken, and only a strictly closer one replaces
            // it. On equal distance the player met first in set iteration wins.
            if (closestEligiblePlayer == null || distance < closestDistance) {
                closestEligiblePlayer = player;
                closestDistance = distance;
            }
        }

        if (closestEligiblePlayer == null)
            return;

        Player finalClosestEligiblePlayer = closestEligiblePlayer;
        
        NBT.modify(event.getEntity(), (nbt) -> {
            nbt.setString("wither-creator", finalClosestEligiblePlayer.getUniqueId().toString());
        });
    }

    public boolean isPreventBlockBreakInBaseRegion() {
        return preventBlockBreakInBaseRegion;
    }

    public String getCantBreakBlocksInBaseRegionMessage() {
        return cantBreakBlocksInBaseRegionMessage;
    }

    public boolean isRtpEnabled() {
        return rtpEnabled;
    }

    public int getResetXChunksPerTick() {
        return resetXChunksPerTick;
    }

    public int getWorldClearsAfterSeconds() {
        return worldClearsAfterSeconds;
    }

    public double getWorldBorderSize() {
        return worldBorderSize;
    }

    public boolean isAllowWitherRaiding() {
        return allowWitherRaiding;
    }

    public int getRaidingOutpostFloorY() {
        return raidingOutpostFloorY;
    }

    public String getFloorMaterial() {
        return floorMaterial;
    }

    public boolean isDontStartRaidIfNoOwner() {
        return dontStartRaidIfNoOwner;
    }

    public boolean isClearEssentialsHomesOnReset() {
        return clearEssentialsHomesOnReset;
    }

    public Map<PotionEffectType, Integer> getEffects() {
        return effects;
    }

    public String getOnGraceMessage() {
        return onGraceMessage;
    }

    public String getCantClaimOwner() {
        return cantClaimOwner;
    }

    public String getCantClaimMaxClaims() {
        return cantClaimMaxClaims;
    }

    public String getGraceSetMessage() {
        return graceSetMessage;
    }

    /**
     * Passive reward: one command with a countdown in minutes that resets to its configured value.
     */
    private static class RewardWrapper
    {
        private int timeLeft;
        private final int maxTimeLeft;
        private final String command;

        public RewardWrapper(int timeLeft, String command) {
            this.timeLeft = timeLeft;
            this.maxTimeLeft = timeLeft;
            this.command = command;
        }

        public String getCommand() {
            return command;
        }

        public int getMaxTimeLeft() {
            return maxTimeLeft;
        }

        public int getTimeLeft() {
            return timeLeft;
        }

        public void setTimeLeft(int timeLeft) {
            this.timeLeft = timeLeft;
        }

        public void resetTime() {
            this.timeLeft = this.maxTimeLeft;
        }
    }

	/**
	 * Reward queued for claiming. A null id marks a raw command, which onDisable does not save.
	 */
	private static class ClaimableReward {
        private final int maxTimeLeft;
        private final String id;
        private final List<String> commands;
        private int timeLeft;
        
        public ClaimableReward(int maxTimeLeft, String id, List<String> commands) {
            this.maxTimeLeft = maxTimeLeft;
            this.id = id;
            this.commands = commands;
            this.timeLeft = maxTimeLeft;
        }

		public void resetTime() {
			this.timeLeft = this.maxTimeLeft;
		}

		public int getMaxTimeLeft() {
			return maxTimeLeft;
		}

		public String getId() {
			return id;
		}

		public List<String> getCommands() {
			return commands;
		}

		public int getTimeLeft() {
			return timeLeft;
		}

		public void setTimeLeft(int timeLeft) {
			this.timeLeft = timeLeft;
		}
	}
}
