// Stand-in for the Bukkit API (org.bukkit.entity.Slime): only the members FactionsKore calls.
package org.bukkit.entity;

public interface Slime extends Mob {
    int getSize();

    void setSize(int size);
}
