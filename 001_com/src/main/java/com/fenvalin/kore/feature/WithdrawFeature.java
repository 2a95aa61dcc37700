/*
 * Turns an amount of money into an item and pays it back when the item is used. createMoneyNote
 * builds the item from the feature.format config, fills {AMOUNT}, {PLAYER} and PlaceholderAPI
 * placeholders, and stores the value and the withdrawer's name in NBT tags; givePlayerMoneyNote
 * hands that item to a player. onUseNote reads the same tags, deposits the value through the
 * plugin's economy and consumes one item from the stack. The tag keys written in createMoneyNote
 * and read in onUseNote must stay identical, or existing notes are no longer recognised.
 */
package com.fenvalin.kore.feature;

import com.earth2me.essentials.Essentials;
import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.NMS;
import com.fenvalin.kore.config.annotation.ConfigValue;
import com.fenvalin.kore.util.ItemUtils;
import com.fenvalin.kore.util.PlayerUtil;
import com.fenvalin.kore.util.StringUtil;
import com.fenvalin.kore.util.XMaterial;

import de.tr7zw.kore.nbtapi.NBT;
import de.tr7zw.kore.nbtapi.NBTItem;
import de.tr7zw.kore.nbtapi.NBTType;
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
 * Feature which allows for the withdrawal of money
 */
public class WithdrawFeature extends Feature {

  @ConfigValue(name = "not-taken-because-admin-message", isDefault = true)
  private String notTakenBecauseAdminMessage =
      "&7&oXP was not token because you have the xpwithdraw admin permission.";
  /**
   * Read in onEnable; when true, a creative-mode player's interaction is left uncancelled and
   * nothing is redeemed.
   */
  private boolean disallowInCreative;

  public WithdrawFeature(Plugin plugin, String name, String description, String basePermDesc,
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
   * LOW priority runs this before handlers at NORMAL and above, so they see a note's event already
   * cancelled.
   */
  @EventHandler(priority = EventPriority.LOW)
  public void onUseNote(PlayerInteractEvent e) {
    // Physical interactions, such as stepping on a pressure plate, are ignored.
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
    if (!nbt.getBoolean("kore.withdraw.is-money-note")) {
      return;
    }

    // Cancelled before the permission check, so a note never acts as its ordinary item, even for a
    // player who may not redeem it.
    e.setCancelled(true);

    if (!hasPermission(player)) {
      player.sendMessage(ChatColor.RED + "You don't have permission to use this!");
      return;
    }

    long amount;
    // The value is read as a long when stored as a long tag, which is what createMoneyNote writes,
    // and as an int otherwise, so notes with either tag type redeem.
    if (nbt.hasTag("kore.withdraw.value", NBTType.NBTTagLong)) {
      amount = nbt.getLong("kore.withdraw.value");
    } else {
      amount = nbt.getInteger("kore.withdraw.value");
    }
    String withdrawName = nbt.getString("kore.withdraw.withdrawer");

    if (Bukkit.getPluginManager().isPluginEnabled("Essentials")) {
      // With Essentials enabled, the deposit is refused if it would pass the maximum balance. For
      // example, a cap of 1,000,000 with a balance of 950,000 rejects a 60,000 note, and the
      // player keeps the note.
      if (Essentials.getPlugin(Essentials.class).getSettings().getMaxMoney().doubleValue()
          < amount + FactionsKore.getEconomy().getBalance(player)) {
        player.sendMessage(FactionsKore.c(
            "&cYou can't redeem this note! It will put you above the maximum allowed balance!"));
        return;
      }
    }

    FactionsKore.getEconomy().depositPlayer(player, amount);
    msg(player, getConfig().getString("feature.redeem-message"),
        "PLAYER", withdrawName,
        "AMOUNT", StringUtil.parseCommas(amount));

    // A stack of one is cleared from whichever hand fired the event, through the NMS helper; a
    // larger stack just loses one item.
    if (e.getItem().getAmount() == 1) {
      NMS.getTheNMS().getMagicItems().setItemInHand(player,
          NMS.getTheNMS().getMagicEvents().getHand(e),
          null);
    } else {
      e.getItem().setAmount(e.getItem().getAmount() - 1);
    }

    if (getConfig().getBoolean("feature.log-to-console")) {
      Bukkit.getLogger().info("[FactionsKore] - " + player.getName()
          + " just redeemed a money note worth $" + StringUtil.parseCommas(amount + "") + " " +
          "that was withdrawn by " + withdrawName + ".");
    }
  }

  /**
   * Create a money note with the given data
   *
   * @param amount The amount in the money note
   * @param userContext The user context to use for formatting PAPI placeholders.
   * @param withdrawnBy The name of the player that withdrew the money,
   *
   * @return The created money note.
   */
  public ItemStack createMoneyNote(long amount, @Nullable Player userContext,
      @Nullable String withdrawnBy) {
    // The configured item-type must match a known XMaterial; otherwise Optional.get throws and no
    // note is made.
    ItemStack baseStack = new ItemStack(
        XMaterial.matchXMaterial(getConfig().getString("feature.format.item-type")).get()
            .parseMaterial());

    ItemMeta itemMeta = baseStack.getItemMeta();
    // An Infinity enchant plus HIDE_ENCHANTS gives the item the enchanted glow without listing the
    // enchant.
    if (getConfig().getBoolean("feature.format.is-glowing")) {
      itemMeta.addEnchant(Enchantment.ARROW_INFINITE, 1, true);
      itemMeta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
    }
    // The feature's own placeholders are filled first, then PlaceholderAPI, then colour codes; a
    // null withdrawer shows as Unknown.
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

    // The tags are set through NBTItem, and the item it returns is what goes back to the caller;
    // onUseNote checks these same three keys.
    NBTItem nbtItem = new NBTItem(baseStack);
    nbtItem.setBoolean("kore.withdraw.is-money-note", true);
    nbtItem.setLong("kore.withdraw.value", amount);
    nbtItem.setString("kore.withdraw.withdrawer",
        withdrawnBy == null ? "Unknown" : withdrawnBy);

    return nbtItem.getItem();
  }

  /**
   * Give the player a money note.
   *
   * @param player The player to give a money note to.
   * @param amount The amount in the money note
   */
  public void givePlayerMoneyNote(Player player, int amount, String withdrawnBy) {
    // Widens the int amount to long and delegates to the long overload.
    givePlayerMoneyNote(player, (long) amount, withdrawnBy);
  }

  /**
   * Give the player a money note.
   *
   * @param player The player to give a money note to.
   * @param amount The amount in the money note
   */
  public void givePlayerMoneyNote(Player player, long amount, String withdrawnBy) {
    // The receiving player is also the PlaceholderAPI context for the note's name and lore.
    ItemStack baseStack = createMoneyNote(amount, player, withdrawnBy);
    PlayerUtil.givePlayerItemSafe(player, baseStack);

    if (getConfig().getBoolean("feature.log-to-console")) {
      Bukkit.getLogger().info("[FactionsKore] - " + player.getName()
          + " just withdrew a money note worth $" + amount + ".");
    }
  }


  public String getNotTakenBecauseAdminMessage() {
    return notTakenBecauseAdminMessage;
  }
}
