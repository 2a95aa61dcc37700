// Stand-in for the CraftBukkit console: the host actions a person or a test plays a job with, and console commands.
package org.bukkit.craftbukkit.v1_19_R3;

import java.util.Locale;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.Sign;
import org.bukkit.craftbukkit.v1_19_R3.block.CraftBlock;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftLivingEntity;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * One line at a time: {@code as <player> </command or chat>}, {@code join}, {@code quit}, {@code op}, {@code perm}, {@code give},
 * {@code place}, {@code break}, {@code use}, {@code click}, {@code close}, {@code damage}, {@code kill}, {@code tp},
 * {@code spawn}, {@code inv}, {@code block}, {@code sign}, {@code wait}, {@code stop}; anything else is a console command.
 * Blank lines and lines starting with # do nothing.
 */
final class HostActions {
    private final CraftServer server;

    HostActions(CraftServer server) {
        this.server = server;
    }

    void perform(String line) {
        if (line.isEmpty() || line.startsWith("#"))
            return;
        String[] args = line.split("\\s+");
        try {
            switch (args[0].toLowerCase(Locale.ROOT)) {
                case "as": as(line, args); break;
                case "join": join(args); break;
                case "quit": need(args, 2, "quit <player>"); quit(player(args[1])); break;
                case "op": op(args); break;
                case "perm": perm(args); break;
                case "give": give(args); break;
                case "place": place(args); break;
                case "break": breakBlock(args); break;
                case "use": use(args); break;
                case "click": click(args); break;
                case "close": close(args); break;
                case "damage": damage(args); break;
                case "kill": kill(args); break;
                case "tp": tp(args); break;
                case "spawn": spawn(args); break;
                case "inv": inv(args); break;
                case "block": block(args); break;
                case "sign": sign(line, args); break;
                case "wait": need(args, 2, "wait <ticks>"); server.tick(Integer.parseInt(args[1])); break;
                case "stop": server.shutdown(); break;
                default: server.dispatchCommand(server.getConsoleSender(), line.startsWith("/") ? line.substring(1) : line);
            }
        } catch (HostError e) {
            server.print(e.getMessage());
        } catch (NumberFormatException e) {
            server.print("Not a number: " + e.getMessage().replaceFirst("^For input string: ", ""));
        }
    }

    /** A line the host cannot act on, with what to tell the person. */
    private static final class HostError extends RuntimeException {
        HostError(String message) {
            super(message);
        }
    }

    private static void need(String[] args, int count, String usage) {
        if (args.length < count)
            throw new HostError("Usage: " + usage);
    }

    private CraftPlayer player(String name) {
        CraftPlayer player = (CraftPlayer) server.getPlayerExact(name);
        if (player == null)
            throw new HostError("No player named " + name + " is online");
        return player;
    }

    private World world(String name) {
        World world = name == null ? server.getDefaultWorld() : server.getWorld(name);
        if (world == null)
            throw new HostError("No world named " + name);
        return world;
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null)
            throw new HostError("Unknown material " + name);
        return material;
    }

    private Block blockAt(World world, String[] args, int from) {
        return world.getBlockAt(Integer.parseInt(args[from]), Integer.parseInt(args[from + 1]), Integer.parseInt(args[from + 2]));
    }

    private void as(String line, String[] args) {
        need(args, 3, "as <player> </command or chat>");
        CraftPlayer player = player(args[1]);
        String rest = line.trim().split("\\s+", 3)[2];
        if (rest.startsWith("/"))
            server.playerCommand(player, rest.substring(1));
        else
            server.playerChat(player, rest);
    }

    private void join(String[] args) {
        need(args, 2, "join <player>");
        if (server.getPlayerExact(args[1]) != null)
            throw new HostError(args[1] + " is already online");
        CraftPlayer player = new CraftPlayer(server, args[1], CraftServer.offlineId(args[1]),
                server.getDefaultWorld().getSpawnLocation());
        server.addPlayer(player);
        PlayerJoinEvent event = new PlayerJoinEvent(player, "\u00A7e" + player.getName() + " joined the game");
        server.getPluginManager().callEvent(event);
        if (event.getJoinMessage() != null && !event.getJoinMessage().isEmpty())
            server.print(event.getJoinMessage());
    }

    void quit(CraftPlayer player) {
        player.closeInventory();
        PlayerQuitEvent event = new PlayerQuitEvent(player, "\u00A7e" + player.getName() + " left the game");
        server.getPluginManager().callEvent(event);
        server.removePlayer(player);
        if (event.getQuitMessage() != null && !event.getQuitMessage().isEmpty())
            server.print(event.getQuitMessage());
    }

    private void op(String[] args) {
        need(args, 2, "op <player>");
        server.getOfflinePlayer(args[1]).setOp(true);
        server.print("Made " + args[1] + " a server operator");
    }

    /** Gives a player a permission, as a permissions plugin would. */
    private void perm(String[] args) {
        need(args, 3, "perm <player> <permission>");
        server.givePermission(CraftServer.offlineId(args[1]), args[2]);
        server.print("Gave " + args[1] + " the permission " + args[2]);
    }

    private void give(String[] args) {
        need(args, 3, "give <player> <MATERIAL> [amount]");
        CraftPlayer player = player(args[1]);
        Material material = material(args[2]);
        int amount = args.length > 3 ? Integer.parseInt(args[3]) : 1;
        ItemStack stack = new ItemStack(material, amount);
        for (ItemStack left : player.getInventory().addItem(stack).values())
            player.getWorld().dropItem(player.getLocation(), left);
        server.print("Gave " + amount + " " + material + " to " + player.getName());
    }

    private void place(String[] args) {
        need(args, 6, "place <player> <MATERIAL> <x> <y> <z>");
        CraftPlayer player = player(args[1]);
        Material material = material(args[2]);
        if (!material.isBlock())
            throw new HostError(material + " is not a block");
        Block block = blockAt(player.getWorld(), args, 3);
        ItemStack hand = player.getInventory().getItemInMainHand();
        boolean fromHand = hand.getType() == material;
        ItemStack used = fromHand ? hand : new ItemStack(material);
        Material before = block.getType();
        block.setType(material);
        BlockPlaceEvent event = new BlockPlaceEvent(block, block.getRelative(BlockFace.DOWN), used, player, true);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || !event.canBuild()) {
            block.setType(before);
            return;
        }
        if (fromHand && player.getGameMode() != GameMode.CREATIVE) {
            hand.setAmount(hand.getAmount() - 1);
            if (hand.getAmount() <= 0)
                player.getInventory().setItemInMainHand(null);
        }
    }

    private void breakBlock(String[] args) {
        need(args, 5, "break <player> <x> <y> <z>");
        CraftPlayer player = player(args[1]);
        Block block = blockAt(player.getWorld(), args, 2);
        Material type = block.getType();
        if (type == Material.AIR)
            return;
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled())
            return;
        block.setType(Material.AIR);
        if (event.isDropItems() && player.getGameMode() != GameMode.CREATIVE && type != Material.SPAWNER && type.isItem())
            block.getWorld().dropItemNaturally(block.getLocation(), new ItemStack(type));
    }

    private void use(String[] args) {
        need(args, 2, "use <player> [x y z]");
        CraftPlayer player = player(args[1]);
        ItemStack hand = player.getInventory().getItemInMainHand();
        ItemStack item = hand.getType() == Material.AIR ? null : hand;
        PlayerInteractEvent event;
        if (args.length >= 5)
            event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, item, blockAt(player.getWorld(), args, 2), BlockFace.UP);
        else
            event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, item, null, null);
        server.getPluginManager().callEvent(event);
    }

    /** A left click on a raw slot of the open view; unless cancelled, the slot's item and the cursor's swap. */
    private void click(String[] args) {
        need(args, 3, "click <player> <slot>");
        CraftPlayer player = player(args[1]);
        int slot = Integer.parseInt(args[2]);
        InventoryView view = player.getOpenInventory();
        int size = view.getTopInventory().getSize() + view.getBottomInventory().getSize();
        if (slot < 0 || slot >= size)
            throw new HostError("Slot " + slot + " is not in the open view (0-" + (size - 1) + ")");
        InventoryClickEvent event = new InventoryClickEvent(view, slotType(view, slot), slot, ClickType.LEFT);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || player.getOpenInventory() != view)
            return;
        ItemStack inSlot = event.getCurrentItem();
        ItemStack cursor = player.getItemOnCursor();
        event.getClickedInventory().setItem(event.getSlot(), cursor);
        player.setItemOnCursor(inSlot == null ? null : inSlot.clone());
    }

    /** Top slots: result and crafting grid in the player's own view, else container; then the player's slots. */
    private static InventoryType.SlotType slotType(InventoryView view, int raw) {
        int top = view.getTopInventory().getSize();
        if (raw < top) {
            if (view.getType() != InventoryType.CRAFTING)
                return InventoryType.SlotType.CONTAINER;
            return raw == 0 ? InventoryType.SlotType.RESULT : InventoryType.SlotType.CRAFTING;
        }
        int slot = raw - top;
        return slot < 9 ? InventoryType.SlotType.QUICKBAR : slot >= 36 && slot < 40 ? InventoryType.SlotType.ARMOR
                : InventoryType.SlotType.CONTAINER;
    }

    private void close(String[] args) {
        need(args, 2, "close <player>");
        CraftPlayer player = player(args[1]);
        if (!player.hasContainerOpen())
            throw new HostError(player.getName() + " has no inventory open");
        player.closeInventory();
    }

    private LivingEntity living(String target) {
        if (target.matches("\\d+")) {
            int id = Integer.parseInt(target);
            for (World world : server.getWorlds())
                for (Entity entity : world.getEntities())
                    if (entity.getEntityId() == id) {
                        if (!(entity instanceof LivingEntity))
                            throw new HostError("Entity #" + id + " is not alive");
                        return (LivingEntity) entity;
                    }
            throw new HostError("No entity #" + id);
        }
        return player(target);
    }

    private void damage(String[] args) {
        need(args, 3, "damage <player|entity id> <amount> [by <player> | <CAUSE>]");
        LivingEntity target = living(args[1]);
        double amount = Double.parseDouble(args[2]);
        Entity source = null;
        if (args.length > 3 && !args[3].equalsIgnoreCase("by")) {
            EntityDamageEvent.DamageCause cause;
            try {
                cause = EntityDamageEvent.DamageCause.valueOf(args[3].toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                throw new HostError("Unknown damage cause " + args[3]);
            }
            ((CraftLivingEntity) target).damageByCause(amount, cause);
        } else {
            if (args.length > 3) {
                need(args, 5, "damage <player|entity id> <amount> [by <player> | <CAUSE>]");
                source = player(args[4]);
            }
            target.damage(amount, source);
        }
        if (!target.isDead())
            server.print(target.getName() + " has " + target.getHealth() + " health");
    }

    private void kill(String[] args) {
        need(args, 2, "kill <player|entity id>");
        LivingEntity target = living(args[1]);
        target.setHealth(0);
    }

    private void tp(String[] args) {
        need(args, 5, "tp <player> <x> <y> <z> [world]");
        CraftPlayer player = player(args[1]);
        World world = world(args.length > 5 ? args[5] : null);
        PlayerMoveEvent event = new PlayerMoveEvent(player, player.getLocation(),
                new Location(world, Double.parseDouble(args[2]), Double.parseDouble(args[3]), Double.parseDouble(args[4])));
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled())
            player.teleport(event.getTo());
    }

    private void spawn(String[] args) {
        need(args, 5, "spawn <ENTITY_TYPE> <x> <y> <z>");
        EntityType type;
        try {
            type = EntityType.valueOf(args[1].toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new HostError("Unknown entity type " + args[1]);
        }
        if (type == EntityType.PLAYER || type == EntityType.DROPPED_ITEM)
            throw new HostError("Cannot spawn " + type + " (use join or give)");
        World world = server.getDefaultWorld();
        Entity entity = world.spawnEntity(new Location(world, Double.parseDouble(args[2]), Double.parseDouble(args[3]), Double.parseDouble(args[4])), type);
        server.print("Spawned " + type + " #" + entity.getEntityId());
    }

    private void inv(String[] args) {
        need(args, 2, "inv <player>");
        CraftPlayer player = player(args[1]);
        server.print("Inventory of " + player.getName() + " (held slot " + player.getInventory().getHeldItemSlot() + "):");
        printSlots(player.getInventory());
        if (player.getItemOnCursor() != null)
            server.print("  cursor: " + describe(player.getItemOnCursor()));
        if (player.hasContainerOpen()) {
            InventoryView view = player.getOpenInventory();
            Inventory top = view.getTopInventory();
            server.print("Open: " + view.getTitle() + " (" + top.getSize() + " slots; the player's slots follow from "
                    + top.getSize() + ")");
            printSlots(top);
        }
    }

    private void printSlots(Inventory inventory) {
        for (int i = 0; i < inventory.getSize(); i++) {
            ItemStack item = inventory.getItem(i);
            if (item != null)
                server.print("  " + i + ": " + describe(item));
        }
    }

    /** An item as the host prints it: type, amount, then its meta. */
    static String describe(ItemStack item) {
        StringBuilder out = new StringBuilder(item.getType() + " x" + item.getAmount());
        if (item.getDurability() != 0)
            out.append(" damage=").append(item.getDurability());
        if (item.hasItemMeta())
            out.append(" {").append(item.getItemMeta()).append('}');
        return out.toString();
    }

    private void block(String[] args) {
        need(args, 4, "block <x> <y> <z> [world]");
        Block block = blockAt(world(args.length > 4 ? args[4] : null), args, 1);
        BlockState state = block.getState();
        server.print("Block at " + block.getX() + " " + block.getY() + " " + block.getZ() + ": " + block.getType()
                + (state instanceof CreatureSpawner ? " (spawns " + ((CreatureSpawner) state).getSpawnedType() + ")" : "")
                + (state instanceof Sign ? " [" + String.join(" | ", ((Sign) state).getLines()) + "]" : ""));
    }

    /** The player writes a sign's text (lines split by |); unless the change event is cancelled, the sign gets its lines. */
    private void sign(String line, String[] args) {
        need(args, 6, "sign <player> <x> <y> <z> <line1>|<line2>|...");
        CraftPlayer player = player(args[1]);
        Block block = blockAt(player.getWorld(), args, 2);
        if (!(block.getState() instanceof Sign))
            throw new HostError("No sign at " + args[2] + " " + args[3] + " " + args[4]);
        String[] text = line.trim().split("\\s+", 6)[5].split("\\|", -1);
        String[] lines = {"", "", "", ""};
        System.arraycopy(text, 0, lines, 0, Math.min(4, text.length));
        SignChangeEvent event = new SignChangeEvent(block, player, lines);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled())
            ((CraftBlock) block).getCraftWorld().setSignLines(block.getX(), block.getY(), block.getZ(), event.getLines());
    }
}
