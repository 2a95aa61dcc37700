// Stand-in for the Elysian Factions API (com.elysianpvp.factions.upgrade.UpgradeKey): the faction upgrades FactionsKore reads.
package com.elysianpvp.factions.upgrade;

public enum UpgradeKey {
    MAX_FORCE
}
