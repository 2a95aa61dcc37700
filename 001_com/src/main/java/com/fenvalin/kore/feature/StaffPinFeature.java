/*
 * Locks players who hold the feature permission behind a PIN on each join. They are put in inPin,
 * blinded and prompted, and kept from chatting, leaving their block, building, interacting,
 * dealing or taking damage, teleporting and running commands other than the pin command.
 * attemptSet or attemptPin takes them out of that lock. PIN records live in pinDataMap keyed by
 * UUID and are mirrored to one data config per UUID string; onEnable loads them through
 * loadAllData and onDisable writes them back. Wrong guesses are counted, and reaching the
 * configured count blocks the account, which kicks the player and makes the pre-login check refuse
 * them until an unblock or reset.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.command.StaffPinCommand;
import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.object.PinData;
import com.fenvalin.kore.util.PlayerUtil;
import com.fenvalin.kore.util.XSound;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class StaffPinFeature extends Feature
{
    public StaffPinFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc)
    {
        super(plugin, name, description, basePermDesc, adminPermDesc);

        setDataFolder();
    }

    /**
     * When false, onTeleport cancels every teleport of a player still in inPin.
     */
    @ConfigValue(name = "allow-teleport-before-pin-entered", isDefault = true)
    private boolean allowTeleportBeforePinEntered = false;

    private List<String> pinMessage;
    private List<String> incorrectMessage;
    private List<String> setPinMessage;
    private List<String> correctMessage;

    private List<String> notSetPinMessage;
    private String blockMessage;

    private boolean onlyAllowConsole;
    private boolean caseSensitive;
    private int minChar;
    private int maxChar;

    /**
     * Wrong-attempt count at which an account is blocked; it is compared with >=, so with 3 the
     * third wrong guess blocks.
     */
    private int blockAfterAttempts;

    /**
     * In-memory PIN records by player UUID; hasRegistered treats a present key as registered, and
     * the async pre-login listener reads it too.
     */
    private Map<UUID, PinData> pinDataMap;

    private BukkitTask bukkitTask;

    @ConfigValue(name = "pin-already-set-message", isDefault = true)
    private String pinAlreadySet = "&c&l[!] &7Your pin has already been set!";
    @ConfigValue(name = "need-to-register-message", isDefault = true)
    private String needToRegisterMessage = "&c&l[!] &7You need to register your pin first!";
    @ConfigValue(name = "minimum-characters-message", isDefault = true)
    private String minimumCharactersMessage = "&c&l[!] &7The pin must be at least &c&l&n{MINIMUM}&7 characters long.";
    @ConfigValue(name = "maximum-characters-message", isDefault = true)
    private String maximumCharactersMessage = "&c&l[!] &7The pin must be less than &c&l&n{MAXIMUM}&7 characters long.";

    /**
     * Players who still have to enter or set a PIN. It is a concurrent set because the async chat
     * listener and the async reminder timer read it while main-thread handlers change it.
     */
    private Set<Player> inPin;

    @Override
    public void onDisable()
    {
        // Stops the reminder timer started by runSend before the records are written.
        cancelTask(bukkitTask);
        Config config;
        // Writes every in-memory record, creating its data config when none exists. A wrong-count
        // reset from a correct PIN only reaches disk here, because attemptPin changes it only in
        // memory.
        for (UUID uuid : pinDataMap.keySet())
        {
            PinData pinData = pinDataMap.get(uuid);

            if (this.hasDataOn(uuid.toString()))
                config = this.getDataConfig(uuid.toString());
            else
                config = this.createDataConfig(uuid.toString());

            config.set("wrong", pinData.getWrongAttempts());
            config.set("is-blocked", pinData.isBlocked());
            config.set("pin", pinData.getPin());
            config.saveConfig();
        }
    }

    @Override
    public void onEnable()
    {

        // A fresh map and set on each enable, so records come only from the data configs through
        // loadAllData.
        pinDataMap = new HashMap<>();


        inPin = ConcurrentHashMap.newKeySet();

        blockMessage = "";
        // Joins the block-message lines with newlines and no trailing newline, e.g. ["A","B"]
        // becomes "A\nB".
        Iterator<String> iterator = getConfig().getStringList("feature.block-message").iterator();

        StringBuilder stringBuilder = new StringBuilder();

        while (iterator.hasNext())
        {
            stringBuilder.append(iterator.next());

            if (iterator.hasNext())
                stringBuilder.append("\n");
        }

        blockMessage = stringBuilder.toString();

        this.setPinMessage = getConfig().getStringList("feature.set-pin-message");
        this.notSetPinMessage = getConfig().getStringList("feature.not-set-pin-message");

        blockAfterAttempts = getConfig().getInt("feature.block-account-on-nth-wrong-attempt");

        this.pinMessage = getConfig().getStringList("feature.pin-message");

        this.caseSensitive = getConfig().getBoolean("feature.pins-case-sensitive");

        this.onlyAllowConsole = getConfig().getBoolean("feature.only-allow-admin-commands-from-console");

        this.correctMessage = getConfig().getStringList("feature.correct-message");

        this.incorrectMessage = getConfig().getStringList("feature.incorrect-message");

        this.minChar = getConfig().getInt("feature.min-length");

        this.maxChar = getConfig().getInt("feature.max-length");

        // The settings above must be read first, because loadAllData compares stored PINs with
        // minChar and maxChar and wrong counts with blockAfterAttempts.
        loadAllData();

        runSend();
    }

    /**
     * Rebuilds pinDataMap from every data config, parsing each config name as the player's UUID.
     */
    private void loadAllData()
    {
        Set<UUID> toRemove = new HashSet<>();

        for (String string : this.getDataConfigs().keySet())
        {
            Config config = this.getDataConfig(string);

            UUID uuid = UUID.fromString(string);
            PinData pinData = new PinData(uuid,
                    config.getInt("wrong"),
                    config.getBoolean("is-blocked"),
                    config.getString("pin"));

            // A stored PIN outside the current length limits is discarded. With limits 4 to 8, a
            // saved 3-character PIN is dropped from memory and its data config deleted, so the
            // player must set a new one.
            if (pinData.getPin().length() > maxChar || pinData.getPin().length() < minChar) {
                toRemove.add(uuid);
            }

            // Recomputes the blocked flag from the stored wrong count instead of keeping the saved
            // flag, then saves it back. With a threshold of 3, a count of 3 or more blocks and
            // anything lower unblocks, so changing the threshold in config can block or free
            // existing accounts.
            if(pinData.getWrongAttempts() >= blockAfterAttempts) {
                pinData.setBlocked(true);
                config.set("is-blocked", true);
                config.saveConfig();
            } else if(pinData.getWrongAttempts() < blockAfterAttempts) {
                pinData.setBlocked(false);
                config.set("is-blocked", false);
                config.saveConfig();
            }

            pinDataMap.put(uuid, pinData);
        }

        // Removals are collected and applied after the loop rather than deleting configs while
        // iterating over them.
        toRemove.forEach((z) -> {
            this.pinDataMap.remove(z);
            this.removeDataConfig(z.toString());
        });
    }

    /**
     * Re-sends the prompt to everyone still in inPin, with the pin message if they have a record
     * and the not-set message otherwise, followed by a sound.
     */
    private void runSend()
    {
        BukkitRunnable bukkitRunnable = new BukkitRunnable()
        {

            public void run()
            {
                for (Player player : inPin)
                {
                    if (hasRegistered(player))
                    {
                        for (String string : pinMessage)
                            msg(player, string);
                    }
                    else
                    {
                        for (String string : notSetPinMessage)
                            msg(player, string);
                    }

                    player.playSound(player.getLocation(), XSound.ENTITY_ARROW_HIT_PLAYER.parseSound(), 2F, 2F);
                }
            }

        };
        // Asynchronous timer that starts at once and repeats every 200 ticks, ten seconds at the
        // normal 20 ticks per second; the task is kept so onDisable can cancel it.
        bukkitTask = bukkitRunnable.runTaskTimerAsynchronously(getPlugin(), 0,200);
    }

    /**
     * Registers a first PIN, refusing when one exists or the length is outside minChar..maxChar.
     * Both limits are inclusive: with 4 and 8, lengths 4 and 8 pass while 3 and 9 are rejected.
     * The placeholder name and the limit go to msg with the template.
     */
    public void attemptSet(Player player, String pin)
    {
        if (hasRegistered(player))
        {
            msg(player, pinAlreadySet);
            return;
        }

        if (pin.length() < minChar)
        {
            msg(player, minimumCharactersMessage, "MINIMUM", minChar);
            return;
        }

        if (pin.length() > maxChar)
        {
            msg(player, maximumCharactersMessage, "MAXIMUM", maxChar);
            return;
        }

        PinData pinData = new PinData(player.getUniqueId(), 0, false, pin);

        pinDataMap.put(player.getUniqueId(), pinData);

        for (String string : setPinMessage)
            msg(player, string);

        player.playSound(player.getLocation(), XSound.BLOCK_NOTE_BLOCK_HAT.parseSound(), 1F, 2F);
        player.removePotionEffect(PotionEffectType.BLINDNESS);
        // Setting a PIN also unlocks the player, so no attemptPin is needed right after
        // registering.
        inPin.remove(player);

        // Persists the new record with zero wrong attempts and not blocked.
        Config config = this.createDataConfig(player.getUniqueId().toString());
        config.set("wrong", 0);
        config.set("is-blocked", false);
        config.set("pin", pin);
        config.saveConfig();
    }

    public boolean onlyAllowConsole()
    {
        return onlyAllowConsole;
    }

    public boolean isInPin(Player player)
    {
        return inPin.contains(player);
    }

    public boolean hasRegistered(Player player)
    {
        return pinDataMap.containsKey(player.getUniqueId());
    }

    /**
     * Checks an entered PIN for a registered player. The length limits are applied first, so a
     * guess of the wrong length is rejected without counting as a wrong attempt.
     */
    public void attemptPin(Player player, String key)
    {
        if (!pinDataMap.containsKey(player.getUniqueId()))
        {
            msg(player, needToRegisterMessage);
            return;
        }

        if (key.length() < minChar)
        {
            msg(player, minimumCharactersMessage, "MINIMUM", minChar);
            return;
        }

        if (key.length() > maxChar)
        {
            msg(player, maximumCharactersMessage, "MAXIMUM", maxChar);
            return;
        }

        PinData pinData = pinDataMap.get(player.getUniqueId());

        // The comparison follows caseSensitive: a stored "AbC" accepts "abc" only when it is
        // false.
        if (caseSensitive ? pinData.getPin().equals(key) : pinData.getPin().equalsIgnoreCase(key))
        {
            inPin.remove(player);
            // This reset is in memory only; the data config keeps the old count until onDisable or
            // an unblock writes it.
            pinData.setWrongAttempts(0);

            for (String string : correctMessage)
                msg(player, string);

            player.removePotionEffect(PotionEffectType.BLINDNESS);
            player.playSound(player.getLocation(), XSound.BLOCK_NOTE_BLOCK_HARP.parseSound(), 2F, 2F);
        }
        else
        {
            // Each wrong guess adds one. With a threshold of 3, counts 1 and 2 only warn, and
            // count 3 calls blockPlayer, which kicks on a later tick. The incorrect message still
            // gets the new count as INCORRECT.
            pinData.setWrongAttempts(pinData.getWrongAttempts() + 1);

            if (pinData.getWrongAttempts() >= blockAfterAttempts)
                blockPlayer(player);

            for (String string : incorrectMessage)
                msg(player, string, "INCORRECT", pinData.getWrongAttempts());

            player.playSound(player.getLocation(), XSound.BLOCK_NOTE_BLOCK_BASS.parseSound(), 1F, 1F);
        }
    }

    /**
     * Forgets the PIN in memory and on disk, so the next join asks for a new one; the
     * OfflinePlayer overload below does the same by UUID.
     */
    public void resetPlayer(Player player)
    {
        pinDataMap.remove(player.getUniqueId());

        if (hasDataOn(player.getUniqueId().toString()))
            removeDataConfig(player.getUniqueId().toString());
    }

    /**
     * Clears the block and wrong count in memory and in the data config, and does nothing for a
     * player without a record; inPin is left as it is.
     */
    public void unblockPlayer(Player player)
    {
        if (!pinDataMap.containsKey(player.getUniqueId()))
            return;

        pinDataMap.get(player.getUniqueId()).setBlocked(false);
        pinDataMap.get(player.getUniqueId()).setWrongAttempts(0);

        Config config = getDataConfig(player.getUniqueId().toString());
        config.set("is-blocked", false);
        config.set("wrong", 0);
        config.saveConfig();
    }

    public void resetPlayer(OfflinePlayer player)
    {
        pinDataMap.remove(player.getUniqueId());

        if (hasDataOn(player.getUniqueId().toString()))
            removeDataConfig(player.getUniqueId().toString());
    }

    public void unblockPlayer(OfflinePlayer player)
    {
        if (!pinDataMap.containsKey(player.getUniqueId()))
            return;

        pinDataMap.get(player.getUniqueId()).setBlocked(false);
        pinDataMap.get(player.getUniqueId()).setWrongAttempts(0);

        Config config = getDataConfig(player.getUniqueId().toString());
        config.set("is-blocked", false);
        config.set("wrong", 0);
        config.saveConfig();
    }

    /**
     * Saves the blocked flag and the current count first. It then schedules a main-thread task
     * that marks the record blocked, removes blindness and flight, and kicks with the block
     * message carrying the count as INCORRECT. Until that task runs, the in-memory flag is still
     * false.
     */
    private void blockPlayer(final Player player)
    {
        Config config = getDataConfig(player.getUniqueId().toString());
        config.set("is-blocked", true);
        config.set("wrong", pinDataMap.get(player.getUniqueId()).getWrongAttempts());
        config.saveConfig();

        new BukkitRunnable()
        {
            public void run()
            {
                pinDataMap.get(player.getUniqueId()).setBlocked(true);
                player.removePotionEffect(PotionEffectType.BLINDNESS);
                player.setFlying(false);
                player.setAllowFlight(false);

                String parsedMessage = parseSingleString(blockMessage, "INCORRECT", pinDataMap.get(player.getUniqueId()).getWrongAttempts());

                player.kickPlayer(parsedMessage);
            }
        }.runTask(getPlugin());
    }

    /**
     * Refuses blocked accounts at pre-login using only the in-memory record, so no player entity
     * is needed.
     */
    @EventHandler
    public void onJoin(AsyncPlayerPreLoginEvent e)
    {
        if (!pinDataMap.containsKey(e.getUniqueId()))
            return;

        if (pinDataMap.get(e.getUniqueId()).isBlocked())
        {
            final String message = parseSingleString(blockMessage, "INCORRECT", pinDataMap.get(e.getUniqueId()).getWrongAttempts());
            e.setKickMessage(message);
            e.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, message);
        }
    }

    /**
     * LOWEST priority runs first, so later chat listeners already see the event cancelled.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent e)
    {
        if (inPin.contains(e.getPlayer()))
            e.setCancelled(true);
    }

    @EventHandler
    public void onRealJoin(final PlayerJoinEvent e)
    {
        // Only players with the feature permission are locked; others join normally.
        if (!hasPermission(e.getPlayer()))
           return;

        inPin.add(e.getPlayer());

        // This blindness is removed again by attemptSet, a correct attemptPin, blockPlayer or
        // onQuit.
        PlayerUtil.addPermPotionEffect(e.getPlayer(), PotionEffectType.BLINDNESS, 0);
        // The first prompt waits 10 ticks, and it counts a player as registered when either a data
        // config or a map entry exists.
        new BukkitRunnable()
        {
            public void run()
            {
                if (hasDataOn(e.getPlayer().getUniqueId().toString()) || pinDataMap.containsKey(e.getPlayer().getUniqueId()))
                {
                    for (String string : pinMessage)
                        msg(e.getPlayer(), string);
                }
                else
                {
                    for (String string : notSetPinMessage)
                        msg(e.getPlayer(), string);
                }

                e.getPlayer().playSound(e.getPlayer().getLocation(), XSound.ENTITY_ARROW_HIT_PLAYER.parseSound(), 2F, 2F);
            }

        }.runTaskLater(getPlugin(), 10);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e)
    {
        // Removes the join blindness from a player who leaves while still locked, and drops them
        // from inPin so the next join starts a fresh lock.
        if (inPin.contains(e.getPlayer()))
        {
            e.getPlayer().removePotionEffect(PotionEffectType.BLINDNESS);
        }

        inPin.remove(e.getPlayer());
    }

    @EventHandler
    public void onMove(PlayerMoveEvent e)
    {
        if(!inPin.contains(e.getPlayer()))
            return;

        // Only movement into another block is cancelled, so looking around or moving within one
        // block passes. For example, x going from 10.2 to 10.8 stays in block 10, while a move to
        // 11.1 is cancelled.
        if ((e.getTo().getBlockX() == e.getFrom().getBlockX()) && (e.getTo().getBlockY() == e.getFrom().getBlockY())  && (e.getTo().getBlockZ() == e.getFrom().getBlockZ()))
            return;

        e.setCancelled(true);
    }

    @EventHandler
    public void onDamage(EntityDamageEvent e)
    {
        // Locked players take no damage.
        if (inPin.contains(e.getEntity()))
        {
            e.setCancelled(true);
        }
    }

    @EventHandler
    public void onEntityDamage(EntityDamageByEntityEvent e)
    {
        // Locked players deal no damage to other entities.
        if (inPin.contains(e.getDamager()))
        {
            e.setCancelled(true);
        }
    }

    @EventHandler
    public void onTeleport(PlayerTeleportEvent e)
    {
        if (inPin.contains(e.getPlayer()) && !allowTeleportBeforePinEntered)
            e.setCancelled(true);
    }

    @EventHandler
    public void onCommand(PlayerCommandPreprocessEvent e)
    {
        if(!inPin.contains(e.getPlayer()))
            return;

        // Lowercases and splits on spaces: "/PIN 1234" gives "/pin", and without the slash "pin",
        // which is matched against the pin command's aliases.
        String[] cmdSplit = e.getMessage().toLowerCase().split(" ");

        StaffPinCommand pin = (StaffPinCommand) FactionsKore.get().getKoreCommand("pin");

        if (pin.getAliases().contains(cmdSplit[0].substring(1).toLowerCase()))
            return;

        // The literal /pin is allowed as well; any other command is cancelled and the pin prompt
        // is sent again.
        if (cmdSplit[0].equals("/pin"))
            return;

        for (String string : pinMessage)
            msg(e.getPlayer(), string);

        e.setCancelled(true);
    }

    /**
     * LOWEST priority, so the placement is cancelled before other listeners handle it.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlace(BlockPlaceEvent e)
    {
        if (inPin.contains(e.getPlayer()))
            e.setCancelled(true);
    }

    @EventHandler
    public void onBreak(BlockBreakEvent e)
    {
        if (inPin.contains(e.getPlayer()))
            e.setCancelled(true);
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent e)
    {
        if (inPin.contains(e.getPlayer()))
            e.setCancelled(true);
    }
}
