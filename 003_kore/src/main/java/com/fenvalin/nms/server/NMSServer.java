package com.fenvalin.nms.server;

/**
 * Access to the running Minecraft server.
 */
public interface NMSServer {
    /**
     * Get the ticks per second of the server over the last minute.
     *
     * @return the ticks per second.
     */
    double getMostRecentTPS();
}
