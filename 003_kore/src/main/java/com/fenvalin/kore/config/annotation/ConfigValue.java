/*
 * Marks Feature fields that loadVariables fills from config; runtime retention lets reflection
 * read it.
 */
package com.fenvalin.kore.config.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigValue {
	
	public abstract String path() default "feature.";
	/**
	 * An empty name means the field's own name is used.
	 */
	public abstract String name() default "";
	public abstract boolean isDefault() default false;
	
}
