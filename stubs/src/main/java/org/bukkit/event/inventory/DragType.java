// Stand-in for the Bukkit API (org.bukkit.event.inventory.DragType): only the members FactionsKore calls.
package org.bukkit.event.inventory;

/**
 * How a drag spreads the cursor: evenly (left button) or one item per slot (right button).
 */
public enum DragType {
    SINGLE, EVEN
}
