package com.fenvalin.kore.featureobjs.cmdcooldown;

import com.fenvalin.kore.command.core.CommandManager;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.Getter;

import org.bukkit.command.Command;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Getter
public class CooldownCommand implements Comparable<CooldownCommand> {
	/** The internal name of the cooldown command */
	private final String id;
	/** The name of the cooldown command */
	private final String subName;
	/** The permission to bypass the command cooldown */
	@Nullable
	private final String bypassPermission;
	/** The associated command names */
	private final Set<String> commandAliases;
	/** The patterns the command arguments are matched against */
	@Getter(AccessLevel.NONE)
	private final List<Pattern> argumentMatches;
	/** The priority of the command, higher numbers being more important */
	private final int priority;
	/** The cooldown length, in seconds */
	private final int cooldownLength;
	/** Whether the command should be ignored if the player is in combat */
	private final boolean ignoreInCombat;
	/** Whether to handle the aliases of the command for you or not */
	private final boolean handleAliases;

	public CooldownCommand(String cdName, String subName, String bypassPermission, 
			boolean ignoreInCombat, boolean handleAliases, int cooldownLength, int priority, List<String> argumentMatches) {
		this.id = cdName;
		this.priority = priority;
		this.subName = subName;
		this.bypassPermission = bypassPermission;
		this.cooldownLength = cooldownLength;
		this.argumentMatches = Lists.newArrayList();
		this.commandAliases = Sets.newHashSet();
		this.ignoreInCombat = ignoreInCombat;
		this.handleAliases = handleAliases;

		//Gather argument matches with case-insensitivity
		argumentMatches.forEach(regex -> this.argumentMatches.add(Pattern.compile(regex, Pattern.CASE_INSENSITIVE)));

		//Add the command itself as a command alias to test
		this.commandAliases.add(this.id);

		if(handleAliases)
			this.compileAliases();
	}

	/**
	 * @param commandName the command name to test, e.g "c"
	 * @param arguments the arguments of the command to test, e.g "list"
	 * @return true if the command matches, false otherwise.
	 */
	public boolean matches(String commandName, String arguments) {
		if(!this.commandAliases.contains(commandName))
			return false;
		for(Pattern pattern : this.argumentMatches) {
			if(pattern.matcher(arguments).matches())
				return true;
		}

		return false;
	}

	private void compileAliases() {
		Command command = CommandManager.getCommandMap().getCommand(this.id);
		if(command == null)
			return;

		this.commandAliases.addAll(command.getAliases());
	}

	@Override
	public int compareTo(@NotNull CooldownCommand o) {
		return Integer.compare(o.priority, this.priority);
	}
}
