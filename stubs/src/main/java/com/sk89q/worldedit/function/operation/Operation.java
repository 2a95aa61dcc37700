// Stand-in for WorldEdit (com.sk89q.worldedit.function.operation.Operation): only the members FactionsKore calls.
package com.sk89q.worldedit.function.operation;

import com.sk89q.worldedit.WorldEditException;

public interface Operation {
    /** Does the work. */
    void run() throws WorldEditException;
}
