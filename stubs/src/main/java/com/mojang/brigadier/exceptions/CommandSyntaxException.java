// Stand-in for Mojang's Brigadier (com.mojang.brigadier.exceptions.CommandSyntaxException): only the members the version adapters call.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
