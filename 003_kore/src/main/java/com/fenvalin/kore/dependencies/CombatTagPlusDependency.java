/*
 * Wraps the CombatTagPlus plugin to ask whether a player is combat-tagged.
 */
package com.fenvalin.kore.dependencies;

import net.minelink.ctplus.CombatTagPlus;

import org.bukkit.entity.Player;

public class CombatTagPlusDependency extends SoftDependency {

	public CombatTagPlusDependency(String name) {
		super(name);
	}
	
    public boolean isInCombat(Player player) {
        // A missing or inactive plugin means no one counts as tagged.
        if (!this.isOn()){
        	return false;
        }
        return this.getProvidingPlugin().getTagManager().isTagged(player.getUniqueId());
    }

    @Override
    public CombatTagPlus getProvidingPlugin(){
    	return (CombatTagPlus) super.getProvidingPlugin();
    }
}
