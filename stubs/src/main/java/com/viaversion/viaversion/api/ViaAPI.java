// Stand-in for the ViaVersion API (com.viaversion.viaversion.api.ViaAPI): only the members FactionsKore calls.
package com.viaversion.viaversion.api;

import com.viaversion.viaversion.api.connection.UserConnection;

import java.util.UUID;

public interface ViaAPI<T> {
    UserConnection getConnection(UUID player);
}
