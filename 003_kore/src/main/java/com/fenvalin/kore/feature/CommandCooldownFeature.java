/*
 * Enforces per-player cooldowns and outright blocks on chat commands by matching each typed
 * command against a list of configured rules. The preprocess handler resolves the typed base and
 * lowercased arguments to the best-matching rule. It then blocks the command, denies it while a
 * cooldown runs, or starts a new cooldown. An asynchronous timer started in onEnable counts every
 * remaining cooldown down once per second and drops finished entries, sharing the concurrent map
 * with the handler. On disable, remaining cooldowns can be written into the config under numbered
 * per-player sections.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.dependencies.CombatTagPlusDependency;
import com.fenvalin.kore.object.CommandObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class CommandCooldownFeature extends Feature {

    /**
     * Maps a player UUID to the matched rules on cooldown and the seconds left on each; the timer
     * removes a player's entry once it holds nothing.
     */
    Map<UUID, ConcurrentHashMap<CommandObject, Integer>> commandCooldownMap;
    /**
     * Configured rules the handler scans in order; onEnable creates it empty before the load task
     * is scheduled.
     */
    List<CommandObject> cachedCooldowns;
    /**
     * Handle of the countdown timer, which onDisable cancels first.
     */
    private BukkitTask bukkitTask;

    public CommandCooldownFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
        super(plugin, name, description, basePermDesc, adminPermDesc);
        // The handler looks this dependency up by the same name when a rule ignores commands in
        // combat.
        setSoftDependencies(new String[]{"CombatTagPlus"});
    }

    @Override
    public void onEnable() {
        commandCooldownMap = new ConcurrentHashMap<>();
        cachedCooldowns = new ArrayList<>();
        // runTask schedules the loader for the next server tick, so it runs after onEnable
        // returns.
        new CommandCooldownLoadTask(this).runTask(getPlugin());
        runCooldownTask();
    }

    @Override
    public void onDisable() {
        // Nothing is persisted when cancelTask reports failure.
        if (!cancelTask(bukkitTask)) return;
        if (!getConfig().getBoolean("feature.persist-cooldown")) return;
        for (UUID id : commandCooldownMap.keySet()){
            // Numbering restarts at 1 for each player, so two cooldowns for one UUID go under
            // feature.cached.<uuid>.1 and .2.
            int current = 1;
            Map<CommandObject, Integer> commandMap = commandCooldownMap.get(id);
            for (CommandObject commandObject : commandMap.keySet()){
                getConfig().set("feature.cached." + id.toString() + "." + current + ".args", commandObject.getArgs());
                getConfig().set("feature.cached." + id.toString() + "." + current + ".name", commandObject.getBase());
                getConfig().set("feature.cached." + id.toString() + "." + current + ".time-left", commandMap.get(commandObject));
                getConfig().set("feature.cached." + id.toString() + "." + current + ".aliases", commandObject.willHandleAliases());
                getConfig().set("feature.cached." + id.toString() + "." + current + ".ignore-in-combat", commandObject.willIgnoreIfInCombat());
                current += 1;
            }
        }
        // Only reached with persistence on, so the config is saved only in that case.
        getConfig().saveConfig();
    }

    /**
     * Class to keep track of a command, and when it might
     * occur in the command ordering.
     */
    private static class SequenceCommand{
        /**
         * Argument index at which the match was decided; 0 for the no-argument and (***) cases.
         */
        private int sequence;
        private CommandObject commandObject;

        public SequenceCommand(int sequence, CommandObject commandObject) {
            this.sequence = sequence;
            this.commandObject = commandObject;
        }

        public CommandObject getCommandObject() {
            return commandObject;
        }

        public int getSequence() {
            return sequence;
        }
    }

    @EventHandler
    public void onPlayerCommandPreProcess(PlayerCommandPreprocessEvent e){
        // Holders of the admin permission skip all matching, blocks and cooldowns.
        if (hasAdminPermission(e.getPlayer())) return;
        Player player = e.getPlayer();
        // Drops the leading slash and keeps the first token, so "/home base" gives "home".
        String initialCommand = e.getMessage().substring(1).split(" ")[0];
        // The remaining tokens are lowercased, so "/Home Base Two" gives ["base", "two"]; rule
        // arguments are compared with case-sensitive equals, so only lowercase rule arguments can
        // match literally.
        List<String> args = (e.getMessage().split(" ").length > 1 ?
                Arrays.stream(e.getMessage().replace("/" + initialCommand + " ", "").split(" ")).map(String::toLowerCase).collect(Collectors.toList()) :
                new ArrayList<>());
        CommandObject decidedBasedFromCommand = null;
        // Holds the command that the player will target
        SequenceCommand sequence = null;
        // Priority of the currently decided command; 0 means none decided yet.
        int decidedByPriority = 0;
        // Match levels, where higher wins: 1 for (***), 2 for (**), 3 for (*), 4 for an exact
        // match, 5 for no arguments on either side. A rule is considered only if its base equals
        // the typed command ignoring case, or if it handles aliases and its alias list holds the
        // lowercased command.
        for (CommandObject commandObject : cachedCooldowns){
            if (!commandObject.getBase().equalsIgnoreCase(initialCommand) && (!commandObject.willHandleAliases() || !commandObject.getAliases().contains(initialCommand.toLowerCase())))
                continue;
            // Rules without arguments match only input without arguments, while a rule starting
            // with (***) matches any arguments.
            if (commandObject.getArgs().size() == 0 && args.size() == 0 || (commandObject.getArgs().size() != 0 && commandObject.getArgs().get(0).equals("(***)"))){
                int currentPriority;
                if (commandObject.getArgs().size() != 0 && commandObject.getArgs().get(0).equals("(***)"))
                    // Catch-all wildcard, lowest priority.
                    currentPriority = 1;
                else
                    currentPriority = 5;
                // Take it if nothing is decided yet, or if this command base is actually *better* than the current.
                if (decidedByPriority == 0 || currentPriority > decidedByPriority){
                    // The strict comparison keeps the earlier rule in cachedCooldowns when two
                    // rules share a level.
                    decidedByPriority = currentPriority;
                    decidedBasedFromCommand = commandObject;
                    sequence = new SequenceCommand(0, commandObject);
                }
                continue;
            }
            // Ensure the arguments match what is needed, or if a wildcard is present.
            for (int i = 0; i < Math.max(commandObject.getArgs().size(), args.size()); ++i){
                // Positions run to the longer of the two lists; a null on either side marks a
                // position past that list's end.
                String currentInbuiltCommand = null;
                if (args.size() - 1 >= i) currentInbuiltCommand = args.get(i);
                String currentArg = null;
                if (commandObject.getArgs().size() - 1 >= i) currentArg = commandObject.getArgs().get(i);
                // The player gave fewer arguments than this position.
                if (currentInbuiltCommand == null)
                    break;
                // The (**) wildcard.
                if (currentArg != null && currentArg.equals("(**)")){
                    // A (**) at position i accepts everything from there on, so rule args [(**)]
                    // match "/warn bob a b" at level 2 with sequence 0. If a higher level is
                    // already decided, it falls through and fails as a literal.
                    if (decidedByPriority == 2 && sequence.getSequence() > i){
                        sequence = new SequenceCommand(i, commandObject);
                        break;
                    }else if (decidedByPriority < 2) {
                        decidedByPriority = 2;
                        decidedBasedFromCommand = commandObject;
                        sequence = new SequenceCommand(i, commandObject);
                        break;
                    }
                }
                // A rule shorter than the input stops matching here unless a (**) matched above.
                if (currentArg == null)
                    break;
                // The (*) wildcard, any single argument when the argument counts are equal.
                if (currentArg.equals("(*)")){
                    // With differing counts the (*) is skipped and scanning goes on, where a later
                    // (**) can still match.
                    if (commandObject.getArgs().size() != args.size()){
                        continue;
                    }else if (decidedByPriority == 3 && sequence.getSequence() > i){
                        sequence = new SequenceCommand(i, commandObject);
                        break;
                    }else if (decidedByPriority < 3) {
                        decidedByPriority = 3;
                        decidedBasedFromCommand = commandObject;
                        sequence = new SequenceCommand(i, commandObject);
                        break;
                    }
                }
                // If the current argument is not a wildcard, it needs to match what the user is trying to match.
                if (!currentArg.equals(currentInbuiltCommand))
                    break;
                // If the player defines all args needed, and the lengths are equal then they've found the identifier.
                if (i + 1 == args.size() && i + 1 == commandObject.getArgs().size()) {
                    // Rule args ["give", "all"] and input "/kit give all" pass both comparisons
                    // and reach this point at i = 1, giving level 4.
                    if (decidedByPriority == 4 && sequence.getSequence() > i){
                        sequence = new SequenceCommand(i, commandObject);
                    }else if (decidedByPriority < 4){
                        decidedByPriority = 4;
                        decidedBasedFromCommand = commandObject;
                        sequence = new SequenceCommand(i, commandObject);
                    }
                    // This break ends the scan of this rule whether or not it took level 4.
                    break;
                }
            }
        }
        // No matching command.
        if (decidedBasedFromCommand == null) return;
        // Commands flagged to ignore combat are let through while the player is tagged.
        if (decidedBasedFromCommand.willIgnoreIfInCombat() && ((CombatTagPlusDependency) FactionsKore.get().getSoftDependency("CombatTagPlus")).isInCombat(player)) return;
        // Rebuilds the command for the {COMMAND} placeholder from the typed base and the
        // lowercased arguments.
        StringBuilder features = new StringBuilder(initialCommand);
        for (String s : args){
            features.append(" ").append(s);
        }
        // Blocking rules cancel every use and never start a cooldown.
        if (decidedBasedFromCommand.willJustBlock()){
            player.sendMessage(FactionsKore.c(getConfig().getString("feature.just-block-message").replace("{COMMAND}", String.valueOf(features))));
            e.setCancelled(true);
            return;
        }
        // Check for command cooldowns.
        if (commandCooldownMap.containsKey(player.getUniqueId())){
            ConcurrentHashMap<CommandObject, Integer> playerCooldowns = commandCooldownMap.get(player.getUniqueId());
            // Cooldowns are keyed by the matched rule, so every input resolving to that rule
            // shares one timer; the remaining seconds fill {SECONDS}.
            if (playerCooldowns.containsKey(decidedBasedFromCommand)){
                player.sendMessage(FactionsKore.c(getConfig().getString("feature.deny-usage-message").replace("{SECONDS}", playerCooldowns.get(decidedBasedFromCommand) + "").replace("{COMMAND}", String.valueOf(features))));
                e.setCancelled(true);
                return;
            }
            // The command goes through and the rule's full cooldown starts.
            playerCooldowns.put(decidedBasedFromCommand, decidedBasedFromCommand.getCooldown());
            commandCooldownMap.replace(player.getUniqueId(), playerCooldowns);
        }else{
            // A player's first cooldown creates their inner map.
            ConcurrentHashMap<CommandObject, Integer> putIn = new ConcurrentHashMap<>();
            putIn.put(decidedBasedFromCommand, decidedBasedFromCommand.getCooldown());
            commandCooldownMap.put(player.getUniqueId(), putIn);
        }
    }

    /**
     * Runs off the main thread with no initial delay, then every 20 ticks (one second at the
     * normal tick rate), so both map levels are ConcurrentHashMap.
     */
    private void runCooldownTask(){
        BukkitRunnable runnable = new BukkitRunnable() {
            @Override
            public void run() {
                for (UUID uuid : commandCooldownMap.keySet()){
                    OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
                    // With only-count-down-if-online set, an offline player's cooldowns stay
                    // frozen until the player is online again.
                    if (getConfig().getBoolean("feature.only-count-down-if-online") && !player.isOnline())
                        continue;
                    for (CommandObject commandObject : commandCooldownMap.get(uuid).keySet()){
                        int cooldown = commandCooldownMap.get(uuid).get(commandObject);
                        // A value reaches 0 before it is removed, so a cooldown of 3 reads 2, 1, 0
                        // over three runs and is removed on the fourth; until then the command
                        // stays denied.
                        if (cooldown > 0){
                            commandCooldownMap.get(uuid).replace(commandObject, cooldown - 1);
                        }else {
                            // Removing while iterating keySet is allowed, because
                            // ConcurrentHashMap iterators are weakly consistent.
                            commandCooldownMap.get(uuid).remove(commandObject);
                        }
                    }
                    // Dropping players with no cooldowns left keeps both the map and the persisted
                    // sections limited to running cooldowns.
                    if (commandCooldownMap.get(uuid).size() == 0){
                        commandCooldownMap.remove(uuid);
                    }
                }
            }
        };
        bukkitTask = runnable.runTaskTimerAsynchronously(getPlugin(), 0L, 20L);
    }
}
