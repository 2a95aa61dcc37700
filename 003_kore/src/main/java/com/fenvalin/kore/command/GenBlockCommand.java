/*
 * Handles the gen block command, choosing a path by argument count. A single argument from a
 * player toggles that player's smart gen direction, keyed by UUID. Three arguments starting with
 * "give" from an admin build a gen item from the feature's gen-shop config and tag it with NBT
 * values. Any other input, including a give attempt by a non-admin, opens the feature's shop
 * inventory for a player sender.
 */
package com.fenvalin.kore.command;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.command.exception.ImproperArgumentException;
import com.fenvalin.kore.feature.GenBlockFeature;
import com.fenvalin.kore.util.ItemBuilder;
import com.fenvalin.kore.util.PlayerUtil;

import de.tr7zw.kore.nbtapi.NBTItem;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public class GenBlockCommand extends FactionsKoreCommand<GenBlockFeature> {
    public GenBlockCommand(Plugin main, String name, GenBlockFeature feature) {
        super(main, name, feature);
        addCommand("toggledirection", "Toggles direction of smart gen buckets");
        addAdminCommand("give (player) (type)", "Give a gen type to a player");
        setAliases("gb", "gen", "genbucket");
    }

    @Override
    public void execute(CommandSender sender, String[] args) throws ImproperArgumentException {
        GenBlockFeature genBlockFeature = getFeature();

        // Every path needs the base permission, so a failed check ends the command before any
        // branch runs.
        if (!hasPermission(sender, true)) return;

        if (args.length == 1) {
            if (!isPlayer(sender, true)) return;
            if (args[0].equalsIgnoreCase("toggledirection")) {
                // A true result from toggle is reported as UP and a false result as DOWN.
                if (getFeature().toggle(((Player) sender).getUniqueId())) {
                    sender.sendMessage(FactionsKore.c("&aToggled smart gen direction to UP"));
                } else {
                    sender.sendMessage(FactionsKore.c("&aToggled smart gen direction to DOWN"));
                }
            } else {
                // Any other single argument, including "give" on its own, shows help page 0
                // instead of opening the shop.
                sendHelpMessage(sender, 0);
            }
        } else if (args.length == 3 && hasAdminPermission(sender) && args[0].equalsIgnoreCase("give")) {
            Player player = getPlayerFromArg(args[1]);
            String gen = args[2];
            // Checking the config path first means an unknown gen name gets an error message
            // rather than an item built from a missing section.
            if (!getFeature().getConfig().contains("feature.gen-shop.items." + gen)) {
                sender.sendMessage(FactionsKore.c("&cThat gen block doesn't exist!"));
                return;
            }

            ItemBuilder itemBuilder = new ItemBuilder("feature.gen-shop.items." + gen, getFeature().getConfig());
            ItemStack baseGive = itemBuilder.getStack();
            // The durability is saved before the bucket branch resets it to 0, so the configured
            // damage value still reaches the damage tag.
            short genDamage = baseGive.getDurability();

            // In bucket mode the handed-out item is a plain lava bucket, while the material and
            // damage tags keep the configured block type and damage.
            if (getFeature().isBucketBased()) {
                baseGive.setType(Material.LAVA_BUCKET);
                baseGive.setDurability((short) 0);
            }

            // Price, direction, pseudo flag, material and damage are written under kore.gen-block
            // keys, and the stack handed out is taken from getItem only after every tag is set.
            NBTItem genCon = new NBTItem(baseGive);
            genCon.setInteger("kore.gen-block.price",
                    getFeature().getConfig().getInt("feature.gen-shop.items." + gen + ".price-per-use"));
            String directions = getFeature().getConfig().getString("feature.gen-shop.items." + gen + ".direction");
            boolean isPseudo = getFeature().getConfig().getBoolean("feature.gen-shop.items." + gen + ".is-pseudo");
            genCon.setString("kore.gen-block.direction", directions);
            genCon.setBoolean("kore.gen-block.pseudo", isPseudo);
            genCon.setString("kore.gen-block.material",
                    getFeature().getConfig().getString("feature.gen-shop.items." + gen + ".type"));
            genCon.setShort("kore.gen-block.damage", genDamage);

            PlayerUtil.givePlayerItemSafe(player, genCon.getItem());

            sender.sendMessage(FactionsKore.c("&aGave &e" + player.getName() + " &aa &e" + gen + " &agen block!"));
            return;
        } else {
            // This is the fallback for no arguments and for unmatched argument counts, and it
            // requires a player because it opens an inventory.
            if (!isPlayer(sender, true)) return;
            Player player = (Player) sender;
            player.openInventory(genBlockFeature.getGenBlockInventory());
        }
    }

}
