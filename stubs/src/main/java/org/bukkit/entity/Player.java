// Stand-in for the Bukkit API (org.bukkit.entity.Player): only the members FactionsKore calls.
package org.bukkit.entity;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;

public interface Player extends HumanEntity, OfflinePlayer {
    String getDisplayName();

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    int getLevel();

    void setLevel(int level);

    /** The progress towards the next level, from 0 to 1. */
    float getExp();

    void setExp(float exp);

    void setTotalExperience(int exp);

    /** Gives experience points, raising the level as they fill it. */
    void giveExp(int amount);

    boolean isSneaking();

    boolean performCommand(String command);

    boolean canSee(Player player);

    void setAllowFlight(boolean flight);

    void setFlying(boolean value);

    boolean getAllowFlight();

    boolean isFlying();

    void kickPlayer(String message);

    void playSound(Location location, Sound sound, float volume, float pitch);

    /** Sends the player's inventory to the client again. */
    void updateInventory();

    void setSpectatorTarget(Entity entity);

    Spigot spigot();

    /** Spigot's additions to the player. */
    class Spigot {
        public void sendMessage(BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }

    /** The player sees a block that the world does not have. */
    void sendBlockChange(Location location, org.bukkit.Material material, byte data);

    void playEffect(Location location, org.bukkit.Effect effect, int data);
}
