/*
 * Declares an empty utility class with no fields or methods.
 */
package com.fenvalin.kore.util;

public class EssentialsHomesUtil {
}
