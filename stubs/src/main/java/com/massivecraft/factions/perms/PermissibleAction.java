// Stand-in for the FactionsUUID API (com.massivecraft.factions.perms.PermissibleAction): what a faction may allow others in its land.
package com.massivecraft.factions.perms;

public enum PermissibleAction {
    BUILD, DESTROY, BUTTON, LEVER, CONTAINER, FLY, WARP, SETWARP, ITEM
}
