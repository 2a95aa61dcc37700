/*
 * Runs a Bukkit command that belongs to an optional feature; with a null feature it is the admin
 * command, which lists, inspects, enables, disables and reconfigures features. The three-argument
 * execute records the label, stops if the feature is off, then runs the two-argument execute
 * either inline or on an async task. In both cases an ImproperArgumentException becomes a message
 * to the sender. Registration follows the feature's state through init, deregister and
 * doConfigCheck, and doConfigCheck moves itself onto the main thread. Help lines are stored by
 * usage in insertion order, each with a normal and an admin description, and shown eight to a
 * page.
 */
package com.fenvalin.kore.command;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.Placeholder;
import com.fenvalin.kore.command.core.CommandInfo;
import com.fenvalin.kore.command.exception.ImproperArgumentException;
import com.fenvalin.kore.dependencies.SoftDependency;
import com.fenvalin.kore.expansion.FactionsKoreExpansion;
import com.fenvalin.kore.feature.Feature;
import com.fenvalin.kore.feature.MessagesFeature;
import com.fenvalin.kore.util.MS;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * A command of a feature, named like the feature. With no feature it is the /kore admin command.
 *
 * @param <F> the feature of the command
 */
public class FactionsKoreCommand<F extends Feature> extends Command implements IKoreCommand {
    /**
     * Used both for the page count and for the slice of lines shown in sendHelpMessage.
     */
    private static final int HELP_PAGE_SIZE = 8;

    private final Plugin plugin;
    private final F feature;
    //Help lines by usage
    private final Map<String, CommandInfo> helpCommands;
    /**
     * Set only by setAsync and never reset; read on every execution.
     */
    private boolean async;
    /**
     * Read only by init when it registers the command, so addFactionCommand must come before init
     * to have an effect.
     */
    private boolean factionCommand;
    //The label used for the current execution
    protected String currentAlias;

    /**
     * currentAlias holds the command's own name until the first execution replaces it with the
     * typed label.
     */
    public FactionsKoreCommand(Plugin main, String name, F feature) {
        super(name);
        this.plugin = main;
        this.feature = feature;
        // A LinkedHashMap keeps the order in which lines were added. Putting an existing usage
        // again keeps its place in that order.
        this.helpCommands = new LinkedHashMap<>();
        this.currentAlias = name;

        // Only the featureless command gets the built-in admin lines.
        if (feature == null) {
            // These lines have no normal description, so only admins see them in the help.
            addAdminCommand("list", "Lists the features, their state and description");
            addAdminCommand("info (feature)", "Shows a feature's permissions, dependencies and placeholders");
            addAdminCommand("enable (feature)", "Enables a feature");
            addAdminCommand("disable (feature)", "Disables a feature");
            addAdminCommand("reload [feature]", "Reloads the config of a feature, or all of them");
            addAdminCommand("regenerate [feature]", "Replaces the config of a feature, or all of them, with the default one");
            addAdminCommand("cleardata [feature]", "Clears the data of a feature, or of all of them");
            addAdminCommand("expansions", "Lists the loaded expansions");
            addAdminCommand("dependencies", "Lists the active plugin and soft dependencies");
            addAdminCommand("help [page]", "Shows this help");
        }
    }

    /**
     * Registers the command (and its /f sub command) if its feature is on.
     */
    public void init() {
        // The featureless command is always registered; a feature's command is registered only
        // while its feature is on.
        if (feature == null || feature.isOn())
            FactionsKore.getCommandManager().registerCommand(this, factionCommand);
    }

    /**
     * Removes the command (and its /f sub command) from the server.
     */
    public void deregister() {
        FactionsKore.getCommandManager().deregisterCommand(this);
    }

    /**
     * Re-checks the command after its feature's config changed: it is registered while the feature is on.
     */
    public void doConfigCheck() {
        // The admin command has no feature state to follow.
        if (feature == null)
            return;

        //Configs are reloaded off the main thread, the command map is changed on it
        if (!Bukkit.isPrimaryThread()) {
            // The check re-runs on the main thread later, and this call returns without changing
            // anything.
            Bukkit.getScheduler().runTask(plugin, this::doConfigCheck);
            return;
        }

        // Each branch acts only when the registration differs from the feature's state, so
        // repeated calls register or remove the command at most once.
        if (feature.isOn() && !isRegistered())
            init();
        else if (!feature.isOn() && isRegistered())
            deregister();
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Stored before any check, so even a rejected execution updates the alias.
        currentAlias = label;

        // The command can still be registered while its feature is off, until doConfigCheck
        // removes it. Such calls get the disabled message with FEATURE filled in.
        if (feature != null && !feature.isOn()) {
            msg(sender, getMessages().getFeatureDisabledMessage(), "FEATURE", feature.getName());
            return true;
        }

        // Returning true in both cases stops Bukkit from printing the usage text, even while the
        // async task is still pending.
        if (async)
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> run(sender, args));
        else
            run(sender, args);
        return true;
    }

    /**
     * Both the inline path and the async path go through here, so argument errors always reach the
     * sender as a message. Other exceptions are not caught.
     */
    private void run(CommandSender sender, String[] args) {
        try {
            execute(sender, args);
        } catch (ImproperArgumentException exc) {
            msg(sender, exc.getMessage());
        }
    }

    /**
     * The /kore admin command; feature commands override this.
     */
    @Override
    public void execute(CommandSender sender, String[] args) throws ImproperArgumentException {
        // Passing true sends the no-permission message before returning.
        if (!hasAdminPermission(sender, true))
            return;

        // With no arguments, the first help page is shown.
        if (args.length == 0) {
            sendHelpMessage(sender, 0);
            return;
        }

        FactionsKore kore = FactionsKore.get();
        // The second argument, lowercased, is the feature name. When it is missing, the value is
        // null, which info, enable and disable reject, and reload, regenerate and cleardata take
        // to mean all features.
        String featureName = args.length > 1 ? args[1].toLowerCase() : null;
        switch (args[0].toLowerCase()) {
            case "help":
                // Typed pages start at 1, so the value is shifted to 0-based. For example "help 0"
                // gives -1, which sendHelpMessage clamps to 0. A non-number throws, and run
                // reports the error.
                sendHelpMessage(sender, args.length > 1 ? parseInt(args[1]) - 1 : 0);
                return;
            case "list":
                msg(sender, "&a&lFactionsKore &7- &aFeatures (" + kore.getFeaturesNoMessages().size() + "):");
                for (Feature listed : kore.getFeaturesNoMessages().values())
                    msg(sender, "&8- " + (listed.isOn() ? "&a" : "&c") + listed.getName() + " &7(" + (listed.isOn() ? "on" : "off") + ") " + listed.getDescription());
                return;
            case "info":
                // featureExists is checked before getFeature, so a null feature is never
                // dereferenced.
                if (featureName == null || !kore.featureExists(featureName)) {
                    sendNoFeature(sender, featureName);
                    return;
                }
                Feature info = kore.getFeature(featureName);
                msg(sender, "&a&lFactionsKore &7- &a" + info.getName() + " &7(" + (info.isOn() ? "&aon" : "&coff") + "&7): " + info.getDescription());
                // These node names follow the same pattern that hasPermission and
                // hasAdminPermission build from a command's name.
                msg(sender, "&8- &7Permissions: factionskore.base." + info.getName() + ", factionskore.admin." + info.getName());
                msg(sender, "&8- &7Dependencies: " + info.getDependencies() + ", soft: " + info.getSoftDependencies());
                for (Placeholder placeholder : info.getPlaceholders())
                    msg(sender, "&8- &7%kore_" + info.getName() + "_" + placeholder.placeholder + "% &8- &7" + placeholder.description);
                return;
            case "enable":
                if (featureName == null || !kore.featureExists(featureName)) {
                    sendNoFeature(sender, featureName);
                    return;
                }
                Feature toEnable = kore.getFeature(featureName);
                if (toEnable.isOn()) {
                    msg(sender, "&a&lFactionsKore &7- &c" + featureName + " is already enabled.");
                    return;
                }
                // enable can leave the feature off without throwing, so isOn is read again below
                // to choose the reply.
                toEnable.enable();
                // Registers or removes the feature's command to match its new state.
                checkCommand(featureName);
                msg(sender, toEnable.isOn() ? "&a&lFactionsKore &7- &aEnabled " + featureName + "."
                        : "&a&lFactionsKore &7- &cCouldn't enable " + featureName + ", check the console.");
                return;
            case "disable":
                if (featureName == null || !kore.featureExists(featureName)) {
                    sendNoFeature(sender, featureName);
                    return;
                }
                Feature toDisable = kore.getFeature(featureName);
                if (!toDisable.isOn()) {
                    msg(sender, "&a&lFactionsKore &7- &c" + featureName + " is already disabled.");
                    return;
                }
                toDisable.disableForceful();
                checkCommand(featureName);
                msg(sender, "&a&lFactionsKore &7- &cDisabled " + featureName + ".");
                return;
            case "reload":
            case "regenerate":
            case "cleardata":
                // A null name passes this check and is handled as "all features".
                if (featureName != null && kore.getFeature(featureName) == null) {
                    sendNoFeature(sender, featureName);
                    return;
                }
                // The action is lowercased again, so runOnConfigs sees the same value that matched
                // here.
                runOnConfigs(sender, args[0].toLowerCase(), featureName);
                return;
            case "expansions":
                msg(sender, "&a&lFactionsKore &7- &aExpansions (" + kore.getExpansions().size() + "):");
                for (FactionsKoreExpansion expansion : kore.getExpansions().values())
                    msg(sender, "&8- &a" + expansion.getName() + " &7" + expansion.getDescription());
                return;
            case "dependencies":
                msg(sender, "&a&lFactionsKore &7- &aActive plugins: &7" + String.join(", ", kore.getActiveDependencies()));
                for (String name : kore.getSoftDependencies()) {
                    SoftDependency softDependency = kore.getSoftDependency(name);
                    msg(sender, "&8- " + (softDependency.isOn() ? "&a" : "&c") + softDependency.getName() + " &7(" + (softDependency.isOn() ? "on" : "off") + ")");
                }
                return;
            default:
                // An unknown subcommand shows the first help page instead of an error.
                sendHelpMessage(sender, 0);
        }
    }

    /**
     * Only the three actions routed from execute reach here. Any action other than reload or
     * regenerate falls through to clearing data.
     */
    private void runOnConfigs(CommandSender sender, String action, String featureName) {
        FactionsKore kore = FactionsKore.get();
        String target = featureName == null ? "all features" : featureName;
        switch (action) {
            case "reload":
                if (featureName == null) kore.reloadConfigs();
                else kore.reloadConfig(featureName);
                msg(sender, "&a&lFactionsKore &7- &aReloading the config of " + target + ".");
                break;
            case "regenerate":
                if (featureName == null) kore.regenerateConfigs();
                else kore.regenerateConfig(featureName);
                msg(sender, "&a&lFactionsKore &7- &aRegenerating the config of " + target + ".");
                break;
            default:
                if (featureName == null) kore.removeAllConfigData();
                else kore.removeConfigData(featureName);
                msg(sender, "&a&lFactionsKore &7- &aClearing the data of " + target + ".");
        }
    }

    /**
     * Asks the looked-up command to re-check its own registration. Nothing happens when no command
     * is found for the name.
     */
    private void checkCommand(String featureName) {
        FactionsKoreCommand<?> command = FactionsKore.get().getKoreCommand(featureName);
        if (command != null)
            command.doConfigCheck();
    }

    /**
     * With no name, points the sender to the list subcommand under this command's name.
     */
    private void sendNoFeature(CommandSender sender, String featureName) {
        msg(sender, featureName == null ? "&a&lFactionsKore &7- &cName a feature, see /" + getName() + " list."
                : "&a&lFactionsKore &7- &cThere is no feature named " + featureName + ".");
    }

    /**
     * Adds a line to the help of this command.
     *
     * @param usage the arguments, e.g. "give (player)"
     * @param description what it does
     */
    public void addCommand(String usage, String description) {
        // Keeps an admin description that is already set. If there is none, admins see the normal
        // text too. For example, addCommand("give","A") alone stores (A, A);
        // addAdminCommand("give","B") followed by addCommand("give","A") stores (A, B).
        CommandInfo info = helpCommands.get(usage);
        helpCommands.put(usage, new CommandInfo(description, info == null ? description : info.getAdminDescription()));
    }

    /**
     * Adds a line to the help of this command that only admins see.
     *
     * @param usage the arguments, e.g. "give (player)"
     * @param description what it does
     */
    public void addAdminCommand(String usage, String description) {
        // Keeps a normal description that is already set. If there is none, it stays null, which
        // hides the line from non-admins.
        CommandInfo info = helpCommands.get(usage);
        helpCommands.put(usage, new CommandInfo(info == null ? null : info.getNormalDescription(), description));
    }

    /**
     * Makes the command also reachable as /f (name).
     */
    public void addFactionCommand() {
        this.factionCommand = true;
    }

    /**
     * Makes the command run off the main thread.
     */
    public void setAsync() {
        this.async = true;
    }

    public void setAliases(String... aliases) {
        super.setAliases(Arrays.asList(aliases));
    }

    /**
     * Sends a page of this command's help; admins also see the admin lines.
     *
     * @param sender who gets the help
     * @param page the page, starting at 0
     */
    public void sendHelpMessage(CommandSender sender, int page) {
        MessagesFeature messages = getMessages();
        // Decides which of the two descriptions each line uses.
        boolean admin = hasAdminPermission(sender);

        List<String> lines = new ArrayList<>();
        for (Map.Entry<String, CommandInfo> entry : helpCommands.entrySet()) {
            CommandInfo info = entry.getValue();
            String description = admin ? info.getAdminDescription() : info.getNormalDescription();
            // A null description hides the line from this sender; this is how admin-only lines are
            // kept from non-admins.
            if (description == null)
                continue;

            // The format depends on whether the line has a normal description, so admin-only lines
            // use the admin format, even for admins.
            String format = info.getNormalDescription() == null ? messages.getHelpAdminFormat() : messages.getHelpFormat();
            lines.add(MS.parseSingle(format, "COMMAND", getName(), "USAGE", entry.getKey(), "DESCRIPTION", description));
        }

        // Ceiling division with at least one page. For example, 10 lines give (10 + 7) / 8 = 2
        // pages, and 0 lines give 1 page with only the header.
        int pages = Math.max(1, (lines.size() + HELP_PAGE_SIZE - 1) / HELP_PAGE_SIZE);
        // Clamps to a valid 0-based page. For example, page 5 with 2 pages becomes 1, and -1
        // becomes 0.
        page = Math.max(0, Math.min(page, pages - 1));
        // The header shows the page 1-based, so 0 is shown as 1.
        msg(sender, messages.getHelpHeader(), "COMMAND", getName(), "PAGE", page + 1, "PAGES", pages);
        // The lines are already formatted and are sent as they are. For example, page 1 of 10
        // lines sends indices 8 and 9, and an empty list gives subList(0, 0).
        for (String line : lines.subList(page * HELP_PAGE_SIZE, Math.min(lines.size(), (page + 1) * HELP_PAGE_SIZE)))
            sender.sendMessage(line);
    }

    /**
     * Placeholders are passed through as name and value pairs, as every caller here supplies them.
     */
    public void msg(CommandSender sender, String message, Object... placeholders) {
        MS.pass(sender, message, placeholders);
    }

    public boolean isPlayer(CommandSender sender) {
        return isPlayer(sender, false);
    }

    /**
     * Only a Player counts; any other sender gets the must-be-player message if sendMessage is
     * true.
     */
    public boolean isPlayer(CommandSender sender, boolean sendMessage) {
        if (sender instanceof Player)
            return true;

        if (sendMessage)
            msg(sender, getMessages().getMustBePlayerMessage());
        return false;
    }

    /**
     * Checks factionskore.base.(name), which admins have too.
     */
    public boolean hasPermission(CommandSender sender, boolean sendMessage) {
        // The admin check runs with no message, so a denied sender gets at most one no-permission
        // message.
        if (sender.hasPermission("factionskore.base." + getName()) || hasAdminPermission(sender, false))
            return true;

        if (sendMessage)
            msg(sender, getMessages().getNoPermissionMessage());
        return false;
    }

    public boolean hasAdminPermission(CommandSender sender) {
        return hasAdminPermission(sender, false);
    }

    /**
     * Checks factionskore.admin.(name).
     */
    public boolean hasAdminPermission(CommandSender sender, boolean sendMessage) {
        // Unlike hasPermission, the base node does not grant this.
        if (sender.hasPermission("factionskore.admin." + getName()))
            return true;

        if (sendMessage)
            msg(sender, getMessages().getNoPermissionMessage());
        return false;
    }

    /**
     * Throws with NUMBER set to the raw text. run catches it and shows it to the sender.
     */
    public int parseInt(String number) throws ImproperArgumentException {
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException exc) {
            throw new ImproperArgumentException(MS.parseSingle(getMessages().getInvalidNumberMessage(), "NUMBER", number));
        }
    }

    /**
     * Returns def for any text that doesn't parse, with no message.
     */
    public int parseInt(String number, int def) {
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException exc) {
            return def;
        }
    }

    /**
     * Same as parseInt, for decimals.
     */
    public double parseDouble(String number) throws ImproperArgumentException {
        try {
            return Double.parseDouble(number);
        } catch (NumberFormatException exc) {
            throw new ImproperArgumentException(MS.parseSingle(getMessages().getInvalidNumberMessage(), "NUMBER", number));
        }
    }

    /**
     * Returns def for any text that doesn't parse, with no message.
     */
    public double parseDouble(String number, double def) {
        try {
            return Double.parseDouble(number);
        } catch (NumberFormatException exc) {
            return def;
        }
    }

    /**
     * Gets an online player by name.
     *
     * @throws ImproperArgumentException if the player isn't online
     */
    public Player getPlayerFromArg(String name) throws ImproperArgumentException {
        Player player = Bukkit.getPlayer(name);
        if (player == null)
            throw new ImproperArgumentException(MS.parseSingle(getMessages().getPlayerNotFoundMessage(), "PLAYER", name));
        return player;
    }

    /**
     * Gets a player by name, online or not.
     */
    public OfflinePlayer getOfflinePlayerFromArg(String name) {
        // An online player is preferred; otherwise the player is looked up by name among offline
        // players.
        Player player = Bukkit.getPlayer(name);
        return player != null ? player : Bukkit.getOfflinePlayer(name);
    }

    /**
     * Gets the id of the faction with this tag, or else of the faction of the player with this name.
     *
     * @throws ImproperArgumentException if there is no such faction
     */
    public String getFactionId(String tagOrPlayer) throws ImproperArgumentException {
        // A faction tag takes priority. The player lookup runs only when no faction has this tag,
        // and only for a player who is online or has played before.
        String id = FactionsKore.getIntegration().getIdFromTag(tagOrPlayer);
        if (id == null) {
            OfflinePlayer player = getOfflinePlayerFromArg(tagOrPlayer);
            if (player.isOnline() || player.hasPlayedBefore())
                id = FactionsKore.getIntegration().getPlayerFactionId(player);
        }

        // A player's faction id must also pass isFaction; otherwise the same not-found error with
        // FACTION is thrown.
        if (id == null || !FactionsKore.getIntegration().isFaction(id))
            throw new ImproperArgumentException(MS.parseSingle(getMessages().getFactionNotFoundMessage(), "FACTION", tagOrPlayer));
        return id;
    }

    public F getFeature() {
        return feature;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    /**
     * Looked up on every call rather than held in a field.
     */
    private MessagesFeature getMessages() {
        return FactionsKore.get().getFeature("messages");
    }
}
