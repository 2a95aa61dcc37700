// Stand-in for the Bukkit API (org.bukkit.inventory.meta.SkullMeta): only the members FactionsKore calls.
package org.bukkit.inventory.meta;

public interface SkullMeta extends ItemMeta {
    @Deprecated
    String getOwner();

    @Deprecated
    boolean setOwner(String owner);

    @Override
    SkullMeta clone();
}
