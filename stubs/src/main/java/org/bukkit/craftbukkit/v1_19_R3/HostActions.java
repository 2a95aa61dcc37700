// Stand-in for the CraftBukkit console: the host actions a person or a test plays a job with, and console commands.
package org.bukkit.craftbukkit.v1_19_R3;

import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftArrow;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftEnderPearl;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftFishHook;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftLivingEntity;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftTNTPrimed;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityTeleportEvent;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftEntity;
import org.bukkit.event.entity.SpawnerSpawnEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;

/**
 * One line at a time: {@code as <player> </command or chat>}, {@code join}, {@code quit}, {@code op}, {@code perm}, {@code give},
 * {@code place}, {@code break}, {@code dig}, {@code use}, {@code swing}, {@code consume}, {@code throw}, {@code pickup}, {@code equip}, {@code click}, {@code close}, {@code damage}, {@code kill}, {@code tp},
 * {@code spawn}, {@code spawner}, {@code inv}, {@code block}, {@code sign}, {@code craft}, {@code flow}, {@code interact}, {@code shoot}, {@code enchant}, {@code hold}, {@code xp},
 * {@code fish}, {@code explode}, {@code world}, {@code region}, {@code wait}, {@code stop};
 * anything else is a console command.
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
                case "dig": dig(args); break;
                case "use": use(args); break;
                case "swing": swing(args); break;
                case "sneak": sneak(args); break;
                case "consume": consume(args); break;
                case "throw": throwPearl(args); break;
                case "pickup": pickup(args); break;
                case "equip": equip(args); break;
                case "click": click(args); break;
                case "close": close(args); break;
                case "damage": damage(args); break;
                case "kill": kill(args); break;
                case "tp": tp(args); break;
                case "spawn": spawn(args); break;
                case "spawner": spawner(args); break;
                case "inv": inv(args); break;
                case "block": block(args); break;
                case "sign": sign(line, args); break;
                case "craft": craft(args); break;
                case "flow": flow(args); break;
                case "interact": interact(args); break;
                case "shoot": shoot(args); break;
                case "enchant": enchant(args); break;
                case "hold": hold(args); break;
                case "xp": xp(args); break;
                case "fish": fish(args); break;
                case "explode": explode(args); break;
                case "world": need(args, 2, "world <name>"); server.loadWorld(args[1]); server.print("Loaded world " + args[1]); break;
                case "region": region(args); break;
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
        AsyncPlayerPreLoginEvent login = new AsyncPlayerPreLoginEvent(args[1], CraftServer.offlineId(args[1]));
        server.getPluginManager().callEvent(login);
        if (login.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED)
            throw new HostError(args[1] + " could not join: " + login.getKickMessage());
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
        // The block the new one was placed against is always the one below it here; on a server it
        // is the block the player clicked, which can be on any face.
        BlockPlaceEvent event = new BlockPlaceEvent(block, block.getRelative(BlockFace.DOWN), used, player);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            block.setType(before);
            return;
        }
        if (fromHand && player.getGameMode() != GameMode.CREATIVE)
            useOne(player, hand);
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
        // As on a server, a block that a plugin turned into air without cancelling breaks no further.
        if (event.isCancelled() || block.getType() == Material.AIR)
            return;
        block.setType(Material.AIR);
        // Outside creative, exactly one item of the block's own type drops here, and a spawner
        // drops nothing. On a server the drop comes from the block's loot table and the tool used,
        // so stone mined with a pickaxe gives cobblestone and stone broken by hand gives nothing.
        if (player.getGameMode() != GameMode.CREATIVE && type != Material.SPAWNER && type.isItem())
            block.getWorld().dropItemNaturally(block.getLocation(), new ItemStack(type));
    }

    private static BlockFace face(String name) {
        try {
            return BlockFace.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new HostError("Unknown block face " + name);
        }
    }

    /** The player starts digging the block at x y z, whatever it is: ProtocolLib's listeners get the dig packet. */
    private void dig(String[] args) {
        need(args, 5, "dig <player> <x> <y> <z>");
        CraftPlayer player = player(args[1]);
        Block block = blockAt(player.getWorld(), args, 2);
        com.comphenix.protocol.ProtocolLibrary.receive(player, new net.minecraft.network.protocol.game.PacketPlayInBlockDig(
                net.minecraft.network.protocol.game.PacketPlayInBlockDig.EnumPlayerDigType.a,
                new net.minecraft.core.BlockPosition(block.getX(), block.getY(), block.getZ())));
    }

    private void use(String[] args) {
        need(args, 2, "use <player> [x y z [FACE]]");
        CraftPlayer player = player(args[1]);
        ItemStack hand = player.getInventory().getItemInMainHand();
        ItemStack item = hand.getType() == Material.AIR ? null : hand;
        PlayerInteractEvent event;
        if (args.length >= 5)
            event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, item, blockAt(player.getWorld(), args, 2),
                    args.length > 5 ? face(args[5]) : BlockFace.UP);
        else
            event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, item, null, null);
        server.getPluginManager().callEvent(event);
        Block clicked = event.getClickedBlock();
        if (!event.isCancelled() && clicked != null && !clicked.getType().name().startsWith("IRON")
                && (clicked.getType().name().contains("DOOR") || clicked.getType().name().contains("FENCE_GATE")))
            ((CraftBlock) clicked).getCraftWorld().toggleOpen(clicked.getX(), clicked.getY(), clicked.getZ());
        if (!event.isCancelled() && clicked != null && clicked.getType() == Material.ENDER_CHEST)
            player.openInventory(player.getEnderChest());
    }

    /** A left click in the air, or on the block at x y z, with the item in hand, sneaking if "sneaking" follows. */
    private void swing(String[] args) {
        need(args, 2, "swing <player> [x y z] [sneaking]");
        CraftPlayer player = player(args[1]);
        ItemStack hand = player.getInventory().getItemInMainHand();
        Block block = args.length >= 5 ? blockAt(player.getWorld(), args, 2) : null;
        player.setSneaking(args[args.length - 1].equalsIgnoreCase("sneaking"));
        server.getPluginManager().callEvent(new PlayerInteractEvent(player, block == null ? Action.LEFT_CLICK_AIR : Action.LEFT_CLICK_BLOCK,
                hand.getType() == Material.AIR ? null : hand, block, block == null ? null : BlockFace.UP));
        player.setSneaking(false);
    }

    /** The player starts (on) or stops (off) crouching: the toggle sneak event, then the state. */
    private void sneak(String[] args) {
        need(args, 3, "sneak <player> on|off");
        CraftPlayer player = player(args[1]);
        boolean sneaking = args[2].equalsIgnoreCase("on");
        server.getPluginManager().callEvent(new PlayerToggleSneakEvent(player, sneaking));
        player.setSneaking(sneaking);
    }

    /** The player eats or drinks the item in hand; unless the consume event is cancelled, one of it is used up. */
    private void consume(String[] args) {
        need(args, 2, "consume <player>");
        CraftPlayer player = player(args[1]);
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand.getType() == Material.AIR)
            throw new HostError(player.getName() + " has nothing in hand");
        PlayerItemConsumeEvent event = new PlayerItemConsumeEvent(player, hand);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled())
            return;
        useOne(player, hand);
        server.print(player.getName() + " consumed " + hand.getType());
    }

    /** The player throws the ender pearl in hand to land at x y z; unless the launch is cancelled, one pearl is used up. */
    private void throwPearl(String[] args) {
        need(args, 5, "throw <player> <x> <y> <z>");
        CraftPlayer player = player(args[1]);
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand.getType() != Material.ENDER_PEARL)
            throw new HostError(player.getName() + " has no ender pearl in hand");
        CraftEnderPearl pearl = new CraftEnderPearl(server, player, new Location(player.getWorld(),
                Double.parseDouble(args[2]), Double.parseDouble(args[3]), Double.parseDouble(args[4])));
        ((CraftWorld) player.getWorld()).addEntity(pearl);
        ProjectileLaunchEvent event = new ProjectileLaunchEvent(pearl);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            pearl.remove();
            return;
        }
        if (player.getGameMode() != GameMode.CREATIVE)
            useOne(player, hand);
        server.print(player.getName() + " threw an ender pearl (#" + pearl.getEntityId() + ")");
    }

    /** One of the item in the player's main hand is used up. */
    private static void useOne(CraftPlayer player, ItemStack hand) {
        hand.setAmount(hand.getAmount() - 1);
        if (hand.getAmount() <= 0)
            player.getInventory().setItemInMainHand(null);
    }

    /** The player right clicks with an armour piece from the inventory; unless that is cancelled, it is put on (into an empty armour slot). */
    private void equip(String[] args) {
        need(args, 3, "equip <player> <MATERIAL>");
        CraftPlayer player = player(args[1]);
        Material material = material(args[2]);
        String[] pieces = {"_BOOTS", "_LEGGINGS", "_CHESTPLATE", "_HELMET"};
        int armorSlot = -1;
        for (int i = 0; i < pieces.length; i++)
            if (material.name().endsWith(pieces[i]))
                armorSlot = 36 + i;
        if (armorSlot < 0)
            throw new HostError(material + " is no armour piece");
        int from = 0;
        while (from < 36 && (player.getInventory().getItem(from) == null || player.getInventory().getItem(from).getType() != material))
            from++;
        if (from == 36)
            throw new HostError(player.getName() + " has no " + material);
        if (player.getInventory().getItem(armorSlot) != null)
            throw new HostError(player.getName() + " already wears a piece there");
        ItemStack piece = player.getInventory().getItem(from);
        PlayerInteractEvent event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, piece, null, null);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled())
            return;
        player.getInventory().setItem(from, null);
        player.getInventory().setItem(armorSlot, piece);
        server.print(player.getName() + " put on " + material);
    }

    /** The player walks over the items lying within 2 blocks and picks up each one whose pickup event is not cancelled. */
    private void pickup(String[] args) {
        need(args, 2, "pickup <player>");
        CraftPlayer player = player(args[1]);
        for (Entity entity : player.getWorld().getEntities()) {
            if (!(entity instanceof Item) || entity.getLocation().distance(player.getLocation()) > 2)
                continue;
            Item item = (Item) entity;
            PlayerPickupItemEvent event = new PlayerPickupItemEvent(player, item);
            server.getPluginManager().callEvent(event);
            if (event.isCancelled())
                continue;
            ItemStack stack = item.getItemStack();
            item.remove();
            for (ItemStack left : player.getInventory().addItem(stack).values())
                player.getWorld().dropItem(player.getLocation(), left);
            server.print(player.getName() + " picked up " + describe(stack));
        }
    }

    /** A click (left, or the given kind) on a raw slot of the open view; unless cancelled, the slot's item and the cursor's swap. */
    private void click(String[] args) {
        need(args, 3, "click <player> <slot> [LEFT|RIGHT|SHIFT_LEFT|SHIFT_RIGHT]");
        CraftPlayer player = player(args[1]);
        int slot = Integer.parseInt(args[2]);
        InventoryView view = player.getOpenInventory();
        int size = view.getTopInventory().getSize() + view.getBottomInventory().getSize();
        if (slot < 0 || slot >= size)
            throw new HostError("Slot " + slot + " is not in the open view (0-" + (size - 1) + ")");
        ClickType type;
        try {
            type = args.length > 3 ? ClickType.valueOf(args[3].toUpperCase(Locale.ROOT)) : ClickType.LEFT;
        } catch (IllegalArgumentException e) {
            throw new HostError("Unknown click " + args[3]);
        }
        InventoryClickEvent event = new InventoryClickEvent(view, slotType(view, slot), slot, type);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || player.getOpenInventory() != view)
            return;
        ItemStack inSlot = event.getCurrentItem();
        ItemStack cursor = player.getItemOnCursor();
        // Every click type, shift or right included, only swaps the slot's item with the cursor
        // here. On a server a right click takes or leaves half a stack, a shift click moves the
        // stack to the other inventory, and like items on the cursor and in the slot stack instead
        // of swapping.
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
        need(args, 5, "tp <player|entity id> <x> <y> <z> [world]");
        World world = world(args.length > 5 ? args[5] : null);
        if (args[1].matches("\\d+")) {
            teleportEntity(entity(Integer.parseInt(args[1])), new Location(world, Double.parseDouble(args[2]),
                    Double.parseDouble(args[3]), Double.parseDouble(args[4])));
            return;
        }
        CraftPlayer player = player(args[1]);
        PlayerMoveEvent event = new PlayerMoveEvent(player, player.getLocation(),
                new Location(world, Double.parseDouble(args[2]), Double.parseDouble(args[3]), Double.parseDouble(args[4])));
        player.takeJustTeleported();
        server.getPluginManager().callEvent(event);
        // A plugin that teleported the player during the event has the last word, as on a server.
        if (!event.isCancelled() && !player.takeJustTeleported())
            player.teleport(event.getTo());
    }

    /** As the /tp command moves a mob: the entity teleport event, then unless it is cancelled the move. */
    private void teleportEntity(Entity entity, Location to) {
        EntityTeleportEvent event = new EntityTeleportEvent(entity, entity.getLocation(), to);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled())
            return;
        entity.teleport(event.getTo());
        server.print("Teleported " + entity.getName() + " #" + entity.getEntityId() + " to " + event.getTo().getBlockX()
                + " " + event.getTo().getBlockY() + " " + event.getTo().getBlockZ());
    }

    private Entity entity(int id) {
        for (World world : server.getWorlds())
            for (Entity entity : world.getEntities())
                if (entity.getEntityId() == id)
                    return entity;
        throw new HostError("No entity #" + id);
    }

    /** The player takes the crafted item out of the result slot; unless the craft event is cancelled, it is theirs. */
    private void craft(String[] args) {
        need(args, 3, "craft <player> <MATERIAL> [amount]");
        CraftPlayer player = player(args[1]);
        ItemStack result = new ItemStack(material(args[2]), args.length > 3 ? Integer.parseInt(args[3]) : 1);
        Recipe recipe = result::clone;
        CraftItemEvent event = new CraftItemEvent(recipe, player.getOpenInventory(), InventoryType.SlotType.RESULT, 0, ClickType.LEFT);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled())
            return;
        for (ItemStack left : player.getInventory().addItem(recipe.getResult()).values())
            player.getWorld().dropItem(player.getLocation(), left);
        server.print(player.getName() + " crafted " + result.getAmount() + " " + result.getType());
    }

    /** A liquid flows from a block into another: the flow event, then unless it is cancelled the liquid is there too. */
    private void flow(String[] args) {
        need(args, 7, "flow <x> <y> <z> <to x> <to y> <to z> [world]");
        World world = world(args.length > 7 ? args[7] : null);
        Block from = blockAt(world, args, 1);
        Block to = blockAt(world, args, 4);
        if (!from.getType().name().contains("WATER") && !from.getType().name().contains("LAVA"))
            throw new HostError("No water or lava at " + args[1] + " " + args[2] + " " + args[3]);
        BlockFromToEvent event = new BlockFromToEvent(from, to);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled())
            event.getToBlock().setType(from.getType());
    }

    /** A right click on a player or an entity: the interact-at event, then the interact event. */
    private void interact(String[] args) {
        need(args, 3, "interact <player> <player|entity id>");
        CraftPlayer player = player(args[1]);
        Entity clicked = args[2].matches("\\d+") ? entity(Integer.parseInt(args[2])) : player(args[2]);
        server.getPluginManager().callEvent(new PlayerInteractAtEntityEvent(player, clicked));
        server.getPluginManager().callEvent(new PlayerInteractEntityEvent(player, clicked));
    }

    /** The player scrolls to a hotbar slot. */
    private void hold(String[] args) {
        need(args, 3, "hold <player> <hotbar slot 0-8>");
        CraftPlayer player = player(args[1]);
        int slot = Integer.parseInt(args[2]);
        if (slot < 0 || slot > 8)
            throw new HostError("Hotbar slots are 0-8");
        PlayerItemHeldEvent event = new PlayerItemHeldEvent(player, player.getInventory().getHeldItemSlot(), slot);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled())
            player.getInventory().setHeldItemSlot(slot);
    }

    /** As /xp add (player) (levels) levels: the player gets experience levels. */
    private void xp(String[] args) {
        need(args, 3, "xp <player> <levels>");
        CraftPlayer player = player(args[1]);
        player.setLevel(player.getLevel() + Integer.parseInt(args[2]));
        server.print(player.getName() + " has " + player.getLevel() + " levels");
    }

    /** As the /enchant command: the item in the player's hand gets the enchantment. */
    private void enchant(String[] args) {
        need(args, 3, "enchant <player> <ENCHANTMENT> [level]");
        CraftPlayer player = player(args[1]);
        Enchantment enchantment = Enchantment.getByName(args[2].toUpperCase(Locale.ROOT));
        if (enchantment == null)
            throw new HostError("Unknown enchantment " + args[2]);
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand.getType() == Material.AIR)
            throw new HostError(player.getName() + " has nothing in hand");
        // The /enchant command refuses an enchantment the item cannot take or a level above that
        // enchantment's maximum. Here any enchantment is added at any level.
        hand.addUnsafeEnchantment(enchantment, args.length > 3 ? Integer.parseInt(args[3]) : 1);
        server.print("Enchanted " + player.getName() + "'s " + hand.getType() + " with " + enchantment.getName());
    }

    /** The player shoots an arrow (launch event) that, unless cancelled, hits the target for 6 damage. */
    private void shoot(String[] args) {
        need(args, 3, "shoot <player> <player|entity id>");
        CraftPlayer player = player(args[1]);
        LivingEntity target = living(args[2]);
        CraftArrow arrow = new CraftArrow(server, player);
        ((CraftWorld) player.getWorld()).addEntity(arrow);
        ProjectileLaunchEvent launch = new ProjectileLaunchEvent(arrow);
        server.getPluginManager().callEvent(launch);
        if (!launch.isCancelled())
            ((CraftLivingEntity) target).damageBy(arrow, EntityDamageEvent.DamageCause.PROJECTILE, 6);
        arrow.remove();
        if (!launch.isCancelled() && !target.isDead())
            server.print(target.getName() + " has " + target.getHealth() + " health");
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

    /**
     * The spawner at a block of the default world spawns its mob on the block above (spawner spawn event, then the
     * creature spawn event with reason SPAWNER) and waits 200 to 800 ticks again, as when its delay runs out.
     */
    private void spawner(String[] args) {
        need(args, 4, "spawner <x> <y> <z>");
        Block block = blockAt(server.getDefaultWorld(), args, 1);
        if (!(block.getState() instanceof CreatureSpawner))
            throw new HostError("No spawner at " + args[1] + " " + args[2] + " " + args[3]);
        CreatureSpawner spawner = (CreatureSpawner) block.getState();
        // This spawns one mob, centred on the block straight above the spawner. A vanilla spawner
        // by default tries up to 4 mobs at random spots within 4 blocks and checks each spot
        // before spawning there.
        CraftEntity entity = CraftEntity.forType(server, spawner.getSpawnedType(), block.getLocation().add(0.5, 1, 0.5));
        SpawnerSpawnEvent event = new SpawnerSpawnEvent(entity, spawner);
        server.getPluginManager().callEvent(event);
        spawner.setDelay(200 + new java.util.Random().nextInt(601));
        spawner.update();
        if (event.isCancelled() || !((CraftWorld) block.getWorld()).getHandle().addFreshEntity(entity.getHandle(),
                CreatureSpawnEvent.SpawnReason.SPAWNER))
            server.print("The spawner spawned nothing");
        else
            server.print("Spawned " + entity.getType() + " #" + entity.getEntityId());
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

    /** A WorldGuard region of the main world: the box of blocks between the two corners, both included. */
    private void region(String[] args) {
        need(args, 8, "region <name> <x1> <y1> <z1> <x2> <y2> <z2>");
        int[] c = new int[6];
        for (int i = 0; i < 6; i++)
            c[i] = Integer.parseInt(args[i + 2]);
        WorldGuardPlugin worldGuard = (WorldGuardPlugin) server.getPluginManager().getPlugin("WorldGuard");
        if (worldGuard == null)
            throw new HostError("WorldGuard is not running");
        worldGuard.getRegionManager(server.getDefaultWorld()).addRegion(new ProtectedRegion(args[1]) {
            @Override
            public boolean contains(int x, int y, int z) {
                return x >= Math.min(c[0], c[3]) && x <= Math.max(c[0], c[3]) && y >= Math.min(c[1], c[4])
                        && y <= Math.max(c[1], c[4]) && z >= Math.min(c[2], c[5]) && z <= Math.max(c[2], c[5]);
            }
        });
        server.print("Defined region " + args[1]);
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

    /** The player casts the fishing rod in hand; its hook lands in the ground at x y z (fish event), then is reeled in. */
    private void fish(String[] args) {
        need(args, 5, "fish <player> <x> <y> <z>");
        CraftPlayer player = player(args[1]);
        if (player.getInventory().getItemInMainHand().getType() != Material.FISHING_ROD)
            throw new HostError(player.getName() + " has no fishing rod in hand");
        CraftFishHook hook = new CraftFishHook(server, player, new Location(player.getWorld(),
                Double.parseDouble(args[2]), Double.parseDouble(args[3]), Double.parseDouble(args[4])));
        ((CraftWorld) player.getWorld()).addEntity(hook);
        server.getPluginManager().callEvent(new PlayerFishEvent(player, hook, PlayerFishEvent.State.IN_GROUND));
        hook.remove();
    }

    /**
     * TNT primed at x y z (in the world named, else the main one), by a dispenser or block at the from location (else
     * at x y z), explodes: prime event, then,
     * unless that is cancelled, explode event; unless that is cancelled, the blocks within 2 blocks but bedrock,
     * obsidian and fluids break.
     */
    private void explode(String[] args) {
        need(args, 4, "explode <x> <y> <z> [from <x> <y> <z>] [in <world>]");
        World world = server.getDefaultWorld();
        if (args.length > 5 && args[args.length - 2].equals("in")) {
            world = world(args[args.length - 1]);
            args = Arrays.copyOf(args, args.length - 2);
        }
        int x = Integer.parseInt(args[1]), y = Integer.parseInt(args[2]), z = Integer.parseInt(args[3]);
        Location at = new Location(world, x + 0.5, y, z + 0.5);
        Location from = at.clone();
        if (args.length > 4) {
            need(args, 8, "explode <x> <y> <z> [from <x> <y> <z>] [in <world>]");
            from = new Location(world, Integer.parseInt(args[5]) + 0.5, Integer.parseInt(args[6]), Integer.parseInt(args[7]) + 0.5);
        }
        CraftTNTPrimed tnt = new CraftTNTPrimed(server, at, from);
        ((CraftWorld) world).addEntity(tnt);
        String where = "The TNT at " + x + " " + y + " " + z;
        ExplosionPrimeEvent prime = new ExplosionPrimeEvent(tnt, 4.0F);
        server.getPluginManager().callEvent(prime);
        if (prime.isCancelled() || tnt.isDead()) {
            tnt.remove();
            server.print(where + " did not explode");
            return;
        }
        List<Block> blocks = new ArrayList<>();
        // A server explosion casts rays that reach farther the greater the power and are stopped
        // by resistant blocks. Here the broken blocks are simply those whose offset satisfies
        // dx²+dy²+dz² ≤ 4, a ball of 33 positions around the TNT's block. The power of 4 passed to
        // the prime event, or any power a plugin sets there, is not used.
        for (int dx = -2; dx <= 2; dx++)
            for (int dy = -2; dy <= 2; dy++)
                for (int dz = -2; dz <= 2; dz++) {
                    Block block = world.getBlockAt(x + dx, y + dy, z + dz);
                    if (dx * dx + dy * dy + dz * dz <= 4 && block.getType() != Material.AIR
                            && !block.getType().name().matches("BEDROCK|OBSIDIAN|WATER|LAVA"))
                        blocks.add(block);
                }
        EntityExplodeEvent event = new EntityExplodeEvent(tnt, at, blocks, 1.0F);
        server.getPluginManager().callEvent(event);
        tnt.remove();
        if (event.isCancelled())
            event.blockList().clear();
        event.blockList().forEach(block -> block.setType(Material.AIR));
        server.print(where + " exploded, breaking " + event.blockList().size() + " blocks");
    }
}
