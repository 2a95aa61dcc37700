// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_19_R3.entity.CraftHumanEntity): a human with an inventory and an open view.
package org.bukkit.craftbukkit.v1_19_R3.entity;

import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_19_R3.CraftServer;
import org.bukkit.craftbukkit.v1_19_R3.inventory.CraftInventory;
import org.bukkit.craftbukkit.v1_19_R3.inventory.CraftInventoryPlayer;
import org.bukkit.craftbukkit.v1_19_R3.inventory.CraftInventoryView;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class CraftHumanEntity extends CraftLivingEntity implements HumanEntity {
    private final CraftInventoryPlayer inventory;
    private final CraftInventoryView defaultView;
    private CraftInventoryView openView;
    private ItemStack cursor;
    private GameMode mode = GameMode.SURVIVAL;

    public CraftHumanEntity(CraftServer server, Location location, UUID uuid) {
        super(server, EntityType.PLAYER, location, uuid);
        this.inventory = new CraftInventoryPlayer(this);
        this.defaultView = new CraftInventoryView(this, new CraftInventory(this, 5, "Crafting", InventoryType.CRAFTING), inventory);
        this.openView = defaultView;
    }

    @Override
    public EntityEquipment getEquipment() {
        return new EntityEquipment() {
            @Override
            public org.bukkit.inventory.ItemStack[] getArmorContents() {
                return inventory.getArmorContents();
            }

            @Override
            public void setHelmet(org.bukkit.inventory.ItemStack item) {
                setArmor(3, item);
            }

            @Override
            public void setChestplate(org.bukkit.inventory.ItemStack item) {
                setArmor(2, item);
            }

            @Override
            public void setLeggings(org.bukkit.inventory.ItemStack item) {
                setArmor(1, item);
            }

            @Override
            public void setBoots(org.bukkit.inventory.ItemStack item) {
                setArmor(0, item);
            }

            @Override
            public void setItemInHand(org.bukkit.inventory.ItemStack item) {
                inventory.setItemInMainHand(item);
            }

            private void setArmor(int slot, org.bukkit.inventory.ItemStack item) {
                org.bukkit.inventory.ItemStack[] armor = inventory.getArmorContents();
                armor[slot] = item;
                inventory.setArmorContents(armor);
            }
        };
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public InventoryView getOpenInventory() {
        return openView;
    }

    /** True while an inventory other than the player's own is open. */
    public boolean hasContainerOpen() {
        return openView != defaultView;
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        // No InventoryOpenEvent is fired, so the view always opens; in CraftBukkit a listener can
        // cancel that event, and the call then returns null.
        if (hasContainerOpen())
            closeInventory();
        openView = new CraftInventoryView(this, inventory, this.inventory);
        inventory.getViewers().add(this);
        return openView;
    }

    @Override
    public void closeInventory() {
        if (!hasContainerOpen())
            return;
        server.getPluginManager().callEvent(new InventoryCloseEvent(openView));
        openView.getTopInventory().getViewers().remove(this);
        openView = defaultView;
    }

    @Override
    public ItemStack getItemInHand() {
        return inventory.getItemInMainHand();
    }

    @Override
    public void setItemInHand(ItemStack item) {
        inventory.setItemInMainHand(item);
    }

    @Override
    public ItemStack getItemOnCursor() {
        return cursor;
    }

    @Override
    public void setItemOnCursor(ItemStack cursor) {
        this.cursor = cursor;
    }

    @Override
    public GameMode getGameMode() {
        return mode;
    }

    @Override
    public void setGameMode(GameMode mode) {
        // Stored with no PlayerGameModeChangeEvent, and null is accepted; CraftBukkit fires the
        // event for a player and rejects null.
        this.mode = mode;
    }
}
