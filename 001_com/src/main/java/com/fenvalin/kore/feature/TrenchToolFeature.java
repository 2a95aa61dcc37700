/*
 * Loads configurable trench tools into a map keyed by their config name, then listens for block
 * breaks and block clicks made while holding one of those tools. An item is matched to a tool
 * through the string stored under "kore.trenches.id" in its NBT data. Each handler checks
 * permission, build rights and the tool's region rules, cancels the vanilla action, and fires a
 * cancellable TrenchToolUseEvent before the tool acts. Lightning tools are handled here with a
 * per-player cooldown, and omni tools have their material switched to whichever diamond tool
 * breaks the clicked block fastest. onEnable must run before any lookup, since it creates both
 * maps.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.NMS;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.event.TrenchToolUseEvent;
import com.fenvalin.kore.object.Tool;
import com.fenvalin.kore.object.map.CooldownMap;
import com.fenvalin.kore.util.ItemBuilder;
import com.fenvalin.kore.util.ItemUtils;
import com.fenvalin.kore.util.NMSVersion;
import com.fenvalin.kore.util.PlayerUtil;
import com.fenvalin.kore.util.XMaterial;
import com.fenvalin.kore.util.XSound;
import com.fenvalin.nms.item.NMSItem;

import de.tr7zw.kore.nbtapi.NBTItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/** A feature that adds trench tools. */
public class TrenchToolFeature extends Feature {
    /**
     * Tools by config key under "feature.tools"; rebuilt from scratch on each onEnable.
     */
    private Map<String, Tool> toolMap;

    /**
     * Per-player lightning cooldowns; a fresh map on each onEnable drops any running cooldowns.
     */
    private CooldownMap<UUID> lightningCooldownMap;

    @ConfigValue(name = "give-tool-message", isDefault = true)
    public String giveToolMessage =
            "&aSuccessfully gave &e{PLAYER} {AMOUNT} {TOOL} &atools.";

    @ConfigValue(name = "get-tool-message", isDefault = true)
    public String getToolMessage =
            "&aYou received &e{AMOUNT} {TOOL} &atools.";

    @ConfigValue(name = "bypass-worldguard-checks", isDefault = true)
    private boolean bypassWorldguardChecks = false;

    /**
     * Constructs this feature.
     *
     * @param plugin The plugin that owns this feature.
     * @param basePermDesc The base permission description.
     * @param adminPermDesc The admin permission description.
     */
    public TrenchToolFeature(
            Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
        super(plugin, name, description, basePermDesc, adminPermDesc);
    }

    /**
     * Gets a tool from an item stack.
     *
     * @param itemStack The itemstack to get a tool from.
     * @return the tool, or null if it doesn't exist.
     */
    public Tool getTool(ItemStack itemStack) {
        // Air or null never carries tool NBT, so it is rejected before an NBTItem is built.
        if (ItemUtils.isAirOrNull(itemStack)) return null;

        NBTItem nbtItem = new NBTItem(itemStack);
        // An item whose stored id matches no loaded key yields null, the same as an item with no
        // id.
        return toolMap.getOrDefault(nbtItem.getString("kore.trenches.id"), null);
    }

    /**
     * Gets a tool from a string.
     *
     * @param id The id of the tool to get.
     * @return the tool, or null if it doesn't exist.
     */
    public Tool getTool(String id) {
        return toolMap.getOrDefault(id, null);
    }

    /**
     * Gets all the loaded tools.
     *
     * @return an unmodifiable collection of tools.
     */
    public Collection<Tool> getTools() {
        // A read-only view of the current map rather than a copy; because onEnable replaces the
        // map, a view taken earlier keeps showing the old tools.
        return Collections.unmodifiableCollection(toolMap.values());
    }

    private BukkitTask cooldownTask;

    @Override
    public void onDisable() {
        cancelTask(cooldownTask);
    }

    /**
     * Read once per tool in onEnable and handed to each Tool's constructor.
     */
    @ConfigValue(name = "tools-fire-block-break-event", isDefault = true)
    private boolean toolsFire = false;

    /**
     * Should we handle tool events?
     */
    public static boolean ignoreToolEvents = true;

    /**
     * Both listeners return at once while this is false; it is public and static, so any class can
     * switch tool handling off, and onEnable turns it back on.
     */
    @Override
    public void onEnable() {
        ignoreToolEvents = true;
        lightningCooldownMap = new CooldownMap<>();
        toolMap = new HashMap<>();

        // One Y limit is read here and shared by every tool built in the loop below.
        int denyY = getConfig().getInt("feature.tray-only-allow-above-y-level");

        for (String toolName : getConfig().getConfigurationSection("feature.tools").getKeys(false)) {

            ItemBuilder itemBuilder = new ItemBuilder("feature.tools." + toolName, getConfig());

            // Defaults to true when the tool's section omits the key.
            boolean convertToIce = getConfig().getBoolean("feature.tools." + toolName + ".turn-ice-to-water", true);

            List<Material> whitelistedMaterials = new ArrayList<>();

            List<Material> blacklistedMaterials = new ArrayList<>();

            if (getConfig().contains("feature.tools." + toolName + ".whitelisted-types")) {
                // Each name goes through XMaterial; an unknown name leaves the Optional empty, so
                // get() throws and tools after this one are not loaded.
                getConfig().getStringList("feature.tools." + toolName + ".whitelisted-types")
                        .forEach(s -> whitelistedMaterials.add(XMaterial.matchXMaterial(s).get().parseMaterial()));
            }

            if (getConfig().contains("feature.tools." + toolName + ".blacklisted-types")) {
                getConfig().getStringList("feature.tools." + toolName + ".blacklisted-types")
                        .forEach(s -> blacklistedMaterials.add(XMaterial.matchXMaterial(s).get().parseMaterial()));
            }

            // The value must match a Tool.ToolType constant exactly, or valueOf throws.
            Tool.ToolType toolType = Tool.ToolType.valueOf(getConfig().getString("feature.tools." + toolName + ".tool-type"));
            // The single int slot carries the cooldown for LIGHTNING tools and the radius for all
            // others, so getRadius() later returns the cooldown for lightning. The last argument
            // records whether a whitelist key exists, even if its list is empty.
            Tool tool =
                    new Tool(
                            toolsFire,
                            convertToIce,
                            itemBuilder,
                            toolType,
                            Tool.ToolType.LIGHTNING == toolType
                                    ? getConfig().getInt("feature.tools." + toolName + ".cooldown")
                                    : getConfig().getInt("feature.tools." + toolName + ".radius"),
                            toolName,
                            whitelistedMaterials,
                            blacklistedMaterials,
                            denyY,
                            getConfig().contains("feature.tools." + toolName + ".whitelisted-types"));
            // Region lists default to empty lists rather than null when their key is absent.
            if (getConfig().contains("feature.tools." + toolName + ".blacklisted-regions")) {
                tool.setDeniedRegions(getConfig().getStringList("feature.tools." + toolName + ".blacklisted-regions"));
            } else {
                tool.setDeniedRegions(new ArrayList<>());
            }

            if (getConfig().contains("feature.tools." + toolName + ".whitelisted-regions")) {
                tool.setAllowedRegions(getConfig().getStringList("feature.tools." + toolName + ".whitelisted-regions"));
            } else {
                tool.setAllowedRegions(new ArrayList<>());
            }

            // getBoolean returns false when the key is missing, so omni mode is opt-in.
            tool.setOmniTool(getConfig().getBoolean("feature.tools." + toolName + ".omni-tool"));

            toolMap.put(toolName, tool);
        }
    }

    /**
     * ignoreCancelled skips breaks that earlier listeners already cancelled.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        if (!ignoreToolEvents) return;

        Player player = e.getPlayer();
        Tool tool = this.getTool(player.getItemInHand());
        if (tool == null) return;
        if (!hasPermission(e.getPlayer())) return;
        if (!PlayerUtil.canPlayerBuildThere(player, e.getBlock().getLocation())) return;
        if (!tool.checkRegion(e.getBlock().getLocation())) return;

        // The vanilla break is cancelled before the custom event fires, so if a listener cancels
        // TrenchToolUseEvent the block is left unbroken.
        e.setCancelled(true);

        TrenchToolUseEvent event = new TrenchToolUseEvent(player, tool, e.getBlock());
        Bukkit.getPluginManager().callEvent(event);

        if (event.isCancelled()) {
            return;
        }

        tool.act(e.getBlock().getLocation(), player.getItemInHand(), player);
    }

    /**
     * Without ignoreCancelled, this runs even for clicks that other listeners already cancelled.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onClick(PlayerInteractEvent e) {
        if (!ignoreToolEvents) return;

        Player player = e.getPlayer();
        // Only block clicks pass, so getClickedBlock() below is not null.
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK && e.getAction() != Action.LEFT_CLICK_BLOCK) return;
        Tool tool = this.getTool(player.getItemInHand());
        if (tool == null) return;
        if (!hasPermission(e.getPlayer())) return;
        // The build-permission check here applies only to PILLAR tools; other types are limited by
        // region rules alone.
        if (tool.getToolType() == Tool.ToolType.PILLAR
                && !PlayerUtil.canPlayerBuildThere(player, e.getClickedBlock().getLocation())) return;
        if (!tool.checkRegion(e.getClickedBlock().getLocation())) return;

        // Switching runs before the type filter below, so omni tools of any type change material
        // even when the click then ends without acting.
        if (tool.isOmniTool()) {
            ItemStack playerStack = player.getItemInHand();
            ToolWrapper wrapper = fromBlock(playerStack.getType(), e.getClickedBlock());
            if (wrapper != null) {
                // Takes the text after the first underscore of the held material, e.g.
                // DIAMOND_PICKAXE gives PICKAXE.
                ToolType toolType = ToolType.valueOf(playerStack.getType().name().split("_")[1]);
                if (toolType != wrapper.toolType) { // Only switch if it needs to be done
                    playerStack.setType(wrapper.fromTypes());
                    player.setItemInHand(playerStack);
                }
            }
        }

        // Only these three types act on a click; the others act through onBreak.
        if (tool.getToolType() != Tool.ToolType.PILLAR
                && tool.getToolType() != Tool.ToolType.LIGHTNING
                && tool.getToolType() != Tool.ToolType.ICE_WAND) return;

        e.setCancelled(true);

        TrenchToolUseEvent event = new TrenchToolUseEvent(player, tool, e.getClickedBlock());
        Bukkit.getPluginManager().callEvent(event);

        if (event.isCancelled()) {
            return;
        }

        if (tool.getToolType() == Tool.ToolType.LIGHTNING) {
            if (lightningCooldownMap.isOnCooldown(player.getUniqueId())) {
                // The remaining value is divided by 1000 and truncated, so 2500 is shown as 2.
                int timeLeft = (int) (lightningCooldownMap.getCooldownRemaining(player.getUniqueId()) / 1000);
                msg(player, toolCooldownMessage, "COOLDOWN", timeLeft);
                return;
            } else {
                e.getClickedBlock()
                        .getWorld()
                        .strikeLightning(e.getClickedBlock().getLocation().add(0.5, 0.5, 0.5));
                // getRadius() holds the configured cooldown for lightning tools, per the
                // constructor call in onEnable.
                lightningCooldownMap.setCooldown(player.getUniqueId(), tool.getRadius());
            }
            // handleUses returns null once the tool has run out of uses; setting a null stack
            // clears the player's hand.
            ItemStack newStack = tool.handleUses(player.getItemInHand());
            if (newStack == null) {
                msg(player, getToolBrokeMessage());
                player.playSound(
                        player.getLocation(), XSound.ENTITY_ITEM_BREAK.parseSound(), 1.0f, 1.0f);
            }
            player.setItemInHand(newStack);
        } else {
            tool.act(e.getClickedBlock().getLocation(), player.getItemInHand(), player);
        }
    }

    /**
     * Asks the server for the destroy speed of a diamond axe, pickaxe and shovel against the block
     * and picks the strictly fastest one. The tier is kept from the held material's name, e.g. an
     * IRON_AXE on stone becomes IRON_PICKAXE. Ties between the top speeds return null, and the
     * caller then leaves the item unchanged.
     */
    private ToolWrapper fromBlock(Material currentMaterial, Block block) {
        NMSItem diamondAxeItem = NMS.getTheNMS().getMagicNumbers().getItem(XMaterial.DIAMOND_AXE.parseMaterial());
        NMSItem diamondPickaxeItem = NMS.getTheNMS().getMagicNumbers().getItem(XMaterial.DIAMOND_PICKAXE.parseMaterial());
        NMSItem diamondSpadeItem = NMS.getTheNMS().getMagicNumbers().getItem(XMaterial.DIAMOND_SHOVEL.parseMaterial());

        float axeDestroy = diamondAxeItem.getDestroySpeed(
                diamondAxeItem.newStack(1),
                NMS.getTheNMS().getMagicNumbers().getBlock(block.getType())
        );

        float pickAxeDestory = diamondPickaxeItem.getDestroySpeed(
                diamondPickaxeItem.newStack(1),
                NMS.getTheNMS().getMagicNumbers().getBlock(block.getType())
        );

        float spadeDestroy = diamondSpadeItem.getDestroySpeed(
                diamondSpadeItem.newStack(1),
                NMS.getTheNMS().getMagicNumbers().getBlock(block.getType())
        );

        if (axeDestroy > pickAxeDestory && axeDestroy > spadeDestroy) {
            return new ToolWrapper(ToolTier.valueOf(currentMaterial.name().split("_")[0]), ToolType.AXE);
        }

        if (pickAxeDestory > axeDestroy && pickAxeDestory > spadeDestroy) {
            return new ToolWrapper(ToolTier.valueOf(currentMaterial.name().split("_")[0]), ToolType.PICKAXE);
        }

        if (spadeDestroy > axeDestroy && spadeDestroy > pickAxeDestory) {
            // The shovel gets the SHOVEL name from 1.13 onwards and SPADE before.
            return new ToolWrapper(ToolTier.valueOf(currentMaterial.name().split("_")[0]), FactionsKore.get().getNmsVersion().isAtOrAfter(NMSVersion.v1_13) ? ToolType.SHOVEL : ToolType.SPADE);
        }

        return null;
    }

    /**
     * Pairs a tier with a tool kind so that the two can be joined back into a material name.
     */
    private static class ToolWrapper {
        public final ToolTier toolTier;
        public final ToolType toolType;

        public ToolWrapper(ToolTier toolTier, ToolType toolType) {
            this.toolTier = toolTier;
            this.toolType = toolType;
        }

        public Material fromTypes() {
            // Builds names such as IRON_PICKAXE; if XMaterial matches no material, get() throws.
            return XMaterial.matchXMaterial(toolTier + "_" + toolType).get().parseMaterial();
        }
    }

    @ConfigValue(name = "tool-cant-act-below-message", isDefault = true)
    private String toolCantActBelowMessage =
            "&cYou can't use a tray pickaxe below Y {LEVEL}!";

    @ConfigValue(name = "tool-broke-message", isDefault = true)
    private String toolBrokeMessage =
            "&cUh Oh! Your tool broke!";

    @ConfigValue(name = "tool-cooldown-message", isDefault = true)
    private String toolCooldownMessage =
            "&cYou cannot use this for another {COOLDOWN} seconds.";

    /**
     * The part after the underscore in a tool material name; valueOf on any other word throws.
     */
    private enum ToolType {
        PICKAXE, AXE, SPADE, SHOVEL
    }

    /**
     * The part before the underscore in a tool material name; fromBlock calls valueOf on it, which
     * throws for any word not listed here.
     */
    private enum ToolTier {
        NETHERITE, DIAMOND, GOLD, GOLDEN, IRON, STONE, WOOD, WOODEN
    }

    public boolean isBypassWorldguardChecks() {
        return bypassWorldguardChecks;
    }

    public String getToolCantActBelowMessage() {
        return toolCantActBelowMessage;
    }

    public String getToolBrokeMessage() {
        return toolBrokeMessage;
    }
}
