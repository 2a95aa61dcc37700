// Stand-in for the CoreProtect plugin (net.coreprotect.CoreProtect): only the members FactionsKore calls.
package net.coreprotect;

import org.bukkit.plugin.java.JavaPlugin;

public class CoreProtect extends JavaPlugin {
    private static CoreProtect instance;
    private final CoreProtectAPI api = new CoreProtectAPI(this);

    public CoreProtect() {
        instance = this;
    }

    public static CoreProtect getInstance() {
        return instance;
    }

    public CoreProtectAPI getAPI() {
        return api;
    }
}
