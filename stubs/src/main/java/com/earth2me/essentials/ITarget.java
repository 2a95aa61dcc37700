// Stand-in for the Essentials plugin (com.earth2me.essentials.ITarget): only the members FactionsKore calls.
package com.earth2me.essentials;

/**
 * Where an Essentials teleport goes.
 */
public interface ITarget {
}
