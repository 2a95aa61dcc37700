/*
 * Declares a class in the command package with no fields or methods.
 */
package com.fenvalin.kore.command;

public class ViewEnderCommand {
}
