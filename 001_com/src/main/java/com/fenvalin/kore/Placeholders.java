/*
 * Resolves PlaceholderAPI requests under the "kore" identifier by passing each one to a plugin
 * feature. The text before the first underscore names the feature, and the rest goes to that
 * feature's own handler. Unknown or switched-off features yield an empty string.
 */
package com.fenvalin.kore;

import com.fenvalin.kore.feature.Feature;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;

public class Placeholders extends PlaceholderExpansion {
	
	@Override
	public String getIdentifier() {
		return "kore";
	}
	
	@Override
	public String getAuthor() {
		return "plugin-dev";
	}
	
	@Override
	public String getVersion() {
		return "v1.0";
	}
	
	@Override
	public boolean canRegister() {
		return true;
	}
	
	@Override
	public boolean persist() {
		return true;
	}
	
	@Override
	public String onPlaceholderRequest(Player p, String params) {
		String featureString = params.split("_")[0];
		//checks if the string is a feature
		if(FactionsKore.get().getFeature(featureString) == null)
			return "";
		//return if the feature is disabled
		if(!FactionsKore.get().getFeature(featureString).isOn())
			return "";
		Feature feature = FactionsKore.get().getFeature(featureString);
		// For "boss_name" the feature "boss" receives "name". A bare "boss" receives an empty
		// string, because substring past the end of params would otherwise throw.
		return feature.onPlaceholderRequest(p, params.length() > featureString.length() ? params.substring(featureString.length() + 1) : "");
	}
}
