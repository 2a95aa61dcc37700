// Stand-in for WorldEdit (com.sk89q.worldedit.WorldEditException): only the members FactionsKore calls.
package com.sk89q.worldedit;

public class WorldEditException extends Exception {
    public WorldEditException(String message) {
        super(message);
    }
}
