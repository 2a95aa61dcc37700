/*
 * Builds a decal from a configuration section by matching its "type" against the enum names,
 * ignoring case. A "type" that names no constant makes valueOf throw IllegalArgumentException. For
 * CANNON_DIRECTION, "direction" is required and "float" is optional.
 */
package com.fenvalin.kore.featureobjs.blueprint.decal;

import com.fenvalin.kore.object.CompassDirection;
import com.fenvalin.kore.object.HandDirection;

import org.bukkit.configuration.ConfigurationSection;

public enum BlueprintDecalType {
    CANNON_DIRECTION;

    /**
     * Creates a decal from the configuration.
     *
     * @param section the section to configure from.
     * @return the decal created.
     */
    public static BlueprintDecal fromConfigSection(ConfigurationSection section) {
        BlueprintDecalType type = BlueprintDecalType.valueOf(section.getString("type").toUpperCase());

        switch (type) {
            case CANNON_DIRECTION:{
                CompassDirection direction = CompassDirection.valueOf(section.getString("direction").toUpperCase());

                HandDirection floatDirection = null;
                // Without a "float" key, floatDirection stays null and the decal draws the plain
                // arrow.
                if(section.contains("float"))
                    floatDirection = HandDirection.valueOf(section.getString("float").toUpperCase());

                return new BlueprintDecalCannonDirection(direction, floatDirection);
            }
        }

        // Reached only by a constant that has no case in the switch.
        throw new IllegalArgumentException("Someone messed with the universe!");
    }
}
