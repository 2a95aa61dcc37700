// Stand-in for the ViaVersion API (com.viaversion.viaversion.api.Via): only the members FactionsKore calls.
package com.viaversion.viaversion.api;

import com.viaversion.viaversion.api.connection.UserConnection;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class Via {
    // Connections of the players who joined through ViaVersion (on the stand-in server, nobody does)
    private static final Map<UUID, UserConnection> CONNECTIONS = new ConcurrentHashMap<>();
    private static final ViaAPI<Object> API = CONNECTIONS::get;

    private Via() {
    }

    public static ViaAPI<Object> getAPI() {
        return API;
    }
}
