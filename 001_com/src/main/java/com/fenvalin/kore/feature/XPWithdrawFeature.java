/*
 * Packs an experience amount into an item and gives it back when the item is used. createXPBottle
 * builds the item from the feature.format config, resolves {AMOUNT}, {PLAYER} and PlaceholderAPI
 * placeholders, and writes the amount and withdrawer name as NBT tags; givePlayerXpBottle delivers
 * it. onUseBottle recognises the item by its is-xp-bottle tag, grants the stored amount as
 * experience points and consumes one item. The xpwithdraw tag keys are shared by writer and reader
 * and must stay in step.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.NMS;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.util.ItemUtils;
import com.fenvalin.kore.util.PlayerUtil;
import com.fenvalin.kore.util.StringUtil;
import com.fenvalin.kore.util.XMaterial;

import de.tr7zw.kore.nbtapi.NBT;
import de.tr7zw.kore.nbtapi.NBTItem;
import de.tr7zw.kore.nbtapi.iface.ReadableNBT;

import java.util.stream.Collectors;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

/**
 * Feature which allows for the withdrawal of xp
 */
public class XPWithdrawFeature extends Feature {

  @ConfigValue(name = "not-taken-because-admin-message", isDefault = true)
  private String notTakenBecauseAdminMessage =
      "&7&oXP was not token because you have the xpwithdraw admin permission.";
  /**
   * Set from config in onEnable; when true, a bottle used in creative mode is ignored and its
   * event is left uncancelled.
   */
  private boolean disallowInCreative;

  public XPWithdrawFeature(Plugin plugin, String name, String description, String basePermDesc,
      String adminPermDesc) {
    super(plugin, name, description, basePermDesc, adminPermDesc);
  }

  @Override
  public void onDisable() {

  }

  @Override
  public void onEnable() {
    disallowInCreative = getConfig().getBoolean("feature.disallowed-in-creative");
  }

  /**
   * LOW priority lets this cancel the event before handlers at NORMAL and above see it.
   */
  @EventHandler(priority = EventPriority.LOW)
  public void onUseBottle(PlayerInteractEvent e) {
    if (e.getAction().equals(Action.PHYSICAL)) {
      return;
    }

    Player player = e.getPlayer();
    if (ItemUtils.isAirOrNull(e.getItem())) {
      return;
    }

    if (disallowInCreative && player.getGameMode().equals(GameMode.CREATIVE)) {
      return;
    }

    ReadableNBT nbt = NBT.readNbt(e.getItem());
    // An item without this tag, including an ordinary experience bottle, is left alone because the
    // flag then reads as false.
    if (!nbt.getBoolean("kore.xpwithdraw.is-xp-bottle")) {
      return;
    }

    // Cancelled before the permission check, so the item's own use, such as throwing a bottle,
    // never happens even when permission is missing.
    e.setCancelled(true);

    if (!hasPermission(player)) {
      player.sendMessage(ChatColor.RED + "You don't have permission to use this!");
      return;
    }

    // Read as an int, which matches the setInteger call in createXPBottle.
    int amount = nbt.getInteger("kore.xpwithdraw.value");
    String withdrawName = nbt.getString("kore.xpwithdraw.withdrawer");

    // giveExp adds raw experience points, not levels, so a bottle holding 500 adds 500 points.
    player.giveExp(amount);
    msg(player, getConfig().getString("feature.redeem-message"),
        "PLAYER", withdrawName,
        "AMOUNT", StringUtil.parseCommas(amount));

    // The last item in the stack is cleared from the hand that fired the event; otherwise the
    // stack shrinks by one.
    if (e.getItem().getAmount() == 1) {
      NMS.getTheNMS().getMagicItems().setItemInHand(player,
          NMS.getTheNMS().getMagicEvents().getHand(e),
          null);
    } else {
      e.getItem().setAmount(e.getItem().getAmount() - 1);
    }

    if (getConfig().getBoolean("feature.log-to-console")) {
      Bukkit.getLogger().info("[FactionsKore] - " + player.getName()
          + " just redeemed an xp bottle worth " + StringUtil.parseCommas(amount + "") + " xp " +
            "that was withdrawn by " + withdrawName + ".");
    }
  }

  /**
   * Create an xp bottle with the given data
   *
   * @param amount The amount of xp in the bottle
   * @param userContext The user context to use for formatting PAPI placeholders.
   * @param withdrawnBy The name of the player that withdrew the xp,
   *
   * @return The created xp bottle.
   */
  public ItemStack createXPBottle(int amount, @Nullable Player userContext,
      @Nullable String withdrawnBy) {
    // The configured item-type must match a known XMaterial, or Optional.get throws before any
    // item exists.
    ItemStack baseStack = new ItemStack(
        XMaterial.matchXMaterial(getConfig().getString("feature.format.item-type")).get()
            .parseMaterial());

    ItemMeta itemMeta = baseStack.getItemMeta();
    if (getConfig().getBoolean("feature.format.is-glowing")) {
      itemMeta.addEnchant(Enchantment.ARROW_INFINITE, 1, true);
      itemMeta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
    }
    // {AMOUNT} and {PLAYER} are replaced before PlaceholderAPI and colour codes run; a null
    // withdrawer becomes Unknown.
    String displayName = getConfig().getString("feature.format.display-name")
        .replace("{AMOUNT}", StringUtil.parseCommas(amount + ""))
        .replace("{PLAYER}", withdrawnBy == null ? "Unknown" : withdrawnBy);

    if (userContext != null) {
      displayName = PlaceholderAPI.setPlaceholders(userContext, displayName);
    }
    itemMeta.setDisplayName(FactionsKore.c(displayName));

    itemMeta.setLore(getConfig().getStringList("feature.format.lore").stream().map(
        (line) -> {
          String originalLine =
              line.replace("{AMOUNT}", StringUtil.parseCommas(amount + ""))
                  .replace("{PLAYER}", withdrawnBy == null ? "Unknown" : withdrawnBy);
          if (userContext != null) {
            originalLine = PlaceholderAPI.setPlaceholders(userContext, originalLine);
          }
          return FactionsKore.c(originalLine);
        }
    ).collect(Collectors.toList()));

    baseStack.setItemMeta(itemMeta);

    // The three xpwithdraw tags written here are exactly the keys onUseBottle reads back.
    NBTItem nbtItem = new NBTItem(baseStack);
    nbtItem.setBoolean("kore.xpwithdraw.is-xp-bottle", true);
    nbtItem.setInteger("kore.xpwithdraw.value", amount);
    nbtItem.setString("kore.xpwithdraw.withdrawer",
        withdrawnBy == null ? "Unknown" : withdrawnBy);

    return nbtItem.getItem();
  }

  /**
   * Give the player an xp bottle.
   *
   * @param player The player to give an xp bottle to.
   * @param amount The amount of xp.
   */
  public void givePlayerXpBottle(Player player, int amount, String withdrawnBy) {
    // The recipient also serves as the PlaceholderAPI context for the bottle's text.
    ItemStack baseStack = createXPBottle(amount, player, withdrawnBy);
    PlayerUtil.givePlayerItemSafe(player, baseStack);

    if (getConfig().getBoolean("feature.log-to-console")) {
      Bukkit.getLogger().info("[FactionsKore] - " + player.getName()
          + " just withdrew an xp bottle worth " + amount + " xp.");
    }
  }


  public String getNotTakenBecauseAdminMessage() {
    return notTakenBecauseAdminMessage;
  }
}
