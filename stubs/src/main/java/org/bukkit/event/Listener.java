// Stand-in for the Bukkit API (org.bukkit.event.Listener): only the members FactionsKore calls.
package org.bukkit.event;

public interface Listener {
}
