/*
 * Handles the admin-only wand give subcommand. After the admin permission check, it validates the
 * subcommand word and looks up the wand type through the feature. It then builds and hands out the
 * requested number of wand items one at a time and messages both the recipient and the sender.
 */
package com.fenvalin.kore.command;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.command.exception.ImproperArgumentException;
import com.fenvalin.kore.feature.WandsFeature;
import com.fenvalin.kore.featureobjs.wands.Wand;
import com.fenvalin.kore.util.PlayerUtil;

import java.util.Optional;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public class WandsCommand extends FactionsKoreCommand<WandsFeature> {
    public WandsCommand(Plugin main, String name, WandsFeature feature) {
        super(main, name, feature);

    addAdminCommand("give (player) (type) [amount=1] [uses=infinite]", "Gives a player a wand");
    }

    @Override
    public void execute(CommandSender sender, String[] args) throws ImproperArgumentException {
        if (!hasAdminPermission(sender, true))
            return;

        // Three arguments are required (give, player, type); amount and uses are optional trailing
        // arguments.
        if (args.length < 3) {
            sendHelpMessage(sender, 0);
            return;
        }

        if (!args[0].equalsIgnoreCase("give")) {
            sendHelpMessage(sender, 0);
            return;
        }

        Player player = getPlayerFromArg(args[1]);
        String type = args[2];
        Optional<Wand> oWand = getFeature().getFromID(type);

        if(!oWand.isPresent()){
            sender.sendMessage(FactionsKore.c("&cThat wand type doesn't exist!"));
            return;
        }

        int amount = 1;

        if(args.length > 3)
            amount = parseInt(args[3], 1);

        // -1 is the uses value whenever no fifth argument is given, the case the help text lists
        // as infinite.
        int uses = -1;

        if(args.length > 4)
            uses = parseInt(args[4], 1);

        // Each copy is built separately, so every item starts with its own uses count; amount 3
        // builds and gives three distinct items.
        for (int i = 0; i < amount; i++) {
            ItemStack wandItem = oWand.get().buildNewWand(uses);
            PlayerUtil.givePlayerItemSafe(player, wandItem);
        }

        player.sendMessage(FactionsKore.c(getFeature().getGivenMessage()
                .replace("{WAND}", oWand.get().getItemBuilder().getBaseName())));
        sender.sendMessage(FactionsKore.c("&aGave &e"+player.getName() + " " + amount+" &awands!"));
    }
}
