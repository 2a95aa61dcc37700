package com.fenvalin.kore.featureobjs.blueprint.decal;

import com.fenvalin.kore.featureobjs.blueprint.SchematicSpawner;

public abstract class BlueprintDecal {
    /**
     * Draws the decal at the given location, given the rotations.
     *
     * @param spawner the spawner instance.
     */
    public abstract void drawAt(SchematicSpawner spawner);
}
