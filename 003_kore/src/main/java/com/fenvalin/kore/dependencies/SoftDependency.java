/*
 * Tracks an optional plugin by name: the constructor looks it up and logs whether it was found,
 * and subclasses reach it through getProvidingPlugin. enable and disable refetch or clear that
 * reference.
 */
package com.fenvalin.kore.dependencies;

import com.fenvalin.kore.FactionsKore;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class SoftDependency {
	private String name;
	private Plugin plugin;
	
	public SoftDependency(String name) {
		this.name = name;
		
		if (attemptEnable())
			Bukkit.getConsoleSender().sendMessage(FactionsKore.c("&a&lFactionsKore &7- &aEnabled " + name + " soft-dependency!"));
		else
			Bukkit.getConsoleSender().sendMessage(FactionsKore.c("&a&lFactionsKore &7- &cMissing " + name + " soft-dependency!"));
	}
	
	protected boolean attemptEnable() {
		plugin = Bukkit.getPluginManager().getPlugin(this.name);
		return plugin != null;
	}
	
	public void enable() {
		plugin = Bukkit.getPluginManager().getPlugin(this.name);
		
		Bukkit.getConsoleSender().sendMessage(FactionsKore.c("&a&lFactionsKore &7- &aEnabled " + name + " soft-dependency!"));
	}
	
	public void disable() {
		plugin = null;
		
		Bukkit.getConsoleSender().sendMessage(FactionsKore.c("&a&lFactionsKore &7- &cDisabled " + name + " soft-dependency!"));
	}
	
	public boolean isOn() {
		// Until FactionsKore reports itself loaded, finding the plugin is enough; afterwards it
		// must also be enabled.
		return FactionsKore.get().isLoaded() ? (plugin != null && plugin.isEnabled()) : plugin != null;
	}
	
	public String getName() {
		return this.name;
	}
	
	protected Plugin getProvidingPlugin(){
		return plugin;
	}
}
