package com.fenvalin.v1_19_R3.server;

import com.fenvalin.nms.server.NMSServer;

import org.bukkit.Bukkit;

public class ServerV1_19R3 implements NMSServer {
    public ServerV1_19R3() {
    }

    @Override
    public double getMostRecentTPS() {
        // The server's averages over the last 1, 5 and 15 minutes.
        return Bukkit.getTPS()[0];
    }
}
