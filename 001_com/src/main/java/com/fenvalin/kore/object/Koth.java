/*
 * Holds the state of one capture zone event: a box between two corner locations, a countdown of
 * capture seconds, a limit on run time, the current holder and the reward commands. timeReady
 * matches the clock against daily "hour:minute" entries to decide when a run starts, tickTime
 * counts the capture countdown down and tickTimeout counts run seconds up. The holder is stored
 * either as a faction id or as a player, and facCap picks which one getCappingName reports.
 * endEarly fires a KothEndEvent, broadcasts, clears the holders and restores the countdown through
 * resetTime.
 */
package com.fenvalin.kore.object;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.event.KothEndEvent;
import com.fenvalin.kore.feature.KothFeature;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public class Koth {
	private Player currentPlayerCap;
	private boolean ignoreFactions;
	private boolean facCap;
	private int secsLeft;
	private int maxRunTime;
	private int elapsed;
	private String currentFacCap;
	private String name;
	private Location anchorOne;
	private Location anchorTwo;
	private Set<String> commandWins;
	private Map<String, Double> chancedCommands;
	private List<String> timeSerialized;
	
	/**
	 * Keeps the configured capture seconds so resetTime can refill secsLeft after it has counted
	 * down.
	 */
	private int memSecs;
	private boolean flaresMustBePlacedOnCap;
	private boolean isActive;
	private boolean contestWhenMultipleCappers;
	/**
	 * Countdown used only by shouldRemind; it is decremented on each call rather than tracking
	 * real time.
	 */
	private int reminderSeconds;
	/**
	 * Time of the last start accepted by timeReady, used to refuse a second start within the same
	 * minute.
	 */
	private ZonedDateTime lastActivated;

	public Koth(String name, int maxRunTime, int seconds, boolean ignoreFactions, boolean facCap,
	            boolean contestWhenMultipleCappers, boolean flaresMustBePlacedOnCap, Location anchorOne, Location anchorTwo,
	            Set<String> winnings, Map<String, Double> chancedCommands, List<String> timeSerialized) {
		this.contestWhenMultipleCappers = contestWhenMultipleCappers;
		this.flaresMustBePlacedOnCap = flaresMustBePlacedOnCap;
		this.secsLeft = seconds;
		this.maxRunTime = maxRunTime;
		this.chancedCommands = chancedCommands;
		this.name = name;
		this.anchorOne = anchorOne;
		this.anchorTwo = anchorTwo;
		this.memSecs = seconds;
		this.commandWins = winnings;
		this.timeSerialized = timeSerialized;
		this.ignoreFactions = ignoreFactions;
		this.facCap = facCap;
		this.elapsed = 0;
		this.currentFacCap = null;
		this.currentPlayerCap = null;
		this.isActive = false;
	}

	public Map<String, Double> getChancedCommands() {
		return chancedCommands;
	}

	public void setReminderSeconds(int reminderSeconds) {
		this.reminderSeconds = reminderSeconds;
	}

	/**
	 * Decrements the stored counter and, once it reaches zero or below, reloads it from the
	 * argument and returns true; with a stored 3 the calls return false, false, true. If
	 * setReminderSeconds was never called, the counter starts at 0, so the first call returns
	 * true.
	 */
	public boolean shouldRemind(int reminderSeconds) {
		if (--this.reminderSeconds <= 0) {
			this.reminderSeconds = reminderSeconds;

			return true;
		}

		return false;
	}

	public List<String> getTimeSerialized() {
		return timeSerialized;
	}
	
	/**
	 * Repeated polling within a matching minute starts the run only once, because a time with the
	 * same day of year, hour and minute as lastActivated is rejected before any entry is checked.
	 */
	public boolean timeReady(ZonedDateTime time) {
		if (lastActivated != null) {
			if (time.getDayOfYear() == lastActivated.getDayOfYear()) {
				if (time.getHour() == lastActivated.getHour()) {
					if (time.getMinute() == lastActivated.getMinute())
						return false;
				}
			}
		}

		for (String string : this.timeSerialized) {
			// Each entry must be "hour:minute" with integer parts; a malformed entry makes
			// parseInt or the index throw.
			String[] split = string.split(":");
			int hour = Integer.parseInt(split[0]);
			int minute = Integer.parseInt(split[1]);

			if (hour == time.getHour()) {
				if (minute == time.getMinute()) {
					lastActivated = time;

					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Returns the minutes until the nearest entry, wrapping past midnight; an entry equal to the
	 * current minute counts as 1440, not 0, and an empty list yields Integer.MAX_VALUE.
	 */
	public int getMinutesUntilNextScheduledStart(ZoneId id) {
		ZonedDateTime timeNow = ZonedDateTime.now(id);
		int minutesInDay = timeNow.getMinute() + timeNow.getHour() * 60;
		int minimumMinutes = Integer.MAX_VALUE;

		for (String s : timeSerialized) {
			String[] split = s.split(":");
			int hour = Integer.parseInt(split[0]);
			int minute = Integer.parseInt(split[1]);

			int timeAdded = minute + hour * 60;
			int timeDifference;

			// Start is still ahead today
			if (timeAdded > minutesInDay) {
				timeDifference = timeAdded - minutesInDay;
			} else { // e.g. 11:30 PM now (1410 minutes) and start is 5:30am (330 minutes)
				// For the example, 1440 - (1410 - 330) = 360 minutes.
				timeDifference = 1440 - (minutesInDay - timeAdded);
			}

			if (timeDifference < minimumMinutes)
				minimumMinutes = timeDifference;
		}

		return minimumMinutes;
	}
	
	/**
	 * The event is fired before any state is cleared, so listeners still see the holder and the
	 * remaining seconds.
	 */
	public void endEarly() {
		KothEndEvent kothEndEvent = new KothEndEvent(this);
		
		Bukkit.getPluginManager().callEvent(kothEndEvent);
		KothFeature kothFeature = FactionsKore.get().getFeature(KothFeature.class);
		kothFeature.broadcast(kothFeature.getForcefullyEndedMessage(), "KOTH", name);

		isActive = false;
		currentPlayerCap = null;
		currentFacCap = null;
		elapsed = 0;
		
		resetTime();
	}
	
	/**
	 * Midpoint of the box in each axis, placed in anchorOne's world; corners at x 10 and 20 give x
	 * 15.
	 */
	public  Location getCenter() {
		double minX = Math.min(anchorOne.getX(), anchorTwo.getX());
	    double maxX = Math.max(anchorOne.getX(), anchorTwo.getX());
	    double minY = Math.min(anchorOne.getY(), anchorTwo.getY());
	    double maxY = Math.max(anchorOne.getY(), anchorTwo.getY());
	    double minZ = Math.min(anchorOne.getZ(), anchorTwo.getZ());
	    double maxZ = Math.max(anchorOne.getZ(), anchorTwo.getZ());
	    
	    // Half the span on each axis, added back to the minimum below.
	    double averageX = (maxX - minX) / 2D;
	    double averageY = (maxY - minY) / 2D;
	    double averageZ = (maxZ - minZ) / 2D;
	    
		return new Location(anchorOne.getWorld(), averageX + minX, averageY + minY, averageZ + minZ);
	}

	public Set<String> getCommandWins() {
		return commandWins;
	}

	/**
	 * Resetting elapsed gives each run a fresh timeout, but secsLeft is left as it is.
	 */
	public void setActive(boolean isActive) {
		this.isActive = isActive;
		this.elapsed = 0;
	}

	public boolean isActive() {
		return isActive;
	}

	public boolean isCapping() {
		return currentFacCap != null || currentPlayerCap != null;
	}

	public boolean tickTime() {
		// Returns true once the countdown reaches zero and keeps returning true if called again,
		// since secsLeft keeps dropping below zero.
		this.secsLeft--;

		return secsLeft <= 0;
	}

	public boolean tickTimeout() {
		// The comparison uses elapsed before the increment: with maxRunTime 3 the first three
		// calls return false and the fourth returns true. shouldTimeout reads the same test
		// without counting.
		return maxRunTime <= elapsed++;
	}

	public boolean shouldTimeout() {
		return maxRunTime <= elapsed;
	}
	
	/**
	 * "None" is returned when nothing is held and the run is inactive, or when the holder slot for
	 * the current mode is empty. A faction id is turned into a tag through the integration.
	 */
	public String getCappingName() {
		if (!isCapping() && !isActive)
			return "None";
		
		if (facCap) {
			return (currentFacCap != null) ? FactionsKore.getIntegration().getTagFromId(currentFacCap) : "None";
		} else {
			return (currentPlayerCap != null) ? currentPlayerCap.getName() : "None";
		}
	}
	
	public void resetTime() {
		this.secsLeft = memSecs;
		elapsed = 0;
	}

	public Location getAnchorOne() {
		return anchorOne;
	}

	public Location getAnchorTwo() {
		return anchorTwo;
	}

	public Player getCurrentPlayerCap() {
		return currentPlayerCap;
	}

	public String getCurrentFacCap() {
		return currentFacCap;
	}
	
	public void setCurrentFacCap(String currentFacCap) {
		this.currentFacCap = currentFacCap;
	}
	
	public void setCurrentPlayerCap(Player currentPlayerCap) {
		this.currentPlayerCap = currentPlayerCap;
	}

	public String getName() {
		return name;
	}

	public boolean isFacCap() {
		return facCap;
	}

	public int getMaxRunTime() {
		return maxRunTime;
	}

	public int getSecsLeft() {
		return secsLeft;
	}

	public int getCaptureTime() {
		return memSecs;
	}

	public void setSecsLeft(int secsLeft) {
		this.secsLeft = secsLeft;
	}

	/**
	 * secsLeft and the holders change during a run, so equality and the hash code change with
	 * them.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		Koth koth = (Koth) o;
		return facCap == koth.facCap && secsLeft == koth.secsLeft && maxRunTime == koth.maxRunTime &&
				Objects.equals(currentPlayerCap, koth.currentPlayerCap) &&
				Objects.equals(currentFacCap, koth.currentFacCap) && Objects.equals(name, koth.name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(currentPlayerCap, facCap, secsLeft, maxRunTime, currentFacCap, name);
	}

	public boolean isIgnoreFactions() {
		return ignoreFactions;
	}

	public boolean isFlaresMustBePlacedOnCap() {
		return flaresMustBePlacedOnCap;
	}

	public void setFlaresMustBePlacedOnCap(boolean flaresMustBePlacedOnCap) {
		this.flaresMustBePlacedOnCap = flaresMustBePlacedOnCap;
	}

	public boolean isContestWhenMultipleCappers() {
		return contestWhenMultipleCappers;
	}
}
