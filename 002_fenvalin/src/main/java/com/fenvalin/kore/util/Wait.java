/*
 * Schedules a Runnable on the Bukkit scheduler under the FactionsKore plugin, either off the main
 * thread, on the main thread at a later tick, or after a delay.
 */
package com.fenvalin.kore.util;

import com.fenvalin.kore.FactionsKore;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitRunnable;

public class Wait {
	public static void waitAsync(final Runnable run) {
		new BukkitRunnable() {
			@Override
			public void run() {
				run.run();
			}
		}.runTaskAsynchronously(FactionsKore.get());
	}

	public static void wait(final Runnable run) {
		new BukkitRunnable() {
			@Override
			public void run() {
				run.run();
			}
		}.runTask(FactionsKore.get());
	}

	/**
	 * The delay is counted in server ticks, so 20 is about one second at the normal tick rate.
	 */
	public static void until(final int ticksToWait, final Runnable run) {
		Bukkit.getScheduler().runTaskLater(FactionsKore.get(), run, ticksToWait);
	}
}
