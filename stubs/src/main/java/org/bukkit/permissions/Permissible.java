// Stand-in for the Bukkit API (org.bukkit.permissions.Permissible): only the members FactionsKore calls.
package org.bukkit.permissions;

public interface Permissible extends ServerOperator {
    boolean hasPermission(String name);
}
