package com.fenvalin.kore.topexpansion.object;

public abstract class IFactionsTopCallback {
    /** The delay before the next output is given. */
    public int cooldown = 10;

    /** Whether the callback is console or not */
    public boolean console() {
        // Defaults to not console. Subclasses override this to change it.
        return false;
    }

    public abstract void update(String value);

    public abstract void response();
}
