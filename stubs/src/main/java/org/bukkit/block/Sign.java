// Stand-in for the Bukkit API (org.bukkit.block.Sign): only the members FactionsKore calls.
package org.bukkit.block;

/** A sign's snapshot, with its four lines of text. */
public interface Sign extends BlockState {
    String[] getLines();
}
