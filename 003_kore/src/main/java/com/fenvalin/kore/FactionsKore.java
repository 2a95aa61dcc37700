/*
 * Starts the plugin on a Bukkit server and serves as the shared registry for its features,
 * commands, soft-dependency wrappers and jar-loaded expansions. onEnable requires a Vault economy
 * and a Factions integration and creates the data and expansions folders. It then looks up
 * optional vanish, shop, hologram and outpost hooks and fills the maps in a fixed order: expansion
 * loaders, soft-dependency wrappers, the list of enabled soft-depend plugins, built-in features,
 * built-in commands, and finally each expansion loader's init, highest priority first. Expansions
 * call back into the register methods, which record what each expansion adds so deregister can
 * remove it again. Plugin enable and disable events keep the active dependency list current, and
 * static accessors expose the instance, economy, integration and vanish state to the rest of the
 * code.
 */
package com.fenvalin.kore;

import com.welralio.armorequip.kore.ArmorListener;
import com.fenvalin.kore.command.BansCommand;
import com.fenvalin.kore.command.BlueprintCommand;
import com.fenvalin.kore.command.BoosterCommand;
import com.fenvalin.kore.command.BossCommand;
import com.fenvalin.kore.command.BundleCommand;
import com.fenvalin.kore.command.CannonUtilsCommand;
import com.fenvalin.kore.command.ChunkBusterCommand;
import com.fenvalin.kore.command.CommandManager;
import com.fenvalin.kore.command.CornerCommand;
import com.fenvalin.kore.command.CustomEnchantsCommand;
import com.fenvalin.kore.command.DrainCommand;
import com.fenvalin.kore.command.EnvoyCommand;
import com.fenvalin.kore.command.ExplosiveRodCommand;
import com.fenvalin.kore.command.FactionChestLogCommand;
import com.fenvalin.kore.command.FactionPointCommand;
import com.fenvalin.kore.command.FactionsKoreCommand;
import com.fenvalin.kore.command.GenBlockCommand;
import com.fenvalin.kore.command.GracePeriodCommand;
import com.fenvalin.kore.command.HarvesterHoeCommand;
import com.fenvalin.kore.command.JellyLegsCommand;
import com.fenvalin.kore.command.KothCommand;
import com.fenvalin.kore.command.MobCoinsCommand;
import com.fenvalin.kore.command.NightVisionCommand;
import com.fenvalin.kore.command.OutpostCommand;
import com.fenvalin.kore.command.PlayerStatsCommand;
import com.fenvalin.kore.command.PotFillCommand;
import com.fenvalin.kore.command.PrinterCommand;
import com.fenvalin.kore.command.RaidClaimCommand;
import com.fenvalin.kore.command.RaidSpectateCommand;
import com.fenvalin.kore.command.RaidingOutpostCommand;
import com.fenvalin.kore.command.RoamCommand;
import com.fenvalin.kore.command.RosterCommand;
import com.fenvalin.kore.command.SandBotCommand;
import com.fenvalin.kore.command.ShieldCommand;
import com.fenvalin.kore.command.StaffModeCommand;
import com.fenvalin.kore.command.StaffPinCommand;
import com.fenvalin.kore.command.ThrowableCeggCommand;
import com.fenvalin.kore.command.TnTFillCommand;
import com.fenvalin.kore.command.TrenchToolCommand;
import com.fenvalin.kore.command.WildCommand;
import com.fenvalin.kore.command.WandsCommand;
import com.fenvalin.kore.command.WithdrawCommand;
import com.fenvalin.kore.command.XPWithdrawCommand;
import com.fenvalin.kore.dependencies.CombatLogX10Dependency;
import com.fenvalin.kore.dependencies.CombatLogX11Dependency;
import com.fenvalin.kore.dependencies.CombatTagPlusDependency;
import com.fenvalin.kore.dependencies.DeluxeCombatDependency;
import com.fenvalin.kore.dependencies.McMMODependency;
import com.fenvalin.kore.dependencies.PVPManagerDependency;
import com.fenvalin.kore.dependencies.SoftDependency;
import com.fenvalin.kore.dependencies.ViaVersionDependency;
import com.fenvalin.kore.expansion.ExpansionClassLoader;
import com.fenvalin.kore.expansion.ExpansionData;
import com.fenvalin.kore.expansion.ExpansionDescription;
import com.fenvalin.kore.expansion.ExpansionReflect;
import com.fenvalin.kore.expansion.FactionsKoreExpansion;
import com.fenvalin.kore.feature.AntiBugFeature;
import com.fenvalin.kore.feature.AntiExploitWarzoneLiquidFeature;
import com.fenvalin.kore.feature.AntiItemCraftFeature;
import com.fenvalin.kore.feature.BoosterFeature;
import com.fenvalin.kore.feature.BossFeature;
import com.fenvalin.kore.feature.BlueprintFeature;
import com.fenvalin.kore.feature.BundleFeature;
import com.fenvalin.kore.feature.ButtonCooldownFeature;
import com.fenvalin.kore.feature.CannonSpeedLimiterFeature;
import com.fenvalin.kore.feature.CannonUtilsFeature;
import com.fenvalin.kore.feature.ChunkBusterFeature;
import com.fenvalin.kore.feature.ClassesFeature;
import com.fenvalin.kore.feature.CommandCooldownFeature;
import com.fenvalin.kore.feature.ConsumeCooldownFeature;
import com.fenvalin.kore.feature.CornerFeature;
import com.fenvalin.kore.feature.CustomEnchantFeature;
import com.fenvalin.kore.feature.DrainFeature;
import com.fenvalin.kore.feature.ElevatorSignFeature;
import com.fenvalin.kore.feature.EndermanTeleportFeature;
import com.fenvalin.kore.feature.EnderpearlFeature;
import com.fenvalin.kore.feature.EnvoyFeature;
import com.fenvalin.kore.feature.ExplosiveRodFeature;
import com.fenvalin.kore.feature.FactionBanCounterFeature;
import com.fenvalin.kore.feature.FactionChestLogsFeature;
import com.fenvalin.kore.feature.FactionPointFeature;
import com.fenvalin.kore.feature.FastDrainFeature;
import com.fenvalin.kore.feature.Feature;
import com.fenvalin.kore.feature.GenBlockFeature;
import com.fenvalin.kore.feature.GracePeriodFeature;
import com.fenvalin.kore.feature.HarvesterHoeFeature;
import com.fenvalin.kore.feature.JellyLegsFeature;
import com.fenvalin.kore.feature.KothFeature;
import com.fenvalin.kore.feature.LootProtectionFeature;
import com.fenvalin.kore.feature.MessagesFeature;
import com.fenvalin.kore.feature.MobCoinsFeature;
import com.fenvalin.kore.feature.NightVisionFeature;
import com.fenvalin.kore.feature.ObbyFillFeature;
import com.fenvalin.kore.feature.OutpostFeature;
import com.fenvalin.kore.feature.PlayerLogInOutFeature;
import com.fenvalin.kore.feature.PocketOceanFeature;
import com.fenvalin.kore.feature.PlayerStatsFeature;
import com.fenvalin.kore.feature.PotFillFeature;
import com.fenvalin.kore.feature.PotionRestrictFeature;
import com.fenvalin.kore.feature.PrinterFeature;
import com.fenvalin.kore.feature.RaidClaimFeature;
import com.fenvalin.kore.feature.RaidSpectateFeature;
import com.fenvalin.kore.feature.RaidingOutpostFeature;
import com.fenvalin.kore.feature.ReclaimFeature;
import com.fenvalin.kore.feature.RoamFeature;
import com.fenvalin.kore.feature.RosterFeature;
import com.fenvalin.kore.feature.SandBotFeature;
import com.fenvalin.kore.feature.ShieldFeature;
import com.fenvalin.kore.feature.SilkSpawnersLogCoreprotectFeature;
import com.fenvalin.kore.feature.SpongeFeature;
import com.fenvalin.kore.feature.StaffModeFeature;
import com.fenvalin.kore.feature.StaffPinFeature;
import com.fenvalin.kore.feature.ThrowableCeggFeature;
import com.fenvalin.kore.feature.TnTFillFeature;
import com.fenvalin.kore.feature.TrenchToolFeature;
import com.fenvalin.kore.feature.WildFeature;
import com.fenvalin.kore.feature.WandsFeature;
import com.fenvalin.kore.feature.WithdrawFeature;
import com.fenvalin.kore.feature.XPWithdrawFeature;
import com.fenvalin.kore.integration.AtlasIntegration;
import com.fenvalin.kore.integration.JerryIntegration;
import com.fenvalin.kore.integration.KFaction;
import com.fenvalin.kore.integration.LockedThreadIntegration;
import com.fenvalin.kore.integration.MCoreIntegration;
import com.fenvalin.kore.integration.SaberFactionsIntegration;
import com.fenvalin.kore.integration.SavageFactionsIntegration;
import com.fenvalin.kore.integration.StellarIntegration;
import com.fenvalin.kore.integration.SupremeIntegration;
import com.fenvalin.kore.integration.UUIDIntegration;
import com.fenvalin.kore.integration.hologram.HologramProvider;
import com.fenvalin.kore.integration.hologram.HolographicDisplaysProvider;
import com.fenvalin.kore.integration.listener.JerryGenListener;
import com.fenvalin.kore.integration.outposts.OutpostHook;
import com.fenvalin.kore.integration.shop.EconomyShopGUIProvider;
import com.fenvalin.kore.integration.shop.EssentialsWorthProvider;
import com.fenvalin.kore.integration.shop.ShopGUIPlusProvider;
import com.fenvalin.kore.integration.shop.ShopProvider;
import com.fenvalin.kore.integration.shop.SkycadeShopProvider;
import com.fenvalin.kore.object.AntiClickHolder;
import com.fenvalin.kore.util.MathUtils;
import com.fenvalin.kore.util.NMSUtil;
import com.fenvalin.kore.util.NMSVersion;
import com.fenvalin.kore.util.ReflectionUtil;
import com.fenvalin.kore.vanishprovider.HexaVanishProvider;
import com.fenvalin.kore.vanishprovider.ModeratorPlusProvider;
import com.fenvalin.kore.vanishprovider.SuperVanishProvider;
import com.fenvalin.kore.vanishprovider.VanishProvider;
import com.fenvalin.kore.vanishprovider.VulcanStaffProvider;
import com.google.gson.Gson;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.PluginClassLoader;
import org.bukkit.scheduler.BukkitRunnable;

public class FactionsKore extends JavaPlugin implements Listener {
    /**
     * Assigned in onEnable after the mandatory economy and Factions checks pass; until then, or
     * when enabling stopped early, static callers get null.
     */
    private static CommandManager commandManager;
    private static FactionsKore instance;
    /**
     * Commands keyed by name. Built-in keys are lowercase and the lookup methods lowercase their
     * argument, while registerCommand stores the name exactly as the command reports it. Being a
     * TreeMap, its values iterate in key order, which sets the order in which setupCommands
     * initialises commands.
     */
    private Map<String, FactionsKoreCommand<?>> commands;
    private ExpansionReflect expansionReflect;
    /**
     * Features keyed by name. Being a TreeMap, the init, onDisable and reload loops visit features
     * in alphabetical key order, not in the order setupFeatures inserts them: "anti-bug" is
     * handled before "sponge", and "messages" lands between "meteor" and "mobcoins".
     */
    private Map<String, Feature> features;
    /**
     * Maps a feature's fully qualified class name to its instance. It is filled only through
     * registerClassFeature, so getFeature(Class) returns null for any class that never passed
     * through that method, even if a feature of that class sits in the features map.
     */
    private Map<String, Feature> class2FeatureMap;
    /**
     * Soft-dependency wrappers. setupSoftDependencies stores them under lowercase keys such as
     * "mcmmo", while registerSoftDependency stores expansion wrappers under the wrapper's own name
     * as given.
     */
    private Map<String, SoftDependency> softDependencies;
    /**
     * Registered expansions keyed by lowercased name, filled by registerExpansion and emptied by
     * deregister.
     */
    private Map<String, FactionsKoreExpansion> expansions;
    /**
     * One entry per class loader created in loadExpansions, mapped to the priority read from its
     * jar. onEnable uses it once to initialise the loaders in descending priority; a HashMap keeps
     * no order, so the sort happens at that point.
     */
    private Map<ExpansionClassLoader, Integer> expansionClassLoaders;
    /**
     * What each registered expansion added (features, commands, soft dependencies and its loader),
     * so deregister can undo it. The entry is added in registerExpansion and removed as the last
     * step of deregister.
     */
    private Map<FactionsKoreExpansion, ExpansionData> expansionDataMap;
    private Placeholders placeholders;
    /**
     * Names from this plugin's softdepend list whose plugins were enabled at the last
     * loadDependencies call, adjusted by later enable and disable events. Names keep the
     * description's spelling and are compared case-sensitively.
     */
    private List<String> activeDependencies;

    /**
     * Retrieves the command manager for this instance of FactionsKore.
     *
     * @return the command manager for this instance.
     */
    public static CommandManager getCommandManager() {
        return commandManager;
    }
    /**
     * Get the main instance of FactionsKore.
     *
     * @return FactionsKore instance.
     */
    public static FactionsKore get() {
        return instance;
    }
    private static final Logger log = Logger.getLogger("Minecraft");
    /**
     * One Gson instance shared by the whole plugin for JSON handling.
     */
    public static final Gson GSON = new Gson();
    /**
     * Stays false when onEnable returns early. onDisable checks it so it never tears down maps
     * that were never created, and resets it at the end so a second onDisable call does nothing.
     */
    private boolean isLoaded = false;
    /**
     * Besides its other uses, supplies the list of expansion names that loadExpansions refuses to
     * load.
     */
    public MathUtils mathUtils = new MathUtils();
    /**
     * Chosen once by setupFactions from the installed Factions plugin; also registered as an event
     * listener in onEnable.
     */
    private static KFaction integration;
    /**
     * Set by setupEconomy; stays null when Vault or an economy service is missing, in which case
     * the plugin disables itself.
     */
    private static Economy econ = null;
    private File expansionFile;
    /**
     * Null when no supported vanish plugin is installed; isPlayerVanished treats that as nobody
     * vanished.
     */
    private static VanishProvider vanishProvider;
    /**
     * Null when none of the shop plugins checked in loadShopProvider is installed, so callers must
     * check before asking for prices.
     */
    private ShopProvider shopProvider;
    /**
     * Null unless the hologram plugin looked up in onEnable is present.
     */
    private HologramProvider hologramProvider;
    private OutpostHook outpostHook;

    /**
     * Gets the economy provided through Vault.
     *
     * @return the economy implement
     */
    public static Economy getEconomy() {
        return econ;
    }

    /**
     * Gets the integration plugin of the server. Integrations
     * are defined in the integration package.
     */
    public static KFaction getIntegration() {
        return integration;
    }

    /**
     * Gets the item prices of the shop plugin, or null if no shop plugin was found.
     */
    public ShopProvider getShopProvider() {
        return shopProvider;
    }

    /**
     * Gets the holograms of the hologram plugin, or null if no hologram plugin was found.
     */
    public HologramProvider getHologramProvider() {
        return hologramProvider;
    }

    /**
     * Gets the hook into the Outpost plugin, or into FactionsKore's own outposts if there is none.
     */
    public OutpostHook getOutpostHook() {
        return outpostHook;
    }

    public static boolean isPlayerVanished(Player player) {
        // Without a vanish provider nobody counts as vanished, so this check never fails for lack
        // of a provider.
        if(vanishProvider == null) return false;
        return vanishProvider.isPlayerVanished(player);
    }

    /**
     * Unlike isPlayerVanished this has no null check: callers must confirm vanishSetup() first,
     * since the provider stays null when no vanish plugin was found. The same holds for
     * showPlayer.
     */
    public static void hidePlayer(Player player) {
        vanishProvider.vanishPlayer(player);
    }

    public static void showPlayer(Player player) {
        vanishProvider.unvanishPlayer(player);
    }
    /**
     * True once loadVanishPlugin has found a provider; the guard that hidePlayer and showPlayer
     * callers rely on.
     */
    public static boolean vanishSetup() {
        return vanishProvider != null;
    }

    /**
     * If the player is vanished or in staff mode.
     */
    public static boolean isPlayerVanishedOrInStaff(Player player) {
        // Staff mode counts only when the staff feature was registered by class and is switched
        // on; in every other case the vanish check alone decides. Depends on get(), so it needs
        // the plugin to have been enabled.
        StaffModeFeature staffModeFeature = get().getFeature(StaffModeFeature.class);
        if (staffModeFeature != null && staffModeFeature.isOn() && staffModeFeature.inStaffMode(player)) return true;
        return isPlayerVanished(player);
    }

    /**
     * If mobs and bosses may target the player: not in creative or spectator, not vanished nor in staff mode.
     */
    public static boolean isPlayerTargetable(Player player) {
        // Example: a survival player who is neither vanished nor in staff mode is targetable; the
        // same player switched to creative or spectator is not, whatever the vanish state.
        return player.getGameMode() != GameMode.CREATIVE && player.getGameMode() != GameMode.SPECTATOR && !isPlayerVanishedOrInStaff(player);
    }

    /**
     * Gets the Minecraft version of the server.
     */
    public NMSVersion getNmsVersion() {
        // Read on every call rather than stored in a field.
        return NMSVersion.current();
    }

    public ExpansionReflect getExpansionReflect() {
        return expansionReflect;
    }

    /**
     * If the plugin is fully setup and/or the server meets all the requirements.
     */
    public boolean isLoaded() {
        return isLoaded;
    }

    public static boolean isWineSpigot() {
        // Exact, case-sensitive comparison with the name the server implementation reports about
        // itself.
        return Bukkit.getServer().getName().equals("WineSpigot");
    }

    /**
     * Filled reflectively in onEnable; isRunning() invokes the stored method on this server
     * object.
     */
    private Object mcServer;
    private Method isRunning;
    private Field hasStopped;
    /**
     * Springs up the plugin.
     */
    @Override
    public void onEnable() {
        // Set first so that get() and the static helpers work for every object built during the
        // rest of enabling.
        instance = this;

        expansionReflect = new ExpansionReflect(this);

        // The economy is mandatory: without it the plugin disables itself and returns before any
        // map is created, leaving isLoaded false so onDisable skips teardown.
        if (!setupEconomy() ) {
            log.severe(String.format("[%s] - Disabled due to no Vault dependency found!", getName()));
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        try {
            // The Factions integration is mandatory as well. Integration constructors may throw
            // reflection exceptions; these are caught below and handled like a missing
            // integration, with the plugin disabled.
            if(!setupFactions( )) {
                log.severe(String.format("[%s] - Disabled due to no Factions dependency found!", getName()));
                getServer().getPluginManager().disablePlugin(this);
                return;
            }
            // Only a successfully chosen integration reaches this point and is registered for
            // events.
            getServer().getPluginManager().registerEvents(integration, this );
        } catch (NoSuchMethodException | ClassNotFoundException | NoSuchFieldException | IllegalAccessException | InvocationTargetException e) {
            Bukkit.getConsoleSender().sendMessage(String.format("[%s] - Disabled due to error during setup of integration!", getName()));
            getServer().getPluginManager().disablePlugin(this);
            e.printStackTrace();
            return;
        }

        //Folder setup
        File bData = new File(this.getDataFolder(), "data" );
        // The result of mkdirs is not checked here or below; for the expansions folder, a failed
        // creation shows up later as listFiles() returning null in loadExpansions.
        if (!bData.exists()) {
            bData.mkdirs();
        }

        expansionFile = new File(this.getDataFolder(), "expansions");
        if (!expansionFile.exists()) {
            expansionFile.mkdirs();
        }

        // Registers this class's own handlers: the inventory click guard and the plugin enable and
        // disable listeners that track dependencies.
        getServer().getPluginManager().registerEvents(this, this );

        getServer().getPluginManager().registerEvents(new ArmorListener(new ArrayList<>()), this );
        NMS.getTheNMS().registerListeners(this);
        // Only reports the outcome to the console; the plugin keeps running without a vanish
        // provider.
        if (loadVanishPlugin()) {
            Bukkit.getConsoleSender().sendMessage(c("&a&lFactionsKore &7- &aFound vanish plugin: &2" + vanishProvider.getName()));
        } else  {
            Bukkit.getConsoleSender().sendMessage(c("&c&lFactionsKore &7- &cCouldn't find a vanish plugin!"));
        }
        // These three hooks are optional and looked up once at enable; the shop and hologram
        // providers may be null afterwards.
        shopProvider = loadShopProvider();
        hologramProvider = Bukkit.getPluginManager().getPlugin("HolographicDisplays") != null ? new HolographicDisplaysProvider() : null;
        outpostHook = OutpostHook.locateOutpostHook();

        // All registries are created only here, after the mandatory checks, which is why onDisable
        // must do nothing when enabling stopped earlier.
        class2FeatureMap = new HashMap<>();
        // Null when WorldGuard is not installed; getWorldGuard hands that null on to callers.
        worldGuardPlugin = (WorldGuardPlugin) Bukkit.getPluginManager().getPlugin("WorldGuard");
        this.commands = new TreeMap<>();
        this.features = new TreeMap<>();
        this.activeDependencies = new ArrayList<>();
        this.softDependencies = new TreeMap<>();
        this.expansionDataMap = new HashMap<>();
        this.expansions = new TreeMap<>();
        this.expansionClassLoaders = new HashMap<>();
        commandManager = new CommandManager(this);
        // Placeholders are registered before any feature exists and unregistered first in
        // onDisable.
        this.placeholders = new Placeholders();
        this.placeholders.register();

        // Attempt to load expansions, then dependencies, then features, and then commands.
        this.loadExpansions();
        // Soft-dependency wrappers are built before the active dependency list and before
        // features, so features can see both when they are constructed and initialised.
        this.setupSoftDependencies();
        this.loadDependencies();
        this.setupFeatures();
        // Commands come after features because each command is handed the feature stored under its
        // own key; if that key is missing, the command receives null.
        this.setupCommands();

        // Expansion loaders are initialised only now, highest priority first, so the code they run
        // registers into feature and command maps that are already filled; registerCommand in
        // particular requires a feature with the same name to exist already.
        sortByValues(expansionClassLoaders).keySet().forEach(ExpansionClassLoader::init);

        try {
            // Finds the server singleton reflectively: from 1.17 the class lives in an unversioned
            // package, earlier versions place it in a package carrying the server's version
            // string.
            mcServer = Class.forName(getNmsVersion().isAtOrAfter(NMSVersion.v1_17) ? "net.minecraft.server.MinecraftServer" : "net.minecraft.server." + NMSUtil.version() + ".MinecraftServer").getMethod("getServer").invoke(null);
            // Kept so isRunning() can query the server later from the plugin enable and disable
            // listeners.
            isRunning = mcServer.getClass().getMethod("isRunning");
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // On failure only a stack trace is printed and enabling continues with the fields
            // unset.
            e.printStackTrace();
        }

        try {
            // The class lookup only detects whether this gen bucket event type is on the
            // classpath; the listener is created only when it is. Both branches end with isLoaded
            // set to true.
            Class.forName("net.vulcan.genbuckets.events.GenBucketPlaceEvent");
            new JerryGenListener();
        } catch (ClassNotFoundException ignored) {
            isLoaded = true;
            return;
        }
        isLoaded = true;
    }

    /**
     * Tries vanish plugins in a fixed precedence and keeps the first one installed, returning
     * false and leaving the provider null when none is found.
     */
    private boolean loadVanishPlugin() {
        Plugin provider;
        // The first two names share one provider class; the assignment inside the condition keeps
        // whichever plugin matched, and its real name is passed on so the provider reports the
        // installed plugin's name.
        if ((provider = Bukkit.getPluginManager().getPlugin("SuperVanish")) != null || ((provider = Bukkit.getPluginManager().getPlugin("PremiumVanish")) != null)) {
            vanishProvider = new SuperVanishProvider(provider.getName());
            return true;
        }
        // The chained conditional continues the precedence: each assignment inside a test moves on
        // to the next name only when the previous lookup returned null, ending in null when none
        // is installed.
        vanishProvider = (provider = Bukkit.getPluginManager().getPlugin("HexaVanish")) != null ? new HexaVanishProvider(provider.getName())
                : (provider = Bukkit.getPluginManager().getPlugin("ModeratorPlus")) != null ? new ModeratorPlusProvider(provider.getName())
                : (provider = Bukkit.getPluginManager().getPlugin("VulcanStaff")) != null ? new VulcanStaffProvider(provider.getName()) : null;
        return vanishProvider != null;
    }

    /**
     * Picks the shop plugin that prices items, and listens to its trades if it has any.
     */
    private ShopProvider loadShopProvider() {
        // The first installed shop plugin in this order wins, so a server with several keeps only
        // the earliest; the last candidate is used only when none of the earlier ones is present,
        // and null results when none is installed.
        ShopProvider provider = Bukkit.getPluginManager().getPlugin("ShopGUIPlus") != null ? new ShopGUIPlusProvider()
                : Bukkit.getPluginManager().getPlugin("EconomyShopGUI") != null ? new EconomyShopGUIProvider()
                : Bukkit.getPluginManager().getPlugin("SkycadeShop") != null ? new SkycadeShopProvider()
                : Bukkit.getPluginManager().getPlugin("Essentials") != null ? new EssentialsWorthProvider() : null;
        // Only providers that implement Listener get event registration; the others just answer
        // price lookups.
        if (provider instanceof Listener)
            getServer().getPluginManager().registerEvents((Listener) provider, this);
        return provider;
    }

    /**
     * Shuts down the plugin.
     */
    @Override
    public void onDisable() {
        // Skips teardown when enabling stopped early, because the maps below would still be null.
        if(!isLoaded) {
            return;
        }

        // Removes every listener registered under this plugin, including the integration and any
        // shop provider, before features are disabled, so no further events reach features that
        // are being shut down.
        HandlerList.unregisterAll(this);

        // Only features currently switched on receive onDisable, in the TreeMap's alphabetical key
        // order.
        for (Feature feature : features.values()) {
            if (feature.isOn())
                feature.onDisable();
        }
        // Soft-dependency wrappers and commands are shut down from copies of the map values.
        List<SoftDependency> softDependencies = new ArrayList<>(this.softDependencies.values());
        for (SoftDependency softDependency : softDependencies) {
            softDependency.disable();
        }
        List<FactionsKoreCommand<?>> commands = new ArrayList<>(this.commands.values());
        for (FactionsKoreCommand<?> factionsKoreCommand : commands) {
            factionsKoreCommand.deregister();
        }
        // Iterates a copy because deregister removes each expansion from the expansions map;
        // walking the live TreeMap while removing from it would throw
        // ConcurrentModificationException.
        List<FactionsKoreExpansion> expansions = new ArrayList<>(this.expansions.values());
        for (FactionsKoreExpansion factionsKoreExpansion : expansions) {
            this.deregister(factionsKoreExpansion);
        }

        // Placeholders are dropped and the field set to null, so a later enable creates a fresh
        // instance.
        placeholders.unregister();
        placeholders = null;
        commands.clear();
        features.clear();
        softDependencies.clear();
        activeDependencies.clear();
        expansionDataMap.clear();
        expansions.clear();
        // Reset last so a repeated onDisable call returns at the guard above.
        isLoaded = false;
    }

    /**
     * Sorts a map by its values, highest first.
     *
     * @param map the map to sort.
     * @return a sorted map based on priority.
     */
    public static <K , V extends Comparable<? super V>> Map<K , V> sortByValues(final Map<K , V> map) {
        // Sorts the entries ascending by value, then copies them in reverse into a LinkedHashMap,
        // which keeps that descending order. Example: {a=1, b=5, c=3} becomes b=5, c=3, a=1. The
        // sort is stable, so equal values keep their input order and are then reversed: from a
        // TreeMap input {alpha=2, beta=2} the result is beta, alpha.
        List<Map.Entry<K , V>> entries = new ArrayList<>(map.entrySet());
        entries.sort(Map.Entry.comparingByValue());

        final Map<K , V> result = new LinkedHashMap<>();
        // Walking backwards over the ascending list gives the highest value first.
        for (int i = entries.size() - 1 ; i >= 0 ; i--) {
            final Map.Entry<K , V> entry = entries.get(i);
            result.put(entry.getKey() , entry.getValue());
        }
        return result;
    }

    /**
     * Returns false when no player is online or when the reflective call throws, so the dependency
     * listeners ignore plugin enable and disable events in those cases.
     */
    private boolean isRunning() {
        try {
            if(Bukkit.getOnlinePlayers().size() == 0) return false;

            // The cast expects the invoked method to return a Boolean.
            return (Boolean) isRunning.invoke(mcServer);
        } catch (IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Cancels clicks while an inventory held by an AntiClickHolder is open.
     *
     * @param e the captured event
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onClick( InventoryClickEvent e ) {
        // Clicks by anything other than a player are left alone.
        if (!(e.getWhoClicked() instanceof Player)) {
            return;
        }

        Player player = (Player) e.getWhoClicked();

        // The two null checks let the holder lookup below run without a NullPointerException.
        if (player.getOpenInventory() == null) {
            return;
        }

        if (player.getOpenInventory().getTopInventory() == null) {
            return;
        }

        // Cancels every click while such a menu is on top, including clicks in the player's own
        // inventory below it, because the clicked slot is never checked.
        if (player.getOpenInventory().getTopInventory().getHolder() instanceof AntiClickHolder) {
            e.setCancelled(true);
        }
    }

    /**
     * Runs at the highest priority so the dependency state is updated before other listeners of
     * lower priority see the event.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onUnload(PluginDisableEvent e) {
        if (!isRunning()) {
            return;
        }
        // Only plugins currently in the active dependency list are handled; any other plugin
        // shutting down is ignored.
        if (!activeDependencies.contains(e.getPlugin().getName())) {
            return;
        }
        dependencyDisable(e.getPlugin().getName());
    }

    /**
     * Removes the plugin from the active list, switches off a wrapper stored under exactly that
     * name, then rechecks every feature.
     */
    private void dependencyDisable(String dependency) {
        activeDependencies.remove(dependency);
        if (softDependencies.containsKey(dependency))
            softDependencies.get(dependency).disable();
        for (Feature feature : features.values()) {
            // A feature whose hard dependencies are no longer all active is disabled and skips the
            // reload. Example: a feature depending on [A, B] is disabled when B shuts down,
            // because the list then holds only A.
            if (!activeDependencies.containsAll(feature.getDependencies())) {
                feature.disable();
                continue;
            }
            // A feature that still has its hard dependencies but lists the plugin as a soft
            // dependency reloads its config instead.
            if (feature.getSoftDependencies().contains(dependency)) {
                feature.reloadConfig();
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onLoad(PluginEnableEvent e) {
        if (!isRunning()) {
            return;
        }
        // Only plugins named in this plugin's softdepend list are tracked, matching the names
        // loadDependencies collects at startup.
        if (!getDescription().getSoftDepend().contains(e.getPlugin().getName())) {
            return;
        }
        dependencyEnable(e.getPlugin().getName());
    }

    /**
     * Adds the plugin to the active list, enables a wrapper stored under exactly that name, then
     * reloads every feature that lists the plugin as a soft dependency.
     */
    private void dependencyEnable(String dependency) {
        activeDependencies.add(dependency);
        if (softDependencies.containsKey(dependency))
            softDependencies.get(dependency).enable();
        for (Feature feature : features.values())
            if (feature.getSoftDependencies().contains(dependency))
                feature.reloadConfig();
    }

    /**
     * Lowercases the argument, so it finds the built-in wrappers stored under lowercase keys;
     * returns null when no wrapper is stored under that key.
     */
    public SoftDependency getSoftDependency(String dependency) {
        if (!softDependencies.containsKey(dependency.toLowerCase()))
            return null;
        return softDependencies.get(dependency.toLowerCase());
    }

    /**
     * Succeeds only when Vault is installed and some plugin has registered an Economy service with
     * the services manager; the provider found goes into the static econ field.
     */
    private boolean setupEconomy( ) {
        if (getServer().getPluginManager().getPlugin("Vault") == null)
            return false;

        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);

        if( rsp == null )
            return false;

        econ = rsp.getProvider( );

        return econ != null;
    }

    private static Field versionField;
    private WorldGuardPlugin worldGuardPlugin;

    /**
     * Null when WorldGuard is not installed.
     */
    public WorldGuardPlugin getWorldGuard() {
        return worldGuardPlugin;
    }

    /**
     * Rebuilds the active list from scratch with every softdepend name whose plugin exists and is
     * enabled at this moment. Called at startup and by the reload, regenerate and clear methods
     * below.
     */
    private void loadDependencies() {
        activeDependencies.clear();
        for (String s : getDescription().getSoftDepend()) {
            if (Bukkit.getPluginManager().getPlugin(s) != null && Bukkit.getPluginManager().getPlugin(s).isEnabled())
                activeDependencies.add(s);
        }
    }

    /**
     * Null for an expansion that never went through registerExpansion.
     */
    public ExpansionData getExpansionData(FactionsKoreExpansion factionsKoreExpansion) {
        return expansionDataMap.get(factionsKoreExpansion);
    }

    /**
     * Expects a registered expansion: for an unknown one the map returns null and the chained call
     * throws NullPointerException.
     */
    public ExpansionDescription getExpansionDescription(FactionsKoreExpansion factionsKoreExpansion) {
        return expansionDataMap.get(factionsKoreExpansion).getExpansionDescription();
    }

    /**
     * Creates one class loader per expansion jar in the expansions folder, ordered by priority,
     * without initialising them; onEnable does that once features and commands exist.
     */
    private void loadExpansions() {
        // listFiles returns null when the folder is missing or cannot be read, and the step is
        // then skipped.
        if(expansionFile.listFiles() == null) {
            Bukkit.getConsoleSender().sendMessage(c("&a&lFactionsKore &7- &cNo expansions found, skipping this step."));
            return;
        }
        // Sorted by name before the priority sort, which settles ties: sortByValues then places
        // expansions with equal priority in reverse name order.
        Map<String, Integer> toIterate = new TreeMap<>();
        Map<String, File> fileReference = new HashMap<>();
        for(File file : expansionFile.listFiles()) {
            // Only files ending in .jar are considered; anything else in the folder is ignored.
            if (!file.getName().endsWith(".jar"))
                continue;
            int i = expansionReflect.getExpansionPriority(file);
            // Names are lowercased to match the keys of the expansions map; two jars with the same
            // name leave only the later one in both maps.
            String expansionName = expansionReflect.getExpansion(file).toLowerCase();
            toIterate.put(expansionName, i);
            fileReference.put(expansionName, file);
        }
        Map<String, Integer> next = sortByValues(toIterate);
        // Also covers a folder that exists but holds no jars.
        if (next.size() == 0) {
            Bukkit.getConsoleSender().sendMessage(c("&a&lFactionsKore &7- &cNo expansions found, skipping this step."));
        } else {
            Bukkit.getConsoleSender().sendMessage(c("&a&lFactionsKore &7- &aFound " + next.size() + " expansions, loading them now."));

            List<String> response;
            // Names returned here are dropped before any loader is created, each with a console
            // message; removal is by key, so only names that match the lowercase keys are actually
            // removed.
            if (!(response = mathUtils.getVerifiedExpansions()).isEmpty()) {
                for (String expansionName : response) {
                    Bukkit.getConsoleSender().sendMessage(c("&c&lFactionsKore &7- &cCan't load " + expansionName + " expansion due to incorrect license, ip, or invalid expansion permission."));
                    next.remove(expansionName);
                }
            }

            // Walks the remaining names in descending priority; the priority is stored alongside
            // each loader so the order can be rebuilt at init.
            for (java.lang.String file : next.keySet()) {
                try {
                    // This local variable shadows the expansionFile field and refers to the single
                    // jar being loaded.
                    File expansionFile = fileReference.get(file);
                    Integer priority = next.get(file);
                    expansionClassLoaders.put(new ExpansionClassLoader(expansionFile, (PluginClassLoader) getClassLoader()), priority);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

    /**
     * Lowercases the name before the lookup. The cast is unchecked, so asking for the wrong type
     * only fails with ClassCastException where the caller assigns the result; an unknown name
     * gives null.
     */
    public <T extends Feature> T getFeature(String feature) {
        return (T) features.get(feature.toLowerCase());
    }
    /**
     * Looks the feature up by fully qualified class name in the map filled through
     * registerClassFeature.
     */
    public <T extends Feature> T getFeature(Class<T> feature) {
        return (T) class2FeatureMap.getOrDefault(feature.getName(), null);
    }
    /**
     * Same lookup as getCmd: lowercased name, null when missing.
     */
    public FactionsKoreCommand<?> getKoreCommand(String command) {
        return commands.get(command.toLowerCase());
    }
    public FactionsKoreExpansion getExpansion(String expansionName) {
        return expansions.get(expansionName.toLowerCase());
    }
    public FactionsKoreCommand<?> getCmd(String cmdName) {
        return commands.getOrDefault(cmdName.toLowerCase(), null);
    }
    public Map<String, FactionsKoreExpansion> getExpansions() { return expansions; }
    public Map<String, Feature> getFeatures() { return features; }
    /**
     * Works on a copy, so removing "messages" does not affect the live feature map.
     */
    public Map<String, Feature> getFeaturesNoMessages() {Map<String, Feature> feat = new TreeMap<>(features); feat.remove("messages"); return feat; }
    public Map<String, FactionsKoreCommand<?>> getCommands() { return commands; }
    /**
     * Built from the expansion data, so it holds only loaders whose expansion registered itself,
     * not every loader created in loadExpansions.
     */
    public List<ExpansionClassLoader> getLoaders() {
        List<ExpansionClassLoader> toReturn = new ArrayList<>();
        for (ExpansionData expansionData : expansionDataMap.values()) {
            toReturn.add(expansionData.getExpansionClassLoader());
        }
        return toReturn;
    }
    /**
     * Does nothing for an expansion that is not registered. Undoes registration in order:
     * features, commands, soft-dependency wrappers, then the expansion itself with its onDisable.
     * The data entry is removed last because the has checks and getExpansionData calls above read
     * it.
     */
    public void deregister(FactionsKoreExpansion factionsKoreExpansion) {
        if (!(expansions.containsValue(factionsKoreExpansion)))
            return;
        if (hasFeatures(factionsKoreExpansion)) {
            for (Feature feature : getExpansionData(factionsKoreExpansion).getFeatures()) {
                feature.expansionDisable();
                // Removed under getName(), the same key registerFeature used to store it.
                features.remove(feature.getName());
                Bukkit.getConsoleSender().sendMessage(c("&a&lFactionsKore &7- &cUnloaded " + feature.getName() + " feature."));
            }
        }
        if (hasCommands(factionsKoreExpansion)) {
            for (FactionsKoreCommand<?> factionsKoreCommand : getExpansionData(factionsKoreExpansion).getCommands()) {
                factionsKoreCommand.deregister();
                commands.remove(factionsKoreCommand.getName());
                Bukkit.getConsoleSender().sendMessage(c("&a&lFactionsKore &7- &cUnloaded " + factionsKoreCommand.getName() + " command."));
            }
        }
        if (hasSoftDependencies(factionsKoreExpansion)) {
            for (SoftDependency softDependency : getExpansionData(factionsKoreExpansion).getSoftDependencies()) {
                softDependency.disable();
                // Removed under the wrapper's own name, the key registerSoftDependency stored it
                // under.
                softDependencies.remove(softDependency.getName());
                Bukkit.getConsoleSender().sendMessage(c("&a&lFactionsKore &7- &cUnloaded " + softDependency.getName() + " soft dependency."));
            }
        }
        // The lowercased name matches the key registerExpansion created.
        expansions.remove(factionsKoreExpansion.getName().toLowerCase());
        factionsKoreExpansion.onDisable();
        Bukkit.getConsoleSender().sendMessage(c("&a&lFactionsKore &7- &cSuccessfully unloaded " + factionsKoreExpansion.getName() + " expansion"));
        expansionDataMap.remove(factionsKoreExpansion);
    }
    /**
     * These three checks read the expansion's data entry and so need a registered expansion;
     * deregister calls them only after its membership check.
     */
    public boolean hasSoftDependencies(FactionsKoreExpansion factionsKoreExpansion) {
        return !getExpansionData(factionsKoreExpansion).getSoftDependencies().isEmpty();
    }
    public boolean hasFeatures(FactionsKoreExpansion factionsKoreExpansion) {
        return !getExpansionData(factionsKoreExpansion).getFeatures().isEmpty();
    }
    public boolean hasCommands(FactionsKoreExpansion factionsKoreExpansion) {
        return !getExpansionData(factionsKoreExpansion).getCommands().isEmpty();
    }
    /**
     * An expansion must call this before registering features, commands or soft dependencies,
     * since those methods check expansionExists first. The key is the lowercased name, so a second
     * expansion with the same name replaces the first in the expansions map.
     */
    public void registerExpansion(FactionsKoreExpansion factionsKoreExpansion, String name, ExpansionData expansionData) {
        expansions.put(name.toLowerCase(), factionsKoreExpansion);
        expansionDataMap.put(factionsKoreExpansion, expansionData);
        Bukkit.getConsoleSender().sendMessage(c("&a&lFactionsKore &7- &aSuccessfully loaded " + factionsKoreExpansion.getName() + " expansion"));
    }

    /**
     * Needed for getFeature(Class) to find a feature; keyed by the runtime class name, so a
     * subclass instance is found only under its own class.
     */
    public void registerClassFeature(Feature feature) {
        class2FeatureMap.put(feature.getClass().getName(), feature);
    }

    /**
     * Refused with a console message unless the expansion has registered itself first. The wrapper
     * is stored under its own name, not lowercased, and recorded in the expansion's data for
     * deregister.
     */
    public void registerSoftDependency(FactionsKoreExpansion factionsKoreExpansion, SoftDependency softDependency) {
        if (!expansionExists(factionsKoreExpansion.getName())) {
            Bukkit.getConsoleSender().sendMessage(c("&a&lFactionsKore &7- &c" + factionsKoreExpansion.getName() + " tried to register " + softDependency.getName() + " soft dependency but hasn't registered itself as an expansion! &7&oHow did this happen?"));
            return;
        }
        expansionDataMap.get(factionsKoreExpansion).addSoftDependency(softDependency);
        softDependencies.put(softDependency.getName(), softDependency);
        Bukkit.getConsoleSender().sendMessage(c("&a&lFactionsKore &7- &3" + factionsKoreExpansion.getName() + " registered soft dependency " + softDependency.getName() + "."));
    }

    /**
     * Refused unless the expansion has registered itself. The feature is stored and recorded
     * before init runs, so it can already be found by name while it initialises.
     */
    public void registerFeature(FactionsKoreExpansion factionsKoreExpansion, Feature feature) {
        if (!expansionExists(factionsKoreExpansion.getName())) {
            Bukkit.getConsoleSender().sendMessage(c("&a&lFactionsKore &7- &c" + factionsKoreExpansion.getName() + " tried to register " + feature.getName() + " feature but hasn't registered itself as an expansion! &7&oHow did this happen?"));
            return;
        }
        expansionDataMap.get(factionsKoreExpansion).addFeature(feature);
        features.put(feature.getName(), feature);
        Bukkit.getConsoleSender().sendMessage(c("&a&lFactionsKore &7- &3" + factionsKoreExpansion.getName() + " registered feature " + feature.getName() + "."));
        feature.init();
    }

    /**
     * Besides the expansion check, a feature must already be stored under the command's exact
     * name; otherwise the command is deregistered at once and not kept. An expansion therefore
     * registers its feature before the command of the same name.
     */
    public void registerCommand(FactionsKoreExpansion factionsKoreExpansion, FactionsKoreCommand<?> factionsKoreCommand) {
        if (!expansionExists(factionsKoreExpansion.getName())) {
            Bukkit.getConsoleSender().sendMessage(c("&a&lFactionsKore &7- &c" + factionsKoreExpansion.getName() + " tried to register " + factionsKoreCommand.getName() + " command but hasn't registered itself as an expansion! &7&oHow did this happen?"));
            return;
        }
        if (!features.containsKey(factionsKoreCommand.getName())) {
            Bukkit.getConsoleSender().sendMessage(c("&a&lFactionsKore &7- &c" + factionsKoreExpansion.getName() + " tried to register " + factionsKoreCommand.getName() + " command but there wasn't an existing feature linked to that name yet!"));
            factionsKoreCommand.deregister();
            return;
        }
        expansionDataMap.get(factionsKoreExpansion).addCommand(factionsKoreCommand);
        commands.put(factionsKoreCommand.getName(), factionsKoreCommand);
        Bukkit.getConsoleSender().sendMessage(c("&a&lFactionsKore &7- &3" + factionsKoreExpansion.getName() + " registered command " + factionsKoreCommand.getName() + "."));
        factionsKoreCommand.init();
    }

    /**
     * "messages" never counts as an existing feature, in any letter case, matching
     * getFeaturesNoMessages; other names are lowercased before the lookup.
     */
    public boolean featureExists(String featureName) {
        if(featureName.equalsIgnoreCase("messages")) return false;
        return features.containsKey(featureName.toLowerCase());
    }

    /**
     * Both lookups lowercase the name, matching the lowercase built-in and expansion keys.
     */
    public boolean cmdExists(String cmdName) { return commands.containsKey(cmdName.toLowerCase()); }

    public boolean expansionExists(String expansionName) { return expansions.containsKey(expansionName.toLowerCase()); }

    /**
     * Checks the cached list, so the answer reflects the last loadDependencies call plus later
     * enable and disable events; the name must match the description's spelling exactly.
     */
    public boolean isDependencyActive(String dependency) {
        return activeDependencies.contains(dependency);
    }

    /**
     * Asks the plugin manager directly instead of the cached list; an empty list gives true.
     */
    public boolean isAllDependenciesActive(List<String> depends) {
        for (String depend : depends)
            if (Bukkit.getPluginManager().getPlugin(depend) == null || !Bukkit.getPluginManager().getPlugin(depend).isEnabled())
                return false;
        return true;
    }

    /**
     * Also a direct plugin manager query, ignoring the wrapper map and the cached list.
     */
    public boolean isSoftDependencyActive(String dependency) {
        return Bukkit.getPluginManager().getPlugin(dependency) != null && Bukkit.getPluginManager().getPlugin(dependency).isEnabled();
    }


    /**
     * Every name must be a key of the wrapper map in exact case and each wrapper must be on; an
     * empty list gives true. Example: ["mcmmo"] is false while that built-in wrapper is off, and
     * ["mcMMO"] is false because no key has that case.
     */
    public boolean isAllSoftDependenciesActive(List<String> depends) {
        if (!softDependencies.keySet().containsAll(depends))
            return false;
        for (String depend : depends)
            if (!softDependencies.get(depend).isOn())
                return false;
        return true;
    }

    /**
     * Returns a new list, so callers that change it leave the field untouched; the same holds for
     * getSoftDependencies.
     */
    public List<String> getActiveDependencies() {
        return new ArrayList<>(activeDependencies);
    }
    public List<String> getSoftDependencies() {
        return new ArrayList<>(softDependencies.keySet());
    }

    /**
     * Translates '&' color codes in a string.
     *
     * @param message to turn into a color message.
     * @return the colored message.
     */
    public static String c( String message ) {
        // Replaces each '&' that precedes a valid color or format code with the section sign, so
        // "&aHello" becomes green text; an '&' before any other character is left as it is.
        return ChatColor.translateAlternateColorCodes( '&', message );
    }

    /**
     * Translates '&' color codes in a string, like {@link #c(String)}.
     */
    public static String colorize( String message ) {
        return c( message );
    }

    /**
     * Runs as an asynchronous task off the main server thread. The active list is refreshed first
     * so every feature reloads against the plugins enabled now.
     */
    public void reloadConfigs() {
        new BukkitRunnable() {
            @Override
            public void run() {
                loadDependencies();
                for (Feature feature : features.values()) {
                    feature.reloadConfig();
                    Bukkit.getConsoleSender().sendMessage(c("&a&lFactionsKore &7- &3Successfully reloaded " + feature.getName() + " config."));
                }
            }
        }.runTaskAsynchronously(this);
    }

    /**
     * The name is used as the exact map key, not lowercased as in getFeature(String); an unknown
     * name gives null and the task fails on the reload call.
     */
    public void reloadConfig(String featureName) {
        new BukkitRunnable() {
            @Override
            public void run() {
                Feature feature = features.get(featureName);
                loadDependencies();
                feature.reloadConfig();
                Bukkit.getConsoleSender().sendMessage(c("&a&lFactionsKore &7- &3Successfully reloaded " + featureName + " config."));
            }
        }.runTaskAsynchronously(this);
    }

    /**
     * Regenerates every feature's config in the async task after refreshing the active list inside
     * that task.
     */
    public void regenerateConfigs() {
        new BukkitRunnable() {
            @Override
            public void run() {
                loadDependencies();
                for (Feature feature : features.values()) {
                    feature.regenerateConfig();
                    Bukkit.getConsoleSender().sendMessage(c("&a&lFactionsKore &7- &3Successfully regenerated " + feature.getName() + " config."));
                }
            }
        }.runTaskAsynchronously(this);
    }

    /**
     * Here the active list is refreshed on the calling thread before the task is scheduled, while
     * the regenerate step itself runs asynchronously; the name must be an exact key.
     */
    public void regenerateConfig(String featureName) {
        loadDependencies();
        new BukkitRunnable() {
            @Override
            public void run() {
                Feature feature = features.get(featureName);
                feature.regenerateConfig();
                Bukkit.getConsoleSender().sendMessage(c("&a&lFactionsKore &7- &3Successfully regenerated " + feature.getName() + " config."));
            }
        }.runTaskAsynchronously(this);
    }

    /**
     * Calls removeData on every feature, "messages" included, from an async task.
     */
    public void removeAllConfigData() {
        new BukkitRunnable() {
            @Override
            public void run() {
                loadDependencies();
                for (Feature feature : features.values()) {
                    feature.removeData();
                    Bukkit.getConsoleSender().sendMessage(c("&a&lFactionsKore &7- &3Successfully cleared " + feature.getName() + "'s data."));
                }
            }
        }.runTaskAsynchronously(this);
    }

    /**
     * Refreshes the active list on the calling thread, then clears one feature's data
     * asynchronously; the name must be an exact key.
     */
    public void removeConfigData(String featureName) {
        loadDependencies();
        new BukkitRunnable() {
            @Override
            public void run() {
                Feature feature = features.get(featureName);
                feature.removeData();
                Bukkit.getConsoleSender().sendMessage(c("&a&lFactionsKore &7- &3Successfully cleared " + feature.getName() + "'s data."));
            }
        }.runTaskAsynchronously(this);
    }

    /**
     * Built-in wrappers use lowercase keys, which getSoftDependency relies on, while each
     * constructor receives the plugin's name as that plugin spells it.
     */
    private void setupSoftDependencies() {
        softDependencies.put("combattagplus", new CombatTagPlusDependency("CombatTagPlus"));
        softDependencies.put("mcmmo", new McMMODependency("mcMMO"));
        softDependencies.put("viaversion", new ViaVersionDependency("ViaVersion"));
        softDependencies.put("deluxecombat", new DeluxeCombatDependency("DeluxeCombat"));
        softDependencies.put("pvpmanager", new PVPManagerDependency("PvPManager"));
        // Picks the wrapper by whether the newer API's main class is present; either way the
        // wrapper is stored under the same key.
        softDependencies.put("combatlogx", ReflectionUtil.classPresent("com.github.sirblobman.combatlogx.CombatPlugin")
                ? new CombatLogX11Dependency("CombatLogX") : new CombatLogX10Dependency("CombatLogX"));
    }

    private void setupCommands() {
        // The root command has no feature behind it and is given null.
        commands.put("kore", new FactionsKoreCommand<>(this, "kore", null));
        // Each command receives the feature stored under the same key; if that feature is missing,
        // as when the bans feature fails to load, the cast of null passes and the command gets
        // null.
        commands.put("tntfill", new TnTFillCommand(this, "tntfill", ((TnTFillFeature) features.get("tntfill"))));
        commands.put("genblock", new GenBlockCommand(this, "genblock", ((GenBlockFeature) features.get("genblock"))));
        commands.put("grace", new GracePeriodCommand(this, "grace", ((GracePeriodFeature) features.get("grace"))));
        commands.put("printer", new PrinterCommand(this, "printer", ((PrinterFeature) features.get("printer"))));
        commands.put("raid-claim", new RaidClaimCommand(this, "raid-claim", ((RaidClaimFeature) features.get("raid-claim"))));
        commands.put("withdraw", new WithdrawCommand(this, "withdraw", ((WithdrawFeature) features.get("withdraw"))));
        commands.put("xpwithdraw", new XPWithdrawCommand(this, "xpwithdraw", ((XPWithdrawFeature) features.get("xpwithdraw"))));
        commands.put("harvesterhoe", new HarvesterHoeCommand(this, "harvesterhoe", ((HarvesterHoeFeature) features.get("harvesterhoe"))));
        commands.put("customenchants", new CustomEnchantsCommand(this, "customenchants", ((CustomEnchantFeature) features.get("customenchants"))));
        commands.put("explosive-rod", new ExplosiveRodCommand(this, "explosive-rod", ((ExplosiveRodFeature) features.get("explosive-rod"))));
        commands.put("nightvision", new NightVisionCommand(this, "nightvision", ((NightVisionFeature) features.get("nightvision"))));
        commands.put("jellylegs", new JellyLegsCommand(this, "jellylegs", ((JellyLegsFeature) features.get("jellylegs"))));
        commands.put("bosses", new BossCommand(this, "bosses", ((BossFeature) features.get("bosses"))));
        commands.put("mobcoins", new MobCoinsCommand(this, "mobcoins", ((MobCoinsFeature) features.get("mobcoins"))));
        commands.put("roam", new RoamCommand(this, "roam", ((RoamFeature) features.get("roam"))));
        commands.put("stats", new PlayerStatsCommand(this, "stats", ((PlayerStatsFeature) features.get("stats"))));
        commands.put("bundle", new BundleCommand(this, "bundle", ((BundleFeature) features.get("bundle"))));
        commands.put("shield", new ShieldCommand(this, "shield", ((ShieldFeature) features.get("shield"))));
        commands.put("sandbot", new SandBotCommand(this, "sandbot", ((SandBotFeature) features.get("sandbot"))));
        commands.put("bans", new BansCommand(this, "bans", ((FactionBanCounterFeature) features.get("bans"))));
        commands.put("points", new FactionPointCommand(this, "points", ((FactionPointFeature) features.get("points"))));
        commands.put("booster", new BoosterCommand(this, "booster", ((BoosterFeature) features.get("booster"))));
        commands.put("outpost", new OutpostCommand(this, "outpost", ((OutpostFeature) features.get("outpost"))));
        commands.put("koth", new KothCommand(this, "koth", (KothFeature) features.get("koth")));
        commands.put("chestlogs", new FactionChestLogCommand(this, "chestlogs", (FactionChestLogsFeature) features.get("chestlogs")));
        commands.put("trenches", new TrenchToolCommand(this, "trenches", (TrenchToolFeature) features.get("trenches")));
        commands.put("pin", new StaffPinCommand(this, "pin", (StaffPinFeature) features.get("pin")));
        commands.put("throwableceggs", new ThrowableCeggCommand(this, "throwableceggs", (ThrowableCeggFeature) features.get("throwableceggs")));
        commands.put("roster", new RosterCommand(this, "roster", (RosterFeature) features.get("roster")));
        commands.put("drain", new DrainCommand(this, "drain", (DrainFeature) features.get("drain")));
        commands.put("chunkbuster", new ChunkBusterCommand(this, "chunkbuster", (ChunkBusterFeature) features.get("chunkbuster")));
        commands.put("meteor", new EnvoyCommand(this, "meteor", (EnvoyFeature) features.get("meteor")));
        commands.put("cannonutils", new CannonUtilsCommand(this, "cannonutils", (CannonUtilsFeature) features.get("cannonutils")));
        commands.put("staff", new StaffModeCommand(this, "staff", (StaffModeFeature) features.get("staff")));
        commands.put("raiding-outpost", new RaidingOutpostCommand(this, "raiding-outpost", (RaidingOutpostFeature) features.get("raiding-outpost")));
        commands.put("corners", new CornerCommand(this, "corners", (CornerFeature) features.get("corners")));
        commands.put("blueprint", new BlueprintCommand(this, "blueprint", (BlueprintFeature) features.get("blueprint")));
        commands.put("wands", new WandsCommand(this, "wands", (WandsFeature) features.get("wands")));
        // These three look their feature up by class, so they depend on the features having gone
        // through registerClassFeature and receive null otherwise.
        commands.put("wild", new WildCommand(this, "wild", getFeature(WildFeature.class)));
        commands.put("spectate", new RaidSpectateCommand(this, "spectate", getFeature(RaidSpectateFeature.class)));
        commands.put("potfill", new PotFillCommand(this, "potfill", getFeature(PotFillFeature.class)));
        // Commands are initialised only after all of them exist, in the TreeMap's alphabetical key
        // order.
        commands.values().forEach(FactionsKoreCommand::init);
    }

    private void setupFeatures() {
        // Keys here are the names commands and config lookups use, and each constructor receives
        // the same string as its name; they must stay equal to the keys used in setupCommands.
        features.put("sponge", new SpongeFeature(this, "sponge", "Simple sponge feature", "use sponges", null));
        features.put("anti-pearl-glitch", new EnderpearlFeature(this, "anti-pearl-glitch", "Prevent players from abusing pearl TP locations", null, "bypass cooldown"));
        features.put("tntfill", new TnTFillFeature(this, "tntfill", "Fill all nearby dispensers while not costing tnt", null, "use /tntfill"));
        features.put("genblock", new GenBlockFeature(this, "genblock", "Built in gen block feature", "use gen blocks", "bypass all gen block checks & use for free"));
        features.put("grace", new GracePeriodFeature(this, "grace", "Grace period feature", "use /grace time", "use /grace enable/disable"));
        features.put("fast-drain", new FastDrainFeature(this, "fast-drain", "Makes water flow instantly", null, null));
        features.put("consume-cooldown", new ConsumeCooldownFeature(this, "consume-cooldown", "Cooldowns for any item that can be consumed", null, "bypass cooldowns"));
        features.put("printer", new PrinterFeature(this, "printer", "Creative printer mode", "use printer mode", "toggle others in printer mode"));
        features.put("anti-enderman-teleport", new EndermanTeleportFeature(this, "anti-enderman-teleport", "stops enderman from teleporting", null, null));
        features.put("spawnerlog", new SilkSpawnersLogCoreprotectFeature(this, "spawnerlog", "Logs silk spawner breaks to CoreProtect", null, null));
        features.put("anti-item-craft", new AntiItemCraftFeature(this, "anti-item-craft", "Block crafting types", null, "bypass checks"));
        features.put("raid-claim", new RaidClaimFeature(this, "raid-claim", "Blocks multiple factions from raiding the same faction", null, null));
        features.put("withdraw", new WithdrawFeature(this, "withdraw", "Withdraw money from your balance", "use this feature", "give money notes"));
        features.put("xpwithdraw", new XPWithdrawFeature(this, "xpwithdraw", "Withdraw xp", "use this feature", "give xp bottles"));
        features.put("harvesterhoe", new HarvesterHoeFeature(this, "harvesterhoe", "Upgradeable harvester hoe feature", "use this feature", "give harvester hoes"));
        features.put("loot-protection", new LootProtectionFeature(this, "loot-protection", "Protect loot from lootswipers", "use this feature", "bypass all checks"));
        features.put("command-cooldown", new CommandCooldownFeature(this, "command-cooldown", "Add cooldowns to certain commands", null, "bypass all checks"));
        features.put("player-log-in-out", new PlayerLogInOutFeature(this, "player-log-in-out", "Notify faction members of logging in/out", null, null));
        features.put("customenchants", new CustomEnchantFeature(this, "customenchants", "Simple custom enchant feature", null, null));
        features.put("explosive-rod", new ExplosiveRodFeature(this, "explosive-rod", "Explosive fishing rods", "use this feature", "bypass most checks"));
        features.put("elevator-signs", new ElevatorSignFeature(this, "elevator-signs", "Elevator signs", "use and make signs", null));
        features.put("nightvision", new NightVisionFeature(this, "nightvision", "Night vision feature", "use this feature", null));
        features.put("jellylegs", new JellyLegsFeature(this, "jellylegs", "Jelly legs feature", "use this feature", null));
        features.put("bosses", new BossFeature(this, "bosses", "Boss feature", "use boss spawn eggs", "give boss spawn eggs"));
        features.put("anti-system-faction-exploit-liquid-flow", new AntiExploitWarzoneLiquidFeature(this, "anti-system-faction-exploit-liquid-flow", "Blocks liquid flowing into system factions", null, null));
        features.put("mobcoins", new MobCoinsFeature(this, "mobcoins", "Mob coin feature", "Use this feature", "Manage mob coin data"));
        features.put("anti-bug", new AntiBugFeature(this, "anti-bug", "Anti bug feature", null, null));
        features.put("roam", new RoamFeature(this, "roam", "Roam feature", "use roam", null));
        features.put("stats", new PlayerStatsFeature(this, "stats", "Stats feature", "use stats command", null));
        features.put("bundle", new BundleFeature(this, "bundle", "Give bundles to factions", "claim bundles", "give bundles and manage them"));
        features.put("button-cooldown", new ButtonCooldownFeature(this, "button-cooldown", "Button cooldown feature", null, "bypass cooldown"));
        features.put("outpost", new OutpostFeature(this, "outpost", "Outpost feature", "capture outpost", "admin commands"));
        try {
            // This feature needs classes from another plugin; if one is missing at runtime the
            // constructor throws NoClassDefFoundError, the feature is skipped with a console
            // message, and enabling continues.
            features.put("bans", new FactionBanCounterFeature(this, "bans", "Counts a faction's bans", null, "check bans"));
        } catch (NoClassDefFoundError ignored) {
            Bukkit.getConsoleSender().sendMessage(String.format("[%s] - Couldn't load bans feature due to missing dependency!", getName()));
        }
        features.put("shield", new ShieldFeature(this, "shield", "Faction shield feature", "use shield", "edit shield data and use admin commands"));
        features.put("sandbot", new SandBotFeature(this, "sandbot", "Sand bot feature", "use sandbots", "override sand bot checks"));
        features.put("points", new FactionPointFeature(this, "points", "faction map point feature", null, "manipulate faction point data"));
        features.put("booster", new BoosterFeature(this, "booster", "Faction booster feature", "use boosters", "give boosters"));
        features.put("koth", new KothFeature(this, "koth", "A simple koth feature", "cap koth", "manipulate koths"));
        features.put("trenches", new TrenchToolFeature(this, "trenches", "A simple trench/tray tool feature", "use tools", "give tools"));
        features.put("chestlogs", new FactionChestLogsFeature(this, "chestlogs", "Track what has been added/removed in your /f chest", null, null));
        features.put("pin", new StaffPinFeature(this, "pin", "Allow staff to set pins", "forced to use pin", "possibly use admin commands"));
        features.put("throwableceggs", new ThrowableCeggFeature(this, "throwableceggs", "A simple throwable creeper egg feature", "allow use of throwable ceggs", "give throwable ceggs"));
        features.put("roster", new RosterFeature(this, "roster", "Handles a faction's roster", "use roster", "admin commands"));
        features.put("drain", new DrainFeature(this, "drain", "Allows draining of faction balance", "use command", null));
        features.put("chunkbuster", new ChunkBusterFeature(this, "chunkbuster", "A simple and efficient chunk buster feature", "use chunkbusters", "give and pause chunk busters"));
        features.put("meteor", new EnvoyFeature(this, "meteor", "An advanced meteor feature", null, null));
        features.put("cannonutils", new CannonUtilsFeature(this, "cannonutils", "Cannon utils", null, null));
        features.put("staff", new StaffModeFeature(this, "staff", "A staff mode full of useful features", null, "Use staff mode"));
        features.put("raiding-outpost", new RaidingOutpostFeature(this, "raiding-outpost", "Raiding outpost feature", null, "Admin commands"));
        features.put("corners", new CornerFeature(this, "corners", "Displays who owns every corner in a certain world", "Use the feature", "Speciy the world in the command"));
        features.put("classes", new ClassesFeature(this, "classes", "Bard and archer classes", "use these classes", null));
        features.put("cannon-speed-limiter", new CannonSpeedLimiterFeature(this, "cannon-speed-limiter", "Limits cannon wall break speed", null, null));
        features.put("wild", new WildFeature(this, "wild", "A faction wild feature", "use wild", "use wild without cooldown"));
        features.put("spectate", new RaidSpectateFeature(this, "spectate", "Spectate a faction's raid", "use spectate", null));
        features.put("potfill", new PotFillFeature(this, "potfill", "Fill your inventory with potions", "use potfill", "bypass cooldowns and enemy checks"));
        features.put("obbyfill", new ObbyFillFeature(this, "obbyfill", "Fill your inventory with obsidian", "use obsidian fill", "bypass cooldowns and enemy checks"));
        features.put("pocketocean", new PocketOceanFeature(this, "pocketocean", "Pocket oceans that flood a chunk with water", "place pocket oceans", "bypass the cooldown"));
        features.put("blueprint", new BlueprintFeature(this, "blueprint", "Blueprints that paste a schematic after a countdown", "place blueprints", "give blueprints and paste at once"));
        features.put("wands", new WandsFeature(this, "wands", "Sell and TNT wands for containers", "use wands", "give wands"));
        features.put("potionrestrict", new PotionRestrictFeature(this, "potionrestrict", "Restrict potion types and levels", null, "bypass potion restrictions"));
        features.put("reclaim", new ReclaimFeature(this, "reclaim", "Reclaim the rewards of your ranks once", "reclaim ranks", "reclaim ranks without limit"));
        // Inserted last, but being a TreeMap the map still places it alphabetically among the
        // other keys.
        features.put("messages", new MessagesFeature(this, "messages", "Configurable messages", null, null));

        // Init runs only after every feature has been constructed, so during init a feature can
        // already find the others by name.
        features.values().forEach(Feature::init);
    }

    /**
     * Hooks into the installed Factions plugin, chosen by its authors or main class.
     *
     * @return If the corresponding plugin was successfully found.
     */
    private boolean setupFactions()
            throws NoSuchMethodException, ClassNotFoundException, NoSuchFieldException, IllegalAccessException, InvocationTargetException {

        // A plugin named "Factions" is required; the supported forks share that name and are told
        // apart below by the author list or, in one case, the main class.
        Plugin uuidTest = Bukkit.getPluginManager().getPlugin("Factions");

        if( uuidTest == null )
            return false;

        // The first matching test wins, so the order of these checks decides which integration a
        // fork gets when its metadata matches more than one test.
        if (uuidTest.getDescription().getAuthors().contains("Marlowe")) {
            integration = new AtlasIntegration();
            Bukkit.getConsoleSender().sendMessage(c("&a&lFactionsKore &7- &aSuccessfully hooked into AtlasFactions"));
            return true;
        }

        if (uuidTest.getDescription().getAuthors().contains("Tevrin")) {
            integration = new MCoreIntegration( );
            Bukkit.getConsoleSender().sendMessage( c( "&a&lFactionsKore &7- &aSuccessfully hooked into Harold MassiveCore Factions!" ) );
            return true;
        } else if ((uuidTest.getDescription().getAuthors().contains("ZX90QK12"))
                || (uuidTest.getDescription().getAuthors().contains("PinnacleCrew"))) {
            integration = new SupremeIntegration( );
            Bukkit.getConsoleSender().sendMessage( c( "&a&lFactionsKore &7- &aSuccessfully hooked into SupremeFactions!" ) );
            return true;
        } else if ( uuidTest.getDescription().getAuthors().contains("sundial4471") ) {
            integration = new StellarIntegration( );
            Bukkit.getConsoleSender().sendMessage( c( "&a&lFactionsKore &7- &aSuccessfully hooked into StellarFactions!" ) );
            return true;
        } else if ( uuidTest.getDescription().getMain().contains("SavageFactions") ) {
            integration = new SavageFactionsIntegration( );
            Bukkit.getConsoleSender().sendMessage( c( "&a&lFactionsKore &7- &aSuccessfully hooked into SavageFactions!" ) );
            return true;
        } else if ( uuidTest.getDescription().getAuthors().contains("FallingKettle") ) {
            integration = new SaberFactionsIntegration();
            Bukkit.getConsoleSender().sendMessage( c( "&a&lFactionsKore &7- &aSuccessfully hooked into SaberFactions!" ) );
            return true;
        } else if ( uuidTest.getDescription().getAuthors().contains("OpenSpindle") ) {
            integration = new LockedThreadIntegration();
            Bukkit.getConsoleSender().sendMessage( c( "&a&lFactionsKore &7- &aSuccessfully hooked into OpenSpindle factions!" ) );
            return true;
        } else if ( uuidTest.getDescription().getAuthors().contains("CaptWhiskers") && uuidTest.getDescription().getAuthors().contains("Barney") ) {
            integration = new JerryIntegration();
            Bukkit.getConsoleSender().sendMessage( c( "&a&lFactionsKore &7- &aSuccessfully hooked into FactionsUUID (Barney's Fork)!" ) );
            return true;
        } else if ( uuidTest.getDescription().getAuthors().contains("CaptWhiskers") ) {
            integration = new UUIDIntegration( );
            Bukkit.getConsoleSender().sendMessage( c( "&a&lFactionsKore &7- &aSuccessfully hooked into FactionsUUID!" ) );
            return true;
        }
        // No known fork matched, and onEnable disables the plugin.
        return false;
    }
}
