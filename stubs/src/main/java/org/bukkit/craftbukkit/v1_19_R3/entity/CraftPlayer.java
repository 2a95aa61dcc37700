// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_19_R3.entity.CraftPlayer): a player of the stand-in server.
package org.bukkit.craftbukkit.v1_19_R3.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.destroystokyo.paper.event.player.PlayerStartSpectatingEntityEvent;

import net.kyori.adventure.text.Component;
import net.minecraft.server.level.EntityPlayer;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import de.myzelyam.api.vanish.VanishAPI;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.craftbukkit.v1_19_R3.CraftServer;
import org.bukkit.craftbukkit.v1_19_R3.inventory.CraftInventory;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class CraftPlayer extends CraftHumanEntity implements Player {
    private final String name;
    private Entity spectatorTarget;
    private String displayName;
    private int level;
    private float exp;
    private int totalExperience;
    private boolean sneaking;
    private final CraftInventory enderChest = new CraftInventory(this, 27, "Ender Chest", InventoryType.ENDER_CHEST);
    private boolean allowFlight;
    private boolean justTeleported;
    private boolean flying;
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
    public EntityPlayer getHandle() {
        return (EntityPlayer) super.getHandle();
    }

    @Override
    protected net.minecraft.world.entity.Entity createHandle() {
        return new EntityPlayer(this);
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

    /** The text, then what shows on hover (if anything) as "[hover <player>] text" lines. */
    @Override
    public void sendMessage(Component message) {
        sendMessage(LegacyComponentSerializer.legacySection().serialize(message));
        HoverEvent<?> hover = message.hoverEvent();
        if (hover != null && hover.value() instanceof Component)
            for (String line : LegacyComponentSerializer.legacySection().serialize((Component) hover.value()).split("\n", -1))
                server.print("[hover " + name + "] " + line);
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // The fade and stay times are ignored; only the title and subtitle are printed.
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
    public void giveExp(int amount) {
        totalExperience += amount;
        float points = exp * pointsToNextLevel(level) + amount;
        while (points >= pointsToNextLevel(level)) {
            points -= pointsToNextLevel(level);
            level++;
        }
        exp = points / pointsToNextLevel(level);
    }

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    /** The points that fill a level: 7 more than twice the level, more steeply from level 16 and 31. */
    private static int pointsToNextLevel(int level) {
        return level >= 31 ? 9 * level - 158 : level >= 16 ? 5 * level - 38 : 2 * level + 7;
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
        // Always true here; CraftBukkit reports false for a player on their first join.
        return true;
    }

    /** A vanish plugin (the SuperVanish stand-in) hides its vanished players from the others. */
    @Override
    public boolean canSee(Player player) {
        return player == this || !VanishAPI.isInvisible(player);
    }

    @Override
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    @Override
    public boolean teleport(Location location) {
        // Fires no PlayerTeleportEvent, which CraftBukkit fires for a player and lets a listener
        // cancel or redirect.
        justTeleported = true;
        return super.teleport(location);
    }

    /** Whether the player was teleported since the last call. */
    public boolean takeJustTeleported() {
        boolean was = justTeleported;
        justTeleported = false;
        return was;
    }

    /** The player's own ender chest, opened by a right click on an ender chest block. */
    public Inventory getEnderChest() {
        return enderChest;
    }

    @Override
    public void setAllowFlight(boolean flight) {
        allowFlight = flight;
        if (!flight)
            flying = false;
    }

    @Override
    public boolean getAllowFlight() {
        return allowFlight;
    }

    @Override
    public boolean isFlying() {
        return flying;
    }

    @Override
    public void setFlying(boolean value) {
        if (value && !allowFlight)
            throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        flying = value;
    }

    @Override
    public void kickPlayer(String message) {
        server.kick(this, message);
    }

    /** In spectator mode only; starting to spectate an entity fires Paper's start spectating event first. */
    @Override
    public void setSpectatorTarget(Entity entity) {
        if (getGameMode() != GameMode.SPECTATOR)
            throw new IllegalArgumentException("Player must be in spectator mode");
        if (entity != null) {
            PlayerStartSpectatingEntityEvent event = new PlayerStartSpectatingEntityEvent(this, entity);
            server.getPluginManager().callEvent(event);
            if (event.isCancelled())
                return;
        }
        spectatorTarget = entity;
    }

    @Override
    public void updateInventory() {
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // The location, volume and pitch are ignored; only the sound's name is printed.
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
        // The dropped experience is 0 here, where CraftBukkit passes the experience the player
        // would drop.
        PlayerDeathEvent event = new PlayerDeathEvent(this, drops, 0, name + cause);
        server.getPluginManager().callEvent(event);
        if (!event.getKeepLevel()) {
            setLevel(0);
            setExp(0);
        }
        if (!event.getKeepInventory()) {
            getInventory().clear();
            for (ItemStack drop : drops)
                getWorld().dropItemNaturally(getLocation(), drop);
        }
        if (event.getDeathMessage() != null && !event.getDeathMessage().isEmpty())
            server.broadcastMessage(ChatColor.stripColor(event.getDeathMessage()));
        resetLife();
        setDead(false);
        // The player respawns at once, at the default world's spawn; in CraftBukkit the player
        // stays dead until the client asks to respawn, and only then is PlayerRespawnEvent fired.
        PlayerRespawnEvent respawn = new PlayerRespawnEvent(this, server.getDefaultWorld().getSpawnLocation());
        server.getPluginManager().callEvent(respawn);
        teleport(respawn.getRespawnLocation());
    }

    @Override
    public void sendBlockChange(Location location, org.bukkit.Material material, byte data) {
        // The data value is ignored; only the position and the material are printed.
        server.print("[block " + name + "] " + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ() + " " + material);
    }

    /** Effects are only seen by the player's client: the stand-in shows none. */
    @Override
    public void playEffect(Location location, org.bukkit.Effect effect, int data) {
    }
}
