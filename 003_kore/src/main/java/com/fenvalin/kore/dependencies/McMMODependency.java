/*
 * Marks mcMMO as a soft dependency, with only the base presence checks.
 */
package com.fenvalin.kore.dependencies;

public class McMMODependency extends SoftDependency {

	public McMMODependency(String name) {
		super(name);
	}

}
