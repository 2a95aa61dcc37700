package com.fenvalin.kore.featureobjs.blueprint;

import com.fenvalin.kore.object.AntiClickHolder;

/**
 * Management holder for schematic spawners.
 */
public class SchematicSpawnerManagementHolder extends AntiClickHolder {
}
