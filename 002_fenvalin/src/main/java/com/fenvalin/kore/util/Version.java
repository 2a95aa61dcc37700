package com.fenvalin.kore.util;

/**
 * Holds the API version
 */
public class Version {
	/**
	 * The current version of the API
	 */
	public final static int VERSION = 145;
}
