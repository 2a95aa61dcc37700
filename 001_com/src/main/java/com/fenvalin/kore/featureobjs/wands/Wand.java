package com.fenvalin.kore.featureobjs.wands;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.NMS;
import com.fenvalin.kore.config.Config;
import com.fenvalin.kore.event.collectors.PlayerCollectorSellEvent;
import com.fenvalin.kore.feature.Feature;
import com.fenvalin.kore.feature.WandsFeature;
import com.fenvalin.kore.object.CollectionBeacon;
import com.fenvalin.kore.util.ItemBuilder;
import com.fenvalin.kore.util.ItemUtils;
import com.fenvalin.kore.util.PlayerUtil;
import com.fenvalin.kore.util.StringUtil;
import com.fenvalin.kore.util.XMaterial;
import com.fenvalin.nms.struct.Position;
import com.fenvalin.nms.tileentities.NMSTileEntity;
import com.fenvalin.nms.tileentities.NMSTileEntityBeacon;
import com.fenvalin.nms.tileentities.NMSTileEntityContainer;
import com.google.common.collect.Sets;

import de.tr7zw.kore.nbtapi.NBTItem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class Wand {
	static WandsFeature wandsFeature;
	
	private final String id;
	
	private final ItemBuilder itemBuilder;
	
	private final Capabilities capabilities;
	
	private Wand(String id, ItemBuilder itemBuilder, Capabilities capabilities) {
		if (wandsFeature == null)
			wandsFeature = (WandsFeature) FactionsKore.get().getFeature("wands");
		
		this.id = id;
		this.itemBuilder = itemBuilder;
		this.capabilities = capabilities;
	}
	
	/**
	 * Builds a new instance of this wand, with the remaining amount of uses.
	 *
	 * @param uses the uses left.
	 * @return the stack
	 */
	public ItemStack buildNewWand(int uses) {
		ItemStack original = itemBuilder.placeholderMap("USES", uses != -1 ? StringUtil.parseCommas(uses) : wandsFeature.getInfiniteUsesFormat()).getStack();
		NBTItem nbtItem = new NBTItem(original);
		
		nbtItem.setInteger("kore.wands.uses", uses);
		// A random id keeps wands from stacking.
		nbtItem.setString("kore.wands.unstackable", UUID.randomUUID().toString());
		
		return nbtItem.getItem();
	}
	
	/**
	 * Works the wand at the given location.
	 *
	 * @param player the player
	 * @param location to sell containers at
	 * @return the wrapped result
	 */
	public WrappedResult workAtLocation(Player player, Location location) {
		SellContext context = SellContext.wrap(player, this, location);
		
		WrappedResult result = null;
		//Try every allowed container the wand wants to be able to sell to until it works.
		for (Capabilities.ContainerType type : getCapabilities().getAllowedContainers()) {
			if (type.test(context)) {
				result = type.sell(context);
				// We found a type to sell to, break and we'll just return the result.
				break;
			}
		}
		
		// Didn't work! Just return an empty wrapped result.
		if (result == null) {
			return new WrappedResult();
		}
		
		return result;
	}
	
	/**
	 * The capabilities of a wand, loaded from the config keys
	 * multiplier, from, effects, sell-tnt and affect-items-with-meta.
	 * An empty effects list affects all materials.
	 */
	public static class Capabilities {
		// The type of container
		public enum ContainerType {
			// Sells the contents of a container the seller can build at.
			CONTAINER(context -> {
				Block block = context.getLocation().getBlock();
				NMSTileEntity nmsTileEntity = NMS.getTheNMS().getWorld(block.getWorld()).getTileEntity(new Position(block));
				
				return nmsTileEntity instanceof NMSTileEntityContainer && !(nmsTileEntity instanceof NMSTileEntityBeacon)
						&& PlayerUtil.canPlayerBuildThere(context.getSeller(), context.getLocation());
			}, context -> {
				NMSTileEntityContainer container = (NMSTileEntityContainer) NMS.getTheNMS().getWorld(context.getLocation().getWorld()).getTileEntity(new Position(context.getLocation()));
				WrappedResult wrappedResult = new WrappedResult();
				
				boolean hasFaction = FactionsKore.getIntegration().hasFaction(context.getSeller());
				String factionID = FactionsKore.getIntegration().getPlayerFactionId(context.getSeller());
				for (int i = 0; i < container.getInventory().getSize(); i++) {
					ItemStack at = container.getInventory().getItem(i);
					if (ItemUtils.isAirOrNull(at)) continue;
					if (!context.getWand().getCapabilities().isAffectItemsWithMeta() && at.hasItemMeta()) continue;
					
					Material type = at.getType();
					
					if (!context.getWand().getCapabilities().getEffects().isEmpty() && !context.getWand().getCapabilities().getEffects().contains(type)) {
						continue;
					}
					
					int stackSize = at.getAmount();
					//If the type of material is TNT, and we should sell TNT to the faction, do that.
					if (type == XMaterial.TNT.parseMaterial() && !context.getWand().getCapabilities().isSellTNT() && hasFaction) {
						//Add the TNT
						int totalAdded = (int) FactionsKore.getIntegration().addTnT(factionID, stackSize);
						
						//If we didn't add any TNT... just skip over it.
						if (totalAdded == 0) continue;
						
						wrappedResult.incrementWorkedItems();
						
						wrappedResult.addTotalDeposited(totalAdded);

						int finalSize = stackSize - totalAdded;
						//If we sold less than we wanted too, then just decrease the amount of the total added.
						if (totalAdded != stackSize) {
							at.setAmount(finalSize);
							container.getInventory().setItem(i, at);
						} else {
							container.getInventory().setItem(i, null);
						}

						continue;
					}

					//Else just do the normal
					double sellAmount = FactionsKore.get().getShopProvider().getItemStackSellPrice(at);
					//If the sell price is 0 then it's not sellable.
					if (sellAmount <= 0D) {
						continue;
					}
					
					wrappedResult.incrementWorkedItems();
					
					wrappedResult.addTotalSold(sellAmount);
					
					//Wipe this stack.
					container.getInventory().setItem(i, null);
				}
				
				return wrappedResult;
			}),
			// Sells from the collection beacon at the location, looked up through the collectors feature.
			COLLECTOR(new Predicate<SellContext>() {
				private Method method;
				
				@Override
				public boolean test(SellContext context) {
					Feature collectors = FactionsKore.get().getFeature("collectors");
					if (collectors == null) return false;
					if (!collectors.isOn()) return false;
					
					try {
						if (method == null) {
							method = collectors.getClass().getMethod("getCollectionBeacon", Location.class);
						}
						
						CollectionBeacon beacon = (CollectionBeacon) method.invoke(collectors, context.getLocation());
						if (beacon == null) {
							return false;
						}
						
						String playerFactionId = FactionsKore.getIntegration().getPlayerFactionId(context.getSeller());
						return beacon.getId().equals(playerFactionId) || FactionsKore.getIntegration().isBypassing(context.getSeller());
					} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException exc) {
						Bukkit.getLogger().info(String.format("[%s] - Couldn't use the COLLECTOR capability for wands! (Are you on the right version of stacker?)", FactionsKore.get().getName()));
						return false;
					}
				}
			}, new Function<SellContext, WrappedResult>() {
				private Method method;
				
				@Override
				public WrappedResult apply(SellContext context) {
					WrappedResult wrappedResult = new WrappedResult();
					
					boolean hasFaction = FactionsKore.getIntegration().hasFaction(context.getSeller());
					String factionID = FactionsKore.getIntegration().getPlayerFactionId(context.getSeller());
					Feature collectors = FactionsKore.get().getFeature("collectors");
					
					CollectionBeacon collectionBeacon = null;
					
					try {
						if (method == null) {
							method = collectors.getClass().getMethod("getCollectionBeacon", Location.class);
						}

						collectionBeacon = (CollectionBeacon) method.invoke(collectors, context.getLocation());
					} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException exc) {
						Bukkit.getLogger().info(String.format("[%s] - Couldn't use the COLLECTOR capability for wands! (Are you on the right version of stacker?)", FactionsKore.get().getName()));
						return wrappedResult;
					}

					
					double extraMulti = collectionBeacon.getOutpostBoost();
					
					double totalAmount = 0D;
					for (Map.Entry<Material, Integer> entry : collectionBeacon.getAmounts().entrySet()) {
						ItemStack at = new ItemStack(entry.getKey(), entry.getValue());
						Material type = at.getType();
						
						if (!context.getWand().getCapabilities().getEffects().isEmpty() && !context.getWand().getCapabilities().getEffects().contains(type)) {
							continue;
						}
						
						int stackSize = at.getAmount();
						//If the type of material is TNT, and we should sell TNT to the faction, do that.
						if (type == XMaterial.TNT.parseMaterial() && !context.getWand().getCapabilities().isSellTNT() && hasFaction) {
							//Add the TNT
							int totalAdded = (int) FactionsKore.getIntegration().addTnT(factionID, stackSize);
							
							//If we didn't add any TNT... just skip over it.
							if (totalAdded == 0) continue;
							
							wrappedResult.incrementWorkedItems();
							
							wrappedResult.addTotalDeposited(totalAdded);

							//If we sold less than we wanted too, then just decrease the amount of the total added.
							if (totalAdded != stackSize) {
								collectionBeacon.getAmounts().replace(entry.getKey(), entry.getValue() - totalAdded);
							} else {
								collectionBeacon.getAmounts().replace(entry.getKey(), 0);
							}

							continue;
						}
						
						//Else just do the normal
						double sellAmount = FactionsKore.get().getShopProvider().getItemStackSellPrice(at) * extraMulti;
						//If the sell price is 0 then it's not sellable.
						if (sellAmount <= 0D) {
							continue;
						}
						
						wrappedResult.incrementWorkedItems();
						
						wrappedResult.addTotalSold(sellAmount);
						
						//Wipe this stack.
						collectionBeacon.getAmounts().replace(entry.getKey(), 0);
						
						//Increase the total amount
						totalAmount += sellAmount;
					}
					
					PlayerCollectorSellEvent sellEvent = new PlayerCollectorSellEvent(collectionBeacon, context.getSeller(), totalAmount);
					sellEvent.callEvent();
					
					collectionBeacon.updateHologram();
					
					return wrappedResult;
				}
			});
			
			private Predicate<SellContext> predicate;
			private Function<SellContext, WrappedResult> sellFunction;
			
			public boolean test(SellContext context) {
				return predicate.test(context);
			}
			
			public WrappedResult sell(SellContext context) {
				return sellFunction.apply(context);
			}
			
			ContainerType(final Predicate<SellContext> predicate, final Function<SellContext, WrappedResult> sellFunction) {
				this.predicate = predicate;
				this.sellFunction = sellFunction;
			}
		}
		
		private final double multiplier;
		private final Set<ContainerType> allowedContainers;
		private final Set<Material> effects;
		private final boolean sellTNT, affectItemsWithMeta;
		
		private Capabilities(double multiplier, Set<ContainerType> allowedContainers, Set<Material> effects, boolean sellTNT, boolean affectItemsWithMeta) {
			this.multiplier = multiplier;
			this.allowedContainers = allowedContainers;
			this.effects = effects;
			this.sellTNT = sellTNT;
			this.affectItemsWithMeta = affectItemsWithMeta;
		}
		
		public static Capabilities loadFromConfig(Config config, String path) {
			double multiplier;
			if (config.contains(path + ".multiplier")) {
				multiplier = config.getDouble(path + ".multiplier");
			} else {
				multiplier = 1D;
			}
			
			Set<ContainerType> allowedContainers = Sets.newHashSet();
			Set<Material> effects = Sets.newHashSet();
			
			for (String cntrStr : config.getStringList(path + ".from")) {
				allowedContainers.add(ContainerType.valueOf(cntrStr.toUpperCase(Locale.ROOT)));
			}
			
			for (String mtrlStr : config.getStringList(path + ".effects")) {
				effects.add(XMaterial.matchXMaterial(mtrlStr.toUpperCase(Locale.ROOT)).get().parseMaterial());
			}
			
			boolean sellTNT = config.getBoolean(path + ".sell-tnt");
			boolean affectItemsWithMeta = config.getBoolean(path + ".affect-items-with-meta");
			
			return new Capabilities(multiplier, allowedContainers, effects, sellTNT, affectItemsWithMeta);
		}

		public double getMultiplier() {
			return multiplier;
		}

		public Set<ContainerType> getAllowedContainers() {
			return allowedContainers;
		}

		public Set<Material> getEffects() {
			return effects;
		}

		public boolean isSellTNT() {
			return sellTNT;
		}

		public boolean isAffectItemsWithMeta() {
			return affectItemsWithMeta;
		}
	}
	
	public static Wand loadFromConfig(Config config, String id) {
		String path = "feature.wands." + id;
		ItemBuilder itemBuilder = new ItemBuilder(path, config);
		
		ItemStack stack = itemBuilder.getStack();
		NBTItem nbtItem = new NBTItem(stack);
		nbtItem.setString("kore.wands.type", id);
		itemBuilder.setNBTItem(nbtItem);
		
		Capabilities capabilities = Capabilities.loadFromConfig(config, path + ".capabilities");
		
		return new Wand(id, itemBuilder, capabilities);
	}

	public String getId() {
		return id;
	}

	public ItemBuilder getItemBuilder() {
		return itemBuilder;
	}

	public Capabilities getCapabilities() {
		return capabilities;
	}
}
