package com.fenvalin.kore.command.exception;

/**
 * An exception thrown when a command is executed improperly.
 */
public class ImproperArgumentException extends Exception {
    public ImproperArgumentException(String message) {
        super(message);
    }
}
