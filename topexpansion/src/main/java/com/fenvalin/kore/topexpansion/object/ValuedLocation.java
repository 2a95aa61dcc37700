package com.fenvalin.kore.topexpansion.object;

import java.util.List;

public class ValuedLocation {
    private final long delay;
    private final long valuePerSpawner;
    private final EntityData entityData;
    private final List<TimedLong> spawnersInStack;

    public ValuedLocation(long valuePerSpawner, long delay, EntityData entityData, List<TimedLong> spawnersInStack) {
        this.valuePerSpawner = valuePerSpawner;
        this.delay = delay;
        this.entityData = entityData;
        this.spawnersInStack = spawnersInStack;
    }

    public List<TimedLong> getSpawnersInStack() {
        return spawnersInStack;
    }

    public int getAmount() {
        return spawnersInStack.size();
    }

    public EntityData getEntityData() {
        return entityData;
    }

    public double getValuePerSpawner() {
        return valuePerSpawner;
    }

    /**
     * @param numToAdd The number to add to this stack
     */
    public void add(int numToAdd) {
        // New spawners go to the front, each stamped with the current time, so the front of the
        // list always holds the newest and remove() takes those first.
        for (int z = 1; z <= numToAdd; z++)
            spawnersInStack.add(0, new TimedLong(System.currentTimeMillis(), valuePerSpawner, delay));
    }

    /**
     * @return The totalled worth of all these items.
     */
    public long getTotalValue() {
        long toReturn = 0;
        for (TimedLong timedLong : spawnersInStack)
            toReturn += timedLong.getCurrentValue();
        return toReturn;
    }

    /**
     * @return The worth of this entity if its completed right now.
     */
    public long getCompletedValue() {
        // Ignores timing. Three spawners at 100 each give 300, even while getTotalValue is still
        // lower.
        return valuePerSpawner * spawnersInStack.size();
    }

    /**
     * Removes spawners from the front of this stack.
     * @param numToRemove The number to remove from this stack
     * @return true if the entry is no longer valid (less than 1 in this stack)
     */
    public boolean remove(int numToRemove) {
        // Five in the stack and two removed leaves three and returns false. Zero or a negative
        // count removes nothing. Asking for more than the stack holds returns true.
        try {
            //No reason to waste time on this if removing 0.
            if (numToRemove > 0)
                spawnersInStack.subList(0, numToRemove).clear();
        } catch (IndexOutOfBoundsException e) {
            return true;
        }
        //Empty?
        return spawnersInStack.isEmpty();
    }
}
