/*
 * Copies values from this YAML config into a Feature's @ConfigValue fields by reflection, falling
 * back on the bundled defaults resource named after the feature. loadVariables walks the fields,
 * builds each key, and either reads the value, writes the field's own value when the key is
 * missing, or repairs a failure from the defaults. An ItemBuilder field first has each key under
 * its section checked by checkArea. Any repair triggers saveConfig then reloadConfig, and
 * reloadConfig always reruns loadVariables, so one pass that saves leads to another.
 */
package com.fenvalin.kore.config;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.feature.Feature;
import com.fenvalin.kore.util.ItemBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.plugin.Plugin;

public class FeatureConfig extends Config {
	private Feature feature;
	private Config defConfig;
	
	public FeatureConfig(File file, int comments, Plugin pl, Feature feature) {
		super(file, comments, pl);
		this.feature = feature;
		
		// Bundled defaults used when a configured value is missing or invalid
		InputStream is = getClass().getResourceAsStream("/" + feature.getName() + ".yml");
		defConfig = new Config(new BufferedReader(new InputStreamReader(is)), 0, pl);
	}
	
	/**
	 * Runs on every reload; the toSave flag collects writes so that the save and reload happen
	 * once, after all fields.
	 */
	public void loadVariables() {
		boolean toSave = false;
		Field[] fields = feature.getClass().getDeclaredFields();
		
		for (Field f : fields) {
			ConfigValue conf = null;
			try {
				f.setAccessible(true);
				if (f.isAnnotationPresent(ConfigValue.class)) {
					conf = f.getAnnotation(ConfigValue.class);
					String name;
					// The key is path plus name, for example path "feature" and field cooldown
					// gives "feature.cooldown".
					if(conf.name().equals("")){
						name = f.getName();
					} else {			
						name = conf.name();
					}
					String path;
					if(conf.path().endsWith(".")){
						path = conf.path();
					} else {		
						path = conf.path() + ".";
					}
					
					// ItemBuilder fields map to a whole section rather than one value, so they are
					// built from the path and this config.
					if (f.getType() == ItemBuilder.class) {
						checkArea(path + name);
						ItemBuilder item = new ItemBuilder(path + name, this);
						f.set(feature, item);
					} else if (!contains(path + name)) {
						// A missing key with isDefault writes the field's current value into the
						// config; otherwise the thrown exception sends the field to the defaults
						// below.
						if(conf.isDefault()){
							set(path + name, f.get(feature));
							toSave = true;
						}else{
							throw new IllegalArgumentException();
						}
					} else {
						Object o = get(path + name);
						
						// A value whose type doesn't fit the field makes f.set throw
						// IllegalArgumentException, which is caught below.
						f.set(feature, o);
					}
				}
			} catch (IllegalAccessException | NullPointerException | IllegalArgumentException ex) {
				// conf is still null if the exception came before the annotation was read; such
				// fields are left unchanged.
				if (conf != null){
					String name;
					if(conf.name().equals("")){
						name = f.getName();
					} else {	
						name = conf.name();
					}
					String path;
					if(conf.path().endsWith(".")){
						path = conf.path();
					} else {		
						path = conf.path() + ".";
					}
					// The failing key is overwritten with the bundled default, and the field
					// itself keeps its value until the reload after saving.
					Object def = defConfig.get(path + name);
					set(path + name, def);
					
					ConsoleCommandSender consoleSender = Bukkit.getConsoleSender();
					consoleSender.sendMessage(FactionsKore.c(String.format("[%s] - Error setting " + f.getName() + 
							" due to a config error! (Setting default value: " + def + ")", "FactionsKore - " + feature.getName())));
					toSave = true;
				}
			}
		}
		
		if (toSave) {
			saveConfig();
			reloadConfig();
		}
	}
	
	/**
	 * Checks each direct child of the section and replaces a failing one with the bundled default,
	 * saving and reloading on any change.
	 */
	private void checkArea(String path){
		boolean save = false;
		Set<String> keys = getConfigurationSection(path).getKeys(false);
		
		for (String key : keys) {
			try {
				if (!contains(path + "." + key)) {
					throw new IllegalArgumentException();
				}
				
				get(path + "." + key);
			} catch (NullPointerException | IllegalArgumentException ex) {
				Object def = defConfig.get(path + "." + key);
				set(path + "." + key, def);
				
				ConsoleCommandSender consoleSender = Bukkit.getConsoleSender();
				consoleSender.sendMessage(FactionsKore.c(String.format("[%s] - Error setting " + key + 
						" due to a config error! (Setting default value: " + def + ")", "FactionsKore - " + feature.getName())));
				save = true;
			}
		}
		
		if (save) {
			saveConfig();
			reloadConfig();
		}
	}
	
	@Override
	public void reloadConfig() {
		super.reloadConfig();
		loadVariables();
	}
	
}
