// Stand-in for Essentials (com.earth2me.essentials.User): only the members FactionsKore calls.
package com.earth2me.essentials;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;

/**
 * An Essentials user with his homes.
 */
public class User {
    private final UUID uuid;
    /**
     * Nothing fills this map, so users here never have homes, unlike Essentials' saved user data.
     */
    private final Map<String, Location> homes = new LinkedHashMap<>();

    public User(UUID uuid) {
        this.uuid = uuid;
    }

    public List<String> getHomes() {
        return new ArrayList<>(homes.keySet());
    }

    public Location getHome(String name) throws Exception {
        return homes.get(name);
    }

    public void delHome(String name) throws Exception {
        if (homes.remove(name) == null)
            throw new Exception("No home " + name + " for " + uuid);
    }
}
