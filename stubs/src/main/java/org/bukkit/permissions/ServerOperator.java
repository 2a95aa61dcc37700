// Stand-in for the Bukkit API (org.bukkit.permissions.ServerOperator): only the members FactionsKore calls.
package org.bukkit.permissions;

public interface ServerOperator {
    boolean isOp();

    void setOp(boolean value);
}
