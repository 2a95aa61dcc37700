// Stand-in for Essentials (com.earth2me.essentials.UserMap): only the members FactionsKore calls.
package com.earth2me.essentials;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The users Essentials keeps, by UUID.
 */
public class UserMap {
    private final Map<UUID, User> users = new LinkedHashMap<>();

    public Set<UUID> getAllUniqueUsers() {
        return users.keySet();
    }

    /** @return the user, made on first use */
    public User getUser(UUID uuid) {
        return users.computeIfAbsent(uuid, User::new);
    }
}
