package com.fenvalin.kore.command;

import com.fenvalin.kore.command.exception.ImproperArgumentException;

import org.bukkit.command.CommandSender;

public interface IKoreCommand {

    /**
     * Runs the command on this IKoreCommand. This is run when a
     * person executes the command matching the name of the command.
     *
     * For example: if the name was "cat", running /cat would
     * call this method.
     * @param sender The person who ran the command
     * @param args The arguments of the command.
     */
    void execute(CommandSender sender, String[] args) throws ImproperArgumentException;
}
