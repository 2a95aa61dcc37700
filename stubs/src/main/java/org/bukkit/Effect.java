// Stand-in for the Bukkit API (org.bukkit.Effect): only the members FactionsKore calls.
package org.bukkit;

public enum Effect {
    MOBSPAWNER_FLAMES
}
