// Stand-in for the Bukkit API (org.bukkit.entity.EntityType): only the members FactionsKore calls.
package org.bukkit.entity;

public enum EntityType {
    DROPPED_ITEM(false), EXPERIENCE_ORB(false), PRIMED_TNT(false), FALLING_BLOCK(false), ARROW(false), SNOWBALL(false),
    ENDER_PEARL(false), FIREBALL(false), SMALL_FIREBALL(false), WITHER_SKULL(false), FISHING_HOOK(false),
    SPLASH_POTION(false), FIREWORK(false), EGG(false), COMPLEX_PART(false), LIGHTNING(false),
    PLAYER(true), ZOMBIE(true), SKELETON(true), WITHER_SKELETON(true), CREEPER(true), SPIDER(true), CAVE_SPIDER(true),
    ENDERMAN(true), BLAZE(true), GHAST(true), SLIME(true), MAGMA_CUBE(true), ZOMBIFIED_PIGLIN(true), GIANT(true), WITCH(true),
    GUARDIAN(true), ELDER_GUARDIAN(true), WITHER(true), ENDER_DRAGON(true), SILVERFISH(true), IRON_GOLEM(true),
    SNOWMAN(true), VILLAGER(true), PIG(true), COW(true), MUSHROOM_COW(true), SHEEP(true), CHICKEN(true), RABBIT(true),
    HORSE(true), WOLF(true), OCELOT(true), SQUID(true), BAT(true);

    private final boolean alive;

    EntityType(boolean alive) {
        this.alive = alive;
    }

    public boolean isAlive() {
        return alive;
    }

    /**
     * The Bukkit interface of the entities of this type: the interface named like the type (CAVE_SPIDER: CaveSpider),
     * Item for dropped items, FishHook for fishing hooks, PigZombie for zombified piglins, else Entity.
     */
    public Class<? extends Entity> getEntityClass() {
        if (this == DROPPED_ITEM)
            return Item.class;
        if (this == FISHING_HOOK)
            return FishHook.class;
        if (this == SPLASH_POTION)
            return ThrownPotion.class;
        if (this == ZOMBIFIED_PIGLIN)
            return PigZombie.class;
        StringBuilder name = new StringBuilder();
        for (String word : name().split("_"))
            name.append(word.charAt(0)).append(word.substring(1).toLowerCase(java.util.Locale.ROOT));
        try {
            return Class.forName(Entity.class.getPackageName() + "." + name).asSubclass(Entity.class);
        } catch (ClassNotFoundException e) {
            return Entity.class;
        }
    }
}
