/*
 * Holds the state of one outpost region: capture progress, which IDs attack and control it, its
 * reward settings, and the timestamps that drive its cooldowns. The constructor snapshots the
 * starting interval-command counts and the money interval. Callers can then count the live values
 * down and restore them from those snapshots. The capture cooldown is measured from
 * lastChangedOwnersAt, which the timing methods compare against the system clock in milliseconds.
 */
package com.fenvalin.kore.object;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.potion.PotionEffectType;

public class Outpost {

	private double capPercent;
	private String attackingID;
	private String controllingID;
	private String lastControllingID;
	private boolean controlled;

	private String name;
	private OutpostStatus outpostStatus;

	private double sellBoost;
	private boolean preventSellOverBuy;

	private double xpBoost;
	private double spawnerBoost;

	/**
	 * Live money interval, changed through setMoneyInterval; moneyIntMem keeps the value passed to
	 * the constructor so callers can restore it.
	 */
	private int moneyInterval;
	private int moneyIntMem;
	private double moneyGive;

	private Location cornerOne;
	private Location cornerTwo;

	private List<String> potDisabledWorlds;
	private Map<String, Integer> intervalCommands;
	/**
	 * Separate copy of the starting interval-command counts; resetCommand restores single entries
	 * from it.
	 */
	private Map<String, Integer> remember;
	private Map<PotionEffectType, Integer> potionEffects;
	private List<String> onCaptureCommands;

	private long lastCapturedAt = -1;
	/**
	 * Stays -1 until setLastChangedOwnersAt is called, so the capture cooldown cannot be active
	 * before any owner change is recorded.
	 */
	private long lastChangedOwnersAt = -1;
	private long lastAttackBroadcast = -1;

	private int outpostCaptureCooldownSeconds;

	/**
	 * Requires potionEffects to be non-null, since the constructor stores whatever map it is
	 * given.
	 */
	public boolean hasPotionEffects() {
		return !potionEffects.isEmpty();
	}

	public Outpost(String name, double capPercent, String attackingID, String controllingID, String lastControllingID, boolean isControlled,
	               OutpostStatus outpostStatus, int moneyInterval, double moneyGive, double xpBoost, double spawnerBoost, Map<String, Integer> intervalCommands,
	               Map<PotionEffectType, Integer> potionEffects, List<String> potDisabled, Location cornerOne, Location cornerTwo, long lastCapturedAt,
	               double sellBoost, boolean preventSellOverBuy, List<String> onCaptureCommands, int outpostCaptureCooldownSeconds) {
		this.name = name;
		this.onCaptureCommands = onCaptureCommands;
		this.sellBoost = sellBoost;
		this.preventSellOverBuy = preventSellOverBuy;
		this.lastCapturedAt = lastCapturedAt;
		this.capPercent = capPercent;
		this.attackingID = attackingID;
		this.controllingID = controllingID;
		this.lastControllingID = lastControllingID;
		this.potDisabledWorlds = potDisabled;
		this.controlled = isControlled;
		this.outpostStatus = outpostStatus;
		this.potionEffects = potionEffects;

		this.cornerOne = cornerOne;
		this.cornerTwo = cornerTwo;
		this.xpBoost = xpBoost;
		this.spawnerBoost = spawnerBoost;
		this.intervalCommands = intervalCommands;
		// Copying here means later changes to intervalCommands, which is stored as the caller's
		// own map, do not reach the remembered counts; intervalCommands must be non-null for this
		// copy.
		this.remember = new HashMap<String, Integer>(intervalCommands);
		this.moneyGive = moneyGive;
		// Both fields start equal; only moneyInterval has a setter, so moneyIntMem keeps the
		// original value.
		this.moneyIntMem = moneyInterval;
		this.moneyInterval = moneyInterval;
		this.outpostCaptureCooldownSeconds = outpostCaptureCooldownSeconds;
	}

	/**
	 * Map.replace only updates a key that is already present in intervalCommands, so an unknown
	 * command name leaves the map unchanged.
	 */
	public void resetCommand(String string) {
		intervalCommands.replace(string, remember.get(string));
	}

	/**
	 * True while the current time is before lastChangedOwnersAt plus the cooldown in milliseconds;
	 * for example, an owner change at 10,000 with a 30-second cooldown blocks until 40,000.
	 */
	public boolean isOnCaptureCooldown() {
		return lastChangedOwnersAt + (outpostCaptureCooldownSeconds * 1000L) > System.currentTimeMillis();
	}

	/**
	 * The cast applies to the clamped millisecond difference, and integer division then truncates:
	 * 2,500 ms left gives 2, and any time past the end gives 0.
	 */
	public int getRemainingCaptureCooldown() {
		return (int) Math.max(0, (lastChangedOwnersAt + (outpostCaptureCooldownSeconds * 1000L)) - System.currentTimeMillis()) / 1000;
	}

	public double getCapPercent() {
		return capPercent;
	}

	public String getAttackingID() {
		return attackingID;
	}

	public String getControllingID() {
		return controllingID;
	}

	public String getLastControllingID() {
		return lastControllingID;
	}

	public boolean isControlled() {
		return controlled;
	}

	public String getName() {
		return name;
	}

	public OutpostStatus getOutpostStatus() {
		return outpostStatus;
	}

	public double getSellBoost() {
		return sellBoost;
	}

	public boolean isPreventSellOverBuy() {
		return preventSellOverBuy;
	}

	public double getXpBoost() {
		return xpBoost;
	}

	public double getSpawnerBoost() {
		return spawnerBoost;
	}

	public int getMoneyInterval() {
		return moneyInterval;
	}

	/**
	 * Returns the constructor's money interval, for use when the live interval needs resetting.
	 */
	public int getMoneyIntMem() {
		return moneyIntMem;
	}

	public double getMoneyGive() {
		return moneyGive;
	}

	public Location getCornerOne() {
		return cornerOne;
	}

	public Location getCornerTwo() {
		return cornerTwo;
	}

	public List<String> getPotDisabledWorlds() {
		return potDisabledWorlds;
	}

	public Map<String, Integer> getIntervalCommands() {
		return intervalCommands;
	}

	public Map<String, Integer> getRemember() {
		return remember;
	}

	public Map<PotionEffectType, Integer> getPotionEffects() {
		return potionEffects;
	}

	public List<String> getOnCaptureCommands() {
		return onCaptureCommands;
	}

	public long getLastCapturedAt() {
		return lastCapturedAt;
	}

	public long getLastChangedOwnersAt() {
		return lastChangedOwnersAt;
	}

	public long getLastAttackBroadcast() {
		return lastAttackBroadcast;
	}

	public int getOutpostCaptureCooldownSeconds() {
		return outpostCaptureCooldownSeconds;
	}

	public void setCapPercent(double capPercent) {
		this.capPercent = capPercent;
	}

	public void setAttackingID(String attackingID) {
		this.attackingID = attackingID;
	}

	public void setControllingID(String controllingID) {
		this.controllingID = controllingID;
	}

	public void setLastControllingID(String lastControllingID) {
		this.lastControllingID = lastControllingID;
	}

	public void setControlled(boolean controlled) {
		this.controlled = controlled;
	}

	public void setOutpostStatus(OutpostStatus outpostStatus) {
		this.outpostStatus = outpostStatus;
	}

	public void setMoneyInterval(int moneyInterval) {
		this.moneyInterval = moneyInterval;
	}

	public void setCornerOne(Location cornerOne) {
		this.cornerOne = cornerOne;
	}

	public void setCornerTwo(Location cornerTwo) {
		this.cornerTwo = cornerTwo;
	}

	public void setLastCapturedAt(long lastCapturedAt) {
		this.lastCapturedAt = lastCapturedAt;
	}

	/**
	 * Setting this starts a new capture cooldown window, because isOnCaptureCooldown and
	 * getRemainingCaptureCooldown both measure from it.
	 */
	public void setLastChangedOwnersAt(long lastChangedOwnersAt) {
		this.lastChangedOwnersAt = lastChangedOwnersAt;
	}

	public void setLastAttackBroadcast(long lastAttackBroadcast) {
		this.lastAttackBroadcast = lastAttackBroadcast;
	}

	public void setOutpostCaptureCooldownSeconds(int outpostCaptureCooldownSeconds) {
		this.outpostCaptureCooldownSeconds = outpostCaptureCooldownSeconds;
	}
}
