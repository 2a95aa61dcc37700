package com.fenvalin.kore.object;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.event.PlayerPrinterChargeEvent;
import com.fenvalin.kore.feature.PrinterFeature;
import com.fenvalin.kore.util.CapitalUtil;
import com.fenvalin.kore.util.MaterialInfo;
import com.fenvalin.kore.util.StringUtil;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Data;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/**
 * Class to store a player's printer session information
 */
public class PlayerPrinterInfo {
    @Data
    public static class BlockRecord implements Comparable<BlockRecord> {
        private int printed;
        private double paid;

        @Override
        public int compareTo(@NotNull PlayerPrinterInfo.BlockRecord o) {
            return Integer.compare(this.printed, o.printed);
        }
    }

    /**
     * Printing type enum
     */
    public enum PrintingType {
        CANNON,
        CANE,
        OTHER
    }

    private double moneyBuffer = 0;

    private UUID playerUUID;
    private Player player;
    private int blocksPlaced;
    private int secondsPrinting;
    private BigDecimal moneySpent;
    private Map<MaterialInfo, Double> cachedPrices;
    private Map<MaterialInfo, BlockRecord> printedBlocks;
    private Set<MaterialInfo> deniedPlacements;
    private Set<Location> placedBlocks;
    private double exitThreshold;
    private ItemStack[] inventory;
    private ItemStack[] armor;
    private boolean wasCreative;
    private PrinterFeature printerFeature;

    public PlayerPrinterInfo(Player player, boolean wasCreative, double threshold, PrinterFeature feature) {
        blocksPlaced = 0;
        moneySpent = BigDecimal.ZERO;
        playerUUID = player.getUniqueId();
        this.player = player;
        exitThreshold = threshold;
        secondsPrinting = 0;
        this.wasCreative = wasCreative;

        inventory = player.getInventory().getContents();
        armor = player.getInventory().getArmorContents();

        printerFeature = feature;

        deniedPlacements = new HashSet<>();
        placedBlocks = new HashSet<>();
        printedBlocks = new ConcurrentHashMap<>();
        cachedPrices = new ConcurrentHashMap<>();
    }

    /**
     * @return if placements of the material are denied
     */
    public boolean isDenied(MaterialInfo materialInfo){
        return deniedPlacements.contains(materialInfo);
    }

    public void addDenied(MaterialInfo materialInfo){
        deniedPlacements.add(materialInfo);
    }

    /**
     * @return the armor
     */
    public ItemStack[] getArmor() {
        return armor;
    }

    /**
     * @return the inventory
     */
    public ItemStack[] getInventory() {
        return inventory;
    }

    /**
     * @return whether the player was in creative
     */
    public boolean isWasCreative() {
        return wasCreative;
    }

    /**
     * Adds a price to the price cache
     * @param materialInfo the material
     * @param dub the price
     */
    public void addCachedPrice(MaterialInfo materialInfo, Double dub){
        cachedPrices.put(materialInfo, dub);
    }

    /**
     * Gets prices cached for this user
     */
    public Map<MaterialInfo, Double> getCachedPrices() {
        return cachedPrices;
    }

    /**
     * @return the printedBlocks
     */
    public Map<MaterialInfo, BlockRecord> getPrintedBlocks() {
        return printedBlocks;
    }

    /**
     * @return the placedBlocks
     */
    public Set<Location> getPlacedBlocks() {
        return placedBlocks;
    }

    /**
     * @return the player
     */
    public Player getPlayer() {
        return player;
    }

    /**
     * Gets money spent tally
     */
    public BigDecimal getMoneySpent() {
        return moneySpent;
    }

    /**
     * Get blocks placed tally
     */
    public int getBlocksPlaced() {
        return blocksPlaced;
    }

    /**
     * Gets seconds printing
     */
    public int getSecondsPrinting() {
        return secondsPrinting;
    }

    /**
     * Gets player UUID
     */
    public UUID getPlayerUUID() {
        return playerUUID;
    }

    /**
     * Sets blocks placed tally
     */
    public void setBlocksPlaced(int i) {
        blocksPlaced = i;
    }

    /**
     * Sets seconds printing
     */
    public void setSecondsPrinting(int i) {
        secondsPrinting = i;
    }

    /**
     * Sets money spent tally
     */
    public void setMoneySpent(BigDecimal coins) {
        moneySpent = coins;
    }

    /**
     * Resolves the player's printing type
     * @return the player printing type
     */
    public PrintingType resolveType(){
        int redstone = printedBlocks.getOrDefault(new MaterialInfo((byte) 0, Material.REDSTONE), new BlockRecord()).printed;
        int dispensers = printedBlocks.getOrDefault(new MaterialInfo((byte) 0, Material.DISPENSER), new BlockRecord()).printed;
        int cane = printedBlocks.getOrDefault(new MaterialInfo((byte) 0, Material.SUGAR_CANE), new BlockRecord()).printed;

        if (redstone < 50 && cane < 50){
            return PrintingType.OTHER;
        } else {
            if (redstone > cane && dispensers > cane){
                return PrintingType.CANNON;
            } else {
                return PrintingType.CANE;
            }
        }
    }

    /**
     * Refunds the remaining money buffer and prints the top 10 placed blocks.
     */
    public void finalExit() {
        if (moneyBuffer > 0){
            FactionsKore.getEconomy().depositPlayer(player, moneyBuffer);
        }

        if (printedBlocks.size() == 0) {
            return;
        }

        for (String string : printerFeature.exitPrinterMessages) {
            printerFeature.msg(player, string,
                    "TIME", StringUtil.timeFormatted(secondsPrinting, true),
                    "MONEY", StringUtil.parseCommas(moneySpent.toString()),
                    "BLOCKS", Math.min(printedBlocks.size(), 10));
        }

        int iterated = 0;

        Map<MaterialInfo, BlockRecord> sorted = FactionsKore.sortByValues(printedBlocks);

        if (printerFeature.exitPrinterFormat.isEmpty()) return;

        for (MaterialInfo materialInfo : sorted.keySet()) {
            if (iterated >= 10)
                break;

            BlockRecord record = sorted.get(materialInfo);

            if (record.getPaid() <= 0)
                continue;

            printerFeature.msg(player,
                    printerFeature.exitPrinterFormat + (materialInfo.getMaterialData() != 0 ? ":" + materialInfo.getMaterialData() : ""),
                    "MATERIAL", CapitalUtil.capitalize(materialInfo.getMaterial().toString()),
                    "DATA", materialInfo.getMaterial(),
                    "TOTAL_PLACED", StringUtil.parseCommas(record.getPrinted()),
                    "TOTAL_SPENT", StringUtil.parseCommas(record.getPaid()));
            iterated++;
        }
    }

    /**
     * Places a block, tallying the block data to the player
     * @param block the block that was placed
     * @param blockData the blockData (used for the price cache)
     * @param priceOverride override for price finding.
     * @return if the player was able to place a block
     */
    public boolean placeBlock(Block block, ItemStack blockData, double priceOverride){
        MaterialInfo materialInfo = MaterialInfo.fromStack(blockData);

        if (deniedPlacements.contains(materialInfo)){
            printerFeature.msg(player, printerFeature.getBlockIsntPlaceable());
            return false;
        }

        double price;
        if (priceOverride == -1){
            if (cachedPrices.containsKey(materialInfo)){
                price = cachedPrices.get(materialInfo);
            } else {
                price = FactionsKore.get().getShopProvider().getItemStackBuyPrice(blockData);
            }

            if (price == -1){
                printerFeature.msg(player, printerFeature.getBlockIsntPlaceable());
                deniedPlacements.add(materialInfo);
                return false;
            }
        } else {
            price = priceOverride;
        }

        //Cache the price for this block
        cachedPrices.put(materialInfo, price);

        //Fire event for integration with other systems
        PlayerPrinterChargeEvent event = new PlayerPrinterChargeEvent(player, block, price);
        Bukkit.getPluginManager().callEvent(event);

        if (event.isCancelled()){
            return false;
        }

        boolean moneyTaken = false;
        //Something wasn't cancelled, so check for money
        if (event.getAmountCharged() > 0){
            if (moneyBuffer >= event.getAmountCharged()) {
                moneyBuffer -= event.getAmountCharged();
            } else {
                //If we will preallocate money
                if (printerFeature.getMoneyPreAllocation() > 0){
                    //Check if the player has enough money to continue operating (otherwise we will over charge them)
                    if (!FactionsKore.getEconomy().has(player, printerFeature.getMoneyPreAllocation())){
                        //If not, we won't continue
                        printerFeature.printerDisable(player);
                        printerFeature.msg(player, printerFeature.getNotEnoughMoneyToContinue());
                        return false;
                    } else {
                        //If they have enough, we will pre allocate some money for them
                        moneyBuffer += printerFeature.getMoneyPreAllocation();
                        moneyTaken = true;
                        FactionsKore.getEconomy().withdrawPlayer(player, printerFeature.getMoneyPreAllocation());

                        if (moneyBuffer >= event.getAmountCharged()){
                            //If the player had enough with just the buffer, continue
                            moneyBuffer -= event.getAmountCharged();
                        } else { //Well they didn't have enough even with the buffer: check if they have enough to continue
                            if (!FactionsKore.getEconomy().has(player, event.getAmountCharged())) {
                                printerFeature.msg(player, printerFeature.getNotEnoughMoneyToPlace());
                                return false;
                            }

                            //and if they DID let's take the money.
                            FactionsKore.getEconomy().withdrawPlayer(player, event.getAmountCharged());
                        }
                    }
                } else { //we're not preallocating money and the buffer isn't enough
                    if (!FactionsKore.getEconomy().has(player, event.getAmountCharged())) {
                        printerFeature.msg(player, printerFeature.getNotEnoughMoneyToPlace());
                        return false;
                    } else {
                        moneyTaken = true;
                        FactionsKore.getEconomy().withdrawPlayer(player, event.getAmountCharged());
                    }
                }
            }
        }

        //Tally the block print
        BlockRecord record = printedBlocks.computeIfAbsent(materialInfo, k -> new BlockRecord());
        record.setPrinted(record.getPrinted() + 1);
        record.setPaid(record.getPaid() + event.getAmountCharged());
        moneySpent = moneySpent.add(BigDecimal.valueOf(event.getAmountCharged()));

        //Add the location of the placed block
        blocksPlaced++;
        placedBlocks.add(block.getLocation());

        //If money was taken and it's below the exit threshold, let's kick them out
        if (moneyTaken && exitThreshold > 0 && FactionsKore.getEconomy().getBalance(player) <= exitThreshold){
            //not enough money to continue!
            printerFeature.msg(player, printerFeature.getNotEnoughMoney(), "THRESHOLD", exitThreshold);
            printerFeature.printerDisable(player);
        }
        return true;
    }
}
