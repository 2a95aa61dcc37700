// Stand-in for the Outpost API by benzimmer123 (com.benzimmer123.outpost.api.objects.OutpostArena): only the members FactionsKore calls.
package com.benzimmer123.outpost.api.objects;

public class OutpostArena {
    private final Controller controller = new Controller();

    public Controller getController() {
        return controller;
    }

    /** Who holds the outpost. */
    public static class Controller {
        private String ownerTeamID;

        public boolean isControlled() {
            return ownerTeamID != null;
        }

        /** @return the id of the faction holding the outpost */
        public String getOwnerTeamID() {
            return ownerTeamID;
        }
    }
}
