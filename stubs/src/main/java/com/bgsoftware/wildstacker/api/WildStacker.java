// Stand-in for the WildStacker API (com.bgsoftware.wildstacker.api.WildStacker): only the members FactionsKore calls.
package com.bgsoftware.wildstacker.api;

public class WildStacker {
    private final SystemManager systemManager = new SystemManager();

    public SystemManager getSystemManager() {
        return systemManager;
    }
}
