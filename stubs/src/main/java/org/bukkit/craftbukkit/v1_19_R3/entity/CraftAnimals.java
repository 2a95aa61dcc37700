// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_19_R3.entity.CraftAnimals and the animals): a stand-in world's animals and villagers.
package org.bukkit.craftbukkit.v1_19_R3.entity;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_19_R3.CraftServer;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Chicken;
import org.bukkit.entity.Cow;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Horse;
import org.bukkit.entity.MushroomCow;
import org.bukkit.entity.Ocelot;
import org.bukkit.entity.Pig;
import org.bukkit.entity.Rabbit;
import org.bukkit.entity.Sheep;
import org.bukkit.entity.Villager;
import org.bukkit.entity.Wolf;

/** An animal, born an adult (the stand-in spawns no babies unless told). */
public class CraftAnimals extends CraftCreature implements Animals {
    /**
     * Only a flag here, with no age behind it: CraftBukkit keeps a numeric age on the mob, and
     * isAdult reads that age.
     */
    private boolean adult = true;

    public CraftAnimals(CraftServer server, EntityType type, Location location) {
        super(server, type, location);
    }

    /** The animal of the type's Bukkit class. */
    public static CraftAnimals of(CraftServer server, EntityType type, Location location) {
        switch (type) {
            case PIG: return new CraftPig(server, type, location);
            case COW: return new CraftCow(server, type, location);
            case MUSHROOM_COW: return new CraftMushroomCow(server, type, location);
            case SHEEP: return new CraftSheep(server, type, location);
            case CHICKEN: return new CraftChicken(server, type, location);
            case RABBIT: return new CraftRabbit(server, type, location);
            case HORSE: return new CraftHorse(server, type, location);
            case WOLF: return new CraftWolf(server, type, location);
            case OCELOT: return new CraftOcelot(server, type, location);
            default: return new CraftVillager(server, type, location);
        }
    }

    /**
     * Only sets the flag; CraftBukkit sets the mob's age to 0 when it is a baby.
     */
    @Override
    public void setAdult() {
        adult = true;
    }

    @Override
    public boolean isAdult() {
        return adult;
    }

    /** Bukkit's Ageable#setBaby. */
    public void setBaby() {
        adult = false;
    }

    public static class CraftPig extends CraftAnimals implements Pig {
        public CraftPig(CraftServer server, EntityType type, Location location) {
            super(server, type, location);
        }
    }

    public static class CraftCow extends CraftAnimals implements Cow {
        public CraftCow(CraftServer server, EntityType type, Location location) {
            super(server, type, location);
        }
    }

    public static class CraftMushroomCow extends CraftCow implements MushroomCow {
        public CraftMushroomCow(CraftServer server, EntityType type, Location location) {
            super(server, type, location);
        }
    }

    public static class CraftSheep extends CraftAnimals implements Sheep {
        public CraftSheep(CraftServer server, EntityType type, Location location) {
            super(server, type, location);
        }
    }

    public static class CraftChicken extends CraftAnimals implements Chicken {
        public CraftChicken(CraftServer server, EntityType type, Location location) {
            super(server, type, location);
        }
    }

    public static class CraftRabbit extends CraftAnimals implements Rabbit {
        public CraftRabbit(CraftServer server, EntityType type, Location location) {
            super(server, type, location);
        }
    }

    public static class CraftHorse extends CraftAnimals implements Horse {
        public CraftHorse(CraftServer server, EntityType type, Location location) {
            super(server, type, location);
        }
    }

    public static class CraftWolf extends CraftAnimals implements Wolf {
        public CraftWolf(CraftServer server, EntityType type, Location location) {
            super(server, type, location);
        }
    }

    public static class CraftOcelot extends CraftAnimals implements Ocelot {
        public CraftOcelot(CraftServer server, EntityType type, Location location) {
            super(server, type, location);
        }
    }

    /** A villager: Ageable, its age kept as an animal's. */
    public static class CraftVillager extends CraftAnimals implements Villager, Ageable {
        /**
         * Because this class extends CraftAnimals, a villager here is an instance of Animals, and
         * so is every other type that of() sends to the default branch; a CraftBukkit villager is
         * not an Animals.
         */
        public CraftVillager(CraftServer server, EntityType type, Location location) {
            super(server, type, location);
        }
    }
}
