/*
 * Accumulates the totals of one wand sell run: the amount sold, the amount deposited and the count
 * of items handled. Each add method changes this instance and returns it, so calls can be chained.
 */
package com.fenvalin.kore.featureobjs.wands;

import lombok.Getter;
import lombok.Setter;

/**
 * The result of a wand sell process
 */
public final class WrappedResult {
	@Getter
	@Setter
	private double totalSold;
	@Getter
	private long totalDeposited;
	@Setter
	private int workedItems;
	
	WrappedResult() { }
	
	public WrappedResult addTotalSold(double add) {
		totalSold += add;
		return this;
	}
	
	public WrappedResult addTotalDeposited(long deposited) {
		totalDeposited += deposited;
		return this;
	}
	
	public WrappedResult addWorkedItems(int worked) {
		workedItems += worked;
		return this;
	}
	
	public WrappedResult incrementWorkedItems() {
		workedItems++;
		return this;
	}
	
	/**
	 * Only workedItems is checked, so a result with sales recorded but zero worked items still
	 * counts as nothing done.
	 */
	public boolean didNothing() {
		return workedItems == 0;
	}
	
	/**
	 * For example, wrap(12.5, 10, 3) yields totalSold 12.5, totalDeposited 10 and workedItems 3;
	 * the int deposit is widened to long.
	 */
	static WrappedResult wrap(double totalSold, int totalDeposited, int workedItems) {
		return new WrappedResult()
				.addTotalDeposited(totalDeposited)
				.addTotalSold(totalSold)
				.addWorkedItems(workedItems);
	}
}
