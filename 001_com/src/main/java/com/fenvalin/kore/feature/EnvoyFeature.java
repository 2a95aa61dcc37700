/*
 * Runs scheduled meteor showers and player-thrown flares whose meteors land as lootable crates,
 * plus an in-game editor for where crates may land. onEnable reads the timezone, the schedule and
 * every crate type, then starts three repeating tasks and a ProtocolLib dig-packet listener. The
 * one-second task counts flare cooldowns down, starts a shower when the clock reaches a scheduled
 * minute, and launches the shower's meteors once it is ready. A meteor that lands comes back
 * through finish, which puts its crate into envoyCrateMap. The two-tick look task unlocks, expires
 * or drops those crates, while onDisable cancels the tasks and writes each crate's locations back
 * to its data config.
 */
package com.fenvalin.kore.feature;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;
import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.NMS;
import com.fenvalin.kore.Placeholder;
import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.envoys.CrateInfo;
import com.fenvalin.kore.envoys.EnvoyCrate;
import com.fenvalin.kore.envoys.Meteor;
import com.fenvalin.kore.envoys.MeteorShower;
import com.fenvalin.kore.envoys.RewardItem;
import com.fenvalin.kore.object.HourMinuteTime;
import com.fenvalin.kore.util.EnchantUtils;
import com.fenvalin.kore.util.ItemBase64;
import com.fenvalin.kore.util.ItemBuilder;
import com.fenvalin.kore.util.ItemUtils;
import com.fenvalin.kore.util.LocationUtil;
import com.fenvalin.kore.util.StringUtil;
import com.fenvalin.kore.util.TimeUtil;
import com.fenvalin.kore.util.Wait;
import com.fenvalin.kore.util.XMaterial;
import com.fenvalin.nms.packets.NMSInBlockDig;
import com.fenvalin.nms.struct.Position;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import de.tr7zw.kore.nbtapi.NBT;
import de.tr7zw.kore.nbtapi.NBTItem;
import de.tr7zw.kore.nbtapi.iface.ReadableNBT;

import java.io.IOException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Effect;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class EnvoyFeature extends Feature
{
    /**
     * Active crates keyed by the block location they sit on; finish adds entries, and the interact
     * handler and look task remove them.
     */
    private Map<Location, EnvoyCrate> envoyCrateMap;
    /**
     * Meteors created but not yet landed; finish removes each one, and onDisable deactivates
     * whatever is left.
     */
    private Set<Meteor> meteorMap;
    /**
     * Registered crate names, used by the command methods to check that a crate exists.
     */
    private Set<String> crateTypes;
    /**
     * Crate name to its settings, reward items and editable spawn locations.
     */
    private Map<String, CrateInfo> rewards;
    /**
     * Default spawn broadcast, used by finish when a crate type has no spawn message of its own.
     */
    @ConfigValue(path = "feature.messages")
    private String spawned;
    @ConfigValue(path = "feature.messages", name = "unlocking", isDefault = true)
    public String unlocking = "&bUnlocking: &3[{PROGRESS_BAR}&3]";
    @ConfigValue(path = "feature.messages", name = "unlocked-by", isDefault = true)
    public String unlockedBy = "&aUnlocked by: {PLAYER}";
    /**
     * Copied onto every Meteor created here, both shower and flare meteors.
     */
    @ConfigValue(name = "meteors-have-no-clip")
    private boolean meteorNoClip;
    /**
     * Broadcast by the look task when a crate times out; a null or empty value sends nothing.
     */
    @ConfigValue(path = "feature.messages")
    private String expire;
    /**
     * Handed to each MeteorShower at creation; this class never sends it itself.
     */
    @ConfigValue(path = "feature.messages"   )
    private String spawning;
    @ConfigValue(path = "feature.messages", name = "meteor-shower-start")
    private String meteorShowerStart;
    @ConfigValue(path = "feature.messages", name = "meteor-shower-beginshowering")
    private String meteorShowerBegin;
    @ConfigValue(path = "feature.messages", name = "meteor-shower-end")
    private String meteorShowerEnd;
    /**
     * A value of zero or less turns the cooldown off, because onInteract only records a cooldown
     * when this is positive.
     */
    @ConfigValue(name = "flare-cooldown")
    private int flareCooldownSeconds;
    @ConfigValue(name = "directly-give-rewards", isDefault = true)
    private boolean directlyGiveRewards = false;
    /**
     * Seconds of flare cooldown left per player. spawnTask lowers each entry by one per run and
     * removes it instead of storing zero, so a start of 3 goes 3, 2, 1, then gone.
     */
    private Map<UUID, Integer> flareCooldown;
    /**
     * Kept so that onDisable can unregister the same listener instance.
     */
    private PacketAdapter packetAdapter;

    /**
     * The once-per-second timer that handles cooldowns and the shower schedule.
     */
    private BukkitTask spawnTask;

    @ConfigValue(name = "given-flares-message", isDefault = true)
    private String givenFlaresMessage = "&aYou've been given &e{AMOUNT} &ameteor flares!";

    /**
     * Used when a crate section has no potion-effects list of its own; each colon-separated entry
     * is parsed by EnchantUtils.deserializePotion.
     */
    @ConfigValue(name = "potions-to-apply-when-opening-crates", isDefault = true)
    private List<String> potionsApplyWhenOpeningCrate = Lists.newArrayList("SLOW:5:100", "BLINDNESS:5:100");

    /**
     * Fallback material names for crates with no placeholder-items list; names XMaterial cannot
     * match are dropped in registerCrate.
     */
    @ConfigValue(name = "placeholder-items-when-opening", isDefault = true)
    private List<String> placeholderItemsInCrates = Lists.newArrayList(XMaterial.OBSIDIAN.name(), XMaterial.BLACK_STAINED_GLASS_PANE.name(),
            XMaterial.BLACK_WOOL.name());

    //The current crate template location we are adding blocks to.
    private Map<UUID, CrateInfo> inEditor;
    /**
     * The five-tick timer that highlights editor locations.
     */
    private BukkitTask bukkitTask;
    /**
     * The shower waiting to launch; null means none is pending, and spawnTask only checks the
     * schedule while it is null.
     */
    private MeteorShower meteorShower;
    /**
     * Scheduled shower times of day, read in zoneId.
     */
    private List<HourMinuteTime> schedule;
    /**
     * The minute of the last shower start, so a scheduled minute fires once even though spawnTask
     * runs about sixty times inside it; -1:-1 matches no real time.
     */
    private HourMinuteTime lastSpawned;
    /**
     * Set by meteorShowerNow and cleared by the next spawnTask run that acts on it.
     */
    private boolean override;
    private ZoneId zoneId;
    @ConfigValue(name = "meteor-shower-leadup-minutes")
    private int leadupMins;
    /**
     * Upper bound on the meteors in one shower; startShower can produce fewer.
     */
    @ConfigValue(name = "meteor-shower-locations")
    private int maxShower;
    /**
     * The schedule entries as raw text, given to TimeUtil for the until placeholder.
     */
    private List<String> literalSchedule;
    @ConfigValue(name = "removed-location-message", isDefault = true)
    private String removedLocationMessage = "&4&lMETEOR &7> &cYou've removed a location. There are now {NEW_AMOUNT} locations.";
    @ConfigValue(name = "shower-already-ongoing-message", isDefault = true)
    private String alreadyOngoingMessage = "&4&lMETEOR &7> &cThere is already a meteor shower ongoing!";
    @ConfigValue(name = "started-shower-message", isDefault = true)
    private String startedShowerMessage = "&2&lMETEOR &7> &aSuccessfully started a meteor shower!";
    @ConfigValue(name = "crate-doesnt-exist-message", isDefault = true)
    private String crateDoesntExist = "&4&lMETEOR &7> &cThat crate doesn't exist!";
    @ConfigValue(name = "cant-add-empty-hand-message", isDefault = true)
    private String cantAddEmptyHand = "&4&lMETEOR &7> &cYou can't add an empty hand to the reward set!";
    @ConfigValue(name = "added-item-message", isDefault = true)
    private String addedItemMessage = "&2&lMETEOR &7> &aSuccessfully added that .item with a {CHANCE}% chance!";
    @ConfigValue(name = "crate-no-items-message", isDefault = true)
    private String crateNoItems = "&4&lMETEOR &7> &cThat crate doesn't have any items!";
    @ConfigValue(name = "enabled-editor-message", isDefault = true)
    private String enabledEditorMessage = "&2&lMETEOR &7> &aEnabled editor mode.";
    @ConfigValue(name = "disabled-editor-message", isDefault = true)
    private String disabledEditorMessage = "&4&lMETEOR &7> &cDisabled editor mode.";
    @ConfigValue(name = "added-location-message", isDefault = true)
    private String addedLocationMessage = "&2&lMETEOR &7> &aYou've added a location. There are now {NEW_AMOUNT} locations.";
    @ConfigValue(name = "shower-ongoing-message", isDefault = true)
    private String showerOngoing = "&bThere is a meteor shower ongoing!";
    @ConfigValue(name = "next-meteor-shower-message", isDefault = true)
    private String nextMeteorShower = "&bThe next meteor shower is at &l{TIME}({TIME_ZONE})";
    @ConfigValue(name = "remove-item-message", isDefault = true)
    private String removeItem = "&2&lMETEOR &7> &aSuccessfully removed an .item.";
    /**
     * Shared by the crate rolls, meteor start offsets and flare landing offsets.
     */
    private static final Random random = new Random();

    /**
     * When true, onInteract refuses flares that have any liquid block within nearWaterRange of the
     * clicked block.
     */
    @ConfigValue(name = "prevent-flares-near-water")
    private boolean nearWaterPrevention;
    @ConfigValue(name = "near-water-range-for-flares", isDefault = true)
    private int nearWaterRange = 9;
    @ConfigValue(name = "flares-must-be-in-warzone", isDefault = true)
    private boolean mustBeInWarzone = true;
    /**
     * A flare is refused if its landing spot lies in any of these WorldGuard regions, even when
     * the allow list also matches.
     */
    @ConfigValue(name = "prevent-flares-in-regions", isDefault = true)
    private List<String> noRegions = Arrays.asList("spawn", "safezone");
    /**
     * If not empty, the landing spot must lie in at least one of these regions.
     */
    @ConfigValue(name = "allow-flares-in-regions", isDefault = true)
    private List<String> flaresRegions = Arrays.asList("meteor");
    @ConfigValue(name = "time-to-open-line", isDefault = true)
    public String timeToOpenLine = "&eThis will take &6{TIME} seconds &eto unlock!";
    @ConfigValue(name = "cant-use-flare-there-message", isDefault = true)
    private String cantUseFlareThereMessage = "&cYou can't use your flare there!";
    @ConfigValue(name = "cant-use-flare-near-water-message", isDefault = true)
    private String cantUseFlareWater = "&cYou can't use flares near water!";
    @ConfigValue(name = "use-flare-message", isDefault = true)
    private String useFlareMessage = "&aSuccessfully used a meteor flare!";
    @ConfigValue(name = "on-cooldown-message", isDefault = true)
    private String onFlareCooldownMessage = "&cYou can't use another flare for {TIME} seconds!";
    @ConfigValue(name = "must-be-in-warzone-message", isDefault = true)
    private String mustBeInWarzoneMessage = "&cYou can only use flares in the warzone!";
    /**
     * Locations whose interactions are always cancelled, managed through addNoLocation and
     * removeNoLocation.
     */
    private Set<Location> noOpen;

    private BukkitTask lookTask;
    /**
     * Cached result of the when placeholder; spawnTask clears it when a shower starts, and the
     * placeholder clears it while a shower is pending.
     */
    private String foundBefore;

    /**
     * Declares the ProtocolLib dependency, sets up the data folder that holds one config per crate
     * type, and registers the when and until placeholders answered by onPlaceholderRequest.
     */
    public EnvoyFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc)
    {
        super(plugin, name, description, basePermDesc, adminPermDesc);
        setDependencies("ProtocolLib");
        setDataFolder();

        addPlaceholder(new Placeholder(this, "when", "Gets the time of the next meteor shower"));
        addPlaceholder(new Placeholder(this, "until", "Gets the time until the next meteor shower"));
    }

    /**
     * Cancels the tasks first so none run during teardown. It then removes live meteors and
     * crates, saves every crate's locations as strings under locations, and unregisters the packet
     * listener.
     */
    @Override
    public void onDisable()
    {
        cancelTasks(lookTask, bukkitTask, spawnTask);
        lastSpawned = new HourMinuteTime(-1, -1);
        meteorMap.forEach(Meteor::deactivate);
        envoyCrateMap.values().forEach(EnvoyCrate::deactivate);
        rewards.keySet().forEach((crateName) -> {
            CrateInfo crateInfo = rewards.get(crateName);

            // Closes the crate's reward GUI before its data is saved.
            crateInfo.shutdownMultipageGUI();

            Config config = getDataConfig(crateName);

            List<String> strings = new ArrayList<>();
            // Serialized with LocationUtil.parseToString so that loadCrates can read them back
            // with parseToLocation.
            crateInfo.getLocations().forEach(loc -> strings.add(LocationUtil.parseToString(loc)));

            config.set("locations", strings);
            config.saveConfig();
        });

        ProtocolLibrary.getProtocolManager().removePacketListener(packetAdapter);
    }

    /**
     * Builds one shower of up to maxShower meteors in at most 100 attempts. Each attempt visits
     * every crate type in random order and rolls 0 to 100 for each; among the types whose roll is
     * at or below their chance, it keeps the one with the lowest chance. With chances 80 and 10
     * and rolls 50 and 5, both pass and the 10 crate wins. With rolls 50 and 30, only the 80 crate
     * passes. The meteors are made now but only started by spawnTask once the lead-up is over.
     */
    private void startShower()
    {
        List<Meteor> meteors = new ArrayList<>();
        Map<String, List<Location>> locs = new HashMap<>();

        int iterations = 0;
        for (int count = 1; count <= maxShower; )
        {
            // Starts above any chance of 100 or less, so the first type that passes its roll is
            // always taken.
            float min = 101;
            // Caps the attempts, since failed rolls and used-up locations do not advance count and
            // could otherwise loop forever.
            if(iterations++ >= 100)
                break;

            CrateInfo toAdd = null;
            List<CrateInfo> copy = new ArrayList<>(rewards.values());
            for (int i = rewards.size() - 1; i >= 0; i--)
            {
                // Drawing types at random means that, among equal chances, the first one drawn
                // wins, because the test uses a strict greater-than.
                CrateInfo crateInfo = copy.remove(random.nextInt(copy.size()));
                float roll = random.nextFloat() * 100;
                if (roll <= crateInfo.getChance() && min > crateInfo.getChance())
                {
                    toAdd = crateInfo;
                    min = crateInfo.getChance();
                }
            }

            // A round in which every roll fails uses up an attempt but no meteor slot.
            if (toAdd == null) continue;

            // Each crate's locations are copied once per shower and removed as they are used, so a
            // location is used at most once per shower and the CrateInfo set is left untouched.
            if(!locs.containsKey(toAdd.getId())) locs.put(toAdd.getId(), new ArrayList<>(toAdd.getLocations()));
            List<Location> locations = locs.get(toAdd.getId());

            if(locations.size() <= 0) continue;
            Location workingWith = locations.remove(random.nextInt(locations.size()));

            EnvoyCrate envoyCrate = new EnvoyCrate(toAdd, this, false);

            // The start point is -25, 0 or +25 blocks on x and z and 50 to 99 blocks above the
            // landing spot, so the meteor falls onto the location from above.
            Meteor meteor = new Meteor(workingWith.clone().add((random.nextInt(3) - 1) * 25, random.nextInt(50) + 50, (random.nextInt(3) - 1) * 25),
                    workingWith.clone(), getPlugin(), this, envoyCrate, null);

            meteor.setNoClip(meteorNoClip);

            meteors.add(meteor);

            count++;
            // The meteor is tracked from creation, before it starts, so that onDisable can still
            // deactivate it.
            meteorMap.add(meteor);
        }

        // The lead-up is passed in seconds; 5 minutes becomes 300.
        meteorShower = new MeteorShower(leadupMins * 60, meteors, spawning);

        broadcast(meteorShowerStart, "TIME", StringUtil.timeFormatted(leadupMins * 60, true ));
    }

    /**
     * Starts the editor highlight timer and the once-per-second schedule timer. Both depend on the
     * maps that onEnable fills first.
     */
    private void runTask()
    {
        // Every five ticks, each online editor sees every location of the crate being edited as a
        // fake diamond block with flames; the change is on the client only.
        bukkitTask = new BukkitRunnable()
        {
            @Override
            public void run()
            {
                // Iterates a copy, because editors may toggle off, and the dig listener may remove
                // locations, while this loop runs.
                for (UUID uuid : new HashSet<>(inEditor.keySet()))
                {
                    Player player = Bukkit.getPlayer(uuid);
                    if (player == null)
                        continue;

                    CrateInfo crateInfo = inEditor.get(uuid);
                    for (Location location : new HashSet<>(crateInfo.getLocations()))
                    {
                        // Locations in another world are skipped, because a block change can only
                        // be shown in the player's own world.
                        if (location.getWorld() != player.getWorld())
                            continue;
                        player.sendBlockChange(location, XMaterial.DIAMOND_BLOCK.parseMaterial(), (byte) 0);
                        // The 0.5 offsets put the flames at the centre of the block, not at its
                        // corner.
                        player.playEffect(location.clone().add(0.5, 0.5, 0.5), Effect.MOBSPAWNER_FLAMES, 0);
                    }
                }
            }
        }.runTaskTimer(getPlugin(), 0, 5);

        spawnTask = new BukkitRunnable()
        {
            @Override
            public void run()
            {
                Iterator<Map.Entry<UUID, Integer>> iterator = flareCooldown.entrySet().iterator();
                while(iterator.hasNext())
                {
                    Map.Entry<UUID, Integer> entry = iterator.next();
                    // An entry of 1 would drop to zero, so it is removed instead; containsKey then
                    // means the player is still on cooldown.
                    if(entry.getValue() - 1 > 0)
                        entry.setValue(entry.getValue() - 1);
                    else
                        iterator.remove();
                }

                if(meteorShower == null)
                {
                    ZonedDateTime zdt = ZonedDateTime.now(zoneId);

                    HourMinuteTime currentTime = new HourMinuteTime(zdt.getHour(), zdt.getMinute());

                    // Fires when the current minute is scheduled and differs from lastSpawned, or
                    // when a shower was forced. Example: schedule 18:00, so the first run at 18:00
                    // starts the shower, and later runs in that minute see lastSpawned equal to
                    // 18:00.
                    if((!currentTime.equals(lastSpawned) && schedule.contains(currentTime)) || override)
                    {
                        lastSpawned = currentTime;
                        override = false;
                        foundBefore = null;
                        // Crates left from earlier showers are removed before the new shower, but
                        // crates from flares stay.
                        envoyCrateMap.values().forEach((crate) -> { if(!crate.isFromFlare()) crate.deactivate(); });
                        startShower();
                    }

                    // Returns after starting, so the new shower is first checked on the next run.
                    return;
                }

                // When checkSeconds returns true, the shower is launched, or just ended if it
                // holds no meteors.
                if(meteorShower.checkSeconds())
                {
                    if(meteorShower.getToSpawn().size() == 0)
                    {
                        broadcast(meteorShowerEnd);
                        meteorShower = null;
                        return;
                    }
                    broadcast(meteorShowerBegin);
                    for (int i = 0; i < meteorShower.getToSpawn().size(); i++)
                    {
                        Meteor meteor = meteorShower.getToSpawn().get(i);

                        // Starts are staggered by i * 20 passed to Wait.until. Three meteors get
                        // delays 0, 20 and 40, and the end broadcast gets 3 * 20 - 19 = 41, just
                        // after the last start.
                        Wait.until(i * 20, meteor::start);
                    }

                    Wait.until((meteorShower.getToSpawn().size() * 20) - 19, () -> broadcast(meteorShowerEnd));
                    // Cleared at once, even while starts are still queued, so the schedule check
                    // resumes on the next run; lastSpawned keeps the same minute from firing
                    // again.
                    meteorShower = null;
                }
            }
        }.runTaskTimer(getPlugin(), 0, 20);
    }

    /**
     * Initializes all shared state before loadCrates and the tasks use it, then registers the dig
     * listener that lets editors remove locations.
     */
    @Override
    public void onEnable()
    {
        envoyCrateMap = new HashMap<>();
        flareCooldown = Maps.newHashMap();
        // ZoneId.of throws if the timezone setting is missing or not a valid zone id, and enabling
        // stops there.
        zoneId = ZoneId.of(getConfig().getString("feature.meteor-shower-schedule.schedule-timezone"));
        meteorShower = null;
        noOpen = new HashSet<>();
        override = false;
        meteorMap = new HashSet<>();
        rewards = new HashMap<>();
        crateTypes = new HashSet<>();
        inEditor = new HashMap<>();
        lastSpawned = new HourMinuteTime(-1, -1);
        literalSchedule = new ArrayList<>();

        schedule = new ArrayList<>();
        for(String string : getConfig().getStringList("feature.meteor-shower-schedule.schedule"))
        {
            // Each entry must be hour:minute in 24-hour form, such as 18:30; a malformed entry
            // makes parseInt or the array access throw.
            String[] split = string.split(":");

            int hour = Integer.parseInt(split[0]);
            int minute = Integer.parseInt(split[1]);

            schedule.add(new HourMinuteTime(hour, minute));
            literalSchedule.add(string);
        }

        loadCrates();
        runTask();
        runLook();

        // Watches dig packets from players in editor mode; digging a registered location removes
        // it from the crate being edited.
        ProtocolLibrary.getProtocolManager().addPacketListener(packetAdapter = new PacketAdapter(getPlugin(), ListenerPriority.HIGHEST, PacketType.Play.Client.BLOCK_DIG)
        {
            @Override
            public void onPacketReceiving(PacketEvent event)
            {
                if (!inEditor.containsKey(event.getPlayer().getUniqueId()))
                    return;

                NMSInBlockDig wrapped = (NMSInBlockDig) NMS.getTheNMS().wrapPacket(event.getPacket().getHandle());

                Position blockPosition = wrapped.getPosition();

                // Built from whole block coordinates with zero yaw and pitch, so it equals the
                // block locations stored by blockPlace.
                Location location = new Location(event.getPlayer().getWorld(), blockPosition.getX(), blockPosition.getY(), blockPosition.getZ());

                CrateInfo crateInfo = inEditor.get(event.getPlayer().getUniqueId());

                Set<Location> locations = crateInfo.getLocations();

                if (!locations.contains(location))
                    return;

                locations.remove(location);
                // The reply is scheduled with runTask so that it is sent on the server's main
                // thread.
                new BukkitRunnable()
                {
                    @Override
                    public void run()
                    {
                        msg(event.getPlayer(), removedLocationMessage, "NEW_AMOUNT", locations.size());
                    }
                }.runTask(getPlugin());
            }
        });
    }

    /**
     * Only sets override; the shower itself starts on the next spawnTask run, within about a
     * second.
     */
    public void meteorShowerNow(CommandSender player)
    {
        if(meteorShower != null)
        {
            msg(player, alreadyOngoingMessage);
            return;
        }

        override = true;
        msg(player, startedShowerMessage);
    }

    /**
     * Expects a registered crate name and a reward index as used by CrateInfo.setChance. After the
     * change it rewrites the whole base64 list from memory as chance:item entries, the form that
     * loadCrates splits.
     */
    public void editItemChance(String crate, double chance, int id)
    {
        CrateInfo crateInfo = rewards.get(crate);

        crateInfo.setChance(id,(float) chance);

        Config config = getDataConfig(crate);

        List<String> strings = new ArrayList<>();
        for (RewardItem rItem : crateInfo.getStacks())
        {
            // Base64 text contains no colon, so loadCrates' split on ':' always gives the chance
            // first and the item second.
            strings.add(rItem.getChance() + ":" + ItemBase64.toBase64(rItem.getReward()));
        }

        config.set("base64", strings);
        config.saveConfig();
    }

    /**
     * Adds the held item with the given chance to the crate in memory and appends it to the stored
     * base64 list. An unknown crate or an empty hand only sends a message.
     */
    public void attemptAddItem(String crate, double chance, Player player)
    {
        if (!crateTypes.contains(crate))
        {
            msg(player, crateDoesntExist);
            return;
        }

        if (ItemUtils.isAirOrNull(player.getItemInHand()))
        {
            msg(player, cantAddEmptyHand);
            return;
        }

        rewards.get(crate).addItem(player.getItemInHand(), (float) chance);

        Config config = getDataConfig(crate);

        // A crate with no stored rewards yet starts from an empty list.
        List<String> strings = config.contains("base64") ? config.getStringList("base64") : new ArrayList<>();
        strings.add(chance + ":" + ItemBase64.toBase64(player.getItemInHand()));

        config.set("base64", strings);
        config.saveConfig();

        msg(player, addedItemMessage, "CHANCE", chance);
    }

    /**
     * Opens the crate's reward GUI, or sends a message if the crate is unknown or has no items.
     */
    public void getItems(String crate, Player player)
    {
        if (!crateTypes.contains(crate))
        {
            msg(player, crateDoesntExist);
            return;
        }

        if(rewards.get(crate).getStacks().isEmpty())
        {
            msg(player, crateNoItems);
            return;
        }

        rewards.get(crate).getMultiPageGUI().openInventory(player);
    }

    /**
     * The first call puts the player in editor mode for that crate and switches them to creative.
     * The next call leaves, using the crate chosen on entry rather than the argument, clears the
     * fake blocks, switches them to survival and saves the locations. An unknown crate name does
     * nothing, even when leaving.
     */
    public void toggleEditor(Player player, String crate)
    {
        if (!crateTypes.contains(crate))
            return;

        if (!inEditor.containsKey(player.getUniqueId()))
        {
            CrateInfo crateInfo = rewards.get(crate);
            inEditor.put(player.getUniqueId(), crateInfo);
            player.setGameMode(GameMode.CREATIVE);
            msg(player, enabledEditorMessage);
            return;
        }

        CrateInfo crateInfo = inEditor.get(player.getUniqueId());
        inEditor.remove(player.getUniqueId());
        msg(player, disabledEditorMessage);
        for (Location location : crateInfo.getLocations())
        {
            // Sends air to the client only, removing the fake diamond blocks; the real blocks
            // there are not changed.
            player.sendBlockChange(location, XMaterial.AIR.parseMaterial(), (byte) 0);
        }

        player.setGameMode(GameMode.SURVIVAL);

        Config config = getDataConfig(crateInfo.getId());

        List<String> strings = new ArrayList<>();
        crateInfo.getLocations().forEach(loc -> strings.add(LocationUtil.parseToString(loc)));

        config.set("locations", strings);
        config.saveConfig();
    }

    /**
     * In editor mode, placing a block records its location for the crate being edited. The real
     * placement is cancelled and a fake diamond block is shown in its place.
     */
    @EventHandler
    public void blockPlace(BlockPlaceEvent event)
    {
        if (!inEditor.containsKey(event.getPlayer().getUniqueId()))
            return;

        Location location = event.getBlockPlaced().getLocation();

        CrateInfo crateInfo = inEditor.get(event.getPlayer().getUniqueId());
        Set<Location> locations = crateInfo.getLocations();
        if (locations.contains(location))
            return;

        locations.add(location);

        event.setCancelled(true);
        event.getPlayer().sendBlockChange(location, XMaterial.DIAMOND_BLOCK.parseMaterial(), (byte) 0);
        msg(event.getPlayer(), addedLocationMessage, "NEW_AMOUNT", locations.size());
    }

    public void sendWhen(CommandSender cmd)
    {
        ZonedDateTime zdt = ZonedDateTime.now(zoneId);

        int minMinsDifference = Integer.MAX_VALUE;
        String diff = "www";

        int hourNow = zdt.getHour();
        int minNow = zdt.getMinute();

        for(HourMinuteTime hourMinuteTime : schedule)
        {
            int hour = hourMinuteTime.getHour();
            int min = hourMinuteTime.getMinute();


            int diffH = hour > hourNow ? hour - hourNow
                    : hour == hourNow && minNow < min ? 0
                    : ((24 - hourNow) + hour);

            int diffM = min > minNow ? min - minNow
                    : min == minNow ? 0
                    : ((60 - minNow) + min);

            int otherMinMins = (diffH * 60) + diffM;
            //Wrapping the minutes already borrows an hour.
            if(min < minNow)
                otherMinMins -= 60;

            if(otherMinMins < minMinsDifference)
            {
                minMinsDifference = otherMinMins;
                // Hours and minutes are padded to two digits, so 9 and 5 become 09:05.
                diff = (hour < 10 ? "0" + hour : hour + "") + ":" + (min < 10 ? "0" + min : min + "");
            }
        }

        if(meteorShower == null)
            msg(cmd, nextMeteorShower, "TIME", diff, "TIME_ZONE", zoneId.getId());
        else
            msg(cmd, showerOngoing);
    }

    /**
     * Returns null for an unknown crate name.
     */
    public CrateInfo getCrateInfo(String crate)
    {
        return rewards.getOrDefault(crate, null);
    }

    /**
     * Builds a flare stack from the crate's item builder and writes two NBT tags: the meteor
     * count, which onInteract uses to recognise a flare, and the crate id, which picks the crate
     * for the meteors.
     */
    public ItemStack getFlare(CrateInfo crateInfo, int amount, int amountToSpawn)
    {
        crateInfo.getItemBuilder().placeholderAll("AMOUNT_TO_SPAWN", amountToSpawn + "");
        NBTItem nbtItem = new NBTItem(crateInfo.getItemBuilder().setAmount(amount).getStack());
        nbtItem.setInteger("kore.meteor.amount-to-spawn", amountToSpawn);
        nbtItem.setString("kore.meteor.crate", crateInfo.getId());

        return nbtItem.getItem();
    }

    /**
     * The index from the player starts at 1 and becomes 0-based. An out-of-range index stops
     * before the config is touched. The stored entry at the same index is removed next, which
     * relies on the stored and in-memory lists being in the same order.
     */
    public void attemptRemoveItem(String crate, int index, Player player)
    {
        if(!crateTypes.contains(crate))
        {
            msg(player, crateDoesntExist);
            return;
        }

        index--;

        try
        {
            rewards.get(crate).removeItem(index);
        }
        catch (IndexOutOfBoundsException e)
        {
            player.sendMessage(FactionsKore.c("&cPlease supply a valid index!"));
            return;
        }

        Config config = getDataConfig(crate);
        List<String> strings = config.getStringList("base64");
        strings.remove(index);

        config.set("base64", strings);
        config.saveConfig();
        msg(player, removeItem);
    }

    /**
     * Registers every crate type under feature.crate-types and then fills in its optional flare
     * item, its saved locations, its commands, its spawn message and its decoded rewards from that
     * crate's data config.
     */
    private void loadCrates()
    {
        for (String string : getConfig().getConfigurationSection("feature.crate-types").getKeys(false))
        {
            CrateInfo crateInfo = registerCrate(string);

            if(getConfig().contains("feature.crate-types." + string + ".flare-item"))
                crateInfo.setItemBuilder(new ItemBuilder("feature.crate-types." + string + ".flare-item", getConfig()));

            Config config = getDataConfig(string);
            if (config.contains("locations"))
            {
                Set<Location> locations = crateInfo.getLocations();

                for(String locStr : config.getStringList("locations"))
                {
                    locations.add(LocationUtil.parseToLocation(locStr));
                }
            }

            crateInfo.setCommands(getConfig().getStringList("feature.crate-types." + string + ".commands"));

            if (getConfig().contains("feature.crate-types." + string + ".spawn-message"))
                crateInfo.setSpawnMessage(getConfig().getString("feature.crate-types." + string + ".spawn-message"));

            if (config.contains("base64"))
            {
                List<String> b64 = config.getStringList("base64");
                List<RewardItem> stacks = new ArrayList<>();
                try
                {
                    for (String s : b64)
                    {
                        // Entries are chance:item, as written by attemptAddItem and
                        // editItemChance.
                        String[] split = s.split(":");
                        ItemStack reward = ItemBase64.itemStackFromBase64(split[1]);

                        // Entries that decode to no item, or to an item without meta, are skipped.
                        if(reward == null || reward.getItemMeta() == null) continue;
                        stacks.add(new RewardItem(Float.parseFloat(split[0]), reward));
                    }
                }

                catch (IOException e)
                {
                    e.printStackTrace();
                }

                crateInfo.setStacks(stacks);
            }
        }
    }

    /**
     * Builds a CrateInfo from the crate's config section, falling back to the feature defaults for
     * potions and placeholder items and to ENDER_CHEST for the block. It stores the crate in
     * rewards and crateTypes and creates the crate's data config if there is none.
     */
    private CrateInfo registerCrate(String crate)
    {
        //Load the potions to apply, either from a specific crate or from the default configuration
        List<String> potions = (List<String>) getConfig().getList("feature.crate-types." + crate + ".potion-effects",
                potionsApplyWhenOpeningCrate);
        List<PotionEffect> deserializedPotions = Lists.newArrayList();

        for (String potStr : potions)
        {
            try
            {
                deserializedPotions.add(EnchantUtils.deserializePotion(potStr));
            } catch (IllegalArgumentException exc)
            {
                // A potion string that cannot be parsed is logged and skipped; the crate loads
                // anyway.
                getPlugin().getLogger().warning(String.format("Failed to load potion %s!", potStr));
            }
        }

        //Load the material of the placeholder item to use, either from a specific crate or from the default configuration.
        List<XMaterial> allMaterials = getConfig().getList("feature.crate-types." + crate + ".placeholder-items",
                placeholderItemsInCrates).stream().filter((materialName) -> XMaterial.matchXMaterial((String) materialName).isPresent()).
                map((materialName) -> XMaterial.matchXMaterial((String) materialName).get()).collect(Collectors.toList());

        CrateInfo value = new CrateInfo(crate, new ArrayList<>(), new ArrayList<>(), deserializedPotions, allMaterials,
                XMaterial.matchXMaterial(getConfig().getString("feature.crate-types." + crate + ".crate-block-type", "ENDER_CHEST")).orElse(XMaterial.ENDER_CHEST),
                getConfig().getString("feature.crate-types." + crate + ".name"),
                getConfig().getInt("feature.crate-types." + crate + ".ticks-to-open"),
                (float) getConfig().getDouble("feature.crate-types." + crate + ".shower-spawn-chance"),
                getConfig().getInt("feature.crate-types." + crate + ".minimum-rewards"),
                getConfig().getInt("feature.crate-types." + crate + ".maximum-rewards"));

        // Stored before loadCrates fills in more settings, since the caller changes this same
        // object.
        rewards.put(crate, value);
        crateTypes.add(crate);

        if (!hasDataOn(crate))
            createDataConfig(crate);

        return value;
    }

    /**
     * Clicking an active crate unlocks it for the clicker if the crate allows unlocking by
     * interaction, and then removes it from the active map.
     */
    @EventHandler
    public void onInteractCrateOpen(PlayerInteractEvent event)
    {
        if(event.getClickedBlock() == null) return;
        if (!envoyCrateMap.containsKey(event.getClickedBlock().getLocation()))
            return;

        EnvoyCrate envoyCrate = envoyCrateMap.get(event.getClickedBlock().getLocation());
        if(!envoyCrate.canUnlockWithInteraction()) return;

        envoyCrate.unlockCrate(event.getPlayer());
        envoyCrateMap.remove(event.getClickedBlock().getLocation());
    }

    /**
     * Handles flare use. Items without a positive spawn-amount tag are left alone; otherwise the
     * checks run in order: warzone, cooldown, allowed regions, blocked regions, nearby liquid. A
     * passing flare loses one item and drops that many meteors around the clicked block. The
     * cooldown is recorded before the region and water checks, so a flare refused by them still
     * starts it.
     */
    @EventHandler
    public void onInteract(PlayerInteractEvent e)
    {
        if(e.getClickedBlock() == null) return;

        //Cancel interactions with active crates and protected locations.
        if(envoyCrateMap.containsKey(e.getClickedBlock().getLocation()) || noOpen.contains(e.getClickedBlock().getLocation()))
            e.setCancelled(true);

        ItemStack stack = e.getItem();

        if (ItemUtils.isAirOrNull(stack)) return;

        ReadableNBT nbt = NBT.readNbt(stack);
        int amount = nbt.getInteger("kore.meteor.amount-to-spawn");

        if(amount <= 0) return;

        // Cancelled as soon as the item is a flare, so it never acts as a normal use, whether or
        // not it passes the checks.
        e.setCancelled(true);

        if(mustBeInWarzone && !FactionsKore.getIntegration().isWarzoneAt(e.getClickedBlock().getLocation()))
        {
            msg(e.getPlayer(), mustBeInWarzoneMessage);
            return;
        }

        if(flareCooldown.containsKey(e.getPlayer().getUniqueId()))
        {
            Player player = e.getPlayer();
            msg(player, onFlareCooldownMessage, "TIME", flareCooldown.get(e.getPlayer().getUniqueId()));
            return;
        }

        if(flareCooldownSeconds > 0)
            flareCooldown.put(e.getPlayer().getUniqueId(), flareCooldownSeconds);

        // Regions are checked at the block next to the clicked face, where the flare lands, not at
        // the clicked block.
        Location checkLocation = e.getClickedBlock().getRelative(e.getBlockFace()).getLocation();
        List<String> playerRegions = new ArrayList<>(NMS.getTheNMS().getWGHook().getRegions(checkLocation));

        // An empty allow list allows flares in any region.
        boolean inGood = flaresRegions.isEmpty();
        if(!inGood)
        {
            for (String string : playerRegions)
            {
                if (flaresRegions.contains(string))
                {
                    inGood = true;
                    break;
                }
            }
        }

        if(!inGood)
        {
            msg(e.getPlayer(), cantUseFlareThereMessage);
            return;
        }

        for(String string : noRegions)
        {
            if(playerRegions.contains(string))
            {
                msg(e.getPlayer(), cantUseFlareThereMessage);
                return;
            }
        }

        if(nearWaterPrevention)
        {
            // Scans a cube of side 2 * nearWaterRange + 1 around the clicked block; the default 9
            // checks 19 * 19 * 19 = 6859 blocks. isLiquid matches any liquid, not only water.
            for (int x = e.getClickedBlock().getLocation().getBlockX() - nearWaterRange; x <= e.getClickedBlock().getLocation().getBlockX() + nearWaterRange; x++) {
                for (int y = e.getClickedBlock().getLocation().getBlockY() - nearWaterRange; y <= e.getClickedBlock().getLocation().getBlockY() + nearWaterRange; y++) {
                    for (int z = e.getClickedBlock().getLocation().getBlockZ() - nearWaterRange; z <= e.getClickedBlock().getLocation().getBlockZ() + nearWaterRange; z++) {
                        Block block = e.getClickedBlock().getWorld().getBlockAt(x, y, z);
                        if (block.isLiquid()) {
                            msg(e.getPlayer(), cantUseFlareWater);
                            return;
                        }
                    }
                }
            }
        }

        // The last item in the stack is removed through the hand-aware setter, so the correct hand
        // is emptied.
        if(stack.getAmount() == 1)
        {
            NMS.getTheNMS().getMagicItems().setItemInHand(e.getPlayer(), NMS.getTheNMS().getMagicEvents().getHand(e), null);
        }
        else
        {
            stack.setAmount(stack.getAmount() - 1);
        }

        CrateInfo crateInfo = getCrateInfo(nbt.getString("kore.meteor.crate"));

        for (int count = 1; count <= amount; count++)
        {
            Location clicked = e.getClickedBlock().getLocation().clone();

            // Each axis moves by 0 or by 5 to 9 blocks either way, so meteors spread around the
            // click.
            clicked.add((random.nextInt(3) - 1) * (random.nextInt(5) + 5), 0, (random.nextInt(3) - 1) * (random.nextInt(5) + 5));

            // Moves up until it reaches an air block, so the crate does not land inside terrain.
            while (clicked.getBlock().getType() != Material.AIR)
            {
                clicked.add(0, 1, 0);
            }

            Meteor meteor;
            // The crate is made with the flare flag and the player as owner, so spawnTask's
            // cleanup before a shower leaves it alone and finish tells only the owner.
            meteor = new Meteor(clicked.clone().add((random.nextInt(3) - 1) * 25, random.nextInt(50) + 50,
                    (random.nextInt(3) - 1) * 25), clicked, getPlugin(), this,
                    new EnvoyCrate(crateInfo, this, true), e.getPlayer());
            meteor.setNoClip(meteorNoClip);
            //Silence the meteor - makes it so that its messages do not broadcast.
            meteor.setSilent();
            // Flare meteors start at once, unlike shower meteors, which wait for the lead-up.
            meteor.start();

            meteorMap.add(meteor);
        }

        msg(e.getPlayer(), useFlareMessage);
    }

    public void addNoLocation(Location location) {
        noOpen.add(location);
    }

    public void removeNoLocation(Location location) {
        noOpen.remove(location);
    }

    /**
     * Stops players from breaking the block of an active crate.
     */
    @EventHandler
    public void onInteract(BlockBreakEvent e)
    {
        if(envoyCrateMap.containsKey(e.getBlock().getLocation()))
            e.setCancelled(true);
    }

    /**
     * Takes a landed meteor and its spot, stops tracking the meteor, and activates its crate
     * there. The given location is shifted in place until no active crate holds it, so two meteors
     * landing on one block stack one block apart. Broadcasts the spawn message, or for silent
     * meteors sends it only to an online owner.
     */
    public void finish(Meteor meteor, Location location)
    {
        meteorMap.remove(meteor);

        while(envoyCrateMap.containsKey(location))
        {
            location.add(0, 1, 0);
        }

        EnvoyCrate toSpawn = meteor.getToSpawn();
        toSpawn.activate(location.clone());
        // A clone is stored, so the key cannot change through the caller's location object.
        envoyCrateMap.put(location.clone(), toSpawn);

        String spawnMessage = toSpawn.getCrateInfo().getSpawnMessage() != null ?
                toSpawn.getCrateInfo().getSpawnMessage() : spawned;

        //Only send the spawning message if it's not null and not empty.
        if(spawnMessage != null && !spawnMessage.isEmpty())
        {
            //If broadcasting is enabled in the case of the message
            if(!meteor.isSilent())
            {
                broadcast(spawnMessage, "LOCATION", LocationUtil.locationToFancyStringWithWorld(location));
            }
            else if(meteor.getOwner() != null && meteor.getOwner().isOnline()) //If they're online, send the message to the flare owner
            {
                msg(meteor.getOwner(), spawnMessage, "LOCATION", LocationUtil.locationToFancyStringWithWorld(location));
            }
        }
    }

    /**
     * Every two ticks, goes through the active crates. Unlocked ones are dropped. One whose
     * sinceLastActivity reaches 6000 runs, about 12000 ticks, expires. Otherwise nearby players
     * who look at it move its look progress forward.
     */
    private void runLook()
    {
        lookTask = new BukkitRunnable()
        {
            @Override
            public void run()
            {
                Set<Location> toRemove = new HashSet<>();

                for(EnvoyCrate envoyCrate : envoyCrateMap.values())
                {
                    Location location = envoyCrate.getLocation();
                    Player looker = envoyCrate.getLooker();

                    if(envoyCrate.isUnlocked())
                    {
                        toRemove.add(location);
                        continue;
                    }

                    // The counter is compared before it is raised, so expiry comes on the run
                    // after it reaches 6000.
                    if (envoyCrate.sinceLastActivity++ >= 6000)
                    {
                        envoyCrate.deactivate();
                        toRemove.add(location);
                        if (expire != null && !expire.equals(""))
                        {
                            broadcast(expire, "LOCATION",
                                    LocationUtil.locationToFancyString(location));
                        }
                        continue;
                    }

                    boolean lookedAt = false;

                    for (Player player : location.getWorld().getPlayers())
                    {
                        // Only players within 10 blocks of the crate are considered.
                        if (player.getLocation().toVector().distance(location.toVector()) > 10)
                            continue;

                        //No one else can look at the crate when the looker has looked at the crate.
                        if(looker != null)
                            if(!looker.getUniqueId().equals(player.getUniqueId()))
                                continue;

                        // A null set makes air the only see-through block, and the reach is 4
                        // blocks.
                        Block targetBlock = player.getTargetBlock((Set<Material>) null, 4);
                        if (targetBlock == null)
                            continue;
                        if (!location.equals(targetBlock.getLocation()))
                            continue;

                        // When look returns true, the crate leaves the active map.
                        if(envoyCrate.look(player))
                            toRemove.add(location);

                        lookedAt = true;
                    }

                    // If nobody qualified in this run, the crate's look progress is reset, so
                    // unlocking needs a steady look.
                    if(!lookedAt)
                        envoyCrate.resetLook();
                }

                // Removal waits until after the loop, since removing during the loop over values()
                // would throw.
                toRemove.forEach(envoyCrateMap::remove);
            }
        }.runTaskTimer(getPlugin(), 0L, 2L);
    }

    /**
     * Answers the when and until placeholders; any other name gives an empty string.
     */
    @Override
    public String onPlaceholderRequest(Player player, String params)
    {
        if(params.equals("when"))
        {
            if(meteorShower != null)
            {
                foundBefore = null;
                return "NOW";
            }

            // The cached time is returned until spawnTask starts a shower or a pending shower
            // clears it, so it does not move forward on its own.
            if(foundBefore != null)
            {
                return foundBefore;
            }

            // Uses the same nearest-time search as sendWhen.
            ZonedDateTime zdt = ZonedDateTime.now(zoneId);

            int minMinsDifference = Integer.MAX_VALUE;
            String diff = "www";

            int hourNow = zdt.getHour();
            int minNow = zdt.getMinute();

            for(HourMinuteTime hourMinuteTime : schedule)
            {
                int hour = hourMinuteTime.getHour();
                int min = hourMinuteTime.getMinute();


                int diffH = hour > hourNow ? hour - hourNow
                        : hour == hourNow && minNow < min ? 0
                        : ((24 - hourNow) + hour);

                int diffM = min > minNow ? min - minNow
                        : min == minNow ? 0
                        : ((60 - minNow) + min);

                int otherMinMins = (diffH * 60) + diffM;
                //Wrapping the minutes already borrows an hour.
                if(min < minNow)
                    otherMinMins -= 60;

                if(otherMinMins < minMinsDifference)
                {
                    minMinsDifference = otherMinMins;
                    diff = (hour < 10 ? "0" + hour : hour + "") + ":" + (min < 10 ? "0" + min : min + "");
                }
            }

            return foundBefore = diff;
        }

        else if(params.equals("until"))
        {
            ZonedDateTime time = ZonedDateTime.now(zoneId);
            int hour = time.getHour();
            int minute = time.getMinute();

            // Converts the time now into minutes until the next entry in literalSchedule, shown
            // without seconds.
            return StringUtil.timeFormattedNoSeconds(TimeUtil.getMinutesUntilTime(hour, minute, literalSchedule), true);
        }

        return "";
    }

    public boolean isDirectlyGiveRewards()
    {
        return directlyGiveRewards;
    }

    public String getGivenFlaresMessage()
    {
        return givenFlaresMessage;
    }

    /**
     * Returns the raw configured strings, not the parsed potion effects.
     */
    public List<String> getPotionsApplyWhenOpeningCrate()
    {
        return potionsApplyWhenOpeningCrate;
    }

    public List<String> getPlaceholderItemsInCrates()
    {
        return placeholderItemsInCrates;
    }
}
