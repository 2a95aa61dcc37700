// Stand-in for WorldEdit (com.sk89q.worldedit.WorldEdit): only the members FactionsKore calls.
package com.sk89q.worldedit;

import com.sk89q.worldedit.world.World;

public final class WorldEdit {
    private static final WorldEdit INSTANCE = new WorldEdit();

    private WorldEdit() {
    }

    public static WorldEdit getInstance() {
        return INSTANCE;
    }

    public EditSessionBuilder newEditSessionBuilder() {
        return new EditSessionBuilder();
    }

    /** Makes edit sessions. */
    public static final class EditSessionBuilder {
        private World world;

        public EditSessionBuilder world(World world) {
            this.world = world;
            return this;
        }

        public EditSession build() {
            return new EditSession(world);
        }
    }
}
