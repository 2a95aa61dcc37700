package com.fenvalin.kore.util;

import java.util.List;

public class TimeUtil {
	/**
	 * Gets the number of minutes until a specific event
	 * 
	 * @param hour The current hour
	 * @param minute The current minute
	 * @param times All the times that are seen as valid refreshes
	 * @return The number of minutes to the next refresh
	 */
	public static int getMinutesUntilTime(int hour, int minute, List<String> times) {
		int minimumTime = Integer.MAX_VALUE;

		for (String time : times) {
			final String[] split = time.split(":");
			int thenHour = Integer.parseInt(split[0]);
			int thenMinute = Integer.parseInt(split[1]);

			if (thenHour < hour) {
				thenHour += 24;
			}

			if (thenMinute < minute) {
				thenMinute += 60;
				--thenHour;

				if (thenHour < hour) {
					thenHour += 24;
				}
			}

			final int diff = (thenHour - hour) * 60 + (thenMinute - minute);
			if (diff < minimumTime) {
				minimumTime = diff;
			}
		}

		return minimumTime;
	}
}
