/*
 * Groups a list of item stacks with an expiry tick, an owner UUID and a faction id. The fields are
 * set only in the constructor and read back by getters, with no other logic.
 */
package com.fenvalin.kore.object;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

public class LootCacheObject {
	private List<ItemStack> lootList; 
	private long expiryTick;
	private UUID ownerUUID;
	private String factionID;
	
	public LootCacheObject(List<ItemStack> lootList, long expiryTick, UUID ownerUUID, String factionID) {
		this.lootList = lootList;
		this.expiryTick = expiryTick;
		this.ownerUUID = ownerUUID;
		this.factionID = factionID;
	}

	/**
	 * All four fields take part, so caches with the same items, expiry, owner and faction are
	 * equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		LootCacheObject that = (LootCacheObject) o;
		return expiryTick == that.expiryTick && Objects.equals(lootList, that.lootList) &&
				Objects.equals(ownerUUID, that.ownerUUID) && Objects.equals(factionID, that.factionID);
	}

	@Override
	public int hashCode() {
		return Objects.hash(lootList, expiryTick, ownerUUID, factionID);
	}

	public List<ItemStack> getLootList() {
		return lootList;
	}

	public long getExpiryTick() {
		return expiryTick;
	}

	public UUID getOwnerUUID() {
		return ownerUUID;
	}

	public String getFactionID() {
		return factionID;
	}
}
