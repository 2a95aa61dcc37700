/*
 * Loads wand definitions from the config into a map keyed by wand id when the feature is enabled,
 * and handles block clicks made with a wand item. A held item counts as a wand when its NBT type
 * tag names a loaded wand. A click then fires a cancellable pre-use event, runs the wand at the
 * clicked block and fires a use event. It then spends one use by replacing or removing the held
 * item, pays out sale money and reports deposited TNT. onEnable must run before getFromItem,
 * getFromID or onInteract, since the map is only created there.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.NMS;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.event.wands.WandPreUseEvent;
import com.fenvalin.kore.event.wands.WandUseEvent;
import com.fenvalin.kore.featureobjs.wands.Wand;
import com.fenvalin.kore.featureobjs.wands.WandData;
import com.fenvalin.kore.featureobjs.wands.WrappedResult;
import com.fenvalin.kore.util.ItemUtils;
import com.fenvalin.kore.util.StringUtil;
import com.fenvalin.kore.util.XSound;
import com.google.common.collect.Maps;

import de.tr7zw.kore.nbtapi.NBTItem;

import java.util.Map;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * A feature that handles all the wands.
 */
public class WandsFeature extends Feature {
    /**
     * Keyed by the direct child keys of "feature.wands"; each onEnable call builds a new map
     * rather than merging into the old one.
     */
    private Map<String, Wand> wands;

    @ConfigValue(name = "did-nothing", path = "feature.messages", isDefault = true)
    private String didNothingMessage =
            "&cThere was nothing to sell!";

    /**
     * Only "{MONEY}" is replaced in onInteract, so the leading "$" stays in front of the formatted
     * amount.
     */
    @ConfigValue(name = "sold-items", path = "feature.messages", isDefault = true)
    private String soldItemsMessage =
            "&aSuccessfully sold ${MONEY} worth of items!";

    @ConfigValue(name = "deposited-tnt", path = "feature.messages", isDefault = true)
    private String depositedTNTMessage =
            "&aSuccessfully deposited {TNT} tnt to your faction's tnt bank!";

    @ConfigValue(name = "given", path = "feature.messages", isDefault = true)
    private String givenMessage =
            "&aYou've been given a {WAND} &awand!";

    /**
     * Unlike the message fields above, this has no value set in code; it is only read through
     * getInfiniteUsesFormat.
     */
    @ConfigValue(name = "infinite-uses-format")
    private String infiniteUsesFormat;

    /**
     * Sent when a use brings a wand's remaining uses to zero and the item is removed.
     */
    @ConfigValue(name = "wand-break-message")
    private String wandBreakMessage;

    /**
     * Constructs this feature.
     *
     * @param plugin The plugin that owns this feature.
     * @param basePermDesc The base permission description.
     * @param adminPermDesc The admin permission description.
     */
    public WandsFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
        super(plugin, name, description, basePermDesc, adminPermDesc);
    }

    @Override
    public void onDisable() {
    }

    @Override
    public void onEnable() {
        wands = Maps.newHashMap();
        for (String wandStr : getConfig().getConfigurationSection("feature.wands").getKeys(false))
            wands.put(wandStr, Wand.loadFromConfig(getConfig(), wandStr));
    }

    /**
     * Attempts to get a wand from an item stack.
     *
     * @param itemStack The item stack to check.
     * @return the wand data present within it.
     */
    public Optional<WandData> getFromItem(ItemStack itemStack) {
        if (ItemUtils.isAirOrNull(itemStack))
            return Optional.empty();

        NBTItem nbtItem = new NBTItem(itemStack);
        // An item whose type tag names an id that is not a loaded wand is treated as not being a
        // wand.
        String wandID = nbtItem.getString("kore.wands.type");
        if (wandID == null)
            return Optional.empty();

        if (!wands.containsKey(wandID))
            return Optional.empty();

        Wand wand = wands.get(wandID);
        // A missing uses tag gives -1, which onInteract treats as unlimited uses.
        int usesRemaining = nbtItem.hasKey("kore.wands.uses") ? nbtItem.getInteger("kore.wands.uses") : -1;

        return Optional.of(new WandData(wand, usesRemaining));
    }

    /**
     * Gets a wand from its id.
     *
     * @param id The wand to get.
     * @return the wand.
     */
    public Optional<Wand> getFromID(String id) {
        return wands.containsKey(id) ? Optional.of(wands.get(id)) : Optional.empty();
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        // Clicks in the air are ignored, so getClickedBlock is a block for the rest of this
        // method.
        if (event.getAction() != Action.LEFT_CLICK_BLOCK && event.getAction() != Action.RIGHT_CLICK_BLOCK)
            return;

        if (!hasPermission(player))
            return;

        Optional<WandData> oWand = getFromItem(event.getItem());
        if (!oWand.isPresent())
            return;

        // The vanilla interaction is cancelled before the pre-use event, so it stays cancelled
        // even if a listener then cancels the wand use.
        event.setCancelled(true);
        WandData wand = oWand.get();

        // Call a pre-use event
        WandPreUseEvent preUseEvent = new WandPreUseEvent(player, wand, event.getClickedBlock());
        Bukkit.getPluginManager().callEvent(preUseEvent);
        if (preUseEvent.isCancelled())
            return;

        // Get the result of using the wand.
        WrappedResult result = wand.getWand().workAtLocation(player, event.getClickedBlock().getLocation());

        // The use event fires even when the wand did nothing, and its cancellation is never
        // checked.
        WandUseEvent wandUseEvent = new WandUseEvent(player, wand, event.getClickedBlock(), result);
        Bukkit.getPluginManager().callEvent(wandUseEvent);
        if (result.didNothing()) {
            msg(player, didNothingMessage);
            return;
        }

        // Has uses remaining, otherwise it is infinite
        if (wand.getUsesRemaining() != -1) {
            int remainingUses = wand.getUsesRemaining() - 1;

            if (remainingUses == 0) {
                player.getWorld().playSound(player.getLocation(), XSound.ENTITY_ITEM_BREAK.parseSound(), 1.0f, 1.0f);

                NMS.getTheNMS().getMagicItems().setItemInHand(event.getPlayer(), NMS.getTheNMS().getMagicEvents().getHand(event), null);
                msg(player, wandBreakMessage);

            } else {
                ItemStack newWand = wand.getWand().buildNewWand(remainingUses);

                NMS.getTheNMS().getMagicItems().setItemInHand(event.getPlayer(), NMS.getTheNMS().getMagicEvents().getHand(event), newWand);
            }
        }

        if (result.getTotalSold() > 0) {
            // For example, 100 sold with a multiplier of 1.5 deposits 150. The payout still
            // happens when this use broke the wand.
            double totalSold = result.getTotalSold() * wand.getWand().getCapabilities().getMultiplier();
            FactionsKore.getEconomy().depositPlayer(player, totalSold);
            msg(player, soldItemsMessage.replace("{MONEY}", StringUtil.parseMoney(totalSold)));
        }

        // No TNT is moved here; only the count already in the result is reported.
        if (result.getTotalDeposited() > 0) {
            msg(player, depositedTNTMessage.replace("{TNT}", StringUtil.parseCommas(result.getTotalDeposited())));
        }
    }

    /**
     * Returned as stored, with the "{WAND}" placeholder still in place.
     */
    public String getGivenMessage() {
        return givenMessage;
    }

    public String getInfiniteUsesFormat() {
        return infiniteUsesFormat;
    }
}
