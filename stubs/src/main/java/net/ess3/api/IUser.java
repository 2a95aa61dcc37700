// Stand-in for the Essentials plugin (net.ess3.api.IUser): only the members FactionsKore calls.
package net.ess3.api;

import java.util.UUID;

public interface IUser {
    UUID getUUID();
}
