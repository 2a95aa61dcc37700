package com.fenvalin.kore.featureobjs.cmdcooldown;

import com.fenvalin.kore.util.StringUtil;
import com.google.common.collect.Lists;

import java.util.List;

import org.bukkit.command.CommandSender;

/**
 * Represents a list of {@link CooldownCommand} objects, sorted by priority (highest first).
 *
 */
public class CommandSet {
	private final List<CooldownCommand> cmdList = Lists.newArrayList();

	/**
	 * Gets an {@link CooldownCommand} from the command set, with the automatically chosen best match.
	 *
	 * @param sender the sender to test.
	 * @param command the command to test.
	 * @param argument the argument to test.
	 * @param inCombat if the sender is in combat
	 * @return the best matching {@link CooldownCommand}
	 */
	public CooldownCommand getBestMatch(CommandSender sender, String command, String argument, boolean inCombat) {
		for (CooldownCommand cd : this.cmdList) {
			//If they're in combat and the command is ignored while in combat
			if (cd.isIgnoreInCombat() && inCombat) {
				continue;
			}

			//If their bypass permission isn't empty, and they have it.
			if (StringUtil.isNotEmpty(cd.getBypassPermission()) && sender.hasPermission(cd.getBypassPermission()))
				continue;

			if (cd.matches(command, argument)) {
				return cd;
			}
		}

		return null;
	}

	public void addCommand(CooldownCommand cmd) {
		this.cmdList.add(cmd);
		this.cmdList.sort(null);
	}
	
	public CooldownCommand getCooldownCommand(String key) {
		for (CooldownCommand cmd : this.cmdList) {
			if (cmd.getSubName().equals(key)) {
				return cmd; 
			}
		}
		
		return null;
	}
}
