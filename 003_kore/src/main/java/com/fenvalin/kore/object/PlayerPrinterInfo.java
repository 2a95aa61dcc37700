/*
 * Tracks one player's printer-mode session: the inventory, armor and creative flag taken when it
 * starts, plus what the player has placed and paid for. placeBlock charges the player through the
 * economy for each block and records it. The price is either passed in or looked up once per
 * material and cached. finalExit then reads the same maps from an asynchronous task to send a
 * summary. The two maps it shares with placeBlock, printedBlocks and cachedPrices, are
 * ConcurrentHashMaps.
 */
package com.fenvalin.kore.object;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.feature.PrinterFeature;
import com.fenvalin.kore.util.StringUtil;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.brcdev.shopgui.ShopGuiPlusApi;
import net.md_5.bungee.api.ChatColor;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Represents the player's printer mode info
 */
public class PlayerPrinterInfo {
    private UUID playerUUID;
    private Player player;
    private BigDecimal moneySpent = BigDecimal.ZERO;
    private int blocksPlaced = 0, secondsPrinting;
    /**
     * Materials refused once stay refused for the session, so placeBlock never looks up their
     * price again.
     */
    private Set<MaterialInfo> deniedPlacements;
    private Set<Location> placedBlocks;
    private ItemStack[] inventory, armor;
    /**
     * Number of blocks placed per material; finalExit ranks materials by these counts.
     */
    private Map<MaterialInfo, Integer> printedBlocks;
    /**
     * Per-unit price last charged for each material, reused by placeBlock and by the finalExit
     * summary.
     */
    private Map<MaterialInfo, Double> cachedPrices;
    private boolean wasCreative;
    /**
     * Once the balance is at or below this value after a placement, placeBlock disables printer
     * mode.
     */
    private double exitThreshold;
    private PrinterFeature printerFeature;

    public boolean isDenied(MaterialInfo i) {
        return deniedPlacements.contains(i);
    }
    
    public void addDenied(MaterialInfo i) {
        deniedPlacements.add(i);
    }

    public ItemStack[] getArmor() {
        return armor;
    }

    public ItemStack[] getInventory() {
        return inventory;
    }

    public boolean isWasCreative() {
        return wasCreative;
    }
    
    public void addCachedPrice(MaterialInfo info, Double d) {
        cachedPrices.put(info, d);
    }
    
    public Map<MaterialInfo, Double> getCachedPrices() {
        return cachedPrices;
    }
    
    public Map<MaterialInfo, Integer> getPrintedBlocks() {
        return printedBlocks;
    }
    
    public Set<Location> getPlacedBlocks() {
        return placedBlocks;
    }

    public Player getPlayer() {
        return player;
    }

    public BigDecimal getMoneySpent() {
        return moneySpent;
    }

    public int getBlocksPlaced() {
        return blocksPlaced;
    }

    public int getSecondsPrinting() {
        return secondsPrinting;
    }

    public UUID getPlayerUUID() {
        return playerUUID;
    }
    
    public void setBlocksPlaced(int blocksPlaced) {
        this.blocksPlaced = blocksPlaced;
    }
    
    public void setSecondsPrinting(int secondsPrinting) {
        this.secondsPrinting = secondsPrinting;
    }
    
    public void setMoneySpent(BigDecimal moneySpent) {
        this.moneySpent = moneySpent;
    }

    public PlayerPrinterInfo(Player player, boolean wasCreative, double exitThreshold, PrinterFeature printerFeature) {
        this.playerUUID = player.getUniqueId();
        this.player = player;
        this.exitThreshold = exitThreshold;
        this.secondsPrinting = 0;
        this.wasCreative = wasCreative;
        // Inventory and armor are read at construction time, so this object must be created before
        // printer mode changes the player's items.
        this.inventory = player.getInventory().getContents();
        this.armor = player.getInventory().getArmorContents();
        this.printerFeature = printerFeature;
        this.deniedPlacements = new HashSet<>();
        this.placedBlocks = new HashSet<>();
        this.printedBlocks = new ConcurrentHashMap<>();
        this.cachedPrices = new ConcurrentHashMap<>();
    }

    /**
     * Sends the summary from an async task; it sends nothing when no block was recorded.
     */
    public void finalExit() {
        new BukkitRunnable() {
            @Override
            public void run() {
                if (printedBlocks.size() == 0)
                    return;

                player.sendMessage(FactionsKore.c("&aTime spent in printer: &e" +
                        StringUtil.timeFormatted(secondsPrinting, true)));
                player.sendMessage(FactionsKore.c("&aMoney spent in printer: &a$" +
                       StringUtil.parseCommas(moneySpent.toString())));
                player.sendMessage(FactionsKore.c("&aTop &e" + Math.min(printedBlocks.size(), 10) + " &ablocks placed."));

                int i = 0;
                // Only the first ten entries of the map returned by sortByValues are listed.
                Map<MaterialInfo, Integer> sorted = FactionsKore.sortByValues(printedBlocks);
                for (MaterialInfo s : sorted.keySet()) {
                    if (i >= 10)
                        break;

                    Integer amt = sorted.get(s);
                    // placeBlock caches a price before counting a block, so each counted material
                    // has one here. The line total is that price times the count, e.g. 5 blocks at
                    // 2.0 show as 10.0 ($2.0), using the latest price cached for that material.
                    Double price = cachedPrices.get(s);
                    player.sendMessage(FactionsKore.c("&e" + s.material.toString().toLowerCase() +
                            (s.materialData != 0 ? ":" + s.materialData : "") + " &7- " + amt + " &7- &a$" + StringUtil.parseCommas(price * amt + "") + " &7($" + price + ")"));
                    i++;
                }

            }
        }.runTaskAsynchronously(FactionsKore.get());
    }

    /**
     * Returns true only if the player was charged and the block recorded. A price of -1 means look
     * it up; any other value is charged as given.
     */
    public boolean placeBlock(Block block, ItemStack stack, double p) {
        MaterialInfo info = MaterialInfo.fromStack(stack);
        if (deniedPlacements.contains(info)) {
            player.sendMessage(ChatColor.RED + "That block isn't placeable in printer mode!");
            return false;
        }
        
        //Get the item price
        double price = p;
        // Lookup order is the session cache first, then the shop's buy price for the stack.
        if (p == -1) {
            if (cachedPrices.containsKey(info))
                price = cachedPrices.get(info);
            else {
                price = ShopGuiPlusApi.getItemStackPriceBuy(stack);
            }
            
            // The shop answers -1 for an item it doesn't sell, so the material is denied for the
            // rest of the session.
            if (price == -1) {
                player.sendMessage(ChatColor.RED + "That block isn't placeable in printer mode!");
                deniedPlacements.add(info);
                return false;
            }
        }
        
        // An explicit price also overwrites the cache, so later lookups and the summary use it.
        cachedPrices.put(info, price);
        
        //Check for price
        if (!FactionsKore.getEconomy().has(player, price)) {
            player.sendMessage(FactionsKore.c("&cYou don't have enough money to place that block!"));
            return false;
        }
        
        final double finalPrice = price;
        // The money is withdrawn only after the balance check passes and before the placement is
        // recorded.
        FactionsKore.getEconomy().withdrawPlayer(player, finalPrice);

        //Record the placement
        printedBlocks.put(info, printedBlocks.getOrDefault(info, 0) + 1);
        moneySpent = moneySpent.add(BigDecimal.valueOf(finalPrice));
        blocksPlaced += 1;

        placedBlocks.add(block.getLocation());

        //Handle forced exit
        if (FactionsKore.getEconomy().getBalance(player) <= exitThreshold) {
            player.sendMessage(FactionsKore.c("&cYou were forcefully kicked out of printer mode because your balance dipped below $" + exitThreshold + "!"));
            printerFeature.printerDisable(player);
        }
        
        return true;
    }
    
    /**
     * Map key made from a material and its data byte; two stacks of the same type with different
     * data count as separate entries.
     */
    public static class MaterialInfo {
        private byte materialData;
        private Material material;

        public MaterialInfo(byte data, Material material) {
            this.material = material;
            this.materialData = data;
        }

        public static MaterialInfo fromStack(ItemStack stack) {
            // The stack's durability, narrowed to a byte, is used as the data value.
            return new MaterialInfo((byte) stack.getDurability(), stack.getType());
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            MaterialInfo that = (MaterialInfo) o;
            return materialData == that.materialData &&
                    material == that.material;
        }

        @Override
        public int hashCode() {
            return Objects.hash(materialData, material);
        }
    }
}
