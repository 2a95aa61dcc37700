package com.fenvalin.kore.command.core;

import com.fenvalin.kore.command.exception.ImproperArgumentException;

import org.bukkit.command.CommandSender;

public interface IKoreCommand {
    /**
     * Executes the command. Any errors should be handled in the execution of the command, or by throwing a
     * {@link ImproperArgumentException}.
     * @param launcher The launcher executing this command
     * @param args arguments to the command
     * @throws ImproperArgumentException if an argument was not what that was expected, or there was a usage error
     */
    void execute(CommandSender launcher, String[] args) throws ImproperArgumentException;
}
