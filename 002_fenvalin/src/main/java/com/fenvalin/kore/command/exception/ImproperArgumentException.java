package com.fenvalin.kore.command.exception;

public class ImproperArgumentException extends RuntimeException {
    /**
     * Constructs an exception with a given reason
     * @param reason exception message
     */
    public ImproperArgumentException(String reason) {
        super(reason);
    }
}
