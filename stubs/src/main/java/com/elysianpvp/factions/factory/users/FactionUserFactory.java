// Stand-in for the Elysian Factions API (its user factory): only the members FactionsKore calls.
package com.elysianpvp.factions.factory.users;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class FactionUserFactory {
    // The players who were on the server, by id
    private final Map<UUID, FactionUser> users = new ConcurrentHashMap<>();

    public Optional<FactionUser> findByUniqueId(UUID player) {
        return Optional.ofNullable(users.get(player));
    }
}
