// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_19_R3.entity.CraftPlayer): a player of the stand-in server.
package org.bukkit.craftbukkit.v1_19_R3.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.craftbukkit.v1_19_R3.CraftServer;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;

public class CraftPlayer extends CraftHumanEntity implements Player {
    private final String name;
    private String displayName;
    private int level;
    private float exp;
    private int totalExperience;
    private final Spigot spigot = new Spigot() {
        @Override
        public void sendMessage(BaseComponent... components) {
            sendMessage(ChatMessageType.CHAT, components);
        }

        @Override
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            String text = BaseComponent.toLegacyText(components);
            if (position == ChatMessageType.ACTION_BAR)
                server.print("[actionbar " + name + "] " + text);
            else
                CraftPlayer.this.sendMessage(text);
        }
    };

    public CraftPlayer(CraftServer server, String name, UUID uuid, Location location) {
        super(server, location, uuid);
        this.name = name;
        this.displayName = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String name) {
        this.displayName = name == null ? this.name : name;
    }

    @Override
    public void sendMessage(String message) {
        if (message == null)
            return;
        for (String line : message.split("\n", -1))
            server.print("[to " + name + "] " + line);
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        server.print("[title " + name + "] " + (title == null ? "" : title) + " | " + (subtitle == null ? "" : subtitle));
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public float getExp() {
        return exp;
    }

    @Override
    public void setExp(float exp) {
        this.exp = exp;
    }

    @Override
    public void setTotalExperience(int exp) {
        this.totalExperience = exp;
    }

    @Override
    public Spigot spigot() {
        return spigot;
    }

    /** Without a permissions plugin, a player has a permission when op, or when given it (host verb perm). */
    @Override
    public boolean hasPermission(String name) {
        return isOp() || server.hasGivenPermission(getUniqueId(), name);
    }

    @Override
    public boolean isOp() {
        return server.isOp(getUniqueId());
    }

    @Override
    public void setOp(boolean value) {
        server.setOp(getUniqueId(), value);
    }

    @Override
    public boolean isOnline() {
        return server.getPlayer(getUniqueId()) == this;
    }

    @Override
    public Player getPlayer() {
        return isOnline() ? this : null;
    }

    @Override
    public boolean hasPlayedBefore() {
        return true;
    }

    @Override
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    @Override
    public void updateInventory() {
    }

    @Override
    public void chat(String message) {
        server.playerChat(this, message);
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        server.print("[sound " + name + "] " + sound);
    }

    /** Fires the death event, drops the inventory unless kept, tells the death message and respawns the player (respawn event). */
    @Override
    protected void die() {
        setDead(true);
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack stack : getInventory().getContents())
            if (stack != null)
                drops.add(stack);
        String cause = getKiller() != null ? " was slain by " + getKiller().getName() : " died";
        PlayerDeathEvent event = new PlayerDeathEvent(this, drops, 0, name + cause);
        server.getPluginManager().callEvent(event);
        if (!event.getKeepInventory()) {
            getInventory().clear();
            for (ItemStack drop : drops)
                getWorld().dropItemNaturally(getLocation(), drop);
        }
        if (event.getDeathMessage() != null && !event.getDeathMessage().isEmpty())
            server.broadcastMessage(ChatColor.stripColor(event.getDeathMessage()));
        resetLife();
        setDead(false);
        PlayerRespawnEvent respawn = new PlayerRespawnEvent(this, server.getDefaultWorld().getSpawnLocation());
        server.getPluginManager().callEvent(respawn);
        teleport(respawn.getRespawnLocation());
    }
}
