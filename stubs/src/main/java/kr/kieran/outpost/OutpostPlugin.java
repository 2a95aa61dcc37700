// Stand-in for the Outpost plugin by Kieran (kr.kieran.outpost.OutpostPlugin): only the members FactionsKore calls.
package kr.kieran.outpost;

import org.bukkit.plugin.java.JavaPlugin;

public class OutpostPlugin extends JavaPlugin {
    private Outpost outpost;

    /** @return the outpost, or null if none is set up */
    public Outpost getOutpost() {
        return outpost;
    }

    /** The one outpost of the plugin. */
    public static class Outpost {
        private String ownerId;

        /** @return the id of the faction holding the outpost, or null if nobody does */
        public String getOwnerId() {
            return ownerId;
        }
    }
}
