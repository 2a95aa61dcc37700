// Stand-in for the ViaVersion API (com.viaversion.viaversion.api.connection.UserConnection): only the members FactionsKore calls.
package com.viaversion.viaversion.api.connection;

public interface UserConnection {
}
