package com.fenvalin.nms;

/**
 * A wrapper around an object of the server.
 */
public interface NMSObject {
    /**
     * Get the wrapped object of the server.
     *
     * @return the handle.
     */
    Object getHandle();
}
