// Stand-in for Mojang's authlib (com.mojang.authlib.GameProfile): a player's id and name.
package com.mojang.authlib;

import java.util.UUID;

/** Nothing reads a profile's id or name back, so they are not kept. */
public class GameProfile {
    public GameProfile(UUID id, String name) {
    }
}
