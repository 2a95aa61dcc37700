// Stand-in for CraftBukkit 1.19 R3 (org.bukkit.craftbukkit.v1_19_R3.CraftServer): the stand-in server, in memory.
package org.bukkit.craftbukkit.v1_19_R3;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.craftbukkit.v1_19_R3.command.CraftConsoleCommandSender;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_19_R3.inventory.CraftInventory;
import org.bukkit.craftbukkit.v1_19_R3.inventory.CraftItemFactory;
import org.bukkit.craftbukkit.v1_19_R3.scheduler.CraftScheduler;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Everything is kept in memory; the clock only advances on {@code wait <ticks>}. What players are sent, console
 * messages and log records are printed (colour codes stripped) to standard output and kept for {@link #takeOutput()}.
 */
public final class CraftServer implements Server {
    /** The classpath resource listing the stand-in plugins' plugin.yml resources, one a line. */
    public static final String STAND_INS = "stand-ins.txt";

    private final File workDir;
    private final Logger logger = Logger.getLogger("Minecraft");
    private final Handler printHandler;
    private final List<String> output = new ArrayList<>();
    private final CraftPluginManager pluginManager = new CraftPluginManager(this);
    private final CraftServicesManager servicesManager = new CraftServicesManager();
    private final CraftScheduler scheduler = new CraftScheduler(logger);
    private final SimpleCommandMap commandMap = new SimpleCommandMap(this);
    private final CraftConsoleCommandSender console = new CraftConsoleCommandSender(this);
    private final CraftItemFactory itemFactory = new CraftItemFactory();
    private final Map<String, CraftWorld> worlds = new LinkedHashMap<>();
    private final Map<UUID, CraftPlayer> players = new ConcurrentHashMap<>();
    private final Map<UUID, String> knownNames = new ConcurrentHashMap<>();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    /** Permissions given to players (what a permissions plugin keeps), by player id. */
    private final Map<UUID, Set<String>> permissions = new ConcurrentHashMap<>();
    private final HostActions host = new HostActions(this);
    private volatile Thread mainThread = Thread.currentThread();
    /** How long each of the last ticks took, for getTPS. */
    private final long[] tickNanos = new long[15 * 60 * 20];
    private int ticksRecorded;
    private boolean stopped;

    private CraftServer(File workDir) {
        this.workDir = workDir;
        this.printHandler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                String message = record.getMessage();
                if (record.getParameters() != null && record.getParameters().length > 0)
                    message = java.text.MessageFormat.format(message, record.getParameters());
                Level level = record.getLevel();
                print(level.intValue() >= Level.WARNING.intValue() ? "[" + level.getName() + "] " + message : message);
                if (record.getThrown() != null) {
                    print("  " + record.getThrown());
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    System.err.print(trace);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        logger.setUseParentHandlers(false);
        logger.addHandler(printHandler);
        worlds.put("world", new CraftWorld(this, "world"));
    }

    /**
     * Starts a server in the working folder: the stand-in plugins (less those named in leaveOut), then the given
     * plugin files (jars, or folders of classes with a plugin.yml), all enabled, and the clock ticked once.
     */
    public static CraftServer start(File workDir, List<File> pluginFiles, Set<String> leaveOut) {
        workDir.mkdirs();
        new File(workDir, "plugins").mkdirs();
        CraftServer server = new CraftServer(workDir);
        Bukkit.setServer(server);
        server.logger.info("Starting the stand-in server (CraftBukkit 1.19 R3) in " + workDir.getPath());
        List<Plugin> standIns = server.loadStandIns(leaveOut);
        standIns.forEach(server.pluginManager::enablePlugin);
        List<Plugin> loaded = server.pluginManager.loadPlugins(pluginFiles);
        loaded.forEach(server.pluginManager::enablePlugin);
        server.scheduler.tick();
        server.logger.info("Done! Type a command, or stop.");
        return server;
    }

    private List<Plugin> loadStandIns(Set<String> leaveOut) {
        List<Plugin> loaded = new ArrayList<>();
        Set<String> out = ConcurrentHashMap.newKeySet();
        leaveOut.forEach(name -> out.add(name.toLowerCase(Locale.ROOT)));
        ClassLoader loader = CraftServer.class.getClassLoader();
        InputStream list = loader.getResourceAsStream(STAND_INS);
        if (list == null)
            return loaded;
        File serverJar = null;
        try {
            serverJar = new File(CraftServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException | RuntimeException ignored) {
            // the stand-ins then have no file
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(list, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String resource = line.trim();
                if (resource.isEmpty() || resource.startsWith("#"))
                    continue;
                InputStream yml = loader.getResourceAsStream(resource);
                if (yml == null)
                    continue;
                PluginDescriptionFile description;
                try (InputStream in = yml) {
                    description = new PluginDescriptionFile(in);
                } catch (InvalidDescriptionException e) {
                    logger.log(Level.SEVERE, "Invalid stand-in description " + resource, e);
                    continue;
                }
                if (out.contains(description.getName().toLowerCase(Locale.ROOT)))
                    continue;
                Plugin plugin = pluginManager.loadPlugin(description, null);
                if (plugin != null)
                    loaded.add(plugin);
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Cannot read " + STAND_INS, e);
        }
        return loaded;
    }

    /** Does one console line: a host action or a console command, exactly as the start does a line it reads. */
    public synchronized void perform(String line) {
        if (stopped)
            throw new IllegalStateException("The server has stopped");
        mainThread = Thread.currentThread();
        host.perform(line.trim());
        scheduler.awaitAsync();
    }

    /** Every line printed since the last call, in order, colour codes stripped. */
    public List<String> takeOutput() {
        synchronized (output) {
            List<String> lines = new ArrayList<>(output);
            output.clear();
            return lines;
        }
    }

    /** Disables the plugins (their onDisable runs), stops the clock and the thread pool. */
    public synchronized void shutdown() {
        if (stopped)
            return;
        stopped = true;
        mainThread = Thread.currentThread();
        logger.info("Stopping the server");
        for (CraftPlayer player : new ArrayList<>(players.values()))
            host.quit(player);
        pluginManager.disablePlugins();
        scheduler.shutdown();
        logger.removeHandler(printHandler);
    }

    public boolean isStopped() {
        return stopped;
    }

    /** Prints a line (each line of a message), colour codes stripped, and keeps it for takeOutput. */
    public void print(String message) {
        if (message == null)
            return;
        for (String line : ChatColor.stripColor(message).split("\n", -1)) {
            synchronized (output) {
                output.add(line);
            }
            System.out.println(line);
        }
    }

    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            long start = System.nanoTime();
            scheduler.tick();
            worlds.values().forEach(CraftWorld::tickEntities);
            synchronized (tickNanos) {
                tickNanos[ticksRecorded++ % tickNanos.length] = System.nanoTime() - start;
            }
        }
    }

    @Override
    public int getCurrentTick() {
        return (int) scheduler.getCurrentTick();
    }

    /** The ticks per second the server keeps up with, from how long its last ticks took (at most 20). */
    @Override
    public double[] getTPS() {
        return new double[] {tps(60 * 20), tps(5 * 60 * 20), tps(15 * 60 * 20)};
    }

    private double tps(int window) {
        synchronized (tickNanos) {
            int count = Math.min(window, ticksRecorded);
            long total = 0;
            for (int i = 1; i <= count; i++)
                total += tickNanos[(ticksRecorded - i) % tickNanos.length];
            return count == 0 ? 20 : Math.min(20, count * 1e9 / Math.max(1, total));
        }
    }

    public SimpleCommandMap getCommandMap() {
        return commandMap;
    }

    public CraftWorld getDefaultWorld() {
        return worlds.get("world");
    }

    /** Loads a world of that name, empty if it is new, as a world managing plugin would. */
    public CraftWorld loadWorld(String name) {
        return worlds.computeIfAbsent(name, n -> new CraftWorld(this, n));
    }

    public boolean isOp(UUID id) {
        return ops.contains(id);
    }

    public void setOp(UUID id, boolean op) {
        if (op)
            ops.add(id);
        else
            ops.remove(id);
    }

    public boolean hasGivenPermission(UUID id, String permission) {
        Set<String> given = permissions.get(id);
        return given != null && given.contains(permission.toLowerCase(Locale.ROOT));
    }

    void givePermission(UUID id, String permission) {
        permissions.computeIfAbsent(id, key -> ConcurrentHashMap.newKeySet()).add(permission.toLowerCase(Locale.ROOT));
    }

    /** If a player with this id has joined before. */
    boolean isKnown(UUID id) {
        return knownNames.containsKey(id);
    }

    /** The offline-mode id of a player name. */
    static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    void addPlayer(CraftPlayer player) {
        players.put(player.getUniqueId(), player);
        knownNames.put(player.getUniqueId(), player.getName());
    }

    void removePlayer(CraftPlayer player) {
        players.remove(player.getUniqueId());
    }

    /** Kicks a player: the kick event, then unless it is cancelled the player is shown the reason and quits. */
    public void kick(CraftPlayer player, String reason) {
        PlayerKickEvent event = new PlayerKickEvent(player, reason);
        pluginManager.callEvent(event);
        if (event.isCancelled() || getPlayer(player.getUniqueId()) == null)
            return;
        print("[kicked " + player.getName() + "] " + event.getReason());
        host.quit(player);
    }

    /** A player's command line (without the slash): the preprocess event, then the command unless it was cancelled. */
    public void playerCommand(CraftPlayer player, String commandLine) {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, "/" + commandLine);
        pluginManager.callEvent(event);
        if (event.isCancelled())
            return;
        dispatchCommand(player, event.getMessage().substring(event.getMessage().startsWith("/") ? 1 : 0));
    }

    /** A player's chat line: a command when it starts with a slash, else the chat event and the message to its recipients. */
    public void playerChat(CraftPlayer player, String message) {
        if (message.startsWith("/")) {
            playerCommand(player, message.substring(1));
            return;
        }
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, message, ConcurrentHashMap.newKeySet());
        event.getRecipients().addAll(players.values());
        pluginManager.callEvent(event);
        if (event.isCancelled())
            return;
        String formatted = String.format(event.getFormat(), event.getPlayer().getDisplayName(), event.getMessage());
        print(formatted);
        for (Player recipient : event.getRecipients())
            recipient.sendMessage(formatted);
    }

    // ---- Server ----

    @Override
    public String getName() {
        return "CraftBukkit";
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public CraftPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public CraftServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public CraftScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        List<CraftPlayer> online = new ArrayList<>(players.values());
        online.sort(Comparator.comparing(CraftPlayer::getName));
        return online;
    }

    @Override
    public Player getPlayer(String name) {
        Player found = null;
        int delta = Integer.MAX_VALUE;
        String lower = name.toLowerCase(Locale.ROOT);
        for (Player player : players.values()) {
            String playerName = player.getName().toLowerCase(Locale.ROOT);
            if (playerName.equals(lower))
                return player;
            if (playerName.startsWith(lower) && playerName.length() - lower.length() < delta) {
                found = player;
                delta = playerName.length() - lower.length();
            }
        }
        return found;
    }

    /** The online player with exactly that name (any case). */
    public Player getPlayerExact(String name) {
        for (Player player : players.values())
            if (player.getName().equalsIgnoreCase(name))
                return player;
        return null;
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.get(id);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player online = getPlayerExact(name);
        if (online != null)
            return online;
        for (Map.Entry<UUID, String> known : knownNames.entrySet())
            if (known.getValue().equalsIgnoreCase(name))
                return new CraftOfflinePlayer(this, known.getValue(), known.getKey());
        return new CraftOfflinePlayer(this, name, offlineId(name));
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = getPlayer(id);
        return online != null ? online : new CraftOfflinePlayer(this, knownNames.get(id), id);
    }

    @Override
    public World getWorld(String name) {
        return worlds.get(name);
    }

    @Override
    public World getWorld(UUID uid) {
        for (World world : worlds.values())
            if (world.getUID().equals(uid))
                return world;
        return null;
    }

    @Override
    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    @Override
    public File getWorldContainer() {
        return workDir;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        try {
            if (commandMap.dispatch(sender, commandLine))
                return true;
        } catch (CommandException ex) {
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
            logger.log(Level.SEVERE, "Command exception: " + ex.getMessage(), ex.getCause() != null ? ex.getCause() : ex);
            return false;
        }
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    @Override
    public int broadcastMessage(String message) {
        print(message);
        for (Player player : getOnlinePlayers())
            player.sendMessage(message);
        return players.size();
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size % 9 != 0 || size < 9 || size > 54)
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9 between 9 and 54 slots (got " + size + ")");
        return new CraftInventory(owner, size, title == null ? "Chest" : title, InventoryType.CHEST);
    }

    /** An inventory of a kind of container: a hopper has 5 slots, a dispenser or dropper 9, the others 27. */
    @Override
    public Inventory createInventory(InventoryHolder owner, InventoryType type, String title) {
        // Any type but these three gets 27 slots here, where CraftBukkit uses the type's default
        // size (a furnace 3, a player inventory 41), and a null title stays null instead of
        // becoming the type's default title.
        int size = type == InventoryType.HOPPER ? 5 : type == InventoryType.DISPENSER || type == InventoryType.DROPPER ? 9 : 27;
        return new CraftInventory(owner, size, title, type);
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public ItemFactory getItemFactory() {
        return itemFactory;
    }
}
