// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_19_R3.inventory.CraftMetaSkull): a player head's meta.
package org.bukkit.craftbukkit.v1_19_R3.inventory;

import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.SkullMeta;

public class CraftMetaSkull extends CraftMetaItem implements SkullMeta {
    private OfflinePlayer owner;

    public CraftMetaSkull(CraftMetaItem meta) {
        super(meta);
        if (meta instanceof CraftMetaSkull)
            owner = ((CraftMetaSkull) meta).owner;
    }

    @Override
    public String getOwner() {
        return owner == null ? null : owner.getName();
    }

    @Override
    public boolean setOwner(String owner) {
        this.owner = owner == null ? null : Bukkit.getOfflinePlayer(owner);
        // Always true here; CraftBukkit returns false and keeps the old owner for a name longer
        // than 16 characters.
        return true;
    }

    @Override
    public CraftMetaSkull clone() {
        return (CraftMetaSkull) super.clone();
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(owner, ((CraftMetaSkull) o).owner);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(owner);
    }
}
