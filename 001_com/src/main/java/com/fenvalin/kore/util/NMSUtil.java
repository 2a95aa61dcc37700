/*
 * Helpers that cope with differing server versions. They read the version token from the server
 * implementation's package, switch a living entity between baby and adult through reflection, and
 * map older entity type names onto EntityType constants. setEntityAge uses the two private type
 * lists to decide whether to change an entity and which reflective method to call.
 */
package com.fenvalin.kore.util;

import java.lang.reflect.InvocationTargetException;

import org.bukkit.Bukkit;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;

public class NMSUtil {

    /**
     * The version of the running server, as in its package name (v1_19_R3).
     */
    public static String version() {
        // Takes the fourth dot-separated package segment, so "org.bukkit.craftbukkit.v1_19_R3"
        // yields "v1_19_R3"; a shorter package name throws ArrayIndexOutOfBoundsException.
        return Bukkit.getServer().getClass().getPackage().getName().split("\\.")[3];
    }

    /**
     * Types that setEntityAge will change; this list differs from isPassive only by
     * ZOMBIFIED_PIGLIN and ZOMBIE.
     */
    private static boolean isAgeable(EntityType entityType) {
        switch (entityType) {
            case RABBIT:
            case SHEEP:
            case HORSE:
            case PIG:
            case COW:
            case WOLF:
            case OCELOT:
            case MUSHROOM_COW:
            case ZOMBIFIED_PIGLIN:
            case ZOMBIE:
            case CHICKEN:
            case VILLAGER:
                return true;
            default:
                return false;
        }
    }

    private static boolean isPassive(EntityType entityType) {
        switch (entityType) {
            case RABBIT:
            case SHEEP:
            case HORSE:
            case PIG:
            case COW:
            case WOLF:
            case OCELOT:
            case MUSHROOM_COW:
            case CHICKEN:
            case VILLAGER:
                return true;
        }
        return false;
    }

    /**
     * Passive types get the no-argument setAdult() or setBaby(). The two zombie types get
     * setBaby(boolean) with the inverse flag, so adult=true calls setBaby(false). All other types
     * are left unchanged, and a missing or failing method is printed rather than thrown.
     */
    public static void setEntityAge(LivingEntity livingEntity, boolean adult) {
        try {
            if (isAgeable(livingEntity.getType())) {
                if (isPassive(livingEntity.getType())) {
                    if (adult) {
                        livingEntity.getClass().getMethod("setAdult").invoke(livingEntity);
                    } else {
                        livingEntity.getClass().getMethod("setBaby").invoke(livingEntity);
                    }
                } else {
                    livingEntity.getClass().getMethod("setBaby", boolean.class).invoke(livingEntity, !adult);
                }
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
    }


    /**
     * Explicit aliases cover older names such as "lavaslime". Other names go through
     * EntityType.valueOf in upper case, so "cave_spider" works directly, but an unknown name
     * returns null and callers must check for it.
     */
    public static EntityType translateNMSTypes(String nmsType) {
        switch (nmsType.toLowerCase()) {
            case "pigzombie": {
                return EntityType.ZOMBIFIED_PIGLIN;
            }
            case "complexpart": {
                return EntityType.COMPLEX_PART;
            }
            case "cavespider": {
                return EntityType.CAVE_SPIDER;
            }
            case "irongolem":
            case "villagergolem": {
                return EntityType.IRON_GOLEM;
            }
            case "magmacube":
            case "lavaslime": {
                return EntityType.MAGMA_CUBE;
            }
            case "mushroomcow": {
                return EntityType.MUSHROOM_COW;
            }
            case "ozelot": {
                return EntityType.OCELOT;
            }
            case "entityhorse": {
                return EntityType.HORSE;
            }
            default: {
                try {
                    return EntityType.valueOf(nmsType.toUpperCase());
                } catch (IllegalArgumentException exc) {
                    return null;
                }
            }
        }
    }


}
