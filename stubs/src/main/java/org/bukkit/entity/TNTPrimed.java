// Stand-in for the Bukkit API (org.bukkit.entity.TNTPrimed): only the members FactionsKore calls.
package org.bukkit.entity;

import org.bukkit.Location;

public interface TNTPrimed extends Entity {
    /** Where the TNT was primed (the dispenser or block it came from). */
    Location getSourceLoc();
}
