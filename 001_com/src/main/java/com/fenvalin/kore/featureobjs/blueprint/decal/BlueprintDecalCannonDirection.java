/*
 * Draws a red particle outline above a schematic spawner. It shows an arrow for the cannon's
 * compass direction, or a half-cannon shape when a float hand direction is set. Each consecutive
 * pair of vertices forms one segment. Segments are scaled by three, then moved by the spawner's
 * built transformation plus a Y rotation, and drawn three blocks above the block centre.
 */
package com.fenvalin.kore.featureobjs.blueprint.decal;

import com.fenvalin.kore.featureobjs.blueprint.SchematicSpawner;
import com.fenvalin.kore.object.AffineTransform;
import com.fenvalin.kore.object.CompassDirection;
import com.fenvalin.kore.object.HandDirection;
import com.fenvalin.kore.util.ParticleLine;
import com.fenvalin.kore.util.VectorUtil;
import com.google.common.collect.Lists;

import java.util.List;

import org.bukkit.Color;
import org.bukkit.util.Vector;

public class BlueprintDecalCannonDirection extends BlueprintDecal {
    /**
     * Arrow drawn in unit scale pointing toward negative z, so it already matches NORTH and needs
     * no extra rotation for that direction.
     */
    private static final List<Vector> VERTICES = Lists.newArrayList(
            new Vector(0, 0, -1), new Vector(0, 0, +1), //Body
            new Vector(0, 0, -1), new Vector(0.5, 0, -0.5), //Right fin
            new Vector(0, 0, -1), new Vector(-0.5, 0, -0.5)); //Left fin
    private static final CompassDirection DEFAULT_DIRECTION = CompassDirection.NORTH;

    /**
     * Half-cannon outline drawn for the right hand; any other hand gets a mirroring scale first.
     */
    private static final List<Vector> VERTICES_FLOAT = Lists.newArrayList(
            new Vector(0, 0, +1), new Vector(0, 0, 0), //Half cannon
            new Vector(0, 0, 0), new Vector(0.5, 0, 0),
            new Vector(0.5, 0, 0), new Vector(0.5, 0, -1),
            new Vector(0.5, 0, -1), new Vector(+1, 0, -0.5),
            new Vector(0.5, 0, -1), new Vector(0, 0, -0.5));
    private static final HandDirection DEFAULT_FLOAT_DIRECTION = HandDirection.RIGHT;

    private final CompassDirection direction;
    private final HandDirection floatDirection;

    /**
     * @param direction the direction of the arrow to draw
     */
    public BlueprintDecalCannonDirection(CompassDirection direction, HandDirection floatDirection) {
        this.direction = direction;
        this.floatDirection = floatDirection;
    }

    /**
     * @param direction the direction of the arrow to draw
     * @implNote This decal will NOT support float spawning! use {@link #BlueprintDecalCannonDirection(CompassDirection, HandDirection)}
     * to use a decal with float spawn support.
     */
    public BlueprintDecalCannonDirection(CompassDirection direction) {
        // A null float direction makes drawAt pick the arrow vertices.
        this(direction, null);
    }

    @Override
    public void drawAt(SchematicSpawner spawner) {
        // Negated angle from NORTH to the configured direction, used to turn the NORTH-drawn shape
        // about Y.
        double extraAngle = -DEFAULT_DIRECTION.getAngleBetween(this.direction);

        AffineTransform transform = spawner.getBuiltTransformation().rotateY(extraAngle);

        List<Vector> vertices = floatDirection == null ? VERTICES : VERTICES_FLOAT;
        if(floatDirection != null && floatDirection != DEFAULT_FLOAT_DIRECTION) {
            // Spawner rotations times 90 gives a yaw; next() takes the neighbouring compass
            // direction, whose axis is the one mirrored.
            Vector vector = CompassDirection.fromYaw(spawner.getRotations() * 90).next().getDirection();
            // Scale is ONE minus twice the positive direction, so a component of 1 becomes -1 and
            // 0 stays 1, flipping that single axis.
            transform = new AffineTransform().scale(VectorUtil.positive(vector)
                    .multiply(-2)
                    .add(VectorUtil.ONE))
                    .combine(transform);
        }

        // Steps by two, so the vertex lists must hold an even count.
        for(int i = 0; i < vertices.size(); i += 2) {
            Vector v1 = vertices.get(i).clone().multiply(3);
            Vector v2 = vertices.get(i + 1).clone().multiply(3);
            ParticleLine line = new ParticleLine(v1, v2);
            // Casting to int truncates any fractional outline range.
            line.range((int) spawner.getFeature().getOutlineToPlayersWithinRange());
            line.transform(transform);
            line.color(Color.RED);
            // Centres on the block and lifts the drawing three blocks up.
            line.spawnAt(spawner.getLocation().clone().add(0.5, 3, 0.5));
        }
    }
}
