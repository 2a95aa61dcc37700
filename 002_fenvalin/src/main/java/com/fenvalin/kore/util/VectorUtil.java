package com.fenvalin.kore.util;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.util.BlockVector;
import org.bukkit.util.Vector;

public final class VectorUtil {
	/** The vector (1, 1, 1); add it, don't change it. */
	public static final Vector ONE = new Vector(1, 1, 1);

	/**
	 * @param vector a vector
	 * @return a new vector with the absolute value of each component
	 */
	public static Vector positive(Vector vector) {
		return new Vector(Math.abs(vector.getX()), Math.abs(vector.getY()), Math.abs(vector.getZ()));
	}

	/**
	 * @param a a region, its lowest and highest corner
	 * @param b another region
	 * @return true if the two regions share a block
	 */
	public static boolean regionOverlaps(Pair<Vector, Vector> a, Pair<Vector, Vector> b) {
		// Bounds are inclusive on every axis, so regions only touching still overlap: x 0..5 and
		// 5..9 share x=5. Each pair must hold its lowest corner first.
		return a.getA().getX() <= b.getB().getX() && b.getA().getX() <= a.getB().getX()
				&& a.getA().getY() <= b.getB().getY() && b.getA().getY() <= a.getB().getY()
				&& a.getA().getZ() <= b.getB().getZ() && b.getA().getZ() <= a.getB().getZ();
	}

	/**
	 * Launches an entity from a specific point to another, also allowing a cap
	 * on the maximum velocity possible in any direction
	 * 
	 * @param launched The entity to launch
	 * @param to The location to launch to
	 * @param from The location to launch from
	 * @param max The maximum amount of velocity per component
	 */
	public static void launchEntity(Entity launched, Location to, Location from, double max) {
		final Vector fromVector = from.toVector();
		final Vector toVector = to.toVector();

		//We get the vector to launch the player out of.
		final Vector finalVector = fromVector.subtract(toVector);

		// Each component is clamped to [-max, max] on its own, which can change the direction.
		// With max 2, (10,1,0) becomes (2,1,0). Zero components stay zero.
		if (finalVector.getX() < 0) {
            finalVector.setX(Math.max(finalVector.getX(), -max));
        } else if (finalVector.getX() > 0) {
		    finalVector.setX(Math.min(finalVector.getX(), max));
        }

		if (finalVector.getY() < 0) {
			finalVector.setY(Math.max(finalVector.getY(), -max));
		} else if (finalVector.getY() > 0) {
			finalVector.setY(Math.min(finalVector.getY(), max));
		}

		if (finalVector.getZ() < 0) {
			finalVector.setZ(Math.max(finalVector.getZ(), -max));
		} else if (finalVector.getZ() > 0) {
			finalVector.setZ(Math.min(finalVector.getZ(), max));
		}

		launched.setVelocity(finalVector);
	}

	/**
	 * This computes the same clamped from-minus-to vector as launchEntity but returns it instead
	 * of applying it.
	 */
	public static Vector getLaunchEntityVelocity(Vector vector, Location to, Location from, double max) {
		final Vector fromVector = from.toVector();
		final Vector toVector = to.toVector();

		//We get the vector to launch the player out of.
		final Vector finalVector = fromVector.subtract(toVector);


		if (finalVector.getX() < 0) {
			finalVector.setX(Math.max(finalVector.getX(), -max));
		} else if (finalVector.getX() > 0) {
			finalVector.setX(Math.min(finalVector.getX(), max));
		}

		if (finalVector.getY() < 0) {
			finalVector.setY(Math.max(finalVector.getY(), -max));
		} else if (finalVector.getY() > 0) {
			finalVector.setY(Math.min(finalVector.getY(), max));
		}

		if (finalVector.getZ() < 0) {
			finalVector.setZ(Math.max(finalVector.getZ(), -max));
		} else if (finalVector.getZ() > 0) {
			finalVector.setZ(Math.min(finalVector.getZ(), max));
		}

		return finalVector;
	}

	public static List<Vector> getPositionsOnRayTrace(Location starting, Location ending, float modifier) {
		Vector whereIAm = starting.toVector().clone();
		final Vector end = ending.toVector();
		final Vector start = starting.toVector();
		final double distance = start.distance(end);
		// Steps are 1/modifier long, but the loop runs ceil(distance) times whatever the modifier.
		// Distance 5 with modifier 2 gives 5 points 0.5 apart. Equal locations give an empty list.
		final Vector direction = end.clone().subtract(start).normalize().multiply(1f/modifier);

		List<Vector> toReturn = new ArrayList<>();

		for (int z = 0; z < distance; ++z) {
			// add mutates whereIAm, so each point is cloned into the list.
			toReturn.add(whereIAm = whereIAm.add(direction).clone());
		}

		return toReturn;
	}

	/**
	 * Returns a list of positions on a rasterized ray trace
	 *
	 * @param starting  The starting location
	 * @param direction The direction to go in
	 * @param distance  The distance to search
	 * @return The list of rasterized positions
	 */
	public static List<BlockVector> getPositionsOnRayTrace(Location starting, Vector direction, double distance) {
		Vector whereIAm = starting.toVector().clone().toBlockVector();

		List<BlockVector> toReturn = new ArrayList<>();

		// The walk advances by direction every pass, because add mutates whereIAm even when the
		// point is skipped. The caller's direction length sets the step size. BlockVector equality
		// compares block coordinates, so each block appears once, in the order first reached.
		for (int z = 0; z < distance; ++z) {
			final Vector next = whereIAm.add(direction).clone();
			if(!toReturn.contains(next.toBlockVector())) {
				whereIAm = next;
				toReturn.add(next.toBlockVector());
			}
		}

		return toReturn;
	}
}
