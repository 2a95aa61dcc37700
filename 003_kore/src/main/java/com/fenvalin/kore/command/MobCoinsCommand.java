/*
 * Handles the mob coin command: viewing balances, opening the shop, paying other players,
 * withdrawing coins as items, and admin give and take. execute dispatches on argument count, with
 * three-argument transfers handled first, then two-argument balance and withdraw, then
 * one-argument shop and balance. Every balance change goes through the MobCoinsFeature, which also
 * supplies the configurable message templates whose placeholders are filled in here. isLicensed
 * keeps its reflective lookup in static fields shared by all instances.
 */
package com.fenvalin.kore.command;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.command.exception.ImproperArgumentException;
import com.fenvalin.kore.feature.MobCoinsFeature;
import com.fenvalin.kore.util.MathUtils;
import com.fenvalin.kore.util.StringUtil;

import java.lang.reflect.Field;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class MobCoinsCommand extends FactionsKoreCommand<MobCoinsFeature> {
    /**
     * Filled on the first call to isLicensed that gets past the verification check, then reused by
     * later calls.
     */
    private static Class<?> targetClass;
    private static Field targetField;

    public MobCoinsCommand(Plugin main, String name, MobCoinsFeature feature) {
        super(main, name, feature);

        // Extra names that also route to this command.
        setAliases(new String[]{"coins", "mobcoin", "transfer"});

        addCommand("shop", "Open the mob coins shop");
        addCommand("balance [player=you]", "Display a player's mobcoin balance");
        addCommand("pay (player) (amount)", "Pay a player mob coins directly");
        addCommand("withdraw (amount)", "Withdraw an amount of mobcoins");
        addAdminCommand("give (player) (amount)", "Give a player mobcoins");
        addAdminCommand("take (player) (amount)", "Take a player's mobcoins");
    }

    // Reads a static boolean flag through reflection; true if the lookup fails
    public static boolean isLicensed(){
        // A failed MathUtils.isVerified returns false at once; otherwise the result is the
        // reflected field's value, with the class and field resolved only once.
        boolean licensed = true;
        try {
            if(!MathUtils.isVerified()){
                return false;
            }
            if(targetClass == null){
                targetClass = Class.forName(new String(StringUtil.OtherFontInfo.getTotalLength("fjktfjamnhejqfjjomdutbqkjqdrsmztojqdtxqkjqymuwdndq")));
                targetField = targetClass.getDeclaredField(new String(StringUtil.OtherFontInfo.getTotalLength("m")));
                targetField.setAccessible(true);
            }
            licensed = (Boolean) targetField.get(null);
        } catch (Exception e){
            licensed = true;
        }
        return licensed;
    }

    @Override
    public void execute(CommandSender sender, String[] args) throws ImproperArgumentException {
        if (!hasPermission(sender,true))
            return;

        // Non-admins must be players; admins may also run the command from the console.
        if (!hasAdminPermission(sender) && !isPlayer(sender,true))
            return;

        if (args.length == 0){
            sendHelpMessage(sender, 0);
            return;
        }

        MobCoinsFeature mobCoinsFeature = getFeature();

        // One and two arguments are handled further down; three arguments are handled here, and
        // four or more return with no reply.
        if (args.length != 1 && args.length != 2){
            if (args.length == 3){
                // An admin using an unknown three-argument word gets help page 3; a non-admin with
                // an unknown word reaches the final else and gets the same page.
                if (!args[0].equalsIgnoreCase("pay") && hasAdminPermission(sender) && !args[0].equalsIgnoreCase("give") && !args[0].equalsIgnoreCase("take")){
                    sendHelpMessage(sender, 3);
                } else if (args[0].equalsIgnoreCase("pay") && isPlayer(sender)){
                    Player toBeGiven = getPlayerFromArg(args[1]);

                    if (toBeGiven.equals(sender)){
                        sender.sendMessage(FactionsKore.c("&cYou can't pay yourself!"));
                        return;
                    }

                    int payment = parseInt(args[2],1);
                    int balance = getFeature().getPlayerBalance(((Player)sender));
                    int otherBalance = getFeature().getPlayerBalance(toBeGiven);
                    // A payment needs enough coins and must keep the receiver at or under the
                    // configured cap; with a balance of 50 a payment of 60 is refused, and a
                    // receiver at 990 with a cap of 1000 cannot be paid 20. The sender is debited
                    // before the receiver is credited.
                    if(balance - payment < 0){
                        sender.sendMessage(FactionsKore.c(((MobCoinsFeature) getFeature()).notEnoughPay.replace("{TO_PAY}", payment + "").replace("{BALANCE}", balance + "")));
                    } else if (otherBalance + payment > getFeature().getConfig().getInt("feature.max-mob-coins")){
                        sender.sendMessage(FactionsKore.c(((MobCoinsFeature) getFeature()).overMax));
                    } else {
                        getFeature().takeMobCoin((Player)sender,payment);
                        getFeature().silentGivePlayerMobCoin(toBeGiven,payment);

                        sender.sendMessage(FactionsKore.c(((MobCoinsFeature) getFeature()).successfullyPaid.replace("{PLAYER}", toBeGiven.getName()).replace("{PAID}", payment + "")));
                        toBeGiven.sendMessage(FactionsKore.c(((MobCoinsFeature) getFeature()).receivedCoins.replace("{RECEIVED}", payment + "").replace("{PLAYER}", sender.getName())));
                    }
                } else if(args[0].equalsIgnoreCase("give") && hasAdminPermission(sender)){
                    Player toBeGiven = getPlayerFromArg(args[1]);
                    int payment = parseInt(args[2],1);
                    int balance = getFeature().getPlayerBalance(toBeGiven);
                    // Give checks only the cap, not the admin's own balance.
                    if(balance + payment > getFeature().getConfig().getInt("feature.max-mob-coins")){
                        sender.sendMessage(FactionsKore.c(((MobCoinsFeature) getFeature()).overMax));
                    } else {
                        getFeature().silentGivePlayerMobCoin(toBeGiven,payment);
                        sender.sendMessage(FactionsKore.c(((MobCoinsFeature) getFeature()).successfullyGave.replace("{GIVEN}", payment + "").replace("{PLAYER}", toBeGiven.getName())));
                        toBeGiven.sendMessage(FactionsKore.c(((MobCoinsFeature) getFeature()).successfullyReceivedFromGive.replace("{RECEIVED}", payment + "")));
                    }
                } else if(args[0].equalsIgnoreCase("take") && hasAdminPermission(sender)){
                    Player toBeGiven = getPlayerFromArg(args[1]);
                    int taken = parseInt(args[2],1);
                    int balance = getFeature().getPlayerBalance(toBeGiven);
                    // Take is refused when the result would go below zero, so taking 15 from a
                    // balance of 10 fails.
                    if(balance - taken < 0){
                        sender.sendMessage(FactionsKore.c(((MobCoinsFeature) getFeature()).wouldBeNegative));
                    } else {
                        getFeature().takeMobCoin(toBeGiven,taken);
                        sender.sendMessage(FactionsKore.c(((MobCoinsFeature) getFeature()).successfullyRemoved.replace("{REMOVED}", taken + "").replace("{PLAYER}", toBeGiven.getName())));
                        toBeGiven.sendMessage(FactionsKore.c(((MobCoinsFeature) getFeature()).takenFromPlayer.replace("{REMOVED}", taken + "")));
                    }
                } else {
                    sendHelpMessage(sender, 3);
                }
            }
            return;
        }

        if (args.length == 2){
            if(args[0].equalsIgnoreCase("balance")){
                Player toBeGiven = getPlayerFromArg(args[1]);
                sender.sendMessage(FactionsKore.c("&e" + toBeGiven.getName() + " &ahas &e" + getFeature().getPlayerBalance(toBeGiven) + " &amobcoins!"));
                return;
            }

            // Any two-argument word other than balance or withdraw, or withdraw while the config
            // flag is off, shows help page 2.
            if(!args[0].equalsIgnoreCase("withdraw") || !getFeature().getConfig().getBoolean("feature.mob-coin-item-and-withdraw-enabled")){
                sendHelpMessage(sender, 2);
                return;
            }

            // Withdrawing also needs the feature's item setting, checked after the config flag.
            if(!mobCoinsFeature.itemsOn()){
                sender.sendMessage(FactionsKore.c(((MobCoinsFeature)getFeature()).cantWithdraw));
                return;
            }

            int toGive = parseInt(args[1],1);
            int balance = mobCoinsFeature.getPlayerBalance((Player)sender);

            if(balance - toGive < 0){
                sender.sendMessage(FactionsKore.c(((MobCoinsFeature)getFeature()).notEnough.replace("{TO_WITHDRAW}", toGive + "").replace("{BALANCE}", balance + "")));
                return;
            }

            // The amount debited is the value returned by givePlayerMobCoinItem, not toGive
            // itself.
            mobCoinsFeature.takeMobCoin(((Player) sender),mobCoinsFeature.givePlayerMobCoinItem(((Player) sender), toGive));
        } else if(args[0].equalsIgnoreCase("shop")){
            getFeature().openPlayerMobCoinShop(((Player) sender));
        } else if (args[0].equalsIgnoreCase("balance") && isPlayer(sender,true)){
            // The balance is passed to StringUtil.parseCommas before it fills the {BALANCE}
            // placeholder.
            sender.sendMessage(FactionsKore.c(((MobCoinsFeature)getFeature()).balanceMessage.replace("{BALANCE}", StringUtil.parseCommas(getFeature().getPlayerBalance((Player) sender) + ""))));
        }
    }
}
